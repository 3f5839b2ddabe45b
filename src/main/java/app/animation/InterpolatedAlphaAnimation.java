/*
 * Alpha animation that records the interpolated time of its latest frame, so callers can read how
 * far the fade has progressed through getInterpolatedTime.
 */
package app.animation;

import android.view.animation.AlphaAnimation;
import android.view.animation.Transformation;

import kotlin.jvm.internal.Intrinsics;

public final class InterpolatedAlphaAnimation extends AlphaAnimation {
    private float interpolatedTime;

    public InterpolatedAlphaAnimation(float fromAlpha, float toAlpha) {
        super(fromAlpha, toAlpha);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        Intrinsics.checkNotNullParameter(t, "t");
        // Stored before the superclass applies the alpha. It reads 0 before the first frame and
        // keeps the last frame's value after the animation ends.
        this.interpolatedTime = interpolatedTime;
        super.applyTransformation(interpolatedTime, t);
    }

    public final float getInterpolatedTime() {
        return this.interpolatedTime;
    }
}
