/*
 * Tests the SMS screen's three tabs and its Web MMS page under Robolectric. setUp grants contact,
 * SMS and storage permissions, stores one contact and three carrier messages (a balance notice, an
 * MMS notice without a code and one with a Pincode), then shows the fragment. webMmsTab checks the
 * tab labels, switches to the third page and returns that page's view. The tests then read the
 * notice list, tap a row, type a code and press the web button, checking the intent each step
 * starts.
 */
package cu.lestebang.utiletecsalite.lite.sms2Wmms;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.sms2Wmms.webMMS.downMMSActivity;
import cu.lestebang.utiletecsalite.lite.sms2Wmms.webMMS.wmmsFragment;
import cu.lestebang.utiletecsalite.lite.testing.FragmentHost;
import cu.lestebang.utiletecsalite.lite.testing.TestProviders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SMS screen's tabs and the Web MMS tab: MMS notices from the inbox, a typed PIN, the web page. */
@RunWith(RobolectricTestRunner.class)
public class SMSwMMSFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private SMSwMMSFragment fragment;
    private TestProviders.SmsProvider sms;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        sms = TestProviders.sms();
        sms.addSms("Cubacel", 1, 1000L, "Su saldo es 5.00");
        // A notice without a Pincode is expected to be skipped, so only the next one is listed.
        sms.addSms("Cubacel", 1, 2000L, "Le han enviado un MMS desde 5351234567. Sin codigo");
        sms.addSms("Cubacel", 1, 3000L, "Le han enviado un MMS desde 5351234567. Pincode: 7423");
        TestProviders.contacts().addContact("Ana", "51234567");
        fragment = FragmentHost.show(new SMSwMMSFragment());
    }

    private View webMmsTab() {
        TabLayout tabs = fragment.getView().findViewById(R.id.tabsSWM);
        assertEquals(3, tabs.getTabCount());
        assertEquals(app.getString(R.string.nav_gratis_sms), ((TextView) tabs.getTabAt(0).getCustomView()).getText().toString());
        assertEquals(app.getString(R.string.nav_8888_sms), ((TextView) tabs.getTabAt(1).getCustomView()).getText().toString());
        assertEquals("Web MMS", ((TextView) tabs.getTabAt(2).getCustomView()).getText().toString());
        ViewPager pager = fragment.getView().findViewById(R.id.viewpagerSWM);
        pager.setCurrentItem(2, false);
        // Idling the main looper lets the pager create the page just selected before its fragment
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // The page is found by type among the child fragments, not by position, and the test fails
        // if none is there.
        for (android.support.v4.app.Fragment page : fragment.getChildFragmentManager().getFragments())
            if (page instanceof wmmsFragment) return page.getView();
        throw new AssertionError("no Web MMS page");
    }

    @Test
    public void theInboxNoticeIsListedWithItsSenderAndATapOpensItsDownload() {
        View tab = webMmsTab();
        RecyclerView rows = tab.findViewById(R.id.rvPinMMSFromSMS);
        // Measuring and laying out gives the list real children, so getChildAt(0) is a bound row.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1500);
        assertEquals(1, rows.getAdapter().getItemCount());
        String shown = ((TextView) rows.getChildAt(0).findViewById(R.id.tv_country)).getText().toString();
        // The sender 5351234567 is shown as the contact's name and 51234567, the number without
        // its leading 53, followed by the PIN.
        assertTrue(shown, shown.endsWith("\nDe:Ana 51234567\nPIN: 7423"));

        long t = SystemClock.uptimeMillis();
        // A touch down and then up at the same point on the first row makes a tap, which the list
        // turns into the download activity.
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 20, 0));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(downMMSActivity.class.getName(), open.getComponent().getClassName());
        // The code extra ends with the number and the PIN, separated by commas.
        assertTrue(open.getStringExtra("code").endsWith(",51234567,7423"));
    }

    @Test
    public void anAfternoonNoticeShowsItsHourOfTheDay() {
        Calendar at = Calendar.getInstance();
        // An afternoon time, 15:07:09, newer than the setUp notices, whose times are only a few
        // seconds after the epoch, so this notice becomes the first row.
        at.set(2026, Calendar.MARCH, 5, 15, 7, 9);
        sms.addSms("Cubacel", 1, at.getTimeInMillis(), "Le han enviado un MMS desde 5351234567. Pincode: 9911");
        RecyclerView rows = webMmsTab().findViewById(R.id.rvPinMMSFromSMS);
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1500);
        String shown = ((TextView) rows.getChildAt(0).findViewById(R.id.tv_country)).getText().toString();
        // The row starts with day/month/year, two spaces, then a 24-hour time with no zero
        // padding, so 15:07:09 shows as 15:7:9.
        assertTrue(shown, shown.startsWith("5/3/2026  15:7:9\n"));
    }

    @Test
    public void aTypedPinOpensItsDownloadAndTheButtonOpensTheWebPage() {
        View tab = webMmsTab();
        ((EditText) tab.findViewById(R.id.etIdMMS)).setText("A1B2");
        // A typed code is passed on unchanged as the code extra.
        tab.findViewById(R.id.btnFindHide).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(downMMSActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("A1B2", open.getStringExtra("code"));

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://mms.cubacel.cu"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        // Registering an activity for the view intent lets it resolve, so the button can start it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, browser);
        tab.findViewById(R.id.btnOpenWeb).performClick();
        // The started intent carries the same page URI that was registered.
        assertEquals(Uri.parse("http://mms.cubacel.cu"), shadowOf(app).getNextStartedActivity().getData());
    }
}
