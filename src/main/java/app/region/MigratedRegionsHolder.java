/*
 * Receives a list of region strings that Gson reads from the JSON key "migrated-regions".
 */
package app.region;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class MigratedRegionsHolder {
    /**
     * Gson leaves this null when the key is absent, so callers get null rather than an empty list.
     */
    @Expose
    @SerializedName("migrated-regions")
    private List<String> migratedRegions;

    public final List<String> getMigratedRegions() {
        return this.migratedRegions;
    }
}
