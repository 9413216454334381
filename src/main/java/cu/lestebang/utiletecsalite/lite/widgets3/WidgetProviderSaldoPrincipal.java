/*
 * Shows the stored main balance on a widget and dials one of two USSD codes when it is tapped.
 * onUpdate points both the whole layout and its image button at one broadcast back to this
 * provider with REFRESH_WIDGET_ACTION, and onReceive answers that action by dialing. The code
 * chosen depends on a preference read at tap time, so a changed preference takes effect on the
 * next tap without a widget update.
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

public class WidgetProviderSaldoPrincipal extends AppWidgetProvider {

    /**
     * WidgetProviderInternet declares the same action string, but each broadcast is addressed to
     * its own provider class, so the two do not mix.
     */
    private static final String REFRESH_WIDGET_ACTION = "REFRESH_WIDGET_ACTION";


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.wi_saldo_principal);

            // Asignar el PendingIntent
            Intent intent = new Intent(context, WidgetProviderSaldoPrincipal.class);
            intent.setAction(REFRESH_WIDGET_ACTION);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Both targets get the same PendingIntent, so tapping the background or the button
            // acts the same.
            views.setOnClickPendingIntent(R.id.rlWSaldoPrincipal, pendingIntent);
            views.setOnClickPendingIntent(R.id.widget_ibSaldoPrincipal, pendingIntent);

            String saldoPrincipal = PreferenceManager.readUSSDMoneyMain(context);
            // Everything but digits and dots is removed, so "15.30 x" shows "$15.30". Unlike the
            // bonus widget there is no "0" default, so a value with no digits shows just "$".
            saldoPrincipal = saldoPrincipal.replaceAll("[^\\d.]", "");

            views.setTextViewText(R.id.tvWiSaldoPrincipal, "$"+saldoPrincipal);
            // Update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        switch (intent.getAction()) {
            case REFRESH_WIDGET_ACTION:
                consultarSaldo(context);
                break;
            default:
                break;
        }
    }

    private void consultarSaldo(Context context) {

        // Only the exact value "*111" selects the longer code; any other stored value selects the
        // shorter one.
        String tipoCodigo = PreferenceManager.readRetrieveTypeInquireSaldo(context);

        Intent intent = new Intent(Intent.ACTION_CALL);

        if(tipoCodigo.equals("*111")) {
            intent.setData(Uri.parse("tel:*222*2" + Uri.encode("#")));
        }else{
            intent.setData(Uri.parse("tel:*222" + Uri.encode("#")));
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The permission is checked at tap time, and without it only a toast appears and nothing
        // is dialed.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(context, "Permiso denegado", Toast.LENGTH_SHORT).show();
        } else
            context.startActivity(intent);
    }
}
