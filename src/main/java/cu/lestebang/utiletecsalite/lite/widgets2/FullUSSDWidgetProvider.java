/*
 * Draws a balance line built from stored preferences and wires three buttons. Two buttons send
 * broadcasts to FullUSSDWidgetIntentReceiver, which dials the query codes. The third opens
 * MainActivity with the action "cu.lestebang.utiletecsa.intent.action.LLAMA_F99". The text is only
 * as current as the preferences at update time; a tap does not redraw it.
 */
package cu.lestebang.utiletecsalite.lite.widgets2;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import cu.lestebang.utiletecsalite.lite.MainActivity;
import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;

public class FullUSSDWidgetProvider extends AppWidgetProvider {

    private static final String ACTION_CLICK = "ACTION_CLICK";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        ComponentName thisWidget = new ComponentName(context, FullUSSDWidgetProvider.class);
        // The loop uses the manager's list of every placed instance of this provider, not the
        // passed appWidgetIds, so any update redraws all of them.
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        for (int widgetId : allWidgetIds) {

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.widget_full_ussd);

            // Everything but digits and dots is stripped from the stored main balance. For
            // example, "Saldo: 12.50" with bono "3" and national bono "5" shows "12.50 + 3 CU: 5".
            String value = PreferenceManager.readUSSDMoneyMain(context).replaceAll("[^\\d.]", "") +
                    " + " + PreferenceManager.readBono(context) + " CU: " +
                    PreferenceManager.readBonoNacional(context);

            remoteViews.setTextViewText(R.id.tvMainMoney, value);

            Intent intent = new Intent(context, FullUSSDWidgetProvider.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

            // Types 1 and 2 select the two actions that FullUSSDWidgetIntentReceiver handles.
            remoteViews.setOnClickPendingIntent(R.id.ibwConsultaSaldoPrincipal, buildButtonPendingIntent(context, 1));
            remoteViews.setOnClickPendingIntent(R.id.ibwConsultaSaldoBono, buildButtonPendingIntent(context, 2));

            Intent intent3 = new Intent(context, MainActivity.class);
            intent3.setAction("cu.lestebang.utiletecsa.intent.action.LLAMA_F99");
            intent3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Every instance wraps an equal intent, so with request code 0 they share this single
            // PendingIntent.
            PendingIntent pIntentLlamaFemar = PendingIntent.getActivity(context, 0, intent3, 0);
            remoteViews.setOnClickPendingIntent(R.id.ibwAsterico99, pIntentLlamaFemar);

            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
    }

    private static PendingIntent buildButtonPendingIntent(Context context, int type) {

        // Addressed to FullUSSDWidgetIntentReceiver; its actions match the cases in its onReceive.
        Intent intent = new Intent(context, FullUSSDWidgetIntentReceiver.class);
        if(type == 1){
            intent.setAction("cu.lestebang.utiletecsa.intent.action.CONSULTA_FSALDO");
        }else if(type == 2){
            intent.setAction("cu.lestebang.utiletecsa.intent.action.CONSULTA_FSALDO_BONO");
        }

        // The two button intents differ by action, which PendingIntent matching compares, so each
        // button keeps its own PendingIntent despite the shared request code 0.
        // FLAG_UPDATE_CURRENT refreshes the existing one on every redraw.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

}
