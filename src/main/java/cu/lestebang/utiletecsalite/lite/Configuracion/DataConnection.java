/*
 * Tries to switch mobile data on by calling non-public framework members through reflection.
 * turnOnDataConnection picks a route by API level. On level 8 it goes through TelephonyManager's
 * getITelephony and enableDataConnectivity. On other levels it reads ConnectivityManager's private
 * mService field and calls setMobileDataEnabled with one argument, then retries the two-argument
 * form that also takes the package name if the first is missing. Failures are printed or logged,
 * and some failure paths start an "su" process and destroy it at once. setMobileDataState sets
 * either state, first trying TelephonyManager.setDataEnabled and then the same ConnectivityManager
 * route.
 */
package cu.lestebang.utiletecsalite.lite.Configuracion;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DataConnection {
    public void turnOnDataConnection(Context context) {
        final int apiLevel = Build.VERSION.SDK_INT;
        try {
            // Only level 8 exactly takes the telephony route; every other level, lower or higher,
            // goes to the ConnectivityManager route.
            if (apiLevel == 8) {
                TelephonyManager dataManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // Looks up the concrete runtime class by name, because getDeclaredMethod only
                // finds methods declared on that exact class, not inherited ones.
                final Class<?> mTelephonyManager = Class.forName(dataManager.getClass().getName());
                final Method getTelephony = mTelephonyManager.getDeclaredMethod("getITelephony");
                // Needed because the method is not public; without it, invoke throws
                // IllegalAccessException.
                getTelephony.setAccessible(true);

                final Object iTelephony = getTelephony.invoke(dataManager);

                final Class<?> mITelephony = Class.forName(iTelephony.getClass().getName());
                final Method enableDataTelephony = mITelephony.getDeclaredMethod("enableDataConnectivity");
                enableDataTelephony.setAccessible(true);
                enableDataTelephony.invoke(iTelephony);
            } else {
                try {
                    ConnectivityManager dataManager;
                    dataManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    Class<?> connectivityManagerClass = null;
                    connectivityManagerClass = Class.forName(dataManager.getClass().getName());
                    // mService holds the connectivity service object inside the manager, and its
                    // own runtime class is resolved the same way to find the setter.
                    final Field iConnectivityManagerField = connectivityManagerClass.getDeclaredField("mService");
                    iConnectivityManagerField.setAccessible(true);
                    final Object iConnectivityManager = iConnectivityManagerField.get(dataManager);
                    final Class<?> iConnectivityManagerClass = Class.forName(iConnectivityManager.getClass().getName());
                    final Method setMobileDataEnabledMethod = iConnectivityManagerClass.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
                    setMobileDataEnabledMethod.setAccessible(true);
                    setMobileDataEnabledMethod.invoke(iConnectivityManager, true);
                } catch (NoSuchMethodException e) {
                    ConnectivityManager dataManager;
                    dataManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    try {
                        Class<?> connectivityManagerClass =  null;
                        connectivityManagerClass = Class.forName(dataManager.getClass().getName());
                        final Field iConnectivityManagerField = connectivityManagerClass.getDeclaredField("mService");
                        iConnectivityManagerField.setAccessible(true);
                        final Object iConnectivityManager = iConnectivityManagerField.get(dataManager);
                        final Class<?> iConnectivityManagerClass = Class.forName(iConnectivityManager.getClass().getName());
                        final Method setMobileDataEnabledMethod = iConnectivityManagerClass.getDeclaredMethod("setMobileDataEnabled", String.class, Boolean.TYPE);
                        // Arguments match the two-argument signature: the calling package name
                        // first, then true to enable.
                        Object[] params = {context.getPackageName(), true};
                        setMobileDataEnabledMethod.setAccessible(true);
                        setMobileDataEnabledMethod.invoke(iConnectivityManager, params);
                    } catch (Exception n) {
                        n.printStackTrace();
                        try{
                            // exec starts the process and destroy ends it straight away. An
                            // IOException, such as when no su binary exists, is only printed.
                            Runtime.getRuntime().exec("su").destroy();
                        }catch (IOException l) {
                            l.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Catches any remaining exception from either route and logs a fixed message without
            // the exception itself.
            Log.e("TAG", "error turning on/off data");
            try{
                Runtime.getRuntime().exec("su").destroy();
            }catch (IOException l) {
                l.printStackTrace();
            }
        }
    }

    /**
     * Private and general: mobileDataEnabled picks on or off, and no result or error is returned
     * to the caller.
     */
    private void setMobileDataState(boolean mobileDataEnabled, Context context) {
        try {
            // On 21 and above the class is resolved by name. Below 21 it uses getClass(), which
            // gives the same runtime class.
            if (Build.VERSION.SDK_INT >= 21) {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                Class <?> telephonyManagerClass = null;
                telephonyManagerClass = Class.forName(telephonyManager.getClass().getName());
                Method setDataEnabledMethod = telephonyManagerClass.getDeclaredMethod("setDataEnabled",Boolean.TYPE);
                // No setAccessible call here, so invoke succeeds only if the method is public.
                // Otherwise the IllegalAccessException is printed below.
                setDataEnabledMethod.invoke(telephonyManager,mobileDataEnabled);
            } else {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                Class <?> telephonyManagerClass = telephonyManager.getClass();
                Method setDataEnabledMethod = telephonyManagerClass.getDeclaredMethod("setDataEnabled",Boolean.TYPE);
                // getDeclaredMethod reports a missing method by throwing NoSuchMethodException,
                // which sends control to the ConnectivityManager fallback below.
                if (null != setDataEnabledMethod) {
                    setDataEnabledMethod.invoke(telephonyManager, mobileDataEnabled);
                }
            }
        } catch (NoSuchMethodException e) {
            // Same two-argument fallback as in turnOnDataConnection, but it passes the requested
            // state instead of always true.
            ConnectivityManager dataManager;
            dataManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            try {
                Class<?> connectivityManagerClass =  null;
                connectivityManagerClass = Class.forName(dataManager.getClass().getName());
                final Field iConnectivityManagerField = connectivityManagerClass.getDeclaredField("mService");
                iConnectivityManagerField.setAccessible(true);
                final Object iConnectivityManager = iConnectivityManagerField.get(dataManager);
                final Class<?> iConnectivityManagerClass = Class.forName(iConnectivityManager.getClass().getName());
                final Method setMobileDataEnabledMethod = iConnectivityManagerClass.getDeclaredMethod("setMobileDataEnabled", String.class, Boolean.TYPE);
                Object[] params = {context.getPackageName(), mobileDataEnabled};
                setMobileDataEnabledMethod.setAccessible(true);
                setMobileDataEnabledMethod.invoke(iConnectivityManager, params);
            } catch (Exception n) {
                n.printStackTrace();
            }
        } catch (InvocationTargetException e) {
            // Exceptions thrown inside the invoked method arrive wrapped in
            // InvocationTargetException and are only printed.
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }
}
