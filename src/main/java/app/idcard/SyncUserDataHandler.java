/*
 * Registers or re-syncs this device with the backend by posting a RegisterNotificationRequest to
 * the register-user-device endpoint and publishing the outcome on the event bus. start builds an
 * OkHttp client with basic logging and Tls12SocketFactory, wraps it in Retrofit over the app's API
 * base URL, builds the request with or without a notification token, and enqueues the call. The
 * callback posts a SyncSuccessEvent on a success status and a SyncErrorEvent otherwise. Server and
 * HTTP errors are also sent to analytics through the instance's shared eventParams map.
 */
package app.idcard;

import android.content.Context;

import app.analytics.Analytics;
import app.model.user.AuthUrls;
import app.model.user.EventBusProvider;
import app.network.model.DeviceResponse;
import app.network.model.RegisterNotificationRequest;
import app.account.SharedPreferenceData;
import app.util.AppUtils;
import app.util.ErrorMessages;
import app.util.LocaleHelper;
import app.util.NullOnEmptyConverterFactory;
import app.util.Tls12SocketFactory;
import app.util.TrustManagers;

import com.squareup.otto.Produce;

import java.util.HashMap;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import timber.log.Timber;

public class SyncUserDataHandler implements AuthUrls {

    /**
     * Read by the callback to resolve the analytics cause text; each start call replaces it, so
     * overlapping calls on one instance all use the latest context.
     */
    private Context context;
    /**
     * Shared by every callback of this instance; keys are overwritten, and status-code is removed
     * before a server error is tracked.
     */
    private final HashMap<String, Object> eventParams = new HashMap<>();

    /**
     * Status is the body's status, or null when no body was parsed or the call failed.
     */
    @Produce
    private SyncErrorEvent newErrorEvent(String status, String msg, String errorCode) {
        return new SyncErrorEvent(status, msg, errorCode);
    }

    /**
     * Wraps the parsed response for bus subscribers, which read it back through getResponse.
     */
    @Produce
    private SyncSuccessEvent newSuccessEvent(DeviceResponse response) {
        return new SyncSuccessEvent(response);
    }

