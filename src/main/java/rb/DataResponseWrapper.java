/*
 * Holds one notification list reply so it can be posted on the event bus as its own event type.
 */
package rb;

import notification.NotificationListResponse;

public final class DataResponseWrapper {

    private NotificationListResponse response;

    public DataResponseWrapper(NotificationListResponse notificationDataResponse) {
        this.response = notificationDataResponse;
    }

    public final NotificationListResponse getResponse() {
        return response;
    }
}
