package cu.lestebang.utiletecsalite.lite.testing;

import android.content.Context;

import cu.lestebang.utiletecsalite.lite.MyApplication;

/**
 * The app's MyApplication for the tests (robolectric.properties): ACRA is set up as the app
 * declares it, but the JVM's previous uncaught-exception handler is put back afterwards. On a
 * device ACRA ends the app's process after a crash in a background thread (System.exit); here that
 * process is the whole test run.
 */
public class TestApplication extends MyApplication {
    @Override
    protected void attachBaseContext(Context base) {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        super.attachBaseContext(base);
        Thread.setDefaultUncaughtExceptionHandler(before);
    }
}
