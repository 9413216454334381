/*
 * Robolectric tests that open MainActivity with the "datawifi" extra and drive the Nauta screen by
 * clicking views, against the local captive portal PORTAL shared from WifiPortalTest. Before each
 * test, setUp registers PORTAL, starts LocalServers and grants permissions. Each test then clicks
 * a view, waits with WifiPortalTest.waitFor until the background work has posted its result, and
 * checks the screen text, toasts, started and stopped services, scheduled alarms, preferences and
 * database rows. open() is static because UserPortalTest also uses it to reach the user-portal
 * login on the same screen.
 */
package cu.lestebang.utiletecsalite.lite.nautaInternet.nauta;

import static cu.lestebang.utiletecsalite.lite.nautaInternet.nauta.WifiPortalTest.PORTAL;
import static cu.lestebang.utiletecsalite.lite.nautaInternet.nauta.WifiPortalTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import cu.lestebang.utiletecsalite.lite.MainActivity;
import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.cuentasPropias.database.BDCuentasPropias;
import cu.lestebang.utiletecsalite.lite.cuentasPropias.database.CPNauta;
import cu.lestebang.utiletecsalite.lite.nautaInternet.nautaInternetFragment;
import cu.lestebang.utiletecsalite.lite.nautaInternet.nauta.bubleTimer.ChatHeadService;
import cu.lestebang.utiletecsalite.lite.util.EncryptUtils;
import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;
import cu.lestebang.utiletecsalite.lite.testing.LocalServers;
import replacement.CaptivePortalServer;
import replacement.Servers;

