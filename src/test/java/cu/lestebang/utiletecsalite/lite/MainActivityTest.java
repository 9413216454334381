/*
 * Starts MainActivity under Robolectric and checks first launch, drawer and overflow navigation,
 * Back handling, theme and night-mode recreation, widget and notification actions, and the update
 * offer. Most tests go through start(), which saves accepted terms first. Only the first-launch
 * test skips it and expects the terms screen. shown() reads the fragment in container_body.
 * started() consumes started intents past permission requests, and notification() reads posted
 * notifications by id. Work that runs off the main thread, such as the database copy and the store
 * check, is awaited by polling with a deadline, because idle() only runs tasks posted to the main
 * looper.
 */
package cu.lestebang.utiletecsalite.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;

import androidx.test.runner.lifecycle.ActivityLifecycleCallback;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import java.util.ArrayList;
import java.util.List;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import cu.lestebang.utiletecsalite.lite.Configuracion.SettingsFragment;
import cu.lestebang.utiletecsalite.lite.Home.HomeFragment;
import cu.lestebang.utiletecsalite.lite.MiCubacel.MiCubacelActivity;
import cu.lestebang.utiletecsalite.lite.Planes.PlanesFragment;
import cu.lestebang.utiletecsalite.lite.ServiciosUtiles.ServiciosUtilesFragment;
import cu.lestebang.utiletecsalite.lite.ayudaYcontacto.AyudaContactoFragment;
import cu.lestebang.utiletecsalite.lite.ayudaYcontacto.PoliticasActivity;
import cu.lestebang.utiletecsalite.lite.cuentasPropias.CuentasPropiasFragment;
import cu.lestebang.utiletecsalite.lite.gsm.gsmFragment;
import cu.lestebang.utiletecsalite.lite.nautaInternet.nautaInternetFragment;
import cu.lestebang.utiletecsalite.lite.registroYgasto.CallSMSFragment;
import cu.lestebang.utiletecsalite.lite.sms2Wmms.SMSwMMSFragment;
import cu.lestebang.utiletecsalite.lite.util.ApkDownloadBroadcast;
import cu.lestebang.utiletecsalite.lite.testing.LocalServers;
import cu.lestebang.utiletecsalite.lite.testing.TestProviders;
import replacement.ApklisServer;
import replacement.Servers;

