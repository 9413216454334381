/*
 * Lists balance-transfer SMS messages from the device's SMS provider and totals the money sent,
 * received and charged as tax. On creation, getSMSDetails loads the ten newest matching messages,
 * then loads further pages of ten as the user scrolls to the top. At the same time a background
 * task sums totals over all matching messages through getSMSDetailsFull. Choosing a filter in the
 * menu dialog, or a valid start and end date, starts a full reload task that clears the list,
 * refills it and then queues the totals task. The list, paging id, totals, filter text and date
 * range are fields shared by UI callbacks and these tasks, and the loading paths check READ_SMS
 * and request it when missing.
 */
package cu.lestebang.utiletecsalite.lite.registroYgasto.transferStats;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rey.material.app.DatePickerDialog;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;
import com.rey.material.app.ThemeManager;

import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;
import cu.lestebang.utiletecsalite.lite.util.Util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Acts as the click listener for the two date buttons; onClick dispatches on the view id.
 */
public class TabTransferenciaFragment1 extends Fragment implements  View.OnClickListener{

    private RecordTransferAdapter mAdapter;
    /**
     * Backing list handed to the adapter through setDatas; paging appends to it, while the full
     * reload clears and refills it on a background thread.
     */
    List<ContactLogTransfer> recordTransferList = new ArrayList<>();
    /**
     * Paging cursor: holds the smallest _id read so far, and the paging query asks only for rows
     * below it.
     */
    int firstId = Integer.MAX_VALUE;
    /**
     * Only messages whose address equals this value are queried, in both getSMSDetails and
     * getSMSDetailsFull.
     */
    String smsCenter = "Cubacel";
    private final Util util = new Util();
    private RecyclerView mRecy;
    private TextView tvTotalReceived, tvTotalSended, tvTotalTaxSend, btnSelectDateStartTransfer, btnSelectDateEndTransfer;
    private ProgressBar pbLoadTransfers;
    private String dateStart, dateEnd;
    private Date datesStart, datesEnd;
    /**
     * Running sums filled while rows are parsed; each sent transfer adds its amount to costSended
     * and a flat 0.20 to costByTaxSended, so three sent transfers give a tax of 0.60.
     */
    private double costReceived = 0, costSended = 0, costByTaxSended = 0;
    private int mScrollTotal;
    /**
     * Holds the text of the item picked in the filter dialog; the loaders compare it to fixed
     * names, and with no date range a value matching none of them, such as this empty start value,
     * selects the paging query.
     */
    private String typeTransferFilter = "";
    /**
     * loadOnly gates scroll paging and is cleared by the full reload, so after a filter or date
     * reload scrolling no longer appends pages.
     */
    boolean loadAllTransfers = false, loadAllTransfersTotalCost = false, loadOnly = true;



    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called and the filter item appears in the menu.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        SimpleDialog.Builder builder = null;
        // Only id 601, the filter item added in onCreateOptionsMenu, builds a dialog; other ids
        // leave builder null and just fall through to super.
        switch (item.getItemId()) {

            case 601:
                int themedd = R.style.SimpleDialogLight;
                // readDarkDay false selects the light dialog style, true the dark one.
                if (!PreferenceManager.readDarkDay(getContext()))
                    themedd = R.style.SimpleDialogLight;
                else
                    themedd = R.style.SimpleDialog;

                builder = new SimpleDialog.Builder(themedd) {
                    @Override
                    public void onPositiveActionClicked(DialogFragment fragment) {
                        // The chosen item's text becomes the filter; the reload then runs on the
                        // serial executor, or, without READ_SMS, the permission is requested and
                        // no reload is started.
                        typeTransferFilter = this.getSelectedValue().toString();
                        if (util.PermissionUEReadSMS(getContext())) {
                            new CargaSegundoPlanoLogsTransferedSMSs().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                        } else {
                            SolicitarPermisoUEREAD_SMS();
                        }
                        super.onPositiveActionClicked(fragment);
                    }
                };

                // Three choices with the first preselected (index 0); the positive button runs the
                // override above.
                builder
                        .items(new String[]{
                                        getString(R.string.tcft),
                                        getString(R.string.tstr),
                                        getString(R.string.tsts)}
                                , 0)
                        .title(getString(R.string.tmtransfer))
                        .positiveAction(getString(android.R.string.ok))
                        .negativeAction(getString(R.string.cancelar));
        }

