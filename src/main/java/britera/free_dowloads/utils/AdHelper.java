/*
 * Loads and shows AdMob banner, interstitial, rewarded and native ads, with consent from the
 * consent SDK deciding whether requests are personalized. init first sets promo by checking
 * whether the package named by the key is installed, and promo picks the PROMO unit IDs for the
 * interstitial, banner and native ads. It then requests a consent update, whose callback sets
 * paStatus, pushes the consent to the mediation networks and calls initAdsWithConsent. Every later
 * request reads paStatus, and when it is false adds the npa extra. Interstitials are gated by
 * counters and a static flag, the banner by a hide counter, and native ads are pooled in a list
 * that other code reads at random.
 */
package britera.free_dowloads.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

import com.adcolony.sdk.AdColonyAppOptions;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.adcolony.AdColonyMediationAdapter;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.ads.mediation.inmobi.InMobiConsent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.ironsource.mediationsdk.IronSource;
import com.unity3d.ads.metadata.MetaData;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import britera.free_dowloads.MyApplication;
import britera.free_dowloads.R;
import britera.free_dowloads.events.OnFillNativeAdsEvent;
import britera.free_dowloads.events.OnRewardPremiumShowEvent;

import org.json.JSONException;
import org.json.JSONObject;

public class AdHelper {
    private static final String AD_BANNER_UNIT = "YOUR_BANNER_AD_UNIT_ID";
    public static final String AD_INTERSTITIAL_UNIT = "YOUR_INTERSTITIAL_AD_UNIT_ID";

    public static final String AD_PROMO_BANNER_UNIT = "YOUR_PROMO_BANNER_AD_UNIT_ID";
    public static final String AD_PROMO_INTERSTITIAL = "YOUR_PROMO_INTERSTITIAL_AD_UNIT_ID";
    public static final String AD_PROMO_REWARD_UNIT = "YOUR_PROMO_REWARD_AD_UNIT_ID";
    public static final String AD_APP_OPEN_UNIT = "YOUR_APP_OPEN_AD_UNIT_ID";
    public static final String AD_NATIVE_UNIT = "YOUR_NATIVE_AD_UNIT_ID";
    public static final String AD_REWARD_UNIT = "YOUR_REWARD_AD_UNIT_ID";
    public static final String AD_REWARD_FOR_PREMIUM_UNIT = "YOUR_REWARD_FOR_PREMIUM_AD_UNIT_ID";
    public static final String AD_NATIVE_UNIT_TEST = "YOUR_PROMO_NATIVE_AD_UNIT_ID";
    public static final String AD_APP_OPEN_UNIT_TEST = "YOUR_APP_OPEN_TEST_AD_UNIT_ID";
    public static final String AD_PROMO_NATIVE_UNIT = "YOUR_PROMO_NATIVE_AD_UNIT_ID";
    public static final String AD_BANNER_UNIT_TEST = "YOUR_PROMO_BANNER_AD_UNIT_ID";
    public static final String AD_REWARD_UNIT_TEST = "YOUR_PROMO_REWARD_AD_UNIT_ID";
    public static final String AD_INTERSTITIAL_UNIT_TEST = "YOUR_PROMO_INTERSTITIAL_AD_UNIT_ID";

    /**
     * While true, the parameterless showInterstitialAd skips showing; scheduleEnableAd clears it
     * after a delay.
     */
    public static boolean disableNextInterAd = false;

    /**
     * Set by init: true when the keyed package is installed. It switches the interstitial, banner
     * and native units to their PROMO IDs, but the rewarded units never change.
     */
    public static boolean promo;

    /**
     * Counts hideBanner calls not yet matched by showBanner. For example, hide, hide, show leaves
     * 1 and the banner stays hidden; a second show brings it to 0 and makes it visible.
     */
    private int bannerHideQueue = 0;

    public final static String LOG_TAG = "AD HELPER";

    public final static String URL_PACKAGE = "https://drive.google.com/uc?export=download&id=YOUR_FILE_ID";
    private static AdHelper INSTANCE;
    private String packageName = "";
    private Random randAds;
    private AdView mAdBannerView;
    private InterstitialAd mInterstitialAd;
    private RewardedAd mRewardedVideoAd;
    private RewardedAd rewardedPremiumAd;
    /**
     * Filled by loadNativeAds and read by getNativeAd; this class never removes entries.
     */
    private List<UnifiedNativeAd> mNativeAds;

