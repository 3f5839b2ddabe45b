/*
 * Callback contract for a notification load that either succeeds or fails with a message and HTTP
 * code.
 */
package rb;

import notification.PushNotification;

public interface NotificationListener {
    void onNotificationsLoaded(PushNotification pushNotification);

    void onRequestFailed(String message, Integer httpCode);
}
