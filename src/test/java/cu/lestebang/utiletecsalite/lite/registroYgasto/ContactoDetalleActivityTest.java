/*
 * Opens ContactoDetalleActivity with the contactName, phoneNumber and typeDetail extras that a
 * registry row passes, over fake call log, SMS and contacts providers. It checks the header, the
 * per-number call and SMS histories with their costs, the dial intents of the action buttons and
 * the permission gates. Rows are dated relative to now with RegistroListsTest.at, so expected
 * dates are built with RegistroListsTest.shown rather than written out. Lookups that finish after
 * layout are awaited with FragmentHost.waitFor.
 */
package cu.lestebang.utiletecsalite.lite.registroYgasto;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.CallLog;
import android.support.v7.widget.Toolbar;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.testing.FragmentHost;
import cu.lestebang.utiletecsalite.lite.testing.TestProviders;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static cu.lestebang.utiletecsalite.lite.registroYgasto.RegistroListsTest.at;
import static cu.lestebang.utiletecsalite.lite.registroYgasto.RegistroListsTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The contact detail screen opened from a call or SMS row, on test providers. */
@RunWith(RobolectricTestRunner.class)
public class ContactoDetalleActivityTest {

    private TestProviders.CallLogProvider calls;
    private TestProviders.SmsProvider sms;
    private Application app;