/** The Nauta screen: its tabs, the Wi-Fi login and logout, saved sessions, timer, donation and SMS. */
@RunWith(RobolectricTestRunner.class)
public class NautaFragmentTest {
    /**
     * Set in setUp. It is the same application the activities run in, so preferences and the
     * database seen here are the ones the screens wrote.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Called again in the first test after Servers.route has overridden the portal host, which
        // puts the portal's normal answers back.
        PORTAL.register();
        LocalServers.start();
        app = RuntimeEnvironment.getApplication();
        // CALL_PHONE is needed for the ACTION_CALL intent in the donation test. The other
        // permissions let the screen read phone state and storage.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Makes Settings.canDrawOverlays report true for the app, before any test starts the
        // floating ChatHeadService that the login test expects.
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Opens the app on the Nauta screen, as the Wi-Fi notification does (extra datawifi). */
    static ActivityController<MainActivity> open() {
        // setup() takes the activity through create, start, resume and visible. The extra opens it
        // on the Wi-Fi Nauta section, as the notification does.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("datawifi", true)).setup();
        // Runs the main-thread work that is still queued, so the fragment, its tabs and its views
        // exist before a test looks them up.
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /**
     * Fills the user and password fields only. Callers click btnLogin themselves, so a test can
     * change other inputs in between.
     */
    private static void type(android.app.Activity a, String user, String password) {
        ((EditText) a.findViewById(R.id.actvUser)).setText(user);
        ((EditText) a.findViewById(R.id.password)).setText(password);
    }

    @Test
    public void loginShowsTimeSetsAlarmsStartsBubbleAndLogoutUndoesIt() throws Exception {
        // The third argument is the time on the account in seconds: 7200 shows as 02:00:00, or as
        // 01:59:5x once a second or more has passed.
        PORTAL.addAccount("eva@nauta.com.cu", "clave123", 7200);
        // A programmed logout time written as hours:minutes:seconds. From it the screen schedules
        // the alarms that are checked after login.
        PreferenceManager.saveTiempoRestante(app, "0:30:0");
        MainActivity a = open().get();
        TabLayout tabs = a.findViewById(R.id.tabsNI);
        assertEquals("Nauta", ((TextView) tabs.getTabAt(0).getCustomView()).getText().toString());
        assertEquals(app.getString(R.string.correo), ((TextView) tabs.getTabAt(1).getCustomView()).getText().toString());

        type(a, "eva@nauta.com.cu", "clave123");
        a.findViewById(R.id.btnLogin).performClick();
        TextView result = a.findViewById(R.id.result);
        waitFor(() -> result.getText().toString().contains("Tiempo disponible"));

        assertEquals("Usted está conectado\nTiempo disponible: " + result.getText().toString().split(": ")[1].split("\n")[0]
                + "\nUsuario: eva@nauta.com.cu", result.getText().toString());
        assertTrue(result.getText().toString().contains("Tiempo disponible: 01:59:5") || result.getText().toString().contains("Tiempo disponible: 02:00:00"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnLogout).getVisibility());
        assertFalse(a.findViewById(R.id.actvUser).isEnabled());
        // The first service the app started after login is the bubble timer.
        Intent bubble = shadowOf(app).getNextStartedService();
        assertEquals(ChatHeadService.class.getName(), bubble.getComponent().getClassName());
        AlarmManager am = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
        // The 30-minute program leads to two alarms.
        assertEquals(2, shadowOf(am).getScheduledAlarms().size());
        long end = System.currentTimeMillis() + 30 * 60 * 1000;
        // Example: with end = now + 1,800,000 ms, the next alarm must fire within 10 s of end
        // minus 20 s.
        assertTrue(Math.abs(shadowOf(am).getNextScheduledAlarm().triggerAtTime - (end - 20000)) < 10000);
        assertEquals(app.getString(R.string.logoutAuto), ShadowToast.getTextOfLatestToast());

        // The bubble is running: logout stops it (the running check names the service where it is).
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, ChatHeadService.class);
        // setServices replaces the list that getRunningServices returns for the rest of the test.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        // A portal that fails to answer leaves the session, its URL, timer and alarms, to log out again.
        Servers.route(CaptivePortalServer.HOST, r -> Servers.Response.of(503, "text/html", new byte[0]));
        a.findViewById(R.id.btnLogout).performClick();
        // Waits only for the error prefix, because the text after it can vary.
        waitFor(() -> result.getText().toString().startsWith(app.getString(R.string.actv_portalnauta_loginerror)));
        assertTrue(PORTAL.isOnline("eva@nauta.com.cu"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnLogout).getVisibility());
        // A failed logout stops no service.
        assertNull(shadowOf(app).getNextStoppedService());
        assertFalse(shadowOf(am).getScheduledAlarms().isEmpty());
        // Restores the portal's routes, so the second logout reaches a working server.
        PORTAL.register();
        a.findViewById(R.id.btnLogout).performClick();
        // After a successful logout the portal session is closed and the bubble is stopped. The
        // alarms are cancelled, the timer is reset to "0:0:0" and the stored logout URL goes back
        // to "0".
        waitFor(() -> result.getText().toString().equals("Desconectado correctamente"));
        assertFalse(PORTAL.isOnline("eva@nauta.com.cu"));
        assertEquals(ChatHeadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(0, shadowOf(am).getScheduledAlarms().size());
        assertEquals("0:0:0", PreferenceManager.readTiempoRestante(app));
        assertEquals("0", app.getSharedPreferences("URLWifiELogout", Context.MODE_PRIVATE).getString("URLWifiELogout_DATA", ""));
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnLogin).getVisibility());
    }

    @Test
    public void rememberedSessionIsSavedEncodedAndReloginsAnOpenSession() throws Exception {
        PORTAL.addAccount("fede@nauta.co.cu", "clave123", 3600);
        ActivityController<MainActivity> c = open();
        MainActivity a = c.get();
        // A bare name without a Nauta domain is rejected with the app's own string before any
        // request is made.
        type(a, "fede", "x");
        a.findViewById(R.id.btnLogin).performClick();
        assertEquals(app.getString(R.string.fragm_nauta_user_valid), ((TextView) a.findViewById(R.id.result)).getText().toString());

        // The user field suggests both Nauta domains for what was typed.
        type(a, "fede@nauta.co.cu", "clave123");
        android.widget.AutoCompleteTextView user = a.findViewById(R.id.actvUser);
        // Lets the AutoCompleteTextView's filtering finish, so the adapter count reflects the full
        // address typed above.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, user.getAdapter().getCount());
        assertEquals("fede@nauta.co.cu", user.getAdapter().getItem(0));
        // With "remember me" ticked, the login adds the account to the saved-session list and to
        // the database.
        a.findViewById(R.id.cbRememberMe).performClick();
        a.findViewById(R.id.btnLogin).performClick();
        TextView result = a.findViewById(R.id.result);
        waitFor(() -> result.getText().toString().contains("Tiempo disponible"));
        RecyclerView rv = a.findViewById(R.id.rvStartSessionNauta);
        assertEquals(1, rv.getAdapter().getItemCount());
        // The activity is paused and stopped before the database is read, and destroyed only after
        // the checks.
        c.pause().stop();

        List<CPNauta> rows = new BDCuentasPropias(app).obtenerRegistroNauta();
        assertEquals(1, rows.size());
        assertEquals("fede@nauta.co.cu", rows.get(0).getUsuariosesion());
        // The stored password is not the plain text, yet EncryptUtils.decode gives it back.
        assertFalse("clave123".equals(rows.get(0).getContrasenasesion()));
        assertEquals("clave123", EncryptUtils.decode(app, rows.get(0).getContrasenasesion()));
        c.destroy();

        // The app comes back with the session still open: the saved account logs in again by itself.
        MainActivity b = open().get();
        // The Wi-Fi preference keeps the user and password as one string joined by a newline.
        assertEquals("fede@nauta.co.cu\nclave123", PreferenceManager.readWifiNautaUserPass(app));
        assertEquals("fede@nauta.co.cu", ((EditText) b.findViewById(R.id.actvUser)).getText().toString());
        TextView again = b.findViewById(R.id.result);
        // Waits for any text, since the start of the message is checked afterwards with the actual
        // text as the failure message.
        waitFor(() -> again.getText().length() > 0);
        assertTrue(again.getText().toString(), again.getText().toString().startsWith("El usuario ya está conectado"));
        assertTrue(again.getText().toString().endsWith("Usuario: fede@nauta.co.cu"));

        // Removing the row and leaving the screen deletes the saved account.
        RecyclerView list = b.findViewById(R.id.rvStartSessionNauta);
        // A RecyclerView has view holders only after it is measured and laid out. Without this,
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 400, 800);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ib_remove).performClick();
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void timerDialogSavesAndStopsTheAutomaticLogout() {
        MainActivity a = open().get();
        a.findViewById(R.id.ibtnTimeAsk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The timer dialog is a framework AlertDialog, so ShadowAlertDialog can find it.
        android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.etMin)).setText("45");
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0:45:0", PreferenceManager.readTiempoRestante(app));

        a.findViewById(R.id.ibtnTimeAsk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        d = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // The neutral button clears the program: the time becomes "0:0:0" and the progStoped toast
        // appears.
        d.getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0:0:0", PreferenceManager.readTiempoRestante(app));
        assertEquals(app.getString(R.string.progStoped), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void smsButtonAndDonationByUssd() {
        MainActivity a = open().get();
        a.findViewById(R.id.btnSMSSN).performClick();
        Intent sms = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // Both the fixed destination and the prefilled "@nauta.com.cu" body come from the screen
        // itself.
        assertEquals(Uri.parse("smsto:50000000"), sms.getData());
        assertEquals("@nauta.com.cu", sms.getStringExtra("sms_body"));

        a.findViewById(R.id.btnTransferSN).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        com.rey.material.app.DialogFragment gift = null;
        // The gift dialog is a material DialogFragment shown through nautaInternetFragment's child
        // fragment manager. The loop finds it by type among the activity's fragments.
        for (android.support.v4.app.Fragment screen : a.getSupportFragmentManager().getFragments())
            if (screen instanceof nautaInternetFragment)
                for (android.support.v4.app.Fragment f : screen.getChildFragmentManager().getFragments())
                    if (f instanceof com.rey.material.app.DialogFragment) gift = (com.rey.material.app.DialogFragment) f;
        ((com.rey.material.widget.EditText) gift.getDialog().findViewById(R.id.etGiftPassword)).setText("4321");
        gift.getDialog().findViewById(com.rey.material.app.Dialog.ACTION_POSITIVE).performClick();
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The password typed into the dialog, 4321, appears inside the USSD string, and the final
        // '#' is percent-encoded as %23 in the tel: URI.
        assertEquals("tel:*234*1*50000000*4321*2%23", call.getData().toString());
    }
}
