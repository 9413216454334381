/*
 * Robolectric tests of UserPortalActivity against NautaPortalServer, which keeps accounts,
 * balances in cents, recharge codes and connection history. portalIntent() does the login-page and
 * captcha requests itself and builds the extras that the login screen would hand over. portal()
 * launches the activity and waits for the account info or an error in logPortal. send() confirms
 * an operation and returns the logPortal answer. pick() chooses an item in the latest list dialog.
 * Each operation test checks both the message on screen and the server's balances or passwords
 * afterwards.
 */
package cu.lestebang.utiletecsalite.lite.nautaInternet.nauta;

import static cu.lestebang.utiletecsalite.lite.nautaInternet.nauta.WifiPortalTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import cu.lestebang.utiletecsalite.lite.MainActivity;
import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.cuentasPropias.database.BDCuentasPropias;
import cu.lestebang.utiletecsalite.lite.cuentasPropias.database.CPNauta;
import cu.lestebang.utiletecsalite.lite.util.EncryptUtils;
import replacement.NautaPortalServer;
import cu.lestebang.utiletecsalite.lite.testing.LocalServers;

/** The user portal: captcha, login and account info, save to own accounts, operations, histories, logout. */
@RunWith(RobolectricTestRunner.class)
public class UserPortalTest {
    /**
     * This portal instance belongs to this class. lastCaptcha() gives the text of the last captcha
     * it served, which stands in for what a user would read.
     */
    static final NautaPortalServer PORTAL = new NautaPortalServer();
    private Application app;

