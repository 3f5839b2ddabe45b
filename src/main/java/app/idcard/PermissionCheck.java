/*
 * Callback contract for a boolean outcome; onResult forwards to isAllowed and drops its return
 * value.
 */
package app.idcard;

public interface PermissionCheck {
    boolean isAllowed(boolean result);

    default void onResult(boolean result) { isAllowed(result); }
}
