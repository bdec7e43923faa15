/*
 * Turns an incoming broadcast into a posted notification by reading a "type" string extra, mapping
 * it to a NotificationType constant and asking NotificationHelper for a builder for that type.
 * Broadcasts without the extra are ignored, and names that match no constant are logged and
 * dropped.
 */
package britera.free_dowloads.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import britera.free_dowloads.utils.NotificationHelper;
import britera.free_dowloads.utils.NotificationType;

public class AlertReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        NotificationHelper notificationHelper = new NotificationHelper(context);
        // Returns null when the extra is absent, and the null check below then skips all work.
        String notificationType = intent.getStringExtra("type");
        if (notificationType != null) {
            try {
                // valueOf needs the exact, case-sensitive constant name and throws
                // IllegalArgumentException for anything else, which the catch below handles.
                NotificationType nType = NotificationType.valueOf(notificationType);
                NotificationCompat.Builder nb = notificationHelper.getChannelNotification(nType);
                // Every alert uses the fixed id 1, so a newer alert replaces one already shown
                // with that id instead of adding a second.
                notificationHelper.getManager().notify(1, nb.build());
            } catch (IllegalArgumentException exc) {
                // unknown notification type
                exc.printStackTrace();
            }
        }


    }


}
