/*
 * Drives a line chart card with twelve monthly labels and two rows of values. It draws row 0
 * first, and each update click switches both lines between row 0 and row 1. show builds the
 * tooltip and two line sets, scales the Y axis to the largest value, and animates in; when that
 * animation ends it runs the action it was given and shows a tooltip on December. update swaps the
 * values and relabels the card, then runs that same stored action when the update animation ends.
 */
package cu.lestebang.utiletecsalite.lite.registroYgasto.linechart;

import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.widget.TextView;

import com.db.chart.animation.Animation;
import com.db.chart.model.LineSet;
import com.db.chart.renderer.AxisRenderer;
import com.db.chart.tooltip.Tooltip;
import com.db.chart.util.Tools;
import com.db.chart.view.LineChartView;

import cu.lestebang.utiletecsalite.lite.R;


public class LineCardMLogs extends CardControllerMLogs {

    private final LineChartView mChart; //grafica

    private final TextView statGraphSMSCall;

    private final String[] mLabels ={"Ene", "Feb", "Mar", "Abr", "May", "Jun", "Jul", "Ago", "Sep", "Oct", "Nov", "Dic"};
    /**
     * Two rows indexed [row][month]; each row needs at least 12 entries, since maxM and the
     * tooltip read indices up to 11.
     */
    private float[][] mValues;

    private final Context mContext;
    private Tooltip mTip;

    /**
     * Action given to show, kept so update can run it again after its own animation.
     */
    private Runnable mBaseAction;

    public LineCardMLogs(CardView cardView, Context context, float[][] listValues) {
        super(cardView);

        mContext = context;

        mChart = cardView.findViewById(R.id.chartMCostLogs);
        statGraphSMSCall = cardView.findViewById(R.id.statGraphSMSCall);

        mValues = listValues;

    }

    /**
     * Returns the largest of the 24 values, floored at 1 because both running maxima start at 1f;
     * with all values 0 or negative the result is 1, while peaks of 3.5 in row 0 and 7 in row 1
     * give 7.
     */
    private float maxM() {
        float maxDecembre = 1f;
        float maxJanvier = 1f;

        for (int i = 0; i < 12; i++) {
            if (mValues[0][i] > maxDecembre) {
                maxDecembre = mValues[0][i];
            }
        }

        for (int i = 0; i < 12; i++) {
            if (mValues[1][i] > maxJanvier) {
                maxJanvier = mValues[1][i];
            }
        }

        return maxDecembre > maxJanvier ? maxDecembre : maxJanvier;
    }

    @Override
    public void show(Runnable action) {
        super.show(action);
        // A fresh tooltip is built on each show and installed on the chart before any data is
        // added.
        mTip = new Tooltip(mContext, R.layout.linechart_show_gasto_mes, R.id.value);
        ((TextView) mTip.findViewById(R.id.value))
                .setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/rr.ttf"));

        mTip.setVerticalAlignment(Tooltip.Alignment.BOTTOM_TOP);
        mTip.setDimensions((int) Tools.fromDpToPx(45), (int) Tools.fromDpToPx(25));

        mTip.setEnterAnimation(PropertyValuesHolder.ofFloat(View.ALPHA, 1),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1),
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1)).setDuration(200);

        mTip.setExitAnimation(PropertyValuesHolder.ofFloat(View.ALPHA, 0),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 0),
                PropertyValuesHolder.ofFloat(View.SCALE_X, 0)).setDuration(200);

        // Pivot at bottom centre (22.5 dp across, 25 dp down), so the scale animations grow the
        // tooltip upward from the point it marks.
        mTip.setPivotX(Tools.fromDpToPx(45) / 2);
        mTip.setPivotY(Tools.fromDpToPx(25));

        mChart.setTooltips(mTip);


        //pinta para atras con color mas claro
        LineSet dataset = new LineSet(mLabels, mValues[0]);
        // Both sets take row 0; this dashed, lighter one begins at index 5 (Jun), and the solid
        // one below ends at index 6, so the two overlap around mid-year.
        dataset.setColor(Color.parseColor("#758cbb"))
                .setFill(Color.parseColor("#2d374c"))
                .setDotsColor(Color.parseColor("#758cbb"))
                .setThickness(4)
                .setDashed(new float[]{10f, 10f})
                .beginAt(5);
        mChart.addData(dataset);

        //el mas notable
        dataset = new LineSet(mLabels, mValues[0]);
        dataset.setColor(Color.parseColor("#b3b5bb")) //color de la grafica y de los cuadritos en la tabla por encima de la grafica
                .setFill(Color.parseColor("#2d374c"))
                .setDotsColor(Color.parseColor("#ffc755")) //puntos de la grafica
                .setThickness(4) // ancho de la grafica
                .endAt(6);
        mChart.addData(dataset);

        float max = maxM();
        // Y axis runs from 0 to the maxM value, which covers both rows, so either row fits when
        // update swaps them.
        mChart.setBorderSpacing((int) Tools.fromDpToPx(5))
                .setAxisBorderValues(0, max)
                .setYLabels(AxisRenderer.LabelPosition.NONE)
                .setLabelsColor(Color.parseColor("#6a84c3"))
                .setXAxis(false)
                .setYAxis(false);

        mBaseAction = action;

        // Runs once the bounce animation ends: first the stored action, then the tooltip on the
        // last entry of set 0 (December), showing mValues[0][11].
        Runnable chartAction = () -> {
            mBaseAction.run();

            mTip.prepare(mChart.getEntriesArea(0).get(11), mValues[0][11]);

            // A view that still has a parent cannot be added to another, so a tooltip left
            // attached is removed before showTooltip attaches it again.
            if (mTip.getParent() != null) {
                ((ViewGroup) mTip.getParent()).removeView(mTip);
            }
            mChart.showTooltip(mTip, true);
        };

        Animation anim = new Animation()
                .setInterpolator(new BounceInterpolator())
                .withEndAction(chartAction);

        mChart.show(anim);

    }

    @Override
    public void update() {
        // Locks the button and flips firstStage; true puts row 1 in both sets with the
        // chartLabelEstadisticaMesSMS text, false puts row 0 with chartLabelEstadisticaMesCallSMS.
        super.update();
        mChart.dismissAllTooltips();//si hay tooltips se van

        //segun la vuelta...
        if (firstStage) {
            //mas atras
            mChart.updateValues(0, mValues[1]);
            //mas adelante
            mChart.updateValues(1, mValues[1]);
            statGraphSMSCall.setText(R.string.chartLabelEstadisticaMesSMS);
        } else {

            mChart.updateValues(0, mValues[0]);
            mChart.updateValues(1, mValues[0]);
            statGraphSMSCall.setText(R.string.chartLabelEstadisticaMesCallSMS);
        }

        //espera a que acabe de actualizarse para cargar el otro
        mChart.getChartAnimation().withEndAction(mBaseAction);

        // Starts the update animation; its end action was set to mBaseAction just above, so the
        // action runs after the new values are drawn.
        mChart.notifyDataUpdate();
    }

    @Override
    public void dismiss(Runnable action) {
        super.dismiss(action);

        // Tooltips are removed before the chart animates out.
        mChart.dismissAllTooltips();

        // Unlike show, the caller's action is used directly as the end action and is not stored.
        Animation anim = new Animation()
                .setInterpolator(new BounceInterpolator())
                .withEndAction(action);

        mChart.dismiss(anim);

    }

}
