/*
 * Slides a view upward by its own height over half a second and hides it.
 */
package app.animation;

import android.view.View;
import android.view.animation.TranslateAnimation;

import kotlin.jvm.internal.Intrinsics;

public final class ViewSlideOut {
    public final void slideOutAndHide(View view) {
        Intrinsics.checkNotNullParameter(view, "view");
        // The height is 0 before layout, so the slide then covers no distance.
        float fromYDelta = view.getHeight();
        TranslateAnimation anim = new TranslateAnimation(0.0F, 0.0F, 0.0F, -fromYDelta);
        anim.setDuration(500L);
        view.startAnimation(anim);
        // GONE is set right after the start call, not from an end listener.
        view.setVisibility(View.GONE);
    }
}
