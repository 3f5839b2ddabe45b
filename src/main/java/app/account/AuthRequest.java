/*
 * Holds an authentication payload that Gson maps from hyphenated JSON keys such as
 * "retry-interval" and "institution-id". There are no setters, so Gson fills the private fields by
 * reflection and callers only read them.
 */
package app.account;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AuthRequest {
    public String getCode() {
        return this.code;
    }

    public String getEmail() {
        return this.email;
    }

    public String getInstitutionId() {
        return this.institutionId;
    }

    public Integer getRetryInterval() {
        return this.retryInterval;
    }

    public String getToken() {
        return this.token;
    }

    @SerializedName("email")
    @Expose
    private String email;

    @SerializedName("code")
    @Expose
    private String code;

    @SerializedName("token")
    @Expose
    private String token;

    /**
     * Boxed, so a missing "retry-interval" key leaves this null rather than 0.
     */
    @SerializedName("retry-interval")
    @Expose
    private Integer retryInterval;

    @SerializedName("institution-id")
    @Expose
    private String institutionId;
}
