/*
 * Combines the balance display with query buttons, but handles its own button broadcasts instead
 * of using a separate receiver. onUpdate draws the balance line from stored preferences. It points
 * two buttons at this provider with query actions, and a third at MainActivity. onReceive passes
 * every broadcast to the base class first, then maps the two query actions to ACTION_CALL intents.
 * Those calls are made only while CALL_PHONE is granted.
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

import cu.lestebang.utiletecsalite.lite.MainActivity;
import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;

public class WidgetProviderAllInOne extends AppWidgetProvider {

    private static final String REFRESH_WIDGET_APN_ACTION = "REFRESH_WIDGET_APN_ACTION";

    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        for (int appWidgetId : appWidgetIds) {

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.wi_all_main);

            // Same format as the full USSD widget. A stored main balance of "$7.25" with bono "0"
            // and national bono "10" shows "7.25 + 0 CU: 10".
            String value = PreferenceManager.readUSSDMoneyMain(context).replaceAll("[^\\d.]", "") + " + "
                    + PreferenceManager.readBono(context) + " CU: " + PreferenceManager.readBonoNacional(context);

            remoteViews.setTextViewText(R.id.tvWidgetMainMoney, value);

            // Each button intent carries this widget's ID, so every instance gets its own pair of
            // PendingIntents.
            remoteViews.setOnClickPendingIntent(R.id.ibWidgetConsultaSaldoPrincipal, buildButtonPendingIntent(context, 1, appWidgetId));
            remoteViews.setOnClickPendingIntent(R.id.ibWidgetConsultaSaldoBono, buildButtonPendingIntent(context, 2, appWidgetId));

            Intent intent3 = new Intent(context, MainActivity.class);
            intent3.setAction("cu.lestebang.utiletecsa.intent.action.LLAMA_F99");
            intent3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Shared by all instances, because the wrapped intent is the same for each.
            PendingIntent pIntentLlamaFemar = PendingIntent.getActivity(context, 0, intent3, 0);
            remoteViews.setOnClickPendingIntent(R.id.ibWidgetAsterico99, pIntentLlamaFemar);

            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);

        }
    }

    private static PendingIntent buildButtonPendingIntent(Context context, int type, int appWidgetId) {

        Intent intent = new Intent(context, WidgetProviderAllInOne.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The URI is taken before the action is set, so it holds the component and the widget ID.
        // Intents of different widgets therefore never match, and the two buttons of one widget
        // still differ by action.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

        if (type == 1) {
            intent.setAction("cu.lestebang.utiletecsa.intent.action.CONSULTA_FSALDO");
        } else if (type == 2) {
            intent.setAction("cu.lestebang.utiletecsa.intent.action.CONSULTA_FSALDO_BONO");
        }

        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Lets the base class turn system update broadcasts into onUpdate calls before the custom
        // actions are checked.
        super.onReceive(context, intent);

        // These actions come from buildButtonPendingIntent above and are delivered back to this
        // provider.
        switch (intent.getAction()) {
            case "cu.lestebang.utiletecsa.intent.action.CONSULTA_FSALDO":
                consultarSaldo(context);
                break;
            case "cu.lestebang.utiletecsa.intent.action.CONSULTA_FSALDO_BONO":
                consultarSaldoBono(context);
                break;
            default:
                break;
        }
    }

    private void consultarSaldo(Context context) {
        // Same rule as the standalone receiver: exactly "*111" dials *222*2#, and any other stored
        // value dials *222#.
        String tipo = PreferenceManager.readRetrieveTypeInquireSaldo(context);
        Intent intent = new Intent(Intent.ACTION_CALL);

        if (tipo.equals("*111")) {
            intent.setData(Uri.parse("tel:" + "*222*2" + Uri.encode("#")));
        } else {
            intent.setData(Uri.parse("tel:" + "*222" + Uri.encode("#")));
        }

        // NEW_TASK is required to start an activity from a receiver context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Checked at tap time because the permission can be revoked after the widget is placed. On
        // denial only a toast appears.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(context, "Permiso denegado", Toast.LENGTH_SHORT).show();
            return;
        } else {
            context.startActivity(intent);
        }
    }

    private void consultarSaldoBono(Context context) {

        Intent intent = new Intent(Intent.ACTION_CALL);
        // Fixed code, independent of stored preferences.
        intent.setData(Uri.parse("tel:" + "*222*266" + Uri.encode("#")));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(context, "Permiso denegado", Toast.LENGTH_SHORT).show();
            return;
        } else {
            context.startActivity(intent);
        }
    }
}
