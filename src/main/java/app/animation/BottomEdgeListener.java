/*
 * Chains the border loop: it is set on the right-side segment, and when that ends it starts the
 * stored bottom segment on the same child view, so the segments run back to back.
 */
package app.animation;

import android.view.View;
import android.view.animation.Animation;

import kotlin.jvm.internal.Intrinsics;

public final class BottomEdgeListener extends CardBorderAnimator.NoOpAnimationListener {

    BottomEdgeListener(View childView, Animation nextAnimation) {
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
