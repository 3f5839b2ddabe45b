/*
 * Closes the border loop: it is set on the left-side segment, and when that ends it starts the top
 * segment again on the same child view, so the lap repeats.
 */
package app.animation;

import android.view.View;
import android.view.animation.Animation;

import kotlin.jvm.internal.Intrinsics;

public final class TopEdgeListener extends CardBorderAnimator.NoOpAnimationListener {

    TopEdgeListener(View childView, Animation nextAnimation) {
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
