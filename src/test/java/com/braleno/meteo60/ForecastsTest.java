/*
 * Checks the town-forecast flow: typing a town and searching, what lands in default shared
 * preferences, and the address the forecast WebView loads. search types into the field, taps the
 * button, and waits until the screen leaves HomeFragment or a new toast appears. page reads the
 * WebView of the ForecastFragment2 then shown. The tests cover a town found, not found and a
 * failed network, the saved and located towns, the forecast type, in-page links with Back, and
 * favourites. The located-town test runs with CompiegneGeocoder as the Geocoder shadow.
 */
package com.braleno.meteo60;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.fragments.DataLoader;
import app.fragments.ForecastFragment2;
import app.fragments.HomeFragment;

@RunWith(RobolectricTestRunner.class)
public class ForecastsTest {

    private static final String PAGES = "https://www.weather-portal.example/";

    /**
     * Starts the server and the activity, then waits 300 ms for the first screen.
     */
    private static UltraMainActivity start() throws Exception {
        AppHost.server();
        UltraMainActivity activity = Robolectric.buildActivity(UltraMainActivity.class).setup().get();
        AppHost.settle(300);
        return activity;
    }

    /** Types the town and taps the search button; waits for the town's forecast or a message. */
    private static void search(UltraMainActivity activity, String text) {
        // Taking the toast count before the tap lets the loop below tell a new message from an old
        // one.
        int toasts = ShadowToast.shownToastCount();
        ((EditText) activity.findViewById(R.id.editText1)).setText(text);
        activity.findViewById(R.id.searchButton).performClick();
        // Up to 100 polls of 100 ms, about 10 s, ending once the screen is no longer HomeFragment
        // or a toast has been added. The extra 200 ms after lets the new screen load.
        for (int i = 0; i < 100 && activity.currentFragment() instanceof HomeFragment
                && ShadowToast.shownToastCount() == toasts; i++) {
            AppHost.settle(100);
        }
        AppHost.settle(200);
    }

    private static WebView page(UltraMainActivity activity) {
        // Casts without checking, so it throws ClassCastException when the current screen is not a
        // ForecastFragment2.
        return ((ForecastFragment2) activity.currentFragment()).getView().findViewById(R.id.webView1);
    }

    @Test
    public void aTownFoundIsStoredAndItsForecastOpens() throws Exception {
        UltraMainActivity activity = start();
        search(activity, "compiegne");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // "ville" holds the form used in the page address, and "villeN" holds the name with its
        // accent.
        assertEquals("compiegne", prefs.getString("ville", null));
        assertEquals("Compiègne", prefs.getString("villeN", null));
        ForecastFragment2 shown = (ForecastFragment2) activity.currentFragment();
        assertEquals(PAGES + "previsions-meteo-10-jours/compiegne.html?appliAndroid",
                shadowOf((WebView) shown.getView().findViewById(R.id.webView1)).getLastLoadedUrl());
    }

