/*
 * Gson fills a force-update flag and an untyped update notice; neither field has a getter.
 */
package notification;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class VersionNotification {

    @Expose
    @SerializedName("force-update")
    private Boolean forceUpdate;

    @Expose
    @SerializedName("update-notification")
    private Object updateNotification;
}
