/*
 * Broadcast receiver that starts an automatic portal login. It runs only when at least one own
 * Nauta account is stored and the phone-state permission check passes. With exactly one stored
 * account, login happens only when that account's session user equals the saved user; with several
 * accounts it logs in without that check.
 */
package cu.lestebang.utiletecsalite.lite.nautaInternet.nauta;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import cu.lestebang.utiletecsalite.lite.cuentasPropias.database.BDCuentasPropias;
import cu.lestebang.utiletecsalite.lite.cuentasPropias.database.CPNauta;
import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;
import cu.lestebang.utiletecsalite.lite.util.Util;

import java.util.ArrayList;

public class NautaBroadcastLogin extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        BDCuentasPropias db = new BDCuentasPropias(context);
        ArrayList<CPNauta> cn = db.obtenerRegistroNauta();
        Util u = new Util(context);
        if (cn.size() > 0 && u.PermissionUERPhoneState())
        {
            // An empty string means no credentials are saved. Otherwise the value must hold the
            // user and the password separated by a newline: index 0 is the user and index 1 the
            // password.
            String user = PreferenceManager.readWifiNautaUserPass(context);
            if (!user.equals(""))
            {
                if (cn.size() == 1)
                {
                    if (cn.get(0).getUsuariosesion().equals(user.split("\n")[0]))
                        new LoginNautaWifiHogar(user.split("\n")[0], user.split("\n")[1], context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else
                    new LoginNautaWifiHogar(user.split("\n")[0], user.split("\n")[1], context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }
}
