/*
 * Edit text that applies the roboto_regular font resource when inflated from layout XML through
 * the two-argument constructor.
 */
package com.utilities.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.res.ResourcesCompat;

import io.id123.unionid.R;

public class RobotoRegularET extends AppCompatEditText {

    public RobotoRegularET(Context context, AttributeSet attrs) {
        super(context, attrs);

        Typeface tf = ResourcesCompat.getFont(context, R.font.roboto_regular);
        setTypeface(tf);
    }

}
