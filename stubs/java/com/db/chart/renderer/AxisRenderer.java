/*
 * Stand-in for WilliamChart 2.5's com.db.chart.renderer.AxisRenderer, because no registry here serves
 * that version. Only its LabelPosition is used: where a chart draws its axis labels (OUTSIDE, the
 * default, or NONE for no labels).
 */
package com.db.chart.renderer;

public class AxisRenderer {

    private AxisRenderer() {
    }

    public enum LabelPosition {
        NONE, OUTSIDE
    }
}
