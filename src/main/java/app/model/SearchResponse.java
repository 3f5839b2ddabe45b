/*
 * Holds a search reply parsed by Gson: a status, an error code and message, paging counts, and the
 * list of organisations found.
 */
package app.model;

import java.util.ArrayList;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SearchResponse {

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

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Null when the reply has no "organizations" key; getOrganisations returns this same list
     * object, not a copy.
     */
    public ArrayList< Organization > getOrganizations() {
        return organizations;
    }

    public String getStatus() {
        return status;
    }

    /**
     * A boxed Integer, so it is null when the key is missing; getTotalCount returns the same
     * value, and unboxing a null one into an int throws.
     */
    public Integer getTotalFound() {
        return totalFound;
    }

    public ArrayList< Organization > getOrganisations() {
        return organizations;
    }

    public Integer getTotalCount() {
        return totalFound;
    }

}
