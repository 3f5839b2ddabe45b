/*
 * Sends logout and authenticate requests to the account API and turns each outcome into an event
 * posted on the shared Otto bus. Each public call stores its view and context in fields, shows
 * progress, builds a fresh OkHttp client and Retrofit instance, builds the request body and
 * enqueues it. The callback hides progress, then posts a success wrapper or a failure event, and
 * for server-reported or HTTP failures also records an analytics event. The remaining public
 * methods only forward to logout or authenticateUser.
 */
package account;

import android.content.Context;

import app.util.AppUtils;
import app.util.ErrorMessages;
import app.util.LocaleHelper;
import app.util.NullOnEmptyConverterFactory;
import app.util.Tls12SocketFactory;
import app.util.TrustManagers;

import java.util.HashMap;

import app.model.user.AuthUrls;
import app.model.user.AuthView;
import app.model.user.EventBusProvider;

import model.AuthenticateRequest;
import model.AuthenticateResponse;
import model.LogoutRequest;
import model.LogoutResponse;

import app.account.SharedPreferenceData;

import app.analytics.Analytics;

import com.squareup.otto.Produce;
import kotlin.text.StringsKt;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import timber.log.Timber;

/**
 * Every public method returns void, so callers learn results only by subscribing on the bus to
 * LogoutResult, ApiStatus, UnlinkResult or DeleteCardErrorEvent.
 */
public final class AccountManager implements AuthUrls {

    /**
     * Set by each logout or authenticateUser call and read by its callback only when the response
     * arrives, so if a second call starts before the first answers, both callbacks hide progress
     * on the second call's view.
     */
    private AuthView loadingView;

    /**
     * Same lifetime as loadingView; the callbacks use it to turn error codes into text for
     * analytics.
     */
    private Context context;

    /**
     * Reused for every logout failure and never cleared, so an entry put by an earlier failure,
     * such as status-code, stays in the map sent with later events.
     */
    private final HashMap<String, Object> logoutErrorInfo = new HashMap<>();
    /**
     * Same reuse rule as logoutErrorInfo, for authenticate failures.
     */
    private final HashMap<String, Object> authErrorInfo = new HashMap<>();

    /**
     * Returns before the request finishes; the outcome arrives as a LogoutResult on success or an
     * ApiStatus on a failure.
     */
    public final void logout(Context context, String tenantId, String userId, String token, String deviceId, String appVersion, AuthView loadingView, String session) {
        this.loadingView = loadingView;
        this.context = context;

        // Runs on the caller's thread before the network call; each callback branch calls
        // hideProgress as its first step.
        loadingView.showProgress();
        this.loadingView.showLoading();

        // Fallback client: if the builder below throws, this plain default client is used, without
        // the TLS socket factory or the logging interceptor.
        OkHttpClient httpClient = new OkHttpClient();
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();

        // Level NONE makes the interceptor log nothing; raising it would write request and
        // response traffic to the log.
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);
        try {
            // retryOnConnectionFailure(false) stops OkHttp from retrying on its own, so a dropped
            // connection goes straight to onFailure.
            httpClient = new OkHttpClient.Builder()
                    .retryOnConnectionFailure(false)
                    .sslSocketFactory(new Tls12SocketFactory(), TrustManagers.getDefaultTrustManager())
                    .addInterceptor(logging)
                    .build();
        }
        catch (Exception e){
            // Only logged; execution continues with the fallback client.
            Timber.e(e);
        }

