/*
 * Edits one record of the "propia" kind. An idPropia extra loads that record for editing; without
 * it the form creates a new record. On OK, the name, the code and the dd/MM/yyyy expiry text are
 * written through BDCuentasPropias, with the code passed through EncryptUtils.encode before
 * storage and decode before display. Picking a date also keeps its millisecond value. With the
 * reminder box checked, that value arms a one-shot alarm so that NotificationPublisher posts a
 * reminder 59 hours before expiry.
 */
package cu.lestebang.utiletecsalite.lite.cuentasPropias;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.TextInputEditText;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.rey.material.app.DatePickerDialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.ThemeManager;

import cu.lestebang.utiletecsalite.lite.BaseActivity;
import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.cuentasPropias.database.BDCuentasPropias;
import cu.lestebang.utiletecsalite.lite.cuentasPropias.database.CPPropia;
import cu.lestebang.utiletecsalite.lite.util.EncryptUtils;
import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;
import cu.lestebang.utiletecsalite.lite.util.NotificationUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

public class CPNuevoPropiaActivity extends BaseActivity {

    private EditText etNameNP;
    private TextInputEditText etCodeNP;
    private EditText etExpDateNP;
    private CheckBox cbRememberPropia;
    /**
     * Millisecond value of the date chosen in the picker. It stays null until the dialog's
     * positive action runs, so a record loaded for editing keeps it null unless a new date is
     * picked.
     */
    private Long dateExpire;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cpnuevo_propia);

        etNameNP = (EditText) findViewById(R.id.etNameNP);
        etCodeNP = (TextInputEditText) findViewById(R.id.etCodeNP);

        etExpDateNP = (EditText) findViewById(R.id.etExpDateNP);
        cbRememberPropia = (CheckBox) findViewById(R.id.cbRememberPropia);

        // In dark mode the three input fields switch to the dark edit-text background.
        if (PreferenceManager.readDarkDay(this)){
            etNameNP.setBackgroundResource(R.drawable.edittextstyledark);
            etCodeNP.setBackgroundResource(R.drawable.edittextstyledark);
            etExpDateNP.setBackgroundResource(R.drawable.edittextstyledark);
        }

        //Para saber si es una modificacion de registro o es un registro nuevo
        final int idPropiaIntent;

        // 0 is the default when the extra is absent, so 0 marks a new record and any other value
        // an edit of that id.
        idPropiaIntent=getIntent().getIntExtra("idPropia",0);

        if(idPropiaIntent!=0){
            CPPropia propia=new BDCuentasPropias(getApplicationContext()).obtenerPropia(idPropiaIntent);
            etNameNP.setText(propia.getNombre());
            // The stored code is encoded, so it is decoded for display; insertarNuevoPropia
            // re-encodes whatever the field holds on save.
            etCodeNP.setText(EncryptUtils.decode(this,propia.getCodigo()));
            etExpDateNP.setText(propia.getFechavencimiento());
        }

        // The picker opens only when the date field gains focus; losing focus does nothing.
        etExpDateNP.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b){
                    showTimePickerDialog();
                }
            }
        });

        Button btnOk=(Button)findViewById(R.id.btnAceptarNP);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Saving runs before finish, and finish reports RESULT_OK so the calling fragment
                // rebuilds its list.
                insertarNuevoPropia(idPropiaIntent);

                finish();

            }
        });

        Button btnCancel=(Button)findViewById(R.id.btnCancelarNP);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel also goes through the overridden finish, so it reports RESULT_OK as well.
                finish();
            }
        });
    }

    /**
     * idProp 0 inserts a new row; any other value updates the row with that id. The reminder is
     * armed before the write and does not depend on its outcome.
     */
    private void insertarNuevoPropia(int idProp){
        BDCuentasPropias admin=new BDCuentasPropias(getApplicationContext());

        ContentValues registro=new ContentValues();

        registro.put("nombre",etNameNP.getText().toString());
        registro.put("codigo",EncryptUtils.encode(this,etCodeNP.getText().toString()));
        registro.put("fechavencimiento",etExpDateNP.getText().toString());

        // Only the picker sets dateExpire, so editing a record without choosing a new date
        // schedules no alarm; nor does an unchecked reminder box.
        if(dateExpire!=null && cbRememberPropia.isChecked()){
            Calendar cal=Calendar.getInstance();
            // 59 horas antes del vencimiento
            long diffDate=dateExpire-cal.getTimeInMillis()-212400000L;

            // The subtracted offset is 212400000 ms. Example: an expiry 100 hours after now leaves
            // a delay of 41 hours, while an expiry within 59 hours gives zero or less and no
            // alarm.
            if(diffDate>0){
                scheduleNotification(getNotification(this.getResources().getString(R.string.vencimientoPropia)),diffDate);
            }

        }

        if(idProp!=0) admin.modificarPropia(registro, idProp);
        else admin.insertarPropia(registro);

    }

    @Override
    public void finish() {
        setResult(RESULT_OK);
        super.finish();
    }

    private void showTimePickerDialog(){
        int theme;

        // The dialog style runs opposite to the app theme. When ThemeManager reports theme 0,
        // theme becomes 1 and the light date-picker style is used; any other theme gets the plain
        // DatePicker style.
        if(ThemeManager.getInstance().getCurrentTheme()==0) theme=1;
        else theme=0;

        DatePickerDialog.Builder builder = new DatePickerDialog.Builder((theme!=0?R.style.Material_App_Dialog_DatePicker_Light:R.style.Material_App_Dialog_DatePicker)) {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {

                DatePickerDialog dialog = (DatePickerDialog)fragment.getDialog();

                // The field shows dd/MM/yyyy, the format NotificationPublisher parses, while
                // dateExpire keeps the picked date in milliseconds for the alarm.
                String date = dialog.getFormattedDate(new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()));

                dateExpire=dialog.getDate();
                etExpDateNP.setText(date);

                super.onPositiveActionClicked(fragment);
            }
        };

        builder.positiveAction(getResources().getString(android.R.string.ok))
                .negativeAction("Cancelar");

        DialogFragment fragment = DialogFragment.newInstance(builder);

        fragment.show(getSupportFragmentManager(), null);
    }

    /**
     * Arms one non-repeating alarm that broadcasts the notification to NotificationPublisher after
     * delay ms of elapsed realtime, waking the device if needed. The random id from 0 to 99 serves
     * as both the PendingIntent request code and the notification id. With FLAG_UPDATE_CURRENT, an
     * equal pending intent takes the new extras.
     */
    private void scheduleNotification(Notification notification,long delay){

        Random random=new Random();
        int id=random.nextInt(100);

        Intent notificationIntent=new Intent(this, NotificationPublisher.class);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, id);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION,notification);

        PendingIntent pendingIntent=PendingIntent.getBroadcast(this,id,notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        long fututreInMillis=SystemClock.elapsedRealtime()+delay;
        AlarmManager alarmManager=(AlarmManager)getSystemService(ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,fututreInMillis,pendingIntent);
    }

    /**
     * Builds the reminder with the app name as title and the given text as body.
     */
    private Notification getNotification(String content){
        // From API 26 a notification needs a channel; NotificationUtils gives the builder there.
        Notification.Builder builder=Build.VERSION.SDK_INT >= 26
                ? new NotificationUtils(this).getAndroidChannelNotification(this.getString(R.string.app_name), content)
                : new Notification.Builder(this);
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(content);
        builder.setSmallIcon(R.drawable.ic_utiletecsamaterial);

        return builder.build();
    }
}
