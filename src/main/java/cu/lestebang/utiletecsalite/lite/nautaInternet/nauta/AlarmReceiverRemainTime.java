/*
 * Alarm receiver that starts a logout task on the shared thread pool, so the portal request runs
 * off the main thread.
 */
package cu.lestebang.utiletecsalite.lite.nautaInternet.nauta;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

public class AlarmReceiverRemainTime extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent)
    {
        showNot(context);
    }

    private void showNot(Context context)
    {
        // LogoutNautaWifiHogar also cancels this alarm, under request code 782018.
        new LogoutNautaWifiHogar(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
