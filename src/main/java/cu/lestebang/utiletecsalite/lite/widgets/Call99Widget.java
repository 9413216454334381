/*
 * Puts one tap target on each widget ID passed to onUpdate. A tap opens MainActivity with the
 * custom action "TU_LLAMAS". The widget shows no data of its own, so each update only rebinds the
 * click.
 */
package cu.lestebang.utiletecsalite.lite.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import cu.lestebang.utiletecsalite.lite.MainActivity;
import cu.lestebang.utiletecsalite.lite.R;

public class Call99Widget extends AppWidgetProvider {
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            RemoteViews viewsSaldo  = new RemoteViews(context.getPackageName(), R.layout.widget_call99);
            Intent intentSaldo = new Intent(context, MainActivity.class);
            intentSaldo.setAction("TU_LLAMAS");
            intentSaldo.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 and flags 0 let every instance share one PendingIntent, because the
            // intents it wraps are equal. NEW_TASK is set because the activity starts outside any
            // existing activity's task.
            PendingIntent pIntentSaldo = PendingIntent.getActivity(context, 0, intentSaldo, 0);
            viewsSaldo.setOnClickPendingIntent(R.id.widget_details, pIntentSaldo);
            appWidgetManager.updateAppWidget(appWidgetId, viewsSaldo);

        }
    }

}
