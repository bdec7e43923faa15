// Stand-in for the ironSource SDK class IronSource: keeps the consent flag it is told; the activity
// lifecycle hooks do nothing.
package com.ironsource.mediationsdk;

import android.app.Activity;

public class IronSource {
    private static boolean consent;

    public static void setConsent(boolean consent) {
        IronSource.consent = consent;
    }

    public static void onPause(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }
}
