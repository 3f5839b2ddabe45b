/*
 * Retrofit interface with four POST calls under "v02/", each sending a JSON body object and
 * returning a Call for the caller to execute or enqueue.
 */
package app.region;

import retrofit2.Call;
import api.regions.ApiResponse;
import api.regions.CardInvitationsResponse;
import api.regions.GetRegionsBody;
import api.regions.RegionMetaDataBody;
import api.regions.RegionRegistrationsBody;
import api.regions.RegionsResponse;
import api.regions.RegistrationsResponse;
import api.regions.UserRegionRegistrationsBody;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface RegionApi {
    /** The global API base; the system property unionid.api.global points the app at another server. */
    static String globalBaseUrl() {
        // The property is read on every call. The relative endpoint paths below resolve against
        // this base, so it must end with a slash.
        return System.getProperty("unionid.api.global", "https://api-global.example/api/");
    }

    @POST("v02/get-registered-regions")
    Call<ApiResponse> getRegisteredRegions(@Body RegionRegistrationsBody regionRegistrationsBody);

    @POST("v02/region-registrations")
    Call<RegistrationsResponse> getRegionRegistrations(@Body UserRegionRegistrationsBody userRegionRegistrationsBody);

    /**
     * The regions-meta reply is parsed as CardInvitationsResponse, the same type RegionMetaHolder
     * wraps.
     */
    @POST("v02/regions-meta")
    Call<CardInvitationsResponse> getRegionsMeta(@Body RegionMetaDataBody regionMetaDataBody);

    @POST("v02/regions")
    Call<RegionsResponse> getRegions(@Body GetRegionsBody getRegionsBody);
}
