/*
 * A signature pad view that records single-finger strokes as smoothed paths and renders them
 * through an offscreen bitmap. A caller must run initBitmapOnLayout before the first draw. Its
 * layout listener creates the bitmap and canvas that onDraw paints into, and sets the stroke
 * colour and width for new strokes. Each touch-down starts a new stroke in the list, moves extend
 * it with quadratic curves, and an up or scroll event ends it with a short segment. An optional
 * ActionPerformListener hears stroke starts, clears and every single-pointer touch event.
 */
package com.torrevel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;

public class SignatureCanvas extends View {
    /**
     * Every stroke since the last clear, in drawing order. onDraw replays the whole list on each
     * frame.
     */
    private ArrayList<p3.Stroke> strokes = new ArrayList<>();

    private Bitmap bitmap;
    private Canvas canvas;
    private Paint bitmapPaint = new Paint(Paint.DITHER_FLAG);
    private int backgroundColor = Color.WHITE;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;


    /**
     * Becomes false at the first touch-down and true again after clearSignature.
     */
    private boolean empty = true;
    private Paint paint = new Paint();
    private float lastX, lastY;


    private Path currentPath;
    private int strokeColor;
    private int strokeWidth;

    public SignatureCanvas(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setAntiAlias(true);
        paint.setDither(true);

        //init paint
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setXfermode(null);
        paint.setAlpha(0xff);
    }

    private void smoothTo(float x, float y) {

        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);

        // Only extend the curve once the pointer has moved far enough
        if (dx >= 5 || dy >= 5) {
            currentPath.quadTo(lastX, lastY, (x + lastX) / 2f, (y + lastY) / 2f);
            lastX = x;
            lastY = y;
        }
    }

    private void startStroke(float x, float y) {
        // The stroke joins the list before its path has any points. It takes the colour and width
        // set by the layout listener.
        currentPath = new Path();
        p3.Stroke stroke = new p3.Stroke(strokeColor, strokeWidth, currentPath);
        strokes.add(stroke);
        currentPath.reset();
        currentPath.moveTo(x, y);
        lastX = x;
        lastY = y;
    }


    private void drawDot() {

        // A line to the last point plus a half-pixel step beyond it gives the path length, so a
        // tap with no movement still draws a round dot.
        currentPath.lineTo(lastX, lastY);
        currentPath.lineTo(lastX + 0.5f, lastY + 0.5f);
    }

    public void clearSignature() {
        // Clearing also resets the background to white and notifies the listener through
        // onStrokeStart.
        empty = true;
        backgroundColor = Color.WHITE;
        strokes.clear();

        invalidate();
        if (actionListener != null)
            actionListener.onStrokeStart();
    }


    public void initBitmapOnLayout(View view) {


        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Runs on every layout pass. Only a measured size above zero in both dimensions
                // creates a new ARGB_8888 bitmap of that size, replacing the previous one.
                if (view.getMeasuredHeight() > 0 && view.getMeasuredWidth() > 0) {
                    int height = view.getMeasuredHeight();
                    int width = view.getMeasuredWidth();
                    bitmap = Bitmap.createBitmap(width, height,
                            Bitmap.Config.ARGB_8888);
                    canvas = new Canvas(bitmap);
                    strokeColor = Color.BLACK;
                    // Black and a width of 15 apply only to strokes started after the first such
                    // layout.
                    strokeWidth = 0xf;
                }
            }
        };


        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }


    public boolean isEmpty() {
        return empty;
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removing the listener on detach stops it from creating bitmaps for a view that is no
        // longer attached.
        getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        layoutListener = null;
    }



    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // The offscreen canvas is filled with the background colour first, so each frame redraws
        // all strokes from scratch instead of stacking them.
        this.canvas.drawColor(backgroundColor);


        for (p3.Stroke strokePeriod : strokes) {
            paint.setColor(strokePeriod.getColor());
            paint.setStrokeWidth(strokePeriod.getWidth());
            paint.setMaskFilter(null);
            this.canvas.drawPath(strokePeriod.getPath(), paint);
        }

        // Only the finished bitmap is copied to the view's canvas, at the top-left corner.
        canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);


        canvas.restore();
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public synchronized boolean onTouchEvent(MotionEvent event) {

        // Events with more than one pointer are consumed without drawing or notifying the
        // listener.
        if (event.getPointerCount() > 1) {
            return true;
        }

        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                empty = false;
                if (actionListener != null)
                    actionListener.onStrokeStart();
                startStroke(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                smoothTo(x,y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                drawDot();
                invalidate();
                break;
            // A scroll action ends the stroke the same way a lift does.
            case MotionEvent.ACTION_SCROLL:
                drawDot();
                invalidate();
                break;

        }

        // The listener sees each single-pointer event after the stroke has been updated.
        if (actionListener != null)
            actionListener.onStrokeEvent(event);
        return true;
    }

    public void setOnActionPerformListener(ActionPerformListener listener) {
        this.actionListener = listener;
    }


    private ActionPerformListener actionListener;

    /**
     * Callbacks for the host: onStrokeStart on each touch-down and on clear, and onStrokeEvent
     * with each handled event.
     */
    public interface ActionPerformListener {

        void onStrokeStart();

        void onStrokeEvent(MotionEvent event);
    }

}
