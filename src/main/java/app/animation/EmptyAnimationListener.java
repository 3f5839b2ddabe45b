/*
 * Animation listener that reacts to no event. Start and repeat only null-check their argument, and
 * end does not even do that.
 */
package app.animation;

import android.view.animation.Animation;

import kotlin.jvm.internal.Intrinsics;

public class EmptyAnimationListener implements Animation.AnimationListener {
    @Override
    public void onAnimationStart(Animation animation) {
        Intrinsics.checkNotNullParameter(animation, "animation");
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        Intrinsics.checkNotNullParameter(animation, "animation");
    }
}
