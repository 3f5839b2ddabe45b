/*
 * Sends notification list, metadata and invitation-count requests to the backend through Retrofit
 * and reports results by posting event objects on the shared bus instead of returning them. Each
 * fetch builds its own OkHttp client and Retrofit instance, fills a ListRequest from the caller's
 * strings plus the app context, language and current time, and enqueues the call so callbacks run
 * later. fetchNotifications and fetchMetadata store the caller's view in a field that their
 * callbacks read to hide progress. fetchMetadata also uses AppState's maintenance flag and counter
 * to skip a request while the flag is set and to hide progress only when the counter is back at
 * zero. Invitation counts go to shared preferences through InvitationCountCallback, not to the
 * bus.
 */
package rb;

import retrofit2.converter.gson.GsonConverterFactory;

import com.squareup.otto.Produce;

import com.dorbedex.dorbedex.AppState;
import com.dorbedex.dorbedex.Id123Application;

import app.model.user.AuthUrls;
import app.model.user.AuthView;
import app.model.user.EventBusProvider;

import okhttp3.OkHttpClient;

import okhttp3.logging.HttpLoggingInterceptor;

import app.util.ErrorLogger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import notification.ListRequest;
import notification.NotificationListResponse;
import notification.SyncResponse;

import app.account.SharedPreferenceData;

import kotlin.text.StringsKt;

import app.util.AppUtils;
import app.util.LocaleHelper;
import app.util.NullOnEmptyConverterFactory;
import app.util.Tls12SocketFactory;
import app.util.TrustManagers;

/**
 * Fetch notification data from backend server and notify subscribers via event bus
 */
public final class NotificationRepository implements AuthUrls {

    /**
     * Last view passed to fetchNotifications or fetchMetadata. Callbacks read it when they run, so
     * they act on whichever view the most recent call stored; a null view skips every progress
     * update.
     */
    private AuthView loadingView;

    /**
     * Builds the event posted when a list request fails; the callbacks below call it directly.
     */
    @Produce
    private MetaResult createMetaResult(String status, String errorMessage, String errorCode) {
        return new MetaResult(status, errorMessage, errorCode);
    }

    /**
     * Builds the failure event for metadata requests and also clears AppState's pin-prompt-shown
     * flag, so every failed metadata reply resets that flag.
     */
    @Produce
    private MetaErrorResult createUpdateResult(String status, String errorMessage, String errorCode) {
        AppState.Companion companion = AppState.Companion;
        AppState appState = companion.getInstance();
        appState.setPinPromptShown(false);
        return new MetaErrorResult(status, errorMessage, errorCode);
    }

    /**
     * Wraps a successful metadata reply as the event posted to subscribers.
     */
    @Produce
    private MetaResponseWrapper createMetaWrapper(SyncResponse notificationMetaResponse) {
        return new MetaResponseWrapper(notificationMetaResponse);
    }

    /**
     * Wraps a successful list reply as the event posted to subscribers.
     */
    @Produce
    private DataResponseWrapper createDataWrapper(NotificationListResponse notificationMetaResponse) {
        return new DataResponseWrapper(notificationMetaResponse);
    }

