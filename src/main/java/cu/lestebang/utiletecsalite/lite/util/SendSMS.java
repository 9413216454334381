package cu.lestebang.utiletecsalite.lite.util;

import android.app.Activity;
import android.content.Context;
import android.support.design.widget.Snackbar;
import android.telephony.SmsManager;
import android.view.View;

import java.util.ArrayList;

import cu.lestebang.utiletecsalite.lite.R;

/** Sends a text message and tells the user on the screen that it went, or that it failed. */
public class SendSMS {

    public void sendSMSMessage(String number, String text, Context context, Activity activity, View view) {
        try {
            SmsManager smsManager = SmsManager.getDefault();
            // Up to 70 characters fit in one message in any alphabet; a longer text is split by
            // the platform and sent in parts when it does not fit in one.
            ArrayList<String> parts = null;
            if (text.length() > 70)
                parts = smsManager.divideMessage(text);
            if (parts != null && parts.size() > 1)
                smsManager.sendMultipartTextMessage(number, null, parts, null, null);
            else
                smsManager.sendTextMessage(number, null, text, null, null);
            Snackbar.make(view, context.getString(R.string.smsSent, number), Snackbar.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
            Snackbar.make(view, context.getString(R.string.smsNotSent, number), Snackbar.LENGTH_LONG).show();
        }
    }
}
