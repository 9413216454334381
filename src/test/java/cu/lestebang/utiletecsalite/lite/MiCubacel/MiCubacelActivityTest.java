/*
 * Exercises the account screen against a replacement portal server that LocalServers serves
 * locally. setUp registers one account with a balance, a bonus, bags keyed by id that expire 30
 * days out, and a friends list. It also adds a phone contact for one friend. Each test either
 * fills the form or seeds a stored session cookie, clicks a button, and waits with
 * FragmentHost.waitFor for a visible change or a toast. It then checks the MiCubacelPref
 * preferences, the values saved through PreferenceManager, and which buttons are visible.
 */
package cu.lestebang.utiletecsalite.lite.MiCubacel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.time.LocalDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cu.lestebang.utiletecsalite.lite.MainActivity;
import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.testing.FragmentHost;
import cu.lestebang.utiletecsalite.lite.testing.LocalServers;
import cu.lestebang.utiletecsalite.lite.testing.TestProviders;
import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;
import cu.lestebang.utiletecsalite.lite.widgets3.WidgetProviderSaldoPrincipal;
import replacement.MiCubacelServer;
import replacement.Servers;

/** The Mi Cubacel screen: login against the portal, the account data it saves, update, logout. */
@RunWith(RobolectricTestRunner.class)
public class MiCubacelActivityTest {

    /**
     * Static, so every test in the class uses the same server object. setUp routes the host to it
     * again before starting the local servers.
     */
    private static final MiCubacelServer server = new MiCubacelServer();
    private Application app;
    private MiCubacelServer.Account account;

    @Before
    public void setUp() throws Exception {
        // The route is registered before LocalServers.start so that requests to the portal host
        // reach this server.
        Servers.route(MiCubacelServer.HOST, server);
        LocalServers.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // This contact matches one of the account's friend numbers, so the saved friends string
        // pairs that number with a name.
        TestProviders.contacts().addContact("Ana", "5351111111");
        account = server.addAccount("5352000002", "clave");
        account.balance = 12.00;
        account.bonus = 3.00;
        // The login test shows how these amounts are saved: 25 as voice, 30 as SMS, 40 and 600
        // joined as 40/600, and 150 as the national bonus.
        bag("VOZ", 25);
        bag("61", 30);
        bag("2002", 40);
        bag("3001", 600);
        bag("bonusDataN", 150);
        account.planAmigos = true;
        account.friends.add("5351111111");
        account.friends.add("5352222222");
    }

    /**
     * Gives the bag with this id the amount and an expiry date 30 days from today.
     */
    private void bag(String id, double amount) {
        account.bag(id).amount = amount;
        account.bag(id).expires = LocalDate.now().plusDays(30);
    }

    /**
     * setup() drives the activity through create, start and resume with a default intent.
     */
    private MiCubacelActivity open() {
        return Robolectric.buildActivity(MiCubacelActivity.class).setup().get();
    }

    /**
     * The session cookie lives in this preferences file. Tests read it to check that login wrote
     * MCSESSION and that a failed login or a logout left the file empty.
     */
    private SharedPreferences session() {
        return app.getSharedPreferences("MiCubacelPref", Context.MODE_PRIVATE);
    }

