/*
 * Holds a card's installation state parsed from JSON: an optional error detail, an invite-only
 * flag and an enabled value, each null when its key is absent.
 */
package app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Enrollment {
    @Expose
    @SerializedName("error")
    private ErrorDetail error;

    @Expose
    @SerializedName("invite-only")
    private Boolean inviteOnly;

    @Expose
    @SerializedName("value")
    private Boolean value;

    public class ErrorDetail {

        @Expose
        @SerializedName("error-code")
        private String code;

        @Expose
        @SerializedName("error-message")
        private String message;

        public String getMessage() {
            return message;
        }
    }

    public ErrorDetail getError() {
        return error;
    }

    public Boolean getInviteOnly() {
        return inviteOnly;
    }

    public Boolean getValue() { return value; }
    /**
     * Unlike getValue, this never returns null: only a value of true gives true, while false or a
     * missing value give false.
     */
    public boolean isEnabled() { return Boolean.TRUE.equals(value); }
}
