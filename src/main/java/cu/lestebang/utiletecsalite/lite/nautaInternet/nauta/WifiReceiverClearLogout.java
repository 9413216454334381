/*
 * Reacts to connectivity and Wi-Fi state broadcasts. A Wi-Fi connection, or Wi-Fi being switched
 * on, starts WifiActiveService. After a delay, that service checks the SSID and may post a
 * login/logout notification and try an automatic login. A mobile-data connection may start
 * DataActiveService and, when more than a day has passed, a Nauta quota request. The static
 * goConnected flag is shared by the receiver and WifiActiveService: the ETECSA notification path
 * sets it to false, and disabling Wi-Fi sets it back to true, so the service is not started again
 * until then. On connectivity changes the speed indicator service is restarted or stopped, and
 * disabling Wi-Fi also resets a stored logout URL and may kill the app's process.
 */
package cu.lestebang.utiletecsalite.lite.nautaInternet.nauta;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import cu.lestebang.utiletecsalite.lite.MainActivity;
import cu.lestebang.utiletecsalite.lite.MiCubacel.MiCubacelData;
import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.cuentasPropias.database.BDCuentasPropias;
import cu.lestebang.utiletecsalite.lite.cuentasPropias.database.CPNauta;
import cu.lestebang.utiletecsalite.lite.nautaInternet.correo.getNautaCuota;
import cu.lestebang.utiletecsalite.lite.speedIndicator.IndicatorServiceHelper;
import cu.lestebang.utiletecsalite.lite.util.NotificationUtils;
import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;
import cu.lestebang.utiletecsalite.lite.util.Util;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import jp.takke.datastats.ILayerService;

