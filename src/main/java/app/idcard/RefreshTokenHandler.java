/*
 * Refreshes stored SSO tokens by posting a TokenListRequest to the refresh-tokens endpoint and
 * reacting to the asynchronous answer. start builds an OkHttp client with Tls12SocketFactory and
 * the default trust manager, then a Retrofit instance over the app's API base URL, then the
 * request, and enqueues the call. On a success status the callback posts a RefreshSuccessEvent and
 * deletes or updates one SSO record per returned entry. Other HTTP outcomes post a
 * RefreshErrorEvent and an analytics event, and transport failures post only the error event.
 */
package app.idcard;

import android.content.Context;

import app.account.AuthRequest;
import app.analytics.Analytics;
import app.database.IdeeDatabaseHelper;
import app.model.user.AuthUrls;
import app.model.user.EventBusProvider;
import app.network.model.ListResponse;
import app.network.model.TokenListRequest;
import app.account.SharedPreferenceData;
import app.util.AppUtils;
import app.util.DateUtils;
import app.util.ErrorMessages;
import app.util.LocaleHelper;
import app.util.NullOnEmptyConverterFactory;
import app.util.Tls12SocketFactory;
import app.util.TrustManagers;

import com.squareup.otto.Produce;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import timber.log.Timber;

public class RefreshTokenHandler implements AuthUrls {
    private Context context;
    /**
     * Shared by every callback of this instance, and keys are overwritten but never removed, so a
     * status-code put by an earlier bodyless response is still present when a later server error
     * is tracked.
     */
    private final HashMap<String, Object> eventParams = new HashMap<>();
    private IdeeDatabaseHelper cardStore;

    /**
     * Status is the body's status, or null when no body was parsed or the call failed.
     */
    @Produce
    private RefreshErrorEvent newErrorEvent(String status, String msg, String errorCode) {
        return new RefreshErrorEvent(status, msg, errorCode);
    }

    @Produce
    private RefreshSuccessEvent newSuccessEvent(ListResponse response) {
        return new RefreshSuccessEvent(response);
    }

    /**
     * Returns as soon as the call is enqueued; results reach the rest of the app only as bus
     * events, analytics events and database writes.
     */
    public void start(Context context, String mockEnabled, String hashAlgorithm, String appVersion, String appType, ArrayList<String> tokens, String token, String partnerId, String password, String mockCard, String mockCardInstitution, String mockIdentity, IdeeDatabaseHelper dbHelper, String region) {
        this.context = context;
        this.cardStore = dbHelper;
        // Fallback client, so Retrofit still gets a client if building the TLS-configured one
        // below throws.
        OkHttpClient httpClient = new OkHttpClient();

        try {
            // retryOnConnectionFailure(false) keeps OkHttp from silently repeating the POST after
            // a connection problem, so such failures reach onFailure.
            httpClient = new OkHttpClient.Builder()
                    .retryOnConnectionFailure(false)
                    .sslSocketFactory(new Tls12SocketFactory(), TrustManagers.getDefaultTrustManager())
                    .build();
        } catch (Exception e) {
            Timber.e(e);
        }

        // Retrofit tries converter factories in the order they were added, so
        // NullOnEmptyConverterFactory is consulted before Gson.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppUtils.getApiBaseUrl(context))
                .client(httpClient)
                .addConverterFactory(new NullOnEmptyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        TokenListRequest requestData = new TokenListRequest.Builder()
                .withContext(context)
                .withCredentials(new SharedPreferenceData())
                .withLanguage(LocaleHelper.getSavedLocale(context))
                .withAppVersion(hashAlgorithm)
                .withAppType(appVersion)
                .withSubApp(appType)
                .withTokens(tokens)
                .withDeviceToken(token)
                .withUserToken(partnerId)
                .withDeviceTimezone()
                .withRegion(region)
                .withRequestTimestamp()
                .build();

        ApiService services = retrofit.create(ApiService.class);
        Call<ListResponse> call;

        call = services.refreshTokens(requestData);

        // Retrofit runs the call in the background and on Android delivers these callbacks on the
        // main thread.
        call.enqueue(new Callback<ListResponse>() {
            @Override
            public void onResponse(Call<ListResponse> call, Response<ListResponse> response) {
                // Retrofit leaves body() null for non-2xx responses, which are handled in the else
                // branch below.
                if (response.body() != null) {
                    // A body with no status is dropped: no event is posted, so bus subscribers
                    // hear nothing for this call.
                    if (response.body().getStatus() == null) {
                        return;
                    }
                    // The comparison ignores case, so "SUCCESS" and "Success" also count as
                    // success.
                    if (response.body().getStatus().equalsIgnoreCase("success")) {
                        // Otto delivers posts synchronously, so subscribers run before the SSO
                        // records below are updated.
                        EventBusProvider.getBus().post(newSuccessEvent(response.body()));

                        IdeeDatabaseHelper db = IdeeDatabaseHelper.getInstance(context);

                        // Each returned entry is matched to a stored SSO record by institution id
                        // plus email.
                        for (AuthRequest request : response.body().getData()) {
                            // This comparison is case-sensitive, unlike the status check; any code
                            // other than "INVALID" updates the record instead of deleting it.
                            if (request.getCode().equals("INVALID")) {
                                db.deleteSso(request.getInstitutionId(), request.getEmail());
                            } else {
                                // Stores the new token with an empty third field and the entry's
                                // code, and passes retryInterval to nowIsoPlusMinutes as text, so
                                // an interval of 15 is passed as "15".
                                db.saveSsoDetail(request.getInstitutionId(), request.getToken(), "", request.getEmail(), request.getCode(), (new DateUtils()).nowIsoPlusMinutes(String.valueOf(request.getRetryInterval())));
                            }
                        }
                    } else {
                        // Unlike the sync handler, the message and code here come from
                        // response.message() and response.raw(), not from body fields.
                        EventBusProvider.getBus().post(newErrorEvent(response.body().getStatus(), response.message(), String.valueOf(response.raw().code())));

                        // The analytics cause is looked up from the HTTP status code and message,
                        // not from the body's status.
                        eventParams.put("API", "Refresh SSO Token API");
                        eventParams.put("cause", ErrorMessages.getErrorMessage(RefreshTokenHandler.this.context, String.valueOf(response.raw().code()), response.message()));
                        Analytics.trackEvent(Analytics.SERVER_ERROR_EVENT, eventParams);
                    }
                } else {
                    // With no parsed body, the status is null and the message and code come from
                    // the raw response, so a 500 reply posts code "500".
                    EventBusProvider.getBus().post(newErrorEvent(null, response.raw().message(), String.valueOf(response.raw().code())));

                    eventParams.put("API", "Refresh SSO Token API");
                    eventParams.put("cause", ErrorMessages.getErrorMessage(RefreshTokenHandler.this.context, String.valueOf(response.raw().code()), response.message()));
                    // Only this path writes status-code before tracking an HTTP error event.
                    eventParams.put("status-code", String.valueOf(response.raw().code()));
                    Analytics.trackEvent(Analytics.HTTP_ERROR_EVENT, eventParams);
                }
            }

            @Override
            public void onFailure(Call<ListResponse> call, Throwable throwable) {
                Timber.e(throwable);

                // Failures with no HTTP response at all use the fixed code "ENO01" and the
                // exception message, which may be null.
                EventBusProvider.getBus().post(newErrorEvent(null, throwable.getMessage(), "ENO01"));
            }
        });
    }
}
