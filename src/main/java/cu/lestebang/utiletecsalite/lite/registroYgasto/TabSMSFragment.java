/*
 * Shows the phone's inbox and sent text messages as a list, reading the system SMS content
 * provider on a background AsyncTask. When the view is created it starts a load if READ_SMS is
 * granted, and otherwise asks for that permission. A filter item in the options menu opens a
 * single-choice dialog. Confirming it stores the chosen label in typeSMSFilter and starts a new
 * load, and getSMSDetails turns that label into a type condition on the query. Only the task held
 * in cargaActual may install its adapter, so an older load that finishes late leaves the list as
 * it is.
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

public class TabSMSFragment extends Fragment {

    private ProgressBar pbLoadSMSLog;
    private RecyclerView recyclerView;
    private View rootView;

    private Recycler_View_AdapterL adapter;
    private ProgressDialog progressDialoge;

    /**
     * The most recently started load; onPostExecute compares its own task with this field so that
     * only the newest load updates the list.
     */
    private AsyncTask<Void,Void,Void> cargaActual;

    private final Util util = new Util();

    /**
     * Label of the chosen filter as the dialog shows it; getSMSDetails compares it with the same
     * string resources. Empty means no filter was ever confirmed, and then every message is
     * queried.
     */
    private String typeSMSFilter= "";

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu is not called, and the filter item would
        // not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        SimpleDialog.Builder builder = null;

        // 201 is the item id given to the filter entry in onCreateOptionsMenu.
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

                    // The label is stored rather than an index, so getSMSDetails must match it
                    // against the same three strings.
                    typeSMSFilter = getSelectedValue().toString();

                    // Replacing cargaActual makes any load still running stale, so its
                    // onPostExecute returns without touching the list.
                    cargaActual = new CargaSegundoPlanoLogsSMSs().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    super.onPositiveActionClicked(fragment);
                }
            };

            // Index 0 preselects the tsmsft label, which getSMSDetails treats as all messages.
            builder.items(new String[] {getString(R.string.tsmsft), getString(R.string.tsmsfe), getString(R.string.tsmsfr)}, 0)
                    .title(getString(R.string.tsmsftsms))
                    .positiveAction(getString(android.R.string.ok))
                    .negativeAction(getString(R.string.cancelar));
        }
        if(builder != null)
            DialogFragment.newInstance(builder).show(getFragmentManager(), null);

        // The result comes from the superclass, so the item is not reported as consumed here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem verMenu = null;

        // Group 200, item id 201, order 200; onOptionsItemSelected matches on the id.
        verMenu = menu.add(200,201,200, "addFilterSMS");
        verMenu.setIcon(R.drawable.ic_filter_list_black_24dp);
        verMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_tab_smss, container, false);

        pbLoadSMSLog = (ProgressBar) rootView.findViewById(R.id.pbLoadSMSLog);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.rvLogsSMSTwo);

        // Without permission the system prompt is shown, and no load is started from here.
        if (util.PermissionUEReadSMS(getContext())){
            cargaActual = new CargaSegundoPlanoLogsSMSs().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }else
            SolicitarPermisoUEREAD_SMS();

        return rootView;
    }

    /**
     * Called from doInBackground on a worker thread; a fresh list per call keeps a reload from
     * mixing with earlier rows.
     */
    private List<ContactLog> fill_with_data() {

        List<ContactLog> data = new ArrayList<>();

        getSMSDetails(data);

        return data;
    }

    private void getSMSDetails(List<ContactLog> data){

        Uri uri = Uri.parse("content://sms");

        // A value of -1 means no limit; any other value is appended to the sort order, e.g. 50
        // gives "_id DESC LIMIT 50", newest first.
        int limitLogs = PreferenceManager.readlimitLogs(getContext());
        String sortOrder = "_id DESC";

        if (limitLogs != -1){
            sortOrder = "_id DESC LIMIT "+limitLogs;
        }

        // Without permission a Snackbar replaces the query.
        if (util.PermissionUEReadSMS(getContext())){
            String[] projection = {"address", "date","type"};
            Cursor cursor = null;

            if (!typeSMSFilter.equals(""))
            {
                // Maps the filter label to the provider's type value: the sent label gives "2" and
                // the received label "1". The all-messages label queries at once with no condition
                // and leaves this empty, so the filtered query below is skipped.
                String valortipoLlamada = "";
                if (typeSMSFilter.equals(getString(R.string.tsmsfe)))
                    valortipoLlamada = "2";
                else if (typeSMSFilter.equals(getString(R.string.tsmsfr)))
                    valortipoLlamada = "1";
                else if (typeSMSFilter.equals(getString(R.string.tsmsft)))
                    cursor = getActivity().getContentResolver().query(uri, projection, null, null, sortOrder);


                if (!valortipoLlamada.equals(""))
                    cursor = getActivity().getContentResolver().query(uri, projection, "type = ?", new String[]{valortipoLlamada}, sortOrder);
            }else
                cursor = getActivity().getContentResolver().query(uri, projection, null, null, sortOrder);

            // The finally block closes the cursor even when parsing a row throws.
            try {
            if (cursor.moveToFirst()) {
                // Runs getCount times, advancing with moveToNext at the end. i becomes the
                // ContactLog's first argument, so skipped rows leave gaps in those numbers.
                for (int i = 0; i < cursor.getCount(); i++) {
                    String phoneNumber = cursor.getString(cursor.getColumnIndexOrThrow("address"));
                    String callDate = cursor.getString(cursor.getColumnIndexOrThrow("date"));
                    // The date column holds epoch milliseconds as text.
                    Date callDayTime = new Date(Long.valueOf(callDate));
                    String type;
                    // Telephony's inbox and sent constants are 1 and 2, the same values the filter
                    // binds. Any other type becomes null, and that row is skipped.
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
                        // HOUR is the 12-hour field (0 to 11); morning or afternoon is kept apart
                        // in morningNoon.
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

                        // Built without zero padding. The month is zero-based, so 1 is added, and
                        // hour 0 shows as 12. Example: DAY 9, MONTH 2, HOUR 0, MINUTE 5, SECOND 7
                        // gives "9/3/<year>  12:5:7".
                        String callDayTimeString = dia+"/"+(mes+1)+"/"+anio+"  "+(hora == 0 ? 12 : hora)+":"+minuto+":"+segundo;

                        // A new UtilRegistro per row resolves the address to a contact name. The
                        // name may be null, and the click handler then substitutes a string
                        // resource.
                        UtilRegistro utilRegistro = new UtilRegistro(getContext());
                        data.add(new ContactLog(i, utilRegistro.getContactName(phoneNumber), phoneNumber, type, callDayTimeString, 0, morningNoon));
                    }
                    cursor.moveToNext();
                }
            }
            } finally {
                cursor.close();
            }
        }else
            Snackbar.make(rootView, getString(R.string.cdaad), Snackbar.LENGTH_SHORT).show();

    }

    /**
     * Background load. onPreExecute hides the list behind the progress bar, doInBackground builds
     * the rows and a new adapter, and onPostExecute installs that adapter on the UI thread.
     */
    private class CargaSegundoPlanoLogsSMSs extends AsyncTask<Void,Void,Void>{

        private Recycler_View_AdapterL nuevoAdapter;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pbLoadSMSLog.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // The click listener captures this list, so a clicked position indexes exactly the
                // rows this adapter shows.
                final List<ContactLog> fill_with_data = fill_with_data();

                nuevoAdapter = new Recycler_View_AdapterL(fill_with_data,
                        getActivity().getApplicationContext(),
                        (view, position) -> {
                            Intent intent = new Intent(getActivity(), ContactoDetalleActivity.class);
                            Bundle bundle = new Bundle();

                            // A message with no matching contact shows the tcfcd string as its
                            // name in the detail screen.
                            if (fill_with_data.get(position).getName() == null){
                                bundle.putString("contactName", getString(R.string.tcfcd));
                            }else
                                bundle.putString("contactName", fill_with_data.get(position).getName());

                            bundle.putString("phoneNumber", fill_with_data.get(position).getPhoneNumber());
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
            // A newer load has replaced cargaActual, so this result is dropped and the newer task
            // handles the progress bar.
            if (this != cargaActual)
                return;
            // Null after a failed load, so the earlier adapter stays; on the very first load that
            // earlier adapter is itself null.
            if (nuevoAdapter != null)
                adapter = nuevoAdapter;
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
