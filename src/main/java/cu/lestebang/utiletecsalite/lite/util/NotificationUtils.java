package cu.lestebang.utiletecsalite.lite.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

import cu.lestebang.utiletecsalite.lite.R;

/**
 * Notifications from API 26 on, where each one needs a channel: the app's channel for the
 * notices, and one channel per foreground service.
 */
@TargetApi(Build.VERSION_CODES.O)
public class NotificationUtils extends ContextWrapper {

    public static final String ANDROID_CHANNEL_ID = "cu.lestebang.utiletecsalite.lite.ANDROID";

    private NotificationManager mManager;

    public NotificationUtils(Context base) {
        super(base);
        createChannels();
    }

    private void createChannels() {
        NotificationChannel androidChannel = new NotificationChannel(ANDROID_CHANNEL_ID,
                getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
        androidChannel.enableLights(true);
        androidChannel.enableVibration(true);
        androidChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        getManager().createNotificationChannel(androidChannel);
    }

    public NotificationManager getManager() {
        if (mManager == null) {
            mManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mManager;
    }

    /** A notice on the app's channel with the given title and text; callers add icon and intents. */
    public Notification.Builder getAndroidChannelNotification(String title, String body) {
        return new Notification.Builder(getApplicationContext(), ANDROID_CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(android.R.drawable.stat_notify_more)
                .setAutoCancel(true);
    }

    /** The notification a service shows while it runs in the foreground, on its own quiet channel. */
    public static Notification toServiceFor8(String channelId, String channelName, Context context) {
        NotificationChannel channel = new NotificationChannel(channelId, channelName,
                NotificationManager.IMPORTANCE_LOW);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);
        return new Notification.Builder(context, channelId)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(channelName)
                .setSmallIcon(android.R.drawable.stat_notify_more)
                .setOngoing(true)
                .build();
    }
}
