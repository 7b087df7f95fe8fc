/*
 * Two Robolectric tests of the community tutorial dialog and its tuto preference. The first opens
 * it from drawer 7/3 with the network location provider off. Accepting it opens
 * ObservationMapFragment, clears tuto and raises a location dialog whose positive button starts
 * the location source settings. The second opens the community map from its tab with the provider
 * on and declines the tutorial; it then checks that no location dialog follows and that a later
 * visit shows no tutorial. A dialog is judged as not shown when the latest AlertDialog is still
 * the same instance.
 */
package com.braleno.meteo60;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.fragments.ObservationMapFragment;

/** The community tutorial: from the drawer (7/3) and at the first visit of the community map. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    @Test
    public void tutorialStartOpensTheCommunityMapAndAsksForLocationWhenTheNetworkProviderIsOff() throws Exception {
        UltraMainActivity activity = NavigationTest.start();
        // The provider is switched off before the tutorial, so the location question follows it.
        shadowOf(activity.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        activity.selectMenuItem(7, 3);
        AlertDialog tutorial = ShadowAlertDialog.getLatestAlertDialog();
        // The drawer entry uses the tutot title and tuta message, while the first visit of the map
        // uses the tuto title.
        assertEquals(activity.getString(R.string.tutot), shadowOf(tutorial).getTitle());
        assertEquals(activity.getString(R.string.tuta), shadowOf(tutorial).getMessage());

        tutorial.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        NavigationTest.settle(activity);
        NavigationTest.assertPage(activity, ObservationMapFragment.class, 3, "", 3, 0, 5);
        // Accepting the tutorial also records it as seen.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("tuto", true));
        AlertDialog location = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.loc), shadowOf(location).getTitle());
        location.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(100);
        // The positive button of the location dialog starts the system location source settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void firstVisitOfTheCommunityMapShowsTheTutorialOnce() throws Exception {
        UltraMainActivity activity = NavigationTest.start();
        shadowOf(activity.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        activity.findViewById(R.id.u_commu).performClick();
        NavigationTest.settle(activity);
        assertTrue(NavigationTest.shown(activity) instanceof ObservationMapFragment);
        AlertDialog tutorial = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.tuto), shadowOf(tutorial).getTitle());
        // Declining the tutorial clears tuto as well, just as accepting does.
        tutorial.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.settle(100);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("tuto", true));
        // the network provider is on: no location question follows
        assertSame(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString(), tutorial, ShadowAlertDialog.getLatestAlertDialog());

        // Leaving through the map tab and coming back through the community tab: the latest dialog
        // must still be the first tutorial.
        activity.findViewById(R.id.u_carte).performClick();
        NavigationTest.settle(activity);
        activity.findViewById(R.id.u_commu).performClick();
        NavigationTest.settle(activity);
        assertTrue(NavigationTest.shown(activity) instanceof ObservationMapFragment);
        assertSame(tutorial, ShadowAlertDialog.getLatestAlertDialog());
    }
}
