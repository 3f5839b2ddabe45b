/*
 * Stand-in for the view a phone's barcode detector draws the found barcodes on. It draws nothing.
 */
package com.obmeren.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class GraphicOverlay<T> extends View {
    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
