/*
 * Hosts the main screen. It starts and binds the music playback service and adds the gallery
 * fragment once the binding arrives. It handles app events posted through AppEvents by showing the
 * premium and reward dialogs, the equalizer and favorite notices. It also decides whether ads run,
 * through two paths: paid premium checked with the Google Play Billing client, and a time-limited
 * reward premium kept in PersistantStorage and counted down by a CountDownTimer that posts tick
 * and expiry events. MyApplication.getInstance().adDisabled is written by billing results, the
 * reward timer, expiry and onCreate, and is read before banners are shown or ads are loaded.
 */
package britera.free_dowloads;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.androidadvance.topsnackbar.TSnackbar;
import com.ironsource.mediationsdk.IronSource;

import equalizer.EqualizerFragment;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import britera.free_dowloads.events.OnEqShowEvent;
import britera.free_dowloads.events.OnFavResultEvent;
import britera.free_dowloads.events.OnFreePremiumActivatedEvent;
import britera.free_dowloads.events.OnFreePremiumExpiredEvent;
import britera.free_dowloads.events.OnFreePremiumTimerTickEvent;
import britera.free_dowloads.events.OnPremiumClickEvent;
import britera.free_dowloads.events.OnRewardPremiumShowEvent;
import britera.free_dowloads.interfaces.OnAdRemove;
import britera.free_dowloads.receivers.HeadsetPluggedReceiver;
import britera.free_dowloads.utils.AdHelper;
import britera.free_dowloads.utils.AppEvents;
import britera.free_dowloads.utils.BottomPanelController;
import britera.free_dowloads.utils.CacheHelper;
import britera.free_dowloads.utils.PersistantStorage;
import britera.free_dowloads.utils.RewardPremiumDialog;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Ad state lives in the shared adDisabled flag. Reward-premium state is mirrored between the
 * fields below and PersistantStorage keys of the same names.
 */
public class GalleryActivity extends AppCompatActivity {
    private ServiceConnection musicConnection;
    private Intent playIntent;
    /**
     * Registered in onResume and unregistered in onPause, so it listens for headset plug changes
     * only while the activity is in the foreground.
     */
    private HeadsetPluggedReceiver headsetReceiver;
    private SharedPreferences sharedPref;

