/*
 * Launch screen that races an app-open ad against a 10-second timeout, then moves on to storage
 * permissions and the next screen. Three paths can fire: ad closed, ad failed to load, or timeout.
 * Whichever fires first sets progressStarted, runs firstUP() and requests permissions, and the
 * flag stops the others from repeating that. firstUP() records first-launch state and reschedules
 * five reminder alarms. The permission result sends first launches to onboarding and later
 * launches to the gallery.
 */
package britera.free_dowloads;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.appopen.AppOpenAdPresentationCallback;
import com.google.android.gms.ads.appopen.AppOpenAdView;

import java.util.Calendar;

import britera.free_dowloads.receivers.AlertReceiver;
import britera.free_dowloads.utils.PersistantStorage;

public class SplashScreen extends AppCompatActivity {

    /**
     * Request code that ties onRequestPermissionsResult back to the two-permission request made in
     * requestNeededPermission().
     */
    private static final int PERMISSION_REQUEST_EXTERNAL_STORAGE = 120;
    private AppOpenAdView appOpenAdView;
    /**
     * Set once the post-splash flow begins. Every entry path checks it, so permissions are
     * requested only once.
     */
    private boolean progressStarted;
    private ProgressBar progressBar;
    /**
     * Defaults to true, but firstUP() overwrites it before the permission result reads it.
     */
    private boolean isFirstLaunch = true;
    /**
     * Base request code for the reminder alarms. Alarm i uses notifyRequestCode + i, so codes
     * 36908352 to 36908356 must match between scheduling and cancelling.
     */
    private int notifyRequestCode = 36908352;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PersistantStorage.init(getApplicationContext());
        MyApplication.setLocale(SplashScreen.this);
        setContentView(R.layout.splash_screen);
        appOpenAdView = findViewById(R.id.app_open_ad);
        appOpenAdView.setVisibility(View.GONE);
        progressBar = findViewById(R.id.progressBarSplash);
        // Both views start hidden. The progress bar appears only on the timeout or load-failure
        // path, and the ad view only once an ad arrives.
        progressBar.setVisibility(View.GONE);

