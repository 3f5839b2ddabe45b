/*
 * Holds a successful notification update reply so it can be posted on the event bus as its own
 * event type.
 */
package rb;

import notification.ActionResult;

public final class UpdateResponseWrapper {

    private ActionResult response;

    public UpdateResponseWrapper(ActionResult updateNotificationDataResponse) {
        this.response = updateNotificationDataResponse;
    }

    public final ActionResult getResponse() {
        return response;
    }
}
