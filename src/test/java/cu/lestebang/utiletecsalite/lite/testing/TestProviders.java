package cu.lestebang.utiletecsalite.lite.testing;

import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

import java.util.List;

/**
 * Test stand-ins for the device's call log, SMS and contacts providers (see {@link TableProvider}).
 * Each {@code xxx()} call registers a fresh, empty provider on the real authority for the current
 * test and returns it, so the test adds just the rows it needs:
 * <pre>
 *   TestProviders.callLog().addCall("52123456", CallLog.Calls.OUTGOING_TYPE, millis, 90);
 *   TestProviders.sms().addSms("Cubacel", 1, millis, "Usted ha recibido 5.00 CUC ...");
 *   TestProviders.contacts().addContact("Ana", "52123456");
 * </pre>
 */
public final class TestProviders {

    private TestProviders() {
    }

    public static CallLogProvider callLog() {
        return TableProvider.register(CallLogProvider.class, CallLog.AUTHORITY);
    }

    public static SmsProvider sms() {
        return TableProvider.register(SmsProvider.class, "sms");
    }

    public static ContactsProvider contacts() {
        return TableProvider.register(ContactsProvider.class, ContactsContract.AUTHORITY);
    }

    /** content://call_log/calls[/id]: table "calls" (number, type, date, duration, ...). */
    public static class CallLogProvider extends TableProvider {
        @Override
        protected Route route(Uri uri) {
            return idRoute("calls", uri);
        }

        public long addCall(String number, int type, long date, int durationSeconds) {
            return add(CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER, number, CallLog.Calls.TYPE, type,
                    CallLog.Calls.DATE, date, CallLog.Calls.DURATION, durationSeconds);
        }
    }

    /** content://sms[/inbox|sent|draft|outbox][/id]: table "sms" (address, date, type, body, ...). */
    public static class SmsProvider extends TableProvider {
        @Override
        protected Route route(Uri uri) {
            List<String> seg = uri.getPathSegments();
            String box = seg.isEmpty() ? "" : seg.get(0);
            String type = null;
            switch (box) {
                case "inbox": type = "1"; break;
                case "sent": type = "2"; break;
                case "draft": type = "3"; break;
                case "outbox": type = "4"; break;
            }
            Route byId = idRoute("sms", uri);
            if (type == null) {
                if (seg.size() == 1 && box.matches("\\d+")) return new Route("sms", "_id = ?", box);
                return byId;
            }
            if (byId.selection != null) return new Route("sms", "type = ? AND _id = ?", type, byId.args[0]);
            return new Route("sms", "type = ?", type);
        }

        public long addSms(String address, int type, long date, String body) {
            return add(Uri.parse("content://sms"), "address", address, "type", type, "date", date, "body", body, "read", 1);
        }
    }

    /**
     * content://com.android.contacts: table "phones" holds one row per contact number (display_name,
     * number and data1 = the number, photo_id, contact_id); phone_lookup/N and data/phones/filter/N
     * match it by phone number; data/ID reads table "data" (data15 = photo bytes).
     */
    public static class ContactsProvider extends TableProvider {
        @Override
        protected Route route(Uri uri) {
            List<String> seg = uri.getPathSegments();
            String last = seg.isEmpty() ? "" : seg.get(seg.size() - 1);
            if (!seg.isEmpty() && seg.get(0).equals("phone_lookup") && seg.size() > 1) {
                return new Route("phones", null).phoneFilter("number", last);
            }
            if (seg.contains("filter") && seg.indexOf("filter") < seg.size() - 1) {
                return new Route("phones", null).phoneFilter("number", last);
            }
            if (seg.size() >= 2 && seg.get(0).equals("data") && seg.get(1).equals("phones")) {
                return idRoute("phones", uri);
            }
            if (!seg.isEmpty() && seg.get(0).equals("data")) {
                return idRoute("data", uri);
            }
            return idRoute("phones", uri);
        }

        public long addContact(String name, String number) {
            return addContact(name, number, null);
        }

        /** Adds a contact number, with its photo (image bytes) in the data table when given. */
        public long addContact(String name, String number, byte[] photo) {
            Long photoId = null;
            if (photo != null) {
                photoId = add(ContactsContract.Data.CONTENT_URI, ContactsContract.CommonDataKinds.Photo.PHOTO, photo);
            }
            long id = add(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "display_name", name, "number", number,
                    "data1", number, "photo_id", photoId);
            update(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, contactId(id), "_id = ?", new String[]{String.valueOf(id)});
            return id;
        }

        private static android.content.ContentValues contactId(long id) {
            android.content.ContentValues cv = new android.content.ContentValues();
            cv.put("contact_id", id);
            return cv;
        }
    }
}
