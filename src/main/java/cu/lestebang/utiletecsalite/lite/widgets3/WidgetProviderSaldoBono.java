/*
 * Shows a money amount and a data amount from preferences on a widget and dials a USSD code when
 * the button is tapped. onUpdate binds the button to a broadcast back to this provider carrying
 * REFRESH_WIDGET_BONO_ACTION and formats the text. onReceive answers that action by calling the
 * code. The call does not update the text here; only the next onUpdate does.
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

public class WidgetProviderSaldoBono extends AppWidgetProvider {

    private static final String REFRESH_WIDGET_BONO_ACTION = "REFRESH_WIDGET_BONO_ACTION";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.wi_saldo_bono);

            // Asignar el PendingIntent
            Intent intent = new Intent(context, WidgetProviderSaldoBono.class);
            intent.setAction(REFRESH_WIDGET_BONO_ACTION);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // The Uri includes the action and the widget id, which keeps one PendingIntent per
            // widget under request code 0.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.widget_btnBono, pendingIntent);

            String bono = PreferenceManager.readBono(context);
            // Keeps only digits and dots: "12.50 x" becomes "12.50", and text with no digits
            // becomes empty and then "0".
            bono = bono.replaceAll("[^\\d.]", "");
            if(bono.equals("")){
                bono = "0";
            }
            // Money "12.50" and a stored national value "300" give "$12.50/300MB". The second
            // value is inserted as stored, without the filtering applied to the first.
            bono = "$"+bono+"/"+PreferenceManager.readBonoNacional(context)+"MB";
            views.setTextViewText(R.id.tvWidgetSaldoBono, bono);

            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        switch (intent.getAction()) {
            case REFRESH_WIDGET_BONO_ACTION:
                consultarSaldo(context);
                break;
            default:
                break;
        }
    }

    /**
     * Same code as the third field of WidgetProviderInternet; the permission is checked on each
     * tap.
     */
    private void consultarSaldo(Context context) {

        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:*222*266" + Uri.encode("#")));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(context, "Permiso denegado", Toast.LENGTH_SHORT).show();
        } else
            context.startActivity(intent);

    }
}
