/*
 * Shows one of five layouts, chosen by the stored plan type, and makes a tap on it dial the USSD
 * code that matches that type. The system's periodic update reaches actualizarWidget through
 * onUpdate. A custom broadcast carrying a single widget ID reaches it through onReceive.
 * actualizarWidget rebuilds the views from scratch each time, so a change in the stored plan type
 * shows on the next update of either kind.
 */
package cu.lestebang.utiletecsalite.lite.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;

public class PlanesWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        for (int appWidgetId : appWidgetIds) {
            actualizarWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class turns system update broadcasts into onUpdate calls.
        super.onReceive(context, intent);

        // Only the custom action is handled here. Any other action is left to the base class call
        // above.
        switch (intent.getAction()) {
            case "cu.lestebang.utiletecsa.ACTUALIZAR_WIDGET":

                // The sender must put the target widget ID in EXTRA_APPWIDGET_ID. Without it the
                // default INVALID_APPWIDGET_ID makes the check below skip the update.
                int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    actualizarWidget(context, appWidgetManager, appWidgetId);
                }
                break;
        }
    }

    /**
     * Static, so it needs no provider instance. It builds a fresh RemoteViews on every call, which
     * replaces whatever an earlier update set on that widget.
     */
    public static void actualizarWidget(Context context, AppWidgetManager appWidgetManager,
                                        int appWidgetId) {

        RemoteViews views;
        Intent intent;

        // Example: a stored type of "Ps" picks widget_plan_sms and the URI tel:*222*767%23. Any
        // value other than the four listed cases falls to default, which shows widget_planes and
        // dials *133#.
        switch (PreferenceManager.readPlanType(context)) {

            case "Bn":
                views = new RemoteViews(context.getPackageName(), R.layout.widget_bolsa_nauta);
                // The "#" is encoded as %23 because a raw # in a URI starts a fragment, and
                // everything after it would be dropped from the number.
                intent = new Intent(Intent.ACTION_CALL,
                        Uri.parse("tel:" + "*222*328" + Uri.encode("#")));
                break;
            case "Ps":
                views = new RemoteViews(context.getPackageName(), R.layout.widget_plan_sms);
                intent = new Intent(Intent.ACTION_CALL,
                        Uri.parse("tel:" + "*222*767" + Uri.encode("#")));
                break;
            case "Pv":
                views = new RemoteViews(context.getPackageName(), R.layout.widget_plan_voz);
                intent = new Intent(Intent.ACTION_CALL,
                        Uri.parse("tel:" + "*222*869" + Uri.encode("#")));
                break;
            case "Pa":
                views = new RemoteViews(context.getPackageName(), R.layout.widget_plan_amigo);
                intent = new Intent(Intent.ACTION_CALL,
                        Uri.parse("tel:" + "*222*264" + Uri.encode("#")));
                break;
            default:
                views = new RemoteViews(context.getPackageName(), R.layout.widget_planes);
                intent = new Intent(Intent.ACTION_CALL,
                        Uri.parse("tel:" + "*133" + Uri.encode("#")));

        }

        // ACTION_CALL dials at once and needs the CALL_PHONE permission. Every layout chosen above
        // must contain a view with ID widget_details_planes, because all five branches bind the
        // click to that single ID.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        views.setOnClickPendingIntent(R.id.widget_details_planes, pendingIntent);

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