    /**
     * Fetch list of notifications available to user.
     */
    public final void fetchNotifications(
            final String user_message,
            final String user_status,
            final String app_name,
            final String active_token,
            final String user_device_token,
            final String user_timezone,
            final String user_time,
            final Integer page_size,
            final Integer start_from,
            final AuthView view,
            final String region
    ) {
        // Stored before the request so both callbacks can reach the view later; showProgress and
        // showLoading are both called when a view is given.
        loadingView = view;
        if (view != null) {
            view.showProgress();
        }
        if (loadingView != null) {
            AuthView authView = loadingView;
            authView.showLoading();
        }

        // Fallback client. If building the TLS 1.2 client throws, the error is logged and this
        // default client is used, so the request is still sent.
        OkHttpClient httpClient = new OkHttpClient();
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // Level NONE means the interceptor records nothing.
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);
        try {
            // Retries on connection failure are off, so a dropped connection goes straight to
            // onFailure.
            httpClient = new OkHttpClient.Builder()
                    .retryOnConnectionFailure(false)
                    .sslSocketFactory(new Tls12SocketFactory(), TrustManagers.getDefaultTrustManager())
                    .addInterceptor(logging)
                    .build();

        } catch (Exception e1) {
            ErrorLogger.instance.log(e1);
        }
        // Retrofit consults converter factories in the order added, so NullOnEmptyConverterFactory
        // sees each body before Gson parses it.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppUtils.getApiBaseUrl(Id123Application.Companion.getContext()))
                .client(httpClient)
                .addConverterFactory(new NullOnEmptyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        String language = LocaleHelper.getLanguage(Id123Application.Companion.getContext());

        // Caller strings map to builder fields by position. user_status becomes the app version,
        // app_name the app type, active_token the user token and user_device_token the device
        // token. user_timezone becomes the action, user_time the timestamp, and page_size and
        // start_from set limit and offset, e.g. 20 and 40 for the third page of 20.
        ListRequest request = new ListRequest.ListPushNotificationsRequestBuilder().setContext(Id123Application.Companion.getContext())
                .setConfig(new SharedPreferenceData())
                .setLanguage(language)
                .setAppVersion(user_status)
                .setAppType(app_name)
                .setUserToken(active_token)
                .setDeviceToken(user_device_token)
                .setAction(user_timezone)
                .setTimestamp(user_time)
                .setLimit(page_size)
                .setOffset(start_from)
                .useDefaultTimezone()
                .useRequestTimestampNow()
                .setRegion(region)
                .build();


        Call<NotificationListResponse> newsApiCall = retrofit.create(NotificationService.class).fetchNotifications(request);
        newsApiCall.enqueue(new Callback<NotificationListResponse>() {

            @Override // Callback
            public void onFailure(Call<NotificationListResponse> apiCall, Throwable th) {
                // On a network or parsing error, progress is hidden and a MetaResult is posted
                // with the exception message and with empty status and code.
                if (loadingView != null) {
                    AuthView authView = loadingView;
                    authView.hideProgress();
                }
                ErrorLogger.instance.log(th);
                EventBusProvider.getBus().post(createMetaResult("", th.getMessage(), ""));
            }

            @Override // Callback
            public void onResponse(Call<NotificationListResponse> apiCall, Response<NotificationListResponse> apiResponse) {
                // Progress is hidden on every reply before the body is examined.
                if (loadingView != null) {
                    AuthView authView = loadingView;
                    authView.hideProgress();
                }

                // A body whose status equals success, ignoring case, posts a DataResponseWrapper.
                // Any other non-null status posts a MetaResult with the HTTP reason phrase and
                // code, such as "200" when the server answers 200 with a status of error.
                if (apiResponse.body() != null) {
                    NotificationListResponse response = apiResponse.body();
                    if (response.getStatus() != null) {
                        NotificationListResponse body = apiResponse.body();
                        if (StringsKt.equals(body.getStatus(), "success", true)) {
                            EventBusProvider.getBus().post(createDataWrapper(apiResponse.body()));
                            return;
                        }
                        if (loadingView != null) {
                            AuthView authView = loadingView;
                            authView.hideProgress();
                        }
                        EventBusProvider.getBus().post(createMetaResult(
                                "",
                                apiResponse.message(),
                                String.valueOf(apiResponse.raw().code())));
                        return;
                    }
                    // A body with a null status ends here with no event, so subscribers hear
                    // nothing and only the progress has been hidden.
                    return;
                }
                // body() is null for any non-2xx reply, so this path reports that reply's reason
                // phrase and code, e.g. "401", with an empty status.
                if (loadingView != null) {
                    AuthView authView = loadingView;
                    authView.hideProgress();
                }
                EventBusProvider.getBus().post(createMetaResult(
                        "",
                        apiResponse.message(),
                        String.valueOf(apiResponse.raw().code())));
            }
        });
    }

