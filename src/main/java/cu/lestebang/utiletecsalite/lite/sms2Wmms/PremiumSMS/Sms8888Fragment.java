/*
 * Shows a fixed list of premium SMS services and turns taps on its rows into text commands sent by
 * SMS. onCreateView builds the rows and wires tap and long-tap handlers that pass each row's ID to
 * click8888 or longClick8888. Those methods either send a fixed command at once or show a material
 * dialog whose OK handler builds the command from spinners, text fields or radio buttons. Every
 * send goes through SendOnCheckSMS, which checks the SMS permission, shows a confirmation dialog
 * and only then calls SendSMS. rootView is set in onCreateView, and the handlers later use it to
 * anchor Snackbars, so the view must exist before any row is tapped.
 */
package cu.lestebang.utiletecsalite.lite.sms2Wmms.PremiumSMS;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;
import com.rey.material.app.ThemeManager;
import com.rey.material.widget.EditText;

import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.sms2Wmms.PremiumSMS.premiumSMS.CustomItemClickListener;
import cu.lestebang.utiletecsalite.lite.sms2Wmms.PremiumSMS.premiumSMS.CustomItemLongClickListener;
import cu.lestebang.utiletecsalite.lite.sms2Wmms.PremiumSMS.premiumSMS.DataPrSMS;
import cu.lestebang.utiletecsalite.lite.sms2Wmms.PremiumSMS.premiumSMS.Recycler_View_AdapterPrSMS;
import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;
import cu.lestebang.utiletecsalite.lite.util.SendSMS;
import cu.lestebang.utiletecsalite.lite.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that lists the services and dispatches row clicks by service ID. It keeps no list state
 * beyond the inflated view; the row data lives only in the lambdas created in onCreateView.
 */
public class Sms8888Fragment extends Fragment {
    /**
     * Used only by SendOnCheckSMS to check whether the SMS permission has been granted.
     */
    private final Util util = new Util();
    /**
     * Inflated layout root, assigned in onCreateView. Validation Snackbars use it as their anchor,
     * and SendSMS.sendSMSMessage receives it, so it must not be replaced by another view while
     * dialogs are open.
     */
    private View rootView;

    /**
     * Android recreates fragments by reflection, so a public no-argument constructor is required;
     * arguments would have to come through a Bundle instead.
     */
    public Sms8888Fragment() {
    }

    /**
     * Inflates the list layout, binds the rows to the recycler adapter and returns the root. It is
     * called before any click handler can run.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_sms_8888, container, false);
        // Built once per view creation. Both lambdas below capture this same list, so a position
        // reported by the adapter always indexes the row that was drawn there.
        List<DataPrSMS> data = fill_with_data();
        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerview);
        // The adapter reports a row position, and the handler turns it into the row's service ID.
        // For example, tapping the second row (position 1) yields ID 2, which click8888 handles as
        // the listings dialog. Reordering rows in fill_with_data does not change what a row does.
        CustomItemClickListener clickListener = (view, position) -> click8888(data.get(position).getID());
        // A long press goes through the same position-to-ID mapping but reaches longClick8888,
        // which reacts only to a few IDs.
        CustomItemLongClickListener longClickListener = (view, position) -> longClick8888(data.get(position).getID());
        // The application context is used so that the adapter does not depend on the hosting
        // activity's context.
        Recycler_View_AdapterPrSMS mAdapter = new Recycler_View_AdapterPrSMS(data, getActivity().getApplicationContext(),
                clickListener, longClickListener);
        recyclerView.setAdapter(mAdapter);
        Context context = getActivity().getApplicationContext();
        // A LinearLayoutManager with no orientation argument lays the rows out as a vertical list.
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        return rootView;

    }

    /**
     * Builds the rows in display order. Each row has a service ID, a label from string resources
     * and an icon resource. The IDs are not consecutive; they are the switch keys in click8888 and
     * longClick8888, so a new row needs a matching case there or it falls to the empty default.
     */
    private List<DataPrSMS> fill_with_data() {

        List<DataPrSMS> data = new ArrayList<>();

        // ID 0 is the first row, and click8888 case 0 opens the exchange dialog with a currency
        // spinner and an amount field.
        data.add(new DataPrSMS(0L, getString(R.string.cs8Cambio), R.mipmap.ic_8cambiobm_white));
        data.add(new DataPrSMS(2L, getString(R.string.cs8Cartelera), R.mipmap.ic_8cartelera));
        data.add(new DataPrSMS(3L, getString(R.string.cs8DHL), R.mipmap.ic_8dhl));
        data.add(new DataPrSMS(4L, getString(R.string.cs8Embajada), R.mipmap.ic_8ambajada));
        data.add(new DataPrSMS(5L, getString(R.string.cs8Frase), R.mipmap.ic_8frase));
        data.add(new DataPrSMS(7L, getString(R.string.cs8Futbol), R.mipmap.ic_8football));
        // ID 8 has both a tap action (subscribe) and a long-press action (unsubscribe). IDs 13 and
        // 16 below are paired the same way.
        data.add(new DataPrSMS(8L, getString(R.string.cs8Granma), R.mipmap.ic_noticias_white));
        data.add(new DataPrSMS(9L, getString(R.string.cs8Horoscopo), R.mipmap.ic_8horoscopo));
        data.add(new DataPrSMS(11L, getString(R.string.cs8Noticias), R.mipmap.ic_noticias_white));
        data.add(new DataPrSMS(12L, getString(R.string.cs8Pelota), R.mipmap.ic_pelota));
        data.add(new DataPrSMS(13L, getString(R.string.cs8Latina), R.mipmap.ic_noticias_white));
        data.add(new DataPrSMS(15L, getString(R.string.cs8Recetas), R.mipmap.ic_8receta));
        data.add(new DataPrSMS(16L, getString(R.string.cs8SCubadebate), R.mipmap.ic_noticias_white));
        data.add(new DataPrSMS(17L, getString(R.string.cs8Electrica), R.mipmap.ic_8teelectrica));
        data.add(new DataPrSMS(18L, getString(R.string.cs8Tiempo), R.mipmap.ic_8tiempo));
        data.add(new DataPrSMS(19L, getString(R.string.cs8TCubadebate), R.mipmap.ic_noticias_white));
        data.add(new DataPrSMS(20L, getString(R.string.cs8Vuelos), R.mipmap.ic_8vuelos));

        return data;
    }

