/*
 * Switches the account's internet option on or off through the account website, using the given
 * session cookies on a background thread. doInBackground follows the same three-page GET chain as
 * the data task to find the action of the "toogle-internet" form, then POSTs the switch fields to
 * it. onPreExecute always shows a cancelable dialog, and onPostExecute shows either the error from
 * error1 or the done message in msg, then dismisses the dialog.
 */
package cu.lestebang.utiletecsalite.lite.MiCubacel;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import cu.lestebang.utiletecsalite.lite.R;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class MiCubacelEnableDisableData extends AsyncTask<Void, Void, String> {

    private Map<String, String> cookies;
    private String error1;
    private ProgressDialog progressDialoge;
    private Context context;
    /**
     * True posts both switch fields as "on"; false posts only onoffswitchctm as "off".
     */
    private Boolean onoff;
    /**
     * Stays empty until a POST returns without throwing; it is shown only when error1 is null.
     */
    private String msg = "";

    public MiCubacelEnableDisableData(Boolean onoff, Map<String, String> cookies, Context context){
        this.cookies = cookies;
        this.context = context;
        this.onoff = onoff;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        try{
            progressDialoge = new ProgressDialog(context);
            progressDialoge.setMessage(context.getResources().getString(R.string.fragm_nauta_load_dialog));
            progressDialoge.setCanceledOnTouchOutside(false);
            progressDialoge.show();
            // Cancelling the dialog calls cancel(true), so AsyncTask calls onCancelled instead of
            // onPostExecute and no result toast appears.
            progressDialoge.setOnCancelListener(dialog -> cancel(true));
        }
        catch (NullPointerException e){
            e.printStackTrace();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected String doInBackground(Void... voids) {
        // The chain below fails with a NullPointerException if spanishLanguage or toogle-internet
        // is missing, and with an IndexOutOfBoundsException if there are fewer than three header
        // blocks. Both are caught at the end of this method, and no POST is sent.
        try{

            // Primary page -> Spanish site -> third header block link, then the internet toggle form action
            String url = Jsoup.connect("https://mi.cubacel.net" + Jsoup.connect("https://mi.cubacel.net" + Jsoup.connect("https://mi.cubacel.net/primary/")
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
                    .execute()
                    .parse()
                    .getElementById("toogle-internet")
                    .attr("action");

            if (onoff) {

                // Redirects are not followed, so the response to the POST itself is parsed. Its
                // content is discarded, and only the absence of an exception counts as success.
                Jsoup.connect("https://mi.cubacel.net" + url)
                        .userAgent("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_6_8) AppleWebKit/534.30 (KHTML, like Gecko) Chrome/12.0.742.122 Safari/534.30")
                        .timeout(30000)
                        .cookies(cookies)
                        .ignoreContentType(true)
                        .method(Connection.Method.POST)
                        .data("onoffswitchctm", "on")
                        .data("onoffswitch", "on")
                        .followRedirects(false)
                        .execute()
                        .parse();

                msg = context.getString(R.string.op_Done);
            } else {

                // The off request sends only the onoffswitchctm field, unlike the on request.
                Jsoup.connect("https://mi.cubacel.net" + url)
                        .userAgent("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_6_8) AppleWebKit/534.30 (KHTML, like Gecko) Chrome/12.0.742.122 Safari/534.30")
                        .timeout(30000)
                        .cookies(cookies)
                        .ignoreContentType(true)
                        .method(Connection.Method.POST)
                        .data("onoffswitchctm", "off")
                        .followRedirects(false)
                        .execute()
                        .parse();

                msg = context.getString(R.string.op_Done);

            }
            // The empty string is not checked; onPostExecute decides success by whether error1 is
            // null.
            return "";

        }
        catch (UnknownHostException e){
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
            // Uses toString so error1 is non-null even when the exception carries no message.
            e.printStackTrace();
            error1 = e.toString();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String s) {

        if(error1 != null){

            // Here this message is reported as a connection error, whereas the data task treats
            // the same text as a partial success.
            if (error1.contains("Unhandled content type")) {
                Toast.makeText(context, "Error de conexión", Toast.LENGTH_LONG).show();
            } else{
                Toast.makeText(context, "Error obteniendo los datos de mi Cubacel: " + error1, Toast.LENGTH_LONG).show();
            }
        }
        else{
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }

        // Dismiss can throw IllegalArgumentException when the dialog's window is no longer
        // attached, so it is caught.
        if(progressDialoge != null && progressDialoge.isShowing()) {
            try{
                progressDialoge.dismiss();
            }
            catch (IllegalArgumentException e){
                e.printStackTrace();
            }
        }
    }
}
