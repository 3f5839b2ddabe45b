package auth;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * How the user proved who they are to the institution, sent with issue-card as "auth-identity";
 * for an SSO login the type is "sso" and the value the card number stored for the institute.
 */
public class AuthIdentity {
    @Expose
    @SerializedName("type")
    private String type;
    @Expose
    @SerializedName("value")
    private String value;

    public void setType(String type) {
        this.type = type;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
