package model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Where an account was migrated to; update-migration-info is sent to this region's server.
 */
public class MigrationDetails {
    @Expose
    @SerializedName("region")
    private String region;

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }
}
