// Stand-in for the Google Mobile Ads AdView: a banner that shows a plain placeholder once an ad is loaded; a click on it is an ad click.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;

public final class AdView extends FrameLayout {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final TextView placeholder;
    private AdListener adListener;
    private boolean destroyed;

    public AdView(Context context) {
        this(context, null);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        placeholder = new TextView(context);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setBackgroundColor(Color.LTGRAY);
        placeholder.setVisibility(GONE);
        placeholder.setOnClickListener(v -> {
            if (adListener != null) adListener.onAdClicked();
        });
        addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (50 * context.getResources().getDisplayMetrics().density)));
    }

    /** The ad arrives from the main thread. */
    public void loadAd(AdRequest adRequest) {
        if (destroyed) return;
        mainHandler.post(() -> {
            if (destroyed) return;
            Bundle extras = adRequest.getNetworkExtrasBundle(AdMobAdapter.class);
            boolean nonPersonalized = extras != null && "1".equals(extras.getString("npa"));
            placeholder.setText(nonPersonalized ? "Publicité non personnalisée" : "Publicité personnalisée");
            placeholder.setVisibility(VISIBLE);
            if (adListener != null) adListener.onAdLoaded();
        });
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** The placeholder banner has no refresh to resume. */
    public void resume() {
    }

    public void destroy() {
        destroyed = true;
        adListener = null;
        removeAllViews();
    }
}
