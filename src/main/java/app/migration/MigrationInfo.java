/*
 * Gson payload for a migrated account: the device token, the encrypted blob and the migration
 * details, sent under hyphenated keys.
 */
package app.migration;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import model.MigrationDetails;

/**
 * Sent with update-migration-info to the region an account was migrated to.
 */
public class MigrationInfo {
    @Expose
    @SerializedName("device-token")
    private String deviceToken;
    @Expose
    @SerializedName("encrypted-data")
    private String encryptedData;
    @Expose
    @SerializedName("token-type")
    private String tokenType;
    /**
     * Nested object, serialized with the same Gson instance and so under MigrationDetails' own key
     * names.
     */
    @Expose
    @SerializedName("details")
    private MigrationDetails details;

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public String getEncryptedData() {
        return encryptedData;
    }

    public void setEncryptedData(String encryptedData) {
        this.encryptedData = encryptedData;
    }

    /**
     * tokenType has no setter, so it only gets a value when Gson fills this object from JSON.
     */
    public String getTokenType() {
        return tokenType;
    }

    public MigrationDetails getDetails() {
        return details;
    }

    public void setDetails(MigrationDetails details) {
        this.details = details;
    }
}