/** App start, navigation and Back, update check. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Application used for grants, preferences, the database path and system services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static void idle() {
        // Runs only the main-looper tasks posted so far. Background threads are not waited for.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity start() {
        // Fully qualified because android.preference.PreferenceManager is imported here. Saving
        // the terms as accepted keeps the terms screen out of the started intents.
        cu.lestebang.utiletecsalite.lite.util.PreferenceManager.saveTerm(app, "OK");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return a;
    }

    private static Fragment shown(AppCompatActivity a) {
        // Every screen is placed in container_body, so this is the one on display.
        return a.getSupportFragmentManager().findFragmentById(R.id.container_body);
    }

    /** The next activity started, past the permission requests Home makes on its way. */
    private static Intent started(Activity a) {
        // Same contract as Home's helper: it consumes started intents and drops
        // REQUEST_PERMISSIONS entries.
        Intent i = shadowOf(a).getNextStartedActivity();
        while (i != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction())) {
            i = shadowOf(a).getNextStartedActivity();
        }
        return i;
    }

    private static Notification notification(int id) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null while nothing is posted under the id, which the update test polls for.
        return shadowOf(nm).getNotification(id);
    }

    @Test
    @Config(qualifiers = "+night")
    public void firstStartShowsHomeTermsAndTheDonationNotice() throws Exception {
        // Theme and dark mode come from the default shared preferences under these keys. The
        // "+night" qualifier gives the matching configuration.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("current_theme", "Teal").putBoolean("dark_theme", true).commit();
        // Turns on the balance notification that is checked under id 1991 further down.
        cu.lestebang.utiletecsalite.lite.util.PreferenceManager.saveNotf(app, true);
        // The controller is kept so the notification tap can later be delivered as a new intent.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        idle();

        // theme and dark layout from the settings
        TypedValue primary = new TypedValue();
        // Resolving colorPrimary through the activity theme shows which colour theme was applied.
        // "Teal" must map to tealPrimary.
        a.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.colorPrimary, primary, true);
        assertEquals(a.getResources().getColor(R.color.tealPrimary), primary.data);
        assertEquals(a.getResources().getColor(R.color.main_background_dark),
                ((ColorDrawable) a.findViewById(R.id.drawer_layout).getBackground()).getColor());
        // no ad: the stand-in view is hidden
        assertEquals(View.GONE, a.findViewById(R.id.adView).getVisibility());
        // toolbar, drawer, Home
        assertEquals(a.getString(R.string.title_home), a.getSupportActionBar().getTitle());
        assertTrue(shown(a) instanceof HomeFragment);
        assertTrue(((NavigationView) a.findViewById(R.id.nav_view)).getMenu().getItem(0).isChecked());
        // terms until accepted
        assertEquals(PoliticasActivity.class.getName(), started(a).getComponent().getClassName());
        // first launch: donation notice once; the balance notification as set
        Notification dona = notification(1337);
        assertEquals(a.getString(R.string.notifTitleDona), dona.extras.getString(Notification.EXTRA_TITLE));
        // readInicio is set after the first start, so the donation notice is posted once.
        assertTrue(cu.lestebang.utiletecsalite.lite.util.PreferenceManager.readInicio(app));
        assertNotNull(notification(1991));
        // crash reports as the application declares them
        assertTrue(ACRA.isInitialised());
        assertEquals("crash.reports@mail.example", ACRA.getConfig().mailTo());
        assertEquals(R.string.maacram, ACRA.getConfig().resToastText());
        // the bundled database is copied in the background
        java.io.File db = app.getDatabasePath("utiletecsa");
        // The database copy runs off the main thread, so its file is polled for up to ten seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!db.exists() && System.currentTimeMillis() < end) Thread.sleep(20);
        assertTrue(db.exists());
        // tapping the notice opens the donation dialog
        shadowOf(app).grantPermissions("android.permission.CALL_PHONE");
        // The notice's PendingIntent is replayed as a new intent to the running activity. The
        // dialog lives in the platform fragment manager under the tag "dialog", not in the support
        // one.
        Intent tap = shadowOf(dona.contentIntent).getSavedIntent();
        c.newIntent(tap);
        idle();
        assertTrue(a.getFragmentManager().findFragmentByTag("dialog") instanceof DonateFragment);
    }

    @Test
    public void drawerAndOverflowItemsOpenTheirScreens() {
        MainActivity a = start();
        NavigationView nav = a.findViewById(R.id.nav_view);
        // Each row lists a menu id, the fragment class it must show and the toolbar title string.
        // Home comes last, so the activity ends back on Home.
        Object[][] drawer = {
                {R.id.nav_plan_etecsa, PlanesFragment.class, R.string.nav_planes_etecsa},
                {R.id.nav_nauta_internet, nautaInternetFragment.class, R.string.nav_nauta_internet},
                {R.id.nav_sms_mms, SMSwMMSFragment.class, R.string.nav_sms_mms},
                {R.id.nav_cuentas_propias, CuentasPropiasFragment.class, R.string.nav_cuentas_propias},
                {R.id.nav_senal, gsmFragment.class, R.string.nav_gsm},
                {R.id.nav_servicios_utiles, ServiciosUtilesFragment.class, R.string.nav_servicios_utiles},
                {R.id.nav_llamada_sms_registro, CallSMSFragment.class, R.string.nav_llamada_sms_registro},
                {R.id.nav_help, AyudaContactoFragment.class, R.string.nav_help},
                {R.id.nav_home, HomeFragment.class, R.string.title_home},
        };
        for (Object[] item : drawer) {
            // Every item must swap the fragment, show it, set the title and close the drawer.
            nav.getMenu().performIdentifierAction((Integer) item[0], 0);
            idle();
            assertEquals(item[1], shown(a).getClass());
            assertTrue(shown(a).isVisible());
            assertEquals(a.getString((Integer) item[2]), a.getSupportActionBar().getTitle());
            assertFalse(((DrawerLayout) a.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
        }

        // Settings and help replace the fragment, while the offers item starts a separate
        // activity.
        shadowOf(a).clickMenuItem(R.id.action_settings);
        idle();
        assertEquals(SettingsFragment.class, shown(a).getClass());
        shadowOf(a).clickMenuItem(R.id.action_help);
        idle();
        assertEquals(AyudaContactoFragment.class, shown(a).getClass());
        shadowOf(a).clickMenuItem(R.id.action_ofertas);
        assertEquals(MiCubacelActivity.class.getName(), started(a).getComponent().getClassName());

        // donation and "Mi número" need CALL_PHONE
        shadowOf(a).clickMenuItem(R.id.action_donate);
        idle();
        // Without CALL_PHONE the donation dialog is not shown. The permission is requested
        // instead.
        assertNull(a.getFragmentManager().findFragmentByTag("dialog"));
        assertEquals("android.permission.CALL_PHONE", shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions("android.permission.CALL_PHONE");
        shadowOf(a).clickMenuItem(R.id.action_donate);
        idle();
        DonateFragment donate = (DonateFragment) a.getFragmentManager().findFragmentByTag("dialog");
        android.app.AlertDialog d = (android.app.AlertDialog) donate.getDialog();
        ((com.rey.material.widget.EditText) d.findViewById(R.id.etGiftMoneyA)).setText("25");
        ((com.rey.material.widget.EditText) d.findViewById(R.id.etGiftPasswordA)).setText("1234");
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The donation becomes a transfer call to the app's own number, MyApplication.myNum, with
        // the typed PIN and amount.
        assertEquals("tel:*234*1*" + MyApplication.myNum + "*1234*25%23", started(a).getData().toString());

        shadowOf(a).clickMenuItem(R.id.action_minumero);
        idle();
        android.support.v7.app.AlertDialog mine = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = mine.getListView();
        // The second entry of the "Mi número" list dials *120*7#.
        shadowOf(items).performItemClick(1);
        idle();
        assertEquals("tel:*120*7%23", started(a).getData().toString());

        nav.getMenu().performIdentifierAction(R.id.nav_salir, 0);
        // The exit item finishes the activity.
        assertTrue(a.isFinishing());
    }

    @Test
    public void widgetAndNotificationActionsReachHome() throws Exception {
        shadowOf(app).grantPermissions("android.permission.CALL_PHONE", "android.permission.READ_CONTACTS");
        cu.lestebang.utiletecsalite.lite.util.PreferenceManager.saveTerm(app, "OK");
        ActivityController<MainActivity> f99 = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).setAction("cu.lestebang.utiletecsa.intent.action.LLAMA_F99")).setup();
        MainActivity a = f99.get();
        idle();
        assertEquals(Intent.ACTION_PICK, started(a).getAction());

        ActivityController<MainActivity> qr = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .setAction("QR_TRASFERENCIA").putExtra("PhoneQRTrans", "55551234")).setup();
        a = qr.get();
        idle();
        assertEquals("55551234", ((android.widget.TextView) a.findViewById(R.id.inputetNumDestinTransferencia)).getText().toString());

        // Home's own "BD" item
        shadowOf(a).clickMenuItem(81);
        assertEquals(cu.lestebang.utiletecsalite.lite.tuBasesDeDatos.BDActivity.class.getName(), started(a).getComponent().getClassName());

        // a *99 action reaching the running app (notification or widget) while it is in the background:
        // as a single task, the one running MainActivity gets it as a new intent
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK,
                app.getPackageManager().getActivityInfo(new ComponentName(app, MainActivity.class), 0).launchMode);
        // Earlier instances are destroyed so only one MainActivity is running.
        f99.destroy();
        qr.destroy();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // Drains whatever the plain start launched, so the next read sees only the picker.
        started(c.get());
        c.pause().stop();
        // The intent arrives while the activity is stopped. The picker must still start once the
        // activity resumes.
        c.newIntent(new Intent(app, MainActivity.class).setAction("TU_LLAMAS"));
        c.restart().start().resume();
        idle();
        Intent pick = started(c.get());
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Added here because this class has no setUp contact.
        long ana = TestProviders.contacts().addContact("Ana", "+53 5555-1234");
        shadowOf(c.get()).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, String.valueOf(ana))));
        // The picked contact is dialled with *99 and its separators stripped.
        assertEquals("tel:*9955551234", started(c.get()).getData().toString());
    }

    @Test
    public void recreatedOnHomeAndOnAnotherScreenKeepsItsToolbar() {
        cu.lestebang.utiletecsalite.lite.util.PreferenceManager.saveTerm(app, "OK");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // Recreating on Home must keep the Home title on the new toolbar.
        c.recreate();
        idle();
        Toolbar toolbar = c.get().findViewById(R.id.toolbar);
        assertEquals(c.get().getString(R.string.title_home), toolbar.getTitle());
        ((NavigationView) c.get().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_senal, 0);
        idle();
        // Recreating on another screen, here the signal one, must still leave a visible toolbar.
        c.recreate();
        idle();
        assertTrue(((Toolbar) c.get().findViewById(R.id.toolbar)).isShown());
    }

    /** Each MainActivity created from here on. */
    /** Held here: the monitor keeps its callbacks only weakly. */
    private static ActivityLifecycleCallback counter;

    private static List<Activity> creations() {
        // Each call swaps in a new static callback and a fresh list. Only CREATED stages of
        // MainActivity are counted, so the list holds the instances made after this point.
        List<Activity> created = new ArrayList<>();
        counter = (activity, stage) -> {
            if (stage == Stage.CREATED && activity instanceof MainActivity) created.add(activity);
        };
        ActivityLifecycleMonitorRegistry.getInstance().addLifecycleCallback(counter);
        return created;
    }

    /** Settings > Apariencia. */
    private static MainActivity appearance(MainActivity a) {
        shadowOf(a).clickMenuItem(R.id.action_settings);
        idle();
        // Opens the Appearance screen through its link in Settings.
        a.findViewById(R.id.tvAppearanceLinkSett).performClick();
        idle();
        return a;
    }

    private static boolean night(Activity a) {
        // Checks only the night bits of uiMode, ignoring the UI type bits.
        return (a.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    @Test
    public void aThemeTapRecreatesOnceInTheNewColour() {
        MainActivity a = appearance(start());
        List<Activity> created = creations();
        // One tap on the teal option must recreate the activity exactly once, and the new instance
        // must be teal and on Home.
        a.findViewById(R.id.radioButtonTea).performClick();
        idle();
        assertEquals(1, created.size());
        MainActivity b = (MainActivity) created.get(0);
        TypedValue primary = new TypedValue();
        b.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.colorPrimary, primary, true);
        assertEquals(b.getResources().getColor(R.color.tealPrimary), primary.data);
        assertEquals(HomeFragment.class, shown(b).getClass());
        // As in the Back test, the first Back on Home keeps the activity and the second one
        // finishes it.
        b.onBackPressed();
        idle();
        b.onBackPressed();
        assertTrue(b.isFinishing());
    }

    @Test
    public void nightModeRecreatesOnceAndLaterStartsAreDarkFromTheFirstCreation() {
        MainActivity a = appearance(start());
        List<Activity> created = creations();
        ((Switch) a.findViewById(R.id.swNightMode)).setChecked(true);
        idle();
        assertEquals(1, created.size());
        assertTrue(night(created.get(0)));
        created.clear();
        // A later normal start counts one creation and is already night, so no extra recreation is
        // needed to apply it.
        a = appearance(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals(1, created.size());
        assertTrue(night(a));
        ((Switch) a.findViewById(R.id.swNightMode)).setChecked(false);
        idle();
        // Turning night mode off adds exactly one more creation, which is not night.
        assertEquals(2, created.size());
        assertFalse(night(created.get(1)));
    }

    @Test
    public void backGoesToSettingsThenHomeThenExitsOnTheSecondPress() {
        MainActivity a = start();
        shadowOf(a).clickMenuItem(R.id.action_settings);
        idle();
        a.findViewById(R.id.tvGeneralLinkSett).performClick();
        idle();
        // The general settings screen is added under the tag "GEN_FRAGMENT".
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("GEN_FRAGMENT").isVisible());
        // Back steps from general settings to Settings, then to Home with the first drawer item
        // checked.
        a.onBackPressed();
        idle();
        assertEquals(SettingsFragment.class, shown(a).getClass());
        a.onBackPressed();
        idle();
        assertEquals(HomeFragment.class, shown(a).getClass());
        assertTrue(((NavigationView) a.findViewById(R.id.nav_view)).getMenu().getItem(0).isChecked());
        // The first Back on Home keeps the activity. Only the second press finishes it.
        a.onBackPressed();
        idle();
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void aNewerStoreVersionOffersTheDownload() throws Exception {
        ApklisServer store = new ApklisServer();
        // The store lists version code 25, name "2.5", for this package. Servers.route sends the
        // store's host to the local server that LocalServers starts.
        store.publish("cu.lestebang.utiletecsalite.lite", "UtilEtecsa Lite", 25, "2.5", "Mejoras y correcciones");
        Servers.route(ApklisServer.HOST, store);
        LocalServers.start();
        // Storage permission is granted so the download can be offered and written.
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        MainActivity a = start();
        long end = System.currentTimeMillis() + 20000;
        // The version check runs off the main thread, so the test polls for up to twenty seconds,
        // idling each round so posted work runs.
        while (notification(75369) == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            idle();
        }
        Notification n = notification(75369);
        // The text names the newer version. Tapping the notification opens the store's latest page
        // for the package.
        assertEquals(a.getString(R.string.update_description, "2.5"), n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("https://www.apklis.cu/es/application/cu.lestebang.utiletecsalite.lite/latest",
                shadowOf(n.contentIntent).getSavedIntent().getData().toString());
        // The first action is a broadcast to ApkDownloadBroadcast. Calling its onReceive here must
        // queue exactly one download.
        Intent download = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals(ApkDownloadBroadcast.class.getName(), download.getComponent().getClassName());
        new ApkDownloadBroadcast().onReceive(app, download);
        ShadowDownloadManager dm = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, dm.getRequestCount());
        ShadowDownloadManager.ShadowRequest r = shadowOf(dm.getRequest(0));
        // The download takes the APK for version code 25, saves it under Download with a fixed
        // file name and is not allowed over roaming.
        assertEquals("https://www.apklis.cu/media/apks/cu.lestebang.utiletecsalite.lite-25.apk", r.getUri().toString());
        assertTrue(r.getDestination().toString().endsWith("Download/UtilEsLite.apk"));
        assertFalse(r.getAllowedOverRoaming());
    }
}
