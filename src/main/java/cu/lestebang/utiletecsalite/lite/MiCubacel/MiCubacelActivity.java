/*
 * Switches the screen between a login form and a logged-in panel, depending on whether the
 * MiCubacelPref preference file holds any entries. Each button hands the same view references and
 * the activity to an AsyncTask (MiCubacelLogin, MiCubacelData or MiCubacelLogout) run on the
 * shared thread pool, so those tasks change the views themselves. The check box mirrors a stored
 * update flag kept by PreferenceManager.
 */
package cu.lestebang.utiletecsalite.lite.MiCubacel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import cu.lestebang.utiletecsalite.lite.BaseActivity;
import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;

import java.util.HashMap;

/**
 * Mi Cubacel screen (overflow item action_ofertas). The session is the cookie set kept in
 * "MiCubacelPref": with cookies the login views are hidden and the saved account info is shown;
 * login, update and logout run MiCubacelLogin, MiCubacelData and MiCubacelLogout on these views.
 */
public class MiCubacelActivity extends BaseActivity {

    /**
     * Kept as fields so the tasks started from the buttons receive the very instances shown on
     * screen.
     */
    private TextView tvInfo;
    private AutoCompleteTextView actvCubacelUser;
    private TextInputLayout tilPassCubc;
    private TextInputEditText tietPassword;
    private Button btnLoginCubacel, btnSignupCubacel, btnUpdateCubacel, btnLogoutCubacel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mi_cubacel);

        tvInfo = (TextView) findViewById(R.id.tvInfo);
        actvCubacelUser = (AutoCompleteTextView) findViewById(R.id.actvCubacelUser);
        tilPassCubc = (TextInputLayout) findViewById(R.id.tilPassCubc);
        tietPassword = (TextInputEditText) findViewById(R.id.tietPassword);
        btnLoginCubacel = (Button) findViewById(R.id.btnLoginCubacel);
        btnSignupCubacel = (Button) findViewById(R.id.btnSignupCubacel);
        btnUpdateCubacel = (Button) findViewById(R.id.btnUpdateCubacel);
        btnLogoutCubacel = (Button) findViewById(R.id.btnLogoutCubacel);

        // Logged in while the session cookies are stored; MiCubacelLogout clears them.
        if (!getCookies().isEmpty()) {
            actvCubacelUser.setVisibility(View.GONE);
            tilPassCubc.setVisibility(View.GONE);
            tietPassword.setVisibility(View.GONE);
            btnLoginCubacel.setVisibility(View.GONE);
            btnSignupCubacel.setVisibility(View.GONE);
            btnUpdateCubacel.setVisibility(View.VISIBLE);
            btnLogoutCubacel.setVisibility(View.VISIBLE);
            // Last saved account text. It is shown only when not empty, so otherwise tvInfo keeps
            // its layout visibility.
            String info = PreferenceManager.readCubacelInfo(this);
            if (!info.equals("")) {
                tvInfo.setVisibility(View.VISIBLE);
                tvInfo.setText(info);
            }
        }

        // User and password are read when the button is pressed, not when the listener is set, so
        // the task gets what is typed at that moment.
        btnLoginCubacel.setOnClickListener(view -> new MiCubacelLogin(tvInfo, actvCubacelUser, tilPassCubc, tietPassword,
                btnLoginCubacel, btnSignupCubacel, btnUpdateCubacel, btnLogoutCubacel,
                actvCubacelUser.getText().toString(), tietPassword.getText().toString(), MiCubacelActivity.this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));

        // Accounts are created on the portal's own login page.
        btnSignupCubacel.setOnClickListener(view -> startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://mi.cubacel.net:8443/login/jsp/welcome-login.jsp?language=es"))));

        // getCookies is called on each press, so the task receives the cookies stored at that
        // moment, including any a login just saved.
        btnUpdateCubacel.setOnClickListener(view -> new MiCubacelData(tvInfo, getCookies(), MiCubacelActivity.this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));

        btnLogoutCubacel.setOnClickListener(view -> new MiCubacelLogout(getCookies(), tvInfo, actvCubacelUser, tilPassCubc,
                tietPassword, btnLoginCubacel, btnSignupCubacel, btnUpdateCubacel, btnLogoutCubacel, MiCubacelActivity.this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));

        // Read by WifiReceiverClearLogout: refresh the data when mobile data connects.
        CheckBox cbUpdateCubacel = (CheckBox) findViewById(R.id.cbUpdateCubacel);
        // The box starts from the stored flag, and each change is saved right away.
        cbUpdateCubacel.setChecked(PreferenceManager.readUpdateCubacel(this));
        cbUpdateCubacel.setOnCheckedChangeListener((buttonView, isChecked) ->
                PreferenceManager.saveUpdateCubacel(MiCubacelActivity.this, isChecked));
    }

    /**
     * getAll is declared as Map<String, ?>, so the cast relies on it giving a HashMap and on every
     * entry in MiCubacelPref being a String. An empty result means no session.
     */
    @SuppressWarnings("unchecked")
    private HashMap<String, String> getCookies() {
        SharedPreferences prefs = getSharedPreferences("MiCubacelPref", Context.MODE_PRIVATE);
        return (HashMap<String, String>) prefs.getAll();
    }
}
