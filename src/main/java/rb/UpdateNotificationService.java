package rb;

import api.GetRequest;
import api.RequestBody;

import network.ApiCall;

import notification.ActionResult;
import notification.ItemRequest;

/**
 * Presents the api available to update a notification
 */
public interface UpdateNotificationService {

    @GetRequest("v02/update-notification")
    ApiCall<ActionResult> updateNotification(@RequestBody ItemRequest request);
}
