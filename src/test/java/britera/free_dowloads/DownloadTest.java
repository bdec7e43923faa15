/*
 * Robolectric tests for saving and sharing songs. Before each test, the host is started,
 * stubs/songs is served on SONG_PORT through a local HttpServer, and GalleryActivity is built. A
 * download first offers a video, and the copy goes ahead only once button_watch_video is clicked.
 * Because that work finishes on other threads, the tests then wait for the done or the failure
 * dialog. They check where files land (public Music, Ringtones or Alarms, or a stored folder), the
 * media store rows and system settings behind ringtone and alarm, that failures leave nothing in
 * the app's files dir, redirects, and the share intent.
 */
package britera.free_dowloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.PopupMenu;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.LinkedHashMap;
import java.util.Map;

import britera.free_dowloads.datamodels.SongModel;
import britera.free_dowloads.events.OnPlayEvent;
import britera.free_dowloads.utils.AppEvents;
import britera.free_dowloads.utils.DownloadMusicHandler;
import britera.free_dowloads.utils.DownloadingTarget;
import britera.free_dowloads.utils.PersistantStorage;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Stopped in tearDown; a test that stops it early sets it to null, so tearDown skips it.
     */
    private HttpServer server;
    private GalleryActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.start();
        server = Host.serveSongs();
        activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        Host.idle();
    }

    @After
    public void tearDown() {
        if (server != null)
            server.stop(0);
    }

    /**
     * Dialogs replace one another as a download proceeds, so this waits for a showing dialog that
     * also holds viewId, not for any showing dialog.
     */
    private static Dialog waitForDialog(int viewId) {
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Watches the offered video and returns the done dialog's message. */
    private static String watchVideo() {
        waitForDialog(R.id.button_watch_video).findViewById(R.id.button_watch_video).performClick();
        // Lets the click's posted work run before the wait for the done dialog.
        Host.idle();
        return Host.texts(waitForDialog(R.id.music_loading_done_desc).findViewById(R.id.music_loading_done_desc));
    }

    @Test
    public void downloadButtonSavesSongToMusicAfterReward() {
        BaseTab tab = TabsService.inst().getByPosition(0);
        SongModel song = tab.adapter.getItem(0);
        tab.getRecyclerView().getChildAt(0).findViewById(R.id.downloadButton).performClick();
        // A ProgressDialog is up right after the tap, before the video is offered.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        String done = watchVideo();

        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), song.title + ".wav");
        // The saved copy must have the size of the stub named tab_id.wav, the path the host serves
        // for that song; a second copy stays in the app's files dir.
        assertEquals(new File("stubs/songs", song.tab + "_" + song.id + ".wav").length(), saved.length());
        assertTrue(new File(activity.getFilesDir(), song.title + ".wav").exists());
        assertTrue(done, done.contains(song.title + ".wav") && done.contains(Environment.DIRECTORY_MUSIC));
    }

    /**
     * The media store as the device shows it to this app (target 29, legacy storage): rows are
     * named by their path. Robolectric's own applies scoped storage, refusing _data.
     */
    public static class LegacyMediaStore extends ContentProvider {
        /**
         * Each inserted row, keyed by its id; the test reads this map to find the row that a
         * settings uri points to.
         */
        final Map<Long, ContentValues> rows = new LinkedHashMap<>();
        /**
         * When set, insert returns null, as a store that takes no new row does.
         */
        boolean full;
        private long lastId;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            if (full)
                return null;
            // Ids start at 1 and are never reused, so the id parsed from a returned uri is a key
            // into rows.
            rows.put(++lastId, values);
            return ContentUris.withAppendedId(uri, lastId);
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            int before = rows.size();
            // Matches only args[0] against the DATA path and ignores where; it returns how many
            // rows went.
            rows.values().removeIf(r -> args[0].equals(r.getAsString(MediaStore.MediaColumns.DATA)));
            return before - rows.size();
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String where, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }
    }

    @Test
    public void panelMenuSetsRingtoneAndAlarm() {
        // Registered under MediaStore.AUTHORITY, so the app's resolver calls for media reach this
        // store.
        LegacyMediaStore media = Robolectric.buildContentProvider(LegacyMediaStore.class).create(MediaStore.AUTHORITY).get();
        // Plays song 1 of tab 1 so that the panel menu acts on it; the next line reads the same
        // song.
        AppEvents.send(new OnPlayEvent(1, 1));
        Host.idle();
        SongModel song = TabsService.inst().getById(1).adapter.getItem(1);
        for (int item : new int[]{R.id.item_menu_ringtone, R.id.item_menu_alarm}) {
            activity.findViewById(R.id.controllersMenu).performClick();
            PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
            // Calls the menu's item listener directly, then watches the video that the item leads
            // to.
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
            watchVideo();
        }

        // The default ringtone uri's id picks out the inserted row; its DATA must be the file path
        // in public Ringtones, and the row must carry IS_RINGTONE.
        ContentValues ringtone = media.rows.get(ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE)));
        File ringtoneFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), song.title + ".wav");
        assertEquals(ringtoneFile.getAbsolutePath(), ringtone.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(ringtoneFile.exists() && ringtone.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));

        // The alarm is read from the ALARM_ALERT system setting rather than from RingtoneManager.
        ContentValues alarm = media.rows.get(ContentUris.parseId(Uri.parse(Settings.System.getString(activity.getContentResolver(), Settings.System.ALARM_ALERT))));
        File alarmFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), song.title + ".wav");
        assertEquals(alarmFile.getAbsolutePath(), alarm.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(alarmFile.exists() && alarm.getAsBoolean(MediaStore.Audio.Media.IS_ALARM));

        // A media store that takes no new row leaves the user's ringtone as it was.
        Uri before = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE);
        // With the store refusing the insert, the default ringtone uri must stay as it was.
        media.full = true;
        activity.findViewById(R.id.controllersMenu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.item_menu_ringtone));
        watchVideo();
        assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void storedFolderReceivesTheCopyAndIsNamed() {
        // A folder that can't be written to shows the failure, not the done dialog.
        PersistantStorage.addProperty("download_dir", new File(activity.getFilesDir(), "gone/deeper").getAbsolutePath());
        // Starts the download of row 2 of the first tab directly.
        TabsService.inst().getByPosition(0).initiateDownload(2, DownloadingTarget.MUSIC);
        waitForDialog(R.id.button_watch_video).findViewById(R.id.button_watch_video).performClick();
        Host.idle();
        waitForDialog(R.id.reward_failed_dialog_error_button_close).findViewById(R.id.reward_failed_dialog_error_button_close).performClick();

        File folder = new File(activity.getExternalFilesDir(null), "chosen");
        // The folder has to exist before it is stored; mkdirs returning true shows it was created
        // here.
        assertTrue(folder.mkdirs());
        PersistantStorage.addProperty("download_dir", folder.getAbsolutePath());
        TabsService.inst().getByPosition(0).initiateDownload(2, DownloadingTarget.MUSIC);

        String done = watchVideo();

        assertTrue(new File(folder, TabsService.inst().getByPosition(0).adapter.getItem(2).title + ".wav").exists());
        // The done message names the folder, not public Music.
        assertTrue(done, done.contains(folder.getAbsolutePath()));
    }

    @Test
    public void failedDownloadShowsFailureDialog() throws Exception {
        // A song whose path has no stub, so the host's answer ends in the failure dialog. Building
        // DownloadMusicHandler starts the download on its own.
        SongModel missing = new SongModel(99, 1, 0, "Missing", "http://localhost:" + Host.SONG_PORT + "/9_9.wav", "Nobody");
        new DownloadMusicHandler(activity, DownloadingTarget.MUSIC, missing);
        waitForDialog(R.id.reward_failed_dialog_error_button_close).findViewById(R.id.reward_failed_dialog_error_button_close).performClick();
        // With the host stopped, the next download fails on the connection; null keeps tearDown
        // from stopping it twice.
        server.stop(0);
        server = null;
        TabsService.inst().getByPosition(0).initiateDownload(0, DownloadingTarget.ALARM);
        waitForDialog(R.id.reward_failed_dialog_icon).findViewById(R.id.reward_failed_dialog_error_button_close).performClick();
        // Neither failure leaves a file in the app's files dir.
        assertEquals(0, activity.getFilesDir().list().length);

        // A download cut off midway leaves no part of the song to be taken for it later.
        ServerSocket cut = Host.serveCutSongs();
        try {
            TabsService.inst().getByPosition(0).initiateDownload(0, DownloadingTarget.MUSIC);
            waitForDialog(R.id.reward_failed_dialog_icon);
        } finally {
            // Closing the socket ends its accept loop.
            cut.close();
        }
        assertEquals(0, activity.getFilesDir().list().length);
    }

    @Test
    public void songMovedToAnAddressWithoutExtensionIsSavedWhole() throws Exception {
        // Port 0 picks a free port. Each request gets a 302 with no body that points to the stub
        // 1_1.wav.
        HttpServer moved = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        moved.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Location", "http://localhost:" + Host.SONG_PORT + "/1_1.wav");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        moved.start();
        try {
            new DownloadMusicHandler(activity, DownloadingTarget.MUSIC,
                    new SongModel(99, 1, 0, "Moved", "http://localhost:" + moved.getAddress().getPort() + "/moved", "Nobody"));
            watchVideo();
        } finally {
            moved.stop(0);
        }
        // The file takes the song's title, "Moved", with no extension, and must be the full size
        // of the stub it was sent to.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Moved");
        assertEquals(new File("stubs/songs/1_1.wav").length(), saved.length());
    }

    @Test
    public void shareStartsChooserWithTitleAndLink() {
        BaseTab tab = TabsService.inst().getByPosition(0);
        SongModel song = tab.adapter.getItem(3);
        // Shares row 3: the chooser wraps a SEND intent whose text holds the song's title and url.
        tab.initiateShare(3);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(song.title) && text.contains(song.sound_url));
    }
}
