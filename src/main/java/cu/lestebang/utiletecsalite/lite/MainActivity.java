/*
 * Runs the app's main screen: a navigation drawer and toolbar menu that swap one content fragment
 * inside container_body, a banner ad, and one-time startup work. onCreate picks the layout from
 * the dark_theme preference, starts a background update check and a database copy, posts a
 * first-run notification, shows home, then routes the launch intent by its "data" and "datawifi"
 * extras; onNewIntent routes later intents the same way. The static fields fragment, title and
 * viewIsAtHome are shared by displayView, gotoInternet, onOptionsItemSelected and onBackPressed,
 * which generally remove the fragment held there before replacing the container. A back press
 * returns to home from other screens, and leaving from home takes two presses within two seconds.
 */
package cu.lestebang.utiletecsalite.lite;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import cu.lestebang.utiletecsalite.lite.Configuracion.LocaleHelper;
import cu.lestebang.utiletecsalite.lite.Configuracion.NotificacionConfFrag.notifConfFragment;
import cu.lestebang.utiletecsalite.lite.Configuracion.SettingsFragment;
import cu.lestebang.utiletecsalite.lite.Home.HomeFragment;
import cu.lestebang.utiletecsalite.lite.MiCubacel.MiCubacelActivity;
import cu.lestebang.utiletecsalite.lite.Planes.PlanesFragment;
import cu.lestebang.utiletecsalite.lite.ServiciosUtiles.ServiciosUtilesFragment;
import cu.lestebang.utiletecsalite.lite.ayudaYcontacto.AyudaContactoFragment;
import cu.lestebang.utiletecsalite.lite.ayudaYcontacto.PoliticasActivity;
import cu.lestebang.utiletecsalite.lite.callIn.IncomingCallService;
import cu.lestebang.utiletecsalite.lite.cuentasPropias.CuentasPropiasFragment;
import cu.lestebang.utiletecsalite.lite.gsm.gsmFragment;
import cu.lestebang.utiletecsalite.lite.nautaInternet.internet.database.DataBaseHelper;
import cu.lestebang.utiletecsalite.lite.nautaInternet.nautaInternetFragment;
import cu.lestebang.utiletecsalite.lite.registroYgasto.CallSMSFragment;
import cu.lestebang.utiletecsalite.lite.sms2Wmms.SMSwMMSFragment;
import cu.lestebang.utiletecsalite.lite.util.ApkDownloadBroadcast;
import cu.lestebang.utiletecsalite.lite.util.Constants;
import cu.lestebang.utiletecsalite.lite.util.NotificationUtils;
import cu.lestebang.utiletecsalite.lite.util.Util;

import java.io.IOException;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Screen swaps keep the shown fragment in a static field rather than relying on the back stack, so
 * every navigation path must update fragment, title and viewIsAtHome together.
 */
public class MainActivity extends BaseActivity {

