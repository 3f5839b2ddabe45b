/*
 * Wraps a server reply parsed by Gson: a status, an optional error code and message, paging
 * counts, and either one organization or a list of them. Only the status, the error pair and the
 * single organization have getters.
 */
package app.model;

import java.util.ArrayList;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OrganizationResponse {

    @Expose
    @SerializedName("status")
    private String status;

    @Expose
    @SerializedName("total-found")
    private Integer totalFound;

    @Expose
    @SerializedName("limit")
    private Integer limit;

    @Expose
    @SerializedName("error-code")
    private String errorCode;

    @Expose
    @SerializedName("offset")
    private Integer offset;

    @Expose
    @SerializedName("error-message")
    private String errorMessage;

    @Expose
    @SerializedName("organizations")
    private ArrayList< Organization > organizations;

    @Expose
    @SerializedName("organization")
    private Organization organization;

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Null when the JSON carries no "organization" key.
     */
    public Organization getOrganization() {
        return organization;
    }

    public String getStatus() {
        return status;
    }

}
