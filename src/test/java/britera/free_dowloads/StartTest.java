/*
 * Drives the app's start through Robolectric: SplashScreen on a first and a later launch, with the
 * storage permission request, its rationale and its denial, then the four OnboardActivity screens.
 * On launch the splash schedules reminder alarms to AlertReceiver. Once permission is granted, it
 * starts onboarding on a first launch or the gallery when firstUP is stored; with pushes set to
 * false, a later launch leaves no alarms. Onboarding screens are stacked in one root, and the
 * topmost child, found by front, carries an onboard_N tag. The premium offer on the fourth screen
 * is skipped when adDisabled is already set.
 */
package britera.free_dowloads;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import britera.free_dowloads.receivers.AlertReceiver;
import britera.free_dowloads.utils.PersistantStorage;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Alarms that Robolectric's AlarmManager still holds; cancelling one removes it, so a count of
     * zero means all were cancelled.
     */
    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    /**
     * Each call launches a new splash against the same stored properties, so two calls act as two
     * launches of the app.
     */
    private SplashScreen launch() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Host.idle();
        return splash;
    }

    /**
     * getNextStartedActivity takes the intent off Robolectric's queue, so each start can be read
     * only once; null means nothing was started.
     */
    private static String startedClass(android.app.Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void firstLaunchSchedulesRemindersAndOpensOnboarding() {
        Host.start();
        SplashScreen splash = launch();

        assertEquals(View.VISIBLE, splash.findViewById(R.id.progressBarSplash).getVisibility());
        // The app's own state lives on the application that Android started.
        assertSame(app, MyApplication.getInstance());
        List<String> types = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(AlertReceiver.class.getName(), intent.getComponent().getClassName());
            // The type names the reminder: NOTIFY_3 leaves 3 after the prefix, so index 2 picks
            // its day offset.
            int i = Integer.parseInt(intent.getStringExtra("type").substring("NOTIFY_".length())) - 1;
            // The expected trigger is today plus that offset at 11:31:00; Calendar.getInstance
            // keeps the current milliseconds, so both sides are compared in whole seconds.
            Calendar expected = Calendar.getInstance();
            expected.add(Calendar.DAY_OF_MONTH, Constants.NOTIFY_SCHEDULE_DAYS_ARRAY[i]);
            expected.set(Calendar.HOUR_OF_DAY, 11);
            expected.set(Calendar.MINUTE, 31);
            expected.set(Calendar.SECOND, 0);
            assertEquals(expected.getTimeInMillis() / 1000, alarm.triggerAtTime / 1000);
            types.add(intent.getStringExtra("type"));
        }
        // Exactly the five reminder types, in this order, with no repeats.
        assertEquals(List.of("NOTIFY_1", "NOTIFY_2", "NOTIFY_3", "NOTIFY_4", "NOTIFY_5"), types);
        // Write then read storage permission, asked for in one request.
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE},
                shadowOf(splash).getLastRequestedPermission().requestedPermissions);

        Host.answerPermissions(splash, true);
        assertEquals(OnboardActivity.class.getName(), startedClass(splash));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void laterLaunchOpensGalleryAndReschedulesOrCancelsReminders() {
        Host.start();
        PersistantStorage.addProperty("firstUP", true);
        PersistantStorage.addProperty("pushes", true);
        launch();
        SplashScreen splash = launch();
        // The first of the two launches already scheduled the reminders; the second still leaves
        // five, not ten.
        assertEquals(5, alarms().size());
        Host.answerPermissions(splash, true);
        assertEquals(GalleryActivity.class.getName(), startedClass(splash));

        PersistantStorage.addProperty("pushes", false);
        launch();
        assertEquals(0, alarms().size());
    }

    @Test
    public void deniedPermissionShowsMessageThenCloses() {
        Host.start();
        SplashScreen splash = launch();
        // A denied answer shows the permission_denied message, and the splash stays open until its
        // OK button is pressed; then it finishes without starting another screen.
        Host.answerPermissions(splash, false);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(splash.getString(R.string.permission_denied),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(splash.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(splash.isFinishing());
        assertNull(startedClass(splash));
    }

    @Test
    public void rationaleDialogComesBeforeTheRequest() {
        Host.start();
        // ShadowPackageManager makes the activity report that a rationale should be shown for the
        // write permission; the flag stays set for the second launch below.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        SplashScreen splash = launch();
        // No request yet: the rationale dialog must be answered first, and its OK makes one
        // request for both permissions.
        assertNull(shadowOf(splash).getLastRequestedPermission());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(splash.getString(R.string.message_permission),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(2, shadowOf(splash).getLastRequestedPermission().requestedPermissions.length);

        // Cancelling the rationale ends this splash with no request made.
        SplashScreen cancelled = launch();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertTrue(cancelled.isFinishing());
        assertNull(shadowOf(cancelled).getLastRequestedPermission());
    }

    /**
     * The last child of the root is drawn on top, so it is the screen the user sees; its tag names
     * it, onboard_1 to onboard_4.
     */
    private static View front(OnboardActivity activity) {
        ViewGroup root = activity.findViewById(R.id.onboard_root);
        return root.getChildAt(root.getChildCount() - 1);
    }

    /**
     * One drag from x 400 to x 100 at y 300 over 40 ms: down, a move at 250, then up, all sharing
     * the down time t.
     */
    private static void swipeLeft(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 250, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 300, 0));
    }

    @Test
    public void onboardingLeadsToPremiumOfferThatStaysUnpaid() {
        Host.start();
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.UNKNOWN);
        OnboardActivity onboard = Robolectric.buildActivity(OnboardActivity.class).setup().get();
        Host.idle();

        View screen = front(onboard);
        assertEquals("onboard_1", screen.getTag());
        Switch consent = screen.findViewById(R.id.consent_switch);
        // Toggling the consent switch before next leaves consent non-personalized.
        consent.performClick();
        screen.findViewById(R.id.onboard_button_next).performClick();
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(app).getConsentStatus());
        assertEquals("onboard_2", front(onboard).getTag());

        // The second screen is left by a swipe rather than a button.
        swipeLeft(front(onboard));
        assertEquals("onboard_3", front(onboard).getTag());
        front(onboard).findViewById(R.id.onboard_button_next).performClick();

        screen = front(onboard);
        assertEquals("onboard_4", screen.getTag());
        String texts = Host.texts(screen);
        // Each price is formatted into its string resource and must appear among the screen's
        // texts; texts is the failure message, so a miss prints what the screen shows.
        for (String price : new String[]{onboard.getString(R.string.onboard_4_first_price, "3.49$"),
                onboard.getString(R.string.onboard_4_second_price, "1.49$"),
                onboard.getString(R.string.onboard_4_full_price, "9.49$")})
            assertTrue(texts, texts.contains(price));

        View first = screen.findViewById(R.id.onboard_first_sub);
        View second = screen.findViewById(R.id.onboard_second_sub);
        View oneTime = screen.findViewById(R.id.onboard_onetime);
        first.performClick();
        // Exactly one option is marked selected by its tag, and picking another clears the rest.
        assertEquals(List.of("selected", "unselected", "unselected"),
                List.of(first.getTag(), second.getTag(), oneTime.getTag()));
        oneTime.performClick();
        assertEquals(List.of("unselected", "unselected", "selected"),
                List.of(first.getTag(), second.getTag(), oneTime.getTag()));
        // getDrawable gives a new Drawable on each call, so backgrounds are compared by their
        // shared constant state.
        assertEquals(onboard.getDrawable(R.drawable.onboard_sub_selected).getConstantState(),
                oneTime.getBackground().getConstantState());
        assertEquals(onboard.getDrawable(R.drawable.onboard_sub_unselected).getConstantState(),
                first.getBackground().getConstantState());

        // The stub BillingClient ends every purchase flow as USER_CANCELED, so next leaves ads on,
        // the offer open and nothing started.
        screen.findViewById(R.id.onboard_button_next).performClick();
        Host.idle();
        assertFalse(MyApplication.getInstance().adDisabled);
        assertFalse(onboard.isFinishing());
        assertNull(startedClass(onboard));

        screen.findViewById(R.id.onboard_button_close).performClick();
        assertEquals(GalleryActivity.class.getName(), startedClass(onboard));
        assertTrue(onboard.isFinishing());
    }

    @Test
    public void onboardingSkipsTheOfferForPremiumUsers() {
        Host.start();
        // Set before onboarding is built, so the offer screen is skipped.
        MyApplication.getInstance().adDisabled = true;
        OnboardActivity onboard = Robolectric.buildActivity(OnboardActivity.class).setup().get();
        // The clicks are not followed by Host.idle, so each next must take effect during the click
        // itself.
        for (int i = 0; i < 3; i++)
            front(onboard).findViewById(R.id.onboard_button_next).performClick();
        // After the third next no fourth screen is added: onboard_3 stays on top while the gallery
        // is started.
        assertEquals("onboard_3", front(onboard).getTag());
        assertEquals(GalleryActivity.class.getName(), startedClass(onboard));
        assertTrue(onboard.isFinishing());
    }
}
