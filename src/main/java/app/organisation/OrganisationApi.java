/*
 * Both endpoints POST their request object as the JSON body to a path under v02, resolved against
 * the base URL that OrganisationRequest gives Retrofit.
 */
package app.organisation;

import app.model.OrganizationResponse;
import app.model.SearchRequest;
import app.model.SearchResponse;
import app.model.TemplateRequest;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface OrganisationApi {

    @POST("v02/get-organization")
    Call<OrganizationResponse> getOrganisation(@Body TemplateRequest request);

    @POST("v02/search-organizations")
    Call<SearchResponse> searchOrganisations(@Body SearchRequest request);

}
