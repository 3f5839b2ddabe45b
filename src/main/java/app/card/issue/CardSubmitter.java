/*
 * Sends card create, update and step requests to the card endpoint, and turns each reply into an
 * event on the shared event bus. Each public call stores its context and progress view in fields,
 * builds its own HTTP client and Retrofit instance, assembles a CardRequest, and enqueues one
 * asynchronous call. The callbacks hide progress, then post a success event, a detail error event
 * or an issue result event, and log error outcomes to Analytics through the shared parameter maps.
 * submit and createCard forward to submitCard, and submitStep forwards to issueCard.
 */
package app.card.issue;

import android.app.Activity;
import android.content.Context;

import app.analytics.Analytics;
import com.squareup.otto.Produce;
import app.card.CardField;
import app.card.CardRequest;
import app.card.CardResponse;
import app.database.IdeeDatabaseHelper;
import app.util.ErrorLogger;
import auth.AuthIdentity;
import app.model.user.AuthUrls;
import app.model.user.AuthView;
import app.model.user.EventBusProvider;
import app.account.SharedPreferenceData;
import app.util.AppUtils;
import app.util.ErrorMessages;
import app.util.LocaleHelper;
import app.util.NullOnEmptyConverterFactory;
import app.util.PermissionGrantCallback;
import app.util.PermissionType;
import app.util.PermissionRequester;
import app.util.Tls12SocketFactory;
import app.util.TrustManagers;

import com.google.gson.Gson;
import com.dorbedex.dorbedex.AppState;

