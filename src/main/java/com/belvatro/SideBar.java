/*
 * Draws the letters A to Z down a vertical strip and turns touches on it into letter choices.
 * dispatchTouchEvent maps the touch height to a letter index. Only when that index changes does it
 * notify the listener and show the letter in an optional overlay TextView. Lifting the finger
 * clears the highlight and hides the overlay. lastIndex is shared by both paths and tells onDraw
 * which letter to draw bold.
 */
package com.belvatro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import io.id123.unionid.R;

public class SideBar extends View {

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    private static final String[] letters = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S",
            "T", "U", "V", "W", "X", "Y", "Z"};

    private OnTouchingLetterChangedListener touchingLetterListener;
    /**
     * Index of the highlighted letter, or -1 when no touch is in progress.
     */
    private int lastIndex = -1;
    private final Paint paint = new Paint();
    private TextView dialogView;

    private int getLetterTextSize() {
        // Converts 12 sp to pixels for the current display density, truncated to an int.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getAction();
        float y = event.getY();
        int oldIdx = lastIndex;
        OnTouchingLetterChangedListener listener = touchingLetterListener;
        // Map the touch position to a letter slot along the bar's height
        int currentIdx = (int) (y / getHeight() * letters.length);

        if (action == MotionEvent.ACTION_UP) {
            setBackgroundDrawable(null);
            lastIndex = -1;
            invalidate();
            if (dialogView != null) {
                dialogView.setVisibility(INVISIBLE);
            }
        } else {
            // Example: with a height of 520 and y of 130, the index is 130 / 520 * 26 = 6.5,
            // truncated to 6, which is "G". Work happens only on a change of index, so dragging
            // within one slot does not repeat it. Indexes outside 0 to 25 are ignored.
            if (oldIdx != currentIdx && currentIdx >= 0 && currentIdx < letters.length) {
                if (listener != null) {
                    listener.onTouchingLetterChanged(letters[currentIdx]);
                }
                if (dialogView != null) {
                    dialogView.setText(letters[currentIdx]);
                    dialogView.setVisibility(VISIBLE);
                }
                lastIndex = currentIdx;
                invalidate();
            }
        }
        // Consuming every event keeps the rest of the gesture, including ACTION_UP, coming to this
        // view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int height = getHeight();
        int width = getWidth();
        // Integer division gives each letter a slot of height / 26 pixels. Each baseline sits at
        // the bottom of its slot, so at a height of 520 "A" is drawn at y = 20.
        int singleHeight = height / letters.length;

        for (int i = 0; i < letters.length; i++) {
            paint.setColor(getResources().getColor(R.color.black_color));
            paint.setTypeface(Typeface.DEFAULT);
            paint.setAntiAlias(true);
            paint.setTextSize(getLetterTextSize());

            if (i == lastIndex) {
                paint.setColor(getResources().getColor(R.color.black_color));
                paint.setFakeBoldText(true);
            }

            float xPos = (float) (width / 2.0 - paint.measureText(letters[i]) / 2.0f);
            float yPos = i * singleHeight + singleHeight;
            canvas.drawText(letters[i], xPos, yPos, paint);
            // Resetting clears fake bold and the other settings, so only the letter at lastIndex
            // is drawn bold.
            paint.reset();
        }
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.touchingLetterListener = listener;
    }

    public void setTextView(TextView view) {
        this.dialogView = view;
    }
}
