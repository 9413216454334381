/*
 * Checks the IMEI tab of the signal screen against local test servers for its two lookup options:
 * a web page guarded by a cookie, a csrf token and a captcha, and a REST check without captcha.
 * The servers are routed and started once for the whole class. open brings the app to the tab with
 * the device IMEI prefilled, and waitFor polls while the tab's background requests post their
 * results back to the main looper. Each test types into the form, presses check and reads the
 * answer text view.
 */
package cu.lestebang.utiletecsalite.lite.gsm.imei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cu.lestebang.utiletecsalite.lite.MainActivity;
import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.gsm.gsmFragment;
import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;
import cu.lestebang.utiletecsalite.lite.gsm.GsmScreenTest;
import replacement.ImeiServer;
import replacement.MiCubacelServer;
import replacement.Servers;

@RunWith(RobolectricTestRunner.class)
public class ImeiCheckTest {
    /**
     * Shared by all tests so they can ask which captcha it last issued; it knows one IMEI and the
     * model name to report for it.
     */
    private static final ImeiServer SERVER = new ImeiServer();

    @BeforeClass
    public static void startServers() throws Exception {
        SERVER.addImei("356938035643809", "Samsung Galaxy J2 Prime");
        // Each host is routed to its server before the servers start, so the app's requests are
        // answered locally.
        Servers.route(ImeiServer.HOST, SERVER);
        Servers.route(MiCubacelServer.HOST, new MiCubacelServer());
        Servers.start();
    }

    private static void waitFor(BooleanSupplier done) {
        // Polls for up to 15 seconds, idling the main looper each round so results posted from
        // background threads reach the views, and stops early on interrupt; it never fails by
        // itself, so callers assert afterwards.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        // A last idle runs whatever the final poll left queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private imeiFragment open() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PreferenceManager.saveTerm(app, "OK");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        GsmScreenTest.onMobileNetwork(activity, 4321);
        // The device id matches the IMEI the server knows, and the tab copies it into its code
        // field.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        // The drawer's "señal" item, then the IMEI tab.
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_senal, 0);
        shadowOf(Looper.getMainLooper()).idle();
        gsmFragment gsm = (gsmFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container_body);
        ((TabLayout) gsm.getView().findViewById(R.id.tabsGSM)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        imeiFragment fragment = (imeiFragment) gsm.getChildFragmentManager().getFragments().get(1);
        return fragment;
    }

    @Test
    public void etecsaPageCheckWithCaptchaAndCsrf() {
        imeiFragment fragment = open();
        View v = fragment.getView();
        EditText imei = v.findViewById(R.id.etIMEICode);
        assertEquals("356938035643809", imei.getText().toString());
        // The page, its cookie, csrf token and captcha image load as the tab opens.
        waitFor(() -> v.findViewById(R.id.ivCaptcha).getVisibility() == View.VISIBLE);
        assertTrue(((android.widget.ImageView) v.findViewById(R.id.ivCaptcha)).getDrawable() != null);
        TextView answer = v.findViewById(R.id.tvErrorIMEI);

        // A mistyped code is refused; the page then reloads with a new captcha.
        String shown = SERVER.lastCaptcha();
        ((EditText) v.findViewById(R.id.etCAPTCHACode)).setText("x" + shown);
        // The entry is the issued captcha with an x in front, so it cannot match and the server
        // refuses it.
        v.findViewById(R.id.btnCheckIMEI).performClick();
        // Waiting for a new captcha as well ensures the reloaded page is in place before the
        // correct code is typed; otherwise the next entry could be the previous captcha.
        waitFor(() -> answer.getVisibility() == View.VISIBLE && !shown.equals(SERVER.lastCaptcha()));
        assertEquals("El código de seguridad es incorrecto", answer.getText().toString());

        ((EditText) v.findViewById(R.id.etCAPTCHACode)).setText(SERVER.lastCaptcha());
        v.findViewById(R.id.btnCheckIMEI).performClick();
        waitFor(() -> answer.getText().toString().contains("homologado"));
        // The answer quotes the IMEI and the model name the server was given in startServers.
        assertEquals("El IMEI 356938035643809 está homologado (Samsung Galaxy J2 Prime)", answer.getText().toString());
    }

    @Test
    public void captchaShowsAgainAfterSwitchingBack() {
        View v = open().getView();
        android.widget.ImageView captcha = v.findViewById(R.id.ivCaptcha);
        waitFor(() -> captcha.getDrawable() != null);
        Spinner op = v.findViewById(R.id.spOpIMEI);
        // Option 1 is the REST check; switching to it and back to 0 must bring the captcha image
        // back into view.
        op.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        op.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, captcha.getVisibility());
    }

    @Test
    public void miCubacelRestCheckAndInfoDialog() {
        imeiFragment fragment = open();
        View v = fragment.getView();
        TextView answer = v.findViewById(R.id.tvErrorIMEI);
        ((Spinner) v.findViewById(R.id.spOpIMEI)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The REST option hides the captcha field.
        assertEquals(View.GONE, v.findViewById(R.id.etCAPTCHACode).getVisibility());

        // The prefilled IMEI is expected to come back as registered.
        v.findViewById(R.id.btnCheckIMEI).performClick();
        waitFor(() -> answer.getText().toString().equals("El IMEI está registrado en la red"));
        assertEquals("El IMEI está registrado en la red", answer.getText().toString());

        ((EditText) v.findViewById(R.id.etIMEICode)).setText("356938035643817");
        // A different IMEI is expected to come back as not registered.
        v.findViewById(R.id.btnCheckIMEI).performClick();
        waitFor(() -> answer.getText().toString().equals("El IMEI no está registrado en la red"));
        assertEquals("El IMEI no está registrado en la red", answer.getText().toString());

        v.findViewById(R.id.btnInfoIMEI).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The info dialog is a material DialogFragment added to the IMEI fragment's manager.
        assertTrue(fragment.getFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof com.rey.material.app.DialogFragment));
    }
}
