/*
 * Runs the sign-in, auto-register and check-user requests for a screen and reports each outcome on
 * the shared Otto bus. Every public method stores the given view and context in fields and shows
 * progress. It then builds a fresh OkHttp client and Retrofit instance, fills the request from its
 * arguments plus the saved locale, preferences, device and app info, and enqueues it. The callback
 * hides progress and posts a success or error event made by the private factory methods. For error
 * replies it also logs an analytics event from the eventParams map. The callbacks read the fields,
 * so they always use the view and context of the latest call.
 */
package app.model.user;

import android.app.Activity;
import android.content.Context;

import app.analytics.Analytics;

import app.util.AppState;
import app.util.AppUtils;
import app.util.ErrorMessages;
import app.util.LocaleHelper;
import app.util.NullOnEmptyConverterFactory;
import app.util.PermissionGrantCallback;
import app.util.PermissionRequester;
import app.util.Tls12SocketFactory;
import app.util.TrustManagers;

import app.database.IdeeDatabaseHelper;

import app.jwt.JwtHelper;

import app.model.api.AuthInput;
import app.model.api.AuthRequest;
import app.model.api.AuthResponse;
import app.model.api.CheckUserRequest;
import app.model.api.CheckUserResponse;
import app.model.api.RegisterRequest;
import app.model.api.RegisterResponse;

import app.account.SharedPreferenceData;

import io.id123.unionid.R;

import java.io.File;
import java.util.HashMap;

import retrofit2.Response;
import retrofit2.Retrofit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import com.squareup.otto.Produce;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.converter.gson.GsonConverterFactory;
import timber.log.Timber;

public class AuthPresenter implements AuthUrls {
    /**
     * Set by each public method. The callbacks read it later for error message lookup, so a second
     * call made before the first reply arrives changes what the first callback uses.
     */
    private Context context;
    /**
     * Cast from the context passed in, so each public method needs an Activity; any other Context
     * throws ClassCastException. It is read only by showStoragePermissionDialog.
     */
    private Activity activity;
    /**
     * Only the authenticateUser callback clears it first; the other callbacks add keys to whatever
     * it already holds.
     */
    private final HashMap<String, Object> eventParams = new HashMap<>();

    /**
     * Asks for the storage permissions with request code 7, using the activity stored by the last
     * call. The grant callback is empty, so granting does not resend the photo request.
     */
    private void showStoragePermissionDialog() {
        new PermissionRequester(AppState.STORAGE_PERMISSIONS, 7, this.activity, true, this.activity.getResources().getString(R.string.here_needs_read_and_write_storage_permission), new PermissionGrantCallback() {
            @Override
            public void onGranted() {
            }
        });
    }

    /**
     * Takes its arguments as status, message, code in that order. For example, a body-less 500
     * reply gives ("", reason phrase, "500").
     */
    @Produce
    private AuthenticateEmailError createAuthErrorEvent(String status, String message, String code) {
        return new AuthenticateEmailError(status, message, code);
    }

    /**
     * Wraps the parsed body as it is; the callbacks post it only after the status has equalled
     * success, ignoring case.
     */
    @Produce
    private AuthSuccessEvent createAuthSuccessEvent(AuthResponse response) {
        return new AuthSuccessEvent(response);
    }

    /**
     * Uses the same argument order as the auth error factory: status, message, code. Network
     * failures pass "" as the status and ENO01 as the code.
     */
    @Produce
    private AutoRegisterErrorEvent createRegisterErrorEvent(String status, String message, String code) {
        return new AutoRegisterErrorEvent(status, message, code);
    }

    @Produce
    private RegisterSuccessEvent createRegisterSuccessEvent(RegisterResponse response) {
        return new RegisterSuccessEvent(response);
    }

    /**
     * Unlike the other error factories, this one takes the code first and then the message, and it
     * has no status.
     */
    @Produce
    private CheckUserErrorEvent createCheckErrorEvent(String code, String message) {
        return new CheckUserErrorEvent(code, message);
    }

    @Produce
    private CheckUserSuccessEvent createCheckSuccessEvent(CheckUserResponse response) {
        return new CheckUserSuccessEvent(response);
    }

    private AuthView view;

