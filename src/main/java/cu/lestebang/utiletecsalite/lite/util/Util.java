package cu.lestebang.utiletecsalite.lite.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;

/**
 * Shared checks used by the screens: network availability, the asset fonts and the runtime
 * permissions each feature needs before it dials, sends or reads.
 */
public class Util {

    private Context context;

    public Util() {
    }

    public Util(Context context) {
        this.context = context;
    }

    /** True when there is an active network that is connected. */
    public static boolean isConected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Applies the font found at assetPath (for example "fonts/rcb.ttf") to the text view. */
    public static void CreateAsset(TextView textView, String assetPath) {
        textView.setTypeface(Typeface.createFromAsset(textView.getContext().getAssets(), assetPath));
    }

    private static boolean granted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean PermissionUECall(Context context) {
        return granted(context, Manifest.permission.CALL_PHONE);
    }

    public boolean PermissionUEContact(Context context) {
        return granted(context, Manifest.permission.READ_CONTACTS);
    }

    /** Reading the incoming MMS notices, needed before mobile data is switched on for them. */
    public boolean PermissionUEData(Context context) {
        return granted(context, Manifest.permission.READ_SMS);
    }

    public boolean PermissionUELocation(Context context) {
        return granted(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                && granted(context, Manifest.permission.READ_PHONE_STATE);
    }

    /** Uses the context given to the constructor. */
    public boolean PermissionUERPhoneState() {
        return granted(context, Manifest.permission.READ_PHONE_STATE);
    }

    public boolean PermissionUEReadCallLogs(Context context) {
        return granted(context, Manifest.permission.READ_CALL_LOG);
    }

    public boolean PermissionUEReadSMS(Context context) {
        return granted(context, Manifest.permission.READ_SMS);
    }

    public boolean PermissionUESMS(Context context) {
        return granted(context, Manifest.permission.SEND_SMS);
    }

    public boolean PermissionUEStorageExt(Context context) {
        return granted(context, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Both storage permissions, asked together when a screen starts. */
    public boolean PermissionUEStorageExtInit(Context context) {
        return granted(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                && granted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public boolean PermissionUEStorageInt(Context context) {
        return granted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
}
