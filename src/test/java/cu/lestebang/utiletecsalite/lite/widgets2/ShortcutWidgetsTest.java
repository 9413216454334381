/*
 * Draws FullUSSDWidgetProvider, WidgetProviderAllInOne and Call99Widget with balances saved in
 * setUp. It checks the combined balance text and follows each button to the activity it starts.
 * The dial buttons are expected to start ACTION_CALL intents with URI-encoded USSD codes. The *99
 * buttons are expected to open MainActivity with an action string.
 */
package cu.lestebang.utiletecsalite.lite.widgets2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import cu.lestebang.utiletecsalite.lite.MainActivity;
import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;
import cu.lestebang.utiletecsalite.lite.widgets.Call99Widget;
import cu.lestebang.utiletecsalite.lite.widgets3.WidgetProviderAllInOne;

/** Widgets whose buttons query the balance or open MainActivity's *99 actions. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutWidgetsTest {

    private Application app;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // From these three values both balance widgets are expected to show "12.50 + 3.00 CU:
        // 150". The amount is taken out of "Saldo 12.50 CUC".
        PreferenceManager.saveUSSDMoneyMain(app, "Saldo 12.50 CUC");
        PreferenceManager.saveBono(app, "3.00");
        PreferenceManager.saveBonoNacional(app, "150");
    }

    /**
     * Unlike the helper in BalanceWidgetsTest, this one does not clear the started activities
     * first. It returns the oldest one not yet read.
     */
    private Intent click(View root, int id) {
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private void assertOpensMain(String action, Intent started) {
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(action, started.getAction());
    }

    @Test
    public void fullUssdButtonsReachTheirReceiverAndMainActivity() {
        View full = widgets.getViewFor(widgets.createWidget(FullUSSDWidgetProvider.class, R.layout.widget_full_ussd));
        assertEquals("12.50 + 3.00 CU: 150", ((TextView) full.findViewById(R.id.tvMainMoney)).getText().toString());
        // With this inquiry type saved, the full widget's main balance button is expected to dial
        // *222*2#. The all-in-one widget, without it, dials *222#.
        PreferenceManager.saveTypeInquireSaldo(app, "*111");
        assertEquals("tel:*222*2%23", click(full, R.id.ibwConsultaSaldoPrincipal).getDataString());
        assertEquals("tel:*222*266%23", click(full, R.id.ibwConsultaSaldoBono).getDataString());
        assertOpensMain("cu.lestebang.utiletecsa.intent.action.LLAMA_F99", click(full, R.id.ibwAsterico99));
    }

    @Test
    public void allInOneAndCall99() {
        View all = widgets.getViewFor(widgets.createWidget(WidgetProviderAllInOne.class, R.layout.wi_all_main));
        assertEquals("12.50 + 3.00 CU: 150", ((TextView) all.findViewById(R.id.tvWidgetMainMoney)).getText().toString());
        assertEquals("tel:*222%23", click(all, R.id.ibWidgetConsultaSaldoPrincipal).getDataString());
        assertEquals("tel:*222*266%23", click(all, R.id.ibWidgetConsultaSaldoBono).getDataString());
        assertOpensMain("cu.lestebang.utiletecsa.intent.action.LLAMA_F99", click(all, R.id.ibWidgetAsterico99));

        View call99 = widgets.getViewFor(widgets.createWidget(Call99Widget.class, R.layout.widget_call99));
        // Call99Widget opens MainActivity with the action "TU_LLAMAS" rather than the LLAMA_F99
        // action used by the other two widgets.
        assertOpensMain("TU_LLAMAS", click(call99, R.id.widget_details));
    }
}