import io.id123.unionid.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class CardSubmitter implements AuthUrls {

    /**
     * Analytics parameters reused by every callback of submitCard and issueCard, and by the
     * errors-list branch of updateCard. Each onResponse clears it first, so keys from an earlier
     * reply, such as status-code, do not carry into the next logged event.
     */
    private final HashMap<String, Object> eventParams = new HashMap<>();
    /**
     * Analytics parameters for updateCard's message and HTTP error branches. updateCard clears it
     * together with eventParams and then logs only the map its branch filled.
     */
    private final HashMap<String, Object> updateEventParams = new HashMap<>();
    /**
     * Set by each public call and read later by the callbacks and requestStoragePermission, so a
     * reply sees the values stored by the most recent call, not necessarily its own.
     */
    private Context context;
    private Activity activity;
    private AuthView progressView;

    /**
     * Asks for storage permission after a call fails with FileNotFoundException. On grant it
     * downloads and saves the image named by the value stored under USER_PROFILE_PHOTO; the failed
     * card request itself is not sent again here.
     */
    private void requestStoragePermission() {
        new PermissionRequester(PermissionType.STORAGE,
                7, activity, true, activity.getResources().getString(R.string.here_needs_read_and_write_storage_permission),
                new PermissionGrantCallback() {
                    @Override
                    public void onGranted() {
                        AppUtils.downloadAndSaveImage(activity, new SharedPreferenceData().getValue(context, "USER_PROFILE_PHOTO"));
                    }
                });
    }

    /**
     * Wraps a status, a message and a code in a CardDetailErrorEvent; the callbacks post the
     * returned object to the bus.
     */
    @Produce
    private CardDetailErrorEvent createFailureResult(String result, String message, String code) {
        return new CardDetailErrorEvent(result, message, code);
    }
    /**
     * The callbacks pass the action string as cause, so CardIssueResult.getCause returns the
     * request's action rather than an error text.
     */
    @Produce
    private CardIssueResult createIssueResult(String result, List<CardResponse.ErrorInfo> errors, String cause) {
        return new CardIssueResult(result, errors, cause);
    }
    @Produce
    private CardResult createSuccessResult(CardResponse cardResponse, String type) {
        return new CardResult(cardResponse, type);
    }

    /**
     * Takes the same parameters in the same order as submitCard and forwards them unchanged.
     */
    public void submit(Context context, String deviceInfo, String appVersion, String appType,
                       String loginType, String API_KEY, String schemePolicyId, String installationId,
                       String deviceToken, ArrayList<CardField> cardFields, String imagePath, boolean noImage,
                       String cardId, String action, String instituteId, AuthView authView, String country) {
        submitCard(context, deviceInfo, appVersion, appType, loginType, API_KEY, schemePolicyId, installationId,
                deviceToken, cardFields, imagePath, noImage, cardId, action, instituteId, authView, country);
    }

    /**
     * Creates or issues a card with an optional image. When noImage is true only the JSON part is
     * sent; otherwise imagePath must name a readable file. With loginType "sso" a stored token for
     * instituteId is attached.
     */
    public void submitCard(Context context, String deviceInfo, String appVersion, String appType,
                          String loginType, String API_KEY, String schemePolicyId, String installationId,
                          String deviceToken, ArrayList<CardField> cardFields, String imagePath, boolean noImage,
                          String cardId, String action, String instituteId, AuthView authView, String country) {
        this.progressView = authView;
        this.context = context;
        // Throws ClassCastException unless context is an Activity; the activity is needed later
        // for the permission request and the image save.
        this.activity = (Activity) context;
        // Progress is shown before any network work and is hidden at the start of both onResponse
        // and onFailure, whatever the outcome.
        progressView.showProgress();
        progressView.showLoading();
        /** Creating client for logging and tracking API calls **/
        OkHttpClient httpClient = new OkHttpClient();
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // Request and response bodies, with their tokens and personal fields, are not logged.
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);
        // If the builder throws, for example while creating the TLS 1.2 socket factory, the error
        // is logged and the plain client created above is used, with OkHttp's default timeouts and
        // no interceptor.
        try {
            // Connect and read each wait up to 100 seconds, and OkHttp does not retry a failed
            // connection, so such a failure goes straight to onFailure.
            httpClient = new OkHttpClient.Builder().addInterceptor(logging).retryOnConnectionFailure(false)
                    .sslSocketFactory(new Tls12SocketFactory(), TrustManagers.getDefaultTrustManager())
                    .connectTimeout(100L, TimeUnit.SECONDS)
                    .readTimeout(100L, TimeUnit.SECONDS)
                    .build();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        /** Creating client for making API calls **/
        Retrofit retrofitClient = new Retrofit.Builder()
                .baseUrl(AppUtils.getApiBaseUrl(context))
                .client(httpClient)
                .addConverterFactory(new NullOnEmptyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create(new Gson()))
                .build();

        /** Creating request body for creating/issuing card **/
        CardRequest request = new CardRequest.Builder()
                .setContext(context)
                .setPreferences(new SharedPreferenceData())
                .setLocale(LocaleHelper.getSavedLocale(context))
                .setAppVersion(appVersion)
                .setAppType(appType)
                .setLoginType(loginType)
                .setApiKey(API_KEY)
                .setSchemePolicyId(schemePolicyId)
                .setInstallationId(installationId)
                .setDeviceToken(deviceToken)
                .setCardFields(cardFields)
                .addDeviceInfo()
                .addSessionInfo()
                .setCardId(cardId)
                .setAction(action)
                .setCountry(country)
                .build();

        // Only an exact, case-sensitive "sso" login type looks up a stored token. The token is
        // attached only when the lookup returns a non-empty value; otherwise the request goes out
        // without an auth identity.
        if (loginType.equals("sso")){
            IdeeDatabaseHelper helper = IdeeDatabaseHelper.getInstance(context);
            String cardNumber = helper.getSsoToken(instituteId);
            if (!AppUtils.isNullOrEmpty(cardNumber)) {
                AuthIdentity cardDetailsObj = new AuthIdentity();
                cardDetailsObj.setType("sso");
                cardDetailsObj.setValue(cardNumber);
                request.setAuthIdentity(cardDetailsObj);
            }
        }

        // The builder took cardId as given, so an empty string is replaced by null afterwards and
        // the request carries no card id rather than an empty one. A null cardId is left as it is.
        if (cardId != null) {
            if (cardId.equals(""))
                request.setCardId(null);
        }

        /** Attaching the image file as a multipart part unless noImage is set **/
        MultipartBody.Part part = null;
        Call<CardResponse> cardResponse;

        // The image is not read here. OkHttp reads the file while writing the request, so a
        // missing or unreadable file shows up later in onFailure as a FileNotFoundException, which
        // triggers the storage permission request.
        if (!noImage) {
            // A null imagePath makes new File throw NullPointerException before any request is
            // made.
            File imageFile = new File(imagePath);
            RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), imageFile);
            // Sent as form part "thumb", with the file's own name as the filename. When noImage is
            // set the part stays null, and Retrofit then sends only the json part.
            part = MultipartBody.Part.createFormData("thumb", imageFile.getName(), requestBody);
        }

        // NullOnEmptyConverterFactory was added before Gson, so Retrofit asks it first for each
        // body converter and falls back to Gson only when it returns none.
        CardApi service = retrofitClient.create(CardApi.class);
        cardResponse = service.issueCard(request, part);
        // enqueue returns at once. On Android, Retrofit runs both callbacks on the main thread, so
        // they can touch the progress view directly.
        cardResponse.enqueue(new Callback<CardResponse>() {
            @Override
            public void onResponse(Call<CardResponse> call, Response<CardResponse> apiResponse) {
                progressView.hideProgress();
                String result;
                eventParams.clear();
                // body() is null for any non-2xx reply, and for a 2xx reply whose converter yields
                // null; both cases are handled as an HTTP error below.
                if (apiResponse.body() != null) {
                    // A reply without a status is dropped: no event is posted and nothing is
                    // logged, so listeners only see the progress view hidden.
                    if (apiResponse.body().getStatus() == null)
                        return;
                    // Status is matched case-insensitively. Success posts a CardResult with the
                    // action as its source and returns early, so successes are never logged to
                    // Analytics.
                    if (apiResponse.body().getStatus().equalsIgnoreCase("success")) {
                        // A successful initialize action clears the app-wide initialize-required
                        // flag before listeners are told.
                        if (action.equalsIgnoreCase("initialize"))
                            AppState.getInstance().setInitializeRequired(false);
                        EventBusProvider.getBus().post(createSuccessResult(apiResponse.body(), action));
                        return;
                    } else if (apiResponse.body().getMessage() != null && !apiResponse.body().getMessage().equalsIgnoreCase("")) {
                        // A non-empty message makes this a detail error: status, message and code
                        // go out unchanged in a CardDetailErrorEvent.
                        EventBusProvider.getBus().post(createFailureResult(
                                apiResponse.body().getStatus(), apiResponse.body().getMessage(), apiResponse.body().getCode()));
                        eventParams.put("API", "Create Card API");
                        // The logged cause is the text ErrorMessages maps from the reply's code
                        // and message in the stored context.
                        eventParams.put("cause",
                                ErrorMessages.getErrorMessage(CardSubmitter.this.context, apiResponse.body().getCode(), apiResponse.body().getMessage()));
                        result = Analytics.API_ERROR;
                    } else {
                        // With neither success nor a message, the errors list goes out in a
                        // CardIssueResult with the action in its cause slot. In this method the
                        // logged cause still comes from the reply's own code and message, not from
                        // the errors list.
                        EventBusProvider.getBus().post(createIssueResult(
                                apiResponse.body().getStatus(), apiResponse.body().getErrors(), action));
                        // Labelled per action; for example, action "initialize" logs API "Issue
                        // card:initialize".
                        eventParams.put("API", "Issue card:" + action);
                        eventParams.put("cause",
                                ErrorMessages.getErrorMessage(CardSubmitter.this.context, apiResponse.body().getCode(), apiResponse.body().getMessage()));
                        result = Analytics.API_ERROR;
                    }
                } else {
                    // For an HTTP failure the status line text serves as both result and message,
                    // and the numeric code becomes a string. A 500 reply with text "Internal
                    // Server Error" posts those two strings and code "500".
                    EventBusProvider.getBus().post(createFailureResult(
                            apiResponse.raw().message(), apiResponse.raw().message(), String.valueOf(apiResponse.raw().code())));
                    eventParams.put("API", "Create Card API");
                    eventParams.put("cause", ErrorMessages.getErrorMessage(CardSubmitter.this.context,String.valueOf(apiResponse.raw().code()), apiResponse.message()));
                    // Only this branch adds status-code, which is why the shared map is cleared at
                    // the start of each reply.
                    eventParams.put("status-code", String.valueOf(apiResponse.raw().code()));
                    result = Analytics.HTTP_ERROR;
                }
                // Reached only from the two error branches and the HTTP branch, because the
                // null-status and success paths return before it.
                Analytics.logEvent(result, eventParams);
            }

            @Override
            public void onFailure(Call<CardResponse> call, Throwable throwable) {
                progressView.hideProgress();
                // When throwable is null nothing is logged or posted; only the progress view is
                // hidden.
                if (throwable != null) {
                    /** Logging the failure exception **/
                    ErrorLogger.log(throwable);
                    // String.valueOf gives the exception's class name plus its message, so this
                    // matches a FileNotFoundException raised while reading the image, which asks
                    // for storage permission and posts no event. Any other failure posts a detail
                    // error event with the exception message as both result and message, and code
                    // ENO01.
                    if (String.valueOf(throwable).contains("java.io.FileNotFoundException"))
                        requestStoragePermission();
                    else
                        EventBusProvider.getBus().post(createFailureResult(
                                throwable.getMessage(), throwable.getMessage(), "ENO01"));
                }
            }
        });
    }


    /**
     * Updates a card with the same flow as submitCard, but takes no login type or institute and
     * never attaches an SSO token. It sends the image only when hasFile is true, the opposite
     * sense to noImage. context must be an Activity here too.
     */
    public void updateCard(Context context, String deviceInfo, String appVersion, String appType,
                           String API_KEY, String cardId, String schemePolicyId, String installationId,
                           String deviceToken, ArrayList<CardField> cardFields, String imagePath, boolean hasFile,
                           String action, AuthView authView, String country) {
        this.progressView = authView;
        this.context = context;
        this.activity = (Activity) context;
        progressView.showProgress();
        progressView.showLoading();
        /* Creating client for  logging and tracking API calls **/
        OkHttpClient httpClient = new OkHttpClient();
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);
        // Falls back to the plain default client on any builder exception, as submitCard does.
        try {
            httpClient = new OkHttpClient.Builder().addInterceptor(logging).retryOnConnectionFailure(false)
                    .sslSocketFactory(new Tls12SocketFactory(), TrustManagers.getDefaultTrustManager())
                    .connectTimeout(100L, TimeUnit.SECONDS)
                    .readTimeout(100L, TimeUnit.SECONDS)
                    .build();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        /** Creating client for making API calls **/
        Retrofit retrofitClient = new Retrofit.Builder()
                .baseUrl(AppUtils.getApiBaseUrl(context))
                .client(httpClient)
                .addConverterFactory(new NullOnEmptyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        /* Creating request body for updating card **/
        CardRequest request = new CardRequest.Builder()
                .setContext(context)
                .setPreferences(new SharedPreferenceData())
                .setLocale(LocaleHelper.getSavedLocale(context))
                .setLocale(LocaleHelper.getSavedLocale(context))
                .setAppVersion(appVersion)
                .setAppType(appType)
                .setApiKey(API_KEY)
                .setCardId(cardId)
                .setSchemePolicyId(schemePolicyId)
                .setInstallationId(installationId)
                .setDeviceToken(deviceToken)
                .setCardFields(cardFields)
                .addDeviceInfo()
                .addSessionInfo()
                .setAction(action)
                .setCountry(country)
                .build();

        /* Attaching the image file as a multipart part when hasFile is set */
        MultipartBody.Part part = null;
        Call<CardResponse> cardResponse;
        // When hasFile is true, imagePath is attached as the "thumb" part; when false the part
        // stays null, so only the json part is sent.
        if (hasFile) {
            File imageFile = new File(imagePath);
            RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), imageFile);
            part = MultipartBody.Part.createFormData("thumb", imageFile.getName(), requestBody);
        }

        CardApi service = retrofitClient.create(CardApi.class);
        // Posts to the same path as issueCard in CardApi; only the interface method differs.
        cardResponse = service.updateCard(request, part);
        cardResponse.enqueue(new Callback<CardResponse>() {
            @Override
            public void onResponse(Call<CardResponse> call, Response<CardResponse> apiResponse) {
                progressView.hideProgress();
                String result;
                // Holds whichever of the two maps the chosen branch filled, so logEvent sends
                // exactly that map.
                HashMap<String, Object> params;
                // Both maps are cleared because this reply may log either one.
                eventParams.clear();
                updateEventParams.clear();
                if (apiResponse.body() != null) {
                    // Null-status and success handling match submitCard: nothing is logged, and
                    // the success path returns before the logging call.
                    if (apiResponse.body().getStatus() == null)
                        return;
                    if (apiResponse.body().getStatus().equalsIgnoreCase("success")) {
                        if (action.equalsIgnoreCase("initialize"))
                            AppState.getInstance().setInitializeRequired(false);
                        EventBusProvider.getBus().post(createSuccessResult(apiResponse.body(), action));
                        return;
                    } else if (apiResponse.body().getMessage() != null && !apiResponse.body().getMessage().equalsIgnoreCase("")) {
                        EventBusProvider.getBus().post(createFailureResult(
                                apiResponse.body().getStatus(), apiResponse.body().getMessage(), apiResponse.body().getCode()));
                        // Message errors and HTTP errors are logged under "Update Card API" in
                        // updateEventParams.
                        updateEventParams.put("API", "Update Card API");
                        updateEventParams.put("cause", ErrorMessages.getErrorMessage(CardSubmitter.this.context,
                                apiResponse.body().getCode(), apiResponse.body().getMessage()));
                        result = Analytics.API_ERROR;
                        params = updateEventParams;
                    } else {
                        // Code and message are taken from the first entry of the errors list, or
                        // from the reply itself when the list is missing or empty.
                        EventBusProvider.getBus().post(createIssueResult(
                                apiResponse.body().getStatus(), apiResponse.body().getErrors(), action));
                        // For example, when errors holds two entries, only the first entry's code
                        // and message feed the logged cause; the second is not logged.
                        List<CardResponse.ErrorInfo> errors = apiResponse.body().getErrors();
                        boolean hasError = errors != null && !errors.isEmpty();
                        eventParams.put("API", "Issue card:" + action);
                        eventParams.put("cause", ErrorMessages.getErrorMessage(CardSubmitter.this.context,
                                hasError ? errors.get(0).getCode() : apiResponse.body().getCode(),
                                hasError ? errors.get(0).getMessage() : apiResponse.body().getMessage()));
                        result = Analytics.API_ERROR;
                        // This branch logs eventParams, not updateEventParams, under the
                        // per-action label.
                        params = eventParams;
                    }
                } else {
                    EventBusProvider.getBus().post(createFailureResult(
                            apiResponse.raw().message(), apiResponse.raw().message(), String.valueOf(apiResponse.raw().code())));
                    updateEventParams.put("API", "Update Card API");
                    updateEventParams.put("cause", ErrorMessages.getErrorMessage(CardSubmitter.this.context, String.valueOf(apiResponse.raw().code()), apiResponse.message()));
                    updateEventParams.put("status-code", String.valueOf(apiResponse.raw().code()));
                    result = Analytics.HTTP_ERROR;
                    params = updateEventParams;
                }
                Analytics.logEvent(result, params);
            }

            @Override
            public void onFailure(Call<CardResponse> call, Throwable throwable) {
                progressView.hideProgress();
                // A FileNotFoundException raised while reading the image asks for storage
                // permission; any other failure posts a detail error event with code ENO01.
                if (String.valueOf(throwable).contains("java.io.FileNotFoundException"))
                    requestStoragePermission();
                else
                    EventBusProvider.getBus().post(createFailureResult(
                            throwable.getMessage(), throwable.getMessage(), "ENO01"));
            }
        });
    }

    /**
     * Sends one step of card issuing as the JSON part only, so no file is read. The parameter
     * order differs from submitCard: cardId comes before schemePolicyId, and authView, action and
     * step follow cardFields. step and instituteId are written into the request.
     */
    public void issueCard(Context context, String deviceInfo, String appVersion, String appType,
                           String loginType, String API_KEY, String cardId, String schemePolicyId,
                           String installationId, String deviceToken, ArrayList<CardField> cardFields,
                           AuthView authView, String action, int step, String instituteId, String lang, String country) {
        this.progressView = authView;
        this.context = context;
        this.activity = (Activity) context;
        progressView.showProgress();
        progressView.showLoading();
        /* Creating client for  logging and tracking API calls **/
        OkHttpClient httpClient = new OkHttpClient();
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);
        try {
            httpClient = new OkHttpClient.Builder().addInterceptor(logging).retryOnConnectionFailure(false)
                    .sslSocketFactory(new Tls12SocketFactory(), TrustManagers.getDefaultTrustManager())
                    .connectTimeout(100L, TimeUnit.SECONDS)
                    .readTimeout(100L, TimeUnit.SECONDS)
                    .build();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        /** Creating client for making API calls **/
        Retrofit retrofitClient = new Retrofit.Builder()
                .baseUrl(AppUtils.getApiBaseUrl(context))
                .client(httpClient)
                .addConverterFactory(new NullOnEmptyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create(new Gson()))
                .build();

        /** Creating request body for creating/issuing card **/
        CardRequest request = new CardRequest.Builder()
                .setContext(context)
                .setPreferences(new SharedPreferenceData())
                .setLocale(LocaleHelper.getSavedLocale(context))
                .setAppVersion(appVersion)
                .setAppType(appType)
                .setLoginType(loginType)
                .setApiKey(API_KEY)
                .setSchemePolicyId(schemePolicyId)
                .setInstallationId(installationId)
                .setDeviceToken(deviceToken)
                .setCardFields(cardFields)
                .addDeviceInfo()
                .setStep(step)
                .setAction(action)
                .setInstituteId(instituteId)
                .addSessionInfo()
                .setCountry(country)
                .build();

        // cardId is applied after the builder and only when it is non-null and non-empty, so a
        // null or empty id is never set on the request.
        if (cardId != null && !cardId.equals("")) {
            request.setCardId(cardId);
        }

        Call<CardResponse> cardResponse;

        CardApi service = retrofitClient.create(CardApi.class);
        // submitCard in CardApi sends only the json part, so this is the one path here that never
        // attaches a file.
        cardResponse = service.submitCard(request);

        cardResponse.enqueue(new Callback<CardResponse>() {
            @Override
            public void onResponse(Call<CardResponse> call, Response<CardResponse> apiResponse) {
                progressView.hideProgress();
                String result;
                eventParams.clear();
                if (apiResponse.body() != null) {
                    if (apiResponse.body().getStatus() == null)
                        return;
                    if (apiResponse.body().getStatus().equalsIgnoreCase("success")) {
                        if (action.equalsIgnoreCase("initialize"))
                            AppState.getInstance().setInitializeRequired(false);
                        EventBusProvider.getBus().post(createSuccessResult(apiResponse.body(), action));
                        return;
                    } else if (apiResponse.body().getMessage() != null && !apiResponse.body().getMessage().equalsIgnoreCase("")) {
                        EventBusProvider.getBus().post(createFailureResult(
                                apiResponse.body().getStatus(), apiResponse.body().getMessage(), apiResponse.body().getCode()));
                        // Message errors here are labelled "Issue card:" plus the action, while
                        // HTTP errors below keep the "Create Card API" label.
                        eventParams.put("API", "Issue card:" + action);
                        eventParams.put("cause",
                                ErrorMessages.getErrorMessage(CardSubmitter.this.context, apiResponse.body().getCode(), apiResponse.body().getMessage()));
                        result = Analytics.API_ERROR;
                    } else {
                        // Code and message are taken from the first entry of the errors list, or
                        // from the reply itself when the list is missing or empty.
                        EventBusProvider.getBus().post(createIssueResult(
                                apiResponse.body().getStatus(), apiResponse.body().getErrors(), action));
                        List<CardResponse.ErrorInfo> errors = apiResponse.body().getErrors();
                        boolean hasError = errors != null && !errors.isEmpty();
                        eventParams.put("API", "Issue card:" + action);
                        eventParams.put("cause",
                                ErrorMessages.getErrorMessage(CardSubmitter.this.context,
                                        hasError ? errors.get(0).getCode() : apiResponse.body().getCode(),
                                        hasError ? errors.get(0).getMessage() : apiResponse.body().getMessage()));
                        result = Analytics.API_ERROR;
                    }
                } else {
                    EventBusProvider.getBus().post(createFailureResult(
                            apiResponse.raw().message(), apiResponse.raw().message(), String.valueOf(apiResponse.raw().code())));
                    eventParams.put("API", "Create Card API");
                    eventParams.put("cause", ErrorMessages.getErrorMessage(CardSubmitter.this.context,String.valueOf(apiResponse.raw().code()), apiResponse.message()));
                    eventParams.put("status-code", String.valueOf(apiResponse.raw().code()));
                    result = Analytics.HTTP_ERROR;
                }
                Analytics.logEvent(result, eventParams);
            }

            @Override
            public void onFailure(Call<CardResponse> call, Throwable throwable) {
                progressView.hideProgress();
                if (throwable != null) {
                    /* Logging the failure exception **/
                    ErrorLogger.log(throwable);
                    // Failures take one of three paths. A FileNotFoundException asks for storage
                    // permission. With no network, an alert with the ENO01 message is shown and no
                    // event is posted. Any other failure posts a detail error event with code
                    // ENO01. Here context is this call's own parameter, not the shared field.
                    if (String.valueOf(throwable).contains("java.io.FileNotFoundException"))
                        requestStoragePermission();
                    else if (!AppUtils.isNetworkAvailable(context)) {
                        try {
                            // Exceptions from showAlert are caught and logged so they do not
                            // escape the callback.
                            AppUtils.showAlert(ErrorMessages.getErrorMessage(context, "ENO01", ""), context, true);
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                    } else
                        EventBusProvider.getBus().post(createFailureResult(
                                throwable.getMessage(), throwable.getMessage(), "ENO01"));
                }
            }
        });
    }


    /** The card form's name for submitCard. */
    public void createCard(Context context, String deviceInfo, String appVersion, String appType,
                           String loginType, String API_KEY, String schemePolicyId, String installationId,
                           String deviceToken, ArrayList<CardField> cardFields, String imagePath, boolean noImage,
                           String cardId, String action, String instituteId, AuthView authView, String country) {
        // Arguments pass through in submitCard's order, with the image path and noImage before
        // cardId.
        submitCard(context, deviceInfo, appVersion, appType, loginType, API_KEY, schemePolicyId, installationId, deviceToken, cardFields, imagePath, noImage, cardId, action, instituteId, authView, country);
    }

    /** The card form's name for issueCard. */
    public void submitStep(Context context, String deviceInfo, String appVersion, String appType,
                           String loginType, String API_KEY, String cardId, String schemePolicyId,
                           String installationId, String deviceToken, ArrayList<CardField> cardFields,
                           AuthView authView, String action, int step, String instituteId, String lang, String country) {
        // Arguments keep issueCard's order, with cardId before schemePolicyId. Passing them in
        // submitCard's order would shift every string into the wrong slot.
        issueCard(context, deviceInfo, appVersion, appType, loginType, API_KEY, cardId, schemePolicyId, installationId, deviceToken, cardFields, authView, action, step, instituteId, lang, country);
    }
}
