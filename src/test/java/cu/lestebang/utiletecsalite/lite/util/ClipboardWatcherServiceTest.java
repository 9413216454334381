/*
 * Runs ClipboardWatcherService in Robolectric, feeds it clipboard changes and reads the overlay it
 * adds to the WindowManager through the shadow's view list. After each copy the tests idle the
 * main looper before checking the overlay, since the clip listener runs there. The overlay's
 * buttons start call, SMS and contact intents with the number taken from the copied text. Closing
 * the overlay or destroying the service removes it.
 */
package cu.lestebang.utiletecsalite.lite.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import cu.lestebang.utiletecsalite.lite.R;

@RunWith(RobolectricTestRunner.class)
public class ClipboardWatcherServiceTest {

    /**
     * The shadow window manager lists the views added to it, so an empty list means no overlay is
     * showing.
     */
    private static List<View> views(WindowManager wm) {
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    @Test
    public void copiedNumberShowsTheOverlayWithItsActions() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        ServiceController<ClipboardWatcherService> service =
                Robolectric.buildService(ClipboardWatcherService.class).create().startCommand(0, 1);
        // The static flag reads true once the service has been created and started.
        assertTrue(ClipboardWatcherService.serviceIsRunning);
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);

        // a copied text with 3 digits or fewer shows nothing
        clipboard.setPrimaryClip(ClipData.newPlainText("t", "Sala 12"));
        shadowOf(Looper.getMainLooper()).idle();
        // "Sala 12" holds only two digits, so no view is added.
        assertTrue(views(wm).isEmpty());

        // Fourteen digits: the 9953 in front and the 99 at the end wrap the 8-digit number
        // 52345678.
        clipboard.setPrimaryClip(ClipData.newPlainText("t", "99535234567899"));
        shadowOf(Looper.getMainLooper()).idle();
        List<View> shown = views(wm);
        assertEquals(1, shown.size());
        View overlay = shown.get(0);

        // transfer: the "9953...99" wrapper is stripped, then *234*1*number*pin*amount# is dialled
        overlay.findViewById(R.id.ibTransferClip).performClick();
        // The transfer button shows the transfer form with the number already filled in.
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.llTransferC).getVisibility());
        EditText number = overlay.findViewById(R.id.etNumberC);
        assertEquals("52345678", number.getText().toString());
        ((EditText) overlay.findViewById(R.id.etPaswTransferC)).setText("1234");
        ((EditText) overlay.findViewById(R.id.etMoneyTransferC)).setText("5");
        overlay.findViewById(R.id.btnSendTransferClip).performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // With pin 1234 and amount 5 the dialled code is *234*1*52345678*1234*5#, and the #
        // appears as %23 in the Uri string.
        assertEquals("tel:*234*1*52345678*1234*5%23", call.getDataString());

        overlay.findViewById(R.id.ibAddSMSClip).performClick();
        Intent sms = shadowOf(app).getNextStartedActivity();
        // SMS opens the messaging screen by MIME type, with the number in the address extra.
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals("52345678", sms.getStringExtra("address"));

        overlay.findViewById(R.id.ibCallClip).performClick();
        assertEquals("tel:52345678", shadowOf(app).getNextStartedActivity().getDataString());

        overlay.findViewById(R.id.ibAddContactClip).performClick();
        assertEquals(Intent.ACTION_INSERT, shadowOf(app).getNextStartedActivity().getAction());

        overlay.findViewById(R.id.ibCloseClip).performClick();
        // Closing removes the overlay view from the window manager.
        assertTrue(views(wm).isEmpty());

        // The stop call is made on a new instance with the application context, then the
        // controller destroys the running one; after both steps the flag must be false.
        new ClipboardWatcherService().stopService(app);
        service.destroy();
        assertTrue(!ClipboardWatcherService.serviceIsRunning);
    }

    @Test
    public void shortOrWordyCopiesGiveTheNumberTheyHoldAndStoppingTakesTheOverlayAway() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        ServiceController<ClipboardWatcherService> service =
                Robolectric.buildService(ClipboardWatcherService.class).create().startCommand(0, 1);
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);

        // Four digits are enough to show the overlay, and a number this short is used just as it
        // was copied.
        clipboard.setPrimaryClip(ClipData.newPlainText("t", "9999"));
        shadowOf(Looper.getMainLooper()).idle();
        View overlay = views(wm).get(0);
        overlay.findViewById(R.id.ibTransferClip).performClick();
        assertEquals("9999", ((EditText) overlay.findViewById(R.id.etNumberC)).getText().toString());
        overlay.findViewById(R.id.ibAddSMSClip).performClick();
        assertEquals("9999", shadowOf(app).getNextStartedActivity().getStringExtra("address"));
        overlay.findViewById(R.id.ibCallClip).performClick();
        assertEquals("tel:9999", shadowOf(app).getNextStartedActivity().getDataString());
        // Closes this overlay before the next copy.
        overlay.findViewById(R.id.ibCloseClip).performClick();

        clipboard.setPrimaryClip(ClipData.newPlainText("t", "Llama a +53 5234 5678"));
        shadowOf(Looper.getMainLooper()).idle();
        // The view read earlier is clicked again and dials the new number, so its buttons act on
        // the latest copy.
        overlay.findViewById(R.id.ibCallClip).performClick();
        // Words and spaces are dropped and the plus is kept: "+53 5234 5678" becomes +5352345678.
        assertEquals("tel:+5352345678", shadowOf(app).getNextStartedActivity().getDataString());

        service.destroy();
        // Destroying the service without the stop call also removes the overlay.
        assertTrue(views(wm).isEmpty());
    }
}
