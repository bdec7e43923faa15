/*
 * Runs a bound music player service that owns one MediaPlayer, takes play and pause requests from
 * the app's event bus and from notification buttons, and keeps a media-style notification in step
 * with playback. A play event goes to onPlay, which resolves the song through SongsController,
 * resets the player when the song changes and calls startNewSong, which prepares asynchronously.
 * The prepared listener starts playback, starts the 100 ms seek-bar polling, saves the position
 * and posts the notification. onCompletion and playNext pick the next index and send a new
 * OnPlayEvent, which comes back into onPlay. Notification buttons restart the service with an
 * action that onHandleIntent turns back into the same events on the main thread. The methods share
 * currentItem, currentPos, soundLoading and playerIsPrepared.
 */
package britera.free_dowloads;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Random;

import britera.free_dowloads.datamodels.SongModel;
import britera.free_dowloads.events.OnNotificationCancelEvent;
import britera.free_dowloads.events.OnNotificationFavActionEvent;
import britera.free_dowloads.events.OnPauseEvent;
import britera.free_dowloads.events.OnPlayEvent;
import britera.free_dowloads.events.OnTrackFinishEvent;
import britera.free_dowloads.events.OnTrackStartEvent;
import britera.free_dowloads.events.OnUpdateSeekBarEvent;
import britera.free_dowloads.receivers.HeadsetPluggedReceiver;
import britera.free_dowloads.utils.AppEvents;
import britera.free_dowloads.utils.BottomPanelController;
import britera.free_dowloads.utils.PersistantStorage;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * As an IntentService it gets notification intents in onHandleIntent on a worker thread, while
 * bound clients reach this same instance through MusicBinder.
 */
public class MusicService extends IntentService implements MediaPlayer.OnCompletionListener {

    /**
     * Created in onCreate; onUnbind stops and releases it, and onDestroy releases it.
     */
    private MediaPlayer player = null;
    private Notification notification;
    private final IBinder musicBind = new MusicBinder();
    private SongModel currentItem;
    /**
     * Index into the song list of currentPlayTab in ContentProvider's urls; it is saved to
     * PersistantStorage only once a track has prepared.
     */
    private int currentPos = 0;
    /**
     * When true, onCompletion keeps currentPos and restarts the finished track instead of moving
     * on.
     */
    private Boolean looping = false;
    private Boolean random = false;
    /**
     * Only read here: while it is true, onCompletion picks no next track and sends no play event.
     */
    private Boolean single = false;
    /**
     * Key into ContentProvider's urls map that onCompletion and playNext use to find the list to
     * advance through.
     */
    private int currentPlayTab = 1;
    private int lastClickTab = 1;
    private HeadsetPluggedReceiver headsetReceiver;
    /**
     * Actions set on the notification's service PendingIntents and matched again in
     * onHandleIntent.
     */
    private static final String ACTION_PLAY = "ACTION_PLAY";
    private static final String ACTION_STOP = "ACTION_STOP";
    private static final String ACTION_NEXT = "ACTION_NEXT";
    private static final String ACTION_PUT_FAV = "ACTION_PUT_FAV";
    private static final String ACTION_REMOVE_FAV = "ACTION_REMOVE_FAV";

    /**
     * True from prepareAsync until the prepared or error listener runs; while set, startNewSong
     * returns at once and onPlay ignores a second tap on the same song.
     */
    private boolean soundLoading;
    public boolean isSoundLoading() {
        return soundLoading;
    }
    public boolean isPlaying() {
        return player.isPlaying();
    }
    /**
     * Set only after a notification was actually posted, so updateNotification does nothing before
     * the first one.
     */
    private boolean notificationIsViewed;
    /**
     * While true, the compact notification view shows two actions (play/pause, next) instead of
     * three.
     */
    private boolean putInFavProcess;
    /**
     * Set only when a before-reward pause stopped a player that was really playing, so the
     * after-reward resume doesn't start playback the user had paused.
     */
    private boolean pausedBeforeReward;

    public MusicService() {
        super("MusicService");
    }

    @Override
    public void onCreate(){
        super.onCreate();
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
    }

    @Override
    public void onDestroy() {
        player.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind creates and registers a new receiver; onUnbind unregisters only the latest
        // one.
        headsetReceiver = new HeadsetPluggedReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(headsetReceiver, filter);
        AppEvents.register(this);
        return musicBind;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false from this method means onRebind is never called; the next bind goes
        // through onBind again.
        player.stop();
        player.release();

        // unregisterReceiver throws if the receiver is not registered, so the failure is only
        // logged.
        try { unregisterReceiver(headsetReceiver);}
        catch (Exception e) {e.printStackTrace();}

        AppEvents.unregister(this);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager == null) return false;
        notificationManager.cancel(NOTIFY_ID);

