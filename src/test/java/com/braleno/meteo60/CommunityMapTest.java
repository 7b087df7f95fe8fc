/*
 * Checks the community observation map. It covers which seeded observations become markers, how
 * observations at the same place fold into one, the icon each one gets, the period and
 * display-mode filters kept in preferences, the detail dialog a marker opens and the photo page.
 * The start() and openMap() helpers are shared with the account and deposit tests. shownIds()
 * turns the activity's observation list into owner ids in list order, so list index, marker index
 * and id line up, which tapMarker() and icon() rely on.
 */
package com.braleno.meteo60;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.fragments.ImageFragment;
import app.fragments.ObservationMapFragment;
import standin.ObservationHost;

/** Issue 8: the community map, its icons, filters, detail list and photo (seed: stubs/data/community). */
@RunWith(RobolectricTestRunner.class)
public class CommunityMapTest {

    /** Starts the app as on a device whose storage is mounted, with the stand-in server. */
    static UltraMainActivity start() throws Exception {
        // The server starts first, so requests the activity makes during setup already reach it.
        AppHost.server();
        // Mounted external storage lets the app use its storage-based paths, such as the
        // observation cache.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        UltraMainActivity activity = Robolectric.buildActivity(UltraMainActivity.class).setup().get();
        AppHost.settle(300);
        return activity;
    }

    /** Opens the community tab and waits for its markers. */
    static ObservationMapFragment openMap(UltraMainActivity activity) {
        // The wait of 1500 ms covers the list request, the parsing and the marker creation, which
        // finish before the fragment is read.
        activity.findViewById(R.id.u_commu).performClick();
        AppHost.settle(1500);
        return (ObservationMapFragment) activity.currentFragment();
    }

    static List<Integer> shownIds(UltraMainActivity activity) {
        List<Integer> ids = new ArrayList<>();
        // Each entry is cast to ObservationAmmateur, and the ids keep the order of the activity's
        // list.
        for (Object o : activity.getMapObservations()) ids.add(((ObservationAmmateur) o).getOwnerId());
        return ids;
    }

    /** Taps the marker of an observation (its info window, as the map calls it). */
    static void tapMarker(UltraMainActivity activity, ObservationMapFragment map, int id) {
        // Marker i belongs to observation i. An id that is not shown gives index -1, and get then
        // throws.
        map.onMarkerClicked((Marker) map.observationMarkers.get(shownIds(activity).indexOf(id)));
    }

    static String icon(UltraMainActivity activity, int id) {
        ObservationAmmateur o = (ObservationAmmateur) activity.getMapObservations().get(shownIds(activity).indexOf(id));
        // getMergeId holds a drawable resource id, and its entry name shows which icon was chosen.
        return activity.getResources().getResourceEntryName(o.getMergeId());
    }

    @Test
    public void communityTabShowsTheRecentObservationsAsMarkersWithTheirIcons() throws Exception {
        UltraMainActivity activity = start();
        // Counting list requests before the map opens lets the test prove that opening it
        // downloads the list exactly once.
        int requests = ObservationHost.listRequests();
        ObservationMapFragment map = openMap(activity);

        List<Integer> ids = shownIds(activity);
        // Passing the ids as the message shows the actual list when the assertion fails.
        assertTrue(ids.toString(), ids.containsAll(Arrays.asList(1001, 1002, 1003, 1004)));
        assertFalse(ids.contains(1008)); // older than the period
        assertFalse(ids.contains(1005)); // same place as 1001 and older: in 1001's list
        // The older observation at the same place is kept as the first sub-observation of the
        // newer one.
        assertEquals(1005, ((ObservationAmmateur) ((ObservationAmmateur) activity.getMapObservations()
                .get(ids.indexOf(1001))).getSubObservations().get(0)).getOwnerId());
        // There is one marker per shown observation, in the same order.
        assertEquals(ids.size(), map.observationMarkers.size());
        assertEquals("Averse faible", ((Marker) map.observationMarkers.get(ids.indexOf(1001))).getTitle());
        // The two-digit part of the name varies, so the name is matched against a pattern.
        assertTrue(icon(activity, 1001).matches("aversefaible_0\\d_jour_photo"));
        assertTrue(icon(activity, 1002).matches("neigeforte_0\\d_jour_auto")); // 2.5 °C, 85 %
        assertTrue(icon(activity, 1004).matches("ese_0\\d_nuit_auto")); // direction "5"
        assertEquals(activity.pageTitle.toString(), activity.getTitle().toString()); // back from "Traitement…" once the markers are on
        // The whole opening, markers included, cost a single list request.
        assertEquals(requests + 1, ObservationHost.listRequests());

        // back within 5 minutes: the list comes from the cache file
        activity.findViewById(R.id.u_carte).performClick();
        AppHost.settle(300);
        openMap(activity);
        // The count is unchanged, so the second opening read the cached list, and it gives the
        // same ids in the same order.
        assertEquals(requests + 1, ObservationHost.listRequests());
        assertEquals(ids, shownIds(activity));
    }

