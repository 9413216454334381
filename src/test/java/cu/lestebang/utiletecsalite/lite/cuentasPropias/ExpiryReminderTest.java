/*
 * Drives the screen for adding an own account through Robolectric, then checks the stored row, the
 * expiry alarm and the notification that alarm posts. savePropia fills the form, opens and
 * confirms the date picker, sets the reminder box and presses accept. The tests then read the
 * account database, the shadow alarm manager and the shadow notification manager. Dates are
 * compared as dd/MM/yyyy text in the default locale, the same shape the stored expiry date has in
 * the assertions.
 */
package cu.lestebang.utiletecsalite.lite.cuentasPropias;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.CheckBox;
import android.widget.EditText;

import com.rey.material.app.DatePickerDialog;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.cuentasPropias.database.BDCuentasPropias;
import cu.lestebang.utiletecsalite.lite.cuentasPropias.database.CPPropia;
import cu.lestebang.utiletecsalite.lite.util.EncryptUtils;

/** An own account with a picked expiry date arms a reminder that NotificationPublisher posts. */
@RunWith(RobolectricTestRunner.class)
public class ExpiryReminderTest {

    private Application app;
    /**
     * Shadow of the application's alarm manager; the tests read its scheduled alarms and also
     * clear them directly.
     */
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Returns today plus the given number of days as dd/MM/yyyy text; Calendar.add rolls the month
     * over, so 10 days from the 25th of a 30-day month gives the 5th of the next month.
     */
    private static String inDays(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(c.getTime());
    }

    /** Creates an own account in CPNuevoPropiaActivity, picking an expiry date `days` ahead. */
    private CPNuevoPropiaActivity savePropia(String name, int days, boolean remind) {
        CPNuevoPropiaActivity activity = Robolectric.buildActivity(CPNuevoPropiaActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.etNameNP)).setText(name);
        ((EditText) activity.findViewById(R.id.etCodeNP)).setText("4321");
        // Focusing the expiry field is what opens the date picker; idling the main looper lets its
        // dialog fragment attach before it is looked up as the last fragment.
        activity.findViewById(R.id.etExpDateNP).requestFocus();
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> shown = activity.getSupportFragmentManager().getFragments();
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) shown.get(shown.size() - 1)).getDialog();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        // The picker takes the month in Calendar's zero-based form, so it is passed unchanged,
        // with the day and year alongside.
        picker.date(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR));
        // The positive button commits the picked date into the form, and the next idle lets it
        // reach the field before the reminder box and accept button are used.
        picker.findViewById(Dialog.ACTION_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((CheckBox) activity.findViewById(R.id.cbRememberPropia)).setChecked(remind);
        activity.findViewById(R.id.btnAceptarNP).performClick();
        return activity;
    }

    @Test
    public void pickedDateArmsAReminderThatIsPostedAndRearmsTheOthers() throws Exception {
        // another account, stored earlier, expiring in 20 days
        ContentValues other = new ContentValues();
        // Keys are the own-account column names; the code is encoded first because a stored code
        // is read back through EncryptUtils.decode.
        other.put("nombre", "Otra");
        other.put("codigo", EncryptUtils.encode(app, "1"));
        other.put("fechavencimiento", inDays(20));
        new BDCuentasPropias(app).insertarPropia(other);

        CPNuevoPropiaActivity activity = savePropia("Banco", 10, true);

        assertTrue(activity.isFinishing());
        // Index 1 is the account saved through the screen, with the row inserted directly coming
        // first.
        CPPropia saved = new BDCuentasPropias(app).obtenerRegistroPropia().get(1);
        assertEquals("Banco", saved.getNombre());
        assertEquals(inDays(10), saved.getFechavencimiento());
        assertEquals("4321", EncryptUtils.decode(app, saved.getCodigo()));

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        // Clearing the list before firing the alarm means the two alarms counted afterwards are
        // only those armed again while the notification is handled.
        alarms.getScheduledAlarms().clear();

        // Sending the alarm's PendingIntent delivers what the alarm would deliver; idling lets
        // that intent run.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(app.getString(R.string.vencimientoPropia), shadowOf(posted.get(0)).getContentText());
        // Both stored dates parse: the two accounts get their reminders again (request codes = ids).
        assertEquals(2, alarms.getScheduledAlarms().size());
    }

    @Test
    public void noReminderWhenUncheckedOrTooClose() {
        // With the box unchecked and 10 days left nothing is armed; with the box checked, 2 days
        // ahead is expected to be too close, so both checks expect null.
        savePropia("Sin aviso", 10, false);
        assertNull(alarms.getNextScheduledAlarm());
        savePropia("Vence pronto", 2, true);
        assertNull(alarms.getNextScheduledAlarm());
    }
}
