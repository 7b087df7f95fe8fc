/*
 * Drives the community map's report and delete flow through the screen, and checks both the toast
 * the user sees and the state ObservationHost keeps for each observation. signal taps an
 * observation's marker, takes the first row of the list dialog that opens, checks the label of
 * that row's button, clicks it, confirms the alert, waits and returns the latest toast. Each test
 * logs in with DepositTest.loggedIn and opens the map before calling signal, because signal
 * expects the map fragment to be the current one.
 */
package com.braleno.meteo60;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.fragments.ObservationMapFragment;
import standin.ObservationHost;

/** Issue 9, job 5: reporting an observation, and deleting one as a moderator. */
@RunWith(RobolectricTestRunner.class)
public class ModerationTest {

    /** The signal button of an observation's row in its list, confirmed; returns the toast of the reply. */
    static String signal(UltraMainActivity activity, int id, String label) {
        // The cast expects the current fragment to be the observation map, so
        // CommunityMapTest.openMap must have run first.
        CommunityMapTest.tapMarker(activity, (ObservationMapFragment) activity.currentFragment(), id);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listobs);
        // Only row 0 is used, so the tapped marker's list must hold the target observation at its
        // top.
        Button button = list.getAdapter().getView(0, null, list).findViewById(R.id.signaler);
        // The label tells which action the button will do: a regular user gets Signaler and the
        // moderator login below gets Supprimer.
        assertEquals(label, button.getText().toString());
        button.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait of 1500 ms lets the request finish and its toast appear before the latest toast
        // is read.
        AppHost.settle(1500);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void aReportCountsOncePerUser() throws Exception {
        // The last argument is 0 here and the row offers Signaler; the moderator test passes 1 and
        // its row offers Supprimer.
        DepositTest.loggedIn(AccountTest.LEA, AccountTest.LEA_HASH, "LeaM", "1017", 0);
        UltraMainActivity activity = CommunityMapTest.start();
        CommunityMapTest.openMap(activity);

        assertEquals("Observation signalée, merci", signal(activity, 1006, "Signaler"));
        assertEquals(1, ObservationHost.find(1006).signals);
        // A second report by the same user is refused with its own message, and the count on the
        // host stays at 1.
        assertEquals("Vous avez déjà signalé cette observation", signal(activity, 1006, "Signaler"));
        assertEquals(1, ObservationHost.find(1006).signals);
    }

    @Test
    public void aModeratorDeletesAndAFailedDeleteIsNotShownAsDone() throws Exception {
        DepositTest.loggedIn("moderateur@example.org",
                "5ff4ccb98debdae4aa4cbe93f3effc11b7e7b05b64e58ea40bfc31ac4f611b36", "Modo60", "1001", 1);
        UltraMainActivity activity = CommunityMapTest.start();
        CommunityMapTest.openMap(activity);

        String port = System.getProperty("standin.port");
        // A connection to port 1 fails, so the delete gets the error toast; the finally block puts
        // the port back for the retry and for later tests.
        System.setProperty("standin.port", "1"); // the server can't be reached
        try {
            assertEquals("Oups, une erreur est survenue", signal(activity, 1007, "Supprimer"));
        } finally {
            System.setProperty("standin.port", port);
        }
        // The map is opened again before the retry, so signal taps a marker on a freshly shown
        // map.
        CommunityMapTest.openMap(activity);
        assertEquals("Observation supprimée", signal(activity, 1007, "Supprimer"));
        assertNull(ObservationHost.find(1007));
        // A successful delete removes the observation from the host and from the markers on
        // screen.
        assertFalse(CommunityMapTest.shownIds(activity).contains(1007));
    }
}
