/*
 * Requests a sync of user data from the server and reports the outcome as events on the shared
 * bus. syncWithServer, its alias fetchDashboardData, and syncIfIdle each build a client, a
 * Retrofit instance and a RegisterDeviceRequest, then enqueue a syncUserData call. Both paths set
 * AppState's notify-on-change flag before enqueueing and clear it in their callbacks. syncIfIdle
 * returns at once while that flag is set. syncWithServer also counts its pending calls in AppState
 * and posts SyncResult or DashboardErrorEvent. syncIfIdle posts UserDataHolder or SyncFailureEvent
 * instead.
 */
package app.idcard;

import app.analytics.Analytics;

import android.content.Context;

import com.dorbedex.dorbedex.AppState;

import okhttp3.logging.HttpLoggingInterceptor;

import com.squareup.otto.Produce;

import java.util.HashMap;

import app.util.ErrorLogger;

import app.network.model.DashboardResponse;
import app.network.model.RegisterDeviceRequest;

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

public class SyncService implements AuthUrls {

    /**
     * Overwritten by every sync call. The callbacks read this field, so a newer call changes the
     * value that a pending callback uses.
     */
    private Context context;
    /**
     * Overwritten the same way as context; most callback branches hide progress on the view stored
     * last.
     */
    private AuthView authView;
    /**
     * Reused for all analytics events of this instance. It is cleared only in the syncWithServer
     * error branch, so elsewhere keys such as status-code from an earlier response can remain.
     */
    private final HashMap<String, Object> requestParams = new HashMap<>();


    /**
     * Error event for syncWithServer; syncIfIdle posts SyncFailureEvent with the same three
     * arguments instead.
     */
    @Produce
    private DashboardErrorEvent createSyncErrorEvent(String header, String body, String code) {
        return new DashboardErrorEvent(header, body, code);
    }

    /**
     * Called with the region as message, and SyncResult returns that value from both getMessage
     * and getRegion.
     */
    @Produce
    private SyncResult createSyncResult(DashboardResponse response, String message) {
        return new SyncResult(response, message);
    }

    @Produce
    private SyncFailureEvent createSyncFailureEvent(String header, String body, String code) {
        return new SyncFailureEvent(header, body, code);
    }

    /**
     * Success event for syncIfIdle, built from the body and the region in the same way as
     * createSyncResult.
     */
    @Produce
    private UserDataHolder createSyncSuccessEvent(DashboardResponse dashboardResponse, String message) {
        return new UserDataHolder(dashboardResponse, message);
    }

