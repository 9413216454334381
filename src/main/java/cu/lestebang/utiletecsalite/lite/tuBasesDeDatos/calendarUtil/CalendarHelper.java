/*
 * Wraps the device calendar provider. Callers check both calendar permissions and ask for them
 * when missing. They can then list the calendars by display name and add an event to a chosen
 * calendar's _ID. A reminder row is added only after the event insert returns its Uri, because the
 * reminder needs the new event's id.
 */
package cu.lestebang.utiletecsalite.lite.tuBasesDeDatos.calendarUtil;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.Hashtable;
import java.util.TimeZone;

/**
 * Calendar permission check and request (code 99), the list of the device's calendars and the
 * insertion of an event with an optional reminder.
 */
public class CalendarHelper {

    public static boolean haveCalendarReadWritePermissions(Activity caller) {
        return ContextCompat.checkSelfPermission(caller, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(caller, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestCalendarReadWritePermission(Activity caller) {
        // The result comes back to the caller's onRequestPermissionsResult with request code 99;
        // both permissions are asked for together.
        ActivityCompat.requestPermissions(caller,
                new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, 99);
    }

    /**
     * Display name of each calendar mapped to its _ID, or null when there is none.
     */
    public static Hashtable<String, String> listCalendarId(Context c) {
        Cursor cursor = c.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME},
                null, null, null);
        if (cursor == null)
            return null;
        Hashtable<String, String> calendarIds = new Hashtable<>();
        while (cursor.moveToNext()) {
            // Names are the keys, so when two calendars share a display name, the later row's _ID
            // replaces the earlier one.
            calendarIds.put(cursor.getString(1), cursor.getString(0));
        }
        cursor.close();
        // An empty result is also returned as null, so callers only have to test for null.
        return calendarIds.isEmpty() ? null : calendarIds;
    }

    /**
     * startTime and endTime are epoch milliseconds. calendarId is one of the listCalendarId values
     * parsed to int. selectedReminderValue is the number of minutes before the start at which the
     * alert fires. The write permission must already be granted.
     */
    public static void MakeNewCalendarEntry(Activity caller, String title, String description, String location,
                                            long startTime, long endTime, boolean allDay, boolean hasAlarm,
                                            int calendarId, int selectedReminderValue) {
        ContentResolver cr = caller.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.DTSTART, startTime);
        values.put(CalendarContract.Events.DTEND, endTime);
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DESCRIPTION, description);
        values.put(CalendarContract.Events.EVENT_LOCATION, location);
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        // The event is stored in the device's current time zone.
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        values.put(CalendarContract.Events.ALL_DAY, allDay ? 1 : 0);
        values.put(CalendarContract.Events.HAS_ALARM, hasAlarm ? 1 : 0);
        Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
        if (hasAlarm && uri != null) {
            ContentValues reminder = new ContentValues();
            // The new event's id is the Uri's last segment; e.g. a Uri ending in events/42 gives
            // 42.
            reminder.put(CalendarContract.Reminders.EVENT_ID, Long.parseLong(uri.getLastPathSegment()));
            reminder.put(CalendarContract.Reminders.MINUTES, selectedReminderValue);
            reminder.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
            cr.insert(CalendarContract.Reminders.CONTENT_URI, reminder);
        }
    }
}
