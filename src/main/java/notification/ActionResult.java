/*
 * Gson fills this from a reply that carries a status, an id, a message and the action it answers;
 * every value is a nullable String, and id has no getter.
 */
package notification;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class ActionResult {

    @Expose
    @SerializedName("status")
    private String status;

    @Expose
    @SerializedName("id")
    private String id;

    @Expose
    @SerializedName("message")
    private String message;

    @Expose
    @SerializedName("action")
    private String action;

    public final String getAction() {
        return this.action;
    }

    public final String getMessage() {
        return this.message;
    }

    public final String getStatus() {
        return this.status;
    }
}
