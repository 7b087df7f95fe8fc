/*
 * Runs the rain radar page (drawer 1/1) from download to playback. It waits for 13 frames in the
 * app's private cache dir, checks their times and the single ground overlay on the map, then
 * drives the loop on the main looper's clock. The loop takes 400 ms per frame, and both the
 * progress ring and the volume keys step through the frames. A final pause and resume checks that
 * cached frames with the same timestamps play without a new download. settleUntil polls with
 * AppHost.settle, and field reads private state of the map objects by reflection.
 */
package com.braleno.meteo60;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.google.android.gms.maps.model.GroundOverlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.fragments.RadarFragment;

/** The rain radar (drawer 1/1): timestamps, the 13 frames downloaded into the cache, the loop over France, play/pause and the volume keys. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadarAnimationTest {

    @Test
    public void rainRadarDownloadsThirteenFramesAndPlaysThemOverFrance() throws Exception {
        AppHost.server();
        // The controller is kept so that the activity can be paused and resumed at the end.
        ActivityController<UltraMainActivity> controller = Robolectric.buildActivity(UltraMainActivity.class).setup();
        UltraMainActivity activity = controller.get();
        AppHost.settle(300);
        activity.selectMenuItem(1, 1);
        // Idling the looper commits the fragment transaction before findFragmentById looks it up.
        shadowOf(Looper.getMainLooper()).idle();
        RadarFragment radar = (RadarFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame_m60);
        File cache = activity.getDir("cache", Context.MODE_PRIVATE);

        // a permission granted while the frames come in reloads the radar: the download starts over and ends
        settleUntil(() -> cache.list().length >= 3, 20000);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // settleUntil returns at its deadline without failing, so a download that never finishes
        // shows up in the assertions below.
        settleUntil(() -> cache.list().length == 13 && !radar.isDownloading, 30000);
        for (int i = 1; i <= 13; i++) {
            assertTrue(new File(cache, "radar_carte_" + i + ".png").length() > 0);
        }
        // Thirteen frames 5 minutes apart span 12 gaps of 300 s, which is 3600 s from the first
        // frame to the last.
        assertEquals(12 * 5 * 60, radar.lastFrameTime - radar.firstFrameTime);
        // Reads the default preferences file, named after the package plus "_preferences", where
        // the first frame's time is stored.
        assertEquals(radar.firstFrameTime, activity.getSharedPreferences(activity.getPackageName() + "_preferences", 0)
                .getLong("first_frame", 0));
        List<?> overlays = (List<?>) field(radar.map, "groundOverlays");
        // A single overlay means the reload reused the radar overlay rather than adding a second
        // one.
        assertEquals(1, overlays.size());
        assertSame(radar.radarOverlay, overlays.get(0));
        assertEquals(RadarFragment.radarBounds, field(radar.radarOverlay, "bounds"));
        assertEquals(1024, ((Bitmap) field(field(radar.radarOverlay, "image"), "bitmap")).getWidth());
        // The camera is centred near latitude 46.56 at zoom 5.
        assertEquals(46.5567, radar.map.getCameraPosition().target.latitude, 0.001);
        assertEquals(5f, radar.map.getCameraPosition().zoom, 0f);

        // frame 13 is on screen, then the loop starts and comes round to it again
        CircularProgressBar ring = activity.findViewById(R.id.circularprogressbar);
        assertEquals(View.VISIBLE, ring.getVisibility());
        // Progress 100 marks the last frame, and the ring's title is that frame's time.
        assertEquals(100, ring.progress);
        assertEquals(time(radar.lastFrameTime), ring.title);
        // After 2 s the loop is playing and the ring shows the play/pause background.
        idle(2000);
        assertTrue(radar.isPlaying);
        assertEquals(R.drawable.round_white_back_play_pause, shadowOf(ring.getBackground()).getCreatedFromResId());
        // Another 450 ms wraps the loop to frame 1, so progress is 0 and the title shows the first
        // frame's time.
        idle(450);
        assertEquals(0, ring.progress);
        assertEquals(time(radar.firstFrameTime), ring.title);
        Object frameOne = field(radar.radarOverlay, "image");
        // Twelve steps of 400 ms bring the loop from frame 1 back to frame 13, so progress returns
        // to 100.
        idle(12 * 400);
        assertEquals(100, ring.progress);

        // paused on the last frame: the ring shows it, the volume keys step from it
        ring.performClick();
        assertFalse(radar.isPlaying);
        assertEquals(R.drawable.round_white_back, shadowOf(ring.getBackground()).getCreatedFromResId());
        assertEquals("Utiliser les boutons de volume pour faire défiler", ShadowToast.getTextOfLatestToast());
        idle(3000);
        assertEquals(100, ring.progress);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        // Volume down steps back one frame. Progress is the frame index times 100 over 12 in
        // integer division, so frame 12 of 13 gives 11 * 100 / 12 = 91, and the title is 5 minutes
        // earlier.
        assertEquals(11 * 100 / 12, ring.progress);
        assertEquals(time(radar.lastFrameTime - 5 * 60), ring.title);
        // Two steps up from frame 12 go to frame 13 and then wrap to frame 1, so progress is 0.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(0, ring.progress);
        // The overlay's bitmap matches the frame-one image captured earlier, so wrapping really
        // shows the first frame.
        assertTrue(((Bitmap) field(field(radar.radarOverlay, "image"), "bitmap")).sameAs((Bitmap) field(frameOne, "bitmap")));

        // back on the screen with the same timestamps, the cached frames play without a download
        long saved = new File(cache, "radar_carte_1.png").lastModified();
        controller.pause().resume();
        // Waits for whichever state comes first, then checks that it was playing and not
        // downloading.
        settleUntil(() -> radar.isPlaying || radar.isDownloading, 10000);
        assertTrue(radar.isPlaying);
        assertFalse(radar.isDownloading);
        assertEquals(saved, new File(cache, "radar_carte_1.png").lastModified());
    }

    private static String time(long seconds) {
        // Seconds are turned into milliseconds and formatted in local time as hours, "h", then
        // minutes, such as 14h05, matching the ring's title.
        return new SimpleDateFormat("HH'h'mm").format(new Date(seconds * 1000));
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void settleUntil(BooleanSupplier done, long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        // Polls the condition in 20 ms settles until it holds or the deadline passes, without
        // failing on timeout.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            AppHost.settle(20);
        }
    }

    /** A field that the map stand-in keeps for itself. */
    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the owner's own runtime class, not its superclasses, and
        // setAccessible allows reading private fields.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
