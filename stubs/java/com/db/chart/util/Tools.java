/*
 * Stand-in for WilliamChart 2.5's com.db.chart.util.Tools, because no registry here serves that
 * version. fromDpToPx converts density-independent pixels to pixels with the screen's density.
 */
package com.db.chart.util;

import android.content.res.Resources;

public class Tools {

    private Tools() {
    }

    public static float fromDpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
