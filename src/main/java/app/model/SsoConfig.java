package app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson body sent as "advanced-filters". It has only setters, so it is written but never read back
 * here.
 */
public class SsoConfig {
    @Expose
    @SerializedName("domain")
    private String domain;

    @Expose
    @SerializedName("sso-enabled")
    private Boolean ssoEnabled;

    public void setDomain( String domain ) {
        this.domain = domain;
    }

    public void setSsoEnabled( Boolean ssoEnabled ) {
        this.ssoEnabled = ssoEnabled;
    }

    /** Kotlin writes these as properties, which needs the getters; nothing here reads them. */
    public String getDomain() {
        return domain;
    }

    public Boolean getSsoEnabled() {
        return ssoEnabled;
    }
}
