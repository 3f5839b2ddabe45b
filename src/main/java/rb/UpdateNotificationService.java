package rb;

import retrofit2.http.POST;
import retrofit2.http.Body;

import retrofit2.Call;

import notification.ActionResult;
import notification.ItemRequest;

/**
 * Presents the api available to update a notification
 */
public interface UpdateNotificationService {

    @POST("v02/update-notification")
    Call<ActionResult> updateNotification(@Body ItemRequest request);
}
