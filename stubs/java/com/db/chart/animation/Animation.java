/*
 * Stand-in for WilliamChart 2.5's com.db.chart.animation.Animation, because no registry here serves
 * that version (only 2.2 and 3.x, in other packages). It keeps the interpolator and the end action;
 * the stand-in chart shows its data at once and then runs the end action.
 */
package com.db.chart.animation;

import android.animation.TimeInterpolator;

public class Animation {

    private TimeInterpolator interpolator;
    private Runnable endAction;

    public Animation() {
    }

    public Animation setInterpolator(TimeInterpolator interpolator) {
        this.interpolator = interpolator;
        return this;
    }

    public Animation withEndAction(Runnable action) {
        endAction = action;
        return this;
    }

    public Runnable getEndAction() {
        return endAction;
    }
}
