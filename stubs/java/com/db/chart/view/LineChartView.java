/*
 * Stand-in for WilliamChart 2.5's com.db.chart.view.LineChartView, because no registry here serves
 * that version. A plain chart view: it keeps its line sets and draws them, once shown, as lines (with
 * fill, dashes and dots) over their labels, scaled between the axis border values (or the data's
 * range), with the axes and Y labels it is told to draw. show/notifyDataUpdate/dismiss take effect at
 * once (no animation) and then run the animation's end action on the main thread, after layout.
 * Tooltips are child views placed where Tooltip.prepare put them.
 */
package com.db.chart.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.db.chart.animation.Animation;
import com.db.chart.model.LineSet;
import com.db.chart.renderer.AxisRenderer;
import com.db.chart.tooltip.Tooltip;

import java.util.ArrayList;

public class LineChartView extends FrameLayout {

    private final ArrayList<LineSet> data = new ArrayList<>();
    private final float density;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Tooltip tooltip;
    private int borderSpacing;
    private boolean hasBorderValues;
    private float minValue;
    private float maxValue;
    private AxisRenderer.LabelPosition yLabels = AxisRenderer.LabelPosition.OUTSIDE;
    private int labelsColor = 0xff000000;
    private boolean xAxis = true;
    private boolean yAxis = true;
    private Animation chartAnimation;
    private boolean shown;
    private Runnable pendingEndAction;

