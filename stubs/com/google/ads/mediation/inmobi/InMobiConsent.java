// Stand-in for the InMobi mediation adapter class InMobiConsent: keeps the GDPR consent object it is
// told.
package com.google.ads.mediation.inmobi;

import org.json.JSONObject;

public class InMobiConsent {
    private static JSONObject consentObject;

    public static void updateGDPRConsent(JSONObject consent) {
        consentObject = consent;
    }
}
