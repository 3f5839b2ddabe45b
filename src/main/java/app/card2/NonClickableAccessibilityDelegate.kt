/*
 * When accessibility initializes an event for the host, marks the view non-clickable and
 * non-long-clickable, and skips the default initialization.
 */
package app.card2

import android.view.View
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.AccessibilityDelegateCompat

class NonClickableAccessibilityDelegate : AccessibilityDelegateCompat() {
    override fun onInitializeAccessibilityEvent(host: View, event: AccessibilityEvent) {
        host.isClickable = false
        host.isLongClickable = false
    }
}
