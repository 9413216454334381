/*
 * Robolectric tests of the Wi-Fi captive-portal session: the LoginNautaWifiHogar and
 * LogoutNautaWifiHogar tasks, and the receivers for notification login, logout and the end-of-time
 * alarms. They run against CaptivePortalServer, whose accounts carry a time balance in seconds and
 * an online flag. After a successful login the app keeps the logout URL under the "URLWifiELogout"
 * preference, and "0" means none is stored. The tests check that this value, the remaining-time
 * preference, toasts and started services change together. PORTAL and waitFor are static so the
 * other Nauta tests can share them.
 */
package cu.lestebang.utiletecsalite.lite.nautaInternet.nauta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.nautaInternet.nauta.bubleTimer.ChatHeadService;
import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;
import replacement.CaptivePortalServer;
import cu.lestebang.utiletecsalite.lite.testing.LocalServers;

/** Wi-Fi portal login (LoginNautaWifiHogar) and logout (notification action, end-of-time alarm). */
@RunWith(RobolectricTestRunner.class)
public class WifiPortalTest {
    /**
     * Shared with NautaFragmentTest by static import, so both classes use the same portal accounts
     * and routes.
     */
    static final CaptivePortalServer PORTAL = new CaptivePortalServer();

    private Application app;
    private SharedPreferences logoutUrl;

    @Before
    public void setUp() throws Exception {
        PORTAL.register();
        LocalServers.start();
        app = RuntimeEnvironment.getApplication();
        // Holds URLWifiELogout_DATA. The tests treat "0" as "no session to close".
        logoutUrl = app.getSharedPreferences("URLWifiELogout", Context.MODE_PRIVATE);
        ShadowSettings.setCanDrawOverlays(true);
    }

