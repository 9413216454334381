package cu.lestebang.utiletecsalite.lite.testing;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Test stand-in for a device content provider (call log, SMS, contacts, calendar...): it holds, in
 * an in-memory SQLite database, just the rows a test adds, and answers queries with plain SQL, so
 * selections like {@code type = ? AND _id < ?}, {@code LIKE '%..%'}, {@code BETWEEN ? AND ?} and a
 * sort order with {@code LIMIT n} appended work as on a device. Tables and columns are created on
 * the first insert (column type from the value: INTEGER, REAL, BLOB or TEXT). A query on a table
 * with no rows yet gives an empty cursor with the asked columns.
 *
 * <p>Register with {@link #register(Class, String)} or use the ready ones in {@link
 * TestProviders}. Subclasses decide which table and extra selection a URI means ({@link #route}).
 */
public class TableProvider extends ContentProvider {

    /** What a URI stands for: a table, an extra selection, and optionally a phone number filter. */
    public static final class Route {
        final String table;
        final String selection;
        final String[] args;
        /** When set, rows are kept only if their {@link #numberColumn} matches it as a phone number. */
        String phoneFilter;
        String numberColumn;

        public Route(String table, String selection, String... args) {
            this.table = table;
            this.selection = selection;
            this.args = args;
        }

        public Route phoneFilter(String column, String number) {
            numberColumn = column;
            phoneFilter = number;
            return this;
        }
    }

    private SQLiteDatabase db;

    public static <T extends TableProvider> T register(Class<T> type, String authority) {
        return Robolectric.setupContentProvider(type, authority);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        return true;
    }

    /** Default: the first path segment is the table ("main" when none), a trailing number the _id. */
    protected Route route(Uri uri) {
        List<String> seg = uri.getPathSegments();
        String table = seg.isEmpty() ? "main" : seg.get(0);
        return idRoute(table, uri);
    }

    protected static Route idRoute(String table, Uri uri) {
        List<String> seg = uri.getPathSegments();
        if (seg.size() > 1 && seg.get(seg.size() - 1).matches("\\d+")) {
            return new Route(table, "_id = ?", seg.get(seg.size() - 1));
        }
        return new Route(table, null);
    }

    /** Adds a row to the table of {@code uri}; keyValues are column, value pairs. Returns its _id. */
    public long add(Uri uri, Object... keyValues) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < keyValues.length; i += 2) {
            Object v = keyValues[i + 1];
            String k = (String) keyValues[i];
            if (v == null) cv.putNull(k);
            else if (v instanceof Integer) cv.put(k, (Integer) v);
            else if (v instanceof Long) cv.put(k, (Long) v);
            else if (v instanceof Double) cv.put(k, (Double) v);
            else if (v instanceof byte[]) cv.put(k, (byte[]) v);
            else cv.put(k, v.toString());
        }
        return ContentUris.parseId(insert(uri, cv));
    }

    private boolean hasTable(String table) {
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{table})) {
            return c.moveToFirst();
        }
    }

    private Set<String> columns(String table) {
        Set<String> cols = new HashSet<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(\"" + table + "\")", null)) {
            while (c.moveToNext()) cols.add(c.getString(1));
        }
        return cols;
    }

    private static String sqlType(Object v) {
        if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte || v instanceof Boolean) return "INTEGER";
        if (v instanceof Float || v instanceof Double) return "REAL";
        if (v instanceof byte[]) return "BLOB";
        return "TEXT";
    }

    private void ensureColumns(String table, ContentValues values, String[] names) {
        if (!hasTable(table)) {
            db.execSQL("CREATE TABLE \"" + table + "\" (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
        }
        Set<String> have = columns(table);
        if (values != null) {
            for (String k : values.keySet()) {
                if (have.add(k)) db.execSQL("ALTER TABLE \"" + table + "\" ADD COLUMN \"" + k + "\" " + sqlType(values.get(k)));
            }
        }
        if (names != null) {
            for (String k : names) {
                if (k.matches("[A-Za-z_][A-Za-z0-9_]*") && have.add(k)) db.execSQL("ALTER TABLE \"" + table + "\" ADD COLUMN \"" + k + "\"");
            }
        }
    }

    private static String and(String a, String b) {
        if (a == null || a.isEmpty()) return b;
        if (b == null || b.isEmpty()) return a;
        return "(" + a + ") AND (" + b + ")";
    }

    private static String[] concat(String[] a, String[] b) {
        List<String> l = new ArrayList<>();
        if (a != null) for (String s : a) l.add(s);
        if (b != null) for (String s : b) l.add(s);
        return l.isEmpty() ? null : l.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Route r = route(uri);
        if (!hasTable(r.table)) {
            return new MatrixCursor(projection != null ? projection : new String[]{"_id"});
        }
        ensureColumns(r.table, null, projection);
        String sel = and(r.selection, selection);
        String[] args = concat(r.args, selectionArgs);
        if (r.phoneFilter == null) {
            return db.query(r.table, projection, sel, args, null, null, sortOrder);
        }
        // Phone number lookups match like the device: same number whatever its prefix/format.
        try (Cursor all = db.query(r.table, null, sel, args, null, null, sortOrder)) {
            String[] cols = projection != null ? projection : all.getColumnNames();
            MatrixCursor out = new MatrixCursor(cols);
            int numberIdx = all.getColumnIndex(r.numberColumn);
            while (all.moveToNext()) {
                String number = numberIdx < 0 ? null : all.getString(numberIdx);
                if (number == null || !PhoneNumberUtils.compare(number, r.phoneFilter)) continue;
                Object[] row = new Object[cols.length];
                for (int i = 0; i < cols.length; i++) {
                    int idx = all.getColumnIndex(cols[i]);
                    if (idx < 0) continue;
                    switch (all.getType(idx)) {
                        case Cursor.FIELD_TYPE_INTEGER: row[i] = all.getLong(idx); break;
                        case Cursor.FIELD_TYPE_FLOAT: row[i] = all.getDouble(idx); break;
                        case Cursor.FIELD_TYPE_BLOB: row[i] = all.getBlob(idx); break;
                        case Cursor.FIELD_TYPE_STRING: row[i] = all.getString(idx); break;
                        default: row[i] = null;
                    }
                }
                out.addRow(row);
            }
            return out;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Route r = route(uri);
        ensureColumns(r.table, values, null);
        long id = db.insert(r.table, null, values);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Route r = route(uri);
        if (!hasTable(r.table)) return 0;
        return db.delete(r.table, and(r.selection, selection), concat(r.args, selectionArgs));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Route r = route(uri);
        ensureColumns(r.table, values, null);
        return db.update(r.table, values, and(r.selection, selection), concat(r.args, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
