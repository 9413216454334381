/*
 * Shows stored balances on a three-field widget and dials a USSD code when a field is tapped.
 * onUpdate binds each field to a broadcast sent back to this provider with its own action, then
 * fills the fields from PreferenceManager values. onReceive maps the action to one of two dialing
 * methods: the first two fields share one code and the third uses another. The widget text is only
 * what was last stored in preferences; dialing here writes nothing back.
 */
package cu.lestebang.utiletecsalite.lite.widgets3;

import android.Manifest;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.widget.RemoteViews;
import android.widget.Toast;

import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;

public class WidgetProviderInternet extends AppWidgetProvider{

    private static final String REFRESH_WIDGET_ACTION = "REFRESH_WIDGET_ACTION";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.wi_saldo_internet);

            // Asignar el PendingIntent diferente para cada botón
            PendingIntent pendingIntentCorreo = buildButtonPendingIntent(context, 1, appWidgetId);
            views.setOnClickPendingIntent(R.id.tvWiBolsaCorreo, pendingIntentCorreo);

            PendingIntent pendingIntentInternet = buildButtonPendingIntent(context, 2, appWidgetId);
            views.setOnClickPendingIntent(R.id.tvWiInternet, pendingIntentInternet);

            PendingIntent pendingIntentIntranet = buildButtonPendingIntent(context, 3, appWidgetId);
            views.setOnClickPendingIntent(R.id.tvWiIntranet, pendingIntentIntranet);

            String bolsa = PreferenceManager.readUSSDMoneyBolsa(context);
            String paqueteInternet = PreferenceManager.readUSSDInternet(context);
            String intranet = PreferenceManager.readBonoNacional(context);

            // A stored value with a slash carries both amounts: "A/B" shows "C: A" and "I: B", and
            // any third part is ignored. Without a slash, the stored package type decides which
            // single field gets the whole value. If the type is neither value, both fields keep
            // their layout text.
            if(bolsa.contains("/")){
                views.setTextViewText(R.id.tvWiBolsaCorreo, "C: "+bolsa.split("/")[0]);
                views.setTextViewText(R.id.tvWiInternet, "I: "+ bolsa.split("/")[1]);
            }else if(paqueteInternet.equals("correo")){
                views.setTextViewText(R.id.tvWiBolsaCorreo, "C: "+bolsa);
            }else if(paqueteInternet.equals("paquete")){
                views.setTextViewText(R.id.tvWiInternet, "I: "+bolsa);
            }
            // The third field is always set, with no check on the stored value.
            views.setTextViewText(R.id.tvWiIntranet, "N: "+intranet);

            // Update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    /**
     * The data Uri, built before the action is set, separates widget instances. The action
     * separates the three fields under the shared request code 0 and FLAG_UPDATE_CURRENT.
     */
    private static PendingIntent buildButtonPendingIntent(Context context, int buttonNumber, int appWidgetId) {
        // Crear un Intent que se dirija al WidgetProvider
        Intent intent = new Intent(context, WidgetProviderInternet.class);

        // Pasar el ID del widget como extra en el Intent
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        // Establecer un Uri único para distinguir PendingIntents para diferentes widgets
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

        // Construir el PendingIntent con el FLAG_UPDATE_CURRENT
        if(buttonNumber == 1){
            intent.setAction("cu.lestebang.utiletecsa.intent.action.CONSULTA_CORREO");
        }else if(buttonNumber == 2){
            intent.setAction("cu.lestebang.utiletecsa.intent.action.CONSULTA_INTERNET");
        }else if(buttonNumber == 3){
            intent.setAction("cu.lestebang.utiletecsa.intent.action.CONSULTA_INTRANET");
        }
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        // The first two actions dial the same code. Any other action, including the standard
        // widget broadcasts already handled by super, falls to default.
        switch (intent.getAction()){
            case "cu.lestebang.utiletecsa.intent.action.CONSULTA_CORREO":
                consultarSaldoCorreoInternet(context);
                break;
            case "cu.lestebang.utiletecsa.intent.action.CONSULTA_INTERNET":
                consultarSaldoCorreoInternet(context);
                break;
            case "cu.lestebang.utiletecsa.intent.action.CONSULTA_INTRANET":
                consultarSaldoIntranet(context);
                break;
            default:
                break;
        }

    }

    private void consultarSaldoCorreoInternet(Context context) {

        // The '#' must be encoded because in a tel Uri it would otherwise start a fragment and be
        // cut from the number. The call is placed directly, and a missing CALL_PHONE grant only
        // shows a toast.
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:*222*328" + Uri.encode("#")));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(context, "Permiso denegado", Toast.LENGTH_SHORT).show();
        } else
            context.startActivity(intent);

    }

    /**
     * Same steps as consultarSaldoCorreoInternet, with the code also dialed by
     * WidgetProviderSaldoBono.
     */
    private void consultarSaldoIntranet(Context context) {

        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:*222*266" + Uri.encode("#")));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(context, "Permiso denegado", Toast.LENGTH_SHORT).show();
        } else
            context.startActivity(intent);

    }
}