public class WifiReceiverClearLogout extends BroadcastReceiver {
    /**
     * Process-wide gate shared with WifiActiveService; while it is false, no new WifiActiveService
     * start or notification happens.
     */
    static boolean goConnected = true;
    private static final String TAG = WifiReceiver.class.getSimpleName();
    private ILayerService mServiceIF = null;
    private final ServiceConnection mServiceConnection = new ServiceConnection(){
        public void onServiceConnected(ComponentName className, IBinder arg1)
        {
            mServiceIF = ILayerService.Stub.asInterface(arg1);
        }

        public void onServiceDisconnected(ComponentName arg0)
        {
            mServiceIF = null;
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        // Falls back to -1 when the extra is absent, as in connectivity broadcasts, so the Wi-Fi
        // state checks below match only WIFI_STATE_CHANGED_ACTION broadcasts.
        int wifiStateExtra = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);

        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            NetworkInfo wifi = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            // The quota check further down runs only when this value is non-empty.
            String percentN = PreferenceManager.readPercentN(Objects.requireNonNull(context));
            if (ConnectivityManager.TYPE_WIFI == wifi.getType() && NetworkInfo.State.CONNECTED == wifi.getState()) {
                // Starts the delayed Wi-Fi check only if the gate is open and ChatHeadService is
                // not running.
                if(goConnected && !isServiceTimeRuning(context)){
                    try{
                        Intent intent_Service = new Intent(context, WifiActiveService.class);
                        // Delay in milliseconds that WifiActiveService waits before it reads the
                        // connection info.
                        intent_Service.putExtra("waitTime", 3000L);
                        // From Android O on, a receiver must use startForegroundService, and the
                        // service then calls startForeground in its onCreate.
                        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
                            context.startForegroundService(intent_Service);
                        }else {
                            context.startService(intent_Service);
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }
            // Verificar si me conecte a datos MOVILES
            if (wifi.getType() == ConnectivityManager.TYPE_MOBILE){
                if (NetworkInfo.State.CONNECTED  == wifi.getState()) {
                    //Accedi a internet por DATOS de la compania
                    try{
                        // Starts the mobile data refresh service only when the Cubacel update
                        // preference is on.
                        if(PreferenceManager.readUpdateCubacel(context)){
                            Intent intent_Service = new Intent(context, DataActiveService.class);
                            intent_Service.putExtra("waitTime", 0000);
                            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
                                context.startForegroundService(intent_Service);
                            }else {
                                context.startService(intent_Service);
                            }

                        }
                        if(!percentN.equals("")){
                            String userPass = PreferenceManager.readUSP(Objects.requireNonNull(context));
                            Calendar c = Calendar.getInstance();
                            String mld = PreferenceManager.readDateNautaQuota(context);
                            // Milliseconds since the last stored quota check. A non-numeric stored
                            // value throws NumberFormatException, which the catch below only logs.
                            long ld = c.getTime().getTime() - Long.valueOf(mld);
                            // 24 × 60 × 60 × 1000 = 86,400,000 ms; the request runs only once more
                            // than a full day has passed.
                            if(ld > 24L * 60 * 60 * 1000){// todo: si es mayot a un dia el calculo de la cuota.
                                // When the stored credentials equal this marker value, or are
                                // empty, no request is sent, but the timestamp is still updated.
                                if(!userPass.equals("cu.lestebang.utiletecsa.usp.load")) {
                                    if(!userPass.equals("")){
                                        String user;
                                        user = userPass.split(":")[0];

                                        if (!user.contains("@")){
                                            user += "@nauta.cu";
                                        }
                                        new getNautaCuota(user, userPass.split(":", 2)[1],percentN, context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }

                                }
                                // Saved whether or not a request was sent, so the next check waits
                                // another full day.
                                PreferenceManager.saveDateNautaQuota(context, String.valueOf(c.getTime().getTime()));
                            }
                        }

                    }catch(Exception e){
                        e.printStackTrace();
                    }


                }
            }
        }

        PreferenceManager.readNotfSpeed(context);
        String action;
        boolean speedOnBar = PreferenceManager.readSpeedOnBar(context);
        // Defaults to false, so a missing extra is treated as having a network.
        boolean noConnectivity = intent.getBooleanExtra(android.net.ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        // todo: Verificacion de conexion para mostrar la notificacion de la velocidad
        if(speedOnBar) {
            action = intent.getAction();
            assert action != null;
            switch(action) {
                case android.net.ConnectivityManager.CONNECTIVITY_ACTION:
                    // With a network, the indicator service is stopped and started again; with no
                    // connectivity, it is only stopped.
                    if(!noConnectivity) {
                        IndicatorServiceHelper.stopService(context);
                        IndicatorServiceHelper.startService(context);
                    }else{
                        IndicatorServiceHelper.stopService(context);
                    }
                    break;
                default:
            }
        }

        // Wi-Fi being switched on follows the same gated start as a Wi-Fi connection above.
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction()) && WifiManager.WIFI_STATE_ENABLED == wifiStateExtra) {
            if(goConnected && !isServiceTimeRuning(context)){
                try{
                    Intent intent_Service = new Intent(context, WifiActiveService.class);
                    intent_Service.putExtra("waitTime", 3000L);
                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
                        context.startForegroundService(intent_Service);
                    }else {
                        context.startService(intent_Service);
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction()) && (WifiManager.WIFI_STATE_DISABLED == wifiStateExtra)) {
            // Resets the stored logout URL to "0" whenever Wi-Fi is switched off.
            SharedPreferences logOutPref = context.getSharedPreferences("URLWifiELogout",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = logOutPref.edit();
            editor.putString("URLWifiELogout_DATA", "0");
            editor.apply();
            // Reopens the gate, so the next Wi-Fi connection can post the notification again.
            goConnected = true;

            // If ChatHeadService is running, this kills the first process whose name equals the
            // package name, which ends that service along with the rest of the process.
            if(isServiceTimeRuning(context))
            {
                ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);;

                List<ActivityManager.RunningAppProcessInfo> listOfProcesses = null;
                if (manager != null) {
                    listOfProcesses = manager.getRunningAppProcesses();
                }
                if (listOfProcesses != null) {
                    for (ActivityManager.RunningAppProcessInfo process : listOfProcesses) {
                        if (process.processName.equals(context.getPackageName())) {
                            android.os.Process.killProcess(process.pid);
                            break;
                        }
                    }
                }

            }

            Log.v(TAG, "Wifi is now disabled");
        }
    }

    /**
     * Detects ChatHeadService by comparing fully qualified class names as strings, so moving or
     * renaming that class makes this always return false. Integer.MAX_VALUE asks for every running
     * service.
     */
    private boolean isServiceTimeRuning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        assert manager != null;
        for (ActivityManager.RunningServiceInfo service : Objects.requireNonNull(manager).getRunningServices(Integer.MAX_VALUE)) {
            if ("cu.lestebang.utiletecsalite.lite.nautaInternet.nauta.bubleTimer.ChatHeadService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Started on a mobile data connection; runs MiCubacelData with all entries from the
     * MiCubacelPref preferences, then stops.
     */
    public static class DataActiveService extends Service{

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {

            SharedPreferences SP = getSharedPreferences("MiCubacelPref", Context.MODE_PRIVATE);
            // Passes every stored entry of that preference file to the task.
            HashMap<String,String> CS_DD = (HashMap<String,String>) SP.getAll();

            final AsyncTask<?, ?, ?> task = new MiCubacelData(CS_DD,getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // Waits for the task on a separate thread, so stopSelf runs only after it finishes or
            // fails, without blocking the main thread.
            new Thread(() -> {
                try {
                    task.get();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // stopSelf(startId) does nothing if a newer start request has arrived, so a later
                // run is not cut short.
                stopSelf(startId);
            }).start();

            // Not recreated by the system if it is killed before it finishes.
            return START_NOT_STICKY;
        }

        @Override
        public void onCreate() {
            super.onCreate();
            try{
                final String CHANNEL_ID = "cu.lestebang.utiletecsa.nautaInternet.nauta.DCL";
                final String CHANNEL_NAME = "Channel Data Cubacel";
                final int ID = 180913;
                // On O and later this must run soon after startForegroundService; 180913 is the
                // non-zero ID of the foreground notification.
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
                    startForeground(ID, NotificationUtils.toServiceFor8(CHANNEL_ID, CHANNEL_NAME, getApplicationContext()));
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static class WifiActiveService extends Service{
        private static final String TAG = "WifiReceiverClearLogout$WifiActiveService";

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {

            // Keeps the 2500 ms default when the intent is null, because getLongExtra on a null
            // intent throws the NullPointerException caught below.
            long waitTime = 2500;
            try{
                waitTime =intent.getLongExtra("waitTime",2500L);
            }catch (NullPointerException ex){
                ex.printStackTrace();
            }

            final WifiManager wifiMan = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            // The Handler is created on the service's main thread; the check runs after waitTime
            // ms, for example 3000 when started by the receiver.
            Handler handler = new Handler();
            handler.postDelayed(() -> {
                WifiInfo wifiInf = null;
                if (wifiMan != null) {
                    wifiInf = wifiMan.getConnectionInfo();
                }

                String macAddress = wifiInf.getMacAddress();
                // getSSID returns the name in double quotes when it is valid UTF-8, which is why
                // createNotification compares against a quoted string.
                String info = wifiInf.getSSID();
                Boolean wifiNotf = PreferenceManager.readWifiNotf(getApplicationContext());
                // The gate is checked again when the delay ends, since it may have closed in the
                // meantime.
                if(WifiReceiverClearLogout.goConnected && wifiNotf) {
                    createNotification(info, macAddress);
                }
                // Stops the service once the check is done, whether or not a notification was
                // posted.
                stopSelf();
            }, waitTime);

            return  START_NOT_STICKY;
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public void onCreate() {
            super.onCreate();
            try{
                final String CHANNEL_ID = "cu.lestebang.utiletecsa.nautaInternet.nauta.WCL";
                final String CHANNEL_NAME = "Channel Logout";
                final int ID = 6493;
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
                    startForeground(ID, NotificationUtils.toServiceFor8(CHANNEL_ID, CHANNEL_NAME, getApplicationContext()));
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Acts only when the SSID is "WIFI_ETECSA": it closes the gate, posts a notification with
         * login and logout actions, and may start an automatic login.
         */
        private void createNotification(final String info, String macEth){
            final Intent intentHome;
            final int NOTIFICATION_ID = 1231;
            intentHome = new Intent(getApplicationContext(), MainActivity.class);
            intentHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intentHome.putExtra("datawifi", true);
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    getApplicationContext(),
                    0,
                    intentHome,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            try{
                if(info.equals("\"WIFI_ETECSA\"")) {
                    // Closed before anything is posted, so later broadcasts do not start the
                    // service again until Wi-Fi is switched off.
                    WifiReceiverClearLogout.goConnected = false;

                    Intent intentL = new Intent(this,NautaBroadcastLogin.class);
                    PendingIntent notification1 = PendingIntent.getBroadcast(this, 12001, intentL, PendingIntent.FLAG_UPDATE_CURRENT);

                    intentL = new Intent(this,NautaBroadcastLogout.class);
                    // Same request code as the login action, but the target receiver class is
                    // different, so the two PendingIntents stay separate.
                    PendingIntent notification2 = PendingIntent.getBroadcast(this, 12001, intentL, PendingIntent.FLAG_UPDATE_CURRENT);

                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){

                        final NotificationUtils notificationUtils = new NotificationUtils(getApplicationContext());
                        boolean notify = false;
                        // On O and later, nothing is posted if a notification with ID 1231 is
                        // already showing, so repeated checks do not post it again.
                        for(StatusBarNotification notification : notificationUtils.getManager().getActiveNotifications()){
                            if(NOTIFICATION_ID == notification.getId()){
                                notify = true;
                                break;
                            }
                        }
                        if(!notify) {
                            Notification.Builder nb = notificationUtils.getAndroidChannelNotification(getApplicationContext().getString(R.string.app_name),
                                    getApplicationContext().getString(R.string.toWifiETECSA))
                                    .setContentIntent(pendingIntent).addAction(R.drawable.ic_play_arrow_black_24dp, getString(R.string.perform_action_login),
                                            notification1).addAction(R.drawable.ic_stop_black_24dp, getString(R.string.perform_action_logout),notification2)
                                    .setSmallIcon(R.drawable.ic_utiletecsamaterial).setTicker(getApplicationContext().getString(R.string.wifiETECSA));
                            notificationUtils.getManager().notify(NOTIFICATION_ID, nb.build());
                        }
                     }else {
                        NotificationCompat.Builder nb = new NotificationCompat.Builder(getApplicationContext());

                        // Older versions auto-cancel the notification on tap, vibrate, and show
                        // the current time.
                        nb.setAutoCancel(true).setDefaults(Notification.DEFAULT_VIBRATE).setWhen(System.currentTimeMillis());
                        nb.setContentIntent(pendingIntent);

                        nb.setContentTitle(getApplicationContext().getString(R.string.app_name))
                                .setContentText(getApplicationContext().getString(R.string.toWifiETECSA))
                                .setSmallIcon(R.drawable.ic_utiletecsamaterial)
                                .addAction(R.drawable.ic_play_arrow_black_24dp, getString(R.string.perform_action_login),
                                        notification1)
                                .addAction(R.drawable.ic_stop_black_24dp, getString(R.string.perform_action_logout),notification2)
                                .setTicker(getApplicationContext().getString(R.string.wifiETECSA));//Esto es para Android Version Anteriores a la Lollipop

                        NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
                        if (nm != null) {
                            nm.notify(NOTIFICATION_ID, nb.build());

                        }
                    }
                    // Automatic login needs the preference on, at least one stored Nauta account,
                    // phone-state permission, and a non-empty stored "user\npassword" value.
                    if(PreferenceManager.readAutoConnectWIFI(getApplicationContext())){
                        List<CPNauta> CPNs;
                        BDCuentasPropias db = new BDCuentasPropias(getApplicationContext());
                        CPNs = db.obtenerRegistroNauta();
                        Util u = new Util(getApplicationContext());
                        if(CPNs.size() > 0 && u.PermissionUERPhoneState()){
                            String uw = PreferenceManager.readWifiNautaUserPass(getApplicationContext());
                            if(!uw.equals("")){
                                // With exactly one account, login runs only if its session user
                                // equals the stored user; with several accounts, login runs
                                // without this check.
                                if (CPNs.size() == 1){

                                    if(CPNs.get(0).getUsuariosesion().equals(uw.split("\n")[0]) ){
                                        // The stored value holds the user on its first line and
                                        // the password on its second; if the second line is
                                        // missing, the exception is caught below and only logged.
                                        new LoginNautaWifiHogar(uw.split("\n")[0], uw.split("\n")[1], getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }

                                }else{
                                    new LoginNautaWifiHogar(uw.split("\n")[0], uw.split("\n")[1], getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }
                        }
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }
}
