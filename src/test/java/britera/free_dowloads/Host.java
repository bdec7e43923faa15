package britera.free_dowloads;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpServer;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import britera.free_dowloads.utils.AdHelper;
import britera.free_dowloads.utils.BottomPanelController;
import britera.free_dowloads.utils.PersistantStorage;

/**
 * The host's part, for the tests and the start: what Android itself gives the app (providers,
 * the bound MusicService, the user's answers to permission requests, media info for the player),
 * and the catalogue's song host on this machine.
 */
public final class Host {

    static final int SONG_PORT = 8765;

    private Host() {
    }

    /**
     * Robolectric keeps static fields between tests; the app's singletons start anew.
     */
    static void reset() {
        for (Object[] field : new Object[][]{{ContentProvider.class, "instance"}, {TabsService.class, "instance"},
                {SongsController.class, "instance"}, {BottomPanelController.class, "inst"}, {AdHelper.class, "INSTANCE"},
                {PersistantStorage.class, "settings"}, {EventBus.class, "defaultInstance"}}) {
            try {
                Field f = ((Class<?>) field[0]).getDeclaredField((String) field[1]);
                f.setAccessible(true);
                f.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        MyApplication.needRecreate = false;
        AdHelper.disableNextInterAd = false;
    }

    /**
     * Sets up the host and returns the MusicService that GalleryActivity will bind to.
     */
    static MusicService start() {
        reset();
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(PicassoProvider.class);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                service.onBind(new Intent(app, MusicService.class)));
        return service;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, for work that AsyncTasks finish on other
     * threads; fails after ten seconds.
     */
    static void waitFor(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Answers the activity's last permission request as the user does.
     */
    static void answerPermissions(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
    }

    /**
     * Starts the activity that the given one asked for last, as Android does.
     */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T follow(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T activity = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The tab's list laid out on a tall screen, so that its rows stand as its children.
     */
    static RecyclerView laidOutList(int tabId) {
        RecyclerView list = TabsService.inst().getById(tabId).getRecyclerView();
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list;
    }

    /**
     * The texts a screen shows, in order.
     */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE)
            return "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(((TextView) view).getText()).append(" | ");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    /**
     * The catalogue's song host: serves stubs/songs on this machine, as data.json's urls expect.
     */
    static HttpServer serveSongs() throws IOException {
        Path songs = Paths.get("stubs", "songs").toAbsolutePath();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", SONG_PORT), 0);
        server.createContext("/", exchange -> {
            Path file = songs.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            boolean found = file.startsWith(songs) && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * The song host losing every connection after the first bytes of its answer, as a dropped
     * network does mid-download.
     */
    static ServerSocket serveCutSongs() throws IOException {
        ServerSocket server = new ServerSocket(SONG_PORT, 0, InetAddress.getByName("localhost"));
        new Thread(() -> {
            while (true) {
                try (Socket client = server.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
                    for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine()) ;
                    client.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n4\r\nRIFF\r\n".getBytes());
                } catch (IOException closed) {
                    return;
                }
            }
        }).start();
        return server;
    }
}
