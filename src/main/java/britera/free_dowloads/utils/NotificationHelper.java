/*
 * Creates a high-importance notification channel at construction on Android 8.0 and later, then
 * builds big-picture notifications for a NotificationType that open SplashScreen when tapped.
 * getChannelNotification returns a builder that has not been posted; callers post it through
 * getManager(), which caches the system NotificationManager on first use.
 */
package britera.free_dowloads.utils;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import britera.free_dowloads.R;
import britera.free_dowloads.SplashScreen;

public class NotificationHelper extends ContextWrapper {
    public static final String channelID = "musicChannelID";
    public static final String channelName = "Music Channel Name";
    private NotificationManager mManager;

    public NotificationHelper(Context base) {
        super(base);
        // Notification channels exist only from API 26, so older versions skip creation and the
        // channel id given to the builder has no effect there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createChannel() {
        NotificationChannel channel = new NotificationChannel(
                channelID,
                channelName,
                NotificationManager.IMPORTANCE_HIGH
        );

        getManager().createNotificationChannel(channel);
    }

    public NotificationManager getManager() {
        if (mManager == null) {
            mManager = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);
        }
        return mManager;
    }

    public NotificationCompat.Builder getChannelNotification(NotificationType notificationType) {
        Intent notificationIntent = new Intent(getApplicationContext(), SplashScreen.class);
        // NEW_TASK with CLEAR_TASK starts SplashScreen in a fresh task and clears any existing
        // one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // FLAG_ONE_SHOT allows this PendingIntent to be sent only once.
        PendingIntent resultIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_ONE_SHOT);

        String title = getString(notificationType.getTitle());
        String desc = getString(notificationType.getDesc());
        // Bitmaps are decoded from resources on every call; the picture varies by type, while the
        // large icon is always splash_image.
        Bitmap bigImage = BitmapFactory.decodeResource(getResources(), notificationType.getImg());
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.splash_image);

        return new NotificationCompat.Builder(getApplicationContext(), channelID)
                .setContentTitle(title)
                .setContentText(desc)
                .setStyle(new NotificationCompat.BigPictureStyle()
                        .bigPicture(bigImage)
                        .setSummaryText(desc)
                        .bigLargeIcon(largeIcon))
                .setAutoCancel(true)
                .setContentIntent(resultIntent)
                .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setSmallIcon(R.drawable.notification_icon);
    }
}
