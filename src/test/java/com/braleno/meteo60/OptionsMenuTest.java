/*
 * Exercises the toolbar menu of UltraMainActivity. Refresh must rebuild the current page in place
 * and reset its map cache key. Quit must clear the cached maps and end the process. The visible
 * items must follow the current screen and the drawer. menu re-runs the menu preparation and reads
 * the toolbar's menu, so each check sees the items for the page on screen at that moment. Pages
 * are reached through NavigationTest.start, selectMenuItem and NavigationTest.settle.
 */
package com.braleno.meteo60;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.Menu;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.util.Arrays;

import app.fragments.ForecastFragment;
import app.fragments.HomeFragment;
import app.listener.SubscriptionDialogFragment;

/** The toolbar's options menu: refresh, quit, subscription, and the items shown for each screen. */
@RunWith(RobolectricTestRunner.class)
public class OptionsMenuTest {

    static Menu menu(UltraMainActivity activity) {
        // Invalidating and then settling lets the menu be rebuilt for the current screen before it
        // is read.
        activity.invalidateOptionsMenu();
        AppHost.settle(100);
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void refreshReopensTheSamePageAfterBackAndResetsItsMapCaches() throws Exception {
        UltraMainActivity activity = NavigationTest.start();
        // Opens page 0/1 and then page 2/0, and goes Back, so the refreshed page is one that was
        // reached through Back.
        activity.selectMenuItem(0, 1);
        NavigationTest.settle(activity);
        activity.selectMenuItem(2, 0);
        NavigationTest.settle(activity);
        activity.onBackPressed();
        NavigationTest.settle(activity);
        Fragment maps = NavigationTest.shown(activity);
        assertTrue(maps instanceof ForecastFragment);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // A nonzero cache time is stored so the refresh can be seen resetting it to 0.
        prefs.edit().putLong("prevcarte16", 123L).commit();
        // The back-stack size is taken before the refresh, and the refresh must replace the page
        // without adding an entry.
        int steps = activity.getSupportFragmentManager().getBackStackEntryCount();

        activity.onOptionsItemSelected(menu(activity).findItem(R.id.actualiseronglets));
        NavigationTest.settle(activity);
        assertTrue(NavigationTest.shown(activity) instanceof ForecastFragment);
        // A new fragment instance shows the page was rebuilt rather than kept.
        assertNotSame(maps, NavigationTest.shown(activity));
        assertEquals(steps, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(0L, prefs.getLong("prevcarte16", -1L));
        // Back then leaves the refreshed page: the frame holds the page before it alone
        activity.onBackPressed();
        NavigationTest.settle(activity);
        assertTrue(NavigationTest.shown(activity) instanceof HomeFragment);
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.content_frame_m60)).getChildCount());
    }

    @Test
    public void menuShowsTheItemsOfTheScreenAndOffersTheSubscription() throws Exception {
        UltraMainActivity activity = NavigationTest.start();
        Menu menu = menu(activity);
        // On the home page, refresh and start_page are shown, while options and favoris are
        // hidden.
        assertTrue(menu.findItem(R.id.actualiseronglets).isVisible());
        assertTrue(menu.findItem(R.id.start_page).isVisible());
        assertFalse(menu.findItem(R.id.options).isVisible());
        assertFalse(menu.findItem(R.id.favoris).isVisible());

        activity.selectMenuItem(1, 1);
        NavigationTest.settle(activity);
        // The radar page (1/1) shows options.
        assertTrue(menu(activity).findItem(R.id.options).isVisible());
        // A city is stored before page 0/3 is opened, and that page's menu then shows favoris and
        // hides options.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("ville", "lyon").putString("villeN", "Lyon").commit();
        activity.selectMenuItem(0, 3);
        NavigationTest.settle(activity);
        assertTrue(menu(activity).findItem(R.id.favoris).isVisible());
        assertFalse(menu(activity).findItem(R.id.options).isVisible());

        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        NavigationTest.settle(activity);
        menu = menu(activity);
        assertFalse(menu.findItem(R.id.actualiseronglets).isVisible());
        assertFalse(menu.findItem(R.id.quitonglets).isVisible());
        assertFalse(menu.findItem(R.id.favoris).isVisible());

        // The subscription item still works with the drawer open and adds its dialog under the tag
        // checked below.
        activity.onOptionsItemSelected(menu.findItem(R.id.abonnement));
        AppHost.settle(200);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("subscription options")
                instanceof SubscriptionDialogFragment);
    }

    @Test
    public void quitClearsTheMapCachesAndEndsTheProcess() throws Exception {
        UltraMainActivity activity = NavigationTest.start();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // All three cache times are set to 5, so any that quit leaves alone would show in the sum
        // below.
        prefs.edit().putLong("prevcarte16", 5L).putLong("radara9", 5L).putLong("foudres", 5L).commit();
        File cache = activity.getExternalCacheDir();
        new File(cache, "cartes").mkdirs();
        new File(cache, "cartes/prevcarte16.png").createNewFile();
        // Files placed in and under the external cache dir: a map image in cartes, an observations
        // file, and a widget image.
        new File(cache, "obsammat.txt").createNewFile();
        new File(cache, "widget0.png").createNewFile();
        activity.onOptionsItemSelected(menu(activity).findItem(R.id.quitonglets));
        // The three values are summed and checked as one: if each is reset to 0, the sum is 0.
        assertEquals(0L, prefs.getLong("prevcarte16", -1L) + prefs.getLong("radara9", -1L) + prefs.getLong("foudres", -1L));
        // the cached files go, the widget's images stay
        assertEquals("[widget0.png]", Arrays.toString(cache.list()));
        // ShadowProcess records the kill instead of ending the test's own process, so the test can
        // still assert on it.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
