package notification;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Unread counts for push-notifications
 * @property unreadCount Number of unread notifications
 */
public final class UnreadCount {

    /**
     * The count is kept as the raw string, so callers must parse it and handle null or non-numeric
     * values.
     */
    @Expose
    @SerializedName("unread-count")
    private String unreadCount;

    public final String getUnreadCount() {
        return this.unreadCount;
    }

    @Expose
    @SerializedName("last-message-time")
    private String lastMessageTime;
}
