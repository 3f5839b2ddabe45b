/*
 * Draws a touch ripple. On press it adds a container holding a circle that grows from the touch
 * point, and a background circle that fades in. On release, cancel, an outside touch or a move out
 * of bounds, exit animations fade these views out and then remove them. onTouchEvent drives
 * everything. The entry animations' listeners set the shared flags scaleRunning and fadeRunning,
 * which choose how startExitAnimations continues, and released lets exit run only once per press.
 */
package com.raltaria

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.Interpolator
import android.view.animation.LinearInterpolator
import android.view.animation.ScaleAnimation
import android.widget.FrameLayout
import app.animation.EmptyAnimationListener
import app.animation.InterpolatedAlphaAnimation
import app.animation.InterpolatedScaleAnimation
import app.animation.MaskedFrameLayout
import app.theme.ThemeStyleables
import io.id123.unionid.R

class CircleRippleLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    /**
     * Durations and offsets are in milliseconds; EXIT_SCALE is the size factor the ripple reaches
     * at the end of its exit scale.
     */
    companion object {
        private const val EXIT_SCALE = 3f
        private const val EXIT_DURATION = 250L
        private const val EXIT_FADE_OUT_DURATION = 150L
        private const val ANIMATION_DURATION = 700L
        private const val ANIMATION_START_OFFSET = 300L
        private const val FADE_IN_DURATION = 250L
    }

    private var backgroundColor: Int = 0

    private var rippleColor: Int = 0

    private lateinit var backgroundView: View

    private lateinit var rippleView: View

    private lateinit var containerLayout: ViewGroup

    private lateinit var interpolator: Interpolator

    /**
     * rippleSize is the first non-zero layout width and stays 0 before that; ringMargin is a pixel
     * inset applied on all four sides of both added layers.
     */
    private var rippleSize: Int = 0
    private var ringMargin: Int = 0

    /**
     * The entry animations' start listeners set these and their end listeners clear them;
     * startExitAnimations reads them to continue from the current state or simply fade out.
     */
    private var scaleRunning: Boolean = false
    private var fadeRunning: Boolean = false

    private lateinit var scaleAnimation: InterpolatedScaleAnimation

    private lateinit var fadeAnimation: InterpolatedAlphaAnimation

    /**
     * Set by the first exit call of a press and cleared on ACTION_DOWN.
     */
    private var released = false

    private fun addWithMargin(v: View) {
        val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        params.setMargins(ringMargin, ringMargin, ringMargin, ringMargin)
        // Index 0 places each new child behind those already present, so the background, added
        // last in createViews, is drawn first.
        addView(v, 0, params)
    }

    /**
     * Builds a fresh set of views on every press; older sets are removed only by their exit
     * animations' end listeners, so quick repeated presses can stack several briefly.
     */
    private fun createViews() {
        rippleView = createCircleView(rippleColor)
        backgroundView = createCircleView(backgroundColor)
        containerLayout = MaskedFrameLayout(context)
        containerLayout.addView(
            rippleView,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        )
        addWithMargin(containerLayout)
        addWithMargin(backgroundView)
    }

    /**
     * Returns a new instance on each call, because each exit path attaches its own listener and
     * may change the duration.
     */
    private fun createFadeOutAnimation(): Animation {
        val fadeOut = AlphaAnimation(1f, 0f)
        fadeOut.interpolator = interpolator
        fadeOut.duration = EXIT_FADE_OUT_DURATION
        return fadeOut
    }

    private fun initialize(context: Context, attrs: AttributeSet?) {
        interpolator = LinearInterpolator()
        val defaultColor = 0x409A989B
        backgroundColor = defaultColor
        rippleColor = defaultColor

        attrs?.let {
            val typedArray = context.obtainStyledAttributes(it, R.styleable.CircleRippleLayout)
            // Indices follow the order of R.styleable.CircleRippleLayout. ringMargin defaults
            // to 0.
            rippleColor = typedArray.getColor(2, rippleColor)
            backgroundColor = typedArray.getColor(1, backgroundColor)
            ringMargin = typedArray.getDimensionPixelSize(0, 0)
            typedArray.recycle()
        }

        // Keeps the first non-zero width and then unregisters, so later size changes leave
        // rippleSize unchanged.
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (width != 0) {
                    viewTreeObserver.removeGlobalOnLayoutListener(this)
                    rippleSize = width
                }
            }
        })
        // Must follow the interpolator assignment, since the animations copy it here.
        setupAnimations()
    }

    private fun setupAnimations() {
        scaleAnimation =
                InterpolatedScaleAnimation(0f, 3f, 0f, 3f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        scaleAnimation.interpolator = interpolator
        scaleAnimation.duration = ANIMATION_DURATION
        scaleAnimation.startOffset = ANIMATION_START_OFFSET
        scaleAnimation.setAnimationListener(object : EmptyAnimationListener() {
            override fun onAnimationStart(animation: Animation) {
                rippleView.visibility = View.VISIBLE
                scaleRunning = true
            }

            override fun onAnimationEnd(animation: Animation) {
                scaleRunning = false
                // Only a scale that ran to its end clears the touch-point margins; after a cancel,
                // ResetPositionListener clears them once the exit scale ends.
                if (!scaleAnimation.isCancelled) {
                    val params = rippleView.layoutParams as LayoutParams
                    params.leftMargin = 0
                    params.topMargin = 0
                    rippleView.requestLayout()
                }
            }
        })

        fadeAnimation = InterpolatedAlphaAnimation(0f, 1f)
        fadeAnimation.interpolator = interpolator
        fadeAnimation.duration = FADE_IN_DURATION
        fadeAnimation.setAnimationListener(object : EmptyAnimationListener() {
            override fun onAnimationStart(animation: Animation) {
                backgroundView.visibility = View.VISIBLE
                fadeRunning = true
            }

            override fun onAnimationEnd(animation: Animation) {
                fadeRunning = false
            }
        })
    }

    private fun createCircleView(color: Int): View {
        val view = View(context)
        view.setBackgroundResource(R.drawable.circle)

        // The cast requires R.drawable.circle to load as a GradientDrawable, otherwise it throws
        // ClassCastException.
        val background = view.background as GradientDrawable
        background.setColor(color)
        // Stays hidden until an entry animation's start listener shows it.
        view.visibility = View.INVISIBLE
        return view
    }

    private fun startExitAnimations() {
        if (released) return
        released = true
        // Local copies keep the listeners below pointing at this press's views even if a new
        // ACTION_DOWN replaces the fields before the animations end.
        val ripple = rippleView
        val container = containerLayout
        val background = backgroundView
        val removeContainerAnimation = createFadeOutAnimation()
        removeContainerAnimation.setAnimationListener(object : EmptyAnimationListener() {
            override fun onAnimationEnd(animation: Animation) {
                removeView(container)
            }
        })
        val fadeOutAnimation = createFadeOutAnimation()
        fadeOutAnimation.setAnimationListener(object : EmptyAnimationListener() {
            override fun onAnimationEnd(animation: Animation) {
                removeView(background)
            }
        })
        if (scaleRunning) {
            // cancel scale animation
            scaleAnimation.cancel()
            scaleAnimation.reset()

            // run exit animation
            val scale = EXIT_SCALE * scaleAnimation.interpolatedTime
            // Continues from the current size: an interpolatedTime of 0.4 gives 3 × 0.4 = 1.2,
            // growing to 3 within EXIT_DURATION, after which the container fades out and is
            // removed.
            val scaleExitAnimation =
                    ScaleAnimation(
                        scale, EXIT_SCALE, scale, EXIT_SCALE,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f
                    )
            scaleExitAnimation.interpolator = interpolator
            scaleExitAnimation.duration = EXIT_DURATION
            scaleExitAnimation.setAnimationListener(ResetPositionListener(ripple, removeContainerAnimation))
            ripple.startAnimation(scaleExitAnimation)
            // The background's fade-out is stretched to match the exit scale.
            fadeOutAnimation.duration = EXIT_DURATION

            if (fadeRunning) {
                // cancel fade in animation
                fadeAnimation.cancel()
                fadeAnimation.reset()
                val fadeValue = fadeAnimation.interpolatedTime
                val fadeExitAnimation =
                        AlphaAnimation(fadeValue, 1f)
                fadeExitAnimation.interpolator = interpolator
                fadeExitAnimation.duration = EXIT_FADE_OUT_DURATION
                // The background first returns from its current alpha to full, then
                // fadeOutAnimation removes it; the return below skips starting that fade directly.
                fadeExitAnimation.setAnimationListener(ChainAnimationListener(background, fadeOutAnimation))
                background.startAnimation(fadeExitAnimation)
                return
            }
        } else {
            // With no scale running, the container and background each fade out over
            // EXIT_FADE_OUT_DURATION and are then removed.
            ripple.startAnimation(removeContainerAnimation)
        }
        background.startAnimation(fadeOutAnimation)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Disabled or non-clickable views get no ripple and no state changes.
        if (!(isEnabled and isClickable)) {
            return super.onTouchEvent(ev)
        }
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                released = false
                createViews()
                val ripple = rippleView
                val params = ripple.layoutParams as LayoutParams

                // define size and position
                params.width = rippleSize
                params.height = rippleSize
                // Centers the ripple on the finger: with a width of 200 and a touch at (50, 80),
                // the margins are 50 − 100 = −50 and 80 − 100 = −20.
                params.leftMargin = (ev.x - params.width / 2).toInt()
                params.topMargin = (ev.y - params.height / 2).toInt()

                ripple.requestLayout()
                // Both entry animations start together, but the scale waits ANIMATION_START_OFFSET
                // before growing.
                ripple.startAnimation(scaleAnimation)
                backgroundView.startAnimation(fadeAnimation)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                startExitAnimations()
            }
            MotionEvent.ACTION_MOVE -> {
                // Every move outside the bounds, and the later ACTION_UP, calls this again, but
                // only the first call of a press starts exit animations.
                if (ev.x < 0 || ev.y < 0 || ev.x > width || ev.y > height) {
                    startExitAnimations()
                }
            }
            MotionEvent.ACTION_OUTSIDE -> {
                startExitAnimations()
            }
        }
        // The base handler runs for every event and its result is returned, so normal click
        // handling still happens.
        return super.onTouchEvent(ev)
    }

    /**
     * Declared after the property initializers, so their defaults are set first and the values
     * from initialize are not overwritten.
     */
    init {
        initialize(context, attrs)
    }
}
