package cu.lestebang.utiletecsalite.lite.testing;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runner for tests that reach the device's hidden telephony interface the way callIn.DialerReceiver
 * does (getITelephony().endCall()). SDK 35's ITelephony has no endCall(); the app is compiled
 * against the stand-in in stubs/java, which comes first on the class path. Robolectric's sandbox
 * would still take the SDK's interface from android-all, so this runner leaves that one class to
 * the class path. Tests using it put their phone service behind ShadowServiceManager's "phone".
 */
public class TelephonyStandInRunner extends RobolectricTestRunner {

    public TelephonyStandInRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass("com.android.internal.telephony.ITelephony")
                .build();
    }
}
