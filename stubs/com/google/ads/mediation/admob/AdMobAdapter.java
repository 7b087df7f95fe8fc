// Stand-in for the Google Mobile Ads AdMobAdapter: only the key under which AdRequest keeps the AdMob network extras (e.g. "npa").
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
    private AdMobAdapter() {
    }
}
