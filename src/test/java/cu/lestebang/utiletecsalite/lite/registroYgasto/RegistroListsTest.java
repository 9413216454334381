/*
 * Opens MainActivity, goes through its drawer to the registry screen (CallSMSFragment) and checks
 * the tab pager, the call and SMS lists with their names, dates and costs, the type filters in Rey
 * material dialogs, paging, and row taps that open ContactoDetalleActivity. It also checks what
 * the screen does without call log or SMS permission. Rows are seeded into fake providers relative
 * to the current time by at(), and expected date texts come from shown(). The static at, shown and
 * open helpers are also used by GastosTest and ContactoDetalleActivityTest.
 */
package cu.lestebang.utiletecsalite.lite.registroYgasto;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.provider.CallLog;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rey.material.app.Dialog;

import cu.lestebang.utiletecsalite.lite.MainActivity;
import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;
import cu.lestebang.utiletecsalite.lite.testing.ReyDialogs;
import cu.lestebang.utiletecsalite.lite.testing.TestProviders;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The registry screen (CallSMSFragment) with its call and SMS tabs, on test providers. */
@RunWith(RobolectricTestRunner.class)
public class RegistroListsTest {

    private TestProviders.CallLogProvider calls;
    private TestProviders.SmsProvider sms;
    private TestProviders.ContactsProvider contacts;

