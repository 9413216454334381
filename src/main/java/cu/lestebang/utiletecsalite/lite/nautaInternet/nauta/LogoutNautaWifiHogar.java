/*
 * Logs out of the captive Wi-Fi portal by requesting the logout URL that LoginNautaWifiHogar
 * stored under "URLWifiELogout_DATA", where "0" means none is stored. The error field carries
 * every outcome, including success, from doInBackground to onPostExecute. After any attempt,
 * onPostExecute may turn Wi-Fi off, cancels both remaining-time alarms and resets the saved
 * remaining time, whether or not logout succeeded.
 */
package cu.lestebang.utiletecsalite.lite.nautaInternet.nauta;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.widget.Toast;

import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class LogoutNautaWifiHogar extends AsyncTask<Void, Void, Void>
{
    private SharedPreferences urlSalirWifi;
    private String error = "";
    private Context context;

    public LogoutNautaWifiHogar(Context context){
        this.context = context;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        Toast.makeText(context, R.string.CloseSes, Toast.LENGTH_LONG).show();
        // Opened here on the main thread; onPostExecute writes to it again on success.
        urlSalirWifi = context.getSharedPreferences("URLWifiELogout", Context.MODE_PRIVATE);
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        try {
            // "0" is both the default and the value written after a successful logout, so a second
            // logout without a new login ends as "Error de desconexion" and makes no request.
            String url = urlSalirWifi.getString("URLWifiELogout_DATA", "0");
            if (!url.equals("0"))
            {
                Connection.Response r = Jsoup.connect(url)
                        .timeout(30000)
                        .method(Connection.Method.GET)
                        .followRedirects(true)
                        .execute();
                Document doc = r.parse();
                // A 200 response is classified by the first marker found in the page text. If none
                // is present, error stays empty and the toast shows no text.
                switch (r.statusCode())
                {
                    case 200:
                        if(doc.text().contains("REMOVE_AUTHINFO_SUCCESS"))
                        {
                            error = "???logout_result.removecookie.success???";
                        }
                        else if(doc.text().contains("ERROR"))
                        {
                            error = "???logout_result.removecookie.fail???";
                        }
                        else if(doc.text().contains("logoutcallback('FAILURE');"))
                        {
                            error = "Error de desconexion";
                        }
                        else if(doc.text().contains("logoutcallback('SUCCESS');"))
                        {
                            error = "Desconectado correctamente";
                        }
                        break;
                    // Any other status counts as a failed disconnection, and the stored URL is
                    // kept.
                    default:
                        error = "Error de desconexion";
                        break;
                }
            }
            else
                error = "Error de desconexion";
        }
        catch (UnknownHostException e) {
            error = context.getString(R.string.actv_portalnauta_loginerror) + e.getMessage();
        } catch (SocketTimeoutException e) {
            error = context.getString(R.string.actv_portalnauta_loginerror) + e.getMessage();
        } catch (IOException e) {
            e.printStackTrace();
            error = context.getString(R.string.actv_portalnauta_loginerror) + e.getMessage();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid)
    {
        // Only this exact message counts as success; then the stored URL is cleared. Every other
        // message, including the removecookie texts, is only toasted, and the URL is kept for a
        // retry.
        if(error.equals("Desconectado correctamente"))
        {
            Toast.makeText(context, R.string.frm_nau_timer_go_closed, Toast.LENGTH_LONG).show();
            SharedPreferences.Editor editor = urlSalirWifi.edit();
            editor.putString("URLWifiELogout_DATA", "0");
            editor.apply();
        }
        else
            Toast.makeText(this.context, error,Toast.LENGTH_LONG).show();
        try
        {
            // Wi-Fi is switched off only when the stored preference allows it and Wi-Fi is
            // currently on.
            Boolean b = PreferenceManager.readWifiNauta(context);
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (b && wifiManager.isWifiEnabled())
                    wifiManager.setWifiEnabled(false);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        try{
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, AlarmReceiverRemainTime.class);
            // Cancelling needs a PendingIntent that matches the scheduled one, the same receiver
            // class and request code (782018 here, 782019 below), or the alarm keeps running.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 782018, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            if (alarmManager != null)
                alarmManager.cancel(pendingIntent);

            Intent intentAlertEndConection = new Intent(context, AlarmReceiverRemainTimeAlertEnd.class);
            PendingIntent pendingIntentAlertEndConection = PendingIntent.getBroadcast(context, 782019, intentAlertEndConection, PendingIntent.FLAG_UPDATE_CURRENT);
            if (alarmManager != null)
                alarmManager.cancel(pendingIntentAlertEndConection);

            // Runs after every attempt, so the stored remaining time shows "0:0:0" even when the
            // portal logout failed.
            PreferenceManager.saveTiempoRestante(context, "0:0:0");
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }
}
