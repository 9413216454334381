/*
 * Runs a logged-in session on the account web portal. It logs in with the user, password, captcha
 * answer, cookies and csrf token handed over by the launching screen, then scrapes the account
 * details page with jsoup. From there the user can recharge, transfer balance, change the account
 * or mail password, pay a monthly fee, list this month's history, save the account locally, or log
 * out. Each network action is a private AsyncTask: it reads the form on the UI thread in
 * onPreExecute, posts or fetches a page in doInBackground, and reports back in onPostExecute
 * through the shared error and statusCode fields. Every task sends the same cookie map, csrf token
 * and user agent, and each one replaces the single progressDialoge field with its own dialog.
 * onClick only toggles which input group is visible; the send button then infers the action from
 * that visibility and asks for confirmation before starting the matching task.
 */
package cu.lestebang.utiletecsalite.lite.nautaInternet.nauta;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.cuentasPropias.database.BDCuentasPropias;
import cu.lestebang.utiletecsalite.lite.cuentasPropias.database.CPNauta;
import cu.lestebang.utiletecsalite.lite.util.Connectivity;
import cu.lestebang.utiletecsalite.lite.util.EncryptUtils;
import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * The activity is its own click listener, so every button registered in onCreate goes through the
 * single onClick switch, keyed by view id.
 */