    /**
     * Syncs the user data with the server and posts the outcome on the event bus.
     */
    public void syncWithServer(Context context, String apiKey, String version, String appType,
                               String token, String deviceToken, AuthView authView, String region) {
        // The fields are set before the request so that the callback can reach them after this
        // method returns.
        this.authView = authView;
        this.context = context;
        authView.showProgress();
        this.authView.showLoading();

        // Each call adds one to the shared pending count, and each callback subtracts one.
        // Example: two overlapping calls take the count from 0 to 1 to 2. On success replies, the
        // first reply brings it to 1 and leaves progress showing; the second brings it to 0 and
        // hides it.
        AppState appState = AppState.getSharedInstance();
        appState.incrementCounter();

        // Fallback client, kept if the builder below throws.
        OkHttpClient okHttpClient = new OkHttpClient();
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // Bodies carry tokens, so only request lines are logged.
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

        try {
            okHttpClient = new OkHttpClient.Builder()
                    .retryOnConnectionFailure(false)
                    .sslSocketFactory(new Tls12SocketFactory(), TrustManagers.getDefaultTrustManager())
                    .addInterceptor(logging)
                    .build();
        } catch (Exception e) {
            // Only logged; the request then goes out on the default client without logging or the
            // custom socket factory.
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

        // Same request shape as in syncIfIdle; only the base URL and the client differ between the
        // two paths.
        RegisterDeviceRequest authRequest = new RegisterDeviceRequest.Builder()
                .withContext(context)
                .withLanguage(LocaleHelper.getSavedLocale(context))
                .withRegion(region)
                .withAppVersion(version)
                .withAppType(appType)
                .withUserToken(token)
                .withDeviceTimezone()
                .withRequestTimestamp()
                .withDeviceToken(deviceToken)
                .build();

        // handle the request using the API ApiService interface implementation
        ApiService activateCardService = retrofit.create(ApiService.class);

        //get the sync API Call
        Call<DashboardResponse> call = activateCardService.syncUserData(authRequest);

        // Set before enqueueing so that a syncIfIdle call made while this request is pending
        // returns without starting another request.
        AppState.getSharedInstance().setNotifyOnChange(true);

        // Enqueue the call, the response or/and the error will be handled with the callback given here.
        call.enqueue(new Callback<DashboardResponse>() {
            @Override
            public void onResponse(Call<DashboardResponse> call, Response<DashboardResponse> response) {
                // The flag and the counter are updated before any return, so the early exit on a
                // null status still counts this call as finished.
                AppState.getSharedInstance().setNotifyOnChange(false);
                AppState.getSharedInstance().decrementCounter();
                // Progress is hidden here only when no other syncWithServer call is still pending.
                if ((AppState.getSharedInstance().getCounter()) == 0) {
                    SyncService.this.authView.hideProgress();
                }

                // We got a response from server
                // Check that the body is not null

                if (response.body() != null) {
                    /**
                     * Check the status of the request from the server
                     */
                    if (response.body().getStatus() == null) {
                        // No event is posted. Progress stays visible if the count is still above
                        // zero.
                        return;
                    }

                    // The comparison ignores case; any other non-null status is an error.
                    if (response.body().getStatus().equalsIgnoreCase("success")) {

                        // User data synchronized successfully!
                        EventBusProvider.getBus().post(createSyncResult(response.body(), region));
                    } else {
                        // Any error status hides progress at once, even while other calls keep the
                        // count above zero.
                        SyncService.this.authView.hideProgress();
                        //error!
                        EventBusProvider.getBus().post(
                                createSyncErrorEvent("",
                                        ErrorMessages.getErrorMessage(
                                                SyncService.this.context, response.body().getErrorCode(),
                                                response.body().getErrorMessage()), response.body().getErrorCode()));
                        // Removes keys such as status-code left by an earlier body-less response
                        // before this entry is logged.
                        requestParams.clear();
                        requestParams.put("API", "Sync API");
                        // The analytics cause uses the body's getMessage, while the posted event
                        // above uses getErrorMessage.
                        requestParams.put("cause", ErrorMessages.getErrorMessage(
                                SyncService.this.context, response.body().getErrorCode(),
                                response.body().getMessage()));
                        Analytics.logEvent(Analytics.ERROR_EVENT, requestParams);
                    }

                } else {
                    // The server answered without a body
                    // hide the progress bar
                    SyncService.this.authView.hideProgress();
                    // Example: a 500 reply with no body posts a DashboardErrorEvent with code
                    // "500" and logs status-code "500".
                    EventBusProvider.getBus().post(createSyncErrorEvent(null, response.raw().message(),
                            String.valueOf(response.raw().code())));
                    requestParams.put("API", "Sync API");
                    requestParams.put("cause", ErrorMessages.getErrorMessage(
                            SyncService.this.context, String.valueOf(response.raw().code()),
                            response.message()));
                    requestParams.put("status-code", String.valueOf(response.raw().code()));
                    Analytics.logEvent(Analytics.FAILURE_EVENT, requestParams);
                }


            }

            @Override
            public void onFailure(Call<DashboardResponse> call, Throwable throwable) {
                // The whole handler is wrapped, so an exception thrown by the flag, counter, view
                // or bus calls is logged instead of escaping the callback.
                try {

                    AppState.getSharedInstance().setNotifyOnChange(false);
                    // A failure counts down just as a reply does, so a failed call does not leave
                    // the count raised.
                    AppState.getSharedInstance().decrementCounter();
                    if ((AppState.getSharedInstance().getCounter()) == 0) {
                        SyncService.this.authView.hideProgress();
                    }

                    // Server could not be reached or any other server related failure
                    ErrorLogger.log(throwable);
                    // Same fixed ENO01 code as the other transport-failure paths. The message is
                    // null if the throwable carries none.
                    EventBusProvider.getBus().post(createSyncErrorEvent(null, throwable.getMessage(),
                            "ENO01"));
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });


    }

    /** The settings and device screens' name for syncWithServer. */
    public void fetchDashboardData(Context context, String apiKey, String version, String appType,
                                   String token, String deviceToken, AuthView authView, String region) {
        // Behaves exactly like syncWithServer, including the counter and flag updates.
        syncWithServer(context, apiKey, version, appType, token, deviceToken, authView, region);
    }

    /**
     * Syncs the user data with the server unless a sync is already marked as running.
     */
    public void syncIfIdle(Context context, String apiKey, String version, String appType,
                           String token, String deviceToken, AuthView authView, String region) {

        // Returns before showing progress or touching any field, so a skipped call posts no event
        // and changes no state.
        if (AppState.getSharedInstance().isNotifyOnChange()) {
            return;
        }

        // Overwrites the same fields that syncWithServer uses, so its pending callbacks then see
        // this view and context.
        this.authView = authView;
        this.context = context;
        authView.showProgress();
        this.authView.showLoading();

        // This client has no logging interceptor, and the base URL below comes from
        // getApiBaseUrl(context, region), not the one-argument form.
        OkHttpClient okHttpClient = new OkHttpClient();

        // Built without connection retry and with the TLS socket factory. If the builder throws,
        // the default client above is used.
        try {
            okHttpClient = new OkHttpClient.Builder()
                    .retryOnConnectionFailure(false)
                    .sslSocketFactory(new Tls12SocketFactory(), TrustManagers.getDefaultTrustManager())
                    .build();
        } catch (Exception e) {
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
                .baseUrl(AppUtils.getApiBaseUrl(context, region))
                .client(okHttpClient)
                .addConverterFactory(new NullOnEmptyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        // Same fields as the syncWithServer request; only the client and the region-aware base URL
        // differ.
        RegisterDeviceRequest authRequest = new RegisterDeviceRequest.Builder()
                .withContext(context)
                .withLanguage(LocaleHelper.getSavedLocale(context))
                .withRegion(region)
                .withAppVersion(version)
                .withAppType(appType)
                .withUserToken(token)
                .withDeviceTimezone()
                .withRequestTimestamp()
                .withDeviceToken(deviceToken)
                .build();

        // handle the request using the API ApiService interface implementation
        ApiService activateCardService = retrofit.create(ApiService.class);

        //get the sync API Call
        Call<DashboardResponse> call = activateCardService.syncUserData(authRequest);

        // Marks a sync as running. Unlike syncWithServer, this method never touches AppState's
        // counter.
        AppState.getSharedInstance().setNotifyOnChange(true);

        // Enqueue the call, the response or/and the error will be handled with the callback given here.
        call.enqueue(new Callback<DashboardResponse>() {
            @Override
            public void onResponse(Call<DashboardResponse> call, Response<DashboardResponse> response) {

                // Clears the flag and hides progress unconditionally, regardless of any pending
                // syncWithServer calls.
                AppState.getSharedInstance().setNotifyOnChange(false);
                SyncService.this.authView.hideProgress();
                // We got response from server
                // Check that the body is not null

                if (response.body() != null) {
                    /**
                     * Check the status of the request from the server
                     */
                    if (response.body().getStatus() == null) {
                        // No event is posted for a body without a status.
                        return;
                    }

                    // Success posts UserDataHolder rather than SyncResult, so subscribers to one
                    // event type do not see results from the other path.
                    if (response.body().getStatus().equalsIgnoreCase("success")) {

                        // User data synchronized successfully!
                        EventBusProvider.getBus().post(createSyncSuccessEvent(response.body(), region));
                    } else {

                        //error!
                        EventBusProvider.getBus().post(
                                createSyncFailureEvent("",
                                        ErrorMessages.getErrorMessage(
                                                SyncService.this.context, response.body().getErrorCode(),
                                                response.body().getErrorMessage()), response.body().getErrorCode()));
                        // Written into the shared map without clearing it first, unlike the
                        // syncWithServer error branch.
                        requestParams.put("API", "Sync API");
                        requestParams.put("cause", ErrorMessages.getErrorMessage(
                                SyncService.this.context, response.body().getErrorCode(),
                                response.body().getMessage()));
                        Analytics.logEvent(Analytics.ERROR_EVENT, requestParams);
                    }

                } else {
                    // The server answered without a body
                    EventBusProvider.getBus().post(createSyncFailureEvent(null, response.raw().message(),
                            String.valueOf(response.raw().code())));
                    // Example: a 404 reply with no body posts a SyncFailureEvent with code "404"
                    // and logs status-code "404".
                    requestParams.put("API", "Sync API");
                    requestParams.put("cause", ErrorMessages.getErrorMessage(
                            SyncService.this.context, String.valueOf(response.raw().code()),
                            response.message()));
                    requestParams.put("status-code", String.valueOf(response.raw().code()));
                    Analytics.logEvent(Analytics.FAILURE_EVENT, requestParams);
                }


            }

            // This handler has no try/catch, unlike syncWithServer's. It hides progress on the
            // view passed to this call rather than on the field.
            @Override
            public void onFailure(Call<DashboardResponse> call, Throwable throwable) {

                AppState.getSharedInstance().setNotifyOnChange(false);
                authView.hideProgress();

                // Server could not be reached or any other server related failure
                ErrorLogger.log(throwable);
                // Same fixed ENO01 code as the other transport-failure paths.
                EventBusProvider.getBus().post(createSyncFailureEvent(null, throwable.getMessage(),
                        "ENO01"));
            }
        });


    }

}
