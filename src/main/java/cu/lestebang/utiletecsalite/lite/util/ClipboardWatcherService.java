/*
 * Watches the clipboard from a long-running service. When the copied plain text holds more than
 * three digits or dots, it attaches an overlay panel at the bottom of the screen with buttons to
 * call, send an SMS, add a contact, fill in a USSD transfer or look the number up in a local
 * database. onStartCommand must run before any clip is handled, because it builds the static
 * overlay view, the window manager, the layout params and the Util instance the buttons use.
 * textCopied carries the latest clip from the listener to every button handler. The static
 * serviceIsRunning flag decides whether the listener keeps showing the panel or removes itself.
 */
package cu.lestebang.utiletecsalite.lite.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.tuBasesDeDatos.EtcDB;
import cu.lestebang.utiletecsalite.lite.tuBasesDeDatos.PhoneEntry;

public class ClipboardWatcherService extends Service {
    EditText etMoneyTransferC;
    EditText etPaswTransferC;
    EditText etNumberC;
    LinearLayout llTransferC;
    TextView tvPersonBD;
    /**
     * Static, so all instances and outside callers share it. onCreate sets it true, and onDestroy,
     * onUnbind and stopService set it false. performClipboardCheck reads it to decide whether to
     * remove the listener and whether to attach the overlay.
     */
    public static boolean serviceIsRunning = false;
    /**
     * Latest plain-text clip, written only by performClipboardCheck. Every button handler derives
     * its number from it, and it is the empty string until something is copied.
     */
    private String textCopied = "";
    /**
     * The view, window manager and params are static so that clearView, a static method, can reach
     * the overlay without an instance.
     */
    private static View view;
    private static WindowManager wm;
    /**
     * onStartCommand, transferMoney and updateViewToBack each replace this outright, and
     * performClipboardCheck attaches the view with whichever params were set last.
     */
    private static WindowManager.LayoutParams params;

    private EtcDB etecsa;
    String person;
    Util u;

    /**
     * Kept in a field so the same object can be passed to removePrimaryClipChangedListener, which
     * only removes the reference that was registered.
     */
    private ClipboardManager.OnPrimaryClipChangedListener listener = () -> performClipboardCheck();
    @Override
    public void onCreate() {
        ClipboardManager manager = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
        manager.addPrimaryClipChangedListener(listener);
        ClipboardWatcherService.serviceIsRunning = true;
        // On API 26 and later, a service started through startForegroundService must call
        // startForeground soon after. Notification id 1661 comes from
        // NotificationUtils.toServiceFor8, and any exception is printed and swallowed so the
        // service keeps running.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            try {
                startForeground(1661, NotificationUtils.toServiceFor8("cu.lestebang.utiletecsa.util.CS" ,
                        "Channel Copy", getApplicationContext()));
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null lets clients start this service but not bind to it.
        return null;
    }