    /**
     * Keeps handles to the fake providers so each test can add rows before the screen opens; tests
     * that need a permission missing deny it afterwards.
     */
    @Before
    public void setUp() {
        calls = TestProviders.callLog();
        sms = TestProviders.sms();
        contacts = TestProviders.contacts();
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS);
    }

    /**
     * Returns epoch millis for a clock time daysAgo days before today in the default time zone,
     * with milliseconds zeroed; at(1, 23, 30, 0) is yesterday at 23:30. Stepping back whole
     * calendar days keeps the clock time across month ends.
     */
    public static long at(int daysAgo, int hour24, int min, int sec) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, hour24);
        c.set(Calendar.MINUTE, min);
        c.set(Calendar.SECOND, sec);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * Formats millis the way the lists show dates: day/month/year, two spaces, then a 12-hour
     * clock without zero padding, so 15:02:00 becomes 3:2:0. Calendar.HOUR is 0 at noon and
     * midnight, MONTH is zero-based (hence the +1), and the caller passes the am or pm suffix.
     */
    static String shown(long millis, String suffix) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c.get(Calendar.DAY_OF_MONTH) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.YEAR) + "  "
                + c.get(Calendar.HOUR) + ":" + c.get(Calendar.MINUTE) + ":" + c.get(Calendar.SECOND) + suffix;
    }

    /**
     * Drains the main looper so the adapter has bound, then collects only the child views
     * currently laid out, which can be fewer than the adapter's item count.
     */
    private static List<View> rows(RecyclerView rv) {
        shadowOf(Looper.getMainLooper()).idle();
        List<View> l = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) l.add(rv.getChildAt(i));
        return l;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Opens the registry screen from MainActivity's drawer, then the given tab. */
    public static CallSMSFragment open(int tab) {
        // the user accepted the policies on an earlier start
        PreferenceManager.saveTerm(RuntimeEnvironment.getApplication(), "OK");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        // performIdentifierAction runs the drawer item's handler as a tap would; the fragment
        // transaction completes only once the looper is idled, so findFragmentById must come after
        // that.
        nav.getMenu().performIdentifierAction(R.id.nav_llamada_sms_registro, 0);
        shadowOf(Looper.getMainLooper()).idle();
        CallSMSFragment f = (CallSMSFragment) main.getSupportFragmentManager().findFragmentById(R.id.container_body);
        ((TabLayout) f.getView().findViewById(R.id.tabsOF)).getTabAt(tab).select();
        // A newly selected tab likewise needs a drained looper before its page's views exist.
        shadowOf(Looper.getMainLooper()).idle();
        return f;
    }

    @Test
    public void registryScreenShowsFourIconTabs() {
        // Four pages and four tabs; getCompoundDrawables index 1 is the top drawable, so each
        // tab's custom TextView must carry an icon above its text.
        CallSMSFragment f = open(0);
        ViewPager pager = f.getView().findViewById(R.id.viewpagerOF);
        TabLayout tabs = f.getView().findViewById(R.id.tabsOF);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(4, tabs.getTabCount());
        assertTrue(((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(0) instanceof TabCallFragment1);
        assertTrue(((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(2) instanceof TabEstadisticCallSMS);
        for (int i = 0; i < 4; i++) {
            Drawable top = ((TextView) tabs.getTabAt(i).getCustomView()).getCompoundDrawables()[1];
            assertNotNull(top);
        }
        tabs.getTabAt(3).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, pager.getCurrentItem());
    }

    @Test
    public void callTabListsCallsWithNameDateCostAndPagesOnScroll() {
        contacts.addContact("Ana", "52123456");
        // at(1, 10, 5, 30) is yesterday at 10:05:30; the eleven missed calls fall one to eleven
        // minutes before it.
        long day = at(1, 10, 5, 30);
        // 12 calls, _id in date order: the newest is an outgoing 90 s daytime call to Ana
        for (int i = 0; i < 11; i++) calls.addCall("5399" + (100 + i), CallLog.Calls.MISSED_TYPE, day - 60000L * (11 - i), 0);
        calls.addCall("52123456", CallLog.Calls.OUTGOING_TYPE, day, 90);

        CallSMSFragment f = open(0);
        RecyclerView rv = f.getView().findViewById(R.id.rvLogsCallOne);
        // The first row is the newest call, shown under the contact name Ana rather than its
        // number.
        View first = rows(rv).get(0);
        assertEquals("Ana", text(first, R.id.tvNameL));
        assertEquals(shown(day, " am"), text(first, R.id.tvFechaL));
        // 35 centavos a minute by day: 90 s cost 53 centavos
        assertEquals("1m:30s $ 0.53", text(first, R.id.tvDuracionL));
        assertNotNull(((ImageView) first.findViewById(R.id.ivLogsCallSMS)).getDrawable());
        assertNotNull(((ImageView) first.findViewById(R.id.ivTypeCallSMS)).getDrawable());
        // The list loads ten rows at first; scrolling 200 px reaches its end and loads the other
        // two, for 12.
        assertEquals(10, rv.getAdapter().getItemCount());

        rv.scrollBy(0, 200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(12, rv.getAdapter().getItemCount());
    }

    @Test
    public void callFilterShowsOnlyTheChosenType() {
        calls.addCall("52000001", CallLog.Calls.OUTGOING_TYPE, at(2, 9, 0, 0), 30);
        calls.addCall("52000002", CallLog.Calls.MISSED_TYPE, at(2, 9, 5, 0), 0);
        calls.addCall("52000003", CallLog.Calls.INCOMING_TYPE, at(2, 9, 9, 0), 40);
        CallSMSFragment f = open(0);
        RecyclerView rv = f.getView().findViewById(R.id.rvLogsCallOne);
        assertEquals(3, rv.getAdapter().getItemCount());

        // Menu item 101 opens the call type filter; choosing the tcfp entry keeps only the missed
        // call, whose 0 s cost prints as "$ 0".
        shadowOf(f.getActivity()).clickMenuItem(101);
        Dialog d = ReyDialogs.shown(f.getActivity().getSupportFragmentManager());
        ReyDialogs.choose(d, f.getString(R.string.tcfp));
        ReyDialogs.ok(d);

        List<View> r = rows(rv);
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("52000002", text(r.get(0), R.id.tvNameL));
        assertEquals("0m:0s $ 0", text(r.get(0), R.id.tvDuracionL));
    }

    @Test
    public void smsTabListsCostsAndFilters() {
        sms.addSms("52123456", 2, at(1, 15, 0, 0), "hola");
        sms.addSms("8888", 2, at(1, 15, 1, 0), "texto");
        sms.addSms("52999999", 1, at(1, 15, 2, 0), "recibido");
        CallSMSFragment f = open(1);
        RecyclerView rv = f.getView().findViewById(R.id.rvLogsSMSTwo);
        List<View> r = rows(rv);
        // The newest message is first: the received one is free, 8888 costs 16 centavos and the
        // message sent to 52123456 costs 9; its 15:00 time prints with the pm suffix.
        assertEquals(3, r.size());
        assertEquals("$ 0.0", text(r.get(0), R.id.tvDuracionL));
        assertEquals("$ 0.16", text(r.get(1), R.id.tvDuracionL));
        assertEquals("$ 0.09", text(r.get(2), R.id.tvDuracionL));
        assertEquals(shown(at(1, 15, 0, 0), " pm"), text(r.get(2), R.id.tvFechaL));

        // Menu item 201 opens the SMS type filter; the tsmsfr entry keeps only the received
        // message.
        shadowOf(f.getActivity()).clickMenuItem(201);
        Dialog d = ReyDialogs.shown(f.getActivity().getSupportFragmentManager());
        ReyDialogs.choose(d, f.getString(R.string.tsmsfr));
        ReyDialogs.ok(d);
        r = rows(rv);
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("52999999", text(r.get(0), R.id.tvNameL));
    }

    @Test
    public void smsPermissionGrantedAfterTheTabOpenedThenAFilterListsTheMessages() {
        sms.addSms("52999999", 1, at(1, 15, 2, 0), "recibido");
        Application app = RuntimeEnvironment.getApplication();
        // READ_SMS is denied while the tab opens and granted only afterwards; applying the tsmsft
        // filter must query the provider again and list the message.
        shadowOf(app).denyPermissions(Manifest.permission.READ_SMS);
        CallSMSFragment f = open(1);
        RecyclerView rv = f.getView().findViewById(R.id.rvLogsSMSTwo);
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);

        shadowOf(f.getActivity()).clickMenuItem(201);
        Dialog d = ReyDialogs.shown(f.getActivity().getSupportFragmentManager());
        ReyDialogs.choose(d, f.getString(R.string.tsmsft));
        ReyDialogs.ok(d);
        List<View> r = rows(rv);
        assertEquals(1, r.size());
        assertEquals("52999999", text(r.get(0), R.id.tvNameL));
    }

    @Test
    public void smsTabListsMessagesWhoseIdsArePast99999() {
        // The row is added with an explicit _id of 100000, one past 99999, and must still be
        // listed.
        sms.add(android.net.Uri.parse("content://sms"), "_id", 100000, "address", "52999999", "type", 1,
                "date", at(1, 15, 2, 0), "body", "recibido");
        List<View> r = rows((RecyclerView) open(1).getView().findViewById(R.id.rvLogsSMSTwo));
        assertEquals(1, r.size());
        assertEquals("52999999", text(r.get(0), R.id.tvNameL));
    }

    @Test
    public void rowTapOpensContactDetail() {
        contacts.addContact("Ana", "52123456");
        calls.addCall("52123456", CallLog.Calls.INCOMING_TYPE, at(1, 8, 0, 0), 10);
        sms.addSms("53111111", 1, at(1, 8, 0, 0), "hola");
        CallSMSFragment f = open(0);
        // A call row passes the contact name, the number and typeDetail CALL; an SMS row from a
        // number with no contact passes the number as contactName and typeDetail SMS. The final
        // null check shows each tap started only one activity.
        rows((RecyclerView) f.getView().findViewById(R.id.rvLogsCallOne)).get(0).performClick();
        Intent i = shadowOf(f.getActivity()).getNextStartedActivity();
        assertEquals(ContactoDetalleActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("Ana", i.getStringExtra("contactName"));
        assertEquals("52123456", i.getStringExtra("phoneNumber"));
        assertEquals("CALL", i.getStringExtra("typeDetail"));

        ((TabLayout) f.getView().findViewById(R.id.tabsOF)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        rows((RecyclerView) f.getView().findViewById(R.id.rvLogsSMSTwo)).get(0).performClick();
        i = shadowOf(f.getActivity()).getNextStartedActivity();
        assertEquals("53111111", i.getStringExtra("contactName"));
        assertEquals("SMS", i.getStringExtra("typeDetail"));
        assertNull(shadowOf(f.getActivity()).getNextStartedActivity());
    }

    /**
     * Scrolls to each position in turn so its row is laid out, since findViewByPosition returns
     * null for positions off screen, and returns the cost text of the first row whose name
     * matches; a missing row ends in an AssertionError.
     */
    private static String costOf(RecyclerView rv, String name) {
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            rv.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            View row = rv.getLayoutManager().findViewByPosition(i);
            if (text(row, R.id.tvNameL).equals(name)) return text(row, R.id.tvDuracionL);
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void callCostsFollowTheNightFriendInternationalAndFreeNumberRules() {
        Application app = RuntimeEnvironment.getApplication();
        // Friend number 52000003 and its price 20 are written straight into the FRIENDNUM and
        // FRIENDPRICE preference files; commit() writes synchronously, so they are in place before
        // the screen opens.
        app.getSharedPreferences("FRIENDNUM", Context.MODE_PRIVATE).edit().putString("DATA_FRIENDNUM", "52000003").commit();
        app.getSharedPreferences("FRIENDPRICE", Context.MODE_PRIVATE).edit().putString("DATA_FRIENDPRICE", "20").commit();
        calls.addCall("52000001", CallLog.Calls.OUTGOING_TYPE, at(1, 23, 30, 0), 60);
        calls.addCall("52000002", CallLog.Calls.OUTGOING_TYPE, at(1, 6, 30, 0), 30);
        calls.addCall("52000003", CallLog.Calls.OUTGOING_TYPE, at(1, 10, 0, 0), 60);
        calls.addCall("+15551234", CallLog.Calls.OUTGOING_TYPE, at(1, 10, 1, 0), 95);
        calls.addCall("*9952000005", CallLog.Calls.OUTGOING_TYPE, at(1, 10, 2, 0), 120);
        calls.addCall("+15559999", CallLog.Calls.INCOMING_TYPE, at(1, 10, 3, 0), 60);
        calls.addCall("52000006", CallLog.Calls.INCOMING_TYPE, at(1, 10, 4, 0), 60);

        // Worked case for the abroad call: 95 s is 1m35s, and with the part over 30 s rounded up
        // it bills as 2 minutes at 120 centavos, giving 2.4.
        RecyclerView rv = open(0).getView().findViewById(R.id.rvLogsCallOne);
        assertEquals("1m:0s $ 0.1", costOf(rv, "52000001"));    // night: 10 a minute
        assertEquals("0m:30s $ 0.05", costOf(rv, "52000002"));  // before 7 am is night too
        assertEquals("1m:0s $ 0.2", costOf(rv, "52000003"));    // friend number at 20
        assertEquals("1m:35s $ 2.4", costOf(rv, "+15551234"));  // abroad: 120 a minute, over 30 s rounds up
        assertEquals("2m:0s $ 0.0", costOf(rv, "*9952000005")); // collect call
        assertEquals("1m:0s $ 0.35", costOf(rv, "+15559999"));  // incoming from abroad is charged
        assertEquals("1m:0s $ 0.0", costOf(rv, "52000006"));    // incoming national is free
    }

    @Test
    public void callToAnOrdinaryNumberContainingAServiceCodeIsBilled() {
        // One daytime minute to this ordinary mobile number at 35 centavos gives 0.35.
        calls.addCall("52103456", CallLog.Calls.OUTGOING_TYPE, at(1, 10, 0, 0), 60);
        RecyclerView rv = open(0).getView().findViewById(R.id.rvLogsCallOne);
        assertEquals("1m:0s $ 0.35", costOf(rv, "52103456"));
    }

    @Test
    public void smsCostsByDestination() {
        // Only sent messages (type 2) are added, so each cost depends on the destination alone;
        // these expected texts carry two decimals, whereas smsTabListsCostsAndFilters expects "$
        // 0.0" for a free message.
        sms.addSms("8100", 2, at(1, 9, 0, 0), "a");
        sms.addSms("2266", 2, at(1, 9, 1, 0), "b");
        sms.addSms("+5352000001", 2, at(1, 9, 2, 0), "c");
        sms.addSms("7123456", 2, at(1, 9, 3, 0), "d");
        RecyclerView rv = open(1).getView().findViewById(R.id.rvLogsSMSTwo);
        assertEquals("$ 1.00", costOf(rv, "8100"));
        assertEquals("$ 0.00", costOf(rv, "2266"));
        assertEquals("$ 0.09", costOf(rv, "+5352000001"));
        assertEquals("$ 0.60", costOf(rv, "7123456"));
    }

    @Test
    public void withoutCallLogPermissionTheCallTabAsksForItAndListsNothing() {
        calls.addCall("52000001", CallLog.Calls.OUTGOING_TYPE, at(1, 9, 0, 0), 30);
        // With READ_CALL_LOG denied the list stays empty, a cdaad toast appears, and the request
        // asks for the call log and contacts permissions in that order.
        shadowOf((Application) RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CALL_LOG);
        CallSMSFragment f = open(0);
        RecyclerView rv = f.getView().findViewById(R.id.rvLogsCallOne);
        assertEquals(0, rv.getAdapter().getItemCount());
        assertEquals(f.getString(R.string.cdaad), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(java.util.Arrays.asList(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS),
                java.util.Arrays.asList(shadowOf(f.getActivity()).getLastRequestedPermission().requestedPermissions));
    }
}
