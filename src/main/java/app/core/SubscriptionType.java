/*
 * Connects to Play Billing first. Only when setup reports OK does it query the two subscriptions
 * and the user's subscription purchases. Product details are posted to the UI thread before the
 * activity receives them. Purchases reach handlePurchases by two paths: the query at connection
 * time, and onPurchasesUpdated after a purchase flow. That method stores them, switches the
 * activity to ad-free and acknowledges them. connect must have succeeded before the queries or
 * launchPurchase can do anything useful with billingClient.
 */
package app.core;

import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.braleno.meteo60.UltraMainActivity;

import app.fragments.ObservationStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The billing manager: the ad-removal subscriptions sold through Play Billing. Once connected it hands the
 * plans to the activity (onBillingProducts, which keeps them in ObservationStore.observations) and the
 * user's purchases to ObservationStore.cached_observations; a purchase the store confirms makes the app
 * ad-free.
 */
public final class SubscriptionType implements PurchasesUpdatedListener {
    /**
     * The plans, each identified by the billing period of its price (ISO 8601, as Play gives it).
     */
    public enum Period {
        MONTHLY("P1M"),
        ANNUALY("P1Y");

        public final String id;

        Period(String id) {
            this.id = id;
        }
    }

    /**
     * Product ids of the subscriptions in the store: one per plan.
     */
    public static final String[] PRODUCT_IDS = {"abonnement_mensuel", "abonnement_annuel"};

    public final UltraMainActivity activity;
    /**
     * Built once, with this object as the PurchasesUpdatedListener, so every purchase flow reports
     * back to onPurchasesUpdated. Pending purchases are accepted, but handlePurchases grants
     * nothing for them.
     */
    public final BillingClient billingClient;

    public SubscriptionType(UltraMainActivity activity) {
        this.activity = activity;
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
    }

    /**
     * Asynchronous. A failed setup or a later disconnection is only logged; the queries run only
     * from the OK branch.
     */
    public final void connect() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryProducts();
                    queryPurchases();
                } else {
                    Log.w("billingSetup", billingResult.getDebugMessage());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.w("billingSetup", "disconnected");
            }
        });
    }

    /**
     * One SUBS entry per PRODUCT_IDS element, all asked for in a single request.
     */
    public final void queryProducts() {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String productId : PRODUCT_IDS) {
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build());
        }
        // The library's callback thread is not assumed to be the UI thread, so the details are
        // handed over through runOnUiThread.
        billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(),
                (billingResult, details) -> activity.runOnUiThread(() -> activity.onBillingProducts(details)));
    }

    /**
     * Returns the user's current subscriptions, so a purchase made earlier or on another device
     * restores ad-free at each connection.
     */
    public final void queryPurchases() {
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                (billingResult, purchases) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        handlePurchases(purchases);
                    }
                });
    }

    /**
     * Opens the store's purchase flow for the first offer of the plan.
     */
    public final void launchPurchase(ProductDetails details) {
        // Precondition: the details must carry at least one subscription offer, or get(0) throws.
        List<BillingFlowParams.ProductDetailsParams> params = Collections.singletonList(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(details)
                        .setOfferToken(details.getSubscriptionOfferDetails().get(0).getOfferToken())
                        .build());
        // The returned code only tells whether the flow opened; the purchase itself arrives later
        // in onPurchasesUpdated.
        BillingResult result = billingClient.launchBillingFlow(activity,
                BillingFlowParams.newBuilder().setProductDetailsParamsList(params).build());
        Log.i("launchPurchase", details.getProductId() + " : " + result.getResponseCode());
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // A cancelled or failed flow, or a null list, is only logged, and the cached purchases
        // stay as they were.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            handlePurchases(purchases);
        } else {
            Log.w("onPurchasesUpdated", billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
        }
    }

    /**
     * Keeps the purchases for the subscription dialog; each purchase the store confirms makes the app
     * ad-free and is acknowledged if it is not yet.
     */
    public final void handlePurchases(List<Purchase> purchases) {
        // Replaces the whole cached list, pending purchases included, with the latest answer.
        ObservationStore.cached_observations = purchases;
        for (Purchase purchase : purchases) {
            // PENDING and other states are kept but do not remove ads.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                // Posted once per purchased entry; setting true repeatedly has the same effect as
                // once.
                activity.runOnUiThread(() -> activity.setAdFree(true));
                // Play refunds subscriptions that stay unacknowledged, so each newly bought one is
                // acknowledged; the result is only logged.
                if (!purchase.isAcknowledged()) {
                    billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken()).build(),
                            billingResult -> Log.i("acknowledgePurchase", String.valueOf(billingResult.getResponseCode())));
                }
            }
        }
    }
}