        // Fall back to the regular flow if no ad arrives in time
        Handler handler = new Handler();
        // Runs after 10000 ms unless a load callback removes it first. progress() also guards
        // against a second start.
        handler.postDelayed(() -> {
            if (!progressStarted) {
                progressBar.setVisibility(View.VISIBLE);
                progress();
            }
        }, 10000);
        Bundle extras = new Bundle();
        AdRequest request = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();
        appOpenAdView.setAppOpenAdPresentationCallback(new AppOpenAdPresentationCallback() {

            @Override
            public void onAppOpenAdClosed() {
                // Closing the ad is the third way into the flow. It repeats progress() inline,
                // behind the same guard.
                if (!progressStarted) {
                    progressStarted = true;
                    firstUP();
                    requestNeededPermission();
                }
                super.onAppOpenAdClosed();
            }

        });
        AppOpenAd.load(this, "ca-app-pub-0000000000000000/0000000000", request,
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAppOpenAdLoaded(AppOpenAd ad) {
                        // If the timeout already started the flow, a late ad is ignored rather
                        // than shown on top of it.
                        if (progressStarted) {
                            return;
                        }
                        // Cancels the pending timeout so it cannot start the flow while the ad is
                        // on screen; the flow then waits for onAppOpenAdClosed.
                        handler.removeCallbacksAndMessages(null);
                        appOpenAdView.setVisibility(View.VISIBLE);
                        appOpenAdView.setAppOpenAd(ad);
                        progressBar.setVisibility(View.GONE);
                        super.onAppOpenAdLoaded(ad);
                    }

                    @Override
                    public void onAppOpenAdFailedToLoad(LoadAdError loadAdError) {
                        if (progressStarted) {
                            return;
                        }
                        // A failed load does not wait for the timeout and starts the flow at once.
                        handler.removeCallbacksAndMessages(null);
                        progressBar.setVisibility(View.VISIBLE);
                        progress();
                        super.onAppOpenAdFailedToLoad(loadAdError);
                    }
                });

    }

    /**
     * Decides first-launch status from the stored "firstUP" flag. On the first launch only, it
     * records that flag and enables "pushes". Reminders are rescheduled on every call.
     */
    private void firstUP(){
        PersistantStorage.init(getApplicationContext());
        isFirstLaunch = !PersistantStorage.getProperty("firstUP");
        if(isFirstLaunch){
            PersistantStorage.addProperty("firstUP",true);
            PersistantStorage.addProperty("pushes",true);
        }
        prepareNotifications();

    }

    /**
     * Entry into the post-splash flow for the timeout and load-failure paths. progressStarted
     * makes repeat calls no-ops.
     */
    private void progress(){
        if(progressStarted){
            return;
        }
        progressStarted = true;
        firstUP();
        requestNeededPermission();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_EXTERNAL_STORAGE: {
                // The request always asks for exactly two permissions, so both results must be
                // present and granted. A cancelled request yields an empty array and falls to the
                // denial branch.
                if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    // isFirstLaunch was set by firstUP(), which always runs before the permission
                    // request is made.
                    if(isFirstLaunch) {
                        startActivity(new Intent(getApplicationContext(), OnboardActivity.class));
                        finish();
                    }else{
                        startActivity(new Intent(getApplicationContext(), GalleryActivity.class));
                        finish();
                    }
                    // Both storage permissions were granted.
                } else {
                    // Storage permissions were not granted.
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    // Any denial ends the activity once the dialog is acknowledged; nothing asks
                    // again.
                    alert.setMessage(R.string.permission_denied);
                    alert.setPositiveButton(R.string.ok, (dialog, which) -> {
                        dialog.dismiss();
                        finish();
                    });
                    alert.create().show();

                }
            }
        }
    }

    private void requestNeededPermission() {
        // The rationale check is typically true after the user has denied a permission before. In
        // that case an explanatory dialog comes first; otherwise the system prompt is shown
        // directly.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(SplashScreen.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) && !ActivityCompat.shouldShowRequestPermissionRationale(SplashScreen.this,
                Manifest.permission.READ_EXTERNAL_STORAGE))
            ActivityCompat.requestPermissions(SplashScreen.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE},
                    PERMISSION_REQUEST_EXTERNAL_STORAGE);
        else {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.title_permission);
            alert.setMessage(R.string.message_permission);
            alert.setPositiveButton(R.string.ok, (dialog, which) -> {
                dialog.dismiss();
                ActivityCompat.requestPermissions(SplashScreen.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE},
                        PERMISSION_REQUEST_EXTERNAL_STORAGE);
            });
            // Cancelling the explanation closes the splash without requesting anything.
            alert.setNegativeButton(R.string.cancel, (dialog, which) -> {
                dialog.dismiss();
                finish();
            });
            alert.create().show();
        }
    }

    /**
     * Clears all five reminder alarms. If "pushes" is enabled, it then schedules one alarm per
     * entry of Constants.NOTIFY_SCHEDULE_DAYS_ARRAY, at 11:31:00 local time that many days from
     * now.
     */
    private void prepareNotifications(){

        // Cancelling first keeps a relaunch, or disabled pushes, from leaving earlier alarms
        // pending.
        cancelAlarm();

        if(!PersistantStorage.getProperty("pushes")){
            return;
        }
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Calendar calendar;

        // The fixed bound of 5 requires NOTIFY_SCHEDULE_DAYS_ARRAY to hold at least five entries.
        for (int i = 0; i < 5; i++) {
            Intent intent = new Intent(this, AlertReceiver.class);
            // Extras "NOTIFY_1" to "NOTIFY_5" tell the receiver which reminder fired.
            intent.putExtra("type", "NOTIFY_" + (i + 1));
            calendar = Calendar.getInstance();
            // Example: an entry of 3 run at 20:00 on day N fires at 11:31 on day N+3, since the
            // three set calls replace the current clock time. An entry of 0 run after 11:31 lands
            // in the past, and the alarm manager delivers a past time right away.
            calendar.add(Calendar.DAY_OF_MONTH, Constants.NOTIFY_SCHEDULE_DAYS_ARRAY[i]);
            calendar.set(Calendar.HOUR_OF_DAY, 11);
            calendar.set(Calendar.MINUTE, 31);
            calendar.set(Calendar.SECOND, 0);
            // FLAG_UPDATE_CURRENT replaces the extras of any existing PendingIntent with this
            // request code, so the type stays current.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(
                    this,
                    notifyRequestCode + i,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);

        }
    }

    /**
     * Rebuilds PendingIntents with the same receiver, request codes and flags as
     * prepareNotifications. PendingIntent matching ignores extras, so these match the scheduled
     * ones for cancel().
     */
    private void cancelAlarm() {

        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        for (int i = 0; i < 5; i++) {

            Intent intent = new Intent(this, AlertReceiver.class);
            PendingIntent alarmIntent = PendingIntent.getBroadcast(
                    this,
                    notifyRequestCode + i,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );
            alarmManager.cancel(alarmIntent);
        }
    }

}
