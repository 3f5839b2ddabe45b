/*
 * Sends one SSO token refresh request per call and reports the outcome on the shared event bus
 * instead of returning it. refreshSsoToken stores the view and context in fields and shows
 * progress. It then builds an OkHttp client and a Retrofit instance, assembles a request from its
 * arguments plus saved preferences and locale, and enqueues it. The callback posts a
 * SsoTokenResult when the status is "success". It posts an ErrorEvent for any other status, for a
 * reply without a body and for a transport failure. The error and body-less paths also log an
 * analytics event built in the shared requestParams map.
 */
package app.idcard;

import app.analytics.Analytics;

import android.content.Context;

import app.database.IdeeDatabaseHelper;

import okhttp3.logging.HttpLoggingInterceptor;

import com.squareup.otto.Produce;

import java.util.HashMap;

import app.util.ErrorLogger;

import app.network.model.AuthResponse;
import app.network.model.SsoLoginRequest;

import app.account.SharedPreferenceData;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import app.model.user.AuthUrls;
import app.model.user.AuthView;
import app.model.user.EventBusProvider;

import app.util.AppUtils;
import app.util.ErrorMessages;
import app.util.LocaleHelper;
import app.util.NullOnEmptyConverterFactory;
import app.util.Tls12SocketFactory;
import app.util.TrustManagers;

import okhttp3.OkHttpClient;
import retrofit2.converter.gson.GsonConverterFactory;

public class SsoTokenRefresher implements AuthUrls {

    /**
     * Set on each refreshSsoToken call. The callback reads this field when building the analytics
     * cause, so a later call replaces the value that an earlier pending callback sees.
     */
    private Context context;
    /**
     * Same lifetime as context: the callback hides progress on whichever view the most recent call
     * stored.
     */
    private AuthView authView;
    /**
     * One map per instance, reused for every analytics event. Keys written for one response, such
     * as status-code, stay for the next response unless they are overwritten.
     */
    private final HashMap<String, Object> requestParams = new HashMap<>();


    /**
     * Builds the error event for non-success statuses, body-less replies and transport failures;
     * it is called directly before each post.
     */
    @Produce
    private ErrorEvent createSsoErrorEvent(String header, String body, String code) {
        return new ErrorEvent(header, body, code);
    }

    /**
     * Wraps the parsed body so that subscribers receive the whole AuthResponse.
     */
    @Produce
    private SsoTokenResult createSsoSuccessEvent(AuthResponse authResponse) {
        return new SsoTokenResult(authResponse);
    }

