/*
 * Gives each widget instance a button that broadcasts back to this same provider. onReceive
 * answers that broadcast by opening the system APN settings screen as a new task. When the
 * platform supports it, the screen is opened for the default data subscription. Nothing is
 * displayed or stored, so updates only rebind the button.
 */
package cu.lestebang.utiletecsalite.lite.widgets3;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.widget.RemoteViews;

import cu.lestebang.utiletecsalite.lite.R;

public class WidgetProviderAPN extends AppWidgetProvider {

    private static final String REFRESH_WIDGET_APN_ACTION = "REFRESH_WIDGET_APN_ACTION";

    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        for (int appWidgetId : appWidgetIds) {

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.wi_apn);

            Intent active = new Intent(context, WidgetProviderAPN.class);
            active.setAction(REFRESH_WIDGET_APN_ACTION);
            active.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Using the intent's own URI form as its data makes each widget's intent distinct,
            // because extras are not compared when PendingIntents are matched. Without it, all
            // instances would share one PendingIntent carrying whichever widget ID was written
            // last.
            active.setData(Uri.parse(active.toUri(Intent.URI_INTENT_SCHEME)));
            PendingIntent actionPendingIntentActive = PendingIntent.getBroadcast(context, 0, active, PendingIntent.FLAG_UPDATE_CURRENT);

            //linking the button on the widget with the intent
            remoteViews.setOnClickPendingIntent(R.id.widget_btnAPN, actionPendingIntentActive);

            //updating the widget manager to handle a click event on the provided button in the remoteviews
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Called first so the base class still routes system update broadcasts to onUpdate.
        super.onReceive(context, intent);

        switch (intent.getAction()) {
            case REFRESH_WIDGET_APN_ACTION:
                cambiarAPN(context);
                break;
            default:
                break;
        }
    }

    private void cambiarAPN(Context context) {
        Intent intent = new Intent(Settings.ACTION_APN_SETTINGS);

        // Subscription IDs exist from API 22 on. The default data subscription ID is passed to the
        // settings screen under the "sub_id" extra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                // If this method is missing at runtime, the NoSuchMethodError is caught and the
                // screen still opens without the extra.
                intent.putExtra("sub_id",
                        SubscriptionManager.getDefaultDataSubscriptionId());
            } catch (NoSuchMethodError e) {
                e.printStackTrace();
            }
        }

        // NEW_TASK is needed because a receiver context starts activities outside any task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

}
