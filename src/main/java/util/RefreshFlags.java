package util;

/**
 * Set by the lock screen once the user has unlocked, so the screen underneath refreshes.
 */
public final class RefreshFlags {
    public static boolean isRefresh;

    private RefreshFlags() {
    }
}