    /**
     * Captured at construction and used for the replace commits, while the remove commits go
     * through a fresh getSupportFragmentManager() call; both refer to the same activity's manager.
     */
    private final FragmentManager fragmentManager = getSupportFragmentManager();
    private SharedPreferences sharedPref;
    /**
     * Fragment currently placed in container_body. Being static, it outlives this activity
     * instance and is null only until the first displayView call of the process.
     */
    private static Fragment fragment;
    /**
     * Transaction used for the most recent replace; reassigned before each commit and never reused
     * after it.
     */
    private static FragmentTransaction fragmentTransaction = null;
    private DrawerLayout mDrawerLayout;
    /**
     * Toolbar title matching fragment, set in the same branch that picks the fragment.
     */
    private static String title;
    /**
     * True on home and on the screen opened by gotoInternet; onBackPressed uses it to choose
     * between returning to home and the double-press exit.
     */
    private static boolean viewIsAtHome;
    private AdView mAdView;
    /**
     * Set by the first back press on home and cleared by a delayed task 2000 ms later.
     */
    private boolean doubleBackToExitPressedOnce = false;
    private NavigationView navigationView;
    /**
     * Last instance whose onCreate ran, handed out by getInstance.
     */
    private static MainActivity mainActivity;
    private NotificationUtils mNotificationUtils;
    /**
     * Fixed notification IDs: posting again under the same ID replaces the earlier notification
     * instead of adding a second one.
     */
    private static final int NOTIFY_ID = 1337;
    private static final int NOTIFY_ID_UPDATE = 75369;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity.mainActivity = this;
        // Default shared preferences, read here for the theme flag.
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        // Set the theme from the SettingsPreferences
        if (sharedPref.getBoolean("dark_theme", false)) {
            // The layout must be set before any findViewById below, so both layouts need the same
            // view IDs (adView, toolbar, drawer_layout, nav_view, container_body).
            setContentView(R.layout.activity_main_dark);
        } else {
            setContentView(R.layout.activity_main);
        }

        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        // The listener toggles the banner: shown once an ad loads, GONE when the request fails so
        // no empty slot is left.
        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        mAdView.setAdListener(
                new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // Code to be executed when an ad finishes loading.
                        mAdView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // Code to be executed when an ad request fails.
                        mAdView.setVisibility(View.GONE);
                    }
                }
        );

        // The update check runs only when Util.isConected reports a connection; the thread-pool
        // executor lets it run alongside CargaSegundoPlanoHome instead of queuing behind it on the
        // default serial executor.
        if (Util.isConected(this)) {
            try {
                new getUpdate().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        Toolbar toolbar = findViewById(R.id.toolbar);
        // After this the toolbar is the action bar, so the menu icon arrives in
        // onOptionsItemSelected as android.R.id.home and opens the drawer.
        setSupportActionBar(toolbar);

        // Not null-checked because setSupportActionBar was just called with a toolbar.
        ActionBar ab = getSupportActionBar();
        ab.setHomeAsUpIndicator(R.drawable.ic_menu_black_24dp);
        ab.setDisplayHomeAsUpEnabled(true);

        mDrawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);

        // Setup Drawer Content
        if (navigationView != null) {
            setupDrawerContent(navigationView);
            // Checks the first drawer item to match the home screen that
            // displayView(R.id.nav_home) shows below.
            navigationView.getMenu().getItem(0).setChecked(true);
        }

        // First-run block: readInicio stays false until saveInicio(this, true) at its end, so it
        // runs only on a launch where that flag has not yet been saved.
        if (!cu.lestebang.utiletecsalite.lite.util.PreferenceManager.readInicio(this)) {
            Constants.initTuto = true;
            //Notificacion de Donacion
            Intent resultIntent = new Intent(this, MainActivity.class);
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            resultIntent.putExtra("data", true);
            // With request code 0 and FLAG_UPDATE_CURRENT a matching existing PendingIntent is
            // reused with its extras refreshed.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this,
                    0, resultIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // From API 26 a notification must belong to a channel, so the builder comes from
            // NotificationUtils; older versions use NotificationCompat with sound and auto-cancel
            // set by hand.
            if (Build.VERSION.SDK_INT >= 26) {
                mNotificationUtils = new NotificationUtils(this);
                Notification.Builder nb = mNotificationUtils.getAndroidChannelNotification(getString(R.string.notifTitleDona),
                        getString(R.string.notifCuerpoDona))
                        .setContentIntent(resultPendingIntent)
                        .setSmallIcon(R.drawable.ic_card_giftcard_black_24dp)
                        .setTicker(getString(R.string.notifTitleDona));
                mNotificationUtils.getManager().notify(NOTIFY_ID, nb.build());
            } else {
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
                mBuilder.setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_SOUND)
                        .setWhen(System.currentTimeMillis());

                mBuilder.setContentIntent(resultPendingIntent);

                mBuilder.setContentTitle(getString(R.string.notifTitleDona))
                        .setContentText(getString(R.string.notifCuerpoDona))
                        .setSmallIcon(R.drawable.ic_card_giftcard_black_24dp)
                        .setTicker(getString(R.string.notifTitleDona));

                NotificationManager mNotifyMgr =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                mNotifyMgr.notify(NOTIFY_ID, mBuilder.build());
            }

            // Saved only after the notification is posted, so the block does not repeat on later
            // launches.
            cu.lestebang.utiletecsalite.lite.util.PreferenceManager.saveInicio(this, true);
        }

        // Display selected fragment view
        this.displayView(R.id.nav_home);

        // Copies the database from assets off the UI thread; failures are only printed.
        new CargaSegundoPlanoHome().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Load the Policies
        if (!cu.lestebang.utiletecsalite.lite.util.PreferenceManager.readTerm(this).equals("OK")) {
            startActivity(new Intent(this, PoliticasActivity.class));
        }
        // Launch-intent routing, the same calls onNewIntent makes for later intents.
        this.gotToDialogDonate(this.getIntent());
        this.gotoInternet(this.getIntent());

        // readNotf gates the call to notifConfFragment.Notification.
        if (cu.lestebang.utiletecsalite.lite.util.PreferenceManager.readNotf((Context) this)) {
            notifConfFragment.Notification(this);
        }

        //Disable keyboard
        hideSoftKeyboard();

    }

    /**
     * Does nothing when no view has focus, since the window token comes from the focused view.
     */
    public void hideSoftKeyboard() {
        if (this.getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager)
                    this.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Focus is requested first because the input method is shown for the view that holds focus.
     */
    public void showSoftKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager)
                this.getSystemService(INPUT_METHOD_SERVICE);
        view.requestFocus();
        inputMethodManager.showSoftInput(view, 0);
    }

    /**
     * Returns the instance saved in onCreate, or null before any onCreate has run in this process.
     */
    public static MainActivity getInstance() {
        return MainActivity.mainActivity;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // LocaleHelper wraps the base context before the activity uses it, so every getString
        // resolves in the chosen language.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    // Validar para mostrar el dialog donar done estoy en el onNewIntent
    @Override
    protected void onNewIntent(Intent newIntent) {
        // Without setIntent, getIntent() would keep returning the launch intent.
        super.onNewIntent(newIntent);
        // HomeFragment.onStart reads the *99 and transfer actions from getIntent().
        setIntent(newIntent);

        // Routes the new intent the same way onCreate routes the launch intent.
        if (newIntent != null) {
            this.gotToDialogDonate(newIntent);
            this.gotoInternet(newIntent);
        }
    }

    /**
     * Uses the framework fragment manager, not the support one that holds the content fragments.
     */
    private void showAdviceDialog() {
        AdviceFragment adviceFragment = AdviceFragment.newInstance();
        adviceFragment.show(getFragmentManager(), "dialog");
    }

    //Validar para mostrar el dialog donar
    private void gotToDialogDonate(Intent newIntent) {
        // Defaults to false, so only intents carrying data=true, such as the first-run
        // notification's, open the dialog.
        boolean data = newIntent.getBooleanExtra("data", false);
        if (data) {
            // Without CALL_PHONE the permission is requested instead and the dialog is not opened
            // in this call.
            if (new Util().PermissionUECall(this)) {
                DonateFragment dialogFragment = DonateFragment.newInstance();
                dialogFragment.show(getFragmentManager(), "dialog");
            } else {
                this.SolicitarPermisoUECall();
            }
        }
    }

    //Validar para mostrar Nauta Internet
    private void gotoInternet(Intent newIntent) {
        // Opens the internet screen only when datawifi=true; the new fragment receives
        // datawifi=false in its arguments.
        boolean data = newIntent.getBooleanExtra("datawifi", false);
        if (data) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            // popBackStack is asynchronous; it runs after this method returns.
            getSupportFragmentManager().popBackStack();

            // The old fragment is removed in its own transaction before the replace below.
            if (fragment != null) {
                fragmentTransaction.remove(fragment);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.commit();
            }
            fragment = new nautaInternetFragment();
            Bundle args = new Bundle();
            args.putBoolean("datawifi", false);
            fragment.setArguments(args);
            title = getString(R.string.nav_nauta_internet);
            // Marked as home, so a back press on this screen goes to the double-press exit rather
            // than returning to HomeFragment.
            viewIsAtHome = true;

            if (fragment != null) {
                MainActivity.fragmentTransaction = fragmentManager.beginTransaction();
                MainActivity.fragmentTransaction.replace(R.id.container_body, fragment).commit();
                // set the toolbar title
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(title);
                }
            }

        }
    }

    // Add items to the action bar if it is present.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates R.menu.main; returning true shows the menu.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    // Handle presses on the action bar items
    @Override
    @SuppressLint("CommitTransaction")
    public boolean onOptionsItemSelected(MenuItem item) {
        // A transaction is begun and the back stack popped for every item, but only the settings
        // and help branches commit this transaction.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        getSupportFragmentManager().popBackStack();
        switch (item.getItemId()) {
            case android.R.id.home:
                // Returns early so the drawer toggle skips super.onOptionsItemSelected.
                mDrawerLayout.openDrawer(GravityCompat.START);
                return true;
            case R.id.action_minumero:
                // ACTION_CALL places the call straight away, which needs CALL_PHONE; without it
                // the permission is requested and nothing is dialled.
                if (new Util().PermissionUECall(this)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.selectMiNum);
                    String[] options = {"Opción 1", "Opción 2"};
                    // which is the index of the tapped row: 0 dials the first code, 1 the second.
                    builder.setItems(options, (dialog, which) -> {
                        // The 'which' argument contains the index position
                        dialog.dismiss();
                        switch (which) {
                            case 0:
                                startActivity(new Intent(Intent.ACTION_CALL,
                                        Uri.parse("tel:" + "*111*" + "7" + Uri.encode("#"))));
                                break;

                            case 1:
                                startActivity(new Intent(Intent.ACTION_CALL,
                                        Uri.parse("tel:" + "*120*" + "7" + Uri.encode("#"))));
                                break;
                            default:
                                break;
                        }
                    });
                    builder.show();

                } else {
                    this.SolicitarPermisoUECall();
                }
                break;
            case R.id.action_ofertas:
                // Opens MiCubacelActivity on top of this screen; the content fragment is left as
                // it is.
                Intent intent = new Intent(this, MiCubacelActivity.class);
                startActivity(intent);
                break;
            case R.id.action_donate:
                if (new Util().PermissionUECall(this)) {
                    DonateFragment dialogFragment = DonateFragment.newInstance();
                    dialogFragment.show(getFragmentManager(), "dialog");
                } else {
                    this.SolicitarPermisoUECall();
                }
                break;
            case R.id.action_settings:
                // Same swap as displayView: remove the held fragment, then replace the container.
                // viewIsAtHome is false, so back returns to home.
                fragmentTransaction.remove(fragment);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.commit();
                viewIsAtHome = false;
                fragment = new SettingsFragment();
                title = getString(R.string.nav_settings);
                MainActivity.fragmentTransaction = fragmentManager.beginTransaction();
                MainActivity.fragmentTransaction.replace(R.id.container_body, fragment).commit();
                // set the toolbar title
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(title);
                }
                break;
            case R.id.action_help:
                fragmentTransaction.remove(fragment);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.commit();
                viewIsAtHome = false;
                fragment = new AyudaContactoFragment();
                title = getString(R.string.nav_help);
                MainActivity.fragmentTransaction = fragmentManager.beginTransaction();
                MainActivity.fragmentTransaction.replace(R.id.container_body, fragment).commit();

                // set the toolbar title
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(title);
                }
                break;
            default:
                break;
        }

        // Items that break out of the switch still reach the superclass handler, which decides the
        // return value.
        return super.onOptionsItemSelected(item);
    }

    //Solicitar Permiso UECall
    private void SolicitarPermisoUECall() {
        // Request code 1; the user's answer arrives in the activity's permission-result callback.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.CALL_PHONE}, 1);
    }

    //Inicializar menu ...
    private void setupDrawerContent(NavigationView navigationView) {
        // Returning true marks the tapped item as selected in the drawer.
        navigationView.setNavigationItemSelectedListener(
                menuItem -> {
                    menuItem.setChecked(true);
                    displayView(menuItem.getItemId());
                    return true;
                });
    }

    //Invocar fragment
    @SuppressLint("CommitTransaction")
    private void displayView(int viewId) {
        // This transaction only removes the old fragment; the replace uses a separate one on
        // fragmentManager.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        try {
            // popBackStack throws IllegalStateException once the activity state is saved; the
            // exception is caught so navigation continues.
            getSupportFragmentManager().popBackStack();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        switch (viewId) {
            case R.id.nav_home:
                // Only home checks for null: on the first onCreate of the process fragment is
                // still null, so there is nothing to remove.
                if (fragment != null) {
                    fragmentTransaction.remove(fragment);
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    fragmentTransaction.commit();
                }
                fragment = new HomeFragment();
                title = getString(R.string.title_home);
                viewIsAtHome = true;
                break;
            case R.id.nav_plan_etecsa:
                // The remaining cases expect fragment to be non-null, which holds once onCreate's
                // displayView(R.id.nav_home) has run.
                fragmentTransaction.remove(fragment);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.commit();
                fragment = new PlanesFragment();
                title = getString(R.string.nav_planes_etecsa);
                viewIsAtHome = false;
                break;
            case R.id.nav_nauta_internet:
                fragmentTransaction.remove(fragment);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.commit();
                fragment = new nautaInternetFragment();
                title = getString(R.string.nav_nauta_internet);
                viewIsAtHome = false;
                break;
            case R.id.nav_sms_mms:
                fragmentTransaction.remove(fragment);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.commit();
                fragment = new SMSwMMSFragment();
                title = getString(R.string.nav_sms_mms);
                viewIsAtHome = false;
                break;
            case R.id.nav_cuentas_propias:
                fragmentTransaction.remove(fragment);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.commit();
                fragment = new CuentasPropiasFragment();
                title = getString(R.string.nav_cuentas_propias);
                viewIsAtHome = false;
                break;
            case R.id.nav_senal:
                fragmentTransaction.remove(fragment);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.commit();
                fragment = new gsmFragment();
                title = getString(R.string.nav_gsm);
                viewIsAtHome = false;
                break;
            case R.id.nav_servicios_utiles:
                fragmentTransaction.remove(fragment);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.commit();
                fragment = new ServiciosUtilesFragment();
                title = getString(R.string.nav_servicios_utiles);
                viewIsAtHome = false;
                break;
            case R.id.nav_llamada_sms_registro:
                fragmentTransaction.remove(fragment);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.commit();
                fragment = new CallSMSFragment();
                title = getString(R.string.nav_llamada_sms_registro);
                viewIsAtHome = false;
                break;
            case R.id.nav_help:
                fragmentTransaction.remove(fragment);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.commit();
                fragment = new AyudaContactoFragment();
                title = getString(R.string.nav_help);
                viewIsAtHome = false;
                break;
            case R.id.nav_salir:
                // Exit finishes the activity without changing fragment, so the replace below
                // commits the current fragment again.
                finish();
                break;
        }

        // The new fragment goes in with a fresh transaction; the title is set only when an action
        // bar exists.
        if (fragment != null) {
            MainActivity.fragmentTransaction = fragmentManager.beginTransaction();
            MainActivity.fragmentTransaction.replace(R.id.container_body, fragment).commit();
            // set the toolbar title
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(title);
            }
        }

        // Closes the drawer after every selection, including ones made from the toolbar-less
        // paths.
        mDrawerLayout.closeDrawer(GravityCompat.START);
    }

    // Boton de atras
    @Override
    public void onBackPressed() {
        // Created on every back press but used only when one of the tagged fragments below is
        // visible.
        SettingsFragment settingsFragment = new SettingsFragment();
        FragmentTransaction fragmentTransaction;

        // When a fragment tagged GEN_, APPE_, BD_, NOT_, REG_ or BACK_FRAGMENT is visible, back
        // replaces the container with a new SettingsFragment; fragment and viewIsAtHome stay
        // unchanged.
        if (fragmentManager.findFragmentByTag("GEN_FRAGMENT") != null && fragmentManager.findFragmentByTag("GEN_FRAGMENT").isVisible()) {
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.container_body, settingsFragment);
            fragmentTransaction.commit();
        } else if (fragmentManager.findFragmentByTag("APPE_FRAGMENT") != null && fragmentManager.findFragmentByTag("APPE_FRAGMENT").isVisible()) {
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.container_body, settingsFragment);
            fragmentTransaction.commit();
        } else if (fragmentManager.findFragmentByTag("BD_FRAGMENT") != null && fragmentManager.findFragmentByTag("BD_FRAGMENT").isVisible()) {
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.container_body, settingsFragment);
            fragmentTransaction.commit();
        } else if (fragmentManager.findFragmentByTag("NOT_FRAGMENT") != null && fragmentManager.findFragmentByTag("NOT_FRAGMENT").isVisible()) {
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.container_body, settingsFragment);
            fragmentTransaction.commit();
        } else if (fragmentManager.findFragmentByTag("REG_FRAGMENT") != null && fragmentManager.findFragmentByTag("REG_FRAGMENT").isVisible()) {
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.container_body, settingsFragment);
            fragmentTransaction.commit();
        } else if (fragmentManager.findFragmentByTag("BACK_FRAGMENT") != null && fragmentManager.findFragmentByTag("BACK_FRAGMENT").isVisible()) {
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.container_body, settingsFragment);
            fragmentTransaction.commit();
        } else {
            // Closing the drawer does not end the handling; the same press also navigates below.
            if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                mDrawerLayout.closeDrawer(GravityCompat.START);
            }

            // Away from home: remove the held fragment, show home and re-check the first drawer
            // item so the selection matches.
            if (!viewIsAtHome) {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction1 = fm.beginTransaction();
                getSupportFragmentManager().popBackStack();

                fragmentTransaction1.remove(fragment);
                fragmentTransaction1.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction1.commit();
                this.displayView(R.id.nav_home);
                navigationView.getMenu().getItem(0).setChecked(true);
            } else {
                // A second press while the flag is still set lets the activity close normally.
                if (doubleBackToExitPressedOnce) {
                    super.onBackPressed();
                    return;
                }
                this.doubleBackToExitPressedOnce = true;

                View rootView = findViewById(android.R.id.content);
                Snackbar snackbar = Snackbar.make(rootView, this.getString(R.string.maatras), Snackbar.LENGTH_SHORT);
                snackbar.show();

                // The flag resets after 2000 ms: with presses at 0 s and 1.5 s the second one
                // exits, while with presses at 0 s and 2.5 s the second only shows the snackbar
                // again.
                new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
            }
        }
    }

    /**
     * Copies the bundled database through DataBaseHelper on a worker thread; onPostExecute has no
     * extra work.
     */
    private class CargaSegundoPlanoHome extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... contexts) {
            try {
                DataBaseHelper myDbHelper = new DataBaseHelper(MainActivity.this);
                myDbHelper.copyDBFromAssets(MainActivity.this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the call overlay and stops IncomingCallService through the application context
        // before the activity context is torn down.
        IncomingCallService.clearView(getApplicationContext());

        Intent callServiceIntent = new Intent(getApplicationContext(), IncomingCallService.class);
        getApplicationContext().stopService(callServiceIntent);

        super.onDestroy();
    }

    /**
     * Asks a remote catalogue API about this package, pulls version fields out of the JSON text,
     * and posts an update notification when the remote version_code is higher than the installed
     * one.
     */
    private class getUpdate extends AsyncTask<Void, Void, Void> {
        Document document = null;
        /**
         * Starts at 404 so that a request that never got a response counts as failed.
         */
        int statusCode = 404;

        String appPackageName = getPackageName();
        /**
         * The "0" defaults keep Integer.valueOf in onPostExecute valid when a field is absent, and
         * a versionCode of "0" never triggers an update.
         */
        String versionApp = "0";
        String versionCode = "0";
        String apkFile;
        String changeLog;
        String error;

        @Override
        protected Void doInBackground(Void... voids) {
            Connection.Response response = null;
            try {
                // ignoreContentType is needed because Jsoup otherwise rejects a JSON response; the
                // timeout is 30 s and redirects are followed.
                response = Jsoup
                        .connect("https://www.apklis.cu/api/v1/application/?package_name=" + appPackageName)
                        .timeout(30 * 1000)
                        .method(Connection.Method.GET)
                        .ignoreContentType(true)
                        .followRedirects(true)
                        .execute();

            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
            try {
                if (response != null) {
                    // Jsoup wraps the JSON text in an HTML document; its string form is searched
                    // below as plain text.
                    document = response.parse();
                }
            } catch (IOException | NullPointerException e) {
                e.printStackTrace();
            }

            if (response != null) {
                statusCode = response.statusCode();
            }

            // Any status other than 200 ends the task here; onPostExecute checks statusCode again
            // before notifying.
            if (statusCode != 200) {
                error = "Error, compruebe su conexion";
                return null;
            }

            if (document != null) {
                // Parse jSon
                try {
                    // The text is cut at commas and each piece searched for a key. Example: the
                    // piece "version_code": 42} is cut from the key, split at ":" to get " 42}",
                    // and stripped to digits, giving "42".
                    String[] splitList = document.toString().split(",");
                    for (String partSplit : splitList) {
                        if (partSplit.contains("version_code")) {
                            String code = partSplit.substring(partSplit.indexOf("version_code")).split(":")[1].replaceAll("[^0-9]", "");
                            // An empty digit string leaves versionCode as it was, so
                            // Integer.valueOf later never sees "".
                            if (!code.isEmpty()) {
                                versionCode = code;
                            }
                        }
                        if (partSplit.contains("version_name")) {
                            // Keeps the text between the first and second colon with quotes
                            // removed, e.g. "version_name":"2.1" gives 2.1.
                            versionApp = partSplit.split(":")[1].replace("\"", "");
                        }
                        if (partSplit.contains("apk_file")) {
                            apkFile = partSplit.split(":")[1].replace("\"", "") + ":" + partSplit.split(":")[2].replace("\"", "");
                        }
                        if (partSplit.contains("changelog")) {
                            changeLog = partSplit.split(":")[1].replace("\"", "");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            PackageInfo pInfo = null;
            int version = 0;
            try {
                // If the package lookup fails, version stays 0 and any remote code above 0 counts
                // as newer.
                pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                version = pInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // Example: installed versionCode 41 and remote "42" give 41 < 42 with status 200, so
            // the notification is posted.
            if (version < Integer.valueOf(versionCode) && statusCode == 200) {
                Uri uri;
                Intent intent;
                try {
                    // Tapping the notification body opens the package's latest-version page
                    // through ACTION_VIEW.
                    uri = Uri
                            .parse("https://www.apklis.cu/es/application/" + appPackageName + "/latest");
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                } catch (ActivityNotFoundException anfe) {
                    uri = Uri
                            .parse("https://www.apklis.cu/es/application/" + appPackageName + "/latest");
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent mPendingIntent = PendingIntent.getActivity(MainActivity.this, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                // The download action sends a broadcast to ApkDownloadBroadcast carrying apkFile
                // as "url"; apkFile stays null when no apk_file piece was found.
                Intent intdown = new Intent(MainActivity.this, ApkDownloadBroadcast.class);
                intdown.putExtra("url", apkFile);
                PendingIntent mIntent = PendingIntent.getBroadcast(MainActivity.this, 201812, intdown, PendingIntent.FLAG_UPDATE_CURRENT);

                // Same API split as the first-run notification; NOTIFY_ID_UPDATE lets a later
                // check replace this notification instead of stacking a second one.
                if (Build.VERSION.SDK_INT >= 26) {
                    mNotificationUtils = new NotificationUtils(MainActivity.this);
                    Notification.Builder nb = mNotificationUtils.getAndroidChannelNotification(MainActivity.this.getString(R.string.update),
                            MainActivity.this.getString(R.string.update_description, versionApp))
                            .setContentIntent(mPendingIntent)
                            .addAction(R.drawable.ic_file_download_black_24dp, MainActivity.this.getString(R.string.perform_action_descargar), mIntent)
                            .setSmallIcon(R.drawable.ic_update_black_24dp)
                            .setTicker(MainActivity.this.getString(R.string.update));
                    mNotificationUtils.getManager().notify(NOTIFY_ID_UPDATE, nb.build());
                } else {
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(MainActivity.this);
                    mBuilder.setAutoCancel(true)
                            .setDefaults(Notification.DEFAULT_SOUND)
                            .setWhen(System.currentTimeMillis());

                    mBuilder.setContentIntent(mPendingIntent);

                    mBuilder.setContentTitle(MainActivity.this.getString(R.string.update))
                            .setContentText(MainActivity.this.getString(R.string.update_description, versionApp))
                            .addAction(R.drawable.ic_file_download_black_24dp, MainActivity.this.getString(R.string.perform_action_descargar), mIntent)
                            .setSmallIcon(R.drawable.ic_update_black_24dp)
                            .setTicker(MainActivity.this.getString(R.string.update));

                    NotificationManager mNotifyMgr =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotifyMgr.notify(NOTIFY_ID_UPDATE, mBuilder.build());
                }
            }
            super.onPostExecute(aVoid);
        }
    }
}
