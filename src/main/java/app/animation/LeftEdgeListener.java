/*
 * Chains the border loop: it is set on the bottom segment, and when that ends it starts the stored
 * left-side segment on the same child view, so the lap continues.
 */
package app.animation;

import android.view.View;
import android.view.animation.Animation;

import kotlin.jvm.internal.Intrinsics;

public final class LeftEdgeListener extends CardBorderAnimator.NoOpAnimationListener {

    LeftEdgeListener(View childView, Animation nextAnimation) {
        this.childView = childView;
        this.nextAnimation = nextAnimation;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        Intrinsics.checkNotNullParameter(animation, "animation");
        childView.startAnimation(nextAnimation);
    }

    final View childView;
    final Animation nextAnimation;
}
