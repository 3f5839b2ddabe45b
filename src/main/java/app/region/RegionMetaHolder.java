/*
 * Wraps the regions-meta response in one object; the value is set at construction, may be null,
 * and cannot be replaced.
 */
package app.region;

import api.regions.CardInvitationsResponse;

public final class RegionMetaHolder {
    private CardInvitationsResponse regionMetaData;

    public RegionMetaHolder(CardInvitationsResponse regionMetaDataResponse) {
        this.regionMetaData = regionMetaDataResponse;
    }

    public final CardInvitationsResponse getRegionMetaData() {
        return this.regionMetaData;
    }
}
