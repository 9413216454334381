package cu.lestebang.utiletecsalite.lite.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MMSMonitorTest {

    /** The phone's MMS store: rows of _id and m_type, newest first. */
    public static class MmsProvider extends ContentProvider {
        /**
         * Each entry is {_id, m_type}. The list is static so that the provider instance
         * Robolectric creates and the test read and write the same rows, which also means a test
         * has to clear it first.
         */
        static final List<long[]> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only an _id column comes back, and the selection text is ignored. args[0] is
            // compared with m_type written as a decimal string, and null args return every row.
            // For example, rows {5,130},{6,132},{7,130} with args {"130"} give _ids 7 then 5.
            MatrixCursor c = new MatrixCursor(new String[]{"_id"});
            for (int i = rows.size() - 1; i >= 0; i--)
                if (args == null || String.valueOf(rows.get(i)[1]).equals(args[0]))
                    c.addRow(new Object[]{rows.get(i)[0]});
            return c;
        }

        /**
         * Writes and type lookups are no-ops returning null or 0; the monitor is only expected to
         * query.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The mobile-data switch of the connectivity service on the phones DataConnection reaches. */
    public interface DataSwitch {
        void setMobileDataEnabled(boolean enabled);
    }

    /**
     * Holds one entry per setMobileDataEnabled call, in call order, with the requested state.
     */
    private static final List<Boolean> dataSwitched = new ArrayList<>();

    /** Gives the connectivity service the data switch; other calls go to the host's service. */
    private static void phoneWithDataSwitch(Application app) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // mService is the hidden binder field of ConnectivityManager, so it is reached by
        // reflection and its interface is loaded by name.
        Field f = ConnectivityManager.class.getDeclaredField("mService");
        f.setAccessible(true);
        Object host = f.get(cm);
        Class<?> iface = Class.forName("android.net.IConnectivityManager");
        // The proxy implements the hidden interface, so it fits in mService, and DataSwitch, so it
        // also declares setMobileDataEnabled.
        f.set(cm, Proxy.newProxyInstance(MMSMonitorTest.class.getClassLoader(), new Class<?>[]{iface, DataSwitch.class},
                (proxy, method, args) -> {
                    // Matched by name only, so any method of that name records its first argument
                    // and does nothing else.
                    if (method.getName().equals("setMobileDataEnabled")) {
                        dataSwitched.add((Boolean) args[0]);
                        return null;
                    }
                    // Every other call goes to the binder that was in mService before, so the rest
                    // of the connectivity service keeps working.
                    return method.invoke(host, args);
                }));
    }

    @Test
    public void newMmsNoticeSwitchesMobileDataOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        phoneWithDataSwitch(app);
        dataSwitched.clear();
        // Granted before the service starts, so the monitor is allowed to read the MMS store.
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
        MmsProvider.rows.clear();
        // Row 5 exists before the service starts, so it counts as an MMS that was already there.
        MmsProvider.rows.add(new long[]{5, 130});
        Robolectric.setupContentProvider(MmsProvider.class, "mms");

        new MMSMonitor().startService(app);
        // Robolectric only records services started with startService and does not run them. The
        // next line therefore builds and starts MMSMonitor by hand.
        assertEquals(MMSMonitor.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ServiceController<MMSMonitor> service = Robolectric.buildService(MMSMonitor.class).create().startCommand(0, 1);
        Uri all = Uri.parse("content://mms-sms/");

        // an MMS that was already there, or a message that is no notice, changes nothing
        MmsProvider.rows.add(new long[]{6, 132});
        // Observers registered on the mms-sms root receive this change. Idling the main looper
        // then runs whatever the observer posted.
        app.getContentResolver().notifyChange(all, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dataSwitched.isEmpty());

        MmsProvider.rows.add(new long[]{7, 130});
        app.getContentResolver().notifyChange(all, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Row 7 is the only new row with m_type 130, so exactly one request is expected, and it is
        // for true.
        assertEquals(Collections.singletonList(true), dataSwitched);

        service.destroy();
        // After onDestroy no observer may be left on the mms-sms URI.
        assertTrue(shadowOf(app.getContentResolver()).getContentObservers(all).isEmpty());
    }
}
