/*
 * Logs the user out of Mi Cubacel on the device and returns the screen to the login form.
 * doInBackground only reloads the welcome page and discards both the response and any error, so
 * that request never changes what follows. onPostExecute clears every entry in MiCubacelPref,
 * where MiCubacelLogin stores the session cookies. It then shows the login fields and buttons
 * again and hides the update, logout and info views.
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

import cu.lestebang.utiletecsalite.lite.R;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

@SuppressLint("StaticFieldLeak")
public class MiCubacelLogout extends AsyncTask<Void, Void, Void> {

    private Context context;
    private ProgressDialog progressDialoge;
    private AutoCompleteTextView actvCubacelUser;
    private TextInputLayout tilPassCubc;
    private Button btnLoginCubacel;
    private Button btnSignupCubacel;
    private Button btnUpdateCubacel;
    private Button btnLogoutCubacel;
    private TextInputEditText tietPassword;
    private TextView tvInfo;

    /**
     * Stores the context and the views that onPostExecute switches back to the login form.
     */
    public MiCubacelLogout(Map<String, String> cokies, TextView tvInfo, AutoCompleteTextView actvCubacelUser, TextInputLayout tilPassCubc, TextInputEditText tietPassword, Button btnLoginCubacel, Button btnSignupCubacel, Button btnUpdateCubacel, Button btnLogoutCubacel, Context context) {
        this.context = context;
        this.actvCubacelUser = actvCubacelUser;
        this.tilPassCubc = tilPassCubc;
        this.btnLoginCubacel = btnLoginCubacel;
        this.btnSignupCubacel = btnSignupCubacel;
        this.btnUpdateCubacel = btnUpdateCubacel;
        this.btnLogoutCubacel = btnLogoutCubacel;
        this.tietPassword = tietPassword;
        this.tvInfo = tvInfo;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        try {
            progressDialoge = new ProgressDialog(context);
            progressDialoge.setMessage(context.getString(R.string.fragm_nauta_load_dialog));
            progressDialoge.setCanceledOnTouchOutside(false);
            progressDialoge.show();
            // Cancelling the dialog cancels the task. AsyncTask then skips onPostExecute, so the
            // preferences are not cleared and the views stay as they were.
            progressDialoge.setOnCancelListener(dialog -> MiCubacelLogout.this.cancel(true));
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Timeouts and other IO errors are caught and dropped, so the local reset in onPostExecute
        // runs whether or not the server answered.
        try {
            Connection.Response res = Jsoup.connect("https://mi.cubacel.net:8443/login/jsp/welcome-login.jsp?language=es")
                    .userAgent("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_6_8) AppleWebKit/534.30 (KHTML, like Gecko) Chrome/12.0.742.122 Safari/534.30")
                    .referrer("https://mi.cubacel.net/primary/offers?request-language=es")
                    .timeout(30000)
                    .ignoreContentType(true)
                    .method(Connection.Method.GET)
                    .followRedirects(true)
                    . execute();
            res.parse();
        }catch (SocketTimeoutException tiote){
            tiote.getMessage();
        }catch (IOException e) {
            e.getMessage();
        }

        return null;
    }
    @Override
    protected void onPostExecute(Void aVoid) {

        // clear removes every key in MiCubacelPref, not just cookies, and commit finishes the
        // write before the views change.
        SharedPreferences.Editor ed = context.getSharedPreferences("MiCubacelPref", Context.MODE_PRIVATE).edit();
        ed.clear();
        ed.commit();

        actvCubacelUser.setVisibility(View.VISIBLE);
        tilPassCubc.setVisibility(View.VISIBLE);
        tietPassword.setVisibility(View.VISIBLE);
        btnLoginCubacel.setVisibility(View.VISIBLE);
        btnSignupCubacel.setVisibility(View.VISIBLE);
        btnUpdateCubacel.setVisibility(View.GONE);
        btnLogoutCubacel.setVisibility(View.GONE);
        // tvInfo, which MiCubacelLogin passes to MiCubacelData, is hidden along with the logged-in
        // controls.
        tvInfo.setVisibility(View.GONE);

        // The dialog may be missing or not showing if onPreExecute failed, and a detached window
        // makes dismiss throw IllegalArgumentException.
        if (progressDialoge != null && progressDialoge.isShowing()) {
            try {
                progressDialoge.dismiss();
            } catch (IllegalArgumentException exe) {
                exe.printStackTrace();
            }
        }
    }
}
