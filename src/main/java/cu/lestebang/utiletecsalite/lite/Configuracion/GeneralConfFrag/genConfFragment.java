/*
 * A settings screen that shows the app's stored preferences and writes each change back through
 * PreferenceManager as soon as it is made. onCreateView inflates the layout, sets up the MMS and
 * report check boxes, sets the initial state of each control from the stored values, and then
 * attaches the listeners, so restoring a state does not save it again. The transfer PIN, master
 * password, language and clear-data actions each open a SimpleDialog built from an anonymous
 * Builder subclass whose OK handler does the work. The stored strings "0" and "-1" are treated as
 * nothing saved. Each runtime permission request uses request code 1; the write-settings screen
 * uses its own code, which onActivityResult checks.
 */
package cu.lestebang.utiletecsalite.lite.Configuracion.GeneralConfFrag;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.telephony.SubscriptionManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Toast;

import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;
import com.rey.material.widget.CheckBox;
import com.rey.material.widget.EditText;

import cu.lestebang.utiletecsalite.lite.Configuracion.LocaleHelper;
import cu.lestebang.utiletecsalite.lite.MyApplication;
import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.gsm.coberturaGSM.AlarmReceiverOld;
import cu.lestebang.utiletecsalite.lite.util.EncryptUtils;
import cu.lestebang.utiletecsalite.lite.util.GSMMonitor;
import cu.lestebang.utiletecsalite.lite.util.MMSMonitor;
import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;
import cu.lestebang.utiletecsalite.lite.util.Util;

import java.util.Calendar;

import org.jasypt.util.text.BasicTextEncryptor;

/**
 * Implements View.OnClickListener only for the three balance-query radio buttons; every other
 * control gets its own listener field or lambda.
 */
public class genConfFragment extends Fragment implements  View.OnClickListener {

    private SharedPreferences tranfPIN,masterPswCP,reporte, nautaCert;
    /**
     * checkBoxDatosMMS is a field so that onActivityResult can uncheck it after the write-settings
     * screen returns; swSignalStrength is read only in servicioSenal.
     */
    private CheckBox swSignalStrength, checkBoxDatosMMS;
    private View rootView;
    /**
     * Broadcast for AlarmReceiverOld, set in servicioSenal; startAlarmAt00 and cancelAlarm both
     * use this same instance, so servicioSenal must run before either of them.
     */
    private PendingIntent pendingIntent;
    /**
     * Created in onCreateView; every permission check in the listeners and helpers goes through
     * it, so they all depend on the view having been created.
     */
    private Util u;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because servicioMMS and servicioReporte find their views through it and
        // the Snackbars attach to it.
        rootView = inflater.inflate(R.layout.fragment_gen_conf, container, false);
        u = new Util(getContext());

        // Both helpers use rootView and u, so they must run after the two assignments above.
        servicioMMS();
        servicioReporte();

