/*
 * Maps a reply with status, code, message, error fields and a list of Registration entries, all
 * filled by Gson from the named keys.
 */
package api.regions;

import java.util.List;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Response listing the region registrations.
 */
public final class RegistrationsResponse  {

    @Expose
    @SerializedName(value = "status")
    private String status ;

    @Expose
    @SerializedName(value = "code")
    private String code ;

    @Expose
    @SerializedName(value = "message")
    private String message ;

    @Expose
    @SerializedName(value = "registrations")
    private List<Registration> registrations ;

    @Expose
    @SerializedName(value = "error-message")
    private String errorMessage;

    @Expose
    @SerializedName(value = "error-code")
    private String errorCode;

    // Getters
    public final String getCode() {
        return this.code;
    }
    public final String getMessage() {
        return this.message;
    }
    /**
     * Returns the same list as getRegistrations, since both read one field, so a change through
     * either is seen by the other, and both give null when the key was absent.
     */
    public final List<Registration> getRegions() {
        return this.registrations;
    }

    public final List<Registration> getRegistrations() {
        return this.registrations;
    }
    public final String getStatus() {
        return this.status;
    }
}
