/*
 * Moves a child view around the border of a card in four straight translate segments: right along
 * the top, down the right side, left along the bottom, and up the left side. Each segment's end
 * listener starts the next segment, and the last one restarts the first, so the loop keeps running
 * until the view's animation is cleared. With the stop flag set, the same chain is built and
 * started, then at once cleared, cancelled and hidden.
 */
package app.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import androidx.cardview.widget.CardView;

import kotlin.jvm.internal.Intrinsics;

public final class CardBorderAnimator {
    public final void animateAlongBorder(View childView, CardView parentView, long durationMillis, boolean isFromStopAnimation) {
        Intrinsics.checkNotNullParameter(childView, "childView");
        Intrinsics.checkNotNullParameter(parentView, "parentView");
        Float.parseFloat("" + Math.cos(Math.toRadians(45.0)));
        // Half the child's measured height is the inset for every corner. Before layout, the
        // measured sizes are 0, so every segment stays at offset 0.
        int halfHeight = childView.getMeasuredHeight() / 2;
        // Offset that keeps the child centred on the top and left edges
        float startOffset = -halfHeight;
        // Worked example: a 400×300 parent and a child 40 high give a half of 20. The top segment
        // runs x from -20 to 380 at y -20, the right side runs y from -20 to 280 at x 380, and so
        // on.
        Animation animation1 = new TranslateAnimation(startOffset, parentView.getMeasuredWidth() - halfHeight - 0.0F,
                startOffset, startOffset);
        Animation animation2 = new TranslateAnimation(parentView.getMeasuredWidth() - halfHeight - 0.0F,
                parentView.getMeasuredWidth() - halfHeight - 0.0F, startOffset,
                parentView.getMeasuredHeight() - halfHeight - 0.0F);
        Animation animation3 = new TranslateAnimation(parentView.getMeasuredWidth() - halfHeight - 0.0F, startOffset,
                parentView.getMeasuredHeight() - halfHeight - 0.0F, parentView.getMeasuredHeight() - halfHeight - 0.0F);
        Animation animation4 = new TranslateAnimation(startOffset, startOffset,
                parentView.getMeasuredHeight() - halfHeight - 0.0F, startOffset);
        // All four segments share one duration, so one full lap takes four times durationMillis.
        animation1.setDuration(durationMillis);
        animation2.setDuration(durationMillis);
        animation3.setDuration(durationMillis);
        animation4.setDuration(durationMillis);
        // With fill-after off, no segment keeps its end transform after it finishes; only the
        // running segment positions the view.
        animation1.setFillAfter(false);
        animation2.setFillAfter(false);
        animation3.setFillAfter(false);
        animation4.setFillAfter(false);
        childView.setVisibility(View.VISIBLE);
        // Listeners are attached just after the start call. The end callback can only fire on a
        // later frame, so animation1 still has its listener by then.
        childView.startAnimation(animation1);
        animation1.setAnimationListener(new RightEdgeListener(childView, animation2));
        animation2.setAnimationListener(new BottomEdgeListener(childView, animation3));
        animation3.setAnimationListener(new LeftEdgeListener(childView, animation4));
        // The top-edge listener restarts animation1 and closes the loop. Nothing in this class
        // breaks the loop except the stop branch below.
        animation4.setAnimationListener(new TopEdgeListener(childView, animation1));
        // A stop request still builds and starts the chain, then clears the view's animation,
        // cancels every segment and hides the view with GONE.
        if (isFromStopAnimation) {
            childView.clearAnimation();
            animation1.cancel();
            animation2.cancel();
            animation3.cancel();
            animation4.cancel();
            childView.setVisibility(View.GONE);
        }

    }

    /**
     * Passes every argument straight to animateAlongBorder.
     */
    public final void animate(View childView, CardView parentView, long durationMillis, boolean isFromStopAnimation) {
        animateAlongBorder(childView, parentView, durationMillis, isFromStopAnimation);
    }

    /**
     * Base for the four edge listeners. Start and repeat only null-check their argument, and
     * onAnimationEnd is left for each subclass to supply.
     */
    abstract static class NoOpAnimationListener implements Animation.AnimationListener {
        public NoOpAnimationListener() {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            Intrinsics.checkNotNullParameter(animation, "animation");
        }

        @Override
        public void onAnimationStart(Animation animation) {
            Intrinsics.checkNotNullParameter(animation, "animation");
        }
    }
}
