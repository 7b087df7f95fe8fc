package app.core;

import android.content.Context;
import android.os.Bundle;

import com.google.ads.consent.ConsentStatus;
import com.google.firebase.analytics.FirebaseAnalytics;

public final class AnalyticsHelper {
    public final Context context;
    public final FirebaseAnalytics analytics;

    public AnalyticsHelper(Context context) {
        this.context = context;
        analytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Events are sent only when the stored consent is PERSONALIZED; otherwise the call does
     * nothing. The action goes under ITEM_NAME and the value under a "value" key.
     * The category is the event name, its spaces made underscores: the service refuses a space.
     */
    public final void logEvent(String cat, String action, String value) {
        if (ConsentManager.getConsentStatus(context) == ConsentStatus.PERSONALIZED) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, action);
            bundle.putString("value", value);
            analytics.logEvent(cat.replace(' ', '_'), bundle);
        }
    }

    /**
     * Held back by the same consent check as logEvent.
     */
    public final void logScreenView(String screenName) {
        if (ConsentManager.getConsentStatus(context) == ConsentStatus.PERSONALIZED) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
            analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
        }
    }
}
