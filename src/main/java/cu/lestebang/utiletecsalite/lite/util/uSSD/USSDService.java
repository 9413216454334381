/*
 * Reads USSD replies shown by the phone app and turns them into stored balance values that the
 * home-screen widgets display. When the system connects the service, onServiceConnected limits
 * events to dialog and content changes from the phone package. For each event,
 * onAccessibilityEvent keeps only alert dialogs and non-empty TextViews, and processUSSDText
 * reduces the event to its first text fragment. A chain of phrase checks then picks exactly one
 * reply type and parses the text. The result is saved through PreferenceManager, and most branches
 * then broadcast an update to the matching widget providers.
 */
package cu.lestebang.utiletecsalite.lite.util.uSSD;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;
import cu.lestebang.utiletecsalite.lite.util.Util;
import cu.lestebang.utiletecsalite.lite.widgets3.WidgetProviderAllInOne;
import cu.lestebang.utiletecsalite.lite.widgets3.WidgetProviderAmigo;
import cu.lestebang.utiletecsalite.lite.widgets3.WidgetProviderInternet;
import cu.lestebang.utiletecsalite.lite.widgets3.WidgetProviderSaldoBolsaNauta;
import cu.lestebang.utiletecsalite.lite.widgets3.WidgetProviderSaldoBono;
import cu.lestebang.utiletecsalite.lite.widgets3.WidgetProviderSaldoPrincipal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Accessibility service with no fields beyond the log tag, so each event is handled on its own and
 * nothing carries over between USSD replies.
 */
public class USSDService extends AccessibilityService {

    private static final String TAG = USSDService.class.getSimpleName();

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        Log.d(TAG, "onAccessibilityEvent");

        // The source node may be null; only the content-change path below dereferences it, and
        // only after the null check.
        AccessibilityNodeInfo source = event.getSource();

