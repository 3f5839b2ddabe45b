/*
 * Scale animation that exposes its progress and whether it was cancelled. applyTransformation
 * stores each frame's interpolated time, cancel raises a flag, and setStartTime lowers it again,
 * so the flag describes only the current run.
 */
package app.animation;

import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;

import kotlin.jvm.internal.Intrinsics;

public final class InterpolatedScaleAnimation extends ScaleAnimation {
    private boolean cancelled;
    private float interpolatedTime;

    public InterpolatedScaleAnimation(float fromX, float toX, float fromY, float toY, int pivotXType, float pivotXValue, int pivotYType, float pivotYValue) {
        super(fromX, toX, fromY, toY, pivotXType, pivotXValue, pivotYType, pivotYValue);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        Intrinsics.checkNotNullParameter(t, "t");
        this.interpolatedTime = interpolatedTime;
        super.applyTransformation(interpolatedTime, t);
    }

    public final float getInterpolatedTime() {
        return this.interpolatedTime;
    }

    @Override
    public void cancel() {
        // The flag is set before the superclass cancel runs, so any listener called from inside it
        // already sees isCancelled as true.
        this.cancelled = true;
        super.cancel();
    }

    public final boolean isCancelled() {
        return this.cancelled;
    }

    @Override
    public void setStartTime(long startTimeMillis) {
        // Restarting sets a new start time, which clears the cancelled flag left over from an
        // earlier run.
        this.cancelled = false;
        super.setStartTime(startTimeMillis);
    }
}
