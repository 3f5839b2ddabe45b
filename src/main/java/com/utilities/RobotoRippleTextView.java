/*
 * Text view in Roboto regular whose background is a ripple with no content layer, so nothing shows
 * until it is pressed. The constructor sets a square ripple, and setRadius replaces it.
 */
package com.utilities;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;

import io.id123.unionid.R;

/**
 * Roboto text view that shows a ripple when pressed; setRadius rounds the ripple's corners.
 */
public class RobotoRippleTextView extends AppCompatTextView {

    public RobotoRippleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(ResourcesCompat.getFont(context, R.font.roboto_regular));
        setRadius(0f);
    }

    public void setRadius(float radius) {
        // The mask only bounds the ripple's shape; its white fill makes it opaque and is never
        // drawn itself.
        GradientDrawable mask = new GradientDrawable();
        mask.setColor(Color.WHITE);
        mask.setCornerRadius(radius);
        setBackground(new RippleDrawable(ColorStateList.valueOf(0x33000000), null, mask));
    }
}
