/*
 * Adds birthday events to a chosen device calendar for contacts whose phone numbers are found in
 * the local database. The dialog fills a spinner with the calendars listed by CalendarHelper. On
 * OK, and only with calendar permission, a background task reads the existing event titles and
 * walks every contact that has a phone number, looking each number up. For the first database
 * match it takes the month and day from the identification, and addNewEvent writes one event per
 * contact title in the current year.
 */
package cu.lestebang.utiletecsalite.lite.tuBasesDeDatos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.tuBasesDeDatos.calendarUtil.CalendarHelper;
import cu.lestebang.utiletecsalite.lite.tuBasesDeDatos.calendarUtil.CustomOnItemSelectedListener;
import cu.lestebang.utiletecsalite.lite.tuBasesDeDatos.calendarUtil.ReadCalendar;
import cu.lestebang.utiletecsalite.lite.tuBasesDeDatos.tuBD.DataTBD;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class CalendarActionsFragment extends DialogFragment {

    /**
     * Titles of events already in the calendar. It is static, so every instance shares it. It is
     * replaced at the start of each run and grows as events are added, which is what lets
     * addNewEvent skip duplicates.
     */
    private static ArrayList<String> namesOfEvent = new ArrayList<>();
    private EtcDB etecsa;
    private ProgressDialog progressDialoge;
    /**
     * Maps the name shown in the spinner to the calendar id as a string, and stays null until
     * permission allows the calendars to be listed.
     */
    private Hashtable<String, String> calendarIDs;
    private Spinner calendarItems;
    private Activity activity;
    /**
     * Returned by addNewEvent and shown by onPostExecute when not empty.
     */
    private String error = "";
    /**
     * Set in onPreExecute so that searchContact, running on the worker thread, can poll the
     * running task for cancellation.
     */
    private insertarCumplesEnCalendario syncTask;


    static CalendarActionsFragment newInstance() {
        return new CalendarActionsFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        activity = getActivity();
        View rootView = inflater.inflate(R.layout.dialog_calendar, null);

        // Calendar selection spinner
        calendarItems = rootView.findViewById(R.id.spSelectCalendar);
        calendarItems.setOnItemSelectedListener(new CustomOnItemSelectedListener());

        // The spinner is filled only when permission is already granted; otherwise it is filled
        // when the sync task starts.
        if (CalendarHelper.haveCalendarReadWritePermissions(activity)) {
            if (CalendarHelper.haveCalendarReadWritePermissions(activity)) {
                calendarIDs = CalendarHelper.listCalendarId(activity);
                updateCalendarIdSpinner();
            }
        }
        etecsa = new EtcDB(getActivity().getApplicationContext());
        builder.setView(rootView)
                .setPositiveButton(android.R.string.ok, (dialog, id) -> {
                    // Without permission the click only requests it, so the sync runs only on a
                    // later OK press.
                    if (CalendarHelper.haveCalendarReadWritePermissions(activity))
                        new insertarCumplesEnCalendario().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    else
                        CalendarHelper.requestCalendarReadWritePermission(activity);
                })
                .setNegativeButton(R.string.cancelar, (dialog, id) ->
                        CalendarActionsFragment.this.getDialog().cancel());
        return builder.create();
    }

    /**
     * Fills the spinner with the keys of calendarIDs and does nothing while the map is null.
     * Hashtable key order is unspecified, so the entries are not sorted.
     */
    private void updateCalendarIdSpinner(){
        if (calendarIDs==null)
            return;
        List<String> potentialPositions=new ArrayList<>();
        Enumeration<String> k= calendarIDs.keys();
        while (k.hasMoreElements()){
            potentialPositions.add(k.nextElement());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity.getApplicationContext(),
                android.R.layout.simple_spinner_item,potentialPositions);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        calendarItems.setAdapter(adapter);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only request code 99 is handled, with a toast confirming access once it is granted. The
        // call goes on to the superclass either way.
        if (requestCode== 99){
            if (CalendarHelper.haveCalendarReadWritePermissions((getActivity())))
                Toast.makeText(activity.getApplicationContext(), "Tiene calendarios con permisos de lectura y escritura.", Toast.LENGTH_LONG).show();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Creates one event in the calendar picked in the spinner, described by a second prefix plus
     * the database name. The spinner text is looked up in calendarIDs and parsed as an int id.
     * Nothing happens when no calendar is selected.
     */
    private String addNewEvent(String from, String to, long begin, long end) {
        String calendarItemText;
        if (calendarItems.getSelectedItem() != null) {
            calendarItemText = calendarItems.getSelectedItem().toString();
            int id= Integer.parseInt(calendarIDs.get(calendarItemText));
            boolean exists = false;
            // An event is skipped when its title, the prefix plus the contact name, already
            // matches one read at the start of the run or added during it.
            if (namesOfEvent.size()>0) {
                for (String i : namesOfEvent) {
                    if(from!=null)
                        if (i.equals(activity.getString(R.string.dialogCalendarNewBirt) + from)) {
                            exists = true;
                            break;
                        }
                }
                if (!exists) {
                    CalendarHelper.MakeNewCalendarEntry(activity, activity.getString(R.string.dialogCalendarNewBirt) + from,
                            activity.getString(R.string.dialogCalendarNewCNBD) + to,
                            "Algun lugar", begin, end, true, true, id, 12*60);
                    // Recording the title here keeps a second number of the same contact from
                    // adding a second event.
                    namesOfEvent.add(activity.getString(R.string.dialogCalendarNewBirt) + from);
                }
            } else {
                // With no known titles there is nothing to compare against, so the event is always
                // added.
                CalendarHelper.MakeNewCalendarEntry(activity, activity.getString(R.string.dialogCalendarNewBirt) + from,
                        activity.getString(R.string.dialogCalendarNewCNBD) + to,
                        "Algun lugar", begin, end, true, true, id, 12*60);
                namesOfEvent.add(activity.getString(R.string.dialogCalendarNewBirt) + from);
            }
        }
        return error;
    }

    /**
     * Runs the sync off the UI thread: the pre step prepares the spinner and a cancellable
     * progress dialog, the background step does the reads and writes, and the post step reports.
     */
    private class insertarCumplesEnCalendario extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            syncTask = this;
            // Fills the spinner here when the dialog opened before permission was granted.
            if (calendarIDs == null) {
                calendarIDs = CalendarHelper.listCalendarId(activity);
                updateCalendarIdSpinner();
            }
            progressDialoge = new ProgressDialog(activity);
            progressDialoge.setMessage(getString(R.string.tcfoi));
            progressDialoge.setCanceledOnTouchOutside(false);
            progressDialoge.show();
            // Cancelling the progress dialog cancels the task, which stops the loop in
            // searchContact before the next contact.
            progressDialoge.setOnCancelListener(dialog -> cancel(true));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Reloads the existing titles before walking contacts, so duplicates are judged
                // against the calendar's current content.
                namesOfEvent = ReadCalendar.readCalendarEvent(activity.getApplicationContext());
                searchContact();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (progressDialoge != null && progressDialoge.isShowing()) {
                if (isAdded())
                    progressDialoge.dismiss();
                progressDialoge.cancel();
                Toast.makeText(activity, R.string.contactSync, Toast.LENGTH_LONG).show();
            }
            if (!error.equals("")) {
                Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Walks every contact, and for each one with a phone number queries all its numbers and hands
     * each one, with the display name, to searchNumber. Cancellation is checked before each
     * contact, not between numbers.
     */
    private void searchContact() {
        ContentResolver cr = activity.getContentResolver();
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        if (cur.getCount() > 0) {
            while (!syncTask.isCancelled() && cur.moveToNext()) {
                String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                if (cur.getInt(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0) {
                    Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            new String[]{id}, null);
                    while (pCur.moveToNext()) {
                        String phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds
                                .Phone.NUMBER));
                        searchNumber(name, phoneNo);
                    }
                    pCur.close();
                }
            }
        }
        cur.close();
    }

    /**
     * Looks a contact number up in the database. When it is found, it builds an event in the
     * current year from the first match's identification: digits 2-3 give the month, digits 4-5
     * the day, and the event runs from 7:30 to 8:45 local time.
     */
    private void searchNumber(String name, String number) {
        if (number != null) {
            // Keeps only digits and dots, so "+1 (2) 3-4" becomes "1234".
            number = number.replaceAll("[^\\d.]", "");
            PhoneEntry[] phone = null;
            Calendar mCal = Calendar.getInstance();
            mCal.setTimeInMillis(mCal.getTimeInMillis());
            int y = mCal.get(Calendar.YEAR);
            Calendar startTime = Calendar.getInstance();
            // The database is opened for each number and searched only when checkBD passes.
            etecsa.open();
            if (etecsa.isOpen()) {
                if (etecsa.checkBD())
                    phone = etecsa.searchMovilByNumber(number);
                if (phone != null && phone.length > 0) {
                    List<DataTBD> data=fill_with_data(phone);
                    // Only the first match is used when several rows share the number.
                    String n = String.valueOf(data.get(0).nombre);
                    long ci = data.get(0).identificacion;
                    String ident = String.valueOf(ci);
                    // The long drops the leading zeros of an identification from 2000-2009.
                    if (ident.length() >= 8 && ident.length() <= 10)
                        ident = String.format(Locale.US, "%011d", ci);
                    // Example: identification 05031512345 is stored as the long 5031512345, and
                    // padding restores "05031512345". substring(2,4) gives "03", minus 1 gives
                    // month index 2 (March), and substring(4,6) gives day 15. An identification of
                    // 0 leaves "0", whose substring throws and is caught, so no event is made.
                    try {
                        startTime.set(y, Integer.parseInt(ident.substring(2, 4))-1, Integer.parseInt(ident.substring(4, 6)), 7, 30);
                        Calendar endTime = Calendar.getInstance();
                        endTime.set(y, Integer.parseInt(ident.substring(2, 4))-1, Integer.parseInt(ident.substring(4, 6)), 8, 45);
                        // The returned error replaces the field, so onPostExecute shows the last
                        // value.
                        error = addNewEvent(name, n, startTime.getTimeInMillis(), endTime.getTimeInMillis());
                    } catch (StringIndexOutOfBoundsException s) {
                        s.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Converts database rows to DataTBD. The identification keeps only digits and dots and is
     * parsed only when exactly 11 characters remain; otherwise it stays 0.
     */
    private List<DataTBD> fill_with_data(PhoneEntry[] phone){
        List<DataTBD> data = new ArrayList<>();

        for(int i = 0; i < phone.length; i++){
            long identification=0L;
            if (!phone[i].getIdentification().equals("")){
                String post=phone[i].getIdentification().replaceAll("[^\\d.]","");
                if(post.length()==11)
                    identification=Long.parseLong(post);
            }
            data.add(new DataTBD(Long.parseLong(phone[i].getNumber()), phone[i].getName(),
                    phone[i].getAddress(), phone[i].getLocation(),identification,phone[i].getCode()));
        }
        return data;
    }
}
