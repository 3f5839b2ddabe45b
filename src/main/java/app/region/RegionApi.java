package app.region;

import qe.b_2;
import api.regions.ApiResponse;
import api.regions.CardInvitationsResponse;
import api.regions.GetRegionsBody;
import api.regions.RegionMetaDataBody;
import api.regions.RegionRegistrationsBody;
import api.regions.RegionsResponse;
import api.regions.RegistrationsResponse;
import api.regions.UserRegionRegistrationsBody;
import se.a_2;
import se.o_2;

/**
 * Every endpoint sits under v02 and takes a single request body, so changing the version means
 * editing all four paths.
 */
public interface RegionApi {
    @o_2("v02/get-registered-regions")
    b_2<ApiResponse> getRegisteredRegions(@a_2 RegionRegistrationsBody regionRegistrationsBody);

    @o_2("v02/region-registrations")
    b_2<RegistrationsResponse> getRegionRegistrations(@a_2 UserRegionRegistrationsBody userRegionRegistrationsBody);

    /**
     * Metadata comes back as CardInvitationsResponse, not as a regions type.
     */
    @o_2("v02/regions-meta")
    b_2<CardInvitationsResponse> getRegionsMeta(@a_2 RegionMetaDataBody regionMetaDataBody);

    @o_2("v02/regions")
    b_2<RegionsResponse> getRegions(@a_2 GetRegionsBody getRegionsBody);
}
