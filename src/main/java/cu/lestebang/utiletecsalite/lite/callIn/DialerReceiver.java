/*
 * Screens incoming calls and shows caller information. onReceive drops a phone state that repeats
 * the last one (kept in static mLastState), registers a MyPhoneStateListener on each ringing
 * broadcast, and on idle restores two views held by IncomingCallService. The listener checks three
 * permissions, then bloquearLlamadas may end the call through disconnectPhoneItelephony, and
 * stateRinging looks the number up in the contacts and in EtcDB. That lookup fills the static
 * title, message and contact, which the dialog here reads. When the notification is shown, a wake
 * lock and keyguard lock are taken; offhook and idle stop IncomingCallService and give those locks
 * back through stopKeyguard.
 */
package cu.lestebang.utiletecsalite.lite.callIn;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.internal.telephony.ITelephony;

import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.tuBasesDeDatos.EtcDB;
import cu.lestebang.utiletecsalite.lite.tuBasesDeDatos.PhoneEntry;
import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;
import cu.lestebang.utiletecsalite.lite.util.Util;

import java.lang.reflect.Method;
import java.util.Objects;

public class DialerReceiver extends BroadcastReceiver {
    /**
     * The listener is an inner class bound to this receiver instance, so its idle branch
     * unregisters through this field and phoneStateListener on the same instance that registered
     * it.
     */
    private TelephonyManager telephony;
    private PhoneStateListener phoneStateListener;
    private final Util util = new Util();


    /**
     * Static, so it keeps the last non-null ringing number after this receiver instance is gone;
     * the listener writes it before any permission check.
     */
    static String phone = "";

    /**
     * Default title until stateRinging overwrites it; being static, it keeps the previous call's
     * value when a later call skips the lookup.
     */
    static String title = "LLamada entrante";
    /**
     * Built per call as the number, a newline and a resolved name; showDialogNotif uses it as the
     * dialog body.
     */
    static String message = "";
    /**
     * Set to the resolved name or "Desconocido"; not reassigned when the caller is found in
     * contacts without the 99 wrapping.
     */
    static String contact = "";

