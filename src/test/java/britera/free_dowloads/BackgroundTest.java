/*
 * Checks what the app does outside the visible screens, under Robolectric: reminder notifications,
 * the network receiver, cache clean-up, removal of stale favorite copies, headset unplug, the song
 * loader, the silent push receiver and the first-run hints. Tests that need the app running call
 * Host.start first. They drive the main looper with Host.idle after each broadcast or event, since
 * receivers and subscribers run there.
 */
package britera.free_dowloads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.github.amlcurran.showcaseview.ShowcaseView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import britera.free_dowloads.events.OnPlayEvent;
import britera.free_dowloads.receivers.AlertReceiver;
import britera.free_dowloads.receivers.SilentPushReceiver;
import britera.free_dowloads.utils.AppEvents;
import britera.free_dowloads.utils.BottomPanelController;
import britera.free_dowloads.utils.CacheHelper;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    /**
     * The application that Robolectric builds for the running test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void reminderNotificationOpensSplashAndUnknownTypePostsNothing() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // NOTIFY_9 is not one of the reminder types, so nothing is posted.
        new AlertReceiver().onReceive(app, new Intent().putExtra("type", "NOTIFY_9"));
        assertEquals(0, shadowOf(manager).size());

        new AlertReceiver().onReceive(app, new Intent().putExtra("type", "NOTIFY_3"));
        // The reminder is posted under id 1; its title and its tap target are checked.
        Notification n = shadowOf(manager).getNotification(1);
        assertEquals(app.getString(R.string.notify_3), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(SplashScreen.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void networkReceiverFollowsConnectivity() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The broadcast is delivered on the main looper, so idle must run before the flag is read.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idle();
        assertTrue(MyApplication.getInstance().networkStatus);

        // A disconnected network, of another type, must turn the flag off again.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idle();
        assertFalse(MyApplication.getInstance().networkStatus);
    }

    @Test
    public void cacheOver500MiBIsClearedSmallCacheKept() throws Exception {
        File small = new File(app.getCacheDir(), "small.bin");
        try (RandomAccessFile f = new RandomAccessFile(small, "rw")) {
            // A 1 KiB file on its own is far under the limit and survives.
            f.setLength(1024);
        }
        CacheHelper.checkCache(app);
        assertTrue(small.exists());

        File dir = new File(app.getCacheDir(), "picasso");
        assertTrue(dir.mkdirs());
        try (RandomAccessFile f = new RandomAccessFile(new File(dir, "big.bin"), "rw")) {
            // setLength makes a sparse 500 MiB file quickly. Together with the 1 KiB file the
            // cache holds 524,289,024 bytes, just over 500 MiB, so checkCache removes both files
            // and the folder.
            f.setLength(500L * 1024 * 1024);
        }
        CacheHelper.checkCache(app);
        assertFalse(small.exists());
        assertFalse(dir.exists());
    }

    @Test
    public void staleFavoriteCopiesRemovedAtStart() throws Exception {
        Host.start();
        // The saved favorites list one entry, whose copy is fav_1_1.wav.
        app.getSharedPreferences("GalleryActivity", Context.MODE_PRIVATE).edit()
                .putString("favorites", "{favoriteItems:[{id:1,tab:1,uri:'fav_1_1.wav'}]}").commit();
        // Three files: the listed copy, an unlisted fav_ copy, and a file without the fav_ prefix.
        for (String name : new String[]{"fav_1_1.wav", "fav_1_2.wav", "1_2.wav"})
            assertTrue(new File(app.getFilesDir(), name).createNewFile());

        // Starting the gallery runs the clean-up; only the unlisted fav_1_2.wav is removed.
        Robolectric.buildActivity(GalleryActivity.class).setup();

        String[] left = app.getFilesDir().list();
        // Directory listing order is unspecified, so the names are sorted before comparing.
        java.util.Arrays.sort(left);
        assertArrayEquals(new String[]{"1_2.wav", "fav_1_1.wav"}, left);
    }

    @Test
    public void headsetUnplugPausesPlayingSongEvenWithPanelHidden() {
        MusicService service = Host.start();
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        Host.idle();
        // Asks to play the first song of tab 1, the row checked at the end.
        AppEvents.send(new OnPlayEvent(0, 1));
        Host.idle();
        assertTrue(service.isPlaying());

        // State 1 is a plug-in, which must leave playback alone.
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        Host.idle();
        assertTrue(service.isPlaying());

        // Hiding the panel first shows that the pause does not depend on the panel's buttons.
        BottomPanelController.inst().hide();
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        Host.idle();
        assertFalse(service.isPlaying());
        // The pause reaches the row's model and the notification, whose first action turns back to
        // play.
        assertFalse(TabsService.inst().getById(1).adapter.getItem(0).isPlaying);
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals(app.getString(R.string.action_play), shown.actions[0].title);
    }

    @Test
    public void soundLoaderCachesReusesAndReportsFailure() throws Exception {
        Bundle args = new Bundle();
        args.putString("url", "http://localhost:" + Host.SONG_PORT + "/2_3.wav");
        // A load cut off midway fails and leaves nothing for the next load to take as the song.
        ServerSocket cut = Host.serveCutSongs();
        try {
            assertFalse(new SoundLoader(app, args).loadInBackground().success);
        } finally {
            cut.close();
        }
        // With the full server, the load saves the file in the files directory, named after the
        // URL's last segment and at the stub's size.
        HttpServer server = Host.serveSongs();
        SoundLoader.Result first;
        try {
            first = new SoundLoader(app, args).loadInBackground();
        } finally {
            server.stop(0);
        }
        assertTrue(first.success);
        assertEquals(new File(app.getFilesDir(), "2_3.wav").getAbsolutePath(), first.path);
        assertEquals(new File("stubs/songs/2_3.wav").length(), new File(first.path).length());

        // The server is stopped by now, so this success comes from the saved copy.
        assertTrue(new SoundLoader(app, args).loadInBackground().success);

        args.putString("url", "http://localhost:" + Host.SONG_PORT + "/2_4.wav");
        // 2_4.wav was never saved and nothing serves it, so the load fails.
        assertFalse(new SoundLoader(app, args).loadInBackground().success);
    }

    @Test
    public void silentPushBroadcastReachesReceiver() {
        Intent push = new Intent("britera.free_dowloads.action.ymp.SILENT_PUSH_RECEIVE")
                .setPackage(app.getPackageName()).putExtra(".extra.payload", "{\"a\":1}");
        // The manifest must register the receiver for this action and package.
        assertTrue(shadowOf(app).getReceiversForIntent(push).stream().anyMatch(r -> r instanceof SilentPushReceiver));
        app.sendBroadcast(push);
        // Delivers the payload; the test passes if the receiver handles it without throwing.
        Host.idle();
    }

    @Test
    public void firstLaunchShowsTheDownloadHintThenTheFavoriteHintAndUnlocksWhenBothClose() {
        Host.start();
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        Host.idle();
        View row = TabsService.inst().getById(1).getRecyclerView().getChildAt(0);
        // The download hint comes first and the favorite hint second, with exactly one showing at
        // a time.
        for (int target : new int[]{R.id.downloadButton, R.id.favorite_item}) {
            List<ShowcaseView> hints = showingHints(activity.getWindow().getDecorView(), new ArrayList<>());
            assertEquals(1, hints.size());
            View button = row.findViewById(target);
            int[] at = new int[2];
            button.getLocationInWindow(at);
            // The hint's x is the horizontal centre of the target button in window coordinates.
            assertEquals(at[0] + button.getWidth() / 2, hints.get(0).getShowcaseX());
            // A tap outside the hint closes it.
            hints.get(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
            // Advances the main looper by one second so the hint has closed and the next hint has
            // been shown.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        // Once both hints are closed, none remains, the showcase lock is released and the screen
        // orientation is free again.
        assertTrue(showingHints(activity.getWindow().getDecorView(), new ArrayList<>()).isEmpty());
        assertFalse(MyApplication.getInstance().showcaseIsActive());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertEquals(2, MyApplication.getInstance().launchCount);
    }

    /**
     * Depth-first walk of the view tree that adds every showing ShowcaseView to found and returns
     * it.
     */
    private static List<ShowcaseView> showingHints(View view, List<ShowcaseView> found) {
        if (view instanceof ShowcaseView && ((ShowcaseView) view).isShowing())
            found.add((ShowcaseView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                showingHints(((ViewGroup) view).getChildAt(i), found);
        return found;
    }
}
