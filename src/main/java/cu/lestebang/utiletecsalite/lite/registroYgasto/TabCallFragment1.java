/*
 * Shows the device call log as a list that grows as the user scrolls, reading the log ten rows at
 * a time from the newest entry backwards. getCallDetails queries the call log provider for rows
 * with an _id below firstId, turns each row into a ContactLog, appends it to recordCallList and
 * moves firstId down to the last _id read. The same list is handed to the RecordAdapter, so later
 * pages show up once the adapter is notified. A toolbar filter dialog picks all, outgoing,
 * incoming or missed calls, then resets the paging and reloads from the newest row. Tapping a row
 * opens ContactoDetalleActivity for that number.
 */
package cu.lestebang.utiletecsalite.lite.registroYgasto;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.support.annotation.NonNull;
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

import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.registroYgasto.contactoLog.ContactLog;
import cu.lestebang.utiletecsalite.lite.registroYgasto.contactoLog.Recycler_View_AdapterL;
import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;
import cu.lestebang.utiletecsalite.lite.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Keeps the paging cursor (firstId), the loaded rows and the chosen filter as fields, so they
 * survive between scroll events and dialog choices.
 */
public class TabCallFragment1 extends Fragment {

    List<ContactLog> recordCallList;
    private RecyclerView recyclerView;
    private Recycler_View_AdapterL adapter;

    // Lowest _id loaded so far; the next page only reads entries below it
    int firstId = Integer.MAX_VALUE;
    private final Util util = new Util();
    /**
     * Empty means no filter was chosen yet; otherwise it holds the exact label text picked in the
     * dialog, later matched against the same string resources.
     */
    private String typeCallFilter = "";
    /**
     * Index shown as preselected the next time the filter dialog opens.
     */
    private int positionTypeCall = 0;

    private RecordAdapter mAdapter;
    private RecyclerView mRecy;
    private int mScrollTotal;

    /**
     * Item id used both when the menu item is added and when its click is matched in
     * onOptionsItemSelected.
     */
    private static final int MENU_ADD_FILTER = 101;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called and the filter item appears in the toolbar.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View listCall = inflater.inflate(R.layout.fragment_tab_calls, container, false);

        final ProgressBar pbLoadCallLog = listCall.findViewById(R.id.pbLoadCallLog);

        mRecy = listCall.findViewById(R.id.rvLogsCallOne);
        mAdapter = new RecordAdapter(getActivity());
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecy.setLayoutManager(layoutManager);
        mRecy.setAdapter(mAdapter);

        // The click position indexes recordCallList directly, which works because the adapter is
        // given this same list; a contact with no name gets a fallback label from resources.
        mAdapter.setOnItemClickListener((position, itemView, contentView) -> {

            Intent intent = new Intent(getActivity(), ContactoDetalleActivity.class);
            Bundle bundle = new Bundle();

            // add item data in Bundle
            if (recordCallList.get(position).getName() == null)
                bundle.putString("contactName", getString(R.string.tcfcd));
            else
                bundle.putString("contactName", recordCallList.get(position).getName());

            bundle.putString("phoneNumber", recordCallList.get(position).getPhoneNumber());
            bundle.putString("typeDetail", "CALL");

            // add bundle data in Intent
            intent.putExtras(bundle);

            startActivity(intent);

        });

        // Paging state is reset whenever the view is built, because a fragment's fields can
        // outlive its view and a stale firstId would skip the newest calls.
        firstId = Integer.MAX_VALUE;
        recordCallList = new ArrayList<>();
        getCallDetails();

        mAdapter.setDatas(recordCallList);

