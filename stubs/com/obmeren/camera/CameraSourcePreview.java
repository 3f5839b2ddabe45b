/*
 * Stand-in for the camera preview view of the barcode scanner screens (a SurfaceView showing the
 * camera on a phone). It shows nothing; starting it makes the given CameraSource the running one,
 * to which CameraSource.scan hands scanned values.
 */
package com.obmeren.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.IOException;

public class CameraSourcePreview extends FrameLayout {
    private CameraSource source;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void start(CameraSource source, GraphicOverlay<?> overlay, boolean useFlash) throws IOException {
        if (source == null) {
            throw new IOException("Could not find requested camera.");
        }
        stop();
        this.source = source;
        source.start();
    }

    public void pause() {
        stop();
    }

    public void stop() {
        if (source != null) {
            source.stop();
        }
    }

    public void release() {
        if (source != null) {
            source.release();
            source = null;
        }
    }
}
