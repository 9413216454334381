/*
 * Runs the mail tab of the internet screen against a local mail server holding two mailboxes,
 * created once for the class. The tests cover saving the login to preferences and restoring it,
 * showing mailbox use as text and a progress bar, and deleting one chosen folder. They also cover
 * the percent alert that needs a saved login, the wrong-password toast and the background quota
 * check that posts a notification. UI actions start background work, so waitFor idles the main
 * looper until a condition holds and fails the test on time-out.
 */
package cu.lestebang.utiletecsalite.lite.nautaInternet.correo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cu.lestebang.utiletecsalite.lite.MainActivity;
import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.nautaInternet.nautaInternetFragment;
import cu.lestebang.utiletecsalite.lite.testing.Dovecot;
import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;

/** Nauta mail against dovecot: saved login, quota alert percent, mailbox use, clean-up, daily quota notice. */
@RunWith(RobolectricTestRunner.class)
public class CorreoFragmentTest {

    @BeforeClass
    public static void mailbox() throws Exception {
        Dovecot.addUser("maria@nauta.cu", "clave123", 10240);
        // Message sizes 3300 × 1024, 600 × 1024 and 2000 sum to 3,995,600; against quota 10240 the
        // tab is expected to report 3 of 10.
        Dovecot.deliver("maria@nauta.cu", "INBOX", 3300 * 1024);
        Dovecot.deliver("maria@nauta.cu", "Sent", 600 * 1024);
        Dovecot.deliver("maria@nauta.cu", "Sent", 2000);
        // The second mailbox holds only the INBOX message, and its use is expected to fall between
        // the 20 and 50 percent thresholds of the quota test.
        Dovecot.addUser("luis@nauta.cu", "clave123", 10240);
        Dovecot.deliver("luis@nauta.cu", "INBOX", 3300 * 1024);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 400 rounds of 50 ms, about 20 seconds, each idling the main looper so results
        // posted from background threads reach the views.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // A condition still false after the last round fails the test with "timed out".
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The app opened on the Nauta screen; the mail tab is its second page. */
    private static MainActivity open() {
        // Setup followed by an idle lets the internet screen's pager and fragments attach before
        // page 1 is selected.
        MainActivity a = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("datawifi", true)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewPager) a.findViewById(R.id.viewpagerNI)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    @Test
    public void savesLoginShowsMailboxUseAndCleansChosenFolder() throws Exception {
        MainActivity a = open();
        ((EditText) a.findViewById(R.id.etEmail)).setText("maria");
        ((EditText) a.findViewById(R.id.etPasswordEmail)).setText("clave123");
        // Checking the save box stores user and password joined by a colon.
        a.findViewById(R.id.cbSaveUP).performClick();
        assertEquals("maria:clave123", PreferenceManager.readUSP(a));

        a.findViewById(R.id.btnEmailInfo).performClick();
        TextView use = a.findViewById(R.id.tvDescripcionEmail);
        waitFor(() -> use.getText().length() > 0);
        // Use is shown in whole numbers, 10 for the quota and 3 used, and the bar takes the same
        // two values as max and progress.
        assertEquals(a.getString(R.string.usedStorage, "10", "3"), use.getText().toString());
        ProgressBar bar = a.findViewById(R.id.firstBar);
        assertEquals(10, bar.getMax());
        assertEquals(3, bar.getProgress());

        a.findViewById(R.id.btnEmailClean).performClick();
        // The folder list comes after a server round trip, so both the dialog and its list view
        // are awaited.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView() != null);
        AlertDialog folders = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListView list = folders.getListView();
        int sent = -1;
        for (int i = 0; i < list.getCount(); i++) if ("Sent".equals(list.getItemAtPosition(i).toString())) sent = i;
        assertEquals("TODO", list.getItemAtPosition(0).toString());
        // Choosing Sent and confirming deletes only that folder's messages: Sent ends empty and
        // INBOX keeps its one message.
        list.performItemClick(list.getChildAt(sent), sent, sent);
        folders.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> a.getString(R.string.deleted).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, Dovecot.count("maria@nauta.cu", "Sent"));
        assertEquals(1, Dovecot.count("maria@nauta.cu", "INBOX"));
    }

