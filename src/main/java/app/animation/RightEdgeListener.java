/*
 * Chains the border loop: it is set on the top segment, and when that ends it starts the stored
 * right-side segment on the same child view, keeping the motion going.
 */
package app.animation;

import android.view.View;
import android.view.animation.Animation;

import kotlin.jvm.internal.Intrinsics;

public final class RightEdgeListener extends CardBorderAnimator.NoOpAnimationListener {

    RightEdgeListener(View childView, Animation nextAnimation) {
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
