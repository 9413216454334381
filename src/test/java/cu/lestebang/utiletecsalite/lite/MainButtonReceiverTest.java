/*
 * Drives the notification button receiver by calling it directly with action intents whose suffix
 * names a button, then reads back the activity it started and the broadcasts it sent. With
 * CALL_PHONE granted, each button starts an ACTION_CALL to a USSD code, and the code for the
 * balance button depends on a saved inquiry type. Without the permission, only a toast appears. In
 * both cases the receiver's last broadcast is the close-system-dialogs intent.
 */
package cu.lestebang.utiletecsalite.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;

@RunWith(RobolectricTestRunner.class)
public class MainButtonReceiverTest {

    private static final String ACTION = "cu.lestebang.utiletecsa.intent.action.";

    /**
     * Calls onReceive directly rather than through the broadcast system, so any started activity
     * is recorded at once. Returns null when nothing was started.
     */
    private static Intent press(Application app, String button) {
        new MainButtonReceiver().onReceive(app, new Intent(ACTION + button));
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void notificationButtonsDialTheirCodes() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);

        Intent call = press(app, "SALDO");
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // %23 is the URI-encoded '#', so the default balance query dials *222#.
        assertEquals("tel:*222%23", call.getDataString());
        // Saving "*111" as the inquiry type switches the balance button to the *222*2# form.
        PreferenceManager.saveTypeInquireSaldo(app, "*111");
        assertEquals("tel:*222*2%23", press(app, "SALDO").getDataString());
        assertEquals("tel:*222*266%23", press(app, "BONO").getDataString());
        assertEquals("tel:*222*328%23", press(app, "BOLSA").getDataString());
        assertEquals("tel:*222*869%23", press(app, "VOZ").getDataString());
        assertEquals("tel:*222*767%23", press(app, "SMS").getDataString());

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the last broadcast is checked, so it must follow the call the receiver started.
        assertEquals("android.intent.action.CLOSE_SYSTEM_DIALOGS", sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void withoutCallPermissionOnlyAToastShows() {
        Application app = RuntimeEnvironment.getApplication();
        // Null here means no call intent was started.
        assertNull(press(app, "BONO"));
        // The toast is posted to the main looper, so the looper is idled before the toast text is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.dialerRCheckPerm), ShadowToast.getTextOfLatestToast());
        assertEquals("android.intent.action.CLOSE_SYSTEM_DIALOGS",
                shadowOf(app).getBroadcastIntents().get(0).getAction());
    }
}
