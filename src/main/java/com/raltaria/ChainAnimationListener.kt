/*
 * Starts a follow-up animation on a view as soon as the animation this listens to ends, chaining
 * the two.
 */
package com.raltaria

import android.view.View
import android.view.animation.Animation
import app.animation.EmptyAnimationListener

class ChainAnimationListener(
        private val view: View,
        private val nextAnimation: Animation
) : EmptyAnimationListener() {

    override fun onAnimationEnd(animation: Animation) {
        view.startAnimation(nextAnimation)
    }
}
