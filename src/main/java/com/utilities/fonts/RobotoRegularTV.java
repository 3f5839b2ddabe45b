/*
 * Text view that applies the roboto_regular font resource when inflated from layout XML through
 * the two-argument constructor.
 */
package com.utilities.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;

import io.id123.unionid.R;

public class RobotoRegularTV extends AppCompatTextView {

   public RobotoRegularTV(Context context, AttributeSet attrs) {
      super(context, attrs);

      Typeface tf = ResourcesCompat.getFont(context, R.font.roboto_regular);
      setTypeface(tf);

   }

}