    /**
     * Polls up to 400 times with a 50 ms pause, about 20 s in all. The main looper is idled on
     * each pass, so work posted from background threads gets to run. A last idle and check fail
     * with "timed out" if the condition never held.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    private void login(String user, String password) throws InterruptedException {
        // The thread-pool executor runs doInBackground on a real thread while waitFor drains the
        // main looper. AsyncTask reports FINISHED only after onPostExecute, so its toasts already
        // exist when the wait ends.
        AsyncTask<Void, Void, Void> task = new LoginNautaWifiHogar(user, password, app).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
    }

    @Test
    public void loginStartsTheTimerAndLogoutActionClosesTheSession() throws Exception {
        PORTAL.addAccount("ana@nauta.com.cu", "clave123", 3600);
        // With a one-hour program, the bubble's message is 01:00:00, or 00:59:5x if a second has
        // passed.
        PreferenceManager.saveTiempoRestante(app, "1:0:0");

        login("ana@nauta.com.cu", "clave123");

        assertTrue(PORTAL.isOnline("ana@nauta.com.cu"));
        String url = logoutUrl.getString("URLWifiELogout_DATA", "0");
        // The stored URL carries the session's ATTRIBUTE_UUID and the user, and is what a later
        // logout requests.
        assertTrue(url, url.startsWith("https://secure.etecsa.net:8443/LogoutServlet?ATTRIBUTE_UUID="));
        assertTrue(url, url.contains("&username=ana@nauta.com.cu&remove=1"));
        Intent bubble = shadowOf(app).getNextStartedService();
        assertEquals(ChatHeadService.class.getName(), bubble.getComponent().getClassName());
        assertTrue(bubble.getStringExtra("extra_msg"), bubble.getStringExtra("extra_msg").matches("00:59:5\\d|01:00:00"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Usted está conectado\nTiempo disponible: "));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("\nUsuario: ana@nauta.com.cu"));

        new NautaBroadcastLogout().onReceive(app, new Intent(app, NautaBroadcastLogout.class));
        // The receiver logs out in the background. The reset of the stored URL to "0" marks that
        // it has finished.
        waitFor(() -> "0".equals(logoutUrl.getString("URLWifiELogout_DATA", "0")));

        assertFalse(PORTAL.isOnline("ana@nauta.com.cu"));
        assertEquals(app.getString(R.string.frm_nau_timer_go_closed), ShadowToast.getTextOfLatestToast());
        assertEquals("0:0:0", PreferenceManager.readTiempoRestante(app));
    }

    @Test
    public void portalRefusalsReachTheUser() throws Exception {
        // beto has 0 seconds, so even the right password is refused for lack of balance.
        PORTAL.addAccount("beto@nauta.co.cu", "clave123", 0);
        PORTAL.addAccount("caro@nauta.com.cu", "clave123", 600);

        login("beto@nauta.co.cu", "mala");
        assertEquals("El nombre de usuario o contraseña son incorrectos", ShadowToast.getTextOfLatestToast());
        login("beto@nauta.co.cu", "clave123");
        assertEquals("Su tarjeta no tiene saldo disponible. Si desea acceder al servicio adquiera una nueva", ShadowToast.getTextOfLatestToast());

        login("caro@nauta.com.cu", "clave123");
        // Clears earlier service starts, so the check below sees only what the repeated login did.
        shadowOf(app).clearStartedServices();
        login("caro@nauta.com.cu", "clave123");
        // A second login to an account that is already online gets the portal's message and starts
        // no bubble.
        assertEquals("El usuario ya está conectado", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(app).getNextStartedService());
        assertFalse(PORTAL.secondsLeft("beto@nauta.co.cu") > 0);
    }

    @Test
    public void endOfTimeAlarmsWarnThenLogOut() throws Exception {
        PORTAL.addAccount("dani@nauta.com.cu", "clave123", 600);
        login("dani@nauta.com.cu", "clave123");
        assertTrue(PORTAL.isOnline("dani@nauta.com.cu"));

        // The warning alarm only shows a toast. The second receiver is the one that logs out.
        new AlarmReceiverRemainTimeAlertEnd().onReceive(app, new Intent());
        assertEquals(app.getString(R.string.endProgramedTime), ShadowToast.getTextOfLatestToast());

        new AlarmReceiverRemainTime().onReceive(app, new Intent());
        waitFor(() -> !PORTAL.isOnline("dani@nauta.com.cu"));
        waitFor(() -> "0".equals(logoutUrl.getString("URLWifiELogout_DATA", "0")));
        // Logging out right away leaves almost all of the 600 seconds on the account.
        assertTrue(PORTAL.secondsLeft("dani@nauta.com.cu") > 590);
    }

    @Test
    public void notificationLoginUsesTheDefaultSavedAccountOnly() throws Exception {
        PORTAL.addAccount("otro@nauta.com.cu", "clave123", 900);
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        android.content.ContentValues row = new android.content.ContentValues();
        row.put("nombre", "gema@nauta.com.cu");
        row.put("usuariosesion", "gema@nauta.com.cu");
        row.put("contrasenasesion", cu.lestebang.utiletecsalite.lite.util.EncryptUtils.encode(app, "clave123"));
        new cu.lestebang.utiletecsalite.lite.cuentasPropias.database.BDCuentasPropias(app).insertarNauta(row);

        // The Wi-Fi preference holds otro's credentials, while the only saved own account is gema.
        PreferenceManager.saveWifiNautaUserPass(app, "otro@nauta.com.cu\nclave123");
        new NautaBroadcastLogin().onReceive(app, new Intent());
        // No task handle is available here, so the test sleeps to give any background login time
        // to run before checking.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        // otro stays offline and no toast appears, even though its credentials are in the Wi-Fi
        // preference.
        assertFalse(PORTAL.isOnline("otro@nauta.com.cu"));
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logoutWithoutStoredUrlKeepsStateAndSaysSo() throws Exception {
        // "0" as the stored URL means there is no session to close.
        logoutUrl.edit().putString("URLWifiELogout_DATA", "0").commit();
        AsyncTask<Void, Void, Void> task = new LogoutNautaWifiHogar(app).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        // The task reports the failure with a toast and leaves the preference in place.
        assertEquals("Error de desconexion", ShadowToast.getTextOfLatestToast());
        assertNotNull(logoutUrl.getString("URLWifiELogout_DATA", null));
    }
}
