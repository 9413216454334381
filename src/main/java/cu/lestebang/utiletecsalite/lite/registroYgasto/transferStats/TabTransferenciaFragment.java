/*
 * Lists the phone's mobile-balance transfer SMS messages from one fixed sender and shows totals
 * for money sent, money received and a flat fee per sent transfer. On creation it loads the first
 * page of five rows into a RecyclerView, counts all matching messages so scrolling can page until
 * that count is reached, and starts a background task that recomputes the totals. A filter menu
 * and a start/end date pair choose which messages are queried, and either change triggers a full
 * reload task that clears the shared list and totals, rebuilds them and then chains the totals
 * task. Both loaders share the filter string, the date range, the paging cursor id and the three
 * running sums held in fields.
 */
package cu.lestebang.utiletecsalite.lite.registroYgasto.transferStats;

import android.Manifest;
import android.annotation.SuppressLint;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.Toast;

import com.rey.material.app.DatePickerDialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;
import com.rey.material.app.ThemeManager;

import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.registroYgasto.transferStats.v2.TransferAdapter;
import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;
import cu.lestebang.utiletecsalite.lite.util.Util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TabTransferenciaFragment extends Fragment implements View.OnClickListener {
    //List View
    List<ContactLogTransfer> contactLogList;
    RecyclerView recyclerView;
    private ProgressBar pbLoadTransfers;
    private RecyclerView rvLogsTransfer;
    private TextView tvTotalReceived, tvTotalSended, tvTotalTaxSend;
    private TextView btnSelectDateStartTransfer, btnSelectDateEndTransfer;
    private String dateStart, dateEnd;
    private Date datesStart, datesEnd;
    private final Util util = new Util();
    /**
     * Running sums that getSMSDetails and getSMSDetailsFull add to; every reload sets them back to
     * zero before summing again.
     */
    private double costReceived = 0, costSended = 0, costByTaxSended = 0;
    /**
     * Compared against the literals "Realizadas", "Recibidas" and "Todas"; the empty default, or
     * any other value, makes getSMSDetails use the five-row paged query.
     */
    private String typeTransferFilter = "";
    private TransferAdapter contactAdapter;
    int lastId = 0;
    /**
     * Paging cursor: starts above any real id so the first page gets the newest rows, then each
     * row read lowers it to that row's _id, so the next page continues below the oldest row
     * already shown.
     */
    int firstId = Integer.MAX_VALUE;
    //stop thread because when reach complete list of log transfer
    boolean loadAllTransfers = false, loadAllTransfersTotalCost = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        SimpleDialog.Builder builder = null;

        // 601 is the id given to the filter item in onCreateOptionsMenu.
        if (item.getItemId() == 601) {
            // The light dialog style is used only when the theme manager reports theme 0 and the
            // dark-day preference is off; either of the other cases picks the dark style.
            int theme = ThemeManager.getInstance().getCurrentTheme() == 0 ? R.style.SimpleDialogLight : R.style.SimpleDialog;
            boolean isDarkDayMode = PreferenceManager.readDarkDay(getContext());
            if (isDarkDayMode) theme = R.style.SimpleDialog;

            builder = new SimpleDialog.Builder(theme) {
                @Override
                public void onPositiveActionClicked(DialogFragment fragment) {
                    // The selected label becomes the filter that both query methods compare with
                    // their literal strings, then the list is rebuilt in the background if SMS
                    // access is granted.
                    typeTransferFilter = getSelectedValue().toString();
                    if (util.PermissionUEReadSMS(getContext())) {
                        new CargaSegundoPlanoLogsTransferedSMSs().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                    } else {
                        SolicitarPermisoUEREAD_SMS();
                    }
                    super.onPositiveActionClicked(fragment);
                }
            };
            builder
                    .items(new String[]{getString(R.string.tcft), getString(R.string.tstr), getString(R.string.tsts)}, 0)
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
        MenuItem item;
        // Group 600, item id 601, order 600; onOptionsItemSelected matches on the id only.
        item = menu.add(600, 601, 600, "addFilterTRANSF");
        item.setIcon(R.drawable.ic_filter_list_black_24dp);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_transferencia, container, false);

        pbLoadTransfers = view.findViewById(R.id.pbLoadTransfers);
        rvLogsTransfer = view.findViewById(R.id.rvLogsTransfer);
        tvTotalReceived = view.findViewById(R.id.tvTotalReceived);
        tvTotalSended = view.findViewById(R.id.tvTotalSended);
        tvTotalTaxSend = view.findViewById(R.id.tvTotalTaxSend);
        btnSelectDateStartTransfer = view.findViewById(R.id.btnSelectDateStartTransfer);
        btnSelectDateEndTransfer = view.findViewById(R.id.btnSelectDateEndTransfer);
        btnSelectDateStartTransfer.setOnClickListener(this);
        btnSelectDateEndTransfer.setOnClickListener(this);

        //RecyclerView
        contactLogList = new ArrayList<>();
        // Same view id as rvLogsTransfer, so both fields refer to one RecyclerView.
        recyclerView = view.findViewById(R.id.rvLogsTransfer);
        //layout linear por defecto
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        if (util.PermissionUEReadSMS(getContext())) {
            // Fills contactLogList with the first page on the main thread before the adapter is
            // attached, so the list shows rows as soon as it is bound.
            getSMSDetails();

            contactAdapter = new TransferAdapter(recyclerView, contactLogList, getActivity());
            recyclerView.setAdapter(contactAdapter);

            final String[] FROM_COLUMNS = {
                    "_id"
            };
            Uri uriSMS = Uri.parse("content://sms");
            // Counts every matching transfer message (same body phrases and sender as the page
            // query, no limit) so the scroll listener can tell when all pages are loaded.
            Cursor cursor = getContext().getContentResolver().query(uriSMS, FROM_COLUMNS, "_id  > ? AND (body LIKE '%Usted ha transferido%' OR body LIKE '%Usted ha recibido%') AND address = ?", new String[]{"0", "Cubacel"}, "_id ASC");
            final int count = cursor.getCount();
            cursor.close();

            /*SCROLL MORE*/
            contactAdapter.setOnLoadMoreListener(() -> {
                // Paging continues only while fewer rows are loaded than the count taken above and
                // no full reload has happened; a filtered or dated reload shows its whole result
                // at once, so further scrolls just show the toast.
                if (contactLogList.size() < count && !loadAllTransfers) {
                    //add null , so the adapter will check view_type and show progress bar at bottom
                    contactLogList.add(null);
                    contactAdapter.notifyItemInserted(contactLogList.size() - 1);
                    // Posting with zero delay runs the fetch on a later pass of the main looper,
                    // after the placeholder insertion has been dispatched.
                    new Handler().postDelayed(() -> {
                        //   remove progress item
                        contactLogList.remove(contactLogList.size() - 1);
                        contactAdapter.notifyItemRemoved(contactLogList.size());
                        //add items one by one
                        getSMSDetails();
                        contactAdapter.notifyDataSetChanged();
                        // Tells the adapter the load has finished so it can fire the listener
                        // again on the next scroll to the end.
                        contactAdapter.setLoaded();

                    }, 0);

                } else {
                    Toast.makeText(getContext(), R.string.fullDownload, Toast.LENGTH_SHORT).show();
                }
            });
            new CargaSegundoPlanoLogsTotalTransferedSMSs().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else SolicitarPermisoUEREAD_SMS();
        return view;
    }

    private void SolicitarPermisoUEREAD_SMS() {
        // Request code 1.
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_SMS}, 1);
    }

    //retrieve data from message inbox
    private void getSMSDetails() {
        Uri uri = Uri.parse("content://sms");

        if (util.PermissionUEReadSMS(getContext())) {
            final String[] from = {"_id", "address", "date", "type", "body"};
            Cursor cursor;
            // Query selection order: a chosen date range wins over the type filter, then the three
            // filter literals, and otherwise the five-row page below firstId; all results are
            // newest first by _id.
            if (datesStart != null & datesEnd != null) {
                String valueStart = String.valueOf(datesStart.getTime());
                // end of the selected day
                String valueEnd = String.valueOf(datesEnd.getTime() + 86400000L);

                cursor = getActivity().getContentResolver().query(uri, from, "date  BETWEEN ? AND ? AND (body LIKE '%Usted ha transferido%' OR body LIKE '%Usted ha recibido%') AND address = ?", new String[]{valueStart, valueEnd, "Cubacel"}, "_id DESC"); //descending order
            } else if (typeTransferFilter.equals("Realizadas")) {
                cursor = getActivity().getContentResolver().query(uri, from, "body LIKE '%Usted ha transferido%' AND address = ?", new String[]{"Cubacel"}, "_id DESC");
            } else if (typeTransferFilter.equals("Recibidas")) {
                cursor = getActivity().getContentResolver().query(uri, from, "body LIKE '%Usted ha recibido%' AND address = ?", new String[]{"Cubacel"}, "_id DESC");
            } else if (typeTransferFilter.equals("Todas")) {
                cursor = getActivity().getContentResolver().query(uri, from, "(body LIKE '%Usted ha transferido%' OR body LIKE '%Usted ha recibido%') AND address = ?", new String[]{"Cubacel"}, "_id DESC");
            } else
                cursor = getActivity().getContentResolver().query(uri, from, "_id  < ? AND (body LIKE '%Usted ha transferido%' OR body LIKE '%Usted ha recibido%') AND address = ?", new String[]{String.valueOf(firstId), "Cubacel"}, "_id DESC LIMIT 5");


            try {
            if (cursor.moveToFirst()) {
                // Iterates by count while advancing manually with moveToNext at the end of each
                // pass.
                for (int i = 0; i < cursor.getCount(); i++) {
                    String date = cursor.getString(cursor.getColumnIndexOrThrow("date"));
                    // Overwritten on every row; because rows come in descending _id order, it ends
                    // holding the smallest id read, which is the bound for the next page.
                    firstId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));

                    Date td = new Date(Long.valueOf(date));
                    String body = cursor.getString(cursor.getColumnIndexOrThrow("body"));

                    Calendar result = Calendar.getInstance();
                    result.setTimeInMillis(td.getTime());
                    int year = result.get(Calendar.YEAR);
                    int month = result.get(Calendar.MONTH);
                    int day = result.get(Calendar.DAY_OF_MONTH);
                    // Calendar.HOUR is the 12-hour field, 0 for noon and midnight, so it is shown
                    // as 12 and the AM/PM half is passed separately as the pm flag.
                    int hour = result.get(Calendar.HOUR);
                    int minute = result.get(Calendar.MINUTE);
                    int second = result.get(Calendar.SECOND);
                    boolean pm = result.get(Calendar.AM_PM) == Calendar.PM;

                    // Fields are not zero-padded: 3:05:07 PM on day 4 of month index 0 prints as
                    // "4/1/<year>  3:5:7".
                    String dateParse = day + "/" + (month + 1) + "/" + year + "  " + (hour == 0 ? 12 : hour) + ":" + minute + ":" + second;
                    String number = "";
                    String name = "";
                    String array3s = body.split("CUC")[0];
                    // Amount is everything before the first "CUC" with only digits and dots kept,
                    // for example "... transferido 2.50 " gives "2.50"; Double.parseDouble below
                    // throws if nothing numeric is left.
                    String num = array3s.replaceAll("[^\\d.]", ""); //extract numbers and dot

                    // The counterpart number sits between the word "numero" and the balance
                    // marker; both the no-space and the one-space forms of the marker are checked,
                    // and if neither is present the number stays empty.
                    if (body.contains(".Saldo")) {
                        String[] array = body.split(".Saldo");
                        String[] array2s = array[0].split("numero");
                        String numero = array2s[1].replaceAll("[^\\d.]", ""); //extract numbers
                        number = numero;
                    } else if (body.contains(". Saldo")) {
                        String[] array = body.split(". Saldo");
                        String[] array2s = array[0].split("numero");
                        String numero = array2s[1].replaceAll("[^\\d.]", ""); //extract numbers
                        number = numero;
                    }

                    //Contact Name
                    Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
                    // Looks the extracted number up in the device contacts; a number with no match
                    // is labelled "desconocido".
                    Cursor contactCursor = getContext().getContentResolver().query(contactUri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
                    if (contactCursor.getCount() > 0) {
                        if (contactCursor.moveToFirst()) {
                            name = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                        }
                    } else name = "desconocido";

                    contactCursor.close();

                    // Even when the date-range query returned both directions, this check keeps
                    // only rows matching the chosen type, so the list and the totals agree with
                    // the filter.
                    if (typeTransferFilter.equals("Realizadas")) {
                        if (body.contains("Usted ha transferido")) {
                            costSended += Double.parseDouble(num);
                            // Each sent transfer adds a flat 0.20 to the fee total, regardless of
                            // the amount.
                            costByTaxSended += 0.20;
                            // The first argument is the row's position within this query, not the
                            // message id, so it restarts at 0 on each page.
                            contactLogList.add(new ContactLogTransfer(i, dateParse, body, num, number, name, pm ? 1 : 0));
                        }
                    } else if (typeTransferFilter.equals("Recibidas")) {
                        if (body.contains("Usted ha recibido")) {
                            costReceived += Double.parseDouble(num);
                            contactLogList.add(new ContactLogTransfer(i, dateParse, body, num, number, name, pm ? 1 : 0));
                        }
                    } else {
                        if (body.contains("transferido")) {
                            costSended += Double.parseDouble(num);
                            costByTaxSended += 0.20;
                        } else costReceived += Double.parseDouble(num);
                        contactLogList.add(new ContactLogTransfer(i, dateParse, body, num, number, name, pm ? 1 : 0));
                    }
                    cursor.moveToNext();
                }
            }
            } finally {
                // The finally block closes the SMS cursor even when parsing a body throws.
                cursor.close();
            }
        }
    }

    /**
     * Same selection as getSMSDetails but with no paging and only the body column, so it sums the
     * whole matching set without building list rows or looking up contacts.
     */
    private void getSMSDetailsFull() {
        Uri uri = Uri.parse("content://sms");

        if (util.PermissionUEReadSMS(getContext())) {
            final String[] from = {"body"};
            Cursor cursor;
            // Reset here on every totals pass.
            loadAllTransfersTotalCost = false; //relodad Total cost

            // A date range takes precedence over the type filter, matching getSMSDetails; "Todas"
            // and the empty default share the last query.
            if (datesStart != null & datesEnd != null) {
                String valueStart = String.valueOf(datesStart.getTime());
                // end of the selected day
                String valueEnd = String.valueOf(datesEnd.getTime() + 86400000L);

                cursor = getActivity().getContentResolver()
                        .query(uri, from, "date  BETWEEN ? AND ? AND (body LIKE '%Usted ha transferido%' OR body LIKE '%Usted ha recibido%') AND address = ?",
                                new String[]{valueStart, valueEnd, "Cubacel"}, "_id DESC"); //descending order
            } else if (typeTransferFilter.equals("Realizadas")) {
                cursor = getActivity().getContentResolver()
                        .query(uri, from, "body LIKE '%Usted ha transferido%' AND address = ?", new String[]{"Cubacel"}, "_id DESC");
            } else if (typeTransferFilter.equals("Recibidas")) {
                cursor = getActivity().getContentResolver()
                        .query(uri, from, "body LIKE '%Usted ha recibido%' AND address = ?", new String[]{"Cubacel"}, "_id DESC");
            } else
                cursor = getActivity().getContentResolver()
                        .query(uri, from, "(body LIKE '%Usted ha transferido%' OR body LIKE '%Usted ha recibido%') AND address = ?", new String[]{"Cubacel"}, "_id DESC");

            try {
            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    String body = cursor.getString(cursor.getColumnIndexOrThrow("body"));
                    String array3s = body.split("CUC")[0];
                    String num = array3s.replaceAll("[^\\d.]", ""); //extract numbers and dot

                    // Same classification as getSMSDetails: a typed filter counts only its own
                    // direction, otherwise any body containing "transferido" is a sent transfer
                    // and every other body counts as received.
                    if (typeTransferFilter.equals("Realizadas")) {
                        if (body.contains("Usted ha transferido")) {
                            costSended += Double.parseDouble(num);
                            costByTaxSended += 0.20;
                        }
                    } else if (typeTransferFilter.equals("Recibidas")) {
                        if (body.contains("Usted ha recibido")) {
                            costReceived += Double.parseDouble(num);
                        }
                    } else if (body.contains("transferido")) {
                        costSended += Double.parseDouble(num);
                        costByTaxSended += 0.20;
                    } else costReceived += Double.parseDouble(num);
                    cursor.moveToNext();
                }
            }
            } finally {
                cursor.close();
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnSelectDateStartTransfer:
                showTimePickerDialogStartTransfer();
                break;
            case R.id.btnSelectDateEndTransfer:
                showTimePickerDialogEndTransfer();
                break;
        }
    }

    //TransferWindow Start
    private void showTimePickerDialogStartTransfer() {
        int theme = ThemeManager.getInstance().getCurrentTheme() == 0 ? R.style.Material_App_Dialog_DatePicker_Light : R.style.Material_App_Dialog_DatePicker;
        DatePickerDialog.Builder builder = new DatePickerDialog.Builder(theme) {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                DatePickerDialog dialog = (DatePickerDialog) fragment.getDialog();
                // Only the display string is stored; the start date takes effect when an end date
                // is later accepted.
                dateStart = dialog.getFormattedDate(SimpleDateFormat.getDateInstance());
                btnSelectDateStartTransfer.setText(dateStart);
                super.onPositiveActionClicked(fragment);
            }
        };

        builder.positiveAction(getResources().getString(android.R.string.ok)).negativeAction("Cancelar");

        DialogFragment fragment = DialogFragment.newInstance(builder);
        fragment.show(getFragmentManager(), null);
    }

    //TransferWindow End
    private void showTimePickerDialogEndTransfer() {
        int theme = ThemeManager.getInstance().getCurrentTheme() == 0 ? R.style.Material_App_Dialog_DatePicker_Light : R.style.Material_App_Dialog_DatePicker;
        DatePickerDialog.Builder builder = new DatePickerDialog.Builder(theme) {

            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                DatePickerDialog dialog = (DatePickerDialog) fragment.getDialog();
                dateEnd = dialog.getFormattedDate(SimpleDateFormat.getDateInstance());
                //Compare StarDate To End Date, from user
                if (dateStart != null) {
                    try {
                        // Both strings were produced with the default date instance format, so
                        // parsing them back with the same format yields day-start Date values.
                        DateFormat formatter = DateFormat.getDateInstance();
                        Date parsedStart = formatter.parse(dateStart);
                        Date parsedEnd = formatter.parse(dateEnd);
                        // A reversed range is not kept, so later loads keep the last accepted
                        // range.
                        if (!parsedStart.after(parsedEnd)) {
                            datesStart = parsedStart;
                            datesEnd = parsedEnd;
                        }

                        // An equal start and end is stored but does not reload; only a strictly
                        // earlier start triggers the rebuild.
                        if (parsedStart.before(parsedEnd)) {
                            if (util.PermissionUEReadSMS(getContext())) {
                                new CargaSegundoPlanoLogsTransferedSMSs().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                            } else {
                                SolicitarPermisoUEREAD_SMS();
                            }
                        }
                        // Skipped when parsing throws, leaving the end button text unchanged.
                        btnSelectDateEndTransfer.setText(dateEnd);
                    } catch (ParseException ignored) {
                    }
                }
                super.onPositiveActionClicked(fragment);
            }
        };

        builder.positiveAction(getResources().getString(android.R.string.ok)).negativeAction("Cancelar");

        DialogFragment fragment = DialogFragment.newInstance(builder);
        fragment.show(getFragmentManager(), null);
    }

    //get total use form use inbox(Bucle) segundo plano
    @SuppressLint("StaticFieldLeak")
    private class CargaSegundoPlanoLogsTotalTransferedSMSs extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            //reload total filter
            costReceived = 0;
            costSended = 0;
            costByTaxSended = 0;
            try {
                getSMSDetailsFull();
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Two decimals with the default locale, so a sum of 12.5 shows as "Recibido: $12.50".
            tvTotalReceived.setText("Recibido: $" + String.format("%.2f", costReceived));
            tvTotalSended.setText("Enviado: $" + String.format("%.2f", costSended));
            tvTotalTaxSend.setText("Impuesto: $" + String.format("%.2f", costByTaxSended));
        }
    }

    //get use form use inbox(Bucle) segundo plano
    @SuppressLint("StaticFieldLeak")
    private class CargaSegundoPlanoLogsTransferedSMSs extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pbLoadTransfers.setVisibility(View.VISIBLE);
            rvLogsTransfer.setVisibility(View.GONE);
            // Also stays true after the reload, which permanently turns the scroll listener into
            // the "full" toast.
            loadAllTransfers = true; //lock new thread when reload logs
        }

        @Override
        protected Void doInBackground(Void... voids) {
            //reload total filter
            costReceived = 0;
            costSended = 0;
            costByTaxSended = 0;
            // The list is cleared before getSMSDetails appends, so the result holds only the rows
            // of the new query.
            contactLogList.clear();
            try {
                getSMSDetails();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            // On the serial executor the totals task runs after this task finishes, so its totals
            // replace the ones summed during the list load.
            new CargaSegundoPlanoLogsTotalTransferedSMSs().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // A fresh adapter is bound to the rebuilt list; it has no load-more listener, so
            // reloaded lists do not page.
            contactAdapter = new TransferAdapter(recyclerView, contactLogList, getActivity());
            recyclerView.setAdapter(contactAdapter);

            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            // Reverse layout for the reloaded list.
            linearLayoutManager.setReverseLayout(true);
            rvLogsTransfer.setLayoutManager(linearLayoutManager);

            pbLoadTransfers.setVisibility(View.GONE);
            rvLogsTransfer.setVisibility(View.VISIBLE);
        }
    }
}