    @Test
    public void savedPasswordWithColonIsRestoredWhole() {
        // Only the first colon splits user from password, so a password containing colons comes
        // back whole.
        PreferenceManager.saveUSP(RuntimeEnvironment.getApplication(), "maria@nauta.cu:cla:ve");
        MainActivity a = open();
        assertEquals("maria@nauta.cu", ((EditText) a.findViewById(R.id.etEmail)).getText().toString());
        assertEquals("cla:ve", ((EditText) a.findViewById(R.id.etPasswordEmail)).getText().toString());
    }

    @Test
    public void percentAlertNeedsSavedLoginAndWrongPasswordIsReported() throws Exception {
        // With an empty saved login the percent box must stay unchecked and show the
        // notifySaveNautaMail toast.
        PreferenceManager.saveUSP(RuntimeEnvironment.getApplication(), "");
        MainActivity a = open();
        a.findViewById(R.id.cbNotificar).performClick();
        assertEquals(a.getString(R.string.notifySaveNautaMail), ShadowToast.getTextOfLatestToast());
        assertFalse(((android.widget.CheckBox) a.findViewById(R.id.cbNotificar)).isChecked());

        PreferenceManager.saveUSP(a, "maria@nauta.cu:clave123");
        a.findViewById(R.id.cbNotificar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        com.rey.material.app.DialogFragment dialog = null;
        // The percent dialog lives in the child manager of nautaInternetFragment, so it is
        // searched for there.
        for (Fragment screen : a.getSupportFragmentManager().getFragments())
            if (screen instanceof nautaInternetFragment)
                for (Fragment x : screen.getChildFragmentManager().getFragments())
                    if (x instanceof com.rey.material.app.DialogFragment) dialog = (com.rey.material.app.DialogFragment) x;
        ((SeekBar) dialog.getDialog().findViewById(R.id.seekBarNP)).setProgress(30);
        dialog.getDialog().findViewById(com.rey.material.app.Dialog.ACTION_POSITIVE).performClick();
        // The seek bar's 30 is stored as the text "30".
        assertEquals("30", PreferenceManager.readPercentN(a));

        ((EditText) a.findViewById(R.id.etEmail)).setText("maria@nauta.cu");
        ((EditText) a.findViewById(R.id.etPasswordEmail)).setText("otra");
        // Resetting toasts lets the wait below see only the toast caused by the wrong password.
        ShadowToast.reset();
        a.findViewById(R.id.btnEmailInfo).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(a.getString(R.string.checkDataInputMail2), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dailyQuotaCheckNotifiesOnlyAboveThePercent() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes user, password, percent threshold and context, and runs on the thread pool; the
        // test waits until the task reports FINISHED.
        AsyncTask<Void, Void, Void> high = new getNautaCuota("luis@nauta.cu", "clave123", "50", c).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        waitFor(() -> high.getStatus() == AsyncTask.Status.FINISHED);
        // With a threshold of 50 the mailbox's use stays below it, so nothing is posted.
        assertEquals(0, shadowOf(nm).getAllNotifications().size());

        AsyncTask<Void, Void, Void> low = new getNautaCuota("luis@nauta.cu", "clave123", "20", c).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        waitFor(() -> low.getStatus() == AsyncTask.Status.FINISHED);
        // With a threshold of 20 a notification appears under id 112018, with the quota title and
        // the same 10 and 3 figures as the tab.
        Notification n = shadowOf(nm).getNotification(112018);
        assertEquals(c.getString(R.string.mailCuota), shadowOf(n).getContentTitle().toString());
        assertEquals(c.getString(R.string.usedStorage, "10", "3"), shadowOf(n).getContentText().toString());
    }
}