        mRecy.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only a downward scroll of more than 10 pixels in one event loads the next page.
                // For example, if the list held 10 rows and the query added 7, rows 10 to 16 are
                // inserted; once no older rows remain the count is zero.
                if (dy > 10) {
                    int oldSize = recordCallList.size();
                    getCallDetails();
                    mAdapter.setDatas(recordCallList);
                    // Only the rows this page added are reported, starting at the old list size.
                    mAdapter.notifyItemRangeInserted(oldSize, recordCallList.size() - oldSize);
                }
            }
        });

        return listCall;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        DialogFragment.Builder builder = null;

        switch (item.getItemId()) {
            case MENU_ADD_FILTER:
                int theme = 0;
                // readDarkDay returning false selects the light dialog theme.
                if (!PreferenceManager.readDarkDay(getContext()))
                    theme = R.style.SimpleDialogLight; // Set Light theme
                else
                    theme = R.style.SimpleDialog;

                builder = new SimpleDialog.Builder(theme) {
                    @Override
                    public void onPositiveActionClicked(DialogFragment fragment) {
                        // The index is saved for the next dialog and the label text becomes the
                        // filter that getCallDetails compares against.
                        positionTypeCall = getSelectedIndex();
                        typeCallFilter = getSelectedValue().toString();
                        // firstId goes back to the maximum and the list is emptied so the first
                        // page of the new filter starts at the newest call.
                        firstId = Integer.MAX_VALUE;
                        recordCallList.clear();
                        getCallDetails();

                        mAdapter.setDatas(recordCallList);
                        // The whole list was replaced, so a full refresh is used rather than a
                        // range insert, and the view jumps back to the top.
                        mAdapter.notifyDataSetChanged();
                        mRecy.scrollToPosition(0);

                        super.onPositiveActionClicked(fragment);
                    }


                }
                .items(new String[]{getString(R.string.tcft), getString(R.string.tcfr), getString(R.string.tcfrc), getString(R.string.tcfp)}
                        , positionTypeCall)
                        .title(getString(R.string.tcftll))
                        .positiveAction(getString(android.R.string.ok))
                        .negativeAction(getString(R.string.cancelar));

        }

        if (builder != null) {
            DialogFragment fragment = DialogFragment.newInstance(builder);
            fragment.show(getFragmentManager(), null);
        }

        // Returns the superclass result for every item, including the filter item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Group and order are both 100; the text is used when the icon moves to the overflow menu.
        MenuItem item = menu.add(100, MENU_ADD_FILTER, 100, "addFilterCall");
        item.setIcon(R.drawable.ic_filter_list_black_24dp);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        super.onCreateOptionsMenu(menu, inflater);
    }

    //Read call log
    private void getCallDetails() {

        // reading the next 10 entries in descending order according to _ID, the paging key
        String order = android.provider.CallLog.Calls._ID + " DESC LIMIT " + 10;

        Calendar c = Calendar.getInstance();

        Cursor cursor = null;

        // Both call log and contact permissions must be granted; otherwise nothing is loaded, a
        // toast is shown and both are requested.
        if (!util.PermissionUEReadCallLogs(getContext()) || !util.PermissionUEContact(getContext())) {

            Toast.makeText(getContext(), getString(R.string.cdaad), Toast.LENGTH_SHORT).show();

            SolicitarPermisoUECallLogs();

        } else {

            // No filter and the all-calls label run the same query; the type filters add a TYPE
            // condition.
            if (typeCallFilter.equals("")) {
                cursor = getActivity().getContentResolver().query(CallLog.Calls.CONTENT_URI,
                        new String[]{CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls._ID}, "_id  < ?", new String[]{String.valueOf(firstId)}, order);
            } else {
                String t = "";
                // Each label maps to its CallLog type constant, which is bound as a string
                // argument.
                if (typeCallFilter.equals(getString(R.string.tcfr))) {
                    t = String.valueOf(android.provider.CallLog.Calls.OUTGOING_TYPE);
                } else if (typeCallFilter.equals(getString(R.string.tcfrc))) {
                    t = String.valueOf(android.provider.CallLog.Calls.INCOMING_TYPE);
                } else if (typeCallFilter.equals(getString(R.string.tcfp))) {
                    t = String.valueOf(android.provider.CallLog.Calls.MISSED_TYPE);
                } else if (typeCallFilter.equals(getString(R.string.tcft))) {
                    cursor = getActivity().getContentResolver().query(CallLog.Calls.CONTENT_URI,
                            new String[]{CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls._ID}, "_id  < ?", new String[]{String.valueOf(firstId)}, order);
                }

                // For a type filter READ_CALL_LOG is checked again, and on denial the method
                // returns with the list left as it was.
                if (!typeCallFilter.equals(getString(R.string.tcft))) {
                    if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CALL_LOG)
                            != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    cursor = getActivity().getContentResolver().query(CallLog.Calls.CONTENT_URI,
                            new String[]{CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls._ID}, android.provider.CallLog.Calls.TYPE + " = ? AND _id  < ?", new String[]{t, String.valueOf(firstId)}, order);
                }
            }


            // Column indices are looked up once per cursor and reused for every row.
            int number = cursor.getColumnIndex(android.provider.CallLog.Calls.NUMBER);
            int type = cursor.getColumnIndex(android.provider.CallLog.Calls.TYPE);
            int date = cursor.getColumnIndex(android.provider.CallLog.Calls.DATE);
            int duration = cursor.getColumnIndex(android.provider.CallLog.Calls.DURATION);
            int iid = cursor.getColumnIndex(android.provider.CallLog.Calls._ID);

            int ln = 0;
            while (cursor.moveToNext()) {
                String phNumber = cursor.getString(number);
                // firstId is set from every row read, including rows skipped below, so the next
                // page starts under the last row of this one.
                firstId = cursor.getInt(iid);
                String callType = cursor.getString(type);
                String callDate = cursor.getString(date);
                // DATE holds epoch milliseconds as text, parsed into a Date for the Calendar.
                Date callDayTime = new Date(Long.valueOf(callDate));
                String callDuration = cursor.getString(duration);
                String dir = null;
                // Types other than outgoing, incoming and missed leave dir null and the row is not
                // added.
                int dircode = Integer.parseInt(callType);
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

                // ln counts every row read in this call, skipped ones included, and starts from
                // zero again on each page; it becomes the ContactLog's first argument.
                ln++;

                if (dir != null) {

                    c.setTimeInMillis(callDayTime.getTime());

                    int year = c.get(Calendar.YEAR);
                    int month = c.get(Calendar.MONTH);
                    int day = c.get(Calendar.DAY_OF_MONTH);

                    // HOUR is the 12-hour field from 0 to 11; the AM/PM marker is kept apart and
                    // passed to ContactLog.
                    int hour = c.get(Calendar.HOUR);
                    int minute = c.get(Calendar.MINUTE);
                    int second = c.get(Calendar.SECOND);
                    int amPM = c.get(Calendar.AM_PM);

                    // Build the date text shown for the list item
                    String cd = String.valueOf(day) + "/" + String.valueOf(month + 1) + "/" + String.valueOf(year)
                            + "  " + String.valueOf(hour == 0 ? 12 : hour) + ":" + String.valueOf(minute) + ":" + String.valueOf(second);

                    // The contact name for the number comes from UtilRegistro, which is built
                    // again for each row.
                    UtilRegistro utilR = new UtilRegistro(getContext());

                    // DURATION is the call length in seconds, stored as an int.
                    recordCallList.add(new ContactLog(ln, utilR.getContactName(phNumber), phNumber, dir, cd, Integer.parseInt(callDuration), amPM));

                }
            }

            // The cursor is closed after each page so the provider's resources are released.
            cursor.close();

        }
    }

    private void SolicitarPermisoUECallLogs() {

        // Both permissions are requested together with request code 1.
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS}, 1);

    }


}
