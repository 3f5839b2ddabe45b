package app.model.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply of auto-register: the long-lived user and device tokens, and whether the call created
 * the account ("register") or signed in to an existing one.
 */
public class RegisterResponse {
    @Expose
    @SerializedName("status")
    private String status;
    @Expose
    @SerializedName("message")
    private String message;
    @Expose
    @SerializedName("error-code")
    private String code;
    @Expose
    @SerializedName("action")
    private String action;
    @Expose
    @SerializedName("user-token")
    private String userToken;
    @Expose
    @SerializedName("device-token")
    private String deviceToken;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getCode() {
        return code;
    }

    public String getAction() {
        return action;
    }

    public String getUserToken() {
        return userToken;
    }

    public String getDeviceToken() {
        return deviceToken;
    }
}