    /**
     * Sends the JSON form of authenticate-user. The reply reaches subscribers only as an
     * AuthSuccessEvent or AuthenticateEmailError on the bus.
     */
    public void authenticateUser(Context ctx, String userType, String userName, String phone, String firstName, String lastName, String organization, String memberId, String cardId, String deviceToken, AuthView authView, String country) {
        this.view = authView;
        this.context = ctx;
        // Progress is shown before any network setup. Every callback path hides it again as its
        // first step, whatever the outcome.
        this.view.showProgress();
        this.view.showLoading();
        this.activity = (Activity) this.context;
        // An empty country becomes US, so "" is sent as "US" while "CA" passes through. A null
        // country throws here because equals is called on it.
        if (country.equals("")) {
            country = "US";
        }
        // This default client stays in use if the builder below throws; the call then goes out
        // with OkHttp defaults instead of the custom socket factory and retry setting.
        OkHttpClient client = new OkHttpClient();
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        // At Level NONE the interceptor logs nothing, so request and response bodies stay out of
        // the log.
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        try {
            // With retryOnConnectionFailure(false), a dropped connection goes straight to
            // onFailure instead of being retried silently.
            client = new OkHttpClient.Builder()
                    .retryOnConnectionFailure(false)
                    .sslSocketFactory(new Tls12SocketFactory(), TrustManagers.getDefaultTrustManager())
                    .addInterceptor(httpLoggingInterceptor)
                    .build();
        } catch (Exception e) {
            Timber.e(e);
        }

        // NullOnEmptyConverterFactory is registered before Gson, so Retrofit asks it first for
        // each body type and falls through to Gson only when it returns no converter.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppUtils.getApiBaseUrl(ctx))
                .client(client)
                .addConverterFactory(new NullOnEmptyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        AuthRequest request = new AuthRequest.Builder()
                .context(ctx)
                .preferences(new SharedPreferenceData())
                .locale(LocaleHelper.getSavedLocale(ctx))
                .userName(userName)
                .phone(phone)
                .country(country)
                .firstName(firstName)
                .lastName(lastName)
                .organization(organization)
                .memberId(memberId)
                .cardId(cardId)
                .deviceToken(deviceToken)
                .withDeviceInfo()
                .withAppInfo()
                .build();
        // The call is enqueued asynchronously. The method returns at once, and the outcome arrives
        // only through bus events.
        retrofit.create(AuthApi.class).authenticateUser(request).enqueue(new Callback<AuthResponse>() {
            @Override
            public void onResponse(Call<AuthResponse> apiCall, Response<AuthResponse> apiResponse) {
                view.hideProgress();
                eventParams.clear();
                String eventName = "Authenticate User API";
                String errorEvent = Analytics.EVENT_API_ERROR;
                // A null body means Retrofit parsed no body, for example on a 4xx or 5xx reply,
                // where the content sits in errorBody instead.
                if (apiResponse.body() != null) {
                    // A body without a status ends the callback quietly: no event is posted and
                    // nothing is logged, though progress is already hidden.
                    if (apiResponse.body().getStatus() == null) {
                        return;
                    }
                    // The status is compared ignoring case, so success, SUCCESS and Success all
                    // count. The whole body is posted, and no analytics event is logged.
                    if (apiResponse.body().getStatus().equalsIgnoreCase("success") != false) {
                        EventBusProvider.getBus().post(AuthPresenter.this.createAuthSuccessEvent(apiResponse.body()));
                        return;
                    }
                    // Any other status, such as failure, is posted with the server's status,
                    // message and code. The logged cause is the text that ErrorMessages picks for
                    // that code and message.
                    EventBusProvider.getBus().post(createAuthErrorEvent(apiResponse.body().getStatus(), apiResponse.body().getMessage(), apiResponse.body().getCode()));
                    eventParams.put("API", eventName);
                    eventParams.put("cause", ErrorMessages.getErrorMessage(context, apiResponse.body().getCode(), apiResponse.body().getMessage()));
                    eventName = Analytics.EVENT_API_FAILURE;
                } else {
                    // No body: status is "" and the code is the number from raw().code() as text, e.g.
                    // 401 gives "401"; the same text is logged as status-code.
                    EventBusProvider.getBus().post(createAuthErrorEvent("", apiResponse.message(), String.valueOf(apiResponse.raw().code())));
                    eventParams.put("API", eventName);
                    eventParams.put("cause", ErrorMessages.getErrorMessage(context, String.valueOf(apiResponse.raw().code()), apiResponse.message()));
                    eventParams.put("status-code", String.valueOf(apiResponse.raw().code()));
                    eventName = errorEvent;
                }
                // eventParams is a field shared by all calls; this callback clears it before filling it.
                Analytics.logEvent(eventName, eventParams);
            }

            @Override
            public void onFailure(Call<AuthResponse> apiCall, Throwable throwable) {
                view.hideProgress();
                if (throwable != null) {
                    Timber.e(throwable);
                }
                EventBusProvider.getBus().post(createCheckErrorEvent("ENO01", throwable.getMessage()));
            }
        });

    }

    /**
     * Same flow as authenticateUser, but sent as multipart. The request also carries authInput and
     * travels as the json part next to an optional photo part. This client has no logging
     * interceptor, and the callback does not clear eventParams first.
     */
    public void authenticateUserWithPhoto(final Context ctx, String userType, String userName, String phone, String firstName, String lastName, String organization, String memberId, String cardId, String deviceToken, AuthInput authInput, String photoPath, AuthView authView, String country) {
        this.view = authView;
        this.context = ctx;
        this.view.showProgress();
        this.view.showLoading();
        this.activity = (Activity) this.context;
        if (country.equals("")) {
            country = "US";
        }
        OkHttpClient client = new OkHttpClient();
        try {
            client = new OkHttpClient.Builder()
                    .retryOnConnectionFailure(false)
                    .sslSocketFactory(new Tls12SocketFactory(), TrustManagers.getDefaultTrustManager())
                    .build();
        } catch (Exception e) {
            Timber.e(e);
        }

        Retrofit retrofit =
                new Retrofit.Builder()
                        .baseUrl(AppUtils.getApiBaseUrl(ctx))
                        .client(client)
                        .addConverterFactory(new NullOnEmptyConverterFactory())
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();
        AuthRequest request = new AuthRequest.Builder()
                .country(country)
                .context(ctx)
                .preferences(new SharedPreferenceData())
                .locale(LocaleHelper.getSavedLocale(ctx))
                .userName(userName)
                .phone(phone)
                .firstName(firstName)
                .lastName(lastName)
                .organization(organization)
                .memberId(memberId)
                .cardId(cardId)
                .deviceToken(deviceToken)
                .authInput(authInput)
                .withDeviceInfo()
                .withAppInfo()
                .country(country)
                .build();
        // Stays null unless a path is given. Retrofit skips a null part, so without a path only
        // the json part is sent.
        MultipartBody.Part photo = null;
        if (photoPath != null) {
            photo = MultipartBody.Part.createFormData("photo", new File(photoPath).getName(), RequestBody.create(MediaType.parse("image/*"), new File(photoPath)));
        }

        retrofit.create(AuthApi.class).authenticateUserWithPhoto(request, photo).enqueue(new Callback<AuthResponse>() {
            @Override
            public void onResponse(Call<AuthResponse> apiCall, Response<AuthResponse> apiResponse) {
                view.hideProgress();
                String eventName = "Authenticate User API";
                String errorEvent = Analytics.EVENT_API_ERROR;
                if (apiResponse.body() != null) {
                    if (apiResponse.body().getStatus() == null) {
                        return;
                    }
                    if (apiResponse.body().getStatus().equalsIgnoreCase("success") != false) {
                        EventBusProvider.getBus().post(AuthPresenter.this.createAuthSuccessEvent(apiResponse.body()));
                        return;
                    }
                    EventBusProvider.getBus().post(createAuthErrorEvent(apiResponse.body().getStatus(), apiResponse.body().getMessage(), apiResponse.body().getCode()));
                    eventParams.put("API", eventName);
                    eventParams.put("cause", ErrorMessages.getErrorMessage(context, apiResponse.body().getCode(), apiResponse.body().getMessage()));
                    eventName = Analytics.EVENT_API_FAILURE;
                } else {
                    EventBusProvider.getBus().post(createAuthErrorEvent("", apiResponse.message(), String.valueOf(apiResponse.raw().code())));
                    eventParams.put("API", eventName);
                    eventParams.put("cause", ErrorMessages.getErrorMessage(context, String.valueOf(apiResponse.raw().code()), apiResponse.message()));
                    eventParams.put("status-code", String.valueOf(apiResponse.raw().code()));
                    eventName = errorEvent;
                }
                Analytics.logEvent(eventName, eventParams);
            }

            @Override
            public void onFailure(Call<AuthResponse> apiCall, Throwable throwable) {
                view.hideProgress();
                if (throwable != null) {
                    // String.valueOf gives the throwable's class name and message. If that text
                    // names FileNotFoundException, as when the photo cannot be opened during the
                    // upload, the storage permission prompt opens and no event is posted.
                    if (String.valueOf(throwable).contains("java.io.FileNotFoundException")) {
                        showStoragePermissionDialog();
                    } else {
                        // All other failures post the exception message with both status and code
                        // set to ENO01. No analytics event is logged.
                        EventBusProvider.getBus().post(createAuthErrorEvent("ENO01", throwable.getMessage(), "ENO01"));
                    }
                }
            }
        });
    }

    /**
     * Sends auto-register with the SSO token and provider plus the email, names and phone. The
     * callback posts a RegisterSuccessEvent or an AutoRegisterErrorEvent.
     */
    public void autoRegister(Context ctx, String userType, String firstName, String lastName, String phone, String email, String organization, String memberId, String cardId, String deviceToken, AuthView authView, String ssoToken, String ssoProvider) {
        this.view = authView;
        this.context = ctx;
        this.view.showProgress();
        this.view.showLoading();
        this.activity = (Activity) this.context;
        OkHttpClient client = new OkHttpClient();
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        try {
            client = new OkHttpClient.Builder()
                    .retryOnConnectionFailure(false)
                    .sslSocketFactory(new Tls12SocketFactory(), TrustManagers.getDefaultTrustManager())
                    .addInterceptor(httpLoggingInterceptor)
                    .build();
        } catch (Exception e) {
            Timber.e(e);
        }

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppUtils.getApiBaseUrl(ctx))
                .client(client)
                .addConverterFactory(new NullOnEmptyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        RegisterRequest request = new RegisterRequest.Builder()
                .email(email)
                .ssoToken(ssoToken)
                .context(ctx)
                .preferences(new SharedPreferenceData())
                .locale(LocaleHelper.getSavedLocale(ctx))
                .firstName(firstName)
                .lastName(lastName)
                .phone(phone)
                .ssoProvider(ssoProvider)
                .withDeviceInfo()
                .withAppInfo()
                .build();

        retrofit.create(AuthApi.class).autoRegister(request).enqueue(new Callback<RegisterResponse>() {
            @Override
            public void onResponse(Call<RegisterResponse> apiCall, Response<RegisterResponse> apiResponse) {
                view.hideProgress();
                // Analytics records this register call under the same API name as sign-in.
                String eventName = "Authenticate User API";
                String errorEvent = Analytics.EVENT_API_ERROR;
                if (apiResponse.body() != null) {
                    if (apiResponse.body().getStatus() == null) {
                        return;
                    }
                    // On success the register body is posted as it is. Nothing is stored locally
                    // here, unlike in autoRegisterWithEmail.
                    if (apiResponse.body().getStatus().equalsIgnoreCase("success") != false) {
                        EventBusProvider.getBus().post(AuthPresenter.this.createRegisterSuccessEvent(apiResponse.body()));
                        return;
                    }
                    EventBusProvider.getBus().post(createRegisterErrorEvent(apiResponse.body().getStatus(), apiResponse.body().getMessage(), apiResponse.body().getCode()));
                    eventParams.put("API", eventName);
                    eventParams.put("cause", ErrorMessages.getErrorMessage(context, apiResponse.body().getCode(), apiResponse.body().getMessage()));
                    eventName = Analytics.EVENT_API_FAILURE;
                } else {
                    // A body-less reply posts status "", the HTTP reason phrase as the message and
                    // the status code as text; for example, 503 gives code "503".
                    EventBusProvider.getBus().post(createRegisterErrorEvent("", apiResponse.message(), String.valueOf(apiResponse.raw().code())));
                    eventParams.put("API", eventName);
                    eventParams.put("cause", ErrorMessages.getErrorMessage(context, String.valueOf(apiResponse.raw().code()), apiResponse.message()));
                    eventParams.put("status-code", String.valueOf(apiResponse.raw().code()));
                    eventName = errorEvent;
                }
                Analytics.logEvent(eventName, eventParams);
            }

            @Override
            public void onFailure(Call<RegisterResponse> apiCall, Throwable throwable) {
                view.hideProgress();
                if (throwable != null) {
                    Timber.e(throwable);
                }
                // Network failures post status "" and code ENO01 with the exception message. No
                // analytics event is logged.
                EventBusProvider.getBus().post(createRegisterErrorEvent("", throwable.getMessage(), "ENO01"));
            }
        });

    }

    /**
     * Variant of autoRegister that carries no phone. ssoId is not sent to the server; it is used
     * only for the local record saved on success.
     */
    public void autoRegisterWithEmail(Context ctx, String userType, String lastName, String middleName, String email, String ssoProvider, String organization, String memberId, String firstName, String deviceToken, String ssoId, AuthView authView, String ssoToken) {
        this.view = authView;
        this.context = ctx;
        this.view.showProgress();
        this.view.showLoading();
        this.activity = (Activity) ctx;
        OkHttpClient client = new OkHttpClient();
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        try {
            client = new OkHttpClient.Builder()
                    .retryOnConnectionFailure(false)
                    .sslSocketFactory(new Tls12SocketFactory(), TrustManagers.getDefaultTrustManager())
                    .addInterceptor(httpLoggingInterceptor)
                    .build();
        } catch (Exception e) {
            Timber.e(e);
        }

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppUtils.getApiBaseUrl(ctx))
                .client(client)
                .addConverterFactory(new NullOnEmptyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        RegisterRequest request = new RegisterRequest.Builder()
                .ssoToken(ssoToken)
                .context(ctx)
                .preferences(new SharedPreferenceData())
                .lastName(lastName)
                .email(email)
                .ssoProvider(ssoProvider)
                .locale(LocaleHelper.getSavedLocale(ctx))
                .firstName(firstName)
                .withDeviceInfo()
                .withAppInfo()
                .build();

        retrofit.create(AuthApi.class).autoRegister(request).enqueue(new Callback<RegisterResponse>() {
            @Override
            public void onResponse(Call<RegisterResponse> apiCall, Response<RegisterResponse> apiResponse) {
                view.hideProgress();
                String eventName = "Authenticate User API";
                String errorEvent = Analytics.EVENT_API_ERROR;
                if (apiResponse.body() != null) {
                    if (apiResponse.body().getStatus() == null) {
                        return;
                    }
                    if (apiResponse.body().getStatus().equalsIgnoreCase("success") != false) {
                        // Stores the account locally when both the e-mail and the SSO id are known.
                        if (!AppUtils.isNullOrEmpty(email) && !AppUtils.isNullOrEmpty(ssoId)) {
                            // Stays null if decryption throws. The record is still saved, with
                            // null in that slot.
                            String encodedEmail = null;
                            try {
                                // Decrypts the email argument with the key name email.
                                // saveSsoDetail receives both the email as passed and this
                                // decrypted value, the latter as its fourth argument.
                                encodedEmail = new JwtHelper().decryptString(email, "email");
                            } catch (Exception e) {
                                Timber.e(e);
                            }
                            // Called on the callback thread before the success event is posted.
                            IdeeDatabaseHelper.getInstance(ctx).saveSsoDetail(ssoId, email, "", encodedEmail, "OK", "");
                        }
                        EventBusProvider.getBus().post(AuthPresenter.this.createRegisterSuccessEvent(apiResponse.body()));
                        return;
                    }
                    EventBusProvider.getBus().post(createRegisterErrorEvent(apiResponse.body().getStatus(), apiResponse.body().getMessage(), apiResponse.body().getCode()));
                    eventParams.put("API", eventName);
                    eventParams.put("cause", ErrorMessages.getErrorMessage(context, apiResponse.body().getCode(), apiResponse.body().getMessage()));
                    eventName = Analytics.EVENT_API_FAILURE;
                } else {
                    EventBusProvider.getBus().post(createRegisterErrorEvent("", apiResponse.message(), String.valueOf(apiResponse.raw().code())));
                    eventParams.put("API", eventName);
                    eventParams.put("cause", ErrorMessages.getErrorMessage(context, String.valueOf(apiResponse.raw().code()), apiResponse.message()));
                    eventParams.put("status-code", String.valueOf(apiResponse.raw().code()));
                    eventName = errorEvent;
                }
                Analytics.logEvent(eventName, eventParams);
            }

            @Override
            public void onFailure(Call<RegisterResponse> apiCall, Throwable throwable) {
                view.hideProgress();
                if (throwable != null) {
                    Timber.e(throwable);
                }
                EventBusProvider.getBus().post(createRegisterErrorEvent("", throwable.getMessage(), "ENO01"));
            }
        });
    }

    /**
     * Sends the email, phone and names to check-user. The region comes from
     * AppUtils.getCurrentOrDefaultRegion(ctx) rather than from an argument, and no US default is
     * applied.
     */
    public void checkUser(Context ctx, String userType, String email, String phone, String firstName, String lastName, String organization, AuthView authView, String country) {
        this.view = authView;
        this.context = ctx;
        this.view.showProgress();
        this.view.showLoading();
        this.activity = (Activity) this.context;
        OkHttpClient client = new OkHttpClient();
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        try {
            client = new OkHttpClient.Builder()
                    .retryOnConnectionFailure(false)
                    .sslSocketFactory(new Tls12SocketFactory(), TrustManagers.getDefaultTrustManager())
                    .addInterceptor(httpLoggingInterceptor)
                    .build();
        } catch (Exception e) {
            Timber.e(e);
        }

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppUtils.getApiBaseUrl(ctx))
                .client(client)
                .addConverterFactory(new NullOnEmptyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        CheckUserRequest request = new CheckUserRequest.Builder()
                .context(ctx)
                .region(AppUtils.getCurrentOrDefaultRegion(ctx))
                .preferences(new SharedPreferenceData())
                .locale(LocaleHelper.getSavedLocale(ctx))
                .locale(LocaleHelper.getSavedLocale(ctx))
                .email(email)
                .phone(phone)
                .firstName(firstName)
                .lastName(lastName)
                .withDeviceInfo()
                .withAppInfo()
                .build();
        retrofit.create(AuthApi.class).checkUser(request).enqueue(new Callback<CheckUserResponse>() {
            @Override
            public void onResponse(Call<CheckUserResponse> apiCall, Response<CheckUserResponse> apiResponse) {
                view.hideProgress();
                String eventName = "Check User API";
                String errorEvent = Analytics.EVENT_API_ERROR;
                if (apiResponse.body() != null) {
                    if (apiResponse.body().getStatus() == null) {
                        return;
                    }
                    if (apiResponse.body().getStatus().equalsIgnoreCase("success") != false) {
                        EventBusProvider.getBus().post(AuthPresenter.this.createCheckSuccessEvent(apiResponse.body()));
                        return;
                    } else if (apiResponse.body().getStatus().equalsIgnoreCase("failure") == false) {
                        return;
                    } else {
                        // The check-user error takes the code and message from the body, code
                        // first.
                        EventBusProvider.getBus().post(createCheckErrorEvent(apiResponse.body().getCode(), apiResponse.body().getMessage()));
                        eventParams.put("API", eventName);
                        eventParams.put("cause", ErrorMessages.getErrorMessage(context, apiResponse.body().getCode(), apiResponse.body().getMessage()));
                        eventName = Analytics.EVENT_API_FAILURE;
                    }
                } else {
                    // No body: the code is the number from raw().code() as text and the message comes
                    // from e(); the same number is logged as status-code.
                    EventBusProvider.getBus().post(createCheckErrorEvent(String.valueOf(apiResponse.raw().code()), apiResponse.message()));
                    eventParams.put("API", eventName);
                    eventParams.put("cause", ErrorMessages.getErrorMessage(context, String.valueOf(apiResponse.raw().code()), apiResponse.message()));
                    eventParams.put("status-code", String.valueOf(apiResponse.raw().code()));
                    eventName = errorEvent;
                }
                Analytics.logEvent(eventName, eventParams);
            }

            @Override
            public void onFailure(Call<CheckUserResponse> apiCall, Throwable throwable) {
                view.hideProgress();
                if (throwable != null) {
                    Timber.e(throwable);
                }
                // Network failures post code ENO01 with the exception message. No analytics event
                // is logged.
                EventBusProvider.getBus().post(createCheckErrorEvent("ENO01", throwable.getMessage()));
            }
        });
    }
}