    /**
     * Handles long presses, which send cancellation commands to number "8000". Only IDs 6, 8, 13
     * and 16 have cases; any other ID reaches default and nothing happens. Each direct case goes
     * through SendOnCheckSMS, so the user still sees a confirmation first.
     */
    private void longClick8888(long id) {
        switch (((int) id)) {
            case 6:
                // Fixed cancellation text for ID 6. With number "8000" and no "P " in the text,
                // SendOnCheckSMS picks the sms8888fcs confirmation message.
                SendOnCheckSMS("8000", "CANCELAR MARTI", getContext(), getActivity());
                break;
            case 8:
                // Cancellation for row ID 8, which click8888 case 8 subscribes.
                SendOnCheckSMS("8000", "GRANMA BAJA", getContext(), getActivity());
                break;
            case 13:
                // Cancellation for row ID 13, which click8888 case 13 subscribes.
                SendOnCheckSMS("8000", "CANCELAR PL", getContext(), getActivity());
                break;
            case 16:
                // The theme manager's current theme is compared with 0 to choose the light style.
                // Several dialogs in click8888 read the style from PreferenceManager.readDarkDay
                // instead, so the two sources can disagree.
                final int currentTheme = ThemeManager.getInstance().getCurrentTheme();
                final boolean lightTheme = currentTheme == 0;
                // Anonymous builder subclass. On OK, getSelectedValue gives the chosen list item,
                // and that text is sent verbatim to "8000" as the cancellation command.
                SimpleDialog.Builder ssBuild = new SimpleDialog.Builder(lightTheme ? R.style.SimpleDialogLight : R.style.SimpleDialog) {
                    @Override
                    public void onPositiveActionClicked(DialogFragment fragment) {
                        SendOnCheckSMS("8000", getSelectedValue().toString(), getContext(), getActivity());
                        super.onPositiveActionClicked(fragment);
                    }
                };
                // The second argument 0 preselects the first entry, so pressing OK straight away
                // sends "BAJA CD".
                ssBuild.items(new String[]{"BAJA CD", "CANCELAR Cdeportes", "CANCELAR Ccultura", "CANCELAR Csalud"}, 0)
                        .title(getString(R.string.cs8SCubadebate))
                        .positiveAction(getString(android.R.string.ok))
                        .negativeAction(getString(R.string.cancelar));
                // The builder only describes the dialog; DialogFragment.newInstance wraps it so
                // the fragment manager owns its lifecycle.
                DialogFragment spinnerFragment = DialogFragment.newInstance(ssBuild);
                // A null tag is passed, so the shown dialog cannot later be looked up by tag.
                spinnerFragment.show(getFragmentManager(), null);
                break;
            default:
                break;
        }
    }

