// Stand-in for the Google Mobile Ads MobileAds: starts the ads service (no ad network here; ads are local placeholders).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {
    private static final InitializationStatus STATUS = new InitializationStatus();
    private static float appVolume = 1.0f;

    private MobileAds() {
    }

    public static void initialize(Context context) {
        initialize(context, null);
    }

    /** The listener hears from the main thread that the service is ready. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        Log.i("Ads", "Mobile Ads initialized");
        if (listener != null) new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(STATUS));
    }

    /** Volume of the ads' sound relative to the app, from 0 (muted) to 1. */
    public static void setAppVolume(float volume) {
        if (volume < 0.0f || volume > 1.0f) throw new IllegalArgumentException("The app volume must be a value between 0 and 1 inclusive.");
        appVolume = volume;
        Log.i("Ads", "App volume set to " + appVolume);
    }
}
