/*
 * Issues three independent registration requests against RegionApi and reports each outcome by
 * posting an event on the shared bus rather than returning it. Each public method stores the view
 * and context in fields, shows progress, builds its own OkHttp client and Retrofit instance,
 * assembles a request body and enqueues the call. Its callback then hides progress and posts one
 * of six event types, each built by a private @Produce helper. register fetches regions,
 * registerWithEmails fetches registrations for email identifiers, and registerDevice submits an
 * OTP with authentication data. Because these fields are shared, overlapping calls on one instance
 * report to the most recently supplied view.
 */
package app.region;

import android.app.Activity;
import android.content.Context;

import api.regions.ApiResponse;
import api.regions.Authentication;
import api.regions.GetRegionsBody;
import api.regions.RegionRegistrationsBody;
import api.regions.RegionsResponse;
import api.regions.RegistrationsResponse;
import api.regions.UserRegionRegistrationsBody;

import app.analytics.Analytics;
import app.model.user.AuthUrls;
import app.model.user.AuthView;
import app.model.user.EventBusProvider;
import app.util.ErrorMessages;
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

public final class RegistrationApi implements AuthUrls {

    public static final Companion companion = new Companion();
    private AuthView view;

    /**
     * This map is shared across calls: each time register takes its HTTP-error path it writes the
     * same three keys, overwriting earlier values, and then hands the map to Analytics.
     */
    private final HashMap<String, Object> params = new HashMap<>();
    private final HashMap<String, Object> headers = new HashMap<>();
    private Activity actController;
    private Context mContext;


