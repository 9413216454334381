/*
 * Follows coverage logging from start to finish. The GSM monitor service writes each signal
 * reading into the daily table and posts or clears an out-of-coverage notification as the service
 * state changes. The daily alarm receiver then folds the day's rows into one month row. Readings
 * and service states are pushed through the shadow telephony manager, and results are read back
 * from BDSignal, the month table through raw SQL. The second test fires the receiver with no
 * readings stored.
 */
package cu.lestebang.utiletecsalite.lite.gsm.coberturaGSM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTelephonyManager;

import cu.lestebang.utiletecsalite.lite.gsm.GsmScreenTest;
import cu.lestebang.utiletecsalite.lite.gsm.coberturaGSM.database.BDSignal;
import cu.lestebang.utiletecsalite.lite.util.GSMMonitor;

@RunWith(RobolectricTestRunner.class)
public class CoverageRecordsTest {

    /**
     * Builds a ServiceState carrying only the given state code, which is what the monitor is fed
     * on each change.
     */
    private static ServiceState state(int s) {
        ServiceState serviceState = new ServiceState();
        serviceState.setState(s);
        return serviceState;
    }

    @Test
    public void monitorRecordsReadingsAlertsOutOfCoverageAndTheDailyAlarmFoldsTheDayIntoAMonthRow() {
        Application app = RuntimeEnvironment.getApplication();
        GsmScreenTest.onMobileNetwork(app, 4321);
        ShadowTelephonyManager tm = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        tm.setServiceState(state(ServiceState.STATE_IN_SERVICE));

        // The out-of-coverage switch of the notification settings.
        new GSMMonitor().startForegroundService(app);
        // The service is built from the intent that startForegroundService sent, so it starts with
        // the same extras the app would give it.
        Intent started = shadowOf(app).getNextStartedService();
        ServiceController<GSMMonitor> monitor = Robolectric.buildService(GSMMonitor.class, started).create().startCommand(0, 1);

        tm.setSignalStrength(GsmScreenTest.gsmSignal(-93)); // ASU 10
        tm.setSignalStrength(GsmScreenTest.gsmSignal(-75)); // ASU 19
        tm.setSignalStrength(GsmScreenTest.gsmSignal(-101)); // ASU 6
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Readings taken in service post no coverage notification.
        assertNull(shadowOf(nm).getNotification(1993));

        tm.setServiceState(state(ServiceState.STATE_OUT_OF_SERVICE));
        assertEquals("Sin cobertura de la red móvil",
                shadowOf(shadowOf(nm).getNotification(1993)).getContentText().toString());
        tm.setServiceState(state(ServiceState.STATE_IN_SERVICE));
        // Returning to service removes the notification again.
        assertNull(shadowOf(nm).getNotification(1993));
        monitor.destroy();
        // Destroying the service stops recording, so this fourth reading (ASU 31) must not appear
        // among the three rows.
        tm.setSignalStrength(GsmScreenTest.gsmSignal(-51)); // after the stop: not recorded

        assertEquals(3, new BDSignal(app).obtenerRegistroDiario().size());
        // Each daily row carries the cell id and network class set by onMobileNetwork.
        assertEquals(4321, new BDSignal(app).obtenerRegistroDiario().get(0).getIdantena());
        assertEquals("2G", new BDSignal(app).obtenerRegistroDiario().get(0).getTipored());

        // The daily alarm the general settings arm.
        app.sendBroadcast(new Intent(app, AlarmReceiverOld.class));
        // The broadcast is delivered on the main looper, so idling runs the receiver before the
        // tables are checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // The day's rows are gone once they are folded into the month.
        assertTrue(new BDSignal(app).obtenerRegistroDiario().isEmpty());
        SQLiteDatabase db = new BDSignal(app).getReadableDatabase();
        Cursor c = db.rawQuery("SELECT average, asumaximo, asuminimo, redasumax, antenaidasumin FROM signalmonth", null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        // The day's ASU values were 10, 19 and 6, summing to 35; 35 / 3 is 11.67, expected as 11.
        // The maximum is 19 and the minimum 6, with the network class stored for the maximum and
        // the cell id for the minimum.
        assertEquals(11, c.getInt(0));
        assertEquals(19, c.getInt(1));
        assertEquals(6, c.getInt(2));
        assertEquals("2G", c.getString(3));
        assertEquals(4321, c.getInt(4));
        c.close();
        db.close();
    }

    @Test
    public void alarmWithoutReadingsWritesNoMonthRow() {
        Application app = RuntimeEnvironment.getApplication();
        // The receiver is called directly on an empty daily table, and the month table must stay
        // empty.
        new AlarmReceiverOld().onReceive(app, new Intent(app, AlarmReceiverOld.class));
        SQLiteDatabase db = new BDSignal(app).getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM signalmonth", null);
        assertEquals(0, c.getCount());
        c.close();
        db.close();
    }
}
