/*
 * Builds a home screen of cards that place USSD and phone calls through ACTION_CALL intents:
 * balance and bonus inquiries, recharge, balance transfer, PIN change, and contact-based calls
 * with a *99 prefix or a #31# prefix. onCreateView wires every button to the shared
 * onClick/onLongClick switch, hides cards according to a stored preference string, and prefills
 * the transfer PIN and recent destination numbers. Each call path first checks permissions through
 * Util and otherwise asks the activity for them. Contact picks return through onActivityResult,
 * where the request code (1, 2 or 3) picks the dialing format. onResume refreshes the stored
 * balance texts, and onStart reacts once to special actions on the host activity's intent.
 */
package cu.lestebang.utiletecsalite.lite.Home;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;

import cu.lestebang.utiletecsalite.lite.Home.database.BDTNumbers;
import cu.lestebang.utiletecsalite.lite.Home.database.TNumbers;
import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.registroYgasto.UtilRegistro;
import cu.lestebang.utiletecsalite.lite.tuBasesDeDatos.BDActivity;
import cu.lestebang.utiletecsalite.lite.util.EncryptUtils;
import cu.lestebang.utiletecsalite.lite.util.Helper;
import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;
import cu.lestebang.utiletecsalite.lite.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.jasypt.exceptions.EncryptionOperationNotPossibleException;
import org.jasypt.util.text.BasicTextEncryptor;

/**
 * A single listener instance serves every clickable view, so onClick and onLongClick dispatch on
 * the view id; adding a new button means registering it in onCreateView and adding a case to the
 * matching switch.
 */
public class HomeFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener {


    /**
     * The transfer destination layout is the only one of these four layouts that is assigned, and
     * validateNumDest writes its error and hint.
     */
    private TextInputLayout input_layout_transferNumDest, input_layout_transferMonto, input_layout_transferPaswd, inputLayoutRecharge;
    /**
     * An AutoCompleteTextView, so numbers saved by earlier transfers can be suggested while the
     * user types the destination.
     */
    private AutoCompleteTextView inputetNumDestinTransferencia;
    private EditText inputetNumRecharge, inputetPasswordTransfereccia, inputetMontoTransferencia;

    /**
     * Parallel to the spinner's list from getRecents99: index 0 holds the placeholder "0 Num"
     * beside "Seleccione", and each later index holds the bare number whose display text sits at
     * the same spinner position. The spinner listener relies on this alignment to dial
     * numsRecent99.get(position).
     */
    private ArrayList<String> numsRecent99 = new ArrayList<>();

    /**
     * Created in onCreateView and used by nearly every handler for permission checks, so no
     * listener may fire before the view is built.
     */
    private Util util;

    private TextView tvBtnSaldoBolsaNauta, tvBtnSaldoVoz, tvBtnSaldoSMS, tvBtnSaldoFriend,
            tvBonoAfterAskExtra, tvSaldoAfterAsk, tvSaldoAfterAskExtra;


    public HomeFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this flag the host never calls onCreateOptionsMenu or onOptionsItemSelected for
        // this fragment, so the extra menu item would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        // Must exist before the spinner adapter is built, because getRecents99 calls util for its
        // permission checks while onCreateView is still running.
        util = new Util(getContext());

        final ImageView btn666 = view.findViewById(R.id.btn666);

        view.findViewById(R.id.btn222).setOnClickListener(this);
        final TextView tv222 = view.findViewById(R.id.tv222);
        tv222.setOnClickListener(this);

        final TextView tv222Extra = view.findViewById(R.id.tv222Extra);
        tv222Extra.setOnClickListener(this);
        final ImageView btn111 = view.findViewById(R.id.btn111);
        btn111.setOnClickListener(this);

        //TextView
        tvSaldoAfterAsk = view.findViewById(R.id.tvSaldoAfterAsk);
        tvSaldoAfterAsk.setOnClickListener(this);

        tvSaldoAfterAskExtra = view.findViewById(R.id.tvSaldoAfterAskExtra);
        tvSaldoAfterAskExtra.setOnClickListener(this);

        tvBtnSaldoBolsaNauta = view.findViewById(R.id.tvBtnSaldoBolsaNauta);
        tvBtnSaldoVoz = view.findViewById(R.id.tvBtnSaldoVoz);
        tvBtnSaldoSMS = view.findViewById(R.id.tvBtnSaldoSMS);
        tvBtnSaldoFriend = view.findViewById(R.id.tvBtnSaldoFriend);

        tvBonoAfterAskExtra = view.findViewById(R.id.tvBonoAfterAskExtra);
        tvBonoAfterAskExtra.setOnClickListener(this);


        //cardviews
        final CardView cvRecarga = view.findViewById(R.id.cvRecarga);
        cvRecarga.setOnClickListener(this);
        cvRecarga.setOnLongClickListener(this);

        final CardView cvSaldoBono = view.findViewById(R.id.cvSaldoBono);
        cvSaldoBono.setOnClickListener(this);

        final CardView cvTrasferencia = view.findViewById(R.id.cvTrasferencia);
        cvTrasferencia.setOnClickListener(this);
        cvTrasferencia.setOnLongClickListener(this);