    /**
     * Refreshes the SSO token and posts the outcome on the event bus.
     */
    public void refreshSsoToken(Context context, String androidId,
            String appVersion, String appName, String subApp,
            String token, String deviceToken, String userToken, String cardId,
            AuthView authView, String region) {
        // Both fields must be set before the call is enqueued, because the asynchronous callback
        // reads them after this method returns.
        this.authView = authView;
        this.context = context;
        authView.showProgress();
        this.authView.showLoading();
        // A plain client is created first so that Retrofit still has a client if anything in the
        // builder chain below throws.
        OkHttpClient okHttpClient = new OkHttpClient();
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // Bodies carry tokens, so only request lines are logged.
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

        try {

             // retryOnConnectionFailure(false) makes a dropped connection reach onFailure instead
             // of being retried silently by OkHttp.
             okHttpClient = new OkHttpClient.Builder()
                     .addInterceptor(logging)
                     .retryOnConnectionFailure(false)
                     .sslSocketFactory(new Tls12SocketFactory(), TrustManagers.getDefaultTrustManager())
                     .build();
        } catch (Exception e) {
            // The exception is only logged. Execution continues with the default client, which has
            // no logging interceptor and no custom socket factory.
            ErrorLogger.log(e);
        }

        /**
         * Instantiate the Retrofit client
         * Set the URL
         * Add the converters
         * Set the Network client (OkHttp)
         * Build
         */
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppUtils.getApiBaseUrl(context))
                .client(okHttpClient)
                .addConverterFactory(new NullOnEmptyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        // Combines the call's arguments with stored credentials, the saved locale and the
        // builder's own timezone and timestamp steps.
        SsoLoginRequest authRequest = new SsoLoginRequest.Builder()
                .withContext(context)
                .withCredentials(new SharedPreferenceData())
                .withRegion(region)
                .withUserToken(userToken).withCardId(cardId)
                .withAppVersion(appVersion)
                .withAppType(appName)
                .withDeviceToken(deviceToken)
                .withSubApp(subApp)
                .withLanguage(LocaleHelper.getSavedLocale(context))
                .withToken(token)
                .withDeviceTimezone()
                .withRequestTimestamp()
                .build();

        // handle the request using the API ApiService interface implementation
        ApiService activateCardService = retrofit.create(ApiService.class);

        //get the SSO token refresh API Call
        Call<AuthResponse> call = activateCardService.activateCards(authRequest);

        // Enqueue the call, the response or/and the error will be handled with the callback given here.
        call.enqueue(new Callback<AuthResponse>() {
            // Runs for any HTTP reply, including error status codes. Retrofit leaves body() null
            // for a non-2xx code, which leads to the else branch.
            @Override
            public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {

                // Progress is hidden before any branch runs, including the early return on a null
                // status.
                SsoTokenRefresher.this.authView.hideProgress();

                // We got a response from the server
                // Check that the body is not null

                if (response.body() != null) {

                    // Check the status of the request from the server
                    if (response.body().getStatus() == null) {
                        // A body without a status posts no event, so bus subscribers hear nothing
                        // about this request.
                        return;
                    }


                    // The comparison ignores case, so "SUCCESS" also counts. Any other non-null
                    // status is treated as an error.
                    if (response.body().getStatus().equalsIgnoreCase("success")) {

                        // Token refreshed successfully!

                        EventBusProvider.getBus().post(createSsoSuccessEvent(response.body()));
                        IdeeDatabaseHelper.getInstance(context);

                    } else {

                        // The header is an empty string here but null in the body-less and
                        // transport-failure paths. The server's error code is passed on unchanged
                        // as the event code.
                        EventBusProvider.getBus().post(
                                createSsoErrorEvent("",
                                        ErrorMessages.getErrorMessage(
                                                context, response.body().getErrorCode(),
                                                response.body().getErrorMessage()), response.body().getErrorCode()));
                        // Logged as ERROR_EVENT, which keeps it apart from the FAILURE_EVENT used
                        // when no body arrived.
                        requestParams.put("API", "Refresh SSO Token API");
                        requestParams.put("cause", ErrorMessages.getErrorMessage(
                                SsoTokenRefresher.this.context, response.body().getErrorCode(),
                                response.body().getErrorMessage()));
                        Analytics.logEvent(Analytics.ERROR_EVENT, requestParams);
                    }

                } else {
                    // The server answered without a body
                    EventBusProvider.getBus().post(createSsoErrorEvent(null, response.raw().message(),
                            String.valueOf(response.raw().code())));
                    // Example: a 503 reply with no body posts an ErrorEvent with code "503" and
                    // logs status-code "503".
                    requestParams.put("API", "Refresh SSO Token API");
                    requestParams.put("cause", ErrorMessages.getErrorMessage(
                            SsoTokenRefresher.this.context, String.valueOf(response.raw().code()),
                            response.message()));
                    requestParams.put("status-code", String.valueOf(response.raw().code()));
                    Analytics.logEvent(Analytics.FAILURE_EVENT, requestParams);
                }


            }


            // Called when no HTTP reply was obtained, for example on a network error, or when the
            // request or response could not be converted.
            @Override
            public void onFailure(Call<AuthResponse> call, Throwable throwable) {


                SsoTokenRefresher.this.authView.hideProgress();

                // Server could not be reached or any other server related failure
                ErrorLogger.log(throwable);
                // The fixed code ENO01 sets transport failures apart from the numeric HTTP codes
                // used above. The message is null if the throwable carries none.
                EventBusProvider.getBus().post(createSsoErrorEvent(null, throwable.getMessage(),
                        "ENO01"));

            }
        });



    }


}
