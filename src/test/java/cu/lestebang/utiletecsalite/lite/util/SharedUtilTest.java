package cu.lestebang.utiletecsalite.lite.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

import org.jasypt.util.text.BasicTextEncryptor;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSmsManager;

import cu.lestebang.utiletecsalite.lite.BaseActivity;
import cu.lestebang.utiletecsalite.lite.Configuracion.LocaleHelper;
import cu.lestebang.utiletecsalite.lite.R;

@RunWith(RobolectricTestRunner.class)
public class SharedUtilTest {

    private final Locale jvmLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(jvmLocale);
    }

    @Test
    public void storedPasswordsRoundTripAndSentinelsPassThrough() {
        Context c = RuntimeEnvironment.getApplication();
        String stored = EncryptUtils.encode(c, "clave123");
        assertNotEquals("clave123", stored);
        assertEquals("clave123", EncryptUtils.decode(c, stored));
        assertEquals("", EncryptUtils.decode(c, ""));
        assertEquals("", EncryptUtils.decode(c, EncryptUtils.encode(c, "")));
        assertEquals("0", EncryptUtils.decode(c, "0"));
        assertEquals("-1", EncryptUtils.decode(c, "-1"));

        // The transfer PIN is kept with a BasicTextEncryptor keyed by jasyptKey (genConf, Home).
        BasicTextEncryptor pin = new BasicTextEncryptor();
        pin.setPassword(EncryptUtils.jasyptKey(c));
        String pinStored = pin.encrypt("1234");
        BasicTextEncryptor reader = new BasicTextEncryptor();
        reader.setPassword(EncryptUtils.jasyptKey(c));
        assertEquals("1234", reader.decrypt(pinStored));
    }

    @Test
    @Config(qualifiers = "es")
    public void languageChoiceIsKeptAndApplied() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("ES", LocaleHelper.onAttach(app, "es").getString(R.string.locale));
        assertEquals("EN", LocaleHelper.setLocale(app, "en").getString(R.string.locale));
        // A new activity or process picks the saved choice over the default.
        assertEquals("EN", LocaleHelper.onAttach(app, "es").getString(R.string.locale));
        assertEquals("EN", LocaleHelper.onAttach(app).getString(R.string.locale));
        LocaleHelper.setLocale(app, "es");
        assertEquals("ES", LocaleHelper.onAttach(app).getString(R.string.locale));
    }

    @Test
    public void permissionChecksFollowWhatIsGranted() {
        Application app = RuntimeEnvironment.getApplication();
        Util u = new Util(app);
        assertFalse(u.PermissionUECall(app));
        assertFalse(u.PermissionUERPhoneState());
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        assertTrue(u.PermissionUECall(app));
        assertTrue(u.PermissionUERPhoneState());
        assertTrue(u.PermissionUEStorageExt(app));
        // Location needs coarse location as well as phone state; the start-up storage check both
        // storage permissions.
        assertFalse(u.PermissionUELocation(app));
        assertFalse(u.PermissionUEStorageExtInit(app));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(u.PermissionUELocation(app));
        assertTrue(u.PermissionUEStorageExtInit(app));
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        assertFalse(new Util().PermissionUECall(app));
    }

    @Test
    public void smsIsSentAndTheUserIsTold() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        View root = activity.findViewById(android.R.id.content);
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());

        new SendSMS().sendSMSMessage("2266", "tarifa", activity, activity, root);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2266", sms.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("tarifa", sms.getLastSentTextMessageParams().getText());
        TextView shown = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.smsSent, "2266"), shown.getText().toString());
    }

    @Test
    public void networkClassTellsSlowMobileFromWifi() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Connectivity connectivity = new Connectivity();

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, true, NetworkInfo.State.CONNECTED));
        assertTrue(Util.isConected(app));
        assertTrue(connectivity.getNetworkClass(app).contains("2G"));
        assertFalse(connectivity.isConnectedWifi(app));
        assertEquals("EDGE (2G)", connectivity.getNetworkTypeConverted(TelephonyManager.NETWORK_TYPE_EDGE));

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        assertFalse(connectivity.getNetworkClass(app).contains("2G"));

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(connectivity.isConnectedWifi(app));

        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(Util.isConected(app));
        assertFalse(connectivity.isConnectedWifi(app));
    }
}
