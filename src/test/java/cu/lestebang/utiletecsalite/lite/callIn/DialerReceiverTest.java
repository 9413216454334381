/*
 * Robolectric tests for the incoming-call receiver and the services it starts. setUp registers
 * PhoneService as the binder behind TELEPHONY_SERVICE, so every end-call request the receiver
 * makes increments a counter. It also grants the call and contacts permissions, allows overlays,
 * enables the receiver and adds one contact. Each test drives the receiver through state(), which
 * sets the shadow call state, broadcasts PHONE_STATE_CHANGED and idles the main looper. The tests
 * then read the end-call count, the overlay views, the started and stopped services, the spoken
 * text or the dialog. Rules and display options are written to preferences before each call is
 * simulated.
 */
package cu.lestebang.utiletecsalite.lite.callIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Environment;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.WindowManager;

import com.android.internal.telephony.ITelephony;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.testing.TelephonyStandInRunner;
import cu.lestebang.utiletecsalite.lite.testing.TestProviders;
import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;

@RunWith(TelephonyStandInRunner.class)
public class DialerReceiverTest {

    /** The device's phone service: counts the end-call requests it gets. */
    static class PhoneService implements ITelephony, IInterface {
        /**
         * Total end-call requests since this instance was created; call() compares it before and
         * after a ring.
         */
        int endCalls;

        @Override
        public boolean endCall() {
            // Every request is counted and reported as successful.
            endCalls++;
            return true;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    private Application app;
    private ShadowTelephonyManager tm;
    /**
     * Created once per test instance, so the count starts at zero in each test.
     */
    private final PhoneService phone = new PhoneService();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The service cache would ask the stand-in for its binder, which it does not declare.
        ReflectionHelpers.setStaticField(TelephonyManager.class, "sServiceHandleCacheEnabled", false);
        // Code that asks the service manager for the telephony binder gets this PhoneService
        // instance.
        ShadowServiceManager.addBinderService(Context.TELEPHONY_SERVICE, phoneClass(), phone);
        tm = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS);
        // Lets the overlay service add its window in the display tests.
        ShadowSettings.setCanDrawOverlays(true);
        // The notification settings enable the receiver.
        app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, DialerReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        // Ana is the known contact the "noagenda" rule must let through.
        TestProviders.contacts().addContact("Ana", "52123456");
        // The phone starts idle.
        state(TelephonyManager.EXTRA_STATE_IDLE, TelephonyManager.CALL_STATE_IDLE, null);
    }

    @After
    public void tearDown() {
        // Reverts setUp's change to the static cache flag. It also lets IncomingCallService drop
        // view state left from this test, so the next test's overlay list starts empty.
        ReflectionHelpers.setStaticField(TelephonyManager.class, "sServiceHandleCacheEnabled", true);
        IncomingCallService.clearView(app);
    }