        // Each card stays visible only if the stored string contains its token. The check is a
        // plain substring search, so a value holding "cbHSSaldo,cbHS99" keeps cvCS and cvTuPagas
        // and hides the bonus, anonymous, recharge, transfer and plans cards.
        String display = PreferenceManager.readViewHome(getContext());
        if (!display.contains("cbHSSaldo"))
            view.findViewById(R.id.cvCS).setVisibility(View.GONE);

        if (!display.contains("cbHSBono"))
            cvSaldoBono.setVisibility(View.GONE);

        if (!display.contains("cbHS99"))
            view.findViewById(R.id.cvTuPagas).setVisibility(View.GONE);

        if (!display.contains("cbHSAnonima"))
            view.findViewById(R.id.cvAnonimo).setVisibility(View.GONE);

        if (!display.contains("cbHSRecarga"))
            cvRecarga.setVisibility(View.GONE);

        if (!display.contains("cbHSTransferencia"))
            cvTrasferencia.setVisibility(View.GONE);

        if (!display.contains("cbHSPlanes"))
            view.findViewById(R.id.cvConsultaPlanes).setVisibility(View.GONE);

        //Fin cardviews

        view.findViewById(R.id.cvTuPagas).setOnClickListener(this);
        // Listeners are attached even to cards that may have been hidden above; a GONE view takes
        // no touches, so this does no harm.
        view.findViewById(R.id.btn99Num).setOnClickListener(this);
        view.findViewById(R.id.cvAnonimo).setOnClickListener(this);
        view.findViewById(R.id.btn31Num).setOnClickListener(this);

        view.findViewById(R.id.imBtnSaldoBolsaNauta).setOnClickListener(this);
        view.findViewById(R.id.imBtnSaldoVoz).setOnClickListener(this);
        view.findViewById(R.id.imBtnSaldoSMS).setOnClickListener(this);
        view.findViewById(R.id.imBtnSaldoFriend).setOnClickListener(this);


        //inputs
        input_layout_transferNumDest = view.findViewById(R.id.input_layout_transferNumDest);

        inputetNumRecharge = view.findViewById(R.id.inputetNumRecharge);
        inputetNumDestinTransferencia = view.findViewById(R.id.inputetNumDestinTransferencia);
        inputetPasswordTransfereccia = view.findViewById(R.id.inputetPasswordTransfereccia);
        inputetMontoTransferencia = view.findViewById(R.id.inputetMontoTransferencia);

        // All four inputs get a watcher, but MyTextWatcher reacts only for the destination and
        // amount fields.
        inputetNumRecharge.addTextChangedListener(new MyTextWatcher(inputetNumRecharge));
        inputetNumDestinTransferencia.addTextChangedListener(new MyTextWatcher(inputetNumDestinTransferencia));
        inputetPasswordTransfereccia.addTextChangedListener(new MyTextWatcher(inputetPasswordTransfereccia));
        inputetMontoTransferencia.addTextChangedListener(new MyTextWatcher(inputetMontoTransferencia));



        final ImageView ivBtn234 = view.findViewById(R.id.btn234);


        ImageView imbtnContact = view.findViewById(R.id.imbtnContact);
        imbtnContact.setOnClickListener(this);

        ImageView imbtnChangePassword = view.findViewById(R.id.imbtnChangePassword);
        imbtnChangePassword.setOnClickListener(this);


        // Applies the same asset font to each label; the TextView cast is needed because
        // findViewById here returns a View that the helper cannot take directly.
        Util.CreateAsset((TextView) view.findViewById(R.id.tv222), "fonts/rcb.ttf");
        Util.CreateAsset((TextView) view.findViewById(R.id.tvBono), "fonts/rcb.ttf");
        Util.CreateAsset((TextView) view.findViewById(R.id.tv222Extra), "fonts/rcb.ttf");
        Util.CreateAsset((TextView) view.findViewById(R.id.tv99), "fonts/rcb.ttf");
        Util.CreateAsset((TextView) view.findViewById(R.id.tv31), "fonts/rcb.ttf");
        Util.CreateAsset((TextView) view.findViewById(R.id.tv666), "fonts/rcb.ttf");
        Util.CreateAsset((TextView) view.findViewById(R.id.tv234), "fonts/rcb.ttf");
        Util.CreateAsset((TextView) view.findViewById(R.id.tv222328), "fonts/rcb.ttf");
        // Keeps the keyboard closed when the screen opens, even though the form has editable
        // fields.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        final String key = PreferenceManager.readTfPIN(getContext());
        // The stored values "0" and "-1" are skipped. Any other value is decrypted with the app's
        // jasypt password and put into the transfer password field. If decryption fails the
        // exception is only printed and the field gets the empty initial string.
        if (!key.equals("0") && !key.equals("-1")) {

            BasicTextEncryptor textEncryptor = new BasicTextEncryptor();
            textEncryptor.setPassword(EncryptUtils.jasyptKey(getActivity()));
            String myEncrytedText = "";

            try {
                myEncrytedText = textEncryptor.decrypt(key);

            } catch (EncryptionOperationNotPossibleException enope) {
                enope.printStackTrace();
            }
            //Get key to Transference
            inputetPasswordTransfereccia.setText(myEncrytedText);
        }


