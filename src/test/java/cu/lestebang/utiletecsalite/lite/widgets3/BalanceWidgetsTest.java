/*
 * Creates each widgets3 provider's widget through ShadowAppWidgetManager, reads its TextViews and
 * clicks its buttons to capture the activity each starts. Values must be saved in
 * PreferenceManager before a widget is created, because the texts are checked as first drawn.
 * setUp grants CALL_PHONE; the last test revokes it and expects a toast instead of a call.
 */
package cu.lestebang.utiletecsalite.lite.widgets3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;

/** The widgets3 home-screen widgets: texts from the saved balances and each button's action. */
@RunWith(RobolectricTestRunner.class)
public class BalanceWidgetsTest {

    private Application app;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
    }

    private View widget(Class<? extends android.appwidget.AppWidgetProvider> provider, int layout) {
        // createWidget draws the provider's first view, and getViewFor returns it, so the widget
        // shows only the values saved before this call.
        return widgets.getViewFor(widgets.createWidget(provider, layout));
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Clicks the view and returns the activity the click started. */
    private Intent click(View root, int id) {
        // Clearing first means a click that starts nothing returns null rather than an earlier
        // activity, which the assertNull checks need.
        shadowOf(app).clearNextStartedActivities();
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void balanceWidgetsShowSavedValuesAndDialTheirQueries() {
        PreferenceManager.saveUSSDMoneyMain(app, "Saldo 12.50 CUC");
        PreferenceManager.saveBono(app, "3.00");
        PreferenceManager.saveBonoNacional(app, "150");
        // "40/600" is split at the slash into the C: and I: amounts. N: comes from the national
        // bonus, 150.
        PreferenceManager.saveUSSDMoneyBolsa(app, "40/600");

        View saldo = widget(WidgetProviderSaldoPrincipal.class, R.layout.wi_saldo_principal);
        assertEquals("$12.50", text(saldo, R.id.tvWiSaldoPrincipal));
        assertEquals("tel:*222%23", click(saldo, R.id.widget_ibSaldoPrincipal).getDataString());

        View bono = widget(WidgetProviderSaldoBono.class, R.layout.wi_saldo_bono);
        // The bonus and national amount are joined as $bonus/nationalMB, here "$3.00/150MB".
        assertEquals("$3.00/150MB", text(bono, R.id.tvWidgetSaldoBono));
        assertEquals("tel:*222*266%23", click(bono, R.id.widget_btnBono).getDataString());

        View internet = widget(WidgetProviderInternet.class, R.layout.wi_saldo_internet);
        assertEquals("C: 40", text(internet, R.id.tvWiBolsaCorreo));
        assertEquals("I: 600", text(internet, R.id.tvWiInternet));
        assertEquals("N: 150", text(internet, R.id.tvWiIntranet));
        assertEquals("tel:*222*328%23", click(internet, R.id.tvWiInternet).getDataString());
        // The internet widget's texts are clickable. I: dials the *222*328# query and N: dials the
        // *222*266# query.
        assertEquals("tel:*222*266%23", click(internet, R.id.tvWiIntranet).getDataString());

        View bolsa = widget(WidgetProviderSaldoBolsaNauta.class, R.layout.wi_saldo_bolsa);
        assertEquals("tel:*222*328%23", click(bolsa, R.id.widget_btnBolsa).getDataString());
    }

    @Test
    public void planFriendAndApnWidgets() {
        View planes = widget(WidgetProviderAllInOnePlan.class, R.layout.wi_planes_in_one);
        assertEquals("tel:*222*328%23", click(planes, R.id.ibWidgetBolsaNauta).getDataString());
        assertEquals("tel:*222*767%23", click(planes, R.id.ibWidgetPlanSMS).getDataString());
        assertEquals("tel:*222*869%23", click(planes, R.id.ibWidgetPlanVoz).getDataString());
        assertEquals("tel:*222*264%23", click(planes, R.id.ibWidgetPlanAmigo).getDataString());

        // Entries are separated by commas, with an optional -Name after the number. The trailing
        // comma adds no third entry.
        PreferenceManager.saveFriendsNums(app, "5351111111-Ana,5352222222,");
        View amigos = widget(WidgetProviderAmigo.class, R.layout.wi_amigos);
        // A named friend shows the number and name on two lines. A slot with no entry shows "Sin
        // amigo", and tapping it starts no activity.
        assertEquals("5351111111\nAna", text(amigos, R.id.widget_btnAmigo1));
        assertEquals("5352222222", text(amigos, R.id.widget_btnAmigo2));
        assertEquals("Sin amigo", text(amigos, R.id.widget_btnAmigo3));
        assertEquals("tel:5351111111", click(amigos, R.id.widget_btnAmigo1).getDataString());
        assertEquals("tel:5352222222", click(amigos, R.id.widget_btnAmigo2).getDataString());
        assertNull(click(amigos, R.id.widget_btnAmigo3));

        View apn = widget(WidgetProviderAPN.class, R.layout.wi_apn);
        // The APN widget opens the system APN settings screen instead of dialling.
        assertEquals(Settings.ACTION_APN_SETTINGS, click(apn, R.id.widget_btnAPN).getAction());
    }

    @Test
    public void withoutCallPermissionATapOnlyToasts() {
        // Runs after setUp, so it undoes the CALL_PHONE grant for this test only.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        View saldo = widget(WidgetProviderSaldoPrincipal.class, R.layout.wi_saldo_principal);
        // Without the permission, a tap on the widget's layout starts no activity and only shows
        // the "Permiso denegado" toast.
        assertNull(click(saldo, R.id.rlWSaldoPrincipal));
        assertEquals("Permiso denegado", ShadowToast.getTextOfLatestToast());
    }
}
