package jd;

import android.content.res.Resources;

/** Density-independent pixels to device pixels, with the device's display density. */
public final class DimensionUtils {
    private DimensionUtils() {
    }

    public static int toPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
