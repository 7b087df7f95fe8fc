/*
 * Robolectric tests of the weather-warning screens. Each test writes department lines of the form
 * level;name (code) into a temporary folder, whose path reaches the app through the standin.data
 * system property, and then starts UltraMainActivity. The tests then check the title, drawer group
 * 6, toasts, the list fragment's rows, the dialogs and the browser intent those dialogs start.
 * setUp must run before the first warnings() call, since it creates the folder. warnings() can be
 * called again in the middle of a test, and a refresh then picks up the new lines, as the second
 * test shows.
 */
package com.braleno.meteo60;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import app.fragments.DataLoader;
import app.fragments.HomeFragment;
import app.fragments.VigilanceListFragment;

/** The weather warnings, from the stand-in's warning files made from data of this test's own. */
@RunWith(RobolectricTestRunner.class)
public class VigilanceTest {

    /**
     * The address that both the list-row dialog and the drawer's map dialog must open with
     * ACTION_VIEW when their positive button is pressed.
     */
    private static final String SITE = "https://vigilance.meteofrance.fr/fr";
    private File data;

    @Before
    public void setUp() throws Exception {
        AppHost.server();
        data = Files.createTempDirectory("vigilance").toFile();
        // Set before any start(), since the activity reads the warnings while start() builds and
        // settles it.
        System.setProperty("standin.data", data.getPath());
        // Static fields outlive a single test in the same run, so the loader instance is cleared
        // here before each test builds its activity.
        DataLoader.instance = null;
        // Consent is recorded before start() so it is already set when the activity is created.
        ConsentInformation.getInstance(RuntimeEnvironment.getApplication()).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
    }

    @After
    public void tearDown() {
        // Clearing the property keeps later tests from reading this test's folder.
        System.clearProperty("standin.data");
    }