        if (builder != null) {
            DialogFragment fragment = DialogFragment.newInstance(builder);
            fragment.show(getFragmentManager(), null);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The id 601 given here is what onOptionsItemSelected switches on.
        MenuItem menuItem = menu.add(600, 601, 600, "addFilterTRANSF");
        menuItem.setIcon(R.drawable.ic_filter_list_black_24dp);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        super.onCreateOptionsMenu(menu, inflater);
    }



    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_transferencia,container,false);

        pbLoadTransfers = view.findViewById(R.id.pbLoadTransfers);


        mRecy = view.findViewById(R.id.rvLogsTransfer);
        tvTotalReceived = view.findViewById(R.id.tvTotalReceived);
        // setAction replaces the action given to the constructor, so this is a plain ACTION_SEND
        // share of the unformatted received total, e.g. 12.5 is sent as "12.5".
        tvTotalReceived.setOnClickListener(v -> {
            Intent intent = new Intent("com.cubaplusapps.unlockutiles.MainActivity");
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, String.valueOf(costReceived));
            intent.setType("text/plain");
            startActivity(intent);
        });
        tvTotalSended = view.findViewById(R.id.tvTotalSended);
        tvTotalTaxSend = view.findViewById(R.id.tvTotalTaxSend);
        btnSelectDateStartTransfer = view.findViewById(R.id.btnSelectDateStartTransfer);
        btnSelectDateEndTransfer = view.findViewById(R.id.btnSelectDateEndTransfer);
        btnSelectDateStartTransfer.setOnClickListener(this);
        btnSelectDateEndTransfer.setOnClickListener(this);

        mAdapter = new RecordTransferAdapter(getActivity());



        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        // Reverse layout puts item 0 at the bottom, so the newest message (first in the _id DESC
        // list) sits at the bottom and older pages appear above it.
        llm.setReverseLayout(true);
        mRecy.setLayoutManager(llm);
        mRecy.setAdapter(mAdapter);

        // Without READ_SMS, only the permission request is made here. The first page and the
        // scroll paging are not set up.
        if (util.PermissionUEReadSMS(getContext())) {
            // Resetting the paging cursor and list makes the first getSMSDetails call fetch the
            // ten newest rows; this call runs on the main thread.
            firstId = Integer.MAX_VALUE;
            recordTransferList = new ArrayList<>();

            getSMSDetails();

            mAdapter.setDatas(recordTransferList);

            mRecy.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                    super.onScrolled(recyclerView, dx, dy);

                    // Load the next page of transfers while scrolling
                    if (loadOnly && dy < 0 && !recyclerView.canScrollVertically(-1)) {
                        // oldSize marks where the new page starts, so only the appended range is
                        // notified; with 10 rows shown and a new page of 10, positions 10 to 19
                        // are inserted.
                        int oldSize = recordTransferList.size();
                        getSMSDetails();
                        mAdapter.setDatas(recordTransferList);
                        mAdapter.notifyItemRangeInserted(oldSize, recordTransferList.size() - oldSize);
                    }
                }
            });

            // Totals come from this separate pass over all matching messages, not from the ten
            // rows just loaded.
            new CargaSegundoPlanoLogsTotalTransferedSMSs().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

        }
        else {
            SolicitarPermisoUEREAD_SMS();
        }

        return view;

    }

    private void SolicitarPermisoUEREAD_SMS() {
        // Asks for READ_SMS with request code 1.
        ActivityCompat.requestPermissions(getActivity(),
                new String[]{Manifest.permission.READ_SMS},
                1);
    }

    /**
     * Full reload: hides the list behind the progress bar, refills recordTransferList using the
     * current filter or date range, then shows the list again.
     */
    private class CargaSegundoPlanoLogsTransferedSMSs extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            pbLoadTransfers.setVisibility(View.VISIBLE);
            mRecy.setVisibility(View.GONE);

            // loadOnly false stops scroll paging from appending to the full list this task builds.
            loadAllTransfers = true;
            loadOnly = false;

        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Do your background work here
            costReceived = 0;
            costSended = 0;
            costByTaxSended = 0;

            // Cleared on the background thread while the adapter still holds the same list object;
            // the list view stays hidden from onPreExecute until onPostExecute.
            recordTransferList.clear();
            try {

                // Exceptions from the provider or from parsing are printed and swallowed, so a
                // failing row leaves the list holding only the rows read before it.
                getSMSDetails();

            } catch (Exception e) {
                e.printStackTrace();
            }
            // getSMSDetails has already added to the totals. This task resets them and sums them
            // again over the full set, so the shown totals come from that pass.
            new CargaSegundoPlanoLogsTotalTransferedSMSs().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // This is called after the background task execution. Update your UI
            super.onPostExecute(result);

            // setDatas receives the same list object, now refilled.
            mAdapter.setDatas(recordTransferList);

            // A fresh reverse layout manager replaces the old one, so the view starts again from
            // item 0, the newest row, at the bottom.
            LinearLayoutManager llm = new LinearLayoutManager(getActivity());
            llm.setReverseLayout(true);
            mRecy.setLayoutManager(llm);

            pbLoadTransfers.setVisibility(View.GONE);
            mRecy.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Recomputes the three totals only; it does not touch the list.
     */
    private class CargaSegundoPlanoLogsTotalTransferedSMSs extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Do your background work here
            costReceived = 0;
            costSended = 0;
            costByTaxSended = 0;
            try {

                // The reset above keeps these totals from being added on top of what getSMSDetails
                // already summed for the loaded rows.
                getSMSDetailsFull();

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // This is called after the background task execution. Update your UI
            super.onPostExecute(result);

            // Totals are shown with two decimals in the default locale, so 12.5 appears as 12.50
            // (with a comma where the locale uses one).
            tvTotalReceived.setText("Recibido: $" + String.format("%.2f", costReceived));
            tvTotalSended.setText("Enviado: $" + String.format("%.2f", costSended));
            tvTotalTaxSend.setText("Impuesto: $" + String.format("%.2f", costByTaxSended));

        }
    }

    /**
     * Runs one query chosen by date range, filter text or paging, then walks the cursor, turning
     * each message into a ContactLogTransfer with formatted time, amount, number and contact name
     * while adding to the totals. Without READ_SMS it does nothing.
     */
    private void getSMSDetails() {

        Uri uri = Uri.parse("content://sms");

        Cursor c;

        if (util.PermissionUEReadSMS(getContext())) {
            // A set date range takes priority over the filter text in the query; the filter is
            // still applied per row below, so a range with "Recibidas" queries both kinds but
            // keeps only received ones.
            if (datesStart != null & datesEnd != null) {

                long millisStart = (datesStart).getTime();
                // Adds one day in milliseconds (86,400,000) to the end date's local midnight so
                // messages on the end date itself fall inside the inclusive BETWEEN.
                long millisEnd = (datesEnd).getTime() + 24 * 60 * 60 * 1000;

                String[] columns = new String[] {"_id", "address", "date", "type", "body"};
                String milisIni = String.valueOf(millisStart);
                String milisFin = String.valueOf(millisEnd);
                // All selection values are bound as ? arguments, and results come newest first.
                c = getActivity().getContentResolver().query(uri, columns, "date  BETWEEN ? AND ? AND (body LIKE '%Usted ha transferido%' OR body LIKE '%Usted ha recibido%') AND address = ?", new String[]{milisIni, milisFin, smsCenter}, "_id DESC");
            }

            else if (typeTransferFilter.equals("Realizadas")) {
                c = getActivity().getContentResolver().query(uri, new String[] {"_id", "address", "date", "type", "body" }, "body LIKE '%Usted ha transferido%' AND address = ?", new String[]{smsCenter}, "_id DESC");
            }
            else if (typeTransferFilter.equals("Recibidas")) {
                c = getActivity().getContentResolver().query(uri, new String[] {"_id", "address", "date", "type", "body" }, "body LIKE '%Usted ha recibido%' AND address = ?", new String[]{smsCenter}, "_id DESC");
            }
            else if (typeTransferFilter.equals("Todas")) {
                c = getActivity().getContentResolver().query(uri, new String[] {"_id", "address", "date", "type", "body" }, "(body LIKE '%Usted ha transferido%' OR body LIKE '%Usted ha recibido%') AND address = ?", new String[]{smsCenter}, "_id DESC");
            }
            else {
                // Paging query: rows come newest first, so the last row read sets firstId to the
                // smallest _id, and the next call asks for _id below it. Starting from
                // Integer.MAX_VALUE means the first page is the 10 newest rows.
                c = getActivity().getContentResolver().query(uri, new String[] {"_id", "address", "date", "type", "body" }, "_id  < ? AND (body LIKE '%Usted ha transferido%' OR body LIKE '%Usted ha recibido%') AND address = ?", new String[]{String.valueOf(firstId), smsCenter}, "_id DESC LIMIT 10");
            }

            boolean vibrar;
            try {
            // An empty cursor adds nothing and leaves firstId unchanged, so further scroll loads
            // repeat the same empty query.
            if (c.moveToFirst()) {
                for (int i = 0; i < c.getCount(); i++) {

                    String date = c.getString(c.getColumnIndexOrThrow("date"));
                    // Overwritten on every row; since rows come in _id DESC order, the final value
                    // is the page's smallest _id.
                    firstId = c.getInt(c.getColumnIndexOrThrow("_id"));
                    Date dataSms = new Date(Long.valueOf(date));
                    String body = c.getString(c.getColumnIndexOrThrow("body"));

                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(dataSms.getTime());

                    int yearFinal = calendar.get(Calendar.YEAR);
                    int monthFinal = calendar.get(Calendar.MONTH);
                    int dayFinal = calendar.get(Calendar.DAY_OF_MONTH);
                    // HOUR is the 12-hour field, 0 to 11, so midnight and noon read 0 and are
                    // printed as 12 below.
                    int hourFinal = calendar.get(Calendar.HOUR);
                    int minuteFinal = calendar.get(Calendar.MINUTE);
                    int secondFinal = calendar.get(Calendar.SECOND);

                    // This PM flag is what is passed as vibrar (1 for PM, 0 for AM) to each
                    // ContactLogTransfer.
                    if (calendar.get(Calendar.AM_PM) == Calendar.PM)
                        vibrar = true;
                    else
                        vibrar = false;

                    // MONTH is zero-based, hence +1; minutes and seconds are not padded, so
                    // 2:05:09 PM prints as 2:5:9.
                    String mTransferTime = String.valueOf(dayFinal) + "/" + String.valueOf(monthFinal + 1) + "/" + yearFinal + "  " + String.valueOf(hourFinal == 0 ? 12 : hourFinal) + ":" + String.valueOf(minuteFinal) + ":" + String.valueOf(secondFinal);

                    String bodyFull = body;
                    String mTransferBody = body;
                    // Keeps every digit and dot in the text before the first "CUC", so that text
                    // must hold only the amount; a prefix holding "5.00" gives "5.00", while any
                    // other digit before it would be joined into the number.
                    String mopCost = mTransferBody.split("CUC")[0].replaceAll("[^\\d.]", "");
                    String mopNumber = "";
                    String mopContactName = "";

                    // split takes a regex, so the dot in ".Saldo" matches any character; the text
                    // between "numero" and the balance part, stripped to digits and dots, becomes
                    // the number. With neither marker the number stays empty, and a body without
                    // "numero" throws at index 1.
                    if (mTransferBody.contains(".Saldo"))
                        mopNumber = mTransferBody.split(".Saldo")[0].split("numero")[1].replaceAll("[^\\d.]", "");
                    else if (mTransferBody.contains(". Saldo"))
                        mopNumber = mTransferBody.split(". Saldo")[0].split("numero")[1].replaceAll("[^\\d.]", "");

                    // Looks the number up in contacts by phone match; with no match the name
                    // becomes "desconocido".
                    Uri uriContact = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(mopNumber));
                    Cursor cursorContact = getContext().getContentResolver().query(uriContact, new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);

                    if (cursorContact.getCount() > 0) {
                        if (cursorContact.moveToFirst()) {
                            mopContactName = cursorContact.getString(cursorContact.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                        }
                    } else {
                        mopContactName = "desconocido";
                    }
                    cursorContact.close();

                    // Row handling follows the filter text: "Realizadas" keeps only sent rows,
                    // "Recibidas" only received ones, and any other value keeps every row.
                    if (typeTransferFilter.equals("Realizadas")) {
                        if (mTransferBody.contains("Usted ha transferido")) {
                            costSended += Double.parseDouble(mopCost);
                            costByTaxSended += 0.20;
                            // i is the row's position in this cursor, so it restarts at 0 on each
                            // page.
                            recordTransferList.add(new ContactLogTransfer(i, mTransferTime, bodyFull, mopCost, mopNumber, mopContactName, vibrar ? 1 : 0));
                        }
                    }
                    else if (typeTransferFilter.equals("Recibidas")) {
                        if (mTransferBody.contains("Usted ha recibido"))  {
                            costReceived += Double.parseDouble(mopCost);
                            recordTransferList.add(new ContactLogTransfer(i, mTransferTime, bodyFull, mopCost, mopNumber, mopContactName, vibrar ? 1 : 0));
                        }

                    }
                    else {
                        // Any body containing "transferido" counts as sent; everything else the
                        // query returned counts as received.
                        if (mTransferBody.contains("transferido")) {
                            costSended += Double.parseDouble(mopCost);
                            costByTaxSended += 0.20;
                        }
                        else {
                            costReceived += Double.parseDouble(mopCost);
                        }
                        recordTransferList.add(new ContactLogTransfer(i, mTransferTime, bodyFull, mopCost, mopNumber, mopContactName, vibrar ? 1 : 0));
                    }
                    // The loop advances by hand using the count; the finally below closes the
                    // cursor even when parsing throws.
                    c.moveToNext();
                }
            }
            } finally {
                c.close();
            }

        }
    }

    /**
     * Uses the same selection as getSMSDetails but without paging or a limit, reading only the
     * body column, so the totals cover every matching message; it adds to the cost fields and
     * builds no list.
     */
    private void getSMSDetailsFull() {

        Uri uri = Uri.parse("content://sms");

        Cursor c;

        if (util.PermissionUEReadSMS(getContext())) {
            loadAllTransfersTotalCost = false;

            if (datesStart != null & datesEnd != null) {

                long millisStart = (datesStart).getTime();
                long millisEnd = (datesEnd).getTime() + 24 * 60 * 60 * 1000;

                String[] columns = new String[] {"body"};
                String milisIni = String.valueOf(millisStart);
                String milisFin = String.valueOf(millisEnd);
                c = getActivity().getContentResolver().query(uri, columns, "date  BETWEEN ? AND ? AND (body LIKE '%Usted ha transferido%' OR body LIKE '%Usted ha recibido%') AND address = ?", new String[]{milisIni, milisFin, smsCenter}, "_id DESC");
            }

            else if (typeTransferFilter.equals("Realizadas")) {
                c = getActivity().getContentResolver().query(uri, new String[] {"body"}, "body LIKE '%Usted ha transferido%' AND address = ?", new String[]{smsCenter}, "_id DESC");
            }
            else if (typeTransferFilter.equals("Recibidas")) {
                c = getActivity().getContentResolver().query(uri, new String[] {"body" }, "body LIKE '%Usted ha recibido%' AND address = ?", new String[]{smsCenter}, "_id DESC");
            }
            else {
                // Without a range or a known filter this matches both kinds of message, where
                // getSMSDetails would page instead.
                c = getActivity().getContentResolver().query(uri, new String[] {"body" }, "(body LIKE '%Usted ha transferido%' OR body LIKE '%Usted ha recibido%') AND address = ?", new String[]{smsCenter}, "_id DESC");
            }


            try {
            if (c.moveToFirst()) {
                for (int i = 0; i < c.getCount(); i++) {

                    String body = c.getString(c.getColumnIndexOrThrow("body"));

                    String mTransferBody = body;
                    // Same amount rule as in getSMSDetails: digits and dots before the first
                    // "CUC".
                    String mopCost = mTransferBody.split("CUC")[0].replaceAll("[^\\d.]", "");

                    // Adds the 0.20 tax per sent transfer alongside the amount, matching
                    // getSMSDetails so both passes give the same totals for the same rows.
                    if (typeTransferFilter.equals("Realizadas")) {
                        if (mTransferBody.contains("Usted ha transferido")) {
                            costSended += Double.parseDouble(mopCost);
                            costByTaxSended += 0.20;

                        }
                    }
                    else if (typeTransferFilter.equals("Recibidas")) {
                        if (mTransferBody.contains("Usted ha recibido")) {
                            costReceived += Double.parseDouble(mopCost);

                        }

                    }
                    else {
                        if (mTransferBody.contains("transferido")) {
                            costSended += Double.parseDouble(mopCost);
                            costByTaxSended += 0.20;
                        }
                        else {
                            costReceived += Double.parseDouble(mopCost);
                        }

                    }
                    c.moveToNext();
                }
            }
            } finally {
                c.close();
            }

        }
    }

    @Override
    public void onClick(View v) {
        // Both date buttons route here; other views are ignored.
        switch (v.getId()){
            case R.id.btnSelectDateStartTransfer:
                showTimePickerDialogStartTransfer();
                break;
            case R.id.btnSelectDateEndTransfer:
                showTimePickerDialogEndTransfer();
                break;
        }
    }

    /**
     * Stores the chosen start date only as text and shows it on the button; no load starts until
     * an end date is picked.
     */
    private void showTimePickerDialogStartTransfer() {

        // Theme 0 from ThemeManager is taken as the light theme.
        boolean lightTheme = ThemeManager.getInstance().getCurrentTheme() == 0;

        Dialog.Builder builder = null;

        builder = new DatePickerDialog.Builder(lightTheme ? R.style.Material_App_Dialog_DatePicker_Light : R.style.Material_App_Dialog_DatePicker) {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {

                DatePickerDialog dialog = (DatePickerDialog) fragment.getDialog();

                // Formatted with the default-locale date instance, the same format the end picker
                // parses back with DateFormat.getDateInstance.
                dateStart = dialog.getFormattedDate(SimpleDateFormat.getDateInstance());

                btnSelectDateStartTransfer.setText(dateStart);

                super.onPositiveActionClicked(fragment);
            }
        };

        builder.positiveAction(getResources().getString(android.R.string.ok))
                .negativeAction("Cancelar");
        DialogFragment fragment = DialogFragment.newInstance(builder);
        fragment.show(getFragmentManager(), null);
    }

    /**
     * Stores the end date and, when a start date exists, checks the range and reloads.
     */
    private void showTimePickerDialogEndTransfer() {

        boolean lightTheme = ThemeManager.getInstance().getCurrentTheme() == 0;

        Dialog.Builder builder = null;

        builder = new DatePickerDialog.Builder(lightTheme ? R.style.Material_App_Dialog_DatePicker_Light : R.style.Material_App_Dialog_DatePicker) {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {

                DatePickerDialog dialog = (DatePickerDialog) fragment.getDialog();

                dateEnd = dialog.getFormattedDate(SimpleDateFormat.getDateInstance());

                // Without a start date the end text is stored, but the button is not updated and
                // nothing loads.
                if (dateStart != null) {

                    try {

                        DateFormat formatter = DateFormat.getDateInstance();

                        Date parsedStart = formatter.parse(dateStart);
                        Date parsedEnd = formatter.parse(dateEnd);
                        // A reversed range does not reload and leaves datesStart and datesEnd as
                        // they were, so later loads keep the last accepted range.
                        if (parsedStart.before(parsedEnd) || parsedStart.equals(parsedEnd))
                        {
                            // Equal dates pass, giving a one-day range once getSMSDetails adds a
                            // day to the end.
                            datesStart = parsedStart;
                            datesEnd = parsedEnd;
                            if (util.PermissionUEReadSMS(getContext())) {
                                // The reload picks up datesStart and datesEnd, which take priority
                                // over the filter text in both queries.
                                new CargaSegundoPlanoLogsTransferedSMSs().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                            }
                            else {
                                SolicitarPermisoUEREAD_SMS();
                            }
                        }

                        // The end button shows the chosen date even when the range was reversed
                        // and not applied.
                        btnSelectDateEndTransfer.setText(dateEnd);

                    } catch (ParseException e) {
                    }

                }

                super.onPositiveActionClicked(fragment);
            }
        };

        builder.positiveAction(getResources().getString(android.R.string.ok))
                .negativeAction("Cancelar");
        DialogFragment fragment = DialogFragment.newInstance(builder);
        fragment.show(getFragmentManager(), null);
    }

}
