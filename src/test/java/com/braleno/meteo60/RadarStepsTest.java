/*
 * A Robolectric test with native graphics that walks the rainfall totals screen and then the echo
 * maximum screen of the same RadarFragment. It keeps the progress ring, seek bar and legend views
 * from the activity, then drives the + and − buttons and the options item, waiting on the
 * fragment's currentTask to finish. After each step it checks the step's PNG in the private
 * "cache" directory, the ring's title, subtitle and progress, and the legend drawable. For one
 * step the AppHost reply is swapped for an empty body, which must not be kept as a cached step.
 */
package com.braleno.meteo60;

import static com.braleno.meteo60.RadarAnimationTest.field;
import static com.braleno.meteo60.RadarAnimationTest.settleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import android.app.AlertDialog;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import app.fragments.RadarFragment;

/** Rainfall totals and echo maximum (drawer 1/4, 1/3): the steps, the seek bar and its buttons, the opacity switch, the legend. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadarStepsTest {

    @Test
    public void totalsAndEchoMaximumStepWithTheSeekBarAndItsButtons() throws Exception {
        AppHost.server();
        UltraMainActivity activity = Robolectric.buildActivity(UltraMainActivity.class).setup().get();
        AppHost.settle(300);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // getDir gives the app's private app_cache directory, not getCacheDir(); this is where the
        // step maps are expected.
        File cache = activity.getDir("cache", Context.MODE_PRIVATE);
        CircularProgressBar ring = activity.findViewById(R.id.circularprogressbar);
        SeekBar seekBar = activity.findViewById(R.id.progressBar);
        ImageView legend = activity.findViewById(R.id.legende_radar);
        // Group 1, child 4 is the rainfall totals.
        activity.selectMenuItem(1, 4);
        shadowOf(Looper.getMainLooper()).idle();
        RadarFragment radar = (RadarFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame_m60);

        // the first total is downloaded and shown, with its explanation once and its cartouche as the legend
        settleUntil(() -> radar.radarOverlay != null && legend.getDrawable() instanceof BitmapDrawable, 20000);
        assertTrue(new File(cache, "radar_carte_cumul_0.png").exists());
        assertEquals("Cumuls", ring.title);
        assertEquals("1h", ring.subTitle);
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(info.isShowing());
        assertEquals(activity.getString(R.string.info_cumul_title), shadowOf(info).getTitle());
        // show_cumul_info is cleared once the explanation has appeared, so later visits do not
        // repeat it.
        assertFalse(prefs.getBoolean("show_cumul_info", true));
        info.dismiss();
        assertEquals(View.VISIBLE, seekBar.getVisibility());
        // Max 9 gives ten steps, 0 through 9.
        assertEquals(9, seekBar.getMax());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressMore).getVisibility());

        // + fetches the next step; - shows the cached one again; a missing cartouche gives the bundled legend
        new File(activity.getExternalCacheDir(), "cumuls-cartouche-1.png").delete();
        activity.findViewById(R.id.progressMore).performClick();
        // currentTask is the AsyncTask of the current step; FINISHED means its download and
        // display have run.
        settleUntil(() -> radar.currentTask.getStatus() == AsyncTask.Status.FINISHED, 10000);
        assertTrue(new File(cache, "radar_carte_cumul_1.png").exists());
        // The ring holds 11 at step 1 of max 9, and 50 at step 1 of max 2 further down: both equal
        // step × 100 / max rounded down.
        assertEquals(11, ring.progress);
        assertEquals("3h", ring.subTitle);
        assertEquals(R.drawable.legende_radars_maps, shadowOf(legend.getDrawable()).getCreatedFromResId());
        // Step 0 is already cached, so − is checked with no wait.
        activity.findViewById(R.id.progressLess).performClick();
        assertEquals(0, seekBar.getProgress());
        assertEquals("1h", ring.subTitle);

        // the options item turns the bar into the overlay's opacity, and back
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.options).isVisible());
        // In opacity mode the bar starts at 6; one + gives an overlay transparency of 0.2 and both
        // saved opacity and legend alpha 0.8, so the transparency is 1 minus the opacity.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.options));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.reglage_opa).getVisibility());
        assertEquals(6, seekBar.getProgress());
        activity.findViewById(R.id.progressMore).performClick();
        // field() reads the overlay's transparency value by reflection.
        assertEquals(0.2f, (float) field(radar.radarOverlay, "transparency"), 0.001f);
        assertEquals(0.8f, prefs.getFloat("radar_opacity", 0), 0.001f);
        assertEquals(0.8f, legend.getAlpha(), 0.001f);
        // The second press leaves opacity mode and restores the step bar at step 0, 1h.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.options));
        assertEquals(View.GONE, activity.findViewById(R.id.reglage_opa).getVisibility());
        assertEquals(0, seekBar.getProgress());
        assertEquals("1h", ring.subTitle);

        // a step the host sends broken is not kept as cached: shown again, it is downloaded again
        activity.findViewById(R.id.progressMore).performClick();
        // Inside the try, the host answers 200 with an empty body; closing the handle ends that
        // answer before the download is tried again.
        try (AutoCloseable broken = AppHost.hostAnswering(exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().close();
        })) {
            activity.findViewById(R.id.progressMore).performClick();
            settleUntil(() -> radar.currentTask.getStatus() == AsyncTask.Status.FINISHED, 10000);
        }
        // An empty image leaves no overlay on the fragment.
        assertTrue(radar.radarOverlay == null);
        // Back to step 1 and forward to step 2: the overlay returns, so step 2 was downloaded
        // again rather than read from the broken cache.
        activity.findViewById(R.id.progressLess).performClick();
        activity.findViewById(R.id.progressMore).performClick();
        settleUntil(() -> radar.currentTask.getStatus() == AsyncTask.Status.FINISHED, 10000);
        assertTrue(radar.radarOverlay != null);
        // Two − presses return to step 0 before the screen is switched.
        activity.findViewById(R.id.progressLess).performClick();
        activity.findViewById(R.id.progressLess).performClick();

        // echo maximum, in place: three steps over the radar legend
        activity.selectMenuItem(1, 3);
        shadowOf(Looper.getMainLooper()).idle();
        settleUntil(() -> radar.currentTask.getStatus() == AsyncTask.Status.FINISHED, 10000);
        assertTrue(new File(cache, "radar_carte_echo_0.png").exists());
        assertEquals("Echos", ring.title);
        assertEquals("3h", ring.subTitle);
        assertEquals(2, seekBar.getMax());
        activity.findViewById(R.id.progressMore).performClick();
        settleUntil(() -> radar.currentTask.getStatus() == AsyncTask.Status.FINISHED, 10000);
        assertEquals(50, ring.progress);
        assertEquals("6h", ring.subTitle);
        // The echo legend is a downloaded bitmap, not the bundled resource.
        assertTrue(legend.getDrawable() instanceof BitmapDrawable);
    }
}
