/*
 * Shows a plan screen where spinners pick a data, voice or SMS package and a buy mode. Each buy
 * action either dials a *133 code with ACTION_CALL or, when the mode spinner sits on its second
 * entry and the preferences map is not empty, asks for confirmation and starts a background task
 * with that map. A switch toggles a pay-per-use option the same two ways and stores its state
 * under "isTxC". A friend-number list is rebuilt from a comma-separated preference into a
 * RecyclerView and grown on screen up to three entries. Calls started for a result come back to
 * onActivityResult, which fills the number field from a picked contact or opens a calendar
 * reminder.
 */
package cu.lestebang.utiletecsalite.lite.Planes;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;
import com.rey.material.widget.Switch;

import cu.lestebang.utiletecsalite.lite.MiCubacel.MiCubacelEnableDisableData;
import cu.lestebang.utiletecsalite.lite.MiCubacel.MiCubacelPlanBuy;
import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;
import cu.lestebang.utiletecsalite.lite.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens for clicks on every button of the screen through one switch on the view id, and for the
 * pay-per-use switch through onCheckedChanged; both paths share the dial-or-confirm choice driven
 * by spActionPlans and map.
 */
public class PlanesFragment extends Fragment implements View.OnClickListener, Switch.OnCheckedChangeListener {
    //Declaracion de Objetos
    private EditText etAddPlanNum;
    /**
     * Price labels under each package spinner, rewritten by the spinner listeners from the
     * selected position.
     */
    private TextView tvPlanVozTarifa, tvDatosTarifa, tvPlanSMSTarifa;
    /**
     * spActionPlans picks the buy mode; the other three pick a package, and their positions feed
     * both the price text and the digits dialed in onClick.
     */
    private Spinner spActionPlans, spPlanVoz, spPlanSMS, spData;
    /**
     * Package-private so the anonymous dialog builders in onCheckedChanged can turn the listener
     * off and on while reverting the switch.
     */
    Switch switchData;
    /**
     * Handle to the "TxC" preferences, read when the view is built and read again on every switch
     * change before writing "isTxC".
     */
    private SharedPreferences isTarifaxConsumo;
    //Declaracion de Variables
    private final Util u = new Util();
    /**
     * Holds the name of the last picked contact so the next added number is stored as
     * "number-name"; it is reset to "" after use or when a duplicate is found.
     */
    private String nombreContacto = "";
    /**
     * Created in onCreateView before getWaitNums runs, since getWaitNums sets its layout manager
     * and adapter.
     */
    private RecyclerView mRecyclerView;
    private RadioGroup rgSelectPAOpcion;
    /**
     * Rebuilt together with numsList in each getWaitNums call, so the adapter and the list it
     * shows always match.
     */
    private RecyclerView.Adapter mAdapter;
    /**
     * Backing list of the adapter; adding to it must be followed by a notify call or the
     * RecyclerView will not show the new row.
     */
    private List<String> numsList;
    /**
     * Snapshot of every entry in the "MiCubacelPref" preferences, taken once at the end of
     * onCreateView; whether it is empty decides if a buy goes through the confirmation dialog or
     * straight to dialing.
     */
    Map<String,String> map;
    boolean syncFromServer = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rooView;
        // Inflated without attaching, since the fragment manager adds the returned view to the
        // container itself.
        rooView = inflater.inflate(R.layout.fragment_planes, container, false);
        // The whole row acts as the buy button for the mail bag package, handled in onClick.
        rooView.findViewById(R.id.rlBN).setOnClickListener(this);
        FloatingActionButton fabPlanes = rooView.findViewById(R.id.fabPlanes);
        fabPlanes.setOnClickListener(this);

