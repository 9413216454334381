/*
 * Fragment screen that logs a user in to and out of a Wi-Fi captive portal, and also fetches a
 * captcha, cookies and a csrf token that it passes to UserPortalActivity. Saved accounts come from
 * BDCuentasPropias and are held in two parallel lists shown by SessionsAdapter; onStop writes
 * those lists back, updating, inserting and deleting rows. LoginWifiNauta, LogoutWifiNauta and
 * GetCaptcha run on the thread pool and share the fragment fields error, statusCode, document and
 * progressDialoge, reporting their result through error in onPostExecute. The normal login path
 * stores a logout URL under URLWifiELogout_DATA; finding it on the next onCreateView switches the
 * UI online and may log in again, and only a confirmed logout resets it to "0".
 */
package cu.lestebang.utiletecsalite.lite.nautaInternet.nauta;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.widget.EditText;

import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.cuentasPropias.database.BDCuentasPropias;
import cu.lestebang.utiletecsalite.lite.cuentasPropias.database.CPNauta;
import cu.lestebang.utiletecsalite.lite.nautaInternet.nauta.bubleTimer.ChatHeadService;
import cu.lestebang.utiletecsalite.lite.util.EncryptUtils;
import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;
import cu.lestebang.utiletecsalite.lite.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class nautaFragment extends Fragment {

    private static final int OVERLAY_PERMISSION_REQ_CODE = 12345;//Constante para detectar la acción de sobreescribir pantalla
    private AutoCompleteTextView actvUser;
    private TextInputEditText etPassword;
    private TextView resultLog;
    private CheckBox cbRememberMe, cbSpeedStart;
    private Button btnLogin;
    private Button btnLogout;
    /**
     * These strings are written by the background tasks and read back in their onPostExecute. For
     * login and captcha an empty error means success, so every entry point clears error before a
     * task starts; otherwise a value left by an earlier run would be shown as the new result.
     */
    private String conectado = "", tiempoDisponible = "", usuario = "", error = "";
    private Document document;
    private ProgressDialog progressDialoge;
    private SharedPreferences urlSalirWifi;
    /**
     * GetCaptcha fills these from the user-portal login page, and the login button hands them to
     * UserPortalActivity. While mapCookiesNauta is still null, that login option starts nothing.
     */
    private Map<String, String> mapCookiesNauta;
    private String csrf;
    /**
     * Set to true once overlay permission is seen granted, by sobreescribirPantalla,
     * onActivityResult or a successful login result, and never set back to false. On Android M and
     * later the Wi-Fi login waits for it.
     */
    private boolean siSobrescribe = false;
    private Intent serviceIntent;
    /**
     * Logout URL as read from preferences when the view is built; "0" is the sentinel for no
     * recorded session. LoginWifiNauta uses it only to choose its first URL and does not refresh
     * it after storing a new one.
     */
    String urlSalirW = "0";
    /**
     * HTTP status of the most recent response, written by whichever task ran last; -1 until the
     * first request.
     */
    private int statusCode = -1;

    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private List<String> userList;
    /**
     * Parallel to userList. It holds passwords already decoded with EncryptUtils, and onStop
     * encodes them again before writing rows.
     */
    private List<String> passwordList;
    private Context mContext;

    /**
     * Rows from BDCuentasPropias. They are read in onCreateView to fill the lists and restore a
     * session, and read again in onStop before syncing.
     */
    private ArrayList<CPNauta> cpn;
    /**
     * Intent that started ChatHeadService after a login in this fragment instance. LogoutWifiNauta
     * can stop the service only through it, so it stays null when the running service was started
     * elsewhere.
     */
    private Intent it;
    Button btnTermSNxSM;
    LinearLayout llDonateWithNauta;

    ImageView ivCaptchaNauta;
    TextInputEditText tietCaptcha;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opened in onCreate, which runs before onCreateView, so the stored logout URL can be read
        // while the view is built. The tasks reuse the same handle to write and reset
        // URLWifiELogout_DATA.
        urlSalirWifi = getActivity().getSharedPreferences("URLWifiELogout", Context.MODE_PRIVATE);
    }

    /**
     * Looks for ChatHeadService among the running services by its fully qualified class name, so
     * this literal must change if the class moves. A NullPointerException, for instance from
     * getActivity() returning null while detached, is logged and reported as not running.
     */
    private boolean isServiceTimeRuning() {
        try {
            ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if ("cu.lestebang.utiletecsalite.lite.nautaInternet.nauta.bubleTimer.ChatHeadService".equals(service.service.getClassName())) {
                    return true;
                }
            }

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same running-service scan, for a class name from another package. A NullPointerException is
     * logged and yields false.
     */
    private boolean isServiceSpeedRuning() {

        try {
            ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if ("takke.datastats.LayerService".equals(service.service.getClassName())) {
                    return true;
                }

            }

        } catch (NullPointerException e) {
            Log.v("NullNauta", "null");
        }
        return false;
    }

    /**
     * Builds the screen, wires each button to its task and fills the saved-account list from the
     * database. If a logout URL was stored, it shows the online state and may log in again with
     * the matching saved account. Overlay and phone-state permissions are requested here whenever
     * they are not yet granted.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_nauta, container, false);

        etPassword = (TextInputEditText) rootView.findViewById(R.id.password);
        resultLog = (TextView) rootView.findViewById(R.id.result);

        Button btnTransferSN = (Button) rootView.findViewById(R.id.btnTransferSN);
        Button btnSMSSN = (Button) rootView.findViewById(R.id.btnSMSSN);
        // This button only opens a dialog, and pagarNauta checks call permission before building
        // it.
        btnTransferSN.setOnClickListener(v -> {
                    pagarNauta();
                }
        );
        // Opens the messaging app addressed to a fixed number with a prefilled body. Nothing is
        // sent until the user confirms there.
        btnSMSSN.setOnClickListener(v -> {
                    Uri smsUri = Uri.parse("smsto:50000000");
                    Intent intent = new Intent(Intent.ACTION_SENDTO, smsUri);
                    intent.putExtra("sms_body", "@nauta.com.cu");
                    startActivity(intent);
                }
        );
        Util u = new Util(getContext());
        cbRememberMe = (CheckBox) rootView.findViewById(R.id.cbRememberMe);
        // Checking the box without phone-state permission requests it and unchecks the box again.
        // setChecked(false) re-enters this listener with isChecked false, which does nothing, so
        // the toast below is still shown once.
        cbRememberMe.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                if (!u.PermissionUERPhoneState()) {
                    SolicitarPermisoUERPhoneState();
                    cbRememberMe.setChecked(false);
                }
                Toast.makeText(getContext(), R.string.passwInCP, Toast.LENGTH_SHORT).show();

            }
        });
        cbSpeedStart = (CheckBox) rootView.findViewById(R.id.cbSpeedStart);

        actvUser = (AutoCompleteTextView) rootView.findViewById(R.id.actvUser);

        if (PreferenceManager.readDarkDay(getContext())) {
            actvUser.setBackgroundResource(R.drawable.edittextstyledark);
            etPassword.setBackgroundResource(R.drawable.edittextstyledark);
        }

        // Suggestions appear after one typed character; MyTextWatcher supplies the list itself.
        actvUser.setThreshold(1);

        actvUser.addTextChangedListener(new MyTextWatcher(actvUser));

        // for spinner
        Spinner spOpNauta = rootView.findViewById(R.id.spOpNauta);

        // Spinner position 0 runs the captive-portal login. Position 1 shows the captcha views,
        // and the login button then sends the user to UserPortalActivity instead, so the order of
        // R.array.nauta_array must keep that mapping.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(),
                R.array.nauta_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spOpNauta.setAdapter(adapter);

        final TextInputLayout tilCaptcha = rootView.findViewById(R.id.tilCaptcha);

        ivCaptchaNauta = rootView.findViewById(R.id.ivCaptchaNauta);
        tietCaptcha = rootView.findViewById(R.id.tietCaptcha);
        final LinearLayout llCaptcha = rootView.findViewById(R.id.llCaptcha);

        // Capture Spinner selection event
        spOpNauta.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Selecting position 1 makes the login button visible in case a stored session had
                // hidden it. It requests storage permission only when neither storage check
                // passes, then fetches a fresh captcha. Any other position only hides the captcha
                // views.
                if (position == 1) {
                    btnLogin.setVisibility(View.VISIBLE);
                    tilCaptcha.setVisibility(View.VISIBLE);
                    llCaptcha.setVisibility(View.VISIBLE);

                    if (!u.PermissionUEStorageExt(getContext()) && !u.PermissionUEStorageInt(getContext())) {
                        SolicitarPermisoRWStorage();
                    }
                    if (Util.isConected(getContext()))
                        new GetCaptcha().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    else
                        Toast.makeText(getContext(), R.string.noConn, Toast.LENGTH_LONG).show();
                } else {
                    tilCaptcha.setVisibility(View.GONE);
                    llCaptcha.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        Button btnUpdateCaptcha = rootView.findViewById(R.id.btnUpdateCaptcha);
        // Clears the typed captcha so it is not sent with the new image, then repeats the
        // spinner's permission and connectivity checks before fetching.
        btnUpdateCaptcha.setOnClickListener(v -> {
            tietCaptcha.setText("");
            if (!u.PermissionUEStorageExt(getContext()) && !u.PermissionUEStorageInt(getContext())) {
                SolicitarPermisoRWStorage();
            }
            if (Util.isConected(getContext()))
                new GetCaptcha().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                Toast.makeText(getContext(), R.string.noConn, Toast.LENGTH_LONG).show();
        });

        // Runs on each view creation on Android M and later. sobreescribirPantalla sets
        // siSobrescribe directly when the permission is already granted and opens the settings
        // screen when it is not.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            sobreescribirPantalla();
        }
        // Phone-state permission gates both loading saved accounts below and writing them in
        // onStop, so it is requested up front.
        if (!u.PermissionUERPhoneState()) {
            SolicitarPermisoUERPhoneState();
        }
        btnLogin = (Button) rootView.findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(v -> {

                    if (Util.isConected(getContext())) {
                        String username = actvUser.getText().toString();
                        String password = etPassword.getText().toString();
                        String captcha = tietCaptcha.getText().toString();

                        if (!username.equals("") && !password.equals("")) {
                            if (username.contains("@nauta.com.cu") || username.contains("@nauta.co.cu") || username.matches("[0-9]+")) {
                                // For position 0 on M and later, the overlay permission is read
                                // again first, because it may have been granted in settings
                                // through a path that does not call onActivityResult.
                                if (spOpNauta.getSelectedItemPosition() == 0) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(getContext())) {
                                        siSobrescribe = true;
                                    }
                                    if (!siSobrescribe && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        sobreescribirPantalla();

                                    }
                                    // On M and above, login starts only after siSobrescribe has
                                    // become true. Until then the call above sends the user to the
                                    // overlay settings.
                                    if (siSobrescribe || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                        error = "";
                                        // A running ChatHeadService means a session timer is
                                        // already active, so a second login is refused with a
                                        // toast.
                                        if (!isServiceTimeRuning())
                                            new LoginWifiNauta(username, password).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        else
                                            Toast.makeText(getContext(), R.string.frm_nau_timer_go, Toast.LENGTH_LONG).show();
                                    }
                                } else {

                                    // Any other spinner position hands the credentials, the
                                    // captcha and the csrf from the last GetCaptcha run to
                                    // UserPortalActivity.
                                    Bundle args = new Bundle();
                                    args.putString("username", username);
                                    args.putString("password", password);
                                    args.putString("captcha", captcha);
                                    args.putString("csrf", csrf);
                                    if (mapCookiesNauta != null) {
                                        // Copied into a HashMap because Intent.putExtra needs a
                                        // Serializable value here, and the Map interface does not
                                        // guarantee one.
                                        HashMap<String, String> mapCookies = new HashMap<>(mapCookiesNauta);
                                        Intent intent = new Intent(getContext(), UserPortalActivity.class).putExtras(args);
                                        intent.putExtra("mapCookiesNauta", mapCookies);
                                        startActivity(intent);

                                    }
                                }

                                // Runs after either login path has started, whatever its outcome.
                                // A user already in the list is skipped, so a new password for a
                                // known user is not stored here; new entries go to the end of both
                                // lists to keep indices aligned.
                                if (cbRememberMe.isChecked() & !userList.contains(username)) {
                                    userList.add(userList.size(), username);
                                    passwordList.add(passwordList.size(), password);
                                    mAdapter.notifyItemInserted(userList.size() - 1);
                                    mRecyclerView.scrollToPosition(userList.size());
                                }
                            } else {
                                resultLog.setText(R.string.fragm_nauta_user_valid);
                            }
                        } else {
                            resultLog.setText(R.string.fragm_nauta_user_pass_valid);
                        }
                    } else {
                        Toast.makeText(getContext(), R.string.web_mms_fragmentConnection, Toast.LENGTH_LONG).show();
                    }

                }

        );
        // Kept for LoginWifiNauta, which builds the ChatHeadService intent from it and skips the
        // service when it is null.
        mContext = getContext();
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.rvStartSessionNauta);
        userList = new ArrayList<String>();
        passwordList = new ArrayList<String>();

        GridLayoutManager layoutManager = new GridLayoutManager(mContext, 1);
        mRecyclerView.setLayoutManager(layoutManager);

        // The adapter receives the same list objects that are changed below and in the login
        // handler, so each insertion is followed by notifyItemInserted.
        mAdapter = new SessionsAdapter(mContext, userList, passwordList, actvUser, etPassword);
        mRecyclerView.setAdapter(mAdapter);

        BDCuentasPropias bdCuentasPropias = new BDCuentasPropias(getContext());
        cpn = bdCuentasPropias.obtenerRegistroNauta();

        // Saved accounts are shown only with phone-state permission; otherwise the single-account
        // preference is cleared to an empty string. When exactly one row exists, its user and
        // decoded password are also saved, joined by a newline, so user1 and secret are stored as
        // user1, a newline, then secret.
        if (cpn.size() > 0 && u.PermissionUERPhoneState()) {
            userList.clear();
            passwordList.clear();
            if (cpn.size() == 1)
                try {
                    // A failure while decoding is logged and leaves the stored preference as it
                    // was.
                    PreferenceManager.saveWifiNautaUserPass(getContext(), cpn.get(0).getUsuariosesion() + "\n" + EncryptUtils.decode(getActivity(), cpn.get(0).getContrasenasesion()));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            // userList and passwordList are parallel lists: index i of one belongs to index i
            // of the other. Both are handed to SessionsAdapter.
            for (CPNauta cpNauta : cpn) {
                userList.add(userList.size(), cpNauta.getUsuariosesion());
                mAdapter.notifyItemInserted(userList.size() - 1);
                mRecyclerView.scrollToPosition(userList.size());
                passwordList.add(passwordList.size(), EncryptUtils.decode(getActivity(), cpNauta.getContrasenasesion()));
            }
        } else {
            PreferenceManager.saveWifiNautaUserPass(getContext(), "");
        }

        // The first saved account prefills the fields. With no saved accounts the fields keep
        // whatever the layout gave them.
        if (userList.size() > 0) {
            actvUser.setText(userList.get(0));
            etPassword.setText(passwordList.get(0));
        }

        btnLogout = (Button) rootView.findViewById(R.id.btnLogout);
        // Logout starts only when the device is connected. Offline, error is set but no task runs
        // to show it.
        btnLogout.setOnClickListener(v -> {
            if (Util.isConected(getContext())) {
                error = "";
                new LogoutWifiNauta().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else
                error = getString(R.string.web_mms_fragmentConnection);
        });


        // A stored URL other than "0" means the last login was never confirmed as logged out. If
        // the device is connected, the online buttons are shown. If no timer service is running,
        // LoginWifiNauta starts for the first saved account whose user name occurs inside that
        // URL; a URL containing "user1" picks the saved account "user1". Without a match no login
        // runs.
        urlSalirW = urlSalirWifi.getString("URLWifiELogout_DATA", "0");
        if (!urlSalirW.equals("0")) {
            if (Util.isConected(getContext())) {
                toOnline();

                if (!isServiceTimeRuning()) {
                    for (CPNauta cpNauta : cpn) {
                        if (urlSalirW.contains(cpNauta.getUsuariosesion())) {
                            String username = cpNauta.getUsuariosesion();
                            String password = EncryptUtils.decode(getActivity(), cpNauta.getContrasenasesion());
                            new LoginWifiNauta(username, password).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            break;
                        }
                    }
                    Log.v("wifi", "mas wiifi");
                }
            }
        }
        ImageButton btnTimeAsk = rootView.findViewById(R.id.ibtnTimeAsk);
        // Opens TimerRemaingFragment through the activity's platform fragment manager, not the
        // support manager that pagarNauta uses.
        btnTimeAsk.setOnClickListener(v -> {
            gotToSetTimmer();
        });

        llDonateWithNauta = rootView.findViewById(R.id.llDonateWithNauta);
        btnTermSNxSM = rootView.findViewById(R.id.btnTermSNxSM);
        // When the readNautaSaldo preference is set, the payment layout is shown and its button
        // gets the terms text.
        if (PreferenceManager.readNautaSaldo(getContext())) {
            btnTermSNxSM.setText(R.string.termsBtn);
            llDonateWithNauta.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    /**
     * All three permission requests in this class share request code 1, so their results cannot be
     * told apart by code.
     */
    private void SolicitarPermisoRWStorage() {
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);

    }

    private void gotToSetTimmer() {
        TimerRemaingFragment setTimmerFragment = TimerRemaingFragment.newInstance();
        setTimmerFragment.show(getActivity().getFragmentManager(), "dialog");
    }

    /* Solicitar Permisos en Android 6 o superior */
    private void SolicitarPermisoUERPhoneState() {
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
    }

    /**
     * On M and later, when overlay drawing is not granted, opens the overlay-permission settings
     * for this package with startActivityForResult so onActivityResult can record the grant;
     * otherwise it sets siSobrescribe at once. If no activity handles that intent, a toast is
     * shown and the same screen is tried with startActivity, which returns no result, so only the
     * check in the login handler notices the grant.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void sobreescribirPantalla() {//Método que abre 'manage_overlay_permission'. Concede el permiso de sobreescribir pantalla.
        try {
            //Verificar si el permiso de sobreescribir la pantalla está concedido.

            if (!Settings.canDrawOverlays(getContext())) {
                Uri uri = Uri.parse("package:" + getContext().getPackageName());
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri);
                startActivityForResult(intent, OVERLAY_PERMISSION_REQ_CODE);

            } else {
                siSobrescribe = true;
            }
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
            Toast.makeText(getContext(), R.string.fragm_nauta_permission_draw_over, Toast.LENGTH_LONG).show();
            try {
                if (!Settings.canDrawOverlays(getContext())) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                    intent.setData(Uri.parse("package:" + getContext().getPackageName()));
                    startActivity(intent);

                } else {
                    siSobrescribe = true;
                }

            } catch (Exception ex1) {
                ex1.printStackTrace();

            }

        }
    }

    /* Verifica si el permiso de sobreescritura de pantalla está concedido. */
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // resultCode is ignored; the permission is read back with canDrawOverlays, which also
        // covers a user who grants it and then presses back.
        if (requestCode == OVERLAY_PERMISSION_REQ_CODE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//Verificar que el dispositivo tiene Android 6 o superior, Marshmello.
                if (!Settings.canDrawOverlays(getContext())) {
                    //Si el permiso no fué concedido, se envía un mensaje.
                    Toast.makeText(getContext(), "Permiso no concedido", Toast.LENGTH_LONG).show();
                } else {
                    //Si el permiso fué concedido. siSobrescribe se pone en TRUE.
                    siSobrescribe = true;
                }
            }
        }
    }

    /**
     * Schedules two one-shot wall-clock alarms from an "H:M:S" remaining time:
     * AlarmReceiverRemainTime at now plus that duration, and AlarmReceiverRemainTimeAlertEnd 20
     * seconds earlier. For "1:30:05" the duration is 3,600,000 + 1,800,000 + 5,000 = 5,405,000 ms.
     * Request codes 782018 and 782019 must stay equal to the ones LogoutWifiNauta cancels. Input
     * without three numeric parts throws, and the caller catches it.
     */
    public void setOneTimeAlarm(String mTiempoRestante) {

        Intent intent_start_remain = new Intent(getContext(), AlarmReceiverRemainTime.class);
        PendingIntent pendingIntent_start_remain = PendingIntent.getBroadcast(getContext(), 782018, intent_start_remain, 0);
        Intent intent_start_remain_alert_end = new Intent(getContext(), AlarmReceiverRemainTimeAlertEnd.class);
        PendingIntent pendingIntent_start_remain_alert_end = PendingIntent.getBroadcast(getContext(), 782019, intent_start_remain_alert_end, 0);

        // Each part is parsed on its own, so values above 59 are accepted and simply added;
        // "0:90:0" gives 5,400,000 ms.
        long hours_milis = Long.valueOf(mTiempoRestante.split(":")[0]) * 60 * 60 * 1000;
        long minutes_milis = Long.valueOf(mTiempoRestante.split(":")[1]) * 60 * 1000;
        long seconds_milis = Long.valueOf(mTiempoRestante.split(":")[2]) * 1000;
        Calendar start_remain = Calendar.getInstance();
        long tiempmill = hours_milis + minutes_milis + seconds_milis;
        AlarmManager alarmManagerRemain = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        long h_start_remain = start_remain.getTimeInMillis() + tiempmill;
        // An AlarmManager.RTC alarm does not wake a sleeping device; it is delivered when the
        // device next wakes. Setting again with an equal PendingIntent replaces the earlier alarm,
        // so a repeated login moves the times instead of adding alarms.
        alarmManagerRemain.set(AlarmManager.RTC, h_start_remain, pendingIntent_start_remain);
        long h_start_remain_end_notify = h_start_remain - 20000;
        if (h_start_remain_end_notify > 0)
            ((AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC, h_start_remain_end_notify, pendingIntent_start_remain_alert_end);
    }

    /* Método que muestra mensajes y botones cuando se conecta a la wifi nauta */
    private void toOnline() {
        actvUser.setEnabled(false);
        etPassword.setEnabled(false);
        btnLogout.setVisibility(View.VISIBLE);
        btnLogin.setVisibility(View.GONE);
    }

    /* Método que muestra mensajes y botões cuando se desconecta de la wifi nauta */
    private void toOffline() {
        btnLogin.setVisibility(View.VISIBLE);
        btnLogout.setVisibility(View.GONE);
        actvUser.setEnabled(true);
        etPassword.setEnabled(true);

    }

    /* Método ejecutado al salir del fragmento guarda y consulta los usuarios y contraseñas de la wifi nauta */
    @Override
    public void onStop() {
        // Syncs the two lists into BDCuentasPropias only when they have equal, non-zero length and
        // phone-state permission is held. Otherwise every stored row is deleted, so an empty list
        // or a revoked permission clears all saved accounts. For lists [a, b] against rows [a with
        // an old password, c], a is updated, b is inserted and c is deleted.
        Util u = new Util(getContext());
        boolean existUser;
        BDCuentasPropias bdCuentasPropias = new BDCuentasPropias(getContext());
        cpn = bdCuentasPropias.obtenerRegistroNauta();
        if (userList.size() == passwordList.size() && userList.size() > 0 && u.PermissionUERPhoneState()) {
            for (int i = 0, il = userList.size(); i < il; i++) {
                existUser = false;
                String u2 = userList.get(i);
                String p2 = passwordList.get(i);
                for (CPNauta cpNauta : cpn) {
                    if (u2.equals(cpNauta.getUsuariosesion())) {
                        // An existing row is rewritten only when its decoded password differs from
                        // the list entry, and nombre is overwritten with the user name at the same
                        // time.
                        if (!p2.equals(EncryptUtils.decode(getActivity(), cpNauta.getContrasenasesion()))) {

                            ContentValues nauta = new ContentValues();
                            nauta.put("nombre", u2);
                            nauta.put("usuariosesion", u2);
                            nauta.put("contrasenasesion", EncryptUtils.encode(getActivity(), p2));
                            bdCuentasPropias.modificarNauta(nauta, cpNauta.getId());
                        }
                        existUser = true;

                        break;
                    } else existUser = false;
                }
                // New rows get the user name as nombre and empty mail fields. The mail password is
                // stored as the encoded empty string, in the same format as the other password
                // column.
                if (!existUser) {
                    ContentValues nauta = new ContentValues();
                    nauta.put("nombre", u2);
                    nauta.put("usuariosesion", u2);
                    nauta.put("contrasenasesion", EncryptUtils.encode(getActivity(), p2));
                    nauta.put("usuariocorreo", "");
                    nauta.put("contrasenacorreo", EncryptUtils.encode(getActivity(), ""));
                    nauta.put("fechavencimiento", "");
                    bdCuentasPropias.insertarNauta(nauta);
                }
            }
            // Reloads after the inserts so new rows are part of the deletion pass. Rows whose user
            // is no longer in userList are removed.
            cpn = bdCuentasPropias.obtenerRegistroNauta();
            for (CPNauta cpNauta : cpn) {
                existUser = false;
                for (String u2 : userList) {
                    if (u2.equals(cpNauta.getUsuariosesion())) {
                        existUser = true;
                        break;
                    }
                }
                if (!existUser)
                    bdCuentasPropias.eliminarNauta(cpNauta.getId());
            }
        } else {
            cpn = bdCuentasPropias.obtenerRegistroNauta();
            for (CPNauta cpNauta : cpn) {
                bdCuentasPropias.eliminarNauta(cpNauta.getId());

            }
        }

        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Closes a dialog left open by an unfinished task so it does not outlive the fragment.
        super.onDestroy();
        dismissProgressDialog();
    }

    private void dismissProgressDialog() {
        if (progressDialoge != null && progressDialoge.isShowing()) {
            progressDialoge.dismiss();
        }
    }

    /**
     * Needs CALL_PHONE; without it only the permission request is made and no dialog opens. The
     * dialog style follows the dark-mode preference.
     */
    private void pagarNauta() {
        Util u = new Util();
        if (u.PermissionUECall(getContext())) {
            int style = !PreferenceManager.readDarkDay(getContext()) ? R.style.SimpleDialogLight : R.style.SimpleDialog;
            Dialog.Builder builder = new com.rey.material.app.SimpleDialog.Builder(style) {
                @Override
                protected void onBuildDone(Dialog dialog) {
                    dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    TextView tvDescritioDonation = dialog.findViewById(R.id.tvDescritioDonation);
                    EditText etGiftMoney = dialog.findViewById(R.id.etGiftMoney);
                    etGiftMoney.setText("2");
                    tvDescritioDonation.setText("Recarga tu Nauta donando a este proyecto");

                }

                @Override
                public void onPositiveActionClicked(DialogFragment fragment) {
                    EditText etGiftPassword = fragment.getDialog().findViewById(R.id.etGiftPassword);
                    // The call is placed only if the permission is still held and the typed
                    // password has at least four characters; otherwise OK just closes the dialog.
                    if (u.PermissionUECall(nautaFragment.this.getContext()) & !etGiftPassword.getText().toString().equals("") & etGiftPassword.getText().toString().length() >= 4) {
                        // The tel: URI is built from fixed parts and the typed password. '#' goes
                        // through Uri.encode because a raw '#' would start a URI fragment and be
                        // cut from the dialed string.
                        Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:*234*1*50000000*" + etGiftPassword.getText().toString() + "*2" + Uri.encode("#")));
                        nautaFragment.this.startActivity(i);
                    }
                    super.onPositiveActionClicked(fragment);
                }
            };

            builder.title(getString(R.string.pagoEstTra))
                    .positiveAction(getString(android.R.string.ok))
                    .negativeAction(getString(R.string.cancelar))
                    .contentView(R.layout.custom_gift_dialog);
            DialogFragment fragment = DialogFragment.newInstance(builder);
            fragment.show(getFragmentManager(), null);

        } else SolicitarPermisoUECall();
    }

    private void SolicitarPermisoUECall() {
        ActivityCompat.requestPermissions(getActivity(),
                new String[]{Manifest.permission.CALL_PHONE}, 1);
    }

    /**
     * Logs in to the captive portal with up to three requests: a GET that lands on the login form,
     * a POST of that form's hidden fields plus the credentials, and, on success, a POST for the
     * remaining time. Cookies from the first response are sent with every later request.
     * availableTime stays "0:0:0" unless a time query succeeds.
     */
    private class LoginWifiNauta extends AsyncTask<Void, Void, Void> {

        final String user, password;
        String url, availableTime = "0:0:0";


        LoginWifiNauta(String user, String password) {
            this.user = user;
            this.password = password;
            // Clearing error in the constructor happens on the calling UI thread, before the
            // background work starts.
            error = "";
            url = "https://secure.etecsa.net:8443";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress loader
            progressDialoge = new ProgressDialog(getContext());
            progressDialoge.setMessage(getString(R.string.fragm_nauta_load_dialog));
            progressDialoge.setCanceledOnTouchOutside(false);
            progressDialoge.show();
            // Cancelling the dialog with back cancels the task. A cancelled AsyncTask gets
            // onCancelled instead of onPostExecute, so no result is shown for it.
            progressDialoge.setOnCancelListener(dialog -> cancel(true));
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // With a stored logout URL the secure portal is opened directly. Otherwise the
                // plain-HTTP address is requested, and followRedirects lets any redirect land on
                // the login form that is parsed next.
                if (!urlSalirW.equals("0")) {
                    url = "https://secure.etecsa.net:8443";
                } else url = "http://1.1.1.1";
                Connection.Response response = Jsoup.connect(url)
                        .timeout(30000)
                        .userAgent("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_6_8) AppleWebKit/534.30 (KHTML, like Gecko) Chrome/12.0.742.122 Safari/534.30")
                        .method(Connection.Method.GET)
                        .followRedirects(true)
                        .execute();
                document = response.parse();

                // Obtain the essentials cookies
                Map<String, String> mapCookies = response.cookies();
                statusCode = response.statusCode(); // status code
                if (statusCode == 200) {
                    // Each hidden input is copied as found. Elements.val() returns an empty string
                    // when the input is missing, so an absent field is posted empty instead of
                    // failing.
                    String wlanuserip = document.select("input[name=wlanuserip]").val();
                    String wlanacname = document.select("input[name=wlanacname]").val();
                    String wlanmac = document.select("input[name=wlanmac]").val();
                    String firsturl = document.select("input[name=firsturl]").val();
                    String ssid = document.select("input[name=ssid]").val();
                    String usertype = document.select("input[name=usertype]").val();
                    String gotopage = document.select("input[name=gotopage]").val();
                    String successpage = document.select("input[name=successpage]").val();
                    String loggerId = document.select("input[name=loggerId]").val();
                    String lang = document.select("input[name=lang]").val();
                    String CSRFHW = document.select("input[name=CSRFHW]").val();
                    String userField = user;
                    String passwordField = password;

                    // The double slash is part of this URL and of the literal compared after the
                    // POST, so both must stay identical.
                    url = "https://secure.etecsa.net:8443//LoginServlet";
                    // Now, doing login
                    Connection.Response responseLogin = Jsoup.connect(url)
                            .userAgent("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_6_8) AppleWebKit/534.30 (KHTML, like Gecko) Chrome/12.0.742.122 Safari/534.30")
                            .timeout(30000)
                            .cookies(mapCookies)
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
                            .data("username", userField)
                            .data("password", passwordField)
                            .data("CSRFHW", CSRFHW)
                            .method(Connection.Method.POST)
                            .followRedirects(true)
                            .execute();
                    Document document1 = responseLogin.parse();
                    // url() is the final address after redirects. If it still equals the servlet
                    // URL, the form came back and the login counts as failed; any other address
                    // counts as success.
                    String urlLogin = responseLogin.url().toString();
                    statusCode = responseLogin.statusCode();
                    if (statusCode == 200) {
                        if (!urlLogin.equals("https://secure.etecsa.net:8443//LoginServlet")) {
                            // The success page's span text is kept for the result message.
                            conectado = document1.select("span").text();
                            String x = document1.outerHtml();
                            // The time-query path is the text from the servlet marker up to the
                            // next quote, taken from a 200-character window. A missing marker
                            // gives index -1 and substring throws StringIndexOutOfBoundsException,
                            // as does a page that ends inside the window; both are caught below as
                            // IndexOutOfBoundsException.
                            int indexX = x.indexOf("/EtecsaQueryServlet");
                            String dD = x.substring(indexX, indexX + 200);
                            String dD2 = dD.split("\"")[0];

                            // The logout URL is assembled from a 650-character window after
                            // ATTRIBUTE_UUID, split on double quotes. Piece 20 and the even pieces
                            // 0 to 16 are joined after the host, then "1" is appended. Fewer than
                            // 21 pieces throws ArrayIndexOutOfBoundsException, caught below.
                            int indexY = x.indexOf("ATTRIBUTE_UUID");
                            String dDy = x.substring(indexY, indexY + 650);
                            String[] str = dDy.split("\"");

                            String comandS = "https://secure.etecsa.net:8443" + str[20] + str[0] + str[2] + str[4] + str[6] + str[8] + str[10] + str[12]
                                    + str[14] + str[16] + "1";
                            // The logout URL is saved before the time query, so logout stays
                            // possible even if that query fails.
                            SharedPreferences.Editor editorUrlSalirWifi = urlSalirWifi.edit();
                            editorUrlSalirWifi.putString("URLWifiELogout_DATA", comandS);
                            editorUrlSalirWifi.apply();
                            Connection.Response responseTime = Jsoup.connect("https://secure.etecsa.net:8443" + dD2)
                                    .timeout(30000)
                                    .cookies(mapCookies)
                                    .method(Connection.Method.POST)
                                    .followRedirects(true)
                                    .execute();
                            Document documentxx = responseTime.parse();
                            statusCode = responseTime.statusCode();

                            // A 200 reply whose text lacks "errorop" becomes availableTime, and
                            // the user name is taken from the success page; the last td whose own
                            // text contains "@nauta" wins. Any other reply leaves availableTime at
                            // "0:0:0" and sets an error.
                            if (statusCode == 200) {
                                tiempoDisponible = documentxx.text();
                                if (!tiempoDisponible.contains("errorop")) {
                                    availableTime = tiempoDisponible;
                                    Elements tdCt = document1.select("td");
                                    for (Element nao : tdCt) {
                                        if (nao.ownText().contains("@nauta")) {
                                            usuario = nao.ownText();
                                        }
                                    }
                                } else {
                                    availableTime = "0:0:0";
                                    error = "Error en la captura del tiempo";
                                }
                            } else {
                                availableTime = "0:0:0";
                                error = "Error en la captura del tiempo";
                            }

                        } else {
                            // getString needs an attached fragment, so portal messages are matched
                            // only while isAdded() is true. Otherwise a fixed message is set.
                            if (isAdded()) {
                                // In the already-connected case, error carries that message, which
                                // onPostExecute treats as success, and the time is requested
                                // directly with CSRFHW and the user name as query parameters. No
                                // logout URL is stored on this path.
                                if (document1.toString().contains("El usuario ya está conectado")) {
                                    error = "El usuario ya está conectado";
                                    Connection.Response responseTimeE = Jsoup.connect("https://secure.etecsa.net:8443/EtecsaQueryServlet?CSRFHW=" + CSRFHW + "&op=getLeftTime&op1=" + user + "&op2=" + CSRFHW)
                                            .timeout(30000)
                                            .cookies(mapCookies)
                                            .method(Connection.Method.POST)
                                            .followRedirects(true)
                                            .execute();

                                    Document documentE = responseTimeE.parse();
                                    tiempoDisponible = documentE.body().ownText();

                                    availableTime = tiempoDisponible;
                                    usuario = user;
                                } else if (document1.toString().contains("Fallo obteniendo informacion de acceso. Desactive el Wifi e intentelo de nuevo")) {
                                    error = "Fallo obteniendo informacion de acceso. Desactive el Wifi e intentelo de nuevo";
                                } else if (document1.toString().contains("Usted ha realizado muchos intentos. Por favor intente más tarde")) {
                                    error = "Usted ha realizado muchos intentos. Por favor intente más tarde";
                                } else if (document1.toString().contains("El nombre de usuario o contraseña son incorrectos")) {
                                    error = "El nombre de usuario o contraseña son incorrectos";
                                } else if (document1.toString().contains("Entre el nombre de usuario y contraseña correctos")) {
                                    error = "Entre el nombre de usuario y contraseña correctos";
                                } else if (document1.toString().contains("Su tarjeta no tiene saldo disponible. Si desea acceder al servicio adquiera una nueva")) {
                                    error = "Su tarjeta no tiene saldo disponible. Si desea acceder al servicio adquiera una nueva";
                                } else {
                                    // Any other returned form falls back to the cionsaldo string.
                                    error = getString(R.string.cionsaldo);
                                }
                            } else {
                                error = "Error, compruebe su conexion";
                            }
                        }
                    } else {
                        error = "Error, compruebe su conexion";
                    }
                } else {
                    error = "Error, compruebe su conexión";
                }

            } catch (final UnknownHostException e) {
                // getString throws IllegalStateException on a detached fragment, so each catch
                // checks isAdded() and otherwise uses a fixed text.
                if (isAdded()) {
                    error = getString(R.string.actv_portalnauta_loginerror) + e.getMessage();
                } else {
                    error = "Error, compruebe su conexion";
                }

            } catch (final SocketTimeoutException e) {
                if (getActivity() != null) {
                    if (isAdded()) {
                        error = getString(R.string.actv_portalnauta_loginerror) + e.getMessage();
                    } else {
                        error = "Error, compruebe su conexion";
                    }
                } else {
                    error = "Error, compruebe su conexion";
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (isAdded()) {
                    error = getString(R.string.actv_portalnauta_loginerror) + e.getMessage();
                } else {
                    error = "Error, compruebe su conexion";
                }
            } catch (IndexOutOfBoundsException e) {
                // Raised by the fixed-window substring and the split indexing in the success
                // branch.
                e.printStackTrace();
                error = "Error, compruebe su conexion";
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // An empty error, or the already-connected message, counts as success. Anything else
            // is shown in resultLog and in a toast, and a certificate-path failure is prefixed
            // with cert_error.
            if (!error.equals("") && !error.contains("El usuario ya está conectado")) {
                if (error.contains("Trust anchor for certification path not found")) {
                    resultLog.setText(getString(R.string.cert_error) + error);
                } else {
                    resultLog.setText(error);
                }

                try {
                    Toast.makeText(getContext(), error, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                btnLogout.setVisibility(View.VISIBLE);
            } else {
                // On success the timer service receives availableTime as extra_msg, before the
                // online buttons are shown.
                if (mContext != null) {
                    it = new Intent(mContext, ChatHeadService.class);
                    it.putExtra("extra_msg", availableTime);

                    // On Android O and above the timer service must be started in the
                    // foreground, and only with the overlay permission.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        try {
                            if (!Settings.canDrawOverlays(getContext())) {
                                Toast.makeText(getContext(), "Permiso no concedido", Toast.LENGTH_LONG).show();
                            } else {
                                siSobrescribe = true;
                                getActivity().startForegroundService(it);
                            }
                        } catch (NullPointerException e) {

                            e.printStackTrace();

                        }
                    } else {
                        try {
                            getActivity().startService(it);
                        } catch (NullPointerException e) {

                            e.printStackTrace();

                        }

                    }
                }
                toOnline();

                // The alarm uses the remaining time that readTiempoRestante returns from
                // preferences, not availableTime. It is skipped when that value is "0:0:0" and
                // always in the already-connected case. A saved "0:45:0" schedules the alarms
                // 2,700,000 ms and 2,680,000 ms from now.
                String tiempoRestante = "0:0:0";
                try {
                    tiempoRestante = PreferenceManager.readTiempoRestante(getContext());
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                if (error.contains("El usuario ya está conectado")) {
                    tiempoRestante = "0:0:0";
                    resultLog.setText(error + " " + conectado + "\nTiempo disponible: " + tiempoDisponible + "\nUsuario: " + usuario);
                } else
                    resultLog.setText(conectado + "\nTiempo disponible: " + tiempoDisponible + "\nUsuario: " + usuario);

                if (!tiempoRestante.equals("0:0:0")) {
                    try {
                        setOneTimeAlarm(tiempoRestante);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        Toast.makeText(getContext(), R.string.logoutAuto, Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
            dismissProgressDialog();
        }
    }

    /**
     * Logs out with a GET on the URL that LoginWifiNauta stored, then maps the reply text to a
     * message in error.
     */
    private class LogoutWifiNauta extends AsyncTask<Void, Void, Void> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress loader
            progressDialoge = new ProgressDialog(getContext());
            progressDialoge.setMessage(getString(R.string.fragm_nauta_load_dialog));
            progressDialoge.setCanceledOnTouchOutside(false);
            progressDialoge.show();
            progressDialoge.setOnCancelListener(dialog -> cancel(true));

        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // "0" means no URL was stored; this is reported as a disconnection error without
                // any request.
                String url = urlSalirWifi.getString("URLWifiELogout_DATA", "0");
                if (!url.equals("0")) {
                    Connection.Response response = Jsoup.connect(url)
                            .timeout(30000)
                            .method(Connection.Method.GET)
                            .followRedirects(true)
                            .execute();
                    document = response.parse();
                    statusCode = response.statusCode(); //status code
                    String strLogout = document.text();
                    // Markers are checked in order and the first match wins, so a reply holding
                    // both "ERROR" and the SUCCESS callback yields the fail message. If none
                    // matches, error keeps the empty value set by the click handler and nothing is
                    // reset.
                    if (statusCode == 200) {
                        if (strLogout.contains("REMOVE_AUTHINFO_SUCCESS")) {
                            error = "???logout_result.removecookie.success???";
                        } else if (strLogout.contains("ERROR")) {
                            error = "???logout_result.removecookie.fail???";
                        } else if (strLogout.contains("logoutcallback('FAILURE');")) {
                            error = "Error de desconexion";
                        } else if (strLogout.contains("logoutcallback('SUCCESS');")) {
                            error = "Desconectado correctamente";
                        }
                    } else {
                        error = "Error de desconexion";
                    }
                } else error = "Error de desconexion";
            } catch (final UnknownHostException e) {
                // Unlike the login task, a detached fragment leaves error unchanged here.
                if (isAdded()) {
                    error = getString(R.string.actv_portalnauta_loginerror) + e.getMessage();
                }
            } catch (final SocketTimeoutException e) {
                if (isAdded()) {
                    error = getString(R.string.actv_portalnauta_loginerror) + e.getMessage();
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (isAdded()) {
                    error = getString(R.string.actv_portalnauta_loginerror) + e.getMessage();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            resultLog.setText(error);
            dismissProgressDialog();
            // As in LogoutNautaWifiHogar, only the exact success message clears the stored URL.
            // Here any other outcome also keeps the online UI, Wi-Fi, the timer and its alarms,
            // so logout can be retried.
            if (!error.equals("Desconectado correctamente"))
                return;
            // Resetting 'disconnect' url in SharedPreferences
            SharedPreferences.Editor editorUrlSalirWifi = urlSalirWifi.edit();
            editorUrlSalirWifi.putString("URLWifiELogout_DATA", "0");
            editorUrlSalirWifi.apply();
            toOffline();

            try {
                // Wi-Fi is switched off only when the readWifiNauta preference is on and Wi-Fi is
                // currently enabled.
                Boolean swn = PreferenceManager.readWifiNauta(getContext());
                WifiManager wifi = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (swn && wifi.isWifiEnabled())
                    wifi.setWifiEnabled(false);

            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            // The service can be stopped only through it. When this fragment instance did not
            // start the service, a toast is shown and the service keeps running.
            if (isServiceTimeRuning()) {
                if (it == null) {
                    Toast.makeText(getContext(), R.string.frm_nau_timer_go, Toast.LENGTH_LONG).show();
                } else
                    getActivity().stopService(it);
            }
            try {
                // PendingIntents rebuilt with the same receiver classes and request codes match
                // the ones setOneTimeAlarm scheduled, because flags are not part of that match, so
                // cancel removes both alarms. The saved remaining time is then reset to "0:0:0".
                AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
                Intent myIntent = new Intent(getContext(), AlarmReceiverRemainTime.class);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), 782018, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                if (alarmManager != null) {
                    alarmManager.cancel(pendingIntent);
                }

                Intent myIntent2 = new Intent(getContext(), AlarmReceiverRemainTimeAlertEnd.class);
                PendingIntent pendingIntent2 = PendingIntent.getBroadcast(getContext(), 782019, myIntent2, PendingIntent.FLAG_UPDATE_CURRENT);

                if (alarmManager != null) {
                    alarmManager.cancel(pendingIntent2);
                }
                PreferenceManager.saveTiempoRestante(getContext(), "0:0:0");

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Offers the typed text with each of the two domain suffixes as completions. The list is built
     * in afterTextChanged but installed in the next beforeTextChanged, so it lags one edit: after
     * typing "a" then "b", the adapter holds the entries for "a" while "ab" is being filtered.
     */
    private class MyTextWatcher implements TextWatcher {
        private final View view;
        String[] nauta = {"@nauta.com.cu", "@nauta.co.cu"};

        private MyTextWatcher(View view) {
            this.view = view;

        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            switch (view.getId()) {
                case R.id.actvUser:
                    // A new ArrayAdapter replaces the previous one on every edit.
                    actvUser.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line, nauta));
                    break;
            }
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable s) {
            if (view.getId() == R.id.actvUser) {
                nauta = new String[]{s + "@nauta.com.cu", s + "@nauta.co.cu"};
            }
        }
    }

    /**
     * Fetches the user-portal login page for its cookies and csrf token, downloads the captcha
     * image with those cookies to external storage, and shows it. Each run replaces the image and
     * the session data passed on with the next portal login.
     */
    private class GetCaptcha extends AsyncTask<Void, Void, Void> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cleared here, on the UI thread, so onPostExecute reports only this run.
            error = "";
            // Showing progress loader
            progressDialoge = new ProgressDialog(getContext());
            progressDialoge.setMessage(getString(R.string.fragm_nauta_load_dialog));
            progressDialoge.setCanceledOnTouchOutside(false);
            progressDialoge.show();
            progressDialoge.setOnCancelListener(dialog -> cancel(true));
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The current time in milliseconds is appended as the captcha query, so each request
            // URL differs.
            String timestamp = String.valueOf(Calendar.getInstance().getTimeInMillis());
            Connection.Response response = null;
            try {
                response = Jsoup.connect("https://www.portal.nauta.cu/user/login/es-es")
                        .userAgent("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_6_8) AppleWebKit/534.30 (KHTML, like Gecko) Chrome/12.0.742.122 Safari/534.30")
                        .timeout(30000)
                        .method(Connection.Method.GET)
                        .followRedirects(true)
                        .execute();
                Document document = response.parse();
                statusCode = response.statusCode(); // status code

                //Obtain the essentials cookies
                mapCookiesNauta = response.cookies();
                csrf = document.select("input[name=csrf]").val();
            } catch (IOException e) {
                e.printStackTrace();
                if (isAdded()) {
                    error = getString(R.string.actv_portalnauta_loginerror) + e.getMessage();
                } else {
                    error = "Error, compruebe su conexion";
                }
            }
            // If the page request failed, response is null and response.cookies() throws
            // NullPointerException, caught here. No image is downloaded, and the error set above
            // stands.
            try {
                //the cookie is obtained from response
                saveImage("https://www.portal.nauta.cu/captcha/?" + timestamp, response.cookies());
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Writes the captcha bytes to captcha.png in the ImageETECSACaptaNauta folder of external
         * storage, replacing the previous file. If the folder cannot be created, error is set to
         * no_creo_directorio and nothing is written.
         */
        private void saveImage(String imageUrl, Map<String, String> cookies) {
            FileOutputStream fos = null;
            Connection.Response resultImageResponse = null;
            try {
                resultImageResponse = Jsoup.connect(imageUrl)
                        .cookies(cookies).ignoreContentType(true).execute();
            } catch (IOException e) {
                e.printStackTrace();
                if (isAdded()) {
                    error = getString(R.string.actv_portalnauta_loginerror) + e.getMessage();
                } else {
                    error = "Error, compruebe su conexion";
                }
            }

            File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "ImageETECSACaptaNauta/");
            boolean doSave = true;
            if (!dir.exists()) {
                doSave = dir.mkdir(); //Crear un directorio con el nombre  'ImageETECSACaptaNauta'.
            }
            if (doSave) {
                try {
                    // Opening the stream truncates the old file. If the download failed, error is
                    // already set, so onPostExecute does not load the file.
                    fos = new FileOutputStream(new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                            + File.separator + "ImageETECSACaptaNauta" + File.separator + "captcha.png"));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                try {
                    fos.write(resultImageResponse.bodyAsBytes());
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();

                }
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    error = getString(R.string.no_creo_directorio);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Loads the file that saveImage wrote. Drawable.createFromPath returns null when the file
         * cannot be decoded, which clears the image view.
         */
        private void readFileFromInternalStorage() {
            File captcha = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "ImageETECSACaptaNauta",
                    "captcha.png");
            ivCaptchaNauta.setImageDrawable(Drawable.createFromPath(captcha.toString()));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Any error shows a toast and leaves the old captcha image in place; only a run with
            // no error reloads it.
            if (!error.equals("")) {
                try {
                    Toast.makeText(getContext(), error, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dismissProgressDialog();
            } else {
                // On success the dialog is dismissed here. dismiss is guarded because the
                // window may already be gone.
                if (progressDialoge != null && progressDialoge.isShowing())
                    try {
                        progressDialoge.dismiss();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                readFileFromInternalStorage();
            }
        }
    }

}
