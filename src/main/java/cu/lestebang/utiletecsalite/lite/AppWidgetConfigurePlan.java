/*
 * Lets the user pick a plan type for a widget being placed on the home screen. onCreate reads the
 * widget id from the launching intent. The OK button saves the checked option through
 * PreferenceManager.savePlanType, asks PlanesWidget to redraw that widget, and returns RESULT_OK
 * with the id. Cancel or back leaves the preset RESULT_CANCELED in place.
 */
package cu.lestebang.utiletecsalite.lite;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.RadioGroup;

import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;
import cu.lestebang.utiletecsalite.lite.widgets.PlanesWidget;

public class AppWidgetConfigurePlan extends Activity {

    /**
     * Id of the widget being configured; it stays INVALID_APPWIDGET_ID if the intent carries none.
     */
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget_plan);
        widgetId = getIntent().getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        // Set before any button is wired so that leaving by Cancel or the back key reports
        // cancellation, and the host does not keep an unconfigured widget.
        setResult(RESULT_CANCELED);
        findViewById(R.id.btnCancelarWs).setOnClickListener(v->
            finish()
        );
        RadioGroup rgPlanes = (RadioGroup) findViewById(R.id.rgPlanesWidget);
        findViewById(R.id.btnOkWs).setOnClickListener(v->{
            // If no radio button is checked, no case matches and nothing is saved, but the widget
            // is still updated and confirmed below.
            switch (rgPlanes.getCheckedRadioButtonId()){
                case R.id.rbBn:
                    PreferenceManager.savePlanType(getApplicationContext(),"Bn");
                    break;
                case R.id.rbPa:
                    PreferenceManager.savePlanType(getApplicationContext(),"Pa");
                    break;
                case R.id.rbPv:
                    PreferenceManager.savePlanType(getApplicationContext(),"Pv");
                    break;
                case R.id.rbPs:
                    PreferenceManager.savePlanType(getApplicationContext(),"Ps");
                    break;
            }
            // Runs after the preference is written so the widget is drawn with the newly chosen
            // plan type.
            PlanesWidget.actualizarWidget(this,AppWidgetManager.getInstance(this),
                    widgetId);
            Intent resultValue = new Intent();
            // The widget host expects the same widget id back in the result extras along with
            // RESULT_OK.
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            setResult(RESULT_OK, resultValue);
            finish();
        });
    }
}
