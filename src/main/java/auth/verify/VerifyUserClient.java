/*
 * Runs one user-verification request against the verify-user endpoint and reports the outcome
 * through the shared Otto bus instead of returning it. Each call to verify or verifyExtended
 * stores the given AuthView and Context in fields and shows progress. It then builds an OkHttp
 * client and a Retrofit instance and enqueues the call. The callback hides progress, then posts a
 * VerifyData when the body's status equals "success" ignoring case, and a VerifyResult otherwise.
 * Non-success bodies and HTTP errors are also tracked through Analytics using the params map,
 * which lives as long as the instance. verifyUser simply forwards to verifyExtended.
 */
package auth.verify;

import android.content.Context;

import com.squareup.otto.Bus;
import com.squareup.otto.Produce;

import kotlin.jvm.internal.Intrinsics;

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

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import okhttp3.OkHttpClient;

import app.analytics.Analytics;
import app.account.SharedPreferenceData;
import model.VerifyUserRequest;
import model.VerifyUserResponse;
import kotlin.text.StringsKt;
import app.util.ErrorLogger;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Instances keep state between calls: each verify call replaces view and context, and params
 * collects analytics keys across events.
 */
public final class VerifyUserClient implements AuthUrls {
    /**
     * Analytics parameters reused for every tracked event of this instance; keys are only put or
     * removed, never cleared, so each event overwrites the values of the one before.
     */
    private final HashMap<String, Object> params = new HashMap();
    /**
     * Set by each verify call; language, region and error-message lookups read it, including
     * inside callbacks, where a later call may already have replaced it.
     */
    private Context context;
    /**
     * Replaced at the start of each verify call; the callbacks use their own captured mainView
     * rather than this field.
     */
    private AuthView view;

    /**
     * Static accessor that takes the instance as an explicit argument rather than using this.
     */
    public static final Context getContext(VerifyUserClient $this) {
        return $this.context;
    }

    public static final AuthView getView(VerifyUserClient $this) {
        return $this.view;
    }

    public static final HashMap getParams(VerifyUserClient $this) {
        return $this.params;
    }

    /**
     * Status must be non-null or this throws before the result is built; a null message or code
     * becomes "".
     */
    @Produce
    private final VerifyResult buildResult(String status, String errorMessage, String errorCode, String authToken, String validationTries) {
        Intrinsics.checkNotNull(status);
        errorMessage = errorMessage != null ? errorMessage : "";
        errorCode = errorCode != null ? errorCode : "";
        // authToken and validationTries pass through unchanged, and VerifyResult rejects null, so
        // every caller in this class supplies "" for both.
        return new VerifyResult(status, errorMessage, errorCode, authToken, validationTries);
    }

    /**
     * Returns null for a null response; the callbacks call it only after checking that the body is
     * non-null, so there it yields a VerifyData.
     */
    @Produce
    private final VerifyData buildData(VerifyUserResponse verifyUserResponse) {
        VerifyData data;
        if (verifyUserResponse != null) {
            data = new VerifyData(verifyUserResponse);
        } else {
            data = null;
        }

        return data;
    }

    /**
     * Static entry point the anonymous callbacks use to build a failure result; it delegates to
     * buildResult with the same arguments.
     */
    public static final VerifyResult createResult(VerifyUserClient $this, String status, String errorMessage, String errorCode, String authToken, String validationTries) {
        return $this.buildResult(status, errorMessage, errorCode, authToken, validationTries);
    }

    /**
     * Delegates to buildData, so a null response yields null.
     */
    public static final VerifyData createData(VerifyUserClient $this, VerifyUserResponse response) {
        return $this.buildData(response);
    }

