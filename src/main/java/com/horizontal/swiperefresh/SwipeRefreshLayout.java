/*
 * Decides for each gesture whether touches go to the refresh pull or to the children. A down
 * records where the gesture started. Once a move has gone sideways further than the touch slop,
 * the gesture is left to the children until the next down. setAcceptEvents(false) turns off both
 * interception and handling.
 */
package com.horizontal.swiperefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Pull-to-refresh that leaves horizontal drags to its children (the card pager), and ignores
 * touches altogether once setAcceptEvents(false) has been called.
 */
public class SwipeRefreshLayout extends androidx.swiperefreshlayout.widget.SwipeRefreshLayout {
    /**
     * The system's touch slop for this display, in pixels, read once at construction.
     */
    private final int touchSlop;
    private float startX;
    private boolean horizontalDrag;
    private boolean acceptEvents = true;

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAcceptEvents(boolean acceptEvents) {
        this.acceptEvents = acceptEvents;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!acceptEvents) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getX();
                horizontalDrag = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // With a slop of 24 px and a down at x = 100, a move to x = 130 is 30 px sideways.
                // The gesture then stays with the children until the next down.
                if (horizontalDrag || Math.abs(event.getX() - startX) > touchSlop) {
                    horizontalDrag = true;
                    return false;
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return acceptEvents && super.onTouchEvent(event);
    }
}
