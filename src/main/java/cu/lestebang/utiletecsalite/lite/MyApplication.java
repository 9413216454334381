/*
 * Sets the app locale to "es" when the base context attaches, and starts ACRA crash reporting
 * there if the stored report flag is "1". It keeps a static reference to itself and loads
 * PreferenceManager.readMinsCost into the static centavos at startup. clearApplicationData wipes
 * the app's data and then ends the process. The annotation picks the report fields and a toast
 * notice for ACRA.
 */
package cu.lestebang.utiletecsalite.lite;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import cu.lestebang.utiletecsalite.lite.Configuracion.LocaleHelper;
import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;

import java.io.File;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(
        mailTo = "crash.reports@mail.example",
        customReportContent = { ReportField.APP_VERSION_CODE, ReportField.APP_VERSION_NAME,
                ReportField.PHONE_MODEL, ReportField.CUSTOM_DATA,ReportField.BRAND,
                ReportField.USER_COMMENT, ReportField.DISPLAY, ReportField.BUILD,
                ReportField.STACK_TRACE},
        mode = ReportingInteractionMode.TOAST,
        resToastText = R.string.maacram)
public class MyApplication extends Application {

    // Assigned in onCreate, so getInstance returns null before that point.
    private static MyApplication instance;
    public static final String myNum = "50000001", myNum2 = "50000002";
    // Starts at 35 and is replaced in onCreate by the stored value.
    public static int centavos = 35;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Must run after instance is assigned, because the context is taken through getInstance.
        centavos=PreferenceManager.readMinsCost(MyApplication.getInstance().getApplicationContext());
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Called before onCreate, so the locale wrap and the ACRA start come first. ACRA.init
        // follows super so the application already has its base context.
        super.attachBaseContext(LocaleHelper.onAttach(base,"es"));
        if(PreferenceManager.readReport(base).equals("1")) {
            ACRA.init(this);
        }
    }

    public static MyApplication getInstance(){
        return instance;
    }

    public void clearApplicationData() {
        // From API 19 the system call clears all user data itself. Older versions delete every
        // entry in the app's data directory (the parent of the cache directory) except "lib".
        if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT){
            if(getSystemService(Context.ACTIVITY_SERVICE)!=null) {
                ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).clearApplicationUserData();
            }
        } else {
            File cache = getCacheDir();
            File appDir = new File(cache.getParent());
            if (appDir.exists()) {
                String[] children = appDir.list();
                for (String s : children) {
                    if (!s.equals("lib")) {
                        deleteDir(new File(appDir, s));
                        Log.i("TAG", "File /data/data/APP_PACKAGE/" + s + " DELETED ");
                    }
                }
            }
        }
        // Closes MainActivity's task activities before the process is killed.
        MainActivity.getInstance().finishAffinity();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    // Deletes depth first, removing children before their directory, and returns false at the
    // first failed deletion. A plain file skips the loop and is deleted directly.
    private static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (String s : children) {
                boolean success = deleteDir(new File(dir, s));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }
}
