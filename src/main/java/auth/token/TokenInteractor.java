/*
 * Requests an API token from the backend and reports the outcome on the shared event bus rather
 * than to the caller. requestToken stores the view and context, builds an OkHttp client with a TLS
 * 1.2 socket factory and a Retrofit instance, and enqueues the call. The callback runs later and
 * reads view, context and eventParams through the static accessors. Success posts a TokenResult; a
 * non-success body, a missing body or a transport failure each post an ApiError, and the first two
 * also log an analytics event. The fields are overwritten per call, so overlapping requests share
 * one view, context and parameter map.
 */
package auth.token;

import android.content.Context;
import android.util.Log;

import app.model.user.AuthUrls;
import app.model.user.AuthView;
import app.model.user.EventBusProvider;
import app.util.AppUtils;
import app.util.ErrorMessages;
import app.util.LocaleHelper;
import app.util.NullOnEmptyConverterFactory;
import app.util.Tls12SocketFactory;
import app.util.TrustManagers;

import com.squareup.otto.Produce;

import app.account.SharedPreferenceData;

import app.analytics.Analytics;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import app.model.token.TokenRequest;
import app.model.token.TokenResponse;

import okhttp3.OkHttpClient;

import java.util.HashMap;
import kotlin.text.StringsKt;
import retrofit2.converter.gson.GsonConverterFactory;
import timber.log.Timber;

public final class TokenInteractor implements AuthUrls {
	public static final Companion companion = new Companion();
	/**
	 * Set by requestToken; the callback hides progress through it on both the response and failure
	 * paths.
	 */
	private AuthView view;
	/**
	 * Created once per instance; keys are added or overwritten between calls, and status-code is
	 * removed on paths that do not set it.
	 */
	private final HashMap<String, Object> eventParams;
	private Context mContext;

	public TokenInteractor() {
		eventParams = new HashMap<>();
	}

	@Produce
	private ApiError newApiError(String status, String errorMessage, String errorCode) {
		return new ApiError(status, errorMessage, errorCode);
	}

	@Produce
	private TokenResult newTokenResult(TokenResponse tokenResponse) {
		return new TokenResult(tokenResponse);
	}

