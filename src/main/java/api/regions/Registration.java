/*
 * Gson fills three fields from one entry of a region-registrations answer. Any key missing from
 * the answer leaves its field null. The getters are plain aliases: three return region and four
 * return users. The list getters hand back the same list object with no copy, so a change made
 * through one is seen by all the others and by this object.
 */
package api.regions;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import app.region.MigratedRegionsHolder;
import response.RegistrationItem;

/**
 * One region of a region-registrations answer: its abbreviation and the asked e-mails that are
 * registered there, each with its registration date.
 */
public final class Registration {

    @Expose
    @SerializedName(value = "region")
    private String region;

    @Expose
    @SerializedName(value = "users")
    private List<RegistrationItem> users;

    /**
     * Null when the entry carries no migration-info object.
     */
    @Expose
    @SerializedName(value = "migration-info")
    private MigratedRegionsHolder migrated;

    public final String getRegionCode() {
        return this.region;
    }
    public final String getAbbr() {
        return this.region;
    }
    public final String getRegionName() {
        return this.region;
    }
    /**
     * Null when the entry has no "users" key, so check for null before iterating.
     */
    public final List<RegistrationItem> getItems() {
        return this.users;
    }
    public final List<RegistrationItem> getDomains() {
        return this.users;
    }
    public final List<RegistrationItem> getEntries() {
        return this.users;
    }
    public final List<RegistrationItem> getUsers() {
        return this.users;
    }
    public final MigratedRegionsHolder getMigrated() {
        return this.migrated;
    }
}
