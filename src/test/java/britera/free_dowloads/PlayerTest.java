/*
 * Exercises playback from the gallery screen: a tapped row loads into the bottom panel and the
 * notification, pause and next update both, completion advances and stores the position, the panel
 * menu sets repeat, random and hidden, and a relaunch restores the last song. Two more tests cover
 * reloading a track after a player error and the heart that downloads a song into favorites, from
 * its row or from the notification intent. Each test starts the service through Host before open
 * builds the activity.
 */
package britera.free_dowloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import britera.free_dowloads.datamodels.SongModel;
import britera.free_dowloads.utils.PersistantStorage;

/**
 * J4 play and J6 favorites, from GalleryActivity with MusicService bound.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private ActivityController<GalleryActivity> controller;

    /**
     * Kept so the first test can drive the activity through pause, stop and destroy.
     */
    private GalleryActivity open() {
        controller = Robolectric.buildActivity(GalleryActivity.class).setup();
        Host.idle();
        return controller.get();
    }

    /**
     * index counts laid-out child views of the list, so it names a visible row.
     */
    private static View row(int tabId, int index) {
        return Host.laidOutList(tabId).getChildAt(index);
    }

    private static String panelTitle(GalleryActivity activity) {
        return ((TextView) activity.findViewById(R.id.controllersTitle)).getText().toString();
    }

    private static Notification notification(Context context) {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    @Test
    public void rowPlaysInPanelAndNotificationThenNextCompletionAndRestore() {
        Host.start();
        GalleryActivity activity = open();
        row(1, 0).findViewById(R.id.clickArea).performClick();
        Host.idle();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottomControllersLayout).getVisibility());
        assertEquals("Morning Light", panelTitle(activity));
        assertEquals("Anna Vale", ((TextView) activity.findViewById(R.id.controllersTabTitle)).getText().toString());
        // The seek bar's maximum is the track length in milliseconds.
        assertEquals(3000, ((SeekBar) activity.findViewById(R.id.progress)).getMax());
        // Row index first, tab id second.
        SongModel first = SongsController.inst().getByIndexInTab(0, 1);
        assertTrue(first.isPlaying);
        Notification playing = notification(activity);
        assertEquals("Morning Light", playing.extras.getString(Notification.EXTRA_TITLE));
        // Three notification actions; once paused, the first is titled play.
        assertEquals(3, playing.actions.length);

        activity.findViewById(R.id.controllersPlayStop).performClick();
        Host.idle();
        assertFalse(first.isPlaying);
        assertEquals(activity.getString(R.string.action_play), notification(activity).actions[0].title);

        activity.findViewById(R.id.controllersNext).performClick();
        Host.idle();
        assertEquals("Summer Nights", panelTitle(activity));

        // 3100 ms passes the 3000 ms track length, so Summer Nights completes and the next song
        // starts by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        Host.idle();
        assertEquals("Dance With Me", panelTitle(activity));
        // The stored position is the 0-based row index: Morning Light 0, Summer Nights 1, Dance
        // With Me 2.
        assertEquals(2, PersistantStorage.getPropertyInt("current_playing_pos"));

        activity.findViewById(R.id.controllersMenu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly for each item, as taps would do.
        for (int item : new int[]{R.id.item_auto_repeat, R.id.item_random_play, R.id.item_menu_hide})
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        assertTrue(MyApplication.getInstance().musicSrv.getLooping() && MyApplication.getInstance().musicSrv.getRandom());
        assertEquals(View.GONE, activity.findViewById(R.id.bottomControllersLayout).getVisibility());

        // The notification of a new launch shows the last song, so the position survives the
        // activity being destroyed.
        controller.pause().stop().destroy();
        Host.start();
        GalleryActivity next = open();
        assertEquals("Dance With Me", notification(next).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void aTrackThatFailedToLoadLoadsAgainOnTheNextTap() throws Exception {
        MusicService service = Host.start();
        int[] loads = {0};
        // loads counts calls to the provider, and only the first call gets different media info
        // from the rest.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, loads[0]++ == 0 ? -1 : 0));
        open();
        row(1, 0).findViewById(R.id.clickArea).performClick();
        Host.idle();
        // player is private, so reflection reaches the service's MediaPlayer to fire its error
        // listener.
        Field player = MusicService.class.getDeclaredField("player");
        player.setAccessible(true);
        shadowOf((MediaPlayer) player.get(service)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        Host.idle();

        // Tapping the same row after the error must set the track up again rather than resume the
        // errored player.
        row(1, 0).findViewById(R.id.clickArea).performClick();
        Host.idle();
        // The song is loaded anew; an errored player does not play.
        assertEquals(2, loads[0]);
        assertTrue(service.isPlaying());
    }

    @Test
    public void heartKeepsACopyInFavoritesAndNotificationHeartToo() throws Exception {
        // The server is stopped in finally so a failed assertion does not leave it bound.
        HttpServer songs = Host.serveSongs();
        try {
            MusicService service = Host.start();
            GalleryActivity activity = open();
            SongModel song = SongsController.inst().getByIndexInTab(0, 1);
            row(1, 0).findViewById(R.id.favorite_item).performClick();
            // Favoriting completes asynchronously, so the test waits for the flag instead of
            // idling once.
            Host.waitFor(() -> song.isFavorite);
            // The copy is named from the tab id and the song id, here 1 and 1, which the report
            // checked below also carries.
            assertTrue(new File(activity.getFilesDir(), "fav_1_1.wav").exists());
            // The report names the song's tab and its id, each under its own key.
            assertTrue(ShadowLog.getLogsForTag("YandexMetrica").stream()
                    .anyMatch(log -> log.msg.equals("event: Added to Favorite {\"Tab\":\"1\", \"Id\":\"1\"}")));

            ViewPager pager = activity.findViewById(R.id.viewpager);
            pager.setCurrentItem(4);
            Host.idle();
            BaseTab favorites = TabsService.inst().getById(5);
            assertEquals("Morning Light", favorites.adapter.getItem(0).title);

            // A second tap on the same heart removes the favorite again.
            row(1, 0).findViewById(R.id.favorite_item).performClick();
            Host.idle();
            assertFalse(song.isFavorite);
            // Leaving and returning makes the move to Favorites a real page change, so it shows
            // the removal.
            pager.setCurrentItem(0);
            pager.setCurrentItem(4);
            Host.idle();
            assertEquals(View.VISIBLE, favorites.getView().findViewById(R.id.no_data_view).getVisibility());

            row(1, 1).findViewById(R.id.clickArea).performClick();
            Host.idle();
            SongModel second = SongsController.inst().getByIndexInTab(1, 1);
            // The notification's heart is simulated by giving the service its intent directly; it
            // favorites the song now playing, the second row, saved as fav_1_2.wav.
            service.onHandleIntent(new Intent(service, MusicService.class).setAction("ACTION_PUT_FAV"));
            Host.waitFor(() -> second.isFavorite);
            assertTrue(new File(activity.getFilesDir(), "fav_1_2.wav").exists());
        } finally {
            songs.stop(0);
        }
    }
}
