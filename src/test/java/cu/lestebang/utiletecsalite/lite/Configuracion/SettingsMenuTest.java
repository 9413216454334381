/*
 * Robolectric tests of the settings area. Some tests reach each settings screen from
 * MainActivity's menu. Others host a single settings fragment in a bare activity. They then drive
 * clicks, checkboxes, radio buttons and the material dialogs, and read back what ends up in
 * PreferenceManager, in started or stopped services, in notifications, in broadcasts and in
 * component state. Preferences are seeded and permissions granted before the step that depends on
 * them. The ReyDialogs helper finds, fills and confirms the dialogs a click opens.
 */
package cu.lestebang.utiletecsalite.lite.Configuracion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.rey.material.app.Dialog;
import com.rey.material.widget.CheckBox;

import org.jasypt.util.text.BasicTextEncryptor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cu.lestebang.utiletecsalite.lite.Home.HomeFragment;
import cu.lestebang.utiletecsalite.lite.MainActivity;
import cu.lestebang.utiletecsalite.lite.MainButtonReceiver;
import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.callIn.DialerReceiver;
import cu.lestebang.utiletecsalite.lite.testing.ReyDialogs;
import cu.lestebang.utiletecsalite.lite.util.EncryptUtils;
import cu.lestebang.utiletecsalite.lite.util.MMSMonitor;
import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;

@RunWith(RobolectricTestRunner.class)
public class SettingsMenuTest {

