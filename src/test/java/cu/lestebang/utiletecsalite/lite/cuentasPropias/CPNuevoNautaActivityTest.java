/*
 * Robolectric tests for the Nauta account editor. Accounts are saved through BDCuentasPropias with
 * both passwords passed through EncryptUtils.encode, so the tests check that the stored values
 * differ from the typed text and decode back to it. The "principal" checkbox keeps the default
 * Wi-Fi session preference in step, storing the user and plain password joined by a newline. It
 * writes or clears that preference as soon as the box changes, and rewrites it when the default
 * account is saved with a new password. Edit mode is chosen by the "idNauta" extra.
 */
package cu.lestebang.utiletecsalite.lite.cuentasPropias;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.cuentasPropias.database.BDCuentasPropias;
import cu.lestebang.utiletecsalite.lite.cuentasPropias.database.CPNauta;
import cu.lestebang.utiletecsalite.lite.util.EncryptUtils;
import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;

/** Adding and editing a Nauta account: encoded passwords, the default Wi-Fi session box. */
@RunWith(RobolectricTestRunner.class)
public class CPNuevoNautaActivityTest {

    private Application app;
    private BDCuentasPropias db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Opened on the test's fresh application, so each test starts with no accounts.
        db = new BDCuentasPropias(app);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void newAccountIsStoredEncodedAndCanBeTheDefaultSession() {
        // With no "idNauta" extra the activity creates a new account.
        CPNuevoNautaActivity a = Robolectric.buildActivity(CPNuevoNautaActivity.class).setup().get();
        type(a, R.id.etNameNN, "Casa");
        type(a, R.id.etSesionUserNN, "pepe@nauta.com.cu");
        type(a, R.id.etSesionPasswordNN, "wifi123");
        type(a, R.id.etEmailUserNN, "pepe@nauta.cu");
        type(a, R.id.etEmailPassNN, "mail456");
        ((CheckBox) a.findViewById(R.id.cbPrincipalNauta)).setChecked(true);
        // Checking the box alone shows the default-session toast, before Accept is pressed.
        assertEquals(app.getString(R.string.defaultSes), ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.btnAceptarNN).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The only row, because the table was empty before this account was saved.
        CPNauta saved = db.obtenerRegistroNauta().get(0);
        assertEquals("Casa", saved.getNombre());
        // The stored session password is not the typed text, and it decodes back to it with the
        // same application context.
        assertNotEquals("wifi123", saved.getContrasenasesion());
        assertEquals("wifi123", EncryptUtils.decode(app, saved.getContrasenasesion()));
        assertEquals("mail456", EncryptUtils.decode(app, saved.getContrasenacorreo()));
        // The default session stores the user and the plain password on two lines.
        assertEquals("pepe@nauta.com.cu\nwifi123", PreferenceManager.readWifiNautaUserPass(app));
    }

    @Test
    public void editingShowsTheDecodedAccountAndUncheckingDropsTheDefault() {
        ContentValues row = new ContentValues();
        row.put("nombre", "Trabajo");
        row.put("usuariosesion", "ana@nauta.com.cu");
        // Passwords are stored encoded, the same way the activity saves them.
        row.put("contrasenasesion", EncryptUtils.encode(app, "s3cr3t"));
        row.put("usuariocorreo", "ana@nauta.cu");
        row.put("contrasenacorreo", EncryptUtils.encode(app, "m41l"));
        row.put("fechavencimiento", "01/02/2030");
        db.insertarNauta(row);
        // The preference matches this account, so the editor opens with the principal box checked.
        PreferenceManager.saveWifiNautaUserPass(app, "ana@nauta.com.cu\ns3cr3t");

        // The test expects the first row inserted into the empty table to have id 1.
        Intent edit = new Intent(app, CPNuevoNautaActivity.class).putExtra("idNauta", 1);
        CPNuevoNautaActivity a = Robolectric.buildActivity(CPNuevoNautaActivity.class, edit).setup().get();
        assertEquals("s3cr3t", ((EditText) a.findViewById(R.id.etSesionPasswordNN)).getText().toString());
        assertEquals("01/02/2030", ((EditText) a.findViewById(R.id.etExpireAccountDateNN)).getText().toString());
        CheckBox principal = a.findViewById(R.id.cbPrincipalNauta);
        assertTrue(principal.isChecked());

        // Unchecking clears the preference to "" at once, before saving.
        principal.setChecked(false);
        assertEquals("", PreferenceManager.readWifiNautaUserPass(app));
        assertEquals(app.getString(R.string.defaultSesDel), ShadowToast.getTextOfLatestToast());
        type(a, R.id.etNameNN, "Oficina");
        a.findViewById(R.id.btnAceptarNN).performClick();

        // Saving in edit mode updates the existing row instead of adding a second one.
        assertEquals(1, db.obtenerRegistroNauta().size());
        assertEquals("Oficina", db.obtenerNauta(1).getNombre());
        // The mail password, not retyped, still decodes to its original value.
        assertEquals("m41l", EncryptUtils.decode(app, db.obtenerNauta(1).getContrasenacorreo()));
    }

    @Test
    public void editingTheDefaultAccountRefreshesTheDefaultSession() {
        ContentValues row = new ContentValues();
        row.put("usuariosesion", "ana@nauta.com.cu");
        row.put("contrasenasesion", EncryptUtils.encode(app, "s3cr3t"));
        db.insertarNauta(row);
        PreferenceManager.saveWifiNautaUserPass(app, "ana@nauta.com.cu\ns3cr3t");

        Intent edit = new Intent(app, CPNuevoNautaActivity.class).putExtra("idNauta", 1);
        CPNuevoNautaActivity a = Robolectric.buildActivity(CPNuevoNautaActivity.class, edit).setup().get();
        type(a, R.id.etSesionPasswordNN, "nueva");
        a.findViewById(R.id.btnAceptarNN).performClick();
        // Because this account was the default, saving the new password rewrites the preference
        // with the same user and the new password.
        assertEquals("ana@nauta.com.cu\nnueva", PreferenceManager.readWifiNautaUserPass(app));
    }
}
