/*
 * Broadcast receiver that runs the portal logout task on the shared thread pool whenever it
 * receives any broadcast.
 */
package cu.lestebang.utiletecsalite.lite.nautaInternet.nauta;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

public class NautaBroadcastLogout extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        new LogoutNautaWifiHogar(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