    /** Hosts the settings menu in container_body, as MainActivity does. */
    public static class Host extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // AppCompatActivity needs an AppCompat theme. It must be set before super.onCreate, or
            // creating the activity fails.
            setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
            // Passing null instead of the saved state means fragments saved by an earlier instance
            // are never restored into this host.
            super.onCreate(null);
            FrameLayout body = new FrameLayout(this);
            // The frame gets the same id as MainActivity's body, so any transaction a settings
            // fragment aims at container_body lands here.
            body.setId(R.id.container_body);
            setContentView(body);
        }

        Fragment shown() {
            // A click may only queue a commit(). Running pending transactions first makes the
            // lookup see the fragment that click put in, not the old one.
            getSupportFragmentManager().executePendingTransactions();
            return getSupportFragmentManager().findFragmentById(R.id.container_body);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    private Host open(Fragment screen) {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // commitNow attaches the fragment before returning. Idling the main looper then runs
        // whatever the fragment posted while it started.
        host.getSupportFragmentManager().beginTransaction().replace(R.id.container_body, screen).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    @Test
    public void eachLinkOpensItsScreenAndBackReturnsToTheMenu() {
        // the user accepted the terms on an earlier start
        PreferenceManager.saveTerm(app, "OK");
        // setup() runs through resume, so Home is in place before the settings menu item is
        // clicked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // clickMenuItem delivers the settings item to the activity. Idling lets the fragment
        // transaction it triggers run.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        shadowOf(Looper.getMainLooper()).idle();
        // links and tags are parallel arrays: clicking links[i] must show a fragment tagged
        // tags[i].
        int[] links = {R.id.tvGeneralLinkSett, R.id.tvAppearanceLinkSett, R.id.tvBDLinkSett,
                R.id.tvNotfLinkSett, R.id.tvRegistroLinkSett, R.id.tvBackupSett};
        String[] tags = {"GEN_FRAGMENT", "APPE_FRAGMENT", "BD_FRAGMENT", "NOT_FRAGMENT", "REG_FRAGMENT", "BACK_FRAGMENT"};
        // Each round opens one screen from the menu and presses back. The instanceof check at the
        // start of the next round therefore also proves that back returned to the menu from the
        // previous screen.
        for (int i = 0; i < links.length; i++) {
            assertTrue(shown(main) instanceof SettingsFragment);
            main.findViewById(links[i]).performClick();
            assertEquals(tags[i], shown(main).getTag());
            // A non-null view shows the screen was fully created, not just added.
            assertNotNull(shown(main).getView());
            main.onBackPressed();
        }
        // After the last back press the settings menu must still be showing.
        assertTrue(shown(main) instanceof SettingsFragment);
    }

    private static Fragment shown(MainActivity main) {
        // Idle first because the click posts work to the looper, then apply any queued
        // transactions before reading the container.
        shadowOf(Looper.getMainLooper()).idle();
        main.getSupportFragmentManager().executePendingTransactions();
        return main.getSupportFragmentManager().findFragmentById(R.id.container_body);
    }

    @Test
    public void generalSettingsSavePinBalanceTypeAndServices() {
        // These permissions are granted up front because the PIN, balance and MMS steps below
        // depend on them.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS,
                Manifest.permission.READ_SMS);
        Host host = open(new cu.lestebang.utiletecsalite.lite.Configuracion.GeneralConfFrag.genConfFragment());

        host.findViewById(R.id.tvRecordarPIN).performClick();
        // The click opens a material dialog. ReyDialogs.shown finds it through the host's fragment
        // manager.
        Dialog pin = ReyDialogs.shown(host.getSupportFragmentManager());
        ((com.rey.material.widget.EditText) pin.findViewById(R.id.etPINTransfer)).setText("1234");
        ReyDialogs.ok(pin);
        // The PIN is not stored as plain text. Decrypting it with a BasicTextEncryptor keyed by
        // EncryptUtils.jasyptKey gives back "1234", so the stored value is "1234" encrypted under
        // that key.
        BasicTextEncryptor jasypt = new BasicTextEncryptor();
        jasypt.setPassword(EncryptUtils.jasyptKey(host));
        assertEquals("1234", jasypt.decrypt(PreferenceManager.readTfPIN(app)));

        host.findViewById(R.id.tvMasterPasswordCuentasPropias).performClick();
        // Both password fields get the same text, "clave", so the dialog accepts it.
        Dialog master = ReyDialogs.shown(host.getSupportFragmentManager());
        ((com.rey.material.widget.EditText) master.findViewById(R.id.etMasterPSWCP)).setText("clave");
        ((com.rey.material.widget.EditText) master.findViewById(R.id.etMasterRepeatPSWCP)).setText("clave");
        ReyDialogs.ok(master);
        // The master password uses EncryptUtils' own encoding, so it is read back with
        // EncryptUtils.decode, not with jasypt.
        assertEquals("clave", EncryptUtils.decode(app, PreferenceManager.readMasterPsw(app)));

        host.findViewById(R.id.rbPostpagoConf).performClick();
        // Choosing postpaid stores the string "*111" as the balance inquiry type.
        assertEquals("*111", PreferenceManager.readRetrieveTypeInquireSaldo(app));
        ((CheckBox) host.findViewById(R.id.cbWifiNauta)).setChecked(true);
        assertTrue(PreferenceManager.readWifiNauta(app));
        ((CheckBox) host.findViewById(R.id.cbReporte)).setChecked(false);
        // Unchecking the report box stores the string "-1", not a boolean.
        assertEquals("-1", PreferenceManager.readReport(app));

        host.findViewById(R.id.tvPermisoAccesibilidad).performClick();
        // This link only opens the system accessibility settings. The test checks the action of
        // the next started activity.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(host).getNextStartedActivity().getAction());

        ((CheckBox) host.findViewById(R.id.chbxDMMS)).setChecked(true);
        // getNextStartedService and getNextStoppedService each take the oldest queued intent. Each
        // assertion therefore sees the one its own toggle produced: checking starts MMSMonitor,
        // and unchecking stops it.
        assertEquals(MMSMonitor.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ((CheckBox) host.findViewById(R.id.chbxDMMS)).setChecked(false);
        assertEquals(MMSMonitor.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        host.findViewById(R.id.tvPickLang).performClick();
        Dialog lang = ReyDialogs.shown(host.getSupportFragmentManager());
        ReyDialogs.choose(lang, "English");
        ReyDialogs.ok(lang);
        // Confirming a language finishes the host activity.
        assertTrue(host.isFinishing());
    }

    @Test
    public void pinDialogKeepsTheSavedPinUnlessTheFieldIsEdited() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS);
        Host host = open(new cu.lestebang.utiletecsalite.lite.Configuracion.GeneralConfFrag.genConfFragment());
        BasicTextEncryptor jasypt = new BasicTextEncryptor();
        jasypt.setPassword(EncryptUtils.jasyptKey(host));
        // The PIN is saved after the screen is open but before the click. The dialog shows the
        // saved-PIN placeholder, so it reads the PIN at the moment it is shown.
        PreferenceManager.saveTfPIN(app, jasypt.encrypt("1234"));

        // the field shows a placeholder for the saved PIN; OK without editing keeps that PIN
        host.findViewById(R.id.tvRecordarPIN).performClick();
        Dialog pin = ReyDialogs.shown(host.getSupportFragmentManager());
        // A saved PIN is never shown in the field: the field holds the placeholder "0000".
        assertEquals("0000", ((com.rey.material.widget.EditText) pin.findViewById(R.id.etPINTransfer)).getText().toString());
        ReyDialogs.ok(pin);
        // Pressing OK without touching the field keeps the stored "1234".
        assertEquals("1234", jasypt.decrypt(PreferenceManager.readTfPIN(app)));

        // 0000 typed in is saved like any other PIN
        host.findViewById(R.id.tvRecordarPIN).performClick();
        pin = ReyDialogs.shown(host.getSupportFragmentManager());
        com.rey.material.widget.EditText field = pin.findViewById(R.id.etPINTransfer);
        // The field is cleared and then set to "0000", so it is changed twice. The final text
        // equals the placeholder, yet the field counts as edited, and "0000" is stored like any
        // other PIN.
        field.setText("");
        field.setText("0000");
        ReyDialogs.ok(pin);
        assertEquals("0000", jasypt.decrypt(PreferenceManager.readTfPIN(app)));
    }

    @Test
    public void englishFromGeneralSettingsShowsOnTheNextStartAndSpanishComesBack() {
        // the user accepted the terms on an earlier start
        PreferenceManager.saveTerm(app, "OK");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // On the first start the Spanish titles are shown, so Spanish is what the app shows before
        // any language is picked.
        assertTitles(main, "Inicio", "Planes", "Registro de llamadas y SMS", "Ayuda y contacto", "Bono",
                "Transferir saldo");

        // Picking a language finishes the activity. A new MainActivity is built to see the choice
        // on the next start.
        pickLanguage(main, "English");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTitles(main, "Home", "Plans", "Call and SMS log", "Help and contact", "Bonus",
                "Transfer balance");

        // Choosing Spanish again must bring back the same titles the first start showed.
        pickLanguage(main, "Spanish");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTitles(main, "Inicio", "Planes", "Registro de llamadas y SMS", "Ayuda y contacto", "Bono",
                "Transferir saldo");
    }

    /** Settings > General > language from MainActivity's menu; the choice closes the activity. */
    private static void pickLanguage(MainActivity main, String language) {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.tvGeneralLinkSett).performClick();
        // The tag check makes sure the general screen is showing before tvPickLang is looked up in
        // the activity.
        assertEquals("GEN_FRAGMENT", shown(main).getTag());
        main.findViewById(R.id.tvPickLang).performClick();
        Dialog lang = ReyDialogs.shown(main.getSupportFragmentManager());
        ReyDialogs.choose(lang, language);
        ReyDialogs.ok(lang);
        // Finishing the activity is the visible effect of the choice. The caller then builds a
        // fresh activity.
        assertTrue(main.isFinishing());
    }

    /** The toolbar and the drawer's Home item, three other drawer items and two Home cards. */
    private static void assertTitles(MainActivity main, String home, String plans, String log, String help,
                                     String bonus, String transfer) {
        // A fresh start must land on Home; otherwise the card views read below would not exist.
        assertTrue(shown(main) instanceof HomeFragment);
        // The toolbar title and the drawer's Home item must both show the home text.
        assertEquals(home, main.getSupportActionBar().getTitle().toString());
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        assertEquals(home, drawer.findItem(R.id.nav_home).getTitle().toString());
        assertEquals(plans, drawer.findItem(R.id.nav_plan_etecsa).getTitle().toString());
        assertEquals(log, drawer.findItem(R.id.nav_llamada_sms_registro).getTitle().toString());
        assertEquals(help, drawer.findItem(R.id.nav_help).getTitle().toString());
        // tvBono and tv234 are cards on Home, so they prove the Home content changed language as
        // well as the drawer.
        assertEquals(bonus, ((TextView) main.findViewById(R.id.tvBono)).getText().toString());
        assertEquals(transfer, ((TextView) main.findViewById(R.id.tv234)).getText().toString());
    }

    @Test
    public void notificationBarsAndTheirButtons() {
        // The balances are saved before the screen opens, so the balance bar built by the switch
        // has values to show.
        PreferenceManager.saveUSSDMoneyMain(app, "Saldo: 12.50 CUC");
        PreferenceManager.saveUSSDMoneyVoz(app, "30");
        Host host = open(new cu.lestebang.utiletecsalite.lite.Configuracion.NotificacionConfFrag.notifConfFragment());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        ((CheckBox) host.findViewById(R.id.swNotificationBar)).setChecked(true);
        // The balance bar is looked up under id 1991.
        Notification balance = shadowOf(nm).getNotification(1991);
        // The expected text ": 12.50,V: 30" carries the amount from the saved main balance "Saldo:
        // 12.50 CUC" and the saved voice value "30".
        assertEquals(": 12.50,V: 30", shadowOf(balance).getContentText().toString());
        // The balance notification must carry exactly 3 action buttons.
        assertEquals(3, balance.actions.length);
        ((CheckBox) host.findViewById(R.id.swNotificationBar)).setChecked(false);
        // Turning the switch off must cancel the notification, so nothing is left under that id.
        assertEquals(null, shadowOf(nm).getNotification(1991));

        ((CheckBox) host.findViewById(R.id.swNotificationBar2)).setChecked(true);
        // The button bar is posted under id 26062018.
        Notification buttons = shadowOf(nm).getNotification(26062018);
        // contentView is a RemoteViews. Applying it into a real FrameLayout inflates real views,
        // so a click on one of its buttons can be simulated.
        View bar = buttons.contentView.apply(app, new FrameLayout(app));
        bar.findViewById(R.id.btn4).performClick();
        // The last broadcast sent is the one the btn4 click produced.
        Intent sent = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("cu.lestebang.utiletecsa.intent.action.BOLSA", sent.getAction());
        // The broadcast carries both the BOLSA action and MainButtonReceiver as its component, so
        // it goes directly to that receiver.
        assertEquals(MainButtonReceiver.class.getName(), sent.getComponent().getClassName());
        assertTrue(PreferenceManager.readNotf2(app));
    }

    @Test
    public void callOptionsAndBlockLists() {
        Host host = open(new cu.lestebang.utiletecsalite.lite.Configuracion.NotificacionConfFrag.notifConfFragment());
        PackageManager pm = app.getPackageManager();
        // The DialerReceiver component is used to read whether the screen enabled or disabled that
        // receiver.
        ComponentName dialer = new ComponentName(app, DialerReceiver.class);

        // without call and contact permission the voice option turns itself off again
        ((CheckBox) host.findViewById(R.id.swReceiveCall)).setChecked(false);
        ((CheckBox) host.findViewById(R.id.swNotfVoiceCall)).setChecked(true);
        // The voice switch turns itself back off, so it ends unchecked even though the test
        // checked it.
        assertFalse(((CheckBox) host.findViewById(R.id.swNotfVoiceCall)).isChecked());
        assertFalse(PreferenceManager.readVoiceNotf(app));

        // Call and contact permissions are granted from here on, so the later options can take
        // effect.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS);
        ((CheckBox) host.findViewById(R.id.cbBlock99)).setChecked(true);
        ((CheckBox) host.findViewById(R.id.cbFix)).setChecked(true);
        // Each checked block option adds its own line: "{99}" then "fix", each ending in a
        // newline.
        assertEquals("{99}\nfix\n", PreferenceManager.readLockedCall(app));
        // Checking a block option enables the dialer receiver.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(dialer));
        ((CheckBox) host.findViewById(R.id.cbBlock99)).setChecked(false);
        // Unchecking one option removes only its own line and keeps "fix\n".
        assertEquals("fix\n", PreferenceManager.readLockedCall(app));

        ((EditText) host.findViewById(R.id.etBlockNumCb)).setText("5234-5678");
        host.findViewById(R.id.ibSaveNumberCb).performClick();
        // The number is stored without its dash and followed by a comma: "5234-5678" becomes
        // "52345678,".
        assertEquals("52345678,", PreferenceManager.readLockedCallNum(app));
        ((EditText) host.findViewById(R.id.etExecpNumCb)).setText("53456789");
        host.findViewById(R.id.ibExeptNumberCb).performClick();
        // Exception numbers use the same comma-ended format in a separate preference.
        assertEquals("53456789,", PreferenceManager.readExCallNum(app));

        host.findViewById(R.id.rb99Plus).performClick();
        // The rb99Plus choice stores the prefix string "*+99".
        assertEquals("*+99", PreferenceManager.read99Prefix(app));
        host.findViewById(R.id.rbDialogNotifi).performClick();
        // The stored notification type is the literal "Diálogo".
        assertEquals("Diálogo", PreferenceManager.readNotfType(app));
        ((RadioButton) host.findViewById(R.id.rbNotfDown)).setChecked(true);
        // Checking rbNotfDown stores the position string "down".
        assertEquals("down", PreferenceManager.readPositionNotf(app));

        ((CheckBox) host.findViewById(R.id.swReceiveCall)).setChecked(true);
        // Turning on incoming calls stores the string "1".
        assertEquals("1", PreferenceManager.readNotf992(app));
        ((CheckBox) host.findViewById(R.id.swNotfCopy)).setChecked(true);
        // The copy option starts ClipboardWatcherService. Its class name is given as a string.
        assertEquals("cu.lestebang.utiletecsalite.lite.util.ClipboardWatcherService",
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // incoming calls off, voice off: the receiver stays on for the "fix" block still checked
        ((CheckBox) host.findViewById(R.id.swReceiveCall)).setChecked(false);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(dialer));
    }

    @Test
    public void aQuickDoubleTapOnRemoveTakesOutOneNumber() {
        // Both lists are seeded in their stored comma-ended form before the screen opens, so the
        // adapters are built from them.
        PreferenceManager.saveLockedCallNum(app, "111,222,333,");
        PreferenceManager.saveExCallNum(app, "444,555,");
        Host host = open(new cu.lestebang.utiletecsalite.lite.Configuracion.NotificacionConfFrag.notifConfFragment());
        RecyclerView blocked = host.findViewById(R.id.recycler_view_numblock);
        RecyclerView excepted = host.findViewById(R.id.recycler_view_numexcept);
        // 3 blocked and 2 excepted rows, one per entry before each trailing comma.
        assertEquals(3, blocked.getAdapter().getItemCount());
        assertEquals(2, excepted.getAdapter().getItemCount());

        View remove = blocked.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ib_remove_block);
        // The same row's remove button is clicked twice before the looper runs, as a quick double
        // tap would be.
        remove.performClick();
        remove.performClick();
        // Position 1 is the last row of the two-entry exception list.
        View removeLast = excepted.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ib_remove_block);
        removeLast.performClick();
        removeLast.performClick();
        // Idling lets the posted adapter updates land before the rows are counted.
        shadowOf(Looper.getMainLooper()).idle();

        // Removing row 0 of "111,222,333" leaves two rows with "222" first. The second tap did not
        // take out "222" as well.
        assertEquals(2, blocked.getAdapter().getItemCount());
        assertEquals("222", ((TextView) blocked.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvblock)).getText().toString());
        assertEquals(1, excepted.getAdapter().getItemCount());
        // Removing row 1 of "444,555" leaves only "444".
        assertEquals("444", ((TextView) excepted.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvblock)).getText().toString());
    }
}