    /**
     * Every test starts with one phone contact, Ana at 52123456, and with call log, contacts, SMS
     * and call permissions granted; single tests deny one again.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        calls = TestProviders.callLog();
        sms = TestProviders.sms();
        TestProviders.contacts().addContact("Ana", "52123456");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_SMS, Manifest.permission.CALL_PHONE);
    }

    /**
     * setup() runs create, start and resume; idling the main looper afterwards runs whatever the
     * activity posted while loading.
     */
    private ContactoDetalleActivity open(String name, String number, String type) {
        Intent i = new Intent(app, ContactoDetalleActivity.class)
                .putExtra("contactName", name).putExtra("phoneNumber", number).putExtra("typeDetail", type);
        ContactoDetalleActivity a = Robolectric.buildActivity(ContactoDetalleActivity.class, i).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static String text(ContactoDetalleActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsContactAndItsNameInThePersonalDirectory() throws Exception {
        // Builds a personal directory database in the app's files dir with fix and movil tables
        // and one movil row, and records its path under CONTACT_2_BD in the MyC2BD preferences,
        // where the activity finds it.
        File db = new File(app.getFilesDir(), "Contact2BD");
        SQLiteDatabase d = SQLiteDatabase.openOrCreateDatabase(db, null);
        d.execSQL("CREATE TABLE fix (number TEXT, name TEXT, address TEXT, province TEXT)");
        d.execSQL("CREATE TABLE movil (number TEXT, name TEXT, ident TEXT, address TEXT, province TEXT)");
        d.execSQL("INSERT INTO movil VALUES ('52123456', 'Ana Perez', '1', 'Calle 1', '7')");
        d.close();
        app.getSharedPreferences("MyC2BD", Context.MODE_PRIVATE).edit().putString("CONTACT_2_BD", db.getPath()).commit();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // a number with no phone contact comes with itself as the name
        ContactoDetalleActivity a = open("+5352123456", "+5352123456", "SMS");
        assertEquals("+5352123456", text(a, R.id.tvContactName));
        assertEquals("+5352123456", text(a, R.id.tvContactNumber));
        assertEquals(a.getString(R.string.contactInfo), ((Toolbar) a.findViewById(R.id.toolbarCD)).getTitle().toString());
        // The badge gets a drawable even for a number with no phone contact.
        assertNotNull(((QuickContactBadge) a.findViewById(R.id.qcbContactBadge)).getDrawable());
        // The directory name is filled in after layout, so the test polls until it is non-empty;
        // the hit on the row stored as 52123456 shows that the +53 form given to the activity
        // matches the bare 8-digit number.
        FragmentHost.waitFor(() -> text(a, R.id.tvNameInBD).length() > 0);
        assertEquals("Ana Perez", text(a, R.id.tvNameInBD));
    }

    @Test
    public void callAndSmsHistoryWithThisNumberAndTheirTotals() {
        // History covers both 52123456 and +5352123456 and leaves out 53000000, so three calls and
        // three messages are listed.
        long day = at(2, 10, 0, 0);
        calls.addCall("52123456", CallLog.Calls.OUTGOING_TYPE, day, 90);              // 53 by day
        calls.addCall("+5352123456", CallLog.Calls.OUTGOING_TYPE, at(1, 23, 30, 0), 60); // 10 by night
        calls.addCall("52123456", CallLog.Calls.INCOMING_TYPE, at(1, 9, 0, 0), 60);     // free
        calls.addCall("53000000", CallLog.Calls.OUTGOING_TYPE, at(1, 9, 0, 0), 60);     // another number
        sms.addSms("52123456", 2, day, "hola");
        sms.addSms("+5352123456", 2, at(1, 8, 0, 0), "otra");
        sms.addSms("52123456", 1, at(1, 9, 0, 0), "respuesta");
        sms.addSms("53000000", 2, at(1, 9, 0, 0), "no");

        ContactoDetalleActivity a = open("Ana", "52123456", "CALL");
        a.findViewById(R.id.ibDetallesCallLog).performClick();
        String[] lines = text(a, R.id.tvHistoryCall).split("\n");
        assertEquals(3, lines.length);
        // The call list ends with the call from two days ago: 90 s by day at 35 centavos a minute
        // is 52.5, shown as 53. The total of 0.63 is 53, plus 10 for the night minute, plus 0 for
        // the incoming call.
        assertEquals("Outgoing: " + shown(day, "") + " am (1m:30s $ 0.53)", lines[2]);
        assertEquals(a.getString(R.string.cdagtll) + "\n$ 0.63", text(a, R.id.tvTotalCallContact));

        a.findViewById(R.id.ibDetallesSMSLog).performClick();
        lines = text(a, R.id.tvHistoryCall).split("\n");
        assertEquals(3, lines.length);
        // Here the message from two days ago comes first, the reverse of the call list; two sent
        // messages at 9 centavos each give 0.18, and the received one costs nothing.
        assertEquals("SENT: " + shown(day, "") + " am ($ 0.09)", lines[0]);
        assertEquals(a.getString(R.string.cdagtm) + "\n$ 0.18", text(a, R.id.tvTotalSMSContact));
    }

    @Test
    public void callToAnOrdinaryNumberContainingAServiceCodeIsBilled() {
        long day = at(1, 10, 0, 0);
        calls.addCall("52103456", CallLog.Calls.OUTGOING_TYPE, day, 60);
        ContactoDetalleActivity a = open("52103456", "52103456", "CALL");
        a.findViewById(R.id.ibDetallesCallLog).performClick();
        // The history holds a single line, so trim drops the whitespace around it; one daytime
        // minute at 35 centavos gives 0.35 both on the line and in the total.
        assertEquals("Outgoing: " + shown(day, "") + " am (1m:0s $ 0.35)", text(a, R.id.tvHistoryCall).trim());
        assertEquals(a.getString(R.string.cdagtll) + "\n$ 0.35", text(a, R.id.tvTotalCallContact));
    }

    @Test
    public void numberWrappedIn99WithFewerThan12DigitsShowsItsHistory() {
        long day = at(1, 10, 0, 0);
        calls.addCall("99123499", CallLog.Calls.INCOMING_TYPE, day, 60);
        sms.addSms("99123499", 1, day, "hola");
        ContactoDetalleActivity a = open("Ana", "99123499", "CALL");
        a.findViewById(R.id.ibDetallesCallLog).performClick();
        // Only the count is checked: one line each for the call and for the message of 99123499.
        assertEquals(1, text(a, R.id.tvHistoryCall).trim().split("\n").length);
        a.findViewById(R.id.ibDetallesSMSLog).performClick();
        assertEquals(1, text(a, R.id.tvHistoryCall).trim().split("\n").length);
    }

    @Test
    public void actionButtonsCallCollectHiddenSmsAndTransferBalance() {
        // The number arrives as +5352123456; the plain call keeps that form, while the dial codes
        // below carry the bare 52123456. fabActionDetail is clicked first, before fabAD1 to
        // fabAD5.
        ContactoDetalleActivity a = open("Ana", "+5352123456", "CALL");
        a.findViewById(R.id.fabActionDetail).performClick();

        a.findViewById(R.id.fabAD1).performClick();
        assertEquals("tel:+5352123456", shadowOf(a).getNextStartedActivity().getData().toString());
        a.findViewById(R.id.fabAD2).performClick();
        Intent collect = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, collect.getAction());
        assertEquals("tel:*9952123456", collect.getData().toString());
        a.findViewById(R.id.fabAD3).performClick();
        // %23 is the percent-encoding of '#' that the tel Uri applies to the dialled string.
        assertEquals("tel:%2331%2352123456", shadowOf(a).getNextStartedActivity().getData().toString());
        a.findViewById(R.id.fabAD4).performClick();
        Intent smsIntent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, smsIntent.getAction());
        assertEquals("sms", smsIntent.getData().getScheme());

        a.findViewById(R.id.fabAD5).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The transfer dialog takes amount 5 and password 1234 in Rey material EditText fields;
        // after OK, the dial string carries number, password and amount in that order between *
        // separators and ends with an encoded '#'.
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((com.rey.material.widget.EditText) d.findViewById(R.id.etMontoSM)).setText("5");
        ((com.rey.material.widget.EditText) d.findViewById(R.id.etPasswordSm)).setText("1234");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("tel:*234*1*52123456*1234*5%23", shadowOf(a).getNextStartedActivity().getData().toString());
        // The started-activity queue is now empty, so no button started a second activity.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void badgeOffersToAddAnUnknownNumberAsContact() {
        // 53000000 is not among the phone contacts, so the badge offers to show or create a
        // contact for it; the start can come after the click returns, so the test polls the
        // application's started-activity queue.
        ContactoDetalleActivity a = open("53000000", "53000000", "CALL");
        a.findViewById(R.id.qcbContactBadge).performClick();
        FragmentHost.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent add = shadowOf(app).getNextStartedActivity();
        assertEquals(android.provider.ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, add.getAction());
        assertEquals("tel:53000000", add.getData().toString());
    }

    @Test
    public void withoutCallPermissionNoCallIsMadeAndTheTransferAsksForIt() {
        // Only CALL_PHONE is denied: the plain call and the fabAD3 code start nothing, and the
        // transfer asks for the permission instead of showing its dialog.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        ContactoDetalleActivity a = open("Ana", "52123456", "CALL");
        a.findViewById(R.id.fabActionDetail).performClick();
        a.findViewById(R.id.fabAD1).performClick();
        a.findViewById(R.id.fabAD3).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        a.findViewById(R.id.fabAD5).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    }
}
