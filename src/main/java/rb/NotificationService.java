package rb;

import api.GetRequest;
import api.RequestBody;

import network.ApiCall;

import notification.ListRequest;
import notification.NotificationListResponse;
import notification.SyncResponse;

/**
 * Presents apis available to fetch notification and notificationMeta data
 */
public interface NotificationService {

    @GetRequest("v02/notifications")
    ApiCall<NotificationListResponse> fetchNotifications(@RequestBody ListRequest request);

    @GetRequest("v03/notifications-meta")
    ApiCall<SyncResponse> fetchNotificationMeta(@RequestBody ListRequest request);
}
