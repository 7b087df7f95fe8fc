/*
 * Keeps the user's ad-consent status in a static field and in default shared preferences under
 * "consentStatus", and drives the consent flow. requestConsentUpdate asks the consent SDK for the
 * current status and saves it. It then either shows the consent form (status UNKNOWN or forceForm
 * set) or initialises mobile ads. Closing the form saves the chosen status and initialises ads as
 * well. getConsentStatus reads the field first and the preferences second, and buildAdRequest uses
 * the result to decide whether ads are requested as non-personalised.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.braleno.meteo60.R;

import java.net.MalformedURLException;
import java.net.URL;

public final class ConsentManager {
    /**
     * In-memory copy of the status, null until saveConsentStatus runs in this process; while null,
     * getConsentStatus falls back to preferences each time.
     */
    public static ConsentStatus consentStatus;
    /**
     * Only needed so the form listener can reach getConsentForm.
     */
    public static final ConsentManager INSTANCE = new ConsentManager();
    public static ConsentForm consentForm;
    public static final void requestConsentUpdate(final Activity activity, final boolean forceForm) {
        ConsentInformation consentInformation = ConsentInformation.getInstance(activity);
        consentInformation.requestConsentInfoUpdate(new String[]{"pub-0000000000000000"}, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus status) {
                Log.w("Consent update", status.name());
                ConsentManager.saveConsentStatus(activity, status);
                // With forceForm true the form is shown even for a known status; ads are then
                // initialised only when the form closes.
                if (status == ConsentStatus.UNKNOWN || forceForm == true) {
                    ConsentManager.showConsentForm(activity);
                } else {
                    ConsentManager.initMobileAds(activity);
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // On failure nothing is saved and ads are not initialised by this path.
                Log.e("FailedToUpdateConsent", errorDescription);
            }

        });
    }

    public static final void showConsentForm(final Activity activity) {
        URL url = null;
        try {
            // The form URL comes from a string resource; a parse failure is only logged and the
            // form is still built.
            url = new URL(activity.getString(R.string.copyright));
        } catch (MalformedURLException e) {
            String localizedMessage = e.getLocalizedMessage();
            Log.e("consent URL", localizedMessage != null ? localizedMessage : "unknown error");
        }
        consentForm = new ConsentForm.Builder(activity, url).withListener(new ConsentFormListener() {
            @Override
            public void onConsentFormLoaded() {
                Log.i("ConsentManagement", "onConsentFormLoaded");
                // The form loads asynchronously, so by this point the activity may be going away;
                // the form is shown only while it is still alive.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    // Reads the shared static field, which a later showConsentForm call may
                    // already have replaced with a newer form.
                    ConsentForm form = ConsentManager.INSTANCE.getConsentForm();
                    if (form != null) {
                        form.show();
                    }
                }
            }

            @Override
            public void onConsentFormError(String errorDescription) {
                Log.e("onConsentFormError", errorDescription);
            }

            @Override
            public void onConsentFormOpened() {
                Log.i("ConsentManagement", "onConsentFormOpened");
            }

            @Override
            public void onConsentFormClosed(ConsentStatus status, Boolean isPersonalized) {
                Log.i("onConsentFormClosed", status.name());
                ConsentManager.saveConsentStatus(activity, status);
                ConsentManager.initMobileAds(activity);
            }
        }).withPersonalizedAdsOption().withNonPersonalizedAdsOption().build();
        if (consentForm != null) {
            consentForm.load();
        }
    }

    public static final AdRequest buildAdRequest(Context context) {
        AdRequest.Builder builder = new AdRequest.Builder();
        // Without personalised consent, ads are requested as non-personalised
        if (getConsentStatus(context) != ConsentStatus.PERSONALIZED) {
            Bundle bundle = new Bundle();
            bundle.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
        }
        return builder.build();
    }

    /**
     * Example: field null and preference "NON_PERSONALIZED" gives NON_PERSONALIZED; no preference
     * gives UNKNOWN. valueOf throws IllegalArgumentException for a stored name that is not a
     * ConsentStatus constant. The value read from preferences is not copied into the field.
     */
    public static final ConsentStatus getConsentStatus(Context context) {
        ConsentStatus status = consentStatus;
        if (status == null) {
            String string = PreferenceManager.getDefaultSharedPreferences(context).getString("consentStatus", null);
            if (string == null) {
                string = "UNKNOWN";
            }
            status = ConsentStatus.valueOf(string);
        }
        return status;
    }

    public static final void initMobileAds(Context context) {
        // The completion listener is empty, so nothing waits for initialisation to finish.
        MobileAds.initialize(context, initializationStatus -> {
        });
    }

    /**
     * The field is set first so readers in this process see the new status at once; apply() writes
     * the preference asynchronously.
     */
    public static final void saveConsentStatus(Context context, ConsentStatus status) {
        consentStatus = status;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = preferences.edit();
        String name = status.name();
        edit.putString("consentStatus", name);
        edit.apply();
    }

    public final ConsentForm getConsentForm() {
        return consentForm;
    }
}
