/*
 * Lets the user check a mail account's storage and delete mail from chosen folders, and keeps the
 * credentials and a notification percentage in preferences. onCreateView links two checkboxes to
 * PreferenceManager and two buttons to background tasks. Each task shows the shared ProgressDialog
 * field, runs one EmailReceiver call on a worker thread, and then updates views or toasts on the
 * main thread only while the fragment is still added. The folder button leads to a multi-choice
 * dialog whose OK button starts the clearing task. The same address and password pass through all
 * three tasks.
 */
package cu.lestebang.utiletecsalite.lite.nautaInternet.correo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;

import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;
import cu.lestebang.utiletecsalite.lite.util.Util;

import java.util.ArrayList;

public class CorreoFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Created in onCreateView and used by all three tasks from their worker threads.
     */
    private EmailReceiver emailReceiver;
    private EditText etEmail;
    private TextInputEditText etPasswordEmail;
    CheckBox cbNotificar;
    /**
     * Holds the saved credential string in "user:password" form; it is read again when the notify
     * box is checked.
     */
    String up;

    private TextView tvDescripcionEmail;

    private OnFragmentInteractionListener mListener;

    /**
     * Shared by all three tasks: each onPreExecute replaces it with a new dialog, and each
     * onPostExecute dismisses whichever dialog is current.
     */
    private ProgressDialog progressDialoge;
    private ProgressBar firstBar = null;

    public CorreoFragment() {
        // Required empty public constructor
    }


    /**
     * Puts both strings in the argument bundle, which Android keeps when it recreates the
     * fragment.
     */
    public static CorreoFragment newInstance(String param1, String param2) {
        CorreoFragment fragment = new CorreoFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString(ARG_PARAM1);
            getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
     final View root = inflater.inflate(R.layout.fragment_correo, container, false);
        etEmail = root.findViewById(R.id.etEmail);
        etPasswordEmail =  root.findViewById(R.id.etPasswordEmail);
        // With the dark setting on, both fields get the dark background drawable.
        if(PreferenceManager.readDarkDay(getContext())){
            etEmail.setBackgroundResource(R.drawable.edittextstyledark);
            etPasswordEmail.setBackgroundResource(R.drawable.edittextstyledark);
        }

        CheckBox cbUSP= root.findViewById(R.id.cbSaveUP);
        cbNotificar= root.findViewById(R.id.cbNotificar);

        up = PreferenceManager.readUSP(getContext());

        // Both the load marker string and the empty string mean no credentials are saved. Because
        // the password split has limit 2, it keeps everything after the first colon: "ana:p:w"
        // gives user "ana" and password "p:w".
        if(!up.equals("cu.lestebang.utiletecsa.usp.load")&&!up.equals("")){
            etEmail.setText(up.split(":")[0]);
            etPasswordEmail.setText(up.split(":", 2)[1]);
            cbUSP.setChecked(true);
        }

        // Checking the box saves both fields joined by a colon, or shows a toast and unchecks the
        // box if either field is empty. Unchecking saves "", which the load step above treats as
        // nothing saved.
        cbUSP.setOnCheckedChangeListener((compoundButton, b) -> {
            if(b){
                String usuario = etEmail.getText().toString();
                String password = etPasswordEmail.getText().toString();
                if(usuario.equals("")||password.equals("")){
                    Toast.makeText(getContext(), R.string.hfcv, Toast.LENGTH_SHORT).show();
                    cbUSP.setChecked(false);
                }
                else
                    PreferenceManager.saveUSP(getContext(), usuario + ":" + password);
            }
            else
                PreferenceManager.saveUSP(getContext(), "");
        });

        // The notify box starts checked exactly when a non-empty percentage is stored.
        if(!PreferenceManager.readPercentN(getContext()).equals("")) cbNotificar.setChecked(true);
        else cbNotificar.setChecked(false);
        // Notifications require saved credentials; without them the box is reverted. That revert
        // fires this listener again with b false, which stores the empty percentage.
        cbNotificar.setOnCheckedChangeListener((compoundButton, b) -> {
            if(b){
                up = PreferenceManager.readUSP(getContext());
                if(!up.equals("cu.lestebang.utiletecsa.usp.load")&&!up.equals(""))
                    selectPercent();
                else {
                    Toast.makeText(getContext(), R.string.notifySaveNautaMail, Toast.LENGTH_LONG).show();
                    cbNotificar.setChecked(false);
                }

            }
            else
                PreferenceManager.savePercentN(getContext(), "");

        });

        tvDescripcionEmail = root.findViewById(R.id.tvDescripcionEmail);
        // A new receiver is built each time the view is created, so tasks started from this view
        // use this instance.
        emailReceiver = new EmailReceiver(getContext());
        firstBar = root.findViewById(R.id.firstBar);

        Button btnInfo = root.findViewById(R.id.btnEmailInfo);
        btnInfo.setOnClickListener(view -> {
            // Both buttons check connectivity first and then require both fields to be non-empty.
            if(Util.isConected(getContext())){
                String usuario = etEmail.getText().toString();
                if (usuario.equals("") || etPasswordEmail.getText().toString().equals(""))
                    Toast.makeText(getContext(), R.string.checkDataInputMail, Toast.LENGTH_LONG).show();
                else{
                    if(!usuario.contains("@"))
                        usuario=usuario+"@nauta.cu";

                    // The thread-pool executor lets this task run alongside other AsyncTasks
                    // instead of waiting in the default serial queue.
                    new getEmailInfo(usuario, etPasswordEmail.getText().toString()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                }
            }
            else
                Toast.makeText(getContext(), R.string.web_mms_fragmentConnection, Toast.LENGTH_LONG).show();
        });

        Button btnClean = root.findViewById(R.id.btnEmailClean);
        btnClean.setOnClickListener(view -> {
            if(Util.isConected(getContext())){

                String usuario = etEmail.getText().toString();
                if (usuario.equals("") || etPasswordEmail.getText().toString().equals(""))
                    Toast.makeText(getContext(), R.string.checkDataInputMail, Toast.LENGTH_LONG).show();
                else{
                    if(!usuario.contains("@"))
                        usuario=usuario+"@nauta.cu";

                    // Only lists the folders; nothing is deleted until the user confirms in the
                    // folder dialog.
                    new getEmailFolders(usuario, etPasswordEmail.getText().toString()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
            else
                Toast.makeText(getContext(), R.string.web_mms_fragmentConnection, Toast.LENGTH_LONG).show();

        });


       return root;
    }


    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Shows a slider dialog, themed by the dark setting, for the notification percentage. OK
     * stores the value and Cancel unchecks the notify box.
     */
    private void selectPercent() {
        int theme=R.style.SimpleDialog;
        if (!(PreferenceManager.readDarkDay(getContext())))
            theme=R.style.SimpleDialogLight;
        Dialog.Builder builder = new SimpleDialog.Builder(theme) {
            @Override
            protected void onBuildDone(Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                SeekBar sb =  dialog.findViewById(R.id.seekBarNP);
                TextView tvPercentN= dialog.findViewById(R.id.tvPercentN);
                String value =PreferenceManager.readPercentN(CorreoFragment.this.getContext());
                // Sets the slider to the stored percentage, parsed from its decimal string.
                if (!value.equals("")) sb.setProgress(Integer.valueOf(value));

                sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                        // Updates the label as the slider moves; progress 35 shows "35%".
                        tvPercentN.setText(String.valueOf(progress)+"%");
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

            }

            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                SeekBar sb = fragment.getDialog().findViewById(R.id.seekBarNP);
                // A percentage of 0 is not stored, so OK at 0 leaves the stored value unchanged
                // and the box still checked.
                if(sb.getProgress()!=0)
                    PreferenceManager.savePercentN(CorreoFragment.this.getContext(), String.valueOf(sb.getProgress()));

                super.onPositiveActionClicked(fragment);
            }

            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                // Unchecking here fires the notify listener, which clears the stored percentage.
                cbNotificar.setChecked(false);
                super.onNegativeActionClicked(fragment);
            }
        };
        builder.title(getString(R.string.nautaPercent))
                .positiveAction(getString(android.R.string.ok))
                .negativeAction(getString(R.string.cancelar))
                .contentView(R.layout.custom_percent_dialog);

        DialogFragment fragment = DialogFragment.newInstance(builder);
        fragment.show(getFragmentManager(), null);
    }

    /**
     * Fetches two storage figures for the account and shows them in the text view and the progress
     * bar.
     */
    private class getEmailInfo extends AsyncTask {

        final String mail;
        final String pass;
        Long[] storage;

        getEmailInfo(String mail, String pass) {
            this.mail = mail;
            this.pass = pass;
        }

        @Override
        protected void onPreExecute() {
            progressDialoge = new ProgressDialog(getActivity());
            progressDialoge.setMessage(getString(R.string.fragm_nauta_load_dialog));
            progressDialoge.setCanceledOnTouchOutside(false);
            progressDialoge.show();
            // Cancelling the dialog, for example with the back key, cancels the task. AsyncTask
            // then skips onPostExecute, so no result is shown.
            progressDialoge.setOnCancelListener(dialog -> cancel(true));

            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs on a worker thread; AsyncTask makes this field visible to onPostExecute on the
            // main thread.
            storage = emailReceiver.getInfo(mail, pass);
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            // Skips all view and resource work if the fragment was detached while the request ran,
            // since getString and the views need an attached fragment.
            if (isAdded()) {
                getResources().getString(R.string.app_name);
                if (progressDialoge != null && progressDialoge.isShowing())
                    progressDialoge.dismiss();

                // A null array or a missing entry counts as failure. Entry 0 becomes the bar
                // maximum and entry 1 its progress, both divided by 1024: 20480 and 5120 give max
                // 20 and progress 5.
                if (storage != null && storage[0] != null && storage[1] != null) {

                    tvDescripcionEmail.setText(getString(R.string.usedStorage, String.valueOf(storage[0] / 1024), String.valueOf(storage[1] / 1024)));
                    firstBar.setMax((int) (storage[0] / 1024));
                    firstBar.setProgress((int) (storage[1] / 1024));
                } else
                try {
                    // The catch covers the case where getContext returns null and the toast
                    // throws.
                    Toast.makeText(getContext(), R.string.checkDataInputMail2, Toast.LENGTH_LONG).show();
                } catch(NullPointerException e){
                    Log.v("Null", "Null context");}
            }
            super.onPostExecute(o);
        }
    }

    /**
     * Lists the account's folders, then opens a multi-choice dialog; confirming it starts
     * clearEmail for the chosen folders.
     */
    private class getEmailFolders extends AsyncTask {

        final String mail;
        final String pass;
        String[] folders;

        getEmailFolders(String mail, String pass) {
            this.mail = mail;
            this.pass = pass;
        }

        @Override
        protected void onPreExecute() {

            // The dialog is always new at this point, so isShowing is false and only isAdded
            // decides whether it is shown.
            progressDialoge = new ProgressDialog(getActivity());
            if (isAdded()&& !progressDialoge.isShowing()) {
                progressDialoge.setMessage(getString(R.string.fragm_nauta_load_dialog));
                progressDialoge.setCanceledOnTouchOutside(false);
                progressDialoge.show();
                progressDialoge.setOnCancelListener(dialog -> cancel(true));
            }
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            folders = emailReceiver.getInfoFolder(mail,pass);
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            if (isAdded()) {
                getResources().getString(R.string.app_name);
                if (progressDialoge != null && progressDialoge.isShowing())
                    progressDialoge.dismiss();

                CharSequence[] cs = new CharSequence[folders.length + 1];
                CharSequence[] folderCS = cs;
                cs[0]="TODO";
                int index = 1;
                for (String fold : folders) {
                    cs[index] = fold;
                    index++;
                }

                // An empty result shows a toast, but the dialog still opens with only the leading
                // entry.
                if (folders.length == 0)
                    Toast.makeText(getContext(), R.string.notGetFolders, Toast.LENGTH_SHORT).show();

                // Holds the checked positions as boxed Integers, in the order they were checked.
                final ArrayList selectedItems = new ArrayList();

                // Passing Integer.valueOf to remove deletes the matching value rather than the
                // element at that index.
                DialogInterface.OnMultiChoiceClickListener coinsSelectedList = (dialog, which, isChecked) -> {
                    if (isChecked) {
                        // If the user checked the item, add it to the selected items
                        selectedItems.add(which);
                    } else if (selectedItems.contains(which)) {
                        // Else, if the item is already in the array, remove it
                        selectedItems.remove(Integer.valueOf(which));
                    }
                };

                AlertDialog dialog = new AlertDialog.Builder(getContext())
                        .setTitle("Select The Difficulty Level")
                        .setMultiChoiceItems(folderCS, null, coinsSelectedList)
                        .setPositiveButton("OK", (dialog1, which) -> {
                            String[] selectedFolders = new String[selectedItems.size()];

                            int i = 0;
                            for (Object obj : selectedItems) {
                                int select = Integer.valueOf(obj.toString());
                                selectedFolders[i] = folderCS[select].toString();
                                i++;
                            }
                            // Reuses the credentials captured when getEmailFolders was created.
                            new clearEmail(mail,pass,selectedFolders).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        })
                        .setNegativeButton("Cancel", (dialog12, which) -> {
                        })
                        .create();
                dialog.show();
            }
            super.onPostExecute(o);
        }
    }

    /**
     * Deletes mail from the selected folders and reports the result in a toast.
     */
    private class clearEmail extends AsyncTask {

        final String mail;
        final String pass;
        final String[] selectedFolders;
        /**
         * Stays false unless the receiver reports success.
         */
        boolean ok=false;

        clearEmail(String mail, String pass,String[] folders) {
            this.mail = mail;
            this.pass = pass;
            selectedFolders=folders;
        }

        @Override
        protected void onPreExecute() {

            // Unlike getEmailInfo, this task shows a dialog only while the fragment is added; if
            // it is not, the previous task's dialog stays in the field.
            if (isAdded()) {
                progressDialoge = new ProgressDialog(getActivity());
                progressDialoge.setMessage(getString(R.string.fragm_nauta_load_dialog));
                progressDialoge.setCanceledOnTouchOutside(false);
                progressDialoge.show();
                progressDialoge.setOnCancelListener(dialog -> cancel(true));
            }
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs on a worker thread with the folder labels exactly as chosen in the dialog.
            ok = emailReceiver.clearEmail(mail, pass, selectedFolders);
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            if (isAdded()) {
                if (progressDialoge != null && progressDialoge.isShowing())
                    progressDialoge.dismiss();
                // Each toast is wrapped so that a null context is logged rather than thrown.
                if (ok)
                    try{
                        Toast.makeText(getContext(), R.string.deleted, Toast.LENGTH_LONG).show();
                    } catch(NullPointerException e){
                        Log.v("Null", "Null context");}
                else
                    try{
                    Toast.makeText(getContext(), R.string.notOper, Toast.LENGTH_LONG).show();
                } catch(NullPointerException e){
                    Log.v("Null", "Null context");}

            }
            super.onPostExecute(o);
        }
    }
}
