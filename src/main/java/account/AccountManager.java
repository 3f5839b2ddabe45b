package account;

import android.content.Context;

import app.util.AppHelpers;
import util.ErrorMessages;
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

import prefs.SharedPreferenceData;

import analytics.Analytics;

/**
 * Runs logout and authentication calls and reports every outcome as a bus event, never as a return
 * value. View and context are stored in fields on each call, so overlapping calls report to the
 * most recent view.
 */
public final class AccountManager implements AuthUrls {

    private AuthView loadingView;

    private Context context;

    /**
     * Shared across calls and never cleared, so a status-code entry from an earlier HTTP failure
     * stays in later failure events.
     */
    private final HashMap<String, Object> logoutErrorInfo = new HashMap<>();
    private final HashMap<String, Object> authErrorInfo = new HashMap<>();

    public final void logout(Context context, String tenantId, String userId, String token, String deviceId, String appVersion, AuthView loadingView, String session) {
        this.loadingView = loadingView;
        this.context = context;

        loadingView.showProgress();
        this.loadingView.showLoading();

        vd.d0_2 httpClient = new vd.d0_2();
        fe.a_2 logging = new fe.a_2();

        logging.d(fe.a_2.a_3.NONE);
        // If building the configured client throws, the error is logged and the plain default
        // client created above is used instead.
        try {
            httpClient = new vd.d0_2.b_2()
                    .f(false)
                    .g(new Tls12SocketFactory(), TrustManagers.getDefaultTrustManager())
                    .a(logging)
                    .b();
        }
        catch (Exception e){
            te.a_2.a.b(e);
        }

        qe.u_2 retrofit = new qe.u_2.b_2()
                .b(AppHelpers.getApiBaseUrl(context))
                .f(httpClient)
                .a(new NullOnEmptyConverterFactory())
                .a(re.a_2.f())
                .d();

        AccountApi accountApi = retrofit.b(AccountApi.class);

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

        qe.b_2<LogoutResponse> call = accountApi.logout(request);
        call.R(new qe.d_2<LogoutResponse>() {
            @Override
            public void a(qe.b_2<LogoutResponse> call, qe.t_2<LogoutResponse> response) {
                // Progress is hidden before any branch, including the early return on a missing
                // status.
                AccountManager.this.loadingView.hideProgress();

                if (response.a() != null) {
                    // A body without a status posts no event at all, so subscribers hear nothing
                    // for this call.
                    if (response.a().getStatus() == null) {
                        return;
                    }
                    // Only a status matching success counts; any other non-null status becomes a
                    // failure event with an empty status.
                    if (pd.g_2.h(response.a().getStatus(), "success", true)) {
                        EventBusProvider.getBus().i(wrapLogoutResponse(response.a()));

                    } else {
                        EventBusProvider.getBus().i(newLogoutFailure("", response.a().getErrorMessage(), response.a().getErrorCode()));
                        logoutErrorInfo.put("API", "Logout API");
                        logoutErrorInfo.put("cause", ErrorMessages.getErrorMessage(AccountManager.this.context, response.a().getErrorCode(), response.a().getErrorMessage()));
                        Analytics.track(Analytics.FAILURE_EVENT, logoutErrorInfo);
                    }
                } else {
                    // With no body, the same error text fills both status and message, and the
                    // stringified f() value becomes the code; this is tracked as an HTTP failure
                    // with a status-code entry.
                    EventBusProvider.getBus().i(newLogoutFailure(response.f().t(), response.f().t(), String.valueOf(response.f().f())));
                    logoutErrorInfo.put("API", "Logout API");
                    logoutErrorInfo.put("cause", ErrorMessages.getErrorMessage(AccountManager.this.context, String.valueOf(response.f().f()), response.f().t()));
                    logoutErrorInfo.put("status-code", String.valueOf(response.f().f()));
                    Analytics.track(Analytics.HTTP_FAILURE_EVENT, logoutErrorInfo);
                }
            }

            @Override
            public void b(qe.b_2<LogoutResponse> call, Throwable t) {
                AccountManager.this.loadingView.hideProgress();
                te.a_2.a.b(t);
                // Calls that end without a response get the fixed code ENO01 and are not sent to
                // analytics.
                EventBusProvider.getBus().i(newLogoutFailure("", t.getMessage(), "ENO01"));
            }
        });
    }

