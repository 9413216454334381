/*
 * Buys a named plan on the Mi Cubacel site by following a chain of pages with a given set of
 * session cookies, then shows the purchase details in a toast. doInBackground loads the primary
 * page and follows its Spanish language link. It then follows the first link in the discover
 * header block to the offers page and picks the product block whose h4 text equals plan. From
 * there it follows two buy links in turn. The paragraphs of the final purchase details block are
 * joined into msg, and any caught failure is stored in error1, which onPostExecute checks first.
 */
package cu.lestebang.utiletecsalite.lite.MiCubacel;

import android.annotation.SuppressLint;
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
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

@SuppressLint("StaticFieldLeak")
public class MiCubacelPlanBuy extends AsyncTask<Void, Void, String> {

    private Context context;
    private String plan;
    /**
     * Filled only from the last page, with each paragraph's text followed by ", ". Two paragraphs
     * "A" and "B" give "A, B, ". It stays empty when a step fails.
     */
    private StringBuilder msg = new StringBuilder();
    private ProgressDialog progressDialoge;
    /**
     * Null means every request succeeded; otherwise it holds the caught exception's text.
     * onPostExecute decides by this field, not by the String result.
     */
    private String error1;
    private Map<String, String> cookies;


    public MiCubacelPlanBuy(String plan, Map<String, String> cookies, Context context) {
        this.cookies = cookies;
        this.context = context;
        this.plan = plan;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        try {
            progressDialoge = new ProgressDialog(context);
            progressDialoge.setMessage(context.getString(R.string.fragm_nauta_load_dialog));
            progressDialoge.setCanceledOnTouchOutside(false);
            progressDialoge.show();
            // Cancelling the dialog cancels the task, and AsyncTask then skips onPostExecute, so
            // no toast appears.
            progressDialoge.setOnCancelListener(dialog -> MiCubacelPlanBuy.this.cancel(true));
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String doInBackground(Void... voids) {

        try {
            Connection.Response res = Jsoup.connect("https://mi.cubacel.net/primary/")
                    .userAgent("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_6_8) AppleWebKit/534.30 (KHTML, like Gecko) Chrome/12.0.742.122 Safari/534.30")
                    .timeout(30000)
                    .cookies(cookies)
                    .ignoreContentType(true)
                    .method(Connection.Method.GET)
                    .followRedirects(true)
                    . execute();

            // getElementById returns null when no element has id spanishLanguage, and get(0)
            // throws when the page has no discover_header_block div. Both end in the catch blocks
            // below.
            String service = Jsoup.connect("https://mi.cubacel.net" + res.parse().getElementById("spanishLanguage").attr("href"))
                    .userAgent("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_6_8) AppleWebKit/534.30 (KHTML, like Gecko) Chrome/12.0.742.122 Safari/534.30")
                    .timeout(30000)
                    .cookies(cookies)
                    .ignoreContentType(true)
                    .method(Connection.Method.GET)
                    .followRedirects(true)
                    . execute().parse().select("div.discover_header_block").get(0).select("a").attr("href");

            Document doc = Jsoup.connect("https://mi.cubacel.net" + service)
                    .userAgent("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_6_8) AppleWebKit/534.30 (KHTML, like Gecko) Chrome/12.0.742.122 Safari/534.30")
                    .timeout(30000)
                    .cookies(cookies)
                    .ignoreContentType(true)
                    .method(Connection.Method.GET)
                    .followRedirects(true)
                    . execute().parse();

            // If no product heading matches, pack stays "" and the next request goes to the bare
            // site address.
            String pack = "";
            for (Element divBody : doc.select("div.product_inner_block")) {
                // The comparison is exact and case-sensitive against the whole h4 text, and the
                // first matching block wins.
                if (plan.equals(divBody.select("h4").text())){
                    Elements div = divBody.select("div.center").select("a.offerPresentationProductBuyLink_msdp");
                    pack = div.attr("href");
                    break;
                }
            }

            // The product page carries its own buy link, whose href replaces pack and leads to the
            // purchase page.
            pack = Jsoup.connect("https://mi.cubacel.net" + pack)
                    .userAgent("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_6_8) AppleWebKit/534.30 (KHTML, like Gecko) Chrome/12.0.742.122 Safari/534.30")
                    .timeout(30000)
                    .cookies(cookies)
                    .ignoreContentType(true)
                    .method(Connection.Method.GET)
                    .followRedirects(true)
                    . execute().parse().select("a.offerPresentationProductBuyLink_msdp").attr("href");

            doc = Jsoup.connect("https://mi.cubacel.net" + pack)
                    .userAgent("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_6_8) AppleWebKit/534.30 (KHTML, like Gecko) Chrome/12.0.742.122 Safari/534.30")
                    .timeout(30000)
                    .cookies(cookies)
                    .ignoreContentType(true)
                    .method(Connection.Method.GET)
                    .followRedirects(true)
                    . execute().parse();

            // The paragraphs of every matching details block are collected in document order.
            for (Element divBody : doc.select("div.products_purchase_details_block").select("p")) {
                msg.append(divBody.text()).append(", ");
            }
            // An empty string marks success and null marks a caught failure, though onPostExecute
            // uses error1 instead.
            return "";
        }catch (UnknownHostException une) {
            error1 = une.getMessage();
        }catch (SocketTimeoutException tiote){
            error1 = tiote.getMessage();
        }catch (IOException e) {
            e.printStackTrace();
            error1 = e.getMessage();
        }catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            error1 = e.getMessage();
        }catch (NullPointerException e) {
            e.printStackTrace();
            // toString always yields text, so error1 is non-null even when the exception has no
            // message, and onPostExecute takes the error branch.
            error1 = e.toString();
        }

        return null;
    }
    @Override
    protected void onPostExecute(String aVoid) {
        if(error1 != null){
            // A message containing "Unhandled content type" gets the fixed updateCubacel string
            // instead of the raw error text.
            if(error1.contains("Unhandled content type"))
                Toast.makeText(context, R.string.updateCubacel, Toast.LENGTH_LONG).show();
            else
                Toast.makeText(context, "Error obteniendo los datos de mi Cubacel: " + error1, Toast.LENGTH_LONG).show();
        }else
            Toast.makeText(context, msg.toString(), Toast.LENGTH_LONG).show();
        // The dialog may be missing or not showing if onPreExecute failed, and dismiss throws
        // IllegalArgumentException once its window is detached.
        if (progressDialoge != null && progressDialoge.isShowing()) {
            try {
                progressDialoge.dismiss();
            } catch (IllegalArgumentException exe) {
                exe.printStackTrace();
            }
        }
    }
}
