// Stand-in for the Google Mobile Ads InitializationStatus: what MobileAds.initialize hands its listener (no mediation adapters here).
package com.google.android.gms.ads.initialization;

public final class InitializationStatus {
}