        //Cuando selecciona un plan de Datos
        spData = rooView.findViewById(R.id.spData);//lla el control
        // Spinner entries come from array resources, and the listeners and onClick switch on raw
        // positions, so the order of each array must match the prices and codes below.
        ArrayAdapter<CharSequence> adapterData = ArrayAdapter.createFromResource(this.getContext(), R.array.paqueteDatos,
                android.R.layout.simple_spinner_item);//crea el adaptador
        adapterData.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);//lo desplega
        spData.setAdapter(adapterData);//se lo seteamos al  Spinner

        spPlanVoz = rooView.findViewById(R.id.spPlanVoz);//lla el control
        ArrayAdapter<CharSequence> adapterVoz = ArrayAdapter.createFromResource(this.getContext(), R.array.planVoz,
                android.R.layout.simple_spinner_item);//crea el adaptador
        adapterVoz.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);//lo desplega
        spPlanVoz.setAdapter(adapterVoz);//se lo seteamos al  Spinner

        spPlanSMS = rooView.findViewById(R.id.spPlanSMS);//lla el control
        ArrayAdapter<CharSequence> adapterSMS = ArrayAdapter.createFromResource(this.getContext(), R.array.planSMS,
                android.R.layout.simple_spinner_item);//crea el adaptador
        adapterSMS.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);//lo desplega
        spPlanSMS.setAdapter(adapterSMS);//se lo seteamos al  Spinner
        spActionPlans = rooView.findViewById(R.id.spActionPlans);//lla el control
        ArrayAdapter<CharSequence> adapterAction = ArrayAdapter.createFromResource(this.getContext(), R.array.plan_array,
                android.R.layout.simple_spinner_item);//crea el adaptador
        adapterAction.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);//lo desplega
        spActionPlans.setAdapter(adapterAction);//se lo seteamos al  Spinner

        // Picking the second mode entry shows an info dialog each time that entry is selected; the
        // mode itself is read later from getSelectedItemPosition.
        spActionPlans.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Metodo hecho por mi se para averiguar la opcion selecionada
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                if (position==1)
                {
                    // The dark-mode preference picks the dialog style; the same choice is repeated
                    // before every SimpleDialog in this class.
                    int styleVar= !PreferenceManager.readDarkDay(getContext())? R.style.SimpleDialogLight: R.style.SimpleDialog;

                    SimpleDialog.Builder builder = new SimpleDialog.Builder(styleVar) {
                        @Override
                        protected void onBuildDone(Dialog dialog)
                        {
                            // Stretches the dialog to full width once it has been built, while its
                            // height follows its content.
                            dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT , (ViewGroup.LayoutParams.WRAP_CONTENT));
                        }
                    };

                    builder.title(getString(android.R.string.dialog_alert_title))
                            .positiveAction(getString(android.R.string.ok))
                            .negativeAction(getString(R.string.cancelar))
                            .contentView(R.layout.custom_dialog_info);

                    DialogFragment fragment = DialogFragment.newInstance(builder);
                    // Shown with a null tag, so nothing later looks this dialog up by tag.
                    fragment.show(getFragmentManager(), null);
                }


            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });


        // Loads the typefaces from assets onto the heading views; these calls are static and use
        // no fragment state.
        Util.CreateAsset(rooView.findViewById(R.id.tvBN), "fonts/rcb.ttf");
        Util.CreateAsset(rooView.findViewById(R.id.tvPAAddDelete), "fonts/rcb.ttf");
        Util.CreateAsset(rooView.findViewById(R.id.tvCccEnDisTxC), "fonts/rcr.ttf");
        tvPlanVozTarifa = rooView.findViewById(R.id.tvPlanVozTarifa);
        tvDatosTarifa = rooView.findViewById(R.id.tvDatosTarifa);
        tvPlanSMSTarifa = rooView.findViewById(R.id.tvPlanSMSTarifa);
        Util.CreateAsset(rooView.findViewById(R.id.tv133BN), "fonts/rcb.ttf");
        Util.CreateAsset(rooView.findViewById(R.id.tvData), "fonts/rcb.ttf");
        Util.CreateAsset(rooView.findViewById(R.id.tv133Voz), "fonts/rcb.ttf");
        Util.CreateAsset(rooView.findViewById(R.id.tv133pSMS), "fonts/rcb.ttf");
        Util.CreateAsset(rooView.findViewById(R.id.tvPlanAmigo), "fonts/rcb.ttf");

        //Cuando selecciona un plan de Datos
        spData.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Metodo hecho por mi se para averiguar la opcion selecionada
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Prices are fixed per position: position 2 shows " $ 20" through the
                // fplanesTarifa format; a position above 3 leaves the old text.
                if (position == 0) {
                    tvDatosTarifa.setText(getString(R.string.fplanesTarifa," $ 7"));
                }else if (position == 1) {
                    tvDatosTarifa.setText(getString(R.string.fplanesTarifa," $ 10"));
                }else if (position == 2) {
                    tvDatosTarifa.setText(getString(R.string.fplanesTarifa," $ 20"));
                }else if (position == 3) {
                    tvDatosTarifa.setText(getString(R.string.fplanesTarifa," $ 30"));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                // With nothing selected the label falls back to the first data price.
                tvDatosTarifa.setText(getString(R.string.fplanesTarifa, " $ 7.0"));
            }
        });
        //Cuando selecciona un plan de Voz
        spPlanVoz.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Metodo hecho por mi se para averiguar la opcion selecionada
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Voice prices run from position 0 at " $1.50" to position 4 at " $10"; the same
                // positions are mapped to dial codes in onClick.
                if (position == 0) {
                    tvPlanVozTarifa.setText(getString(R.string.fplanesTarifa," $1.50"));
                }else if (position == 1) {
                    tvPlanVozTarifa.setText(getString(R.string.fplanesTarifa," $2.90"));
                }else if (position == 2) {
                    tvPlanVozTarifa.setText(getString(R.string.fplanesTarifa," $4.20"));
                }else if (position == 3) {
                    tvPlanVozTarifa.setText(getString(R.string.fplanesTarifa," $6.50"));
                }else if (position == 4) {
                    tvPlanVozTarifa.setText(getString(R.string.fplanesTarifa," $10"));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                tvPlanVozTarifa.setText(getString(R.string.fplanesTarifa, " $1.50"));
            }
        });
        //Cuando selecciona un plan de SMS
        spPlanSMS.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Metodo hecho por mi se para averiguar la opcion selecionada
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // SMS prices cover positions 0 to 3; a position outside that range keeps the
                // previous text.
                if (position == 0) {
                    tvPlanSMSTarifa.setText(getString(R.string.fplanesTarifa," $0.70"));
                }else if (position == 1) {
                    tvPlanSMSTarifa.setText(getString(R.string.fplanesTarifa," $1.30"));
                }else if (position == 2) {
                    tvPlanSMSTarifa.setText(getString(R.string.fplanesTarifa," $2.10"));
                }else if (position == 3) {
                    tvPlanSMSTarifa.setText(getString(R.string.fplanesTarifa," $2.50"));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                tvPlanSMSTarifa.setText(getString(R.string.fplanesTarifa," $0.70"));
            }
        });

        // The switch may be missing from some layouts, so everything about it is skipped when the
        // lookup returns null.
        switchData = rooView.findViewById(R.id.swTarifaxConsumo);//lla el control
        if (switchData != null) {
            isTarifaxConsumo = this.getActivity().getSharedPreferences("TxC", Context.MODE_PRIVATE);
            // A missing "isTxC" key counts as true, so on first use the switch starts checked.
            if (isTarifaxConsumo.getBoolean("isTxC", true)) {
                switchData.setChecked(true);//si es true
            }
            // From here on, every state change, including those made in code, goes through
            // onCheckedChanged and can dial or open a dialog; only the revert on cancel skips it.
            switchData.setOnCheckedChangeListener(this);
        }

        rooView.findViewById(R.id.btnData).setOnClickListener(this);
        rooView.findViewById(R.id.tvData).setOnClickListener(this);

        rooView.findViewById(R.id.btn133Voz).setOnClickListener(this);
        rooView.findViewById(R.id.tv133Voz).setOnClickListener(this);

        rooView.findViewById(R.id.btn133pSMS).setOnClickListener(this);
        rooView.findViewById(R.id.tv133pSMS).setOnClickListener(this);

        // Local and effectively final, so the radio lambda can capture it.
        TextView tvOptionPADescr = rooView.findViewById(R.id.tvOptionPADescr);
        //RadioButton Opciones para plan amigo
        rgSelectPAOpcion = rooView.findViewById(R.id.rgSelectPAOpcion);
        rooView.findViewById(R.id.iv133pAmigo).setOnClickListener(this);
        //Radio button
        rgSelectPAOpcion.setOnCheckedChangeListener((group, checkedId) -> {
            // There is no default case, so a radio id outside the five shown here leaves the
            // description as it was.
            switch (checkedId)
            {
                case R.id.rbpaActivar:
                    tvOptionPADescr.setText(R.string.planesFragmentrbOp1);
                    break;
                case R.id.rbpaDesactivar:
                    tvOptionPADescr.setText(R.string.planesFragmentrbOp11);
                    break;
                case R.id.rbpaAddNums:
                    tvOptionPADescr.setText(R.string.planesFragmentrbOp2);
                    break;
                case R.id.rbpaDelNums:
                    tvOptionPADescr.setText(R.string.planesFragmentrbOp22);
                    break;
                case R.id.rbpaConsultarPlan:
                    tvOptionPADescr.setText(R.string.planesFragmentrbOp4);
                    break;
            }
        });

        // Contact picker, add-number and sync buttons; all three go through the one onClick
        // switch.
        rooView.findViewById(R.id.imbtnContactFriendPlan).setOnClickListener(this);
        rooView.findViewById(R.id.ibSetFriendPlan).setOnClickListener(this);
        rooView.findViewById(R.id.btnGetNumAndSync).setOnClickListener(this);
        etAddPlanNum = rooView.findViewById(R.id.etAddPlanNum);

        // Info buttons only open a text dialog through createDialog, with no dialing.
        rooView.findViewById(R.id.btnInfoBNauta).setOnClickListener(this);
        rooView.findViewById(R.id.btnInfoPData).setOnClickListener(this);
        rooView.findViewById(R.id.btnInfoPVoz).setOnClickListener(this);
        rooView.findViewById(R.id.btnInfoPSMS).setOnClickListener(this);
        rooView.findViewById(R.id.btnInfoPAmigo).setOnClickListener(this);

        mRecyclerView = rooView.findViewById(R.id.recycler_view_friend);
        // Must follow the mRecyclerView lookup, since getWaitNums uses that view at once.
        getWaitNums();

        SharedPreferences sharedPrefs = getContext().getSharedPreferences("MiCubacelPref", Context.MODE_PRIVATE);
        // getAll returns every key in the file, so map is empty only when nothing has been saved
        // under "MiCubacelPref".
        map = (HashMap<String,String>) sharedPrefs.getAll();

        return rooView;
    }

    /**
     * Rebuilds the friend list from the stored preference, replacing both the list and the adapter
     * each time; for a stored "111,222" it ends with two rows in that order, and for an empty
     * string it leaves an empty list.
     */
    public void getWaitNums(){
        numsList = new ArrayList<>();
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getContext(), 1);
        mRecyclerView.setLayoutManager(mLayoutManager);
        //adaptador es el metodo visual que tendran los objetos
        mAdapter = new NumsAdapter(getContext(), numsList);
        mRecyclerView.setAdapter(mAdapter);

        String nums = PreferenceManager.readFriendsNums(getContext());
        // An empty preference would split into one empty item, so it is skipped and the list stays
        // empty.
        if(!nums.equals(""))
        {
            String[] mydata = nums.split(",");
            numsList.clear();
            for (String minumero : mydata) {
                // Each item is appended at the end, and the matching insert notice uses the new
                // last index.
                numsList.add(numsList.size(), minumero);
                mAdapter.notifyItemInserted(numsList.size() - 1); //posición del elemento que que se creo
                mRecyclerView.scrollToPosition(numsList.size());
            }
        }
    }

    /**Colocar o linkear la actividad que se ejecutará  , con los permisos necesarios
     * para mayor información leer la documentación de loa clases o método a implementar*/
    private void SolicitarPermisoUEContact() {//metodo solicita permiso aUE y UI en Contact
        //es Prompt(ventana emergente que puede aceptar o denegar acceso) muestra un cuadro de diálogo
        ActivityCompat.requestPermissions(this.getActivity(),new String[]{Manifest.permission.READ_CONTACTS},1);
    }
    //------------------------------------------------------------------------------------------------------
    //Contacts select
    //metodo que se ejecuta al finalizar otra actividad, esta actividad puede ser constacto tel,leer sms,etc
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any failure while reading the result is logged, and the user sees nothing.
        try {
            if (resultCode == Activity.RESULT_OK) {//resultCode, viene en la clase saliendo para la actividad minimizada
                //requestCode, esto es el 18 que se asignó cuando se llama a startActivityForResult para lanzar la actividad
                if (requestCode == 18) {
                    // With the Phone content type picker used in onClick, the returned URI points
                    // at one phone row, so the query yields at most that row.
                    Uri contactData = data.getData();
                    //proyecta la data que vamos a recibir
                    String[] projection = new String[]{
                            ContactsContract.CommonDataKinds.Phone.NUMBER,
                            ContactsContract.Contacts.DISPLAY_NAME
                    };

                    // The projection asks only for the number and the display name, the two
                    // columns read below.
                    Cursor c = getContext().getContentResolver().query(contactData, projection, null, null, null);

                    if (c != null) {

                        if (c.moveToFirst()) {
                            // Column indexes are looked up by name instead of assumed from the
                            // projection order.
                            int numberIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                            int nameIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                            String number = c.getString(numberIndex);
                            String nombre = c.getString(nameIndex);

                            // Drops the +53 prefix before cleaning, so "+53 12-34" first becomes "
                            // 12-34".
                            if (number.startsWith("+53")) {
                                number = number.replace("+53", "");
                            }

                            //Remover los guiones del telefono
                            final String telefono = number.replaceAll("[^\\d.]", "");
                            // Only fills the field; the number joins the list when the add button
                            // is pressed, and that add uses nombreContacto as its suffix.
                            etAddPlanNum.setText(telefono);
                            nombreContacto = nombre;
                        }
                        // Closed only when the cursor exists; an exception before this line leaves
                        // it open and is handled by the catch below.
                        c.close();
                    }
                }
            }

            // These reminder checks sit outside the RESULT_OK test. They run whatever result the
            // dialer returns, but only when the expiry notification setting is on.
            if (requestCode == 13313) {
                if (PreferenceManager.readNotfExpirePlan(getContext())) {
                    addWarn("Paquete de datos");
                }
            }

            // 13312 is the request code used by the mail bag row in onClick.
            if (requestCode == 13312) {
                if (PreferenceManager.readNotfExpirePlan(getContext())) {
                    addWarn("Bolsa Correo");
                }
            }

            // 1331 comes from the voice buttons and 1332 below from the SMS buttons; 13313 above
            // from the data buttons.
            if (requestCode == 1331) {
                if (PreferenceManager.readNotfExpirePlan(getContext())) {
                    addWarn("Plan de Voz");
                }
            }

            if (requestCode == 1332) {
                if (PreferenceManager.readNotfExpirePlan(getContext())) {
                    addWarn("Plan de SMS");
                }
            }

        } catch (IllegalArgumentException i) {
            i.printStackTrace();
            Log.e("IllegalArguException::", i.toString());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Error :: ", e.toString());
        }
    }

    /**
     * Opens the calendar's insert screen for an event starting 27 days from now and ending one day
     * later, titled with the plan name passed in.
     */
    private void addWarn(String plan) {
        Calendar now = Calendar.getInstance();
        // 86400000 ms is one day; the l suffix makes the products long, since 27 * 86400000 =
        // 2332800000 would overflow an int.
        Intent intent = new Intent(Intent.ACTION_INSERT)
                .setType("vnd.android.cursor.item/event")
                .putExtra("beginTime", now.getTimeInMillis() + (27 * 86400000l))
                .putExtra("endTime", now.getTimeInMillis() + (28 * 86400000l))
                .putExtra("allDay", false)
                .putExtra("title", "Aviso: " + plan + " vence pronto")
                .putExtra("description", "Plan " + plan + " a pocos días de vencer");
        // NEW_TASK lets the calendar open as its own task from the context; if no app handles the
        // intent, the exception reaches the catch in onActivityResult and is only logged.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    /*dialog para confirmar y marcar el alta de un numero en el plan amigo
    */
    private void showDialogSyncETECSA(String telOpcional) {
        //Creamos el AlertDialogo
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getContext(), R.style.myDialog));
        builder.setTitle(R.string.addNumFriend);//Titulo del dialogo
        builder.setMessage(R.string.syncFriendNumDes);
        builder.setPositiveButton(getString(android.R.string.ok),
                (dialog, id) -> startActivity(new Intent("android.intent.action.CALL",
                        Uri.parse("tel:*133*4*2*1*" + telOpcional + Uri.encode("#")))));
        builder.setNeutralButton(R.string.nav_salir, (dialog, id) -> {
            dialog.cancel(); //cierra la ventana
        });
        builder.show(); //muetra la ventana
    }

    /*dialog con los pasos para sincronizar los numeros del plan amigo
    */
    private void showDialogSyncETECSA2() {
        //Creamos el AlertDialogo
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getContext(), R.style.myDialog));
        builder.setTitle(R.string.addNumFriend);//Titulo del dialogo
        builder.setMessage(R.string.syncStepsPlanAmigo);
        builder.setPositiveButton(getString(android.R.string.ok),
                (dialog, id) -> {
                    // cancel also dismisses the dialog, so pressing OK triggers the dismiss
                    // listener too and the list is rebuilt twice; each rebuild starts empty, so
                    // the outcome is the same.
                    dialog.cancel();
                    //synchronize plan amigo
                    getWaitNums();
                });
        builder.setOnDismissListener((dialog) -> {
            getWaitNums();
        });
        builder.show(); //muetra la ventana
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        Intent callIntent;
        // Every view handled here shares this listener, and each case picks its action from the
        // view id.
        switch (v.getId()) {
            case R.id.fabPlanes://Funcion del boton de llamada*133#:

                try {
                    if (u.PermissionUECall(getContext())) {
                        // Plain *133# menu call, started without a result code, so no reminder
                        // follows it.
                        callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "*133" + Uri.encode("#")));
                        startActivity(callIntent);
                    } else {
                        SolicitarPermisoUECall();
                    }
                } catch (ActivityNotFoundException e) {
                    Log.e("dialing", "call failed", e);
                }
                break;
            case R.id.rlBN://Funcion del boton de llamada  bolsa correo:
                try {
                    // Confirm-and-run path: taken only when the mode spinner is on its second
                    // entry and the stored map has entries; otherwise the code is dialed.
                    if (spActionPlans.getSelectedItemPosition() == 1 && !map.isEmpty()) {
                        int styleVar = !PreferenceManager.readDarkDay(getContext()) ? R.style.SimpleDialogLight : R.style.SimpleDialog;
                        SimpleDialog.Builder builder = new SimpleDialog.Builder(styleVar) {
                            @Override
                            public void onPositiveActionClicked(DialogFragment fragment) {
                                // isAdded guards getContext, which can be null if the fragment was
                                // detached while the dialog was open.
                                if (isAdded())
                                    new MiCubacelPlanBuy("Bolsa Correo", map, getContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                super.onPositiveActionClicked(fragment);
                            }
                        };
                        builder.message(getString(R.string.hfdc));
                        builder.positiveAction(getString(android.R.string.ok)).negativeAction(getString(R.string.cancelar));
                        DialogFragment fragment = DialogFragment.newInstance(builder);
                        fragment.show(getFragmentManager(), null);
                    }
                    else {
                        if (u.PermissionUECall(getContext())) {
                            callIntent = new Intent(Intent.ACTION_CALL,
                                    Uri.parse("tel:" + "*133*1*2" + Uri.encode("#")));
                            // Result code 13312 makes onActivityResult offer a "Bolsa Correo"
                            // reminder when the call returns.
                            startActivityForResult(callIntent, 13312);
                        } else {
                            SolicitarPermisoUECall();
                        }
                    }
                } catch (ActivityNotFoundException e) {
                    Log.e("dialing", "call failed", e);
                }
                break;

            case R.id.btn133Voz: //Funcion del boton de llamada llamadas:
            case R.id.tv133Voz:
                try {
                    // Call permission is checked before the mode, so even the dialog path needs
                    // CALL_PHONE.
                    if (u.PermissionUECall(getContext())) {
                        String paquete = "";
                        // Spinner positions are zero-based and the dialed option is one-based, so
                        // position 2 becomes "Plan 15 Min" and dials *133*3*3#.
                        int posSelect = spPlanVoz.getSelectedItemPosition();
                        if (posSelect == 0) {
                            paquete = "Plan 5 Min";
                            posSelect = 1;
                        } else if (posSelect == 1) {
                            paquete = "Plan 10 Min";
                            posSelect = 2;
                        } else if (posSelect == 2) {
                            paquete = "Plan 15 Min";
                            posSelect = 3;
                        } else if (posSelect == 3) {
                            paquete = "Plan 25 Min";
                            posSelect = 4;
                        } else if (posSelect == 4) {
                            posSelect = 5;
                            paquete = "Plan 40 Min";
                        }

                        if (spActionPlans.getSelectedItemPosition() == 1 && !map.isEmpty()) {
                            int styleVar = !PreferenceManager.readDarkDay(getContext()) ? R.style.SimpleDialogLight : R.style.SimpleDialog;
                            // Copied to an effectively final local so the anonymous builder can
                            // capture it.
                            String finalPaquete = paquete;
                            SimpleDialog.Builder builder = new SimpleDialog.Builder(styleVar) {
                                @Override
                                public void onPositiveActionClicked(DialogFragment fragment) {
                                    if (isAdded())
                                        new MiCubacelPlanBuy(finalPaquete, map, getContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    super.onPositiveActionClicked(fragment);
                                }
                            };
                            builder.message(getString(R.string.hfdc));
                            builder.positiveAction(getString(android.R.string.ok)).negativeAction(getString(R.string.cancelar));
                            DialogFragment fragment = DialogFragment.newInstance(builder);
                            fragment.show(getFragmentManager(), null);
                            }
                            else{
                                callIntent = new Intent(Intent.ACTION_CALL,
                                    Uri.parse("tel:" + "*133*3*" + String.valueOf(posSelect) + Uri.encode("#")));
                                // Result code 1331 ties this call to the voice reminder in
                                // onActivityResult.
                                startActivityForResult(callIntent, 1331);
                            }
                        }
                        else {
                            SolicitarPermisoUECall();
                        }
                } catch (ActivityNotFoundException e) {
                    Log.e("dialing", "call failed", e);
                }
                break;

            case R.id.btn133pSMS: //Funcion del boton de llamada SMS:
            case R.id.tv133pSMS:
                try {
                    if (u.PermissionUECall(getContext())) {
                        String paquete = "";
                        // Same shift as for voice: position 0 becomes "Plan 10 SMS" and dials
                        // *133*2*1#.
                        int posSelect = spPlanSMS.getSelectedItemPosition();
                        if (posSelect == 0) {
                            paquete = "Plan 10 SMS";
                            posSelect = 1;
                        } else if (posSelect == 1) {
                            paquete = "Plan 20 SMS";
                            posSelect = 2;
                        } else if (posSelect == 2) {
                            paquete = "Plan 35 SMS";
                            posSelect = 3;
                        } else if (posSelect == 3) {
                            paquete = "Plan 45 SMS";
                            posSelect = 4;
                        }

                        if (spActionPlans.getSelectedItemPosition() == 1 && !map.isEmpty()) {
                            int styleVar = !PreferenceManager.readDarkDay(getContext()) ? R.style.SimpleDialogLight : R.style.SimpleDialog;
                            String finalPlanSMS = paquete;
                            SimpleDialog.Builder builder = new SimpleDialog.Builder(styleVar) {
                                @Override
                                public void onPositiveActionClicked(DialogFragment fragment) {
                                    if (isAdded())
                                        new MiCubacelPlanBuy(finalPlanSMS, map, getContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    super.onPositiveActionClicked(fragment);
                                }
                            };
                            builder.message(getString(R.string.hfdc));
                            builder.positiveAction(getString(android.R.string.ok)).negativeAction(getString(R.string.cancelar));
                            DialogFragment fragment = DialogFragment.newInstance(builder);
                            fragment.show(getFragmentManager(), null);
                        }
                        else{
                            callIntent = new Intent(Intent.ACTION_CALL,
                            Uri.parse("tel:" + "*133*2*" + String.valueOf(posSelect) + Uri.encode("#")));
                            // Result code 1332 ties this call to the SMS reminder in
                            // onActivityResult.
                            startActivityForResult(callIntent, 1332);
                        }
                    }
                        else{
                            SolicitarPermisoUECall();
                        }
                } catch (ActivityNotFoundException e) {
                    Log.e("dialing", "call failed", e);
                }
                break;

            case R.id.btnData: //Funcion del boton de llamada datos:
            case R.id.tvData:
                try {
                    if (u.PermissionUECall(getContext())) {
                        String paquete = "";
                        // Position 3 becomes "Paquete 4 GB" and dials *133*1*3*4#; the label goes
                        // only to the dialog path, the number only to the dial path.
                        int posSelect = spData.getSelectedItemPosition();
                        if (posSelect == 0) {
                            paquete = "Paquete 600 MB";
                            posSelect = 1;
                        } else if (posSelect == 1) {
                            paquete = "Paquete 1GB";
                            posSelect = 2;
                        } else if (posSelect == 2) {
                            paquete = "Paquete 2.5 GB";
                            posSelect = 3;
                        } else if (posSelect == 3) {
                            paquete = "Paquete 4 GB";
                            posSelect = 4;
                        }

                        if (spActionPlans.getSelectedItemPosition() == 1 && !map.isEmpty()) {
                            int styleVar = !PreferenceManager.readDarkDay(getContext()) ? R.style.SimpleDialogLight : R.style.SimpleDialog;
                            String finalPaqueteInternet = paquete;
                            SimpleDialog.Builder builder = new SimpleDialog.Builder(styleVar) {
                                @Override
                                public void onPositiveActionClicked(DialogFragment fragment) {
                                    if (isAdded())
                                        new MiCubacelPlanBuy(finalPaqueteInternet, map, getContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    super.onPositiveActionClicked(fragment);
                                }
                            };
                            builder.message(getString(R.string.hfdc));
                            builder.positiveAction(getString(android.R.string.ok)).negativeAction(getString(R.string.cancelar));
                            DialogFragment fragment = DialogFragment.newInstance(builder);
                            fragment.show(getFragmentManager(), null);
                        }
                        else{
                            callIntent = new Intent(Intent.ACTION_CALL,
                            Uri.parse("tel:" + "*133*1*3*" + String.valueOf(posSelect) + Uri.encode("#")));
                            // Result code 13313 ties this call to the data reminder in
                            // onActivityResult.
                            startActivityForResult(callIntent, 13313);
                        }
                        }
                        else {
                            SolicitarPermisoUECall();
                        }
                } catch (ActivityNotFoundException e) {
                    Log.e("dialing", "call failed", e);
                }
                break;


            case R.id.imbtnContactFriendPlan:
                if (u.PermissionUEContact(getContext())) {
                    // Picking by phone content type lets the result carry a single number; request
                    // code 18 routes it to the contact branch of onActivityResult.
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                    this.startActivityForResult(intent, 18);
                } else {
                    SolicitarPermisoUEContact();
                }
                break;
            case R.id.ibSetFriendPlan:
                // The raw field text is used for the duplicate test, and the cleaned digits are
                // what gets stored.
                String addNum = etAddPlanNum.getText().toString();
                boolean exist = false;

                for (String str : numsList) {
                    // Tested with contains because stored entries may be "number-name", so the
                    // bare number is still found inside them.
                    if (str.contains(addNum)) {
                        //alerta
                        nombreContacto = "";
                        exist = true;
                        break;
                    }
                }
                if (!exist) {
                    // The list is capped at three entries; this case reuses the same
                    // R.string.exist toast as a duplicate.
                    if (numsList.size() >= 3) {
                        Toast.makeText(getContext(), R.string.exist, Toast.LENGTH_LONG).show();
                    }
                    else {
                        try {
                            // Needs call permission and non-empty text; if either is missing, the
                            // toast shows and the permission is requested again.
                            if (u.PermissionUECall(getContext()) && !addNum.equals("")) {
                                // The dialog only offers the call; the number is added to the list
                                // right away, whatever the user answers.
                                showDialogSyncETECSA(addNum);

                                if (!addNum.equals("")) {
                                    //Remover los guiones del telefono
                                    final String telefono = addNum.replaceAll("[^\\d.]", "");

                                    if (nombreContacto.equals("")) {
                                        // The row exists only on screen; nothing here writes it to
                                        // the preference, so the next getWaitNums rebuilds the
                                        // list without it.
                                        numsList.add(numsList.size(), telefono);
                                    } else {
                                        numsList.add(numsList.size(), (telefono + "-" + nombreContacto));
                                        nombreContacto = "";
                                    }
                                    // Notifies the last index so only the new row is bound.
                                    mAdapter.notifyItemInserted(numsList.size() - 1);
                                    mRecyclerView.scrollToPosition(numsList.size());
                                    etAddPlanNum.setText("");

                                } else {
                                    Toast.makeText(getContext(), R.string.hfcv, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(getContext(), R.string.hfcv, Toast.LENGTH_LONG).show();
                                SolicitarPermisoUECall();
                            }
                        } catch (ActivityNotFoundException e) {
                            Log.e("dialing", "call failed", e);
                        }
                    }
                } else
                    Toast.makeText(getContext(), R.string.exist, Toast.LENGTH_LONG).show();
                break;

            // Info buttons join several string resources with blank lines and show them through
            // createDialog.
            case R.id.btnInfoPData:
                createDialog(getString(R.string.cvccPD), getString(R.string.cvccPDD));
                break;
            case R.id.btnInfoPVoz:
                createDialog(getString(R.string.cvcacSubTPV), getString(R.string.cvcacDescriptionPV) + "\n\n" + getString(R.string.cvcacDescriptPV));
                break;
            case R.id.btnInfoPSMS:
                createDialog(getString(R.string.cvcacSubTPSMS), getString(R.string.cvcacDescriptionPSMS) + "\n\n" + getString(R.string.cvcacDescriptPSMS));
                break;
            case R.id.btnInfoBNauta:
                createDialog(getString(R.string.cvccBNT), getString(R.string.cvccBND));
                break;
            case R.id.btnInfoPAmigo:
                createDialog(getString(R.string.cvPlanAmigoTitle),
                        getString(R.string.cvPlanAmigoDesc1) + "\n\n" + getString(R.string.cvPlanAmigoDesc2) + "\n" + getString(R.string.cvPlanAmigoDesc3) + "\n\n" + getString(R.string.cvPlanAmigoDesc4)+ "\n" + getString(R.string.cvPlanAmigoDesc5) + "\n" + getString(R.string.cvPlanAmigoDesc6));
                break;

            case R.id.iv133pAmigo://Funcion del boton de llamada
                try {
                    if (u.PermissionUECall(getContext())) {
                        // Stays "0" when no radio button is checked, which dials *133*4*0#.
                        String codigoOp = "0";
                        // Each radio option maps to the digits after *133*4*; for example,
                        // removing numbers dials *133*4*2*2#.
                        switch (rgSelectPAOpcion.getCheckedRadioButtonId()) {
                            case R.id.rbpaActivar:
                                codigoOp = "1*1";
                                break;
                            case R.id.rbpaDesactivar:
                                codigoOp = "1*2";
                                break;
                            case R.id.rbpaAddNums:
                                codigoOp = "2*1";
                                break;
                            case R.id.rbpaDelNums:
                                codigoOp = "2*2";
                                break;
                            case R.id.rbpaConsultarPlan:
                                codigoOp = "3";
                                break;
                        }

                        // In the second mode only activation goes through the dialog and
                        // background task; every other option is dialed directly in both modes.
                        if (spActionPlans.getSelectedItemPosition() == 1 && !map.isEmpty()) {
                            if (codigoOp.equals("1*1")){
                                final int styleVar= !PreferenceManager.readDarkDay(getContext())? R.style.SimpleDialogLight: R.style.SimpleDialog;
                                SimpleDialog.Builder builder =new SimpleDialog.Builder(styleVar) {
                                    @Override
                                    public void onPositiveActionClicked(DialogFragment fragment) {
                                        if (isAdded())
                                            new MiCubacelPlanBuy("Plan Amigos",map, getContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        super.onPositiveActionClicked(fragment);
                                    }
                                };
                                builder.message(getString(R.string.hfdc)).positiveAction(getString(android.R.string.ok)).negativeAction(getString(R.string.cancelar));
                                DialogFragment fragment = DialogFragment.newInstance(builder);
                                fragment.show(getFragmentManager(), null);
                            }
                            else{
                                callIntent = new Intent(Intent.ACTION_CALL,
                                        Uri.parse("tel:" + "*133*4*" + codigoOp + Uri.encode("#")));
                                // Started without a result code, so friend-plan calls never lead
                                // to a calendar reminder.
                                startActivity(callIntent);
                            }
                        }
                        else{
                            callIntent = new Intent(Intent.ACTION_CALL,
                                    Uri.parse("tel:" + "*133*4*" + codigoOp + Uri.encode("#")));
                            startActivity(callIntent);
                        }

                    }
                    else {
                        SolicitarPermisoUECall();
                    }
                } catch (ActivityNotFoundException e) {
                    Log.e("dialing", "call failed", e);
                }
                break;
            case R.id.btnGetNumAndSync:

                // Sync needs both call and contact permissions, and asks for both at once when
                // either is missing.
                if (u.PermissionUECall(getContext()) && u.PermissionUEContact(getContext())){
                    Toast.makeText(getContext(), R.string.enableAccService,Toast.LENGTH_LONG).show();
                    syncFromServer = true;
                    // The steps dialog is opened before the call starts, so it waits behind the
                    // call screen, and its dismissal reloads the list.
                    showDialogSyncETECSA2();
                    callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" +"*133*4*3*1*1" + Uri.encode("#")));
                    startActivity(callIntent);
                }else {
                    SolicitarPermisoUECallContact();
                }
                break;
        }
    }

    /**
     * Shows a title and message with a single OK button; the empty anonymous subclass adds no
     * behavior to the builder.
     */
    private void createDialog(String title, String message) {
        final int styleVar= !PreferenceManager.readDarkDay(getContext())? R.style.SimpleDialogLight: R.style.SimpleDialog;
        SimpleDialog.Builder builderICV= new SimpleDialog.Builder(styleVar){};
        builderICV.message(message)
                .title(title)
                .positiveAction(getString(android.R.string.ok));
        DialogFragment fragmentICV= DialogFragment.newInstance(builderICV);
        fragmentICV.show(getFragmentManager(), null);
    }


    /**
     * Asks for CALL_PHONE through the activity with request code 1001; the action that needed it
     * has to be tapped again after the grant.
     */
    private void SolicitarPermisoUECall() {
        ActivityCompat.requestPermissions(this.getActivity(), new String[]{
                Manifest.permission.CALL_PHONE}, 1001);
    }

    /**
     * Asks for both permissions in one prompt under request code 1011.
     */
    private void SolicitarPermisoUECallContact() {
        ActivityCompat.requestPermissions(this.getActivity(), new String[]{
                Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS}, 1011);
    }

    /**
     * Runs for every switch change made by the user; the code revert in the cancel handlers turns
     * the listener off first so it does not recurse.
     */
    @Override
    public void onCheckedChanged(Switch view, boolean isChecked) {
        // Reacquires the "TxC" preferences each time, so a write here works even when the field
        // was never set in onCreateView.
        isTarifaxConsumo = this.getActivity().getSharedPreferences("TxC", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = isTarifaxConsumo.edit();//para editor las preferencias
        if (isChecked){
            try {
                if (u.PermissionUECall(getContext())) {
                    // On the dialog path "isTxC" is not written; only the direct dial paths below
                    // store the new state.
                    if (spActionPlans.getSelectedItemPosition() == 1 && !map.isEmpty()) {
                        final int styleVar= !PreferenceManager.readDarkDay(getContext())? R.style.SimpleDialogLight: R.style.SimpleDialog;
                        SimpleDialog.Builder builder =new SimpleDialog.Builder(styleVar) {
                            @Override
                            public void onPositiveActionClicked(DialogFragment fragment) {
                                if (isAdded())
                                    new MiCubacelEnableDisableData(true,map,getContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                super.onPositiveActionClicked(fragment);
                            }
                            @Override
                            public void onNegativeActionClicked(DialogFragment fragment) {
                                // Cancel puts the switch back without calling this listener again.
                                switchData.setOnCheckedChangeListener(null);
                                switchData.setChecked(false);
                                switchData.setOnCheckedChangeListener(PlanesFragment.this);
                                super.onNegativeActionClicked(fragment);
                            }
                        };
                        builder.message(getString(R.string.hfdc)).positiveAction(getString(android.R.string.ok)).negativeAction(getString(R.string.cancelar));
                        DialogFragment fragment = DialogFragment.newInstance(builder);
                        fragment.show(getFragmentManager(), null);
                    }
                    else{
                        Intent callIntent = new Intent(Intent.ACTION_CALL,
                                Uri.parse("tel:"  +"*133*1*1*1"+  Uri.encode("#")));
                        startActivity(callIntent);
                        // Stored as soon as the call is started, whether or not the call itself
                        // succeeds.
                        editor.putBoolean("isTxC",true);
                    }
                }
                else {
                    // Without permission the switch keeps its new position while "isTxC" keeps the
                    // old value.
                    SolicitarPermisoUECall();
                }
            } catch (ActivityNotFoundException e) {
                Log.e("dialing", "call failed", e);
            }
        } else {
            try {
                if (u.PermissionUECall(getContext())) {
                    if (spActionPlans.getSelectedItemPosition() == 1 && !map.isEmpty()) {
                        final int styleVar= !PreferenceManager.readDarkDay(getContext())? R.style.SimpleDialogLight: R.style.SimpleDialog;
                        SimpleDialog.Builder builder =new SimpleDialog.Builder(styleVar) {
                            @Override
                            public void onPositiveActionClicked(DialogFragment fragment) {
                                if (isAdded())
                                    new MiCubacelEnableDisableData(false,map,getContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                super.onPositiveActionClicked(fragment);
                            }
                            @Override
                            public void onNegativeActionClicked(DialogFragment fragment) {
                                // Puts the switch back on without re-entering this method, same as
                                // the enable branch does for off.
                                switchData.setOnCheckedChangeListener(null);
                                switchData.setChecked(true);
                                switchData.setOnCheckedChangeListener(PlanesFragment.this);
                                super.onNegativeActionClicked(fragment);
                            }
                        };
                        builder.message(getString(R.string.hfdc)).positiveAction(getString(android.R.string.ok)).negativeAction(getString(R.string.cancelar));
                        DialogFragment fragment = DialogFragment.newInstance(builder);
                        fragment.show(getFragmentManager(), null);
                    }
                    else{
                        Intent callIntent = new Intent(Intent.ACTION_CALL,
                                Uri.parse("tel:"  +"*133*1*1*2"+  Uri.encode("#")));
                        startActivity(callIntent);
                        // false here, so a later onCreateView leaves the switch unchecked.
                        editor.putBoolean("isTxC",false);
                    }
                }
                else {
                    SolicitarPermisoUECall();
                }
            } catch (ActivityNotFoundException e) {
                Log.e("dialing", "call failed", e);
            }
        }
        // Runs on every path; when nothing was put it commits no change.
        editor.apply();//para aplicar al editor
    }
}
