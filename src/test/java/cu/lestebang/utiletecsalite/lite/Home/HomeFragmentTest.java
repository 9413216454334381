/*
 * Drives the Home screen under Robolectric and checks which call each tap, contact pick, spinner
 * choice or dialog starts. Each test builds a HomeFragment through FragmentHost, grants only the
 * permissions it needs, clicks a view and idles the main looper. It then reads the next started
 * activity: dialled() skips permission requests, asserts that what remains is a direct ACTION_CALL
 * and returns its tel: URI. Contact picks are answered with the phone row that setUp adds, so the
 * formatted "+53 5555-1234" is expected to come out as the eight digits 55551234.
 */
package cu.lestebang.utiletecsalite.lite.Home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.rey.material.app.Dialog;

import org.jasypt.util.text.BasicTextEncryptor;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import cu.lestebang.utiletecsalite.lite.Home.database.BDTNumbers;
import cu.lestebang.utiletecsalite.lite.Home.database.TNumbers;
import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.testing.FragmentHost;
import cu.lestebang.utiletecsalite.lite.testing.ReyDialogs;
import cu.lestebang.utiletecsalite.lite.testing.TestProviders;
import cu.lestebang.utiletecsalite.lite.util.EncryptUtils;
import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;

/** Home: USSD queries, *99 and #31# calls, recharge, transfer, PIN change. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    /**
     * Application from Robolectric's runtime. Permission grants and app preference writes go
     * through it.
     */
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    /**
     * Row id of the phone entry added before each test. picked() turns it into the data a contact
     * picker returns.
     */
    private long ana;

    @Before
    public void setUp() {
        // Runs before every test, so each test starts with exactly one contact whose number
        // carries a country code, a space and a dash that Home must strip.
        ana = TestProviders.contacts().addContact("Ana", "+53 5555-1234");
    }

    private void grant(String... permissions) {
        // Grants on the shadow application take effect on Home's next check, so a fragment that
        // was refused once can call after this without being rebuilt.
        shadowOf(app).grantPermissions(permissions);
    }

    private HomeFragment home() {
        // Each call attaches a fresh fragment, which re-reads the saved settings when its view is
        // built.
        return FragmentHost.show(new HomeFragment());
    }

    /** The next activity started, past the permission requests Home makes on its way. */
    private static Intent started(Activity host) {
        // Started intents are consumed in order, so each call sees only starts made since the
        // previous read.
        Intent i = shadowOf(host).getNextStartedActivity();
        // Robolectric records permission requests as REQUEST_PERMISSIONS activity starts. They are
        // dropped until a real target or null remains.
        while (i != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction())) {
            i = shadowOf(host).getNextStartedActivity();
        }
        return i;
    }

    private static String dialled(HomeFragment home) {
        Intent i = started(home.getActivity());
        // Null means nothing was started, for example a missing permission or rejected input.
        if (i == null) return null;
        // Must be a direct call, not a dialer. The URI keeps its encoding, so "#" reads back as
        // "%23".
        assertEquals(Intent.ACTION_CALL, i.getAction());
        return i.getData().toString();
    }

    private static void click(HomeFragment home, int id) {
        home.getView().findViewById(id).performClick();
        // Runs the work the click posted, so the call intent or dialog exists before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent picked(long phoneRow) {
        // The row id is appended to the Phone content URI, the same shape a phone picker result
        // carries.
        return new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, String.valueOf(phoneRow)));
    }

    @Test
    public void balanceAndPackageQueriesDialTheirCodes() {
        HomeFragment home = home();
        click(home, R.id.btn222);
        // The first tap without CALL_PHONE must start no call. It must instead request that
        // permission first.
        assertNull("no call without CALL_PHONE", dialled(home));
        assertEquals("android.permission.CALL_PHONE", shadowOf(home.getActivity()).getLastRequestedPermission().requestedPermissions[0]);

        grant("android.permission.CALL_PHONE");
        click(home, R.id.btn222);
        // After the grant the same fragment calls without being rebuilt. Each balance button dials
        // its own code, with "#" encoded.
        assertEquals("tel:*222%23", dialled(home));
        click(home, R.id.cvSaldoBono);
        assertEquals("tel:*222*266%23", dialled(home));
        click(home, R.id.imBtnSaldoBolsaNauta);
        assertEquals("tel:*222*328%23", dialled(home));
        click(home, R.id.imBtnSaldoVoz);
        assertEquals("tel:*222*869%23", dialled(home));
        click(home, R.id.imBtnSaldoSMS);
        assertEquals("tel:*222*767%23", dialled(home));
        click(home, R.id.imBtnSaldoFriend);
        assertEquals("tel:*222*264%23", dialled(home));

        // "*111" balance type; "*222*111" shows both buttons
        PreferenceManager.saveTypeInquireSaldo(app, "*111");
        // With type "*111" saved, tv222Extra dials *111 on this same fragment, so the type is read
        // when the view is tapped.
        click(home, R.id.tv222Extra);
        assertEquals("tel:*111%23", dialled(home));
        PreferenceManager.saveTypeInquireSaldo(app, "*222*111");
        // Rebuilt because button visibility is decided when the view is built. With "*222*111",
        // btn111 shows, tv222Extra hides, and tv222 still dials *222.
        home = home();
        assertEquals(View.VISIBLE, home.getView().findViewById(R.id.btn111).getVisibility());
        assertEquals(View.GONE, home.getView().findViewById(R.id.tv222Extra).getVisibility());
        click(home, R.id.btn111);
        assertEquals("tel:*111%23", dialled(home));
        click(home, R.id.tv222);
        assertEquals("tel:*222%23", dialled(home));
    }

    @Test
    public void cachedResultsAndCardsFollowTheSettings() {
        // Cached query results are shown verbatim. The bono and national values are joined into
        // one line, for example "$5.00" and "300" give "$5.00 / cu: 300MB".
        PreferenceManager.saveUSSDMoneyMain(app, "$12.50");
        PreferenceManager.saveBono(app, "$5.00");
        PreferenceManager.saveBonoNacional(app, "300");
        PreferenceManager.saveUSSDMoneyVoz(app, "10:00");
        // A comma list of setting keys. Here cbHSSaldo keeps cvCS and cbHSTransferencia keeps
        // cvTrasferencia, while cards with no key listed are GONE.
        PreferenceManager.saveViewHome(app, "cbHSSaldo,cbHSBono,cbHSTransferencia");
        View v = home().getView();
        assertEquals("$12.50", ((TextView) v.findViewById(R.id.tvSaldoAfterAskExtra)).getText().toString());
        assertEquals("$5.00 / cu: 300MB", ((TextView) v.findViewById(R.id.tvBonoAfterAskExtra)).getText().toString());
        assertEquals("10:00", ((TextView) v.findViewById(R.id.tvBtnSaldoVoz)).getText().toString());
        assertEquals(View.VISIBLE, v.findViewById(R.id.cvCS).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.cvTrasferencia).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.cvTuPagas).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.cvRecarga).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.cvConsultaPlanes).getVisibility());
    }

    @Test
    public void collectAndAnonymousCallsDialThePickedContact() {
        grant("android.permission.CALL_PHONE", "android.permission.READ_CONTACTS");
        HomeFragment home = home();
        Activity host = home.getActivity();

        // cvTuPagas opens the contact picker first. The call is only made once a result arrives.
        click(home, R.id.cvTuPagas);
        Intent pick = started(host);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(host).receiveResult(pick, Activity.RESULT_OK, picked(ana));
        // With no prefix saved, "+53" and the separators are dropped and the default prefix *99
        // goes in front.
        assertEquals("tel:*9955551234", dialled(home));

        // A saved prefix replaces *99 as it stands: "+539953" followed by "55551234" gives
        // "+53995355551234".
        PreferenceManager.save99Prefix(app, "+539953");
        click(home, R.id.cvTuPagas);
        shadowOf(host).receiveResult(started(host), Activity.RESULT_OK, picked(ana));
        assertEquals("tel:+53995355551234", dialled(home));

        click(home, R.id.cvAnonimo);
        shadowOf(host).receiveResult(started(host), Activity.RESULT_OK, picked(ana));
        // cvAnonimo puts #31# in front, with each "#" encoded as %23.
        assertEquals("tel:%2331%2355551234", dialled(home));

        // a cancelled picker dials nothing
        click(home, R.id.cvAnonimo);
        // A cancelled pick with null data must dial nothing and must not fail.
        shadowOf(host).receiveResult(started(host), Activity.RESULT_CANCELED, null);
        assertNull(dialled(home));
    }

    @Test
    public void recentCollectCallsAreListedAndDialled() {
        grant("android.permission.CALL_PHONE", "android.permission.READ_CONTACTS", "android.permission.READ_CALL_LOG");
        TestProviders.CallLogProvider log = TestProviders.callLog();
        long now = System.currentTimeMillis();
        // Four log rows: two outgoing calls to 55551234, one incoming call and one newer outgoing
        // call to 56667777.
        log.addCall("*9955551234", CallLog.Calls.OUTGOING_TYPE, now - 3000, 30);
        log.addCall("*9955551234", CallLog.Calls.OUTGOING_TYPE, now - 2000, 30);
        log.addCall("*9952223333", CallLog.Calls.INCOMING_TYPE, now - 1000, 30);
        log.addCall("*9956667777", CallLog.Calls.OUTGOING_TYPE, now, 30);
        HomeFragment home = home();
        Spinner sp = home.getView().findViewById(R.id.spCall99);
        // Only outgoing *99 calls are listed. The incoming row is left out, the repeated number
        // appears once, and the newest call comes first after the prompt.
        assertEquals(3, sp.getAdapter().getCount());
        assertEquals("Seleccione", sp.getAdapter().getItem(0));
        assertEquals("56667777", sp.getAdapter().getItem(1));
        // A number that matches a contact is shown by the contact's name. Unmatched numbers are
        // shown as bare digits.
        assertEquals("Ana", sp.getAdapter().getItem(2));
        // Filling the spinner leaves the prompt at position 0 selected, and that selection must
        // not trigger a call.
        assertNull("the prompt dials nothing", dialled(home));
        sp.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing the name still dials the stored number with *99.
        assertEquals("tel:*9955551234", dialled(home));

        // Home's view is built again for the same fragment, as on coming back to it
        FragmentManager fm = home.getActivity().getSupportFragmentManager();
        // Detach and attach, each committed at once, destroy and rebuild the view of this same
        // instance.
        fm.beginTransaction().detach(home).commitNow();
        fm.beginTransaction().attach(home).commitNow();
        sp = home.getView().findViewById(R.id.spCall99);
        // Still three entries, so rebuilding the list on the same fragment must not append to the
        // earlier one.
        assertEquals(3, sp.getAdapter().getCount());
        sp.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("tel:*9956667777", dialled(home));
    }

    @Test
    public void rechargeNeedsSixteenDigits() {
        grant("android.permission.CALL_PHONE");
        HomeFragment home = home();
        EditText code = home.getView().findViewById(R.id.inputetNumRecharge);
        // Fifteen digits are refused with a toast and no call.
        code.setText("123456789012345");
        click(home, R.id.cvRecarga);
        assertNull(dialled(home));
        assertEquals(app.getString(R.string.err_msg_num_rech_dig), ShadowToast.getTextOfLatestToast());
        code.setText("1234567890123456");
        click(home, R.id.cvRecarga);
        // Sixteen digits dial *662* followed by the code and an encoded "#".
        assertEquals("tel:*662*1234567890123456%23", dialled(home));
        // A long click dials a separate code with no "#". It fires without an idle.
        home.getView().findViewById(R.id.cvRecarga).performLongClick();
        assertEquals("tel:*666", dialled(home));
    }

    @Test
    public void transferConfirmsSavesTheNumberAndDials() {
        grant("android.permission.CALL_PHONE", "android.permission.READ_CONTACTS");
        // The PIN is stored the way Home expects, encrypted with jasypt under the app's key from
        // EncryptUtils, so Home must decrypt it to prefill.
        BasicTextEncryptor enc = new BasicTextEncryptor();
        enc.setPassword(EncryptUtils.jasyptKey(app));
        PreferenceManager.saveTfPIN(app, enc.encrypt("4321"));
        HomeFragment home = home();
        View v = home.getView();
        assertEquals("PIN prefilled from the settings", "4321",
                ((EditText) v.findViewById(R.id.inputetPasswordTransfereccia)).getText().toString());

        AutoCompleteTextView dest = v.findViewById(R.id.inputetNumDestinTransferencia);
        // Seven digits: the tap must open no confirmation dialog.
        dest.setText("5555123");
        click(home, R.id.cvTrasferencia);
        assertNull("7 digits are refused", ReyDialogs.shown(home.getFragmentManager()));

        dest.setText("55551234");
        ((EditText) v.findViewById(R.id.inputetMontoTransferencia)).setText("20");
        click(home, R.id.cvTrasferencia);
        // Eight digits and an amount bring up the confirmation. Only its OK button places the
        // call.
        Dialog confirm = ReyDialogs.shown(home.getFragmentManager());
        ReyDialogs.ok(confirm);
        // The call has the form *234*1*number*PIN*amount#, using the prefilled PIN.
        assertEquals("tel:*234*1*55551234*4321*20%23", dialled(home));
        // Confirming also stores the number once, with the contact name found for it.
        ArrayList<TNumbers> saved = new BDTNumbers(app).obtenerRegistroTransferenciaNumeros();
        assertEquals(1, saved.size());
        assertEquals("55551234", saved.get(0).getNumero());
        assertEquals("Ana", saved.get(0).getContacto());

        // the next Home suggests it
        AutoCompleteTextView next = home().getView().findViewById(R.id.inputetNumDestinTransferencia);
        // A new Home offers the saved entry as "number name" in the destination suggestions.
        assertEquals("55551234 Ana", next.getAdapter().getItem(0));

        // Uses the first fragment, whose view is still at hand. A long click dials the plain *234#
        // code.
        home.getView().findViewById(R.id.cvTrasferencia).performLongClick();
        assertEquals("tel:*234%23", dialled(home));
    }

    @Test
    public void pinChangeDialsOldAndNewPin() {
        grant("android.permission.CALL_PHONE");
        HomeFragment home = home();
        click(home, R.id.imbtnChangePassword);
        // The PIN dialog is read back from the fragment manager through ReyDialogs after each tap,
        // since every tap opens a new one.
        Dialog d = ReyDialogs.shown(home.getFragmentManager());
        ((com.rey.material.widget.EditText) d.findViewById(R.id.etPinViejo)).setText("1111");
        ((com.rey.material.widget.EditText) d.findViewById(R.id.etNuevoPin)).setText("2222");
        ((com.rey.material.widget.EditText) d.findViewById(R.id.etNuevoPinRepeat)).setText("2223");
        ReyDialogs.ok(d);
        // A new PIN that differs from its repeat must dial nothing.
        assertNull("different new PINs dial nothing", dialled(home));
        click(home, R.id.imbtnChangePassword);
        d = ReyDialogs.shown(home.getFragmentManager());
        ((com.rey.material.widget.EditText) d.findViewById(R.id.etPinViejo)).setText("1111");
        ((com.rey.material.widget.EditText) d.findViewById(R.id.etNuevoPin)).setText("2222");
        ((com.rey.material.widget.EditText) d.findViewById(R.id.etNuevoPinRepeat)).setText("2222");
        ReyDialogs.ok(d);
        // Matching PINs dial *234*2*old*new#.
        assertEquals("tel:*234*2*1111*2222%23", dialled(home));
    }

    @Test
    public void numberDialogsDialTypedAndPickedNumbers() {
        grant("android.permission.CALL_PHONE", "android.permission.READ_CONTACTS");
        HomeFragment home = home();
        Activity host = home.getActivity();

        click(home, R.id.btn99Num);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.etCallNum)).setText("5 2 2 2-3333");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("tel:*9952223333", dialled(home));

        click(home, R.id.btn31Num);
        d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's contact button opens the picker. The picked number is written into the
        // dialog's field, not dialled directly.
        d.findViewById(R.id.btnCallNumContact).performClick();
        Intent pick = started(host);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(host).receiveResult(pick, Activity.RESULT_OK, picked(ana));
        assertEquals("55551234", ((EditText) d.findViewById(R.id.etCallNum)).getText().toString());
        // Only the positive button dials, here with the #31# prefix.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("tel:%2331%2355551234", dialled(home));

        click(home, R.id.btn99Num);
        d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming with an empty field must start no call.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("an empty number dials nothing", dialled(home));
    }
}
