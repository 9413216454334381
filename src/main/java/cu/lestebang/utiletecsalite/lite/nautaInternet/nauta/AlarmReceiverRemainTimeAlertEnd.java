/*
 * Alarm receiver that only shows a long toast saying the programmed time has ended; it does no
 * network work.
 */
package cu.lestebang.utiletecsalite.lite.nautaInternet.nauta;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import cu.lestebang.utiletecsalite.lite.R;

public class AlarmReceiverRemainTimeAlertEnd extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent)
    {
        showNot(context);
    }

    private void showNot(Context context)
    {
        // LogoutNautaWifiHogar cancels the alarm behind this receiver under request code 782019.
        Toast.makeText(context, R.string.endProgramedTime, Toast.LENGTH_LONG).show();
    }
}
