/*
 * Logs a user into the Mi Cubacel site on a background thread and switches the screen to its
 * logged-in state. onPreExecute shows a progress dialog, and doInBackground loads the welcome page
 * for session cookies, fetches an image with them and then posts the credentials. onPostExecute
 * decides by error1 alone. When error1 ends up null or holds an "Unhandled content type" message,
 * the cookies kept in the MiCubacelPref preferences are handed to MiCubacelData and the login form
 * is hidden. Any other error only shows a toast.
 */
package cu.lestebang.utiletecsalite.lite.MiCubacel;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cu.lestebang.utiletecsalite.lite.R;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

@SuppressLint("StaticFieldLeak")
public class MiCubacelLogin extends AsyncTask<Void, Void, Void> {

    /**
     * Outcome of the run. It is null when the login POST returned cookies; otherwise it holds the
     * message of the last failure or "No hizo login". onPostExecute reads it after doInBackground
     * finishes.
     */
    private String error1;
    private String usuario;
    private String contrasena;
    private Context context;
    /**
     * Holds whichever response was parsed last (welcome page, then image, then login page), since
     * each request overwrites it.
     */
    private Document document;
    private TextView tvInfo;
    private ProgressDialog progressDialoge;
    private AutoCompleteTextView actvCubacelUser;
    private TextInputLayout tilPassCubc;
    private Button btnLoginCubacel;
    private Button btnSignupCubacel;
    private Button btnUpdateCubacel;
    private Button btnLogoutCubacel;
    private TextInputEditText tietPassword;

