// Stand-in for the Google Mobile Ads SDK class AppOpenAdView: an empty FrameLayout in the splash
// layout that keeps the ad and presentation callback it is given.
package com.google.android.gms.ads.appopen;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AppOpenAdView extends FrameLayout {
    private AppOpenAd appOpenAd;
    private AppOpenAdPresentationCallback presentationCallback;

    public AppOpenAdView(Context context) {
        super(context);
    }

    public AppOpenAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAppOpenAd(AppOpenAd appOpenAd) {
        this.appOpenAd = appOpenAd;
    }

    public void setAppOpenAdPresentationCallback(AppOpenAdPresentationCallback callback) {
        this.presentationCallback = callback;
    }
}
