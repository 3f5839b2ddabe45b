package model

import android.graphics.drawable.Drawable

/** One page of the data-privacy walkthrough; url, when set, is the full policy. */
data class PrivacySlide(val drawable: Drawable, val text: String, val url: String?)