    public LineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        labelPaint.setTextSize(12 * density);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        setWillNotDraw(false);
    }

    public void setTooltips(Tooltip tip) {
        tooltip = tip;
    }

    public void addData(LineSet set) {
        data.add(set);
    }

    public LineChartView setBorderSpacing(int spacing) {
        borderSpacing = spacing;
        return this;
    }

    public LineChartView setAxisBorderValues(float min, float max) {
        minValue = min;
        maxValue = max;
        hasBorderValues = true;
        return this;
    }

    public LineChartView setYLabels(AxisRenderer.LabelPosition position) {
        yLabels = position;
        return this;
    }

    public LineChartView setLabelsColor(int color) {
        labelsColor = color;
        return this;
    }

    public LineChartView setXAxis(boolean show) {
        xAxis = show;
        return this;
    }

    public LineChartView setYAxis(boolean show) {
        yAxis = show;
        return this;
    }

    public Animation getChartAnimation() {
        return chartAnimation;
    }

    public void show(Animation anim) {
        chartAnimation = anim;
        shown = true;
        endWith(anim);
    }

    public void dismiss(Animation anim) {
        chartAnimation = anim;
        shown = false;
        endWith(anim);
    }

    public void updateValues(int setIndex, float[] values) {
        data.get(setIndex).updateValues(values);
    }

    public void notifyDataUpdate() {
        endWith(chartAnimation);
    }

    public void showTooltip(Tooltip tip, boolean correctPosition) {
        LayoutParams params = (LayoutParams) tip.getLayoutParams();
        if (correctPosition && params != null && getWidth() > 0) {
            params.leftMargin = Math.max(0, Math.min(params.leftMargin, getWidth() - Math.max(params.width, 0)));
            params.topMargin = Math.max(0, Math.min(params.topMargin, getHeight() - Math.max(params.height, 0)));
        }
        addView(tip);
    }

    public void dismissAllTooltips() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            if (getChildAt(i) instanceof Tooltip) {
                removeViewAt(i);
            }
        }
    }

    /** The area of each entry of a set: a square around its point. */
    public ArrayList<Rect> getEntriesArea(int setIndex) {
        LineSet set = data.get(setIndex);
        float[] values = set.getValues();
        int r = (int) (10 * density);
        ArrayList<Rect> areas = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            int x = (int) xOf(i, values.length);
            int y = (int) yOf(values[i]);
            areas.add(new Rect(x - r, y - r, x + r, y + r));
        }
        return areas;
    }

    private void endWith(Animation anim) {
        invalidate();
        Runnable action = anim == null ? null : anim.getEndAction();
        if (action == null) {
            return;
        }
        if (isLaidOut()) {
            post(action);
        } else {
            pendingEndAction = action;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (pendingEndAction != null) {
            post(pendingEndAction);
            pendingEndAction = null;
        }
    }

    private float innerLeft() {
        float left = getPaddingLeft();
        if (yLabels != AxisRenderer.LabelPosition.NONE) {
            left += labelPaint.measureText(label(maxValue())) + 4 * density;
        }
        return left;
    }

    private float innerBottom() {
        return getHeight() - getPaddingBottom() - labelPaint.getFontSpacing() - 4 * density;
    }

    private float xOf(int index, int count) {
        float inset = borderSpacing + labelsHalfWidth();
        float left = innerLeft() + inset;
        float right = getWidth() - getPaddingRight() - inset;
        return count < 2 ? (left + right) / 2 : left + index * (right - left) / (count - 1);
    }

    private float labelsHalfWidth() {
        float widest = 0;
        if (!data.isEmpty()) {
            for (String label : data.get(0).getLabels()) {
                widest = Math.max(widest, labelPaint.measureText(label));
            }
        }
        return widest / 2;
    }

    private float yOf(float value) {
        float top = getPaddingTop() + borderSpacing;
        float bottom = innerBottom() - borderSpacing;
        float min = minValue();
        float range = maxValue() - min;
        return range == 0 ? bottom : bottom - (value - min) / range * (bottom - top);
    }

    private float minValue() {
        if (hasBorderValues) {
            return minValue;
        }
        float min = 0;
        for (LineSet set : data) {
            for (float v : set.getValues()) {
                min = Math.min(min, v);
            }
        }
        return min;
    }

    private float maxValue() {
        if (hasBorderValues) {
            return maxValue;
        }
        float max = 1;
        for (LineSet set : data) {
            for (float v : set.getValues()) {
                max = Math.max(max, v);
            }
        }
        return max;
    }

    private static String label(float value) {
        return value == (int) value ? String.valueOf((int) value) : String.format("%.1f", value);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!shown || data.isEmpty()) {
            return;
        }
        float left = innerLeft();
        float bottom = innerBottom();
        float right = getWidth() - getPaddingRight();
        labelPaint.setColor(labelsColor);
        linePaint.setPathEffect(null);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(density);
        linePaint.setColor(labelsColor);
        if (xAxis) {
            canvas.drawLine(left, bottom, right, bottom, linePaint);
        }
        if (yAxis) {
            canvas.drawLine(left, getPaddingTop(), left, bottom, linePaint);
        }
        if (yLabels != AxisRenderer.LabelPosition.NONE) {
            labelPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(label(maxValue()), left - 2 * density, yOf(maxValue()), labelPaint);
            canvas.drawText(label(minValue()), left - 2 * density, yOf(minValue()), labelPaint);
            labelPaint.setTextAlign(Paint.Align.CENTER);
        }
        String[] labels = data.get(0).getLabels();
        for (int i = 0; i < labels.length; i++) {
            canvas.drawText(labels[i], xOf(i, labels.length), getHeight() - getPaddingBottom() - labelPaint.descent(), labelPaint);
        }

        for (LineSet set : data) {
            float[] values = set.getValues();
            int begin = set.getBegin();
            int end = set.getEnd();
            if (end - begin < 1) {
                continue;
            }
            Path line = new Path();
            for (int i = begin; i < end; i++) {
                float x = xOf(i, values.length);
                float y = yOf(values[i]);
                if (i == begin) {
                    line.moveTo(x, y);
                } else {
                    line.lineTo(x, y);
                }
            }
            if (set.hasFill()) {
                Path area = new Path(line);
                area.lineTo(xOf(end - 1, values.length), bottom);
                area.lineTo(xOf(begin, values.length), bottom);
                area.close();
                fillPaint.setColor(set.getFill());
                canvas.drawPath(area, fillPaint);
            }
            linePaint.setColor(set.getColor());
            linePaint.setStrokeWidth(set.getThickness());
            linePaint.setPathEffect(set.getDashed() == null ? null : new DashPathEffect(set.getDashed(), 0));
            canvas.drawPath(line, linePaint);
            if (set.hasDots()) {
                fillPaint.setColor(set.getDotsColor());
                for (int i = begin; i < end; i++) {
                    canvas.drawCircle(xOf(i, values.length), yOf(values[i]), set.getThickness() * 1.5f, fillPaint);
                }
            }
        }
    }
}
