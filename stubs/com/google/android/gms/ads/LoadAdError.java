// Stand-in for the Google Mobile Ads LoadAdError: why an ad could not be loaded.
package com.google.android.gms.ads;

public final class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