        // Only USSD dialogs and TextView content changes are of interest
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            // Dialog-type windows pass only if their class name contains AlertDialog, so other
            // windows the phone app opens are ignored.
            if (!String.valueOf(event.getClassName()).contains("AlertDialog")) {
                return;
            }
        }

        // Content changes count only when they come from a TextView, which is where an updating
        // USSD reply is drawn.
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {
            if (!(source != null &&
                    source.getClassName().equals("android.widget.TextView"))) {
                return;
            }
        }

        // This check runs after the TextView check has already returned on a null source, so
        // source is non-null here.
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {
            if (TextUtils.isEmpty(source.getText())) {
                return;
            }
        }

        List<CharSequence> eventText;
        // A dialog event carries its text list directly, while a content change gives only the
        // single node's text, wrapped so both paths share processUSSDText.
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            eventText = event.getText();
        } else {
            eventText = Collections.singletonList(source.getText());
        }

        String text = processUSSDText(eventText);

        if (TextUtils.isEmpty(text)) return;

        // The branches are tried in order and at most one runs, so earlier matches take
        // precedence. A reply that has both the balance phrase and a dollar sign never reaches the
        // bonus branch.
        if (text.contains("Saldo") && text.contains("$")) {
            try {
                // Only the part before the first comma is kept; for example "A 5.00 $, B" stores
                // "A 5.00 $".
                String[] partes = text.split(",");
                PreferenceManager.saveUSSDMoneyMain(USSDService.this, partes[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }

            //----Saldo Principal Widget----//
            Intent ssdIntent = new Intent(getApplicationContext(), WidgetProviderSaldoPrincipal.class);
            ssdIntent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
            int[] ids = AppWidgetManager.getInstance(getApplicationContext()).getAppWidgetIds(new ComponentName(getApplicationContext(), WidgetProviderSaldoPrincipal.class));
            ssdIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            getApplicationContext().sendBroadcast(ssdIntent);

            //----AllInOne Widget----//
            Intent allIntent = new Intent(getApplicationContext(), WidgetProviderAllInOne.class);
            allIntent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
            int[] idsAll = AppWidgetManager.getInstance(getApplicationContext()).getAppWidgetIds(new ComponentName(getApplicationContext(), WidgetProviderAllInOne.class));
            allIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, idsAll);
            getApplicationContext().sendBroadcast(allIntent);
        } else if (text.contains("Bono")) {
            try {
                //---Bono CUC---//
                if (text.contains("$")) {
                    // The CUC bonus is everything before the first occurrence of "vence"; with no
                    // dollar sign the placeholder "Sin bono" is stored instead.
                    String[] lines = text.split("vence");
                    PreferenceManager.saveBono(getApplicationContext(), lines[0]);
                } else {
                    PreferenceManager.saveBono(getApplicationContext(), "Sin bono");
                }

                //---Bono Nacional---//
                if (text.contains("MB")) {
                    int i = 0;
                    // Words are split on single spaces, and every word containing MB causes the
                    // word before it to be saved. Later matches overwrite earlier ones, so "x 500
                    // MB y 2 MB" ends with "2" stored.
                    String[] lines = text.split(" ");
                    for (String s : lines) {
                        if (s.contains("MB")) {
                            String bono = lines[i - 1].trim();
                            PreferenceManager.saveBonoNacional(getApplicationContext(), bono);
                        }
                        i = i + 1;
                    }
                } else {
                    PreferenceManager.saveBonoNacional(getApplicationContext(), "0");
                }
                //---Bono Widget---//
                Intent bonoIntent = new Intent(getApplicationContext(), WidgetProviderSaldoBono.class);
                bonoIntent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
                int[] idsBono = AppWidgetManager.getInstance(getApplicationContext()).getAppWidgetIds(new ComponentName(getApplicationContext(), WidgetProviderSaldoBono.class));
                bonoIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, idsBono);
                getApplicationContext().sendBroadcast(bonoIntent);

                //---AllInOne Widget---//
                Intent allIntent = new Intent(getApplicationContext(), WidgetProviderAllInOne.class);
                allIntent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
                int[] ids = AppWidgetManager.getInstance(getApplicationContext()).getAppWidgetIds(new ComponentName(getApplicationContext(), WidgetProviderAllInOne.class));
                allIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                getApplicationContext().sendBroadcast(allIntent);

                //----Internet Widget----//
                Intent internetIntent = new Intent(getApplicationContext(), WidgetProviderInternet.class);
                internetIntent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
                int[] idInternet = AppWidgetManager.getInstance(getApplicationContext()).getAppWidgetIds(new ComponentName(getApplicationContext(), WidgetProviderInternet.class));
                internetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, idInternet);
                getApplicationContext().sendBroadcast(internetIntent);

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (text.contains("Usted no dispone de bonos activos")) {
            PreferenceManager.saveBono(getApplicationContext(), "Sin bono");
            PreferenceManager.saveBonoNacional(getApplicationContext(), "0");

        } else if (text.contains("de su Plan Amigos:")) {

            Util util = new Util();

            // The friends list is parsed only when Util reports contact permission; without it
            // nothing is saved and no widget is updated.
            if (util.PermissionUEContact(getApplicationContext())) {
                // This keeps only the text between the first and second colon. The -1 limit keeps
                // trailing empty pieces, so a text ending right after the colon yields an empty
                // string rather than no element.
                String startPart = text.split(":", -1)[1];
                String[] lines;

                if (startPart.contains(".")) {
                    // Every dot is removed, not just a final one, before the text is broken into
                    // lines.
                    String endPart = startPart.replace(".", "");
                    lines = endPart.split("\n");
                } else {
                    lines = startPart.split("\n");
                }


                List<String> numEnarid = new ArrayList<>();
                for (String num : lines) {
                    // Lines that are exactly one space or shorter than two characters are skipped.
                    // Every other line loses its first two characters, and the rest is used as the
                    // phone number.
                    if (!num.equals(" ") && num.length() >= 2) {
                        // The first two characters of each line are dropped; for example "1
                        // 55512345" gives "55512345".
                        String nuEnd = num.substring(2, num.length());
                        String nameContatc="";
                        // PhoneLookup matches the number against saved contacts; only DISPLAY_NAME
                        // is requested, and only the first row is read.
                        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                                Uri.encode(nuEnd));
                        String[] numberProjection = new String[]{
                                ContactsContract.PhoneLookup.DISPLAY_NAME
                        };

                        Cursor cursor =
                                getContentResolver().query(
                                        lookupUri,numberProjection,
                                        null,
                                        null,
                                        null);


                        if (cursor != null && cursor.getCount() > 0){
                            if (cursor.moveToFirst()) {
                                nameContatc = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                            }
                        }
                        // The cursor is closed whether or not it had rows, so each lookup releases
                        // its cursor before the next line.
                        if (cursor != null) {
                            cursor.close();
                        }

                        // Numbers without a contact are stored bare, others as "number-name";
                        // adding at size() simply appends in reply order.
                        if (nameContatc.equals("")){
                            numEnarid.add(numEnarid.size(),nuEnd) ;
                        }else {
                            numEnarid.add(numEnarid.size(), nuEnd+"-"+nameContatc);
                        }
                    }
                }

                // The entries are joined with a trailing comma after each one, so two entries give
                // "a,b,". A single-element array is used as a mutable holder.
                final String[] numb = {""};
                for (String n : numEnarid) {
                    numb[0] = numb[0] + n + ",";
                }

                try {
                    // An empty result is not saved, so the previous stored list stays in place.
                    // The widget broadcast below is still sent.
                    if (!numb[0].equals("")) {
                        PreferenceManager.saveFriendsNums(USSDService.this, numb[0]);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                //---Amigo Widget---//
                Intent intent = new Intent(this, WidgetProviderAmigo.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                int[] ids = AppWidgetManager.getInstance(this)
                        .getAppWidgetIds(new ComponentName(this, WidgetProviderAmigo.class));
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                sendBroadcast(intent);
            }
        } else if (text.contains("Tarifa") && (text.contains("MB") || text.contains("KB") || text.contains("GB"))) {
            String servicio = null;
            int i = 0;
            String[] mbResult = text.split(" ");
            StringBuilder stringBuilder = new StringBuilder();

            // servicio stays null when neither keyword appears, and that null is passed on to be
            // saved.
            if (text.contains("Correo") && !text.contains("Paquete")) {
                servicio = "correo";
            } else if (!text.contains("Correo") && text.contains("Paquete")) {
                servicio = "paquete";
            } else if (text.contains("Correo") && text.contains("Paquete")) {
                // With both keywords, the text is cut at "Paquete". A unit on the second side
                // overrides the first side, so "paquete" wins when both sides carry MB or KB.
                String[] split = text.split("Paquete");
                if (split[0].contains("MB") || split[0].contains("KB")) {
                    servicio = "correo";
                }
                if (split[1].contains("MB") || split[1].contains("KB")) {
                    servicio = "paquete";
                }
            }
            PreferenceManager.saveUSSDInternet(USSDService.this, servicio);

            for (String s : mbResult) {
                // Only tokens that are exactly MB, KB or GB count, and the token before each is
                // collected. "Tarifa 100 MB y 2 GB" builds "100/2/", which becomes "100/2". A
                // joined token such as "100MB" is not matched.
                if (s.equals("MB") || s.equals("KB") || s.equals("GB")) {
                    stringBuilder.append(mbResult[i - 1]).append("/");
                }
                i = i + 1;
            }
            // Drop the trailing separator
            if (stringBuilder.length() > 0) {
                stringBuilder.delete(stringBuilder.length() - 1, stringBuilder.length());
            }

            PreferenceManager.saveUSSDMoneyBolsa(USSDService.this, stringBuilder.toString());


            //---Bolsa Nauta Widget---//
            Intent allIntent = new Intent(getApplicationContext(), WidgetProviderSaldoBolsaNauta.class);
            allIntent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
            int[] ids = AppWidgetManager.getInstance(getApplicationContext()).getAppWidgetIds(new ComponentName(getApplicationContext(), WidgetProviderSaldoBolsaNauta.class));
            allIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            getApplicationContext().sendBroadcast(allIntent);


            //---Internet Widget---//
            Intent internetIntent = new Intent(getApplicationContext(), WidgetProviderInternet.class);
            internetIntent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
            int[] idInternet = AppWidgetManager.getInstance(getApplicationContext()).getAppWidgetIds(new ComponentName(getApplicationContext(), WidgetProviderInternet.class));
            internetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, idInternet);
            getApplicationContext().sendBroadcast(internetIntent);

        } else if (text.contains("Ud debe adquirir una oferta")) {
            // The bare unit "MB" is stored as a marker that no data offer is active. Only the
            // data-bag widget is refreshed.
            PreferenceManager.saveUSSDMoneyBolsa(USSDService.this, "MB");

            //---Bolsa Nauta Widget---//
            Intent allIntent = new Intent(getApplicationContext(), WidgetProviderSaldoBolsaNauta.class);
            allIntent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
            int[] ids = AppWidgetManager.getInstance(getApplicationContext()).getAppWidgetIds(new ComponentName(getApplicationContext(), WidgetProviderSaldoBolsaNauta.class));
            allIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            getApplicationContext().sendBroadcast(allIntent);

        } else if (text.contains("Usted dispone") && (text.contains("MIN"))) {
            // The amount is the text before the first "MIN", after its first "de ". For example
            // "Usted dispone de 30 MIN" gives "Usted dispone de 30 ", then "30 ", then "30".
            PreferenceManager.saveUSSDMoneyVoz(USSDService.this, text.split("MIN")[0].split("de ")[1].trim());

        } else if (text.contains("Usted debe comprar un plan de Minutos") || text.contains("Usted no dispone de Minutos")) {
            // The unit alone is stored as the no-minutes marker, matching the pattern used for
            // data and SMS.
            PreferenceManager.saveUSSDMoneyVoz(USSDService.this, "MIN");
        } else if (text.contains("Usted dispone") && text.contains("SMS")) {
            // Everything before the first "SMS" is kept, minus any character that is not a digit
            // or dot. "Usted dispone de 20 SMS" yields "20".
            PreferenceManager.saveUSSDMoneySMS(USSDService.this, text.split("SMS")[0].replaceAll("[^\\d.]", "").trim());
        } else if (text.contains("Usted no dispone de SMS") || text.contains("Usted debe comprar un plan de SMS")) {
            PreferenceManager.saveUSSDMoneySMS(USSDService.this, "SMS");
        } else if (text.contains("Usted tiene activado el Plan Amigos")) {
            PreferenceManager.saveUSSDMoneyAmigo(USSDService.this, "Activado");
        } else if (text.contains("Usted no tiene activado el Plan Amigos")) {
            PreferenceManager.saveUSSDMoneyAmigo(USSDService.this, "Desactivado");
        }
    }

    /**
     * Nothing is running between events that would need stopping, so the interrupt callback has no
     * work to do.
     */
    @Override
    public void onInterrupt() {

    }

    // Returns the first text fragment of the event, or null if there is none
    private String processUSSDText(List<CharSequence> eventText) {
        // The loop body returns on its first pass, so only the first fragment is used. An empty
        // list returns null, which the caller treats as empty. A null first fragment becomes the
        // text "null", which matches none of the phrases.
        for (CharSequence s : eventText) {
            return String.valueOf(s);
        }
        return null;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();

        Log.d(TAG, "onServiceConnected");

        // A fresh info object replaces the service's configuration. Its package and event-type
        // limits match the two event types that onAccessibilityEvent filters.
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();

        info.flags = AccessibilityServiceInfo.DEFAULT;
        // Only events from the system phone app are delivered, which is where USSD reply dialogs
        // appear.
        info.packageNames = new String[]{"com.android.phone"};
        info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED | AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        this.setServiceInfo(info);
    }

}
