/*
 * Starts the main activity with the intents that outside entries send, and checks where each one
 * lands. Each test builds its intent and passes it to start, which brings the activity up and lets
 * navigation settle. The test then checks the fragment shown, a stored preference, or the
 * activity's picture fields.
 */
package com.braleno.meteo60;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import app.fragments.LightningMapFragment;
import app.fragments.ObservationMapFragment;
import app.fragments.SatelliteFragment;

/** Entries from outside: a widget map, the lightning notification, a picture shared by another app. */
@RunWith(RobolectricTestRunner.class)
public class EntryIntentTest {

    /**
     * Calls AppHost.server() before building the activity. setup() takes the activity through
     * create, start and resume, with the given intent as its launch intent. NavigationTest.settle
     * runs before the activity is returned, so callers check a settled screen.
     */
    static UltraMainActivity start(Intent intent) throws Exception {
        AppHost.server();
        UltraMainActivity activity = Robolectric.buildActivity(UltraMainActivity.class, intent).setup().get();
        NavigationTest.settle(activity);
        return activity;
    }

    @Test
    public void widgetVisibleSatelliteImageOpensTheVisibleSatellite() throws Exception {
        // the widget's map 18 is the visible satellite image, 19 the infrared one
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UltraMainActivity.class)
                .putExtra("com.lagagnes.meteo60.EXTRA_ITEM", 18);
        UltraMainActivity activity = start(intent);
        NavigationTest.assertPage(activity, SatelliteFragment.class, 6, "4", 4, 1, 3);
        // Map 18 must leave 1 stored under "satCarte". The -1 default makes a missing key fail the
        // check instead of passing it.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("satCarte", -1));
    }

    @Test
    public void lightningNotificationOpensTheLightningMap() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UltraMainActivity.class)
                .putExtra("display", "foudre");
        UltraMainActivity activity = start(intent);
        NavigationTest.assertPage(activity, LightningMapFragment.class, 6, "5", 5, 0, 4);
    }

    @Test
    public void sharedPictureOpensTheCommunityMapWithThatPictureSampledForTheUpload() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An all-black 2600 x 2100 PNG built in memory. Its size is what the sampling check at the
        // end depends on.
        ImageIO.write(new BufferedImage(2600, 2100, BufferedImage.TYPE_INT_RGB), "png", png);
        Uri picture = Uri.parse("content://com.example.gallery/picture/7");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(picture, () -> new ByteArrayInputStream(png.toByteArray()));
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, picture);

        UltraMainActivity activity = start(share);
        assertTrue(NavigationTest.shown(activity) instanceof ObservationMapFragment);
        assertEquals(picture, activity.getImageUri());
        assertNotNull(activity.getPhotoPath());
        // the upload re-encodes the picture at the sample size that keeps it above 1280 x 1024
        Bitmap sampled = activity.decodeSampledBitmap(picture.toString(), 1280, 1024);
        // From 2600 x 2100, a sample size of 2 gives 1300 x 1050, which stays above 1280 x 1024. A
        // sample size of 4 would give 650 x 525, which falls below it, so the halved size is
        // expected.
        assertEquals(1300 + "x" + 1050, sampled.getWidth() + "x" + sampled.getHeight());
    }
}
