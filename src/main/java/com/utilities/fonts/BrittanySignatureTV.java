/*
 * Text view that applies the brittany_signature font resource when inflated from layout XML
 * through the two-argument constructor.
 */
package com.utilities.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;

import io.id123.unionid.R;

public final class BrittanySignatureTV extends AppCompatTextView {
   public BrittanySignatureTV(Context context, AttributeSet attrs) {
      super(context, attrs);

      Typeface tf = ResourcesCompat.getFont(context, R.font.brittany_signature);
      this.setTypeface(tf);
   }
}
