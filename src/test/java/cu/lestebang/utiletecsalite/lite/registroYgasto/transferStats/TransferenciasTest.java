/*
 * Drives the transfer tab of the registry lists under Robolectric. Each test seeds the test SMS
 * provider with carrier messages and checks the parsed rows, the received, sent and tax totals,
 * the share action, the filter dialog and the date range pickers. Every test opens the tab through
 * RegistroListsTest.open(3) after setUp has granted contact and SMS permissions and stored one
 * contact. Loading is asynchronous, so checks wait on FragmentHost.waitFor until the totals or the
 * list visibility settle. The helpers pickRange and filter replay the dialog clicks a user would
 * make.
 */
package cu.lestebang.utiletecsalite.lite.registroYgasto.transferStats;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.rey.material.app.Dialog;

import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.registroYgasto.RegistroListsTest;
import cu.lestebang.utiletecsalite.lite.testing.FragmentHost;
import cu.lestebang.utiletecsalite.lite.testing.ReyDialogs;
import cu.lestebang.utiletecsalite.lite.testing.TestProviders;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static cu.lestebang.utiletecsalite.lite.registroYgasto.RegistroListsTest.at;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The transfer tab of the registry screen (balance transfers read from the carrier's SMS). */
@RunWith(RobolectricTestRunner.class)
public class TransferenciasTest {

    private TestProviders.SmsProvider sms;

    @Before
    public void setUp() {
        sms = TestProviders.sms();
        TestProviders.contacts().addContact("Ana", "52123456");
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the start button, picks start in the date dialog shown and confirms, then does the
     * same for the end button; the dialog is fetched again because each click shows its own.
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
    public void transferTabListsTotalsFiltersRangesAndSharesTheReceivedTotal() {
        sms.addSms("Cubacel", 1, at(5, 9, 0, 0), "Usted ha recibido 3.50 CUC del numero 52123456. Saldo principal 10.00 CUC");
        sms.addSms("Cubacel", 1, at(1, 9, 0, 0), "Usted ha transferido 5.00 CUC al numero 53000000. Saldo principal 5.00 CUC");
        // A balance notice is not a transfer and is expected to be left out of the list.
        sms.addSms("Cubacel", 1, at(1, 9, 30, 0), "Su saldo es 2.00 CUC");
        // Transfer wording from a sender other than the carrier is also left out, which the row
        // count of 2 below confirms.
        sms.addSms("52123456", 1, at(1, 9, 40, 0), "Usted ha recibido 9.00 CUC del numero 1");

        View v = RegistroListsTest.open(3).getView();
        RecyclerView rv = v.findViewById(R.id.rvLogsTransfer);
        // The totals are filled in after an asynchronous load; waiting for the prefix avoids
        // reading them before that finishes.
        FragmentHost.waitFor(() -> text(v, R.id.tvTotalReceived).startsWith("Recibido"));
        assertEquals("Recibido: $3,50", text(v, R.id.tvTotalReceived));
        assertEquals("Enviado: $5,00", text(v, R.id.tvTotalSended));
        // The 0,20 tax is expected from the single 5.00 sent; the totals use a comma as decimal
        // separator.
        assertEquals("Impuesto: $0,20", text(v, R.id.tvTotalTaxSend));
        assertEquals(2, rv.getAdapter().getItemCount());
        // newest first
        View sent = rv.getLayoutManager().findViewByPosition(0);
        assertEquals("Saldo transferido: ", text(sent, R.id.tvDST));
        assertEquals("5.00 CUC", text(sent, R.id.tvSaldoTranf));
        // 53000000 has no contact, so its row falls back to the unknown wording, while 52123456
        // resolves through the contact stored in setUp.
        assertEquals("53000000 de desconocido", text(sent, R.id.tvNumTranf));
        View received = rv.getLayoutManager().findViewByPosition(1);
        assertEquals("Saldo recibido: ", text(received, R.id.tvDST));
        assertEquals("52123456 de Ana", text(received, R.id.tvNumTranf));

        v.findViewById(R.id.tvTotalReceived).performClick();
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text carries the raw received total, 3.5, not the formatted $3,50.
        assertEquals("3.5", share.getStringExtra(Intent.EXTRA_TEXT));

        android.support.v4.app.FragmentActivity act = (android.support.v4.app.FragmentActivity) v.getContext();
        // Menu item 601 opens a choice dialog; choosing the tsts label keeps only received
        // transfers, so the sent total drops to zero while the received one stays.
        shadowOf(act).clickMenuItem(601);
        Dialog d = ReyDialogs.shown(act.getSupportFragmentManager());
        ReyDialogs.choose(d, act.getString(R.string.tsts));
        ReyDialogs.ok(d);
        // Waiting on list visibility as well makes sure the reload has finished, not only the
        // totals text.
        FragmentHost.waitFor(() -> text(v, R.id.tvTotalSended).equals("Enviado: $0,00") && rv.getVisibility() == View.VISIBLE);
        assertEquals("Recibido: $3,50", text(v, R.id.tvTotalReceived));
        assertEquals(1, rv.getAdapter().getItemCount());

        // the received transfer of 5 days ago is out of the last two days
        pickRange(v, R.id.btnSelectDateStartTransfer, R.id.btnSelectDateEndTransfer, at(2, 0, 0, 0), at(0, 0, 0, 0));
        // A range from two days ago to today holds no received transfer under the active filter,
        // so both the total and the row count fall to zero.
        FragmentHost.waitFor(() -> text(v, R.id.tvTotalReceived).equals("Recibido: $0,00") && rv.getVisibility() == View.VISIBLE);
        assertEquals(0, rv.getAdapter().getItemCount());
    }
    /**
     * Applies a filter by its label through the choice dialog of menu item 601, the same steps the
     * first test performs inline.
     */
    private static void filter(View v, int label) {
        android.support.v4.app.FragmentActivity act = (android.support.v4.app.FragmentActivity) v.getContext();
        shadowOf(act).clickMenuItem(601);
        Dialog d = ReyDialogs.shown(act.getSupportFragmentManager());
        ReyDialogs.choose(d, act.getString(label));
        ReyDialogs.ok(d);
    }

    @Test
    public void smsPermissionGrantedAfterTheTabOpenedThenAFilterListsTheTransfers() {
        sms.addSms("Cubacel", 1, at(1, 9, 0, 0), "Usted ha transferido 5.00 CUC al numero 53000000. Saldo principal 5.00 CUC");
        Application app = RuntimeEnvironment.getApplication();
        // Denying first makes the tab open without SMS access; the grant that follows is picked up
        // by the filter reload below.
        shadowOf(app).denyPermissions(Manifest.permission.READ_SMS);
        View v = RegistroListsTest.open(3).getView();
        RecyclerView rv = v.findViewById(R.id.rvLogsTransfer);
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);

        filter(v, R.string.tcft);
        FragmentHost.waitFor(() -> text(v, R.id.tvTotalSended).equals("Enviado: $5,00") && rv.getVisibility() == View.VISIBLE);
        assertEquals(1, rv.getAdapter().getItemCount());
    }

    @Test
    public void pagesFromTheNewestTransferWhateverItsIdAndLoadsOlderOnesAtTheTop() {
        // a long-used phone: message ids past 99999
        for (int i = 0; i < 12; i++)
            sms.add(android.net.Uri.parse("content://sms"), "_id", 100000 + i, "address", "Cubacel", "type", 1,
                    "date", at(1, 9, i, 0), "body", "Usted ha recibido 1.00 CUC del numero 5300000" + (i % 10) + ". Saldo principal 9.00 CUC");
        View v = RegistroListsTest.open(3).getView();
        RecyclerView rv = v.findViewById(R.id.rvLogsTransfer);
        // Only the newest 10 of the 12 are loaded at first.
        assertEquals(10, rv.getAdapter().getItemCount());

        // the list grows upwards: older transfers come when the top is reached
        rv.scrollBy(0, -5000);
        // Idling the main looper runs the older-page load that reaching the top has posted.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(12, rv.getAdapter().getItemCount());
    }

    @Test
    public void aReversedDateRangeIsNotKeptForLaterFilters() {
        sms.addSms("Cubacel", 1, at(1, 9, 0, 0), "Usted ha transferido 5.00 CUC al numero 53000000. Saldo principal 5.00 CUC");
        View v = RegistroListsTest.open(3).getView();
        RecyclerView rv = v.findViewById(R.id.rvLogsTransfer);
        // The start is today and the end two days ago, a reversed range.
        pickRange(v, R.id.btnSelectDateStartTransfer, R.id.btnSelectDateEndTransfer, at(0, 0, 0, 0), at(2, 0, 0, 0));

        // The later filter still lists the transfer from a day ago, so the reversed range was not
        // applied to it.
        filter(v, R.string.tcft);
        FragmentHost.waitFor(() -> text(v, R.id.tvTotalSended).equals("Enviado: $5,00") && rv.getVisibility() == View.VISIBLE);
        assertEquals(1, rv.getAdapter().getItemCount());
    }
}
