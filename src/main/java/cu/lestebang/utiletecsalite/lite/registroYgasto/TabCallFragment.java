/*
 * Shows the device call log in a list, newest first, optionally narrowed to one call type.
 * onCreateView and the filter dialog's OK button each start a background task. The task queries
 * the call log provider, turns each row into a ContactLog and wraps the list in an adapter, which
 * onPostExecute attaches on the UI thread. typeCallFilter is the shared state: the dialog writes
 * it and getCallDetails reads it. Tapping a row opens ContactoDetalleActivity for that number, and
 * missing permissions lead to a snackbar and a permission request instead of a query.
 */
package cu.lestebang.utiletecsalite.lite.registroYgasto;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CallLog;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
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

import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;
import com.rey.material.app.ThemeManager;

import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.registroYgasto.contactoLog.ContactLog;
import cu.lestebang.utiletecsalite.lite.registroYgasto.contactoLog.Recycler_View_AdapterL;
import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;
import cu.lestebang.utiletecsalite.lite.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TabCallFragment extends Fragment {

    private final Util util = new Util();
    private View rootView;
    private ProgressBar pbLoadCallLog;
    private RecyclerView recyclerView;
    /**
     * Built on the background thread in doInBackground and read in onPostExecute. If building
     * throws, it keeps whatever an earlier load left, which is null on the first load.
     */
    private Recycler_View_AdapterL adapter;
    /**
     * Empty means no filter has been chosen yet. Otherwise it holds the label text of the dialog
     * item the user picked.
     */
    private String typeCallFilter = "";

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_tab_calls, container, false);
        // Linkin views
        pbLoadCallLog = rootView.findViewById(R.id.pbLoadCallLog);
        recyclerView = rootView.findViewById(R.id.rvLogsCallOne);
        // The serial executor makes loads run one after another in start order, so a filter change
        // queued behind an earlier load finishes last.
        new CargaSegundoPlanoLogsCalls().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        SimpleDialog.Builder builder = null;
        switch (item.getItemId()) {
            // 101 is the id given to the filter item in onCreateOptionsMenu.
            case 101:
                boolean lightTheme = ThemeManager.getInstance().getCurrentTheme() == 0;
                builder = new SimpleDialog.Builder(lightTheme ? R.style.SimpleDialogLight : R.style.SimpleDialog) {
                    @Override
                    public void onPositiveActionClicked(DialogFragment fragment) {
                        // Stores the item's display text, and getCallDetails maps it back to a
                        // call type by comparing it with the same string resources.
                        typeCallFilter = getSelectedValue().toString();
                        new CargaSegundoPlanoLogsCalls().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                        super.onPositiveActionClicked(fragment);
                    }
                };
                // Index 0 preselects the R.string.tcft entry, which getCallDetails treats as no
                // type filter.
                builder
                        .items(new String[]{getString(R.string.tcft), getString(R.string.tcfr), getString(R.string.tcfrc), getString(R.string.tcfp)}, 0)
                        .title(getString(R.string.tcftll))
                        .positiveAction(getString(android.R.string.ok))
                        .negativeAction(getString(R.string.cancelar));
                break;
        }
        // For any other item id the builder stays null and no dialog is shown.
        if (builder != null) {
            DialogFragment fragment = DialogFragment.newInstance(builder);
            fragment.show(getFragmentManager(), null);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Group 100, id 101, order 100. The title string is only a fallback label, since the item
        // shows its icon.
        MenuItem item = menu.add(100, 101, 100, "addFilterCall");
        item.setIcon(R.drawable.ic_filter_list_black_24dp);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        super.onCreateOptionsMenu(menu, inflater);
    }

    private List<ContactLog> fill_with_data() {
        List<ContactLog> data = new ArrayList<>();
        getCallDetails(data);
        return data;
    }

    private void getCallDetails(List<ContactLog> data) {
        // A value of -1 means no row limit. For example, 50 yields the sort order "date DESC LIMIT
        // 50", which caps the query at the 50 newest calls.
        int limitRows = PreferenceManager.readlimitLogs(getContext());
        String orderLimit;
        if (limitRows != -1) {
            orderLimit = CallLog.Calls.DATE + " DESC LIMIT " + limitRows;
        } else {
            orderLimit = CallLog.Calls.DATE + " DESC";
        }
        Cursor managedCursor;
        // A running number given to each ContactLog. It is increased for every cursor row,
        // including skipped ones, so the numbers can have gaps.
        int name = 0;
        Calendar calendar = Calendar.getInstance();
        // Both permissions are needed because each row's number is also looked up as a contact
        // name.
        if (util.PermissionUEReadCallLogs(getContext()) && util.PermissionUEContact(getContext())) {
            String[] typeReg = new String[]{CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION};
            // A non-empty filter is matched against the four dialog labels to pick the TYPE value
            // for the selection.
            if (!typeCallFilter.equals("")) {
                String filter = "";
                if (typeCallFilter.equals(getString(R.string.tcfr))) {
                    filter = String.valueOf(CallLog.Calls.OUTGOING_TYPE);
                    managedCursor = null;
                } else if (typeCallFilter.equals(getString(R.string.tcfrc))) {
                    filter = String.valueOf(CallLog.Calls.INCOMING_TYPE);
                    managedCursor = null;
                } else if (typeCallFilter.equals(getString(R.string.tcfp))) {
                    filter = String.valueOf(CallLog.Calls.MISSED_TYPE);
                    managedCursor = null;
                } else if (typeCallFilter.equals(getString(R.string.tcft))) {
                    managedCursor = getActivity().getContentResolver().query(CallLog.Calls.CONTENT_URI, typeReg, null, null, orderLimit);
                } else {
                    managedCursor = null;
                }
                // Every choice except R.string.tcft runs a "type = ?" query with the chosen
                // filter. An unmatched label still queries, with an empty filter value.
                if (!typeCallFilter.equals(getString(R.string.tcft))) {
                    if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
                        // Returning here leaves the list empty, so the task shows an empty list.
                        return;
                    }
                    managedCursor = getActivity().getContentResolver().query(CallLog.Calls.CONTENT_URI, typeReg, CallLog.Calls.TYPE + " = ?", new String[]{filter}, orderLimit);
                }
            } else {
                managedCursor = getActivity().getContentResolver().query(CallLog.Calls.CONTENT_URI, typeReg, null, null, orderLimit);
            }
            // Column indexes are looked up once, before the loop, and reused for every row.
            int number = managedCursor.getColumnIndex(typeReg[0]);
            int callType = managedCursor.getColumnIndex(typeReg[1]);
            int callDate = managedCursor.getColumnIndex(typeReg[2]);
            int duration = managedCursor.getColumnIndex(typeReg[3]);
            String recordType = null;
            try {
            while (managedCursor.moveToNext()) {
                String phNumber = managedCursor.getString(number);
                String callType_ = managedCursor.getString(callType);
                // DATE is read as text and parsed to epoch milliseconds.
                Date callDayTime = new Date(Long.valueOf(managedCursor.getString(callDate)));
                String callDuration = managedCursor.getString(duration);
                // Any type value other than outgoing, incoming or missed gives a null recordType,
                // and that row is left out of the list.
                switch (Integer.parseInt(callType_)) {
                    case CallLog.Calls.OUTGOING_TYPE:
                        recordType = "Outgoing";
                        break;
                    case CallLog.Calls.INCOMING_TYPE:
                        recordType = "Incoming";
                        break;
                    case CallLog.Calls.MISSED_TYPE:
                        recordType = "Missed";
                        break;
                    default:
                        recordType = null;
                        break;
                }
                name++;
                if (recordType != null) {
                    calendar.setTimeInMillis(callDayTime.getTime());
                    int year = calendar.get(Calendar.YEAR);
                    int month = calendar.get(Calendar.MONTH);
                    int day_ = calendar.get(Calendar.DAY_OF_MONTH);
                    int hour_ = calendar.get(Calendar.HOUR);
                    int minute_ = calendar.get(Calendar.MINUTE);
                    int second_ = calendar.get(Calendar.SECOND);
                    int aMpM = calendar.get(Calendar.AM_PM);
                    // MONTH is zero-based, hence the +1. Fields are not zero-padded, so a time of
                    // 13:05:09 is shown as "1:5:9" with aMpM set to PM.
                    String fechaStr = day_ + "/" + (month + 1) + "/" + year + "  " + (hour_ == 0 ? 12 : hour_) + ":" + minute_ + ":" + second_;
                    UtilRegistro rg = new UtilRegistro(getContext());
                    data.add(new ContactLog(name, rg.getContactName(phNumber), phNumber, recordType, fechaStr, Integer.parseInt(callDuration), aMpM));
                }
            }
            } finally {
                // The finally block closes the cursor even when parsing a row throws.
                managedCursor.close();
            }
        } else {
            // This method runs on the AsyncTask's worker thread, so the snackbar and the
            // permission request are posted to the UI thread.
            getActivity().runOnUiThread(() -> {
                Snackbar.make(rootView, getString(R.string.cdaad), Snackbar.LENGTH_SHORT).show();
                SolicitarPermisoUECallLogs();
            });
        }
    }

    private void SolicitarPermisoUECallLogs() {
        // Asks for both permissions at once with request code 1.
        ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.READ_CALL_LOG, android.Manifest.permission.READ_CONTACTS}, 1);
    }


    /**
     * Loads the list on a worker thread while a progress bar is shown in place of the list.
     */
    private class CargaSegundoPlanoLogsCalls extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The list stays hidden until onPostExecute swaps the two views back.
            pbLoadCallLog.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Any exception is only printed, so the view still switches to the list, using
            // whatever adapter was there before.
            try {
                List<ContactLog> data = fill_with_data();
                adapter = new Recycler_View_AdapterL(
                        data,
                        getActivity().getApplicationContext(),
                        (v, position) -> {
                            final Intent intent = new Intent(getActivity(), ContactoDetalleActivity.class);
                            Bundle args = new Bundle();
                            // Rows without a name show the R.string.tcfcd text instead.
                            if (data.get(position).getName() == null) {
                                args.putString("contactName", getString(R.string.tcfcd));
                            } else {
                                args.putString("contactName", data.get(position).getName());
                            }
                            args.putString("phoneNumber", data.get(position).getPhoneNumber());
                            // Tells the detail screen this entry came from calls.
                            args.putString("typeDetail", "CALL");
                            intent.putExtras(args);
                            startActivity(intent);
                        },
                        (v, position) -> {

                        }
                );
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            recyclerView.setAdapter(adapter);
            // A new layout manager is set on each load, together with the new adapter.
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            pbLoadCallLog.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

}
