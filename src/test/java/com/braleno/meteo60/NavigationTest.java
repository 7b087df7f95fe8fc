/*
 * Checks that the drawer, the bottom tabs and Back keep four views of the current page in step:
 * the fragment in content_frame_m60, the drawer's checked row and open groups, the activity's
 * groupIndex and childIndex, and the highlighted tab. start boots the activity against the AppHost
 * server. tap, the tab clicks and selectMenuItem change the page, and settle lets the work and the
 * drawer's slide finish. assertPage then reads every one of those views at once. The other test
 * classes reuse start, settle and shown.
 */
package com.braleno.meteo60;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;

import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import app.fragments.ForecastFragment2;
import app.fragments.HomeFragment;
import app.fragments.LightningMapFragment;
import app.fragments.LoginFragment;
import app.fragments.MapListSecondaryFragment;
import app.fragments.ObservationMapFragment;
import app.fragments.RadarFragment;
import app.fragments.SatelliteFragment;
import app.fragments.WeatherMapFragment;

/** The drawer, the bottom tabs and Back, as a user moves through the app. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * Tab ids in the order of the tab index assertPage takes: 0 is u_carte and 5 is u_commu.
     */
    static final int[] TABS = {R.id.u_carte, R.id.u_radar, R.id.u_obs, R.id.u_sat, R.id.u_foudre, R.id.u_commu};

    static UltraMainActivity start() throws Exception {
        // The server is started before the activity is built, so the requests made at startup find
        // it.
        AppHost.server();
        UltraMainActivity activity = Robolectric.buildActivity(UltraMainActivity.class).setup().get();
        // The 300 ms settle lets the startup work finish before a test inspects the screen.
        AppHost.settle(300);
        return activity;
    }

    /** Lets work finish and the drawer's slide run to its end. */
    static void settle(UltraMainActivity activity) {
        AppHost.settle(200);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Thirty steps of 20 ms give 600 ms of main-looper time, and computeScroll after each step
        // advances the drawer's slide with the clock.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
    }

    static Fragment shown(UltraMainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame_m60);
    }

    static ExpandableListView drawerList(UltraMainActivity activity) {
        return activity.findViewById(R.id.expandableListView1);
    }

    /** Taps a drawer row: a group header (child -1) or a child of an open group. */
    static void tap(UltraMainActivity activity, int group, int child) {
        ExpandableListView list = drawerList(activity);
        // A group header and a child need different packed positions, and performItemClick takes
        // the flat list position, which depends on which groups are open.
        long packed = child < 0 ? ExpandableListView.getPackedPositionForGroup(group)
                : ExpandableListView.getPackedPositionForChild(group, child);
        list.performItemClick(null, list.getFlatListPosition(packed), 0);
        // Settling after each tap lets the next tap or assertion see the drawer and the fragment
        // in their final state.
        settle(activity);
    }

    /** The screen shown, the checked drawer row, the open groups, the recorded page and the highlighted tab. */
    static void assertPage(UltraMainActivity activity, Class<?> screen, int row, String open, int group, int child, int tab) {
        // The message shows the fragment actually found when its type does not match.
        assertTrue(String.valueOf(shown(activity)), screen.isInstance(shown(activity)));
        ExpandableListView list = drawerList(activity);
        // row is a flat position that counts headers and the children of open groups. With group 1
        // open, headers 0 and 1 sit at 0 and 1 and children 0 to 3 of group 1 sit at 2 to 5, so
        // child 3 is row 5.
        assertEquals(row, list.getCheckedItemPosition());
        StringBuilder expanded = new StringBuilder();
        // Concatenates the indexes of the open groups: "1" means only group 1 is open and "" means
        // none is. With 8 groups, each index is one digit.
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            expanded.append(list.isGroupExpanded(g) ? String.valueOf(g) : "");
        }
        assertEquals(open, expanded.toString());
        // Compared as "group/child" so a failure shows both recorded indexes together.
        assertEquals(group + "/" + child, activity.groupIndex + "/" + activity.childIndex);
        for (int t = 0; t < TABS.length; t++) {
            // Each tab's background must be a plain ColorDrawable: accent for the highlighted tab
            // and primaryDark for the rest.
            int colour = ((ColorDrawable) activity.findViewById(TABS[t]).getBackground()).getColor();
            assertEquals("tab " + t, ContextCompat.getColor(activity, t == tab ? R.color.accent : R.color.primaryDark), colour);
        }
    }

    @Test
    public void drawerChildOpensItsScreenAndGroupThreeOpensTheCommunityMap() throws Exception {
        UltraMainActivity activity = start();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // the home search field has the keyboard; opening the drawer hides it
        EditText search = activity.findViewById(R.id.editText1);
        // The search field gets focus and the keyboard before the drawer opens, so the assertion
        // after opening shows the drawer hides it.
        search.requestFocus();
        InputMethodManager keyboard = activity.getSystemService(InputMethodManager.class);
        keyboard.showSoftInput(search, 0);
        drawer.openDrawer(GravityCompat.START);
        settle(activity);
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        assertEquals(8, drawerList(activity).getExpandableListAdapter().getGroupCount());
        assertEquals("Échos maximum", drawerList(activity).getExpandableListAdapter().getChild(1, 3));

        // The header of group 1 is tapped first to expand it, since a child row is only in the
        // list while its group is open.
        tap(activity, 1, -1);
        tap(activity, 1, 3);
        assertPage(activity, RadarFragment.class, 5, "1", 1, 3, 1);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(activity.pageTitle, activity.getTitle());

        drawer.openDrawer(GravityCompat.START);
        // Tapping the header of group 3 opens the community map directly. No group stays open, the
        // recorded child is 0 and the highlighted tab is 5.
        tap(activity, 3, -1);
        assertPage(activity, ObservationMapFragment.class, 3, "", 3, 0, 5);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void bottomTabsOpenTheirScreensAndTheirChoosers() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                .edit().putInt("version", 224).putString("email", "lea@example.org").commit();
        UltraMainActivity activity = start();
        // The first tap on a tab opens its default page. A second tap on the same tab while its
        // page is shown opens a chooser.
        activity.findViewById(R.id.u_sat).performClick();
        settle(activity);
        // Satellite is group 4, child 0. With group 4 open, its header is at 4 and child 0 is at
        // row 5, and tab 3 is highlighted.
        assertPage(activity, SatelliteFragment.class, 5, "4", 4, 0, 3);
        // the source button of the satellite screen opens the site
        shown(activity).getView().findViewById(R.id.gotosat24).performClick();
        // Reads the intent the source button started.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("http://www.sat24.com"), browser.getData());
        // a second tap offers the satellites; the one picked is the page recorded
        activity.findViewById(R.id.u_sat).performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.sat_popup_title), shadowOf(chooser).getTitle());
        // Picking item 2 records child 2 of group 4, which moves the checked row from 5 to 7.
        shadowOf(chooser).clickOnItem(2);
        settle(activity);
        assertPage(activity, SatelliteFragment.class, 7, "4", 4, 2, 3);

        activity.findViewById(R.id.u_radar).performClick();
        settle(activity);
        // The radar tab first opens group 1, child 0, which is row 2 with group 1 open.
        assertPage(activity, app.fragments.ForecastMapFragment.class, 2, "1", 1, 0, 1);
        activity.findViewById(R.id.u_radar).performClick();
        chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.radar_precipitations), shadowOf(chooser).getTitle());
        shadowOf(chooser).clickOnItem(2);
        settle(activity);
        // Only the fragment type is checked after this chooser pick.
        assertTrue(shown(activity) instanceof RadarFragment);

        activity.findViewById(R.id.u_obs).performClick();
        settle(activity);
        assertPage(activity, WeatherMapFragment.class, 3, "2", 2, 0, 2);
        activity.findViewById(R.id.u_foudre).performClick();
        settle(activity);
        assertPage(activity, LightningMapFragment.class, 6, "5", 5, 0, 4);
        activity.findViewById(R.id.u_commu).performClick();
        settle(activity);
        assertPage(activity, ObservationMapFragment.class, 3, "", 3, 0, 5);
        activity.findViewById(R.id.u_carte).performClick();
        settle(activity);
        assertPage(activity, HomeFragment.class, 1, "0", 0, 0, 0);

        // the login screen of a logged-in user leads to the community map
        activity.selectMenuItem(7, 2);
        settle(activity);
        assertTrue(shown(activity) instanceof LoginFragment);
        shown(activity).getView().findViewById(R.id.gotocom).performClick();
        settle(activity);
        assertTrue(shown(activity) instanceof ObservationMapFragment);
    }

    @Test
    public void backRestoresTheDrawerRowPageAndTabOfEachScreenThenLeaves() throws Exception {
        UltraMainActivity activity = start();
        // Each pair is {group, child}. The pages are opened in this order and Back is expected to
        // walk them in reverse.
        int[][] pages = {{0, 4}, {3, 0}, {1, 3}, {4, 1}, {5, 1}, {2, 1}};
        for (int[] page : pages) {
            activity.selectMenuItem(page[0], page[1]);
            settle(activity);
        }
        // The first Back leaves page {2,1} and shows {5,1}. With group 5 open, its child 1 is at
        // row 7, after headers 0 to 5 and child 0.
        activity.onBackPressed();
        settle(activity);
        assertPage(activity, MapListSecondaryFragment.class, 7, "5", 5, 1, 4);
        activity.onBackPressed();
        settle(activity);
        assertPage(activity, SatelliteFragment.class, 6, "4", 4, 1, 3);
        activity.onBackPressed();
        settle(activity);
        assertPage(activity, RadarFragment.class, 5, "1", 1, 3, 1);
        activity.onBackPressed();
        settle(activity);
        assertPage(activity, ObservationMapFragment.class, 3, "", 3, 0, 5);
        activity.onBackPressed();
        settle(activity);
        // Page {0,4}: with group 0 open, child 4 sits at row 1 + 4 = 5.
        assertPage(activity, ForecastFragment2.class, 5, "0", 0, 4, 0);
        activity.onBackPressed();
        settle(activity);
        // Below the first selected page lies the home page shown at startup, which is group 0,
        // child 0.
        assertPage(activity, HomeFragment.class, 1, "0", 0, 0, 0);
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        // Back on the home page leaves the frame empty and moves the task to the back.
        activity.onBackPressed();
        settle(activity);
        assertEquals(null, shown(activity));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }
}