    /**
     * mContext must be an Activity, or the cast below throws ClassCastException before any request
     * is made; view must be non-null, because it is used without a check.
     */
    public final void register(Context mContext, String appId, String appVersion, String appType, String userToken,
                               String deviceToken, String deviceId, AuthView view) {
        this.view = view;
        this.mContext = mContext;
        view.showProgress();
        view.showLoading();
        actController = (Activity) mContext;

        OkHttpClient client = new OkHttpClient();
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        try {
            // If building the TLS 1.2 client throws, the error is logged and the default client
            // created above is used instead, without the logging interceptor.
            client = new OkHttpClient.Builder()
                    .retryOnConnectionFailure(false)
                    .addInterceptor(logging)
                    .sslSocketFactory(new Tls12SocketFactory(), TrustManagers.getDefaultTrustManager())
                    .build();
        } catch (Exception e) {
            Timber.e(e);
        }
        GetRegionsBody.Builder builder = new GetRegionsBody.Builder()
                .setContext(mContext)
                .setConfig(new app.account.SharedPreferenceData())
                .setLanguage(LocaleHelper.getLanguage(mContext))
                .setLanguage(LocaleHelper.getLanguage(mContext));

        GetRegionsBody body = builder
                .setAppVersion(appVersion)
                .setAppType(appType)
                .setIdentifier(userToken)
                .setIdentifierType(deviceToken)
                .setDeviceId(deviceId)
                .setDefaultDeviceTimezone()
                .setDefaultRequestTimestamp()
                .build();


        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(RegionApi.globalBaseUrl())
                .client(client)
                .addConverterFactory(new NullOnEmptyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        RegionApi api = retrofit.create(RegionApi.class);
        Call<RegionsResponse> apiCall = api.getRegions(body);
        if (apiCall == null) throw new NullPointerException();
        apiCall.enqueue(new Callback<RegionsResponse>() {

            @Override
            public void onResponse(Call<RegionsResponse> call, Response<RegionsResponse> response) {

                RegistrationApi.this.view.hideProgress();
                // A 2xx response with a status posts RegionsDataHolder for "success" and a fixed
                // ENO01 "No Internet Connection!" error for "failure"; any other status, or no
                // status, posts nothing.
                if (response != null && response.body() != null) {
                    if (response.body().getStatus() != null) {
                        if (StringsKt.equals(response.body().getStatus(), "success", true)) {
                            EventBusProvider.getBus().post(createLoginEvent(response.body()));
                        } else if (StringsKt.equals(response.body().getStatus(), "failure", true)) {
                            EventBusProvider.getBus().post(createErrorEvent("ENO01", "No Internet Connection!"));
                        }
                    }

                } else if (response != null) {
                    EventBusProvider.getBus().post(createErrorEvent(
                            String.valueOf(response.raw().code()), response.message()));
                    params.put("API", "region api");
                    params.put("cause", ErrorMessages.getJsonErrorMsgFromAsset(RegistrationApi.this.mContext,
                            String.valueOf(response.raw().code()), response.message()));
                    params.put("status-code", String.valueOf(response.raw().code()));
                    Analytics.logEvent(Analytics.HTTP_ERROR, params);
                }
            }

            @Override
            public void onFailure(Call<RegionsResponse> call, Throwable error) {
                RegistrationApi.this.view.hideProgress();
                Timber.e(error);
                // createErrorEvent rejects a null message, so a Throwable without one is posted
                // with an empty message.
                EventBusProvider.getBus().post(createErrorEvent("ENO01",
                        error.getMessage() != null ? error.getMessage() : ""));
            }
        });
    }

    /**
     * Unlike register, this method accepts a null view: every view call here and in its callback
     * is null-checked.
     */
    public final void registerWithEmails(Context mContext, String appId, String appVersion, String appType,
                                         String userToken, String deviceToken, String deviceId, String region,
                                         ArrayList<String> emailIdJson, AuthView view) {
        this.view = view;
        this.mContext = mContext;
        if (view != null)
            view.showProgress();
        if (this.view != null)
            this.view.showLoading();

        OkHttpClient client = new OkHttpClient();
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        try {
            client = new OkHttpClient.Builder()
                    .addInterceptor(logging)
                    .retryOnConnectionFailure(false)
                    .sslSocketFactory(new Tls12SocketFactory(), TrustManagers.getDefaultTrustManager())
                    .build();
        } catch (Exception e) {
            Timber.e(e);
        }
        // NullOnEmptyConverterFactory is added before Gson, so it is asked first for each response
        // body.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(RegionApi.globalBaseUrl())
                .client(client)
                .addConverterFactory(new NullOnEmptyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        RegionApi api = retrofit.create(RegionApi.class);

        // region is sent both as the sign-in region and as the region, with emailIdJson as the
        // identifier list.
        UserRegionRegistrationsBody bodyResult = new UserRegionRegistrationsBody.Builder()
                .setContext(mContext)
                .setConfig(new app.account.SharedPreferenceData())
                .setSignInRegion(region)
                .setLanguage(LocaleHelper.getLanguage(mContext))
                .setIdentifiers(emailIdJson)
                .setAppVersion(appVersion)
                .setAppType(appType)
                .setUserToken(userToken)
                .setDeviceToken(deviceToken)
                .setDeviceId(deviceId)
                .setDefaultDeviceTimezone()
                .setRegion(region)
                .setDefaultTimestamp()
                .build();

        Call<RegistrationsResponse> call = api.getRegionRegistrations(bodyResult);

        if (call == null) throw new NullPointerException();
        call.enqueue(new Callback<RegistrationsResponse>() {

            @Override
            public void onResponse(Call<RegistrationsResponse> call, Response<RegistrationsResponse> response) {

                // hideProgress runs first on every outcome, including a null status that posts
                // nothing.
                if (RegistrationApi.this.view != null)
                    RegistrationApi.this.view.hideProgress();

                if (response.body() != null) {
                    if (response.body().getStatus() == null) {
                        return;
                    }
                    // A non-success status posts ErrorStatus only when both code and message are
                    // present; if either is null, the thrown NullPointerException is caught and
                    // logged, so no event reaches subscribers.
                    if (!StringsKt.equals(response.body().getStatus(), "success", true)) {
                        try {
                            String code = response.body().getCode();
                            if (code == null) throw new NullPointerException();
                            String message = response.body().getMessage();
                            if (message == null) throw new NullPointerException();
                            EventBusProvider.getBus().post(createApiError(code, message));
                        } catch (Exception e) {
                            Timber.e(e);
                        }
                        return;
                    }
                    // On success the body is wrapped in a RegistrationHolder.
                    EventBusProvider.getBus().post(createRegionEvent(response.body()));

                } else {
                    // A non-2xx response posts ErrorInfo, the same type register uses, with the
                    // reason phrase as the code and an empty message.
                    EventBusProvider.getBus().post(createErrorEvent(response.raw().message(), ""));
                }
            }

            @Override
            public void onFailure(Call<RegistrationsResponse> call, Throwable error) {
                if (RegistrationApi.this.view != null)
                    RegistrationApi.this.view.hideProgress();
                Timber.e(error);
                // Transport failures here post ErrorStatus, matching the non-success path, with
                // code ENO01 and an empty message when the Throwable has none.
                EventBusProvider.getBus().post(createApiError("ENO01",
                        error.getMessage() != null ? error.getMessage() : ""));
            }
        });
    }

    /**
     * The request body carries otp as its identifier, plus appVersion, appType and an
     * Authentication built from mAlg and mTag; view may be null.
     */
    public final void registerDevice(Context mContext, String otp, String appVersion, String appType, String appId, String deviceToken,
                                     String userToken, String region, String mDeviceModel, AuthView view, String mAlg, String mTag) {
        this.view = view;
        this.mContext = mContext;
        if (view != null)
            view.showProgress();
        if (this.view != null)
            this.view.showLoading();

        OkHttpClient client = new OkHttpClient();
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        try {
            client = new OkHttpClient.Builder()
                    .retryOnConnectionFailure(false)
                    .sslSocketFactory(new Tls12SocketFactory(), TrustManagers.getDefaultTrustManager())
                    .addInterceptor(logging)
                    .build();
        } catch (Exception e) {
            Timber.e(e);
        }
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(RegionApi.globalBaseUrl())
                .client(client)
                .addConverterFactory(new NullOnEmptyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        RegionApi api = retrofit.create(RegionApi.class);
        Authentication authentication = new Authentication();
        authentication.setTag(mTag);
        authentication.setAlgorithm(mAlg);

        RegionRegistrationsBody regionBody = new RegionRegistrationsBody.Builder()
                .setContext(mContext)
                .setConfig(new app.account.SharedPreferenceData())
                .setLanguage(LocaleHelper.getLanguage(mContext))
                .setIdentifier(otp)
                .setAppVersion(appVersion)
                .setAppType(appType)
                .setDefaultDeviceTimezone()
                .setDefaultTimestamp()
                .setAuthentication(authentication)
                .build();

        // The callback below follows the same steps as registerWithEmails but posts ErrorResponse
        // and RegistrationResult.
        Call<ApiResponse> call = api.getRegisteredRegions(regionBody);
        if (call == null) throw new NullPointerException();
        call.enqueue(new Callback<ApiResponse>() {

            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (RegistrationApi.this.view != null)
                    RegistrationApi.this.view.hideProgress();

                if (response.body() != null) {
                    if (response.body().getStatus() == null) {
                        return;
                    }
                    // A non-success status posts ErrorResponse when code and message are both
                    // present; if either is missing, the check throws, the exception is logged and
                    // nothing is posted.
                    if (!StringsKt.equals(response.body().getStatus(), "success", true)) {
                        try {
                            String code = response.body().getCode();
                            if (code == null) throw new NullPointerException();
                            String message = response.body().getMessage();
                            if (message == null) throw new NullPointerException();
                            EventBusProvider.getBus().post(createFailure(code, message));
                        } catch (Exception e) {
                            Timber.e(e);
                        }
                        return;
                    }
                    // On success the ApiResponse is wrapped in a RegistrationResult.
                    EventBusProvider.getBus().post(createRegistrationEvent(response.body()));

                } else {
                    // A non-2xx response posts ErrorInfo with the reason phrase as the code.
                    EventBusProvider.getBus().post(createErrorEvent(response.raw().message(), ""));
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable error) {
                if (RegistrationApi.this.view != null)
                    RegistrationApi.this.view.hideProgress();
                Timber.e(error);
                // Transport failures post ErrorResponse with code ENO01, the same type as the
                // non-success path, so one subscriber handles both.
                EventBusProvider.getBus().post(createFailure("ENO01", error.getMessage()));
            }
        });

    }

    // events posted on the bus
    @Produce
    private ErrorInfo createErrorEvent(String code, String message) {
        // ErrorInfo is the event all three methods post for a non-2xx response; only the message
        // is checked for null.
        if (message == null)
            throw new NullPointerException();
        return new ErrorInfo(code, message);
    }

    @Produce
    private ErrorStatus createApiError(String errorCode, String errorMessage) {
        // ErrorStatus events come only from registerWithEmails, for non-success statuses and
        // transport failures.
        if (errorMessage == null)
            throw new NullPointerException();
        return new ErrorStatus(errorCode, errorMessage);
    }

    @Produce
    private RegistrationHolder createRegionEvent(RegistrationsResponse body) {
        // RegistrationHolder is built only after the callback has checked the body is non-null, so
        // this check does not fire from there.
        if (body == null)
            throw new NullPointerException();
        return new RegistrationHolder(body);
    }

    @Produce
    private ErrorResponse createFailure(String errorCode, String errorMessage) {
        // ErrorResponse events come only from registerDevice, and the message must be non-null.
        if (errorMessage == null)
            throw new NullPointerException();
        return new ErrorResponse(errorCode, errorMessage);
    }

    @Produce
    private RegistrationResult createRegistrationEvent(ApiResponse body) {
        if (body == null)
            throw new NullPointerException();
        return new RegistrationResult(body);
    }

    @Produce
    private RegionsDataHolder createLoginEvent(RegionsResponse body) {
        // RegionsDataHolder is the success event of register.
        if (body == null)
            throw new NullPointerException();
        return new RegionsDataHolder(body);
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
