/*
 * Shows the in-app rating flow. showRateDialog is opened by
 * PersistantStorage.triggerForRateDialog. It hides the ad banner and animates the header image.
 * When the user sends a rating, more than three stars opens the app's store listing; one to three
 * stars resets the rate condition and opens a short follow-up message. Each dialog puts the banner
 * back when it is dismissed, unless ads are disabled. showReviewDialog shows a star count and
 * sends typed feedback by email. The class is a lazily created singleton that holds no state
 * besides its instance.
 */
package britera.free_dowloads.utils;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import britera.free_dowloads.MyApplication;
import britera.free_dowloads.R;

public class RateDialogService {
    private static RateDialogService instance;

    /**
     * Creates the single instance on first call and returns that same object afterwards.
     */
    public static RateDialogService getInstance() {
        if (instance == null) {
            instance = new RateDialogService();
        }

        return instance;
    }


    public void showRateDialog(final Activity context) {
        // A null activity returns without showing anything or hiding the banner.
        if(context == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View parentView = context.getLayoutInflater().inflate(R.layout.rate_dialog, null);

        View btnSendRate = parentView.findViewById(R.id.button_send_rate);
        View btnClose = parentView.findViewById(R.id.rate_dialog_close);

        ImageView mImageView = parentView.findViewById(R.id.rate_image);
        // The image starts collapsed, so the animator below grows it to full size over one second,
        // slowing as it ends.
        mImageView.setScaleX(0f);
        mImageView.setScaleY(0f);

        RatingView ratingBar = parentView.findViewById(R.id.ratingBar);

        builder.setView(parentView);
        final AlertDialog alert = builder.create();
        alert.show();

        PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("scaleY", 1);
        PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("scaleX", 1);
        PropertyValuesHolder pvhR1 = PropertyValuesHolder.ofFloat("rotation", -9);
        PropertyValuesHolder pvhR2 = PropertyValuesHolder.ofFloat("rotation", 9);

        final ObjectAnimator oa1 = ObjectAnimator.ofPropertyValuesHolder(mImageView, pvhY, pvhX, pvhR1, pvhR2);
        oa1.setDuration(1000);
        oa1.setInterpolator(new DecelerateInterpolator());
        oa1.setRepeatMode(ObjectAnimator.REVERSE);
        oa1.start();

        btnClose.setOnClickListener(v -> alert.dismiss());

        // A dismissal by close or after a high rating restores the banner unless ads are
        // disabled; after a low rating the follow-up dialog restores it.
        alert.setOnDismissListener(v -> {
            if(!MyApplication.getInstance().adDisabled) {
                AdHelper.getInstance().showBanner();
            }
        });

        // Hidden only after the dismiss listener is attached, so every way of closing this dialog
        // brings the banner back unless ads are disabled.
        AdHelper.getInstance().hideBanner();

        btnSendRate.setOnClickListener(v -> {
            // A rating of 0 means no star was chosen; the click is ignored and the dialog stays
            // open.
            if (ratingBar.getRating() == 0) {
                return;
            }

            // Example: 4 stars opens the store listing; 2 stars may reset the counters and opens
            // the follow-up.
            if (ratingBar.getRating() > 3) {
                openPlayStoreForApp(context);
            } else {
                // The reset runs only when the song threshold set show_rate_now. It zeroes the
                // song counter and may clear show_rate_done, so the dialog can return after ten
                // more songs.
                if(PersistantStorage.getProperty("show_rate_now")) {
                    PersistantStorage.resetConditionForRateDialog();
                }
                // The follow-up restores the banner when it closes; this dialog's own dismiss
                // listener would show it over the follow-up.
                alert.setOnDismissListener(null);
                showWillBeBetterDialog(context);
            }

            // Runs in both branches. In the low-rating branch the listener has already been
            // removed, so only the follow-up controls the banner.
            alert.dismiss();
        });
    }

    /**
     * rate is shown both in the rating bar and as a number. Sending with empty text does nothing.
     * Sending with text opens an email chooser and leaves this dialog open.
     */
    public void showReviewDialog(int rate, final Activity context) {
        Dialog alert = new Dialog(context, R.style.CommonDialogTheme);
        alert.show();

        // Attached right after show, and the banner is hidden only after that, so dismissing this
        // dialog reverses the hide.
        alert.setOnDismissListener(v -> {
            if(!MyApplication.getInstance().adDisabled) {
                AdHelper.getInstance().showBanner();
            }
        });

        AdHelper.getInstance().hideBanner();

        View parentView = context.getLayoutInflater().inflate(R.layout.review_dialog, null);

        alert.setContentView(parentView);

        RatingView reviewRating = parentView.findViewById(R.id.reviewRatingBar);
        View reviewRatingContainer = parentView.findViewById(R.id.reviewRatingContainer);

        reviewRatingContainer.setVisibility(View.GONE);

        reviewRating.setRating(rate);
        TextView rateCounter = parentView.findViewById(R.id.rate_counter);
        rateCounter.setText(String.valueOf(rate));

        reviewRatingContainer.setVisibility(View.VISIBLE);

        View buttonSendReview = parentView.findViewById(R.id.button_send_review);

        buttonSendReview.setOnClickListener(v -> {
            String review = ((EditText) parentView.findViewById(R.id.editText)).getText().toString();
            if (review.isEmpty()) {
                return;
            }

            Intent email = new Intent(Intent.ACTION_SEND);
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
            email.putExtra(Intent.EXTRA_TEXT, review);
            // The message/rfc822 type limits the chooser to apps that handle email.
            email.setType("message/rfc822");
            context.startActivity(Intent.createChooser(email, context.getResources().getString(R.string.send_email_via)));
        });
    }

    /**
     * Keeps the banner hidden while the message is on screen. The OK button dismisses the dialog,
     * and the dismiss listener set on the builder then brings the banner back unless ads are
     * disabled.
     */
    public void showWillBeBetterDialog(final Activity context) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        alert.setOnDismissListener(v -> {
            if(!MyApplication.getInstance().adDisabled) {
                AdHelper.getInstance().showBanner();
            }
        });

        AdHelper.getInstance().hideBanner();

        alert.setMessage(R.string.will_be_better_title)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss());
        final AlertDialog dialog = alert.create();

        dialog.show();
    }

    public void openPlayStoreForApp(Activity context) {
        String appPackageName = context.getPackageName();

        // The market: URI opens the store app. If no activity handles it, the catch opens the same
        // listing on the web over https. NEW_TASK starts the listing in its own task.
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
