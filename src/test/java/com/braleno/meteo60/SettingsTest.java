/*
 * A Robolectric test of the settings screen and of a changed setting reaching the main activity.
 * It stores an old adkind value, starts the main activity and opens SettingsActivity from drawer
 * 7/1 with the intent that the activity started. The test checks the preference screen against the
 * values expected after the first start. It then sets the animation downloads to "jamais",
 * finishes the settings and brings the main activity back, expecting canDownload() to be false and
 * the back stack unchanged.
 */
package com.braleno.meteo60;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The settings screen (drawer 7/1): the preferences the app reads, and a change reaching the app. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void settingsHoldTheAppsPreferencesAndAChangedDownloadSettingReachesTheApp() throws Exception {
        AppHost.server();
        // an install from before version 104 had banners turned on; it goes back to full-screen ads
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("adkind", true).commit();
        ActivityController<UltraMainActivity> main = Robolectric.buildActivity(UltraMainActivity.class).setup();
        UltraMainActivity activity = main.get();
        AppHost.settle(300);
        assertTrue(activity.canDownload());

        // The back stack depth before leaving, compared after the return.
        int steps = activity.getSupportFragmentManager().getBackStackEntryCount();
        activity.selectMenuItem(7, 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // The main activity is paused and stopped, as it would be under a second activity;
        // restart().resume() later takes it through the return path where the new setting must
        // take effect.
        main.pause().stop();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        PreferenceScreen screen = ((PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(android.R.id.content)).getPreferenceScreen();
        // each setting the app reads, as the app found it at its first start
        for (String key : new String[]{"orchanged", "help", "anim", "hd", "obsav"}) {
            assertTrue(key, ((CheckBoxPreference) screen.findPreference(key)).isChecked());
        }
        // adkind was stored as true before the start, yet it is expected unchecked: the app set it
        // back at start-up.
        assertFalse(((CheckBoxPreference) screen.findPreference("adkind")).isChecked());
        ListPreference animations = screen.findPreference("typeanimation");
        assertEquals("tjrs", animations.getValue());
        // Four choices in this order; the test uses only the default "tjrs" and "jamais".
        assertArrayEquals(new CharSequence[]{"tjrs", "jamais", "wifi", "deuxg"}, animations.getEntryValues());

        // setValue stores the choice in the shared preferences that the main activity reads.
        animations.setValue("jamais");
        settings.finish();
        main.restart().resume();
        AppHost.settle(300);
        assertFalse(activity.canDownload());
        // the page opened again on the return has no second Back step
        assertEquals(steps, activity.getSupportFragmentManager().getBackStackEntryCount());
    }
}
