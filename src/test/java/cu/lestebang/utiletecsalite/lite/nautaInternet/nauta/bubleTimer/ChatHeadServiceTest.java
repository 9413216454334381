/*
 * Starts ChatHeadService with an extra_msg time string and inspects the overlay view it adds to
 * the WindowManager. Robolectric's fake clock steps the countdown, and the tests check the
 * overlay's text and window type and that destroy removes it.
 */
package cu.lestebang.utiletecsalite.lite.nautaInternet.nauta.bubleTimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import cu.lestebang.utiletecsalite.lite.R;

/** The time-left bubble: shown over other apps, counting down from the portal's time. */
@RunWith(RobolectricTestRunner.class)
public class ChatHeadServiceTest {

    /**
     * Lists the views currently added through the application's WindowManager, read from
     * Robolectric's ShadowWindowManagerImpl; size 0 means the bubble was removed.
     */
    private static List<android.view.View> overlays() {
        Application app = RuntimeEnvironment.getApplication();
        return ((ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    @Test
    public void bubbleCountsDownTheTimeLeftAndGoesAwayWhenStopped() {
        Application app = RuntimeEnvironment.getApplication();
        Intent it = new Intent(app, ChatHeadService.class).putExtra("extra_msg", "01:00:02");
        ServiceController<ChatHeadService> service = Robolectric.buildService(ChatHeadService.class, it).create().startCommand(0, 1);

        assertEquals(1, overlays().size());
        TextView bubble = overlays().get(0).findViewById(R.id.tvChatHeadTime);
        // "01:00:02" is shown as "1:00:02": the hours lose their leading zero, while minutes and
        // seconds keep two digits.
        assertEquals("1:00:02", bubble.getText().toString());
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) bubble.getLayoutParams()).type);
        assertTrue(shadowOf(service.get()).getLastForegroundNotification() != null);

        // 3.5 s of fake time gives three whole one-second ticks, and 1:00:02 minus 3 s is 0:59:59.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("0:59:59", bubble.getText().toString());

        service.destroy();
        assertEquals(0, overlays().size());
    }

    @Test
    public void bubbleStopsItselfAtZeroAndShowsOtherTextAsItCame() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<ChatHeadService> service = Robolectric.buildService(ChatHeadService.class,
                new Intent(app, ChatHeadService.class).putExtra("extra_msg", "0:0:2")).create().startCommand(0, 1);
        // "0:0:2" reaches zero within the 3.5 s, after which the service calls stopSelf.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        ServiceController<ChatHeadService> other = Robolectric.buildService(ChatHeadService.class,
                new Intent(app, ChatHeadService.class).putExtra("extra_msg", "sin tiempo")).create().startCommand(0, 1);
        // A string that is not a time is shown unchanged; the newest overlay is taken from the end
        // of the list because the first service is not destroyed yet.
        TextView bubble = overlays().get(overlays().size() - 1).findViewById(R.id.tvChatHeadTime);
        assertEquals("sin tiempo", bubble.getText().toString());
        other.destroy();
        service.destroy();
    }
}