    /**
     * Starts an asynchronous verification and returns at once; the outcome arrives later as a bus
     * event. The request is filled from token, user_enter_code, phone and email, with language and
     * region derived from the context.
     */
    public final void verify(Context context, String id, String token, String user_enter_code, String phone, String email, String transactionId, AuthView mainView) {
        Context cxt = context;
        VerifyUserClient vuc = this;
        vuc.view = mainView;
        AuthView currentView = vuc.view;
        // A null mainView throws here, before any request is built.
        Intrinsics.checkNotNull(currentView);
        currentView.showProgress();
        // Must be set before the language and region lookups below, which read this field rather
        // than the parameter.
        vuc.context = context;
        currentView = vuc.view;
        Intrinsics.checkNotNull(currentView);
        currentView.showLoading();
        // The plain default client stays in use if building the configured client below throws.
        OkHttpClient httpClient = new OkHttpClient();
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        // Level NONE makes the interceptor log nothing, so request and response bodies are not
        // written out.
        interceptor.setLevel(HttpLoggingInterceptor.Level.NONE);

        // Falls back to the default client when the TLS setup fails
        try {
            // Connection failures are not retried, so a dropped connection goes straight to
            // onFailure; the socket factory is paired with the default trust manager.
            OkHttpClient builtClient = new OkHttpClient.Builder().addInterceptor(interceptor).retryOnConnectionFailure(false).sslSocketFactory(new Tls12SocketFactory(), TrustManagers.getDefaultTrustManager()).build();
            Intrinsics.checkNotNullExpressionValue(builtClient, "Builder()\n              …\n                .build()");
            httpClient = builtClient;
        } catch (Exception e) {
            ErrorLogger.INSTANCE.logError(e);
        }

        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        String baseUrl = AppUtils.getApiBaseUrl(cxt);
        // Retrofit consults converter factories in the order they were added, so
        // NullOnEmptyConverterFactory sees each response before Gson does.
        Retrofit retrofit = retrofitBuilder.baseUrl(baseUrl).client(httpClient).addConverterFactory(new NullOnEmptyConverterFactory()).addConverterFactory(GsonConverterFactory.create()).build();
        VerifyUserRequest.Builder verifyRequestBuilder = new VerifyUserRequest.Builder().context(cxt).preferences(new SharedPreferenceData());
        String language = LocaleHelper.getLanguage(vuc.context);
        Intrinsics.checkNotNullExpressionValue(language, "getLanguage(context)");
        VerifyUserRequest.Builder configuredBuilder = verifyRequestBuilder.language(language).token(token).userId(user_enter_code).email(phone).code(email).enableDefaults().enableFlags();
        String region = AppUtils.getRegion(vuc.context);
        Intrinsics.checkNotNullExpressionValue(region, "getRegion(context)");
        VerifyUserRequest verifyRequest = configuredBuilder.region(region).build();
        VerifyUserApi verifyUserApi = retrofit.create(VerifyUserApi.class);
        Call<VerifyUserResponse> verifyCall = verifyUserApi.verifyUser(verifyRequest);
        // enqueue runs the request off the calling thread; on Android, Retrofit delivers these
        // callbacks on the main thread, so the view calls inside are made there.
        Intrinsics.checkNotNull(verifyCall);
        verifyCall.enqueue(new Callback<VerifyUserResponse>() {
            @Override
            public void onResponse(Call<VerifyUserResponse> call, Response<VerifyUserResponse> response) {
                // Uses the view passed to this call, even if a later call replaced the field.
                AuthView currentView = mainView;
                Intrinsics.checkNotNull(currentView);
                // Progress is hidden before any branching, so every response path clears it,
                // including the early returns below.
                currentView.hideProgress();
                Intrinsics.checkNotNull(response);
                String eventName;
                // Retrofit leaves the body null for non-2xx responses, which takes the else branch
                // and reports the HTTP code instead.
                if (response.body() != null) {
                    Object body = response.body();
                    Intrinsics.checkNotNull(body);
                    // A body with no status ends here: a failure result is posted and nothing is tracked.
                    if (((VerifyUserResponse) body).getStatus() == null) {
                        // Status "" is passed because buildResult rejects a null status.
                        EventBusProvider.getBus().post(VerifyUserClient.createResult(VerifyUserClient.this, "", ((VerifyUserResponse) body).getErrorMessage(), ((VerifyUserResponse) body).getErrorCode(), "", ""));
                        return;
                    }

                    body = response.body();
                    Intrinsics.checkNotNull(body);
                    // ignoreCase is true, so "SUCCESS" and "Success" both count, while any other
                    // non-null status such as "failed" falls through to the failure path.
                    if (StringsKt.equals(((VerifyUserResponse) body).getStatus(), "success", true)) {
                        // Success posts only the wrapped response; no analytics event is tracked
                        // and params is left untouched.
                        EventBusProvider.getBus().post(VerifyUserClient.createData(VerifyUserClient.this, response.body()));
                        return;
                    }

                    Bus bus = EventBusProvider.getBus();
                    body = response.body();
                    Intrinsics.checkNotNull(body);
                    String status = ((VerifyUserResponse) body).getStatus();
                    body = response.body();
                    Intrinsics.checkNotNull(body);
                    String errorMessage = ((VerifyUserResponse) body).getErrorMessage();
                    body = response.body();
                    Intrinsics.checkNotNull(body);
                    // The server's own status is forwarded here, unlike the other failure paths,
                    // which pass "".
                    bus.post(VerifyUserClient.createResult(VerifyUserClient.this, status, errorMessage, ((VerifyUserResponse) body).getErrorCode(), "", ""));
                    VerifyUserClient.this.params.put("API", "Verify User API");
                    HashMap eventParams = VerifyUserClient.this.params;
                    Context clientContext = VerifyUserClient.this.context;
                    body = response.body();
                    Intrinsics.checkNotNull(body);
                    String errorCode = ((VerifyUserResponse) body).getErrorCode();
                    body = response.body();
                    Intrinsics.checkNotNull(body);
                    // Drops an HTTP code left in params by an earlier error event on this
                    // instance, so it is not sent with this failure event.
                    VerifyUserClient.this.params.remove("status-code");
                    // The cause is looked up from an app asset by error code, with the server
                    // message passed alongside; a null result makes the next check throw.
                    String cause = ErrorMessages.getJsonErrorMsgFromAsset(clientContext, errorCode, ((VerifyUserResponse) body).getErrorMessage());
                    Intrinsics.checkNotNullExpressionValue(cause, "getJsonErrorMsgFromAsset…                        )");
                    eventParams.put("cause", cause);
                    eventName = Analytics.EVENT_VERIFY_USER_FAILED;
                } else {
                    // Example: a 500 response with message "Internal Server Error" posts a result
                    // with status "", that message and code "500", then tracks the error event
                    // with status-code "500".
                    EventBusProvider.getBus().post(VerifyUserClient.createResult(VerifyUserClient.this, "", response.message(), String.valueOf(response.raw().code()), "", ""));
                    VerifyUserClient.this.params.put("API", "Verify User API");
                    HashMap eventParams = VerifyUserClient.this.params;
                    String cause = ErrorMessages.getJsonErrorMsgFromAsset(VerifyUserClient.this.context, String.valueOf(response.raw().code()), response.message());
                    Intrinsics.checkNotNullExpressionValue(cause, "getJsonErrorMsgFromAsset…                        )");
                    eventParams.put("cause", cause);
                    // Only this branch sets status-code; the failure branch removes it again.
                    VerifyUserClient.this.params.put("status-code", String.valueOf(response.raw().code()));
                    eventName = Analytics.EVENT_VERIFY_USER_ERROR;
                }

                // Reached only from the failure or HTTP-error branch, with API and cause set, plus
                // status-code for HTTP errors only.
                Analytics.track(eventName, VerifyUserClient.this.params);
            }

            @Override
            public void onFailure(Call<VerifyUserResponse> call, Throwable throwable) {
                // Runs when no usable response arrived, such as a network failure or an exception
                // while converting the body; no analytics event is tracked here.
                AuthView currentView = mainView;
                Intrinsics.checkNotNull(currentView);
                currentView.hideProgress();
                ErrorLogger.INSTANCE.logError(throwable);
                Bus bus = EventBusProvider.getBus();
                VerifyUserClient client = VerifyUserClient.this;
                Intrinsics.checkNotNull(throwable);
                // A throwable with no message gives a null errorMessage, which buildResult turns
                // into ""; the error code is a fixed literal rather than an HTTP code.
                bus.post(VerifyUserClient.createResult(client, "", throwable.getMessage(), "ENO01", "", ""));
            }
        });
    }

