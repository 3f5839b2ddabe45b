package app.model.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply of authenticate-user. On success it carries the new auth token that verify-user needs;
 * otherwise the error code and message.
 */
public class AuthResponse {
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
    @SerializedName("auth-token")
    private String authToken;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getCode() {
        return code;
    }

    public String getAuthToken() {
        return authToken;
    }
}
