/*
 * Builds the appearance settings screen, with seven checkboxes that pick which sections the home
 * view shows, a radio group that picks a color theme, and a switch for night mode. The home
 * selection is kept as one string made by joining checkbox id names, read once through
 * readViewHome and saved again after every toggle. A name being present in the string means its
 * box is checked. The theme and night mode values go straight into the default SharedPreferences
 * under "current_theme" and "dark_theme", and each change recreates the activity so the new look
 * takes effect.
 */
package cu.lestebang.utiletecsalite.lite.Configuracion.AppearanceConfFrag;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.Toast;

import com.rey.material.widget.CheckBox;

import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;

public class appeaConfFragment extends Fragment {

    /**
     * Set and used only inside onCreateView.
     */
    private View rootView;

    /**
     * Assigned just before the theme listener is registered, so it is non-null whenever a theme or
     * night mode listener runs.
     */
    private SharedPreferences sharedPref;
    private RadioGroup rgSelectTheme;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_appea_conf, container, false);

        CheckBox hsSaldo = (CheckBox) rootView.findViewById(R.id.cbHSSaldo);
        CheckBox hsBono = (CheckBox) rootView.findViewById(R.id.cbHSBono);
        CheckBox hs99 = (CheckBox) rootView.findViewById(R.id.cbHS99);
        CheckBox hsAnonima = (CheckBox) rootView.findViewById(R.id.cbHSAnonima);
        CheckBox hsRecarga = (CheckBox) rootView.findViewById(R.id.cbHSRecarga);
        CheckBox hsTransferencia = (CheckBox) rootView.findViewById(R.id.cbHSTransferencia);
        CheckBox hsPlanes = (CheckBox) rootView.findViewById(R.id.cbHSPlanes);

        // A one-element array because lambdas can only capture effectively final locals. All seven
        // listeners share this single element, so each one sees the edits made by the others and
        // saves the full combined string.
        String[] viewHome = {PreferenceManager.readViewHome(getContext())};

        // Initial states are set before any listener is attached, so restoring them writes nothing
        // back. The test is a substring search: a stored value of "cbHSSaldocbHS99" checks only
        // the Saldo and 99 boxes.
        if (viewHome[0].contains("cbHSSaldo")) {
            hsSaldo.setChecked(true);
        }

        if (viewHome[0].contains("cbHSBono")) {
            hsBono.setChecked(true);
        }

        if (viewHome[0].contains("cbHS99")) {
            hs99.setChecked(true);
        }

        if (viewHome[0].contains("cbHSAnonima")) {
            hsAnonima.setChecked(true);
        }

        if (viewHome[0].contains("cbHSRecarga")) {
            hsRecarga.setChecked(true);
        }

        if (viewHome[0].contains("cbHSTransferencia")) {
            hsTransferencia.setChecked(true);
        }

        if (viewHome[0].contains("cbHSPlanes")) {
            hsPlanes.setChecked(true);
        }

        // Checking appends the name only when it is absent, so repeated checks never duplicate it.
        // Unchecking removes every occurrence with replace. For example, "cbHSSaldo" becomes
        // "cbHSSaldocbHSBono" when Bono is checked, then "cbHSBono" when Saldo is unchecked.
        hsSaldo.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                if (! viewHome[0].contains("cbHSSaldo")) {
                    viewHome[0] += "cbHSSaldo";
                }
            } else {
                viewHome[0] = viewHome[0].replace("cbHSSaldo", "");
            }
            // The whole string is saved on every change, not just the name that was toggled.
            PreferenceManager.saveViewHome(getContext(), viewHome[0]);
        });

        // Follows the same append-or-remove-then-save pattern as the Saldo box, here for its own
        // name.
        hsBono.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                if (! viewHome[0].contains("cbHSBono")) {
                    viewHome[0] += "cbHSBono";
                }
            } else {

                viewHome[0] = viewHome[0].replace("cbHSBono", "");

            }
            PreferenceManager.saveViewHome(getContext(), viewHome[0]);
        });

        hs99.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                if (! viewHome[0].contains("cbHS99")) {
                    viewHome[0] += "cbHS99";
                }
            } else {

                viewHome[0] = viewHome[0].replace("cbHS99", "");

            }
            PreferenceManager.saveViewHome(getContext(), viewHome[0]);
        });

        hsAnonima.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                if (! viewHome[0].contains("cbHSAnonima")) {
                    viewHome[0] += "cbHSAnonima";
                }
            } else {

                viewHome[0] = viewHome[0].replace("cbHSAnonima", "");

            }
            PreferenceManager.saveViewHome(getContext(), viewHome[0]);
        });

        hsRecarga.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                if (! viewHome[0].contains("cbHSRecarga")) {
                    viewHome[0] += "cbHSRecarga";
                }
            } else {

                viewHome[0] = viewHome[0].replace("cbHSRecarga", "");

            }
            PreferenceManager.saveViewHome(getContext(), viewHome[0]);
        });

        hsTransferencia.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                if (! viewHome[0].contains("cbHSTransferencia")) {
                    viewHome[0] += "cbHSTransferencia";
                }
            } else {

                viewHome[0] = viewHome[0].replace("cbHSTransferencia", "");

            }
            PreferenceManager.saveViewHome(getContext(), viewHome[0]);
        });

        // Last of the seven identical handlers. A new home section needs its own name, an initial
        // check above and a handler like this one.
        hsPlanes.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                if (! viewHome[0].contains("cbHSPlanes")) {
                    viewHome[0] += "cbHSPlanes";
                }
            } else {

                viewHome[0] = viewHome[0].replace("cbHSPlanes", "");

            }
            PreferenceManager.saveViewHome(getContext(), viewHome[0]);
        });

        // The framework PreferenceManager is written out in full because the import of that name
        // refers to the app's own util class.
        sharedPref = android.preference.PreferenceManager.getDefaultSharedPreferences(getContext());
        rgSelectTheme = (RadioGroup) rootView.findViewById(R.id.rgSelectTheme);
        // No radio button is checked here from the stored theme, and the layout keeps the radios
        // from restoring a checked state, so only a change made by the user writes a value.
        rgSelectTheme.setOnCheckedChangeListener((radioGroup, i) -> {
            // Each case stores a fixed theme name and then recreates the activity so it is rebuilt
            // with that theme. An id that matches no case stores nothing and does not recreate.
            switch (i) {
                // We check which radio button is selected
                case R.id.radioButtonDef:
                    // apply() updates the in-memory preferences at once and writes to disk in the
                    // background, so the recreated activity already sees the new value.
                    sharedPref.edit().putString("current_theme", "Lilac").apply();
                    getActivity().recreate();
                    break;

                case R.id.radioButtonPur:
                    sharedPref.edit().putString("current_theme", "DeepPurple").apply();
                    getActivity().recreate();
                    break;

                case R.id.radioButtonRoj:
                    sharedPref.edit().putString("current_theme", "Red").apply();
                    getActivity().recreate();
                    break;

                case R.id.radioButtonRos:
                    sharedPref.edit().putString("current_theme", "Pink").apply();
                    getActivity().recreate();
                    break;

                case R.id.radioButtonNar:
                    sharedPref.edit().putString("current_theme", "DeepOrange").apply();
                    getActivity().recreate();
                    break;

                case R.id.radioButtonMar:
                    sharedPref.edit().putString("current_theme", "Brown").apply();
                    getActivity().recreate();
                    break;

                case R.id.radioButtonAzu:
                    sharedPref.edit().putString("current_theme", "Blue").apply();
                    getActivity().recreate();
                    break;

                case R.id.radioButtonCia:
                    sharedPref.edit().putString("current_theme", "Cyan").apply();
                    getActivity().recreate();
                    break;

                case R.id.radioButtonTea:
                    sharedPref.edit().putString("current_theme", "Teal").apply();
                    getActivity().recreate();
                    break;

                case R.id.radioButtonVer:
                    sharedPref.edit().putString("current_theme", "Mint").apply();
                    getActivity().recreate();
                    break;

                case R.id.radioButtonAmb:
                    sharedPref.edit().putString("current_theme", "Amber").apply();
                    getActivity().recreate();
                    break;

                case R.id.radioButtonAzuG:
                    sharedPref.edit().putString("current_theme", "BlueGrey").apply();
                    getActivity().recreate();
                    break;
            }
        });
        //Activar Nightmode
        Switch sNightMode = (Switch) rootView.findViewById(R.id.swNightMode);
        // The switch is initialised before its listener is attached, so showing the stored state
        // does not trigger a write and a recreate.
        sNightMode.setChecked(PreferenceManager.readDarkDay(getContext()));
        sNightMode.setOnCheckedChangeListener((compoundButton, b) -> {
            // Written straight to the default preferences under "dark_theme", while the initial
            // state above comes from the app's readDarkDay helper.
            sharedPref.edit().putBoolean("dark_theme", b).apply();

            getActivity().recreate();

            // A long toast with the restartApp string is shown after the recreate request, using
            // the fragment's context.
            Toast.makeText(getContext(), R.string.restartApp, Toast.LENGTH_LONG).show();

        });



        return rootView;
    }
}