    @Test
    public void periodAndDisplayModeButtonsChangeWhatIsShownAndKeepTheChoice() throws Exception {
        UltraMainActivity activity = start();
        openMap(activity);

        activity.findViewById(R.id.buttonheure).performClick();
        // Item 0 is the one-hour period, and its index is what gets saved under "heureObs".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AppHost.settle(1500);
        assertEquals("1 h", ((Button) activity.findViewById(R.id.buttonheure)).getText().toString());
        // The default of 5 would mean nothing was written.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(activity).getInt("heureObs", 5));
        assertTrue(shownIds(activity).contains(1001));
        assertFalse(shownIds(activity).contains(1003)); // 100 minutes old

        activity.findViewById(R.id.manuauto).performClick();
        // Item 2, labelled "Photos", keeps 1001 and drops 1002, whose icon name ends in "_auto".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        AppHost.settle(1500);
        assertEquals("Photos", ((Button) activity.findViewById(R.id.manuauto)).getText().toString());
        assertTrue(shownIds(activity).contains(1001));
        assertFalse(shownIds(activity).contains(1002));
        activity.findViewById(R.id.manuauto).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        AppHost.settle(1500);
        // Item 3 leaves exactly 1002 and 1004, both with "_auto" icon names, in this order. Its
        // index is saved under "manuauto".
        assertEquals(Arrays.asList(1002, 1004), shownIds(activity));
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(activity).getInt("manuauto", 0));

        activity.findViewById(R.id.buttonheure).performClick();
        // Item 6 is not a period: it starts an activity for the observations web page, so no
        // settle is needed before reading it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(6);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://www.weather-site.example/observations.php", page.getDataString());
    }

    @Test
    public void markerOpensItsListWithIconsAndThePhotoOpensFromTheObservationsImage() throws Exception {
        UltraMainActivity activity = start();
        ObservationMapFragment map = openMap(activity);

        tapMarker(activity, map, 1001);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.listobs);
        assertEquals(2, list.getAdapter().getCount()); // 1001 and the older 1005 at the same place
        // getView is called straight on the adapter to build a row without laying out the list.
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Averse faible", ((TextView) first.findViewById(R.id.messagebis)).getText().toString());
        assertTrue(((TextView) first.findViewById(R.id.message)).getText().toString().startsWith("Temp sous abri : 12.5"));
        // The row loads the photo from one host, while the image page below loads the same path
        // from another.
        assertEquals("https://www.obs-host.example/images/observations/20250301130501_1001.jpg",
                shadowOf((WebView) first.findViewById(R.id.imageobs)).getLastLoadedUrl());
        View second = list.getAdapter().getView(1, null, list);
        assertTrue(((TextView) second.findViewById(R.id.message)).getText().toString().contains("Ciel bleu"));
        // The row icon is identified by the resource its drawable was created from.
        int iconId = shadowOf(((ImageView) second.findViewById(R.id.iconeobs)).getDrawable()).getCreatedFromResId();
        assertTrue(activity.getResources().getResourceEntryName(iconId).matches("degage_0\\d_jour"));

        first.findViewById(R.id.showimage).performClick();
        AppHost.settle(300);
        // The photo button replaces the current page with an ImageFragment.
        ImageFragment image = (ImageFragment) activity.currentFragment();
        String url = shadowOf((WebView) image.getView().findViewById(R.id.webView1)).getLastLoadedUrl();
        assertEquals("https://www.weather-portal.example/images/observations/20250301130501_1001.jpg", url);
        // A real HTTP fetch checks that the server has this file and serves it as JPEG.
        HttpURLConnection photo = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, photo.getResponseCode());
        assertEquals("image/jpeg", photo.getContentType());
    }
}
