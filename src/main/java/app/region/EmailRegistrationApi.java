/*
 * Sends one region-metadata request for a list of email identifiers and reports the result as an
 * event on the shared bus rather than a return value. register shows progress on the given view,
 * builds an OkHttp client and a Retrofit RegionApi, assembles a RegionMetaDataBody and enqueues
 * getRegionsMeta. The asynchronous callback hides progress and posts a RegionMetaHolder for a
 * success status, or an ErrorResult for any other status, a missing body or a transport failure;
 * the two @Produce helpers build these events. The view and context fields are overwritten on
 * every call and read back when the callback runs.
 */
package app.region;

import android.content.Context;

import api.regions.CardInvitationsResponse;
import api.regions.RegionMetaDataBody;

import app.model.user.AuthUrls;
import app.model.user.AuthView;
import app.model.user.EventBusProvider;
import app.util.LocaleHelper;
import app.util.NullOnEmptyConverterFactory;
import app.util.Tls12SocketFactory;
import app.util.TrustManagers;

import com.squareup.otto.Produce;
import kotlin.text.StringsKt;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import java.util.ArrayList;
import java.util.HashMap;
import retrofit2.converter.gson.GsonConverterFactory;
import timber.log.Timber;

public final class EmailRegistrationApi implements AuthUrls {

    public static final Companion companion = new Companion();

    /**
     * The callback reads this through the outer instance, so a second register call made before
     * the first response arrives makes the first response hide progress on the second call's view.
     */
    private AuthView view;
    private final HashMap<String, Object> params = new HashMap<>();
    private final HashMap<String, Object> headers = new HashMap<>();
    private Context mContext;


    /**
     * view must be non-null, because showProgress is called on it directly; mContext feeds both
     * the locale lookup and the request body.
     */
    public final void register(Context mContext, String appId, String appVersion, String appType,
                               String userToken, String deviceToken, String deviceId,
                               String region, ArrayList<String> emailIdJson, AuthView view) {

        this.view = view;
        this.mContext = mContext;
        view.showProgress();
        this.view.showLoading();

        OkHttpClient client = new OkHttpClient();
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        // An exception from the TLS 1.2 socket factory or the trust manager is only logged, and
        // the request then goes out on the plain default client from above, without the logging
        // interceptor.
        try {
            client = new OkHttpClient.Builder()
                    .retryOnConnectionFailure(false)
                    .sslSocketFactory(new Tls12SocketFactory(), TrustManagers.getDefaultTrustManager())
                    .addInterceptor(logging)
                    .build();
        } catch (Exception e) {
            Timber.e(e);
        }

        // Retrofit asks converter factories in the order they were added, so
        // NullOnEmptyConverterFactory gets the first chance at each body before Gson.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(RegionApi.globalBaseUrl())
                .client(client)
                .addConverterFactory(new NullOnEmptyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        RegionApi api = retrofit.create(RegionApi.class);

        // region is sent both as the sign-in region and as the region, and emailIdJson becomes the
        // identifier list.
        RegionMetaDataBody regionBody = new RegionMetaDataBody.Builder()
                .setContext(this.mContext)
                .setConfig(new app.account.SharedPreferenceData())
                .setLanguage(LocaleHelper.getLanguage(this.mContext))
                .setSignInRegion(region)
                .setIdentifiers(emailIdJson)
                .setAppVersion(appVersion)
                .setAppType(appType)
                .setUserToken(userToken)
                .setDeviceToken(deviceToken)
                .setDeviceId(deviceId)
                .setDefaultDeviceTimezone()
                .setDefaultTimestamp()
                .setRegion(region)
                .build();

        Call<CardInvitationsResponse> call = api.getRegionsMeta(regionBody);
        if (call == null) throw new NullPointerException();

        // enqueue returns at once; onResponse or onFailure runs later, and on Android Retrofit
        // delivers it on the main thread.
        call.enqueue(new Callback<CardInvitationsResponse>() {

            @Override
            public void onResponse(Call<CardInvitationsResponse> call,
                                   Response<CardInvitationsResponse> response) {
                EmailRegistrationApi.this.view.hideProgress();

                // body() is null for a non-2xx HTTP response.
                if (response.body() != null) {
                    // With no status nothing is posted, so subscribers get no event; progress has
                    // already been hidden above.
                    if (response.body().getStatus() == null) {
                        return;
                    }
                    // Non-success statuses post an error event. A missing code or error message
                    // is sent as an empty string.
                    if (!StringsKt.equals(response.body().getStatus(), "success", true)) {
                        try {
                            EmailRegistrationApi.this.view.hideProgress();
                            String code = response.body().getCode();
                            if (code == null) code = "";
                            String message = response.body().getErrorMessage();
                            if (message == null) message = "";
                            EventBusProvider.getBus().post(createErrorEvent(code, message));
                        } catch (Exception e) {
                            Timber.e(e);
                        }
                        return;
                    }
                    // The status check ignores case, so "SUCCESS" also counts as success; the
                    // whole body is wrapped in a RegionMetaHolder.
                    EventBusProvider.getBus().post(createResponseEvent(response.body()));
                } else {
                    EmailRegistrationApi.this.view.hideProgress();
                    // The HTTP reason phrase goes in the code slot with an empty message; for
                    // example, a 500 with reason "Internal Server Error" posts code "Internal
                    // Server Error".
                    EventBusProvider.getBus().post(createErrorEvent(response.raw().message(), ""));
                }
            }

            @Override
            public void onFailure(Call<CardInvitationsResponse> call, Throwable error) {
                EmailRegistrationApi.this.view.hideProgress();
                Timber.e(error);
                // A Throwable with a null message is sent with an empty message.
                String message = error.getMessage();
                // ENO01 is the fixed code for every transport-level failure, such as a timeout or
                // no connection.
                EventBusProvider.getBus().post(createErrorEvent("ENO01", message != null ? message : ""));
            }
        });

    }

    // events posted on the bus
    @Produce
    private ErrorResult createErrorEvent(String code, String message) {
        // Only the message is checked; every caller in this class passes a non-null message,
        // substituting an empty string where the source may be null.
        if (message == null)
            throw new NullPointerException();
        return new ErrorResult(code, message);
    }

    @Produce
    private RegionMetaHolder createResponseEvent(CardInvitationsResponse body) {
        if (body == null)
            throw new NullPointerException();
        return new RegionMetaHolder(body);
    }

    public static final class Companion {
        private Companion() {
        }

    }
}
