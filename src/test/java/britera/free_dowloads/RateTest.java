/*
 * Checks when the rate dialog appears and what each rating does: play events go straight through
 * AppEvents, the tenth play opens the dialog, a 4-star rating opens the store and ends prompting,
 * and a low rating shows a note and, twice at most, rearms the dialog for ten plays later. The
 * last test fills the review dialog and checks the email it sends.
 */
package britera.free_dowloads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import britera.free_dowloads.events.OnPlayEvent;
import britera.free_dowloads.utils.AppEvents;
import britera.free_dowloads.utils.RateDialogService;

@RunWith(RobolectricTestRunner.class)
public class RateTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts plays over the whole test so each call continues the sequence.
     */
    private int played;

    private GalleryActivity gallery() {
        Host.start();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        Host.idle();
        return gallery;
    }

    /**
     * Plays songs of the first tab one after another, as taps on its rows do.
     */
    private Dialog play(int songs) {
        for (int i = 0; i < songs; i++) {
            // The row index wraps from 29 back to 0; the tab id is 1.
            AppEvents.send(new OnPlayEvent(played++ % 30, 1));
            Host.idle();
        }
        // Returns the latest dialog ever shown, or null, so callers tell by identity whether these
        // plays opened a new one.
        return ShadowDialog.getLatestDialog();
    }

    /**
     * stars is 1-based, star n being child n - 1 of the rating bar; 0 sends with no star chosen.
     */
    private static void rate(Dialog dialog, int stars) {
        if (stars > 0)
            ((ViewGroup) dialog.findViewById(R.id.ratingBar)).getChildAt(stars - 1).performClick();
        dialog.findViewById(R.id.button_send_rate).performClick();
        Host.idle();
    }

    @Test
    public void tenthSongBringsRateDialogOnceAndHighRatingOpensStore() {
        GalleryActivity gallery = gallery();
        assertNull(play(9));
        Dialog dialog = play(1);
        assertTrue(dialog.findViewById(R.id.ratingBar) != null && dialog.isShowing());
        // Five more plays open nothing new.
        assertSame(dialog, play(5));

        rate(dialog, 4);
        assertFalse(dialog.isShowing());
        Intent store = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // A 4-star rating opens the store page for the app's package.
        assertEquals("market://details?id=britera.free_dowloads", store.getDataString());
        // After a high rating even ten more plays bring no dialog.
        assertSame(dialog, play(10));
    }

    @Test
    public void lowRatingShowsNoteAndRearmsThreeTimesAtMost() {
        GalleryActivity gallery = gallery();
        Dialog dialog = play(10);
        // Sending with no star keeps the dialog open and starts nothing.
        rate(dialog, 0);
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(gallery).getNextStartedActivity());

        // Each rating of 3, 2 or 1 closes the dialog and shows the note; after 3 and 2 the tenth
        // further play opens a fresh dialog, after 1 it does not. With this test's plays, dialogs
        // open at plays 10, 20 and 30, and play 40 opens none.
        for (int stars = 3; stars > 0; stars--) {
            rate(dialog, stars);
            assertFalse(dialog.isShowing());
            Dialog note = ShadowDialog.getLatestDialog();
            assertEquals(gallery.getString(R.string.will_be_better_title),
                    ((TextView) note.findViewById(android.R.id.message)).getText().toString());
            assertNull(shadowOf(gallery).getNextStartedActivity());
            assertSame(note, play(9));
            Dialog next = play(1);
            if (stars > 1) {
                assertNotSame(note, next);
                dialog = next;
            } else {
                assertSame(note, next);
            }
        }
    }

    @Test
    public void reviewDialogSendsTheTextByEmail() {
        GalleryActivity gallery = gallery();
        RateDialogService.getInstance().showReviewDialog(2, gallery);
        Dialog review = ShadowDialog.getLatestDialog();
        assertEquals("2", ((TextView) review.findViewById(R.id.rate_counter)).getText().toString());
        review.findViewById(R.id.button_send_review).performClick();
        // An empty review starts nothing.
        assertNull(shadowOf(gallery).getNextStartedActivity());

        ((EditText) review.findViewById(R.id.editText)).setText("More jazz, please");
        review.findViewById(R.id.button_send_review).performClick();
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("message/rfc822", email.getType());
        assertEquals("More jazz, please", email.getStringExtra(Intent.EXTRA_TEXT));
        // The mail goes to one fixed address.
        assertArrayEquals(new String[]{"feedback@mail.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }
}
