/*
 * Callback pair that receives a new enabled state and a new visibility state.
 */
package app.util;

public interface BooleanStateListener {
    void onEnabledChanged(boolean enabled);
    void onVisibilityChanged(boolean visible);
}
