/*
 * Logs into nothing itself: it uses the session cookies it is given to fetch the user's mobile
 * account page with Jsoup on a background thread, builds a text summary of balance, bonus, service
 * quotas and friend-plan numbers, stores pieces of it in preferences and refreshes home-screen
 * widgets. onPreExecute resets the bonus preferences and, in interactive mode, shows a cancelable
 * dialog. doInBackground fills the shared info builder, or sets error1 when a step fails.
 * onPostExecute reads error1 to choose between an error toast and saving a timestamped summary,
 * then updates the notification and broadcasts to six widget providers on either path. The
 * progresB flag picks interactive mode (dialog, toasts, TextView) or silent mode.
 */
package cu.lestebang.utiletecsalite.lite.MiCubacel;

import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.registroYgasto.UtilRegistro;
import cu.lestebang.utiletecsalite.lite.speedIndicator.IndicatorNotification;
import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;
import cu.lestebang.utiletecsalite.lite.widgets3.WidgetProviderAllInOne;
import cu.lestebang.utiletecsalite.lite.widgets3.WidgetProviderAmigo;
import cu.lestebang.utiletecsalite.lite.widgets3.WidgetProviderInternet;
import cu.lestebang.utiletecsalite.lite.widgets3.WidgetProviderSaldoBolsaNauta;
import cu.lestebang.utiletecsalite.lite.widgets3.WidgetProviderSaldoBono;
import cu.lestebang.utiletecsalite.lite.widgets3.WidgetProviderSaldoPrincipal;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MiCubacelData extends AsyncTask<Void, Void, String> {

    /**
     * Sent with each of the three page requests in doInBackground.
     */
    private Map<String, String> cookies;
    /**
     * Set only by the catch blocks in doInBackground; onPostExecute treats any non-null value as a
     * failed fetch.
     */
    private String error1;
    /**
     * Written in doInBackground and read in onPostExecute; on the "Unhandled content type" path it
     * may hold only the part built before the failure.
     */
    private StringBuilder info = new StringBuilder();
    private ProgressDialog progressDialoge;
    /**
     * Every constructor assigns it, so the unboxing in the !progresB checks always has a value;
     * false means interactive mode.
     */
    private Boolean progresB;
    private Context context;
    /**
     * Only the first constructor sets this, so onPostExecute null-checks it before writing.
     */
    private TextView tvInfo;
    /**
     * Set only by the third constructor; when null, onPostExecute skips the notification update.
     */
    private IndicatorNotification mIndicatorNotification;

    /**
     * Interactive mode: progress dialog, result toasts and the summary written into tvInfo.
     */
    public MiCubacelData(TextView tvInfo, Map<String, String> cookies, Context context){
        this.cookies = cookies;
        this.context = context;
        this.tvInfo = tvInfo;
        progresB = false;
    }

    /**
     * Silent mode: no dialog, toasts or text view, so results reach only preferences and widgets.
     */
    public MiCubacelData(Map<String, String> cookies, Context context){
        this.cookies = cookies;
        this.context = context;
        progresB = true;
    }

    /**
     * Silent mode that also pushes the bolsa value to the given notification in onPostExecute.
     */
    public MiCubacelData(Map<String, String> cookies, IndicatorNotification mIndicatorNotification, Context context){
        this.cookies = cookies;
        this.context = context;
        this.mIndicatorNotification = mIndicatorNotification;
        progresB = true;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        try {
            // Resets these two values before fetching, because doInBackground overwrites them only
            // when the page has a bonus or a national browsing entry; without the reset, old
            // values would survive a page that lacks them.
            PreferenceManager.saveBono(context, "Sin bono");
            PreferenceManager.saveBonoNacional(context, "0");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(!progresB) {
            try {
                progressDialoge = new ProgressDialog(context);
                progressDialoge.setMessage(context.getResources().getString(R.string.fragm_nauta_load_dialog));
                progressDialoge.setCanceledOnTouchOutside(false);
                progressDialoge.show();
                // Backing out of the dialog calls cancel(true), which interrupts the background
                // work, and AsyncTask then calls onCancelled instead of onPostExecute, so no
                // widgets are refreshed in that case.
                progressDialoge.setOnCancelListener(dialog -> cancel(true));
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected String doInBackground(Void... voids) {
        // The request chain below runs three GETs in order, each step taking a path from the page
        // before it and adding the site origin. A missing spanishLanguage element gives a
        // NullPointerException and fewer than three header blocks gives an
        // IndexOutOfBoundsException, and both are caught at the end of this method.
        try {
            // Primary page -> Spanish site -> third header block link (account page)
            Document url = Jsoup.connect("https://mi.cubacel.net" + Jsoup.connect("https://mi.cubacel.net" + Jsoup.connect("https://mi.cubacel.net/primary/")
                    .userAgent("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_6_8) AppleWebKit/534.30 (KHTML, like Gecko) Chrome/12.0.742.122 Safari/534.30")
                    .timeout(30000)
                    .cookies(cookies)
                    .ignoreContentType(true)
                    .method(Connection.Method.GET)
                    .followRedirects(true)
                    .execute().parse().
                            getElementById("spanishLanguage").
                            attr("href"))
                    .userAgent("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_6_8) AppleWebKit/534.30 (KHTML, like Gecko) Chrome/12.0.742.122 Safari/534.30")
                    .timeout(30000)
                    .cookies(cookies)
                    .ignoreContentType(true)
                    .method(Connection.Method.GET)
                    .followRedirects(true)
                    .execute().parse().
                            select("div.discover_header_block").
                            get(2)
                    .select("a")
                    .attr("href"))
                    .userAgent("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_6_8) AppleWebKit/534.30 (KHTML, like Gecko) Chrome/12.0.742.122 Safari/534.30")
                    .timeout(30000)
                    .cookies(cookies)
                    .ignoreContentType(true)
                    .method(Connection.Method.GET)
                    .followRedirects(true)
                    .execute().parse();
            // Taken from the first highlighted value span; if it is missing, the
            // IndexOutOfBoundsException ends the whole scrape.
            String MainSaldo = url
                    .select("span.mbcHlightValue_msdp")
                    .get(0)
                    .text();
            // The span.cvalue entries are read by fixed position: 1 is the phone number, 2 its
            // expiry, 3 the bonus and 4 the bonus expiry; position 0 is not read.
            String PhoneNumber = url
                    .select("span.cvalue")
                    .get(1)
                    .text();
            String Vencimiento = url
                    .select("span.cvalue")
                    .get(2)
                    .text();
            info.append("Mi número: ")
                    .append(PhoneNumber)
                    .append("\n")
                    .append("Saldo: ")
                    .append(MainSaldo)
                    .append(" - Vence: ")
                    .append(Vencimiento)
                    .append("\n");
            // Stored with a "Saldo " prefix, separate from the multi-line summary.
            PreferenceManager.saveUSSDMoneyMain(context, "Saldo " + MainSaldo);
            // The bonus entries are optional: fewer than five cvalue spans throws here, is caught
            // locally, and the "Sin bono" value set in onPreExecute stays.
            try {
                String MainBono = url
                        .select("span.cvalue")
                        .get(3)
                        .text();
                String VencimientoBono = url
                        .select("span.cvalue")
                        .get(4)
                        .text();
                info.append("\nBono: ")
                        .append(MainBono)
                        .append(" - Vence: ")
                        .append(VencimientoBono)
                        .append("\n");

                PreferenceManager.saveBono(context, "Bono " + MainBono);

            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
            // Each ac_block div may carry quota counters found by element id, and the four flags
            // record which ones appeared so placeholders can be written after the loop. With no
            // ac_block at all this whole section is skipped, and the earlier voice, SMS and bolsa
            // values are left as they were.
            Elements ac_block = url.select("div.ac_block");
            if (!ac_block.isEmpty()) {
                boolean minFind = false;
                boolean jstemFind = false;
                boolean j2002Find = false;
                boolean j3001Find = false;
                Iterator<Element> iterator = ac_block.iterator();
                while (iterator.hasNext()) {
                    Element div = iterator.next();
                    if (div.getElementById("myStat_VOZ") != null) {
                        String min = div.getElementById("myStat_VOZ").attr("data-text");
                        PreferenceManager.saveUSSDMoneyVoz(context, min.trim());
                        this.info.append("\nMinutos Nacionales: ").append(min);
                        // Each counter adds two expiry lines: the day count from div.expires_date
                        // and the date from span.date_value, both searched within the same div.
                        this.info.append("\nExpira: ").append(div.select("div.expires_date").text()).append(" días");
                        this.info.append("\nExpira: ").append(div.select("span.date_value").text().trim()).append("\n");
                        minFind = true;
                    }

                    if (div.getElementById("myStat_61") != null) {
                        String js = div.getElementById("myStat_61").attr("data-text");
                        PreferenceManager.saveUSSDMoneySMS(context, js.trim());
                        this.info.append("\nSMS Nacionales: ").append(js);
                        this.info.append("\nExpira: ").append(div.select("div.expires_date").text()).append(" días");
                        this.info.append("\nExpira: ").append(div.select("span.date_value").text().trim()).append("\n");
                        jstemFind = true;
                    }

                    if (div.getElementById("myStat_2002") != null) {
                        String j2002 = div.getElementById("myStat_2002").attr("data-text");
                        // The bolsa preference holds two halves as "A/B"; counter 2002 replaces A
                        // and keeps B. For example, stored "10/300" with a page value of "25"
                        // becomes "25/300", and a stored value with no slash becomes "25/0".
                        if (PreferenceManager.readUSSDMoneyBolsa(this.context).contains("/")) {
                            PreferenceManager.saveUSSDMoneyBolsa(this.context, j2002.trim() + "/" + PreferenceManager.readUSSDMoneyBolsa(this.context).split("/")[1]);
                        } else {
                            PreferenceManager.saveUSSDMoneyBolsa(this.context, j2002.trim() + "/0");
                        }

                        this.info.append("\nBolsa Correo: ").append(j2002);
                        this.info.append("\nExpira: ").append(div.select("div.expires_date").text()).append(" días");
                        this.info.append("\nExpira: ").append(div.select("span.date_value").text().trim()).append("\n");
                        j2002Find = true;
                    }

                    // This counter has no found flag, so when it is absent the "0" saved in
                    // onPreExecute remains.
                    if (div.getElementById("myStat_bonusDataN") != null) {
                        String snb = div.getElementById("myStat_bonusDataN").attr("data-text");
                        PreferenceManager.saveBonoNacional(context, snb);
                        this.info.append("\nNavegación Nacional: ").append(snb);
                        this.info.append("\nExpira: ").append(div.select("div.expires_date").text()).append(" días");
                        this.info.append("\nExpira: ").append(div.select("span.date_value").text().trim()).append("\n");
                    }

                    if (div.getElementById("myStat_3001") != null) {
                        String j3001 = div.getElementById("myStat_3001").attr("data-text");
                        // Counter 3001 replaces B and keeps A, reading the preference again so an
                        // A written earlier in this same loop is kept.
                        if (PreferenceManager.readUSSDMoneyBolsa(this.context).contains("/")) {
                            PreferenceManager.saveUSSDMoneyBolsa(this.context, PreferenceManager.readUSSDMoneyBolsa(this.context).split("/")[0] + "/" + j3001.trim());
                        } else {
                            PreferenceManager.saveUSSDMoneyBolsa(this.context, "0/" + j3001.trim());
                        }

                        this.info.append("\nNavegación Internacional: ").append(j3001);
                        this.info.append("\nExpira: ").append(div.select("div.expires_date").text()).append(" días");
                        this.info.append("\nExpira: ").append(div.select("span.date_value").text().trim());
                        j3001Find = true;
                    }
                }

                // Read after the loop so it includes any halves written during it.
                String mb = PreferenceManager.readUSSDMoneyBolsa(this.context);
                if (!minFind) {
                    PreferenceManager.saveUSSDMoneyVoz(this.context, "MIN");
                }

                if (!jstemFind) {
                    PreferenceManager.saveUSSDMoneySMS(this.context, "SMS");
                }

                if (!j2002Find) {
                    // With 2002 absent, A is zeroed: "25/300" becomes "0/300". A value without a
                    // slash is saved back unchanged.
                    if (mb.contains("/")) {
                        mb = "0/" + mb.split("/")[1];
                    }

                    PreferenceManager.saveUSSDMoneyBolsa(this.context, mb);
                }

                if (!j3001Find) {
                    // Works on mb as changed above, so with both counters absent "25/300" turns
                    // into "0/300" and then "0/0".
                    if (mb.contains("/")) {
                        mb = mb.split("/")[0] + "/0";
                    }

                    PreferenceManager.saveUSSDMoneyBolsa(this.context, mb);
                }
            }

            // Inputs of class form-control are read as friend-plan numbers; entries with an empty
            // value are skipped.
            Elements links = url.select("input.form-control");
            if (!links.isEmpty()) {
                StringBuilder sb2 = new StringBuilder();
                UtilRegistro registro = new UtilRegistro(context);
                sb2.append("\n" + "\n" + "Plan Amigo " + "\n" + "Números: " + "\n");
                StringBuilder fnumer = new StringBuilder();
                for (Element element : links) {
                    if (!element.attr("value").equals("")) {
                        // When the name lookup returns the number itself, only the number is
                        // listed; otherwise "number - name" is shown. fnumer collects the same
                        // entries for preferences as "number," or "number-name,", each ending in a
                        // comma.
                        if (registro.getContactName(element.attr("value")).equals(element.attr("value"))) {
                            sb2.append(element.attr("value"));
                            sb2.append("\n");
                            fnumer.append(element.attr("value"));
                            fnumer.append(",");
                        } else {
                            sb2.append(element.attr("value"));
                            sb2.append(" - ");
                            String contact = registro.getContactName(element.attr("value"));
                            sb2.append(contact);
                            sb2.append("\n");
                            fnumer.append(element.attr("value"));
                            fnumer.append("-");
                            fnumer.append(contact);
                            fnumer.append(",");
                        }
                    }
                }

                try {
                    // The list is saved, and the friends widget told to refresh, only if at least
                    // one number was found; otherwise the previously saved list stays, though the
                    // Plan Amigo header is still added to the summary.
                    if(!fnumer.toString().equals("")) {
                        PreferenceManager.saveFriendsNums(context, fnumer.toString());

                        Intent intent = new Intent(context, WidgetProviderAmigo.class);
                        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                        // The update broadcast carries every id of this provider so each placed
                        // instance redraws.
                        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetProviderAmigo.class));
                        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                        context.sendBroadcast(intent);

                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                info.append(sb2.toString());
            }
            // Success is marked by error1 staying null; onPostExecute builds its output from info
            // and does not use this return value.
            return info.toString();
        } catch (UnknownHostException e){
            error1 = e.getMessage();
        }
        catch (SocketTimeoutException e){
            error1 = e.getMessage();
        }
        catch (IOException e){
            e.printStackTrace();
            error1 = e.getMessage();
        }
        catch (IndexOutOfBoundsException e){
            e.printStackTrace();
            error1 = e.getMessage();
        }
        catch (NullPointerException e){
            // toString includes the exception's class name, so error1 is non-null even when the
            // exception has no message.
            e.printStackTrace();
            error1 = e.toString();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String s) {

        if(error1 != null){

            // This message is treated as a partial success: in interactive mode the text gathered
            // so far is shown along with the normal update toast.
            if (error1.contains("Unhandled content type")) {
                if(!progresB) {
                    if (tvInfo != null) {
                        tvInfo.setVisibility(View.VISIBLE);
                        tvInfo.setText(info);
                    }
                    Toast.makeText(context, R.string.updateCubacel, Toast.LENGTH_LONG).show();
                }
            } else{
                // Other errors produce a toast only in interactive mode; silent runs fail with no
                // message.
                if(!progresB)
                    Toast.makeText(context, "Error obteniendo los datos de mi Cubacel: " + error1, Toast.LENGTH_LONG).show();
            }
        }
        else {
            // This builds the timestamp header for the saved text. Calendar.HOUR is the 12-hour
            // field (0–11), shown as 12 when 0, and AM_PM 1 means pm, so 14:07 gives "2:7 pm".
            Calendar calendar = Calendar.getInstance();
            String year = String.valueOf(calendar.get(Calendar.YEAR));
            // Calendar.MONTH counts from 0, so one is added for display.
            String month = String.valueOf(calendar.get(Calendar.MONTH)+1);
            String day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
            String hourNow = String.valueOf(calendar.get(Calendar.HOUR) == 0 ? 12 : calendar.get(Calendar.HOUR));
            String minuteNow = String.valueOf(calendar.get(Calendar.MINUTE));
            final String amAux = "am";
            String pmAux = "pm";
            String amR = "";
            if (calendar.get(Calendar.AM_PM) == Calendar.PM)
                amR = pmAux;
            else
                amR = amAux;

            // If building or saving fails, mensaje stays empty and the text view is set to blank
            // text.
            String mensaje = "";
            try{
                // The header has the form "Actualización: day/month/year hour:minute am|pm",
                // followed by a blank line and the summary.
                mensaje = "Actualización: " + day + "/" + month + "/" + year + " " +
                        hourNow + ":" + minuteNow + " " + amR + "\n" + "\n" + info;
                PreferenceManager.saveCubacelInfo(context, mensaje);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            if(!progresB) {
                if (tvInfo != null) {
                    tvInfo.setVisibility(View.VISIBLE);
                    tvInfo.setText(mensaje);
                }
                Toast.makeText(context, R.string.updateCubacel, Toast.LENGTH_LONG).show();
            }
        }

        // Dismiss can throw IllegalArgumentException when the dialog's window is no longer
        // attached, so it is caught here.
        if(!progresB && progressDialoge != null && progressDialoge.isShowing()) {
            try{
                progressDialoge.dismiss();
            }
            catch (IllegalArgumentException e){
                e.printStackTrace();
            }
        }

        // Picks the value for the notification: "MB" counts as "0", and an "A/B" pair gives its B
        // half, the one written from counter 3001, so "0/300" yields "300".
        String bolsa = PreferenceManager.readUSSDMoneyBolsa(context);

        if(bolsa.equals("MB"))
            bolsa = "0";
        if (bolsa.contains("/"))
            bolsa = bolsa.split("/")[1];

        // The first argument is always "0"; only the bolsa value comes from the scrape.
        if(mIndicatorNotification != null && bolsa != null)
            mIndicatorNotification.updateNotificationData(String.valueOf(0), bolsa);

        // All six providers are refreshed whether or not the fetch succeeded, since onPreExecute
        // has already changed the bonus preferences. The friends widget may get a second broadcast
        // here after the one sent in doInBackground.
        Intent intent = new Intent(context, WidgetProviderSaldoPrincipal.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetProviderSaldoPrincipal.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);

        Intent intent1 = new Intent(context, WidgetProviderAllInOne.class);
        intent1.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids1 = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetProviderAllInOne.class));
        intent1.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids1);
        context.sendBroadcast(intent1);

        Intent intent2 = new Intent(context, WidgetProviderSaldoBono.class);
        intent2.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids2 = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetProviderSaldoBono.class));
        intent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids2);
        context.sendBroadcast(intent2);

        Intent intent3 = new Intent(context, WidgetProviderInternet.class);
        intent3.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids3 = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetProviderInternet.class));
        intent3.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids3);
        context.sendBroadcast(intent3);

        Intent intent4 = new Intent(context, WidgetProviderAmigo.class);
        intent4.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids4 = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetProviderAmigo.class));
        intent4.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids4);
        context.sendBroadcast(intent4);

        Intent intent5 = new Intent(context, WidgetProviderSaldoBolsaNauta.class);
        intent5.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids5 = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetProviderSaldoBolsaNauta.class));
        intent5.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids5);
        context.sendBroadcast(intent5);
    }
}
