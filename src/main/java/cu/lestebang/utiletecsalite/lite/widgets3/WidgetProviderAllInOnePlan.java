/*
 * Gives four buttons that each dial a fixed query code for one plan, with no text drawn on the
 * widget. Each button broadcasts an action back to this provider, and onReceive maps that action
 * to one dialing method. Every dialing method checks CALL_PHONE at tap time and either starts an
 * ACTION_CALL as a new task or shows "Permiso denegado". The four codes match the four named plan
 * branches in PlanesWidget.actualizarWidget.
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

public class WidgetProviderAllInOnePlan extends AppWidgetProvider {

    private static final String REFRESH_WIDGET_APN_ACTION = "REFRESH_WIDGET_APN_ACTION";

    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        for (int appWidgetId : appWidgetIds) {

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.wi_planes_in_one);

            // Types 1 to 4 map, in order, to the BOLSA, SMS, VOZ and AMIGO actions in
            // buildButtonPendingIntent.
            remoteViews.setOnClickPendingIntent(R.id.ibWidgetBolsaNauta, buildButtonPendingIntent(context, 1, appWidgetId));
            remoteViews.setOnClickPendingIntent(R.id.ibWidgetPlanSMS, buildButtonPendingIntent(context, 2, appWidgetId));
            remoteViews.setOnClickPendingIntent(R.id.ibWidgetPlanVoz, buildButtonPendingIntent(context, 3, appWidgetId));
            remoteViews.setOnClickPendingIntent(R.id.ibWidgetPlanAmigo, buildButtonPendingIntent(context, 4, appWidgetId));

            // Only click bindings change, so repeated updates leave the layout's static content as
            // it is.
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);

        }
    }

    private static PendingIntent buildButtonPendingIntent(Context context, int type, int appWidgetId) {

        Intent intent = new Intent(context, WidgetProviderAllInOnePlan.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The URI holds the component and widget ID. Intents of different widgets stay distinct,
        // and within one widget the four buttons differ by the action set below.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

        if (type == 1) {
            intent.setAction("cu.lestebang.utiletecsa.intent.action.CONSULTA_BOLSA");
        } else if (type == 2) {
            intent.setAction("cu.lestebang.utiletecsa.intent.action.CONSULTA_SMS");
        } else if (type == 3) {
            intent.setAction("cu.lestebang.utiletecsa.intent.action.CONSULTA_VOZ");
        } else if (type == 4) {
            intent.setAction("cu.lestebang.utiletecsa.intent.action.CONSULTA_AMIGO");
        }

        // FLAG_UPDATE_CURRENT rewrites the extras of a matching PendingIntent on each update
        // instead of keeping stale ones.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class must still see system update broadcasts so that onUpdate runs.
        super.onReceive(context, intent);

        // Example: a tap on ibWidgetPlanVoz sends type 3, which sets CONSULTA_VOZ, reaches
        // consultarSaldoVoz and dials tel:*222*869%23.
        switch (intent.getAction()) {
            case "cu.lestebang.utiletecsa.intent.action.CONSULTA_BOLSA":
                consultarSaldoBolsa(context);
                break;
            case "cu.lestebang.utiletecsa.intent.action.CONSULTA_SMS":
                consultarSaldoSMS(context);
                break;
            case "cu.lestebang.utiletecsa.intent.action.CONSULTA_VOZ":
                consultarSaldoVoz(context);
                break;
            case "cu.lestebang.utiletecsa.intent.action.CONSULTA_AMIGO":
                consultarSaldoAmigo(context);
                break;
            default:
                break;
        }
    }

    private void consultarSaldoBolsa(Context context) {

        Intent intent = new Intent(Intent.ACTION_CALL);
        // Same code that PlanesWidget dials for plan type "Bn".
        intent.setData(Uri.parse("tel:" + "*222*328" + Uri.encode("#")));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // On denial no call starts and only the toast is shown.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(context, "Permiso denegado", Toast.LENGTH_SHORT).show();
            return;
        } else {
            context.startActivity(intent);
        }
    }

    private void consultarSaldoSMS(Context context) {

        Intent intent = new Intent(Intent.ACTION_CALL);
        // Same code that PlanesWidget dials for plan type "Ps".
        intent.setData(Uri.parse("tel:" + "*222*767" + Uri.encode("#")));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Checked per tap because the permission can be revoked after placement.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(context, "Permiso denegado", Toast.LENGTH_SHORT).show();
            return;
        } else {
            context.startActivity(intent);
        }
    }

    private void consultarSaldoVoz(Context context) {

        Intent intent = new Intent(Intent.ACTION_CALL);
        // Same code that PlanesWidget dials for plan type "Pv".
        intent.setData(Uri.parse("tel:" + "*222*869" + Uri.encode("#")));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // On denial no call starts.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(context, "Permiso denegado", Toast.LENGTH_SHORT).show();
            return;
        } else {
            context.startActivity(intent);
        }
    }

    private void consultarSaldoAmigo(Context context) {

        Intent intent = new Intent(Intent.ACTION_CALL);
        // Same code that PlanesWidget dials for plan type "Pa".
        intent.setData(Uri.parse("tel:" + "*222*264" + Uri.encode("#")));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // NEW_TASK above and this check follow the same pattern as the other three dialing
        // methods.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(context, "Permiso denegado", Toast.LENGTH_SHORT).show();
            return;
        } else {
            context.startActivity(intent);
        }
    }
}
