/*
 * Three public entry points feed two senders. searchOrganisation fetches one organisation, while
 * fetchOrganisations, sendRequest and submit fill a SearchRequest builder and pass it to search.
 * Each sender shows progress, builds its body and sends it through a Retrofit instance that
 * retrofit() makes for that call. In the callbacks it hides progress and posts at most one event:
 * success posts the result event, a null status posts nothing, and any other status, an HTTP error
 * or a failed call posts OrganisationError.
 */
package app.organisation;

import android.content.Context;

import app.account.SharedPreferenceData;
import app.model.OrganizationResponse;
import app.model.SearchRequest;
import app.model.SearchResponse;
import app.model.SsoConfig;
import app.model.TemplateRequest;
import app.model.user.AuthView;
import app.model.user.EventBusProvider;
import app.util.AppUtils;
import app.util.LocaleHelper;
import app.util.NullOnEmptyConverterFactory;
import app.util.Tls12SocketFactory;
import app.util.TrustManagers;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import timber.log.Timber;

/**
 * Organisation look-ups; outcomes are posted on the shared event bus as OrganisationResponseEvent
 * or OrganisationError.
 */
public class OrganisationRequest {

    /**
     * A new client and Retrofit are built for each request, so a region change takes effect at
     * once, but connections are not reused between calls.
     */
    private static Retrofit retrofit(Context context, String region) {
        OkHttpClient httpClient = new OkHttpClient();
        try {
            // If this TLS 1.2 builder throws, the error is logged and the default client above is
            // used. Retries on connection failure are off, so a dropped connection goes straight
            // to onFailure.
            httpClient = new OkHttpClient.Builder().retryOnConnectionFailure(false).sslSocketFactory(new Tls12SocketFactory(), TrustManagers.getDefaultTrustManager()).build();
        } catch (Exception exception) {
            Timber.e(exception);
        }
        // A null or empty region, such as "", uses the default base URL. Any other value selects
        // that region's URL.
        String baseUrl = region == null || region.isEmpty() ? AppUtils.getApiBaseUrl(context) : AppUtils.getApiBaseUrl(context, region);
        // NullOnEmptyConverterFactory is added first, so Retrofit consults it before Gson.
        return new Retrofit.Builder().baseUrl(baseUrl)
                .client(httpClient)
                .addConverterFactory(new NullOnEmptyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /** One organisation by institute id / card template id / invitation token (deep links). */
    public void searchOrganisation(Context context, String domain, String appVersion, String appType,
                                   String token, String deviceId, String instituteId, String templateId,
                                   final AuthView view, String region, boolean ssoEnabled) {
        // Only progress is shown here, while search also calls showLoading.
        view.showProgress();
        // The domain and the SSO flag travel as the request's advanced filters.
        SsoConfig filters = new SsoConfig();
        filters.setDomain(domain);
        filters.setSsoEnabled(ssoEnabled);
        // The values map onto the same-named setters. language is the saved locale, and setRegion
        // receives the same region that picks the base URL.
        TemplateRequest request = new TemplateRequest.TemplateRequestBuilder()
                .setContext(context)
                .setConfig(new SharedPreferenceData())
                .setAppVersion(appVersion)
                .setAppType(appType)
                .setToken(token)
                .setInstituteId(instituteId)
                .setTemplateId(templateId)
                .setLanguage(LocaleHelper.getSavedLocale(context))
                .setRegion(region)
                .setAdvancedFilters(filters)
                .useDeviceTimezone()
                .useCurrentTimestamp()
                .build();
        // This is assigned after build, so the caller's deviceId is the last value set on the
        // request.
        request.setDeviceId(deviceId);
        retrofit(context, region).create(OrganisationApi.class).getOrganisation(request).enqueue(new Callback<OrganizationResponse>() {
            @Override
            public void onResponse(Call<OrganizationResponse> call, Response<OrganizationResponse> response) {
                view.hideProgress();
                OrganizationResponse body = response.body();
                // Retrofit gives a null body for a non-2xx reply, so the raw response's reason and
                // status become the error. For example, a 404 reply gives code "404".
                if (body == null) {
                    EventBusProvider.getBus().post(new OrganisationError("", response.raw().message(), String.valueOf(response.raw().code())));
                } else if (body.getStatus() == null) {
                    return;
                } else if (body.getStatus().equalsIgnoreCase("success")) {
                    EventBusProvider.getBus().post(new OrganisationResponseEvent(body));
                } else {
                    EventBusProvider.getBus().post(new OrganisationError(body.getStatus(), body.getErrorMessage(), body.getErrorCode()));
                }
            }

            @Override
            public void onFailure(Call<OrganizationResponse> call, Throwable throwable) {
                view.hideProgress();
                Timber.e(throwable);
                // A call with no usable reply, such as a network error or a body that fails to
                // convert, is marked ENO01 with an empty status.
                EventBusProvider.getBus().post(new OrganisationError("", throwable.getMessage(), "ENO01"));
            }
        });
    }

    /** A page of the organisation directory search; the answer is posted as CardListResponse. */
    public void fetchOrganisations(Context context, String siteId, String appVersion, String appType, String type,
                                   String searchType, String countryShortName, String latitude, String longitude,
                                   String zip, String radius, String unit, String searchName, String limit, String offset,
                                   String userCountryShortName, String deviceCountryShortName, AuthView view, String region) {
        // The location and name filters go into a fresh builder. limit and offset travel
        // separately and are set in search along with the shared fields.
        search(context, new SearchRequest.SearchRequestBuilder().setType(type).setSearchType(searchType)
                .setCountryShortName(countryShortName).setLatitude(latitude).setLongitude(longitude).setZip(zip).setRadius(radius).setUnit(unit)
                .setSearchName(searchName).setUserCountryShortName(userCountryShortName)
                .setDeviceCountryShortName(deviceCountryShortName), appVersion, appType, limit, offset, view, region);
    }

    /** Organisations matching the advanced filters (the e-mail domain with SSO); posted as CardListResponse. */
    public void sendRequest(Context context, String appType, String appTypeName, String siteName, String appVersion,
                            String deviceModel, SsoConfig filters, String limit, String offset, String deviceManufacturer,
                            AuthView view, String region) {
        // Only the advanced filters are set on the builder here. The rest of the body comes from
        // search.
        search(context, new SearchRequest.SearchRequestBuilder().setAdvancedFilters(filters), appVersion, appType, limit, offset, view, region);
    }

    /**
     * Sends the same request and posts the same events as sendRequest.
     */
    public void submit(Context context, String appType, String appTypeName, String siteName, String appVersion,
                       String deviceModel, SsoConfig filters, String limit, String offset, String deviceManufacturer,
                       AuthView view, String region) {
        sendRequest(context, appType, appTypeName, siteName, appVersion, deviceModel, filters, limit, offset, deviceManufacturer, view, region);
    }

    /**
     * Completes the builder with the fields that every search shares, then sends it. Filters the
     * caller set earlier stay as they are.
     */
    private void search(Context context, SearchRequest.SearchRequestBuilder builder, String appVersion, String appType, String limit, String offset, final AuthView view, String region) {
        view.showProgress();
        view.showLoading();
        SearchRequest request = builder.setContext(context).setConfig(new SharedPreferenceData())
                .setAppVersion(appVersion).setAppType(appType).setLimit(limit).setOffset(offset)
                .setLanguage(LocaleHelper.getSavedLocale(context)).setRegion(region)
                .useDeviceTimezone().useCurrentTimestamp().build();
        retrofit(context, region).create(OrganisationApi.class).searchOrganisations(request).enqueue(new Callback<SearchResponse>() {
            @Override
            public void onResponse(Call<SearchResponse> call, Response<SearchResponse> response) {
                view.hideProgress();
                SearchResponse body = response.body();
                // As in searchOrganisation, a null body means a non-2xx reply, and its HTTP status
                // becomes the error code.
                if (body == null) {
                    EventBusProvider.getBus().post(new OrganisationError("", response.raw().message(), String.valueOf(response.raw().code())));
                } else if (body.getStatus() == null) {
                    return;
                } else if (body.getStatus().equalsIgnoreCase("success")) {
                    // On success, the whole reply is wrapped in a CardListResponse for
                    // subscribers.
                    EventBusProvider.getBus().post(new CardListResponse(body));
                } else {
                    EventBusProvider.getBus().post(new OrganisationError(body.getStatus(), body.getErrorMessage(), body.getErrorCode()));
                }
            }

            @Override
            public void onFailure(Call<SearchResponse> call, Throwable throwable) {
                // This follows the same ENO01 path as searchOrganisation's onFailure.
                view.hideProgress();
                Timber.e(throwable);
                EventBusProvider.getBus().post(new OrganisationError("", throwable.getMessage(), "ENO01"));
            }
        });
    }
}
