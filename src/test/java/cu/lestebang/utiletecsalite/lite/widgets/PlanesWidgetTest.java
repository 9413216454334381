/*
 * Creates a PlanesWidget with the plan type "Pv" saved and taps it, expecting a call to *222*869#,
 * with # URI-encoded as %23. After "Ps" is saved and an update broadcast is delivered, the next
 * tap must dial *222*767#.
 */
package cu.lestebang.utiletecsalite.lite.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;

/** The plan widget dials its plan's query and is redrawn by the system's update broadcast. */
@RunWith(RobolectricTestRunner.class)
public class PlanesWidgetTest {

    /**
     * Clicks the details view of the widget's current view, then idles the main looper so the
     * click's pending intent is sent. Returns the next activity started, or null if there is none.
     */
    private Intent tap(ShadowAppWidgetManager widgets, int id) {
        Application app = RuntimeEnvironment.getApplication();
        widgets.getViewFor(id).findViewById(R.id.widget_details_planes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void dialsTheChosenPlanAndFollowsSystemUpdates() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Saved before createWidget, so the first drawing of the widget already uses "Pv".
        PreferenceManager.savePlanType(app, "Pv");
        int id = widgets.createWidget(PlanesWidget.class, R.layout.widget_planes);
        Intent call = tap(widgets, id);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:*222*869%23", call.getDataString());

        PreferenceManager.savePlanType(app, "Ps");
        // the system's update broadcast (handed to the receiver itself: Robolectric would hand an
        // explicit APPWIDGET_UPDATE to every provider whose filter matches)
        new PlanesWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, PlanesWidget.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        assertEquals("tel:*222*767%23", tap(widgets, id).getDataString());
    }
}
