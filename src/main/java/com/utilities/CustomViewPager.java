package com.utilities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Interpolator;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

import app.util.DurationScroller;
import app.util.ErrorLogger;

/**
 * ViewPager whose page-change animation can be slowed down or sped up by a factor. ViewPager has
 * no setter for its scroller, so a DurationScroller with ViewPager's own interpolator is put in
 * its place.
 */
public class CustomViewPager extends ViewPager {
    private DurationScroller scroller;

    public CustomViewPager(Context context) {
        super(context);
        installScroller();
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        installScroller();
    }

    private void installScroller() {
        try {
            Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
            interpolator.setAccessible(true);
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            scroller = new DurationScroller(getContext(), (Interpolator) interpolator.get(null));
            scrollerField.set(this, scroller);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /** A factor of 1.5 makes a page change take one and a half times as long. */
    public void setScrollDurationFactor(double factor) {
        if (scroller != null) {
            scroller.setScaleFactor(factor);
        }
    }
}
