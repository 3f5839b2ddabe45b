/*
 * Each sender builds a request body and sends it asynchronously through an AuthApi created for
 * that call, then turns the answer into at most one bus event. checkUser and sendRestoreRequest do
 * the work, and the other five public methods forward their arguments unchanged. Both senders show
 * the view's progress and loading states first, and hide progress in both callbacks.
 */
package app.model.user;

import android.content.Context;

import app.account.SharedPreferenceData;
import app.model.api.AuthRequest;
import app.model.api.AuthResponse;
import app.model.api.CheckUserRequest;
import app.model.api.CheckUserResponse;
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
 * check-user and authenticate-user for the phone-number and credential screens. Results arrive on
 * EventBusProvider's bus: LoginPhoneDataResponseEvent or ErrorInfo for check-user, AuthPayloadEvent
 * or AuthenticationErrorEvent for authenticate-user. A body without a status posts nothing, and a
 * check-user status other than "success" or "failure" is ignored, as in AuthPresenter.
 */
public class EmailRequestSender implements AuthUrls {

    /** Looks up an e-mail address or phone number (type "email" or "phone"). */
    public void checkUser(Context context, String appId, String appVersion, String appType, String identifier, String type, String deviceId, AuthView view, String region) {
        view.showProgress();
        view.showLoading();
        // The arguments reach the body through these setters: appVersion through email, appType
        // through phone, identifier through firstName and type through lastName. region goes to
        // region.
        CheckUserRequest request = new CheckUserRequest.Builder()
                .context(context)
                .preferences(new SharedPreferenceData())
                .region(region)
                .locale(LocaleHelper.getSavedLocale(context))
                .email(appVersion)
                .phone(appType)
                .firstName(identifier)
                .lastName(type)
                .withDeviceInfo()
                .withAppInfo()
                .build();
        // api builds a fresh client and Retrofit instance. enqueue returns at once, and Retrofit
        // runs the callback on the Android main thread, where the view is touched.
        api(context).checkUser(request).enqueue(new Callback<CheckUserResponse>() {
            @Override
            public void onResponse(Call<CheckUserResponse> call, Response<CheckUserResponse> response) {
                view.hideProgress();
                CheckUserResponse body = response.body();
                // Retrofit leaves body() null for a non-2xx reply, so the HTTP reason and status
                // become the ErrorInfo. For example, a 503 reply posts code "503".
                if (body == null) {
                    EventBusProvider.getBus().post(new ErrorInfo(response.message(), String.valueOf(response.code())));
                } else if ("success".equalsIgnoreCase(body.getStatus())) {
                    EventBusProvider.getBus().post(new LoginPhoneDataResponseEvent(body));
                } else if ("failure".equalsIgnoreCase(body.getStatus())) {
                    EventBusProvider.getBus().post(new ErrorInfo(body.getMessage(), body.getCode()));
                }
            }

            @Override
            public void onFailure(Call<CheckUserResponse> call, Throwable throwable) {
                view.hideProgress();
                Timber.e(throwable);
                // This runs when there is no usable reply, such as a network error, a timeout or a
                // body that fails to convert. ENO01 marks that case.
                EventBusProvider.getBus().post(new ErrorInfo(throwable.getMessage(), "ENO01"));
            }
        });
    }

    /**
     * This method and the next three send exactly the same check-user request as checkUser and
     * post the same events.
     */
    public void sendPhoneLoginRequest(Context context, String appId, String appVersion, String appType, String identifier, String type, String deviceId, AuthView view, String region) {
        checkUser(context, appId, appVersion, appType, identifier, type, deviceId, view, region);
    }

    public void requestVerificationCode(Context context, String appId, String appVersion, String appType, String identifier, String type, String deviceId, AuthView view, String region) {
        checkUser(context, appId, appVersion, appType, identifier, type, deviceId, view, region);
    }

    public void sendEmailRequest(Context context, String appId, String appVersion, String appType, String identifier, String type, String deviceId, AuthView view, String region) {
        checkUser(context, appId, appVersion, appType, identifier, type, deviceId, view, region);
    }

    public void sendPhoneCode(Context context, String appId, String appVersion, String appType, String identifier, String type, String deviceId, AuthView view, String region) {
        checkUser(context, appId, appVersion, appType, identifier, type, deviceId, view, region);
    }

    /** Asks for a one-time code for the action (e.g. "restore") with the auth token from check-user. */
    public void sendRestoreRequest(Context context, String appId, String appVersion, String appType, String authToken, String action, String deviceId, String deviceType, String deviceModel, String os, AuthView view) {
        view.showProgress();
        view.showLoading();
        // The arguments go in as follows: appVersion as userName, appType as phone, authToken as
        // firstName, action as lastName, deviceId as organization, deviceType as memberId,
        // deviceModel as cardId and os as deviceToken.
        AuthRequest request = new AuthRequest.Builder()
                .context(context)
                .preferences(new SharedPreferenceData())
                .locale(LocaleHelper.getSavedLocale(context))
                .userName(appVersion)
                .phone(appType)
                .firstName(authToken)
                .lastName(action)
                .organization(deviceId)
                .memberId(deviceType)
                .cardId(deviceModel)
                .deviceToken(os)
                .withDeviceInfo()
                .withAppInfo()
                .build();
        api(context).authenticateUser(request).enqueue(new Callback<AuthResponse>() {
            @Override
            public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
                view.hideProgress();
                AuthResponse body = response.body();
                // This is a non-2xx reply. The status is empty, and the HTTP reason and status
                // number carry the error.
                if (body == null) {
                    EventBusProvider.getBus().post(new AuthenticationErrorEvent("", response.message(), String.valueOf(response.code())));
                } else if ("success".equalsIgnoreCase(body.getStatus())) {
                    EventBusProvider.getBus().post(new AuthPayloadEvent(body));
                } else if (body.getStatus() != null) {
                    EventBusProvider.getBus().post(new AuthenticationErrorEvent(body.getStatus(), body.getMessage(), body.getCode()));
                }
            }

            @Override
            public void onFailure(Call<AuthResponse> call, Throwable throwable) {
                view.hideProgress();
                Timber.e(throwable);
                // An empty status together with ENO01 marks that the server never gave a usable
                // answer.
                EventBusProvider.getBus().post(new AuthenticationErrorEvent("", throwable.getMessage(), "ENO01"));
            }
        });
    }

    /**
     * Sends the same authenticate-user request as sendRestoreRequest.
     */
    public void addPhone(Context context, String appId, String appVersion, String appType, String authToken, String action, String deviceId, String deviceType, String deviceModel, String os, AuthView view) {
        sendRestoreRequest(context, appId, appVersion, appType, authToken, action, deviceId, deviceType, deviceModel, os, view);
    }

    private AuthApi api(Context context) {
        // The plain client is the fallback. If the TLS 1.2 builder below throws, the error is
        // logged and the request still goes out on this default client.
        OkHttpClient client = new OkHttpClient();
        try {
            client = new OkHttpClient.Builder()
                    .retryOnConnectionFailure(false)
                    .sslSocketFactory(new Tls12SocketFactory(), TrustManagers.getDefaultTrustManager())
                    .build();
        } catch (Exception e) {
            Timber.e(e);
        }
        return new Retrofit.Builder()
                .baseUrl(AppUtils.getApiBaseUrl(context))
                .client(client)
                .addConverterFactory(new NullOnEmptyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(AuthApi.class);
    }
}