    /**
     * Starts true, so requests built before the consent callback runs are personalized.
     */
    private boolean paStatus = true;

    public AdHelper() {
        mNativeAds = new ArrayList<>();
        randAds = new Random();
    }

    /**
     * Creates the shared instance on the first call and returns that same instance afterwards.
     */
    public static AdHelper getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new AdHelper();
        }
        return INSTANCE;
    }

    public boolean isPaStatus() {
        return paStatus;
    }

    /**
     * Only requests built after this call use the new value; ads already loaded keep theirs, and
     * the mediation networks are not updated here.
     */
    public void updateConsentStatus(Activity activity, boolean status) {
        ConsentStatus cStatus;
        if (status) {
            paStatus = true;
            cStatus = ConsentStatus.PERSONALIZED;
        } else {
            paStatus = false;
            cStatus = ConsentStatus.NON_PERSONALIZED;
        }
        ConsentInformation.getInstance(activity).setConsentStatus(cStatus);
    }

    /**
     * promo must be set before the consent callback, because initAdsWithConsent reads it to pick
     * the unit IDs. The ads themselves are created only inside the callback, so getBannerHeight
     * and the interstitial calls see null fields until it runs.
     */
    public void init(final Activity activity, String uniqueKey) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, and
            // the catch turns that into promo = false.
            promo = promoCheck(activity, uniqueKey);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            promo = false;
        }
        packageName = uniqueKey;

        ConsentInformation consentInformation = ConsentInformation.getInstance(activity);
        String[] publisherIds = {activity.getString(R.string.ads_publisher_id)};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // Defaults to personalized ads. Inside the EEA, or at an unknown location, only an
                // explicit PERSONALIZED answer keeps them.
                paStatus = true;
                // User's consent status successfully updated.
                if (ConsentInformation.getInstance(activity).isRequestLocationInEeaOrUnknown()) {
                    switch (consentStatus) {
                        case PERSONALIZED:
                            updateConsentMediations(activity, true);
                            initAdsWithConsent(activity);
                            break;
                        // A status not yet collected counts as no consent, like NON_PERSONALIZED.
                        case UNKNOWN:
                        case NON_PERSONALIZED:
                            paStatus = false;
                            updateConsentMediations(activity, false);
                            initAdsWithConsent(activity);
                            break;
                    }

                } else {
                    updateConsentMediations(activity, true);
                    initAdsWithConsent(activity);
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // On failure ads still load, with paStatus left as it was (true unless set
                // earlier) and the mediation consent untouched.
                initAdsWithConsent(activity);
            }
        });

    }

    /**
     * The activity's layout must contain the adBannerView container. Each call replaces the
     * interstitial and banner objects with new ones.
     */
    private void initAdsWithConsent(final Activity activity) {
        //ADMOB
        mInterstitialAd = new InterstitialAd(activity);
        mInterstitialAd.setAdUnitId(promo ? AD_PROMO_INTERSTITIAL : AD_INTERSTITIAL_UNIT);


        AdRequest adRequest;
        if (paStatus) {
            adRequest = new AdRequest.Builder().build();
        } else {
            Bundle extras = new Bundle();
            // An "npa" value of "1" in the AdMob extras asks for non-personalized ads; every
            // request builder in this class repeats this pattern.
            extras.putString("npa", "1");
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        }
        mInterstitialAd.loadAd(adRequest);

        // Reloading on close keeps a fresh interstitial ready for the next show.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // The request is rebuilt from paStatus at close time, so a consent change applies
                // from the next reload.
                AdRequest adRequest;
                if (paStatus) {
                    adRequest = new AdRequest.Builder().build();
                } else {
                    Bundle extras = new Bundle();
                    extras.putString("npa", "1");
                    adRequest = new AdRequest.Builder()
                            .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                            .build();
                }
                mInterstitialAd.loadAd(adRequest);
            }

            @Override
            public void onAdClicked() {
                if (promo) {
                    init(activity, null);
                }
                super.onAdClicked();
            }
        });


        ViewGroup adContainer = activity.findViewById(R.id.adBannerView);
        // Clearing the container first keeps a repeated init from stacking a second banner.
        adContainer.removeAllViews();
        mAdBannerView = new AdView(activity);
        mAdBannerView.setAdUnitId(promo ? AD_PROMO_BANNER_UNIT : AD_BANNER_UNIT);
        mAdBannerView.setAdSize(getAdSize(activity));
        adContainer.addView(mAdBannerView);

        // With ads disabled the banner is hidden but still loaded.
        if (MyApplication.getInstance().adDisabled) {
            mAdBannerView.setVisibility(View.GONE);
        }
        AdRequest adRequestBanner;
        if (paStatus) {
            adRequestBanner = new AdRequest.Builder().build();
        } else {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");

            adRequestBanner = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        }
        mAdBannerView.loadAd(adRequestBanner);

    }

    /**
     * Needs the banner from initAdsWithConsent. The height comes from the adaptive size, in dp.
     */
    public int getBannerHeight() {
        return mAdBannerView.getAdSize().getHeight();
    }

    /**
     * Converts the screen width to dp for the anchored adaptive banner size of the current
     * orientation. For example, 1080 px at density 3.0 gives 360 dp.
     */
    private AdSize getAdSize(Activity activity) {
        // Determine the screen width to use for the ad width.
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // The cast truncates, so a fractional width rounds down.
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    /**
     * Picks a random pooled ad, so the same ad may come back on repeated calls. Returns null while
     * the pool is empty.
     */
    public UnifiedNativeAd getNativeAd() {
        if (mNativeAds.size() > 0) {
            return mNativeAds.get(randAds.nextInt(mNativeAds.size()));
        }
        return null;
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called on a thread that
     * has one, such as the main thread. For example, 30 seconds becomes a 30000 ms delay.
     */
    public static void scheduleEnableAd(int timeInSeconds) {
        new Handler().postDelayed(() -> {
            disableNextInterAd = false;
        }, timeInSeconds * 1000);
    }

    /**
     * Replaces any earlier rewarded ad. The caller learns when loading has finished through
     * loadCallback.
     */
    public void createAndLoadRewardVideoAd(Activity activity, RewardedAdLoadCallback loadCallback) {
        mRewardedVideoAd = new RewardedAd(activity, AD_REWARD_UNIT);
        AdRequest adRequest;
        if (paStatus) {
            adRequest = new AdRequest.Builder().build();
        } else {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        }

        mRewardedVideoAd.loadAd(adRequest, loadCallback);
    }

    /**
     * Does nothing until the ad has loaded, and the callback is then never called.
     */
    public void showRewardVideoAd(Activity activity, RewardedAdCallback callback) {
        if (mRewardedVideoAd != null && mRewardedVideoAd.isLoaded()) {
            mRewardedVideoAd.show(activity, callback);
        }
    }

    /**
     * Same flow as the rewarded video, but on the premium reward unit, kept in its own field so
     * both can be loaded at once.
     */
    public void createAndLoadRewardedPremiumAd(Activity activity, RewardedAdLoadCallback loadCallback) {
        rewardedPremiumAd = new RewardedAd(activity, AD_REWARD_FOR_PREMIUM_UNIT);
        AdRequest adRequest;
        if (paStatus) {
            adRequest = new AdRequest.Builder().build();
        } else {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        }

        rewardedPremiumAd.loadAd(adRequest, loadCallback);

    }

    public void showRewardedPremiumAd(Activity activity, RewardedAdCallback callback) {
        if (rewardedPremiumAd != null && rewardedPremiumAd.isLoaded()) {
            rewardedPremiumAd.show(activity, callback);
        }
    }

    private int tabTrigger = 0;
    private int playTrigger = 0;
    int interstitialShowCount = 0;

    /**
     * 0 counts tab triggers and shows on every sixth call: the counter climbs 1 to 5, then the
     * sixth call finds 5 > 4, shows and resets. 1 counts play triggers and shows on every fourth
     * call. Any other value does nothing, and disableNextInterAd is not checked here.
     */
    public void showInterstitialAd(int adToShowFromTab) {
        if (!MyApplication.getInstance().adDisabled) {
            if (mInterstitialAd != null) {
                if (adToShowFromTab == 0) {
                    if (tabTrigger > 4) {
                        iShow();
                        // The counter resets even when iShow finds no loaded ad, so that trigger
                        // is lost.
                        tabTrigger = 0;
                    } else {
                        tabTrigger++;
                    }
                } else if (adToShowFromTab == 1) {
                    if (playTrigger > 2) {
                        iShow();
                        playTrigger = 0;
                    } else {
                        playTrigger++;
                    }
                }
            }
        }
    }

    /**
     * Shows on every call unless disableNextInterAd is set; no counters apply.
     */
    public void showInterstitialAd() {
        if (!MyApplication.getInstance().adDisabled) {
            if (mInterstitialAd != null) {
                if (!disableNextInterAd) {
                    iShow();
                }
            }
        }
    }

    /**
     * The count rises only when an ad is loaded, and is never reset. So the premium-reward event
     * replaces exactly one show per instance, and every other show goes to the interstitial.
     */
    private void iShow() {
        if (mInterstitialAd.isLoaded()) {

            // On the second show, offer the premium reward instead of the interstitial
            interstitialShowCount++;
            if (interstitialShowCount == 2) {
                AppEvents.send(new OnRewardPremiumShowEvent(true));
            } else {

                mInterstitialAd.show();
            }

        } else {
            Log.d(LOG_TAG, "The interstitial wasn't loaded yet.");
        }
    }

    /**
     * Clamping to zero stops extra showBanner calls from driving the count negative. A negative
     * count would let a later hideBanner fail to keep the banner hidden.
     */
    public void showBanner() {
        Log.i(LOG_TAG, "BANNER VISIBLE");
        if (!MyApplication.getInstance().adDisabled) {
            if (mAdBannerView != null) {
                bannerHideQueue--;
                if (bannerHideQueue <= 0) {
                    mAdBannerView.setVisibility(View.VISIBLE);
                    bannerHideQueue = 0;
                }
            }
        }
    }

    /**
     * Hides even when ads are disabled, and each call adds one more pending hide.
     */
    public void hideBanner() {
        Log.i(LOG_TAG, "BANNER GONE");
        if (mAdBannerView != null) {
            mAdBannerView.setVisibility(View.GONE);
            bannerHideQueue++;
        }
    }

    /**
     * True when the package is installed; a missing package surfaces as the thrown exception, not
     * as false.
     */
    private boolean promoCheck(Activity context, String pckg) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(pckg, 0) != null;
    }

    /**
     * Appends up to 10 newly loaded ads to the pool per call. No request is made while ads are
     * disabled.
     */
    public void loadNativeAds(Context context) {
        AdLoader.Builder builder = new AdLoader.Builder(context, promo ? AD_PROMO_NATIVE_UNIT : AD_NATIVE_UNIT);

        // With 16 or more ads pooled and ads enabled, no request is made; listeners are told the
        // pool is full.
        if (mNativeAds.size() > 15 && !MyApplication.getInstance().adDisabled) {
            AppEvents.send(new OnFillNativeAdsEvent());
            return;
        }
        AdLoader adLoader = builder.forUnifiedNativeAd(unifiedNativeAd -> {
            // Each ad the loader delivers arrives here and is kept in the pool.
            mNativeAds.add(unifiedNativeAd);
        }).withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.e("UnifiedNativeAd", "onAdFailedToLoad: " + errorCode);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

                // Tells listeners that pooled ads are ready to be placed.
                AppEvents.send(new OnFillNativeAdsEvent());
            }
        }).build();

        if (!MyApplication.getInstance().adDisabled) {
            AdRequest request1;
            if (paStatus) {
                request1 = new AdRequest.Builder().build();
            } else {
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                request1 = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();
            }
            // Asks for up to 10 ads in one request.
            adLoader.loadAds(request1, 10);
        }
    }

    /**
     * Passes the same boolean to IronSource, AdColony, AppLovin, InMobi and Unity Ads. For
     * AdColony it is used both as the consent string and as the GDPR-required flag.
     */
    public void updateConsentMediations(Activity activity, boolean status) {

        // UPDATE IRON SOURCE
        IronSource.setConsent(status);

        // UPDATE ADCOLONY
        AdColonyAppOptions appOptions = AdColonyMediationAdapter.getAppOptions();
        // AdColony takes consent as the string "1" or "0".
        appOptions.setGDPRConsentString(status ? "1" : "0");
        appOptions.setGDPRRequired(status);

        // UPDATE APPLOVIN
        AppLovinPrivacySettings.setHasUserConsent(status, activity);

        //UPDATE INMOBI
        JSONObject consentObject = new JSONObject();
        try {
            consentObject.put("gdpr_consent_available", status);
            // InMobi gets both a boolean availability flag and the "1" or "0" string.
            consentObject.put("gdpr", status ? "1" : "0");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        InMobiConsent.updateGDPRConsent(consentObject);

        MetaData metaData = new MetaData(activity);
        //set non-personalized or not
        metaData.set("gdpr.consent", status);
        // commit applies the values set on this MetaData object.
        metaData.commit();
    }
}
