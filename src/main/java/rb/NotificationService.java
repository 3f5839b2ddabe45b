/*
 * Declares the two POST endpoints used by NotificationRepository. Each sends a ListRequest as the
 * body, with a path relative to the API base URL set on the Retrofit builder.
 */
package rb;

import retrofit2.http.POST;
import retrofit2.http.Body;

import retrofit2.Call;

import notification.ListRequest;
import notification.NotificationListResponse;
import notification.SyncResponse;

/**
 * Presents apis available to fetch notification and notificationMeta data
 */
public interface NotificationService {

    @POST("v02/notifications")
    Call<NotificationListResponse> fetchNotifications(@Body ListRequest request);

    @POST("v03/notifications-meta")
    Call<SyncResponse> fetchNotificationMeta(@Body ListRequest request);
}
