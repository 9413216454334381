/*
 * Stand-in for WilliamChart 2.5's com.db.chart.tooltip.Tooltip, because no registry here serves that
 * version. A RelativeLayout holding the given layout; prepare(area, value) writes the value into the
 * view with the given id and places the tooltip (of the set dimensions) centred over the entry's area,
 * above it for BOTTOM_TOP, for a chart to show. The enter and exit animators are kept.
 */
package com.db.chart.tooltip;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Tooltip extends RelativeLayout {

    public enum Alignment {
        BOTTOM_TOP
    }

    private final TextView valueView;
    private Alignment verticalAlignment;
    private int width = LayoutParams.WRAP_CONTENT;
    private int height = LayoutParams.WRAP_CONTENT;
    private ObjectAnimator enterAnimator;
    private ObjectAnimator exitAnimator;

    public Tooltip(Context context, int layoutId, int valueId) {
        super(context);
        LayoutInflater.from(context).inflate(layoutId, this, true);
        valueView = findViewById(valueId);
    }

    public void setVerticalAlignment(Alignment alignment) {
        verticalAlignment = alignment;
    }

    public void setDimensions(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public ObjectAnimator setEnterAnimation(PropertyValuesHolder... values) {
        enterAnimator = ObjectAnimator.ofPropertyValuesHolder(this, values);
        return enterAnimator;
    }

    public ObjectAnimator setExitAnimation(PropertyValuesHolder... values) {
        exitAnimator = ObjectAnimator.ofPropertyValuesHolder(this, values);
        return exitAnimator;
    }

    public void prepare(Rect area, float value) {
        if (valueView != null) {
            valueView.setText(value == (int) value ? String.valueOf((int) value) : String.valueOf(value));
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        int w = Math.max(width, 0);
        int h = Math.max(height, 0);
        params.leftMargin = area.centerX() - w / 2;
        params.topMargin = verticalAlignment == Alignment.BOTTOM_TOP ? area.top - h : area.centerY() - h / 2;
        setLayoutParams(params);
    }
}
