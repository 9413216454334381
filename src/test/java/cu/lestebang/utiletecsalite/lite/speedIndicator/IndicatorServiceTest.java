package cu.lestebang.utiletecsalite.lite.speedIndicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTrafficStats;

import cu.lestebang.utiletecsalite.lite.R;
import replacement.MiCubacelServer;
import replacement.Servers;

@RunWith(RobolectricTestRunner.class)
public class IndicatorServiceTest {

    private static View content(Application app, Notification n) {
        return n.contentView.apply(app, new FrameLayout(app));
    }

    private static String text(Application app, Notification n, int id) {
        return ((TextView) content(app, n).findViewById(id)).getText().toString();
    }

    @Test
    public void dataUsedAndSpeedReachTheNotificationsAndTheUpdateButtonRestartsTheService() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowTrafficStats.setTotalRxBytes(1000);
        ShadowTrafficStats.setTotalTxBytes(1000);
        ShadowTrafficStats.setMobileRxBytes(0);
        ShadowTrafficStats.setMobileTxBytes(0);

        // As the settings' switch does.
        IndicatorServiceHelper.startService(app);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(IndicatorService.class.getName(), started.getComponent().getClassName());
        ServiceController<IndicatorService> controller =
                Robolectric.buildService(IndicatorService.class, started).create().startCommand(0, 1);
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());

        // First second: 5 MB over mobile data.
        ShadowTrafficStats.setTotalRxBytes(1000 + 5 * 1024 * 1024);
        ShadowTrafficStats.setMobileRxBytes(5 * 1024 * 1024);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Notification data = shadowOf(nm).getNotification(19022);
        // a channel of importance NONE would block every notice
        assertNotEquals(NotificationManager.IMPORTANCE_NONE, nm.getNotificationChannel(data.getChannelId()).getImportance());
        assertEquals("5", text(app, data, R.id.notificationDataConsumed));
        assertEquals(View.VISIBLE, content(app, data).findViewById(R.id.notificationUpdate).getVisibility());

        // Next second: 2 MB down and 300 KB up on Wi-Fi.
        ShadowTrafficStats.setTotalRxBytes(1000 + 7 * 1024 * 1024);
        ShadowTrafficStats.setTotalTxBytes(1000 + 300 * 1024);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Notification speed = shadowOf(nm).getNotification(19021);
        assertEquals("2.3", text(app, speed, R.id.notificationSpeedValue));
        assertEquals("MB/s", text(app, speed, R.id.notificationSpeedUnit));
        assertEquals("Bajada: 2.0 MB/s · Subida: 300 KB/s", text(app, speed, R.id.notificationText));

        // The data notification's update button.
        new DataRemaingBroadcast().onReceive(app, new Intent(app, DataRemaingBroadcast.class));
        assertEquals(IndicatorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(IndicatorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        controller.destroy();
        assertNull(shadowOf(nm).getNotification(19021));
        assertNull(shadowOf(nm).getNotification(19022));
    }

    @Test
    public void withAMiCubacelSessionTheDataNotificationShowsTheMbLeft() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MiCubacelServer portal = new MiCubacelServer();
        Servers.route(MiCubacelServer.HOST, portal);
        Servers.start();
        MiCubacelServer.Account account = portal.addAccount("5352000002", "clave");
        account.bag("3001").amount = 300;
        account.bag("3001").expires = java.time.LocalDate.now().plusDays(20);
        app.getSharedPreferences("MiCubacelPref", Context.MODE_PRIVATE).edit()
                .putString("MCSESSION", portal.openSession(account.user)).commit();

        ServiceController<IndicatorService> controller = Robolectric.buildService(IndicatorService.class).create();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end && (shadowOf(nm).getNotification(19022) == null
                || !text(app, shadowOf(nm).getNotification(19022), R.id.notificationTextData).contains("300"))) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("Consumido: 0 MB · Restante: 300 MB",
                text(app, shadowOf(nm).getNotification(19022), R.id.notificationTextData));
        controller.destroy();
    }
}
