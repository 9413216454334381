/*
 * Exercises the signal screen's coverage tab and its live readings against telephony and
 * connectivity state set through Robolectric shadows. gsmSignal and onMobileNetwork are public
 * static so the coverage-record and IMEI tests reuse the same mobile network and readings.
 * phoneServiceWithNeighbours plugs a proxy phone service into the service manager so the neighbour
 * query has an answer. The first test opens the screen from the navigation drawer with permissions
 * granted and follows readings through to the signal bar; the second hosts the coverage fragment
 * alone without permissions. The network and phone service are set before the coverage tab is
 * opened, so the fragment sees them when it is created.
 */
package cu.lestebang.utiletecsalite.lite.gsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.os.Binder;
import android.os.IInterface;
import android.telephony.NeighboringCellInfo;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import cu.lestebang.utiletecsalite.lite.MainActivity;
import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.gsm.coberturaGSM.SignalStrengthFragment;

@RunWith(RobolectricTestRunner.class)
public class GsmScreenTest {

    /** Signal as the modem reports it: a GSM cell at rssi dBm (-93 dBm is ASU 10). */
    public static SignalStrength gsmSignal(int rssi) {
        // Only the GSM part carries a value, with bit error rate 0 and timing advance
        // Integer.MAX_VALUE; the rssi is in dBm, and ASU follows as (dBm + 113) / 2, so -93 gives
        // 10 and -75 gives 19.
        return new SignalStrength(new CellSignalStrengthCdma(), new CellSignalStrengthGsm(rssi, 0, Integer.MAX_VALUE),
                new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(),
                new CellSignalStrengthNr());
    }

    public static void onMobileNetwork(Context app, int cid) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // An active mobile connection of type EDGE is what the coverage tab shows as 2G.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, true, NetworkInfo.State.CONNECTED));
        ShadowTelephonyManager tm = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        GsmCellLocation location = new GsmCellLocation();
        // LAC 120 with the given cell id; the id is the number that follows "Celda:" in the
        // network line.
        location.setLacAndCid(120, cid);
        tm.setCellLocation(location);
    }

    @SuppressWarnings("unchecked")
    static void phoneServiceWithNeighbours(List<NeighboringCellInfo> cells) {
        // The device's phone service (the SDK's ITelephony), answering the neighbour query.
        Class<? extends IInterface> phone = (Class<? extends IInterface>) ReflectionHelpers.loadClass(GsmScreenTest.class.getClassLoader(),
                "com.android.internal.telephony.ITelephony");
        // A dynamic proxy implements the interface loaded by name, since the test cannot refer to
        // that class directly.
        IInterface service = (IInterface) Proxy.newProxyInstance(phone.getClassLoader(), new Class<?>[]{phone},
                (proxy, method, args) -> {
                    if (method.getName().equals("getNeighboringCellInfo")) return cells;
                    // asBinder answers with a Binder so any caller asking the service for its
                    // binder gets one rather than null.
                    if (method.getName().equals("asBinder")) return new Binder();
                    Class<?> type = method.getReturnType();
                    // Every other call answers with a default; a proxy handler that returns null
                    // for a primitive return type makes the call throw NullPointerException, so
                    // boolean, int and long get false, 0 and 0L.
                    return type == boolean.class ? false : type == int.class ? 0 : type == long.class ? 0L : null;
                });
        ShadowServiceManager.addBinderService(Context.TELEPHONY_SERVICE, phone, service);
    }

    @Test
    public void coverageTabShowsNetworkCellLiveSignalAndNeighbours() {
        Application app = RuntimeEnvironment.getApplication();
        // Coarse location and phone state are granted first so the tab reads the cell and its
        // neighbours; the second test shows a permission request being made without them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        // The terms preference is stored before the activity is built, so it is already set when
        // MainActivity starts.
        cu.lestebang.utiletecsalite.lite.util.PreferenceManager.saveTerm(app, "OK");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The network is set after setup but before the drawer item is used, so the coverage
        // fragment finds it.
        onMobileNetwork(activity, 4321);
        ShadowTelephonyManager tm = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
        // The modem's list of neighbouring cells, as the phone service hands it on.
        NeighboringCellInfo neighbour = new NeighboringCellInfo(6, "0000162e", TelephonyManager.NETWORK_TYPE_GPRS);
        // The proxy hands back this one-element list whenever the neighbour query is made.
        phoneServiceWithNeighbours(Collections.singletonList(neighbour));

        // The drawer's "señal" item.
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_senal, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The drawer action puts the GSM fragment into the body container, where it is found by
        // the container id.
        gsmFragment gsm = (gsmFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container_body);
        TabLayout tabs = gsm.getView().findViewById(R.id.tabsGSM);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Cobertura", ((TextView) tabs.getTabAt(0).getCustomView()).getText().toString());
        assertEquals("IMEI", ((TextView) tabs.getTabAt(1).getCustomView()).getText().toString());
        ViewPager pager = gsm.getView().findViewById(R.id.viewpagerGSM);
        assertEquals(0, pager.getCurrentItem());

        // The pager's first child fragment is the coverage page, matching current item 0.
        Fragment coverage = gsm.getChildFragmentManager().getFragments().get(0);
        assertTrue(coverage instanceof SignalStrengthFragment);
        View v = coverage.getView();
        // The network class comes from EDGE and the cell id from onMobileNetwork.
        assertEquals("2G Celda: 4321", ((TextView) v.findViewById(R.id.tvTipoRedM)).getText().toString());
        // Setting the signal on the shadow telephony manager delivers it to registered listeners
        // at once, so the bar is checked without idling.
        tm.setSignalStrength(gsmSignal(-93));
        // The bar keeps the ASU in its float value field: (-93 + 113) / 2 = 10.
        assertEquals(10f, (Float) ReflectionHelpers.getField(v.findViewById(R.id.bar_view), "value"), 0f);
        String near = ((TextView) v.findViewById(R.id.tvNearRadioBase)).getText().toString();
        // The neighbour reported ASU 6, so its dBm is -113 + 2 × 6 = -101; the whole text is the
        // assertion message, so a mismatch prints it.
        assertTrue(near, near.contains("Celda: 5678 Red: GPRS (2G) ASU: 6 dBm: -101"));
        assertTrue(((TextView) v.findViewById(R.id.tvTMMSND)).getText().toString().contains("EDGE"));

        // A new reading moves the bar.
        tm.setSignalStrength(gsmSignal(-75));
        // (-75 + 113) / 2 = 19.
        assertEquals(19f, (Float) ReflectionHelpers.getField(v.findViewById(R.id.bar_view), "value"), 0f);
    }

    @Test
    public void withoutLocationPermissionOnlyTheNetworkClassShowsAndPermissionIsAsked() {
        Application app = RuntimeEnvironment.getApplication();
        // A bare AppCompatActivity hosts the fragment with no permissions granted, so the
        // fragment's own permission request can be read from the activity shadow.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        onMobileNetwork(activity, 4321);
        SignalStrengthFragment coverage = new SignalStrengthFragment();
        // commitNow attaches the fragment synchronously, so its view exists for the checks that
        // follow.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, coverage).commitNow();

        assertEquals("2G", ((TextView) coverage.getView().findViewById(R.id.tvTipoRedM)).getText().toString());
        // Without location permission no reading reaches the bar, and its value field stays null.
        assertEquals(null, ReflectionHelpers.getField(coverage.getView().findViewById(R.id.bar_view), "value"));
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // Coarse location is the first permission in the request.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, asked[0]);
    }
}
