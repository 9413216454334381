/*
 * Lists the MMS notices found in the SMS inbox and lets the user open one of them, or a typed
 * code, in downMMSActivity. onCreateView checks permissions, fills mmsCodes through getSMSDetails,
 * and then initViews binds that list to the RecyclerView. getSMSDetails must run first because the
 * adapter is created over the list as it stands at that moment. Each list entry is a one-key map
 * whose key equals its list position, and the tap handler relies on that to read the entry's
 * string back. The two buttons either open a web page in a browser or start downMMSActivity with
 * the text typed into the static etIdMMS.
 */
package cu.lestebang.utiletecsalite.lite.sms2Wmms.webMMS;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;

public class wmmsFragment extends Fragment implements View.OnClickListener {
    /**
     * Static field, reassigned at the end of each onCreateView and read by onClick when the find
     * button is pressed.
     */
    public static EditText etIdMMS;
    private ArrayList<HashMap<String, String>> convertStrArr;
    /**
     * Raw list holding HashMap<String, String> entries, each with a single key (its own position
     * as text) mapped to "date,code,pin".
     */
    private final ArrayList mmsCodes = new ArrayList();
    private final Util util = new Util();
    private RecyclerView recyclerView;
    private View rootView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_wmms, container, false);
        recyclerView = rootView.findViewById(R.id.rvPinMMSFromSMS);
        // The fragment instance can outlive its view, so onCreateView can run again on the same
        // list; clearing it keeps notices from being added twice.
        mmsCodes.clear();
        // With SMS missing and contacts granted, only READ_SMS is requested. With contacts missing
        // and SMS granted, only READ_CONTACTS is requested. With both missing, this block requests
        // nothing and the second block asks for both in one call. Every request uses code 1.
        if (util.PermissionUEReadSMS(getContext())) {
            getSMSDetails();
        } else {
            Toast.makeText(getContext(), R.string.sfNotif, Toast.LENGTH_LONG).show();
            if (util.PermissionUEContact(getContext())) SolicitarPermisoReadSMS();
        }
        if (util.PermissionUEContact(getContext())) {
            // The list is only wired up with contact permission; without SMS permission it is
            // wired to an empty list.
            initViews();
        } else {
            Toast.makeText(getContext(), R.string.sfNotif, Toast.LENGTH_LONG).show();
            if (util.PermissionUEReadSMS(getContext())) SolicitarPermisoReadContact();
            else ActivityCompat.requestPermissions(Objects.requireNonNull(getActivity()), new String[]{Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS}, 1);
        }
        rootView.findViewById(R.id.btnOpenWeb).setOnClickListener(this);
        rootView.findViewById(R.id.btnFindHide).setOnClickListener(this);
        etIdMMS = rootView.findViewById(R.id.etIdMMS);
        return rootView;
    }

    private void initViews() {
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        DataAdapter dataAdapter = new DataAdapter(mmsCodes, getContext());
        recyclerView.setAdapter(dataAdapter);
        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            // GestureDetector.onTouchEvent returns true only when a listener callback returns
            // true, and only onSingleTapUp does here, so a tap opens an entry while scrolls do
            // not.
            final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }
            });

            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
                View child = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
                if (child != null && gestureDetector.onTouchEvent(motionEvent)) {
                    int pos = recyclerView.getChildAdapterPosition(child);
                    Log.v("Pos", String.valueOf(mmsCodes.get(pos)));
                    // Views the raw mmsCodes list as the typed list so the map lookup below
                    // returns a String.
                    convertStrArr = mmsCodes;
                    if (util.PermissionUEReadSMS(getContext()) && util.PermissionUEStorageExt(getContext()) && util.PermissionUEStorageInt(getContext())) {
                        Intent intent = new Intent(getContext(), downMMSActivity.class);
                        // The map at position pos is keyed by String.valueOf(pos), so the extra
                        // carries the whole "date,code,pin" string; the second entry, for example,
                        // is read under key "1".
                        intent.putExtra("code", Objects.requireNonNull(convertStrArr.get(pos)).get(String.valueOf(pos)));
                        startActivity(intent);
                    } else {
                        SolicitarPermisoReadSMS_WRStorage();
                    }
                }
                // Returning false leaves the touch stream with the RecyclerView, so scrolling
                // keeps working after a tap is handled.
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean b) {

            }
        });
    }

    private void SolicitarPermisoReadSMS_WRStorage() {
        // Requests the same three permissions that the tap handler and the find button check
        // before starting downMMSActivity.
        ActivityCompat.requestPermissions(Objects.requireNonNull(getActivity()), new String[]{Manifest.permission.READ_SMS, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
    }

    private void SolicitarPermisoReadSMS() {
        ActivityCompat.requestPermissions(Objects.requireNonNull(getActivity()), new String[]{Manifest.permission.READ_SMS}, 1);
    }

    private void SolicitarPermisoReadContact() {
        ActivityCompat.requestPermissions(Objects.requireNonNull(getActivity()), new String[]{Manifest.permission.READ_CONTACTS}, 1);
    }

    // Get SMS details
    private void getSMSDetails() {
        Uri message = Uri.parse("content://sms");
        ContentResolver cr = Objects.requireNonNull(getActivity()).getContentResolver();
        // Reads only inbox messages, newest _id first, and fetches just the address, date, type
        // and body columns.
        Cursor c = cr.query(message, new String[]{Telephony.Sms.ADDRESS, Telephony.Sms.DATE, Telephony.Sms.TYPE, Telephony.Sms.BODY}, Telephony.Sms.TYPE + " = ?", new String[]{Telephony.Sms.MESSAGE_TYPE_INBOX + ""}, "_id DESC");
        if (c != null && c.moveToFirst()) {
            // i counts cursor rows, while index counts accepted notices and supplies the next map
            // key.
            for (int i = 0, index = 0; i < c.getCount(); i++) {
                String date = c.getString(c.getColumnIndexOrThrow(Telephony.Sms.DATE));
                String smsMessage = c.getString(c.getColumnIndexOrThrow(Telephony.Sms.BODY));
                // Rows whose body lacks the notice phrase are skipped without any parsing.
                if (smsMessage != null && smsMessage.contains("Le han enviado un MMS desde")) {
                    // The DATE column holds epoch milliseconds.
                    Date dateFormat = new Date(Long.valueOf(date));
                    String type = c.getString(c.getColumnIndexOrThrow(Telephony.Sms.TYPE));
                    String msg;
                    switch (Integer.parseInt(type)) {
                        case Telephony.Sms.MESSAGE_TYPE_INBOX:
                            msg = "INBOX";
                            break;

                        case Telephony.Sms.MESSAGE_TYPE_SENT:
                            msg = "SENT";
                            break;

                        default:
                            msg = null;
                    }
                    String pattern;
                    if (msg != null) {
                        Calendar c1 = Calendar.getInstance();
                        c1.setTimeInMillis(dateFormat.getTime());
                        int yy = c1.get(Calendar.YEAR);
                        int mm = c1.get(Calendar.MONTH);
                        int dd = c1.get(Calendar.DAY_OF_MONTH);
                        // HOUR_OF_DAY is the 24-hour field (0–23), and MONTH is zero-based, hence mm + 1
                        // below.
                        int hh = c1.get(Calendar.HOUR_OF_DAY);
                        int MM = c1.get(Calendar.MINUTE);
                        int ss = c1.get(Calendar.SECOND);
                        // The fields are not zero-padded, and two spaces separate date from time;
                        // minute 7 and second 3, for example, end the string in ":7:3".
                        pattern = String.valueOf(dd) + "/" + String.valueOf(mm + 1) + "/" + yy + "  " + hh + ":" + MM + ":" + ss;
                        try {
                            // Everything after the first "Pincode: " becomes the pin; a notice without
                            // it is skipped.
                            String split = smsMessage.split("Pincode: ")[1];
                            // Takes the text before the first "." and keeps only its digits. The
                            // last 8 digits form the code, so digits "123456789012" give
                            // "56789012". With fewer than 8 digits, substring throws and the catch
                            // below skips the notice.
                            String dat = smsMessage.split("\\.")[0].replaceAll("[^\\d.]", "");
                            String code = dat.substring(dat.length() - 8, dat.length());
                            // index only advances after both parses succeed, so keys run 0, 1, 2…
                            // in step with list positions.
                            index++;
                            HashMap<String, String> hash1 = new HashMap<>();
                            hash1.put(String.valueOf(index - 1), pattern + "," + code + "," + split);
                            mmsCodes.add(hash1);
                        } catch (StringIndexOutOfBoundsException | ArrayIndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Advances at the end of every pass, including skipped rows, so the loop visits
                // each row exactly once.
                c.moveToNext();
            }
        }
        if (c != null) c.close();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnOpenWeb:
                // Guards getContext and startActivity, which need the fragment to be attached.
                if (!isAdded()) return;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://mms.cubacel.cu"));
                // resolveActivity returns null when no app can handle the VIEW intent, so a toast
                // is shown instead of starting it.
                if (intent.resolveActivity(Objects.requireNonNull(getContext()).getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(getContext(), R.string.helpContFrgErrorNotBrowser, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.btnFindHide:
                // Checks run in a fixed order: connectivity, then permissions, then a non-empty
                // field. Each failure gets its own snackbar or permission request.
                if (Util.isConected(Objects.requireNonNull(getContext()))) {
                    if (util.PermissionUEReadSMS(getContext()) && util.PermissionUEStorageExt(getContext()) && util.PermissionUEStorageInt(getContext())) {
                        if (!etIdMMS.getText().toString().equals("")) {
                            Intent intent1 = new Intent(getContext(), downMMSActivity.class);
                            // Uses the same "code" extra as a list tap, but carries only the typed
                            // text, not a "date,code,pin" string.
                            intent1.putExtra("code", etIdMMS.getText().toString());
                            startActivity(intent1);
                        } else
                            Snackbar.make(rootView, R.string.hfcv, Snackbar.LENGTH_LONG).show();
                    } else {
                        SolicitarPermisoReadSMS_WRStorage();
                    }
                } else
                    Snackbar.make(rootView, R.string.web_mms_fragmentConnection, Snackbar.LENGTH_LONG).show();
                break;

            default:
                break;
        }
    }
}