    /**
     * Keeps the views that onPostExecute toggles and the credentials to post; nothing runs until
     * the task is executed.
     */
    public MiCubacelLogin(TextView tvInfo, AutoCompleteTextView actvCubacelUser, TextInputLayout tilPassCubc, TextInputEditText tietPassword, Button btnLoginCubacel, Button btnSignupCubacel, Button btnUpdateCubacel, Button btnLogoutCubacel, String usuario, String contrasena, Context context) {
        this.usuario = usuario;
        this.contrasena = contrasena;
        this.context = context;
        this.tvInfo = tvInfo;
        this.actvCubacelUser = actvCubacelUser;
        this.tilPassCubc = tilPassCubc;
        this.btnLoginCubacel = btnLoginCubacel;
        this.btnSignupCubacel = btnSignupCubacel;
        this.btnUpdateCubacel = btnUpdateCubacel;
        this.btnLogoutCubacel = btnLogoutCubacel;
        this.tietPassword = tietPassword;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        try {
            progressDialoge = new ProgressDialog(context);
            progressDialoge.setMessage(context.getString(R.string.fragm_nauta_load_dialog));
            progressDialoge.setCanceledOnTouchOutside(false);
            progressDialoge.show();
            // Touches outside the dialog no longer close it. When the dialog is cancelled, the
            // task is cancelled with interrupt, and AsyncTask then calls onCancelled instead of
            // onPostExecute, so the views stay on the login form.
            progressDialoge.setOnCancelListener(dialog -> MiCubacelLogin.this.cancel(true));
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // true once the welcome page has been loaded
        boolean error = false;
        // Stays null only when the welcome request fails, and in that case the steps that use it
        // are skipped.
        Map<String, String> cokies = null;
        try {
            // The cookies of this response are what the image request and the login POST send
            // back. The 30000 ms timeout is 30 seconds.
            Connection.Response res = Jsoup.connect("https://mi.cubacel.net:8443/login/jsp/welcome-login.jsp?language=es")
                    .userAgent("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_6_8) AppleWebKit/534.30 (KHTML, like Gecko) Chrome/12.0.742.122 Safari/534.30")
                    .referrer("https://mi.cubacel.net/primary/offers?request-language=es")
                    .timeout(30000)
                    .ignoreContentType(true)
                    .method(Connection.Method.GET)
                    .followRedirects(true)
                    . execute();
            document = res.parse();
            // Set only after parse succeeds. A failed request therefore skips the login entirely
            // and leaves error1 holding its message.
            error = true;
            cokies = res.cookies();
        }catch (SocketTimeoutException tiote){
            error1 = tiote.getMessage();
        }catch (IOException e3) {
            error1 = e3.getMessage();
        }

        if(error){
            // A failure here only sets error1 and does not stop the login POST, whose outcome
            // then replaces it.
            resolveImg(cokies);
            try {
                // Sends the form fields language, username, password and uword together with the
                // welcome page cookies.
                Connection.Response res = Jsoup.connect("https://mi.cubacel.net:8443/login/Login")
                        .userAgent("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_6_8) AppleWebKit/534.30 (KHTML, like Gecko) Chrome/12.0.742.122 Safari/534.30")
                        .timeout(30000)
                        .cookies(cokies)
                        .data("language" , "es_ES")
                        .data("username" , usuario)
                        .data("password" , contrasena)
                        .data("uword" , "jump")
                        .ignoreContentType(true)
                        .method(Connection.Method.POST)
                        .followRedirects(true)
                        .execute();
                document = res.parse();
                Map<String, String> cokies1 = res.cookies();
                int estado = res.statusCode();
                String meg = res.statusMessage();
                // Success is judged only by the login response carrying cookies. Each cookie is
                // stored under its own name in MiCubacelPref, and commit writes synchronously, so
                // onPostExecute reads them back right after.
                if(!cokies1.isEmpty()){
                    SharedPreferences.Editor ed = context.getSharedPreferences("MiCubacelPref", Context.MODE_PRIVATE).edit();
                    for (String key1 : cokies1.keySet()) {
                        ed.putString(key1, cokies1.get(key1));
                    }
                    ed.commit();
                    error1 = null;
                }else {
                    error1 = "No hizo login";
                }
            } catch (UnknownHostException une) {
                error1 = une.getMessage();
            }catch (SocketTimeoutException tiote){
                error1 = tiote.getMessage();
            }catch (IOException e3) {
                e3.printStackTrace();
                error1 = e3.getMessage();
            }
        }
        return null;
    }
    @Override
    protected void onPostExecute(Void aVoid) {
        // A message containing "Unhandled content type" gets the same logged-in handling as a null
        // error1. Any other error leaves the form visible and only shows a toast.
        if(error1 != null){
            if(error1.contains("Unhandled content type")) {
                SharedPreferences prefs = context.getSharedPreferences("MiCubacelPref", Context.MODE_PRIVATE);
                Map<String, ?> allPrefs = prefs.getAll();
                // Everything in MiCubacelPref, which includes the cookies saved by a login, goes
                // to MiCubacelData as its map.
                HashMap<String, String> dataMap = (HashMap<String, String>) allPrefs;

                actvCubacelUser.setVisibility(View.GONE);
                tilPassCubc.setVisibility(View.GONE);
                tietPassword.setVisibility(View.GONE);
                btnLoginCubacel.setVisibility(View.GONE);
                btnSignupCubacel.setVisibility(View.GONE);
                btnUpdateCubacel.setVisibility(View.VISIBLE);
                btnLogoutCubacel.setVisibility(View.VISIBLE);

                // The thread pool executor lets MiCubacelData start without queueing behind other
                // tasks on AsyncTask's default serial executor.
                new MiCubacelData(tvInfo, dataMap, context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }else {
                Toast.makeText(context, "Error en la autenticacion:" + error1, Toast.LENGTH_LONG).show();
            }
        }else{
            SharedPreferences prefs = context.getSharedPreferences("MiCubacelPref", Context.MODE_PRIVATE);
            Map<String, ?> allPrefs = prefs.getAll();
            HashMap<String, String> dataMap = (HashMap<String, String>) allPrefs;

            actvCubacelUser.setVisibility(View.GONE);
            tilPassCubc.setVisibility(View.GONE);
            tietPassword.setVisibility(View.GONE);
            btnLoginCubacel.setVisibility(View.GONE);
            btnSignupCubacel.setVisibility(View.GONE);
            btnUpdateCubacel.setVisibility(View.VISIBLE);
            btnLogoutCubacel.setVisibility(View.VISIBLE);

            new MiCubacelData(tvInfo, dataMap, context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // The dialog may be null or not showing if onPreExecute failed. dismiss can throw
        // IllegalArgumentException once its window is detached, which is caught here.
        if (progressDialoge != null && progressDialoge.isShowing()) {
            try {
                progressDialoge.dismiss();
            } catch (IllegalArgumentException exe) {
                exe.printStackTrace();
            }
        }
    }

    /**
     * Fetches a fixed image with the session cookies before the login POST, with a 60 second
     * timeout. Any failure is written to error1, where the POST's own outcome later replaces it.
     */
    private void resolveImg(Map<String, String> cokies){
        try {
            Connection.Response res = Jsoup.connect("https://mi.cubacel.net:8443/login/images/cimg/166.jpg")
                    .timeout(60000)
                    .cookies(cokies)
                    .method(Connection.Method.GET)
                    .followRedirects(true)
                    . execute();
            document = res.parse();
        } catch (UnknownHostException une) {
            error1 = une.getMessage();
        }catch (SocketTimeoutException tiote){
            error1 = tiote.getMessage();
        }catch (IOException e3) {
            e3.printStackTrace();
            error1 = e3.getMessage();
        }
    }
}
