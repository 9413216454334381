/*
 * Lets the user create or edit one stored account with a name, a session user and password, a mail
 * user and password, and an expiry date. A non-zero idNauta extra loads that row from
 * BDCuentasPropias and fills the form, decoding both passwords with EncryptUtils; saving encodes
 * them again and then updates or inserts the row. A check box marks the account as the default
 * session, which is kept in a preference as user and password joined by a newline. When a date was
 * picked and the reminder box is checked, saving also sets an AlarmManager alarm that hands a
 * notification to NotificationPublisher.
 */
package cu.lestebang.utiletecsalite.lite.cuentasPropias;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.TextInputEditText;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.rey.material.app.DatePickerDialog;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.ThemeManager;

import cu.lestebang.utiletecsalite.lite.BaseActivity;
import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.cuentasPropias.database.BDCuentasPropias;
import cu.lestebang.utiletecsalite.lite.cuentasPropias.database.CPNauta;
import cu.lestebang.utiletecsalite.lite.util.EncryptUtils;
import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;
import cu.lestebang.utiletecsalite.lite.util.NotificationUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

public class CPNuevoNautaActivity extends BaseActivity {

    private EditText etNameNN, etSesionUserNN, etEmailUserNN, etExpireAccountDateNN;
    private TextInputEditText etSesionPasswordNN, etEmailPassNN;
    private CheckBox cbRememberNauta;
    /**
     * Milliseconds from the date picker. It stays null until a date is chosen in this session,
     * even when editing a row that already has a date.
     */
    private Long dateExpire;
    /**
     * Broadcast to AlarmReceiver used by start, cancel and atMyTime. Only setOneTimeAlarm sets it,
     * so that call must come first.
     */
    private PendingIntent pendingIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cpnuevo_nauta);

        etNameNN = (EditText) findViewById(R.id.etNameNN);
        etSesionUserNN = (EditText) findViewById(R.id.etSesionUserNN);
        etSesionPasswordNN = (TextInputEditText) findViewById(R.id.etSesionPasswordNN);
        etEmailUserNN = (EditText) findViewById(R.id.etEmailUserNN);
        etEmailPassNN = (TextInputEditText) findViewById(R.id.etEmailPassNN);
        etExpireAccountDateNN = (EditText) findViewById(R.id.etExpireAccountDateNN);
        cbRememberNauta = (CheckBox) findViewById(R.id.cbRememberNauta);

        if (PreferenceManager.readDarkDay(CPNuevoNautaActivity.this)) {
            etNameNN.setBackgroundResource(R.drawable.edittextstyledark);
            etSesionUserNN.setBackgroundResource(R.drawable.edittextstyledark);
            etSesionPasswordNN.setBackgroundResource(R.drawable.edittextstyledark);
            etEmailUserNN.setBackgroundResource(R.drawable.edittextstyledark);
            etEmailPassNN.setBackgroundResource(R.drawable.edittextstyledark);
            etExpireAccountDateNN.setBackgroundResource(R.drawable.edittextstyledark);
        }

        CheckBox cbPrincipalNauta = (CheckBox) findViewById(R.id.cbPrincipalNauta);

        // Only gaining focus opens the picker.
        etExpireAccountDateNN.setOnFocusChangeListener((view, b) -> {
            if(b){
                showTimePickerDialog();
            }
        });

        // The extra defaults to 0 when missing, and 0 means a new account.
        int idNauta = getIntent().getIntExtra("idNauta",0);
        CPNauta cpNauta = null;
        if(idNauta != 0){
            BDCuentasPropias bdCP = new BDCuentasPropias(getApplicationContext());
            cpNauta = bdCP.obtenerNauta(idNauta);
            etNameNN.setText(cpNauta.getNombre());
            etSesionUserNN.setText(cpNauta.getUsuariosesion());
            etSesionPasswordNN.setText(EncryptUtils.decode(CPNuevoNautaActivity.this, cpNauta.getContrasenasesion()));
            etEmailUserNN.setText(cpNauta.getUsuariocorreo());
            etEmailPassNN.setText(EncryptUtils.decode(CPNuevoNautaActivity.this, cpNauta.getContrasenacorreo()));
            etExpireAccountDateNN.setText(cpNauta.getFechavencimiento());}
        int finalIdNauta = idNauta;
        Button btnAceptarNN = (Button) findViewById(R.id.btnAceptarNN);
        // Saves and closes, and finish reports RESULT_OK to the caller.
        btnAceptarNN.setOnClickListener(view -> {
            insertarNuevoNauta(finalIdNauta); finish();
        });
        // Splitting the preference on the newline puts the user at index 0, e.g. "user1\npw1"
        // gives user1. The box starts checked only for a loaded row whose session user matches.
        String[] nauta =  PreferenceManager.readWifiNautaUserPass(this).split("\n");
        if (cpNauta!=null && nauta[0].equals(cpNauta.getUsuariosesion())){cbPrincipalNauta.setChecked(true);}
        CPNauta finalCpNauta = cpNauta;
        // setChecked above runs before this listener is attached, so the initial check does not
        // rewrite the preference. Checking a loaded account saves its stored user and decoded
        // password. Unchecking blanks the preference even if another account was the default.
        cbPrincipalNauta.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
            if (isChecked) {
                // A new account has no row yet; insertarNuevoNauta saves it as the default.
                if (finalCpNauta !=null ) {
                    PreferenceManager.saveWifiNautaUserPass(CPNuevoNautaActivity.this, finalCpNauta.getUsuariosesion() + "\n" + EncryptUtils.decode(CPNuevoNautaActivity.this, finalCpNauta.getContrasenasesion()));
                }
                Toast.makeText(CPNuevoNautaActivity.this, R.string.defaultSes,Toast.LENGTH_SHORT).show();
            }else {
                PreferenceManager.saveWifiNautaUserPass(CPNuevoNautaActivity.this, "");
                Toast.makeText(CPNuevoNautaActivity.this, R.string.defaultSesDel,Toast.LENGTH_SHORT).show();
            }
        });

        Button btnCancelarNN = (Button) findViewById(R.id.btnCancelarNN);
        btnCancelarNN.setOnClickListener(view -> finish());
    }

    /**
     * Collects the six fields into ContentValues under the table's column names, with both
     * passwords encoded. It may schedule the expiry reminder before it writes the row.
     */
    private void insertarNuevoNauta(int idNauta){


        BDCuentasPropias bdCuentasPropias = new BDCuentasPropias(getApplicationContext());
        ContentValues contentValues = new ContentValues();
        contentValues.put("nombre",etNameNN.getText().toString());
        contentValues.put("usuariosesion",etSesionUserNN.getText().toString());
        contentValues.put("contrasenasesion", EncryptUtils.encode(CPNuevoNautaActivity.this,etSesionPasswordNN.getText().toString()));
        contentValues.put("usuariocorreo",etEmailUserNN.getText().toString());
        contentValues.put("contrasenacorreo",EncryptUtils.encode(CPNuevoNautaActivity.this,etEmailPassNN.getText().toString()));
        contentValues.put("fechavencimiento",etExpireAccountDateNN.getText().toString());

        // dateExpire is set only when a date is picked in this session, so editing without
        // re-picking schedules nothing; nor does an unchecked reminder box.
        if(dateExpire != null && cbRememberNauta.isChecked()) {

            Calendar c = Calendar.getInstance();
            // Delay = expiry - now - 212400000 ms. E.g. an expiry 300000000 ms after now gives
            // 87600000 ms, so the reminder fires that long from now. A zero or negative delay, for
            // an expiry too close or already past, schedules nothing.
            long firstTime = (dateExpire - c.getTimeInMillis() - 212400000L);
            if(firstTime > 0) {
                scheduleNotification(getNotification(getString(R.string.vencimientoNauta)), firstTime);
            }
        }

        // A non-zero id updates the existing row; zero inserts a new one. Either way a checked
        // default box saves the user and password as typed.
        if(idNauta!=0)
            bdCuentasPropias.modificarNauta(contentValues,idNauta);
        else
            bdCuentasPropias.insertarNauta(contentValues);
        if (((CheckBox) findViewById(R.id.cbPrincipalNauta)).isChecked())
            PreferenceManager.saveWifiNautaUserPass(CPNuevoNautaActivity.this, etSesionUserNN.getText().toString() + "\n" + etSesionPasswordNN.getText().toString());

    }

    /**
     * Builds a broadcast to AlarmReceiver with request code 0 and no flags, stores it in
     * pendingIntent, then sets the one-shot alarm through atMyTime.
     */
    public void setOneTimeAlarm() {
            Intent intent = new Intent(this, AlarmReceiver.class);
                pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);

                startAtTime();
    }

    /**
     * Repeats the AlarmReceiver broadcast on the wall clock, starting now, with an 8000 ms
     * interval. Being inexact, the system may shift and batch the deliveries.
     */
    public void start() {
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 8000, pendingIntent);
        Toast.makeText(this, "Alarm Set", Toast.LENGTH_SHORT).show();
    }

    /**
     * Cancels the alarm that matches the pendingIntent set by setOneTimeAlarm.
     */
    public void cancel() {
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.cancel(pendingIntent);
        Toast.makeText(this, "Alarm Canceled", Toast.LENGTH_SHORT).show();
    }



    private void startAtTime(){
        atMyTime();
    }

    /**
     * Appends dateExpire to a comma-separated list in the EndDateAlarm preferences: empty becomes
     * "A", and "A" becomes "A,B". It then sets an elapsed-realtime alarm with the same 212400000
     * ms offset as insertarNuevoNauta. dateExpire must be set first, because the arithmetic
     * unboxes it.
     */
    private void atMyTime()
    {
        SharedPreferences sharedPreferences = getSharedPreferences("EndDateAlarm", MODE_PRIVATE);
        String json = sharedPreferences.getString("EndDateAlarm_DATA", "");
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if(!json.equals("")){
            String newJson = json+","+dateExpire;
            editor.putString("EndDateAlarm_DATA", newJson);
        }
        else{ editor.putString("EndDateAlarm_DATA", String.valueOf(dateExpire)); }
        editor.apply();

        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + dateExpire - calendar.getTimeInMillis() - 212400000L,
                pendingIntent);
    }

    @Override
    public void finish() {
        setResult(RESULT_OK);
        super.finish();
    }

    /**
     * Shows a date picker, light-styled when the current theme index is 0. OK stores the chosen
     * millis in dateExpire and writes the date as dd/MM/yyyy in the field. Cancel leaves both
     * unchanged.
     */
    private void showTimePickerDialog(){


        boolean lightTheme = ThemeManager.getInstance().getCurrentTheme() == 0;
        Dialog.Builder builder = new DatePickerDialog.Builder(lightTheme ? R.style.Material_App_Dialog_DatePicker_Light : R.style.Material_App_Dialog_DatePicker)
        {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                DatePickerDialog dialog = (DatePickerDialog) fragment.getDialog();
                String[] values = new String[1];
                values[0] = dialog.getFormattedDate(new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()));

                dateExpire = dialog.getDate();

                etExpireAccountDateNN.setText(values[0]);
                super.onPositiveActionClicked(fragment);
            }
        };

        builder.positiveAction(this.getResources().getString(android.R.string.ok))
                .negativeAction("Cancelar");
        DialogFragment fragment = DialogFragment.newInstance(builder);
        fragment.show(getSupportFragmentManager(), null);

    }

    /**
     * The random id in 0..99 is both the PendingIntent request code and the notification id sent
     * to NotificationPublisher. With FLAG_UPDATE_CURRENT, a second reminder that draws the same id
     * reuses that PendingIntent, and its extras are replaced.
     */
    private void scheduleNotification(Notification notification, long delay) {

        int id = new Random().nextInt(100);
        Intent notificationIntent = new Intent(this, NotificationPublisher.class);
        notificationIntent.putExtra("notification-id", id);
        notificationIntent.putExtra("notification", notification);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The delay is counted on the elapsed-realtime clock, so changing the wall clock does not
        // move the alarm.
        long futureInMillis = SystemClock.elapsedRealtime() + delay;
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
    }

    private Notification getNotification(String content) {
        // From API 26 a notification needs a channel; NotificationUtils gives the builder there.
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new NotificationUtils(this).getAndroidChannelNotification(this.getString(R.string.app_name), content)
                : new Notification.Builder(this);
        builder.setContentTitle(this.getString(R.string.app_name));
        builder.setContentText(content);
        builder.setSmallIcon(R.drawable.ic_utiletecsamaterial);
        return builder.build();
    }

}
