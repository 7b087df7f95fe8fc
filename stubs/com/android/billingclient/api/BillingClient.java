// Stand-in for Play Billing's BillingClient: the store as it answers an app that nobody has paid for on this device.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Connects at once, knows the store's catalogue below (the app's monthly and yearly subscriptions), reports no
 * purchases, and every purchase flow ends with the user backing out (USER_CANCELED), since no payment can be made
 * here. Answers come on the main thread, as Play delivers them.
 */
public class BillingClient {
    /** The store's catalogue: the product details as Play sends them. */
    static final String[] CATALOGUE = {
        "{\"productId\":\"abonnement_mensuel\",\"type\":\"subs\",\"title\":\"Sans publicité (1 mois)\","
            + "\"subscriptionOfferDetails\":[{\"basePlanId\":\"mensuel\",\"offerIdToken\":\"offer-token-mensuel\","
            + "\"pricingPhases\":[{\"formattedPrice\":\"0,99 €\",\"priceAmountMicros\":990000,"
            + "\"priceCurrencyCode\":\"EUR\",\"billingPeriod\":\"P1M\",\"recurrenceMode\":1}]}]}",
        "{\"productId\":\"abonnement_annuel\",\"type\":\"subs\",\"title\":\"Sans publicité (1 an)\","
            + "\"subscriptionOfferDetails\":[{\"basePlanId\":\"annuel\",\"offerIdToken\":\"offer-token-annuel\","
            + "\"pricingPhases\":[{\"formattedPrice\":\"8,99 €\",\"priceAmountMicros\":8990000,"
            + "\"priceCurrencyCode\":\"EUR\",\"billingPeriod\":\"P1Y\",\"recurrenceMode\":1}]}]}"
    };

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here; Play Billing's builder keeps it to bind to the store.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        handler.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.getProductList()) {
            for (String json : CATALOGUE) {
                try {
                    ProductDetails details = new ProductDetails(json);
                    // Matches on product id only; the requested product type is ignored, unlike
                    // Play Billing.
                    if (details.getProductId().equals(product.getProductId())) {
                        found.add(details);
                    }
                } catch (JSONException e) {
                    Log.e("BillingClient", "catalogue", e);
                }
            }
        }
        handler.post(() -> responseListener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        handler.post(() -> responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), new ArrayList<>()));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        handler.post(() -> listener.onPurchasesUpdated(
                result(BillingResponseCode.USER_CANCELED, "No payment can be made on this device"), null));
        return result(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        // Answers OK for any token, without checking that such a purchase exists.
        handler.post(() -> responseListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK, "")));
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * A no-op. build() here checks neither this nor a missing listener, whereas Play Billing's
         * build() rejects both with an exception.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    public @interface ProductType {
        String SUBS = "subs";
    }
}
