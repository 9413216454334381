/*
 * Queries the device calendar events provider and returns the title of every event row as a list
 * of strings. The one static list is cleared and refilled on each call and handed back by
 * reference, so a list returned earlier changes when the method runs again.
 */
package cu.lestebang.utiletecsalite.lite.tuBasesDeDatos.calendarUtil;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

public class ReadCalendar {
    private static final ArrayList<String> nameOfEvent = new ArrayList<>();

    public static ArrayList<String> readCalendarEvent(Context context) {
        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.parse("content://com.android.calendar/events");
        Cursor cursor = cr.query(uri, new String[]{"calendar_id", "title", "description",
                "dtstart", "dtend", "eventLocation"}, null, null, null);
        cursor.moveToFirst();
        // fetching event titles
        String CNames[] = new String[cursor.getCount()];
        nameOfEvent.clear();
        // The loop runs exactly getCount() times, reading column 1 each time, which is the title
        // because of the projection order, and then moving the cursor to the next row.
        for (int i = 0; i < CNames.length; i++) {
            nameOfEvent.add(cursor.getString(1));
            CNames[i] = cursor.getString(1);
            cursor.moveToNext();
        }
        cursor.close();
        return nameOfEvent;
    }
}
