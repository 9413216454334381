/*
 * Lists inbox and sent text messages from the system SMS content provider, ten rows at a time on
 * the main thread, adding a page as the user scrolls down. firstId is the paging bound: each query
 * asks for up to ten rows with _id below it, newest first, and every row read lowers it, so the
 * next page continues where the last one stopped. recordSMSList accumulates the rows and is handed
 * to RecordAdapter. A click opens ContactoDetalleActivity with that row's name, number and "SMS".
 * Confirming the filter dialog resets firstId and the list, then reloads the first page with the
 * chosen message type.
 */
package cu.lestebang.utiletecsalite.lite.registroYgasto;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Telephony;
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
import com.rey.material.app.ThemeManager;

import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.registroYgasto.contactoLog.ContactLog;
import cu.lestebang.utiletecsalite.lite.registroYgasto.contactoLog.Recycler_View_AdapterL;
import cu.lestebang.utiletecsalite.lite.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TabSMSFragment1 extends Fragment {

    private ProgressBar pbLoadSMSLog;
    private RecyclerView recyclerView;
    private RecyclerView mRecy;

    private Recycler_View_AdapterL adapter;
    private ProgressDialog progressDialoge;

    private RecordAdapter mAdapter;
    /**
     * Rows in display order; the positions RecordAdapter reports on click index into this list.
     */
    List<ContactLog> recordSMSList;
    /**
     * Upper bound for the next page: only rows with _id below it are read. Integer.MAX_VALUE starts
     * a fresh listing, and each page lowers it to the smallest id it read.
     */
    int firstId = Integer.MAX_VALUE;
    private int mScrollTotal;

    private final Util util = new Util();

    private String typeSMSFilter= "";
    /**
     * Index of the last confirmed filter, used to preselect it the next time the dialog opens; 0
     * is the all-messages label.
     */
    private int positionTypeSMS = 0;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        SimpleDialog.Builder builder = null;

        // 201 is the id that onCreateOptionsMenu gives the filter entry.
        if (itemId == 201) {

            final int theme;
            // When the current theme is 0 the dialog uses SimpleDialogLight; any other theme gives
            // SimpleDialog.
            if (ThemeManager.getInstance().getCurrentTheme() == 0)
                theme = 1;
            else
                theme = 0;

            builder = new SimpleDialog.Builder(theme != 0 ? R.style.SimpleDialogLight : R.style.SimpleDialog) {
                @Override
                public void onPositiveActionClicked(DialogFragment fragment) {

                    positionTypeSMS = getSelectedIndex();

                    // The label is stored rather than the index, so getSMSDetails compares it with
                    // the same three strings.
                    typeSMSFilter = getSelectedValue().toString();

                    // Resetting the bound restarts paging from the newest message under the new
                    // filter. Clearing the list keeps rows of the old filter out of it.
                    firstId = Integer.MAX_VALUE;
                    try {
                        // recordSMSList is created at view creation only when READ_SMS was
                        // granted then. Until then it is null, so it is created here.
                        if (recordSMSList == null)
                            recordSMSList = new ArrayList<>();
                        recordSMSList.clear();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    // Loads the first page of up to ten rows on the UI thread before the dialog
                    // closes.
                    getSMSDetails();


                    // The list content changed wholesale, so the whole adapter is refreshed and
                    // the view jumps back to the top, where the newest row now is.
                    if (recordSMSList != null)
                        mAdapter.setDatas(recordSMSList);

                    mAdapter.notifyDataSetChanged();
                    mRecy.scrollToPosition(0);

                    super.onPositiveActionClicked(fragment);
                }
            };

            // Preselects the choice confirmed last time instead of always the first item.
            builder.items(new String[] {getString(R.string.tsmsft), getString(R.string.tsmsfe), getString(R.string.tsmsfr)}, positionTypeSMS)
                    .title(getString(R.string.tsmsftsms))
                    .positiveAction(getString(android.R.string.ok))
                    .negativeAction(getString(R.string.cancelar));
        }
        if(builder != null)
            DialogFragment.newInstance(builder).show(getFragmentManager(), null);

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem verMenu = null;

        verMenu = menu.add(200,201,200, "addFilterSMS");
        verMenu.setIcon(R.drawable.ic_filter_list_black_24dp);
        verMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_tab_smss, container, false);

        pbLoadSMSLog = (ProgressBar) rootView.findViewById(R.id.pbLoadSMSLog);

        mRecy = (RecyclerView) rootView.findViewById(R.id.rvLogsSMSTwo);
        // Adapter and layout manager are attached before the permission check, so the list exists
        // even while it is empty.
        mAdapter = new RecordAdapter(getActivity());
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecy.setLayoutManager(layoutManager);
        mRecy.setAdapter(mAdapter);


        if (util.PermissionUEReadSMS(getContext())){
            // The listener reads recordSMSList when clicked, so it follows pages added later and
            // lists rebuilt by the filter.
            mAdapter.setOnItemClickListener((position, view, holder) -> {
                Intent intent = new Intent(getActivity(), ContactoDetalleActivity.class);
                Bundle bundle = new Bundle();

                if (recordSMSList.get(position).getName() == null){
                    bundle.putString("contactName", getString(R.string.tcfcd));
                }else
                    bundle.putString("contactName", recordSMSList.get(position).getName());

                bundle.putString("phoneNumber", recordSMSList.get(position).getPhoneNumber());
                bundle.putString("typeDetail", "SMS");

                intent.putExtras(bundle);

                startActivity(intent);
            });

            // Starts from the top: Integer.MAX_VALUE lets the first query accept every _id.
            firstId = Integer.MAX_VALUE;
            recordSMSList = new ArrayList<>();
            getSMSDetails();

            mAdapter.setDatas(recordSMSList);

            // Load the next page of messages while scrolling down
            mRecy.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Only downward scroll events of more than 10 pixels load a page. Each such
                    // event runs another query of up to ten rows, so one fling can load several
                    // pages. Example: oldSize 10 and a page adding 8 rows gives
                    // notifyItemRangeInserted(10, 8); an empty page gives a count of 0.
                    if (dy > 10) {
                        int oldSize = recordSMSList.size();
                        getSMSDetails();

                        mAdapter.setDatas(recordSMSList);
                        mAdapter.notifyItemRangeInserted(oldSize, recordSMSList.size() - oldSize);
                    }

                }
            });
        }else
            SolicitarPermisoUEREAD_SMS();

        return rootView;
    }

    private void getSMSDetails(){

        Uri uri = Uri.parse("content://sms");

        // Page size is fixed at ten, appended to the sort order as a LIMIT clause.
        String sortOrder = "_id DESC LIMIT "+10;

        if (util.PermissionUEReadSMS(getContext())){
            // _id is read as the fourth column so the loop can lower firstId.
            String[] projection = {"address", "date","type","_id"};
            Cursor cursor = null;

            if (!typeSMSFilter.equals(""))
            {
                // Maps the label to the provider's type value: the sent label gives "2" and the
                // received label "1". The all-messages label queries at once and leaves this
                // empty, so only the _id bound applies.
                String valortipoLlamada = "";
                if (typeSMSFilter.equals(getString(R.string.tsmsfe)))
                    valortipoLlamada = "2";
                else if (typeSMSFilter.equals(getString(R.string.tsmsfr)))
                    valortipoLlamada = "1";
                else if (typeSMSFilter.equals(getString(R.string.tsmsft)))
                    cursor = getActivity().getContentResolver().query(uri, projection, "_id  < ?", new String[]{String.valueOf(firstId)}, sortOrder);


                // Both the type and the paging bound are bound as arguments, e.g. type "1" and
                // firstId 48 read received rows with _id below 48.
                if (!valortipoLlamada.equals(""))
                    cursor = getActivity().getContentResolver().query(uri, projection, "type = ? AND _id  < ?", new String[]{valortipoLlamada, String.valueOf(firstId)}, sortOrder);

            }else
                cursor = getActivity().getContentResolver().query(uri, projection, "_id  < ?", new String[]{String.valueOf(firstId)}, sortOrder);

            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {

                    // Set before the type check, so skipped drafts still move the bound. With
                    // descending order it ends as the smallest id read: rows 57 down to 48 leave
                    // 48, and the next page asks for _id below 48.
                    firstId = cursor.getInt(cursor.getColumnIndex(projection[3]));

                    String phoneNumber = cursor.getString(cursor.getColumnIndexOrThrow("address"));
                    String callDate = cursor.getString(cursor.getColumnIndexOrThrow("date"));
                    // The date column holds epoch milliseconds as text.
                    Date callDayTime = new Date(Long.valueOf(callDate));
                    String type;
                    // Telephony's inbox and sent constants are 1 and 2, matching the filter
                    // values. Other types become null, and that row is skipped.
                    switch (Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("type")))) {
                        case Telephony.Sms.MESSAGE_TYPE_INBOX:
                            type = "INBOX";
                            break;
                        case Telephony.Sms.MESSAGE_TYPE_SENT:
                            type="SENT";
                            break;
                        default:
                            type=null;
                    }

                    if (type != null){
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(callDayTime.getTime());

                        int anio = cal.get(Calendar.YEAR);
                        int mes = cal.get(Calendar.MONTH);
                        int dia = cal.get(Calendar.DAY_OF_MONTH);
                        // HOUR is the 12-hour field (0 to 11); morning or afternoon goes in
                        // morningNoon.
                        int hora = cal.get(Calendar.HOUR);
                        int minuto = cal.get(Calendar.MINUTE);
                        int segundo = cal.get(Calendar.SECOND);

                        int morNigh = cal.get(Calendar.AM_PM);
                        int morningNoon;//1 = PM,0 = AM
                        if (morNigh ==  Calendar.PM)
                        {
                            morningNoon = 1;
                        }else
                        {
                            morningNoon = 0;
                        }

                        // Month is zero-based, so 1 is added, and hour 0 shows as 12, with no zero
                        // padding. Example: DAY 9, MONTH 2, HOUR 0, MINUTE 5, SECOND 7 gives
                        // "9/3/<year>  12:5:7".
                        String callDayTimeString = dia+"/"+(mes+1)+"/"+anio+"  "+(hora == 0 ? 12 : hora)+":"+minuto+":"+segundo;

                        // The contact name may be null, and the click handler then shows the tcfcd
                        // string.
                        UtilRegistro utilRegistro = new UtilRegistro(getContext());
                        // Appends to the accumulated list. i counts within this page only, so it
                        // restarts at 0 on every page.
                        recordSMSList.add(new ContactLog(i, utilRegistro.getContactName(phoneNumber), phoneNumber, type, callDayTimeString, 0, morningNoon));
                    }
                    cursor.moveToNext();
                }
            }
            // Closes the cursor once the page is read, before the next scroll query opens another.
            cursor.close();
        }else
            Toast.makeText(getContext(), getString(R.string.cdaad), Toast.LENGTH_LONG).show();

    }

    /**
     * onPreExecute hides recyclerView behind the progress bar. doInBackground wraps the current
     * recordSMSList in a Recycler_View_AdapterL, and onPostExecute installs it on the UI thread.
     */
    private class CargaSegundoPlanoLogsSMSs extends AsyncTask<Void,Void,Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pbLoadSMSLog.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // The same list object as the field, so positions in its click handler match
                // lookups through recordSMSList.
                final List<ContactLog> fill_with_data = recordSMSList;

                adapter = new Recycler_View_AdapterL(fill_with_data,
                        getActivity().getApplicationContext(),
                        (view, position) -> {
                            Intent intent = new Intent(getActivity(), ContactoDetalleActivity.class);
                            Bundle bundle = new Bundle();

                            if (recordSMSList.get(position).getName() == null){
                                bundle.putString("contactName", getString(R.string.tcfcd));
                            }else
                                bundle.putString("contactName", recordSMSList.get(position).getName());

                            bundle.putString("phoneNumber", recordSMSList.get(position).getPhoneNumber());
                            bundle.putString("typeDetail", "SMS");

                            intent.putExtras(bundle);

                            startActivity(intent);
                        },
                        (view, position) -> {

                        }
                );
            }catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

            pbLoadSMSLog.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks for READ_SMS with request code 1.
     */
    private void SolicitarPermisoUEREAD_SMS(){ ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_SMS},1);}

    @Override
    public void onDestroy() {
        // Dismisses progressDialoge only when it exists and is showing.
        dismissProgressDialog();
        super.onDestroy();
    }

    /**
     * Dismisses the progress dialog if it is showing.
     */
    private void dismissProgressDialog() {
        if (progressDialoge != null && progressDialoge.isShowing())
            progressDialoge.dismiss();
    }
}