        // Retrofit consults converter factories in the order they are added, so
        // NullOnEmptyConverterFactory gets each body before Gson does; the base URL must end with
        // a slash for the relative paths in AccountApi to resolve.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppUtils.getApiBaseUrl(context))
                .client(httpClient)
                .addConverterFactory(new NullOnEmptyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        AccountApi accountApi = retrofit.create(AccountApi.class);

        // The body combines the arguments with the saved locale and stored preferences;
        // withDefaults and withSession run after the explicit fields are set.
        LogoutRequest request = new LogoutRequest.Builder()
                .context(context)
                .sharedPreferences(new SharedPreferenceData())
                .language(LocaleHelper.getSavedLocale(context))
                .userId(userId)
                .accessToken(token)
                .deviceId(deviceId)
                .appVersion(appVersion)
                .withDefaults()
                .withSession()
                .build();

        Call<LogoutResponse> call = accountApi.logout(request);
        // enqueue runs the call off the caller's thread; on Android, Retrofit delivers the
        // callback on the main thread, where the view may be touched.
        call.enqueue(new Callback<LogoutResponse>() {
            @Override
            public void onResponse(Call<LogoutResponse> call, Response<LogoutResponse> response) {
                AccountManager.this.loadingView.hideProgress();

                // Retrofit leaves the body null for non-2xx responses, so that branch reports the
                // raw HTTP status instead.
                if (response.body() != null) {
                    // A body without a status posts no event at all, so subscribers hear nothing;
                    // only the progress has been hidden.
                    if (response.body().getStatus() == null) {
                        return;
                    }
                    // Case-insensitive comparison, so "SUCCESS" or "Success" also count as
                    // success.
                    if (StringsKt.equals(response.body().getStatus(), "success", true)) {
                        EventBusProvider.getBus().post(wrapLogoutResponse(response.body()));

                    } else {
                        // Server-reported failure: the event's status is empty, and its message
                        // and code come from the body; analytics gets that code turned into text
                        // by ErrorMessages.
                        EventBusProvider.getBus().post(newLogoutFailure("", response.body().getErrorMessage(), response.body().getErrorCode()));
                        logoutErrorInfo.put("API", "Logout API");
                        logoutErrorInfo.put("cause", ErrorMessages.getErrorMessage(AccountManager.this.context, response.body().getErrorCode(), response.body().getErrorMessage()));
                        Analytics.track(Analytics.FAILURE_EVENT, logoutErrorInfo);
                    }
                } else {
                    // HTTP failure: the reason phrase serves as both status and message. Example:
                    // a 503 with phrase "Service Unavailable" posts ApiStatus("Service
                    // Unavailable", "Service Unavailable", "503") and tracks status-code "503".
                    EventBusProvider.getBus().post(newLogoutFailure(response.raw().message(), response.raw().message(), String.valueOf(response.raw().code())));
                    logoutErrorInfo.put("API", "Logout API");
                    logoutErrorInfo.put("cause", ErrorMessages.getErrorMessage(AccountManager.this.context, String.valueOf(response.raw().code()), response.raw().message()));
                    logoutErrorInfo.put("status-code", String.valueOf(response.raw().code()));
                    Analytics.track(Analytics.HTTP_FAILURE_EVENT, logoutErrorInfo);
                }
            }

            @Override
            public void onFailure(Call<LogoutResponse> call, Throwable t) {
                AccountManager.this.loadingView.hideProgress();
                Timber.e(t);
                // Transport failures such as timeouts or no network post the fixed code "ENO01"
                // with the exception's message, which may be null; no analytics event is tracked
                // here.
                EventBusProvider.getBus().post(newLogoutFailure("", t.getMessage(), "ENO01"));
            }
        });
    }

    /**
     * Same flow as logout, but success posts an UnlinkResult and a failure posts a
     * DeleteCardErrorEvent; the four wrapper methods below all end here.
     */
    public final void authenticateUser(Context context, String tenantId, String username, String password, String deviceId, String appVersion, String session, String deviceName, String devicePlatform, String language, AuthView loadingView, String token) {
        this.loadingView = loadingView;
        this.context = context;

        loadingView.showProgress();
        this.loadingView.showLoading();

        // Same fallback rule as in logout: a builder exception leaves this default client in use.
        OkHttpClient httpClient = new OkHttpClient();
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();

        logging.setLevel(HttpLoggingInterceptor.Level.NONE);
        try {
            httpClient = new OkHttpClient.Builder()
                    .retryOnConnectionFailure(false)
                    .sslSocketFactory(new Tls12SocketFactory(), TrustManagers.getDefaultTrustManager())
                    .addInterceptor(logging)
                    .build();
        }
        catch (Exception e){
            Timber.e(e);
        }

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppUtils.getApiBaseUrl(context))
                .client(httpClient)
                .addConverterFactory(new NullOnEmptyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        AccountApi accountApi = retrofit.create(AccountApi.class);

        // Besides the fields shared with logout, the body carries username, password, device
        // model, OS version, and the language argument as locale next to the saved locale.
        AuthenticateRequest request = new AuthenticateRequest.Builder()
                .context(context)
                .sharedPreferences(new SharedPreferenceData())
                .language(LocaleHelper.getSavedLocale(context))
                .accessToken(token)
                .username(username)
                .password(password)
                .deviceId(deviceId)
                .appVersion(appVersion)
                .deviceModel(deviceName)
                .osVersion(devicePlatform)
                .locale(language)
                .withDefaults()
                .withSession()
                .build();

        Call<AuthenticateResponse> call = accountApi.authenticateUser(request);
        call.enqueue(new Callback<AuthenticateResponse>() {
            @Override
            public void onResponse(Call<AuthenticateResponse> call, Response<AuthenticateResponse> response) {
                AccountManager.this.loadingView.hideProgress();

                if (response.body() != null) {
                    // As in logout, a body with a null status posts nothing.
                    if (response.body().getStatus() == null) {
                        return;
                    }
                    if (StringsKt.equals(response.body().getStatus(), "success", true)) {
                        EventBusProvider.getBus().post(wrapUnlinkResponse(response.body()));

                    } else {
                        // Unlike logout, the body's own status is forwarded as the event status.
                        EventBusProvider.getBus().post(newAuthFailure(response.body().getStatus(), response.body().getErrorMessage(), response.body().getErrorCode()));
                        authErrorInfo.put("API", "Authenticate User API");
                        authErrorInfo.put("cause", ErrorMessages.getErrorMessage(AccountManager.this.context, response.body().getErrorCode(), response.body().getErrorMessage()));
                        Analytics.track(Analytics.FAILURE_EVENT, authErrorInfo);
                    }
                } else {
                    // HTTP failure posts a null status; for example, a 401 with phrase
                    // "Unauthorized" gives status null, message "Unauthorized" and code "401".
                    EventBusProvider.getBus().post(newAuthFailure(null, response.raw().message(), String.valueOf(response.raw().code())));
                    authErrorInfo.put("API", "Authenticate User API");
                    authErrorInfo.put("cause", ErrorMessages.getErrorMessage(AccountManager.this.context, String.valueOf(response.raw().code()), response.raw().message()));
                    authErrorInfo.put("status-code", String.valueOf(response.raw().code()));
                    Analytics.track(Analytics.HTTP_FAILURE_EVENT, authErrorInfo);
                }
            }

            @Override
            public void onFailure(Call<AuthenticateResponse> call, Throwable t) {
                AccountManager.this.loadingView.hideProgress();
                Timber.e(t);
                // Transport failure: empty status, the fixed code "ENO01" and the exception's
                // message, with no analytics event.
                EventBusProvider.getBus().post(newAuthFailure("", t.getMessage(), "ENO01"));
            }
        });
    }