        //getDBT Numbers
        BDTNumbers crudTNumbers = new BDTNumbers(getActivity());
        // Loads the destination numbers saved by insertDBTNumber after earlier transfers, to feed
        // the autocomplete suggestions.
        ArrayList<TNumbers> listData = crudTNumbers.obtenerRegistroTransferenciaNumeros();

        String[] items = new String[listData.size()];


        int i = 0;
        for (TNumbers t : listData) {
            // Each suggestion reads as number, a space, then the stored contact name, so the user
            // can recognise the entry by name.
            items[i] = String.valueOf(t.getNumero() + " " + t.getContacto());
            i++;
        }


        ArrayAdapter<String> adapter = new ArrayAdapter(getContext(), android.R.layout.simple_list_item_1, items);

        inputetNumDestinTransferencia.setAdapter(adapter);
        inputetNumDestinTransferencia.setOnItemClickListener((parent, view1, position, id) -> {
            // A chosen suggestion puts "number name" into the field; stripping every character
            // except digits and dots leaves only the number, e.g. "52123456 Casa" becomes
            // "52123456".
            inputetNumDestinTransferencia.setText(inputetNumDestinTransferencia.getText().toString().replaceAll("[^\\d.]", ""));
        });


        // In the "*222*111" inquiry mode the primary balance widgets are shown and the "Extra"
        // variants hidden; any other mode keeps whatever visibility the layout declares.
        if (PreferenceManager.readRetrieveTypeInquireSaldo(getContext()).equals("*222*111")) {
            btn111.setVisibility(View.VISIBLE);
            tv222.setVisibility(View.VISIBLE);
            tvSaldoAfterAsk.setVisibility(View.VISIBLE);
            tv222Extra.setVisibility(View.GONE);
            tvSaldoAfterAskExtra.setVisibility(View.GONE);

        }


        //************call***************
        Spinner spCall99 = view.findViewById(R.id.spCall99);


