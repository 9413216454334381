package cu.lestebang.utiletecsalite.lite.util;

import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;

/** Screen measures. */
public final class Helper {

    private Helper() {
    }

    /** Width (x) and height (y) of the screen in pixels. */
    public static Point getScreenSize() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }
}
