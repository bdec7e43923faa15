// Stand-in for the Google Mobile Ads SDK class RewardedAdLoadCallback: load events with empty
// default bodies that the app overrides.
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAdLoadCallback {

    public void onRewardedAdLoaded() {
    }

    public void onRewardedAdFailedToLoad(int errorCode) {
    }
}
