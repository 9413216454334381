/*
 * Drives WifiReceiverClearLogout.onReceive directly with hand-built connectivity and Wi-Fi state
 * intents, then checks the services it starts or stops, the notifications, toasts and preferences
 * it leaves behind. PORTAL holds accounts and online state that the tests set and query, and setUp
 * registers it and starts LocalServers before every test. The receiver's static goConnected flag
 * is shared between tests, so setUp sets it back to true. Background work is awaited either by
 * moving the main looper's fake clock forward or by polling with waitFor until a condition holds.
 */
package cu.lestebang.utiletecsalite.lite.nautaInternet.nauta;

import static cu.lestebang.utiletecsalite.lite.nautaInternet.nauta.WifiPortalTest.PORTAL;
import static cu.lestebang.utiletecsalite.lite.nautaInternet.nauta.WifiPortalTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import cu.lestebang.utiletecsalite.lite.MainActivity;
import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.cuentasPropias.database.BDCuentasPropias;
import cu.lestebang.utiletecsalite.lite.speedIndicator.IndicatorService;
import cu.lestebang.utiletecsalite.lite.testing.Dovecot;
import cu.lestebang.utiletecsalite.lite.testing.LocalServers;
import cu.lestebang.utiletecsalite.lite.util.EncryptUtils;
import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;

