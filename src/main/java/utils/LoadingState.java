package utils;

/**
 * Set while a dashboard load is running; dashboard error events are ignored meanwhile.
 */
public final class LoadingState {
    public static boolean isDashboardLoading;

    private LoadingState() {
    }
}