    /**
     * Fetch notification meta data for application
     */
    public final void fetchMetadata(
            final String user_message,
            final String user_status,
            final String app_name,
            final String active_token,
            final String user_device_token,
            final String user_timezone,
            final AuthView view,
            final String region
    ) {
        AppState.Companion companion = AppState.Companion;
        AppState companion1 = companion.getInstance();
        // While AppState's maintenance flag is set, the method returns at once, showing no
        // progress and leaving the counter untouched. The flag is set below before enqueueing and
        // cleared in both callbacks, so a second call made while one is outstanding is skipped.
        if (companion1.isMaintenanceMode()) {
            return;
        }

        loadingView = view;
        if (view != null) {
            view.showProgress();
        }
        if (loadingView != null) {
            AuthView authView = loadingView;
            authView.showLoading();
        }

        // The counter is raised here and lowered once in whichever callback runs. Progress is
        // hidden only when it then reads zero: 1 becoming 0 hides it, while 2 becoming 1 leaves it
        // shown.
        AppState appState = companion.getInstance();
        appState.incrementCounter();
        // No logging interceptor here; the same fallback to a default client applies if TLS setup
        // throws.
        OkHttpClient httpClient = new OkHttpClient();
        try {
            httpClient = new OkHttpClient.Builder()
                    .retryOnConnectionFailure(false)
                    .sslSocketFactory(new Tls12SocketFactory(), TrustManagers.getDefaultTrustManager())
                    .build();

        } catch (Exception e1) {
            ErrorLogger.instance.log(e1);
        }
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppUtils.getApiBaseUrl(Id123Application.Companion.getContext()))
                .client(httpClient)
                .addConverterFactory(new NullOnEmptyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        String language = LocaleHelper.getLanguage(Id123Application.Companion.getContext());

        // Parameters map one position later than in fetchNotifications: app_name becomes the app
        // version, active_token the app type, user_device_token the user token and user_timezone
        // the device token. No action, limit or offset is set.
        ListRequest request = new ListRequest.ListPushNotificationsRequestBuilder().setContext(Id123Application.Companion.getContext())
                .setConfig(new SharedPreferenceData())
                .setLanguage(language)
                .setAppVersion(app_name)
                .setAppType(active_token)
                .setUserToken(user_device_token)
                .setDeviceToken(user_timezone)
                .useDefaultTimezone()
                .useRequestTimestampNow()
                .setRegion(region)
                .build();

        Call<SyncResponse> apiMetaCall = retrofit.create(NotificationService.class).fetchNotificationMeta(request);
        AppState appState2 = companion.getInstance();
        // The flag is set only after the call object exists, just before enqueueing, so if
        // anything above throws the flag stays clear.
        appState2.setMaintenanceMode(true);
        apiMetaCall.enqueue(new Callback<SyncResponse>() {

            @Override // Callback
            public void onFailure(Call<SyncResponse> apiCall, Throwable th) {
                // Failure clears the flag, lowers the counter, hides progress at zero, logs the
                // error, and posts a MetaErrorResult carrying the exception message.
                AppState.Companion companion = AppState.Companion;
                AppState companion1 = companion.getInstance();
                companion1.setMaintenanceMode(false);
                AppState companion22 = companion.getInstance();
                companion22.decrementCounter();
                AppState companion3 = companion.getInstance();
                if (companion3.getCounter() == 0 && loadingView != null) {
                    AuthView authView = loadingView;
                    authView.hideProgress();
                }
                ErrorLogger.instance.log(th);
                EventBusProvider.getBus().post(createUpdateResult("", th.getMessage(), ""));
            }

            @Override // Callback
            public void onResponse(Call<SyncResponse> apiCall, Response<SyncResponse> apiResponse) {
                // Covers the bookkeeping and event posting. If anything throws, the catch only
                // hides progress when the counter is zero and posts no event.
                try {
                    AppState.Companion companion = AppState.Companion;
                    AppState companion1 = companion.getInstance();
                    companion1.setMaintenanceMode(false);
                    AppState companion22 = companion.getInstance();
                    companion22.decrementCounter();
                    AppState companion3 = companion.getInstance();
                    if (companion3.getCounter() == 0 && loadingView != null) {
                        AuthView authView = loadingView;
                        authView.hideProgress();
                    }

                    // Same outcomes as the list callback, except that success posts a
                    // MetaResponseWrapper and failures post a MetaErrorResult. A body with a null
                    // status again posts nothing.
                    if (apiResponse.body() != null) {
                        SyncResponse response = apiResponse.body();
                        if (response.getStatus() != null) {
                            SyncResponse body = apiResponse.body();
                            if (StringsKt.equals(body.getStatus(), "success", true)) {
                                EventBusProvider.getBus().post(createMetaWrapper(apiResponse.body()));
                                return;
                            }
                            EventBusProvider.getBus().post(createUpdateResult("", apiResponse.message(), String.valueOf(apiResponse.raw().code())));
                            return;
                        }
                        return;
                    }
                    EventBusProvider.getBus().post(createUpdateResult("", apiResponse.message(), String.valueOf(apiResponse.raw().code())));
                } catch (Exception unused) {
                    AppState.Companion companion4 = AppState.Companion;
                    AppState companion5 = companion4.getInstance();
                    if (companion5.getCounter() == 0 && loadingView != null) {
                        AuthView authView2 = loadingView;
                        authView2.hideProgress();
                    }
                }
            }
        });
    }

    /**
     * Fetch notification meta data and store the pending card invitation count.
     */
    public final void fetchInvitationCount(
            final String user_message,
            final String user_device,
            final String user_status,
            final String app_name,
            final String active_token,
            final String user_device_token,
            final SharedPreferenceData sharedPreferenceData,
            final String region
    ) {
        // Uses no view, counter or maintenance flag, so this request is not blocked while
        // fetchMetadata is outstanding.
        OkHttpClient httpClient = new OkHttpClient();
        try {
            httpClient = new OkHttpClient.Builder()
                    .retryOnConnectionFailure(false)
                    .sslSocketFactory(new Tls12SocketFactory(), TrustManagers.getDefaultTrustManager())
                    .build();

        } catch (Exception e1) {
            ErrorLogger.instance.log(e1);
        }
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppUtils.getApiBaseUrl(Id123Application.Companion.getContext()))
                .client(httpClient)
                .addConverterFactory(new NullOnEmptyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        String language = LocaleHelper.getLanguage(Id123Application.Companion.getContext());

        // user_device is sent as the sub-app, user_status as the app version, app_name as the app
        // type, active_token as the user token and user_device_token as the device token. No
        // region is set on this request.
        ListRequest request = new ListRequest.ListPushNotificationsRequestBuilder().setContext(Id123Application.Companion.getContext())
                .setConfig(new SharedPreferenceData())
                .setLanguage(language)
                .setSubApp(user_device)
                .setAppVersion(user_status)
                .setAppType(app_name)
                .setUserToken(active_token)
                .setDeviceToken(user_device_token)
                .useDefaultTimezone()
                .useRequestTimestampNow()
                .build();


        Call<SyncResponse> apiCall = retrofit.create(NotificationService.class).fetchNotificationMeta(request);
        // The reply goes to InvitationCountCallback, which writes the count into the preferences
        // passed in instead of posting an event.
        apiCall.enqueue(new InvitationCountCallback(sharedPreferenceData));
    }
}