    @SuppressLint("InflateParams")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // FLAG_NOT_FOCUSABLE leaves key focus and the keyboard with the app underneath, and
        // FLAG_NOT_TOUCH_MODAL lets touches outside the panel reach that app.
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                getMyLayerType(),
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
        params.gravity = Gravity.BOTTOM;
        wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // A non-null window token means the previous view is still attached. A repeated start
        // inflates a fresh view, so the old panel is removed first; otherwise it would stay on
        // screen with nothing left to remove it.
        if (view != null && view.getWindowToken() != null)
            wm.removeViewImmediate(view);
        view = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.custom_clipper, null);
        llTransferC = view.findViewById(R.id.llTransferC);
        tvPersonBD = view.findViewById(R.id.tvPersonBD);
        etNumberC = view.findViewById(R.id.etNumberC);
        etPaswTransferC = view.findViewById(R.id.etPaswTransferC);
        etMoneyTransferC = view.findViewById(R.id.etMoneyTransferC);

        ImageButton btnSendTransferC = view.findViewById(R.id.btnSendTransferClip);
        btnSendTransferC.setOnClickListener((v)-> transferUSSD());

        ImageButton ibAddSMSClip  = view.findViewById(R.id.ibAddSMSClip);
        ibAddSMSClip.setOnClickListener((view)-> sendSMS());

        ImageButton ibCallClip = view.findViewById(R.id.ibCallClip);
        ibCallClip.setOnClickListener((view) -> {
            // ACTION_CALL in doCall places the call directly and needs CALL_PHONE, so without that
            // permission the handler shows a toast and stops.
            if (ActivityCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getApplicationContext(), R.string.dialerRCheckPerm, Toast.LENGTH_LONG).show();
                return;
            }
            doCall();
        });

        ImageButton ibAddContactClip = view.findViewById(R.id.ibAddContactClip);
        ibAddContactClip.setOnClickListener((view) -> addContact());

        ImageButton ibTransferClip = view.findViewById(R.id.ibTransferClip);
        ibTransferClip.setOnClickListener((view)-> transferMoney());

        ImageButton ibDBClip = view.findViewById(R.id.ibDBClip);
        ibDBClip.setOnClickListener((view) -> searchBD());

        ImageButton ibCloseClip  = view.findViewById(R.id.ibCloseClip);
        ibCloseClip.setOnClickListener((view)-> ClipboardWatcherService.clearView(getApplicationContext()));
        // u is created only here, so every handler that checks permissions through it depends on
        // onStartCommand having run.
        u = new Util();
        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand again, which rebuilds the overlay. The intent is not read, so a null one
        // does no harm.
        return START_STICKY;
    }

    /**
     * Runs only when call permission holds. It dials *234*1*, then the texts of etNumberC,
     * etPaswTransferC and etMoneyTransferC joined by *, then #. The # goes through Uri.encode as
     * %23 because a raw # would start a URI fragment. Example: 51234567, 1234 and 10 give
     * tel:*234*1*51234567*1234*10%23.
     */
    private void transferUSSD(){
        if(u.PermissionUECall(this)){
            Intent callIntent = new Intent(Intent.ACTION_CALL,
                    Uri.parse("tel:" + "*234*1*" +
                            etNumberC.getText().toString() + "*" +
                            etPaswTransferC.getText().toString() + "*" +
                            etMoneyTransferC.getText().toString() + Uri.encode("#")));
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(callIntent);
        }
    }

    /**
     * Hides the transfer form and the result text and makes the panel non-focusable again. It
     * searches only when all four Util permission checks pass, and the lookup runs on AsyncTask's
     * thread pool so database work stays off the main thread.
     */
    private void searchBD(){
        llTransferC.setVisibility(View.GONE);
        tvPersonBD.setVisibility(View.GONE);
        updateViewToBack();
        if(u.PermissionUEStorageExtInit(this)&&u.PermissionUEStorageInt(this)&&u.PermissionUECall(this)&&u.PermissionUESMS(this)) {
            etecsa = new EtcDB(this);
            // The pattern keeps only digits and dots, so "+53 5123-4567" becomes "5351234567".
            String numberC = textCopied.replaceAll("[^\\d.]", "");
            new searchNum(numberC).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    /**
     * Called on a background thread by searchNum. Tries searchMovilByNumber, then
     * searchFixByNumber, then searchPamarillasByNumber. The first non-empty result sets person to
     * the first entry's name and address on two lines and returns true. An SQLiteException in one
     * lookup is logged and the next lookup is tried, and the database is closed before every
     * return.
     */
    private boolean searchNumber(String numberC){
        etecsa.open();
        // If the database did not open or checkBD fails, it is closed and false is returned
        // without trying any lookup.
        if(etecsa.isOpen() && etecsa.checkBD()){
            PhoneEntry[] list = null;
            String address;
            try{
                list = etecsa.searchMovilByNumber(numberC);
            }catch (SQLiteException ex){
                Log.v("BD", ex.getMessage());
            }
            if(list!=null && list.length > 0){
                person = list[0].getName()+"\n"+list[0].getAddress();
                etecsa.close();
                return true;
            }
            list = null;
            try{
                // The searchFixByNumber key stays "0" unless the number starts with 53, does not
                // start with 535, and has more than 8 characters; then the leading 53 is dropped.
                // For example, "5378321234" becomes "78321234", while "5351234567" keeps "0".
                address = "0";
                if(numberC.startsWith("53") && !numberC.startsWith("535") && numberC.length() > 8){
                    address = numberC.substring(2, numberC.length());
                }
                list = etecsa.searchFixByNumber(address);
            }catch (SQLiteException ex){
                Log.v("BD", ex.getMessage());
            }
            if(list!=null && list.length >0){
                person = list[0].getName()+"\n"+list[0].getAddress();
                etecsa.close();
                return true;
            }
            list = null;
            try{
                list = etecsa.searchPamarillasByNumber(numberC);
            }catch (SQLiteException ex){
                Log.v("BD", ex.getMessage());
            }
            if(list!=null && list.length > 0){
                person = list[0].getName()+"\n"+list[0].getAddress();
                etecsa.close();
                return true;
            }
            //No se encontró el nuero
            etecsa.close();
            return false;
        }else
            etecsa.close();
        return false;
    }

    /**
     * Unlike updateViewToBack, these params leave out FLAG_NOT_FOCUSABLE so the panel's text
     * fields can take focus and keyboard input for the transfer.
     */
    private void transferMoney(){
        String numberC = "";
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                getMyLayerType(),
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT
        );
        params.gravity = Gravity.BOTTOM;
        wm.updateViewLayout(view, params);
        if(u.PermissionUECall(this)){
            numberC = textCopied.replaceAll("[^\\d.]", "");
            // A number with at least 6 characters that starts and ends with 99 loses its first 4
            // and last 2 characters, so "99535123456799" becomes "51234567". The 6-character floor
            // keeps the substring start no greater than its end. Otherwise, anything longer than 8
            // keeps its last 8, so "5351234567" gives "51234567".
            if(numberC.length() >= 6 && numberC.startsWith("99") && numberC.endsWith("99")){
                numberC = numberC.substring(4, numberC.length() - 2);
            }else  if(numberC.length() > 8)
                numberC = numberC.substring(numberC.length() - 8, numberC.length());
            etNumberC.setText(numberC);
            llTransferC.setVisibility(View.VISIBLE);
            tvPersonBD.setVisibility(View.GONE);
        }
    }
    /**
     * API 26 and later require TYPE_APPLICATION_OVERLAY for app overlays, and both older branches
     * return TYPE_SYSTEM_ERROR.
     */
    private int getMyLayerType() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }else
            return WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
    }

    /**
     * Runs on every primary clip change. When the flag is false the listener is removed, but the
     * method still runs to the end and never attaches the overlay. Only the first item of a
     * plain-text clip is read. The panel appears when stripping everything but digits and dots
     * leaves more than 3 characters, so "tel 1234" shows it and "12a3" does not.
     */
    private void performClipboardCheck() {
        ClipboardManager mClipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (!ClipboardWatcherService.serviceIsRunning)
            mClipboardManager.removePrimaryClipChangedListener(listener);

        if (mClipboardManager != null && mClipboardManager.hasPrimaryClip()) {
            ClipData clipData = mClipboardManager.getPrimaryClip();
            ClipDescription clipDescription = clipData.getDescription();
            if (clipDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                try{
                    // It will be called only to text objects copied

                    ClipData.Item clipboardItem = clipData.getItemAt(0);

                    textCopied = clipboardItem.getText().toString();
                    String numberC = textCopied.replaceAll("[^\\d.]", "");
                    if(numberC != null && numberC.length() > 3 && ClipboardWatcherService.serviceIsRunning)
                        wm.addView(view, params);

                }catch (Exception ex){
                    // Any exception from reading the clip or attaching the view is printed and
                    // dropped, so the listener stays registered.
                    ThrowableExtension.printStackTrace(ex);
                }
            }
        }
    }

    /**
     * Detaches the shared overlay when one exists and is enabled. The static view stays set, so
     * onStartCommand or a later clip can attach it again.
     */
    public static void clearView(Context context) {
        wm = (WindowManager) context.getSystemService(WINDOW_SERVICE);
        if (view != null && view.isEnabled()) {
            wm.removeViewImmediate(view);
            Display d = wm.getDefaultDisplay();
        }
    }

    /**
     * Uses the raw copied text, not the digits-only form; only the 99…99 wrapper is trimmed. The
     * result goes in the "address" extra with an empty "sms_body".
     */
    private void sendSMS(){//Sending SMS
        updateViewToBack();
        llTransferC.setVisibility(View.GONE);
        tvPersonBD.setVisibility(View.GONE);
        String phone;
        phone = textCopied;
        if(textCopied.length() >= 6 && textCopied.startsWith("99") && textCopied.endsWith("99")){
            phone = textCopied.substring(4, textCopied.length() - 2);
        }
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sendIntent.setData(Uri.parse("smsto:"));
        // This ensures only SMS apps respond
        sendIntent.setType("vnd.android-dir/mms-sms");
        sendIntent.putExtra("address", phone);
        sendIntent.putExtra("sms_body", "");
        // Show a message when no app can handle the intent
        try {
            startActivity(sendIntent);
        }catch (ActivityNotFoundException ex){
            Toast.makeText(getApplicationContext(),
                    "SMS fail, please try again later.", Toast.LENGTH_SHORT).show();
        }
    }

    private void doCall(){
        updateViewToBack();
        llTransferC.setVisibility(View.GONE);
        tvPersonBD.setVisibility(View.GONE);
        Intent callIntent;
        // This pattern also keeps "+", so "+53 5123 4567" dials "+5351234567". The 99…99 wrapper
        // is trimmed the same way as in transferMoney.
        String numberC = textCopied.replaceAll("[^\\d.+]", "");
        if(numberC.length() >= 6 && numberC.startsWith("99") && numberC.endsWith("99")) {
            String iCallC = numberC.substring(4, numberC.length() - 2);
            callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + iCallC));
        }else {
            callIntent = new Intent(Intent.ACTION_CALL,
                    Uri.parse("tel:" + numberC));
        }
        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(callIntent);
    }

    private void addContact(){
        updateViewToBack();
        llTransferC.setVisibility(View.GONE);
        tvPersonBD.setVisibility(View.GONE);
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The whole copied text becomes the contact name. The phone field gets the same text
        // unless it has the 99…99 wrapper, in which case only the inner part is used.
        intent.putExtra(ContactsContract.Intents.Insert.NAME, textCopied);
        if(textCopied.length() >= 6 && textCopied.startsWith("99") && textCopied.endsWith("99")) {
            String iCallC = textCopied.substring(4, textCopied.length() - 2);
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, iCallC);
        }else {
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, textCopied);
        }
        startActivity(intent);
    }

    /**
     * Restores FLAG_NOT_FOCUSABLE so focus returns to the app below, undoing the focusable params
     * set by transferMoney. It runs before the handlers open another screen and before the
     * database search.
     */
    private void updateViewToBack(){
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                getMyLayerType(),
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
        params.gravity = Gravity.BOTTOM;
        wm.updateViewLayout(view, params);
    }

    /**
     * Runs searchNumber off the main thread and reports back on it. ok starts true and is replaced
     * by the search result, or set false by an exception, which also sets error.
     */
    private class searchNum extends AsyncTask<Void, Void, Void> {
        final String numero;
        String error;
        boolean ok;
        searchNum(String numero) {
            this.numero = numero;
            ok = true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Toast.makeText(getApplicationContext(), "Buscando ...", Toast.LENGTH_LONG).show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                ok = searchNumber(numero);
            }catch (Exception ex){
                ThrowableExtension.printStackTrace(ex);
                ok = false;
                error = "Base de datos defectuosa, busqueda errónea";
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void ok) {
            super.onPostExecute(ok);
            // The parameter named ok shadows the field, so this.ok is needed to read the search
            // result. A failed search shows R.string.tbdpnr; a successful one shows person in
            // place of the transfer form. error, if set, is shown afterwards and then cleared.
            if(!this.ok) {
                Toast.makeText(getApplicationContext(), R.string.tbdpnr, Toast.LENGTH_LONG).show();
            }else {
                tvPersonBD.setVisibility(View.VISIBLE);
                llTransferC.setVisibility(View.GONE);
                tvPersonBD.setText(person);
            }
            if(error!=null) {
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
            }
            error = null;
        }
    }

    @Override
    public void onDestroy() {
        // Clearing the flag first makes any clip callback still in flight remove the listener
        // instead of showing the panel. The overlay is removed only if it is still attached.
        ClipboardWatcherService.serviceIsRunning = false;
        ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).removePrimaryClipChangedListener(listener);
        if (view != null && view.getWindowToken() != null)
            wm.removeViewImmediate(view);
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(android.content.Intent intent) {
        // Clears the shared flag, as onDestroy does.
        ClipboardWatcherService.serviceIsRunning = false;
        return super.onUnbind(intent);
    }

    // Constructor
    public ClipboardWatcherService() {}

    // Instance this Service for start
    public void startService(Context context) {
        // These helpers only build an explicit intent for this class, so any instance, even one
        // made with the public constructor, can start or stop the running service.
        Intent serviceIntent = new Intent(context, ClipboardWatcherService.class);
        context.startService(serviceIntent);
    }

    // Instance this Service for start
    public void startForegroundService(Context context) {
        Intent serviceIntent = new Intent(context, ClipboardWatcherService.class);
        // Context.startForegroundService exists from API 26, and onCreate answers it with
        // startForeground on those versions.
        context.startForegroundService(serviceIntent);
    }

    // Destroy this service
    public void stopService(Context context) {
        // Clearing the flag before stopService means a clip change that arrives before onDestroy
        // removes the listener rather than showing the panel.
        ClipboardWatcherService.serviceIsRunning = false;
        Intent serviceIntent = new Intent(context, ClipboardWatcherService.class);
        context.stopService(serviceIntent);
    }
}