        return false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotificationCancel(OnNotificationCancelEvent event){
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager == null) return;
        notificationManager.cancel(NOTIFY_ID);
    }

    /**
     * Unlike updateNotification, this posts the notification even if none was shown before.
     */
    public void putInFavStatusAndUpdate(boolean in){
        putInFavProcess = in;
        sendNotification();
    }

    public void updateNotification(){
        if (!notificationIsViewed) return;
        sendNotification();
    }

    /**
     * Seeks only while playing; a seek sent while paused or loading is dropped.
     */
    public void setCurrentPosition(int msec) {
        if (player.isPlaying()){
            player.seekTo(msec);
        }
    }

    public int getSessionId() {
        return player.getAudioSessionId();
    }

    public class MusicBinder extends Binder{
        MusicService getService(){
            return MusicService.this;
        }
    }

    /**
     * Tells onPlay whether the current song already has a data source; if false, a tap on the same
     * song loads it again instead of calling start.
     */
    private boolean playerIsPrepared;

    /**
     * Does nothing while a prepare is already running. The caller must have set currentItem first
     * and reset the player unless it is idle. playerIsPrepared becomes true as soon as a source is
     * set and preparing starts, not when it finishes; a source that can't be set leaves it false.
     */
    private void startNewSong(final int pos,final int tab_id) throws IOException {
        if (soundLoading) return;

        playerIsPrepared = false;

        // favUri is tried first; if it throws IOException, sound_url is used, and a failure there
        // propagates to the caller.
        try { player.setDataSource(currentItem.favUri != null ? currentItem.favUri : currentItem.sound_url); }
        catch (IOException e) { player.setDataSource(currentItem.sound_url); }
        playerIsPrepared = true;
        currentItem.isLoading = true;
        // MediaPlayer delivers its callbacks through the looper of the thread that created it (the
        // main thread, in onCreate); this method also runs on the main thread, so the listeners
        // set below are in place before any callback can run.
        player.prepareAsync();
        soundLoading = true;
        BottomPanelController.inst().loading();
        TabsService.inst().onTabDataChange(tab_id);

        player.setOnPreparedListener(mp -> {
            // currentPos changes only once the track is ready, so OnTrackStartEvent and the saved
            // position refer to the song that actually plays.
            currentPos = pos;
            AppEvents.send(new OnTrackStartEvent(pos, tab_id, player.getDuration()));
            player.start();
            // The seek-bar runnable stops itself when the player is not playing, so every start
            // has to post it again.
            mUpdatePlayPositionHandler.postDelayed(mUpdateSeekbar, 0);
            soundLoading = false;
            currentItem.isLoading = false;
            TabsService.inst().onTabDataChange(tab_id);
            // These two keys are what a later setupSavedState call is expected to get back.
            PersistantStorage.addProperty("current_playing_tab", tab_id);
            PersistantStorage.addProperty("current_playing_pos", currentPos);
            sendNotification();
        });
        // Returning true keeps MediaPlayer from also calling onCompletion, which would otherwise
        // advance to another track after a failed load.
        player.setOnErrorListener((mp, what, extra) -> {

            soundLoading = false;
            currentItem.isLoading = false;
            // The errored player is reset, so the next tap on this track loads it again.
            playerIsPrepared = false;
            mp.reset();
            BottomPanelController.inst().hide();
            TabsService.inst().onTabDataChange(tab_id);

            return true; // error handled here
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlay(OnPlayEvent event){

        // After a reward, playback resumes only if the before-reward pause stopped it; the event's
        // position and tab are not used.
        if (event.isAfterReward()) {
            if (pausedBeforeReward) {
                player.start();
                mUpdatePlayPositionHandler.postDelayed(mUpdateSeekbar, 0);
                pausedBeforeReward = false;
            }
            return;
        }

        // One of three branches follows: a different song replaces the current one, the same song
        // resumes, or the first song ever is loaded.
        SongModel e = SongsController.inst().getByIndexInTab(event.getPosition(), event.getTab_id());

        // A repeated tap on a song that is still preparing is ignored, so prepareAsync is not
        // started twice.
        if (e.equals(currentItem) && soundLoading) return;

        // The old song is marked finished and the player reset, which drops any running prepare;
        // soundLoading is cleared so startNewSong does not bail out because of the dropped load.
        if (currentItem != null && !e.equals(currentItem)){
            currentItem.isPlaying = false;
            currentItem.isLoading = false;
            AppEvents.send(new OnTrackFinishEvent(currentPos, currentItem.tab));
            player.reset();
            currentItem = e;
            soundLoading = false;
            try { startNewSong(event.getPosition(), event.getTab_id()); }
            catch (IOException e1) { e1.printStackTrace(); }
        } else if (e.equals(currentItem)){
            // Same song: the row is redrawn as playing, then playback resumes, or the song is
            // loaded again if it has no data source.
            TabsService.inst().getById(event.getTab_id()).adapter.updateVH(event.getPosition(), event.getTab_id(), true);

            if (!playerIsPrepared) {
                try { startNewSong(event.getPosition(), event.getTab_id()); return; }
                catch (IOException e1) { e1.printStackTrace(); return; }
            }

            // start continues from the paused position and, after a completion, plays from the
            // beginning again.
            player.start();
            BottomPanelController.inst().resume();
            mUpdatePlayPositionHandler.postDelayed(mUpdateSeekbar, 0);
            sendNotification();

        } else if (currentItem == null){
            try {
                currentItem = e;
                startNewSong(event.getPosition(), event.getTab_id());
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPause(final OnPauseEvent event) {
        // A before-reward pause only pauses the player; rows, the bottom panel and the
        // notification stay as they are so the after-reward resume can restore them.
        if (event.isBeforeReward()) {
            if (player.isPlaying()){
                pausedBeforeReward = true;
                player.pause();
            }
            return;
        }
        // currentItem.tab, not the event, decides which tab's view holder is redrawn, so
        // currentItem must be set before any normal pause.
        TabsService.inst().getById(currentItem.tab).adapter.updateVH(event.getPosition(), currentItem.tab, false);
        BottomPanelController.inst().pause();
        player.pause();
        sendNotification();
    }

    /**
     * Restores the last song for the notification without loading or playing it; an out-of-range
     * position is swallowed by the catch and currentItem is left as it was.
     */
    public void setupSavedState(int position,int tab_id){
        currentPlayTab = tab_id;
        currentPos = position;

        Map<Integer, List<SongModel>> urls = ContentProvider.getInstance(getApplicationContext()).getUrls();

        if (urls.get(tab_id) == null) return;
        try {
            currentItem = urls.get(tab_id).get(position);
            sendNotification();
        } catch (Exception e){}

    }

    /**
     * reset puts the player back in the idle state; no data source remains until startNewSong sets
     * a new one.
     */
    public void stop() {
        AppEvents.send(new OnTrackFinishEvent(currentPos, currentPlayTab));
        BottomPanelController.inst().pause();
        player.reset();
    }

    public void setCurrentPlayTab(int val) {
        currentPlayTab = val;
    }

    public Boolean getLooping() {
        return looping;
    }

    public void setLooping(Boolean looping) {
        this.looping = looping;
    }

    public Boolean getRandom() {
        return random;
    }

    public void setRandom(Boolean random) {
        this.random = random;
    }

    public Boolean getSingle() {
        return single;
    }

    /**
     * Created with the no-argument constructor during construction on the main thread, so the
     * runnable runs on the main looper next to the player.
     */
    private Handler mUpdatePlayPositionHandler = new Handler();
    /**
     * Sends the position every 100 ms while playing; the first check that finds the player not
     * playing ends the chain without reposting.
     */
    private Runnable mUpdateSeekbar = new Runnable(){
        public void run(){
            try {
                if (player == null)
                    return;
                if (!player.isPlaying())
                    return;

                AppEvents.send(new OnUpdateSeekBarEvent(player.getCurrentPosition()));
                mUpdatePlayPositionHandler.postDelayed(this, 100);
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // This runs on the IntentService worker thread, so every action is handed to a handler on
        // the main looper, where the player and MAIN-mode subscribers live.
        if (intent == null) return;

        String action = intent.getAction();
        final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                try {
                    // Message codes: 0 play, 1 pause, 2 next; 3 and 4 both send the same favorite
                    // event, so the subscriber decides between adding and removing.
                    if (msg.what == 0) {
                        AppEvents.send(new OnPlayEvent(currentPos, currentItem.tab));
                    } else if (msg.what == 2){
                        playNext();
                    } else if (msg.what == 1) {
                        AppEvents.send(new OnPauseEvent(currentPos));
                    } else if (msg.what == 3) {
                        AppEvents.send(new OnNotificationFavActionEvent(currentItem));
                    } else if (msg.what == 4) {
                        AppEvents.send(new OnNotificationFavActionEvent(currentItem));
                    }
                    // Every handled action redraws the notification so its buttons match the new
                    // state.
                    sendNotification();
                }catch (Exception e){
                    e.printStackTrace();

                    Intent notificationIntent = new Intent(MusicService.this, GalleryActivity.class);
                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    PendingIntent pendingIntent = PendingIntent.getActivity(MusicService.this,0 , notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    try {
                        pendingIntent.send();
                    } catch (PendingIntent.CanceledException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        };

        if (ACTION_PLAY.equals(action)) {
            // The thread only posts the message; the work itself happens on the main thread in
            // handleMessage.
            Thread thread = new Thread(() -> handler.sendEmptyMessage(0));
            thread.start();
        } else if(ACTION_STOP.equals(action)) {
            Thread thread = new Thread(() -> handler.sendEmptyMessage(1));
            thread.start();
        } else if(ACTION_NEXT.equals(action)) {
            Thread thread = new Thread(() -> handler.sendEmptyMessage(2));
            thread.start();
        } else if(ACTION_PUT_FAV.equals(action)) {
            Thread thread = new Thread(() -> handler.sendEmptyMessage(3));
            thread.start();
        } else if(ACTION_REMOVE_FAV.equals(action)) {
            Thread thread = new Thread(() -> handler.sendEmptyMessage(4));
            thread.start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Trace with 5 tracks, not looping or random: currentPos 2 becomes 3, and currentPos 4,
        // the last, wraps to 0. While looping, currentPos stays as it is.
        AppEvents.send(new OnTrackFinishEvent(currentPos, currentPlayTab));

        if (!single) {
            Map<Integer, List<SongModel>> urls = ContentProvider.getInstance(getApplicationContext()).getUrls();
            if (currentPos < urls.get(currentPlayTab).size() - 1 && !looping) {
                if (!random) {
                    currentPos++;
                } else {
                    try {
                        Random r = new Random();
                        // nextInt(size) returns any index 0..size-1. A repeated pick is redrawn
                        // only once, so the same track can still come back.
                        int next = r.nextInt(urls.get(currentPlayTab).size());
                        if (next != currentPos) {
                            currentPos = next;
                        } else {
                            currentPos = r.nextInt(urls.get(currentPlayTab).size());
                        }
                    } catch (Exception e) {
                        currentPos++;
                    }
                }
            } else if (!looping) {
                currentPos = 0;
            }

            try {
                // A track whose image_id is negative is skipped by one more step; the step is not
                // checked again, so two such tracks in a row still reach the second.
                if (urls.get(currentPlayTab).get(currentPos).image_id < 0 && !looping) {
                    if (!random) {
                        currentPos++;
                    } else {
                        Random r = new Random();
                        // nextInt(size - 1) draws from 0 to size-2, so this redraw never lands on
                        // the last track; with one track it throws and the catch below sends no
                        // play event.
                        int next = r.nextInt(urls.get(currentPlayTab).size() - 1);
                        if (next != currentPos) {
                            currentPos = next;
                        } else {
                            currentPos = r.nextInt(urls.get(currentPlayTab).size() - 1);
                        }
                    }
                }
                // currentItem.tab is used here while the index came from currentPlayTab's list;
                // onPlay then loads the song at that position.
                AppEvents.send(new OnPlayEvent(currentPos, currentItem.tab));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // After a looping completion, the same track is announced and started again on this
        // player.
        if (looping){
            AppEvents.send(new OnTrackStartEvent(currentPos, currentPlayTab, mp.getDuration()));
            mp.start();
        }
    }

    /**
     * Trace with 5 tracks: currentPos 1 becomes 2, while at currentPos 4 it stays 4, so the last
     * track restarts; with random on, the pick is from 0 to 3.
     */
    public void playNext() {
        AppEvents.send(new OnTrackFinishEvent(currentPos, currentPlayTab));
        Map<Integer, List<SongModel>> urls = ContentProvider.getInstance(getApplicationContext()).getUrls();
        if (currentPos < urls.get(currentPlayTab).size() - 1) {
            if (!random) {
                currentPos++;
            } else {
                try {
                    Random r = new Random();
                    int next = r.nextInt(urls.get(currentPlayTab).size() - 1);
                    if (next != currentPos) {
                        currentPos = next;
                    } else {
                        currentPos = r.nextInt(urls.get(currentPlayTab).size() - 1);
                    }
                } catch (Exception e) {
                    // If the random draw throws, the index just moves forward one step.
                    currentPos++;
                }
            }
        }
        AppEvents.send(new OnPlayEvent(currentPos, currentItem.tab));
    }

    /**
     * The same id is used to post and to cancel, so each update replaces the single music
     * notification.
     */
    private final static int NOTIFY_ID = 1;
    private void sendNotification() {
        Intent notificationIntent = new Intent(this, GalleryActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // All these PendingIntents use request code 0; they stay distinct because their intents
        // differ in target or action, and FLAG_UPDATE_CURRENT refreshes their extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,0 , notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent playIntent = new Intent(this, MusicService.class);
        playIntent.setAction(ACTION_PLAY);
        PendingIntent playPendingIntent = PendingIntent.getService(getApplicationContext(), 0, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent stopIntent = new Intent(this, MusicService.class);
        stopIntent.setAction(ACTION_STOP);
        PendingIntent stopPendingIntent = PendingIntent.getService(getApplicationContext(), 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent nextIntent = new Intent(this, MusicService.class);
        nextIntent.setAction(ACTION_NEXT);
        PendingIntent nextPendingIntent = PendingIntent.getService(getApplicationContext(), 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent favIntent = new Intent(this, MusicService.class);
        favIntent.setAction(ACTION_PUT_FAV);
        PendingIntent favPendingIntent = PendingIntent.getService(getApplicationContext(), 0, favIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent remFavIntent = new Intent(this, MusicService.class);
        remFavIntent.setAction(ACTION_REMOVE_FAV);
        PendingIntent remFavPendingIntent = PendingIntent.getService(getApplicationContext(), 0, remFavIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // On Android O and later a notification needs an existing channel; creating an existing
        // channel again changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { createNotificationChannel(); }

        // Artwork comes from image_id; for local songs the placeholder is used unless MediaStore
        // can load bitmapLocalUrl.
        Bitmap currBitmap = BitmapFactory.decodeResource(getResources(), currentItem.image_id);

        if (currentItem.isLocal){
            currBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.placeholder_song);
            try {
                currBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), currentItem.bitmapLocalUrl);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "music_channel_notyfy");
        builder.setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(Notification.PRIORITY_LOW)
                .setLargeIcon(currBitmap);

        // Action order is fixed: index 0 play or pause, 1 next, 2 favorite, matching the
        // compact-view indices below.
        if (player.isPlaying()) {
            builder.addAction(R.drawable.ic_pause_white_24dp, getApplicationContext().getString(R.string.action_stop), stopPendingIntent);
            builder.addAction(R.drawable.ic_skip_next_white_24dp, getApplicationContext().getString(R.string.next), nextPendingIntent);
        } else {
            builder.addAction(R.drawable.ic_play_arrow_green_800_24dp, getApplicationContext().getString(R.string.action_play), playPendingIntent);
            builder.addAction(R.drawable.ic_skip_next_white_24dp, getApplicationContext().getString(R.string.next), nextPendingIntent);
        }

        // The favorite button sends the remove action when the song is already a favorite and the
        // add action otherwise.
        builder.addAction(currentItem.isFavorite ? R.drawable.ic_favorite_notification_white_full_24dp : R.drawable.ic_favorite_notification_white_border_24dp, getApplicationContext().getString(R.string.tab_favorites), currentItem.isFavorite ? remFavPendingIntent : favPendingIntent);
        builder.setContentTitle(currentItem.title).setContentText(BottomPanelController.inst().getCurrentTabName());

        // Example: a remote song with no favorite update running shows indices 0, 1 and 2 in
        // compact view; a local song shows only 0 and 1.
        if (!putInFavProcess && !currentItem.isLocal) builder.setStyle( new androidx.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(0, 1, 2));
        else builder.setStyle( new androidx.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(0, 1));

        notification = builder.build();

        // If the manager is missing, nothing is posted and notificationIsViewed keeps its old
        // value.
        if (notificationManager != null) {
            notificationManager.notify(NOTIFY_ID, notification);
            notificationIsViewed = true;
        }
    }

    /**
     * Uses the same channel id as the builder in sendNotification; the two must match or the
     * notification is not shown on O and later.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel("music_channel_notyfy",
                "Music Service Channel",
                NotificationManager.IMPORTANCE_DEFAULT);

        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager!= null) {
            manager.createNotificationChannel(channel);
        }
    }

}
