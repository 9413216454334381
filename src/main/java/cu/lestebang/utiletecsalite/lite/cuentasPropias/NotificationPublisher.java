/*
 * Alarms reach it both from CPNuevoPropiaActivity and from its own re-arming. It parses each
 * expiry as dd/MM/yyyy text, the format the editor writes, and computes every delay against one
 * clock reading taken before the loops. CPPropia reminders use the account id as request code and
 * notification id, and CPNauta reminders use the id plus 500.
 */
package cu.lestebang.utiletecsalite.lite.cuentasPropias;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.cuentasPropias.database.BDCuentasPropias;
import cu.lestebang.utiletecsalite.lite.cuentasPropias.database.CPNauta;
import cu.lestebang.utiletecsalite.lite.cuentasPropias.database.CPPropia;
import cu.lestebang.utiletecsalite.lite.util.NotificationUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Alarm target. On each broadcast it posts the reminder it carries, then rereads all accounts and
 * re-arms one reminder per account whose reminder time, 59 hours before expiry, is still ahead.
 */
public class NotificationPublisher extends BroadcastReceiver {

    /**
     * Extra keys shared with CPNuevoPropiaActivity: the notification id and the Notification
     * parcelable.
     */
    public static final String NOTIFICATION_ID="notification-id";
    public static final String NOTIFICATION="notification";

    @Override
    public void onReceive(Context context, Intent intent) {

        // Posts the reminder this alarm was armed with.
        Notification notification = intent.getParcelableExtra(NOTIFICATION);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(intent.getIntExtra(NOTIFICATION_ID, 0), notification);

        long delay;

        // Every broadcast rereads all accounts, so the alarms it arms follow the current database
        // rather than the state when the firing alarm was set.
        BDCuentasPropias admin=new BDCuentasPropias(context);
        ArrayList<CPPropia> cpPropiasArray=admin.obtenerRegistroPropia();
        ArrayList<CPNauta> cpNautasArray=admin.obtenerRegistroNauta();

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        Date dateCuenta=null;
        Calendar cal=Calendar.getInstance();

        for (CPPropia prop:cpPropiasArray){
            try {
                // An expiry that fails to parse, such as an empty field, is printed and skipped.
                dateCuenta=sdf.parse(prop.getFechavencimiento());
            } catch (Exception e){
                e.printStackTrace();
                dateCuenta=null;
            }

            if(dateCuenta!=null){
                // 59 horas antes del vencimiento
                delay=dateCuenta.getTime()-cal.getTimeInMillis()-212400000L;
                // Example: an expiry 72 hours after now gives 13 hours of delay; an account due
                // within 59 hours is not re-armed.
                if(delay>0) scheduleNotification(getNotification(context.getString(R.string.vencimientoPropia),context),delay,context,prop.getId());
            }
        }

        for (CPNauta naut:cpNautasArray){
            try {
                dateCuenta=sdf.parse(naut.getFechavencimiento());
            } catch (Exception e){
                e.printStackTrace();
                dateCuenta=null;
            }

            if(dateCuenta!=null){
                delay=dateCuenta.getTime()-cal.getTimeInMillis()-212400000L;
                // Same computation with the vencimientoNauta text; the id is offset by 500, so
                // Nauta id 3 uses request code 503.
                if(delay>0) scheduleNotification(getNotification(context.getString(R.string.vencimientoNauta),context),delay,context,(naut.getId()+500));
            }
        }
    }

    /**
     * Same arming as in CPNuevoPropiaActivity, but with a caller-given id. An equal PendingIntent
     * makes AlarmManager replace the alarm already set for that id rather than add a second one.
     */
    private void scheduleNotification(Notification notification,long delay,Context context,int id){

        Intent notificationIntent=new Intent(context, NotificationPublisher.class);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, id);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION,notification);

        PendingIntent pendingIntent=PendingIntent.getBroadcast(context,id,notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        long fututreInMillis=SystemClock.elapsedRealtime()+delay;
        ((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.ELAPSED_REALTIME_WAKEUP,fututreInMillis,pendingIntent);
    }

    private Notification getNotification(String content, Context context){
        // From API 26 a notification needs a channel; NotificationUtils gives the builder there.
        Notification.Builder builder=Build.VERSION.SDK_INT >= 26
                ? new NotificationUtils(context).getAndroidChannelNotification(context.getString(R.string.app_name), content)
                : new Notification.Builder(context);
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setContentText(content);
        builder.setSmallIcon(R.drawable.ic_utiletecsamaterial);

        return builder.build();
    }
}
