/*
 * Drives one song through download, rewarded ad and saving. The constructor starts a
 * DownloadHelper download with this object as listener; on success it keeps the private path and
 * offers a dialog to watch a rewarded video. Watching loads the ad with a 25 s timeout and shows
 * it. Only when the reward is earned is the file copied to the public directory for the target,
 * set up as a ringtone or alarm where needed, reported, and confirmed in a success dialog.
 * Download or copy failures show a failure dialog, and ad failures show a try-again dialog that
 * restarts loading. Each dialog hides the banner and restores it on dismiss unless ads are
 * disabled.
 */
package britera.free_dowloads.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import britera.free_dowloads.MyApplication;
import britera.free_dowloads.R;
import britera.free_dowloads.datamodels.SongModel;
import britera.free_dowloads.events.OnPauseEvent;
import britera.free_dowloads.events.OnPlayEvent;

public class DownloadMusicHandler implements DownloadHelper.DownloadListener {
    private DownloadHelper downloadHelper;
    private Activity context;
    private SongModel songModel;
    private DownloadingTarget target;
    /**
     * Set by downloadSuccess to the private file's path and read by onUserEarnedReward when the
     * copy to public storage runs.
     */
    private String filePath;
    /**
     * True while a try-again dialog is open, so the timeout and load-failure paths in loadVideo
     * cannot stack a second one; that dialog's dismiss listener clears it.
     */
    private boolean rewardTryAgainIsOpen;

    public DownloadMusicHandler(Activity context, DownloadingTarget target, SongModel songModel) {
        this.context = context;
        this.target = target;
        this.songModel = songModel;
        downloadHelper = new DownloadHelper();
        downloadHelper.setListener(this);
        // The download starts as soon as the handler is built, after setListener, so both the
        // task's results and saveToPublic have a listener to call.
        downloadHelper.downloadMusicInBackground(songModel.sound_url, songModel.title, context);
    }

    private void showLoadingDoneDialog() {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        LayoutInflater inflater = context.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.reward_video_dialog, null);
        dialogBuilder.setView(dialogView);

