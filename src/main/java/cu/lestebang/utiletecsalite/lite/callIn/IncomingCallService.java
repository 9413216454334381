/*
 * Shows an incoming-call card as a floating window over other apps, filled from the static title,
 * message, phone and contact fields of DialerReceiver. Each start command inflates the layout and
 * adds it to the WindowManager at the top, centre or bottom, as the saved preference says. It then
 * wires the buttons to message, save as contact, call back or close. The view, window manager and
 * layout params are static, so the drag listener and the static clearView work on the same window
 * that onStartCommand added.
 */
package cu.lestebang.utiletecsalite.lite.callIn;

import android.Manifest;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.registroYgasto.QuickContactHelper;
import cu.lestebang.utiletecsalite.lite.util.NotificationUtils;
import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;

/**
 * Static so that clearView, which has no instance, can reach the window added by onStartCommand;
 * each start replaces these references.
 */
public class IncomingCallService extends Service {
    private static View view;
    private static WindowManager wm;
    private static WindowManager.LayoutParams params;
    public static TextView txtIncomingnumber;
    public static LinearLayout llImbtnNotf,llTextDescriptionContact;

    public IncomingCallService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // From API 26 the service runs in the foreground under notification id 2018, with a
        // channel built by NotificationUtils. Any exception is only printed, so creation goes on
        // without it.
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                startForeground(2018, NotificationUtils.toServiceFor8("cu.lestebang.utiletecsa.callIn.ICS", "Channel Call", this.getApplicationContext()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onCreate();
        // Full width and content height. Not focusable, so key input stays with the app behind.
        // Not touch-modal and watching outside touches, so touches beyond the card reach other
        // windows. Shown over the lock screen.
        params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,getMyLayerType(), WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,PixelFormat.TRANSLUCENT);
        String positionNotf = PreferenceManager.readPositionNotf(getApplicationContext());
        // A value other than up, center or down leaves the gravity at its default.
        switch (positionNotf) {
            case "up":
                params.gravity = Gravity.TOP;
                break;
            case "center":
                params.gravity = Gravity.CENTER;
                break;
            case "down":
                params.gravity = Gravity.BOTTOM;
                break;
        }
        params.flags = params.flags | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        view = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_incoming_call, null);
        // The card must be attached before setDraggable runs, because the drag listener moves it
        // through wm with these same params.
        wm.addView(view, params);

        txtIncomingnumber = (TextView)view.findViewById(R.id.txtIncomingnumber);
        txtIncomingnumber.setText(DialerReceiver.title + "\n" +DialerReceiver.message);
        llImbtnNotf = (LinearLayout)view.findViewById(R.id.llImbtnNotf);
        llTextDescriptionContact = (LinearLayout)view.findViewById(R.id.llTextDescriptionContact);
        RelativeLayout rlCIC = (RelativeLayout) view.findViewById(R.id.rlCIC);

        // The text is red only when the title equals this exact string; any other title is drawn
        // black.
        if(DialerReceiver.title.equals("Tú pagas!")) { txtIncomingnumber.setTextColor(Color.RED); }
        else { txtIncomingnumber.setTextColor(Color.BLACK); }

        ImageButton aicallClose = (ImageButton) view.findViewById(R.id.aicallClose);
        // Removes the overlay first and then stops the service, so the card does not outlive it.
        aicallClose.setOnClickListener(v -> {
            clearView(getApplicationContext());
            IncomingCallService.super.stopSelf();
        });

        ImageView ivPersonNotf = (ImageView) view.findViewById(R.id.ivPersonNotf);
        // The thumbnail is looked up only for a non-empty phone that does not start with a minus
        // sign. A number that starts and ends with 99 loses its first four and last two
        // characters, e.g. 9900555123499 becomes 5551234. addContact, doCall and sendSMS trim the
        // same way.
        if (!(DialerReceiver.phone.length() == 0 || DialerReceiver.phone.startsWith("-"))) {
            String number = DialerReceiver.phone;
            if (number.startsWith("99") && number.endsWith("99")) {
                number = number.substring(4, number.length() - 2);
            }
            new QuickContactHelper(getApplicationContext(), number).addThumbnailImageView(ivPersonNotf);
        }

        ImageButton ibSMSOnNotf = (ImageButton) view.findViewById(R.id.ibSMSOnNotf);
        ibSMSOnNotf.setOnClickListener(v -> sendSMS());

