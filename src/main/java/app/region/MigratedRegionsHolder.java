package app.region;

import java.util.List;

import ka.a_2;
import ka.c_2;

public final class MigratedRegionsHolder {
    @a_2
    @c_2("migrated-regions")
    private List<String> migratedRegions;

    /**
     * Nothing in this class assigns the list, so it is null unless filled externally.
     */
    public final List<String> getMigratedRegions() {
        return this.migratedRegions;
    }
}