        // Clearing first keeps the placeholder at index 0 even if the view is recreated, so the
        // parallel list starts over in step with getRecents99.
        numsRecent99.clear();
        numsRecent99.add("0 Num");
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item, getRecents99());
        spCall99.setAdapter(spinnerArrayAdapter);

        spCall99.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Position 0 is the "Seleccione" placeholder; the spinner reports it when first
                // laid out, so returning here stops a call from being placed on screen creation.
                if (position == 0) {
                    return;
                } else {
                    try {
                        // The single & evaluates both permission checks, and the call proceeds
                        // only when both call and contact permissions are granted.
                        if (util.PermissionUECall(getContext()) & util.PermissionUEContact(getContext())) {
                            // Dials "*99" followed by the bare number kept at the same index; for
                            // example, choosing position 2 dials *99 plus numsRecent99.get(2).
                            Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:*99" + numsRecent99.get(position)));
                            startActivity(call);
                        } else {
                            SolicitarPermisoUECallContact();
                        }
                    } catch (ActivityNotFoundException activityException) {
                        Log.e("dialing", "call failed", activityException);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        hideSoftKeyboard();
        return view;
    }


    /**
     * Builds the spinner labels from the five most recent outgoing calls whose number contains
     * "*99", newest first. Every added label is matched by a bare number appended to numsRecent99
     * at the same index. Without call-log and contact permission it shows a toast, asks for those
     * permissions and returns only the placeholder.
     */
    private ArrayList<String> getRecents99() {
        ArrayList<String> list = new ArrayList<>();

        list.add("Seleccione");
        // 1 == Incoming; 2 == Outgoing; 3 = Missed
        if (!util.PermissionUEReadCallLogs(getContext()) || !util.PermissionUEContact(getContext())) {
            Toast.makeText(getContext(), getString(R.string.cdaad), Toast.LENGTH_SHORT).show();
            SolicitarPermisoUECallLogs();
        } else {

            String[] projection = {android.provider.CallLog.Calls.NUMBER, android.provider.CallLog.Calls.TYPE,
                    android.provider.CallLog.Calls.DATE, android.provider.CallLog.Calls.DURATION, android.provider.CallLog.Calls._ID};

            // The call type is bound as an argument while the "*99" pattern is inline SQL; the
            // LIKE match finds *99 anywhere in the number, so the startsWith check below narrows
            // it to numbers that begin with it.
            String CRITERIA_S = android.provider.CallLog.Calls.TYPE + " = ? AND " + android.provider.CallLog.Calls.NUMBER + " LIKE '%*99%'";
            String[] ARGS_S = {String.valueOf(android.provider.CallLog.Calls.OUTGOING_TYPE)};

            // The limit is appended to the sort order because the content resolver query has no
            // separate limit parameter; this caps the result at five rows.
            Cursor c = getActivity().getContentResolver().query(CallLog.Calls.CONTENT_URI, projection, CRITERIA_S, ARGS_S, android.provider.CallLog.Calls.DATE + " DESC LIMIT " + 5);
            int number = c.getColumnIndex(android.provider.CallLog.Calls.NUMBER);
            int type = c.getColumnIndex(android.provider.CallLog.Calls.TYPE);


            while (c.moveToNext()) {

                String Number = c.getString(number);

                String callType = c.getString(type);
                String dir = null;

                int callcode = Integer.parseInt(callType);
                // Only the outgoing type sets dir, so a row of any other type is ignored even if
                // it slipped past the query filter.
                switch (callcode) {

                    case CallLog.Calls.OUTGOING_TYPE:
                        dir = "Outgoing";
                        break;
                }

                if (dir != null) {

                    if (Number.startsWith("*99")) {

                        // Removes the prefix to get the number to store and compare, e.g.
                        // "*9952123456" becomes "52123456"; replace drops every occurrence of
                        // "*99", not only the leading one.
                        Number = Number.replace("*99", "");
                        boolean contain = false;

                        // Skips numbers already listed, so several calls to the same number add
                        // one spinner entry; the scan also compares against the "0 Num"
                        // placeholder.
                        for (String num : numsRecent99) {
                            contain = num.equals(Number);
                            if (contain) break;
                        }

                        if (!contain) {

                            // The visible label is whatever UtilRegistro returns for the number,
                            // while the raw number is kept in numsRecent99 for dialing.
                            list.add(new UtilRegistro(getContext()).getContactName(Number));
                            numsRecent99.add(Number);
                        }


                    }
                }
            }
            c.close();
        }
        return list;

    }


    private void SolicitarPermisoUECallLogs() {
        // Asks for both permissions that getRecents99 checks, with request code 1; since it goes
        // through the activity, the activity receives the result.
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS}, 1);

    }


    public void hideSoftKeyboard() {
        // Without a focused view there is no window token to hide the keyboard from, so the call
        // is skipped.
        if (getActivity().getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            assert imm != null;
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }


    public void showSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Focus is requested first so the input method has a focused view to attach to when
        // showSoftInput runs.
        view.requestFocus();
        assert imm != null;
        imm.showSoftInput(view, 0);
    }


    /**
     * The API level is required because View.setBackground appeared in Jelly Bean. The method
     * loads a fixed PNG from the assets "ads" folder as the layout's background and sizes the
     * layout to full screen width with a height of width / 5.4; on a 1080-pixel-wide screen that
     * gives 200 pixels.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private void showAdd(RelativeLayout rlAdd) {

        InputStream ims = null;

        try {


            ims = getContext().getAssets().open("ads/" + "Atlantis" + ".png");

        } catch (IOException e) {
            // If the asset cannot be opened, the error is only printed and ims stays null when it
            // is handed to Drawable.createFromStream.
            e.printStackTrace();
        }
        // load image as Drawable
        Drawable d = Drawable.createFromStream(ims, null);
        // set image as background of the layout
        rlAdd.setBackground(d);


        int width = Helper.getScreenSize().x;
        int height = (int) (Helper.getScreenSize().x / 5.4);


        ViewGroup.LayoutParams params = rlAdd.getLayoutParams();
        params.height = height;
        params.width = width;
        rlAdd.setLayoutParams(params);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The back stack is popped for every menu item before the id is checked, so any selection
        // also returns from a stacked fragment.
        getActivity().getSupportFragmentManager().popBackStack();
        // 81 is the item id given in onCreateOptionsMenu's menu.add call; that item opens
        // BDActivity.
        if (item.getItemId() == 81) {
            startActivity(new Intent(getContext(), BDActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Group 80, id 81, order 80; the id must match the check in onOptionsItemSelected.
        MenuItem settings = menu.add(80, 81, 80, "BD");
        settings.setIcon(R.drawable.ic_people_outline_black_24dp);
        settings.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        super.onCreateOptionsMenu(menu, inflater);

    }


    /**
     * Long presses dial fixed codes: *666 on the recharge card, *234# on the transfer card and
     * *133# for rlBN. Returning true consumes the event, so a normal click does not follow the
     * long press.
     */
    @Override
    public boolean onLongClick(View view) {
        switch (view.getId()) {

            case R.id.cvRecarga:

                if (util.PermissionUECall(getContext())) {
                    Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:*666"));
                    startActivity(call);
                } else {
                    SolicitarPermisoUECall();
                }

                break;
            case R.id.cvTrasferencia:

                if (util.PermissionUECall(getContext())) {
                    // '#' is URI-encoded because a raw '#' in a tel URI would start a fragment and
                    // be dropped from the dialed number.
                    Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:*234" + Uri.encode("#")));
                    startActivity(call);
                } else {
                    SolicitarPermisoUECall();
                }

                break;


            case R.id.rlBN:
                if (util.PermissionUECall(getContext())) {
                    Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:*133" + Uri.encode("#")));
                    startActivity(call);
                } else {
                    SolicitarPermisoUECall();
                }

                break;
        }
        return true;
    }


    //*****************Permissions


    private void SolicitarPermisoUECall() {
        // Only the call permission is requested, under code 1001; the other request helpers use
        // code 1.
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, 1001);
    }

    private void SolicitarPermisoUECallContact() {
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS}, 1);
    }

    private void SolicitarPermisoUEContact() {
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_CONTACTS}, 1);
    }

    /**
     * Requests call, camera and both storage permissions together under request code 1.
     */
    private void SolicitarPermisoUECallCameraStorageExtStorageInt() {
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
    }

    /**
     * Each case dials a USSD code or opens a picker or dialog, but only after the needed
     * permissions are present; otherwise it requests them and does nothing else, so the user has
     * to tap again once they are granted. ActivityNotFoundException is caught and logged for
     * devices with no handler.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {


            case R.id.btn111:
                try {
                    if (util.PermissionUECall(getContext())) {
                        Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "*111" + Uri.encode("#")));
                        startActivity(call);
                    } else {
                        SolicitarPermisoUECall();
                    }
                } catch (ActivityNotFoundException activityException) {
                    Log.e("dialing", "call failed", activityException);
                }
                break;


            case R.id.btn222:
            case R.id.tvSaldoAfterAsk:

            case R.id.tv222Extra:
            case R.id.tvSaldoAfterAskExtra:
            case R.id.tv222:
                try {
                    if (util.PermissionUECall(getContext())) {
                        // Every balance widget shares one handler; when the stored inquiry mode is
                        // "*111" it dials *111#, and any other value, including "*222*111", dials
                        // *222#.
                        if (PreferenceManager.readRetrieveTypeInquireSaldo(getContext()).equals("*111")) {
                            Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "*111" + Uri.encode("#")));
                            startActivity(call);
                        } else {
                            Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "*222" + Uri.encode("#")));
                            startActivity(call);
                        }

                    } else {
                        SolicitarPermisoUECall();
                    }
                } catch (ActivityNotFoundException activityException) {
                    Log.e("dialing", "call failed", activityException);
                }


                break;


            case R.id.cvSaldoBono:
            case R.id.tvBonoAfterAskExtra: {
                try {
                    if (util.PermissionUECall(getContext())) {
                        Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "*222*266" + Uri.encode("#")));
                        startActivity(call);
                    } else {
                        SolicitarPermisoUECall();
                    }
                } catch (ActivityNotFoundException activityException) {
                    Log.e("dialing", "call failed", activityException);
                }
                break;
            }


            case R.id.btn99Num:

                try {
                    if (util.PermissionUECall(getContext()) & util.PermissionUEContact(getContext())) {

                        AddCallNum99Fragment dialogFragment = AddCallNum99Fragment.newInstance();
                        // The dialog is shown through the activity's framework FragmentManager
                        // rather than the support one used for the rey dialogs below, so
                        // AddCallNum99Fragment has to be a framework DialogFragment.
                        dialogFragment.show(getActivity().getFragmentManager(), "dialog");
                    } else {
                        SolicitarPermisoUECallContact();
                    }
                } catch (ActivityNotFoundException activityException) {
                    Log.e("dialing", "call failed", activityException);
                }

                break;


            case R.id.btn31Num:


                try {
                    if (util.PermissionUECall(getContext()) & util.PermissionUEContact(getContext())) {

                        AddCallNumPrivFragment dialogFragment = AddCallNumPrivFragment.newInstance();
                        dialogFragment.show(getActivity().getFragmentManager(), "dialog");
                    } else {
                        SolicitarPermisoUECallContact();
                    }
                } catch (ActivityNotFoundException activityException) {
                    Log.e("dialing", "call failed", activityException);
                }

                break;


            case R.id.imbtnContact:
                try {
                    if (util.PermissionUEContact(getContext())) {
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                        // Request code 3 tells onActivityResult to put the picked number into the
                        // transfer destination field rather than dial it.
                        startActivityForResult(intent, 3);
                    } else {
                        SolicitarPermisoUEContact();
                    }
                } catch (ActivityNotFoundException activityException) {
                    Log.e("dialing", "call failed", activityException);
                }

                break;


            case R.id.cvAnonimo:

                try {
                    if (util.PermissionUECall(getContext()) & util.PermissionUEContact(getContext())) {
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                        // Request code 2 makes onActivityResult dial the picked number with the
                        // #31# prefix.
                        startActivityForResult(intent, 2);
                    } else {
                        SolicitarPermisoUECallContact();
                    }
                } catch (ActivityNotFoundException activityException) {
                    Log.e("dialing", "call failed", activityException);
                }


                break;


            case R.id.cvTuPagas:

                try {
                    if (util.PermissionUECall(getContext()) & util.PermissionUEContact(getContext())) {
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                        // Request code 1 makes onActivityResult dial the picked number with the
                        // stored *99-style prefix.
                        startActivityForResult(intent, 1);
                    } else {
                        SolicitarPermisoUECallContact();
                    }
                } catch (ActivityNotFoundException activityException) {
                    Log.e("dialing", "call failed", activityException);
                }

                break;

            case R.id.imBtnSaldoBolsaNauta:

                try {
                    if (util.PermissionUECall(getContext())) {
                        Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "*222*328" + Uri.encode("#")));
                        startActivity(call);
                    } else {
                        SolicitarPermisoUECall();
                    }
                } catch (ActivityNotFoundException activityException) {
                    Log.e("dialing", "call failed", activityException);
                }
                break;

            case R.id.imBtnSaldoVoz:
                try {
                    if (util.PermissionUECall(getContext())) {
                        Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "*222*869" + Uri.encode("#")));
                        startActivity(call);
                    } else {
                        SolicitarPermisoUECall();
                    }
                } catch (ActivityNotFoundException activityException) {
                    Log.e("dialing", "call failed", activityException);
                }
                break;

            case R.id.imBtnSaldoSMS:
                try {
                    if (util.PermissionUECall(getContext())) {
                        Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "*222*767" + Uri.encode("#")));
                        startActivity(call);
                    } else {
                        SolicitarPermisoUECall();
                    }
                } catch (ActivityNotFoundException activityException) {
                    Log.e("dialing", "call failed", activityException);
                }
                break;

            case R.id.imBtnSaldoFriend:
                try {
                    if (util.PermissionUECall(getContext())) {
                        Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "*222*264" + Uri.encode("#")));
                        startActivity(call);
                    } else {
                        SolicitarPermisoUECall();
                    }
                } catch (ActivityNotFoundException activityException) {
                    Log.e("dialing", "call failed", activityException);
                }
                break;


            case R.id.imbtnChangePassword:


                int res;
                // The dialog theme follows the dark-mode preference: false picks the light style.
                if (!PreferenceManager.readDarkDay(getContext()))
                    res = R.style.SimpleDialogLight;
                else
                    res = R.style.SimpleDialog;


                com.rey.material.app.Dialog.Builder builder = new SimpleDialog.Builder(res) {
                    @Override
                    protected void onBuildDone(Dialog dialog) {
                        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the dialog fills the
                        // width and wraps its content height.
                        dialog.layoutParams(-1, -2);
                    }

                    @Override
                    public void onPositiveActionClicked(DialogFragment fragment) {
                        com.rey.material.widget.EditText pinOld = (com.rey.material.widget.EditText) fragment.getDialog().findViewById(R.id.etPinViejo);
                        com.rey.material.widget.EditText pinNew = (com.rey.material.widget.EditText) fragment.getDialog().findViewById(R.id.etNuevoPin);
                        com.rey.material.widget.EditText pinNewRepeat = (com.rey.material.widget.EditText) fragment.getDialog().findViewById(R.id.etNuevoPinRepeat);

                        // An empty field or a mismatch between the two new PINs only shows a
                        // Snackbar. The default positive handling below still runs afterwards, so
                        // the user has to reopen the dialog to try again.
                        if (pinOld.getText().toString().equals("") || pinNew.getText().toString().equals("") || pinNewRepeat.getText().toString().equals("")) {
                            Snackbar.make(HomeFragment.this.getView(), HomeFragment.this.getString(R.string.hfcv), Snackbar.LENGTH_SHORT).show();
                        } else if (!pinNew.getText().toString().equals(pinNewRepeat.getText().toString())) {
                            Snackbar.make(HomeFragment.this.getView(), HomeFragment.this.getString(R.string.hfcnc), Snackbar.LENGTH_SHORT).show();
                        } else {
                            // Builds *234*2*<old>*<new># with only the final '#' encoded; for
                            // example, old 1234 and new 5678 dial *234*2*1234*5678#.
                            HomeFragment.this.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "*234*2*" + pinOld.getText().toString() + "*" + pinNew.getText().toString() + Uri.encode("#"))));
                        }


                        super.onPositiveActionClicked(fragment);
                    }
                };

                builder.title(getString(R.string.cvh_cpt)).positiveAction(getString(android.R.string.ok))
                        .negativeAction(getString(R.string.cancelar))
                        .contentView(R.layout.custom_pin_change_dialog);


                // The dialog is built before the permission check, but shown only when the call
                // permission is already granted.
                DialogFragment fragment = DialogFragment.newInstance(builder);
                if (util.PermissionUECall(getContext())) {
                    fragment.show(getFragmentManager(), null);
                } else {
                    SolicitarPermisoUECall();
                }
                break;


            case R.id.cvTrasferencia:
                try {

                    // A transfer needs both call and contact permissions, because validateNumDest
                    // looks up the contact name and insertDBTNumber stores it.
                    if (!util.PermissionUECall(getContext()) || !util.PermissionUEContact(getContext())) {
                        SolicitarPermisoUECallContact();
                    } else {
                        submitFormTransfer();
                    }

                } catch (ActivityNotFoundException activityException) {
                    Log.e("dialing", "call failed", activityException);
                }


                break;

            case R.id.cvRecarga:

                try {
                    if (util.PermissionUECall(getContext())) {
                        submitFormRecharge();
                    } else {
                        SolicitarPermisoUECall();
                    }
                } catch (ActivityNotFoundException activityException) {
                    Log.e("dialing", "call failed", activityException);
                }


                break;


        }
    }


    /**
     * Opens the phone-number picker with request code 1, the same path as the cvTuPagas card;
     * onStart uses it for the call actions it receives.
     */
    private void callFree() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        startActivityForResult(intent, 1);
    }


    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);


        // A cancelled pick does nothing. Otherwise the picked contact URI is queried for its phone
        // number, and the request code chooses whether to dial it or fill the transfer field.
        if (resultCode == Activity.RESULT_OK) {
            try {

                Uri contactData = data.getData();

                Cursor cursor = null;

                String[] s = {ContactsContract.CommonDataKinds.Phone.NUMBER};


                cursor = getContext().getContentResolver().query(contactData, s, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    int column = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    String number = cursor.getString(column);


                    if (reqCode == 1) {

                        // Keeps digits and dots, then the last eight characters; for example, "+53
                        // 5 212-3456" becomes "5352123456" and then "52123456".
                        number = number.replaceAll("[^\\d.]", "");

                        if (number.length() > 8) {
                            number = number.substring(number.length() - 8, number.length());
                        }
                        // prefix chosen by the user for the *99 call; unknown values dial the bare number
                        String num99prefix = PreferenceManager.read99Prefix(getContext());
                        switch (num99prefix) {
                            case "+539953":
                                number = num99prefix + number;
                                break;


                            case "*+99":
                                number = num99prefix + number;
                                break;

                            case "*99":

                            case "-1":
                                number = "*99" + number;
                                break;

                            default:
                                break;

                        }

                        Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
                        startActivity(call);

                    } else if (reqCode == 2) {


                        // Same normalisation as code 1, then dials #31# in front of the number
                        // with both '#' encoded, e.g. #31#52123456.
                        number = number.replaceAll("[^\\d.]", "");

                        if (number.length() > 8) {
                            number = number.substring(number.length() - 8, number.length());
                        }

                        Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode("#") + "31" + Uri.encode("#") + number));
                        startActivity(call);

                    } else if (reqCode == 3) {
                        number = number.replaceAll("[^\\d.]", "");

                        if (number.length() > 8) {
                            number = number.substring(number.length() - 8, number.length());
                        }
                        // Code 3 does not dial; it fills the destination field, which triggers
                        // MyTextWatcher and so validateNumDest.
                        inputetNumDestinTransferencia.setText(number);
                    }
                }

                cursor.close();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                Log.e("IllegalArguException::", e.toString());
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("Error :: ", e.toString());
            }
        }
    }


    /**
     * Dials *662*<text># using the recharge field exactly as typed, once validateNumRech accepts
     * it.
     */
    private void submitFormRecharge() {
        if (!validateNumRech()) {
            return;
        }

        Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "*662*" + inputetNumRecharge.getText().toString() + Uri.encode("#")));
        startActivity(call);
    }


    /**
     * Checks the destination and the PIN, then asks for confirmation; the amount is not validated
     * here. The USSD call and the saving of the destination number happen only when the user
     * confirms.
     */
    private void submitFormTransfer() {
        if (!validateNumDest()) {
            return;
        }
        if (!validatePassw()) {
            return;
        }


        int res;
        if (!PreferenceManager.readDarkDay(getContext()))
            res = R.style.SimpleDialogLight;
        else
            res = R.style.SimpleDialog;
        SimpleDialog.Builder builder = new SimpleDialog.Builder(res) {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {


                // The confirmation can arrive after the fragment has been detached; isAdded guards
                // the field reads and startActivity, which need an attached fragment.
                if (isAdded()) {
                    String monto = inputetMontoTransferencia.getText().toString();
                    String asterisk = Uri.encode("*");
                    // With every '*' encoded, this dials *234*1*<destination>*<PIN>*<amount>#; for
                    // example, destination 52123456, PIN 1234 and amount 50 give
                    // *234*1*52123456*1234*50#.
                    Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + asterisk + "234" + asterisk + "1" + asterisk + inputetNumDestinTransferencia.getText().toString() + asterisk + inputetPasswordTransfereccia.getText().toString() + asterisk + monto + Uri.encode("#")));
                    // The destination is saved before dialing so that it appears among the
                    // autocomplete suggestions the next time the view is created.
                    insertDBTNumber();
                    startActivity(call);
                }

                super.onPositiveActionClicked(fragment);


            }
        };

        builder.message(getString(R.string.hfdc)).positiveAction(getString(android.R.string.ok)).negativeAction(getString(R.string.cancelar));
        DialogFragment fragment = DialogFragment.newInstance(builder);
        fragment.show(getFragmentManager(), null);
    }


    /**
     * Saves the current destination text and its contact name, which is empty when no contact
     * matches, through BDTNumbers.
     */
    private void insertDBTNumber() {
        ContentValues values = new ContentValues();
        values.put("numero", inputetNumDestinTransferencia.getText().toString());
        values.put("contacto", obtenerNombreContacto(inputetNumDestinTransferencia.getText().toString()));

        BDTNumbers crud = new BDTNumbers(getContext());
        crud.insertarNumeroTrasferencia(values);


    }

    // Obtener el nombre de un contacto
    private String obtenerNombreContacto(String contactNumber) {
        // Returned unchanged when the lookup finds no row.
        String contactName = "";

        // PhoneLookup matches the number the way the contacts provider compares phone numbers, so
        // formatting differences still find the contact; only the first row's display name is
        // used.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(contactNumber));
        Cursor cursor = getContext().getContentResolver().query(uri,
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);

        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                contactName = cursor.getString(cursor
                        .getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            }
        }
        cursor.close();

        return contactName;
    }

    //validations

    private boolean validateNumRech() {
        if (inputetNumRecharge.getText().toString().trim().isEmpty()) {
            Toast.makeText(getContext(), R.string.err_msg_num_rech, Toast.LENGTH_SHORT).show();
            requestFocus(inputetNumRecharge);
            return false;
        } else if (inputetNumRecharge.getText().toString().length() < 16) {
            Toast.makeText(getContext(), R.string.err_msg_num_rech_dig, Toast.LENGTH_SHORT).show();
            requestFocus(inputetNumRecharge);
            return false;
        }

        return true;

    }


    /**
     * Runs on each edit of the destination through MyTextWatcher and again before a transfer. It
     * needs a non-blank value of at least eight characters; when valid it appends the contact name
     * to the hint and clears the error.
     */
    private boolean validateNumDest() {
        if (inputetNumDestinTransferencia.getText().toString().trim().isEmpty()) {
            input_layout_transferNumDest.setError(getString(R.string.err_msg_num_trasnf_dest));
            input_layout_transferNumDest.setHint(getString(R.string.cvh_nd));
            requestFocus(inputetNumDestinTransferencia);
            return false;
        } else if (inputetNumDestinTransferencia.getText().toString().length() < 8) {
            input_layout_transferNumDest.setError(getString(R.string.err_msg_num_trasnf_destDig));
            input_layout_transferNumDest.setHint(getString(R.string.cvh_nd));
            requestFocus(inputetNumDestinTransferencia);
            return false;
        } else {
            try {
                UtilRegistro registro = new UtilRegistro(getContext());
                String contactName = registro.getContactName(inputetNumDestinTransferencia.getText().toString());
                input_layout_transferNumDest.setHint(getString(R.string.cvh_nd) + ": " + contactName);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Turning error display off removes any message left by an earlier failed check.
            input_layout_transferNumDest.setErrorEnabled(false);
            return true;
        }
    }

    private boolean validatePassw() {
        if (inputetPasswordTransfereccia.getText().toString().trim().isEmpty()) {
            Toast.makeText(getContext(), R.string.err_msg_num_trasnf_pass_null, Toast.LENGTH_SHORT).show();

            requestFocus(inputetPasswordTransfereccia);
            return false;
        } else if (inputetPasswordTransfereccia.getText().toString().length() < 4) {
            Toast.makeText(getContext(), R.string.err_msg_num_psw, Toast.LENGTH_SHORT).show();

            requestFocus(inputetPasswordTransfereccia);
            return false;
        }
        return true;
    }


    /**
     * Only warns when the amount contains '.' or ','; it returns nothing and never blocks the
     * transfer.
     */
    private void validateMonto() {
        if (inputetMontoTransferencia.getText().toString().contains(".") || inputetMontoTransferencia.getText().toString().contains(","))
            Toast.makeText(getContext(), R.string.cvhtc, Toast.LENGTH_SHORT).show();
    }


    private void requestFocus(View view) {
        // The keyboard is forced visible only if the field actually took focus.
        if (view.requestFocus()) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }


    /**
     * Holds the view it was created for, so one class can serve several fields and branch on that
     * view's id.
     */
    private class MyTextWatcher implements TextWatcher {

        private final View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }


        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {


            // Only the destination and amount fields react; edits to the recharge and PIN fields
            // run no check.
            switch (view.getId()) {
                case R.id.inputetNumDestinTransferencia:
                    validateNumDest();
                    break;
                case R.id.inputetMontoTransferencia:
                    validateMonto();
                    break;
            }
        }
    }


    @Override
    public void onStart() {
        super.onStart();


        // Reads the host activity's intent, which survives across this fragment's start calls.
        Intent intent = getActivity().getIntent();

        if (intent != null) {
            if (intent.getAction() != null) {


                if (intent.getAction().equals("TU_LLAMAS") || intent.getAction().equals("cu.lestebang.utiletecsa.intent.action.LLAMA_F99")) {

                    // The action is cleared before acting on it, so a later onStart with the same
                    // intent does not open the picker or fill the field again.
                    intent.setAction("");
                    if (util.PermissionUECall(getContext()) & util.PermissionUEContact(getContext())) {
                        callFree();
                    } else {
                        SolicitarPermisoUECallContact();

                    }

                } else if (intent.getAction().equals("QR_TRASFERENCIA")) {
                    intent.setAction("");
                    // Fills the destination from the "PhoneQRTrans" extra, which through
                    // MyTextWatcher runs validateNumDest.
                    inputetNumDestinTransferencia.setText(intent.getStringExtra("PhoneQRTrans"));
                }
            }


        }
    }

    @Override
    public void onResume() {


        // The texts are reloaded from preferences on each resume, so values stored while the
        // screen was away appear when the user returns.
        tvSaldoAfterAsk.setText(PreferenceManager.readUSSDMoneyMain(getContext()));
        tvSaldoAfterAskExtra.setText(PreferenceManager.readUSSDMoneyMain(getContext()));
        // The bonus line joins the two stored bonus values, e.g. "<bono> / cu: <national>MB".
        tvBonoAfterAskExtra.setText(PreferenceManager.readBono(getContext()) + " / cu: " + PreferenceManager.readBonoNacional(getContext()) + "MB");

        if (PreferenceManager.readRetrieveTypeInquireSaldo(getContext()).equals("*222*111")) {
            if (PreferenceManager.readUSSDMoneyMain(getContext()).contains("$"))
                tvSaldoAfterAsk.setText(PreferenceManager.readUSSDMoneyMain(getContext()));
        }


        (tvBtnSaldoBolsaNauta).setText(PreferenceManager.readUSSDMoneyBolsa(getContext()));
        (tvBtnSaldoVoz).setText(PreferenceManager.readUSSDMoneyVoz(getContext()));
        (tvBtnSaldoSMS).setText(PreferenceManager.readUSSDMoneySMS(getContext()));
        (tvBtnSaldoFriend).setText(PreferenceManager.readUSSDMoneyAmigo(getContext()));


        super.onResume();
    }


}