        //Abrir Configuracion menu de APNs
        rootView.findViewById(R.id.btnAPNsettings).setOnClickListener(v -> {
            // The sub_id extra points the APN list at the default data SIM;
            // getDefaultDataSubscriptionId exists only from API 24, so on API 22-23 the call
            // throws NoSuchMethodError, which is caught, and the screen opens without the extra.
            Intent intent = new Intent(Settings.ACTION_APN_SETTINGS);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                try {
                    intent.putExtra("sub_id", SubscriptionManager.getDefaultDataSubscriptionId());
                } catch (NoSuchMethodError e) {
                    e.printStackTrace();
                }
            }
            // resolveActivity gives null when no app handles the APN-settings action; starting it
            // anyway would throw ActivityNotFoundException, so a toast is shown instead.
            if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                startActivity(intent);
            }else{
                Toast.makeText(getContext(), R.string.helpContFrgErrorNotAPN,Toast.LENGTH_LONG).show();
            }
        });

        //Password transferencia
        rootView.findViewById(R.id.tvRecordarPIN).setOnClickListener(btnConfigPasswordTransfer);
        // The title row and the description row share one listener, so tapping either one opens
        // the same dialog.
        rootView.findViewById(R.id.tvDescrGuardarPIN).setOnClickListener(btnConfigPasswordTransfer);

        //Password cuentas propias
        rootView.findViewById(R.id.tvMasterPasswordCuentasPropias).setOnClickListener(btnPSWCuentasP);
        rootView.findViewById(R.id.tvDescrMastPswCuentasPropias).setOnClickListener(btnPSWCuentasP);

        //Permiso Accesibilidad
        rootView.findViewById(R.id.tvPermisoAccesibilidad).setOnClickListener(tvPermisoAccesibilidad);
        rootView.findViewById(R.id.tvDescrPermisoAccesibilidad).setOnClickListener(tvPermisoAccesibilidad);

        //Limpiar App
        rootView.findViewById(R.id.tvClearApp).setOnClickListener(tvClearApp);
        rootView.findViewById(R.id.tvClearAppDescription).setOnClickListener(tvClearAppDescription);


        //Idioma
        rootView.findViewById(R.id.tvPickLang).setOnClickListener(btnSelectLanguage);

        // These buttons match the three stored balance-query strings; the switch below checks the
        // one that matches the saved value and leaves all three unchecked if none matches.
        RadioButton r2 = (RadioButton)rootView.findViewById(R.id.rbPrepagoConf);
        RadioButton r3 = (RadioButton)rootView.findViewById(R.id.rbPostpagoConf);
        RadioButton r4 = (RadioButton)rootView.findViewById(R.id.rbPrePostPagoConf);

        switch (PreferenceManager.readRetrieveTypeInquireSaldo(getContext())){
            case "*222":{
                r2.setChecked(true);
                break;
            }
            case "*111":{
                r3.setChecked(true);
                break;
            }
            case "*222*111":{
                r4.setChecked(true);
                break;
            }
        }

        // A click goes to this fragment's onClick, which saves the string tied to the clicked
        // button's id.
        r2.setOnClickListener(this);
        r3.setOnClickListener(this);
        r4.setOnClickListener(this);

        /*
        * Nauta
        * */
        CheckBox checkBox = rootView.findViewById(R.id.cbWifiNauta);

        // The stored value is a string; Boolean.valueOf gives true only for "true" in any letter
        // case, so any other value, null included, leaves the box unchecked.
        if (Boolean.valueOf(PreferenceManager.readWifiNauta(getContext())))
            checkBox.setChecked(true);
        else
            checkBox.setChecked(false);

        // Attached after the initial setChecked, so restoring the stored state does not write it
        // back; each later toggle saves the new state at once.
        checkBox.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b){
                PreferenceManager.saveWifiNauta(getContext(),true);
            } else {
                PreferenceManager.saveWifiNauta(getContext(),false);
            }
        });


        return rootView;
    }



    //View.OnClickListener
    private final View.OnClickListener btnConfigPasswordTransfer = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Light dialog style unless the dark flag is set; the same choice is made in each
            // dialog listener below.
            int theme;
            if (!PreferenceManager.readDarkDay(getContext()))
                theme = R.style.SimpleDialogLight;
            else
                theme = R.style.SimpleDialog;

        // An anonymous Builder subclass, so the build hook and the OK hook share placeholderShown
        // for this one dialog instance.
        SimpleDialog.Builder builder = new SimpleDialog.Builder(theme){
            // True while the field still shows the placeholder of a saved PIN, unedited.
            boolean placeholderShown;

            @Override
            protected void onBuildDone(Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                // A saved PIN is hinted only when the phone-state permission is held; without it,
                // the permission is requested and the field stays empty, so OK then reads whatever
                // the user typed.
                if (u.PermissionUERPhoneState()) {
                    String PIN = PreferenceManager.readTfPIN(getContext());
                    // Any stored value other than "0" or "-1" counts as a saved PIN, and the field
                    // shows four zeros rather than the real value.
                    if (!(PIN.equals("0") || PIN.equals("-1"))) {
                        EditText etPIN = (EditText) dialog.findViewById(R.id.etPINTransfer);
                        etPIN.setText("0000");
                        // Set after setText and before the watcher is added, so filling in the
                        // placeholder does not clear the flag itself.
                        placeholderShown = true;
                        etPIN.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {}

                            @Override
                            public void afterTextChanged(Editable s) {
                                // Any edit clears the flag, even retyping 0000, so OK then treats
                                // the field as new input.
                                placeholderShown = false;
                            }
                        });
                    }
                }else
                    SolicitarPermisoUERPhoneState();
            }

            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                EditText etPIN = (EditText) fragment.getDialog().findViewById(R.id.etPINTransfer);

                // The cases run in this order: an untouched placeholder keeps the stored PIN,
                // exactly four characters are encrypted and saved, an empty field stores "0", and
                // any other length shows a toast and saves nothing. For example, typing 123 gives
                // the toast, while clearing the field removes the saved PIN.
                if (placeholderShown) {
                    // The placeholder was left as shown, so the stored PIN is kept.
                } else if (etPIN.getText().toString().length() == 4) {

                    // Saving a new PIN also needs the SMS permission; without it the permission is
                    // requested and the typed PIN is dropped, because the dialog still ends below.
                    if (u.PermissionUESMS(getContext())) {
                        BasicTextEncryptor textEncryptorEncrypt = new BasicTextEncryptor();
                        // Text encrypted by BasicTextEncryptor can only be decrypted with this
                        // same password, so the key from EncryptUtils.jasyptKey must stay stable
                        // for the stored PIN to remain readable.
                        textEncryptorEncrypt.setPassword(EncryptUtils.jasyptKey(getActivity()));
                        String etPINText = etPIN.getText().toString();

                        // BasicTextEncryptor adds a random salt on each call, so the stored string
                        // differs each time, even for the same PIN.
                        String etPINTextEncrypt = textEncryptorEncrypt.encrypt(etPINText);
                        PreferenceManager.saveTfPIN(getContext(),etPINTextEncrypt);
                    }else{
                        SolicitarPermisoUESEND_SMSandREAD_PHONE_STATE();
                    }
                }else if (etPIN.getText().toString().equals("")) {
                    PreferenceManager.saveTfPIN(getContext(),"0");
                }else{
                    Toast.makeText(getContext(), getString(R.string.sfMinSizePINTransfer), Toast.LENGTH_LONG).show();
                }

                // super is called after every branch, the toast branch included, so the base
                // action runs whatever was entered.
                super.onPositiveActionClicked(fragment);
            }//End onPositiveActionClicked()
        };

            // contentView supplies the layout that holds etPINTransfer, which both hooks find by
            // id.
            builder.title(getString(R.string.sfGuardarTranfContrasena))
                    .positiveAction(getString(android.R.string.ok))
                    .negativeAction(getString(R.string.cancelar))
                    .contentView(R.layout.custom_password_transfer);

            DialogFragment fragment = DialogFragment.newInstance(builder);
            fragment.show(getFragmentManager(), null);

        }//End onClick()
    };//End btnConfigPasswordTransfer

    private final View.OnClickListener btnPSWCuentasP = new View.OnClickListener() {
        //Master Password
        @Override
        public void onClick(View v) {
            // Both permissions are needed before the dialog opens; otherwise they are requested
            // and nothing else happens, so the user must tap again after granting them.
            if (u.PermissionUESMS(getContext()) && u.PermissionUERPhoneState()) {

                int theme;
                if (!PreferenceManager.readDarkDay(getContext()))
                    theme = R.style.SimpleDialogLight;
                else
                    theme = R.style.SimpleDialog;

                SimpleDialog.Builder builder2 = new SimpleDialog.Builder(theme) {
                    @Override
                    protected void onBuildDone(Dialog dialog) {
                        dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        // The repeat field is always shown; the old-password field is shown only
                        // when a saved password decodes to something other than "0" or "-1".
                        EditText eteMasterRepeatPSWCP = (EditText) dialog.findViewById(R.id.etMasterRepeatPSWCP);
                        EditText etMasterOldPSWCP = (EditText) dialog.findViewById(R.id.etMasterOldPSWCP);
                        String masterPassword;
                        eteMasterRepeatPSWCP.setVisibility(View.VISIBLE);
                        // The check runs twice: once on the raw preference, then on the decoded
                        // text, and both must pass before the old-password field is shown.
                        masterPassword = PreferenceManager.readMasterPsw(getContext());
                        if (!(masterPassword.equals("0") || masterPassword.equals("-1"))) {
                            masterPassword = EncryptUtils.decode(getActivity(), masterPassword);

                            if (!(masterPassword.equals("0") || masterPassword.equals("-1"))) {
                                etMasterOldPSWCP.setVisibility(View.VISIBLE);
                            }
                        }
                    }


                    @Override
                    public void onPositiveActionClicked(DialogFragment fragment) {
                        EditText etMasterPSWCP = (EditText) fragment.getDialog().findViewById(R.id.etMasterPSWCP);
                        EditText etMasterOldPSWCP = (EditText) fragment.getDialog().findViewById(R.id.etMasterOldPSWCP);
                        EditText eteMasterRepeatPSWCP = (EditText) fragment.getDialog().findViewById(R.id.etMasterRepeatPSWCP);
                        // Read again from preferences instead of reusing the value from
                        // onBuildDone, so OK checks what is stored now.
                        String password = PreferenceManager.readMasterPsw(getContext());
                        //Verificar si ya se había guardado una clave
                        //Si se guardó da la posibilida de cambiarla sino es la primera vez guarda la nueva
                        if (!(password.equals("0") || password.equals("-1"))) {
                            String oldPassword = etMasterOldPSWCP.getText().toString();
                            String newPassword = etMasterPSWCP.getText().toString();
                            String repeatNewPassword = eteMasterRepeatPSWCP.getText().toString();


                            // Decoded so that it can be compared with the plain text typed in the
                            // old-password field.
                            password = EncryptUtils.decode(getActivity(), password);

                            //Validando Clave anterior
                            if (oldPassword.equals(password)) {
                                //Validando Clave nueva
                                if (newPassword.equals(repeatNewPassword)) {

                                    //Guardando clave nueva
                                    if (newPassword.length() > 0) {
                                        // For example, with stored "secret", old field "secret"
                                        // and "abc" typed twice, encode("abc") is saved; with both
                                        // new fields left empty, "0" is saved, which removes the
                                        // password and hides the old-password field next time.
                                        PreferenceManager.saveMasterPsw(getContext(), EncryptUtils.encode(getActivity(), newPassword));
                                    } else if (newPassword.equals("")) {
                                        PreferenceManager.saveMasterPsw(getContext(),"0");
                                    } else {
                                        Toast.makeText(getContext(), "Introduzca un valor", Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    // Both failures show the same text, so the toast does not tell
                                    // the user which check failed.
                                    Toast.makeText(getContext(), "Constrasena anterior incorrecta o los campos de nueva contrasena no coinciden", Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(getContext(), "Constrasena anterior incorrecta o los campos de nueva contrasena no coinciden", Toast.LENGTH_LONG).show();
                            }

                        } else {

                            // First-time path: no old password is asked for, and only the two new
                            // fields must match. For example, "abc" and "abc" saves encode("abc"),
                            // while "abc" and "abd" gives the mismatch toast.
                            String repeatNewPassword = eteMasterRepeatPSWCP.getText().toString();

                            String newPassword = etMasterPSWCP.getText().toString();
                            //Validando Clave nueva
                            if (newPassword.equals(repeatNewPassword)) {
                                //Guardando clave nueva
                                if (newPassword.length() > 0) {
                                    PreferenceManager.saveMasterPsw(getContext(), EncryptUtils.encode(getActivity(), newPassword));
                                } else if (newPassword.equals("")) {
                                    PreferenceManager.saveMasterPsw(getContext(), "0");
                                } else {
                                    Toast.makeText(getContext(), "Introduzca un valor", Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(getContext(), "Los campos de nueva contrasena no coinciden", Toast.LENGTH_LONG).show();
                            }

                        }
                        // As in the PIN dialog, super runs after every branch, including the toast
                        // branches.
                        super.onPositiveActionClicked(fragment);
                    }//End onPositiveActionClicked()
                };

                builder2.title("Contrasena de Cuentas propias")
                        .positiveAction(getString(android.R.string.ok))
                        .negativeAction(getString(R.string.cancelar))
                        .contentView(R.layout.custom_password_mastercp);

                DialogFragment fragment2 = DialogFragment.newInstance(builder2);
                fragment2.show(getFragmentManager(), null);
            }else{
                SolicitarPermisoUESEND_SMSandREAD_PHONE_STATE();
            }
        }//End onClick()
    };//End btnPSWCuentasP

    private final View.OnClickListener btnSelectLanguage = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int theme;
            if (!PreferenceManager.readDarkDay(getContext()))
                theme = R.style.SimpleDialogLight;
            else
                theme = R.style.SimpleDialog;


            // items() below makes this a single-choice dialog; getSelectedValue gives the chosen
            // label, and any choice other than "English" sets "es".
            SimpleDialog.Builder builder = new SimpleDialog.Builder(theme) {
                @Override
                public void onPositiveActionClicked(DialogFragment fragment) {
                    if (getSelectedValue().toString().equals("English"))
                        setLocale("en");
                    else
                        setLocale("es");
                    super.onPositiveActionClicked(fragment);
                }
            };

            int selected;

            // The preselected row comes from the current resources' locale string: "EN" selects
            // index 0 (English) and anything else selects index 1 (Spanish), which matches the
            // item order below.
            if(getContext().getResources().getString(R.string.locale).equals("EN"))
                selected = 0;
            else
                selected = 1;


            // The order of this array must match the indexes chosen above and the label compared
            // in onPositiveActionClicked.
            builder.items(new String[]{"English", "Spanish"}, selected)
                    .title(getString(R.string.sfl))
                    .positiveAction(getString(android.R.string.ok))
                    .negativeAction(getString(R.string.cancelar));



            DialogFragment fragment = DialogFragment.newInstance(builder);
            fragment.show(getFragmentManager(), null);

        }//End onClick();
    };//End btnSelectLanguage

    private final View.OnClickListener tvPermisoAccesibilidad = (v)->{
        // Opens the system accessibility settings screen directly.
        startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
    };

    /**
     * Asks for confirmation first; only OK calls clearApplicationData, and Cancel just closes the
     * dialog.
     */
    private final View.OnClickListener tvClearApp = (v)->{
        int theme;
        if (!PreferenceManager.readDarkDay(getContext()))
            theme = R.style.SimpleDialogLight;
        else
            theme = R.style.SimpleDialog;

        SimpleDialog.Builder builder = new SimpleDialog.Builder(theme){
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                MyApplication.getInstance().clearApplicationData();
                super.onPositiveActionClicked(fragment);
            }
        };

            builder.message(getString(R.string.hfdc))
               .positiveAction(getString(android.R.string.ok))
               .negativeAction(getString(R.string.cancelar));

            DialogFragment fragment = DialogFragment.newInstance(builder);
            fragment.show(getFragmentManager(), null);
    };

    /**
     * The same confirmation dialog as tvClearApp, attached to the description row.
     */
    private final View.OnClickListener tvClearAppDescription = (v)->{
        int theme;
        if (!PreferenceManager.readDarkDay(getContext()))
            theme = R.style.SimpleDialogLight;
        else
            theme = R.style.SimpleDialog;

        SimpleDialog.Builder builder = new SimpleDialog.Builder(theme){
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                MyApplication.getInstance().clearApplicationData();
                super.onPositiveActionClicked(fragment);
            }
        };

        builder.message(getString(R.string.hfdc))
                .positiveAction(getString(android.R.string.ok))
                .negativeAction(getString(R.string.cancelar));

        DialogFragment fragment = DialogFragment.newInstance(builder);
        fragment.show(getFragmentManager(), null);
    };

/*-----------------------------------------------------------------------------------------------*/


    private static final int SYSTEM_SETTINGS_PERMISSION_REQ_CODE = 1235;

    /**
     * Reflects whether the MMS service is running in the check box, then starts or stops
     * MMSMonitor when it is toggled.
     */
    private void servicioMMS() {
        checkBoxDatosMMS = (CheckBox) rootView.findViewById(R.id.chbxDMMS);
        // Checked only when the MMSMonitor service is found running and the data permission check
        // passes; the single & evaluates both checks.
        checkBoxDatosMMS.setChecked(isServiceMMSRuning() & u.PermissionUEData(getContext()));
        // Attached after the initial setChecked, so restoring the state does not start or stop the
        // service.
        checkBoxDatosMMS.setOnCheckedChangeListener((button, chequeado) -> {
            MMSMonitor mmsGPRS = new MMSMonitor();
            if (chequeado) {
                if (u.PermissionUEData(getContext())) {
                        // On API 23+ the write-settings screen is opened if needed, but the
                        // service starts right away without waiting; onActivityResult unchecks the
                        // box later if write access was still refused.
                        if (Build.VERSION.SDK_INT >= 23)
                            modSystemConf();

                    mmsGPRS.startService(getContext());
                    Snackbar.make(rootView, getString(R.string.sfadaa), Snackbar.LENGTH_SHORT).show();
                }else{
                    SolicitarPermisoUEData();
                    // Unchecking from inside the listener fires it again with false, which calls
                    // stopService and shows the disabled snackbar.
                    checkBoxDatosMMS.setChecked(false);
                }
            } else {
                mmsGPRS.stopService(getContext());
                Snackbar.make(rootView, getString(R.string.sfadad), Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Looks for MMSMonitor among the running services by its full class name, so this string must
     * follow the class if it moves; from API 26 getRunningServices lists only the caller's own
     * services, which is enough for this check.
     */
    private boolean isServiceMMSRuning() {
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("cu.lestebang.utiletecsalite.lite.util.MMSMonitor".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only for API 23+: canWrite reports whether this app may change system settings; if it may
     * not, the "package:" URI opens this app's own page, and the result comes back to
     * onActivityResult.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void modSystemConf() {
        if (!Settings.System.canWrite(getContext())) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + getContext().getPackageName()));
            startActivityForResult(intent, SYSTEM_SETTINGS_PERMISSION_REQ_CODE);
        }
    }

    private void SolicitarPermisoUEData() {
        // Requests READ_SMS with code 1; the box is unchecked right after, so the user toggles it
        // again once the permission is granted.
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_SMS}, 1);
    }

    private void SolicitarPermisoUESEND_SMSandREAD_PHONE_STATE() {
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE}, 1);
    }


    /**
     * Builds the alarm broadcast first, because the toggle handlers below use pendingIntent, then
     * reflects the GSM service state in the switch.
     */
    private void servicioSenal() {
        Intent intent = new Intent(getActivity(), AlarmReceiverOld.class);
        // Request code 0, no flags and the same intent on every call give the same PendingIntent
        // identity, so cancelAlarm matches the one passed to setRepeating.
        pendingIntent = PendingIntent.getBroadcast(getActivity(), 0,intent, 0);
        swSignalStrength.setChecked(isServiceSignalRuning());
        swSignalStrength.setOnCheckedChangeListener((button, chequeado) -> {
            GSMMonitor gsmMonitor = new GSMMonitor();
            if (chequeado) {
                //Si tiene permisos de dar servicio este servicio
                if (u.PermissionUELocation(getContext())) {
                    //Dar Servicio
                    gsmMonitor.startService(getContext());
                    Snackbar.make(rootView, getString(R.string.sfrca), Snackbar.LENGTH_SHORT).show();
                    // The daily alarm is scheduled only after the service has started, and only
                    // when the location check passed.
                    startAlarmAt00();
                    //Si no tiene permisos se solicita uno nuevo
                } else {
                    SolicitarPermisoUELocation();
                    // As with the MMS box, unchecking here fires the listener again with false,
                    // which stops the service and cancels the alarm.
                    swSignalStrength.setChecked(false);
                }
                //Si desmarcaron el check box
            } else {
                //Detener el servicio que corria en segundo plano
                gsmMonitor.stopService(getContext());
                Snackbar.make(rootView, getString(R.string.sfrcd), Snackbar.LENGTH_SHORT).show();
                cancelAlarm();

            }
        });
    }

    /**
     * The same scan as isServiceMMSRuning, for the class name written here.
     */
    private boolean isServiceSignalRuning() {
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("cu.lestebang.utiletecsa.util.GSMMonitor".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first trigger is today at 00:00, with seconds and milliseconds kept from now, so it is
     * normally already past; AlarmManager then fires right away and repeats every INTERVAL_DAY.
     * For example, enabling at 14:30:12 gives a first trigger of today 00:00:12.
     */
    private void startAlarmAt00() {
        AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    private void SolicitarPermisoUELocation() {
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE}, 1);
    }

    private void cancelAlarm() {
        AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        // Cancels only alarms whose PendingIntent matches the one made in servicioSenal.
        alarmManager.cancel(pendingIntent);
    }

    private void SolicitarPermisoUERPhoneState() {
        // Requested from the PIN dialog when it opens; the dialog still shows, just without the
        // saved-PIN placeholder.
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
    }

    /**
     * The report flag is stored as "1" for on and "-1" for off; any other stored value shows the
     * box unchecked.
     */
    private void servicioReporte() {
        CheckBox cbReporte = (CheckBox)rootView.findViewById(R.id.cbReporte);
        if(PreferenceManager.readReport(getContext()).equals("1"))
            cbReporte.setChecked(true);
        else
            cbReporte.setChecked(false);

        // Attached after the initial state is set, so only user toggles write the flag.
        cbReporte.setOnCheckedChangeListener((button, chequeado) -> {
            if (chequeado) {
               PreferenceManager.saveReport(getContext(),"1");
            } else {
                PreferenceManager.saveReport(getContext(),"-1");
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reacts only to the write-settings request, and only on API 23+, where canWrite exists.
        if (requestCode == SYSTEM_SETTINGS_PERMISSION_REQ_CODE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (!Settings.System.canWrite(getContext())) {
                // Unchecking fires the MMS listener with false, which stops the service that was
                // started before the screen opened.
                checkBoxDatosMMS.setChecked(false);
                Toast.makeText(getContext(), "Permiso no concedido", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * LocaleHelper saves the language, the toast is shown, and then the hosting activity is
     * finished.
     */
    private void setLocale(String lang) {
        LocaleHelper.setLocale(getContext(), lang);
        Toast.makeText(getContext(), getString(R.string.sflc), Toast.LENGTH_LONG).show();
        getActivity().finish();
    }

    @Override
    public void onClick(View v) {
        // Each case saves the string tied to that button; this is the same set of strings that
        // onCreateView reads to choose the checked button.
        switch (v.getId()) {
            case R.id.rbPrepagoConf:{
                PreferenceManager.saveTypeInquireSaldo(getContext(),"*222");
                break;
            }
            case R.id.rbPostpagoConf:{
                PreferenceManager.saveTypeInquireSaldo(getContext(),"*111");
                break;
            }
            case R.id.rbPrePostPagoConf:{
                PreferenceManager.saveTypeInquireSaldo(getContext(),"*222*111");
                break;
            }
        }
    }
}
