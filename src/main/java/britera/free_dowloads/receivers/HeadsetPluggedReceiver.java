package britera.free_dowloads.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import britera.free_dowloads.events.OnPauseEvent;
import britera.free_dowloads.utils.AppEvents;
import britera.free_dowloads.utils.BottomPanelController;
import britera.free_dowloads.utils.PersistantStorage;

/**
 * Pauses the song when a headset is unplugged, as the panel's pause button does.
 */
public class HeadsetPluggedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The sticky broadcast delivered on registration reports the current state, not an
        // unplug; state 0 is unplugged.
        if (isInitialStickyBroadcast() || intent.getIntExtra("state", -1) != 0) {
            return;
        }
        if (BottomPanelController.inst().isShown()) {
            AppEvents.send(new OnPauseEvent(PersistantStorage.getPropertyInt("current_playing_pos")));
        }
    }
}
