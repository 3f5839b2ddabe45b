package auth.token;

import android.content.Context;
import android.util.Log;

import app.model.user.AuthUrls;
import app.model.user.AuthView;
import app.model.user.EventBusProvider;
import app.util.AppHelpers;
import app.util.ErrorMessages;
import app.util.LocaleHelper;
import app.util.NullOnEmptyConverterFactory;
import app.util.Tls12SocketFactory;
import app.util.TrustManagers;

import gc.g_2;

import app.data.SharedPreferenceData;

import app.analytics.Analytics;

import qe.b_2;
import qe.d_2;
import qe.t_2;
import qe.u_2;

import app.model.token.TokenRequest;
import app.model.token.TokenResponse;

import app.http.d0_2;

import java.util.HashMap;

/**
 * One instance serves one request at a time: each requestToken call overwrites view and context,
 * which the pending callback reads later.
 */
public final class TokenInteractor implements AuthUrls {
	public static final Companion companion = new Companion();
	private AuthView view;
	/**
	 * Created once per instance; keys are only added or overwritten, never removed between calls.
	 */
	private final HashMap<String, Object> eventParams;
	private Context mContext;

	public TokenInteractor() {
		eventParams = new HashMap<>();
	}

	@g_2
	private ApiError newApiError(String status, String errorMessage, String errorCode) {
		return new ApiError(status, errorMessage, errorCode);
	}

	@g_2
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

		// Kept if the builder chain below throws; the exception is reported and the request still
		// proceeds.
		d0_2 client = new d0_2();
		try {
			client = new d0_2.b_2()
					.f(false)
					.g(new Tls12SocketFactory(), TrustManagers.getDefaultTrustManager())
					.b();
		} catch (Exception e) {
			te.a_2.a.b(e);
		}

		u_2 retrofit = new u_2.b_2()
				.b(AppHelpers.getApiBaseUrl(context))
				.f(client)
				.a(new NullOnEmptyConverterFactory())
				.a(re.a_2.f())
				.d();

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

		TokenService service = retrofit.b(TokenService.class);
		b_2<TokenResponse> call = service.fetchToken(request);

		call.R(new d_2<TokenResponse>() {
			@Override
			public void a(b_2<TokenResponse> call, t_2<TokenResponse> response) {
				// Progress is hidden first so every response path, including the early return,
				// clears it.
				TokenInteractor.getView(TokenInteractor.this).hideProgress();
				String eventName;

				if (response.a() != null) {
					// A body without a status ends here: nothing is posted on the bus and no event
					// is logged.
					if (response.a().getStatus() == null) {
						return;
					}
					if (pd.g_2.h(response.a().getStatus(), "success", true)) {
						// Success posts a TokenResult and logs no analytics event.
						EventBusProvider.getBus().i(createTokenResult(TokenInteractor.this, response.a()));
						return;
					} else {
						EventBusProvider.getBus().i(createApiError(TokenInteractor.this, response.a().getStatus(),
								response.a().getErrorMessage(), response.a().getErrorCode()));
						TokenInteractor.getEventParams(TokenInteractor.this).put("API", "Get API Token API");
						TokenInteractor.getEventParams(TokenInteractor.this).put("cause",
								ErrorMessages.getJsonErrorMsgFromAsset(TokenInteractor.getContext(TokenInteractor.this),
										response.a().getErrorCode(),
										response.a().getErrorMessage()));
						eventName = Analytics.TOKEN_API_RESPONSE;
					}
				} else {
					// No body: status is empty, and message and code come from response.f() rather
					// than body fields.
					EventBusProvider.getBus().i(createApiError(TokenInteractor.this, "",
							response.f().t(), String.valueOf(response.f().f())));
					TokenInteractor.getEventParams(TokenInteractor.this).put("API", "Get API Token API");
					TokenInteractor.getEventParams(TokenInteractor.this).put("cause",
							ErrorMessages.getJsonErrorMsgFromAsset(TokenInteractor.getContext(TokenInteractor.this),
									String.valueOf(response.f().f()), response.e()));
					// Only this path adds status-code, under TOKEN_API_ERROR.
					TokenInteractor.getEventParams(TokenInteractor.this).put("status-code",
							String.valueOf(response.f().f()));
					eventName = Analytics.TOKEN_API_ERROR;
				}

				Analytics.logEvent(eventName, TokenInteractor.getEventParams(TokenInteractor.this));
			}

			@Override
			public void b(b_2<TokenResponse> call, Throwable error) {
				TokenInteractor.getView(TokenInteractor.this).hideProgress();
				Log.e("GetTokenInteractor", error.getMessage());
				te.a_2.a.b(error);
				// Transport failures use the fixed code ENO01 with an empty status and log no
				// analytics event.
				EventBusProvider.getBus().i(createApiError(TokenInteractor.this, "",
						error.getMessage(), "ENO01"));
			}
		});
	}


	/**
	 * Holds nothing; the private constructor limits it to the single static instance.
	 */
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
