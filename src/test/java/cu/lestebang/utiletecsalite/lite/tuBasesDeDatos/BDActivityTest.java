/*
 * Drives BDActivity against a fresh phone database from PhoneDbFile and checks the rows its
 * searches show and the intents their buttons start. Every search goes through the search helper,
 * which picks the mode, fills the fields and presses search. It then waits for the RecyclerView to
 * get a new adapter, because results arrive off the main thread. Most tests store the file path
 * with PreferenceManager before building the activity; the first goes through the file picker
 * instead and checks that the path gets stored.
 */
package cu.lestebang.utiletecsalite.lite.tuBasesDeDatos;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.nononsenseapps.filepicker.FilePickerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Calendar;

import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Personal phone DB screen: choosing the file, the three searches and the row actions. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BDActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Recreated in setUp, so rows one test inserts never reach the next.
     */
    private File dbFile;

    @Before
    public void setUp() {
        // Granted up front so neither file access nor a row action stops at a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS);
        dbFile = PhoneDbFile.create();
    }

    @Test
    public void theFileChosenInThePickerBecomesTheDatabase() {
        BDActivity activity = Robolectric.buildActivity(BDActivity.class).setup().get();
        // No path is saved in this test, so the latest dialog is the one whose positive button
        // leads to the file picker.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the click's posted work so the picker intent has been started before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(FilePickerActivity.class.getName(), pick.getComponent().getClassName());
        Uri picked = FileProvider.getUriForFile(activity, "cu.lestebang.utiletecsalite.lite.provider", dbFile);
        // The result carries a FileProvider content Uri, not a path, yet the stored value must be
        // the file's absolute path, so the activity has to map the Uri back to the file.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(dbFile.getAbsolutePath(), PreferenceManager.readDBRuta(app));
    }

    @Test
    public void numberSearchShowsTheOwnerAndItsButtonsActOnIt() {
        PreferenceManager.saveDBRuta(app, dbFile.getPath());
        BDActivity activity = Robolectric.buildActivity(BDActivity.class).setup().get();
        // Mode 0 searches by number: the 8-digit query finds the movil row stored as 5351234567,
        // with the 53 prefix.
        RecyclerView rows = search(activity, 0, "51234567", "", 0);

        View row = rows.getChildAt(0);
        assertEquals("LUIS PEREZ ROJAS", text(row, R.id.tvNombreTBD));
        assertEquals("5351234567", text(row, R.id.tvTelefonoTBD));
        assertEquals("CALLE 23 No 105", text(row, R.id.tvDireccionTBD));
        row.findViewById(R.id.ibLLamada99BD).performClick();
        // The *99 button drops that prefix: *99 followed by 51234567.
        assertEquals(Uri.parse("tel:*9951234567"), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void combinedSearchKeepsToTheChosenProvinceAndEachRowCallsItsOwnNumber() {
        PreferenceManager.saveDBRuta(app, dbFile.getPath());
        BDActivity activity = Robolectric.buildActivity(BDActivity.class).setup().get();
        // province position 9 is Sancti Spiritus (code 41)
        RecyclerView rows = search(activity, 2, "", "ana", 9);
        // Fix holds two ANA rows, ANA GOMEZ in province 42 and ANA DIAZ in 41; only the 41 row
        // passes the province filter, so the count is 1.
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals("ANA DIAZ", text(rows.getChildAt(0), R.id.tvNombreTBD));

        rows = search(activity, 2, "", "perez rojas", 0);
        // Both PEREZ ROJAS rows come back, the fix row first and the movil row second, and both
        // are in province 7.
        assertEquals(2, rows.getAdapter().getItemCount());
        rows.getChildAt(0).findViewById(R.id.ibLLamadaNormalDB).performClick();
        // The fixed number gets its province code in front, 7 + 8321234 = 78321234, while the
        // movil row dials 51234567 without its 53.
        assertEquals(Uri.parse("tel:78321234"), shadowOf(app).getNextStartedActivity().getData());
        rows.getChildAt(1).findViewById(R.id.ibLLamadaNormalDB).performClick();
        assertEquals(Uri.parse("tel:51234567"), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void nameSearchMatchesAccentedNamesAndSavesTheContact() {
        PreferenceManager.saveDBRuta(app, dbFile.getPath());
        BDActivity activity = Robolectric.buildActivity(BDActivity.class).setup().get();
        // Mode 1 searches by name; the query keeps its accents and must still bring back the movil
        // row for 52223344.
        RecyclerView rows = search(activity, 1, "María López", "", 0);
        View row = rows.getChildAt(0);
        assertEquals("52223344", text(row, R.id.tvTelefonoTBD));
        row.findViewById(R.id.ibSaveContactBD).performClick();
        Intent save = shadowOf(app).getNextStartedActivity();
        // Saving starts a contact insert with the row's number in the PHONE extra.
        assertEquals(Intent.ACTION_INSERT, save.getAction());
        assertEquals("52223344", save.getStringExtra(android.provider.ContactsContract.Intents.Insert.PHONE));
    }

    @Test
    public void anIdentityFrom2000KeepsItsLeadingZeros() {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // ident is a TEXT column, so '00031212345' keeps its leading zeros; its first six digits
        // read as 00/03/12.
        db.execSQL("INSERT INTO movil VALUES ('54445566', 'ROSA DIAZ', '00031212345', 'MARTI 3', '41')");
        db.close();
        PreferenceManager.saveDBRuta(app, dbFile.getPath());
        BDActivity activity = Robolectric.buildActivity(BDActivity.class).setup().get();
        View row = search(activity, 0, "54445566", "", 0).getChildAt(0);
        // Only the date part of the text is checked; whatever follows it is left open.
        assertTrue(text(row, R.id.tvNacimientoTBD).startsWith("F. Nac: 00/03/12 "));

        row.findViewById(R.id.ibSyncBirthBD).performClick();
        Calendar begin = Calendar.getInstance();
        // The calendar intent's begin time, read in the local time zone, must fall on 12 March,
        // the day in the ident.
        begin.setTimeInMillis(shadowOf(app).getNextStartedActivity().getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(Calendar.MARCH, begin.get(Calendar.MONTH));
        assertEquals(12, begin.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * mode is the search spinner position, main the number or name field, name the extra name
     * field and province the province spinner position.
     */
    private static RecyclerView search(BDActivity activity, int mode, String main, String name, int province) {
        ((Spinner) activity.findViewById(R.id.spSeleccionBusqueda)).setSelection(mode);
        // Idles after the mode change so its listener runs before the fields are filled.
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) activity.findViewById(R.id.spSelectProvince)).setSelection(province);
        ((EditText) activity.findViewById(R.id.etMainFind)).setText(main);
        ((EditText) activity.findViewById(R.id.etFName)).setText(name);
        RecyclerView rows = activity.findViewById(R.id.recyclerviewODB);
        // Remembering the adapter from before the click lets the loop tell when the search has
        // delivered new rows.
        RecyclerView.Adapter before = rows.getAdapter();
        activity.findViewById(R.id.btnSearch).performClick();
        // Polls for up to 10 seconds, running main-thread work every 20 ms, until the adapter is
        // replaced; on timeout it falls through to the checks below.
        long end = System.currentTimeMillis() + 10000;
        while (rows.getAdapter() == before && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupted sleep fails the test instead of letting it go on with partial
                // results.
                throw new AssertionError(e);
            }
        }
        // Fails when no adapter was ever set.
        assertNotNull(rows.getAdapter());
        // Without a measure and layout pass the RecyclerView has no child views and getChildAt
        // returns null; 1080 by 1920 gives room for the rows the tests read.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