    /**
     * Handles a tap on a row by service ID. Direct-send cases call SendOnCheckSMS and leave
     * builder null. Dialog cases assign an anonymous SimpleDialog.Builder whose onBuildDone sets
     * up widgets and whose onPositiveActionClicked validates input and composes the command. After
     * the switch, a non-null builder is shown. Unknown IDs do nothing.
     */
    private void click8888(long id) {
        // Stays null for the direct-send and default branches; the check after the switch depends
        // on this.
        Dialog.Builder builder = null;
        final int currentTheme = ThemeManager.getInstance().getCurrentTheme();
        // Used only by the cases that style their dialog from the theme manager (3, 9, 16, 17,
        // 18); the others call PreferenceManager.readDarkDay.
        final boolean lightTheme = currentTheme == 0;

        switch (((int) id)) {
            case 0:
                // The light style is chosen when readDarkDay returns false, which is the inverse
                // of the dark-mode preference.
                builder = new SimpleDialog.Builder(!PreferenceManager.readDarkDay(getContext()) ? R.style.SimpleDialogLight : R.style.SimpleDialog) {
                    // Field of the anonymous builder. onBuildDone assigns it and
                    // onPositiveActionClicked reads it, so the OK handler relies on onBuildDone
                    // having already run.
                    Spinner spCM;

                    @Override
                    protected void onBuildDone(Dialog dialog) {
                        // Stretches the dialog to full width; the content layout would otherwise
                        // be only as wide as the default dialog.
                        dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        spCM = ((Spinner) dialog.findViewById(R.id.spCambioMetrop));
                        // Fills the spinner from the R.array.monedas resource. Index 0 is treated
                        // below as "no currency chosen".
                        ArrayAdapter<CharSequence> adapterCM = ArrayAdapter.createFromResource(
                                getContext(), R.array.monedas, android.R.layout.simple_spinner_item);
                        adapterCM.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spCM.setAdapter(adapterCM);
                    }

                    @Override
                    public void onPositiveActionClicked(DialogFragment fragment) {
                        com.rey.material.widget.EditText etCC8C = ((com.rey.material.widget.EditText) fragment.getDialog().findViewById(R.id.etCC8C));
                        // Four outcomes from the spinner position and the amount text. Position 0
                        // with no text sends "CAMBIO". A currency with no text sends "CAMBIO "
                        // plus the currency. Position 0 with text shows the sms8888fsm Snackbar
                        // and sends nothing. Otherwise, for example position 2 with item X and
                        // amount 100, it sends "CAMBIO X 100". The single & evaluates both sides,
                        // but with plain booleans the result is the same as &&.
                        if (spCM.getSelectedItemPosition() == 0 & etCC8C.getText().toString().equals("")) {
                            SendOnCheckSMS("8888", "CAMBIO", getContext(), getActivity());
                        } else if (etCC8C.getText().toString().equals("") & spCM.getSelectedItemPosition() != 0) {
                            SendOnCheckSMS("8888", "CAMBIO " + spCM.getSelectedItem().toString(), getContext(), getActivity());
                        } else if (spCM.getSelectedItemPosition() == 0 & !etCC8C.getText().toString().equals("")) {
                            Snackbar.make(rootView, getString(R.string.sms8888fsm), Snackbar.LENGTH_SHORT).show();
                        } else {
                            SendOnCheckSMS("8888", "CAMBIO " + spCM.getSelectedItem().toString() + " " + etCC8C.getText().toString(), getContext(), getActivity());
                        }
                        // Runs on every branch, including the Snackbar-only one, so the library's
                        // default OK handling happens whether or not a message was sent.
                        super.onPositiveActionClicked(fragment);
                    }
                };
                // The content layout custom_cambio8_dialog must contain spCambioMetrop and etCC8C;
                // the lookups above cast their results without any null check.
                builder.title(getString(R.string.cs8Cambio)).
                        positiveAction(getString(android.R.string.ok)).
                        negativeAction(getString(R.string.cancelar)).contentView(R.layout.custom_cambio8_dialog);
                break;
            // Cinema listings. A listing must be picked from the spinner, and the day text is
            // optional.
            case 2:
                builder = new SimpleDialog.Builder(!PreferenceManager.readDarkDay(getContext()) ? R.style.SimpleDialogLight : R.style.SimpleDialog) {
                    Spinner spC;

                    @Override
                    protected void onBuildDone(Dialog dialog) {
                        dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        // Spinner from custom_cartelera8_dialog, filled from R.array.cartelera,
                        // where index 0 means nothing is selected.
                        spC = ((Spinner) dialog.findViewById(R.id.spCartelera));
                        ArrayAdapter<CharSequence> adapterC = ArrayAdapter.createFromResource(
                                getContext(), R.array.cartelera, android.R.layout.simple_spinner_item);
                        adapterC.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spC.setAdapter(adapterC);
                    }

                    @Override
                    public void onPositiveActionClicked(DialogFragment fragment) {
                        // Read on OK, before the spinner is checked. An empty string means no day
                        // was given.
                        String Texto = ((com.rey.material.widget.EditText) fragment.getDialog().findViewById(R.id.etDia)).getText().toString();
                        int position = spC.getSelectedItemPosition();
                        // With position 0, the sms8888fsl Snackbar is shown instead of sending.
                        if (position == 0) {
                            Snackbar.make(rootView, getString(R.string.sms8888fsl), Snackbar.LENGTH_SHORT).show();
                        } else {
                            if (Texto.equals("")) {
                                // With no day, the command is "CARTELERA " plus the item. With day
                                // text D, the next branch appends " D".
                                SendOnCheckSMS("8888", "CARTELERA " + spC.getItemAtPosition(position).toString(), getContext(), getActivity());
                            } else {
                                SendOnCheckSMS("8888", "CARTELERA " + spC.getItemAtPosition(position).toString() + " " + Texto, getContext(), getActivity());
                            }
                        }
                        super.onPositiveActionClicked(fragment);
                    }
                };
                builder.title(getString(R.string.cs8Cartelera)).
                        positiveAction(getString(android.R.string.ok)).
                        negativeAction(getString(R.string.cancelar)).contentView(R.layout.custom_cartelera8_dialog);
                break;
            // DHL lookup. The text field is required, and an empty value only shows the sms8888fic
            // Snackbar.
            case 3:
                builder = new SimpleDialog.Builder(lightTheme ? R.style.SimpleDialogLight : R.style.SimpleDialog) {
                    @Override
                    protected void onBuildDone(Dialog dialog) {
                        // The layout has no spinner to fill, so widening the dialog is the only
                        // setup needed.
                        dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    }

                    @Override
                    public void onPositiveActionClicked(DialogFragment fragment) {
                        String Texto = ((com.rey.material.widget.EditText) fragment.getDialog().findViewById(R.id.etDHL)).getText().toString();
                        if (Texto.equals("")) {
                            Snackbar.make(rootView, getString(R.string.sms8888fic), Snackbar.LENGTH_SHORT).show();
                        } else {
                            // For example, text 12345 produces "DHL 12345".
                            SendOnCheckSMS("8888", "DHL " + Texto, getContext(), getActivity());
                        }
                        super.onPositiveActionClicked(fragment);
                    }
                };
                builder.title(getString(R.string.cs8DHL)).
                        positiveAction(getString(android.R.string.ok)).
                        negativeAction(getString(R.string.cancelar)).contentView(R.layout.custom_dhl8_dialog);
                break;
            // Embassy query. The text is required; when it is empty the sms8888fse Snackbar is
            // shown and nothing is sent.
            case 4:
                builder = new SimpleDialog.Builder(!PreferenceManager.readDarkDay(getContext()) ? R.style.SimpleDialogLight : R.style.SimpleDialog) {
                    @Override
                    protected void onBuildDone(Dialog dialog) {
                        dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    }

                    @Override
                    public void onPositiveActionClicked(DialogFragment fragment) {
                        String Texto = ((com.rey.material.widget.EditText) fragment.getDialog().findViewById(R.id.etEmbajada)).getText().toString();
                        if (Texto.equals("")) {
                            Snackbar.make(rootView, getString(R.string.sms8888fse), Snackbar.LENGTH_SHORT).show();
                        } else {
                            // The typed text is appended after "EMBAJADA " exactly as entered,
                            // without trimming.
                            SendOnCheckSMS("8888", "EMBAJADA " + Texto, getContext(), getActivity());
                        }
                        super.onPositiveActionClicked(fragment);
                    }
                };
                builder.title(getString(R.string.cs8Embajada)).
                        positiveAction(getString(android.R.string.ok)).
                        negativeAction(getString(R.string.cancelar)).contentView(R.layout.custom_embajada8_dialog);
                break;
            // Phrase request. The chosen spinner entry is sent as the whole command, with no
            // keyword prefix.
            case 5:
                builder = new SimpleDialog.Builder(!PreferenceManager.readDarkDay(getContext()) ? R.style.SimpleDialogLight : R.style.SimpleDialog) {
                    Spinner spFrase;

                    @Override
                    protected void onBuildDone(Dialog dialog) {
                        dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        // Looked up through the builder's getDialog() instead of the dialog
                        // parameter; both refer to the dialog being built.
                        spFrase = ((Spinner) getDialog().findViewById(R.id.spFrase));
                        ArrayAdapter<CharSequence> adapterFrases = ArrayAdapter.createFromResource(
                                getContext(), R.array.frases, android.R.layout.simple_spinner_item);
                        adapterFrases.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spFrase.setAdapter(adapterFrases);
                    }

                    @Override
                    public void onPositiveActionClicked(DialogFragment fragment) {
                        // Index 0 of R.array.frases counts as no choice and shows the sms8888fsf
                        // Snackbar.
                        if (spFrase.getSelectedItemPosition() == 0) {
                            Snackbar.make(rootView, getString(R.string.sms8888fsf), Snackbar.LENGTH_SHORT).show();
                        } else {
                            SendOnCheckSMS("8888", spFrase.getSelectedItem().toString(), getContext(), getActivity());
                        }
                        super.onPositiveActionClicked(fragment);
                    }
                };
                builder.title(getString(R.string.cs8Frase)).
                        positiveAction(getString(android.R.string.ok)).
                        negativeAction(getString(R.string.cancelar)).contentView(R.layout.custom_frase8_dialog);
                break;
            // Direct subscription to "8100". "MARTI" is one of the seven exact texts that make
            // SendOnCheckSMS show the sms8888fss message.
            case 6:
                SendOnCheckSMS("8100", "MARTI", getContext(), getActivity());
                break;
            // Football query. The optional text field and the two radio buttons combine into six
            // command shapes.
            case 7:
                builder = new SimpleDialog.Builder(!PreferenceManager.readDarkDay(getContext()) ? R.style.SimpleDialogLight : R.style.SimpleDialog) {
                    @Override
                    protected void onBuildDone(Dialog dialog) {
                        dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    }

                    @Override
                    public void onPositiveActionClicked(DialogFragment fragment) {
                        String Texto = ((EditText) fragment.getDialog().findViewById(R.id.etPaisOliga)).getText().toString();
                        RadioButton rbPosiciones = (RadioButton) fragment.getDialog().findViewById(R.id.rbPosiciones);
                        RadioButton rbGoleador = (RadioButton) fragment.getDialog().findViewById(R.id.rbGoleador);
                        // Goleador is tested before Posiciones, so if both report checked the GOL
                        // form wins. For example, text X with goleador checked sends "FUTBOL X
                        // GOL", no text with posiciones checked sends "FUTBOL POS", and X with
                        // neither checked sends "FUTBOL X".
                        if (Texto.equals("") & !rbGoleador.isChecked() & !rbPosiciones.isChecked()) {
                            SendOnCheckSMS("8888", "FUTBOL", getContext(), getActivity());
                        } else if (!Texto.equals("") & !rbGoleador.isChecked() & !rbPosiciones.isChecked()) {
                            SendOnCheckSMS("8888", "FUTBOL " + Texto, getContext(), getActivity());
                        } else if (Texto.equals("") & rbGoleador.isChecked()) {
                            SendOnCheckSMS("8888", "FUTBOL GOL", getContext(), getActivity());
                        } else if (Texto.equals("") & rbPosiciones.isChecked()) {
                            SendOnCheckSMS("8888", "FUTBOL POS", getContext(), getActivity());
                        } else if (!Texto.equals("") & rbGoleador.isChecked()) {
                            SendOnCheckSMS("8888", "FUTBOL " + Texto + " GOL", getContext(), getActivity());
                        } else if (!Texto.equals("") & rbPosiciones.isChecked()) {
                            SendOnCheckSMS("8888", "FUTBOL " + Texto + " POS", getContext(), getActivity());
                        }
                        // Every combination of empty or non-empty text with the radio states
                        // matches one branch, so exactly one command is sent before the default OK
                        // handling runs.
                        super.onPositiveActionClicked(fragment);
                    }
                };
                builder.title(getString(R.string.cs8Futbol)).
                        positiveAction(getString(android.R.string.ok)).
                        negativeAction(getString(R.string.cancelar)).contentView(R.layout.custom_futbol8_dialog);
                break;
            // Direct subscription to "8100"; the exact text "GRANMA" selects the sms8888fss
            // confirmation message.
            case 8:
                SendOnCheckSMS("8100", "GRANMA", getContext(), getActivity());
                break;
            // Horoscope. A single-choice list, with no custom layout, whose selected sign is sent
            // verbatim to "8888".
            case 9:
                builder = new SimpleDialog.Builder(lightTheme ? R.style.SimpleDialogLight : R.style.SimpleDialog) {
                    @Override
                    public void onPositiveActionClicked(DialogFragment fragment) {
                        // getSelectedValue returns the highlighted entry; with the default index 0
                        // and no change, that is "ARIES".
                        SendOnCheckSMS("8888", getSelectedValue().toString(), getContext(), getActivity());
                        super.onPositiveActionClicked(fragment);
                    }
                };
                ((SimpleDialog.Builder) builder).items(new String[]{"ARIES", "CAPRICORNIO", "GEMINIS", "ESCORPION", "CANCER", "TAURO", "LEO", "SAGITARIO", "PISCIS", "ACUARIO", "LIBRA", "VIRGO"}, 0)
                        .title(getString(R.string.cs8Horoscopo))
                        .positiveAction(getString(android.R.string.ok))
                        .negativeAction(getString(R.string.cancelar));
                break;
            case 11:
                // Fixed query with no parameters, confirmed with the generic sms8888fcm16 message.
                SendOnCheckSMS("8888", "NOTICIAS", getContext(), getActivity());
                break;
            case 12:
                SendOnCheckSMS("8888", "PELOTA", getContext(), getActivity());
                break;
            case 13:
                // Subscription to "8100"; "PL" is an exact match in SendOnCheckSMS's subscription
                // list.
                SendOnCheckSMS("8100", "PL", getContext(), getActivity());
                break;
            // Recipes. The spinner choice is required and sent as "RECETA " plus the item.
            case 15:
                builder = new SimpleDialog.Builder(!PreferenceManager.readDarkDay(getContext()) ? R.style.SimpleDialogLight : R.style.SimpleDialog) {
                    Spinner spReceta;

                    @Override
                    protected void onBuildDone(Dialog dialog) {
                        dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        spReceta = ((Spinner) dialog.findViewById(R.id.spReceta));
                        ArrayAdapter<CharSequence> adapterRecetas = ArrayAdapter.createFromResource(
                                getContext(), R.array.recetas, android.R.layout.simple_spinner_item);
                        adapterRecetas.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spReceta.setAdapter(adapterRecetas);
                    }

                    @Override
                    public void onPositiveActionClicked(DialogFragment fragment) {
                        int position = spReceta.getSelectedItemPosition();
                        // Position 0 of R.array.recetas shows the sms8888fsr Snackbar instead of
                        // sending.
                        if (position == 0) {
                            Snackbar.make(rootView, getString(R.string.sms8888fsr), Snackbar.LENGTH_SHORT).show();
                        } else {
                            SendOnCheckSMS("8888", "RECETA " + spReceta.getItemAtPosition(position).toString(), getContext(), getActivity());
                        }
                        super.onPositiveActionClicked(fragment);
                    }
                };
                builder.title(getString(R.string.cs8Recetas)).
                        positiveAction(getString(android.R.string.ok)).
                        negativeAction(getString(R.string.cancelar)).contentView(R.layout.custom_receta8_dialog);
                break;
            // Subscription picker. All four entries are exact matches in SendOnCheckSMS's
            // subscription list, so any choice gets the sms8888fss confirmation. Long press on the
            // same row (ID 16) offers the matching cancellations.
            case 16:
                builder = new SimpleDialog.Builder(lightTheme ? R.style.SimpleDialogLight : R.style.SimpleDialog) {
                    @Override
                    public void onPositiveActionClicked(DialogFragment fragment) {
                        // Sent to "8100", unlike the query dialogs, which send to "8888".
                        SendOnCheckSMS("8100", getSelectedValue().toString(), getContext(), getActivity());
                        super.onPositiveActionClicked(fragment);
                    }
                };
                ((SimpleDialog.Builder) builder).items(new String[]{"CUBADEBATE", "CDEPORTES", "CCULTURA", "CSALUD"}, 0)
                        .title(getString(R.string.cs8SCubadebate))
                        .positiveAction(getString(android.R.string.ok))
                        .negativeAction(getString(R.string.cancelar));
                break;
            // Electricity query with a required text field; when it is empty the sms8888fice
            // Snackbar is shown.
            case 17:
                builder = new SimpleDialog.Builder(lightTheme ? R.style.SimpleDialogLight : R.style.SimpleDialog) {
                    @Override
                    protected void onBuildDone(Dialog dialog) {
                        dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    }

                    @Override
                    public void onPositiveActionClicked(DialogFragment fragment) {
                        String Texto = ((com.rey.material.widget.EditText) fragment.getDialog().findViewById(R.id.et8Telectrica)).getText().toString();
                        if (Texto.equals("")) {
                            Snackbar.make(rootView, getString(R.string.sms8888fice), Snackbar.LENGTH_SHORT).show();
                        } else {
                            // For example, text 42 produces "TELECTRICA 42".
                            SendOnCheckSMS("8888", "TELECTRICA " + Texto, getContext(), getActivity());
                        }
                        super.onPositiveActionClicked(fragment);
                    }
                };
                builder.title(getString(R.string.cs8Electrica)).
                        positiveAction(getString(android.R.string.ok)).
                        negativeAction(getString(R.string.cancelar)).contentView(R.layout.custom_teelectrica8_dialog);
                break;
            // Weather. The text is optional: an empty field sends just "TIEMPO", and text T sends
            // "TIEMPO T".
            case 18:
                builder = new SimpleDialog.Builder(lightTheme ? R.style.SimpleDialogLight : R.style.SimpleDialog) {
                    @Override
                    protected void onBuildDone(Dialog dialog) {
                        dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    }

                    @Override
                    public void onPositiveActionClicked(DialogFragment fragment) {
                        String Texto = ((com.rey.material.widget.EditText) fragment.getDialog().findViewById(R.id.et8Tiempo)).getText().toString();
                        if (Texto.equals("")) {
                            SendOnCheckSMS("8888", "TIEMPO", getContext(), getActivity());
                        } else {
                            SendOnCheckSMS("8888", "TIEMPO " + Texto, getContext(), getActivity());
                        }
                        super.onPositiveActionClicked(fragment);
                    }
                };
                builder.title(getString(R.string.cs8Tiempo)).
                        positiveAction(getString(android.R.string.ok)).
                        negativeAction(getString(R.string.cancelar)).contentView(R.layout.custom_tiempo8_dialog);
                break;
            case 19:
                SendOnCheckSMS("8888", "TITULARES", getContext(), getActivity());
                break;
            // Flight query. The flight number is required; the radio buttons choose arrival,
            // departure or neither.
            case 20:
                builder = new SimpleDialog.Builder(!PreferenceManager.readDarkDay(getContext()) ? R.style.SimpleDialogLight : R.style.SimpleDialog) {
                    @Override
                    protected void onBuildDone(Dialog dialog) {
                        dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    }

                    @Override
                    public void onPositiveActionClicked(DialogFragment fragment) {
                        String Texto = ((com.rey.material.widget.EditText) fragment.getDialog().findViewById(R.id.etNoVuelo)).getText().toString();
                        RadioButton rbArribo = (RadioButton) fragment.getDialog().findViewById(R.id.rbArribo);
                        RadioButton rbSalida = (RadioButton) fragment.getDialog().findViewById(R.id.rbSalida);

                        // An empty number shows the sms8888fnvv Snackbar and sends nothing.
                        if (Texto.equals("")) {
                            Snackbar.make(rootView, getString(R.string.sms8888fnvv), Snackbar.LENGTH_SHORT).show();
                        } else {
                            if (!Texto.equals("")) {
                                // Arribo is checked before Salida. For example, number 123 with
                                // Salida checked sends "VUELO salida 123", and with neither
                                // checked it sends "VUELO 123".
                                if (rbArribo.isChecked()) {
                                    SendOnCheckSMS("8888", "VUELO arribo " + Texto, getContext(), getActivity());
                                } else if (rbSalida.isChecked()) {
                                    SendOnCheckSMS("8888", "VUELO salida " + Texto, getContext(), getActivity());
                                } else if (!rbArribo.isChecked() & !rbSalida.isChecked()) {
                                    SendOnCheckSMS("8888", "VUELO " + Texto, getContext(), getActivity());
                                }
                            }
                        }
                        super.onPositiveActionClicked(fragment);
                    }
                };
                // custom_vuelos8_dialog must provide etNoVuelo, rbArribo and rbSalida, because the
                // handler casts each lookup directly.
                builder.title(getString(R.string.cs8Vuelos)).
                        positiveAction(getString(android.R.string.ok)).
                        negativeAction(getString(R.string.cancelar)).contentView(R.layout.custom_vuelos8_dialog);
                break;
            case 21:
                // Fixed command text sent to "8888" through the usual confirmation step.
                SendOnCheckSMS("8888", "BIBLIA", getContext(), getActivity());
                break;
            case 22:
                SendOnCheckSMS("8888", "info tuandroid", getContext(), getActivity());
                break;
            default:
                break;
        }
        // El dialogo se crea, pero no se muestra hasta cuando se llama al show
        if (builder != null) {
            DialogFragment fragment = DialogFragment.newInstance(builder);
            // Uses getFragmentManager(), so this must run while the fragment is attached to an
            // activity.
            fragment.show(getFragmentManager(), null);
        }
    }

