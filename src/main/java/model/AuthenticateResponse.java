package model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply of authenticate-user for account actions: on success a one-time code was sent and the
 * auth token for verify-user is returned.
 */
public class AuthenticateResponse {
    @Expose
    @SerializedName("status")
    private String status;
    @Expose
    @SerializedName("error-message")
    private String errorMessage;
    @Expose
    @SerializedName("error-code")
    private String errorCode;
    @Expose
    @SerializedName("locale")
    private String locale;
    @Expose
    @SerializedName("auth-token")
    private String authToken;

    public String getStatus() {
        return status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getLocale() {
        return locale;
    }

    public String getAuthToken() {
        return authToken;
    }
}