        TextView title = dialogView.findViewById(R.id.music_loading_reward_desc);
        ImageView icon = dialogView.findViewById(R.id.reward_dialog_icon);
        // The target picks the icon and the action text formatted into music_loading_reward_desc,
        // e.g. RINGTONE gives the ringtone icon and menu_setup_ringtone; the default branch
        // returns without showing a dialog.
        switch (target) {
            case MUSIC:
                icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_download_dialogs_24dp));
                title.setText(
                    context.getString(R.string.music_loading_reward_desc,
                    context.getString(R.string.menu_download))
                );
                break;
            case RINGTONE:
                icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_ringtone_dialogs_24dp));
                title.setText(
                    context.getString(R.string.music_loading_reward_desc,
                    context.getString(R.string.menu_setup_ringtone))
                );
                break;
            case ALARM:
                icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_alarm_dialogs_24dp));
                title.setText(
                    context.getString(R.string.music_loading_reward_desc,
                    context.getString(R.string.menu_setup_alarm))
                );
                break;
            default:
                return;
        }

        final View closeBtn = dialogView.findViewById(R.id.reward_dialog_close);
        final View watchVideoBtn = dialogView.findViewById(R.id.button_watch_video);
        final AlertDialog b = dialogBuilder.create();

        // Closing only dismisses: no ad loads and the file stays in private storage.
        closeBtn.setOnClickListener(v -> b.dismiss());
        b.setOnShowListener(dialog -> {
            AdHelper.getInstance().hideBanner();
        });
        b.setOnDismissListener(dialog -> {
            if (!MyApplication.getInstance().adDisabled) {
                AdHelper.getInstance().showBanner();
            }
        });
        b.show();

        watchVideoBtn.setOnClickListener(v -> {
            b.dismiss();
            loadVideo();
        });
    }

    private void showVideo() {
        AdHelper.getInstance().showRewardVideoAd(context, new RewardedAdCallback() {
            // OnPauseEvent is sent when the ad opens and OnPlayEvent when it closes, whether or
            // not a reward was earned.
            @Override
            public void onRewardedAdClosed() {
                AppEvents.send(new OnPlayEvent(true));
            }

            @Override
            public void onRewardedAdFailedToShow(int codeError) {
                // A failure to show leads to the same try-again dialog as a failure to load.
                showRewardTryAgainDialog();
            }

            @Override
            public void onRewardedAdOpened() {
                AppEvents.send(new OnPauseEvent(true));
            }

            // This is the only place where the file leaves private storage; closing the ad without
            // earning the reward ends the flow with nothing saved.
            @Override
            public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                switch (target) {
                    case MUSIC: {
                        // fileType is passed to the success dialog as the folder name it shows
                        // when no custom download directory is set.
                        String fileType = Environment.DIRECTORY_MUSIC;

                        // A failed copy calls back saveToPublicFailed, which shows the failure
                        // dialog, and returns no path, so the branch stops there.
                        String savedFilePath = downloadHelper.saveToPublic(filePath, Environment.DIRECTORY_MUSIC, context);
                        if (savedFilePath == null) break;
                        // report to App Metrica
                        String tabName = BottomPanelController.inst().getCurrentTabName();
                        AppmetricaEventsHelper.downloadEventReport(tabName);
                        showLoadingSuccessDialog(savedFilePath, fileType);
                        break;
                    }
                    case RINGTONE: {
                        String fileType = Environment.DIRECTORY_RINGTONES;
                        String savedFilePath = downloadHelper.saveToPublic(filePath, Environment.DIRECTORY_RINGTONES, context);
                        if (savedFilePath == null) break;
                        // setup as ringtone
                        RingtoneHelper.setUpOnRingtone(savedFilePath, context);
                        // report to App Metrica
                        String tabName = BottomPanelController.inst().getCurrentTabName();
                        AppmetricaEventsHelper.setOnRingtoneEventReport(tabName);
                        showLoadingSuccessDialog(savedFilePath, fileType);
                        break;
                    }
                    case ALARM: {
                        String fileType = Environment.DIRECTORY_ALARMS;
                        String savedFilePath = downloadHelper.saveToPublic(filePath, Environment.DIRECTORY_ALARMS, context);
                        if (savedFilePath == null) break;
                        RingtoneHelper.setUpOnAlarm(savedFilePath, context);
                        // report to App Metrica
                        String tabName = BottomPanelController.inst().getCurrentTabName();
                        AppmetricaEventsHelper.setOnAlarmEventReport(tabName);
                        showLoadingSuccessDialog(savedFilePath, fileType);
                        break;
                    }
                }
            }
        });
    }

    /**
     * Shows a loading dialog while the rewarded ad loads. If neither load callback fires within 25
     * s (25 * 1000 ms), the loading dialog closes and the try-again dialog opens.
     */
    private void loadVideo() {
        ProgressDialog pd = ProgressDialog.show(
            context,
            "",
            context.getString(R.string.dialog_reward_video_try_again_loading),
            true);
        // Dismissing at once and showing again after the listeners are set lets the show listener
        // hide the banner, while the first dismiss, which has no listener yet, leaves the banner
        // alone.
        pd.dismiss();
        pd.setOnShowListener(dialog -> {
            AdHelper.getInstance().hideBanner();
        });
        pd.setOnDismissListener(dialog -> {
            if (!MyApplication.getInstance().adDisabled) {
                AdHelper.getInstance().showBanner();
            }
        });
        pd.show();

        // The Handler is bound to the calling thread's looper, and the timeout lambda dismisses
        // the loading dialog and opens the try-again dialog there.
        final Handler handler = new Handler();
        handler.postDelayed(() -> {
            pd.dismiss();
            showRewardTryAgainDialog();
        }, 25 * 1000);

        AdHelper.getInstance().createAndLoadRewardVideoAd(context, new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {
                super.onRewardedAdFailedToLoad(errorCode);
                // Cancelling the pending timeout stops it from firing later and opening the
                // try-again dialog a second time.
                handler.removeCallbacksAndMessages(null);
                pd.dismiss();
                showRewardTryAgainDialog();
            }

            @Override
            public void onRewardedAdLoaded() {
                super.onRewardedAdLoaded();
                // An ad that loads after the timeout closed the loading dialog is not shown.
                if (!pd.isShowing()) return;
                handler.removeCallbacksAndMessages(null);
                pd.dismiss();
                showVideo();
            }
        });
    }

    private void showRewardTryAgainDialog() {
        // Returns at once while a try-again dialog is already showing, so a timeout and a load
        // failure together produce only one.
        if (rewardTryAgainIsOpen) {
            return;
        }
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        LayoutInflater inflater = context.getLayoutInflater();
        // Reuses the download-done layout with an error title and text, the error icon and cancel
        // button made visible, and the positive button turned into a retry.
        final View dialogView = inflater.inflate(R.layout.download_done_dialog, null);
        dialogBuilder.setView(dialogView);
        final TextView messageDialog = dialogView.findViewById(R.id.music_loading_done_desc);
        messageDialog.setText(R.string.reward_dialog_error);
        final TextView dialogTitle = dialogView.findViewById(R.id.download_dialog_done_title);
        dialogTitle.setText(R.string.dialog_reward_video_try_again_title);
        final Button actionPositive = dialogView.findViewById(R.id.button_download_done);
        final View actionNegative = dialogView.findViewById(R.id.button_download_cancel);

        // config view
        View errorIcon = dialogView.findViewById(R.id.download_done_dialog_error_icon);
        errorIcon.setVisibility(View.VISIBLE);
        actionNegative.setVisibility(View.VISIBLE);
        actionPositive.setText(R.string.dialog_reward_video_try_again_btn);

        // config dialog
        final AlertDialog b = dialogBuilder.create();
        b.setOnShowListener(dialog -> {
            AdHelper.getInstance().hideBanner();
        });
        b.setOnDismissListener(dialog -> {
            rewardTryAgainIsOpen = false;
            if (!MyApplication.getInstance().adDisabled) {
                AdHelper.getInstance().showBanner();
            }
        });
        b.show();
        // Set after show(); the dismiss listener clears it, so after cancel or retry a new
        // try-again dialog can open.
        rewardTryAgainIsOpen = true;
        actionNegative.setOnClickListener(v -> b.dismiss());
        actionPositive.setOnClickListener(v -> {
            b.dismiss();
            // Retry restarts loadVideo, so loading, failing and retrying can repeat with no limit.
            loadVideo();
        });
    }

    private void showLoadingSuccessDialog(String savedFilePath, String fileType) {
        String downloadDirPath = PersistantStorage.getPropertyString("download_dir");
        // Shows the custom directory path when one is set and the public directory name otherwise;
        // e.g. ".../Music/Hit.mp3" with no custom directory gives "Hit.mp3" and
        // Environment.DIRECTORY_MUSIC ("Music").
        String fileTypeString = (downloadDirPath != null)? downloadDirPath : fileType;
        String savedFileName = savedFilePath.substring(savedFilePath.lastIndexOf('/') + 1);
        String message = context.getString(R.string.music_loading_done_desc, savedFileName, fileTypeString);

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        LayoutInflater inflater = context.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.download_done_dialog, null);
        dialogBuilder.setView(dialogView);

        final TextView messageDialog = dialogView.findViewById(R.id.music_loading_done_desc);
        messageDialog.setText(message);
        // Highlights the file name inside the formatted message.
        CommonUtils.setHighLightedText(messageDialog, savedFileName);

        final View actionPositive = dialogView.findViewById(R.id.button_download_done);
        final AlertDialog b = dialogBuilder.create();
        b.setOnShowListener(dialog -> {
            AdHelper.getInstance().hideBanner();
        });
        b.setOnDismissListener(dialog -> {
            if (!MyApplication.getInstance().adDisabled) {
                AdHelper.getInstance().showBanner();
            }
        });
        b.show();

        actionPositive.setOnClickListener(v -> b.dismiss());
    }

    @Override
    public void downloadSuccess(String filePath) {
        // Any exception while building or showing the dialog is printed and dropped, leaving the
        // download in private storage with no further prompt.
        try {
            this.filePath = filePath;
            showLoadingDoneDialog();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Also handles copy failures through saveToPublicFailed; the dialog offers only a close button
     * and no retry.
     */
    @Override
    public void downloadFailed() {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        LayoutInflater inflater = context.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.reward_video_failed_dialog, null);
        dialogBuilder.setView(dialogView);
        final ImageView icon = dialogView.findViewById(R.id.reward_failed_dialog_icon);
        switch (target) {
            case MUSIC:
                icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_download_dialogs_24dp));
                break;
            case RINGTONE:
                icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_ringtone_dialogs_24dp));
                break;
            case ALARM:
                icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_alarm_dialogs_24dp));
                break;
            default:
                return;
        }
        final View actionNegative = dialogView.findViewById(R.id.reward_failed_dialog_error_button_close);

        // config dialog
        final AlertDialog b = dialogBuilder.create();
        actionNegative.setOnClickListener(v -> b.dismiss());
        b.setOnShowListener(dialog -> {
            AdHelper.getInstance().hideBanner();
        });
        b.setOnDismissListener(dialog -> {
            if (!MyApplication.getInstance().adDisabled) {
                AdHelper.getInstance().showBanner();
            }
        });
        b.show();
    }

    /**
     * A success goes on in showVideo; a failed copy shows the failure dialog.
     */
    @Override
    public void saveToPublicSuccess() { }

    @Override
    public void saveToPublicFailed() {
        downloadFailed();
    }
}