    /**
     * Static, so it survives across receiver instances; it is cleared after each registration and
     * is otherwise only written to the log.
     */
    private static boolean doListen = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v("callStartState", "UtilEs Receiver");
        // One of the EXTRA_STATE_RINGING, EXTRA_STATE_OFFHOOK or EXTRA_STATE_IDLE strings.
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);


        // mLastState starts as null, so the first broadcast always passes; a state equal to the
        // previous one returns early, so two ringing broadcasts in a row register only one
        // listener.
        if (state.equals(mLastState)) {
            return;
        } else {
            mLastState = state;
        }

        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            Log.v("callStartState+Dolisten", String.valueOf(doListen));
            //Ringing state
            //This code will execute when the phone has an incoming call
            telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            phoneStateListener = new MyPhoneStateListener(context);
            // Registering for LISTEN_CALL_STATE makes Android report the current state straight
            // away, so the new listener gets RINGING without waiting for a change. It follows the
            // call until IDLE, where it unregisters itself.
            telephony.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            doListen = false;
        }

        // The two views are static fields of IncomingCallService; if they are still null the
        // NullPointerException is printed and nothing else happens.
        if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            // This code will execute when the call is disconnected

            // Reinicio la visibilidad de la notificación por si no se limpió
            try {
                IncomingCallService.llImbtnNotf.setVisibility(View.VISIBLE);
                IncomingCallService.llTextDescriptionContact.setVisibility(View.VISIBLE);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * One instance per ringing broadcast; its flags track a single call from RINGING to IDLE,
     * after which it stops listening.
     */
    private class MyPhoneStateListener extends PhoneStateListener {

        final Context mContext;

        PowerManager pm;
        PowerManager.WakeLock myWakeLock;
        KeyguardManager km;
        KeyguardManager.KeyguardLock keylock;
        Boolean keyguardDisabled;

        /**
         * Set by stateRinging when a notification was shown; later handlers use it to decide
         * whether stopKeyguard must run.
         */
        boolean mostrarNotificacion = false;
        boolean llamadaAceptada = false;

        /**
         * mAccepted and mRinging pick which idle handler runs: callAccepted after an offhook,
         * callMissed if the call only rang.
         */
        private boolean mAccepted = false;
        private boolean mRinging = false;
        /**
         * Replaced by the incoming number before stateRinging runs; a null number never reaches
         * the blocking or lookup code, so that code never sees the initial value.
         */
        private String mCallNumer = "000";


        MyPhoneStateListener(Context context){
            mContext = context;
        }


        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            Log.v("callStartState", String.valueOf(state));

            if (state == TelephonyManager.CALL_STATE_RINGING) {
                mRinging = true;

                if (incomingNumber != null) {
                    //Number incoming
                    mCallNumer = incomingNumber;
                    phone = mCallNumer;

                    // All three flags must be true for blocking and lookup to run; if any is false
                    // only a toast is shown.
                    boolean radioCallPerm = util.PermissionUECall(mContext);
                    boolean readContract = util.PermissionUEContact(mContext);
                    boolean drawOverlay = true;
                    // Sólamente comprobar cuando sea Android 6.0 o posterior
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        drawOverlay = Settings.canDrawOverlays(mContext);


                    if (radioCallPerm & readContract & drawOverlay) {
                        stateRinging();
                    } else {
                        Toast.makeText(mContext, R.string.dialerRCheckPerm, Toast.LENGTH_LONG).show();
                    }



                } else {
                    // Si el numero es null es que es una llamada anonima
                    // Si están bloqueadas no se suena.
                    String exBlock = PreferenceManager.readLockedCall(mContext);
                    if (exBlock.contains("anonimas")) {
                        disconnectPhoneItelephony(mContext);
                    }
                }
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                // stateOffhook already calls stopKeyguard when mostrarNotificacion is set, so it
                // can run twice here; the second call only meets null fields.
                stateOffhook();
                mAccepted = true;
                if (mostrarNotificacion)
                    stopKeyguard();

            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                // mAccepted is tested first, so RINGING, OFFHOOK, IDLE ends in callAccepted, while
                // RINGING then IDLE ends in callMissed.
                if (mAccepted) {
                    callAccepted();
                    mAccepted = false;
                } else if (mRinging) {
                    callMissed();
                    mRinging = false;
                }

                if (mostrarNotificacion)
                    stopKeyguard();
                // The call is over: stop call-state updates. The next RINGING broadcast registers
                // a fresh listener.
                telephony.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
        }

        /**
         * From API 26 a background app must use startForegroundService; older versions use
         * startService.
         */
        private void speakNotif() {
            Intent intent = new Intent(mContext, IncomingCallVoiceService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mContext.startForegroundService(intent);
            } else {
                mContext.startService(intent);
            }
        }

        private void showSnackBarNotif() {
            // The previous notification view is cleared first, so a new call does not stack on an
            // old one.
            IncomingCallService.clearView(mContext);
            Intent intent = new Intent(mContext, IncomingCallService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mContext.startForegroundService(intent);
            } else {
                mContext.startService(intent);
            }
        }

        /**
         * Reads the static title and message as they are at call time; setCancelable(false) leaves
         * the button as the only way to close it.
         */
        private void showDialogNotif() {

            AlertDialog.Builder builder1 = new AlertDialog.Builder(mContext);
            builder1.setTitle(title);
            builder1.setMessage(message);
            builder1.setCancelable(false);

            builder1.setNegativeButton(
                    "Cerrar",
                    (dialog, id) -> dialog.cancel());

            AlertDialog alert11 = builder1.create();
            try
            {
                // A system window lets the dialog show from a non-activity context; from API 26
                // only TYPE_APPLICATION_OVERLAY is allowed. If the window cannot be added,
                // BadTokenException is only logged.
                Objects.requireNonNull(alert11.getWindow()).setType(

                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

                alert11.show();

            }
            catch (WindowManager.BadTokenException e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Runs before the lookup in stateRinging; the exception list is tested first and any match
         * returns before any rule can end the call.
         */
        private void bloquearLlamadas() {

            String exBlock = PreferenceManager.readLockedCall(mContext);
            String exNum = PreferenceManager.readExCallNum(mContext);

            // Numbers longer than six characters match on their last six. Example: for
            // "+5352123456" the key is "123456", so an exception list containing it lets the call
            // through; shorter numbers must appear whole, and empty is excluded because every
            // string contains "".
            if (mCallNumer.length() > 6) {
                String numExcep = mCallNumer.substring(mCallNumer.length() - 6, mCallNumer.length());
                if (exNum.contains(numExcep)) {
                    return;
                }
            } else if (exNum.contains(mCallNumer) && !mCallNumer.equals("")) {
                return;
            }

            // For a number wrapped in 99 the inner part starts at index 4. Example: "995352123499"
            // gives substring(4, 10) = "521234".
            if ((mCallNumer.startsWith("99") && mCallNumer.endsWith("99")) && exNum.contains(mCallNumer.substring(4, mCallNumer.length() - 2))) {
                return;
            }

            // Bloquear todas las llamadas
            if (exBlock.contains("todas")) {
                disconnectPhoneItelephony(mContext);
            }

            // Bloquear llamadas de {99}
            if (exBlock.contains("{99}") && mCallNumer.startsWith("99") && mCallNumer.endsWith("99")) {
                disconnectPhoneItelephony(mContext);
            }

            // Bloquear llamadas anónimas
            if (exBlock.contains("anonimas")) {
                // A number that fails to parse leaves intCallNum at 0, so only an empty number or
                // a negative value is blocked. Example: "+5352123456" exceeds the int range,
                // throws and stays 0, so it is not blocked; "-2" is.
                int intCallNum = 0;
                try {
                    intCallNum = Integer.valueOf(mCallNumer);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                Log.v("callLocknumAnon", mCallNumer);
                if (mCallNumer.equals("") || intCallNum < 0) {
                    disconnectPhoneItelephony(mContext);
                    Log.v("callLocknumAnonLock", mCallNumer);
                }
            }


            // Bloquear todas las llamadas que no esten en la agenda
            if (exBlock.contains("noagenda")) {
                String temp_num = mCallNumer;

                if ((mCallNumer.startsWith("99") && mCallNumer.endsWith("99"))) {
                    temp_num = mCallNumer.substring(4, mCallNumer.length() - 2);
                }

                try {
                    Uri lookupContactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(temp_num));
                    ContentResolver contentResolver = mContext.getContentResolver();

                    String[] projection = {ContactsContract.Data.DISPLAY_NAME};
                    Cursor cursor = contentResolver.query(lookupContactUri, projection, null, null, null);
                    if (cursor != null) {
                        if (cursor.getCount() == 0) {
                            disconnectPhoneItelephony(mContext);
                        }
                        cursor.close();
                    }
                } catch (IllegalArgumentException ex) {
                    ex.printStackTrace();
                }
            }

            if (exBlock.contains("fix")) {
                // Only numbers starting with "00", "+535" or "99" escape this rule. Example:
                // "+5378123456" starts with "+537" and is ended.
                if (!mCallNumer.startsWith("00") && !mCallNumer.startsWith("+535") && !mCallNumer.startsWith("99")) {
                    disconnectPhoneItelephony(mContext);
                }

            }


            // Bloquear llamadas por número
            String[] notExCalls = PreferenceManager.readLockedCallNum(mContext).split(",");
            for (String num : notExCalls) {
                if (mCallNumer.contains(num) && !num.equals("")) {
                    disconnectPhoneItelephony(mContext);
                    break;
                }
            }
        }

        private void stateRinging(){
            // Blocking runs first and the lookup below still runs after the call has been ended.
            bloquearLlamadas();

            mostrarNotificacion = false;
            // Llamada entrante, leo las preferencias de notificación
            String notf99 = PreferenceManager.readNotf99(mContext);
            Boolean voiceNotf = PreferenceManager.readVoiceNotf(mContext);

            String unKnowState = "";
            // Spaces are stripped only after blocking, so bloquearLlamadas sees the number with
            // its spaces.
            mCallNumer = mCallNumer.replace(" ", ""); // Si viene con espacio lo reemplazo

            // Comprobando tamaño mínimo del numero
            if ((notf99.equals("1") || voiceNotf) && mCallNumer.length() >= 5) {
                EtcDB db = new EtcDB(mContext);
                if (mCallNumer.substring(0, 2).equals("99") && mCallNumer.substring(mCallNumer.length() - 2, mCallNumer.length()).equals("99")) {
                    // Here the wrapping is cut two characters from each end. Example:
                    // "995352123499" gives "53521234".
                    String newNum = mCallNumer.substring(2, mCallNumer.length() - 2);

                    Uri lookupContactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(newNum));
                    String[] projection = {ContactsContract.Data.DISPLAY_NAME};

                    Cursor cursor = mContext.getContentResolver()
                            .query(lookupContactUri, projection, null, null, null);

                    title = "Tú pagas!";
                    message = mCallNumer + "\n";


                    // Not in contacts: it tries searchMovilByNumber, then searchFixByNumber, then
                    // searchPamarillasByNumber, and falls back to "Desconocido". The first two
                    // need checkBD; the third needs only an open database.
                    if (cursor == null || cursor.getCount() == 0) { // No existe en agenda
                        db.close();
                        // Closing first means open starts from a closed database even if an
                        // earlier call left it open.
                        db.open();
                        PhoneEntry pe[] = null;
                        if (db.isOpen()) {
                            if (db.checkBD()) {
                                try {
                                    pe = db.searchMovilByNumber(newNum);
                                } catch (SQLiteException ex) {
                                    Log.v("BD", ex.getMessage());
                                }

                            }

                        }

                        if (pe != null && pe.length > 0) {

                            message += pe[0].getName();
                            contact = pe[0].getName();


                        } else {

                            if (db.isOpen()) {
                                if (db.checkBD()) {
                                    try {
                                        pe = db.searchFixByNumber(newNum);
                                    } catch (SQLiteException ex) {
                                        Log.v("BD", ex.getMessage());
                                    }

                                }

                            }

                            if (pe != null && pe.length > 0) {
                                message += pe[0].getName();
                                contact = pe[0].getName();

                            } else {

                                if (db.isOpen()) {
                                    if (newNum.startsWith("+53")) {
                                        // replace removes every "+53", not only a leading one.
                                        // Example: "+5352123456" becomes "52123456".
                                        newNum = newNum.replace("+53", "");
                                    }
                                    try {
                                        pe = db.searchPamarillasByNumber(newNum);
                                    } catch (SQLiteException ex) {
                                        Log.v("BD", ex.getMessage());
                                    }

                                }

                                if (pe != null && pe.length > 0) {
                                    message += pe[0].getName();
                                    contact = pe[0].getName();

                                } else {
                                    unKnowState = "Desconocido";
                                    message += unKnowState;
                                    contact = unKnowState;

                                }


                            }

                        }
                        db.close();
                        if (cursor != null) {
                            cursor.close();
                        }

                    } else if (cursor.getCount() > 0) {  // Existe en agenda
                        if (cursor.moveToFirst()) {
                            message += cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                            contact = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                        }
                        cursor.close();
                    }

                    // Every number wrapped in 99 sets the flag, whether or not a name was found.
                    mostrarNotificacion = true;

                } else { // Numero sin el prefijo 99
                    // Buscando si el numero esta en la agenda
                    String cleanNum = mCallNumer.replaceAll("[^\\d.]", "");

                    Uri lookupContactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                            Uri.encode(cleanNum));

                    ContentResolver contentResolver = mContext.getContentResolver();

                    String[] projection = {ContactsContract.Data.DISPLAY_NAME};

                    Cursor cursor = null;
                    try {
                        cursor = contentResolver.query(lookupContactUri, projection, null, null, null);
                    } catch (IllegalArgumentException ex) {
                        ex.printStackTrace();
                    }

                    if (cursor != null) {
                        if (cursor.getCount() == 0) {  // No existe en agenda

                            String pattern = "+535";
                            // Title rule. Example: "+5352123456" or "52123456" gives "LLamada
                            // normal", "0052..." gives "LLamada gratis", and "78123456" gives "Tú
                            // pagas!".
                            if (!mCallNumer.contains(pattern) && !mCallNumer.startsWith("5")) {
                                if (mCallNumer.startsWith("00")) {
                                    title = "LLamada gratis";

                                } else {

                                    title = "Tú pagas!";

                                }

                            } else {
                                title = "LLamada normal";

                            }

                            message = mCallNumer + "\n";

                            db.close();
                            db.open();
                            PhoneEntry pe[] = null;
                            if (db.isOpen()) {
                                try {
                                    if (db.checkBD()) {
                                        pe = db.searchMovilByNumber(cleanNum);
                                    }
                                } catch (SQLiteException ex) {
                                    Log.v("BD", ex.getMessage());
                                }
                            }

                            if (pe != null && pe.length > 0) {
                                message += pe[0].getName();
                                contact = pe[0].getName();

                            } else {

                                if (db.isOpen()) {
                                    try {
                                        if (db.checkBD()) {
                                            // searchFixByNumber gets "0" unless the cleaned number
                                            // starts with "53". Example: "5378123456" is searched
                                            // as "78123456".
                                            String numberFix = "0";
                                            if (cleanNum.startsWith("53")) {
                                                numberFix = cleanNum.substring(2, cleanNum.length());
                                            }
                                            pe = db.searchFixByNumber(numberFix);
                                        }
                                    } catch (SQLiteException ex) {
                                        Log.v("BD", ex.getMessage());
                                    }
                                }

                                if (pe != null && pe.length > 0) {
                                    message += pe[0].getName();
                                    contact = pe[0].getName();

                                } else {

                                    if (db.isOpen()) {
                                        if (cleanNum.startsWith("53")) {
                                            // Only the leading "53" prefix is removed.
                                            cleanNum = cleanNum.substring(2);
                                        }
                                        try {
                                            pe = db.searchPamarillasByNumber(cleanNum);
                                        } catch (SQLiteException ex) {
                                            Log.v("BD", ex.getMessage());
                                        }

                                    }

                                    if (pe != null && pe.length > 0) {
                                        message += pe[0].getName();
                                        contact = pe[0].getName();



                                    } else {
                                        unKnowState = "Desconocido";
                                        message += unKnowState;
                                        contact = unKnowState;

                                    }

                                }

                            }
                            db.close();
                            // Any number missing from the contacts sets the flag, whatever title
                            // it got.
                            mostrarNotificacion = true;



                        } else {  // Si tiene algún contacto con algún numero

                            // A known contact replaces the message with "Llamada de " and the
                            // name. Only the "Tú pagas!" case turns the notification on.
                            message = "";
                            if (cursor.moveToFirst()) {
                                message += "Llamada de ";
                                message += cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                            }

                            String pattern = "+535";
                            if (!mCallNumer.contains(pattern) && !mCallNumer.startsWith("5")) {
                                if (mCallNumer.startsWith("00")) {
                                    title = "LLamada gratis";
                                    mostrarNotificacion = false;

                                } else {

                                    title = "Tú pagas!";
                                    mostrarNotificacion = true;

                                }

                            } else {
                                title = "LLamada normal";
                                mostrarNotificacion = false;

                            }
                        }
                        cursor.close();

                    }
                }


                // Voice runs on its own setting, even when mostrarNotificacion is false.
                if (voiceNotf) {
                    speakNotif();
                }

                // Both the flag and the notification setting "1" are needed. Type "-1" or "Barra"
                // shows the bar view and "Diálogo" shows the dialog; any other value shows
                // nothing. In both cases the keyguard is lifted first.
                if (mostrarNotificacion) {
                    if (notf99.equals("1")) { // Si la notificación está activada en las preferencias
                        String notif = PreferenceManager.readNotfType(mContext);

                        switch (notif){
                            case "-1":
                            case "Barra":
                                disableKeyguardToShowMsg();
                                showSnackBarNotif();
                                break;
                            case "Diálogo":
                                disableKeyguardToShowMsg();
                                showDialogNotif();
                                break;
                            default:
                                break;
                        }

                    }
                }



            }
        }

        /**
         * Answering removes the notification view and stops its service before the listener sets
         * mAccepted.
         */
        private void stateOffhook() {
            // Llamada aceptada
            //call accepted, stop service
            IncomingCallService.clearView(mContext);
            Intent x = new Intent(mContext, IncomingCallService.class);
            mContext.stopService(x);

            // Si se mostró la notificación, libero el wakelock
            if (mostrarNotificacion) {
                stopKeyguard();
            }

        }

        /**
         * Same clean-up as stateOffhook, run at IDLE; llamadaAceptada is set here and nowhere
         * else.
         */
        private void callAccepted() {
            IncomingCallService.clearView(mContext);
            Intent x = new Intent(mContext, IncomingCallService.class);
            mContext.stopService(x);

            llamadaAceptada = true;

            // Si se mostró la notificación, libero el wakelock
            if (mostrarNotificacion) {
                stopKeyguard();
            }
        }

        /**
         * A call that only rang: the notification and its service go, and the locks are returned
         * if a notification was shown.
         */
        private void callMissed() {
            // Perdió la llamada

            IncomingCallService.clearView(mContext);
            Intent x = new Intent(mContext, IncomingCallService.class);
            mContext.stopService(x);

            Log.v("callMissed", "mostrarNofAntes");
            // Si se mostró la notificación, libero el wakelock
            if (mostrarNotificacion) {
                Log.v("callMissed", "mostrarNofDespues");
                stopKeyguard();
            }
        }

        /**
         * Lights the screen, then disables the keyguard so the notification can show over the lock
         * screen. The wake lock is acquired for the screen-off timeout, or 1000 ms if that setting
         * is missing, so it releases on its own. Example: a 30000 ms timeout holds it for 30 s
         * unless stopKeyguard releases it sooner.
         */
        void disableKeyguardToShowMsg() {
            // disable keyguard que estaba bloqueando la pantalla, prender pantalla y quitar autolock
            pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            myWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP |
                    PowerManager.ON_AFTER_RELEASE, "cu.example.utiletecsa");
            km = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
            keylock = km.newKeyguardLock("myLock");
            keylock.disableKeyguard();
            km.exitKeyguardSecurely(null);
            long screenOffTimeout = Settings.System.getLong(mContext.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 1000);
            myWakeLock.acquire(screenOffTimeout);
            keyguardDisabled = true;
        }

        /**
         * Nulls every lock field after use, so a repeated call only re-runs the null checks;
         * release can throw once the timed acquire has expired, and that is swallowed.
         */
        private void stopKeyguard() {
            if (keylock != null) {
                keylock.reenableKeyguard();
            }
            keylock = null;
            if(myWakeLock != null) {
                try {
                    myWakeLock.release();
                }catch (Throwable th) {
                    // ignoring this exception, probably wakeLock was already released
                }

            }
            Log.v("KEY","release()");
            myWakeLock = null;
            keyguardDisabled = false;
        }



    }

    /**
     * Reflects on the runtime TelephonyManager class to reach its getITelephony method and calls
     * endCall on the result. getDeclaredMethod searches only that exact class. Any failure, such
     * as a missing method or an access error, is printed and the call keeps ringing.
     */
    private void disconnectPhoneItelephony(Context mContext) {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            Class<?> c = Class.forName(tm.getClass().getName());
            Method m  = c.getDeclaredMethod("getITelephony");
            m.setAccessible(true);
            ITelephony telephonyService;

            telephonyService = (ITelephony) m.invoke(tm); // Get the internal ITelephony object
            telephonyService.endCall();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static, so duplicate filtering works across the separate receiver instances that handle each
     * broadcast in the process.
     */
    private static String mLastState;


}