    /**
     * Final step for every command. Without the SMS permission, it only requests the permission,
     * and the pending command is dropped, so the user has to tap again after granting it. With
     * permission, it picks a confirmation text, shows an OK/Cancel dialog, and sends only when OK
     * is pressed.
     */
    private void SendOnCheckSMS(String numero, String TXTmensaje, Context ctx, Activity atv) {
        if (util.PermissionUESMS(ctx)) {
            final SendSMS ssms = new SendSMS();
            String mensj;
            // Exact matches on the seven subscription keywords come first, so "CANCELAR MARTI"
            // does not match here even though it contains "MARTI".
            if (TXTmensaje.equals("MARTI") || TXTmensaje.equals("GRANMA") || TXTmensaje.equals("PL")
                    || TXTmensaje.equals("CUBADEBATE") || TXTmensaje.equals("CDEPORTES")
                    || TXTmensaje.equals("CCULTURA") || TXTmensaje.equals("CSALUD"))
                mensj = getString(R.string.sms8888fss);
            else if (numero.equals("8000") & TXTmensaje.contains("P "))
                mensj = getString(R.string.hfdc);
            else if (numero.equals("8000") & !TXTmensaje.contains("P "))
                mensj = getString(R.string.sms8888fcs);
            else
                mensj = getString(R.string.sms8888fcm16);
            // Same theme-manager check as in longClick8888, where current theme 0 means light.
            final int currentTheme = ThemeManager.getInstance().getCurrentTheme();
            final boolean lightTheme = currentTheme == 0;
            // The anonymous builder captures numero, TXTmensaje, ctx, atv and ssms, and uses them
            // only when OK is pressed; the Cancel action leads to no send.
            SimpleDialog.Builder ssBuild = new SimpleDialog.Builder(lightTheme ? R.style.SimpleDialogLight : R.style.SimpleDialog) {
                @Override
                public void onPositiveActionClicked(DialogFragment fragment) {
                    // rootView is passed so that SendSMS can report on the fragment's own view.
                    ssms.sendSMSMessage(numero, TXTmensaje, ctx, atv, rootView);
                    super.onPositiveActionClicked(fragment);
                }
            };
            ssBuild.message(mensj).positiveAction(getString(android.R.string.ok)).negativeAction(getString(R.string.cancelar));

            // Shown with a null tag, as the other dialogs are. Several confirmations can stack if
            // commands are sent quickly.
            DialogFragment spinnerFragment = DialogFragment.newInstance(ssBuild);
            spinnerFragment.show(getFragmentManager(), null);
        } else {
            SolicitarPermisoUESEND_SMS();
        }
    }

    /**
     * Asks the hosting activity for SEND_SMS with request code 1. Nothing here resends the message
     * after the user answers.
     */
    private void SolicitarPermisoUESEND_SMS() {
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.SEND_SMS}, 1);
    }

}
