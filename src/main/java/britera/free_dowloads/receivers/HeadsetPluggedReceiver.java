package britera.free_dowloads.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import britera.free_dowloads.MusicService;
import britera.free_dowloads.MyApplication;
import britera.free_dowloads.events.OnPauseEvent;
import britera.free_dowloads.utils.AppEvents;
import britera.free_dowloads.utils.PersistantStorage;

/**
 * Pauses the playing song when a headset is unplugged, as the panel's pause button does, whether
 * or not the panel is shown.
 */
public class HeadsetPluggedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The sticky broadcast delivered on registration reports the current state, not an
        // unplug; state 0 is unplugged.
        if (isInitialStickyBroadcast() || intent.getIntExtra("state", -1) != 0) {
            return;
        }
        MusicService musicSrv = MyApplication.getInstance().musicSrv;
        if (musicSrv != null && musicSrv.isPlaying()) {
            AppEvents.send(new OnPauseEvent(PersistantStorage.getPropertyInt("current_playing_pos")));
        }
    }
}