    public final void authenticateUser(Context context, String tenantId, String username, String password, String deviceId, String appVersion, String session, String deviceName, String devicePlatform, String language, AuthView loadingView, String token) {
        this.loadingView = loadingView;
        this.context = context;

        loadingView.showProgress();
        this.loadingView.showLoading();

        vd.d0_2 httpClient = new vd.d0_2();
        fe.a_2 logging = new fe.a_2();

        logging.d(fe.a_2.a_3.NONE);
        try {
            httpClient = new vd.d0_2.b_2()
                    .f(false)
                    .g(new Tls12SocketFactory(), TrustManagers.getDefaultTrustManager())
                    .a(logging)
                    .b();
        }
        catch (Exception e){
            te.a_2.a.b(e);
        }

        qe.u_2 retrofit = new qe.u_2.b_2()
                .b(AppHelpers.getApiBaseUrl(context))
                .f(httpClient)
                .a(new NullOnEmptyConverterFactory())
                .a(re.a_2.f())
                .d();

        AccountApi accountApi = retrofit.b(AccountApi.class);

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

        qe.b_2<AuthenticateResponse> call = accountApi.authenticateUser(request);
        call.R(new qe.d_2<AuthenticateResponse>() {
            @Override
            public void a(qe.b_2<AuthenticateResponse> call, qe.t_2<AuthenticateResponse> response) {
                AccountManager.this.loadingView.hideProgress();

                if (response.a() != null) {
                    if (response.a().getStatus() == null) {
                        return;
                    }
                    if (pd.g_2.h(response.a().getStatus(), "success", true)) {
                        // A successful authentication is posted as an UnlinkResult.
                        EventBusProvider.getBus().i(wrapUnlinkResponse(response.a()));

                    } else {
                        // Unlike logout, auth failures keep the server status.
                        EventBusProvider.getBus().i(newAuthFailure(response.a().getStatus(), response.a().getErrorMessage(), response.a().getErrorCode()));
                        authErrorInfo.put("API", "Authenticate User API");
                        authErrorInfo.put("cause", ErrorMessages.getErrorMessage(AccountManager.this.context, response.a().getErrorCode(), response.a().getLocale()));
                        Analytics.track(Analytics.FAILURE_EVENT, authErrorInfo);
                    }
                } else {
                    // Status is null here, unlike the logout path.
                    EventBusProvider.getBus().i(newAuthFailure(null, response.f().t(), String.valueOf(response.f().f())));
                    authErrorInfo.put("API", "Authenticate User API");
                    authErrorInfo.put("cause", ErrorMessages.getErrorMessage(AccountManager.this.context, String.valueOf(response.f().f()), response.f().t()));
                    authErrorInfo.put("status-code", String.valueOf(response.f().f()));
                    Analytics.track(Analytics.HTTP_FAILURE_EVENT, authErrorInfo);
                }
            }

            @Override
            public void b(qe.b_2<AuthenticateResponse> call, Throwable t) {
                AccountManager.this.loadingView.hideProgress();
                te.a_2.a.b(t);
                // Same fixed code ENO01 as logout; not tracked in analytics.
                EventBusProvider.getBus().i(newAuthFailure("", t.getMessage(), "ENO01"));
            }
        });
    }

    @gc.g_2
    private UnlinkResult wrapUnlinkResponse(AuthenticateResponse response) {
        // Null input gives null; the callback only passes a non-null body.
        return response != null ? new UnlinkResult(response) : null;
    }

    @gc.g_2
    private DeleteCardErrorEvent newAuthFailure(String status, String errorMessage, String errorCode) {
        return new DeleteCardErrorEvent(status, errorMessage, errorCode);
    }

    @gc.g_2
    private ApiStatus newLogoutFailure(String status, String errorMessage, String errorCode) {
        return new ApiStatus(status,
                errorMessage,
                errorCode);
    }

    @gc.g_2
    private LogoutResult wrapLogoutResponse(LogoutResponse response) {
        return response != null ? new LogoutResult(response) : null;
    }
}
