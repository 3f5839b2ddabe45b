package response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A registered e-mail of a region and when it was registered (ISO-8601 UTC).
 */
public final class RegistrationItem {

    @Expose
    @SerializedName(value = "email")
    private String email;

    @Expose
    @SerializedName(value = "date")
    private String date;

    public final String getEmail() {
        return this.email;
    }
    public final String getDomain() {
        return this.email;
    }
    public final String getDate() {
        return this.date;
    }
}
