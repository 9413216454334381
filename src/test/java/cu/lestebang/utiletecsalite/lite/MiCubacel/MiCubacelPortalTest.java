/*
 * Runs the plan purchase and data switch tasks directly against a replacement portal server. Each
 * task gets a cookie map that holds either a fresh session or nothing. toastAfter starts a task on
 * the thread pool and polls until a toast appears. Each test then checks the toast text and the
 * account fields the server changed.
 */
package cu.lestebang.utiletecsalite.lite.MiCubacel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cu.lestebang.utiletecsalite.lite.testing.LocalServers;

import replacement.MiCubacelServer;
import replacement.Servers;

/** Plan purchase and the data switch on the Mi Cubacel portal (its replacement server). */
@RunWith(RobolectricTestRunner.class)
public class MiCubacelPortalTest {

    /**
     * Static and shared by the tests in this class. setUp routes the host to it and adds the
     * account each time.
     */
    private static final MiCubacelServer server = new MiCubacelServer();
    private AppCompatActivity activity;
    private MiCubacelServer.Account account;

    @Before
    public void setUp() throws Exception {
        Servers.route(MiCubacelServer.HOST, server);
        LocalServers.start();
        // A bare AppCompatActivity gives the tasks a context for strings and toasts.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        account = server.addAccount("5352000001", "secreta");
        account.balance = 12.00;
    }

    /**
     * Opens a new server session on each call and wraps it as the MCSESSION cookie the tasks send.
     */
    private Map<String, String> session() {
        Map<String, String> cookies = new HashMap<>();
        cookies.put("MCSESSION", server.openSession(account.user));
        return cookies;
    }

    /**
     * Resets the toast first so that a toast from an earlier task is not taken as this task's
     * result. Then it polls up to 300 times at 50 ms, about 15 seconds, and idles the main looper
     * each round so toasts posted when the task completes are shown. It fails with "no toast" if
     * none appears.
     */
    private String toastAfter(AsyncTask<Void, Void, String> task) throws InterruptedException {
        ShadowToast.reset();
        // The thread pool lets the task's network work run while this thread sleeps and idles the
        // looper.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        for (int i = 0; i < 300 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("no toast", ShadowToast.getLatestToast());
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void buyingAPlanTakesItsPriceAndAddsTheBag() throws Exception {
        String toast = toastAfter(new MiCubacelPlanBuy("Plan 10 Min", session(), activity));

        assertTrue(toast, toast.startsWith("Usted ha comprado Plan 10 Min, "));
        // 12.00 minus the plan's price leaves 9.10, so this plan costs 2.90.
        assertEquals(9.10, account.balance, 1e-9);
        // The bought plan shows up as 10 in the account's VOZ bag.
        assertEquals(10, account.bags.get("VOZ").amount, 1e-9);
    }

    @Test
    public void purchaseFailsWithoutBalanceOrSession() throws Exception {
        account.balance = 5.00;
        String toast = toastAfter(new MiCubacelPlanBuy("Paquete 1GB", session(), activity));
        assertTrue(toast, toast.startsWith("Saldo insuficiente para Paquete 1GB"));
        // A refused purchase leaves the balance as it was.
        assertEquals(5.00, account.balance, 1e-9);

        // Without a session the buy link leads to the login page and nothing is bought.
        toastAfter(new MiCubacelPlanBuy("Plan 10 SMS", new HashMap<>(), activity));
        assertEquals(5.00, account.balance, 1e-9);
        // Without a session, the server records no purchase.
        assertTrue(account.purchases.isEmpty());
    }

    @Test
    public void dataSwitchTurnsMobileDataOffAndOn() throws Exception {
        // A successful switch answers with the op_Done string.
        assertEquals(activity.getString(cu.lestebang.utiletecsalite.lite.R.string.op_Done),
                toastAfter(new MiCubacelEnableDisableData(false, session(), activity)));
        assertFalse(account.dataOn);

        toastAfter(new MiCubacelEnableDisableData(true, session(), activity));
        assertTrue(account.dataOn);

        // With the session gone the portal answers with its login page: an error, no change.
        String toast = toastAfter(new MiCubacelEnableDisableData(false, new HashMap<>(), activity));
        // Without a session, the task reports an error with this prefix and the data state stays
        // on.
        assertTrue(toast, toast.startsWith("Error obteniendo los datos de mi Cubacel: "));
        assertTrue(account.dataOn);
    }
}
