// Stand-in for the AppLovin SDK class AppLovinPrivacySettings: keeps the user-consent flag it is told.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    private static boolean hasUserConsent;

    public static void setHasUserConsent(boolean consent, Context context) {
        hasUserConsent = consent;
    }
}
