/*
 * Runs as a started service that listens to the phone's signal strength and service state through
 * one PhoneStateListener. Listening begins in onStartCommand and ends in onDestroy. Each usable
 * GSM reading becomes a day-table row with the time, the ASU value, the network class from
 * Connectivity and the serving cell id. Service-state changes drive a single out-of-coverage
 * notification through the outOfCoverage flag. From Android 8.0 on, onCreate puts the service in
 * the foreground on its own channel.
 */
package cu.lestebang.utiletecsalite.lite.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.gsm.coberturaGSM.database.BDSignal;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Watches the mobile network while it runs: every signal reading goes as a row into BDSignal's day
 * table (AlarmReceiverOld folds them into a month row), and losing the network posts an alert
 * that is taken down when the service comes back.
 */
public class GSMMonitor extends Service {
    /**
     * Kept apart from the foreground notification's 1994, so cancelling the alert never removes
     * the foreground notification.
     */
    private static final int NOTIFICATION_OUT_COVERAGE = 1993;
    private TelephonyManager telephonyManager;
    /**
     * Whether the last service state seen was out of coverage; it starts false so that the first
     * out state raises the alert.
     */
    private boolean outOfCoverage = false;

    private final PhoneStateListener listener = new PhoneStateListener() {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            int asu = signalStrength.getGsmSignalStrength();
            // 99 is GSM's "not known or not detectable".
            if (asu == 99) return;
            // Stays 0 when the cell location is not GSM or is unavailable.
            int idantena = 0;
            CellLocation cellLocation = telephonyManager.getCellLocation();
            if (cellLocation instanceof GsmCellLocation) {
                idantena = ((GsmCellLocation) cellLocation).getCid();
            }
            ContentValues contentValues = new ContentValues();
            // Stored as text in day/month/year hours:minutes form with the device's locale.
            contentValues.put("fecha", new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(new Date()));
            contentValues.put("au", asu);
            contentValues.put("tipored", new Connectivity().getNetworkClass(getApplicationContext()));
            contentValues.put("idantena", idantena);
            new BDSignal(getApplicationContext()).insertarSignalDay(contentValues);
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            super.onServiceStateChanged(serviceState);
            // Any other state, including powered off, counts as covered and clears an alert that
            // is showing.
            boolean out = serviceState.getState() == ServiceState.STATE_OUT_OF_SERVICE
                    || serviceState.getState() == ServiceState.STATE_EMERGENCY_ONLY;
            // One alert per loss of coverage; it goes when the network is back.
            if (out && !outOfCoverage) {
                // Trace: OUT_OF_SERVICE shows the alert and sets the flag, a second OUT_OF_SERVICE
                // does nothing, and IN_SERVICE then cancels the alert and clears the flag.
                showAlert();
            } else if (!out && outOfCoverage) {
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_OUT_COVERAGE);
            }
            outOfCoverage = out;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            try {
                // Exceptions are printed and the service carries on without the foreground state.
                startForeground(1994, NotificationUtils.toServiceFor8("cu.lestebang.utiletecsa.util.GSM",
                        "Channel GSM", getApplicationContext()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Registering here rather than in onCreate means the listener runs only after a start
        // request; a repeated start registers the same listener with the same events again.
        telephonyManager.listen(listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_SERVICE_STATE);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // LISTEN_NONE unregisters the listener, so no row or alert follows the end of the service.
        telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }

    private void showAlert() {
        String title = getString(R.string.app_name);
        String text = getString(R.string.gsm_out_coverage);
        // From API 26 on, the alert goes on the app's channel from NotificationUtils. Both
        // branches post under the same id, so the cancel in onServiceStateChanged works for
        // either.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationUtils notificationUtils = new NotificationUtils(this);
            Notification.Builder builder = notificationUtils.getAndroidChannelNotification(title, text)
                    .setSmallIcon(R.drawable.ic_utiletecsamaterial)
                    .setOngoing(false);
            notificationUtils.getManager().notify(NOTIFICATION_OUT_COVERAGE, builder.build());
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_utiletecsamaterial)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setOngoing(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_OUT_COVERAGE, builder.build());
        }
    }

    // Constructor
    public GSMMonitor() {}

    // Instance this Service for start
    public void startService(Context context) {
        // These helpers need a GSMMonitor instance only to build the Intent; they do not act on
        // that instance.
        Intent serviceIntent = new Intent(context, GSMMonitor.class);
        context.startService(serviceIntent);
    }

    // Instance this Service for start
    public void startForegroundService(Context context) {
        Intent serviceIntent = new Intent(context, GSMMonitor.class);
        // Context.startForegroundService exists only from API 26 on, and the started service must
        // then call startForeground, which onCreate does on those versions.
        context.startForegroundService(serviceIntent);
    }

    // Destroy this service
    public void stopService(Context context) {
        Intent serviceIntent = new Intent(context, GSMMonitor.class);
        context.stopService(serviceIntent);
    }
}