public class UserPortalActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * One dialog slot is shared by all tasks. Each task's onPreExecute overwrites it, so only the
     * most recent dialog can be reached for dismissal in onPostExecute or onDestroy.
     */
    private ProgressDialog progressDialoge;
    /**
     * Account details scraped from the portal. Row 0 holds the field labels and row 1 the matching
     * values, both at the same index. It stays null until a login or reload finds the details
     * block.
     */
    private String[][] userData;
    /**
     * HTTP status of the latest portal request. Action tasks reset it to 0 first, so a 0 seen in
     * onPostExecute means no response was recorded or the request was never sent.
     */
    private int statusCode;
    private TextView logPortal, userInfoPortal;
    /**
     * error holds the message of the current task and is checked in onPostExecute. csrf is the
     * token received from the launching screen and is posted with every form.
     */
    private String error, csrf;
    ImageButton btnPayNautaMonth;
    private EditText etAmountTrasnfer, etAmountNH;
    private TextView tvMoneyMe, tvDescriptionBtn;
    private EditText etRechargeNautaCode;
    private TextInputEditText tietUserPasswBefTransfNautaData, etOldPassNauta, etNewPasswUserNauta, etNewPasswRepeatUserNauta, etOldPassEmailNauta, etNewPasswEmailNauta, etNewPasswRepeatEmail, etPaswNH;
    private TextInputLayout tilUserPasswBefTransfNauta, tiletOldPassNauta, tiletNewPasswUserNauta, tiletNewPasswRepeatUserNauta, tiletOldPassEmailNauta, tiletNewPasswEmailNauta, tiletNewPasswRepeatEmail, tiletPaswNH;
    private AutoCompleteTextView etDestinatarioNauta;
    /**
     * Session cookies from the launching screen, sent on every request. When this is null, the
     * send and history buttons show the authentication message instead of calling the portal.
     */
    private Map<String, String> mapCookiesNauta;
    /**
     * Set to false before an action starts and to true when any task's onPostExecute runs.
     */
    private boolean isEnd = false;
    /**
     * TransferNauta asks this helper for the network class and Wi-Fi state before it fetches the
     * new balance.
     */
    private Connectivity connectivity;
    private ImageButton btnSendNautaData;
    /**
     * user and pass come from the launch Intent. emailNauta and venceCuenta are filled while
     * account details are parsed, and the sync button writes them to the local database.
     */
    private String user, pass, emailNauta, venceCuenta;
    /**
     * Browser identification string, passed to every jsoup request in this class.
     */
    String userAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_6_8) AppleWebKit/534.30 (KHTML," +
            " like Gecko) Chrome/12.0.742.122 Safari/534.30";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_portal);

        // Every listener registered here is this activity, and the view id decides the branch in
        // onClick.
        findViewById(R.id.logoutPortal).setOnClickListener(this);
        findViewById(R.id.btnSyncCuentasPropiasNauta).setOnClickListener(this);
        findViewById(R.id.ibRechargeAccountNauta).setOnClickListener(this);
        findViewById(R.id.btnTransferMoneyNauta).setOnClickListener(this);
        findViewById(R.id.btnChangeUserPassNauta).setOnClickListener(this);
        // The pay button is kept in a field because UserPortal makes it visible only when the
        // account details mention ENLACE.
        btnPayNautaMonth = findViewById(R.id.btnPayNautaMonth);
        btnPayNautaMonth.setOnClickListener(this);
        findViewById(R.id.btnHistoryNauta).setOnClickListener(this);
        findViewById(R.id.ibReloadUser).setOnClickListener(this);

        // logPortal shows status and error text from each task. userInfoPortal shows the account
        // details as lines of "label: value".
        logPortal = findViewById(R.id.logPortal);
        userInfoPortal = findViewById(R.id.userInfoPortal);
        // tvMoneyMe receives the balance text scraped after a recharge or transfer.
        // tvDescriptionBtn explains whichever form is currently shown.
        tvMoneyMe = findViewById(R.id.tvMoneyMe);
        tvDescriptionBtn = findViewById(R.id.tvDescriptionBtn);

        etRechargeNautaCode = findViewById(R.id.etRechargeNautaCode);

        //Transferir Saldo
        etAmountTrasnfer = findViewById(R.id.etAmountTrasnfer);
        tietUserPasswBefTransfNautaData = findViewById(R.id.tietUserPasswBefTransfNautaData);
        tilUserPasswBefTransfNauta = findViewById(R.id.tilUserPasswBefTransfNauta);
        etDestinatarioNauta = findViewById(R.id.etDestinatarioNauta);
        // -¡- Asigno adaptador a AutoCompleteTextView
        etDestinatarioNauta = findViewById(R.id.etDestinatarioNauta);
        // The watcher replaces the suggestion list as the recipient is typed; MyTextWatcher
        // describes how that list is built.
        etDestinatarioNauta.addTextChangedListener(new MyTextWatcher(etDestinatarioNauta));

        //Cambio Contraseña Usuario/Correo
        etOldPassNauta = findViewById(R.id.etOldPassNauta);
        tiletOldPassNauta = findViewById(R.id.tiletOldPassNauta);
        etNewPasswUserNauta = findViewById(R.id.etNewPasswUserNauta);
        tiletNewPasswUserNauta = findViewById(R.id.tiletNewPasswUserNauta);
        etNewPasswRepeatUserNauta = findViewById(R.id.etNewPasswRepeatUserNauta);
        tiletNewPasswRepeatUserNauta = findViewById(R.id.tiletNewPasswRepeatUserNauta);
        etOldPassEmailNauta = findViewById(R.id.etOldPassEmailNauta);
        tiletOldPassEmailNauta = findViewById(R.id.tiletOldPassEmailNauta);
        etNewPasswEmailNauta = findViewById(R.id.etNewPasswEmailNauta);
        tiletNewPasswEmailNauta = findViewById(R.id.tiletNewPasswEmailNauta);
        etNewPasswRepeatEmail = findViewById(R.id.etNewPasswRepeatEmail);
        tiletNewPasswRepeatEmail = findViewById(R.id.tiletNewPasswRepeatEmail);

        // -¡- Solicitar datos para pagar la cuota mensual de Nauta Hogar
        etAmountNH = findViewById(R.id.etAmountNH);
        etPaswNH = findViewById(R.id.etPaswNH);
        tiletPaswNH = findViewById(R.id.tiletPaswNH);

        // -¡- Boton solicitud de datos
        btnSendNautaData = findViewById(R.id.btnSendNautaData);
        btnSendNautaData.setOnClickListener(this);

        isEnd = false; //Indica que acceso al Portal Nauta
        // The launching screen supplies these extras. UserPortal posts user, pass and captcha to
        // log in; pass is also reused below to prefill the password fields and later by the sync
        // button.
        user = getIntent().getStringExtra("username");
        pass = getIntent().getStringExtra("password");
        String captcha = getIntent().getStringExtra("captcha");
        // The cookie extra must be present, because the copy constructor on the next line receives
        // it directly. The copy gives this screen its own map, which every task below shares.
        HashMap<String, String> mapCoo = (HashMap<String, String>) getIntent().getSerializableExtra("mapCookiesNauta");
        mapCookiesNauta = new HashMap<>(mapCoo);
        // csrf is then taken from the Intent and sent unchanged with every form post. Nothing else
        // in this class assigns it, so the same token serves the whole session.
        csrf = "";
        csrf = getIntent().getStringExtra("csrf");

        // -¡- Asigno valor de contraseña insertada en la aplicación a los diferentes campos de contraseña disponibles
        if (pass != null) {
            // Prefilling the old-password and confirmation fields with the login password means
            // the user usually only has to type the new values.
            tietUserPasswBefTransfNautaData.setText(pass);
            etOldPassNauta.setText(pass); //Cambio contraseña usuario
            etOldPassEmailNauta.setText(pass); //Cambio contraseña correo
            etPaswNH.setText(pass); //Pago cuota mensual cuenta nauta hogar
        }

        // -¡- Clase que me informa si hay conexión disponible
        connectivity = new Connectivity();

        // -¡- Obtener información de usuario
        new UserPortal(user, pass, captcha).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Four buttons only switch which input group is shown. The send button later reads that
     * visibility to pick the action, so each branch shows exactly one group and hides all others.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Recharge shows only the code field. With every other group hidden, the send button's
            // first visibility check matches and selects action 0.
            case R.id.ibRechargeAccountNauta:
                logPortal.setText("");// -¡- 1. Limpio el mensaje que indica errores o estado de datos solicitados

                tvDescriptionBtn.setText(R.string.user_portal_msj_recharge);

                //Transferir Saldo
                etRechargeNautaCode.setVisibility(View.VISIBLE);
                etAmountTrasnfer.setVisibility(View.GONE);
                tilUserPasswBefTransfNauta.setVisibility(View.GONE);
                etDestinatarioNauta.setVisibility(View.GONE);
                //Cambio Contraseña Usuario/Correo
                tiletOldPassNauta.setVisibility(View.GONE);
                tiletNewPasswUserNauta.setVisibility(View.GONE);
                tiletNewPasswRepeatUserNauta.setVisibility(View.GONE);
                tiletOldPassEmailNauta.setVisibility(View.GONE);
                tiletNewPasswEmailNauta.setVisibility(View.GONE);
                tiletNewPasswRepeatEmail.setVisibility(View.GONE);
                //Pagar cuota mensual nautaHogar
                etAmountNH.setVisibility(View.GONE);
                tiletPaswNH.setVisibility(View.GONE);
                // Boton solicitud de datos
                btnSendNautaData.setVisibility(View.VISIBLE);
                break;
            // Reload fetches the details page again with the current cookies and sends no
            // credentials, so it depends on the session still being valid.
            case R.id.ibReloadUser:
                new UserInfo().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            // Transfer shows the amount, password and recipient fields. The password was prefilled
            // in onCreate with the login password.
            case R.id.btnTransferMoneyNauta:
                logPortal.setText("");// -¡- 1. Limpio el mensaje que indica errores o estado de datos solicitados

                tvDescriptionBtn.setText(R.string.user_portal_msj_transfer);

                //Transferir Saldo
                etRechargeNautaCode.setVisibility(View.GONE);
                etAmountTrasnfer.setVisibility(View.VISIBLE);
                tilUserPasswBefTransfNauta.setVisibility(View.VISIBLE);
                etDestinatarioNauta.setVisibility(View.VISIBLE);
                //Cambio Contraseña Usuario/Correo
                tiletOldPassNauta.setVisibility(View.GONE);
                tiletNewPasswUserNauta.setVisibility(View.GONE);
                tiletNewPasswRepeatUserNauta.setVisibility(View.GONE);
                tiletOldPassEmailNauta.setVisibility(View.GONE);
                tiletNewPasswEmailNauta.setVisibility(View.GONE);
                tiletNewPasswRepeatEmail.setVisibility(View.GONE);
                //Pagar cuota mensual nautaHogar
                etAmountNH.setVisibility(View.GONE);
                tiletPaswNH.setVisibility(View.GONE);
                // -¡- Boton solicitud de datos
                btnSendNautaData.setVisibility(View.VISIBLE);
                break;
            case R.id.btnChangeUserPassNauta:// -¡- Boton para cambiar el tipo de datos solicitados según el cambio de contraseña
                // A chooser picks between the two password forms. which is 0 for the account and 1
                // for mail, following the order of the item array.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.detailChangePass);
                builder.setItems(new String[]{"Cuenta Nauta", "Correo Nauta"}, (dialog, which) -> {
                    dialog.dismiss();
                    switch (which) {
                        case 0:
                            logPortal.setText("");// -¡- 1. Limpio el mensaje que indica errores o estado de datos solicitados

                            tvDescriptionBtn.setText(R.string.user_portal_msj_change_sesion_pass);

                            //Transferir Saldo
                            etRechargeNautaCode.setVisibility(View.GONE);
                            etAmountTrasnfer.setVisibility(View.GONE);
                            tilUserPasswBefTransfNauta.setVisibility(View.GONE);
                            etDestinatarioNauta.setVisibility(View.GONE);
                            //Cambio Contraseña Usuario/Correo
                            tiletOldPassNauta.setVisibility(View.VISIBLE);
                            tiletNewPasswUserNauta.setVisibility(View.VISIBLE);
                            tiletNewPasswRepeatUserNauta.setVisibility(View.VISIBLE);
                            tiletOldPassEmailNauta.setVisibility(View.GONE);
                            tiletNewPasswEmailNauta.setVisibility(View.GONE);
                            tiletNewPasswRepeatEmail.setVisibility(View.GONE);
                            //Pagar cuota mensual nautaHogar
                            etAmountNH.setVisibility(View.GONE);
                            tiletPaswNH.setVisibility(View.GONE);
                            // -¡- Boton solicitud de datos
                            btnSendNautaData.setVisibility(View.VISIBLE);
                            break;
                        case 1:
                            logPortal.setText("");// -¡- 1. Limpio el mensaje que indica errores o estado de datos solicitados

                            tvDescriptionBtn.setText(R.string.user_portal_msj_change_mail_pass);

                            //Transferir Saldo
                            etRechargeNautaCode.setVisibility(View.GONE);
                            etAmountTrasnfer.setVisibility(View.GONE);
                            tilUserPasswBefTransfNauta.setVisibility(View.GONE);
                            etDestinatarioNauta.setVisibility(View.GONE);
                            //Cambio Contraseña Usuario/Correo
                            tiletOldPassNauta.setVisibility(View.GONE);
                            tiletNewPasswUserNauta.setVisibility(View.GONE);
                            tiletNewPasswRepeatUserNauta.setVisibility(View.GONE);
                            tiletOldPassEmailNauta.setVisibility(View.VISIBLE);
                            tiletNewPasswEmailNauta.setVisibility(View.VISIBLE);
                            tiletNewPasswRepeatEmail.setVisibility(View.VISIBLE);
                            //Pagar cuota mensual nautaHogar
                            etAmountNH.setVisibility(View.GONE);
                            tiletPaswNH.setVisibility(View.GONE);
                            // -¡- Boton solicitud de datos
                            btnSendNautaData.setVisibility(View.VISIBLE);
                            break;
                    }
                });
                builder.show();
                break;
            // Stored accounts are matched by session user, and only the first match is updated.
            // The mail password read from the stored record is already encoded and is kept as
            // stored. A new record gets an encoded empty mail password. emailNauta and venceCuenta
            // stay null until a user info load has filled them.
            case R.id.btnSyncCuentasPropiasNauta:
                // Passwords are stored through EncryptUtils.encode with this activity as context.
                // The same ContentValues keys are used for both the update and the insert below.
                BDCuentasPropias cuentasPropias = new BDCuentasPropias(this);
                ArrayList<CPNauta> listaNauta = cuentasPropias.obtenerRegistroNauta();
                boolean sync = false;

                // An empty list skips the loop, so the insert branch below runs.
                if (listaNauta.size() > 0) {
                    for (CPNauta regNauta : listaNauta) {

                        // The session user is compared with String.equals, so the match is exact
                        // and case sensitive.
                        if (regNauta.getUsuariosesion().equals(user)) {
                            sync = true;

                            ContentValues values = new ContentValues();
                            values.put("nombre", user);
                            values.put("usuariosesion", user);
                            values.put("contrasenasesion", EncryptUtils.encode(this, pass));
                            values.put("usuariocorreo", emailNauta);
                            values.put("contrasenacorreo", regNauta.getContrasenacorreo());
                            values.put("fechavencimiento", venceCuenta);
                            cuentasPropias.modificarNauta(values, regNauta.getId());
                            Toast.makeText(this, R.string.save, Toast.LENGTH_SHORT).show();
                            break;
                        }
                    }
                }

                // Reached when no stored record matched, including when the list was empty.
                if (!sync) {
                    ContentValues values = new ContentValues();
                    values.put("nombre", user);
                    values.put("usuariosesion", user);
                    values.put("contrasenasesion", EncryptUtils.encode(this, pass));
                    values.put("usuariocorreo", emailNauta);
                    values.put("contrasenacorreo", EncryptUtils.encode(this, ""));
                    values.put("fechavencimiento", venceCuenta);
                    cuentasPropias.insertarNauta(values);
                    Toast.makeText(this, R.string.save, Toast.LENGTH_SHORT).show();
                }
                break;
            // Logout clears error, then sends the logout request if cookies exist. LogoutWifiNauta
            // finishes the activity when it completes; without cookies the screen simply closes.
            case R.id.logoutPortal:
                isEnd = false;
                error = null;
                if (mapCookiesNauta != null) {
                    new LogoutWifiNauta().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    finish();
                }
                break;

            // The checks run in a fixed order and stop at the first visible group, giving action
            // codes 0 to 4 for showContinueSyncAlert. If no group is visible, nothing happens.
            case R.id.btnSendNautaData:
                // -¡- 1. Limpio el mensaje que indica errores o estado de datos solicitados
                logPortal.setText("");

                // Each branch resets the shared error before showing the confirmation dialog.
                // Without cookies it shows the authentication message and starts no task.
                if (etRechargeNautaCode.getVisibility() == View.VISIBLE) {
                    isEnd = false;
                    error = null;
                    if (mapCookiesNauta != null) {
                        showContinueSyncAlert(0);
                    } else {
                        logPortal.setText(R.string.actv_portalnauta_loginerrorauth);
                    }
                    break;
                }
                // Transfer is checked second and only reached when the recharge field is hidden.
                // The visibility of the amount field alone decides it.
                if (etAmountTrasnfer.getVisibility() == View.VISIBLE) {
                    isEnd = false;
                    error = null;
                    if (mapCookiesNauta != null) {
                        showContinueSyncAlert(1);
                    } else {
                        logPortal.setText(R.string.actv_portalnauta_loginerrorauth);
                    }
                    break;
                }
                // The account password branch is keyed on the old-password layout, which only the
                // chooser's first option makes visible.
                if (tiletOldPassNauta.getVisibility() == View.VISIBLE) {
                    isEnd = false;
                    error = null;
                    if (mapCookiesNauta != null) {
                        showContinueSyncAlert(2);
                    } else {
                        logPortal.setText(R.string.actv_portalnauta_loginerrorauth);
                    }
                    break;
                }
                // The mail password branch is keyed on its own old-password layout, shown by the
                // chooser's second option.
                if (tiletOldPassEmailNauta.getVisibility() == View.VISIBLE) {
                    isEnd = false;
                    error = null;
                    if (mapCookiesNauta != null) {
                        showContinueSyncAlert(3);
                    } else {
                        logPortal.setText(R.string.actv_portalnauta_loginerrorauth);
                    }
                    break;
                }
                // The monthly fee branch is last; its fields only appear after the pay button,
                // which login reveals when ENLACE is listed.
                if (etAmountNH.getVisibility() == View.VISIBLE) {
                    isEnd = false;
                    error = null;
                    if (mapCookiesNauta != null) {
                        showContinueSyncAlert(4);
                    } else {
                        logPortal.setText(R.string.actv_portalnauta_loginerrorauth);
                    }
                    break;
                }
                break;
            // -¡- Peticiones de historial de conexiones, recargas y transferencias
            case R.id.btnHistoryNauta:
                // History needs the session cookies. The chooser index maps 0, 1 and 2 to the
                // connection, recharge and transfer history tasks.
                if (mapCookiesNauta != null) {
                    AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
                    builder3.setTitle(R.string.detailOper);
                    builder3.setItems(new String[]{"Conexiones", "Recargas", "Transferencias"}, (dialog, which) -> {
                        dialog.dismiss();
                        switch (which) {
                            case 0:
                                new GetHistoryConnection().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                break;
                            case 1:
                                new GetHistoryRecharge().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                break;
                            case 2:
                                new GetHistoryTransfer().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                break;
                        }
                    });
                    builder3.show();
                } else {
                    logPortal.setText(R.string.actv_portalnauta_loginerrorauth);
                }

                break;
            // -¡- Muestro los campos para pagar la cuota mensual de Nauta Hogar
            case R.id.btnPayNautaMonth:
                // Shows the amount and password fields so that the send button picks action 4; the
                // password was prefilled in onCreate.
                logPortal.setText("");// -¡- 1. Limpio el mensaje que indica errores o estado de datos solicitados

                tvDescriptionBtn.setText(R.string.user_portal_msj_pay_month);

                //Transferir Saldo
                etRechargeNautaCode.setVisibility(View.GONE);
                etAmountTrasnfer.setVisibility(View.GONE);
                tilUserPasswBefTransfNauta.setVisibility(View.GONE);
                etDestinatarioNauta.setVisibility(View.GONE);
                //Cambio Contraseña Usuario/Correo
                tiletOldPassNauta.setVisibility(View.GONE);
                tiletNewPasswUserNauta.setVisibility(View.GONE);
                tiletNewPasswRepeatUserNauta.setVisibility(View.GONE);
                tiletOldPassEmailNauta.setVisibility(View.GONE);
                tiletNewPasswEmailNauta.setVisibility(View.GONE);
                tiletNewPasswRepeatEmail.setVisibility(View.GONE);
                //Pagar cuota mensual nautaHogar
                etAmountNH.setVisibility(View.VISIBLE);
                tiletPaswNH.setVisibility(View.VISIBLE);
                // -¡- Boton solicitud de datos
                btnSendNautaData.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Shows a message that ends the screen. Both dismissing and cancelling the dialog call finish,
     * and the only button cancels, so every way out closes the activity.
     */
    private void showErrorAlert(final String error) {
        // The ContextThemeWrapper applies the myDialog style to this dialog only, without changing
        // the activity theme.
        AlertDialog.Builder builder3 = new AlertDialog.Builder(new android.view.ContextThemeWrapper(this, R.style.myDialog));
        builder3.setTitle(getString(android.R.string.dialog_alert_title));
        builder3.setMessage(error);
        builder3.setOnDismissListener(dialogInterface -> finish());
        builder3.setOnCancelListener(dialogInterface -> finish());
        builder3.setNegativeButton(getString(android.R.string.no), (dialogInterface, i) -> dialogInterface.cancel());
        builder3.show();
    }

    /**
     * Confirmation step for the five form actions. action is 0 to 4 as chosen in onClick; any
     * other value makes Yes do nothing.
     */
    private void showContinueSyncAlert(final int action) {
        // -¡- Pedir confirmación al usuario antes de realizar la operación seleccionada
        AlertDialog.Builder builder3 = new AlertDialog.Builder(new android.view.ContextThemeWrapper(this, R.style.myDialog));
        builder3.setTitle(R.string.hfdc);

        // The task is created inside the Yes handler, so its onPreExecute reads the form fields at
        // confirmation time rather than at the earlier click.
        builder3.setPositiveButton(getString(android.R.string.yes), (dialog, whichButton) -> {
            switch (action) {
                case 0:
                    new RechargeNauta().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                case 1:
                    new TransferNauta().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                case 2:
                    new NewPassUserNauta().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                case 3:
                    new NewPassEmailNauta().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                case 4:
                    new PagarCuotaNautaHogar().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
            }
        });

        // No closes the dialog without starting a task, and the form keeps its contents.
        builder3.setNegativeButton(getString(android.R.string.no), (dialog, which) -> dialog.cancel());
        builder3.show();
    }

    /**
     * Requests call, camera and external storage permissions together in one call with request
     * code 1.
     */
    private void SolicitarPermisoUECallCameraStorageExtStorageInt() {
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
    }

    /**
     * Dismissing here covers tasks whose onPostExecute returned early because the activity was
     * finishing or destroyed, so no dialog is left attached to a dead window.
     */
    @Override
    protected void onDestroy() {
        dismissProgressDialog();
        super.onDestroy();
    }

    /**
     * Null-checked because progressDialoge stays null until the first task shows a dialog.
     */
    private void dismissProgressDialog() {
        if (progressDialoge != null) {
            if (progressDialoge.isShowing()) {
                progressDialoge.dismiss();
            }
        }
    }

    /**
     * Back starts a logout instead of closing directly. The logout task's onPostExecute calls
     * finish once the request completes or fails.
     */
    @Override
    public void onBackPressed() {
        if (new LogoutWifiNauta().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).getStatus().equals(AsyncTask.Status.FINISHED)) {
            super.onBackPressed();
        }
    }

    /**
     * Logs in with the credentials and captcha from the Intent. On success it parses the account
     * details page that the portal redirects to.
     */
    private class UserPortal extends AsyncTask<Void, Void, Void> {

        /**
         * rowCount is the number of H5 headings found. It is one more than the number of stored
         * rows, because the first heading is skipped.
         */
        final String user, password, captcha;
        int rowCount = 0;

        UserPortal(String mUser, String password, String captcha) {
            user = mUser;
            this.password = password;
            this.captcha = captcha;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cancelling the dialog cancels this task. AsyncTask then calls onCancelled instead of
            // onPostExecute, so none of the display or cleanup below runs.
            progressDialoge = new ProgressDialog(UserPortalActivity.this);
            progressDialoge.setMessage(getString(R.string.fragm_nauta_load_dialog));
            progressDialoge.setCanceledOnTouchOutside(false);
            progressDialoge.show();
            progressDialoge.setOnCancelListener(dialogInterface -> cancel(true));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Posts the login form with the csrf token, cookies and captcha. Redirects are
                // followed so that the final URL shows the outcome: a successful login lands on
                // the user-info page.
                Connection.Response responsePost = Jsoup.connect("https://www.portal.nauta.cu/user/login/es-es")
                        .validateTLSCertificates(true).timeout(30000)
                        .userAgent(userAgent).cookies(mapCookiesNauta)
                        .data("csrf", csrf).data("login_user", user)
                        .data("password_user", password).data("captcha", captcha)
                        .data("btn_submit", "").method(Connection.Method.POST)
                        .followRedirects(true).execute();

                Document docPost;
                // statusCode is recorded, but the login result below depends only on the final
                // URL, not on the code.
                docPost = responsePost.parse();
                statusCode = responsePost.statusCode();

                // The final URL is compared as an exact string, and any other landing page is
                // treated as a failed login. If the details block below is missing, userData is
                // not assigned and no error is set.
                if (responsePost.url().toString().equals("https://www.portal.nauta.cu/useraaa/user_info")) {

                    Elements info = docPost.select("div.z-depth-1");
                    if (info.size() > 0) {
                        Elements hTags = info.select("H5"), pTags = info.select("p");

                        // Headings and paragraphs are selected separately and paired by position.
                        // Because the first heading is skipped, n headings give n-1 rows, and the
                        // array is sized to match.
                        rowCount = hTags.size();
                        userData = new String[2][rowCount - 1];

                        // countKey tracks which paragraph to read once an ENLACE heading appears,
                        // because that row has no paragraph of its own. Example with rows A, B,
                        // ENLACE, C, D at i=0..4: A reads p0 and B reads p1; ENLACE sets countKey
                        // to 2 and an empty value; C reads p2 and D reads p3. From ENLACE on, the
                        // paragraph index trails the row index by one.
                        int countKey = 0;
                        for (int i = 0; i < rowCount - 1; i++) {
                            userData[0][i] = hTags.get(i + 1).text();
                            if (hTags.get(i + 1).text().equals("ENLACE")) {
                                countKey = i;
                                userData[1][i] = "";
                            } else if (countKey != 0) {
                                userData[1][i] = pTags.get(countKey).text();
                                countKey++;
                            } else {
                                userData[1][i] = pTags.get(i).text();
                            }
                        }
                    }
                } else {
                    // On a failed login the default message is the wrong-user-or-password string.
                    // It is replaced by the portal's own text when the page carries a msg_error
                    // block.
                    String error2 = getString(R.string.actv_portalnauta_loginerror_userpass);
                    // Pretty printing is turned off so that serializing the page does not add line
                    // breaks or indentation between tags, which keeps the literal split markers
                    // below matchable.
                    docPost.outputSettings().prettyPrint(false);
                    if (docPost.toString().contains("msg_error")) {
                        try {
                            // The message is the text between the msg_error class attribute and
                            // the closing list tags. A sub-message list opener inside it becomes a
                            // single space, so a heading and its detail read as one line.
                            String[] split = docPost.toString().split("class=\"msg_error\">");
                            error2 = split[1].split("</li></ul>")[0];
                            if (error2.contains("sub-message"))
                                error2 = error2.replace("<ul><li class=\"sub-message\">", " ");
                        } catch (Exception e) {
                            // If the split finds no second part, error2 still holds the default
                            // string, so the assignment after this catch gives the same text that
                            // the catch sets.
                            e.printStackTrace();
                            error = getString(R.string.actv_portalnauta_loginerror_userpass);
                        }
                        error = error2;
                    } else
                        error = getString(R.string.actv_portalnauta_loginerror_userpass);

                }
            } catch (UnknownHostException e1) {
                // A network failure appends the exception message to the generic connection-error
                // string. IOException is caught last because the first two exceptions are its
                // subclasses.
                error = getString(R.string.actv_portalnauta_loginerror) + e1.getMessage();
            } catch (SocketTimeoutException e1) {
                error = getString(R.string.actv_portalnauta_loginerror) + e1.getMessage();
            } catch (IOException e2) {
                e2.printStackTrace();
                error = getString(R.string.actv_portalnauta_loginerror) + e2.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            isEnd = true;

            // A login error is written to logPortal and also shown as an alert. Dismissing that
            // alert finishes the activity, so the user leaves this screen with the message.
            if (error != null) {
                logPortal.setText(error);
                try {
                    // Showing the dialog is wrapped so that an exception there is only logged and
                    // the rest of onPostExecute still runs.
                    showErrorAlert(error);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // userData is non-null only when a details block was found. A null first label leads
            // to the not-authenticated text instead of the list.
            if (userData != null) {
                if (userData[0][0] != null) {
                    StringBuilder builder = new StringBuilder();
                    // Each row is written as "label: value" on its own line, and each value is
                    // also scanned. A value containing "/" becomes the expiry value, one
                    // containing the mail domain becomes the account address, and one containing
                    // "$" becomes the balance. When several values match, the later one overwrites
                    // the earlier.
                    for (int i = 0; i < rowCount - 1; i++) {
                        builder.append(userData[0][i]).append(": ").append(userData[1][i]).append("\n");
                        if (userData[1][i].contains("/"))
                            venceCuenta = userData[1][i];

                        if (userData[1][i].contains("@nauta.cu"))
                            emailNauta = userData[1][i];

                        if (userData[1][i].contains("$")) {
                            // The balance is saved with the currency tokens removed and spaces
                            // trimmed; for example "$12.50 CUC" is stored as "12.50".
                            PreferenceManager.saveSaldoNauta(UserPortalActivity.this, userData[1][i].replace("CUC", "").
                                    replace("$", "").trim());
                        }
                    }
                    // The StringBuilder is passed straight to setText, which accepts any
                    // CharSequence.
                    userInfoPortal.setText(builder);

                    /*
                     * Si la información de la cuenta incluye ENLACE, se muestra el botón para pagar la mensualidad.
                     */
                    if (builder.toString().contains("ENLACE")) {
                        btnPayNautaMonth.setVisibility(View.VISIBLE);
                    }

                    /*
                     * Calculando cuando se vence la cuenta, para darle aviso al usuario del momento de recargar en
                     * el mes que se acerca la fecha de vencimiento
                     */
                    String investFecha = userData[1][1];

                    // The expiry check reads the second value row directly, not venceCuenta, so it
                    // needs at least two rows and runs only when that value contains "/".
                    if (userData[1][1].contains("/")) {
                        Calendar calendario = Calendar.getInstance();
                        // The current month is formatted as MM/yy in the US locale so that the
                        // digits are ASCII. From the expiry value, the last two slash-separated
                        // parts are taken as year and month.
                        SimpleDateFormat fCurrMonth = new SimpleDateFormat("MM/yy", Locale.US);
                        Date fechaActual = calendario.getTime();

                        String fechaActualS = fCurrMonth.format(fechaActual);
                        String yearInvFS = investFecha.split("/")[investFecha.split("/").length - 1];
                        String monInvFS = investFecha.split("/")[investFecha.split("/").length - 2];

                        // The two-digit current year gets a "20" prefix and is compared as text,
                        // so the expiry value must carry a four-digit year to match. Months are
                        // compared as integers, so "3" and "03" count as equal, and a difference
                        // of 0 triggers the warning.
                        String yearFechaActS = "20" + fechaActualS.split("/")[1];
                        String monFechaActS = fechaActualS.split("/")[0];

                        if (yearFechaActS.equals(yearInvFS)) { //Comparo el año actual con el de vencimiento
                            if ((Integer.valueOf(monInvFS) - Integer.valueOf(monFechaActS)) == 0) { //El mes actual es el mismo de cuando va a vencer la cuenta.

                                Toast.makeText(UserPortalActivity.this, "Recargue su cuenta, esta próxima a vencer", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } else {
                    logPortal.setText("No autenticado");
                }
            }

            // Dismissal is skipped when the activity is destroyed or finishing, which leaves it to
            // onDestroy. isDestroyed only exists from API 17, hence the version test.
            if (progressDialoge != null) {
                if (progressDialoge.isShowing()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) {
                        // Returning here also skips the captcha deletion below.
                        return;
                    }
                    if (isFinishing()) {
                        return;
                    }
                    progressDialoge.dismiss();
                }
            }

            // -¡- Eliminando imagen del captcha si existe
            try {
                // Deletes the captcha image from external storage after every login attempt,
                // whatever its outcome. File.delete just returns false when the file is absent, so
                // only an unexpected exception reaches the catch.
                File imagen2 = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "ImageETECSACaptaNauta" + File.separator + "captcha.png");
                imagen2.delete();
            } catch (Exception e5) {
                e5.printStackTrace();
            }
        }
    }

    /**
     * Clase que me permite obtener los datos de usuario directamente del portal de Nauta
     */
    private class UserInfo extends AsyncTask<Void, Void, Void> {
        /**
         * Separate from the UserPortal counter, so a reload sizes its loop from the headings it
         * finds itself.
         */
        int rowCount = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Clears the shared error first, so a message left by an earlier task is not shown as
            // this reload's result.
            error = null;
            progressDialoge = new ProgressDialog(UserPortalActivity.this);
            progressDialoge.setMessage(getString(R.string.fragm_nauta_load_dialog));
            progressDialoge.setCanceledOnTouchOutside(false);
            progressDialoge.show();
            progressDialoge.setOnCancelListener(dialogInterface -> cancel(true));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Plain GET of the details page that reuses the session cookies and follows
                // redirects. No credentials or csrf are sent.
                Connection.Response responsePost = Jsoup.connect("https://www.portal.nauta.cu/useraaa/user_info")
                        .validateTLSCertificates(true).timeout(30000)
                        .userAgent(userAgent).cookies(mapCookiesNauta).method(Connection.Method.GET)
                        .followRedirects(true).execute();

                Document docPost = responsePost.parse();

                // Uses the same pairing of headings and paragraphs as UserPortal, including the
                // ENLACE offset, but has no URL check, so any page containing the details block
                // counts as success.
                Elements info = docPost.select("div.z-depth-1");
                if (info.size() > 0) {
                    Elements hTags = info.select("H5"), pTags = info.select("p");

                    rowCount = hTags.size();
                    userData = new String[2][rowCount - 1];

                    int countKey = 0;
                    for (int i = 0; i < rowCount - 1; i++) {
                        userData[0][i] = hTags.get(i + 1).text();
                        if (hTags.get(i + 1).text().equals("ENLACE")) {
                            countKey = i;
                            userData[1][i] = "";
                        } else if (countKey != 0) {
                            userData[1][i] = pTags.get(countKey).text();
                            countKey++;
                        } else {
                            userData[1][i] = pTags.get(i).text();
                        }
                    }
                }
            } catch (UnknownHostException e1) {
                // The error texts match the login task, built from the same generic
                // connection-error string plus the exception message.
                error = getString(R.string.actv_portalnauta_loginerror) + e1.getMessage();
            } catch (SocketTimeoutException e1) {
                error = getString(R.string.actv_portalnauta_loginerror) + e1.getMessage();
            } catch (IOException e2) {
                e2.printStackTrace();
                error = getString(R.string.actv_portalnauta_loginerror) + e2.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Unlike the login task, an error here is only shown in logPortal, and the screen
            // stays open.
            isEnd = true;

            if (error != null) {
                logPortal.setText(error);
            }

            if (userData != null) {
                if (userData[0][0] != null) {
                    StringBuilder builder = new StringBuilder();
                    // Refreshes venceCuenta, emailNauta and the saved balance by the same value
                    // rules as the login task. The expiry warning and the pay-button check are not
                    // repeated here.
                    for (int i = 0; i < rowCount - 1; i++) {
                        builder.append(userData[0][i]).append(": ").append(userData[1][i]).append("\n");
                        if (userData[1][i].contains("/"))
                            venceCuenta = userData[1][i];
                        if (userData[1][i].contains("@nauta.cu"))
                            emailNauta = userData[1][i];
                        if (userData[1][i].contains("$")) {
                            PreferenceManager.saveSaldoNauta(UserPortalActivity.this, userData[1][i].replace("CUC", "").
                                    replace("$", "").trim());
                        }
                    }
                    userInfoPortal.setText(builder);
                } else {
                    logPortal.setText("No autenticado");
                }
            }

            // Dismisses only while the activity is alive; otherwise onDestroy clears the dialog.
            if (progressDialoge != null) {
                if (progressDialoge.isShowing()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) {
                        return;
                    }
                    if (isFinishing()) {
                        return;
                    }
                    progressDialoge.dismiss();
                }
            }
        }
    }

    /**
     * Cerrar la sesión en el portal de Nauta
     */
    private class LogoutWifiNauta extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // statusCode is reset, but onPostExecute never reads it: the screen closes whatever
            // the response.
            statusCode = 0;
            progressDialoge = new ProgressDialog(UserPortalActivity.this);
            progressDialoge.setMessage(getString(R.string.fragm_nauta_load_dialog));
            progressDialoge.setCanceledOnTouchOutside(false);
            progressDialoge.show();
            progressDialoge.setOnCancelListener(dialogInterface -> cancel(true));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Connection.Response responseLogout;

            // Without cookies no request is sent, yet onPostExecute still finishes the activity.
            if (mapCookiesNauta != null) {
                try {
                    // The logout GET uses the same cookies and user agent as the login, so the
                    // portal can end that exact session.
                    responseLogout = Jsoup.connect("https://www.portal.nauta.cu/user/logout")
                            .userAgent(userAgent).validateTLSCertificates(true)
                            .cookies(mapCookiesNauta).validateTLSCertificates(true)
                            .timeout(30000)
                            .method(Connection.Method.GET).followRedirects(true).execute();
                    statusCode = responseLogout.statusCode();
                } catch (UnknownHostException e1) {
                    // Each failure is only logged, so a network error still leads to the screen
                    // closing.
                    e1.printStackTrace();
                } catch (SocketTimeoutException e2) {
                    e2.printStackTrace();
                } catch (IOException e3) {
                    e3.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            isEnd = true;
            // The toast names the updateCaptcha string before closing. Any dialog still showing is
            // dismissed in onDestroy, because this method does not dismiss it.
            Toast.makeText(UserPortalActivity.this, R.string.updateCaptcha, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    // -¡- Clase que me permite recargar una cuenta Nauta con código de recarga
    private class RechargeNauta extends AsyncTask<Void, Void, Void> {

        /**
         * realPrice stays null unless the response page has a paragraph containing CUC, so the
         * balance label changes only then.
         */
        String recharge_code, realPrice;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The code is read here on the UI thread because doInBackground must not touch views.
            recharge_code = etRechargeNautaCode.getText().toString();
            statusCode = 0;
            error = null;//-¡- 1.Inicializo variable de error para su uso posterior

            //-¡- 2.Muestro al usuario el diálogo de progreso
            progressDialoge = new ProgressDialog(UserPortalActivity.this);
            progressDialoge.setMessage(getString(R.string.fragm_nauta_load_dialog));
            progressDialoge.setCanceledOnTouchOutside(false);
            progressDialoge.show();
            progressDialoge.setOnCancelListener(dialogInterface -> cancel(true));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Codes shorter than 12 characters are rejected without any request. statusCode stays
            // 0, so onPostExecute first selects the general error, and then this code error
            // overrides it.
            if (recharge_code.length() < 12) {
                error = getString(R.string.actv_portalnauta_code_error);
            } else {
                // Redirects are not followed, so the portal's 302 on success remains visible in
                // statusCode. A 200 means the form page came back, and that page is searched for a
                // msg_error block.
                try {
                    //-¡- 3.Obtengo la respuesta del acceso a los datos de la cuenta del usuario
                    Connection.Response responsePost = Jsoup.connect("https://www.portal.nauta.cu/useraaa/recharge_account")
                            .validateTLSCertificates(true).timeout(30000)
                            .userAgent(userAgent).cookies(mapCookiesNauta)
                            .data("csrf", csrf).data("recharge_code", recharge_code)
                            .data("btn_submit", "").method(Connection.Method.POST)
                            .followRedirects(false).execute();
                    Document docPost = responsePost.parse();

                    // - 4. Obtengo el saldo actual
                    try {
                        // The last paragraph whose own text contains CUC wins. ownText ignores
                        // text inside child elements, so a nested span is not matched.
                        Elements tagsP = docPost.select("p");

                        for (Element tagP : tagsP) {
                            if (tagP.ownText().contains("CUC")) {
                                realPrice = tagP.ownText();
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    statusCode = responsePost.statusCode();
                    //-¡- 5.Evaluo la respuesta o código de la misma para mostrar el mensaje correspondiente
                    if (statusCode == 200) { // 200 - Error //302 - ok
                        // The portal's message is extracted as in the login task. Without
                        // msg_error, error stays null, and onPostExecute shows the recharge-error
                        // string for a 200.
                        String error2 = getString(R.string.actv_portalnauta_generalerror);
                        docPost.outputSettings().prettyPrint(false);
                        if (docPost.toString().contains("msg_error")) {
                            try {
                                String[] split = docPost.toString().split("class=\"msg_error\">");
                                error2 = split[1].split("</li></ul>")[0];
                                if (error2.contains("sub-message"))
                                    error2 = error2.replace("<ul><li class=\"sub-message\">", " ");
                            } catch (Exception e) {
                                e.printStackTrace();
                                error = getString(R.string.actv_portalnauta_generalerror);
                            }
                            error = error2;
                        }
                    }
                } catch (UnknownHostException e1) {
                    error = getString(R.string.actv_portalnauta_loginerror) + e1.getMessage();
                } catch (SocketTimeoutException e1) {
                    error = getString(R.string.actv_portalnauta_loginerror) + e1.getMessage();
                } catch (IOException e2) {
                    e2.printStackTrace();
                    error = getString(R.string.actv_portalnauta_loginerror) + e2.getMessage();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            isEnd = true;

            //-¡- 6.Muestro al usuario si la operación de recarga fue satisfactoriamente
            if (statusCode == 302) {//302 - ok
                logPortal.setText(R.string.actv_portalnauta_rechargeok);
            } else if (statusCode == 200) { // 200 - Error
                logPortal.setText(R.string.actv_portalnauta_rechargeerror);
            } else {
                logPortal.setText(R.string.actv_portalnauta_generalerror);
            }

            if (error != null) {
                logPortal.setText(error);
            }

            // realPrice is shown as scraped, currency text included, after a fixed Spanish label.
            if (realPrice != null) {
                tvMoneyMe.setText("Saldo Actual: " + realPrice);
            }

            if (progressDialoge != null) {
                if (progressDialoge.isShowing()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) {
                        return;
                    }
                    if (isFinishing()) {
                        return;
                    }
                    progressDialoge.dismiss();
                }
            }
        }
    }

    // -¡- Clase que me permite transferir monto de saldo a un usuario de Nauta
    private class TransferNauta extends AsyncTask<Void, Void, Void> {

        /**
         * These fields hold the form values captured in onPreExecute. realPrice is filled only by
         * the follow-up balance read.
         */
        String destinatario, passwN, amount, realPrice;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // All three inputs are read before the background work starts. Empty strings are
            // caught in doInBackground with the hfcv message, and no request is sent.
            amount = etAmountTrasnfer.getText().toString();
            passwN = tietUserPasswBefTransfNautaData.getText().toString();
            destinatario = etDestinatarioNauta.getText().toString();
            statusCode = 0;
            error = null;//-¡- 1.Inicializo variable de error para su uso posterior

            //-¡- 2.Muestro al usuario el diálogo de progreso
            progressDialoge = new ProgressDialog(UserPortalActivity.this);
            progressDialoge.setMessage(getString(R.string.fragm_nauta_load_dialog));
            progressDialoge.setCanceledOnTouchOutside(false);
            progressDialoge.show();
            progressDialoge.setOnCancelListener(dialogInterface -> cancel(true));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (amount.equals("")
                    || passwN.equals("")
                    || destinatario.equals("")) {
                error = getString(R.string.hfcv);
            } else {
                // Every decimal point in the amount becomes a comma before posting; for example
                // "2.5" is sent as "2,5".
                try {
                    //-¡- 3.Obtengo la respuesta del acceso a los datos de la cuenta del usuario
                    amount = amount.replace(".", ",");

                    // Posts the amount, the user's password and the recipient with action
                    // checkdata. With redirects off, a 302 marks success, as in the recharge task.
                    Connection.Response responsePost = Jsoup.connect("https://www.portal.nauta.cu/useraaa/transfer_balance")
                            .validateTLSCertificates(true).timeout(30000)
                            .userAgent(userAgent).cookies(mapCookiesNauta)
                            .data("csrf", csrf).data("transfer", amount)
                            .data("password_user", passwN).data("id_cuenta", destinatario)
                            .data("action", "checkdata").method(Connection.Method.POST)
                            .followRedirects(false).execute();
                    Document docPost = responsePost.parse();

                    // statusCode is saved before the balance request, so that later request cannot
                    // change the reported transfer result.
                    statusCode = responsePost.statusCode();

                    // - 4. Obtengo el saldo actual, salvo en conexiones 2G sin Wi-Fi
                    try {
                        // The balance is re-read from the recharge page after the transfer. Any
                        // failure there is swallowed, so only the transfer outcome is reported.
                        if (!connectivity.getNetworkClass(getApplicationContext()).contains("2G") || connectivity.isConnectedWifi(getApplicationContext())) {
                            Connection.Response response = Jsoup.connect("https://www.portal.nauta.cu/useraaa/recharge_account")
                                    .userAgent(userAgent).validateTLSCertificates(true)
                                    .timeout(30000).cookies(mapCookiesNauta)
                                    .method(Connection.Method.GET).followRedirects(true).execute();

                            Elements tagsP = response.parse().select("p");

                            for (Element tagP : tagsP) {
                                if (tagP.ownText().contains("CUC")) {
                                    realPrice = tagP.ownText();
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    //-¡- 5.Evaluo la respuesta o código de la misma para mostrar el mensaje correspondiente
                    if (statusCode == 200) {
                        String error2 = getString(R.string.actv_portalnauta_generalerror);
                        docPost.outputSettings().prettyPrint(false);
                        if (docPost.toString().contains("msg_error")) {
                            try {
                                String[] split = docPost.toString().split("class=\"msg_error\">");
                                error2 = split[1].split("</li></ul>")[0];
                                if (error2.contains("sub-message"))
                                    error2 = error2.replace("<ul><li class=\"sub-message\">", " ");
                            } catch (Exception e) {
                                e.printStackTrace();
                                error = getString(R.string.actv_portalnauta_generalerror);
                            }
                            error = error2;
                        }
                    }
                } catch (UnknownHostException e1) {
                    error = getString(R.string.actv_portalnauta_loginerror) + e1.getMessage();
                } catch (SocketTimeoutException e1) {
                    error = getString(R.string.actv_portalnauta_loginerror) + e1.getMessage();
                } catch (IOException e2) {
                    e2.printStackTrace();
                    error = getString(R.string.actv_portalnauta_loginerror) + e2.getMessage();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            isEnd = true;

            // Same order as for recharge: the status text is set first, an error overrides it, and
            // the balance label changes only when one was found.
            if (statusCode == 302) { // 302 - ok
                logPortal.setText(R.string.actv_portalnauta_transferok);
            } else if (statusCode == 200) { // 200 - Error
                logPortal.setText(R.string.actv_portalnauta_transfererror);
            } else {
                logPortal.setText(R.string.actv_portalnauta_generalerror);
            }

            if (error != null) {
                logPortal.setText(error);
            }

            if (realPrice != null) {
                tvMoneyMe.setText("Saldo Actual: " + realPrice);
            }

            if (progressDialoge != null) {
                if (progressDialoge.isShowing()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) {
                        return;
                    }
                    if (isFinishing()) {
                        return;
                    }
                    progressDialoge.dismiss();
                }
            }
        }
    }

    // -¡- Clase que me permite modificar contraseña de usuario de nauta.cu
    private class NewPassUserNauta extends AsyncTask<Void, Void, Void> {

        /**
         * The three password values are captured from the account form on the UI thread before the
         * request.
         */
        String old_password, new_password, repeat_new_password;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The old-password field was prefilled with the login password. The new value and its
            // repeat are both posted, and the portal decides whether they match, because this task
            // only checks for empty input.
            old_password = etOldPassNauta.getText().toString();
            new_password = etNewPasswUserNauta.getText().toString();
            repeat_new_password = etNewPasswRepeatUserNauta.getText().toString();
            statusCode = 0;
            error = null;//-¡- 1.Inicializo variable de error para su uso posterior

            //-¡- 2.Muestro al usuario el diálogo de progreso
            progressDialoge = new ProgressDialog(UserPortalActivity.this);
            progressDialoge.setMessage(getString(R.string.fragm_nauta_load_dialog));
            progressDialoge.setCanceledOnTouchOutside(false);
            progressDialoge.show();
            progressDialoge.setOnCancelListener(dialogInterface -> cancel(true));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Only empty input is checked locally; any empty field sets the hfcv message and skips
            // the request.
            if (old_password.equals("")
                    || new_password.equals("")
                    || repeat_new_password.equals("")) {
                error = getString(R.string.hfcv);
            } else {
                try {
                    //-¡- 3.Obtengo la respuesta del acceso a los datos de la cuenta del usuario
                    Connection.Response responsePost = Jsoup.connect("https://www.portal.nauta.cu/useraaa/change_password")
                            .validateTLSCertificates(true).timeout(30000)
                            .userAgent(userAgent).cookies(mapCookiesNauta)
                            .data("csrf", csrf).data("old_password", old_password)
                            .data("new_password", new_password).data("repeat_new_password", repeat_new_password)
                            .data("btn_submit", "").method(Connection.Method.POST)
                            .followRedirects(false).execute();
                    // The code is stored before parsing, so it is already known if parsing then
                    // throws an IOException.
                    statusCode = responsePost.statusCode();

                    Document docPost = responsePost.parse();
                    //-¡- 4.Evaluo la respuesta o código de la misma para mostrar el mensaje correspondiente
                    if (statusCode == 200) {
                        String error2 = getString(R.string.actv_portalnauta_generalerror);
                        docPost.outputSettings().prettyPrint(false);
                        if (docPost.toString().contains("msg_error")) {
                            try {
                                String[] split = docPost.toString().split("class=\"msg_error\">");
                                error2 = split[1].split("</li></ul>")[0];
                                if (error2.contains("sub-message"))
                                    error2 = error2.replace("<ul><li class=\"sub-message\">", " ");
                            } catch (Exception e) {
                                e.printStackTrace();
                                error = getString(R.string.actv_portalnauta_generalerror);
                            }
                            error = error2;
                        }
                    }
                } catch (UnknownHostException e1) {
                    error = getString(R.string.actv_portalnauta_loginerror) + e1.getMessage();
                } catch (SocketTimeoutException e1) {
                    error = getString(R.string.actv_portalnauta_loginerror) + e1.getMessage();
                } catch (IOException e2) {
                    e2.printStackTrace();
                    error = getString(R.string.actv_portalnauta_loginerror) + e2.getMessage();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            isEnd = true;
            //-¡- 5.Muestro al usuario si la operación de cambio de contraseña fue satisfactoria
            if (statusCode == 302) { // 302 - ok
                logPortal.setText(R.string.actv_portalnauta_passuserok);
            } else if (statusCode == 200) { // 200 - Error
                logPortal.setText(R.string.actv_portalnauta_passusererror);
            } else {
                logPortal.setText(R.string.actv_portalnauta_generalerror);
            }

            if (error != null) {
                logPortal.setText(error);
            }

            if (progressDialoge != null) {
                if (progressDialoge.isShowing()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) {
                        return;
                    }
                    if (isFinishing()) {
                        return;
                    }
                    progressDialoge.dismiss();
                }
            }
        }
    }

    // -¡- Clase que me permite modificar contraseña de correo nauta
    private class NewPassEmailNauta extends AsyncTask<Void, Void, Void> {

        String old_password, new_password, repeat_new_password;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Same flow as the account password change, but it reads the mail form fields, whose
            // old value was also prefilled with the login password.
            old_password = etOldPassEmailNauta.getText().toString();
            new_password = etNewPasswEmailNauta.getText().toString();
            repeat_new_password = etNewPasswRepeatEmail.getText().toString();
            statusCode = 0;
            error = null;//-¡- 1.Inicializo variable de error para su uso posterior

            //-¡- 2.Muestro al usuario el diálogo de progreso
            progressDialoge = new ProgressDialog(UserPortalActivity.this);
            progressDialoge.setMessage(getString(R.string.fragm_nauta_load_dialog));
            progressDialoge.setCanceledOnTouchOutside(false);
            progressDialoge.show();
            progressDialoge.setOnCancelListener(dialogInterface -> cancel(true));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (old_password.equals("")
                    || new_password.equals("")
                    || repeat_new_password.equals("")) {
                error = getString(R.string.hfcv);
            } else {
                // The form fields and csrf match the account password change; only the target page
                // differs.
                try {
                    //-¡- 3.Obtengo la respuesta del acceso a los datos de la cuenta del usuario
                    Connection.Response responsePost = Jsoup.connect("https://www.portal.nauta.cu/email/change_password")
                            .validateTLSCertificates(true).timeout(30000)
                            .userAgent(userAgent).cookies(mapCookiesNauta)
                            .data("csrf", csrf).data("old_password", old_password)
                            .data("new_password", new_password).data("repeat_new_password", repeat_new_password)
                            .data("btn_submit", "").method(Connection.Method.POST)
                            .followRedirects(false).execute();
                    statusCode = responsePost.statusCode();

                    Document docPost = responsePost.parse();
                    //-¡- 4.Evaluo la respuesta o código de la misma para mostrar el mensaje correspondiente
                    if (statusCode == 200) {
                        String error2 = getString(R.string.actv_portalnauta_generalerror);
                        docPost.outputSettings().prettyPrint(false);
                        if (docPost.toString().contains("msg_error")) {
                            try {
                                String[] split = docPost.toString().split("class=\"msg_error\">");
                                error2 = split[1].split("</li></ul>")[0];
                                if (error2.contains("sub-message"))
                                    error2 = error2.replace("<ul><li class=\"sub-message\">", " ");
                            } catch (Exception e) {
                                e.printStackTrace();
                                error = getString(R.string.actv_portalnauta_generalerror);
                            }
                            error = error2;
                        }
                    }
                } catch (UnknownHostException e1) {
                    error = getString(R.string.actv_portalnauta_loginerror) + e1.getMessage();
                } catch (SocketTimeoutException e1) {
                    error = getString(R.string.actv_portalnauta_loginerror) + e1.getMessage();
                } catch (IOException e2) {
                    e2.printStackTrace();
                    error = getString(R.string.actv_portalnauta_loginerror) + e2.getMessage();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            isEnd = true;
            //-¡- 5.Muestro al usuario si la operación de cambio de contraseña fue satisfactoria
            if (statusCode == 302) { // 302 - ok
                logPortal.setText("2131689523 Si detecta que no se cambió su contraseña, usted " +
                        "la escribió incorrectamente al intentar cambiarla, " +
                        "o cambiela directamente en el portal de usuario");
            } else if (statusCode == 200) { // 200 - Error
                logPortal.setText(R.string.actv_portalnauta_passmailerror);
            } else {
                logPortal.setText(R.string.actv_portalnauta_generalerror);
            }

            if (error != null) {
                logPortal.setText(error);
            }

            if (progressDialoge != null) {
                if (progressDialoge.isShowing()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) {
                        return;
                    }
                    if (isFinishing()) {
                        return;
                    }
                    progressDialoge.dismiss();
                }
            }
        }
    }

    // -¡- Clase que me permite pagar la cuota mensual de Nauta Hogar
    private class PagarCuotaNautaHogar extends AsyncTask<Void, Void, Void> {

        /**
         * The amount is posted exactly as typed, unlike TransferNauta, which replaces decimal
         * points with commas.
         */
        String amount, password;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            amount = etAmountNH.getText().toString();
            password = etPaswNH.getText().toString();

            statusCode = 0;
            error = null;//-¡- 1.Inicializo variable de error para su uso posterior

            //-¡- 2.Muestro al usuario el diálogo de progreso
            progressDialoge = new ProgressDialog(UserPortalActivity.this);
            progressDialoge.setMessage(getString(R.string.fragm_nauta_load_dialog));
            progressDialoge.setCanceledOnTouchOutside(false);
            progressDialoge.show();
            progressDialoge.setOnCancelListener(dialogInterface -> cancel(true));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Both fields must be non-empty; otherwise the hfcv message is set and no request is
            // sent.
            if (amount.equals("") || password.equals("")) {
                error = getString(R.string.hfcv);
            } else {
                // Posts the amount and password with action checkdata. Redirects are off, so a 302
                // can be recognised as a paid fee.
                try {
                    //-¡- 3.Obtengo la respuesta del acceso a los datos de la cuenta del usuario
                    Connection.Response responsePost = Jsoup.connect("https://www.portal.nauta.cu/useraaa/transfer_nautahogarpaid")
                            .validateTLSCertificates(true).timeout(30000)
                            .userAgent(userAgent).cookies(mapCookiesNauta)
                            .data("csrf", csrf).data("transfer", amount)
                            .data("password_user", password)
                            .data("action", "checkdata").method(Connection.Method.POST)
                            .followRedirects(false).execute();
                    statusCode = responsePost.statusCode();

                    Document docPost = responsePost.parse();
                    //-¡- 4.Evaluo la respuesta o código de la misma para mostrar el mensaje correspondiente
                    if (statusCode == 200) {
                        String error2 = getString(R.string.actv_portalnauta_generalerror);
                        docPost.outputSettings().prettyPrint(false);
                        if (docPost.toString().contains("msg_error")) {
                            try {
                                String[] split = docPost.toString().split("class=\"msg_error\">");
                                error2 = split[1].split("</li></ul>")[0];
                                if (error2.contains("sub-message"))
                                    error2 = error2.replace("<ul><li class=\"sub-message\">", " ");
                            } catch (Exception e) {
                                e.printStackTrace();
                                error = getString(R.string.actv_portalnauta_generalerror);
                            }
                            error = error2;
                        }
                    }
                } catch (UnknownHostException e1) {
                    error = getString(R.string.actv_portalnauta_loginerror) + e1.getMessage();
                } catch (SocketTimeoutException e1) {
                    error = getString(R.string.actv_portalnauta_loginerror) + e1.getMessage();
                } catch (IOException e2) {
                    e2.printStackTrace();
                    error = getString(R.string.actv_portalnauta_loginerror) + e2.getMessage();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            isEnd = true;
            // Both a 200 and any other code show the general error string. Only a 302 gets its own
            // message.
            if (statusCode == 302) { // 302 - ok
                logPortal.setText(R.string.actv_portalnauta_nauta_hogar_ok);
            } else if (statusCode == 200) { // 200 - Error
                logPortal.setText(R.string.actv_portalnauta_generalerror);
            } else {
                logPortal.setText(R.string.actv_portalnauta_generalerror);
            }

            if (error != null) {
                logPortal.setText(error);
            }

            if (progressDialoge != null) {
                if (progressDialoge.isShowing()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) {
                        return;
                    }
                    if (isFinishing()) {
                        return;
                    }
                    progressDialoge.dismiss();
                }
            }
        }
    }

    // -¡- Clase que me permite obtener historial de conexiones de nauta
    private class GetHistoryConnection extends AsyncTask<Void, Void, Void> {
        /**
         * logDetailBuild collects the monthly summary and logConnBuild the per-session table. Both
         * are passed to HistoryConnectionActivity as Intent extras.
         */
        StringBuilder logDetailBuild = new StringBuilder();
        String logConn = "";
        StringBuilder logConnBuild = new StringBuilder();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            statusCode = 0;
            error = null;//-¡- 1.Inicializo variable de error para su uso posterior

            //-¡- 2.Muestro al usuario el diálogo de progreso
            progressDialoge = new ProgressDialog(UserPortalActivity.this);
            progressDialoge.setMessage(getString(R.string.fragm_nauta_load_dialog));
            progressDialoge.setCanceledOnTouchOutside(false);
            progressDialoge.show();
            progressDialoge.setOnCancelListener(dialogInterface -> cancel(true));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                //-¡- 3.Obtengo la respuesta del acceso a los datos de la cuenta del usuario
                String command = "service_detail_summary";
                String csrf2 = csrf;

                // The year and month come from the device clock, so only the current month is ever
                // requested; MONTH 2 gives mon "03" and MONTH 10 gives "11".
                Calendar c = Calendar.getInstance();
                String year = String.valueOf(c.get(Calendar.YEAR));
                int month = c.get(Calendar.MONTH);
                String mon;
                if (month < 9) //Enero empieza en 0.
                    mon = "0" + String.valueOf(month+1);
                else
                    mon = String.valueOf(month+1);

                // The summary POST carries csrf, year_month and list_type. The h5 headings of the
                // returned page hold the totals read below.
                Connection.Response responsePost = Jsoup.connect("https://www.portal.nauta.cu/useraaa/" + command)
                        .validateTLSCertificates(true).timeout(30000)
                        .userAgent(userAgent).cookies(mapCookiesNauta)
                        .data("csrf", csrf2).data("year_month", year + "-" + mon)
                        .data("list_type", "service_detail").method(Connection.Method.POST)
                        .followRedirects(false).execute();

                Document docPost = responsePost.parse();

                // -¡- Primero obtengo el resumen de las conexiones del mes
                try {
                    Elements headers = docPost.select("h5");

                    // Headings are mapped by position: 0 count, 1 total time, 2 amount, 3 upload,
                    // 4 download, 5 total traffic. Headings after the sixth are ignored, and fewer
                    // than six just shorten the summary.
                    int i = 0;
                    for (Element header : headers) {
                        if (i == 0) {
                            logDetailBuild.append("Conexiones: ").append(header.ownText());
                        }
                        if (i == 1) {
                            logDetailBuild.append("\nTiempo total: ").append(header.ownText());
                        }
                        if (i == 2) {
                            logDetailBuild.append("\nImporte Total: ").append(header.ownText());
                        }
                        if (i == 3) {
                            logDetailBuild.append("\nSubida: ").append(header.ownText());
                        }
                        if (i == 4) {
                            logDetailBuild.append("\nDescarga: ").append(header.ownText());
                        }
                        if (i == 5) {
                            logDetailBuild.append("\nTráfico total: ").append(header.ownText());
                        }
                        i++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // An exception while reading headings sets error, and that later blocks
                    // opening the history screen even if the list loads.
                    error = "Error";
                }

                //Conexiones del mes
                Connection.Response response2 = Jsoup.connect("https://www.portal.nauta.cu/useraaa/service_detail_list/" +
                        year + "-" + mon + "/")
                        .validateTLSCertificates(true).userAgent(userAgent).timeout(30000)
                        .cookies(mapCookiesNauta)
                        .method(Connection.Method.GET).followRedirects(false).execute();

                // The list page was fetched just above by GET from a path ending in the year-month
                // and a slash, with redirects off. Its first div.container holds the session
                // table.
                Document doc2 = response2.parse();

                Elements divs = doc2.select("div.container");

                // Without a container div the month counts as empty, and a fixed no-data message
                // is later shown as a toast.
                if (divs.size() > 0){
                    Elements tds = divs.get(0).select("td");

                    // The six column names form a header block, and cells are then written one per
                    // line. A cell containing "$" closes its row with a blank line, which fits the
                    // header because the amount is the last column listed.
                    logConnBuild.append("Inicio de sesión\nFin de sesión\nTiempo consumido\nSubida\nDescarga\nImporte\n\n");

                    for (Element td : tds) {
                        if (td.ownText().contains("$")) {
                            logConnBuild.append(td.ownText()).append("\n\n");
                        } else {
                            logConnBuild.append(td.ownText()).append("\n");
                        }
                    }
                } else {
                    error = "Sin datos para el mes actual";
                }
            } catch (UnknownHostException e1) {
                error = getString(R.string.actv_portalnauta_loginerror) + e1.getMessage();
            } catch (SocketTimeoutException e1) {
                error = getString(R.string.actv_portalnauta_loginerror) + e1.getMessage();
            } catch (IOException e2) {
                e2.printStackTrace();
                error = getString(R.string.actv_portalnauta_loginerror) + e2.getMessage();
            } catch (Exception e) {
                e.printStackTrace();
                error = "Error";
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            isEnd = true;
            // Only a run with no error opens the history screen. Any error, including the no-data
            // case, shows a toast and keeps this screen.
            if (error == null) {
                Bundle data = new Bundle();
                data.putString("logDetail", logDetailBuild.toString());
                data.putString("logConn", logConnBuild.toString());
                startActivity(new Intent(UserPortalActivity.this, HistoryConnectionActivity.class).putExtras(data));
            } else {
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
            }

            if (progressDialoge != null) {
                if (progressDialoge.isShowing()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) {
                        return;
                    }
                    if (isFinishing()) {
                        return;
                    }
                    progressDialoge.dismiss();
                }
            }
        }
    }

    // -¡- Clase que me permite obtener historial de recargas
    private class GetHistoryRecharge extends AsyncTask<Void, Void, Void> {
        /**
         * Same two builders as the connection history; here the summary has only the count and the
         * total amount.
         */
        StringBuilder logDetailBuild = new StringBuilder();
        String logConn = "";
        StringBuilder logConnBuild = new StringBuilder();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            statusCode = 0;
            error = null;//-¡- 1.Inicializo variable de error para su uso posterior

            //-¡- 2.Muestro al usuario el diálogo de progreso
            progressDialoge = new ProgressDialog(UserPortalActivity.this);
            progressDialoge.setMessage(getString(R.string.fragm_nauta_load_dialog));
            progressDialoge.setCanceledOnTouchOutside(false);
            progressDialoge.show();
            progressDialoge.setOnCancelListener(dialogInterface -> cancel(true));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                //-¡- 3.Obtengo la respuesta del acceso a los datos de la cuenta del usuario
                String command = "recharge_detail_summary";
                String csrf2 = csrf;

                Calendar c = Calendar.getInstance();
                String year = String.valueOf(c.get(Calendar.YEAR));
                int month = c.get(Calendar.MONTH);
                String mon;
                if (month < 9) //Enero empieza en 0.
                    mon = "0" + String.valueOf(month+1);
                else
                    mon = String.valueOf(month+1);

                // The summary POST uses the recharge list type with the same year_month and csrf
                // as the connection history.
                Connection.Response responsePost = Jsoup.connect("https://www.portal.nauta.cu/useraaa/"+ command)
                        .validateTLSCertificates(true).timeout(30000)
                        .userAgent(userAgent).cookies(mapCookiesNauta)
                        .data("csrf", csrf2).data("year_month", year+"-"+ mon)
                        .data("list_type", "recharge_detail").method(Connection.Method.POST)
                        .followRedirects(false).execute();

                Document docPost = responsePost.parse();

                // -¡- Primero obtengo el resumen de las recargas del mes
                String numPaginas = "0";
                // numPaginas starts as "0" and is replaced by the first heading's text, the
                // month's recharge count, which feeds both the list path and the page count below.
                try {
                    Elements headers = docPost.select("h5");

                    int i = 0;
                    for(Element header:headers){
                        if(i == 0){
                            logDetailBuild.append("Recargas: ").append(header.ownText());
                            numPaginas = header.ownText();
                        }
                        if(i == 1){
                            logDetailBuild.append("\nImporte Total: ").append(header.ownText());
                        }
                        i++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    error = "Error";
                }

                //Recargas por número de página del mes (15 por página)
                String pages;
                // The page count is the count divided by 15, rounded up. "32" gives 2 full pages
                // and a remainder of 2, so pages is "3"; "30" gives exactly "2", and "0" gives
                // "0". Integer.valueOf throws on a non-numeric heading, and the final catch
                // reports that as "Error".
                int numFullP = Integer.valueOf(numPaginas)/15;
                int rest = Integer.valueOf(numPaginas)%15;
                if (rest > 0){
                    pages = String.valueOf(numFullP+1);
                } else
                    pages = String.valueOf(numFullP);

                // The list path carries the year-month, the raw count and the computed page
                // number, in that order.
                Connection.Response response2 = Jsoup.connect("https://www.portal.nauta.cu/useraaa/recharge_detail_list/" +
                        year+"-"+ mon+"/"+numPaginas + "/"
                        + pages)
                        .validateTLSCertificates(true).userAgent(userAgent).timeout(30000)
                        .cookies(mapCookiesNauta)
                        .method(Connection.Method.GET).followRedirects(false).execute();

                Document doc2 = response2.parse();

                Elements divs = doc2.select("div.container");

                if (divs.size() > 0){
                    Elements tds = divs.get(0).select("td");

                    // The header block lists four column names. A cell containing "Cupón" closes
                    // its row with a blank line, and other cells end with a single newline.
                    logConnBuild.append("Fecha\nImporte\nCanal\nTipo\n\n");

                    for(Element td:tds){
                        if(td.ownText().contains("Cupón")){
                            logConnBuild.append(td.ownText()).append("\n\n");
                        }else{
                            logConnBuild.append(td.ownText()).append("\n");
                        }
                    }
                } else {
                    error = "Sin datos para el mes actual";
                }
            } catch (UnknownHostException e1) {
                error = getString(R.string.actv_portalnauta_loginerror) + e1.getMessage();
            } catch (SocketTimeoutException e1) {
                error = getString(R.string.actv_portalnauta_loginerror) + e1.getMessage();
            } catch (IOException e2) {
                e2.printStackTrace();
                error = getString(R.string.actv_portalnauta_loginerror) + e2.getMessage();
            } catch (Exception e) {
                e.printStackTrace();
                error = "Error";
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            isEnd = true;
            // Opens HistoryRechargeActivity with the same two extra keys as the connection
            // history.
            if (error == null) {
                Bundle data = new Bundle();
                data.putString("logDetail", logDetailBuild.toString());
                data.putString("logConn", logConnBuild.toString());
                startActivity(new Intent(UserPortalActivity.this, HistoryRechargeActivity.class).putExtras(data));
            } else {
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
            }

            if (progressDialoge != null) {
                if (progressDialoge.isShowing()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) {
                        return;
                    }
                    if (isFinishing()) {
                        return;
                    }
                    progressDialoge.dismiss();
                }
            }
        }
    }

    // -¡- Clase que me permite obtener historial de transferencias
    private class GetHistoryTransfer extends AsyncTask<Void, Void, Void> {
        /**
         * Builders for the transfer summary and table, later handed to HistoryTransferActivity.
         */
        StringBuilder logDetailBuild = new StringBuilder();
        String logConn = "";
        StringBuilder logConnBuild = new StringBuilder();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            statusCode = 0;
            error = null;//-¡- 1.Inicializo variable de error para su uso posterior

            //-¡- 2.Muestro al usuario el diálogo de progreso
            progressDialoge = new ProgressDialog(UserPortalActivity.this);
            progressDialoge.setMessage(getString(R.string.fragm_nauta_load_dialog));
            progressDialoge.setCanceledOnTouchOutside(false);
            progressDialoge.show();
            progressDialoge.setOnCancelListener(dialogInterface -> cancel(true));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                //-¡- 3.Obtengo la respuesta del acceso a los datos de la cuenta del usuario
                String command = "transfer_detail_summary";
                String csrf2 = csrf;

                Calendar c = Calendar.getInstance();
                String year = String.valueOf(c.get(Calendar.YEAR));
                int month = c.get(Calendar.MONTH);
                String mon;
                if (month < 9) //Enero empieza en 0.
                    mon = "0" + String.valueOf(month+1);
                else
                    mon = String.valueOf(month+1);

                // Summary POST for the transfer list type, for the same current year-month.
                Connection.Response responsePost = Jsoup.connect("https://www.portal.nauta.cu/useraaa/"+ command)
                        .validateTLSCertificates(true).timeout(30000)
                        .userAgent(userAgent).cookies(mapCookiesNauta)
                        .data("csrf", csrf2).data("year_month", year+"-"+ mon)
                        .data("list_type", "transfer_detail").method(Connection.Method.POST)
                        .followRedirects(false).execute();

                Document docPost = responsePost.parse();

                // -¡- Primero obtengo el resumen de las transferencias del mes
                String numPaginas = "0";
                // The first heading is the transfer count, also used for paging, and the second is
                // the total amount; later headings are ignored.
                try {
                    Elements headers = docPost.select("h5");
                    int i = 0;
                    for(Element header:headers){
                        if(i == 0){
                            logDetailBuild.append("Transferencias: ").append(header.ownText());
                            numPaginas = header.ownText();
                        }
                        if(i == 1){
                            logDetailBuild.append("\nImporte Total: ").append(header.ownText());
                        }
                        i++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    error = "Error";
                }

                //Transferencias por número de página del mes (15 por página)
                String pages;
                // Same rounding-up division by 15 as for recharges, with the same "Error" result
                // for a non-numeric count.
                int numFullP = Integer.valueOf(numPaginas)/15;
                int rest = Integer.valueOf(numPaginas)%15;
                if (rest > 0){
                    pages = String.valueOf(numFullP+1);
                } else
                    pages = String.valueOf(numFullP);

                Connection.Response response2 = Jsoup.connect("https://www.portal.nauta.cu/useraaa/transfer_detail_list/" +
                        year+"-"+ mon+"/"+numPaginas + "/"
                        + pages)
                        .validateTLSCertificates(true).userAgent(userAgent).timeout(30000)
                        .cookies(mapCookiesNauta)
                        .method(Connection.Method.GET).followRedirects(false).execute();

                Document doc2 = response2.parse();

                Elements divs = doc2.select("div.container");

                if(divs.size() > 0){
                    Elements tds = divs.get(0).select("td");

                    // Three column names head the table. A cell containing "@", the destination
                    // account, closes each row with a blank line.
                    logConnBuild.append("Fecha\nImporte\nCuenta Destino\n\n");

                    for (Element td : tds) {
                        if (td.ownText().contains("@")) {
                            logConnBuild.append(td.ownText()).append("\n\n");
                        } else {
                            logConnBuild.append(td.ownText()).append("\n");
                        }
                    }
                } else {
                    error = "Sin datos para el mes actual";
                }
            } catch (UnknownHostException e1) {
                error = getString(R.string.actv_portalnauta_loginerror) + e1.getMessage();
            } catch (SocketTimeoutException e1) {
                error = getString(R.string.actv_portalnauta_loginerror) + e1.getMessage();
            } catch (IOException e2) {
                e2.printStackTrace();
                error = getString(R.string.actv_portalnauta_loginerror) + e2.getMessage();
            } catch (Exception e) {
                e.printStackTrace();
                error = "Error";
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            isEnd = true;
            // A clean run opens HistoryTransferActivity; otherwise the error is shown as a toast.
            if (error == null) {
                Bundle data = new Bundle();
                data.putString("logDetail", logDetailBuild.toString());
                data.putString("logConn", logConnBuild.toString());
                startActivity(new Intent(UserPortalActivity.this, HistoryTransferActivity.class).putExtras(data));
            } else {
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
            }

            if (progressDialoge != null) {
                if (progressDialoge.isShowing()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) {
                        return;
                    }
                    if (isFinishing()) {
                        return;
                    }
                    progressDialoge.dismiss();
                }
            }
        }
    }

    /**
     * Offers completions for the transfer recipient. The suggestions are the typed text with each
     * of two mail domains appended.
     */
    private class MyTextWatcher implements TextWatcher {
        /**
         * Starts with the bare domains, which are the suggestions offered before anything is
         * typed.
         */
        String[] domains = new String[]{"@nauta.com.cu", "@nauta.co.cu"};

        /**
         * The watched view is kept only so that each callback can check its id.
         */
        private final View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // A new adapter is installed before every change, using the list built after the
            // previous change, so suggestions reflect the text as it was one keystroke earlier.
            // For example, after typing "ab", the next keystroke installs "ab" plus each domain.
            if (view.getId() == R.id.etDestinatarioNauta) {
                ArrayAdapter<String> adapter = new ArrayAdapter<>(UserPortalActivity.this, android.R.layout.simple_dropdown_item_1line, domains);
                etDestinatarioNauta.setAdapter(adapter);
            }
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (view.getId() == R.id.etDestinatarioNauta) {
                // Concatenating the Editable uses its current text through toString. Replacing the
                // array, rather than the adapter, means the change only shows at the next
                // beforeTextChanged.
                String[] dom = new String[]{editable + "@nauta.com.cu", editable + "@nauta.co.cu"};
                domains = dom;
            }
        }
    }
}