    /**
     * Same asynchronous flow and outcome handling as verify, but the request is filled from
     * userToken, token, stoken, userPin, otp and userApiName, and context and preferences are set
     * after language.
     */
    public final void verifyExtended(Context context, String userId, String userToken, String token, String email, String stoken, String userPin, String otp, String userApiName, AuthView mainView) {
        Context cxt = context;
        VerifyUserClient vuc = this;
        vuc.view = mainView;
        AuthView currentView = vuc.view;
        Intrinsics.checkNotNull(currentView);
        currentView.showProgress();
        vuc.context = context;
        currentView = vuc.view;
        Intrinsics.checkNotNull(currentView);
        currentView.showLoading();
        OkHttpClient httpClient = new OkHttpClient();
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.NONE);

        // Falls back to the default client when the TLS setup fails
        try {
            OkHttpClient builtClient = new OkHttpClient.Builder().addInterceptor(interceptor).retryOnConnectionFailure(false).sslSocketFactory(new Tls12SocketFactory(), TrustManagers.getDefaultTrustManager()).build();
            Intrinsics.checkNotNullExpressionValue(builtClient, "Builder()\n              …\n                .build()");
            httpClient = builtClient;
        } catch (Exception e) {
            ErrorLogger.INSTANCE.logError(e);
        }

        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        String baseUrl = AppUtils.getApiBaseUrl(cxt);
        Retrofit retrofit = retrofitBuilder.baseUrl(baseUrl).client(httpClient).addConverterFactory(new NullOnEmptyConverterFactory()).addConverterFactory(GsonConverterFactory.create()).build();
        VerifyUserRequest.Builder verifyRequestBuilder = new VerifyUserRequest.Builder();
        String language = LocaleHelper.getLanguage(vuc.context);
        Intrinsics.checkNotNullExpressionValue(language, "getLanguage(context)");
        VerifyUserRequest.Builder configuredBuilder = verifyRequestBuilder.language(language).context(context).preferences(new SharedPreferenceData()).email(userToken).transactionId(token).deviceId(stoken).phone(userPin).token(otp).userId(userApiName).enableDefaults().enableFlags();
        String region = AppUtils.getRegion(vuc.context);
        Intrinsics.checkNotNullExpressionValue(region, "getRegion(context)");
        VerifyUserRequest verifyRequest = configuredBuilder.region(region).build();
        VerifyUserApi verifyUserApi = retrofit.create(VerifyUserApi.class);
        Call<VerifyUserResponse> verifyCall = verifyUserApi.verifyUser(verifyRequest);
        Intrinsics.checkNotNull(verifyCall);
        verifyCall.enqueue(new Callback<VerifyUserResponse>() {
            @Override
            public void onResponse(Call<VerifyUserResponse> call, Response<VerifyUserResponse> response) {
                // Uses the view passed to this call, even if a later call replaced the field.
                AuthView currentView = mainView;
                Intrinsics.checkNotNull(currentView);
                currentView.hideProgress();
                Intrinsics.checkNotNull(response);
                String eventName;
                // Branching matches verify: a null body means a non-2xx response and leads to the
                // HTTP-error path.
                if (response.body() != null) {
                    Object body = response.body();
                    Intrinsics.checkNotNull(body);
                    // A body with no status ends here: a failure result is posted and nothing is tracked.
                    if (((VerifyUserResponse) body).getStatus() == null) {
                        EventBusProvider.getBus().post(VerifyUserClient.createResult(VerifyUserClient.this, "", ((VerifyUserResponse) body).getErrorMessage(), ((VerifyUserResponse) body).getErrorCode(), "", ""));
                        return;
                    }

                    body = response.body();
                    Intrinsics.checkNotNull(body);
                    if (StringsKt.equals(((VerifyUserResponse) body).getStatus(), "success", true)) {
                        EventBusProvider.getBus().post(VerifyUserClient.createData(VerifyUserClient.this, response.body()));
                        return;
                    }

                    Bus bus = EventBusProvider.getBus();
                    body = response.body();
                    Intrinsics.checkNotNull(body);
                    String status = ((VerifyUserResponse) body).getStatus();
                    body = response.body();
                    Intrinsics.checkNotNull(body);
                    String errorMessage = ((VerifyUserResponse) body).getErrorMessage();
                    body = response.body();
                    Intrinsics.checkNotNull(body);
                    // Here status-code is cleared before posting, whereas verify clears it after;
                    // either way it is gone before tracking.
                    VerifyUserClient.this.params.remove("status-code");
                    bus.post(VerifyUserClient.createResult(VerifyUserClient.this, status, errorMessage, ((VerifyUserResponse) body).getErrorCode(), "", ""));
                    VerifyUserClient.this.params.put("API", "Verify User API");
                    HashMap eventParams = VerifyUserClient.this.params;
                    Context clientContext = VerifyUserClient.this.context;
                    body = response.body();
                    Intrinsics.checkNotNull(body);
                    String errorCode = ((VerifyUserResponse) body).getErrorCode();
                    body = response.body();
                    Intrinsics.checkNotNull(body);
                    String cause = ErrorMessages.getJsonErrorMsgFromAsset(clientContext, errorCode, ((VerifyUserResponse) body).getErrorMessage());
                    Intrinsics.checkNotNullExpressionValue(cause, "getJsonErrorMsgFromAsset…                        )");
                    eventParams.put("cause", cause);
                    eventName = Analytics.EVENT_VERIFY_USER_FAILED;
                } else {
                    EventBusProvider.getBus().post(VerifyUserClient.createResult(VerifyUserClient.this, "", response.message(), String.valueOf(response.raw().code()), "", ""));
                    VerifyUserClient.this.params.put("API", "Verify User API");
                    HashMap eventParams = VerifyUserClient.this.params;
                    String cause = ErrorMessages.getJsonErrorMsgFromAsset(VerifyUserClient.this.context, String.valueOf(response.raw().code()), response.message());
                    Intrinsics.checkNotNullExpressionValue(cause, "getJsonErrorMsgFromAsset…                        )");
                    eventParams.put("cause", cause);
                    // The failure branch removes this key again for later events on the same instance.
                    VerifyUserClient.this.params.put("status-code", String.valueOf(response.raw().code()));
                    eventName = Analytics.EVENT_VERIFY_USER_ERROR;
                }

                // Only the failure and HTTP-error branches get here, since the success and
                // missing-status cases return early.
                Analytics.track(eventName, VerifyUserClient.this.params);
            }

            @Override
            public void onFailure(Call<VerifyUserResponse> call, Throwable throwable) {
                // Mirrors verify's failure handling; the view hidden is the one captured for this
                // call.
                AuthView currentView = mainView;
                Intrinsics.checkNotNull(currentView);
                currentView.hideProgress();
                ErrorLogger.INSTANCE.logError(throwable);
                Bus bus = EventBusProvider.getBus();
                VerifyUserClient client = VerifyUserClient.this;
                Intrinsics.checkNotNull(throwable);
                bus.post(VerifyUserClient.createResult(client, "", throwable.getMessage(), "ENO01", "", ""));
            }
        });
    }

    /** The phone screens' name for verifyExtended. */
    public final void verifyUser(Context context, String userId, String userToken, String token, String email, String stoken, String userPin, String otp, String userApiName, AuthView mainView) {
        // All arguments are forwarded unchanged and in the same order.
        verifyExtended(context, userId, userToken, token, email, stoken, userPin, otp, userApiName, mainView);
    }
}