    /**
     * ITelephony.class is not statically typed as Class<? extends IInterface>, so a raw cast is
     * needed to satisfy addBinderService. PhoneService itself implements both interfaces.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Class<? extends IInterface> phoneClass() {
        return (Class) ITelephony.class;
    }

    /**
     * Idling the main looper makes the receiver, and anything it posts, run before this method
     * returns.
     */
    private void state(String extra, int callState, String number) {
        tm.setCallState(callState, number);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, extra));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Rings with the given number, then returns to idle so the next ring starts fresh. Returns how
     * many end-call requests the ring caused; 0 means the call was let through.
     */
    private int call(String number) {
        int before = phone.endCalls;
        state(TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.CALL_STATE_RINGING, number);
        state(TelephonyManager.EXTRA_STATE_IDLE, TelephonyManager.CALL_STATE_IDLE, null);
        return phone.endCalls - before;
    }

    /**
     * The views added to the WindowManager, read from its Robolectric shadow.
     */
    private static java.util.List<android.view.View> overlays(WindowManager wm) {
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    /**
     * Writes the three rule preferences: the lock mode, the comma-terminated list of blocked
     * numbers, and the list of exceptions.
     */
    private void rules(String lock, String lockedNums, String exceptions) {
        PreferenceManager.saveLockedCall(app, lock);
        PreferenceManager.saveLockedCallNum(app, lockedNums);
        PreferenceManager.saveExCallNum(app, exceptions);
    }

    @Test
    public void callsMatchingTheSavedRulesReachTheEndCallRequest() {
        // With all three rules empty, nothing is ended.
        rules("", "", "");
        assertEquals(0, call("52998877"));

        rules("todas", "", "");
        assertTrue(call("52998877") > 0);
        // Exception "998877," still matches 5352998877, a longer number that contains it, so the
        // call is let through despite "todas".
        rules("todas", "", "998877,");
        assertEquals(0, call("5352998877"));

        // "{99}" ends 995352998899 but lets 52998877 through.
        rules("{99}", "", "");
        assertTrue(call("995352998899") > 0);
        assertEquals(0, call("52998877"));

        // "noagenda" ends an unknown number and lets Ana's 52123456 through.
        rules("noagenda", "", "");
        assertTrue(call("52998877") > 0);
        assertEquals(0, call("52123456"));

        // "fix" ends 78123456 but lets the mobile number +5352998877 through.
        rules("fix", "", "");
        assertTrue(call("78123456") > 0);
        assertEquals(0, call("+5352998877"));

        // "anonimas" ends only a ring with a null number.
        rules("anonimas", "", "");
        assertTrue(call(null) > 0);
        assertEquals(0, call("52998877"));

        // Blocked entry 52998877 also catches 5352998877, while 52112233 passes.
        rules("", "52998877,", "");
        assertTrue(call("5352998877") > 0);
        assertEquals(0, call("52112233"));
    }

    @Test
    public void withoutThePermissionsTheCallOnlyGetsAToast() {
        // With READ_CONTACTS denied, even "todas" ends nothing and the receiver only shows the
        // check-permissions toast.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        rules("todas", "", "");
        assertEquals(0, call("52998877"));
        assertEquals(app.getString(R.string.dialerRCheckPerm), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Builds the lookup database under external storage, with one movil row that names 5352223344.
     * mkdirs is needed because openOrCreateDatabase does not create missing folders.
     */
    private static void phoneDb() {
        File file = new File(Environment.getExternalStorageDirectory(), "UtilETECSAContact2BD/Contact2BD");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE fix (number TEXT, name TEXT, address TEXT, province TEXT)");
        db.execSQL("CREATE TABLE movil (number TEXT, name TEXT, ident TEXT, address TEXT, province TEXT)");
        db.execSQL("INSERT INTO movil VALUES ('5352223344', 'LUIS PEREZ', '85031212345', 'CALLE 23', '7')");
        db.close();
    }

    @Test
    public void callerIsNamedOnTheOverlayWhoseButtonsActAndTheCallClearsIt() {
        phoneDb();
        rules("", "", "");
        // These preferences select the bar-style overlay placed at the top of the screen; "up"
        // leads to Gravity.TOP below.
        PreferenceManager.savenotf99(app, "1");
        PreferenceManager.saveNotType(app, "Barra");
        PreferenceManager.savePositionNotf(app, "up");

        state(TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.CALL_STATE_RINGING, "5352223344");
        // Robolectric records the startService call but does not run the service, so the test
        // builds the service from that intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(IncomingCallService.class.getName(), started.getComponent().getClassName());
        ServiceController<IncomingCallService> overlay =
                Robolectric.buildService(IncomingCallService.class, started).create().startCommand(0, 1);

        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        assertEquals(1, overlays(wm).size());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlays(wm).get(0).getLayoutParams();
        assertEquals(Gravity.TOP, params.gravity);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);
        // The text has three lines: the call label, the number, and the name found in the database
        // row.
        assertEquals("LLamada normal\n5352223344\nLUIS PEREZ", IncomingCallService.txtIncomingnumber.getText().toString());
        assertEquals(Color.BLACK, IncomingCallService.txtIncomingnumber.getCurrentTextColor());

        android.view.View view = overlays(wm).get(0);
        // SMS, add-contact and call-back each start an activity built from the ringing number;
        // add-contact also carries the name from the database.
        view.findViewById(R.id.ibSMSOnNotf).performClick();
        Intent sms = shadowOf(app).getNextStartedActivity();
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals("5352223344", sms.getStringExtra("address"));
        view.findViewById(R.id.ibAddContactNotf).performClick();
        Intent add = shadowOf(app).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.Insert.ACTION, add.getAction());
        assertEquals("LUIS PEREZ", add.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("5352223344", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        view.findViewById(R.id.ibCallOnNotf).performClick();
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, back.getAction());
        assertEquals("tel:5352223344", back.getDataString());

        // Answering clears the overlay and stops its service.
        state(TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.CALL_STATE_OFFHOOK, "5352223344");
        // Going off-hook removes the overlay and stops the service.
        assertTrue(overlays(wm).isEmpty());
        assertEquals(IncomingCallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        state(TelephonyManager.EXTRA_STATE_IDLE, TelephonyManager.CALL_STATE_IDLE, null);
        // Destroys the first service before the second ring builds a new one.
        overlay.destroy();

        // An unknown caller that costs the callee: red, and the close button takes it down.
        state(TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.CALL_STATE_RINGING, "78123456");
        // 78123456 is in neither the contacts nor the database, so it is shown as "Desconocido" in
        // red under the "Tú pagas!" label.
        overlay = Robolectric.buildService(IncomingCallService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertEquals("Tú pagas!\n78123456\nDesconocido", IncomingCallService.txtIncomingnumber.getText().toString());
        assertEquals(Color.RED, IncomingCallService.txtIncomingnumber.getCurrentTextColor());
        // The overlay's close button removes the view, and the service stops itself.
        overlays(wm).get(0).findViewById(R.id.aicallClose).performClick();
        assertTrue(overlays(wm).isEmpty());
        assertTrue(shadowOf(overlay.get()).isStoppedBySelf());
    }

    @Test
    public void voiceNoticeSpeaksTheCallerWithoutTheNumberAndStops() {
        rules("", "", "");
        // Voice notice is on, and the second flag drops the number, so only the label and the name
        // are spoken.
        PreferenceManager.saveVoiceNotf(app, true);
        PreferenceManager.saveVoiceNotfNotNum(app, true);

        state(TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.CALL_STATE_RINGING, "78123456");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(IncomingCallVoiceService.class.getName(), started.getComponent().getClassName());
        ServiceController<IncomingCallVoiceService> voice =
                Robolectric.buildService(IncomingCallVoiceService.class, started).create().startCommand(0, 1);
        // The voice service runs in the foreground, so it has posted a notification.
        assertFalse(shadowOf(voice.get()).getLastForegroundNotification() == null);

        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow does not call onInit by itself, so the test reports a successful init, which
        // triggers the speech.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Tú pagas!. Desconocido", shadowOf(tts).getLastSpokenText());
        // Idling lets the service's stop run after it speaks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(voice.get()).isStoppedBySelf());
        // The ring started only the voice service and no other.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void dialogVariantShowsTheCallerInAnOverlayDialog() {
        rules("", "", "");
        PreferenceManager.savenotf99(app, "1");
        // "Diálogo" selects an AlertDialog instead of the bar overlay.
        PreferenceManager.saveNotType(app, "Diálogo");

        state(TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.CALL_STATE_RINGING, "78123456");
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, dialog.getWindow().getAttributes().type);
        // The dialog message holds only the number and the name, without the label line.
        assertEquals("78123456\nDesconocido", shadowOf(dialog).getMessage().toString());
        // The negative button dismisses the dialog once the looper runs.
        dialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
