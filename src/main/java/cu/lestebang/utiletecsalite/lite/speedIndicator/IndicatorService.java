/*
 * Runs as a started service that keeps two notifications current. A main-thread Handler reruns one
 * task every second. That task turns the change in total received and sent bytes since the
 * previous sample into speeds, and turns the mobile counters into the whole MB used since the
 * service was created. When the screen goes off, the screen receiver stops that loop. When it
 * comes back on, restartUpdates resets the baselines and starts the loop again, so no sample ever
 * spans the time the screen was dark.
 */
package cu.lestebang.utiletecsalite.lite.speedIndicator;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import cu.lestebang.utiletecsalite.lite.MiCubacel.MiCubacelData;

import java.util.HashMap;

/**
 * Drives IndicatorNotification: once a second it samples the device's traffic counters into the
 * speed notification and adds the mobile data used since the start to the data notification
 * (whose remaining MB come from Mi Cubacel when a session is saved).
 * Updates pause while the screen is off.
 */
public final class IndicatorService extends Service {
    private static final long UPDATE_INTERVAL = 1000;

    private IndicatorNotification mIndicatorNotification;
    private final Speed mSpeed = new Speed();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private long mLastRxBytes;
    private long mLastTxBytes;
    private long mLastTime;
    private long mStartMobileBytes;
    /**
     * -1 can never equal a computed count, so the first tick always posts the data notification,
     * even at 0 MB.
     */
    private long mLastConsumed = -1;

    private final Runnable mHandlerRunnable = new Runnable() {
        @Override
        public void run() {
            long rxBytes = TrafficStats.getTotalRxBytes();
            long txBytes = TrafficStats.getTotalTxBytes();
            long time = SystemClock.elapsedRealtime();
            // Deltas are taken over the measured elapsed time, not the nominal second, since
            // postDelayed can run late; e.g. 2,000,000 bytes received in 1002 ms gives 1,996,007
            // B/s down.
            mSpeed.calcSpeed(time - mLastTime, rxBytes - mLastRxBytes, txBytes - mLastTxBytes);
            mLastRxBytes = rxBytes;
            mLastTxBytes = txBytes;
            mLastTime = time;
            mIndicatorNotification.updateNotification(mSpeed);

            // Posted again only when the whole MB count changes. An empty remaining keeps the
            // last total IndicatorNotification knows.
            long consumed = (mobileBytes() - mStartMobileBytes) / (1024 * 1024);
            // Integer division floors the count: 5,500,000 mobile bytes since the start give 5,
            // and the text only changes to 6 once 6,291,456 bytes are reached.
            if (consumed != mLastConsumed) {
                mIndicatorNotification.updateNotificationData(String.valueOf(consumed), "");
                mLastConsumed = consumed;
            }

            mHandler.postDelayed(this, UPDATE_INTERVAL);
        }
    };

    private final BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only SCREEN_OFF and SCREEN_ON are registered, so the else branch is the screen
            // coming back on.
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                mHandler.removeCallbacks(mHandlerRunnable);
                mIndicatorNotification.hideNotification();
            } else {
                mIndicatorNotification.showNotification();
                restartUpdates();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mIndicatorNotification = new IndicatorNotification(this);
        mIndicatorNotification.handleConfigChange();
        mIndicatorNotification.start(this);

        // Baseline for the data total; when START_STICKY brings the service back, onCreate runs
        // again and the count starts over from zero.
        mStartMobileBytes = mobileBytes();
        // With a Mi Cubacel session saved, the portal's data bag gives the data notification the
        // MB remaining.
        SharedPreferences cubacel = getSharedPreferences("MiCubacelPref", Context.MODE_PRIVATE);
        if (!cubacel.getAll().isEmpty()) {
            new MiCubacelData((HashMap<String, String>) cubacel.getAll(), mIndicatorNotification, getApplicationContext())
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(mScreenReceiver, filter);
        restartUpdates();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The loop is stopped before the notification is stopped, so no tick can update it
        // afterwards.
        mHandler.removeCallbacks(mHandlerRunnable);
        unregisterReceiver(mScreenReceiver);
        mIndicatorNotification.stop(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * removeCallbacks first, so repeated calls never leave two loops sharing the same baselines.
     */
    private void restartUpdates() {
        mHandler.removeCallbacks(mHandlerRunnable);
        mLastRxBytes = TrafficStats.getTotalRxBytes();
        mLastTxBytes = TrafficStats.getTotalTxBytes();
        mLastTime = SystemClock.elapsedRealtime();
        mHandler.postDelayed(mHandlerRunnable, UPDATE_INTERVAL);
    }

    private static long mobileBytes() {
        return TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes();
    }
}
