/*
 * Lets the user search a phone directory database by number, by name, or by number, name, address
 * and province, and lists the hits in a RecyclerView. Each search runs in an AsyncTask on the
 * thread-pool executor, which makes a fresh EtcDB helper under a lock on the activity. The search
 * method opens and closes that helper and turns any hits into DataTBD rows inside an adapter kept
 * in a shared field. The task's onPostExecute then installs that adapter on the main thread. On
 * start, a saved path value equal to the literal "rutaA" makes the activity offer a file picker
 * for the database file and save the chosen path. An options item opens a calendar dialog
 * fragment.
 */
package cu.lestebang.utiletecsalite.lite.tuBasesDeDatos;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.nononsenseapps.filepicker.FilePickerActivity;
import com.nononsenseapps.filepicker.Utils;

import cu.lestebang.utiletecsalite.lite.BaseActivity;
import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.tuBasesDeDatos.tuBD.DataTBD;
import cu.lestebang.utiletecsalite.lite.tuBasesDeDatos.tuBD.Recycler_View_AdapterTBD;
import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;
import cu.lestebang.utiletecsalite.lite.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BDActivity extends BaseActivity implements AdapterView.OnItemSelectedListener, View.OnClickListener {
    private Spinner spSeleccionBusqueda,spSelectProvince;
    private EditText etMainFind,etFName,etFAddres;
    /**
     * Database helper that each search task replaces with a new instance before searching; the
     * search methods open it and close it on every path.
     */
    private EtcDB etecsa;
    /**
     * Request code for the file picker; onActivityResult acts only on this code and finishes the
     * activity for any other.
     */
    private static final int FILE_CODE = 1001;
    private SharedPreferences settings;
    private FloatingActionButton fabSyncContact2BD;
    private RecyclerView recyclerView;
    /**
     * Permission checks used before searching and before opening the calendar dialog.
     */
    private final Util u=new Util();
    /**
     * Hand-off between a task's background search and its onPostExecute: initDataBD sets it off
     * the main thread, and onPostExecute installs it and resets it to null. It stays null when
     * nothing was found.
     */
    private Recycler_View_AdapterTBD adapterTBD = null;
    /**
     * Holds the dialog of the most recently started search. Each task's onPostExecute dismisses
     * whatever dialog this field holds when it runs.
     */
    private ProgressDialog progressDialoge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bd);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        spSeleccionBusqueda = (Spinner) findViewById(R.id.spSeleccionBusqueda);

        ArrayAdapter<CharSequence> adapter;
        adapter = ArrayAdapter.createFromResource(this, R.array.busquedabd, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spSeleccionBusqueda.setAdapter(adapter);
        spSeleccionBusqueda.setOnItemSelectedListener(this);

        spSelectProvince = (Spinner) findViewById(R.id.spSelectProvince);

        ArrayAdapter<CharSequence> adapter2;
        adapter2 = ArrayAdapter.createFromResource(this, R.array.provincias, android.R.layout.simple_spinner_item);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spSelectProvince.setAdapter(adapter2);
        // Both spinners share this activity as listener; onItemSelected tells them apart by view
        // id.
        spSelectProvince.setOnItemSelectedListener(this);

        etMainFind = (EditText) findViewById(R.id.etMainFind);
        etFName = (EditText) findViewById(R.id.etFName);
        etFAddres = (EditText) findViewById(R.id.etFAddres);
        findViewById(R.id.btnSearch).setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerviewODB);

        // The database-file dialog is offered only when the saved path reads exactly "rutaA"; any
        // other saved value skips it.
        if (PreferenceManager.readDBRuta(this).equals("rutaA"))
        {
            // If any of the three permissions is missing, the request is started and the activity
            // is closed at once, so the dialog is shown only on a later launch with all three
            // granted.
            if (!u.PermissionUEStorageExtInit(this) || !u.PermissionUEStorageInt(this) || !u.PermissionUEContact(this)){
                SolicitarPermisoUEStorageExtStorageIntRWContacts();
                finish();
            }
            else
            {
                showSettingsRutaC2BDAlert();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // 1001 is the id given to the "Cumple" item in onCreateOptionsMenu. This check needs
        // contacts permission, unlike the search button, which needs call and SMS permission
        // instead.
        if (item.getItemId() == 1001) {
            if (u.PermissionUEStorageExtInit(this) && u.PermissionUEStorageInt(this) && u.PermissionUEContact(this)){
                initSelectCalAndContinue();
            }
            else SolicitarPermisoUEStorageExtStorageIntRWContacts();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Group 1000, id 1001, order 1000. The item is shown in the toolbar when there is room.
        MenuItem menuItem = menu.add(1000, 1001, 1000, "Cumple");
        menuItem.setIcon(R.drawable.ic_cake_white_24dp);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    private void initSelectCalAndContinue() {
        // Uses the framework fragment manager, not the support one, with tag "dialog".
        CalendarActionsFragment.newInstance().show(getFragmentManager(), "dialog");
    }

    private void SolicitarPermisoUEStorageExtStorageIntRWContacts()
    {
        // Asks for all five permissions at once, so the one request covers both the search-button
        // checks and the calendar-menu checks. Request code 1 is used.
        String [] perm = {Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_CONTACTS,Manifest.permission.CALL_PHONE,Manifest.permission.SEND_SMS};
        ActivityCompat.requestPermissions(this, perm, 1);
    }

    /**
     * Tries the mobile table, then the fixed table, then the pamarillas table, and stops at the
     * first that returns at least one entry. Returns true when any table matched and its rows went
     * to initDataBD. Returns false when the database fails to open or fails checkBD, or when all
     * three come back empty.
     */
    private boolean searchNumber(String numero) {
        boolean result;
        etecsa.open();
        // Both conditions must hold; otherwise no query runs and the helper is closed before
        // returning false.
        if (etecsa.isOpen() && etecsa.checkBD()) {
            //busqueda movil
            PhoneEntry[] mResponse = null;
            // A SQLiteException here is only logged; the response stays null and the search falls
            // through to the next table.
            try {
                mResponse = etecsa.searchMovilByNumber(numero);
            } catch (SQLiteException e) {
                Log.v("BD",e.getMessage());
            }

            if (mResponse != null && mResponse.length > 0) {
                // The helper is closed before the rows are turned into an adapter, since
                // initDataBD needs only the returned array.
                etecsa.close();
                initDataBD(mResponse);
                result = true;
                return result;
            }
            else {
                //busqueda fija
                PhoneEntry[] fResponse = null;
                try {
                    fResponse = etecsa.searchFixByNumber(numero);
                } catch (SQLiteException e) {
                    Log.v("BD",e.getMessage());
                }

                // Reached only when the mobile search was empty or failed.
                if (fResponse != null && fResponse.length > 0) {
                    etecsa.close();
                    initDataBD(fResponse);
                    result = true;
                    return result;
                }

                //busqueda pamarillas
                PhoneEntry[] pamarillasResponse = null;
                try {
                    pamarillasResponse = etecsa.searchPamarillasByNumber(numero);
                } catch (SQLiteException e) {
                    Log.v("BD",e.getMessage());
                }

                // Last fallback; an empty or failed result here closes the helper and yields
                // false.
                if (pamarillasResponse != null && pamarillasResponse.length > 0) {
                    etecsa.close();
                    initDataBD(pamarillasResponse);
                    result = true;
                    return result;
                }else {
                    result = false;
                    etecsa.close();
                }
            }
            return result;
        }
        else{
            etecsa.close();
            return false;
        }
    }

    /**
     * Searches mobile and fixed entries by name and returns true when either search gave rows. The
     * text is upper-cased and then has the accented capitals Á, É, Í, Ó, Ú and Ñ replaced by
     * U+FFFD before querying. For example, "José" becomes "JOSÉ" and then "JOS" followed by
     * U+FFFD.
     */
    private boolean searchName(String nombre) {
        //eliminar tildes
        String nomb = nombre.toUpperCase();
        // Replacing after toUpperCase means lower-case accented letters are caught too, since they
        // become these capitals first.
        String[] symbols = {"\u00c1", "\u00c9", "\u00cd", "\u00d3", "\u00da", "\u00d1"};
        for (int i = 0; i < symbols.length; i++) {
            nomb = nomb.replace(symbols[i].charAt(0), '\ufffd');
        }

        etecsa.open();
        // A database that fails checkBD gives false without querying, which the task reports as
        // "not found".
        if (!etecsa.checkBD()){
            etecsa.close();
            return false;
        }

        // Both tables are queried while the helper is open, and the two results are then combined
        // by the branches below. Exceptions from these two calls are not caught here; they reach
        // the task's catch.
        PhoneEntry[] mResponse = null;
        PhoneEntry[] fResponse = null;

        //busqueda movil
        if (etecsa.isOpen())
            mResponse = etecsa.searchByNameMovil(nomb);
        //busqueda fija
        if (etecsa.isOpen())
            fResponse = etecsa.searchByNameFix(nomb);

        // Exactly one non-empty result is passed on as it is. Both non-empty are merged. Both
        // empty falls through to the final close and false.
        if (mResponse != null && mResponse.length > 0 && (fResponse == null || fResponse.length <= 0)) {
            etecsa.close();
            initDataBD(mResponse);
            return true;
        }
        else if (fResponse != null && fResponse.length > 0 && (mResponse == null || mResponse.length <= 0)) {
            etecsa.close();
            initDataBD(fResponse);
            return true;
        }
        else if (fResponse != null && fResponse.length > 0 && mResponse != null && mResponse.length > 0) {
            // Merged order is all mobile entries, then all fixed ones; i carries over so fixed
            // entries start at index mResponse.length. Only name, number, address, type and
            // location are copied, and the code of the fixed ones (it is dialed before their number).
            PhoneEntry[] response = new PhoneEntry[mResponse.length + fResponse.length];

            int i;
            for (i = 0; mResponse.length > i; i++) {
                response[i] = new PhoneEntry();
                response[i].setName(mResponse[i].getName());
                response[i].setNumber(mResponse[i].getNumber());
                response[i].setAddress(mResponse[i].getAddress());
                response[i].setType(mResponse[i].getType());
                response[i].setLocation(mResponse[i].getLocation());
            }

            for (int j = 0; fResponse.length > j; j++)
            {
                response[i] = new PhoneEntry();
                response[i].setName(fResponse[j].getName());
                response[i].setNumber(fResponse[j].getNumber());
                response[i].setAddress(fResponse[j].getAddress());
                response[i].setType(fResponse[j].getType());
                response[i].setLocation(fResponse[j].getLocation());
                response[i].setCode(fResponse[j].getCode());
                i++;
            }
            etecsa.close();
            initDataBD(response);
            return true;
        }
        etecsa.close();
        return false;
    }

    /**
     * Combined search over fixed and mobile entries by number, name, address and province. It
     * shows the hits, or a Snackbar when neither table returns rows, and always closes the helper
     * in the finally block.
     */
    private void searchAll(String nro,String nom,String add,int pro) {
        int codPro;
        // Maps the province spinner position to the code passed to the queries. For example,
        // position 2 gives 74 and position 16 gives 21. Position 0, or any position above 16,
        // gives 0.
        switch (pro) {
            case 1: codPro=7;
                break;
            case 2: codPro=74;
                break;
            case 3: codPro=48;
                break;
            case 4: codPro=47;
                break;
            case 5: codPro=46;
                break;
            case 6: codPro=45;
                break;
            case 7: codPro=43;
                break;
            case 8: codPro=42;
                break;
            case 9: codPro=41;
                break;
            case 10: codPro=33;
                break;
            case 11: codPro=32;
                break;
            case 12: codPro=31;
                break;
            case 13: codPro=24;
                break;
            case 14: codPro=23;
                break;
            case 15: codPro=22;
                break;
            case 16: codPro=21;
                break;
            default: codPro=0;
                break;
        }

        //eliminar tildes
        String nomb = nom.toUpperCase();
        // The name is upper-cased before the accent replacement, as in searchName.
        String[] symbols = {"\u00c1", "\u00c9", "\u00cd", "\u00d3", "\u00da", "\u00d1"};

        for (int i = 0; i < symbols.length; i++) {
            nomb = nomb.replace(symbols[i].charAt(0), '\ufffd');
        }

        // The address is not upper-cased, so only capital accented letters in it are replaced;
        // lower-case ones pass through unchanged.
        String addr=add;
        //eliminar tildes
        for (int i = 0; i < symbols.length; i++) {
            addr = addr.replace(symbols[i].charAt(0), '\ufffd');
        }

        PhoneEntry[] mResponse = null;
        PhoneEntry[] fResponse = null;

        etecsa.open();
        // The finally block closes the helper even when a query or the row conversion throws. The
        // exception still propagates to the task's catch.
        try {
        //busqueda fija
        if (etecsa.isOpen())
            fResponse = etecsa.searchByNNAFix(nomb, addr, nro,codPro);
        //busqueda movil
        if (etecsa.isOpen())
            mResponse = etecsa.searchByNNAMovil(nomb, addr, nro,codPro);

        // Fixed is queried first here. With one non-empty side it is shown alone; with both it is
        // merged; with neither a "not found" Snackbar is shown.
        if (fResponse != null && fResponse.length > 0 && (mResponse == null || mResponse.length <= 0)) {
            initDataBD(fResponse);
        }
        else if (mResponse != null && mResponse.length > 0 && (fResponse == null || fResponse.length <= 0)) {
            initDataBD(mResponse);
        }
        else if (mResponse != null && mResponse.length > 0 && fResponse != null && fResponse.length > 0) {
            // Merged order is fixed entries first, then mobile ones, the reverse of searchName.
            // Fixed entries copy their code and get identification "0". Mobile entries keep their
            // own identification but no code, and their index continues from fResponse.length.
            PhoneEntry[] response = new PhoneEntry[mResponse.length + fResponse.length];

            int i;
            for (i = 0; fResponse.length > i; i++) {
                response[i] = new PhoneEntry();
                response[i].setName(fResponse[i].getName());
                response[i].setNumber(fResponse[i].getNumber());
                response[i].setAddress(fResponse[i].getAddress());
                response[i].setType(fResponse[i].getType());
                response[i].setLocation(fResponse[i].getLocation());
                response[i].setCode(fResponse[i].getCode());
                response[i].setIdentification("0");
            }

            for (int j = 0; mResponse.length > j; j++)
            {
                response[i] = new PhoneEntry();
                response[i].setName(mResponse[j].getName());
                response[i].setNumber(mResponse[j].getNumber());
                response[i].setAddress(mResponse[j].getAddress());
                response[i].setType(mResponse[j].getType());
                response[i].setLocation(mResponse[j].getLocation());
                response[i].setIdentification(mResponse[j].getIdentification());
                i++;
            }
            initDataBD(response);
        }
        else Snackbar.make(findViewById(android.R.id.content), R.string.tbdpnr, Snackbar.LENGTH_SHORT).show();
        } finally {
            etecsa.close();
        }
    }

    /**
     * Position 0 of the mode spinner sets up a number search, 1 a name search typed in the same
     * main field, and 2 the combined search with the extra fields and province spinner shown. The
     * province spinner only logs its chosen item.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.spSeleccionBusqueda:
            switch (position) {
            case 0:
                etMainFind.setHint(R.string.ftbdpno);
                etMainFind.setInputType(InputType.TYPE_CLASS_NUMBER);
                etFName.setVisibility(View.GONE);
                etFAddres.setVisibility(View.GONE);
                spSelectProvince.setVisibility(View.GONE);
                break;

            case 1:
                etMainFind.setHint(R.string.ftbdpn);
                etMainFind.setInputType(InputType.TYPE_CLASS_TEXT);
                etFName.setVisibility(View.GONE);
                etFAddres.setVisibility(View.GONE);
                spSelectProvince.setVisibility(View.GONE);
                break;

            // Clears the main field because it switches back to numeric input, and any name typed
            // in name mode would not fit.
            case 2:
                etMainFind.setHint(R.string.ftbdpno);
                etFName.setHint(R.string.name);
                etMainFind.setText("");
                etFName.setVisibility(View.VISIBLE);
                etFAddres.setVisibility(View.VISIBLE);
                spSelectProvince.setVisibility(View.VISIBLE);
                etMainFind.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;

            // No hint or input type change here; only the extra inputs are hidden.
            default:
                etFName.setVisibility(View.GONE);
                etFAddres.setVisibility(View.GONE);
                spSelectProvince.setVisibility(View.GONE);
                break;
        } break;

            // Selection here only logs the item; the position is read from the spinner when the
            // search starts.
            case R.id.spSelectProvince:
                Object obj=parent.getItemAtPosition(position);
                Log.v("Iguales","Provincia");
                Log.v("Iguales",obj.toString());
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnSearch) {
            // All four permissions must be granted, or no search starts and the full permission
            // request is made instead.
            if (u.PermissionUEStorageExtInit(this) && u.PermissionUEStorageInt(this) && u.PermissionUECall(this) && u.PermissionUESMS(this)){
                String numero = etMainFind.getText().toString();
                String nombre = etFName.getText().toString();
                String direccion = etFAddres.getText().toString();
                // Position, not the code, is read here; searchAll turns it into the province code.
                int provincia = spSelectProvince.getSelectedItemPosition();

                // Each search task makes a new database helper; the search methods open and
                // close it themselves.

                switch (spSeleccionBusqueda.getSelectedItemPosition()) {
                    case 0:
                        new searchNum(numero).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        break;

                    case 1:
                        // In name mode the name is taken from the main field, not from etFName,
                        // which is hidden in that mode.
                        new searchNameAsync(numero).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        break;

                    case 2:
                        new searchAllAsync(numero,nombre,direccion,provincia).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        break;

                    default:
                        break;
                }
            }  else {
                SolicitarPermisoUEStorageExtStorageIntRWContacts();
            }
        }
    }

    /**
     * Runs on the task's background thread. It only builds the adapter and stores it in
     * adapterTBD; the task's onPostExecute puts it on the RecyclerView. An item click passes that
     * row's ID to clickTBDList.
     */
    private void initDataBD(PhoneEntry[] data) {
        List<DataTBD> items = fill_with_data(data);
        adapterTBD = new Recycler_View_AdapterTBD(items, getApplicationContext(),(view, position) -> clickTBDList(items.get(position).getID()),(view, position) -> {});
    }

    private void clickTBDList(long nro) {

    }

    /**
     * Turns each entry into a DataTBD in the same order. Number and identification are converted
     * to longs.
     */
    private List<DataTBD> fill_with_data(PhoneEntry[] response) {

        List<DataTBD> data = new ArrayList<>();

        for(int x=0; x < response.length; x++) {
            //convertir a long la identidad
            long newIdentification;
            // Every character that is not a digit or a dot is removed. Only a result exactly 11
            // characters long is parsed, so " 850101 12345" becomes "85010112345" and is kept,
            // while "12345" gives 0. An empty identification also gives 0.
            if (!response[x].getIdentification().equals("")){
                String idnumber =  response[x].getIdentification().replaceAll("[^\\d.]", "").trim();
                newIdentification = (idnumber.length() == 11)? Long.parseLong(idnumber) : 0L;
            }
            else newIdentification = 0L;

            // Long.parseLong throws on a number that is not a plain integer. The exception reaches
            // the task's catch, which sets the "defective database" message.
            data.add(new DataTBD(Long.parseLong(response[x].getNumber()), response[x].getName(), response[x].getAddress(), response[x].getLocation(), newIdentification, response[x].getCode()));
        }

        return data;
    }

    /**
     * Runs searchAll off the main thread. Unlike the other two tasks it has no found/not-found
     * flag, because searchAll shows its own Snackbar when nothing matches.
     */
    private class searchAllAsync extends AsyncTask<Void,Void,Void>{
        final String number;
        final String name;
        final String address;
        final int    province;
        /**
         * Set only when doInBackground catches an exception. It is shown as a toast and cleared in
         * onPostExecute.
         */
        String error=null;
        searchAllAsync(String number, String name, String address, int province) {
            this.number = number;
            this.name = name;
            this.address = address;
            this.province = province;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Stored in the shared field so onPostExecute can dismiss it. It is not cancelled by a
            // touch outside, but the back key can still cancel it.
            progressDialoge = new ProgressDialog(BDActivity.this);
            progressDialoge.setMessage(getString(R.string.tcfoi));
            progressDialoge.setCanceledOnTouchOutside(false);
            progressDialoge.show();
            // Cancelling the dialog cancels the task. A cancelled AsyncTask gets onCancelled
            // instead of onPostExecute, so its results are not installed.
            progressDialoge.setOnCancelListener(dialogInterface -> cancel(true));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Searches run one at a time, so one still running after being cancelled cannot
                // touch the helper or the adapter of the next.
                synchronized (BDActivity.this) {
                    // A new helper per search, and the adapter is reset so a search that finds
                    // nothing leaves null rather than the previous search's adapter.
                    etecsa = new EtcDB(BDActivity.this);
                    adapterTBD = null;
                    searchAll(number,name,address,province);
                }
            } catch (Exception e) {
                e.printStackTrace();
                error = "Base de datos defectuosa, busqueda errónea";
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // seteamos el adptador
            if (adapterTBD != null) recyclerView.setAdapter(adapterTBD);
            // A new layout manager is attached after every search, whether or not the adapter
            // changed.
            recyclerView.setLayoutManager( new LinearLayoutManager(getApplicationContext()));
            adapterTBD = null;
            if (error != null) Toast.makeText(BDActivity.this, error, Toast.LENGTH_LONG).show();
            error = null;

            if(progressDialoge != null && progressDialoge.isShowing()) {
                progressDialoge.dismiss();
            }
        }
    }

    /**
     * Runs searchName off the main thread and reports both a "not found" result and a database
     * failure.
     */
    private class searchNameAsync extends AsyncTask<Void,Void,Void>{
        final String nombre;
        /**
         * Starts true and becomes false only when searchName returns false. If it throws, ok stays
         * true and only the error toast appears.
         */
        boolean ok = true;
        String error;

        searchNameAsync(String nombre) {
            this.nombre = nombre;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialoge = new ProgressDialog(BDActivity.this);
            progressDialoge.setMessage(getString(R.string.tcfoi));
            progressDialoge.setCanceledOnTouchOutside(false);
            progressDialoge.show();
            progressDialoge.setOnCancelListener(dialogInterface -> cancel(true));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                synchronized (BDActivity.this) {
                    etecsa = new EtcDB(BDActivity.this);
                    adapterTBD = null;
                    ok = searchName(nombre);
                }
            } catch (Exception e) {
                e.printStackTrace();
                error = "Base de datos defectuosa, busqueda errónea";
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // seteamos el adptador
            if (adapterTBD != null) recyclerView.setAdapter(adapterTBD);
            recyclerView.setLayoutManager( new LinearLayoutManager(getApplicationContext()));
            adapterTBD = null;
            if(progressDialoge != null && progressDialoge.isShowing()) {
                progressDialoge.dismiss();
            }

            if (error != null) Toast.makeText(BDActivity.this, error, Toast.LENGTH_LONG).show();
            error = null;

            // Two toasts in a row: the "not found" one, then one with the advFindName text.
            if(!ok) {
                Toast.makeText(BDActivity.this, R.string.tbdpnr, Toast.LENGTH_LONG).show();
                Toast.makeText(BDActivity.this, R.string.advFindName, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Runs searchNumber off the main thread, with the same found/error reporting as the name task
     * but a single "not found" toast.
     */
    private class searchNum extends AsyncTask<Void,Void,Void>{
        final String numero;
        boolean ok = true;
        String error;

        searchNum(String numero) {
            this.numero = numero;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialoge = new ProgressDialog(BDActivity.this);
            progressDialoge.setMessage(getString(R.string.tcfoi));
            progressDialoge.setCanceledOnTouchOutside(false);
            progressDialoge.show();
            progressDialoge.setOnCancelListener(dialogInterface -> cancel(true));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                synchronized (BDActivity.this) {
                    etecsa = new EtcDB(BDActivity.this);
                    adapterTBD = null;
                    ok = searchNumber(numero);
                }
            } catch (Exception e) {
                e.printStackTrace();
                error = "Base de datos defectuosa, busqueda errónea";
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // seteamos el adptador
            if (adapterTBD != null) recyclerView.setAdapter(adapterTBD);
            recyclerView.setLayoutManager( new LinearLayoutManager(getApplicationContext()));
            adapterTBD = null;
            if(progressDialoge != null && progressDialoge.isShowing()) {
                // dismiss throws IllegalArgumentException when the dialog's window is no longer
                // attached. That is caught and logged here instead of crashing.
                try {
                    progressDialoge.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }

            // ok is false only when searchNumber returned false, not when it threw, so an error
            // gives just the error toast.
            if(!ok) {
                Toast.makeText(BDActivity.this, R.string.tbdpnr, Toast.LENGTH_LONG).show();
            }
            if (error != null) Toast.makeText(BDActivity.this, error, Toast.LENGTH_LONG).show();
            error = null;
        }
    }

    /**
     * Offers to pick the database file. OK opens the file picker, and exit closes the activity, so
     * the activity cannot be used until a file is chosen.
     */
    private void showSettingsRutaC2BDAlert() {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this,R.style.myDialog));
        // Setting Dialog Title
        alertDialog.setTitle(R.string.tuBDpersFrgDialogTuBd);
        // Setting Dialog Message
        alertDialog.setMessage(R.string.tbdCreateOrSelect);
        // On pressing OK button: pick the database file
        alertDialog.setPositiveButton(getString(android.R.string.ok),
                (dialog, which) -> {
                    final Intent i = new Intent(BDActivity.this,
                            FilePickerActivity.class);

                    // Single selection, no folder creation, picker mode 0, starting at the root of
                    // external storage.
                    i.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
                    i.putExtra("nononsense.intent.ALLOW_CREATE_DIR", false);
                    i.putExtra("nononsense.intent.MODE", 0);

                    i.putExtra("nononsense.intent.START_PATH", Environment
                            .getExternalStorageDirectory().getPath());

                    // The picked file comes back to onActivityResult under FILE_CODE.
                    BDActivity.this.startActivityForResult(i, FILE_CODE);
                });
        // on pressing exit button
        alertDialog.setNeutralButton(R.string.nav_salir, (dialog, which) -> {
            // Cancels the dialog and then closes the activity.
            dialog.cancel();
            finish();
        });

        // Showing Alert Message
        alertDialog.show();
    }

    private boolean createFolder() {
        // Creamos el directorio
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory()
                + File.separator + "UtilETECSAContact2BD");
        boolean dirExists = mediaStorageDir.exists();
        if (!dirExists) dirExists = mediaStorageDir.mkdirs(); // Si no existe, entra al If
        if (dirExists) return true;
        else {
            Toast.makeText(this, "No se pudo crear el archivo", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful FILE_CODE result keeps the activity open. A cancelled pick or any
        // other request code finishes it.
        if (requestCode == FILE_CODE) {
            if (resultCode == RESULT_OK) {

                if (data.getBooleanExtra("android.intent.extra.ALLOW_MULTIPLE", false)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        data.getClipData();
                    } else {
                        data.getStringArrayListExtra("nononsense.intent.PATHS");
                    }

                } else {
                    // Converts the returned Uri to a File and saves its path, so later launches
                    // read this path instead of "rutaA" and skip the picker dialog.
                    PreferenceManager.saveDBRuta(BDActivity.this, Uri.fromFile(Utils.getFileForUri(data.getData())).getPath());
                }
            }
            else finish();
        } else {
            finish();
        }
    }

}