        ImageButton ibAddContactNotf = (ImageButton) view.findViewById(R.id.ibAddContactNotf);
        ibAddContactNotf.setOnClickListener(v -> addContact());

        ImageButton ibCallOnNotf = (ImageButton) view.findViewById(R.id.ibCallOnNotf);
        ibCallOnNotf.setOnClickListener(v -> {
            // ACTION_CALL dials at once and needs CALL_PHONE, so without that grant only a toast
            // appears.
            if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CALL_PHONE) !=  PackageManager.PERMISSION_GRANTED) { Toast.makeText(getApplicationContext(),R.string.dialerRCheckPerm,Toast.LENGTH_LONG).show(); }
            else doCall();
        });

        this.setDraggable();
        // Not sticky: if the process is killed, the system does not recreate the service to redraw
        // the card.
        return START_NOT_STICKY;
    }

    /**
     * ACTION_DOWN records the window's x and y and the raw touch point, and each ACTION_MOVE adds
     * the raw finger offset to that origin. E.g. x=0 and a touch at rawX 100 dragged to 160 gives
     * x=60. ACTION_DOWN must return true for the later move events to arrive.
     */
    private void setDraggable(){
        view.setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;
            @Override public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_UP:
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        params.x = initialX + (int) (event.getRawX() - initialTouchX);
                        params.y = initialY + (int) (event.getRawY() - initialTouchY);
                        // clearView may have set view to null between events, and then the update
                        // is skipped.
                        if(view != null) {
                            wm.updateViewLayout(view, params);
                        }
                        return true;
                }
                return false;
            }
        });
    }

    /**
     * Opens the contact editor filled with DialerReceiver.contact as the name and the trimmed
     * number. NEW_TASK is required to start an activity from a service.
     */
    private void addContact() {
        Intent contactIntent = new Intent(ContactsContract.Intents.Insert.ACTION);
        contactIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        contactIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        contactIntent.putExtra(ContactsContract.Intents.Insert.NAME, DialerReceiver.contact);
        if(DialerReceiver.phone.startsWith("99") && DialerReceiver.phone.endsWith("99")) {
            contactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, DialerReceiver.phone.substring(4,DialerReceiver.phone.length() - 2));}
        else {
            contactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, DialerReceiver.phone);
        }
        startActivity(contactIntent);
    }
    /**
     * Dials the trimmed number through a tel: URI. The permission check lives in the button
     * listener, so this runs only after that check passes.
     */
    private void doCall(){
        Intent callIntent;
        if(DialerReceiver.phone.startsWith("99") && DialerReceiver.phone.endsWith("99")) {
            String newNumber = DialerReceiver.phone.substring(4,DialerReceiver.phone.length() - 2);
            callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + newNumber));}
        else {
            callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + DialerReceiver.phone));
        }
        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(callIntent);
    }
    /**
     * Opens a messaging app addressed to the trimmed number with an empty body. If no activity
     * handles the intent, a short toast is shown instead.
     */
    private void sendSMS(){
        Log.i("Send SMS", "");
        String number = DialerReceiver.phone;
        if(DialerReceiver.phone.startsWith("99") && DialerReceiver.phone.endsWith("99")) {
            number = DialerReceiver.phone.substring(4,DialerReceiver.phone.length() - 2); }

        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
        smsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        smsIntent.setData(Uri.parse("smsto:"));
        smsIntent.setType("vnd.android-dir/mms-sms");
        smsIntent.putExtra("address", number);
        smsIntent.putExtra("sms_body",  "");

        try {
            startActivity(smsIntent);
            Log.i("Finished sending SMS...", "");
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getApplicationContext(),"SMS faild, please try again later.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * From API 26 only TYPE_APPLICATION_OVERLAY may draw over other apps; every lower level gets
     * TYPE_SYSTEM_ERROR.
     */
    private int getMyLayerType(){
        return (Build.VERSION.SDK_INT >= 26) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : (Build.VERSION.SDK_INT >= 23) ? WindowManager.LayoutParams.TYPE_SYSTEM_ERROR : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
    }

    /**
     * Removes the card at once through the given context's WindowManager and nulls the view, so
     * later calls, or a call before any card was shown, do nothing. A disabled view is left
     * attached.
     */
    public static void clearView(Context context){
        wm = (WindowManager) context.getSystemService(WINDOW_SERVICE);
        if(view != null && view.isEnabled()) {
            wm.removeViewImmediate(view);
            wm.getDefaultDisplay();
            view = null;
        }
    }


}
