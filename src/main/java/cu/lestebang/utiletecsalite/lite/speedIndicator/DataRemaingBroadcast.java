/*
 * Restarts the indicator service on each broadcast it receives by stopping and then starting it
 * through IndicatorServiceHelper.
 */
package cu.lestebang.utiletecsalite.lite.speedIndicator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DataRemaingBroadcast extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        IndicatorServiceHelper.stopService(context);
        IndicatorServiceHelper.startService(context);
    }
}
