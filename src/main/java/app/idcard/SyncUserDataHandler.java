package app.idcard;

import android.content.Context;

import app.analytics.Analytics;
import app.model.user.AuthUrls;
import app.model.user.EventBusProvider;
import app.network.model.DeviceResponse;
import app.network.model.RegisterNotificationRequest;
import app.preferences.SharedPreferenceData;
import app.util.AppHelpers;
import app.util.ErrorMessages;
import app.util.LocaleHelper;
import app.util.NullOnEmptyConverterFactory;
import app.util.Tls12SocketFactory;
import app.util.TrustManagers;

import gc.g_2;

import java.util.HashMap;

import app.http.d0_2;

/**
 * Sends a device registration and reports the outcome only through SyncSuccessEvent or
 * SyncErrorEvent on the event bus.
 */
public class SyncUserDataHandler implements AuthUrls {

    private Context context;
    /**
     * Shared by every callback of this instance; keys are overwritten and never cleared, so one
     * error can leave a key in later events.
     */
    private final HashMap<String, Object> eventParams = new HashMap<>();

    @g_2
    private SyncErrorEvent newErrorEvent(String status, String msg, String errorCode) {
        return new SyncErrorEvent(status, msg, errorCode);
    }

    @g_2
    private SyncSuccessEvent newSuccessEvent(DeviceResponse response) {
        return new SyncSuccessEvent(response);
    }

    public void start(Context context,String deviceType,String deviceVersion,String phoneModel, String androidVersion, String model, String cardFaceToken, String publicKey, String deviceToken, String notificationToken, String deviceId, String region) {
        // Kept in a field because the callback needs it to build error messages later.
        this.context = context;

        // Used as is if the builder below throws; the catch only logs, so start always goes on to
        // send the request.
        d0_2 httpClient = new d0_2();

        fe.a_2 logging = new fe.a_2();
        logging.d(fe.a_2.a_3.BASIC);

        try {
            httpClient = new d0_2.b_2()
                    .a(logging)
                    .f(false)
                    .g(new Tls12SocketFactory(), TrustManagers.getDefaultTrustManager())
                    .b();
        } catch (Exception e) {
            te.a_2.c(e);
        }

        qe.u_2 retrofit = new qe.u_2.b_2()
                .b(AppHelpers.getApiBaseUrl(context))
                .f(httpClient)
                .a(new NullOnEmptyConverterFactory())
                .a(re.a_2.f())
                .d();
        RegisterNotificationRequest requestData;

        /*
         * @NOTE
         *
         * Check if the notification token already exists, if not ignore it from the request.
         */
        if (AppHelpers.isNullOrEmpty(notificationToken)) {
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
            // Same fields as the branch above plus the notification token; keep both builders in
            // step when adding fields.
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

        ApiService services = retrofit.b(ApiService.class);
        qe.b_2<DeviceResponse> call;

        call = services.registerDevice(requestData);

        // The outcome arrives later in the callback; start returns before any event is posted.
        call.R(new qe.d_2<DeviceResponse>() {
            @Override
            public void a(qe.b_2<DeviceResponse> call, qe.t_2<DeviceResponse> response) {
                if (response.a() != null) {
                    // A body with a null status posts no event and logs nothing, so listeners hear
                    // neither success nor error.
                    if (response.a().getStatus() == null) {
                        return;
                    }
                    // The status is compared ignoring case, so "SUCCESS" also counts.
                    if (response.a().getStatus().equalsIgnoreCase("success")) {
                        EventBusProvider.getBus().post(newSuccessEvent(response.a()));
                    } else {
                        EventBusProvider.getBus().post(newErrorEvent(response.a().getStatus(), response.a().getErrorMessage(), String.valueOf(response.a().getErrorCode())));

                        eventParams.put("API", "Sync API");
                        eventParams.put("cause", ErrorMessages.getErrorMessage(SyncUserDataHandler.this.context, String.valueOf(response.f().f()), response.e()));
                        Analytics.trackEvent(Analytics.SERVER_ERROR_EVENT, eventParams);
                    }
                } else {
                    // With no parsed body, the status is null and the message and code come from
                    // response.f() instead.
                    EventBusProvider.getBus().post(newErrorEvent(null, response.f().t(), String.valueOf(response.f().f())));

                    eventParams.put("API", "Sync API");
                    eventParams.put("cause", ErrorMessages.getErrorMessage(SyncUserDataHandler.this.context, String.valueOf(response.f().f()), response.e()));
                    eventParams.put("status-code", String.valueOf(response.f().f()));
                    Analytics.trackEvent(Analytics.HTTP_ERROR_EVENT, eventParams);
                }
            }

            @Override
            public void b(qe.b_2<DeviceResponse> call, Throwable throwable) {
                te.a_2.c(throwable);

                // The fixed code ENO01 marks failures where no response arrived, so listeners can
                // tell them apart from HTTP codes.
                EventBusProvider.getBus().post(newErrorEvent(null, throwable.getMessage(), "ENO01"));
            }
        });
    }
}
