/*
 * Wraps a RegionsResponse passed in at construction; it has no setter, and the value may be null.
 */
package app.region;

import api.regions.RegionsResponse;

public final class RegionsDataHolder {
    private RegionsResponse regionsData;

    public RegionsDataHolder(RegionsResponse regionsDataResponse) {
        this.regionsData = regionsDataResponse;
    }

    public final RegionsResponse getRegionsData() {
        return this.regionsData;
    }
}
