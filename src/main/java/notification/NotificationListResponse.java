/*
 * Gson fills this from a notification list reply with a status, a timestamp, a limit and the
 * notifications themselves; only the status and the list have getters.
 */
package notification;

import java.util.ArrayList;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class NotificationListResponse {

    @Expose
    @SerializedName("status")
    private String status;

    public final ArrayList<PushNotification> getNotifications() {
        // This is null, not an empty list, when the reply has no "notifications" key.
        return this.notifications;
    }

    public final String getStatus() {
        return this.status;
    }

    @Expose
    @SerializedName("timestamp")
    private String timestamp;

    @Expose
    @SerializedName("limit")
    private Integer limit;

    @Expose
    @SerializedName("notifications")
    private ArrayList<PushNotification> notifications;
}
