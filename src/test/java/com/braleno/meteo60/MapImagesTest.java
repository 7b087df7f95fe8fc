/*
 * Checks the image screens: maps fetched into the app's cache and shown in the WebView under an
 * appassets.androidplatform.net address, or shown from their own address when stale and offline.
 * open selects a drawer entry, and settle waits for the activity's pictureDownloadTask to finish.
 * ForecastHost.requests counts how often each source path was asked for, which is how the tests
 * tell a cache hit from a download. The tests cover the temperature and wind maps, freshness and
 * length checks on the cached file, a response with no length, lightning, satellite images and the
 * warning page.
 */
package com.braleno.meteo60;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;

import app.core.WebCacheHelper;
import app.fragments.LightningMapFragment;
import app.fragments.MapListSecondaryFragment;
import app.fragments.SatelliteFragment;
import app.fragments.WeatherMapFragment;
import app.fragments.WebPageFragment;
import standin.ForecastHost;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MapImagesTest {

    /**
     * The base under which cached files are shown; the file name follows, as in "temp.png".
     */
    private static final String CACHED = "https://appassets.androidplatform.net/m60cache/";
    private static final String SAT = "www.satmaps.example/satellites/";

    private static String shown(UltraMainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadedUrl();
    }

    /** Opens the screen and lets its image come (its download ends by showing it from the cache). */
    private static void open(UltraMainActivity activity, int group, int child) {
        activity.selectMenuItem(group, child);
        settle(activity);
    }

    private static void settle(UltraMainActivity activity) {
        AppHost.settle(300);
        // After a fixed 300 ms, polls up to 100 times, 100 ms apart, while a download task exists
        // and has not finished. A null task ends the wait at once.
        for (int i = 0; i < 100 && activity.pictureDownloadTask != null
                && activity.pictureDownloadTask.getStatus() != AsyncTask.Status.FINISHED; i++) {
            AppHost.settle(100);
        }
    }

    private static byte[] served(String url) throws Exception {
        // Reads the whole body of the URL, closing the stream after, to learn the full size of a
        // served image.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void theTemperatureAndWindMapsByDrawerAndTab() throws Exception {
        AppHost.server();
        UltraMainActivity activity = Robolectric.buildActivity(UltraMainActivity.class).setup().get();
        open(activity, 2, 0);
        assertTrue(activity.currentFragment() instanceof WeatherMapFragment);
        assertEquals(CACHED + "temp.png", shown(activity));

        // u_obs switches to the wind map and stores 1 under "obsCarte". Opening 2/0 again still
        // shows temperature.
        activity.findViewById(R.id.u_obs).performClick();
        settle(activity);
        assertEquals(CACHED + "vent.png", shown(activity));
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("obsCarte", 0));
        open(activity, 2, 0);
        assertEquals(CACHED + "temp.png", shown(activity));
    }

    @Test
    public void aMapIsDownloadedWithItsProgressThenShownFromTheCacheWhileFreshAndWhole() throws Exception {
        AppHost.server();
        UltraMainActivity activity = Robolectric.buildActivity(UltraMainActivity.class).setup().get();
        File temp = new File(WebCacheHelper.getCacheDirectory(activity), "temp.png");
        // The served size is the length the cached file must reach after a whole download.
        int size = served("https://www.meteociel.fr/cartes_obs/temp.png").length;
        int before = ForecastHost.requests("www.meteociel.fr/cartes_obs/temp.png");
        open(activity, 2, 0);
        assertEquals(before + 1, ForecastHost.requests("www.meteociel.fr/cartes_obs/temp.png"));
        assertEquals(size, temp.length());
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.progressBar1)).getProgress());
        assertEquals(CACHED + "temp.png", shown(activity));
        // Counts the download just checked, so later equalities compare with the new total.
        before++;

        // fresh (under 5 minutes) and big enough: from the cache
        open(activity, 2, 1);
        open(activity, 2, 0);
        assertEquals(before, ForecastHost.requests("www.meteociel.fr/cartes_obs/temp.png"));
        assertEquals(CACHED + "temp.png", shown(activity));

        // fresh but cut short, as a broken download leaves it: downloaded again
        try (RandomAccessFile cut = new RandomAccessFile(temp, "rw")) {
            // Cutting the file to 20000 bytes keeps it fresh by time but shorter than the served
            // image, so the next open must download it again to full size.
            cut.setLength(20000);
        }
        open(activity, 2, 1);
        open(activity, 2, 0);
        assertEquals(before + 1, ForecastHost.requests("www.meteociel.fr/cartes_obs/temp.png"));
        assertEquals(size, temp.length());

        // a host that sends no length: the whole image all the same
        byte[] wind = StandInServer.image("wind", 800, 600, "png");
        try (AutoCloseable chunked = AppHost.hostAnswering(exchange -> {
            // Length 0 sends the body with no fixed length, so the download must read to the end
            // of the body. The cached file must still equal the image's size.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(wind);
            }
        })) {
            // Setting "vent" to 0 makes the wind map count as stale, so this open downloads from
            // the host installed above.
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putLong("vent", 0).commit();
            open(activity, 2, 1);
        }
        assertEquals(wind.length, new File(WebCacheHelper.getCacheDirectory(activity), "vent.png").length());
        assertEquals(CACHED + "vent.png", shown(activity));

        // stale and offline: the map's own address
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putLong("temp", 1).commit();
        // temp at 1 is stale, and with no active network the WebView gets the map's source address
        // instead of the cache.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        open(activity, 2, 0);
        assertEquals("https://www.meteociel.fr/cartes_obs/temp.png", shown(activity));
    }

    @Test
    public void lightningAnimatedOrStillBySettingAndTheImpactMaps() throws Exception {
        AppHost.server();
        ActivityController<UltraMainActivity> controller = Robolectric.buildActivity(UltraMainActivity.class).setup();
        UltraMainActivity activity = controller.get();
        open(activity, 5, 0);
        assertTrue(activity.currentFragment() instanceof LightningMapFragment);
        assertEquals(CACHED + "foudrea.gif", shown(activity));

        // the setting "never animate", then the lightning tab: the still map
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("typeanimation", "jamais").commit();
        // Pausing and resuming lets the screen pick up the new "typeanimation" value before the
        // tab is tapped.
        controller.pause().resume();
        int before = ForecastHost.requests("www.weather-site.example/foudre/carte_foudre_blitzortung_france.png");
        activity.findViewById(R.id.u_foudre).performClick();
        settle(activity);
        assertEquals(CACHED + "foudres.png", shown(activity));
        // The still lightning map is one new request to its own source path.
        assertEquals(before + 1, ForecastHost.requests("www.weather-site.example/foudre/carte_foudre_blitzortung_france.png"));

        open(activity, 5, 1);
        assertTrue(activity.currentFragment() instanceof MapListSecondaryFragment);
        ViewGroup list = (ViewGroup) ((ViewGroup) activity.currentFragment().getView()).getChildAt(0);
        // The impact screen holds seven ImageViews, each expected to have a drawable and be
        // visible.
        assertEquals(7, list.getChildCount());
        for (int i = 0; i < 7; i++) {
            assertTrue(((ImageView) list.getChildAt(i)).getDrawable() != null && list.getChildAt(i).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void infraredVisibleAndSecondVisibleAnimatedThenTheirStillsBySetting() throws Exception {
        AppHost.server();
        ActivityController<UltraMainActivity> controller = Robolectric.buildActivity(UltraMainActivity.class).setup();
        UltraMainActivity activity = controller.get();
        open(activity, 4, 0);
        assertTrue(activity.currentFragment() instanceof SatelliteFragment);
        assertEquals(CACHED + "satira.gif", shown(activity));

        // the satellite tab on this screen offers the three kinds
        activity.findViewById(R.id.u_sat).performClick();
        // The dialog lists three kinds. Item 2 gives the second visible animation and stores 2
        // under "satCarte".
        assertEquals(3, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        settle(activity);
        assertEquals(CACHED + "satvisa2.gif", shown(activity));
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(activity).getInt("satCarte", 0));

        // the setting "never animate": the still images, the visible one of its own
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("typeanimation", "jamais").commit();
        controller.pause().resume();
        int visible = ForecastHost.requests(SAT + "satellite-visible-derniere.png");
        open(activity, 4, 1);
        assertEquals(CACHED + "satviss.png", shown(activity));
        // With no animation, the visible still is a download of its own, counted once.
        assertEquals(visible + 1, ForecastHost.requests(SAT + "satellite-visible-derniere.png"));

        // the infrared still, then the refresh of the menu fetches it again
        int infrared = ForecastHost.requests(SAT + "satellite-ir-derniere.gif");
        open(activity, 4, 0);
        assertEquals(CACHED + "satirs.gif", shown(activity));
        shadowOf(activity).clickMenuItem(R.id.actualiseronglets);
        settle(activity);
        // Two more infrared requests: one for opening the still and one for the actualiseronglets
        // refresh.
        assertEquals(infrared + 2, ForecastHost.requests(SAT + "satellite-ir-derniere.gif"));
    }

    @Test
    public void theWebPageScreenLoadsTheWarningPageItIsGiven() throws Exception {
        AppHost.server();
        UltraMainActivity activity = Robolectric.buildActivity(UltraMainActivity.class).setup().get();
        // the warning page in the app, for any address but the national warning site's (drawer 6/0 gives that one)
        activity.vigilanceUrl = "https://www.weather-site.example/vigilance/carte.html";
        // Drawer entry 20 opens the web page screen on vigilanceUrl, which is set just before.
        activity.selectDrawerItem(20);
        AppHost.settle(300);
        assertTrue(activity.currentFragment() instanceof WebPageFragment);
        WebView page = activity.findViewById(R.id.webView1);
        assertEquals("https://www.weather-site.example/vigilance/carte.html", shadowOf(page).getLastLoadedUrl());
        // false means links inside the page are loaded in the WebView itself.
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://www.weather-site.example/x"));
    }
}