    @Before
    public void setUp() throws Exception {
        PORTAL.register();
        LocalServers.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
        // Reports a connected Wi-Fi network as the active one, for code that reads the network
        // state before contacting the portal.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** What the login screen hands over after fetching a captcha: the user reads the image, here the server tells. */
    private Intent portalIntent(String user, String password) throws Exception {
        // The login page sets the session cookies and holds the csrf value as a hidden input.
        Connection.Response page = Jsoup.connect("https://www.portal.nauta.cu/user/login/es-es").execute();
        // The captcha is requested with the same cookies, so the server ties it to this session.
        // ignoreContentType is needed because Jsoup rejects image responses otherwise.
        Jsoup.connect("https://www.portal.nauta.cu/captcha/?1").cookies(page.cookies()).ignoreContentType(true).execute();
        // The cookies are copied into a HashMap because Intent extras must be Serializable.
        return new Intent(app, UserPortalActivity.class).putExtra("username", user).putExtra("password", password)
                .putExtra("captcha", PORTAL.lastCaptcha()).putExtra("csrf", page.parse().select("input[name=csrf]").val())
                .putExtra("mapCookiesNauta", new HashMap<>(page.cookies()));
    }

    private UserPortalActivity portal(Intent intent) throws Exception {
        UserPortalActivity a = Robolectric.buildActivity(UserPortalActivity.class, intent).setup().get();
        TextView info = a.findViewById(R.id.userInfoPortal), log = a.findViewById(R.id.logPortal);
        // A successful login fills userInfoPortal, while a refusal such as a wrong captcha fills
        // logPortal. Waiting for either covers both outcomes.
        waitFor(() -> info.getText().length() > 0 || log.getText().length() > 0);
        return a;
    }

    /** Confirms the operation and waits for its answer in logPortal. */
    private static String send(UserPortalActivity a) throws Exception {
        TextView log = a.findViewById(R.id.logPortal);
        a.findViewById(R.id.btnSendNautaData).performClick();
        // Every operation first asks for confirmation in a support AlertDialog. Its positive
        // button sends the request.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> log.getText().length() > 0);
        return log.getText().toString();
    }

    private static void pick(int item) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // performItemClick needs a row view, so one is taken from the adapter. Position and id are
        // both the item index.
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void set(UserPortalActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void captchaLoginShowsAccountSavesItAndLogsOut() throws Exception {
        // Balance 1250 cents shows as $12.50 CUC. The final flag controls the pay-month button:
        // false gives GONE here, and true gives VISIBLE in the recharge test.
        PORTAL.addAccount("gil@nauta.com.cu", "clave1234", 1250, "31/12/2030", false);
        MainActivity host = NautaFragmentTest.open().get();
        ((Spinner) host.findViewById(R.id.spOpNauta)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        File captcha = new File(Environment.getExternalStorageDirectory(), "ImageETECSACaptaNauta/captcha.png");
        ImageView image = host.findViewById(R.id.ivCaptchaNauta);
        waitFor(() -> image.getDrawable() != null);
        assertEquals(View.VISIBLE, host.findViewById(R.id.tietCaptcha).getVisibility());
        // A new captcha on request (the one the user then types).
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        image.setImageDrawable(null);
        host.findViewById(R.id.btnUpdateCaptcha).performClick();
        waitFor(() -> image.getDrawable() != null);
        assertTrue(captcha.length() > 0);

        ((EditText) host.findViewById(R.id.actvUser)).setText("gil@nauta.com.cu");
        ((EditText) host.findViewById(R.id.password)).setText("clave1234");
        ((EditText) host.findViewById(R.id.tietCaptcha)).setText(PORTAL.lastCaptcha());
        host.findViewById(R.id.btnLogin).performClick();
        // Login on the host does not contact the portal in place: it starts UserPortalActivity
        // with the collected extras, and the test launches that activity itself.
        Intent open = shadowOf(host).getNextStartedActivity();
        assertEquals(UserPortalActivity.class.getName(), open.getComponent().getClassName());

        UserPortalActivity a = portal(open);
        assertEquals("Usuario: gil@nauta.com.cu\nFecha de vencimiento: 31/12/2030\nTipo de cuenta: Navegación Nacional\n"
                + "Saldo disponible: $12.50 CUC\nCuenta de correo: gil@nauta.cu\n", ((TextView) a.findViewById(R.id.userInfoPortal)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.btnPayNautaMonth).getVisibility());
        // The captcha image file is deleted once the portal screen has opened.
        assertFalse(captcha.exists());

        android.content.ContentValues saved = new android.content.ContentValues();
        saved.put("nombre", "gil@nauta.com.cu");
        saved.put("usuariosesion", "gil@nauta.com.cu");
        saved.put("contrasenasesion", EncryptUtils.encode(app, "vieja"));
        saved.put("contrasenacorreo", EncryptUtils.encode(app, "correo99"));
        // A saved account with the same user, an old session password and a mail password, for the
        // sync below to update.
        new BDCuentasPropias(app).insertarNauta(saved);
        a.findViewById(R.id.btnSyncCuentasPropiasNauta).performClick();
        List<CPNauta> rows = new BDCuentasPropias(app).obtenerRegistroNauta();
        // The last row is taken as the synced account. The session password becomes the one used
        // to log in, while the mail password stays as it was.
        CPNauta row = rows.get(rows.size() - 1);
        assertEquals("gil@nauta.com.cu", row.getUsuariosesion());
        assertEquals("gil@nauta.cu", row.getUsuariocorreo());
        assertEquals("31/12/2030", row.getFechavencimiento());
        assertEquals("clave1234", EncryptUtils.decode(app, row.getContrasenasesion()));
        assertEquals("correo99", EncryptUtils.decode(app, row.getContrasenacorreo()));
        assertEquals(app.getString(R.string.save), ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.logoutPortal).performClick();
        // Logout finishes the activity. The toast asks for a new captcha, since the old one cannot
        // be reused.
        waitFor(a::isFinishing);
        assertEquals(app.getString(R.string.updateCaptcha), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongCaptchaShowsThePortalMessageAndCloses() throws Exception {
        PORTAL.addAccount("hugo@nauta.com.cu", "clave1234", 100, "31/12/2030", false);
        // Overriding the captcha makes the portal refuse the login. Its message is shown verbatim
        // and a dialog offers to close.
        UserPortalActivity a = portal(portalIntent("hugo@nauta.com.cu", "clave1234").putExtra("captcha", "xxxxx"));
        assertEquals("El código de verificación es incorrecto.", ((TextView) a.findViewById(R.id.logPortal)).getText().toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void rechargeTransferPasswordsAndNautaHogar() throws Exception {
        // ines starts with 500 cents and can pay Nauta Hogar. juan starts at 0. The recharge code
        // is worth 1000 cents.
        PORTAL.addAccount("ines@nauta.com.cu", "clave1234", 500, "31/12/2030", true);
        PORTAL.addAccount("juan@nauta.co.cu", "clave1234", 0, "31/12/2030", false);
        PORTAL.addRechargeCode("777788889999", 1000);
        UserPortalActivity a = portal(portalIntent("ines@nauta.com.cu", "clave1234"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnPayNautaMonth).getVisibility());

        a.findViewById(R.id.ibRechargeAccountNauta).performClick();
        set(a, R.id.etRechargeNautaCode, "12345");
        // A short code gets the app's own code_error string.
        assertEquals(app.getString(R.string.actv_portalnauta_code_error), send(a));
        set(a, R.id.etRechargeNautaCode, "777788889999");
        assertEquals(app.getString(R.string.actv_portalnauta_rechargeok), send(a));
        // 500 + 1000 = 1500 cents.
        assertEquals(1500, PORTAL.balance("ines@nauta.com.cu"));
        // Using the same code again is refused by the portal, and its message reaches logPortal
        // unchanged.
        assertEquals("El código de recarga es incorrecto. Compruebe el código de la tarjeta.", send(a));
        assertEquals("Saldo Actual: $15.00 CUC", ((TextView) a.findViewById(R.id.tvMoneyMe)).getText().toString());

        a.findViewById(R.id.btnTransferMoneyNauta).performClick();
        set(a, R.id.etAmountTrasnfer, "2.50");
        set(a, R.id.etDestinatarioNauta, "juan@nauta.co.cu");
        assertEquals(app.getString(R.string.actv_portalnauta_transferok), send(a));
        // Transferring "2.50" moves 250 cents: 1500 - 250 = 1250 for ines and 0 + 250 = 250 for
        // juan. tvMoneyMe follows the new balance.
        assertEquals(1250, PORTAL.balance("ines@nauta.com.cu"));
        assertEquals(250, PORTAL.balance("juan@nauta.co.cu"));
        assertEquals("Saldo Actual: $12.50 CUC", ((TextView) a.findViewById(R.id.tvMoneyMe)).getText().toString());
        set(a, R.id.etAmountTrasnfer, "99");
        // 99 is more than the $12.50 left, so the portal's refusal is shown with the current
        // balance.
        assertEquals("El saldo es insuficiente. Saldo: $12.50", send(a));

        a.findViewById(R.id.btnPayNautaMonth).performClick();
        set(a, R.id.etAmountNH, "10");
        assertEquals(app.getString(R.string.actv_portalnauta_nauta_hogar_ok), send(a));
        // Paying 10 toward Nauta Hogar leaves 1250 - 1000 = 250 cents.
        assertEquals(250, PORTAL.balance("ines@nauta.com.cu"));

        a.findViewById(R.id.btnChangeUserPassNauta).performClick();
        // Item 0 changes the session password, and item 1 below changes the mail password. Each
        // fills its own pair of fields.
        pick(0);
        set(a, R.id.etNewPasswUserNauta, "nueva5678");
        set(a, R.id.etNewPasswRepeatUserNauta, "nueva5678");
        assertEquals(app.getString(R.string.actv_portalnauta_passuserok), send(a));
        assertEquals("nueva5678", PORTAL.password("ines@nauta.com.cu"));

        a.findViewById(R.id.btnChangeUserPassNauta).performClick();
        pick(1);
        set(a, R.id.etNewPasswEmailNauta, "correo5678");
        set(a, R.id.etNewPasswRepeatEmail, "otra");
        // The mismatched repetition is sent and comes back as the portal's refusal text.
        assertEquals("La contraseña nueva no es válida. Debe tener al menos 8 caracteres y coincidir con la repetición.", send(a));
        set(a, R.id.etNewPasswRepeatEmail, "correo5678");
        assertTrue(send(a).startsWith("2131689523 Si detecta que no se cambió su contraseña"));
        assertEquals("correo5678", PORTAL.mailPassword("ines@nauta.com.cu"));
    }

    @Test
    public void historiesOfConnectionsRechargesAndTransfers() throws Exception {
        PORTAL.addAccount("karla@nauta.com.cu", "clave1234", 3000, "31/12/2030", false);
        PORTAL.addAccount("luis@nauta.com.cu", "clave1234", 0, "31/12/2030", false);
        // One connection of 5400 seconds, uploading 100 KB and downloading 2000 KB. That gives
        // 01:30:00 and a total of 2100 KB in the summary.
        PORTAL.addConnection("karla@nauta.com.cu", 5400, 100, 2000);
        UserPortalActivity a = portal(portalIntent("karla@nauta.com.cu", "clave1234"));

        a.findViewById(R.id.btnHistoryNauta).performClick();
        pick(0);
        // Robolectric only records startActivity, so the test waits for the intent and then builds
        // HistoryConnectionActivity from it.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent conn = shadowOf(a).getNextStartedActivity();
        assertEquals(HistoryConnectionActivity.class.getName(), conn.getComponent().getClassName());
        HistoryConnectionActivity h = Robolectric.buildActivity(HistoryConnectionActivity.class, conn).setup().get();
        assertEquals("Conexiones: 1\nTiempo total: 01:30:00\nImporte Total: $1.50\nSubida: 100 KB\nDescarga: 2000 KB\nTráfico total: 2100 KB",
                ((TextView) h.findViewById(R.id.tvDetail)).getText().toString());
        assertTrue(((TextView) h.findViewById(R.id.tvConn)).getText().toString().endsWith("01:30:00\n100 KB\n2000 KB\n$1.50\n\n"));
        assertTrue(((TextView) h.findViewById(R.id.tvMonthConn)).getText().toString().startsWith(app.getString(R.string.historyDetail) + " "));

        a.findViewById(R.id.btnHistoryNauta).performClick();
        // Item 1 is the recharge history. karla has none, so only a toast appears and no activity
        // is started.
        pick(1);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Sin datos para el mes actual", ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.btnTransferMoneyNauta).performClick();
        set(a, R.id.etAmountTrasnfer, "5");
        set(a, R.id.etDestinatarioNauta, "luis@nauta.com.cu");
        assertEquals(app.getString(R.string.actv_portalnauta_transferok), send(a));
        TextView info = a.findViewById(R.id.userInfoPortal);
        a.findViewById(R.id.ibReloadUser).performClick();
        // The 5-unit transfer leaves 3000 - 500 = 2500 cents, which shows as $25.00 after
        // reloading the account info.
        waitFor(() -> info.getText().toString().contains("Saldo disponible: $25.00 CUC"));
        a.findViewById(R.id.btnHistoryNauta).performClick();
        // Item 2 is the transfer history, which lists the one transfer with its amount and
        // recipient.
        pick(2);
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        HistoryTransferActivity t = Robolectric.buildActivity(HistoryTransferActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals("Transferencias: 1\nImporte Total: $5.00", ((TextView) t.findViewById(R.id.tvDetail2)).getText().toString());
        assertTrue(((TextView) t.findViewById(R.id.tvConn2)).getText().toString().endsWith("$5.00\nluis@nauta.com.cu\n\n"));
        assertNotNull(((TextView) t.findViewById(R.id.tvMonthConn2)).getText());
    }
}