    /** The settings screen's name for logout. */
    public final void logoutDevice(Context context, String tenantId, String userId, String token, String deviceId, String appVersion, AuthView loadingView, String session) {
        logout(context, tenantId, userId, token, deviceId, appVersion, loadingView, session);
    }

    /** The alternate e-mail screen's name for authenticateUser (action add-alternate-email). */
    public final void changeEmail(Context context, String tenantId, String username, String password, String deviceId, String appVersion, String session, String deviceName, String devicePlatform, String language, AuthView loadingView, String token) {
        authenticateUser(context, tenantId, username, password, deviceId, appVersion, session, deviceName, devicePlatform, language, loadingView, token);
    }

    /** The change e-mail screen's name for authenticateUser (action update-credential). */
    public final void updateCredential(Context context, String tenantId, String username, String password, String deviceId, String appVersion, String session, String deviceName, String devicePlatform, String language, AuthView loadingView, String token) {
        authenticateUser(context, tenantId, username, password, deviceId, appVersion, session, deviceName, devicePlatform, language, loadingView, token);
    }

    /** The phone screens' names for authenticateUser (actions add-credential, unlink-credential). */
    public final void addCredential(Context context, String tenantId, String username, String password, String deviceId, String appVersion, String session, String deviceName, String devicePlatform, String language, AuthView loadingView, String token) {
        authenticateUser(context, tenantId, username, password, deviceId, appVersion, session, deviceName, devicePlatform, language, loadingView, token);
    }

    /**
     * A further name for authenticateUser with identical arguments; it adds no behaviour of its
     * own.
     */
    public final void manageCredential(Context context, String tenantId, String username, String password, String deviceId, String appVersion, String session, String deviceName, String devicePlatform, String language, AuthView loadingView, String token) {
        authenticateUser(context, tenantId, username, password, deviceId, appVersion, session, deviceName, devicePlatform, language, loadingView, token);
    }

    /**
     * Wraps a successful authenticate body; a null response yields null instead of a wrapper,
     * though the callback only passes a non-null body.
     */
    @Produce
    private UnlinkResult wrapUnlinkResponse(AuthenticateResponse response) {
        return response != null ? new UnlinkResult(response) : null;
    }

    /**
     * Builds the authenticate failure event, passing status, message and code through unchanged.
     */
    @Produce
    private DeleteCardErrorEvent newAuthFailure(String status, String errorMessage, String errorCode) {
        return new DeleteCardErrorEvent(status, errorMessage, errorCode);
    }

    /**
     * Builds the logout failure event, keeping the argument order status, message, code.
     */
    @Produce
    private ApiStatus newLogoutFailure(String status, String errorMessage, String errorCode) {
        return new ApiStatus(status,
                errorMessage,
                errorCode);
    }

    /**
     * Wraps a successful logout body, or returns null for a null response.
     */
    @Produce
    private LogoutResult wrapLogoutResponse(LogoutResponse response) {
        return response != null ? new LogoutResult(response) : null;
    }
}
