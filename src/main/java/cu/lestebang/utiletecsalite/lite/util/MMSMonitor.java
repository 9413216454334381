package cu.lestebang.utiletecsalite.lite.util;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import cu.lestebang.utiletecsalite.lite.Configuracion.DataConnection;

/**
 * Watches the MMS inbox and, when a new MMS notice arrives (the message the carrier sends before
 * the MMS itself is downloaded), switches mobile data on so the MMS can be fetched. Started and
 * stopped by the MMS option of the general settings.
 */
public class MMSMonitor extends Service {

    // m_type of an incoming MMS notice (M-Notification.ind)
    private static final int MESSAGE_TYPE_NOTIFICATION_IND = 130;
    private static final Uri MMS_INBOX = Uri.parse("content://mms/inbox");

    private long lastNoticeId;
    private ContentObserver observer;

    @Override
    public void onCreate() {
        super.onCreate();
        // Notices already in the inbox when the monitor starts are not acted on.
        lastNoticeId = newestNoticeId();
        observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                long id = newestNoticeId();
                if (id > lastNoticeId) {
                    lastNoticeId = id;
                    new DataConnection().turnOnDataConnection(MMSMonitor.this);
                }
            }
        };
        getContentResolver().registerContentObserver(Uri.parse("content://mms-sms/"), true, observer);
    }

    private long newestNoticeId() {
        long id = 0;
        if (!new Util().PermissionUEData(this))
            return id;
        Cursor c = getContentResolver().query(MMS_INBOX, new String[]{"_id"}, "m_type = ?",
                new String[]{String.valueOf(MESSAGE_TYPE_NOTIFICATION_IND)}, "_id DESC");
        if (c != null) {
            if (c.moveToFirst())
                id = c.getLong(0);
            c.close();
        }
        return id;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        getContentResolver().unregisterContentObserver(observer);
        super.onDestroy();
    }

    // Instance this Service for start
    public void startService(Context context) {
        context.startService(new Intent(context, MMSMonitor.class));
    }

    // Destroy this service
    public void stopService(Context context) {
        context.stopService(new Intent(context, MMSMonitor.class));
    }
}
