/*
 * Reacts to a broadcast by showing a short toast and posting a notification that opens
 * MainActivity when tapped.
 */
package cu.lestebang.utiletecsalite.lite.cuentasPropias;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import cu.lestebang.utiletecsalite.lite.MainActivity;
import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.util.NotificationUtils;

public class AlarmReceiver extends BroadcastReceiver {


    public AlarmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Toast.makeText(context, "I'm running", Toast.LENGTH_SHORT).show();

        showNot(context);
    }

    /**
     * The activity starts in a new task because a receiver has no activity to launch from.
     * FLAG_UPDATE_CURRENT refreshes any earlier pending intent with request code 0.
     */
    private void showNot(Context context){

        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // From API 26 a notification needs a channel, so NotificationUtils builds it there; lower
        // levels use NotificationCompat with the same title, text and icon.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationUtils notificationUtils = new NotificationUtils(context);

            Notification.Builder builder = notificationUtils.getAndroidChannelNotification("Cuentas Propias", "Revice una de sus cuentas")
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.ic_utiletecsamaterial)
                    .setOngoing(false);
            // The fixed id 1992 makes each new alert replace the previous one instead of stacking.
            notificationUtils.getManager().notify(1992, builder.build());
        }
        else{
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_utiletecsamaterial)
                    .setContentTitle("Cuentas Propias")
                    .setContentText("Revice una de sus cuentas")
                    .setContentIntent(pendingIntent)
                    .setOngoing(false);

            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(1992, builder.build());
        }

    }
}
