/*
 * Fetches card details from the server and reports the outcome as events on the shared event bus
 * rather than returning it. fetchCardInfo stores the view and context, shows progress, builds an
 * HTTP client and Retrofit instance, assembles the request and enqueues the call. The callbacks
 * hide progress and post a CardInfoSuccess or CardInfoError. Non-success replies and HTTP errors
 * are also logged to analytics through a parameter map kept across calls.
 */
package app.cardinfo;

import android.content.Context;

import app.analytics.Analytics;
import com.squareup.otto.Produce;
import app.model.card.CardInfoRequest;
import app.model.card.CardInfoResponse;
import app.model.user.AuthUrls;
import app.model.user.AuthView;
import app.model.user.EventBusProvider;
import app.account.SharedPreferenceData;
import app.util.AppUtils;
import app.util.ErrorMessages;
import app.util.LocaleHelper;
import app.util.NullOnEmptyConverterFactory;
import app.util.Tls12SocketFactory;
import app.util.TrustManagers;

import java.util.HashMap;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import timber.log.Timber;
import retrofit2.converter.gson.GsonConverterFactory;

public class CardInfoPresenter implements AuthUrls {

	/**
	 * Replaced on each fetchCardInfo call. The callbacks read this field and view, so the callback
	 * of an earlier request uses the newest ones.
	 */
	private Context context;

	/**
	 * Entries persist between calls; each failure branch sets its own keys and drops keys it does not use.
	 */
	private final HashMap<String, Object> analyticsParams = new HashMap<>();

	private AuthView view;

	public void fetchCardInfo(final Context context, final String cardId,
							  final String instituteId, final String accountId,
							  final String cardType,
							  final String cardName, final String token,
							  final String session,
							  final AuthView view, final String state) {

		this.view = view;
		this.context = context;

		view.showProgress();
		view.showLoading();

		// Used as is if building the TLS 1.2 client throws, so the request still goes out with
		// default settings.
		OkHttpClient httpClient = new OkHttpClient();
		try {
			// Installs Tls12SocketFactory with the default trust manager and turns off automatic
			// retry when a connection fails.
			httpClient = new OkHttpClient.Builder().retryOnConnectionFailure(false).sslSocketFactory(new Tls12SocketFactory(), TrustManagers.getDefaultTrustManager()).build();
		} catch (Exception exception) {
			Timber.e(exception);
		}

		// NullOnEmptyConverterFactory is added before Gson, so Retrofit asks it first when
		// choosing a converter.
		final Retrofit retrofit = new Retrofit.Builder().baseUrl(AppUtils.getApiBaseUrl(context))
				.client(httpClient)
				.addConverterFactory(new NullOnEmptyConverterFactory())
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		final CardInfoRequest request = new CardInfoRequest.CardInfoRequestBuilder()
				.context(context)
				.preferenceStore(new SharedPreferenceData())
				.locale(LocaleHelper.getSavedLocale(context))
				.instituteId(instituteId)
				.accountId(accountId)
				.cardType(cardType)
				.cardName(cardName)
				.token(token)
				.session(session)
				.withDefaults()
				.withHeaders()
				.state(state)
				.build();

		final CardInfoApi api = retrofit.create(CardInfoApi.class);

		final Call<CardInfoResponse> call = api.getCardInfo(request);
		// Runs the request asynchronously; on Android, Retrofit delivers these callbacks on the
		// main thread.
		call.enqueue(new Callback<CardInfoResponse>() {
			@Override
			public void onResponse(Call<CardInfoResponse> call, Response<CardInfoResponse> response) {

				CardInfoPresenter.this.view.hideProgress();
				if (response.body() != null) {
					// A body with no status posts no event at all, though progress has already
					// been hidden.
					if (response.body().getStatus() == null)
						return;
					// Status is compared ignoring case, so SUCCESS also counts. Any other status
					// becomes an error event carrying the body's status, message and code.
					if (response.body().getStatus().equalsIgnoreCase("success")) {
						EventBusProvider.getBus().post(successEvent(response.body()));
					} else {
						EventBusProvider.getBus().post(errorEvent(response.body().getStatus(), response.body().getMessage(), response.body().getCode()));
						analyticsParams.put("API", "Get Card API");
						// Drops a status-code left from an earlier HTTP error, since this branch
						// has no HTTP failure code.
						analyticsParams.remove("status-code");
						analyticsParams.put("cause", ErrorMessages.getErrorMessage(CardInfoPresenter.this.context, response.body().getCode(), response.body().getMessage()));
						Analytics.logEvent(Analytics.cardInfoFailureEvent, analyticsParams);
					}
				} else {
					// Retrofit gives a null body for non-2xx replies such as 404. The error event
					// then has an empty status, the raw reason phrase and the HTTP code as text,
					// e.g. 404.
					EventBusProvider.getBus().post(errorEvent("", response.raw().message(), String.valueOf(response.raw().code())));
					analyticsParams.put("API", "Get Card API");
					analyticsParams.put("cause", ErrorMessages.getErrorMessage(CardInfoPresenter.this.context, String.valueOf(response.raw().code()), response.message()));
					analyticsParams.put("status-code", String.valueOf(response.raw().code()));
					Analytics.logEvent(Analytics.cardInfoErrorEvent, analyticsParams);
				}

			}

			@Override
			public void onFailure(Call<CardInfoResponse> call, Throwable throwable) {

				// Transport failures, such as having no network, post an error with an empty
				// status, the throwable's message and the fixed code ENO01; nothing is logged to
				// analytics.
				CardInfoPresenter.this.view.hideProgress();
				Timber.e(throwable);
				EventBusProvider.getBus().post(errorEvent("", throwable.getMessage(), "ENO01"));
			}
		});
	}

	/**
	 * Called directly in the callbacks to build each posted error event.
	 */
	@Produce
	private CardInfoError errorEvent(String status, String msg, String code) {
		return new CardInfoError(status, msg, code);
	}

	@Produce
	private CardInfoSuccess successEvent(CardInfoResponse response) {
		return new CardInfoSuccess(response);
	}
}
