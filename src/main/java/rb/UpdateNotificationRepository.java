/*
 * Sends one notification update to the backend and reports the outcome by posting an
 * UpdateResponseWrapper or an UpdateResult on the shared bus. updateNotification shows progress on
 * the given view, builds an OkHttp client and Retrofit instance, fills an ItemRequest from the
 * caller's strings, and enqueues the call. The callback later hides progress on the view stored in
 * loadingView and chooses the event from the reply.
 */
package rb;

import retrofit2.converter.gson.GsonConverterFactory;

import com.squareup.otto.Produce;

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

import notification.ActionResult;
import notification.ItemRequest;

import app.account.SharedPreferenceData;

import kotlin.text.StringsKt;

import app.util.AppUtils;
import app.util.LocaleHelper;
import app.util.NullOnEmptyConverterFactory;
import app.util.Tls12SocketFactory;
import app.util.TrustManagers;

/**
 * Update a notification on the backend server and notify subscribers via event bus
 */
public final class UpdateNotificationRepository implements AuthUrls {
    /**
     * Set on each call and read by the callbacks when they run, so overlapping calls on one
     * instance leave the callbacks using the view from the latest call.
     */
    private AuthView loadingView;

    /**
     * Builds the failure event; the callbacks call it directly rather than through the bus.
     */
    @Produce
    private UpdateResult createUpdateResult(String status, String errorMessage, String errorCode) {
        return new UpdateResult(status, errorMessage, errorCode);
    }

    @Produce
    private UpdateResponseWrapper createUpdateWrapper(ActionResult updateNotificationResponse) {
        return new UpdateResponseWrapper(updateNotificationResponse);
    }

    /**
     * Send a notification update to the backend server.
     */
    public final void updateNotification(
            final String user_message,
            final String user_status,
            final String app_name,
            final String device_token,
            final String active_token,
            final String user_device_token,
            final String user_timezone,
            final String user_time,
            final AuthView view,
            final String region
    ) {
        // view must be non-null: it is dereferenced here and again in both callbacks, so null
        // throws NullPointerException before any request is sent.
        loadingView = view;
        view.showProgress();
        AuthView authView = loadingView;
        authView.showLoading();

        // The default client is kept if building the TLS 1.2 client throws. Logging level NONE
        // records nothing, and connection failures are not retried.
        OkHttpClient httpClient = new OkHttpClient();
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);
        try {
            httpClient = new OkHttpClient.Builder()
                    .addInterceptor(logging)
                    .retryOnConnectionFailure(false)
                    .sslSocketFactory(new Tls12SocketFactory(), TrustManagers.getDefaultTrustManager())
                    .build();

        } catch (Exception e1) {
            ErrorLogger.instance.log(e1);
        }
        // NullOnEmptyConverterFactory is added before Gson, so Retrofit tries it first for each
        // body.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppUtils.getApiBaseUrl(Id123Application.Companion.getContext()))
                .client(httpClient)
                .addConverterFactory(new NullOnEmptyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        String language = LocaleHelper.getLanguage(Id123Application.Companion.getContext());

        // device_token is sent as the notification id, user_status as the app version, app_name as
        // the app type, active_token as the user token and user_device_token as the device token.
        // user_timezone is sent as the action and user_time as the timestamp.
        ItemRequest request = new ItemRequest.ItemRequestBuilder().setContext(Id123Application.Companion.getContext())
                .setConfig(new SharedPreferenceData())
                .setLanguage(language)
                .setAppVersion(user_status)
                .setAppType(app_name)
                .setId(device_token)
                .setUserToken(active_token)
                .setDeviceToken(user_device_token)
                .setAction(user_timezone)
                .setTimestamp(user_time)
                .useDefaultTimezone()
                .useRequestTimestampNow()
                .build();

        Call<ActionResult> apiCall = retrofit.create(UpdateNotificationService.class).updateNotification(request);
        apiCall.enqueue(new Callback<ActionResult>() {

            @Override // Callback
            public void onFailure(Call<ActionResult> apiCall, Throwable th) {
                // Network or parsing errors hide progress, are logged, and post an UpdateResult
                // with the exception message and with empty status and code.
                AuthView authView = loadingView;
                authView.hideProgress();
                ErrorLogger.instance.log(th);
                EventBusProvider.getBus().post(createUpdateResult("", th.getMessage(), ""));
            }

            @Override
            public void onResponse(Call<ActionResult> apiCall, Response<ActionResult> apiResponse) {
                AuthView authView = loadingView;
                authView.hideProgress();

                // A status equal to success, ignoring case, posts the wrapped ActionResult. Any
                // other status posts an UpdateResult whose status and message are both the HTTP
                // reason phrase, with the HTTP code, e.g. "OK" and "200". A null status posts
                // nothing.
                if (apiResponse.body() != null) {
                    ActionResult response = apiResponse.body();
                    if (response.getStatus() != null) {
                        ActionResult body = apiResponse.body();
                        if (StringsKt.equals(body.getStatus(), "success", true)) {
                            EventBusProvider.getBus().post(createUpdateWrapper(apiResponse.body()));
                            return;
                        }
                        EventBusProvider.getBus().post(createUpdateResult(apiResponse.message(), apiResponse.message(), String.valueOf(apiResponse.raw().code())));
                        return;
                    }
                    return;
                }
                // A missing body, as with any non-2xx reply, posts the reason phrase and code, for
                // example "Not Found" and "404", with an empty status.
                EventBusProvider.getBus().post(createUpdateResult("", apiResponse.raw().message(), String.valueOf(apiResponse.raw().code())));
            }
        });
    }
}
