package cu.lestebang.utiletecsalite.lite.speedIndicator;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Starts and stops IndicatorService for the settings, the connectivity receiver and the data
 * notification's update button.
 */
public final class IndicatorServiceHelper {
    private IndicatorServiceHelper() {
    }

    public static void startService(Context context) {
        Intent intent = new Intent(context, IndicatorService.class);
        // From Android 8.0 the service has to be started in the foreground; it calls
        // startForeground as it is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void stopService(Context context) {
        context.stopService(new Intent(context, IndicatorService.class));
    }
}
