// Stand-in for the ads consent SDK's ConsentForm: a plain dialog offering the ad options the builder enabled; the choice is kept by ConsentInformation.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

/**
 * Shows the consent choice as a plain alert dialog with up to two buttons, not the SDK's web form,
 * and saves the pick through ConsentInformation.
 */
public final class ConsentForm {
    private final Context context;
    private final URL privacyPolicyUrl;
    private final ConsentFormListener listener;
    private final boolean personalizedAdsOption;
    private final boolean nonPersonalizedAdsOption;
    private boolean loaded;

    private ConsentForm(Builder builder) {
        this.context = builder.context;
        this.privacyPolicyUrl = builder.privacyPolicyUrl;
        this.listener = builder.listener != null ? builder.listener : new ConsentFormListener() {
        };
        this.personalizedAdsOption = builder.personalizedAdsOption;
        this.nonPersonalizedAdsOption = builder.nonPersonalizedAdsOption;
    }

    /** Reports from the main thread that the form is ready to show. */
    public void load() {
        // Never fails in this stub, while the SDK's form loads over the network and can report an
        // error.
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = true;
            listener.onConsentFormLoaded();
        });
    }

    public void show() {
        if (!loaded) {
            listener.onConsentFormError("Consent form is not ready to be displayed.");
            return;
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(context)
                .setTitle("Publicité et données personnelles")
                .setMessage("Les annonces de cette application peuvent être choisies selon vos centres d'intérêt. Que préférez-vous ?"
                        + (privacyPolicyUrl != null ? "\n\nPolitique de confidentialité : " + privacyPolicyUrl : ""))
                .setCancelable(false);
        if (personalizedAdsOption)
            dialog.setPositiveButton("Annonces personnalisées", (d, which) -> choose(ConsentStatus.PERSONALIZED));
        if (nonPersonalizedAdsOption)
            dialog.setNegativeButton("Annonces non personnalisées", (d, which) -> choose(ConsentStatus.NON_PERSONALIZED));
        AlertDialog shown = dialog.create();
        shown.setOnShowListener(d -> listener.onConsentFormOpened());
        shown.show();
    }

    private void choose(ConsentStatus status) {
        ConsentInformation.getInstance(context).setConsentStatus(status);
        // userPrefersAdFree is always false here, since this stub offers no ad-free choice.
        listener.onConsentFormClosed(status, false);
    }

    public static final class Builder {
        private final Context context;
        private final URL privacyPolicyUrl;
        private ConsentFormListener listener;
        private boolean personalizedAdsOption;
        private boolean nonPersonalizedAdsOption;

        public Builder(Context context, URL privacyPolicyUrl) {
            this.context = context;
            this.privacyPolicyUrl = privacyPolicyUrl;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            this.personalizedAdsOption = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            this.nonPersonalizedAdsOption = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
