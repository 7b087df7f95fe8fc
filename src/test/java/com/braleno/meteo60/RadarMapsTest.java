/*
 * Robolectric tests that drive the main activity through drawer entries and the radar tab's choice
 * dialogs. Each one then checks which fragment fills the content frame, the URL its web view
 * loaded last, the back stack depth and the saved preferences. Every test begins with start(),
 * which runs the AppHost server, builds the activity and lets it settle. shown() idles the main
 * looper before reading the frame, so pending fragment transactions have landed before a check. A
 * downloaded map is checked twice: the web view must load it under the cached asset prefix, and
 * the file must exist under cartes/ in the cache directory.
 */
package com.braleno.meteo60;

import static com.braleno.meteo60.RadarAnimationTest.settleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import app.fragments.ForecastMapFragment;
import app.fragments.RadarFragment;
import app.fragments.RadarFragment2;
import standin.RadarHost;

/** The radar choosers, the regional and live maps (ForecastMapFragment) and the regional radar screen (RadarFragment2). */
@RunWith(RobolectricTestRunner.class)
public class RadarMapsTest {

    /**
     * The live radar page address, which the map loads directly with no download.
     */
    private static final String LIVE = "https://www.radar-site.example/outils/frame_radar_mf?anim";
    /**
     * The prefix under which the map web view loads a downloaded GIF; the same file is also
     * checked under cartes/ in getCacheDir().
     */
    private static final String CACHED = "https://appassets.androidplatform.net/m60cache/";

