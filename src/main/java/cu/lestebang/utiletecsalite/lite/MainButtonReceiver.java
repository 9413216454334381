/*
 * Turns five custom broadcast actions into phone calls to fixed dial strings. Each action checks
 * Util.PermissionUECall. If it passes, the action builds an ACTION_CALL intent for its string and
 * starts it. Otherwise it shows a long toast. After handling, including for unlisted actions, it
 * broadcasts CLOSE_SYSTEM_DIALOGS.
 */
package cu.lestebang.utiletecsalite.lite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;
import cu.lestebang.utiletecsalite.lite.util.Util;

public class MainButtonReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Util util=new Util(context);
        // A String switch compares with equals, so an unlisted action matches no case and only
        // reaches the closing broadcast.
        switch (intent!=null?intent.getAction():null){
            case "cu.lestebang.utiletecsa.intent.action.SALDO":
                if (util.PermissionUECall(context)){
                    Intent callIntent;
                    // The SALDO string depends on a stored preference. "*111" selects "*222*2"
                    // followed by "#", and any other value selects "*222" followed by "#".
                    if (PreferenceManager.readRetrieveTypeInquireSaldo(context).equals("*111")){
                        // Uri.encode("#") yields "%23"; a raw '#' would be parsed as the start of
                        // a URI fragment and dropped from the dialled number.
                        callIntent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:*222*2"
                                + Uri.encode("#")));
                    } else {
                        callIntent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:*222"
                                + Uri.encode("#")));
                    }
                    // A receiver's Context is not an Activity, so starting an activity from it
                    // requires FLAG_ACTIVITY_NEW_TASK.
                    callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(callIntent);
                } else {
                    // Without the permission nothing is dialled; only the dialerRCheckPerm message
                    // is shown.
                    Toast.makeText(context,R.string.dialerRCheckPerm,Toast.LENGTH_LONG).show();
                }
                break;
            // BONO, BOLSA, VOZ and SMS follow the same pattern as SALDO and differ only in the
            // digits after "*222*".
            case "cu.lestebang.utiletecsa.intent.action.BONO":
                if (util.PermissionUECall(context)){
                    Intent callIntent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:"
                            +"*222*266"+Uri.encode("#")));
                    callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(callIntent);
                } else {
                    Toast.makeText(context,R.string.dialerRCheckPerm,Toast.LENGTH_LONG).show();
                }
                break;
            case "cu.lestebang.utiletecsa.intent.action.BOLSA":
                if (util.PermissionUECall(context)){
                    Intent callIntent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:"
                            +"*222*328"+Uri.encode("#")));
                    callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(callIntent);
                } else {
                    Toast.makeText(context,R.string.dialerRCheckPerm,Toast.LENGTH_LONG).show();
                }
                break;
            case "cu.lestebang.utiletecsa.intent.action.VOZ":
                if (util.PermissionUECall(context)){
                    Intent callIntent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:"
                            +"*222*869"+Uri.encode("#")));
                    callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(callIntent);
                } else {
                    Toast.makeText(context,R.string.dialerRCheckPerm,Toast.LENGTH_LONG).show();
                }
                break;
            case "cu.lestebang.utiletecsa.intent.action.SMS":
                if (util.PermissionUECall(context)){
                    Intent callIntent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:"
                            +"*222*767"+Uri.encode("#")));
                    callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(callIntent);
                } else {
                    Toast.makeText(context,R.string.dialerRCheckPerm,Toast.LENGTH_LONG).show();
                }
                break;
        }
        // Collapses open system dialogs such as the notification shade once the action has been
        // handled.
        context.sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
    }
}
