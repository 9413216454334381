/*
 * Opens the statistics tab (index 2) of the registry screen through RegistroListsTest.open and
 * checks its cost texts for calls, SMS, transfer tax and the grand total. It also checks how these
 * follow a date range picked in Rey material date dialogs, and the monthly chart with its
 * calls/SMS toggle. Rows are seeded in fake providers relative to the current time.
 */
package cu.lestebang.utiletecsalite.lite.registroYgasto;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.provider.CallLog;
import android.view.View;
import android.widget.TextView;

import com.rey.material.app.Dialog;

import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.testing.ReyDialogs;
import cu.lestebang.utiletecsalite.lite.testing.TestProviders;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Calendar;

import static cu.lestebang.utiletecsalite.lite.registroYgasto.RegistroListsTest.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The statistics and chart tab of the registry screen, on test providers. */
@RunWith(RobolectricTestRunner.class)
public class GastosTest {

    private TestProviders.CallLogProvider calls;
    private TestProviders.SmsProvider sms;

    @Before
    public void setUp() {
        calls = TestProviders.callLog();
        sms = TestProviders.sms();
        TestProviders.contacts().addContact("Ana", "52123456");
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS);
    }

    /**
     * Returns the root view of the whole registry fragment, so ids from the statistics tab are
     * found inside it.
     */
    private View open(int tab) {
        return RegistroListsTest.open(tab).getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Each button opens a Rey date dialog in the activity's support fragment manager; the start
     * dialog is confirmed before the end button is clicked, so ReyDialogs.shown finds the end
     * dialog next.
     */
    private static void pickRange(View root, int startId, int endId, long start, long end) {
        android.support.v4.app.FragmentManager fm = ((android.support.v4.app.FragmentActivity) root.getContext()).getSupportFragmentManager();
        root.findViewById(startId).performClick();
        Dialog d = ReyDialogs.shown(fm);
        ReyDialogs.pickDate(d, start);
        ReyDialogs.ok(d);
        root.findViewById(endId).performClick();
        d = ReyDialogs.shown(fm);
        ReyDialogs.pickDate(d, end);
        ReyDialogs.ok(d);
    }

    @Test
    public void statisticsSumCallsSmsAndTransferTaxAndFollowTheDateRange() {
        calls.addCall("52123456", CallLog.Calls.OUTGOING_TYPE, at(3, 10, 0, 0), 90);   // 53 centavos
        calls.addCall("+15551234", CallLog.Calls.INCOMING_TYPE, at(1, 10, 0, 0), 60);  // 35 centavos
        // The missed call lasts 0 s and adds nothing; the last message is a received Cubacel text
        // reporting a 5.00 CUC transfer, which yields the 0.20 transfer tax checked below.
        calls.addCall("52000001", CallLog.Calls.MISSED_TYPE, at(1, 11, 0, 0), 0);
        sms.addSms("52123456", 2, at(1, 12, 0, 0), "hola");                          // 9
        sms.addSms("8888", 2, at(1, 12, 5, 0), "x");                                 // 16
        sms.addSms("Cubacel", 1, at(1, 12, 9, 0), "Usted ha transferido 5.00 CUC al numero 52123456. Saldo 1.00 CUC");

        View v = open(2);
        // Realizadas is the 53-centavo outgoing call, Recibidas the 35-centavo incoming call from
        // abroad, and their total is 0.88; Enviados is 9 plus 16 centavos.
        assertEquals("Realizadas:0.53 CUC", text(v, R.id.tvCallRealizadas));
        assertEquals("Recibidas:0.35 CUC", text(v, R.id.tvCallRecibidas));
        assertEquals("Total: 0.88 CUC", text(v, R.id.tvTotalCallPagadas));
        assertEquals("Enviados: 0.25 CUC", text(v, R.id.tvSMSEnviados));
        // The tax is formatted with %.2f in the default locale, so the expected text is formatted
        // the same way.
        assertEquals("Impuesto por transferencias: " + String.format("%.2f", 0.20) + " CUC", text(v, R.id.tvGastoT));
        // The expected total is built from the same double sum in Java rather than typed as 1.33,
        // so it matches whatever digits string concatenation prints for that sum.
        assertEquals("Gasto total: " + (0.88 + 0.25 + 0.2) + " CUC", text(v, R.id.tvFullCost));

        // only the last day: the outgoing call of 3 days ago drops out
        pickRange(v, R.id.btnSelectDateStart, R.id.btnSelectDateEnd, at(1, 0, 0, 0), at(1, 0, 0, 0));
        // With no outgoing call left in range, zero prints as 0.0.
        assertEquals("Realizadas:0.0 CUC", text(v, R.id.tvCallRealizadas));
        assertEquals("Recibidas:0.35 CUC", text(v, R.id.tvCallRecibidas));
        assertEquals("Enviados: 0.25 CUC", text(v, R.id.tvSMSEnviados));
    }

    @Test
    public void callToAnOrdinaryNumberContainingAServiceCodeIsBilled() {
        calls.addCall("52103456", CallLog.Calls.OUTGOING_TYPE, at(1, 10, 0, 0), 60);  // 35 centavos
        assertEquals("Realizadas:0.35 CUC", text(open(2), R.id.tvCallRealizadas));
    }

    @Test
    public void dateRangeRefreshesTheFullCost() {
        calls.addCall("52123456", CallLog.Calls.OUTGOING_TYPE, at(3, 10, 0, 0), 90);   // 53 centavos
        calls.addCall("52000002", CallLog.Calls.OUTGOING_TYPE, at(1, 10, 0, 0), 60);   // 35 centavos
        View v = open(2);
        // 0.53 plus 0.35 before the range is set; once only yesterday is kept, the call from 3
        // days ago drops out and the total follows.
        assertEquals("Gasto total: 0.88 CUC", text(v, R.id.tvFullCost));
        pickRange(v, R.id.btnSelectDateStart, R.id.btnSelectDateEnd, at(1, 0, 0, 0), at(1, 0, 0, 0));
        assertEquals("Gasto total: 0.35 CUC", text(v, R.id.tvFullCost));
    }

    @Test
    public void monthlyChartShowsOnlyTheLastYearAndTogglesCallsAndSms() {
        // Two years back on December 10 at 10:00 always lies outside the last twelve months,
        // whatever today's date is.
        Calendar oldDecember = Calendar.getInstance();
        oldDecember.add(Calendar.YEAR, -2);
        oldDecember.set(Calendar.MONTH, Calendar.DECEMBER);
        oldDecember.set(Calendar.DAY_OF_MONTH, 10);
        oldDecember.set(Calendar.HOUR_OF_DAY, 10);
        calls.addCall("52123456", CallLog.Calls.OUTGOING_TYPE, oldDecember.getTimeInMillis(), 90);

        View v = open(2);
        // Runs what the screen posted within 600 ms of fake time before the texts and the chart
        // are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // counted in the total, but December's point of the chart covers only the last year
        assertEquals("Realizadas:0.53 CUC", text(v, R.id.tvCallRealizadas));
        View chart = v.findViewById(R.id.chartMCostLogs);
        // text() finds the first view with id value inside the chart, which reads 0 for December.
        assertEquals("0", text(chart, R.id.value));
        assertEquals(v.getContext().getString(R.string.chartLabelEstadisticaMesCallSMS), text(v, R.id.statGraphSMSCall));

        // The update button switches the chart label between calls plus SMS and SMS only; it is
        // disabled right after a click and enabled again once 600 ms of fake time pass.
        View update = v.findViewById(R.id.update);
        assertTrue(update.isEnabled());
        update.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(v.getContext().getString(R.string.chartLabelEstadisticaMesSMS), text(v, R.id.statGraphSMSCall));
        assertFalse(update.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(update.isEnabled());
        update.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(v.getContext().getString(R.string.chartLabelEstadisticaMesCallSMS), text(v, R.id.statGraphSMSCall));
    }
}
