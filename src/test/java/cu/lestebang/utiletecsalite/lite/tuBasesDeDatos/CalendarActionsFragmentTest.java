package cu.lestebang.utiletecsalite.lite.tuBasesDeDatos;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.testing.FragmentHost;
import cu.lestebang.utiletecsalite.lite.testing.TableProvider;
import cu.lestebang.utiletecsalite.lite.testing.TestProviders;
import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** "Cumple" in the personal phone DB: contacts found in the DB get their birthday in the chosen calendar. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CalendarActionsFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private TestProviders.ContactsProvider contacts;
    /**
     * Registered in openBirthdaySync, so it stays null until that runs.
     */
    private TableProvider calendar;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // The saved path points at a freshly built database, whose LUIS PEREZ ROJAS row with ident
        // 85031212345 is the match these tests expect.
        PreferenceManager.saveDBRuta(app, PhoneDbFile.create().getPath());
        contacts = TestProviders.contacts();
    }

    /** Marks the contacts added so far as having a phone, offers one calendar and opens the "Cumple" dialog. */
    private void openBirthdaySync() {
        ContentValues hasPhone = new ContentValues();
        hasPhone.put(ContactsContract.Contacts.HAS_PHONE_NUMBER, 1);
        // A null selection updates every phones row present now; rows added afterwards would miss
        // the flag.
        contacts.update(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, hasPhone, null, null);
        calendar = TableProvider.register(TableProvider.class, CalendarContract.AUTHORITY);
        // The first and only calendar row, which is why the event's CALENDAR_ID is expected to be
        // 1.
        calendar.add(CalendarContract.Calendars.CONTENT_URI, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Personal");

        BDActivity activity = Robolectric.buildActivity(BDActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(1001);
        // Lets the dialog from the menu click show before the tests read the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aContactFoundInTheDatabaseGetsABirthdayWithAReminder() {
        // "+53 5123-4567" must match the movil row 5351234567 despite its spaces, dash and plus;
        // 52999999 has no row, so that contact gets no event.
        contacts.addContact("Luis", "+53 5123-4567");
        contacts.addContact("Sin BD", "52999999");
        openBirthdaySync();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Personal", ((Spinner) dialog.findViewById(R.id.spSelectCalendar)).getSelectedItem());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Polls until the reminder table has a row before reading events and reminders.
        FragmentHost.waitFor(() -> count(calendar, CalendarContract.Reminders.CONTENT_URI) > 0);
        Cursor events = calendar.query(CalendarContract.Events.CONTENT_URI, null, null, null, null);
        assertEquals(1, events.getCount());
        events.moveToFirst();
        // The title uses the contact's name, while the description uses the name found in the
        // database.
        assertEquals("Cumpleaños de Luis", events.getString(events.getColumnIndex(CalendarContract.Events.TITLE)));
        assertEquals("Nombre en la base de datos: LUIS PEREZ ROJAS", events.getString(events.getColumnIndex(CalendarContract.Events.DESCRIPTION)));
        assertEquals(1, events.getInt(events.getColumnIndex(CalendarContract.Events.CALENDAR_ID)));
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(events.getLong(events.getColumnIndex(CalendarContract.Events.DTSTART)));
        // DTSTART falls on 12 March, taken from the 850312 at the start of the ident.
        assertEquals(Calendar.MARCH, start.get(Calendar.MONTH));
        assertEquals(12, start.get(Calendar.DAY_OF_MONTH));
        Cursor reminders = calendar.query(CalendarContract.Reminders.CONTENT_URI, null, null, null, null);
        reminders.moveToFirst();
        // The reminder is set 12 * 60 = 720 minutes before the start.
        assertEquals(12 * 60, reminders.getInt(reminders.getColumnIndex(CalendarContract.Reminders.MINUTES)));
    }

    @Test
    public void aContactWithTwoNumbersInTheDatabaseGetsOneBirthday() {
        long luis = contacts.addContact("Luis", "+53 5123-4567");
        long second = contacts.addContact("Luis", "52223344");
        ContentValues sameContact = new ContentValues();
        sameContact.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, luis);
        // Gives the second number the first one's contact_id, so both phone rows belong to one
        // contact; 52223344 is also in the database.
        contacts.update(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, sameContact, "_id = ?", new String[]{String.valueOf(second)});
        openBirthdaySync();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The toast with the contactSync text shows the sync has ended, so the count below is
        // final.
        FragmentHost.waitFor(() -> app.getString(R.string.contactSync).equals(ShadowToast.getTextOfLatestToast()));
        // Two matching numbers of one contact still yield a single event.
        assertEquals(1, count(calendar, CalendarContract.Events.CONTENT_URI));
    }

    /**
     * Try-with-resources closes the cursor once it has been counted.
     */
    private static int count(TableProvider provider, Uri uri) {
        try (Cursor c = provider.query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }
}