/** Background: WIFI_ETECSA notification with auto-login, Wi-Fi off, and the daily mail quota check on mobile data. */
@RunWith(RobolectricTestRunner.class)
public class WifiReceiverTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        PORTAL.register();
        LocalServers.start();
        app = RuntimeEnvironment.getApplication();
        // goConnected is static and the first test asserts it turns false after a login, so every
        // test must start from true or the Wi-Fi flow would see the state left by an earlier test.
        WifiReceiverClearLogout.goConnected = true;
    }

    /**
     * Builds the broadcast sent on a connectivity change, carrying a NetworkInfo that reports
     * CONNECTED for the given ConnectivityManager type, with subtype 0 and isAvailable true.
     */
    private static Intent connectivity(int type) {
        return new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void etecsaWifiPostsTheLoginLogoutNotificationAndLogsInTheDefaultAccount() throws Exception {
        // The same user and password go into the portal, into a BDCuentasPropias row with the
        // password passed through EncryptUtils.encode, and into the Wi-Fi user/pass preference,
        // stored as user and password joined by a newline.
        PORTAL.addAccount("hilda@nauta.com.cu", "clave123", 1800);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ContentValues row = new ContentValues();
        row.put("nombre", "hilda@nauta.com.cu");
        row.put("usuariosesion", "hilda@nauta.com.cu");
        row.put("contrasenasesion", EncryptUtils.encode(app, "clave123"));
        new BDCuentasPropias(app).insertarNauta(row);
        PreferenceManager.saveWifiNautaUserPass(app, "hilda@nauta.com.cu\nclave123");
        PreferenceManager.saveWifiNotf(app, true);
        PreferenceManager.saveAutoConnectWIFI(app, true);
        // The connection info reports SSID WIFI_ETECSA, the network this flow reacts to.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("WIFI_ETECSA");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);

        // A Wi-Fi connect does not post the notification itself: it starts WifiActiveService with
        // a waitTime extra of 3000 ms, checked next.
        new WifiReceiverClearLogout().onReceive(app, connectivity(ConnectivityManager.TYPE_WIFI));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(WifiReceiverClearLogout.WifiActiveService.class.getName(), start.getComponent().getClassName());
        assertEquals(3000L, start.getLongExtra("waitTime", 0));

        // The service is built from the captured intent so it sees the same waitTime; idling the
        // main looper for 3100 ms moves past the 3000 ms wait so the delayed step runs.
        Robolectric.buildService(WifiReceiverClearLogout.WifiActiveService.class, start).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        // The notification is posted under id 1231; its two actions must be broadcasts to the
        // login and logout receivers in that order, and tapping its body opens MainActivity with
        // datawifi set to true.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1231);
        assertEquals(app.getString(R.string.toWifiETECSA), shadowOf(n).getContentText().toString());
        assertEquals(2, n.actions.length);
        assertEquals(NautaBroadcastLogin.class.getName(), shadowOf(n.actions[0].actionIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(NautaBroadcastLogout.class.getName(), shadowOf(n.actions[1].actionIntent).getSavedIntent().getComponent().getClassName());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("datawifi", false));
        // Auto-login finishes off the main thread, so the test polls until the toast naming the
        // account appears, then asks the portal whether that user is now online.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().endsWith("Usuario: hilda@nauta.com.cu"));
        assertTrue(PORTAL.isOnline("hilda@nauta.com.cu"));

        // Wi-Fi off forgets the logout URL and arms the notification again.
        assertTrue(!WifiReceiverClearLogout.goConnected);
        // The logout URL lives in the SharedPreferences file URLWifiELogout under key
        // URLWifiELogout_DATA; the read falls back to "", so the assertion fails if "0" was never
        // written.
        new WifiReceiverClearLogout().onReceive(app, new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        assertTrue(WifiReceiverClearLogout.goConnected);
        assertEquals("0", app.getSharedPreferences("URLWifiELogout", Context.MODE_PRIVATE).getString("URLWifiELogout_DATA", ""));
    }

    @Test
    public void speedIndicatorRestartsOnConnectivityChangesAndStopsWithoutNetwork() {
        // With the speed indicator on, a connectivity broadcast restarts IndicatorService as a
        // stop followed by a start; with EXTRA_NO_CONNECTIVITY set it is only stopped, so no start
        // is queued.
        PreferenceManager.saveSpeedOnBar(app, true);
        new WifiReceiverClearLogout().onReceive(app, connectivity(ConnectivityManager.TYPE_MOBILE));
        assertEquals(IndicatorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(IndicatorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        new WifiReceiverClearLogout().onReceive(app, connectivity(ConnectivityManager.TYPE_MOBILE)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        assertEquals(IndicatorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void dataServiceStopsOnceItsRefreshEnds() throws Exception {
        // DataActiveService runs its refresh in the background and then stops itself; waitFor
        // polls until the shadow records stopSelf.
        WifiReceiverClearLogout.DataActiveService service = Robolectric.buildService(WifiReceiverClearLogout.DataActiveService.class)
                .create().startCommand(0, 1).get();
        waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void mobileDataRunsTheMailQuotaCheckOnceADay() throws Exception {
        // The mail user gets a quota of 1024 and a 900 * 1024 message in INBOX; USP holds the mail
        // login as user:password and PercentN is set to 80.
        Dovecot.addUser("nora@nauta.cu", "clave123", 1024);
        Dovecot.deliver("nora@nauta.cu", "INBOX", 900 * 1024);
        PreferenceManager.saveUSP(app, "nora:clave123");
        PreferenceManager.savePercentN(app, "80");
        // The last-check date is parsed back as epoch milliseconds, so "0" puts the previous check
        // far in the past and a check is due on this broadcast.
        PreferenceManager.saveDateNautaQuota(app, "0");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        new WifiReceiverClearLogout().onReceive(app, connectivity(ConnectivityManager.TYPE_MOBILE));
        // Notification 112018 shows the check ran; afterwards the stored date must lie within a
        // minute of the current time.
        waitFor(() -> shadowOf(nm).getNotification(112018) != null);
        long checked = Long.parseLong(PreferenceManager.readDateNautaQuota(app));
        assertTrue(System.currentTimeMillis() - checked < 60000);

        // A second mobile broadcast on the same day must not post again: after clearing
        // notifications the test gives background work 1.5 s, drains the main looper and expects
        // no 112018.
        nm.cancelAll();
        new WifiReceiverClearLogout().onReceive(app, connectivity(ConnectivityManager.TYPE_MOBILE));
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(nm).getNotification(112018));
    }
}
