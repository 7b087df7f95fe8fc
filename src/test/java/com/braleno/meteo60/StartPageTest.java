/*
 * Three Robolectric tests of the start page, which is kept under start_* preferences. The first
 * saves the city forecast of drawer 0/3 from the options menu, which copies the current city, city
 * name and forecast type into the start_ keys and shows a toast. The other two store start_* keys
 * before NavigationTest.start() and check the page opened with NavigationTest.assertPage. At start
 * the saved city and type replace the current ville and newtypeprevision.
 */
package com.braleno.meteo60;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.fragments.ForecastFragment;
import app.fragments.ForecastFragment2;

/** The start page: saved from the options menu with its city and forecast type, opened by the next start. */
@RunWith(RobolectricTestRunner.class)
public class StartPageTest {

    @Test
    public void startPageMenuSavesTheCityForecastShownWithItsCityAndType() throws Exception {
        UltraMainActivity activity = NavigationTest.start();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Stored before the page is opened, so the saved start page carries these values.
        prefs.edit().putString("ville", "lyon").putString("villeN", "Lyon")
                .putString("newtypeprevision", "PREVS_2_JOURS").commit();
        activity.selectMenuItem(0, 3);
        NavigationTest.settle(activity);

        activity.onOptionsItemSelected(OptionsMenuTest.menu(activity).findItem(R.id.start_page));
        // Group and child are kept as two ints, joined as "0/3" for a single comparison.
        assertEquals("0/3", prefs.getInt("start_group", -1) + "/" + prefs.getInt("start_child", -1));
        assertEquals("lyon Lyon PREVS_2_JOURS", prefs.getString("start_ville", "") + " "
                + prefs.getString("start_villeN", "") + " " + prefs.getString("start_newtypeprevision", ""));
        assertEquals(activity.getString(R.string.info_new_start_page), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nextStartOpensTheSavedCityForecastWithItsCityAndType() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // ville and newtypeprevision differ from the start_ values, so the check below can tell
        // that the start values were copied over them.
        prefs.edit().putInt("start_group", 0).putInt("start_child", 3).putString("start_ville", "lyon")
                .putString("start_villeN", "Lyon").putString("start_newtypeprevision", "PREVS_AGRICOLES")
                .putString("ville", "paris").putString("newtypeprevision", "PREVS_10_JOURS").commit();
        UltraMainActivity activity = NavigationTest.start();
        NavigationTest.assertPage(activity, ForecastFragment2.class, 4, "0", 0, 3, 0);
        // Only the city and type are checked as copied back; villeN is not checked here.
        assertEquals("lyon PREVS_AGRICOLES", prefs.getString("ville", "") + " " + prefs.getString("newtypeprevision", ""));
    }

    @Test
    public void forecastMapsStartPageOpensTheForecastMaps() throws Exception {
        // the forecast maps are recorded as the page 12/2, past the drawer's 8 groups
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("start_group", 12).putInt("start_child", 2).commit();
        // Group 12 lies beyond the drawer, yet the start must still resolve to the forecast maps.
        UltraMainActivity activity = NavigationTest.start();
        NavigationTest.assertPage(activity, ForecastFragment.class, 2, "0", 0, 1, 0);
    }
}
