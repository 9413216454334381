/*
 * Robolectric tests click the cards of UtilSmsFragment and read the last text message that
 * ShadowSmsManager recorded. setUp grants the permissions, clears the recorded message and shows a
 * new fragment, so each test starts with lastSms() null. Cards that need confirmation open a rey
 * material Dialog, which ReyDialogs finds and accepts. The MMS setup card builds its message from
 * the device id set on the TelephonyManager shadow.
 */
package cu.lestebang.utiletecsalite.lite.sms2Wmms.utilSMS;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rey.material.app.Dialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.concurrent.TimeUnit;

import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.testing.FragmentHost;
import cu.lestebang.utiletecsalite.lite.testing.ReyDialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The free SMS cards: direct sends, the confirmed subscriptions and the MMS setup message. */
@RunWith(RobolectricTestRunner.class)
public class UtilSmsFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private UtilSmsFragment fragment;

    @Before
    public void setUp() {
        // Both permissions are granted before the fragment is shown, so the send cases and the
        // device-id case run with permission.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE);
        // Clearing first keeps lastSms() null until the fragment sends something, which the
        // assertNull checks depend on.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        fragment = FragmentHost.show(new UtilSmsFragment());
    }

    /**
     * Returns null when nothing has been sent since the last clear.
     */
    private static ShadowSmsManager.TextSmsParams lastSms() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    @Test
    public void cardsSendTheirKeywordAndTheConfirmedOnesOnlyAfterOk() {
        // A plain card sends at once, with no dialog.
        fragment.getView().findViewById(R.id.cvInfoTarifa).performClick();
        assertEquals("2266", lastSms().getDestinationAddress());
        assertEquals("tarifa", lastSms().getText());

        // This clear lets the assertNull below show that the ONAT card sends nothing before the
        // OK.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        fragment.getView().findViewById(R.id.cvONAT).performClick();
        Dialog confirm = ReyDialogs.shown(fragment.getFragmentManager());
        // The confirmation dialog is open, but nothing has been sent yet.
        assertNull(lastSms());
        ReyDialogs.ok(confirm);
        assertEquals("8000", lastSms().getDestinationAddress());
        assertEquals("onat", lastSms().getText());

        // The device id has 15 digits, and the card sends only its first eight, "35693803", to
        // 4222.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        fragment.getView().findViewById(R.id.cvConfMMS).performClick();
        assertEquals("4222", lastSms().getDestinationAddress());
        assertEquals("35693803", lastSms().getText());
    }

    @Test
    public void aLongPressOnTourismOnlyAsksToCancelIt() {
        View card = fragment.getView().findViewById(R.id.cvInfoTurismo);
        // The card is measured and laid out at 600 by 100 so that the touch at (10,10) falls
        // inside it. A view that has not been laid out has zero size.
        card.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        card.layout(0, 0, 600, 100);
        long down = SystemClock.uptimeMillis();
        card.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Advancing the main looper one second before the release lets the long-press timeout
        // pass, so the gesture counts as a long press and not a click.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        card.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();

        Dialog confirm = ReyDialogs.shown(fragment.getFragmentManager());
        // The dialog must show the cancel-tourism text, which is found by searching its view tree.
        assertTrue(shows(confirm.getWindow().getDecorView(), app.getString(R.string.gsmsfct)));
        ReyDialogs.ok(confirm);
        assertEquals("CANCELAR TURISMO", lastSms().getText());
        // After OK the dialog is gone and no further dialog follows.
        assertNull(ReyDialogs.shown(fragment.getFragmentManager()));
    }

    /**
     * Depth-first search: true when v or any view below it is a TextView whose text equals text
     * exactly.
     */
    static boolean shows(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    @Test
    public void aShortDeviceIdSendsNothing() {
        // A four-digit id is shorter than the eight digits the MMS setup sends, so no message goes
        // out.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("1234");
        fragment.getView().findViewById(R.id.cvConfMMS).performClick();
        assertNull(lastSms());
    }
}
