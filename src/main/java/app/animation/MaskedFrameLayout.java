package app.animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.widget.FrameLayout;

import kotlin.jvm.internal.Intrinsics;

/**
 * Draws children into an offscreen bitmap, then paints that bitmap onto the real canvas through a
 * shader, as the largest circle that fits the layout.
 */
public final class MaskedFrameLayout extends FrameLayout {
    private Bitmap bitmap;
    private Canvas canvas;
    private RectF bounds;

    public MaskedFrameLayout(Context context) {
        super(context);
        Intrinsics.checkNotNull(context);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        Canvas offscreenCanvas = this.canvas;
        // The offscreen canvas and bitmap exist only after onSizeChanged has run with a non-zero
        // width and height.
        Intrinsics.checkNotNull(offscreenCanvas);
        // The bitmap is reused between frames, so it is cleared to transparent before children
        // draw again.
        offscreenCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        // Children render into the bitmap, not the screen canvas.
        super.dispatchDraw(this.canvas);
        Bitmap maskBitmap = this.bitmap;
        Intrinsics.checkNotNull(maskBitmap);
        // CLAMP repeats the bitmap's edge pixels outside its bounds.
        BitmapShader bitmapShader = new BitmapShader(maskBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader((Shader)bitmapShader);
        RectF rect = this.bounds;
        Intrinsics.checkNotNull(rect);
        float centerX = rect.centerX();
        rect = this.bounds;
        Intrinsics.checkNotNull(rect);
        float centerY = rect.centerY();
        rect = this.bounds;
        Intrinsics.checkNotNull(rect);
        float rectWidth = rect.width();
        rect = this.bounds;
        Intrinsics.checkNotNull(rect);
        canvas.drawCircle(centerX, centerY, Math.min(rectWidth, rect.height()) / 2, paint);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // The bitmap is rebuilt whenever width or height changes, as long as both are non-zero.
        if ((width != oldWidth || height != oldHeight) && width > 0 && height > 0) {
            this.bounds = new RectF(0.0F, 0.0F, (float)width, (float)height);
            RectF newBounds = this.bounds;
            Intrinsics.checkNotNull(newBounds);
            float boundsHeight = newBounds.height();
            // ARGB_8888 uses 4 bytes per pixel, e.g. 1080x1920 takes 8,294,400 bytes.
            Bitmap newBitmap = Bitmap.createBitmap((int)newBounds.width(), (int)boundsHeight, Bitmap.Config.ARGB_8888);
            this.bitmap = newBitmap;
            this.canvas = newBitmap != null ? new Canvas(newBitmap) : null;
        }
    }
}
