package util;

/**
 * Whether the user accepted the dashboard's push-notification prompt.
 */
public final class PushState {
    public static boolean notificationsAccepted;

    private PushState() {
    }
}
