/*
 * Scales the duration of every scroll started through the five-argument startScroll by a settable
 * factor, which starts at 1 so nothing changes until setScaleFactor is called. The result is
 * truncated to int, so 250 ms gives 625 at 2.5 and 125 at 0.5.
 */
package app.util;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * Scroller whose scroll duration is multiplied by a configurable factor.
 */
public class DurationScroller extends Scroller {
    private double scaleFactor = 1;

    public DurationScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public void setScaleFactor(double scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, (int) (duration * scaleFactor));
    }
}
