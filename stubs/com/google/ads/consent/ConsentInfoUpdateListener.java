// Stand-in for the ads consent SDK's ConsentInfoUpdateListener: told the consent status, or why it could not be had.
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {
    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String reason);
}
