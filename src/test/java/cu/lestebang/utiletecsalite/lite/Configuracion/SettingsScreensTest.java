/*
 * Robolectric tests of the separate settings screens: appearance, records, database path and
 * backup. Each screen is shown alone in a bare host activity. Clicks, checkboxes and material
 * dialogs are driven, and the values are read back from PreferenceManager, the default shared
 * preferences and the latest toast. Several tests show a screen again before a later step, so that
 * step starts from a newly created screen.
 */
package cu.lestebang.utiletecsalite.lite.Configuracion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import com.nononsenseapps.filepicker.FilePickerActivity;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.widget.CheckBox;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import cu.lestebang.utiletecsalite.lite.Configuracion.AppearanceConfFrag.appeaConfFragment;
import cu.lestebang.utiletecsalite.lite.Configuracion.Backup.backupConfFragment;
import cu.lestebang.utiletecsalite.lite.Configuracion.BaseDeDatosConfFrag.bdConfFragment;
import cu.lestebang.utiletecsalite.lite.Configuracion.RegistroConfFrag.regConfFragment;
import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * BODY is the id of the host's only container. show() places each fragment into it.
     */
    private static final int BODY = 0x7f0f0001;

    /** Hosts one settings screen the way MainActivity does, in a body container. */
    public static class Host extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // An AppCompat theme must be set before super.onCreate, or creating the activity
            // fails.
            setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
            // The settings screens recreate the activity; like MainActivity, which shows Home
            // again, the recreated host does not bring the old screen back.
            super.onCreate(null);
            FrameLayout body = new FrameLayout(this);
            body.setId(BODY);
            setContentView(body);
        }
    }

    private static Host show(Fragment fragment) {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // commitNow attaches the screen before returning. Idling then runs whatever the screen
        // posted while it started.
        host.getSupportFragmentManager().beginTransaction().replace(BODY, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    private static Dialog reyDialog(Host host) {
        // The click posts the dialog fragment, so the looper is idled before the fragment manager
        // is searched.
        shadowOf(Looper.getMainLooper()).idle();
        // The first DialogFragment found is taken. Its Dialog is the material dialog the screen
        // opened.
        for (Fragment f : host.getSupportFragmentManager().getFragments())
            if (f instanceof DialogFragment)
                return (Dialog) ((DialogFragment) f).getDialog();
        throw new AssertionError("no dialog shown");
    }

    private static void clickOk(Dialog dialog) {
        // Dialog.ACTION_POSITIVE is the id of the dialog's OK button. Idling afterwards runs what
        // its listener posted.
        dialog.findViewById(Dialog.ACTION_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void appearanceWritesHomeCardsThemeAndNightMode() {
        Host host = show(new appeaConfFragment());
        Context c = host.getApplicationContext();
        CheckBox saldo = host.findViewById(R.id.cbHSSaldo);
        // The balance card starts checked.
        assertTrue(saldo.isChecked());
        saldo.setChecked(false);
        // readViewHome lists the checked cards by name. Unchecking the balance card removes only
        // "cbHSSaldo" and keeps "cbHSBono".
        assertFalse(PreferenceManager.readViewHome(c).contains("cbHSSaldo"));
        assertTrue(PreferenceManager.readViewHome(c).contains("cbHSBono"));
        saldo.setChecked(true);
        assertTrue(PreferenceManager.readViewHome(c).contains("cbHSSaldo"));

        ((RadioButton) host.findViewById(R.id.radioButtonTea)).setChecked(true);
        // The theme goes into the default shared preferences under "current_theme" as "Teal", not
        // into PreferenceManager.
        assertEquals("Teal", android.preference.PreferenceManager.getDefaultSharedPreferences(c)
                .getString("current_theme", null));

        host = show(new appeaConfFragment());
        ((Switch) host.findViewById(R.id.swNightMode)).setChecked(true);
        // Night mode is stored as "dark_theme" = true, and the user is told by a toast to restart
        // the app.
        assertTrue(android.preference.PreferenceManager.getDefaultSharedPreferences(c)
                .getBoolean("dark_theme", false));
        assertEquals(c.getString(R.string.restartApp), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordsDialogsSaveGraphMaximumLimitAndMinuteCost() {
        Host host = show(new regConfFragment());
        Context c = host.getApplicationContext();

        host.findViewById(R.id.tvConfigGraphSize).performClick();
        Dialog d = reyDialog(host);
        EditText max = d.findViewById(R.id.etMaxMoney);
        // The dialog opens showing the currently saved maximum.
        assertEquals(String.valueOf(PreferenceManager.readMaxM(c)), max.getText().toString());
        max.setText("");
        clickOk(d);
        // With the field emptied, OK leaves the maximum at 5.
        assertEquals(5, PreferenceManager.readMaxM(c));

        // a number too big for an int is not taken, and the screen carries on
        host = show(new regConfFragment());
        host.findViewById(R.id.tvConfigGraphSize).performClick();
        d = reyDialog(host);
        ((EditText) d.findViewById(R.id.etMaxMoney)).setText("99999999999");
        clickOk(d);
        assertEquals(5, PreferenceManager.readMaxM(c));
    }

    @Test
    public void recordsMinuteCostAndFriendPrice() {
        Host host = show(new regConfFragment());
        Context c = host.getApplicationContext();

        host.findViewById(R.id.tvMinuteCost).performClick();
        Dialog d = reyDialog(host);
        ((EditText) d.findViewById(R.id.etMinsCost)).setText("");
        clickOk(d);
        // An empty minute cost shows the inNum toast instead of saving.
        assertEquals(c.getString(R.string.inNum), ShadowToast.getTextOfLatestToast());

        // The second try runs on a fresh screen.
        host = show(new regConfFragment());
        host.findViewById(R.id.tvMinuteCost).performClick();
        d = reyDialog(host);
        ((EditText) d.findViewById(R.id.etMinsCost)).setText("40");
        clickOk(d);
        // "40" is stored as the int 40.
        assertEquals(40, PreferenceManager.readMinsCost(c));

        ((RadioButton) host.findViewById(R.id.rbFreeFriend)).setChecked(true);
        // The friend price is stored as a string: "gratis" for free, "20" for twenty cents.
        assertEquals("gratis", PreferenceManager.readVFriendPrice(c));
        ((RadioButton) host.findViewById(R.id.rb20centsFriend)).setChecked(true);
        assertEquals("20", PreferenceManager.readVFriendPrice(c));
    }

    @Test
    public void databaseScreenPicksTheFileAndShowsIt() {
        Host host = show(new bdConfFragment());
        TextView ruta = host.findViewById(R.id.tvBDRutaActual);
        // Before any file is picked, the label shows the no-path text.
        assertEquals(host.getString(R.string.bdc_sin_ruta), ruta.getText().toString());

        // without storage permission only the permission is asked for
        host.findViewById(R.id.tvBDRuta).performClick();
        // Under Robolectric the permission request shows up as a started activity with the
        // REQUEST_PERMISSIONS action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(host).getNextStartedActivity().getAction());

        // With both storage permissions granted, the same click starts the file picker for a
        // result instead.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.findViewById(R.id.tvBDRuta).performClick();
        Intent picker = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(FilePickerActivity.class.getName(), picker.getComponent().getClassName());

        File db = new File(Environment.getExternalStorageDirectory(), "Contact2BD");
        // receiveResult hands the picker's answer back to the screen as if the user had chosen the
        // file.
        shadowOf(host).receiveResult(picker, Activity.RESULT_OK,
                // the picker answers with its provider uri for the chosen file
                new Intent().setData(Uri.parse("content://cu.lestebang.utiletecsalite.lite.provider/root"
                        + db.getAbsolutePath())));
        // The stored path and the label are the part of the uri after "root". For ".../root"
        // followed by the file's absolute path, that is the absolute path of Contact2BD.
        assertEquals(db.getAbsolutePath(), PreferenceManager.readDBRuta(host));
        assertEquals(db.getAbsolutePath(), ruta.getText().toString());
    }

    @Test
    public void backupSavesTheSettingsAndRestoresThem() throws Exception {
        Host host = show(new backupConfFragment());
        Context c = host.getApplicationContext();
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Three values of different kinds are set: a string, an int and a boolean. Together they
        // show that restore brings back each kind.
        PreferenceManager.saveLockedCall(c, "{99}\nfix\n");
        PreferenceManager.saveMinsCost(c, 40);
        PreferenceManager.saveNotf(c, true);
        File prefsDir = new File(c.getApplicationInfo().dataDir, "shared_prefs");
        // The loop waits up to 100 rounds of 20 ms, 2 seconds in all, until the shared_prefs
        // folder holds at least three files, so the backup sees them on disk.
        for (int i = 0; i < 100 && (prefsDir.list() == null || prefsDir.list().length < 3); i++)
            Thread.sleep(20);

        host.findViewById(R.id.tvBackupCrear).performClick();
        assertEquals(c.getString(R.string.bkc_creada), ShadowToast.getTextOfLatestToast());

        // The values are overwritten with others before the restore. Getting the first values back
        // then proves the restore did the work.
        PreferenceManager.saveLockedCall(c, "");
        PreferenceManager.saveMinsCost(c, 35);
        PreferenceManager.saveNotf(c, false);
        host.findViewById(R.id.tvBackupRestaurar).performClick();
        assertEquals(c.getString(R.string.bkc_restaurada), ShadowToast.getTextOfLatestToast());
        assertEquals("{99}\nfix\n", PreferenceManager.readLockedCall(c));
        assertEquals(40, PreferenceManager.readMinsCost(c));
        assertTrue(PreferenceManager.readNotf(c));
    }
}