    // in-app
    private List<String> skuListSubs;
    private List<String> skuListInapps;
    /**
     * Maps a SKU id to its details. It is filled asynchronously by querySkuSubsDetails and
     * querySkuInappsDetails, and read by OnConnectToBuy, which does nothing for an id not yet in
     * the map.
     */
    private HashMap<String, SkuDetails> skuDetails = new HashMap<>();
    private BillingClient billingClient;
    private boolean donateDialogDoNotShowAgain = false;
    /**
     * Set on the first back press with an empty back stack and cleared 1300 ms later by a
     * background thread. It is volatile so the main thread sees that other thread's write.
     */
    private volatile boolean backIsPressed = false;
    /**
     * This and the next two fields hold the reward-premium step, the step limit and the remaining
     * milliseconds. checkFreePremium reloads them from storage, and the expiry handler resets them
     * to 1, 0 and 0.
     */
    private int availableTimePoint = 1;
    private int currentTimePoint = 0;
    private long timeLeft = -1;
    /**
     * True while a reward premium is active. It lets a user with ads disabled by the reward still
     * open the premium dialogs.
     */
    private boolean isRewardedPremiumExist;
    /**
     * Kept so checkFreePremium can cancel the previous countdown before starting a new one,
     * leaving a single timer posting ticks.
     */
    private CountDownTimer freePremiumCountdownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // PersistantStorage is initialised before checkFreePremium and the rate check below read
        // from it.
        PersistantStorage.init(this);
        musicConnection = new ServiceConnection() {

            public void onServiceConnected(ComponentName name, IBinder service) {
                // Runs after bindService succeeds. The music service is published on the
                // application object and only then is the gallery fragment placed, so the fragment
                // and later handlers can use musicSrv.
                MusicService.MusicBinder binder = (MusicService.MusicBinder) service;
                //get service
                MyApplication.getInstance().musicSrv = binder.getService();
                // The commit is wrapped because the binding can arrive after the activity's state
                // was saved, when commit() throws. The error is only printed, and no gallery
                // fragment is added in that case.
                try {
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.container, GalleryFragment.newInstance(), GalleryFragment.TAG)
                            .commit();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        };
        sharedPref = getPreferences(MODE_PRIVATE);
        // Registration happens before checkFreePremium because that call may post
        // OnFreePremiumExpiredEvent, which onRewardPremiumExpired in this activity handles.
        AppEvents.register(this);
        checkFreePremium();
        // The launch counter is read from the activity's private preferences, incremented and
        // written back below. The value 1 marks the first launch, which the donate-dialog check
        // skips.
        MyApplication.getInstance().launchCount = sharedPref.getInt("launchCount", 0);
        MyApplication.getInstance().launchCount++;
        // Defaults to -1 when the dialog was never shown, so the 48-hour test below passes from
        // the second launch on.
        long lastDonateDialogShow = sharedPref.getLong("donateDialogLastShown", -1);
        donateDialogDoNotShowAgain = sharedPref.getBoolean("donateDialogDoNotShowAgain", false);
        // Ads stay disabled if a stored purchase flag says so or if checkFreePremium just found an
        // active reward premium. The billing check in InAppInitial may later reset this to false.
        MyApplication.getInstance().adDisabled = sharedPref.getBoolean("adDisabled", false) || isRewardedPremiumExist;
        sharedPref.edit().putInt("launchCount", MyApplication.getInstance().launchCount).apply();
        //in-app
        InAppInitial();
        // When the rate conditions are met, a flag is stored for other code to show the rate
        // prompt.
        if (PersistantStorage.isConditionForRateDone()) {
            PersistantStorage.addProperty("show_rate_now", true);
        }
        MyApplication.setLocale(this);
        setContentView(R.layout.activity_gallery);
        initAppAds();
        Toolbar toolbar = findViewById(R.id.toolbar_top);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        headsetReceiver = new HeadsetPluggedReceiver();
        // A new activity has no playIntent yet. The service is both started and bound, so playback
        // can outlive this activity's binding, which onDestroy releases.
        if (playIntent == null) {
            playIntent = new Intent(GalleryActivity.this, MusicService.class);
            startService(playIntent);
            bindService(playIntent, musicConnection, Context.BIND_AUTO_CREATE);
        }
        // show donate dialog
        if ((lastDonateDialogShow + 172_800_000 <= System.currentTimeMillis()) && !donateDialogDoNotShowAgain && MyApplication.getInstance().launchCount != 1) {
            // Reached only when at least 172,800,000 ms (2 × 24 × 3,600,000, that is 48 hours)
            // have passed since the last show, the user has not ticked "do not show", and this is
            // not the first launch. The show time is recorded right after the event is posted.
            AppEvents.send(new OnPremiumClickEvent());
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            long currentTime = System.currentTimeMillis();
            pref.edit().putLong("donateDialogLastShown", currentTime).apply();
        }
        CacheHelper.checkFavorites(this);
    }

    /**
     * Loads ads only when online and not disabled. The network read runs off the main thread, and
     * AdHelper is initialised back on the UI thread.
     */
    private void initAppAds() {
        if (isNetworkAvailable() && !MyApplication.getInstance().adDisabled) {
            final GalleryActivity activity = this;
            AsyncTask.execute(() -> {
                String idToReturn = null;
                try {
                    URL url = new URL(AdHelper.URL_PACKAGE);
                    final URLConnection urlcon = url.openConnection();
                    urlcon.connect();
                    final BufferedInputStream bufferedin = new BufferedInputStream(url.openStream(), 8192);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(bufferedin));
                    String line = reader.readLine();
                    StringBuilder sb = new StringBuilder();
                    // Lines are joined with no separators and the result is trimmed, so a
                    // multi-line reply becomes one string.
                    while (line != null) {
                        sb.append(line);
                        line = reader.readLine();
                    }
                    idToReturn = sb.toString().trim();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                final String id = idToReturn;
                activity.runOnUiThread(() -> {
                    AdHelper.getInstance().init(GalleryActivity.this, id);
                });
            });
        }
    }

