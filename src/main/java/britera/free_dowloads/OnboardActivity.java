/*
 * Runs a swipeable onboarding of up to four screens, then opens GalleryActivity, while a billing
 * client loads prices and restores earlier purchases in the background. Each setOnBoardX method
 * shows its layout through setOnBoardScreen, which rebinds the shared nextButton and slideCover
 * fields to the new screen, and then attaches that screen's tap and swipe handlers. Screen one
 * records an ad consent choice, screens two and three pulse a highlighted view, and screen four
 * sells two subscriptions and a one-time product. Purchases from the billing listener, or found
 * when the connection is set up, mark the app ad-free through takePremium, which also leaves the
 * activity once screen four has been shown.
 */
package britera.free_dowloads;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.yandex.metrica.YandexMetrica;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import britera.free_dowloads.utils.AppmetricaEventsHelper;
import britera.free_dowloads.utils.OnSwipeTouchListener;
import britera.free_dowloads.utils.PersistantStorage;

public class OnboardActivity extends AppCompatActivity {

    private static String TAG = "ONBOARD SCREEN";

    /**
     * Container every screen is added to; screens are not removed, only layered with bringToFront,
     * so a tag lookup can find a screen shown earlier.
     */
    private ViewGroup root;

    /**
     * Screen on top now; null until the first setOnBoardScreen call, which is why that call takes
     * the inflate-only branch.
     */
    View currentScreen;

    /**
     * Root view of the current screen, which receives the swipe gestures; initNextButton reassigns
     * it on each screen change.
     */
    private View slideCover;
    /**
     * Next button of the current screen, rebound on each change, so handlers must be attached only
     * after setOnBoardScreen returns.
     */
    private Button nextButton;
    /**
     * Price labels of screen four; they stay null until that screen is shown, and the billing
     * callbacks check this before updating text.
     */
    private TextView mTextPrice;
    private TextView yTextPrice;
    private TextView fTextPrice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Storage is initialised before the property write below and before takePremium can store
        // adDisabled.
        PersistantStorage.init(this);
        MyApplication.setLocale(this);
        setContentView(R.layout.activity_onboard);
        root = findViewById(R.id.onboard_root);

        PersistantStorage.addProperty("viewModeList", true);


