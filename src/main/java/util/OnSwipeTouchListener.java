/*
 * The constructor builds a GestureDetector and makes this object the view's touch listener, so
 * every touch on the view passes through onTouch into the detector. On a fling, the detector
 * measures the distance between the fling's first and last events. If either axis reaches 100
 * pixels, it reports one of four directions, chosen by the larger axis, to the listener set
 * through setOnItemClickListener. Until a listener is set, flings are not reported.
 */
package util;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Reports flings on a view, with their direction, to one listener. Attaches itself to the view.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {
    private static final int SWIPE_DISTANCE = 100;

    public enum SwipeType { LEFT_TO_RIGHT, RIGHT_TO_LEFT, TOP_TO_BOTTOM, BOTTOM_TO_TOP }

    public interface OnSwipeListener {
        void onSwipe(View view, SwipeType swipeType);
    }

    private final View view;
    private final GestureDetector detector;
    private OnSwipeListener listener;

    public OnSwipeTouchListener(View view) {
        this.view = view;
        detector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on the down event makes the detector follow the rest of the
                // gesture; without it, onFling is not called.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
                // The first event can be null for some event sequences.
                if (start == null || listener == null) {
                    return false;
                }
                float dx = end.getX() - start.getX();
                float dy = end.getY() - start.getY();
                // For example, dx 80 and dy -30 give a maximum of 80, below 100, so no swipe is
                // reported; dx -150 and dy 40 give RIGHT_TO_LEFT.
                if (Math.max(Math.abs(dx), Math.abs(dy)) < SWIPE_DISTANCE) {
                    return false;
                }
                // When |dx| equals |dy|, the vertical branch is taken.
                if (Math.abs(dx) > Math.abs(dy)) {
                    listener.onSwipe(OnSwipeTouchListener.this.view, dx > 0 ? SwipeType.LEFT_TO_RIGHT : SwipeType.RIGHT_TO_LEFT);
                } else {
                    listener.onSwipe(OnSwipeTouchListener.this.view, dy > 0 ? SwipeType.TOP_TO_BOTTOM : SwipeType.BOTTOM_TO_TOP);
                }
                return true;
            }
        });
        view.setOnTouchListener(this);
    }

    public void setOnItemClickListener(OnSwipeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Because onDown returns true, down events are consumed here and the view's own
        // onTouchEvent does not run for them.
        return detector.onTouchEvent(event);
    }
}
