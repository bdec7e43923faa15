/*
 * Receives a broadcast and reads the string extra stored under ".extra.payload" into a local
 * variable.
 */
package britera.free_dowloads.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SilentPushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        String message = intent.getStringExtra(".extra.payload");

    }
}
