/*
 * Shows one stored balance string on a widget and dials a USSD code when its button is tapped.
 * onUpdate binds the button to a broadcast sent back to this provider with
 * REFRESH_WIDGET_BOLSA_ACTION and prints the value from PreferenceManager. onReceive answers that
 * action by calling the code. The tap does not change the text shown; the text changes only when
 * onUpdate runs again.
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

public class WidgetProviderSaldoBolsaNauta extends AppWidgetProvider {

    private static final String REFRESH_WIDGET_BOLSA_ACTION = "REFRESH_WIDGET_BOLSA_ACTION";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.wi_saldo_bolsa);

            // Asignar el PendingIntent
            Intent intent = new Intent(context, WidgetProviderSaldoBolsaNauta.class);
            intent.setAction(REFRESH_WIDGET_BOLSA_ACTION);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Building the data Uri from the intent, which already holds the action and widget id,
            // gives each widget instance its own PendingIntent despite the shared request code 0.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.widget_btnBolsa, pendingIntent);

            String bolsa = PreferenceManager.readUSSDMoneyBolsa(context);
            // Each "|" in the stored value becomes a line break, so "A|B" is shown on two lines.
            if(bolsa.contains("|")){
                bolsa = bolsa.replace("|", "\n");
            }
            views.setTextViewText(R.id.tvWidgetSaldoBolsa, bolsa);

            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        switch (intent.getAction()) {
            case REFRESH_WIDGET_BOLSA_ACTION:
                consultarSaldo(context);
                break;
            default:
                break;
        }
    }

    /**
     * Dials the same code as the first two fields of WidgetProviderInternet. The permission is
     * checked at tap time, and a missing grant only shows a toast.
     */
    private void consultarSaldo(Context context) {

        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:*222*328" + Uri.encode("#")));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(context, "Permiso denegado", Toast.LENGTH_SHORT).show();
        } else
            context.startActivity(intent);

    }
}