    /**
     * Returns as soon as the call is enqueued; calling it again on the same instance starts an
     * independent request that shares eventParams and the context field.
     */
    public void start(Context context,String deviceType,String deviceVersion,String phoneModel, String androidVersion, String model, String cardFaceToken, String publicKey, String deviceToken, String notificationToken, String deviceId, String region) {
        this.context = context;

        // Fallback client, so Retrofit still gets a client if building the logging, TLS-configured
        // one below throws.
        OkHttpClient httpClient = new OkHttpClient();

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // BASIC logs request and response lines with sizes, but no headers or bodies.
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

        try {
            // retryOnConnectionFailure(false) keeps OkHttp from silently repeating the POST, so
            // connection problems reach onFailure.
            httpClient = new OkHttpClient.Builder()
                    .addInterceptor(logging)
                    .retryOnConnectionFailure(false)
                    .sslSocketFactory(new Tls12SocketFactory(), TrustManagers.getDefaultTrustManager())
                    .build();
        } catch (Exception e) {
            Timber.e(e);
        }

        // Converter factories are tried in the order they were added, so
        // NullOnEmptyConverterFactory runs before Gson.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppUtils.getApiBaseUrl(context))
                .client(httpClient)
                .addConverterFactory(new NullOnEmptyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        // Assigned in exactly one branch below, and both branches set the same fields except the
        // notification token.
        RegisterNotificationRequest requestData;

        /*
         * @NOTE
         *
         * Check if the notification token already exists, if not ignore it from the request.
         */
        if (AppUtils.isNullOrEmpty(notificationToken)) {
            requestData = new RegisterNotificationRequest
                    .Builder()
                    .withAppVersion(deviceType)
                    .withAppType(deviceVersion)
                    .withContext(context)
                    .withCredentials(new SharedPreferenceData())
                    .withUserToken(cardFaceToken)
                    .withLanguage(LocaleHelper.getSavedLocale(context))
                    .withDeviceToken(deviceToken)
                    .withDeviceId(deviceId)
                    .withDeviceTimezone()
                    .withRegion(region)
                    .withRequestTimestamp()
                    .build();
        } else {
            // isNullOrEmpty decides the branch, so an empty token is left out of the request just
            // like a null one.
            requestData = new RegisterNotificationRequest
                    .Builder()
                    .withAppVersion(deviceType)
                    .withAppType(deviceVersion)
                    .withContext(context)
                    .withCredentials(new SharedPreferenceData())
                    .withUserToken(cardFaceToken)
                    .withLanguage(LocaleHelper.getSavedLocale(context))
                    .withDeviceToken(deviceToken)
                    .withDeviceId(deviceId)
                    .withDeviceTimezone()
                    .withRequestTimestamp()
                    .withRegion(region)
                    .withDeviceNotificationToken(notificationToken)
                    .build();
        }

        ApiService services = retrofit.create(ApiService.class);
        Call<DeviceResponse> call;

        // registerDevice posts to v02/register-user-device with the request built above as its
        // body.
        call = services.registerDevice(requestData);

        // Retrofit on Android delivers these callbacks on the main thread, after start has
        // returned.
        call.enqueue(new Callback<DeviceResponse>() {
            @Override
            public void onResponse(Call<DeviceResponse> call, Response<DeviceResponse> response) {
                // Retrofit leaves body() null for non-2xx responses, which fall to the else
                // branch.
                if (response.body() != null) {
                    // A body without a status is dropped silently, and no event is posted for this
                    // call.
                    if (response.body().getStatus() == null) {
                        return;
                    }
                    // Case is ignored, so "SUCCESS" is treated the same as "success".
                    if (response.body().getStatus().equalsIgnoreCase("success")) {
                        EventBusProvider.getBus().post(newSuccessEvent(response.body()));
                    } else {
                        // Here the message and code come from the body's error fields, and
                        // String.valueOf turns the error code into text whatever its type.
                        EventBusProvider.getBus().post(newErrorEvent(response.body().getStatus(), response.body().getErrorMessage(), String.valueOf(response.body().getErrorCode())));

                        eventParams.put("API", "Sync API");
                        // The analytics cause still uses the HTTP status and message, not the
                        // body's error fields.
                        eventParams.put("cause", ErrorMessages.getErrorMessage(SyncUserDataHandler.this.context, String.valueOf(response.raw().code()), response.message()));
                        // This keeps a status-code left by an earlier bodyless response out of
                        // this server-error event.
                        eventParams.remove("status-code");
                        Analytics.trackEvent(Analytics.SERVER_ERROR_EVENT, eventParams);
                    }
                } else {
                    // With no parsed body, the status is null and the message and code come from
                    // response.raw() instead.
                    EventBusProvider.getBus().post(newErrorEvent(null, response.raw().message(), String.valueOf(response.raw().code())));

                    eventParams.put("API", "Sync API");
                    eventParams.put("cause", ErrorMessages.getErrorMessage(SyncUserDataHandler.this.context, String.valueOf(response.raw().code()), response.message()));
                    // Put just before tracking, so each HTTP error event carries the current
                    // response's code.
                    eventParams.put("status-code", String.valueOf(response.raw().code()));
                    Analytics.trackEvent(Analytics.HTTP_ERROR_EVENT, eventParams);
                }
            }

            @Override
            public void onFailure(Call<DeviceResponse> call, Throwable throwable) {
                Timber.e(throwable);

                // Failures with no HTTP response use the fixed code "ENO01" with the exception
                // message, which may be null.
                EventBusProvider.getBus().post(newErrorEvent(null, throwable.getMessage(), "ENO01"));
            }
        });
    }
}
