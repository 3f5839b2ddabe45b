/*
 * Gson fills this from five notification counts keyed pending, new, viewed, archived and rejected;
 * each is a nullable Integer, and only pending and new can be read.
 */
package notification;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class NotificationStatusCounts {

    @Expose
    @SerializedName("pending")
    private Integer pendingCount;

    @Expose
    @SerializedName("new")
    private Integer newCount;

    public final Integer getNewCount() {
        return newCount;
    }

    public final Integer getPendingCount() {
        return pendingCount;
    }

    @Expose
    @SerializedName("viewed")
    private Integer viewedCount;

    @Expose
    @SerializedName("archived")
    private Integer archivedCount;

    @Expose
    @SerializedName("rejected")
    private Integer rejectedCount;
}
