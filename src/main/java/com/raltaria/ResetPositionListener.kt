/*
 * Moves a view back to its layout origin by zeroing its left and top margins when an animation
 * ends, then starts the next animation; the view must use FrameLayout.LayoutParams.
 */
package com.raltaria

import android.view.View
import android.view.animation.Animation
import android.widget.FrameLayout
import app.animation.EmptyAnimationListener

class ResetPositionListener(
        private val view: View,
        private val nextAnimation: Animation
) : EmptyAnimationListener() {

    override fun onAnimationEnd(animation: Animation) {
        val params = view.layoutParams as FrameLayout.LayoutParams
        params.leftMargin = 0
        params.topMargin = 0
        view.requestLayout()
        view.startAnimation(nextAnimation)
    }
}
