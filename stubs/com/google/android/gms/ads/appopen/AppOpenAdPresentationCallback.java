// Stand-in for the Google Mobile Ads SDK class AppOpenAdPresentationCallback: presentation events
// with empty default bodies that the app overrides.
package com.google.android.gms.ads.appopen;

public abstract class AppOpenAdPresentationCallback {

    public void onAppOpenAdClosed() {
    }
}
