/*
 * Checks the premium offers: the donate button opens a purchase dialog that can be silenced, the
 * same dialog opens on launch once two days have passed since it last showed, and rewarded videos
 * grant timed ad-free premium whose remaining time replaces the donate label until it expires.
 * Dialog state lives in the "GalleryActivity" shared preferences and reward state in
 * PersistantStorage; tests seed both before building the activity so its launch logic reads them.
 */
package britera.free_dowloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import britera.free_dowloads.events.OnRewardPremiumShowEvent;
import britera.free_dowloads.utils.AppEvents;
import britera.free_dowloads.utils.PersistantStorage;
import britera.free_dowloads.utils.RewardPremiumDialog;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    /**
     * 48 hours of 3,600,000 ms each.
     */
    private static final long TWO_DAYS = 172_800_000L;
    private final Application app = RuntimeEnvironment.getApplication();

    private GalleryActivity gallery() {
        // Every launch here runs with no active network.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        Host.idle();
        return gallery;
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("GalleryActivity", 0);
    }

    private static String donate(GalleryActivity gallery) {
        return ((TextView) gallery.findViewById(R.id.donate_btn)).getText().toString();
    }

    /**
     * The label shows hours and minutes left; a minute may already have ticked, so for 2 hours
     * both 2:00 and 1:59 pass.
     */
    private static void assertHoursLeft(int hours, GalleryActivity gallery) {
        String shown = donate(gallery);
        assertTrue(shown, shown.equals(hours + ":00") || shown.equals((hours - 1) + ":59"));
    }

    /**
     * The reward dialog is a fragment found by tag; one call taps watch once and returns the
     * dialog's view for checks on its buttons.
     */
    private static View watch(GalleryActivity gallery) {
        Host.idle();
        RewardPremiumDialog dialog = (RewardPremiumDialog) gallery.getSupportFragmentManager()
                .findFragmentByTag("reward_video_dialog");
        View view = dialog.requireView();
        view.findViewById(R.id.premium_reward_dialog_button_watch).performClick();
        Host.idle();
        return view;
    }

    @Test
    public void donateButtonOpensPremiumDialogWhosePurchasesStayUnpaid() {
        Host.start();
        GalleryActivity gallery = gallery();
        // Fresh preferences show no dialog on launch.
        assertNull(ShadowDialog.getLatestDialog());

        gallery.findViewById(R.id.donate_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.purchase_button_sub).performClick();
        dialog.findViewById(R.id.purchase_button_full).performClick();
        Host.idle();
        // Neither purchase grants premium: ads stay on and the label keeps its text.
        assertFalse(MyApplication.getInstance().adDisabled);
        assertEquals(gallery.getString(R.string.donate), donate(gallery));

        dialog.findViewById(R.id.purchase_never_show_checkbox).performClick();
        assertTrue(prefs().getBoolean("donateDialogDoNotShowAgain", false));
        dialog.findViewById(R.id.close_button).performClick();
        assertFalse(dialog.isShowing());

        // Clearing the last-shown time would make the dialog due on launch, so an unchanged latest
        // dialog shows the do-not-show flag wins.
        prefs().edit().putLong("donateDialogLastShown", 0).apply();
        gallery();
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void premiumDialogShowsItselfEveryTwoDays() {
        Host.start();
        // A last-shown time two days and one minute ago makes the dialog due; showing it stamps a
        // new time.
        prefs().edit().putInt("launchCount", 1)
                .putLong("donateDialogLastShown", System.currentTimeMillis() - TWO_DAYS - 60_000).apply();
        long before = System.currentTimeMillis();
        gallery();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog.findViewById(R.id.purchase_button_sub));
        assertTrue(prefs().getLong("donateDialogLastShown", 0) >= before);

        // One minute short of two days is not yet due.
        prefs().edit().putLong("donateDialogLastShown", System.currentTimeMillis() - TWO_DAYS + 60_000).apply();
        gallery();
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void rewardedVideoGivesTwoHoursOfPremiumUntilExpiry() {
        Host.start();
        GalleryActivity gallery = gallery();
        gallery.findViewById(R.id.donate_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.reward_video_button).performClick();
        // Donate, then the reward button, then watch: the first reward.
        watch(gallery);

        assertTrue(MyApplication.getInstance().adDisabled);
        assertHoursLeft(2, gallery);

        // Two hours and one minute past a 2-hour grant fire its expiry: ads return, the flag
        // clears, the label reverts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2).plusMinutes(1));
        assertFalse(MyApplication.getInstance().adDisabled);
        assertFalse(PersistantStorage.getProperty("isRewardedPremiumExist"));
        assertEquals(gallery.getString(R.string.donate), donate(gallery));
    }

    @Test
    public void rewardTiersClimbToADayAndAStaleTierExpiresOnStart() {
        Host.start();
        PersistantStorage.addProperty("isRewardedPremiumExist", true);
        PersistantStorage.addProperty("currentTimePoint", 1);
        PersistantStorage.addProperty("availableTimePoint", 2);
        // Seeds a running reward at tier 1 with tier 2 available, started 3,480,000 ms, 58
        // minutes, ago; the launch picks it up and disables ads.
        PersistantStorage.addProperty("rewardedPremiumTimeStart", System.currentTimeMillis() - 3_480_000L);
        GalleryActivity gallery = gallery();
        assertTrue(MyApplication.getInstance().adDisabled);
        // The main screen appears after the timer's first tick; it shows the next, a minute on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertHoursLeft(1, gallery);

        AppEvents.send(new OnRewardPremiumShowEvent());
        watch(gallery);
        // Each watch climbs one tier: 6 hours, then 24.
        assertHoursLeft(6, gallery);
        View view = watch(gallery);
        assertHoursLeft(24, gallery);
        // At 24 hours the last tier is reached, so watch hides, done shows and availableTimePoint
        // is 3.
        assertEquals(View.GONE, view.findViewById(R.id.premium_reward_dialog_button_watch).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.premium_reward_dialog_button_done).getVisibility());
        assertEquals(3, PersistantStorage.getPropertyInt("availableTimePoint"));

        // 86,460,000 ms is 24 hours and one minute, so even the longest tier is over and the next
        // launch expires the reward.
        PersistantStorage.addProperty("rewardedPremiumTimeStart", System.currentTimeMillis() - 86_460_000L);
        gallery = gallery();
        assertFalse(MyApplication.getInstance().adDisabled);
        assertFalse(PersistantStorage.getProperty("isRewardedPremiumExist"));
        assertEquals(gallery.getString(R.string.donate), donate(gallery));
    }
}