    @Test
    public void theNameAloneIsTriedThenNothingFoundAndANetworkErrorAreSaid() throws Exception {
        UltraMainActivity activity = start();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        // "Town(code)" finds nothing as typed, then the name alone; of two towns of that name, the first
        search(activity, "Breteuil(27)");
        // Department 27 was typed, yet "breteuil-60" is stored: the name-alone retry took its
        // first match.
        assertEquals("breteuil-60", prefs.getString("ville", null));

        activity.selectMenuItem(0, 0);
        AppHost.settle(300);
        search(activity, "Xyzville");
        assertTrue(activity.currentFragment() instanceof HomeFragment);
        assertEquals(activity.getString(R.string.town_not_found), ShadowToast.getTextOfLatestToast());

        String port = System.getProperty("standin.port");
        // Port property 1 makes the search fail with a network error. The finally block restores
        // the previous value before the assertions run.
        System.setProperty("standin.port", "1");
        try {
            search(activity, "Noyon");
        } finally {
            System.setProperty("standin.port", port);
        }
        assertEquals(activity.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        // A failed search leaves the town stored earlier in place.
        assertEquals("breteuil-60", prefs.getString("ville", null));
    }

    @Test
    public void theSavedTownsForecastOfTheTypeChosenAndItsInnerPagesUnderBack() throws Exception {
        UltraMainActivity activity = start();
        // Item 3 with no town saved yet keeps the home screen and asks for a town.
        activity.selectMenuItem(0, 3);
        AppHost.settle(300);
        assertTrue(activity.currentFragment() instanceof HomeFragment);
        assertEquals(activity.getString(R.string.findtown), ShadowToast.getTextOfLatestToast());

        search(activity, "Senlis");
        activity.findViewById(R.id.type_affichage_prevs).performClick();
        // Choosing item 1 of the type dialog stores "PREVS_2_JOURS" and reloads the page at the
        // 2-jours address.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AppHost.settle(300);
        assertEquals("PREVS_2_JOURS", PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("newtypeprevision", null));
        assertEquals(PAGES + "previsions-meteo-2-jours/senlis.html?appliAndroid", shadowOf(page(activity)).getLastLoadedUrl());

        // a link of the page to the town's agricultural forecast opens in place; Back returns to the page before
        String shown = PAGES + "previsions-meteo-2-jours/senlis.html?appliAndroid";
        String inner = PAGES + "previsions-agricoles/senlis.html?appliAndroid";
        // false means the WebView loads this link in place rather than the app taking it over.
        assertFalse(shadowOf(page(activity)).getWebViewClient().shouldOverrideUrlLoading(page(activity), inner));
        shadowOf(page(activity)).pushEntryToHistory(shown);
        // Two history entries give the shadow WebView somewhere to go back to, so Back is taken by
        // the page and the same fragment stays shown.
        shadowOf(page(activity)).pushEntryToHistory(inner);
        Object screen = activity.currentFragment();
        activity.onBackPressed();
        AppHost.settle(300);
        assertTrue(activity.currentFragment() == screen);
        // After Back, the page is the forecast it showed before the inner link.
        assertEquals(shown, page(activity).getOriginalUrl());
        // no link to another town's page
        assertTrue(shadowOf(page(activity)).getWebViewClient().shouldOverrideUrlLoading(page(activity),
                PAGES + "previsions-meteo-2-jours/noyon.html?appliAndroid"));
    }

    /** The device's geocoder: the town of every position is Compiègne (department 60). */
    @Implements(Geocoder.class)
    public static class CompiegneGeocoder {
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // The coordinates and maxResults are ignored: the answer is always one French address,
            // Compiègne 60200, so the located town is the same wherever the device is placed.
            Address address = new Address(Locale.FRANCE);
            address.setLocality("Compiègne");
            address.setPostalCode("60200");
            address.setCountryName("France");
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = CompiegneGeocoder.class)
    public void theLocatedTownsForecast() throws Exception {
        AppHost.placeDevice(49.417, 2.826);
        // Clears the static DataLoader.instance before the activity starts, so one left by an
        // earlier test is not reused.
        DataLoader.instance = null;
        UltraMainActivity activity = start();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Waits up to 5 s for the located town to be written under "autoville".
        for (int i = 0; i < 50 && prefs.getString("autoville", null) == null; i++) {
            AppHost.settle(100);
        }

        activity.selectMenuItem(0, 4);
        AppHost.settle(300);
        assertEquals("Compiègne", prefs.getString("autoville", null));
        assertTrue(prefs.getBoolean("auto", false));
        // Item 4 opens the located town's forecast: "auto" is true, and the 10-jours Compiègne
        // address is loaded.
        assertEquals(PAGES + "previsions-meteo-10-jours/compiegne.html?appliAndroid", shadowOf(page(activity)).getLastLoadedUrl());
    }

    @Test
    public void favouritesAddedFromATownsForecastAreChosenFromTheList() throws Exception {
        UltraMainActivity activity = start();
        activity.selectMenuItem(0, 2);
        // The first open of item 2 shows a dialog, and its OK button must close it before the test
        // goes on.
        Dialog demo = ShadowDialog.getLatestDialog();
        assertTrue(demo.isShowing());
        demo.findViewById(R.id.ok).performClick();
        assertFalse(demo.isShowing());

        search(activity, "Senlis");
        shadowOf(activity).clickMenuItem(R.id.favoris);
        activity.findViewById(R.id.u_carte).performClick();
        AppHost.settle(300);
        search(activity, "Amiens");
        shadowOf(activity).clickMenuItem(R.id.favoris);
        // Each tap on the favoris menu item, made on a town's forecast, adds that town, so two
        // towns give "nbvilles" 2.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(activity).getInt("nbvilles", 0));

        activity.selectMenuItem(0, 2);
        // Item 2 now offers the list, and item 1 is expected to be Senlis, which is then stored as
        // "ville" and loaded.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AppHost.settle(300);
        assertEquals("senlis", PreferenceManager.getDefaultSharedPreferences(activity).getString("ville", null));
        assertEquals(PAGES + "previsions-meteo-10-jours/senlis.html?appliAndroid", shadowOf(page(activity)).getLastLoadedUrl());
    }
}
