/*
 * Classifies the device's connection from the active NetworkInfo. Wi-Fi is recognised by its type;
 * a mobile connection is mapped from its TelephonyManager subtype to a generation through a
 * private overload of getNetworkClass. getNetworkTypeConverted reuses that same mapping to add the
 * class to a readable subtype name.
 */
package cu.lestebang.utiletecsalite.lite.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/** What kind of network the device is on: Wi-Fi, or the 2G/3G/4G class of the mobile network. */
public class Connectivity {

    private static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the service is unavailable or no network is active; both public callers treat
        // null as not connected.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isConnectedWifi(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        // Uses the same null and connected tests as getNetworkClass, so it is true exactly when
        // that method would return "Wi-Fi".
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** "Wi-Fi", "2G", "3G", "4G", "?" for an unknown mobile type, or "-" when not connected. */
    public static String getNetworkClass(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        // Checked before the type, so a network that is still connecting reports "-" rather than
        // its kind.
        if (info == null || !info.isConnected())
            return "-";
        if (info.getType() == ConnectivityManager.TYPE_WIFI)
            return "Wi-Fi";
        if (info.getType() == ConnectivityManager.TYPE_MOBILE)
            return getNetworkClass(info.getSubtype());
        // Any other connected type, such as Ethernet or Bluetooth tethering, gives "?".
        return "?";
    }

    /**
     * Groups subtypes by generation, and IWLAN is counted with LTE as 4G. Subtypes not listed
     * here, such as NETWORK_TYPE_UNKNOWN, fall through to "?".
     */
    private static String getNetworkClass(int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "4G";
            default:
                return "?";
        }
    }

    /** The name of a TelephonyManager network type, with its class, e.g. "EDGE (2G)". */
    public static String getNetworkTypeConverted(int networkType) {
        String name;
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS: name = "GPRS"; break;
            case TelephonyManager.NETWORK_TYPE_EDGE: name = "EDGE"; break;
            case TelephonyManager.NETWORK_TYPE_CDMA: name = "CDMA"; break;
            case TelephonyManager.NETWORK_TYPE_1xRTT: name = "1xRTT"; break;
            case TelephonyManager.NETWORK_TYPE_IDEN: name = "iDEN"; break;
            case TelephonyManager.NETWORK_TYPE_GSM: name = "GSM"; break;
            case TelephonyManager.NETWORK_TYPE_UMTS: name = "UMTS"; break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0: name = "EVDO rev. 0"; break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A: name = "EVDO rev. A"; break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B: name = "EVDO rev. B"; break;
            case TelephonyManager.NETWORK_TYPE_HSDPA: name = "HSDPA"; break;
            case TelephonyManager.NETWORK_TYPE_HSUPA: name = "HSUPA"; break;
            case TelephonyManager.NETWORK_TYPE_HSPA: name = "HSPA"; break;
            case TelephonyManager.NETWORK_TYPE_EHRPD: name = "eHRPD"; break;
            case TelephonyManager.NETWORK_TYPE_HSPAP: name = "HSPA+"; break;
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA: name = "TD-SCDMA"; break;
            case TelephonyManager.NETWORK_TYPE_LTE: name = "LTE"; break;
            case TelephonyManager.NETWORK_TYPE_IWLAN: name = "IWLAN"; break;
            // Unlisted types return here without a class suffix. Every type listed above also
            // appears in the class switch, so the suffix is never "(?)".
            default: return "Desconocida";
        }
        // e.g. NETWORK_TYPE_HSPAP gives "HSPA+ (3G)".
        return name + " (" + getNetworkClass(networkType) + ")";
    }
}