	public final void requestToken(Context context, String clientId, String subscriberId, String deviceId,
	                         String appVersion, String osVersion, String manufacturer, String model,
	                         AuthView view, String sessionId) {
		this.view = view;
		this.mContext = context;

		view.showProgress();
		this.view.showLoading();

		// Fallback: if building the TLS 1.2 client throws, the exception is only logged and the
		// request proceeds with this default client.
		OkHttpClient client = new OkHttpClient();
		try {
			// With retryOnConnectionFailure(false), a dropped connection goes straight to
			// onFailure instead of being retried by OkHttp.
			client = new OkHttpClient.Builder()
					.retryOnConnectionFailure(false)
					.sslSocketFactory(new Tls12SocketFactory(), TrustManagers.getDefaultTrustManager())
					.build();
		} catch (Exception e) {
			Timber.e(e);
		}

		// Retrofit tries converter factories in the order added, so NullOnEmptyConverterFactory is
		// consulted before Gson.
		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(AppUtils.getApiBaseUrl(context))
				.client(client)
				.addConverterFactory(new NullOnEmptyConverterFactory())
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		TokenRequest request = new TokenRequest.Builder()
				.context(context)
				.sharedPreferenceData(new SharedPreferenceData())
				.language(LocaleHelper.getLanguage(context))
				.userId(subscriberId)
				.deviceId(deviceId)
				.appVersion(appVersion)
				.osVersion(osVersion)
				.brand(manufacturer)
				.model(model)
				.withDefaults()
				.withHeaders()
				.build();

		TokenService service = retrofit.create(TokenService.class);
		Call<TokenResponse> call = service.fetchToken(request);

		// enqueue is asynchronous: requestToken returns at once, and results reach listeners only
		// through the event bus.
		call.enqueue(new Callback<TokenResponse>() {
			@Override
			public void onResponse(Call<TokenResponse> call, Response<TokenResponse> response) {
				TokenInteractor.getView(TokenInteractor.this).hideProgress();
				String eventName;

				// Retrofit leaves body() null for non-2xx responses, which go to the raw-response
				// branch below.
				if (response.body() != null) {
					// A body without a status ends the callback with nothing posted and no
					// analytics event.
					if (response.body().getStatus() == null) {
						return;
					}
					// The comparison ignores case, so "SUCCESS" also matches; success returns
					// before the analytics log.
					if (StringsKt.equals(response.body().getStatus(), "success", true)) {
						EventBusProvider.getBus().post(createTokenResult(TokenInteractor.this, response.body()));
						return;
					} else {
						EventBusProvider.getBus().post(createApiError(TokenInteractor.this, response.body().getStatus(),
								response.body().getErrorMessage(), response.body().getErrorCode()));
						// Cleared because an earlier no-body response on this instance may have
						// left status-code in the shared map.
						TokenInteractor.getEventParams(TokenInteractor.this).remove("status-code");
						TokenInteractor.getEventParams(TokenInteractor.this).put("API", "Get API Token API");
						TokenInteractor.getEventParams(TokenInteractor.this).put("cause",
								ErrorMessages.getJsonErrorMsgFromAsset(TokenInteractor.getContext(TokenInteractor.this),
										response.body().getErrorCode(),
										response.body().getErrorMessage()));
						eventName = Analytics.TOKEN_API_RESPONSE;
					}
				} else {
					// No body: status is empty, and message and code come from response.raw() rather
					// than body fields.
					EventBusProvider.getBus().post(createApiError(TokenInteractor.this, "",
							response.raw().message(), String.valueOf(response.raw().code())));
					TokenInteractor.getEventParams(TokenInteractor.this).put("API", "Get API Token API");
					// Here cause comes from the HTTP code and reason phrase; for example, a 503
					// passes "503".
					TokenInteractor.getEventParams(TokenInteractor.this).put("cause",
							ErrorMessages.getJsonErrorMsgFromAsset(TokenInteractor.getContext(TokenInteractor.this),
									String.valueOf(response.raw().code()), response.message()));
					TokenInteractor.getEventParams(TokenInteractor.this).put("status-code",
							String.valueOf(response.raw().code()));
					eventName = Analytics.TOKEN_API_ERROR;
				}

				// Reached only from the two error branches; eventName separates a server-reported
				// failure from an HTTP error.
				Analytics.logEvent(eventName, TokenInteractor.getEventParams(TokenInteractor.this));
			}

			@Override
			public void onFailure(Call<TokenResponse> call, Throwable error) {
				TokenInteractor.getView(TokenInteractor.this).hideProgress();
				// String.valueOf turns a null exception message into "null" for Log.e.
				Log.e("GetTokenInteractor", String.valueOf(error.getMessage()));
				Timber.e(error);
				// Transport failures log no analytics event; the ApiError has an empty status and
				// the fixed code ENO01.
				EventBusProvider.getBus().post(createApiError(TokenInteractor.this, "",
						error.getMessage(), "ENO01"));
			}
		});
	}


	public static final class Companion {
		private Companion() {
		}
	}

	// Accessors used by the request callback.
	public static final AuthView getView(TokenInteractor interactor) {
		return interactor.view;
	}

	public static final Context getContext(TokenInteractor interactor) {
		return interactor.mContext;
	}

	/**
	 * Returns the live map, so the callback's puts and removes persist across calls.
	 */
	public static final HashMap getEventParams(TokenInteractor interactor) {
		return interactor.eventParams;
	}

	public static final ApiError createApiError(TokenInteractor interactor, String status,
	                                            String errorMessage, String errorCode) {
		return interactor.newApiError(status, errorMessage, errorCode);
	}

	public static final TokenResult createTokenResult(TokenInteractor interactor,
	                                                  TokenResponse tokenResponse) {
		return interactor.newTokenResult(tokenResponse);
	}
}
