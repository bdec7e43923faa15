// Stand-in for the Google consent SDK enum ConsentStatus: the user's answer to the ads consent
// question.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
