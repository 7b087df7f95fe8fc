// Stand-in for the ads consent SDK's ConsentInformation: keeps the user's consent status on the device (UNKNOWN until a choice is made).
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public final class ConsentInformation {
    private static final String PREFERENCES = "consent_sdk";
    private static final String KEY_STATUS = "consent_status";
    private final SharedPreferences preferences;

    private ConsentInformation(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** The status lives in the app's preferences, so every instance sees the same one. */
    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context);
    }

    /** Answers from the main thread with the kept status; publisher ids are required. */
    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        if (publisherIds == null || publisherIds.length == 0)
            mainHandler.post(() -> listener.onFailedToUpdateConsentInfo("No publisher ids provided."));
        else
            mainHandler.post(() -> listener.onConsentInfoUpdated(getConsentStatus()));
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(preferences.getString(KEY_STATUS, ConsentStatus.UNKNOWN.name()));
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        preferences.edit().putString(KEY_STATUS, consentStatus.name()).apply();
    }
}