    @Test
    public void radarChooserAndRegionChooserOpenTheirScreens() throws Exception {
        UltraMainActivity activity = start();
        activity.selectMenuItem(1, 1);
        Fragment radar = shown(activity);
        // The back stack depth on the radar screen, kept so the region choice can be shown to add
        // exactly one entry.
        int backSteps = activity.getSupportFragmentManager().getBackStackEntryCount();

        // the radar tab on a radar screen offers the 8 radars; snow changes the shown radar in place
        AlertDialog chooser = tapRadarTab(activity);
        assertEquals(8, chooser.getListView().getAdapter().getCount());
        // Item 2 of the chooser gives precipitationType 1 and the snow legend on the same fragment
        // instance.
        shadowOf(chooser).clickOnItem(2);
        assertSame(radar, shown(activity));
        assertEquals(1, ((RadarFragment) radar).precipitationType);
        // Drawables have no useful equality, so the legend is identified by the resource it was
        // created from.
        assertEquals(R.drawable.legende_radars_neige,
                shadowOf(activity.<android.widget.ImageView>findViewById(R.id.legende_radar).getDrawable()).getCreatedFromResId());

        // "animation by region" asks the region, then shows that region's animation
        shadowOf(tapRadarTab(activity)).clickOnItem(5);
        // The click on item 5 opens a second dialog, the region list, which is read as the latest
        // dialog.
        AlertDialog regions = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(11, regions.getListView().getAdapter().getCount());
        shadowOf(regions).clickOnItem(2);
        ForecastMapFragment map = (ForecastMapFragment) shown(activity);
        // Unlike the snow radar, a region's animation is pushed as a new page: exactly one more
        // back stack entry.
        assertEquals(backSteps + 1, activity.getSupportFragmentManager().getBackStackEntryCount());
        // The GIF is fetched in the background; settleUntil waits for the cached URL within a
        // limit of 10000, and the exact assert that follows reports the actual URL if the wait ran
        // out.
        settleUntil(() -> (CACHED + "radar0_nord-ouest.gif").equals(shadowOf(map.getWebView()).getLastLoadedUrl()), 10000);
        assertEquals(CACHED + "radar0_nord-ouest.gif", shadowOf(map.getWebView()).getLastLoadedUrl());
        // More than 1000 bytes shows that image data was written, not just an empty file.
        assertTrue(new File(activity.getCacheDir(), "cartes/radar0_nord-ouest.gif").length() > 1000);
        // After the regional animation, selectedPrecipitation holds 2, while the chooser item was
        // 5: positions and saved values differ.
        assertEquals(2, prefs(activity).getInt("selectedPrecipitation", -1));

        // the live radar replaces it in place
        shadowOf(tapRadarTab(activity)).clickOnItem(0);
        // assertSame proves that item 0 reuses the map fragment instead of pushing another.
        assertSame(map, shown(activity));
        assertEquals(LIVE, shadowOf(map.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void regionalMapsComeFromTheDrawerAndKeepTheirRegion() throws Exception {
        UltraMainActivity activity = start();
        // Group 1, child 0 opens the live map, with zoom turned off in its web view.
        activity.selectMenuItem(1, 0);
        ForecastMapFragment map = (ForecastMapFragment) shown(activity);
        assertEquals(LIVE, shadowOf(map.getWebView()).getLastLoadedUrl());
        assertTrue(!map.getWebView().getSettings().supportZoom());

        // Europe in place, zoomable again
        activity.selectMenuItem(1, 7);
        assertSame(map, shown(activity));
        settleUntil(() -> (CACHED + "radar0_europe.gif").equals(shadowOf(map.getWebView()).getLastLoadedUrl()), 10000);
        assertEquals(CACHED + "radar0_europe.gif", shadowOf(map.getWebView()).getLastLoadedUrl());
        assertTrue(map.getWebView().getSettings().supportZoom());
        assertTrue(map.getWebView().getSettings().getBuiltInZoomControls());
        assertEquals(10, prefs(activity).getInt("radar_region", -1));

        // from another screen, the regional animation entry opens the map kept in the settings
        activity.selectMenuItem(0, 0);
        shown(activity);
        activity.selectMenuItem(1, 6);
        ForecastMapFragment again = (ForecastMapFragment) shown(activity);
        // A different instance still showing Europe proves the region came from the preferences.
        assertNotSame(map, again);
        settleUntil(() -> (CACHED + "radar0_europe.gif").equals(shadowOf(again.getWebView()).getLastLoadedUrl()), 10000);
        assertEquals(CACHED + "radar0_europe.gif", shadowOf(again.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void regionalRadarScreenShowsTheChosenRegion() throws Exception {
        UltraMainActivity activity = start();
        activity.selectMenuItem(1, 0);
        shown(activity);
        // Radar tab item 6 followed by region item 8 selects the region that the expected URLs
        // below name sud-ouest.
        shadowOf(tapRadarTab(activity)).clickOnItem(6);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(8);
        shown(activity);

        // on a regional map, the region entry opens the regional radar of the chosen region: its animation
        activity.selectMenuItem(1, 5);
        RadarFragment2 regional = (RadarFragment2) shown(activity);
        String animation = "https://www.weather-portal.example/radars/animation-radar-sud-ouest-0" + RadarHost.animationCode() + ".gif";
        settleUntil(() -> animation.equals(shadowOf(regional.webView).getLastLoadedUrl()), 10000);
        assertEquals(animation, shadowOf(regional.webView).getLastLoadedUrl());
        // The animation is a single GIF, so the step seek bar stays hidden.
        assertEquals(View.GONE, regional.seekBar.getVisibility());

        // back to the map, then its second page: the region's zoom page
        activity.selectMenuItem(1, 6);
        shown(activity);
        activity.selectMenuItem(1, 6);
        RadarFragment2 zoom = (RadarFragment2) shown(activity);
        // The zoom page is checked right after shown() without settleUntil, so its URL is expected
        // to be set without a background wait.
        assertEquals("https://www.weather-portal.example/radars/zoom-radar-sud-ouest.html",
                shadowOf(zoom.webView).getLastLoadedUrl());
    }

    /**
     * The server is started before the activity is built, so requests made at start-up are
     * answered; settle(300) lets that start-up work finish.
     */
    private static UltraMainActivity start() throws Exception {
        AppHost.server();
        UltraMainActivity activity = Robolectric.buildActivity(UltraMainActivity.class).setup().get();
        AppHost.settle(300);
        return activity;
    }

    /**
     * Returns the fragment in the content frame, or null if none is there.
     */
    private static Fragment shown(UltraMainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame_m60);
    }

    /**
     * The latest dialog is taken as the tab's chooser, so each call depends on the click opening a
     * new dialog.
     */
    private static AlertDialog tapRadarTab(UltraMainActivity activity) {
        activity.findViewById(R.id.u_radar).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The default preferences, the store the activity writes its choices to.
     */
    private static SharedPreferences prefs(UltraMainActivity activity) {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }
}
