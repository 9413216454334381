/*
 * Settings screen for call and SMS records, linking clickable labels to three dialogs and two
 * radio buttons to the friend-price preference. Each dialog picks a light or dark style from
 * readDarkDay, builds a SimpleDialog and shows it inside a DialogFragment. Its positive action
 * writes through PreferenceManager and then calls super so the library can finish the action. The
 * listeners are fields set at construction, so they already exist when onCreateView wires them.
 * The radio buttons are restored from storage before their listeners are attached.
 */
package cu.lestebang.utiletecsalite.lite.Configuracion.RegistroConfFrag;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;

import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;

/**
 * Keeps no data of its own: every value is read from and written to PreferenceManager.
 */
public class regConfFragment extends Fragment {

    /**
     * Assigned in onCreateView and used only there.
     */
    private RadioButton rbFreeFriend, rb20centsFriend;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_reg_conf, container, false);

        // The title and its description both open the graph-size dialog, so a tap anywhere on that
        // row works.
        v.findViewById(R.id.tvConfigGraphSize).setOnClickListener(btnConfigGraphSize);
        v.findViewById(R.id.tvDescConfigGraphSize).setOnClickListener(btnConfigGraphSize);

        v.findViewById(R.id.tvRecordsLimit).setOnClickListener(btnConfigRecordsLimits);
        v.findViewById(R.id.tvDescRecordsLimit).setOnClickListener(btnConfigRecordsLimits);

        // Only the title label opens the minute-cost dialog.
        v.findViewById(R.id.tvMinuteCost).setOnClickListener(btnMinuteCosts);

        rb20centsFriend = v.findViewById(R.id.rb20centsFriend);
        rbFreeFriend = v.findViewById(R.id.rbFreeFriend);

        // The "20" and "gratis" options are reflected and saved here. Unchecking writes nothing.
        if (PreferenceManager.readVFriendPrice(getContext()).equals("20")) {
            rb20centsFriend.setChecked(true);
        } else if (PreferenceManager.readVFriendPrice(getContext()).equals("gratis")) {
            rbFreeFriend.setChecked(true);
        }

        // Attached after the restore above, so setting the checked state from storage does not
        // write the value back. If the stored price is neither value, both buttons stay unchecked.
        rbFreeFriend.setOnCheckedChangeListener((buttonView1, isChecked) -> {
            if (isChecked) {
                PreferenceManager.saveFriendPrice(getContext(), "gratis");
            }
        });

        rb20centsFriend.setOnCheckedChangeListener((buttonView1, isChecked) -> {
            if (isChecked) {
                PreferenceManager.saveFriendPrice(getContext(), "20");
            }
        });

        return v;
    }

    /**
     * A field initializer runs at construction, so this is non-null before onCreateView registers
     * it.
     */
    private final View.OnClickListener btnMinuteCosts = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            int style;
            // readDarkDay false selects the light style, true the dark one.
            if (!PreferenceManager.readDarkDay(getContext())) {
                style = R.style.SimpleDialogLight;
            } else {
                style = R.style.SimpleDialog;
            }

            SimpleDialog.Builder builder = new SimpleDialog.Builder(style) {
                @Override
                protected void onBuildDone(Dialog dialog) {
                    // Makes the dialog full width and only as tall as its content.
                    dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    EditText inmaxmoney = dialog.findViewById(R.id.etMinsCost);
                    // Prefills the field with the stored int as text, for example 15 becomes "15".
                    inmaxmoney.setText(String.valueOf(PreferenceManager.readMinsCost(regConfFragment.this.getContext())));
                }

                @Override
                public void onPositiveActionClicked(DialogFragment fragment) {
                    try {
                        EditText inmaxmoney = fragment.getDialog().findViewById(R.id.etMinsCost);
                        // An empty field saves nothing and shows the inNum prompt instead.
                        if (!inmaxmoney.getText().toString().equals("")) {
                            // Integer.valueOf throws NumberFormatException on non-digit text or
                            // values beyond int range, such as "99999999999". That and a null view
                            // are both caught here.
                            PreferenceManager.saveMinsCost(regConfFragment.this.getContext(), Integer.valueOf(inmaxmoney.getText().toString()));
                            Toast.makeText(regConfFragment.this.getContext(), R.string.cert_error, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(regConfFragment.this.getContext(), R.string.inNum, Toast.LENGTH_LONG).show();
                        }
                    } catch (NullPointerException | NumberFormatException e) {
                        e.printStackTrace();
                    }

                    // Runs after the try whatever happened, so the dialog finishes its positive
                    // action even when nothing was saved.
                    super.onPositiveActionClicked(fragment);
                }
            };

            builder.title(getString(R.string.rgZonaEspecial))
                    .positiveAction(getString(android.R.string.ok))
                    .negativeAction(getString(R.string.cancelar))
                    .contentView(R.layout.custom_mins_cost_dialog);

            // The builder's overrides above run once the DialogFragment builds and shows the
            // dialog.
            DialogFragment fragment = DialogFragment.newInstance(builder);

            fragment.show(getFragmentManager(), null);
        }
    };

    private final View.OnClickListener btnConfigGraphSize = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            int style;
            if (!PreferenceManager.readDarkDay(getContext())) {
                style = R.style.SimpleDialogLight;
            } else {
                style = R.style.SimpleDialog;
            }

            SimpleDialog.Builder builder = new SimpleDialog.Builder(style) {
                @Override
                protected void onBuildDone(Dialog dialog) {
                    dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    // The field is shown with the currently stored value.
                    EditText itHoraIni = dialog.findViewById(R.id.etMaxMoney);
                    itHoraIni.setText(String.valueOf(PreferenceManager.readMaxM(regConfFragment.this.getContext())));
                }

                @Override
                public void onPositiveActionClicked(DialogFragment fragment) {
                    try {
                        // Text such as "abc" throws NumberFormatException, which is caught, and
                        // the stored value is left as it was. A negative number like "-3" parses
                        // and is saved, because no range is checked.
                        EditText inmaxmoney = fragment.getDialog().findViewById(R.id.etMaxMoney);
                        // An empty field falls back to 5
                        PreferenceManager.saveMaxM(regConfFragment.this.getContext(), Integer.valueOf(inmaxmoney.getText().toString().equals("") ? "5" : inmaxmoney.getText().toString()));
                    } catch (NullPointerException | NumberFormatException e) {
                        e.printStackTrace();
                    }

                    super.onPositiveActionClicked(fragment);
                }
            };

            builder.title(getString(R.string.tecsmsgm))
                    .positiveAction(getString(android.R.string.ok))
                    .negativeAction(getString(R.string.cancelar))
                    .contentView(R.layout.custom_callsms_graph_dialog);

            DialogFragment fragment = DialogFragment.newInstance(builder);

            fragment.show(getFragmentManager(), null);
        }
    };

    private final View.OnClickListener btnConfigRecordsLimits = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            int style;
            if (!PreferenceManager.readDarkDay(getContext())) {
                style = R.style.SimpleDialogLight;
            } else {
                style = R.style.SimpleDialog;
            }

            // getSelectedValue is the text of the chosen item, so "Ilimitado" matches none of the
            // numeric strings and falls through to -1.
            SimpleDialog.Builder builder = new SimpleDialog.Builder(style) {
                @Override
                public void onPositiveActionClicked(DialogFragment fragment) {
                    // -1 stands for no limit
                    if (getSelectedValue().toString().equals("10")) {
                        PreferenceManager.savelimitLogs(regConfFragment.this.getContext(), 10);
                    } else if (getSelectedValue().toString().equals("50")) {
                        PreferenceManager.savelimitLogs(regConfFragment.this.getContext(), 50);
                    } else if (getSelectedValue().toString().equals("100")) {
                        PreferenceManager.savelimitLogs(regConfFragment.this.getContext(), 100);
                    } else {
                        PreferenceManager.savelimitLogs(regConfFragment.this.getContext(), -1);
                    }
                    super.onPositiveActionClicked(fragment);
                }
            };

            // Maps the stored limit to the preselected item. 50 gives index 1, and anything other
            // than 10, 50 or 100, including -1, gives index 3.
            int limit = PreferenceManager.readlimitLogs(getContext());
            int index;
            if (limit == 10) {
                index = 0;
            } else if (limit == 50) {
                index = 1;
            } else if (limit == 100) {
                index = 2;
            } else {
                index = 3;
            }

            // This item order must match both the index mapping above and the string tests in
            // onPositiveActionClicked, or the wrong item is preselected or saved.
            builder
                    .items(new String[]{"10", "50", "100", "Ilimitado"}, index)
                    .title(getString(R.string.sfrm))
                    .positiveAction(getString(android.R.string.ok))
                    .negativeAction(getString(R.string.cancelar));

            DialogFragment fragment = DialogFragment.newInstance(builder);

            // No tag is given, so nothing here looks the dialog up later.
            fragment.show(getFragmentManager(), null);
        }
    };
}
