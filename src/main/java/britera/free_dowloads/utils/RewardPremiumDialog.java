/*
 * Shows a dialog where the user watches a rewarded ad to earn free premium for a limited time, in
 * tiers that step up from 2 to 6 to 24 hours. Each time the main view is drawn, it rereads the
 * tier state from PersistantStorage, expires the tier if its time has run out, highlights the next
 * tier on offer and runs a countdown for the active one. Tapping watch shows a wait view and loads
 * the ad, falling back to the error view after 25 seconds; earning the reward stores the new tier
 * and its start time, then posts an activation event. Playback is paused while the ad is open, and
 * the banner is hidden from dialog creation until dismiss.
 */
package britera.free_dowloads.utils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.Locale;

import britera.free_dowloads.R;
import britera.free_dowloads.events.OnFreePremiumActivatedEvent;
import britera.free_dowloads.events.OnFreePremiumExpiredEvent;
import britera.free_dowloads.events.OnPauseEvent;
import britera.free_dowloads.events.OnPlayEvent;

/**
 Dialog for free premium with rewarded ads
 */

public class RewardPremiumDialog extends DialogFragment {

  /**
   * One countdown shared by all three time labels; every place that starts a new one cancels this
   * one first, so only one label ticks at a time.
   */
  private CountDownTimer timer;

  /**
   * When true, an interstitial is shown on dismiss; earning a reward clears it.
   */
  private boolean showAdsAfterClose;
  private boolean isRewardedPremiumExist;
  /**
   * Tier the next reward grants, from 1 to 3; it is capped at 3 after rewards.
   */
  private int availableTimePoint = 1;
  /**
   * Tier now active, 0 when none; set from availableTimePoint when a reward is earned.
   */
  private int currentTimePoint = 0;
  /**
   * Milliseconds left in the active tier, -1 when none; used as the countdown length.
   */
  private long timeLeft = -1;

  private LinearLayout timeWrapElementFirst;
  private LinearLayout timeWrapElementSecond;
  private LinearLayout timeWrapElementThird;
  private TextView timeTextElementFirst;
  private TextView timeTextElementSecond;
  private TextView timeTextElementThird;
  private View mainView;
  private View waitView;
  private View errorView;
  private TextView dialogText;
  private TextView dialogDesc;
  private Button watchButton;
  private Button doneButton;
  private Button errorButtonClose;
  private View closeButton;

  public RewardPremiumDialog() {
    this.showAdsAfterClose = false;
  }

  /**
   * The system recreates fragments through the no-arg constructor, so after recreation this flag
   * is back to false.
   */
  public RewardPremiumDialog(boolean showAdsAfterClose) {
    this.showAdsAfterClose = showAdsAfterClose;
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

    View root = inflater.inflate(R.layout.premium_reward_dialog, container, false);
    timeWrapElementFirst = root.findViewById(R.id.premium_reward_time_element_1);
    timeWrapElementSecond = root.findViewById(R.id.premium_reward_time_element_2);
    timeWrapElementThird = root.findViewById(R.id.premium_reward_time_element_3);

    timeTextElementFirst = root.findViewById(R.id.premium_reward_time_element_1_text);
    timeTextElementSecond = root.findViewById(R.id.premium_reward_time_element_2_text);
    timeTextElementThird = root.findViewById(R.id.premium_reward_time_element_3_text);

    watchButton = root.findViewById(R.id.premium_reward_dialog_button_watch);
    doneButton = root.findViewById(R.id.premium_reward_dialog_button_done);
    closeButton = root.findViewById(R.id.premium_reward_close);
    errorButtonClose = root.findViewById(R.id.premium_reward_dialog_error_button_close);

    dialogText = root.findViewById(R.id.premium_reward_dialog_text);
    dialogDesc = root.findViewById(R.id.premium_reward_dialog_desc);

    mainView = root.findViewById(R.id.premium_reward_dialog_main_view);
    waitView = root.findViewById(R.id.premium_reward_dialog_wait_view);
    errorView = root.findViewById(R.id.premium_reward_dialog_error_view);

    // Only watch starts the ad flow; the other three buttons just dismiss, which runs onDismiss.
    watchButton.setOnClickListener((view) -> loadVideo());
    doneButton.setOnClickListener((view) -> dismiss());
    closeButton.setOnClickListener((view) -> dismiss());
    errorButtonClose.setOnClickListener((view) -> dismiss());

    showActualMainView();

    return root;
  }