    /**
     * Counts only VISIBLE, so both INVISIBLE and GONE read as hidden.
     */
    private static boolean shown(MiCubacelActivity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void loginSavesTheSessionAndTheAccountData() {
        // MainActivity's overflow item action_ofertas opens this screen
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Enters the screen the way a user does, from the main activity's overflow menu, so the
        // test also covers that menu wiring.
        shadowOf(main).clickMenuItem(R.id.action_ofertas);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(MiCubacelActivity.class.getName(), started.getComponent().getClassName());
        // Building the activity from the captured intent keeps whatever the menu item put into it.
        MiCubacelActivity activity = Robolectric.buildActivity(MiCubacelActivity.class, started).setup().get();
        // Before login, the login button shows and the update button does not.
        assertTrue(shown(activity, R.id.btnLoginCubacel));
        assertFalse(shown(activity, R.id.btnUpdateCubacel));

        ((EditText) activity.findViewById(R.id.actvCubacelUser)).setText(account.user);
        ((EditText) activity.findViewById(R.id.tietPassword)).setText("clave");
        activity.findViewById(R.id.btnLoginCubacel).performClick();
        // Login finishes asynchronously. The wait ends once the info text view becomes visible,
        // which happens only after a successful login.
        FragmentHost.waitFor(() -> shown(activity, R.id.tvInfo));

        assertTrue(session().contains("MCSESSION"));
        assertFalse(shown(activity, R.id.btnLoginCubacel));
        assertTrue(shown(activity, R.id.btnLogoutCubacel));
        String info = ((TextView) activity.findViewById(R.id.tvInfo)).getText().toString();
        // Passing info as the assertion message shows the actual text when the check fails.
        assertTrue(info, info.startsWith("Actualización: ") && info.contains("Mi número: 5352000002"));
        assertEquals(info, PreferenceManager.readCubacelInfo(app));
        assertEquals("Saldo 12.00 CUC", PreferenceManager.readUSSDMoneyMain(app));
        assertEquals("Bono 3.00 CUC", PreferenceManager.readBono(app));
        assertEquals("25", PreferenceManager.readUSSDMoneyVoz(app));
        assertEquals("30", PreferenceManager.readUSSDMoneySMS(app));
        // The two bag amounts are saved joined by a slash: 40 and 600 give "40/600".
        assertEquals("40/600", PreferenceManager.readUSSDMoneyBolsa(app));
        assertEquals("150", PreferenceManager.readBonoNacional(app));
        // Friends are saved as comma-terminated entries. An entry is "number-name" when a contact
        // has that number and the bare number otherwise, so the second friend has no name.
        assertEquals("5351111111-Ana,5352222222,", PreferenceManager.readFriendsNums(app));
        // the balance widgets are told to redraw
        boolean widgetUpdate = false;
        // Scans every broadcast; one update addressed to the main balance widget provider is
        // enough.
        for (Intent i : shadowOf(app).getBroadcastIntents())
            widgetUpdate |= AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction())
                    && i.getComponent().getClassName().equals(WidgetProviderSaldoPrincipal.class.getName());
        assertTrue(widgetUpdate);
    }

    @Test
    public void wrongPasswordIsRefused() {
        MiCubacelActivity activity = open();
        ((EditText) activity.findViewById(R.id.actvCubacelUser)).setText(account.user);
        ((EditText) activity.findViewById(R.id.tietPassword)).setText("otra");
        activity.findViewById(R.id.btnLoginCubacel).performClick();
        FragmentHost.waitFor(() -> ShadowToast.getLatestToast() != null);

        // The refused login surfaces as a toast carrying the authentication error text.
        assertEquals("Error en la autenticacion:No hizo login", ShadowToast.getTextOfLatestToast());
        // A failed login writes nothing at all to the session preferences.
        assertTrue(session().getAll().isEmpty());
        assertTrue(shown(activity, R.id.btnLoginCubacel));
    }

    @Test
    public void updateReadsTheNewBalanceAndLogoutEndsTheSession() {
        // Seeds a session opened directly on the server, so the screen opens already logged in
        // without using the form.
        session().edit().putString("MCSESSION", server.openSession(account.user)).commit();
        PreferenceManager.saveCubacelInfo(app, "Actualización: antes");
        MiCubacelActivity activity = open();
        assertFalse(shown(activity, R.id.btnLoginCubacel));
        // On open, the info view shows the saved text rather than fetching new data.
        assertEquals("Actualización: antes", ((TextView) activity.findViewById(R.id.tvInfo)).getText().toString());

        // The balance changes on the server after the screen opened, so the saved value can only
        // become 7.25 if the update button fetches again.
        account.balance = 7.25;
        activity.findViewById(R.id.btnUpdateCubacel).performClick();
        FragmentHost.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.updateCubacel), ShadowToast.getTextOfLatestToast());
        assertEquals("Saldo 7.25 CUC", PreferenceManager.readUSSDMoneyMain(app));

        activity.findViewById(R.id.btnLogoutCubacel).performClick();
        FragmentHost.waitFor(() -> shown(activity, R.id.btnLoginCubacel));
        // Logout empties the whole preferences file, not just the cookie, and hides the info view.
        assertTrue(session().getAll().isEmpty());
        assertFalse(shown(activity, R.id.tvInfo));
    }
}
