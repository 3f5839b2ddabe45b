/*
 * Text view that applies the roboto_bold font resource with style 1, Typeface.BOLD, when inflated
 * from layout XML.
 */
package com.utilities.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;

import io.id123.unionid.R;

public class RobotoBoldTV extends AppCompatTextView {

    public RobotoBoldTV(Context context, AttributeSet attrs) {
        super(context, attrs);

        Typeface tf = ResourcesCompat.getFont(context, R.font.roboto_bold);
        setTypeface(tf, 1);
    }

}
