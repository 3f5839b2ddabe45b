package com.utilities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;

import io.id123.unionid.R;

/**
 * TextView that draws its text rotated by 90 degrees. <br/>
 * The text reads from top to bottom; if the vertical gravity is bottom, it is replaced by top and the text
 * reads from bottom to top.
 */
public class VerticalTextView extends AppCompatTextView {
    /**
     * True when the text reads top to bottom. False only when the declared vertical gravity was
     * bottom, which the constructor then changes to top.
     */
    final boolean topDown;

    public VerticalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Typeface tf = ResourcesCompat.getFont(context, R.font.roboto_bold);
        setTypeface(tf);
        final int gravity = getGravity();
        // Only the vertical bits are compared, so bottom combined with any horizontal gravity
        // flips the reading direction.
        if (Gravity.isVertical(gravity) && (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
            setGravity((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) |
                    Gravity.TOP);
            topDown = false;
        } else
            topDown = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final TextPaint textPaint = getPaint();
        textPaint.setColor(getCurrentTextColor());
        textPaint.drawableState = getDrawableState();

        canvas.save();
        if (topDown) {
            // Rotating +90 swings the content to negative x, so shifting by the width first brings
            // it back inside the view.
            canvas.translate(getWidth(), 0);
            canvas.rotate(90);
        } else {
            // Rotating -90 sends x to negative y, so the origin moves to the bottom edge and the
            // text runs upward.
            canvas.translate(0, getHeight());
            canvas.rotate(-90);
        }

        canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
        getLayout().draw(canvas);
        canvas.restore();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // measured with swapped dimensions, since the content is rotated
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // Swap back so the parent sees the rotated size. For example, text measured as 200x40
        // reports 40x200.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }
}