    /**
     * Each argument becomes one line, level then department, for example "orange;Somme (80)".
     * mkdirs creates the vigilance subfolder the first time. Files.write with no options truncates
     * the file, so a second call replaces the earlier lines instead of adding to them.
     */
    private void warnings(String... lines) throws Exception {
        File file = new File(data, "vigilance/departements.txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
    }

    private static UltraMainActivity start() {
        // setup() takes the activity through create, start, resume and visible; the settle after
        // it uses the same 1500 as after a refresh, before any assertion on loaded warnings.
        UltraMainActivity activity = Robolectric.buildActivity(UltraMainActivity.class).setup().get();
        AppHost.settle(1500);
        return activity;
    }

    /** The latest dialog shown whose title or message holds the text, or null. */
    private static AlertDialog dialog(String text) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks from the end so the newest matching dialog wins; dismissed dialogs stay in
        // getShownDialogs, hence the isShowing check.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()) {
                ShadowAlertDialog dialog = shadowOf((AlertDialog) shown.get(i));
                // String.valueOf turns a missing title or message into the text "null" instead of
                // throwing, so a dialog with only one of the two can still match.
                if (String.valueOf(dialog.getTitle()).contains(text) || String.valueOf(dialog.getMessage()).contains(text)) {
                    return (AlertDialog) shown.get(i);
                }
            }
        }
        return null;
    }

    private static void click(AlertDialog dialog, int button) {
        // button is one of the AlertDialog BUTTON_ constants. A null dialog, as dialog() returns
        // when nothing matches, throws a NullPointerException here and fails the test at the step
        // that expected the dialog. A button click also dismisses the AlertDialog.
        dialog.getButton(button).performClick();
        AppHost.settle(300);
    }

    private static void refresh(UltraMainActivity activity) {
        // clickMenuItem hands the item to the activity's options-item handling, as a tap on the
        // refresh action would.
        shadowOf(activity).clickMenuItem(R.id.actualiseronglets);
        AppHost.settle(1500);
    }

    private static Fragment shown(UltraMainActivity activity) {
        // The fragment currently in the main content frame, which tells which screen a menu choice
        // or a dialog button led to.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame_m60);
    }

    private static String rows(UltraMainActivity activity) {
        // Reads the adapter rather than the row views, so rows not laid out still count. Each
        // item's toString is followed by ';', so Somme (80) and Aisne (02) give "Somme (80);Aisne
        // (02);".
        ListView list = activity.findViewById(R.id.listCarte);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.append(list.getAdapter().getItem(i)).append(';');
        }
        return rows.toString();
    }

    @Test
    public void statusOrangeListAndTheWarningSite() throws Exception {
        warnings("orange;Somme (80)", "orange;Aisne (02)");
        UltraMainActivity activity = start();

        // With two orange lines and no red one, the title counts the orange departments. In drawer
        // group 6, child 1 carries the count (2) while the red child 2 shows none.
        assertEquals("2 deps en vigilance orange", activity.getTitle().toString());
        assertEquals("Départements en orange (2)", activity.drawerAdapter.getChild(6, 1));
        assertEquals("Départements en rouge", activity.drawerAdapter.getChild(6, 2));
        assertTrue(AppHost.visibleTexts(activity.getWindow().getDecorView()).contains("deps oranges : 2\ndeps rouges : 0"));

        // With no red department, choosing the red entry shows the nrouge toast.
        activity.selectMenuItem(6, 2);
        assertEquals(activity.getString(R.string.nrouge), ShadowToast.getTextOfLatestToast());
        activity.selectMenuItem(6, 1);
        AppHost.settle(1500);
        assertTrue(shown(activity) instanceof VigilanceListFragment);
        assertEquals("Liste des départements en vigilance orange",
                ((TextView) activity.findViewById(R.id.typevigilance)).getText().toString());
        assertEquals("Somme (80);Aisne (02);", rows(activity));

        ListView list = activity.findViewById(R.id.listCarte);
        // Position 1 is Aisne (02), the second line written; a tap on it first asks through the
        // cartevigm dialog, whose positive button opens the site.
        list.performItemClick(list.getChildAt(1), 1, 1);
        click(dialog(activity.getString(R.string.cartevigm)), AlertDialog.BUTTON_POSITIVE);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(SITE, browser.getDataString());
    }

    @Test
    @Config(shadows = ForecastsTest.CompiegneGeocoder.class)
    public void alertForTheUsersDepartment() throws Exception {
        // The device is placed where the CompiegneGeocoder shadow answers; the later dialog names
        // department 60 as the user's.
        AppHost.placeDevice(49.43, 2.08);
        // no department on orange: the empty orange line leaves the red list red
        warnings("rouge;Nord (59)");
        UltraMainActivity activity = start();

        assertEquals("1 dep en vigilance rouge", activity.getTitle().toString());
        // With a red department in the file, start shows the vigrouge dialog, and its positive
        // button leads straight to the red list.
        AlertDialog national = dialog(activity.getString(R.string.vigrouge));
        click(national, AlertDialog.BUTTON_POSITIVE);
        assertTrue(shown(activity) instanceof VigilanceListFragment);
        assertEquals("Liste des départements en vigilance rouge",
                ((TextView) activity.findViewById(R.id.typevigilance)).getText().toString());
        assertEquals("Nord (59);", rows(activity));

        // the user's own department turns red while another one is red already
        warnings("rouge;Nord (59)", "rouge;Oise (60)");
        refresh(activity);
        AlertDialog own = dialog("Attention, votre département, le 60, est en vigilance rouge.");
        click(own, AlertDialog.BUTTON_POSITIVE);
        // The preference is read with default 0, so 0 would mean the click stored nothing; here it
        // must hold 2.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(activity).getInt("last_display_vigilance", 0));
        // shown once: the next refresh leaves it
        refresh(activity);
        // dialog() looks only at showing dialogs, and the earlier one was dismissed by its button,
        // so null means this refresh raised no new one.
        assertNull(dialog("votre département"));
    }

    @Test
    public void warningMapOpensTheSiteOrGoesBack() throws Exception {
        warnings("orange;Somme (80)");
        UltraMainActivity activity = start();
        // Drops anything started during start(), so the null check below sees only what the
        // dialog's buttons start.
        shadowOf(activity).clearNextStartedActivities();

        // Child 0 of group 6 is the map entry, which asks with the cartevigm dialog first.
        activity.selectMenuItem(6, 0);
        click(dialog(activity.getString(R.string.cartevigm)), AlertDialog.BUTTON_NEGATIVE);
        // The negative button goes back to the home fragment and starts no activity.
        assertTrue(shown(activity) instanceof HomeFragment);
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.selectMenuItem(6, 0);
        click(dialog(activity.getString(R.string.cartevigm)), AlertDialog.BUTTON_POSITIVE);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(SITE, browser.getDataString());
    }
}
