/*
 * Shows the device call log as a paged list in a RecyclerView, with an options-menu filter for
 * outgoing, incoming or missed calls. getCallDetails reads one page from the CallLog content
 * provider, taking calls whose _ID is below firstId in descending _ID order. It appends them to
 * contactLogList, which PersonAdapter shares, and moves firstId down to the last id read. The
 * adapter's load-more callback calls it again while the list is shorter than listEndSize. Choosing
 * a filter resets firstId, clears the list and reloads from the newest call. Tapping a row opens
 * ContactoDetalleActivity with the contact name, the number and "CALL".
 */
package cu.lestebang.utiletecsalite.lite.registroYgasto;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.Toast;

import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;
import com.rey.material.app.ThemeManager;

import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.registroYgasto.contactoLog.ContactLog;
import cu.lestebang.utiletecsalite.lite.registroYgasto.contactoLog.PersonAdapter;
import cu.lestebang.utiletecsalite.lite.registroYgasto.contactoLog.Recycler_View_AdapterL;
import cu.lestebang.utiletecsalite.lite.registroYgasto.transferStats.v2.OnLoadMoreListener;
import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;
import cu.lestebang.utiletecsalite.lite.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TabCallFragment0 extends Fragment {

    /**
     * Backing list for both adapters and for the click handlers, which index it by adapter
     * position. During load-more it briefly ends with a null placeholder row.
     */
    List<ContactLog> contactLogList;

    private PersonAdapter contactAdapter;
    private final Util util = new Util();
    private ProgressBar pbLoadCallLog;

    private Recycler_View_AdapterL adapter;
    private View rootView;
    RecyclerView recyclerView;

    /**
     * Holds the label text of the chosen dialog item, matched against string resources in
     * getCallDetails. It is empty until the first choice, and empty means no filter.
     */
    private String typeCallFilter = "";
    /**
     * firstId starts at Integer.MAX_VALUE so the first page takes every id below it. It drops to
     * the last id read after each page.
     */
    int lastId = 0,firstId = Integer.MAX_VALUE, listEndSize= 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed so the framework calls onCreateOptionsMenu and the filter icon appears.
        setHasOptionsMenu(true);


    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_tab_calls,container,false);

        pbLoadCallLog = rootView.findViewById(R.id.pbLoadCallLog);
        recyclerView = rootView.findViewById(R.id.rvLogsCallOne);
        // The adapter and the lambdas keep this same instance, so later loads must add to it or
        // clear it, never replace it.
        contactLogList = new ArrayList<ContactLog>();

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Fills the first page before the adapter is built, so the adapter starts with up to five
        // rows.
        getCallDetails();

        // The row click reads the tapped entry; a null contact name is replaced by the tcfcd
        // string before it goes into the extras.
        contactAdapter = new PersonAdapter(recyclerView, contactLogList, getActivity(), (view, position) -> {

            Intent intent = new Intent(getActivity(), ContactoDetalleActivity.class);
            Bundle bundle = new Bundle();

            if (contactLogList.get(position).getName() == null) {
                bundle.putString("contactName", getString(R.string.tcfcd));
            } else {
                bundle.putString("contactName", contactLogList.get(position).getName());
            }
            bundle.putString("phoneNumber", contactLogList.get(position).getPhoneNumber());
            bundle.putString("typeDetail", "CALL");
            intent.putExtras(bundle);
            startActivity(intent);

        }, (view, position) -> {
            //TODO: implementar si se desea
        });
        recyclerView.setAdapter(contactAdapter);

        contactAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {

            @Override
            public void onLoadMore() {

                // listEndSize is the count of all calls that match the current filter, recomputed
                // on each page. For example, with 12 matching calls that are all one of the three
                // known types, the list grows 5, 10, 12 and the next scroll shows the toast.
                if (contactLogList.size() < listEndSize) {
                    // The null entry lets the adapter show a loading row at the end; it must be
                    // removed before new rows are appended.
                    contactLogList.add(null);
                    contactAdapter.notifyItemInserted(contactLogList.size() - 1);

                    // The Handler is bound to the current thread's looper, so the reload runs on
                    // that thread about 100 ms later.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            contactLogList.remove(contactLogList.size() - 1);
                            // After the removal, size() equals the placeholder's former index,
                            // which is the position being reported as removed.
                            contactAdapter.notifyItemRemoved(contactLogList.size());

                            getCallDetails();

                            contactAdapter.notifyDataSetChanged();
                            contactAdapter.setLoaded();
                        }
                    }, 100);
                } else {
                    Toast.makeText(getContext(), "Loading data completed", Toast.LENGTH_SHORT).show();
                }
            }
        });
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        SimpleDialog.Builder builder = null;

        switch(menuItem.getItemId()){
            // Id 101 is the filter item added in onCreateOptionsMenu.
            case 101:


                // Theme 0 picks the light dialog style; any other theme gets the dark one.
                boolean isLight = ThemeManager.getInstance().getCurrentTheme() == 0;

                builder = new SimpleDialog.Builder(isLight ? R.style.SimpleDialogLight : R.style.SimpleDialog) {
                    @Override
                    public void onPositiveActionClicked(DialogFragment fragment) {

                        typeCallFilter = this.getSelectedValue().toString();

                        // Resetting firstId to Integer.MAX_VALUE and clearing the list makes the
                        // next query start again from the newest call, so rows from the old filter
                        // are not mixed in.
                        firstId = Integer.MAX_VALUE;
                        contactLogList.clear();
                        getCallDetails();
                        contactAdapter.notifyDataSetChanged();
                        super.onPositiveActionClicked(fragment);
                    }
                };

                // Index 0 (all calls) is preselected. The labels map in getCallDetails as tcfr to
                // outgoing, tcfrc to incoming, tcfp to missed and tcft to all.
                builder.items(new String[]{getString(R.string.tcft), getString(R.string.tcfr), getString(R.string.tcfrc), getString(R.string.tcfp)}, 0)
                        .title(getString(R.string.tcftll))
                        .positiveAction(getString(android.R.string.ok))
                        .negativeAction(getString(R.string.cancelar));
        }


        // Only item 101 sets a builder; any other item goes straight to the superclass.
        if(builder != null){
            DialogFragment fragment = DialogFragment.newInstance(builder);
            fragment.show(getFragmentManager(), null);
        }

        return super.onOptionsItemSelected(menuItem);

    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Group 100, id 101, order 100; the id is what onOptionsItemSelected checks.
        MenuItem menuItem = menu.add(100, 101, 100, "addFilterCall");
        menuItem.setIcon(R.drawable.ic_filter_list_black_24dp);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        super.onCreateOptionsMenu(menu, inflater);

    }


    /**
     * Each call loads one page, appends the rows it can map, and updates firstId and listEndSize
     * as shared state for the next call.
     */
    private void getCallDetails() {

        int limit;

        PreferenceManager.readlimitLogs(getContext());
        // The page size is fixed at five rows.
        limit = 5;
        // The provider places the sort order into the SQL ORDER BY clause, so the appended LIMIT
        // caps each page at limit rows.
        String sortOrderDESC = CallLog.Calls._ID + " DESC LIMIT " + limit;

        Calendar myCal = Calendar.getInstance();

        // Both call-log and contacts permissions are required; without them no query runs, and a
        // snackbar plus a permission request follow.
        if (util.PermissionUEReadCallLogs(getContext()) && util.PermissionUEContact(getContext())) {

            //Obtenemos el cursor a traves de CallLog
            Cursor callsCursor = null;
            Cursor callsCursorLenght = null;
            // Index 4 is _ID, which the loop reads back to advance firstId.
            String[] projection = new String[]{CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls._ID};

            if (!typeCallFilter.equals("")) {

                String filter = "";

                // The filter is the numeric type code as text, bound to the TYPE = ? placeholder.
                if (typeCallFilter.equals(getString(R.string.tcfr))) {  //Salientes
                    filter = String.valueOf(CallLog.Calls.OUTGOING_TYPE);
                } else if (typeCallFilter.equals(getString(R.string.tcfrc))) { //Entrantes
                    filter = String.valueOf(CallLog.Calls.INCOMING_TYPE);
                } else if (typeCallFilter.equals(getString(R.string.tcfp))) { //Perdidas
                    filter = String.valueOf(CallLog.Calls.MISSED_TYPE);
                } else if (typeCallFilter.equals(getString(R.string.tcft))) { //Todas
                    // The page query binds firstId to "_ID < ?". The second query has no id bound
                    // and only supplies the total count for listEndSize.
                    callsCursor = getActivity().getContentResolver().query(CallLog.Calls.CONTENT_URI, projection, CallLog.Calls._ID + "  < ?", new String[]{String.valueOf(firstId)}, sortOrderDESC);
                    callsCursorLenght = getActivity().getContentResolver().query(CallLog.Calls.CONTENT_URI, projection, null, null, CallLog.Calls.DATE+" DESC");
                }

                if (!typeCallFilter.equals(getString(R.string.tcft))) {
                    if ( ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
                        // Returning here adds no rows and leaves firstId and listEndSize
                        // unchanged.
                        return;
                    }
                    callsCursor = getActivity().getContentResolver().query(CallLog.Calls.CONTENT_URI, projection, CallLog.Calls.TYPE + " = ? AND " + CallLog.Calls._ID + "  < ?", new String[]{filter, String.valueOf(firstId)}, sortOrderDESC);
                    callsCursorLenght = getActivity().getContentResolver().query(CallLog.Calls.CONTENT_URI, projection, CallLog.Calls.TYPE + " = ?", new String[]{filter}, CallLog.Calls.DATE+" DESC");
                }

            } else {
                // With no filter chosen yet, the same two queries run as for the all-calls label.
                callsCursor = getActivity().getContentResolver().query(CallLog.Calls.CONTENT_URI, projection, CallLog.Calls._ID + "  < ?", new String[]{String.valueOf(firstId)}, sortOrderDESC);
                callsCursorLenght = getActivity().getContentResolver().query(CallLog.Calls.CONTENT_URI, projection, null, null, CallLog.Calls.DATE+" DESC");
            }

            int number = callsCursor.getColumnIndex(CallLog.Calls.NUMBER);
            int type = callsCursor.getColumnIndex(CallLog.Calls.TYPE);
            int date = callsCursor.getColumnIndex(CallLog.Calls.DATE);
            int duration = callsCursor.getColumnIndex(CallLog.Calls.DURATION);

            // Taken from the count cursor, so it counts every matching call, not only the rows
            // read so far.
            listEndSize = callsCursorLenght.getCount();
            int i =0;
            while (callsCursor.moveToNext()) {

                String phNumber = callsCursor.getString(number);
                // Paging rests on this id. Rows come in descending _ID order, and the next page asks
                // for _ID below the last id read.
                firstId = callsCursor.getInt(callsCursor.getColumnIndex(projection[4]));

                String callType = callsCursor.getString(type);
                String callDate = callsCursor.getString(date);
                // DATE holds epoch milliseconds as a string, parsed to a long.
                Date callDayTime = new Date(Long.valueOf(callDate));
                String callDuration = callsCursor.getString(duration);
                String dir = null;
                int dircode = Integer.parseInt(callType);
                // Codes other than outgoing, incoming and missed leave dir null, so that row is
                // skipped. It still uses up one LIMIT slot and still moves firstId down.
                switch (dircode) {
                    case CallLog.Calls.OUTGOING_TYPE:
                        dir = "Outgoing";
                        break;
                    case CallLog.Calls.INCOMING_TYPE:
                        dir = "Incoming";
                        break;
                    case CallLog.Calls.MISSED_TYPE:
                        dir = "Missed";
                        break;

                }

                // i counts every row read in this page, including skipped ones, so the first value
                // given to ContactLog runs 1 to 5 and restarts on each page.
                i++;
                if (dir != null) {
                    myCal.setTimeInMillis(callDayTime.getTime());
                    int nYear = myCal.get(Calendar.YEAR);
                    int nMonth = myCal.get(Calendar.MONTH);
                    int nDay = myCal.get(Calendar.DATE);
                    // HOUR is the 12-hour field, from 0 to 11, so 0 is shown as 12, and nAMPM
                    // carries the half of the day.
                    int nHour = myCal.get(Calendar.HOUR);
                    int nMinute = myCal.get(Calendar.MINUTE);
                    int nSecond = myCal.get(Calendar.SECOND);
                    int nAMPM = myCal.get(Calendar.AM_PM);     //0 am, 1 pm

                    // MONTH is zero-based, hence the +1. Fields are not zero-padded: a call at
                    // 14:07:09 gives the time part "2:7:9" with nAMPM 1.
                    String longDate = nDay + "/" + (nMonth + 1) + "/" + nYear + "  " + (nHour == 0 ? 12 : nHour) + ":" + nMinute + ":" + nSecond;

                    // The contact name is looked up per number and may be null, which the click
                    // handler replaces with a placeholder.
                    UtilRegistro util = new UtilRegistro(getContext());

                    // DURATION is parsed as an integer number of seconds.
                    contactLogList.add(new ContactLog(i, util.getContactName(phNumber), phNumber, dir, longDate, Integer.parseInt(callDuration), nAMPM));


                }
            }
            callsCursor.close();
            callsCursorLenght.close();
        } else {
            Snackbar.make(rootView, getString(R.string.cdaad), Snackbar.LENGTH_SHORT).show();
            // Request code 1 identifies this request when the result reaches the activity's
            // onRequestPermissionsResult.
            SolicitarPermisoUECallLogs();
        }
    }

    private void SolicitarPermisoUECallLogs() {

        String[] PERm = {Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS};
        ActivityCompat.requestPermissions((Activity) getActivity(), PERm, 1);

    }

    /**
     * onPreExecute shows the progress bar and hides the list. doInBackground builds a
     * Recycler_View_AdapterL over the same contactLogList. onPostExecute installs that adapter
     * with a new layout manager and swaps the visibility back.
     */
    private class CargaSegundoPlanoLogsCalls extends AsyncTask<Void, Void, Void> {

        CargaSegundoPlanoLogsCalls() {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pbLoadCallLog.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {

                // The click handler matches the one in onCreateView: it uses the same extras and
                // the same null-name placeholder.
                adapter = new Recycler_View_AdapterL(contactLogList, getActivity().getApplicationContext(), (view, position) -> {

                    Intent intent = new Intent(getActivity(), ContactoDetalleActivity.class);
                    Bundle bundle = new Bundle();

                    if (contactLogList.get(position).getName() == null) {
                        bundle.putString("contactName", getString(R.string.tcfcd));
                    } else {
                        bundle.putString("contactName", contactLogList.get(position).getName());
                    }
                    bundle.putString("phoneNumber", contactLogList.get(position).getPhoneNumber());
                    bundle.putString("typeDetail", "CALL");
                    intent.putExtras(bundle);
                    startActivity(intent);

                }, (view, position) -> {

                    //TODO: implementar si se desea
                });


            } catch (Exception e) {
                // On an exception the stack trace is printed, and adapter keeps its previous
                // value, which is null on a first run.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // onPostExecute runs on the main thread, so the view changes are made here rather than
            // in doInBackground.
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            pbLoadCallLog.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }
}
