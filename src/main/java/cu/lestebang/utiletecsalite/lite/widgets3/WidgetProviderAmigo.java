/*
 * Shows up to three stored friend entries on a widget and places a phone call to the one whose
 * button is tapped. onUpdate reads the comma-separated list from PreferenceManager, labels each
 * button and binds it to a broadcast back to this same provider. Each button's broadcast carries
 * its own action. When that broadcast arrives, onReceive reads the same list again, maps the
 * action to an index and dials the number part of that entry. Both methods split the stored string
 * the same way, so the button order on screen matches the index used for the call.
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

public class WidgetProviderAmigo extends AppWidgetProvider{

    private static final String REFRESH_WIDGET_AMIGO_ACTION = "REFRESH_WIDGET_AMIGO_ACTION";


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.wi_amigos);

            String amigos = PreferenceManager.readFriendsNums(context);
            // The array starts as one empty string, so with nothing stored its length is still 1.
            // Button 1 then gets a click handler and an empty label in place of "Sin amigo". split
            // also drops trailing empty pieces, so "a,b," gives two entries.
            String[] arrayAmigos = {""};
            if(!amigos.equals("")){
                arrayAmigos = amigos.split(",");
            }

            // Defaults are set first so that a button with no matching entry keeps this label;
            // each check below overwrites only the buttons whose index exists.
            views.setTextViewText(R.id.widget_btnAmigo1, "Sin amigo");
            views.setTextViewText(R.id.widget_btnAmigo2, "Sin amigo");
            views.setTextViewText(R.id.widget_btnAmigo3, "Sin amigo");

            try{
                if(arrayAmigos.length > 0){
                    // Construir el PendingIntent para el botón 1 y asignarlo al botón 1 en el layout del widget
                    PendingIntent pendingIntentButton1 = buildButtonPendingIntent(context, 1, appWidgetId);
                    views.setOnClickPendingIntent(R.id.widget_btnAmigo1, pendingIntentButton1);
                    // An entry such as "5551234-Casa" is shown as the number and the label on two
                    // lines; onReceive dials only the part before the first dash.
                    views.setTextViewText(R.id.widget_btnAmigo1, arrayAmigos[0].replace("-","\n"));
                }
                if(arrayAmigos.length > 1){
                    // Construir el PendingIntent para el botón 2 y asignarlo al botón 2 en el layout del widget
                    PendingIntent pendingIntentButton2 = buildButtonPendingIntent(context, 2, appWidgetId);
                    views.setOnClickPendingIntent(R.id.widget_btnAmigo2, pendingIntentButton2);
                    views.setTextViewText(R.id.widget_btnAmigo2, arrayAmigos[1].replace("-","\n"));
                }
                if(arrayAmigos.length > 2){
                    // Construir el PendingIntent para el botón 3 y asignarlo al botón 3 en el layout del widget
                    PendingIntent pendingIntentButton3 = buildButtonPendingIntent(context, 3, appWidgetId);
                    views.setOnClickPendingIntent(R.id.widget_btnAmigo3, pendingIntentButton3);
                    views.setTextViewText(R.id.widget_btnAmigo3, arrayAmigos[2].replace("-","\n"));
                }
            }catch(ArrayIndexOutOfBoundsException e){
                e.printStackTrace();
            }

            // Update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    /**
     * Builds the click broadcast for one button of one widget. The data Uri is made from the
     * intent before the action is set, so it encodes this provider and the widget id. Widgets are
     * told apart by that Uri and the three buttons by their action, which keeps
     * FLAG_UPDATE_CURRENT from merging them despite the shared request code 0. A buttonNumber
     * outside 1 to 3 leaves the action unset.
     */
    private static PendingIntent buildButtonPendingIntent(Context context, int buttonNumber, int appWidgetId) {
        // Crear un Intent que se dirija al WidgetProviderAmigo
        Intent intent = new Intent(context, WidgetProviderAmigo.class);

        // Pasar el ID del widget como extra en el Intent
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        // Establecer un Uri único para distinguir PendingIntents para diferentes widgets
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

        // Construir el PendingIntent con el FLAG_UPDATE_CURRENT
        if(buttonNumber == 1){
            intent.setAction("cu.lestebang.utiletecsa.intent.action.PLAN_AMIGO_AMIGO1");
        }else if(buttonNumber == 2){
            intent.setAction("cu.lestebang.utiletecsa.intent.action.PLAN_AMIGO_AMIGO2");
        }else if(buttonNumber == 3){
            intent.setAction("cu.lestebang.utiletecsa.intent.action.PLAN_AMIGO_AMIGO3");
        }
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class still routes standard widget broadcasts such as updates to onUpdate.
        // Those carry none of the three actions, so the checks below leave action at -1 and
        // nothing is dialed.
        super.onReceive(context, intent);

        String amigos = PreferenceManager.readFriendsNums(context);
        String[] arrayAmigos = {""};
        if(!amigos.equals("")){
            arrayAmigos = amigos.split(",");
        }

        try{
            // -1 means no friend button was tapped; the three checks map the actions to indexes 0,
            // 1 and 2.
            int action = -1;

            if(intent.getAction().equals("cu.lestebang.utiletecsa.intent.action.PLAN_AMIGO_AMIGO1")){
                action = 0;
            }
            if(intent.getAction().equals("cu.lestebang.utiletecsa.intent.action.PLAN_AMIGO_AMIGO2")){
                action = 1;
            }
            if(intent.getAction().equals("cu.lestebang.utiletecsa.intent.action.PLAN_AMIGO_AMIGO3")){
                action = 2;
            }
            if(action != -1){
                String amigo = "";

                // If the list has fewer entries than the index, this access throws and the catch
                // below swallows it, so the tap does nothing.
                if(arrayAmigos[action].contains("-")){
                    amigo = arrayAmigos[action].split("-")[0];
                }else{
                    amigo = arrayAmigos[action];
                }

                // Entries of two characters or fewer are not dialed.
                if(amigo.length() > 2) {

                    callAmigo(context, amigo);

                }

            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Places the call directly rather than opening the dialer. The permission is checked at tap
     * time, and a missing grant only shows a toast. FLAG_ACTIVITY_NEW_TASK is required because the
     * activity is started from a receiver context, not from an activity.
     */
    private void callAmigo(Context context, String phone) {

        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + phone));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(context, "Permiso denegado", Toast.LENGTH_SHORT).show();
        } else
            context.startActivity(intent);

    }
}