        // Screen one is shown first and billing starts after it, so prices can arrive after
        // screens already exist.
        setOnBoardOne(false);
        InAppInitial();

    }

    private void setOnBoardOne(boolean isAnimated) {
        // The layout with a consent switch is used only when the consent library reports a
        // location in the EEA or unknown; otherwise consentStatus keeps its PERSONALIZED default.
        if (ConsentInformation.getInstance(this).isRequestLocationInEeaOrUnknown()) {
            setOnBoardScreen(R.layout.onboard_1_consent, "onboard_1", isAnimated);

            Switch consentSwitch = root.findViewById(R.id.consent_switch);
            // The switch only updates the field; the choice reaches the consent library when the
            // user leaves this screen.
            consentSwitch.setOnCheckedChangeListener(((buttonView, isChecked) -> {
                if (isChecked) {
                    consentStatus = ConsentStatus.PERSONALIZED;
                } else {
                    consentStatus = ConsentStatus.NON_PERSONALIZED;
                }
            }));
        } else {
            setOnBoardScreen(R.layout.onboard_1, "onboard_1", isAnimated);
        }

        TextView greetingsText = root.findViewById(R.id.greetings_text);
        greetingsText.setText(getString(R.string.privacy_policy_greetings_text, getString(R.string.app_name)));
        TextView confirmText = root.findViewById(R.id.confirm_text_link);
        confirmText.bringToFront();
        // A bitwise OR adds the underline while keeping the paint flags already set.
        confirmText.setPaintFlags(confirmText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        confirmText.setOnClickListener((v -> {
            Intent browseIntent = new Intent(Intent.ACTION_VIEW);
            browseIntent.setData(Uri.parse("https://policy.example/"));
            startActivity(browseIntent);
        }));

        // Next and a left swipe both save consentStatus and go to screen two; the button moves on
        // first and saves after, the swipe saves first.
        nextButton.setOnClickListener((v -> {
            setOnBoardTwo(false);
            ConsentInformation.getInstance(this).setConsentStatus(consentStatus);
        }));

        slideCover.setOnTouchListener(new OnSwipeTouchListener(this) {
            @Override
            public void onSwipeLeft() {
                ConsentInformation.getInstance(OnboardActivity.this).setConsentStatus(consentStatus);
                setOnBoardTwo(true);
            }

            // Screen one is the first screen, so a right swipe does nothing.
            @Override
            public void onSwipeRight() {

            }
        });
    }

    private void setOnBoardTwo(boolean isAnimated) {
        // Reported each time the screen is entered, including when swiping back from screen three.
        AppmetricaEventsHelper.onboardEventReport(2);
        setOnBoardScreen(R.layout.onboard_2, "onboard_2", isAnimated);
        View favoriteItem = root.findViewById(R.id.favorite_item);
        // Scale is reset to 1 because a reused screen keeps its last scale and the animator starts
        // from the current value; it then pulses 1 to 1.4 and back, each half taking 410 ms,
        // without end.
        favoriteItem.setScaleX(1);
        favoriteItem.setScaleY(1);
        ObjectAnimator scaleDown = ObjectAnimator.ofPropertyValuesHolder(favoriteItem,
                PropertyValuesHolder.ofFloat("scaleX", 1.4f),
                PropertyValuesHolder.ofFloat("scaleY", 1.4f));
        scaleDown.setDuration(410);
        scaleDown.setRepeatCount(ObjectAnimator.INFINITE);
        scaleDown.setRepeatMode(ObjectAnimator.REVERSE);
        scaleDown.start();

        slideCover.setOnTouchListener(new OnSwipeTouchListener(this) {
            @Override
            public void onSwipeRight() {
                setOnBoardOne(true);
            }

            @Override
            public void onSwipeLeft() {
                setOnBoardThree(true);
            }
        });

        nextButton.setOnClickListener((v -> {
            setOnBoardThree(false);
        }));

    }

    private void setOnBoardThree(boolean isAnimated) {
        AppmetricaEventsHelper.onboardEventReport(3);
        setOnBoardScreen(R.layout.onboard_3, "onboard_3", isAnimated);

        View downloadButton = root.findViewById(R.id.download_button);
        downloadButton.setScaleX(1);
        downloadButton.setScaleY(1);
        ObjectAnimator scaleDown = ObjectAnimator.ofPropertyValuesHolder(downloadButton,
                PropertyValuesHolder.ofFloat("scaleX", 1.5f),
                PropertyValuesHolder.ofFloat("scaleY", 1.5f));
        scaleDown.setDuration(410);
        scaleDown.setRepeatCount(ObjectAnimator.INFINITE);
        scaleDown.setRepeatMode(ObjectAnimator.REVERSE);
        scaleDown.start();


        slideCover.setOnTouchListener(new OnSwipeTouchListener(this) {
            @Override
            public void onSwipeRight() {
                setOnBoardTwo(true);
            }

            @Override
            public void onSwipeLeft() {
                // When ads are already disabled the sales screen is skipped and the gallery opens;
                // the swipe and the button share this rule.
                if (MyApplication.getInstance().adDisabled) {
                    start();
                } else {
                    setOnBoardFour(true);
                }
            }
        });

        nextButton.setOnClickListener((v -> {
            if (MyApplication.getInstance().adDisabled) {
                start();
            } else {
                setOnBoardFour(false);
            }
        }));
    }

    private void setOnBoardFour(boolean isAnimated) {
        AppmetricaEventsHelper.onboardEventReport(4);
        // The labels get the latest known prices: the defaults, or billing prices if the queries
        // already finished; later query results update these labels directly.
        setOnBoardScreen(R.layout.onboard_4, "onboard_4", isAnimated);
        mTextPrice = findViewById(R.id.onboard_4_first_price);
        yTextPrice = findViewById(R.id.onboard_4_second_price);
        fTextPrice = findViewById(R.id.onboard_4_full_price);
        mTextPrice.setText(getString(R.string.onboard_4_first_price, skuFirstPrice));
        yTextPrice.setText(getString(R.string.onboard_4_second_price, skuSecondPrice));
        fTextPrice.setText(getString(R.string.onboard_4_full_price, skuFullPrice));

        View firstSubView = findViewById(R.id.onboard_first_sub);
        View secondSubView = findViewById(R.id.onboard_second_sub);
        View oneTimeView = findViewById(R.id.onboard_onetime);

        // The three options act as one radio group tracked by view tags: a null tag counts as
        // unselected, tapping the selected option does nothing, and choosing one marks the other
        // two unselected. First sub maps to SKUSUBS1, second sub to SKUSUBS2, one-time to
        // SKUINAPPS1.
        firstSubView.setOnClickListener((v -> {
            if (v.getTag() == null || v.getTag().equals("unselected")) {
                subscriptionSelected = true;
                secondSkuSelected = false;
                v.setTag("selected");
                v.setBackgroundResource(R.drawable.onboard_sub_selected);
                secondSubView.setTag("unselected");
                secondSubView.setBackgroundResource(R.drawable.onboard_sub_unselected);
                oneTimeView.setTag("unselected");
                oneTimeView.setBackgroundResource(R.drawable.onboard_sub_unselected);
                YandexMetrica.reportEvent("OnBoard sub click (1)");
            }
        }));

        secondSubView.setOnClickListener((v -> {
            if (v.getTag() == null || v.getTag().equals("unselected")) {
                subscriptionSelected = true;
                secondSkuSelected = true;
                v.setTag("selected");
                v.setBackgroundResource(R.drawable.onboard_sub_selected);
                firstSubView.setTag("unselected");
                firstSubView.setBackgroundResource(R.drawable.onboard_sub_unselected);
                oneTimeView.setTag("unselected");
                oneTimeView.setBackgroundResource(R.drawable.onboard_sub_unselected);
                YandexMetrica.reportEvent("OnBoard sub click (2)");
            }
        }));

        oneTimeView.setOnClickListener((v -> {
            if (v.getTag() == null || v.getTag().equals("unselected")) {
                subscriptionSelected = false;
                secondSkuSelected = false;
                v.setTag("selected");
                v.setBackgroundResource(R.drawable.onboard_sub_selected);
                firstSubView.setTag("unselected");
                firstSubView.setBackgroundResource(R.drawable.onboard_sub_unselected);
                secondSubView.setTag("unselected");
                secondSubView.setBackgroundResource(R.drawable.onboard_sub_unselected);
                YandexMetrica.reportEvent("OnBoard sub click (3)");
            }
        }));

        slideCover.setOnTouchListener(new OnSwipeTouchListener(this) {
            @Override
            public void onSwipeRight() {
                setOnBoardThree(true);
            }

            @Override
            public void onSwipeLeft() {
                // Swipe left starts the purchase just like the button; with both flags at their
                // true defaults and no tap, this resolves to SKUSUBS2.
                if (subscriptionSelected) {
                    OnConnectToBuy(secondSkuSelected ? SKUSUBS2 : SKUSUBS1);
                } else {
                    OnConnectToBuy(SKUINAPPS1);
                }
            }
        });

        // From here on, a completed purchase sends the user to the gallery through takePremium.
        closeAfterPurchase = true;


        nextButton.setOnClickListener((v -> {
            if (subscriptionSelected) {
                OnConnectToBuy(secondSkuSelected ? SKUSUBS2 : SKUSUBS1);
            } else {
                OnConnectToBuy(SKUINAPPS1);
            }
        }));


    }

    /**
     * On the first call the layout is inflated and faded in. Later calls fade out the current
     * screen, reuse a screen in root whose tag matches or inflate one otherwise, and bring it to
     * the top. Both branches rebind the close button and the nextButton and slideCover pair, so
     * callers attach handlers only after this returns.
     */
    private void setOnBoardScreen(int layoutRes, String tag, boolean isAnimated) {
        if (currentScreen == null) {
            View newScreen = getLayoutInflater().inflate(layoutRes, null);
            root.addView(newScreen);
            newScreen.bringToFront();
            newScreen.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
            setOnCloseListener(newScreen);
            initNextButton(newScreen);
            currentScreen = newScreen;
        } else {
            // The old screen stays in root beneath the new one; only its animation fades it.
            Animation fadeInAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
            currentScreen.startAnimation(fadeInAnimation);
            View newScreen = root.findViewWithTag(tag);
            if (newScreen == null) {
                newScreen = getLayoutInflater().inflate(layoutRes, null);
                root.addView(newScreen);
            }

            newScreen.bringToFront();
            newScreen.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
            // The old screen's swipe handler is cleared before slideCover points at the new
            // screen, so the old view stops switching screens.
            slideCover.setOnTouchListener(null);
            setOnCloseListener(root.findViewWithTag(tag));
            initNextButton(root.findViewWithTag(tag));
            currentScreen = newScreen;
        }
    }

    private void initNextButton(View view) {
        nextButton = view.findViewById(R.id.onboard_button_next);
        // The whole screen becomes the swipe surface, so a swipe anywhere on it reaches the
        // caller's OnSwipeTouchListener.
        slideCover = view;
    }

    private void clearRoot() {
        root.removeAllViews();
    }

    private void setOnCloseListener(View view) {
        // Close skips the rest of the onboarding and opens the gallery without saving consent.
        view.findViewById(R.id.onboard_button_close).setOnClickListener((v -> {
            Log.d(TAG, "On CLOSE click");
            start();
        }));
    }

    private void start() {
        Intent intent = new Intent(getApplicationContext(), GalleryActivity.class);
        startActivity(intent);
        // finish removes the onboarding from the back stack, so back from the gallery does not
        // return here.
        finish();
    }

    /**
     * Left empty, so back does nothing; the user leaves only by close, by finishing the steps, or
     * by a purchase on screen four.
     */
    @Override
    public void onBackPressed() {

    }


    private BillingClient billingClient;
    private List<String> skuListSubs;
    private List<String> skuListInapps;
    /**
     * Prices shown until the billing detail queries return the store-formatted ones.
     */
    private String skuFirstPrice = "3.49$";
    private String skuSecondPrice = "1.49$";
    private String skuFullPrice = "9.49$";

    /**
     * Product details by product id, filled by both detail queries; OnConnectToBuy can launch a
     * purchase only for an id present here.
     */
    private HashMap<String, SkuDetails> skuDetails = new HashMap<>();

    private static final String SKUSUBS1 = "britera.free_dowloads1";
    private static final String SKUSUBS2 = "britera.free_dowloads11";
    private static final String SKUINAPPS1 = "britera.free_dowloads2";

    /**
     * Saved to the consent library when leaving screen one by next or swipe; stays PERSONALIZED
     * unless the consent switch is turned off.
     */
    private ConsentStatus consentStatus = ConsentStatus.PERSONALIZED;

    /**
     * Selection on screen four; both flags start true, so the default product is SKUSUBS2.
     */
    boolean subscriptionSelected = true;
    boolean secondSkuSelected = true;
    private boolean closeAfterPurchase = false;

    /**
     * Builds the product id lists and a billing client whose purchase updates go to
     * onPurchasesUpdated, then connects. The library requires enablePendingPurchases before build.
     */
    private void InAppInitial() {
        skuListSubs = new ArrayList() {{
            add(SKUSUBS1);
            add(SKUSUBS2);
        }};
        skuListInapps = new ArrayList() {{
            add(SKUINAPPS1);
        }};
        billingClient = BillingClient.newBuilder(this)
                .setListener(this::onPurchasesUpdated)
                .enablePendingPurchases()
                .build();
        connectionToAPIBilling();
    }

    private void connectionToAPIBilling() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // On a successful setup, both detail queries run asynchronously while the two
                // purchase queries return cached purchases at once. Each PURCHASED purchase of a
                // known product calls takePremium, so owning two products calls it twice. Any
                // other setup result leaves the default prices in place and skuDetails empty.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    querySkuSubsDetailsAndSetPrice();
                    querySkuInappsDetailsAndSetPrice();
                    List<Purchase> purchases1 = queryPurchasesSub();
                    List<Purchase> purchases2 = queryPurchasesInapp();
                    for (int i = 0; i < purchases1.size(); i++) {
                        String sku = purchases1.get(i).getSku();
                        if ((TextUtils.equals(SKUSUBS1, sku) || TextUtils.equals(SKUSUBS2, sku))
                                && purchases1.get(i).getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            takePremium();
                        }
                    }
                    for (int i = 0; i < purchases2.size(); i++) {
                        if (TextUtils.equals(SKUINAPPS1, purchases2.get(i).getSku())
                                && purchases2.get(i).getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            takePremium();
                        }
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    private void OnConnectToBuy(String inapp) {
        // Returns without feedback when details for the product are not loaded yet; otherwise it
        // opens the purchase flow, whose result arrives in onPurchasesUpdated.
        SkuDetails skuDetail = skuDetails.get(inapp);
        if (skuDetail == null) {
            return;
        }
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetail)
                .build();
        billingClient.launchBillingFlow(this, billingFlowParams);
    }


    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> list) {
        int responseCode = billingResult.getResponseCode();
        // Only OK results with a list are handled, so cancellations and errors change nothing; the
        // first completed premium purchase calls takePremium once.
        if (responseCode == BillingClient.BillingResponseCode.OK && list != null) {
            for (Purchase purchase : list) {
                if (isCompletedPremiumPurchase(purchase)) {
                    takePremium();
                    break;
                }
            }
        }
    }

    private boolean isCompletedPremiumPurchase(Purchase purchase) {
        // Pending purchases fail the PURCHASED check and do not count until they complete.
        if (purchase == null || purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return false;
        }
        String sku = purchase.getSku();
        return TextUtils.equals(SKUSUBS1, sku) || TextUtils.equals(SKUSUBS2, sku)
                || TextUtils.equals(SKUINAPPS1, sku);
    }

    private List<Purchase> queryPurchasesSub() {
        // Returns the purchases the client already holds for subscriptions, without a network
        // round trip.
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        return purchasesResult.getPurchasesList();
    }

    private List<Purchase> queryPurchasesInapp() {
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        return purchasesResult.getPurchasesList();
    }

    private void querySkuSubsDetailsAndSetPrice() {
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuListSubs).setType(BillingClient.SkuType.SUBS);
        // Every returned detail is stored for purchasing and its price kept. The labels are
        // updated only when screen four exists, which fTextPrice being set shows, because all
        // three labels are assigned together.
        billingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                if (skuDetailsList != null) {
                    for (SkuDetails skuDetail : skuDetailsList) {
                        skuDetails.put(skuDetail.getSku(), skuDetail);
                        if (skuDetail.getSku().equals(SKUSUBS1)) {
                            if (skuDetail.getPrice() != null) {
                                skuFirstPrice = skuDetail.getPrice();
                                if (fTextPrice != null) {
                                    mTextPrice.setText(getString(R.string.onboard_4_first_price, skuFirstPrice));
                                }
                            }
                        }
                        if (skuDetail.getSku().equals(SKUSUBS2)) {
                            if (skuDetail.getPrice() != null) {
                                skuSecondPrice = skuDetail.getPrice();
                                if (fTextPrice != null) {
                                    yTextPrice.setText(getString(R.string.onboard_4_second_price, skuSecondPrice));
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    private void querySkuInappsDetailsAndSetPrice() {
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuListInapps).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                if (skuDetailsList != null) {
                    for (SkuDetails skuDetail : skuDetailsList) {
                        skuDetails.put(skuDetail.getSku(), skuDetail);
                        if (skuDetail.getSku().equals(SKUINAPPS1)) {
                            if (skuDetail.getPrice() != null) {
                                skuFullPrice = skuDetail.getPrice();
                                if (fTextPrice != null) {
                                    fTextPrice.setText(getString(R.string.onboard_4_full_price, skuFullPrice));
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    private void takePremium() {
        // Sets the in-memory flag that screen three reads and persists it; the activity leaves for
        // the gallery only once screen four has been shown.
        MyApplication.getInstance().adDisabled = true;
        PersistantStorage.addProperty("adDisabled", true);
        if (closeAfterPurchase) {
            start();
        }
    }
}
