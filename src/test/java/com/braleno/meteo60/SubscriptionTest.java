/*
 * Robolectric tests of the ad-free subscription, run on a forecast map that shows a banner. setUp
 * stores version and adkind, sets the consent status, builds the activity and opens drawer 0/1.
 * tearDown resets the static ObservationStore fields so that nothing is carried into the next
 * test. plans() opens the subscription dialog from the menu and returns its row container, and
 * texts() flattens a row's visible lines for comparison. One test checks the prices and a purchase
 * launch that never completes; the other passes a confirmed purchase to the billing manager and
 * checks the banner and the plan row.
 */
package com.braleno.meteo60;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;

import app.fragments.ObservationStore;

/** The subscription that removes the ads: the plans and their prices from the store, a purchase, an owned plan. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private UltraMainActivity activity;

    @Before
    public void setUp() throws Exception {
        AppHost.server();
        ObservationStore.busy = false;
        // Written before the activity is built, so start-up reads these values.
        prefs.edit().putInt("version", 224).putBoolean("adkind", true).commit();
        // The consent status is set beforehand, so start-up finds a choice already made.
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        activity = Robolectric.buildActivity(UltraMainActivity.class).setup().get();
        AppHost.settle(1000);
        // a forecast map: a screen with the banner
        activity.selectMenuItem(0, 1);
        AppHost.settle(300);
    }

    @After
    public void tearDown() {
        // the store's answers are kept in static fields: no purchase stays for the next test
        ObservationStore.busy = false;
        ObservationStore.cached_observations = new ArrayList<>();
    }

    private LinearLayout plans() {
        shadowOf(activity).clickMenuItem(R.id.abonnement);
        AppHost.settle(300);
        // The dialog is found by its tag; if it is not shown, this lookup returns null and
        // getView() fails.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("subscription options");
        return dialog.getView().findViewById(R.id.subscription_options);
    }

    private static String texts(View row) {
        // Each newline and the whitespace around it becomes "|": "Monthly subscription\n0,99 € /
        // month\n" gives "Monthly subscription|0,99 € / month|", and trim leaves the final "|".
        return AppHost.visibleTexts(row).replaceAll("\\s*\n\\s*", "|").trim();
    }

    /**
     * One of View.VISIBLE, INVISIBLE or GONE for the banner.
     */
    private int banner() {
        return activity.findViewById(R.id.adView).getVisibility();
    }

    @Test
    public void plansWithTheirPricesAndAPurchaseTheStoreDoesNotComplete() {
        LinearLayout plans = plans();
        assertEquals(2, plans.getChildCount());
        assertEquals("Monthly subscription|0,99 € / month|", texts(plans.getChildAt(0)));
        assertEquals("Annual subscription|8,99 € / year|", texts(plans.getChildAt(1)));

        plans.getChildAt(0).performClick();
        AppHost.settle(300);
        // The first launchPurchase log line names the monthly product id, which shows the click
        // reached the purchase launch.
        assertEquals("abonnement_mensuel : 0", ShadowLog.getLogsForTag("launchPurchase").get(0).msg);
        // no payment can be made: the app keeps its ads
        assertFalse(prefs.getBoolean("adfree", false));
        assertEquals(View.VISIBLE, banner());
    }

    @Test
    public void aConfirmedPurchaseRemovesTheAdsAndMarksThePlan() throws Exception {
        assertEquals(View.VISIBLE, banner());
        // The JSON carries the product id, purchaseState 0, a token, autoRenewing false and
        // acknowledged true; the row text checked below reflects the plan without renewal.
        Purchase annual = new Purchase("{\"productId\":\"abonnement_annuel\",\"purchaseState\":0,"
                + "\"purchaseToken\":\"token-annuel\",\"autoRenewing\":false,\"acknowledged\":true}", "signature");
        // The listener is called directly with OK, as the billing client would call it after a
        // payment.
        activity.billingManager.onPurchasesUpdated(BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.OK).build(), Collections.singletonList(annual));
        AppHost.settle(100);
        assertTrue(prefs.getBoolean("adfree", false));
        assertEquals(View.GONE, banner());
        // back to the forecast map after the home screen: still no banner
        activity.selectMenuItem(0, 0);
        AppHost.settle(300);
        activity.onBackPressed();
        AppHost.settle(300);
        assertEquals(View.GONE, banner());

        LinearLayout plans = plans();
        assertEquals("Annual subscription|8,99 € / year|Still subscribed (until the end of the period)|",
                texts(plans.getChildAt(1)));
        // Earlier started intents are cleared, so the next one comes from this click.
        shadowOf(activity).clearNextStartedActivities();
        plans.getChildAt(1).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        // The store's subscription management page for this product and package.
        assertEquals("https://play.google.com/store/account/subscriptions?sku=abonnement_annuel&package=com.braleno.meteo60",
                store.getDataString());
    }
}
