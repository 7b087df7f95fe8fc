package app.core;

import com.android.billingclient.api.ProductDetails;

import java.util.List;

public abstract class ProductDetailsKt {
    /**
     * Reads only the first offer and the first phase of its list, and returns that phase's formatted
     * price. Any null along the way gives null, but an empty list throws from get(0).
     */
    public static final String getFormattedPrice(ProductDetails details) {
        List<ProductDetails.PricingPhase> phaseList;
        ProductDetails.PricingPhase phase;
        List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
        if (offers != null) {
            ProductDetails.SubscriptionOfferDetails offer = offers.get(0);
            if (offer == null) {
                return null;
            }
            ProductDetails.PricingPhases phases = offer.getPricingPhases();
            if (phases != null && (phaseList = phases.getPricingPhaseList()) != null && (phase = phaseList.get(0)) != null) {
                return phase.getFormattedPrice();
            }
        }
        return null;
    }

    /**
     * Same path as getFormattedPrice, returning the billing period of that first phase instead of its price.
     */
    public static final String getBillingPeriod(ProductDetails details) {
        List<ProductDetails.PricingPhase> phaseList;
        ProductDetails.PricingPhase phase;
        List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
        if (offers != null) {
            ProductDetails.SubscriptionOfferDetails offer = offers.get(0);
            if (offer == null) {
                return null;
            }
            ProductDetails.PricingPhases phases = offer.getPricingPhases();
            if (phases != null && (phaseList = phases.getPricingPhaseList()) != null && (phase = phaseList.get(0)) != null) {
                return phase.getBillingPeriod();
            }
        }
        return null;
    }
}
