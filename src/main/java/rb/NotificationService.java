package rb;

import retrofit2.http.GET;
import retrofit2.http.Body;

import retrofit2.Call;

import notification.ListRequest;
import notification.NotificationListResponse;
import notification.SyncResponse;

/**
 * Presents apis available to fetch notification and notificationMeta data
 */
public interface NotificationService {

    @GET("v02/notifications")
    Call<NotificationListResponse> fetchNotifications(@Body ListRequest request);

    @GET("v03/notifications-meta")
    Call<SyncResponse> fetchNotificationMeta(@Body ListRequest request);
}
