/*
 * Checks how UltraMainActivity gates ads and analytics. It covers the consent form and the consent
 * status it stores, the "npa" flag on ad requests, the interstitial that comes back after two
 * days, the banner that only some pages show, and a remote key file that disables ads. Each test
 * clears shared static state in setUp and starts the activity with start(). It then changes pages
 * through selectMenuItem and lets background work settle before reading views and preferences.
 */
package com.braleno.meteo60;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.core.ConsentManager;
import app.fragments.ObservationStore;

/** Consent, analytics, the banner and the interstitial, and the remote switch that turns the ads off. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * One hour in milliseconds, used to place "pubMili" timestamps relative to now.
     */
    private static final long HOUR = 3600 * 1000;
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void setUp() throws Exception {
        AppHost.server();
        // These static fields keep their values between tests in the same JVM, so they are reset
        // before each test.
        ConsentManager.consentStatus = null;
        ObservationStore.busy = false;
        // a user of this version, who has chosen non-personalised ads
        prefs.edit().putInt("version", 224).commit();
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
    }

    @After
    public void tearDown() {
        // Only remoteSwitchTurnsTheAdsOff sets this property. Clearing it here keeps its key
        // folder out of later tests.
        System.clearProperty("standin.data");
    }

    private static UltraMainActivity start() {
        UltraMainActivity activity = Robolectric.buildActivity(UltraMainActivity.class).setup().get();
        AppHost.settle(1000);
        return activity;
    }

    private static int banner(UltraMainActivity activity) {
        return activity.findViewById(R.id.adView).getVisibility();
    }

    private static boolean nonPersonalised(UltraMainActivity activity) {
        // An ad request counts as non-personalised when its AdMob extras carry "npa" set to "1".
        // Missing extras count as personalised.
        android.os.Bundle extras = ConsentManager.buildAdRequest(activity).getNetworkExtrasBundle(AdMobAdapter.class);
        return extras != null && "1".equals(extras.getString("npa"));
    }

    private static int analytics() {
        // Analytics calls are counted by their log lines tagged FA, so zero means nothing was
        // logged.
        return ShadowLog.getLogsForTag("FA").size();
    }

    @Test
    public void consentFormDecidesPersonalisedAdsAndAnalytics() {
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.UNKNOWN);
        UltraMainActivity activity = start();

        AlertDialog form = null;
        // Several dialogs can be shown at start, so the consent form is picked by its title. If
        // none matches, form stays null and the next assertion throws.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof AlertDialog && "Publicité et données personnelles".equals(String.valueOf(shadowOf((AlertDialog) shown).getTitle()))) {
                form = (AlertDialog) shown;
            }
        }
        assertTrue(form.isShowing());
        assertEquals("UNKNOWN", prefs.getString("consentStatus", null));
        assertTrue(nonPersonalised(activity));
        activity.trackEvent("Ad event", "Ad Press", "Ad press");
        activity.trackScreen("Radar");
        // While consent is still UNKNOWN, neither the event nor the screen view produces a log
        // line.
        assertEquals(0, analytics());

        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle(100);
        assertEquals("PERSONALIZED", prefs.getString("consentStatus", null));
        assertFalse(nonPersonalised(activity));
        activity.trackEvent("Ad event", "Ad Press", "Ad press");
        activity.trackScreen("Radar");
        assertTrue(ShadowLog.getLogsForTag("FA").get(0).msg.startsWith("Logging event: name=Ad_event"));
        assertTrue(ShadowLog.getLogsForTag("FA").get(1).msg.startsWith("Logging event: name=screen_view"));
    }

    @Test
    public void interstitialOnceTwoDaysHavePassed() {
        // Just over two days (49 hours) ago, so the next page change is due to show the
        // interstitial.
        prefs.edit().putLong("pubMili", System.currentTimeMillis() - 49 * HOUR).commit();
        UltraMainActivity activity = start();
        assertEquals(View.GONE, banner(activity));

        // the next page change shows it, once, then offers the subscription that removes the ads
        activity.selectMenuItem(0, 1);
        AppHost.settle(300);
        // Showing the interstitial renews the timestamp, so it now lies within the last hour.
        assertTrue(prefs.getLong("pubMili", 0) > System.currentTimeMillis() - HOUR);
        assertEquals(activity.getString(R.string.pubtitle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.stop_pubs).isVisible());
        // The interstitial reference is null once it has been shown.
        assertNull(activity.interstitialAd);
    }

    @Test
    public void bannerOnTheMapScreens() {
        // With "adkind" set, the banner shows on the page at menu position (0, 1) and hides again
        // at (0, 0).
        prefs.edit().putBoolean("adkind", true).commit();
        UltraMainActivity activity = start();
        assertEquals(View.GONE, banner(activity));

        activity.selectMenuItem(0, 1);
        AppHost.settle(300);
        assertEquals(View.VISIBLE, banner(activity));
        assertTrue(nonPersonalised(activity));
        activity.selectMenuItem(0, 0);
        AppHost.settle(300);
        assertEquals(View.GONE, banner(activity));
    }

    @Test
    public void remoteSwitchTurnsTheAdsOff() throws Exception {
        // A temporary folder holds a key file whose content is "1", under a folder for the key
        // host. The system property below points the app's requests at it, and with it the banner
        // stays off even though "adkind" asks for it.
        File data = Files.createTempDirectory("key").toFile();
        new File(data, "key-host.example").mkdirs();
        Files.write(new File(data, "key-host.example/key.txt").toPath(), "1\n".getBytes(StandardCharsets.UTF_8));
        System.setProperty("standin.data", data.getPath());
        prefs.edit().putBoolean("adkind", true).commit();
        UltraMainActivity activity = start();

        activity.selectMenuItem(0, 1);
        AppHost.settle(300);
        // This is the same page where bannerOnTheMapScreens sees the banner; here it stays hidden.
        assertEquals(View.GONE, banner(activity));
    }
}
