/*
 * Dialog for entering hours, minutes and seconds. The positive button saves them as one "h:m:s"
 * string through PreferenceManager.saveTiempoRestante. The neutral button cancels the two
 * remaining-time alarms, stores "0:0:0" and clears the fields. The negative button only closes the
 * dialog. The fields are set up in onCreateDialog and read only by the button callbacks.
 */
package cu.lestebang.utiletecsalite.lite.nautaInternet.nauta;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;

public class TimerRemaingFragment extends DialogFragment {

    private EditText etHour;
    private EditText etMin;
    private EditText etSec;

    /**
     * Creates the dialog without arguments; all of its state comes from the inflated fields.
     */
    static TimerRemaingFragment newInstance() {
        return new TimerRemaingFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflated with a null root because the AlertDialog provides the parent view.
        View view = inflater.inflate(R.layout.dialog_add_time, null);
        etHour = view.findViewById(R.id.etHour);
        etMin = view.findViewById(R.id.etMin);
        etSec = view.findViewById(R.id.etSec);

        builder.setView(view)
                .setPositiveButton(R.string.programar, (dialog, which) -> {
                    String hour = etHour.getText().toString();
                    String min = etMin.getText().toString();
                    String sec = etSec.getText().toString();

                    // If all three fields are empty, a message is shown and nothing is saved.
                    if(hour.equals("") && min.equals("") && sec.equals("")){
                        Toast.makeText(getActivity().getApplicationContext(), R.string.hfcv, Toast.LENGTH_LONG).show();
                    }else {
                        // Empty fields become "0", so the stored string always has three parts;
                        // for example, "", "30" and "" give "0:30:0".
                        if(hour.equals("")) hour = "0";
                        if(min.equals("")) min = "0";
                        if(sec.equals("")) sec = "0";

                        PreferenceManager.saveTiempoRestante(getActivity(), hour+":"+min+":"+sec);
                        Toast.makeText(getActivity(), R.string.progDone, Toast.LENGTH_LONG).show();
                    }
                })
                .setNeutralButton(R.string.stop, (dialog, which) -> {
                    AlarmManager alarmManager = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
                    Intent intentAlarm = new Intent(getActivity(), AlarmReceiverRemainTime.class);
                    // cancel only removes an alarm whose PendingIntent matches this one, meaning
                    // the same receiver class and request code 782018.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), 782018, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
                    if (alarmManager != null) {
                        alarmManager.cancel(pendingIntent);
                    }

                    intentAlarm = new Intent(getActivity(), AlarmReceiverRemainTimeAlertEnd.class);
                    // The end-alert alarm uses a different receiver class and request code 782019,
                    // so it needs its own cancel.
                    pendingIntent = PendingIntent.getBroadcast(getActivity(), 782019, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
                    if (alarmManager != null) {
                        alarmManager.cancel(pendingIntent);
                    }
                    // Stores a zero time, which replaces whatever time was saved before.
                    PreferenceManager.saveTiempoRestante(getActivity(), "0:0:0");

                    etHour.setText("");
                    etMin.setText("");
                    etSec.setText("");

                    Toast.makeText(getActivity(), R.string.progStoped, Toast.LENGTH_LONG).show();
                })
                .setNegativeButton(R.string.cancelar, (dialog, id) -> TimerRemaingFragment.this.getDialog().cancel());
        return builder.create();
    }
}
