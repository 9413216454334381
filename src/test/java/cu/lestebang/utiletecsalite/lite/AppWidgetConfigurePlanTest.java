/*
 * Checks the widget configuration screen under Robolectric. A widget is first registered with the
 * shadow widget manager, and the screen is opened with a configure intent that carries that
 * widget's id. Choosing the "Pa" plan and pressing OK must store the plan type, return RESULT_OK
 * with the same id, finish the screen and leave a view for the widget. A second opening that is
 * cancelled must return RESULT_CANCELED and leave the stored plan as it was.
 */
package cu.lestebang.utiletecsalite.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;
import cu.lestebang.utiletecsalite.lite.widgets.PlanesWidget;

@RunWith(RobolectricTestRunner.class)
public class AppWidgetConfigurePlanTest {

    /**
     * The screen is started the way the launcher starts it: the configure action plus the widget
     * id. setup() runs create, start and resume, so the buttons are ready to be clicked.
     */
    private static AppWidgetConfigurePlan open(int widgetId) {
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return Robolectric.buildActivity(AppWidgetConfigurePlan.class, configure).setup().get();
    }

    @Test
    public void chosenPlanIsSavedAndTheWidgetDrawn() {
        AppWidgetManager awm = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        ShadowAppWidgetManager shadowAwm = shadowOf(awm);
        // createWidget gives the widget a new id with this layout. The screen must send that id
        // back in its result intent.
        int id = shadowAwm.createWidget(PlanesWidget.class, R.layout.widget_planes);

        AppWidgetConfigurePlan screen = open(id);
        ((RadioButton) screen.findViewById(R.id.rbPa)).setChecked(true);
        screen.findViewById(R.id.btnOkWs).performClick();

        assertEquals("Pa", PreferenceManager.readPlanType(screen));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(screen.isFinishing());
        assertNotNull(shadowAwm.getViewFor(id));

        // The screen is reopened for the same id. This shows that cancel keeps the "Pa" saved by
        // the first pass.
        screen = open(id);
        screen.findViewById(R.id.btnCancelarWs).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertEquals("Pa", PreferenceManager.readPlanType(screen));
    }
}
