/*
 * Logs the device into the captive Wi-Fi portal with one account's credentials, off the main
 * thread. A plain-HTTP probe is redirected to the portal's login form, whose hidden inputs and
 * cookies are sent back in a POST together with the credentials. On success the task builds a
 * logout URL, stores it in the preferences file that LogoutNautaWifiHogar reads, and then queries
 * the remaining time. Results pass from doInBackground to onPostExecute through instance fields.
 * An empty error string means success, which starts ChatHeadService with the time and shows a
 * summary toast.
 */
package cu.lestebang.utiletecsalite.lite.nautaInternet.nauta;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.nautaInternet.nauta.bubleTimer.ChatHeadService;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class LoginNautaWifiHogar extends AsyncTask<Void, Void, Void>
{
    /**
     * Credentials posted unchanged as the form's username and password fields.
     */
    final String user, password;
    Context context;
    private String error;

    /**
     * Same preferences file name as the logout task uses, so the URL written here is the one that
     * task requests.
     */
    private SharedPreferences urlSalirWifi;

    private String conectado = "";
    private String tiempoDisponible = "";

    /**
     * Remaining time handed to ChatHeadService; it stays "0:0:0" unless the time query succeeds
     * without an "errorop" marker.
     */
    String availableTime = "0:0:0";

    private String usuario = "";

    /**
     * Holds whichever request target is current; doInBackground overwrites the constructor value
     * before each step.
     */
    String url;

    /**
     * Process-wide flag, set in onPreExecute and cleared at the end of onPostExecute on both the
     * success and the error path.
     */
    public static boolean conectando = false;

    LoginNautaWifiHogar(String user, String password, Context context)
    {
        this.user = user;
        this.password = password;
        this.context = context;
        this.error = "";
        this.url = "https://secure.etecsa.net:8443";
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        // Opened on the main thread before doInBackground runs, because the success path writes
        // the logout URL to it.
        urlSalirWifi = context.getSharedPreferences("URLWifiELogout", Context.MODE_PRIVATE);
        Toast.makeText(context, R.string.fragm_nauta_load_dialog, Toast.LENGTH_LONG).show();
        // Stays true until onPostExecute; if the task is cancelled, AsyncTask skips onPostExecute
        // and the flag is left set.
        conectando = true;
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        try
        {

            // Plain-HTTP request that the portal intercepts; with redirects followed, the parsed
            // page is expected to be the login form.
            this.url = "http://1.1.1.1";
            Connection.Response res1 = Jsoup.connect(this.url)
                    .timeout(30000)
                    .userAgent("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_6_8) AppleWebKit/534.30 (KHTML, like Gecko) Chrome/12.0.742.122 Safari/534.30")
                    .method(Connection.Method.GET)
                    .followRedirects(true)
                    .execute();
            Document doc1 = res1.parse();
            // These session cookies are reused by both later requests, the login POST and the time
            // query.
            Map<String, String> loginCookies1 = res1.cookies();

            if(res1.statusCode() == 200){
                // Each hidden form input is copied by name; if an input is missing,
                // select(...).val() yields an empty string and that empty value is posted.
                String wlanuserip = doc1.select("input[name=wlanuserip]").val();
                String wlanacname = doc1.select("input[name=wlanacname]").val();
                String wlanmac = doc1.select("input[name=wlanmac]").val();
                String firsturl = doc1.select("input[name=firsturl]").val();
                String ssid = doc1.select("input[name=ssid]").val();
                String usertype = doc1.select("input[name=usertype]").val();
                String gotopage = doc1.select("input[name=gotopage]").val();
                String successpage = doc1.select("input[name=successpage]").val();
                String loggerId = doc1.select("input[name=loggerId]").val();
                String lang = doc1.select("input[name=lang]").val();
                String CSRFHW = doc1.select("input[name=CSRFHW]").val();

                String username = user;
                String password2 = password;

                this.url = "https://secure.etecsa.net:8443//LoginServlet";

                Connection.Response res = Jsoup.connect(this.url)
                        .timeout(30000)
                        .userAgent("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_6_8) AppleWebKit/534.30 (KHTML, like Gecko) Chrome/12.0.742.122 Safari/534.30")
                        .cookies(loginCookies1)
                        .data("wlanuserip", wlanuserip)
                        .data("wlanacname", wlanacname)
                        .data("wlanmac", wlanmac)
                        .data("firsturl", firsturl)
                        .data("ssid", ssid)
                        .data("usertype", usertype)
                        .data("gotopage", gotopage)
                        .data("successpage", successpage)
                        .data("loggerId", loggerId)
                        .data("lang", lang)
                        .data("username", username)
                        .data("password", password2)
                        .data("CSRFHW", CSRFHW)
                        .method(Connection.Method.POST)
                        .followRedirects(true)
                        .execute();
                Document doc = res.parse();
                // The final URL after redirects tells the outcome apart: staying on the servlet
                // means the portal rejected the login, and any other page means it accepted it.
                String URL =  res.url().toString();

                if(res.statusCode() == 200){
                    if (URL.equals("https://secure.etecsa.net:8443//LoginServlet"))
                    {
                        // The page is matched against known portal messages in a fixed order, and
                        // the first match becomes the error text. An unrecognised rejection page
                        // falls back to a localized generic message.
                        if (doc.toString().contains("El usuario ya est\u00e1 conectado"))
                            error = "El usuario ya est\u00e1 conectado";
                        else if(doc.toString().contains("Fallo obteniendo informacion de acceso. Desactive el Wifi e intentelo de nuevo"))
                            error = "Fallo obteniendo informacion de acceso. Desactive el Wifi e intentelo de nuevo";
                        else if(doc.toString().contains("Usted ha realizado muchos intentos. Por favor intente m\u00e1s tarde"))
                            error = "Usted ha realizado muchos intentos. Por favor intente m\u00e1s tarde";
                        else if (doc.toString().contains("El nombre de usuario o contrase\u00f1a son incorrectos"))
                            error = "El nombre de usuario o contrase\u00f1a son incorrectos";
                        else if (doc.toString().contains("Entre el nombre de usuario y contrase\u00f1a correctos"))
                            error = "Entre el nombre de usuario y contrase\u00f1a correctos";
                        else if(doc.toString().contains("Su tarjeta no tiene saldo disponible. Si desea acceder al servicio adquiera una nueva"))
                            error = "Su tarjeta no tiene saldo disponible. Si desea acceder al servicio adquiera una nueva";
                        else
                            error = this.context.getString(R.string.cionsaldo);
                    }
                    else
                    {
                        // All span texts joined together; these lead the success toast.
                        this.conectado = doc.select("span").text();
                        String restoponse = doc.outerHtml();

                        // This needs the marker and at least 200 characters after it. Otherwise
                        // substring throws an unchecked exception, which the catch below reports
                        // as a login error.
                        int pos2 = restoponse.indexOf("/EtecsaQueryServlet");
                        String SI = restoponse.substring(pos2,pos2+200);
                        // NO[0] is everything from the query-servlet path up to the first quote,
                        // so it is a relative path that is later appended to the portal host.
                        String []NO = SI.split("\"");

                        // Logout URL is assembled from the quoted values following ATTRIBUTE_UUID
                        int we = restoponse.indexOf("ATTRIBUTE_UUID");
                        String la = restoponse.substring(we,we+650);
                        // Splitting on quotes leaves text outside quotes at even indices: a="x"
                        // b="y" splits to [a=, x, " b=", y, ""]. The URL therefore uses only even
                        // pieces, with q[20] first and "1" appended last, and so needs at least 21
                        // pieces.
                        String q[] = la.split("\"");

                        String url = "https://secure.etecsa.net:8443";
                        url = url+q[20]+q[0]+q[2]+q[4]+q[6]+q[8]+q[10]+q[12]+q[14]+q[16]+"1";
                        // The logout URL is saved before the time query, so a failure in that
                        // query still leaves logout possible.
                        try{
                            SharedPreferences.Editor editor = urlSalirWifi.edit();
                            editor.putString("URLWifiELogout_DATA", url);
                            editor.apply();
                        }catch (NullPointerException e){
                            e.printStackTrace();
                        }


                        // The time query carries no user agent and only the probe cookies; a
                        // relative path shorter than expected would give a wrong request target
                        // rather than an exception.
                        Connection.Response res2 = Jsoup.connect("https://secure.etecsa.net:8443"+NO[0])
                                .timeout(30000)
                                .cookies(loginCookies1)
                                .method(Connection.Method.POST)
                                .followRedirects(true)
                                .execute();
                        Document doc2 = res2.parse();

                        if(res2.statusCode() == 200){
                            // The whole body text is kept raw; it is displayed in the toast even
                            // when it carries the error marker.
                            tiempoDisponible = doc2.text();
                            if (tiempoDisponible.contains("errorop"))
                            {
                                availableTime = "0:0:0";
                                error = "Error en la captura del tiempo";
                            }
                            else
                            {
                                availableTime = tiempoDisponible;
                                // Scans the login response doc, not the time query doc2. When
                                // several cells match, the last one wins.
                                for(Element elemt2: doc.select("td"))
                                {
                                    if (elemt2.ownText().contains("@nauta"))
                                        usuario = elemt2.ownText();
                                }
                            }
                        }
                        else
                        {
                            availableTime = "0:0:0";
                            error = "Error en la captura del tiempo";
                        }
                    }
                }else{
                    error = "Error, compruebe su conexion";
                }
            }else{
                error = "Error, compruebe su conexi\u00f3n";
            }
        } catch (UnknownHostException e) {
            // Any exception leaves error non-empty with the exception message appended, so
            // onPostExecute takes the error branch and no service starts.
            error = this.context.getString(R.string.actv_portalnauta_loginerror) + e.getMessage();
        } catch (SocketTimeoutException e) {
            error = this.context.getString(R.string.actv_portalnauta_loginerror) + e.getMessage();
        } catch (IOException e) {
            e.printStackTrace();
            error = this.context.getString(R.string.actv_portalnauta_loginerror) + e.getMessage();
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            error = this.context.getString(R.string.actv_portalnauta_loginerror) + e.getMessage();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid)
    {
        super.onPostExecute(aVoid);
        // Success is decided only by an empty error; a partially filled conectado or usuario is
        // still shown.
        if(error.equals(""))
        {
            if (context!=null)
            {
                Intent serviceIntent = new Intent(context, ChatHeadService.class);
                // The service receives availableTime, which may still be "0:0:0", not the raw
                // tiempoDisponible text.
                serviceIntent.putExtra( "extra_msg", availableTime);
                // From Android O a background-started service must be a foreground service, hence
                // startForegroundService there. Both branches first require the draw-over-apps
                // permission and only toast when it is missing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    try
                    {
                        if (!Settings.canDrawOverlays(context))
                            Toast.makeText(context, "Permiso no concedido", Toast.LENGTH_LONG).show();
                        else
                            context.startForegroundService(serviceIntent);
                    }
                    catch (NullPointerException b)
                    {
                        b.printStackTrace();
                    }
                }
                else
                    {

                    try
                    {
                        if (!Settings.canDrawOverlays(context))
                            Toast.makeText(context, "Permiso no concedido", Toast.LENGTH_LONG).show();
                        else
                            context.startService(serviceIntent);
                    }
                    catch (NullPointerException r)
                    {
                        r.printStackTrace();
                    }
                    catch (NoSuchMethodError r){
                        r.printStackTrace();
                    }
                }

            }
            // Shown even when the overlay permission is missing, so the user still sees the login
            // result.
            String resp = conectado+"\nTiempo disponible: "+tiempoDisponible + "\nUsuario: " + usuario;
            Toast.makeText(context, resp, Toast.LENGTH_LONG).show();
        }
        else
        {
            // A certificate-path failure message gets an extra prefix; every other error is shown
            // as it is.
            if(error.contains("Trust anchor for certification path not found"))
                Toast.makeText(context, "2131689592" + error, Toast.LENGTH_LONG).show();
            else
                Toast.makeText(context, error, Toast.LENGTH_LONG).show();
        }
        // Reset after either branch so callers see the attempt as finished.
        conectando = false;
    }
}
