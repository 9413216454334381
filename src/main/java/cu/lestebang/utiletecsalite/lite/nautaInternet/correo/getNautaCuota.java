/*
 * Checks the mail storage quota in the background and posts a notification when usage passes a
 * percentage threshold. doInBackground fetches {limit, usage} through EmailReceiver.getInfo off
 * the main thread. onPostExecute then runs on the main thread, computes the used percentage and
 * compares it with the threshold. Both notification paths use NOTIFY_ID, so a new alert replaces
 * the previous one.
 */
package cu.lestebang.utiletecsalite.lite.nautaInternet.correo;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.util.NotificationUtils;

public class getNautaCuota extends AsyncTask<Void, Void, Void> {
    private final String mail;
    private int NOTIFY_ID = 112018;
    private final String pass;
    /**
     * Threshold percentage as text; Double.valueOf throws NumberFormatException if it is not
     * numeric.
     */
    private final String percent;
    private Long[] storage;
    private Context context;
    private EmailReceiver emailReceiver;

    public getNautaCuota(String mail, String pass, String percent,Context context){
        this.mail = mail;
        this.pass = pass;
        this.percent = percent;
        this.context = context;
        emailReceiver = new EmailReceiver(this.context);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        storage = emailReceiver.getInfo(mail, pass);
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {

        // Both slots are null when the quota fetch failed or reported no STORAGE resource, so
        // nothing is shown then.
        if (storage != null
                && storage[0] != null
                && storage[1] != null)
        {
            // Example: usage 45000 and limit 50000 give 90.0; a zero limit yields Infinity (always
            // above the threshold) or NaN for 0/0 (never above it).
            double percentReal = (double) storage[1] * 100 / (double)storage[0];


            if (percentReal > Double.valueOf(percent))
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationUtils notificationUtils = new NotificationUtils(context);
                    // Values are divided by 1024 for display, e.g. a limit of 51200 shows as 50;
                    // the limit comes first and the usage second in the usedStorage format
                    // arguments.
                    Notification.Builder nb = notificationUtils.getAndroidChannelNotification(context.getString(R.string.mailCuota), context.getString(R.string.usedStorage,
                            String.valueOf((long) storage[0] / 1024),
                            String.valueOf((long)storage[1] / 1024)))
                            .setSmallIcon(R.drawable.ic_email_black_24dp)
                            .setTicker(context.getString(R.string.mailCuota));
                    notificationUtils.getManager().notify(NOTIFY_ID, nb.build());
                } else {
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                    // setDefaults(1) is DEFAULT_SOUND, and auto-cancel removes the notification
                    // when it is tapped.
                    builder.setAutoCancel(true).setDefaults(1).setWhen(System.currentTimeMillis());
                    builder
                            .setContentTitle(context.getString(R.string.mailCuota))
                            .setContentText(context.getString(R.string.usedStorage,
                                    String.valueOf((long) storage[0] / 1024),
                                    String.valueOf((long)storage[1] / 1024)))
                            .setSmallIcon(R.drawable.ic_email_black_24dp)
                            .setTicker(context.getString(R.string.mailCuota));
                    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.notify(NOTIFY_ID, builder.build());
                }
            }
        }
        super.onPostExecute(aVoid);
    }
}