  /**
   * Rebuilds the main view on creation, on ad close, after a reward and when a countdown ends.
   * checkFreePremium must run first so that the switch and the top-tier check below see fresh tier
   * values.
   */
  private void showActualMainView() {
    setCancelable(true);

    checkFreePremium();

    mainView.setVisibility(View.VISIBLE);
    errorView.setVisibility(View.GONE);
    waitView.setVisibility(View.GONE);

    dialogText.setVisibility(View.VISIBLE);
    dialogDesc.setVisibility(View.VISIBLE);

    watchButton.setEnabled(true);
    watchButton.setVisibility(View.VISIBLE);
    doneButton.setVisibility(View.GONE);

    // Reset all time elements
    inactivateTimeElement(timeWrapElementFirst, timeTextElementFirst);
    inactivateTimeElement(timeWrapElementSecond, timeTextElementSecond);
    inactivateTimeElement(timeWrapElementThird, timeTextElementThird);

    timeTextElementFirst.setText(R.string.reward_dialog_2_hours_check);
    timeTextElementSecond.setText(R.string.reward_dialog_6_hours_check);
    timeTextElementThird.setText(R.string.reward_dialog_24_hours_check);

    // Stops the old countdown so it does not keep writing into a label that was just reset.
    if (timer != null) {
      timer.cancel();
    }

    // Example: after one reward current is 1 and available is 2, so the 6-hour element is
    // highlighted and the 2-hour label counts down what is left of its 2 hours.
    switch (availableTimePoint) {
      case 2:
        highlightTimeElement(timeWrapElementSecond, timeTextElementSecond);
        dialogText.setText(R.string.reward_dialog_desc_2);
        dialogDesc.setText(R.string.reward_dialog_desc_2_2);

        // Placeholder shown until the first tick about a second later.
        timeTextElementFirst.setText("2:00:00");
        startTimer(timeTextElementFirst);
        break;

      case 3:
        highlightTimeElement(timeWrapElementThird, timeTextElementThird);
        dialogDesc.setVisibility(View.GONE);
        dialogText.setText(R.string.reward_dialog_desc_3);

        timeTextElementSecond.setText("6:00:00");
        startTimer(timeTextElementSecond);
        break;

      case 1:
      default:
        highlightTimeElement(timeWrapElementFirst, timeTextElementFirst);
        dialogText.setText(R.string.reward_dialog_desc_1);
        dialogDesc.setText(R.string.reward_dialog_desc_1_2);
    }

    // At the top tier available stays 3, so case 3 has already started a countdown on the 6-hour
    // label. This block cancels it, restores that label, counts down on the 24-hour label instead,
    // and swaps watch for done.
    if (currentTimePoint == 3) {
      if (timer != null) {
        timer.cancel();
      }

      timeTextElementSecond.setText(R.string.reward_dialog_6_hours_check);
      timeTextElementThird.setText("24:00:00");
      startTimer(timeTextElementThird);

      dialogDesc.setVisibility(View.GONE);
      dialogText.setText(R.string.reward_dialog_desc_4);
      watchButton.setVisibility(View.GONE);
      doneButton.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Grows the element to 75dp with the active look; it does nothing while detached, because the dp
   * conversion needs the activity.
   */
  private void highlightTimeElement(LinearLayout wrap, TextView textView) {
    if (getActivity() == null) {
      return;
    }

    // Element wrap
    ViewGroup.LayoutParams params = wrap.getLayoutParams();

    params.height = CommonUtils.dpToPx(getActivity(), 75);
    params.width = CommonUtils.dpToPx(getActivity(), 75);
    wrap.setLayoutParams(params);

    // Element background
    wrap.setBackgroundResource(R.drawable.premium_reward_item_active);

    // Text
    textView.setAllCaps(true);
    textView.setTextSize(13);
    textView.setTextColor(Color.WHITE);
  }

  /**
   * Returns the element to 70dp and dimmed text; the detached check also guards getResources.
   */
  private void inactivateTimeElement(LinearLayout wrap, TextView textView) {
    if (getActivity() == null) {
      return;
    }

    // Element wrap
    ViewGroup.LayoutParams params = wrap.getLayoutParams();

    params.height = CommonUtils.dpToPx(getActivity(), 70);
    params.width = CommonUtils.dpToPx(getActivity(), 70);
    wrap.setLayoutParams(params);

    // Element background
    wrap.setBackgroundResource(R.drawable.premium_reward_item_inactive);

    // Text
    textView.setAllCaps(false);
    textView.setTextSize(12);
    textView.setTextColor(getResources().getColor(R.color.transparentWhiteForText));
  }

  private void loadVideo() {
    // While the ad loads, the dialog cannot be cancelled, so back or an outside tap cannot
    // interrupt the flow.
    setCancelable(false);

    mainView.setVisibility(View.GONE);
    errorView.setVisibility(View.GONE);
    waitView.setVisibility(View.VISIBLE);

    Handler handler = new Handler();
    // If the load has not finished after 25000 ms, the error view is shown; a successful load
    // removes this pending callback.
    handler.postDelayed(this::onError, 25000);

    AdHelper.getInstance().createAndLoadRewardedPremiumAd(getActivity(), new RewardedAdLoadCallback() {
      @Override
      public void onRewardedAdLoaded() {
        super.onRewardedAdLoaded();

        handler.removeCallbacksAndMessages(null);

        showVideo();
      }

      @Override
      public void onRewardedAdFailedToLoad(int errorCode) {
        super.onRewardedAdFailedToLoad(errorCode);

        onError();
      }
    });
  }

  /**
   * Opening the ad pauses playback through OnPauseEvent, and closing it resumes playback and
   * redraws the main view.
   */
  private void showVideo() {
    AdHelper.getInstance().showRewardedPremiumAd(getActivity(), new RewardedAdCallback() {
      @Override
      public void onRewardedAdOpened() {
        AppEvents.send(new OnPauseEvent(true));
      }

      @Override
      public void onRewardedAdClosed() {
        AppEvents.send(new OnPlayEvent(true));

        showActualMainView();
      }

      @Override
      public void onUserEarnedReward(@NonNull RewardItem reward) {
        showAdsAfterClose = false;
        isRewardedPremiumExist = true;

        // Example: a first reward gives current 1 and available 2; a third gives current 3 and
        // available 4, capped back to 3.
        currentTimePoint = availableTimePoint;
        availableTimePoint += 1;

        if (availableTimePoint > 3) {
          availableTimePoint = 3;
        }

        // Stored so that checkFreePremium can restore the tier and work out the remaining time
        // after the dialog or app restarts.
        PersistantStorage.addProperty("isRewardedPremiumExist", true);
        PersistantStorage.addProperty("currentTimePoint", currentTimePoint);
        PersistantStorage.addProperty("availableTimePoint", availableTimePoint);
        PersistantStorage.addProperty("rewardedPremiumTimeStart", Long.valueOf(System.currentTimeMillis()));

        // Sets the full tier length, although the showActualMainView call that follows recomputes
        // timeLeft from the stored start time.
        updateTimeLeft();
        showActualMainView();

        AppEvents.send(new OnFreePremiumActivatedEvent());
      }

      @Override
      public void onRewardedAdFailedToShow(int errorCode) {
        onError();
      }
    });
  }

  private void onError() {
    // Cancelable again so the user can leave from the error view.
    setCancelable(true);

    mainView.setVisibility(View.GONE);
    waitView.setVisibility(View.GONE);
    errorView.setVisibility(View.VISIBLE);
  }

  /**
   * Full tier length in ms: tier 1 is 7,200,000 (2 h), 2 is 21,600,000 (6 h), 3 is 86,400,000 (24
   * h), any other value is -1.
   */
  private void updateTimeLeft() {
    switch (currentTimePoint) {
      case 1:
        timeLeft = 7200000; // 2 hours
        break;

      case 2:
        timeLeft = 21600000; // 6 hours
        break;

      case 3:
        timeLeft = 86400000; // 24 hours
        break;

      default:
        timeLeft = -1;
    }
  }

  /**
   * Example: tier 1 started 30 minutes ago, so timeGone is 1,800,000 and timeLeft is 5,400,000 ms,
   * shown as 01:30:00.
   */
  private void checkFreePremium() {
    isRewardedPremiumExist = PersistantStorage.getProperty("isRewardedPremiumExist");

    if (!isRewardedPremiumExist) {
      availableTimePoint = 1;
      currentTimePoint = 0;
      timeLeft = -1;
      return;
    }

    currentTimePoint = PersistantStorage.getPropertyInt("currentTimePoint");
    availableTimePoint = PersistantStorage.getPropertyInt("availableTimePoint");
    long timeStart = PersistantStorage.getPropertyLong("rewardedPremiumTimeStart");
    long timeGone = System.currentTimeMillis() - timeStart;

    switch (currentTimePoint) {
      case 1:
        timeLeft = 7200000 - timeGone; // 2 hours
        break;

      case 2:
        timeLeft = 21600000 - timeGone; // 6 hours
        break;

      case 3:
        timeLeft = 86400000 - timeGone; // 24 hours
        break;

      default:
        timeLeft = -1;
    }

    // A run-out tier or a stored -1 clears the persisted flag, resets to tier 1 with nothing
    // active, and posts the expired event.
    if (currentTimePoint == -1 || availableTimePoint == -1 || timeLeft < 0) {
      PersistantStorage.addProperty("isRewardedPremiumExist", false);
      isRewardedPremiumExist = false;
      availableTimePoint = 1;
      currentTimePoint = 0;
      timeLeft = -1;
      AppEvents.send(new OnFreePremiumExpiredEvent());
    }
  }

  @Override
  public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    getActivity();
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
    // Paired with showBanner in onDismiss.
    AdHelper.getInstance().hideBanner();

    return super.onCreateDialog(savedInstanceState);
  }

  @Override
  public void onDismiss(@NonNull DialogInterface dialog) {
    // Restores the banner, shows the interstitial if requested, and stops the countdown.
    AdHelper.getInstance().showBanner();

    if (showAdsAfterClose) {
      AdHelper.getInstance().showInterstitialAd();
    }

    if (timer != null) {
      timer.cancel();
    }

    super.onDismiss(dialog);
  }

  @Override
  public void onDestroyView() {
    // Also cancelled here so that ticks do not write to views that are being destroyed.
    if (timer != null) {
      timer.cancel();
    }

    super.onDestroyView();
  }

  /**
   * Counts down from timeLeft in 1-second steps; for example 5,400,000 ms is 5400 s, shown as
   * 01:30:00. Hours do not wrap, so 24 hours shows as 24:00:00.
   */
  private void startTimer(TextView timerText) {
    timer = new CountDownTimer(timeLeft, 1000) {
      public void onTick(long millisUntilFinished) {
        long seconds = millisUntilFinished / 1000;
        timerText.setText(String.format(Locale.getDefault(), "%02d:%02d:%02d",
          seconds / 3600, (seconds % 3600) / 60, (seconds % 60)));
      }

      public void onFinish() {
        // Redrawing runs checkFreePremium, which finds timeLeft below 0 and resets the tiers.
        isRewardedPremiumExist = false;
        showActualMainView();
      }
    }.start();
  }
}