    @Override
    protected void onPause() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so the call is wrapped and the error only printed.
        try {
            unregisterReceiver(headsetReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
        // The IronSource SDK is told about pause and resume so it can follow the activity
        // lifecycle.
        IronSource.onPause(this);
    }

    @Override
    public void onResume() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(headsetReceiver, filter);
        super.onResume();
        IronSource.onResume(this);
        // The flag is cleared before recreate() so the recreated instance does not recreate again.
        // The old gallery fragment is removed, and the new instance adds its own once the service
        // connects.
        if (MyApplication.needRecreate) {
            MyApplication.needRecreate = false;
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            Fragment fragment = fm.findFragmentByTag(GalleryFragment.TAG);
            if (fragment != null)
                transaction.remove(fragment);
            // State loss is allowed because this runs right before the activity is torn down by
            // recreate().
            transaction.commitAllowingStateLoss();
            recreate();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the binding made in onCreate, stops receiving app events, and clears every
        // notification this app posted.
        unbindService(musicConnection);
        AppEvents.unregister(this);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressLint("SourceLockedOrientationActivity")
    public void showPremiumDialog(final OnPremiumClickEvent event) {
        // Users whose ads are off through a purchase never see the dialog. Users whose ads are off
        // only through the reward premium still do, so they can buy.
        if (MyApplication.getInstance().adDisabled && !isRewardedPremiumExist)
            return;
        try {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            // The layout is inflated without a parent because the Dialog becomes its container
            // through setContentView.
            final View paycardview = getLayoutInflater().inflate(R.layout.premium_dialog, null);
            // In right-to-left layouts the premium corner ribbon and its text are rotated to suit
            // the mirrored layout.
            if (getResources().getBoolean(R.bool.is_right_to_left)) {
                paycardview.findViewById(R.id.premium_corner).setRotation(90);
                paycardview.findViewById(R.id.premium_text_corner).setRotation(45);
            }
            final Dialog dr = new Dialog(this, R.style.PolicyPrivacyDialogTheme);
            dr.setContentView(paycardview);
            dr.getWindow().getAttributes().windowAnimations = R.style.PremiumDialogAnimation;
            dr.show();
            // Returning true consumes every key event sent to the dialog. Back is handled by
            // dismissing explicitly.
            dr.setOnKeyListener((dialog, keyCode, event1) -> {
                if (event1.getKeyCode() == KeyEvent.KEYCODE_BACK)
                    dr.dismiss();
                return true;
            });
            // The banner is hidden while the dialog is open. On dismiss it is shown again unless a
            // showcase is active or ads were disabled meanwhile, for example by a purchase made
            // from this dialog.
            AdHelper.getInstance().hideBanner();
            dr.setOnDismissListener(dialog -> {
                if (!MyApplication.getInstance().showcaseIsActive() && !MyApplication.getInstance().adDisabled)
                    AdHelper.getInstance().showBanner();
            });
            // close button
            paycardview.findViewById(R.id.close_button).setOnClickListener(v -> dr.dismiss());
            // subscription button
            final GalleryActivity activity = this;
            // The subscription SKU and the one-time SKU match the ids queried in InAppInitial. A
            // tap before their details load does nothing.
            paycardview.findViewById(R.id.purchase_button_sub).setOnClickListener(v -> activity.OnConnectToBuy("britera.free_dowloads1"));
            // one-time purchase button
            paycardview.findViewById(R.id.purchase_button_full).setOnClickListener(v -> activity.OnConnectToBuy("britera.free_dowloads2"));
            // The reward button posts an event that showRewardPremiumDialog in this same activity
            // handles.
            paycardview.findViewById(R.id.reward_video_button).setOnClickListener(v -> AppEvents.send(new OnRewardPremiumShowEvent()));
            CheckBox purchaseDoNotShow = paycardview.findViewById(R.id.purchase_never_show_checkbox);
            purchaseDoNotShow.setChecked(donateDialogDoNotShowAgain);
            // Each change is stored at once under the key onCreate reads, so the choice survives
            // restarts.
            purchaseDoNotShow.setOnCheckedChangeListener((buttonView, isChecked) -> {
                activity.donateDialogDoNotShowAgain = isChecked;
                activity.sharedPref.edit().putBoolean("donateDialogDoNotShowAgain", activity.donateDialogDoNotShowAgain).apply();
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showRewardPremiumDialog(final OnRewardPremiumShowEvent event) {
        if (MyApplication.getInstance().adDisabled && !isRewardedPremiumExist)
            return;
        try {
            // The event's flag is handed to the dialog, which uses it to decide whether ads come
            // back after it closes.
            RewardPremiumDialog rewardBottomSheetDialogFragment = new RewardPremiumDialog(event.isShowAdsAfterClose());
            rewardBottomSheetDialogFragment.show(getSupportFragmentManager(),
                    "reward_video_dialog");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRewardPremiumActivated(OnFreePremiumActivatedEvent event) {
        // The reward state is reloaded from storage, which also replaces any running countdown
        // with one for the new window.
        checkFreePremium();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRewardPremiumExpired(OnFreePremiumExpiredEvent event) {
        // Expiry re-enables ads, clears the stored reward flag and resets the step fields to the
        // same values checkFreePremium uses with no reward. Ads are then loaded again if the
        // device is online.
        MyApplication.getInstance().adDisabled = false;
        PersistantStorage.addProperty("isRewardedPremiumExist", false);
        isRewardedPremiumExist = false;
        availableTimePoint = 1;
        currentTimePoint = 0;
        timeLeft = 0;
        initAppAds();
    }

    @Override
    public void onBackPressed() {
        // Exit needs two back presses within 1300 ms while the back stack is empty. With fragments
        // on the stack, back just pops them.
        if (backIsPressed && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
        } else if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            backIsPressed = true;
            TSnackbar snackbar = TSnackbar.make(findViewById(R.id.container), getString(R.string.confirm_exit), TSnackbar.LENGTH_SHORT);
            snackbar.setActionTextColor(Color.WHITE);
            View snackbarView = snackbar.getView();
            snackbarView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            snackbar.show();
            snackbar.show();
            final GalleryActivity activity = this;
            // Clears the flag after 1300 ms, so a later single press only shows the confirmation
            // again.
            new Thread(() -> {
                try {
                    Thread.sleep(1300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                activity.backIsPressed = false;
            }).start();
        } else {
            if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
                super.onBackPressed();
            }
        }
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // False when there is no active network or it is not connected.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEqShow(final OnEqShowEvent event) {
        // Returns early when the equalizer is already on screen, so repeated events do not stack
        // copies.
        Fragment foundFragment = getSupportFragmentManager().findFragmentByTag("equalizerFragment");
        if (foundFragment != null)
            return;
        AdHelper.getInstance().hideBanner();
        // The equalizer is attached to the music service's audio session so its effects apply to
        // playback. This depends on musicSrv being set in onServiceConnected.
        int sessionId = MyApplication.getInstance().musicSrv.getSessionId();
        EqualizerFragment equalizerFragment = EqualizerFragment.newBuilder()
                .setAccentColor(Color.parseColor("#4e6cef"))
                .setAudioSessionId(sessionId)
                .build();
        // The app bar is brought to the front before the equalizer fragment goes into eqFrame.
        findViewById(R.id.app_bar_main).bringToFront();
        // Display new fragment and add current to back stack
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.eqFrame, equalizerFragment, "equalizerFragment");
        // Adding to the back stack lets the back button close the equalizer, through the
        // non-empty-stack branch of onBackPressed.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
        final GalleryActivity activity = this;
        // wait until the equalizer is closed, then restore the bottom panel and banner
        new Thread(() -> {
            try {
                Thread.sleep(500);
                while (activity.getSupportFragmentManager().findFragmentByTag("equalizerFragment") != null)
                    Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            activity.runOnUiThread(() -> BottomPanelController.inst().toFront());
            if (!MyApplication.getInstance().adDisabled)
                activity.runOnUiThread(() -> AdHelper.getInstance().showBanner());
        }).start();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFavResult(final OnFavResultEvent event) {
        // Failed favorite changes show nothing. Otherwise the message shows whether the track was
        // added or removed.
        if (!event.isOk())
            return;
        TSnackbar snackbar;
        if (event.isFavorite()) {
            snackbar = TSnackbar.make(findViewById(R.id.container), getString(R.string.fav_add), TSnackbar.LENGTH_SHORT);
        } else {
            snackbar = TSnackbar.make(findViewById(R.id.container), getString(R.string.fav_remove), TSnackbar.LENGTH_SHORT);
        }
        // Asks the music service to refresh its notification after the favorite change.
        MyApplication.getInstance().musicSrv.updateNotification();
        snackbar.setActionTextColor(Color.WHITE);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        snackbar.show();
    }

    // in-App purchases
    private void InAppInitial() {
        // Registers one subscription SKU and one one-time SKU. Both count as premium in
        // isPremiumPurchase and in the startup check.
        skuListSubs = new ArrayList<>();
        skuListInapps = new ArrayList<>();
        skuListSubs.add("britera.free_dowloads1");
        skuListInapps.add("britera.free_dowloads2");
        billingClient = BillingClient
                .newBuilder(this)
                .setListener(this::onPurchasesUpdated)
                .enablePendingPurchases()
                .build();
        connectionToAPIBilling();
    }

    private void connectionToAPIBilling() {
        // If setup fails or the service disconnects, nothing changes, and adDisabled keeps the
        // value set in onCreate.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    // SKU details are requested asynchronously, and the owned purchases below are
                    // read from the client's synchronous query.
                    querySkuDetails();
                    List<Purchase> purchasesResultSubs = queryPurchasesSub();
                    List<Purchase> purchasesResultInapps = queryPurchasesInapp();
                    boolean bilingOk = false;
                    // Every owned purchase of a premium SKU in the PURCHASED state is acknowledged
                    // and grants premium. For example, a completed subscription alone is enough,
                    // even with no one-time purchase.
                    for (int i = 0; i < purchasesResultSubs.size(); i++) {
                        Purchase purchase = purchasesResultSubs.get(i);
                        String sku = purchase.getSku();
                        if (TextUtils.equals("britera.free_dowloads1", sku)
                                && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            acknowledgeIfNeeded(purchase);
                            takePremium();
                            bilingOk = true;
                        }
                    }
                    for (int i = 0; i < purchasesResultInapps.size(); i++) {
                        Purchase purchase = purchasesResultInapps.get(i);
                        String sku = purchase.getSku();
                        if (TextUtils.equals("britera.free_dowloads2", sku)
                                && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            acknowledgeIfNeeded(purchase);
                            takePremium();
                            bilingOk = true;
                        }
                    }
                    // With no owned premium and no active reward, ads are re-enabled and the
                    // stored flag cleared. This undoes a flag left over from an ended or refunded
                    // purchase.
                    if (!bilingOk && !isRewardedPremiumExist) {
                        MyApplication.getInstance().adDisabled = false;
                        PersistantStorage.addProperty("adDisabled", false);
                    }
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    private void OnConnectToBuy(final String skuName){
        // Returns without launching when details for this SKU have not arrived or their query
        // failed.
        SkuDetails skuDetails1 = skuDetails.get(skuName);
        if (skuDetails1 == null)
            return;
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails1)
                .build();
        billingClient.launchBillingFlow(this, flowParams);
    }

    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // Only an OK result with a list counts. Cancellations and errors leave premium unchanged.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            boolean premiumPurchased = false;
            // Every matching purchase is acknowledged, but takePremium runs once even when the
            // list holds both SKUs.
            for (Purchase purchase : purchases) {
                if (isPremiumPurchase(purchase)) {
                    acknowledgeIfNeeded(purchase);
                    premiumPurchased = true;
                }
            }
            if (premiumPurchased)
                takePremium();
        }
    }

    private boolean isPremiumPurchase(Purchase purchase) {
        // A null purchase, or a purchase in any state other than PURCHASED (for example PENDING),
        // is not premium.
        if (purchase == null || purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
            return false;
        String sku = purchase.getSku();
        return TextUtils.equals("britera.free_dowloads1", sku) || TextUtils.equals("britera.free_dowloads2", sku);
    }

    private void acknowledgeIfNeeded(Purchase purchase) {
        // Purchases that are already acknowledged are skipped. Google Play refunds purchases that
        // are never acknowledged, and the result of this call is ignored.
        if (purchase.isAcknowledged())
            return;
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        billingClient.acknowledgePurchase(params, ackResult -> { });
    }

    private List<Purchase> queryPurchasesSub() {
        // Returns the purchases the client reports as owned for subscriptions. The next method
        // does the same for one-time products.
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        return purchasesResult.getPurchasesList();
    }

    private List<Purchase> queryPurchasesInapp() {
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        return purchasesResult.getPurchasesList();
    }

    /**
     * Runs both detail queries. Their callbacks write into the same skuDetails map keyed by SKU
     * id, so the order they finish in does not matter.
     */
    private void querySkuDetails() {
        querySkuSubsDetails();
        querySkuInappsDetails();
    }

    private void querySkuSubsDetails() {
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuListSubs).setType(BillingClient.SkuType.SUBS);
        final GalleryActivity activity = this;
        billingClient.querySkuDetailsAsync(params.build(),
            (billingResult, skuDetailsList) -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        activity.skuDetails.put(skuDetails.getSku(), skuDetails);
                    }
                }
            });
    }

    private void querySkuInappsDetails() {
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuListInapps).setType(BillingClient.SkuType.INAPP);
        final GalleryActivity activity = this;
        billingClient.querySkuDetailsAsync(params.build(),
            (billingResult, skuDetailsList) -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        activity.skuDetails.put(skuDetails.getSku(), skuDetails);
                    }
                }
            });
    }

    /**
     * Paid premium replaces any reward premium. The reward flag is cleared in memory and storage,
     * so a running countdown's expiry is not needed to turn ads off.
     */
    private void takePremium() {
        MyApplication.getInstance().adDisabled = true;
        PersistantStorage.addProperty("adDisabled", true);
        PersistantStorage.addProperty("isRewardedPremiumExist", false);
        isRewardedPremiumExist = false;
        //hide donate button in main menu.
        TextView donateBtn = findViewById(R.id.donate_btn);
        donateBtn.setText(R.string.app_name);
        donateBtn.setTextColor(getResources().getColor(R.color.grey_100));
        donateBtn.setOnClickListener(null);
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(GalleryFragment.TAG);
        // The gallery fragment hears about ad removal only if it implements OnAdRemove.
        if (fragment instanceof OnAdRemove)
            ((OnAdRemove) fragment).onAdRemove();
    }

    private void checkFreePremium() {
        // Cancelling first makes repeated calls, such as from onCreate and the activation event,
        // leave a single timer.
        if (freePremiumCountdownTimer != null)
            freePremiumCountdownTimer.cancel();
        isRewardedPremiumExist = PersistantStorage.getProperty("isRewardedPremiumExist");
        if (isRewardedPremiumExist) {
            currentTimePoint = PersistantStorage.getPropertyInt("currentTimePoint");
            availableTimePoint = PersistantStorage.getPropertyInt("availableTimePoint");
            long rewardedPremiumTimeStart = PersistantStorage.getPropertyLong("rewardedPremiumTimeStart");
            long duration = System.currentTimeMillis() - rewardedPremiumTimeStart;
            // Steps 1, 2 and 3 give windows of 120, 360 and 1440 minutes. For example, step 2
            // started 60 minutes ago leaves 21,600,000 - 3,600,000 = 18,000,000 ms (5 hours). Any
            // other step value gives -1.
            switch (currentTimePoint) {
                case 1:
                    timeLeft = 120 * 60_000 - duration;
                    break;
                case 2:
                    timeLeft = 360 * 60_000 - duration;
                    break;
                case 3:
                    timeLeft = 1440 * 60_000 - duration;
                    break;
                default:
                    timeLeft = -1;
                    break;
            }
            // A step or limit stored as -1, or a window already past, counts as expired. The
            // expiry event then resets ads and the stored flag.
            if (currentTimePoint == -1 || availableTimePoint == -1 || timeLeft < 0) {
                AppEvents.send(new OnFreePremiumExpiredEvent());
            } else {
                MyApplication.getInstance().adDisabled = true;
                // An immediate tick gives listeners the current remaining time. The timer then
                // sends a tick every 60,000 ms and the expiry event when the window ends.
                AppEvents.send(new OnFreePremiumTimerTickEvent(timeLeft));
                freePremiumCountdownTimer = new CountDownTimer(timeLeft, 60_000) {
                    public void onTick(long millisUntilFinished) {
                        AppEvents.send(new OnFreePremiumTimerTickEvent(millisUntilFinished));
                    }
                    public void onFinish() {
                        AppEvents.send(new OnFreePremiumExpiredEvent());
                    }
                }.start();
            }
        } else {
            // No reward premium: the fields return to their starting values, and timeLeft becomes
            // 0 instead of the initial -1.
            availableTimePoint = 1;
            currentTimePoint = 0;
            timeLeft = 0;
        }
    }
}
