// Stand-in for the Google Mobile Ads AdListener: told of a banner's load and clicks.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClicked() {
    }

    public void onAdLoaded() {
    }
}
