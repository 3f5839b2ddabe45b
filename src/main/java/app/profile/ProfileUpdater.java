/*
 * Sends a multipart profile update to the backend and reports the outcome on the shared Otto event
 * bus. Callers enter through submitUserUpdate, directly or through thin wrappers. It shows
 * progress on an optional AuthView, builds the HTTP client and Retrofit instance, picks one of
 * four request shapes from the action string, attaches an optional photo and enqueues the call.
 * The asynchronous callback hides progress, then posts a ProfileDataHolder on success or an
 * ApiError on failure, logs analytics for error responses, and asks for storage permission when
 * the photo file cannot be read. Per-call state lives in instance fields that the callback reads
 * later, so submitUserUpdate must run before any callback or permission request.
 */
package app.profile;

import app.analytics.Analytics;

import android.app.Activity;
import android.content.Context;

import api.ProfileDataResponse;
import api.UpdateUserRequest;

import com.squareup.otto.Produce;

import kotlin.jvm.internal.Intrinsics;

import io.id123.unionid.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import app.network.ApiRequest;
import model.MigrationDetails;
import app.migration.MigrationInfo;

import app.account.SharedPreferenceData;

import retrofit2.Response;
import retrofit2.Retrofit;

import app.model.user.AuthUrls;
import app.model.user.AuthView;
import app.model.user.EventBusProvider;

import app.util.AppUtils;
import app.util.AppState;
import app.util.ErrorMessages;
import app.util.LocaleHelper;
import app.util.NullOnEmptyConverterFactory;
import app.util.PermissionRequester;
import app.util.Tls12SocketFactory;
import app.util.TrustManagers;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import com.squareup.otto.Bus;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.TypeIntrinsics;
import kotlin.text.StringsKt;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.converter.gson.GsonConverterFactory;
import timber.log.Timber;

public final class ProfileUpdater implements AuthUrls {
    public static final Companion Companion = new Companion(null);
    /**
     * A fresh instance is created on every submitUserUpdate call; the success callback uses it to
     * rewrite the stored migration info.
     */
    private SharedPreferenceData mSharedPreferenceData;
    /**
     * Set on each call and read by the callback when it builds the analytics cause text.
     */
    private Context mContext;
    /**
     * May be null; every show and hide call on it is guarded by a null check.
     */
    private AuthView mProgressDialog;
    /**
     * Rebuilt from photoPath on each call.
     */
    private File photo;
    /**
     * Reset to null before each call's photo is attached, so a photo from an earlier call is never
     * sent again.
     */
    private MultipartBody.Part photoPart;
    /**
     * The same object as mContext, cast to Activity; requestStoragePermission needs it to be
     * non-null.
     */
    private Activity mActivity;
    /**
     * Reused across calls; cleared at the start of each call.
     */
    private final HashMap<String, Object> eventParams = new HashMap<>();

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    /**
     * These static bridges let the anonymous Callback read private fields and call private
     * methods; they add no logic of their own.
     */
    public static final void access$requestStoragePermission(ProfileUpdater profileUpdater) {
        profileUpdater.requestStoragePermission();
    }

    public static final AuthView access$getMProgressDialog$p(ProfileUpdater profileUpdater) {
        return profileUpdater.mProgressDialog;
    }

    public static final Context access$getMContext$p(ProfileUpdater profileUpdater) {
        return profileUpdater.mContext;
    }

    public static final HashMap access$getEventParams$p(ProfileUpdater profileUpdater) {
        return profileUpdater.eventParams;
    }

    public static final SharedPreferenceData access$getMSharedPreferenceData$p(ProfileUpdater profileUpdater) {
        return profileUpdater.mSharedPreferenceData;
    }

    public static final ApiError access$newApiError(ProfileUpdater profileUpdater, String status, String errorMessage, String errorCode) {
        return profileUpdater.newApiError(status, errorMessage, errorCode);
    }

    public static final ProfileDataHolder access$newProfileData(ProfileUpdater profileUpdater, ProfileDataResponse profileDataResponse) {
        return profileUpdater.newProfileData(profileDataResponse);
    }

    /**
     * Builds a PermissionRequester for the storage permissions with request code 7, the
     * explanatory string resource and a ProfileUpdaterCallback. The object is not kept, so any
     * effect comes from its constructor. mActivity must already be set by submitUserUpdate, or
     * checkNotNull throws.
     */
    private final void requestStoragePermission() {
        String[] permissions = AppState.STORAGE_PERMISSIONS;
        Activity activity = this.mActivity;
        Intrinsics.checkNotNull(activity);
        String string = activity.getResources().getString(R.string.here_needs_read_and_write_storage_permission);
        ProfileUpdaterCallback profileUpdaterCallback = new ProfileUpdaterCallback();
        Integer requestCode = 7;
        new PermissionRequester(permissions, requestCode, activity, true, string, profileUpdaterCallback);
    }

    @Produce
    private final ApiError newApiError(String status, String errorMessage, String errorCode) {
        // Nulls become empty strings so the ApiError constructor's non-null checks never throw.
        // For example, onFailure may pass a Throwable whose getMessage() is null, which yields a
        // status and message of "".
        status = status != null ? status : "";
        errorMessage = errorMessage != null ? errorMessage : "";
        errorCode = errorCode != null ? errorCode : "";
        return new ApiError(status, errorMessage, errorCode);
    }

    @Produce
    private final ProfileDataHolder newProfileData(ProfileDataResponse profileDataResponse) {
        // Returns null for a null response; the success path calls this only after checking that
        // body() is non-null.
        if (profileDataResponse != null) {
            return new ProfileDataHolder(profileDataResponse);
        }
        return null;
    }

    /**
     * When bit 8192 of mask (1 << 13) is set, migrationInfo is replaced by null; every other
     * argument passes through unchanged and marker is ignored. For example, mask 8192 with a
     * non-null info still sends null.
     */
    public static void submitUserUpdate$default(ProfileUpdater profileUpdater, Context context, String userId, String firstName, String lastName, String email, String phoneNumber, String mAction, ApiRequest apiRequest, String photoId, String photoUrl, String photoPath, AuthView authView, String region, MigrationInfo migrationInfo, int mask, Object marker) {
        profileUpdater.submitUserUpdate(context, userId, firstName, lastName, email, phoneNumber, mAction, apiRequest, photoId, photoUrl, photoPath, authView, region, (mask & 8192) != 0 ? null : migrationInfo);
    }

    /**
     * Behaves exactly like submitUserUpdate$default.
     */
    public static void updateProfile$default(ProfileUpdater profileUpdater, Context context, String userId, String firstName, String lastName, String email, String phoneNumber, String mAction, ApiRequest apiRequest, String photoId, String photoUrl, String photoPath, AuthView authView, String region, MigrationInfo migrationInfo, int mask, Object marker) {
        submitUserUpdate$default(profileUpdater, context, userId, firstName, lastName, email, phoneNumber, mAction, apiRequest, photoId, photoUrl, photoPath, authView, region, migrationInfo, mask, marker);
    }

    /**
     * migrationRequest must be non-null; only its MigrationInfo is forwarded.
     */
    public final void submitUpdate(Context context, String userId, String firstName, String lastName, String email, String phoneNumber, String mAction, ApiRequest apiRequest, String photoId, String photoUrl, String photoPath, AuthView authView, String region, app.migration.MigrationRequest migrationRequest) {
        submitUserUpdate(context, userId, firstName, lastName, email, phoneNumber, mAction, apiRequest, photoId, photoUrl, photoPath, authView, region, migrationRequest.getMigrationInfo());
    }

    /**
     * Passes a null migrationInfo, so the action must not be "update-migration-info"; that action
     * would fail a non-null check before any request is sent.
     */
    public final void sendRequest(Context context, String userId, String firstName, String lastName, String email, String phoneNumber, String mAction, ApiRequest apiRequest, String photoId, String photoUrl, String photoPath, AuthView authView, String region) {
        submitUserUpdate(context, userId, firstName, lastName, email, phoneNumber, mAction, apiRequest, photoId, photoUrl, photoPath, authView, region, null);
    }

    public final void submitUserUpdate(Context context, String userId, String firstName, String lastName, String email, String phoneNumber, String mAction, ApiRequest apiRequest, String photoId, String photoUrl, String photoPath, AuthView authView, String region, MigrationInfo migrationInfo) {
        // mAction and region must be non-null, or these checks throw before any state is touched.
        Intrinsics.checkNotNullParameter(mAction, "mAction");
        Intrinsics.checkNotNullParameter(region, "region");
        this.mProgressDialog = authView;
        // The callback writes into this map later, so a call that overlaps a pending one clears
        // entries before the earlier callback logs them.
        this.eventParams.clear();
        this.mContext = context;
        this.mSharedPreferenceData = new SharedPreferenceData();
        // showProgress and showLoading run only when a view was supplied; the callback later calls
        // hideProgress only.
        if (this.mProgressDialog != null) {
            AuthView authView2 = this.mProgressDialog;
            Intrinsics.checkNotNull(authView2);
            authView2.showProgress();
            AuthView authView3 = this.mProgressDialog;
            Intrinsics.checkNotNull(authView3);
            authView3.showLoading();
        }
        // context must be an Activity, or this cast throws ClassCastException.
        this.mActivity = (Activity) this.mContext;
        // This default client is the fallback if building the TLS 1.2 client throws; the exception
        // is only logged and the request still proceeds.
        OkHttpClient httpClient = new OkHttpClient();
        try {
            // Disables automatic retries on connection failure and takes sockets from
            // Tls12SocketFactory, checked by the default trust manager.
            OkHttpClient builtClient = new OkHttpClient.Builder().retryOnConnectionFailure(false).sslSocketFactory(new Tls12SocketFactory(), TrustManagers.getDefaultTrustManager()).build();
            Intrinsics.checkNotNullExpressionValue(builtClient, "Builder()\n              \u2026\n                .build()");
            httpClient = builtClient;
        } catch (Exception e) {
            Timber.e(e);
        }
        // Retrofit tries converter factories in the order they are added, so
        // NullOnEmptyConverterFactory gets each response before Gson.
        Retrofit retrofit = new Retrofit.Builder().baseUrl(AppUtils.getApiBaseUrl(context)).client(httpClient).addConverterFactory(new NullOnEmptyConverterFactory()).addConverterFactory(GsonConverterFactory.create()).build();
        // A migration update goes to the base URL of the migration's target region instead.
        // migrationInfo and its details must be non-null here. The match ignores case, so
        // "Update-Migration-Info" also takes this path.
        if (StringsKt.equals(mAction, "update-migration-info", true)) {
            Retrofit.Builder regionBuilder = new Retrofit.Builder();
            Intrinsics.checkNotNull(migrationInfo);
            MigrationDetails migrationDetails = migrationInfo.getDetails();
            Intrinsics.checkNotNull(migrationDetails);
            retrofit = regionBuilder.baseUrl(AppUtils.getApiBaseUrlForRegion(context, migrationDetails.getRegion())).client(httpClient).addConverterFactory(new NullOnEmptyConverterFactory()).addConverterFactory(GsonConverterFactory.create()).build();
        }
        UpdateUserRequest.Builder requestBuilder;
        // Exactly one branch builds the request. unlink-photo adds photoId and photoUrl. A
        // migration update adds the MigrationInfo. Otherwise a non-empty apiRequest key is sent as
        // requestKey and requestValue, and failing that the whole apiRequest is passed. Every
        // branch sets the names, email, action, phone and language, and calls withDeviceInfo and
        // withAppVersion.
        if (StringsKt.equals(mAction, "unlink-photo", true)) {
            UpdateUserRequest.Builder unlinkBuilder = new UpdateUserRequest.Builder().context(context).sharedPreferenceData(new SharedPreferenceData()).firstName(firstName).lastName(lastName).email(email).action(mAction).phoneNumber(phoneNumber).withDeviceInfo().withAppVersion();
            String language = LocaleHelper.getLanguage(context);
            Intrinsics.checkNotNullExpressionValue(language, "getLanguage(mContext)");
            requestBuilder = unlinkBuilder.language(language).photoId(photoId).photoUrl(photoUrl);
        } else if (StringsKt.equals(mAction, "update-migration-info", true)) {
            UpdateUserRequest.Builder migrationBuilder = new UpdateUserRequest.Builder().context(context).sharedPreferenceData(new SharedPreferenceData()).firstName(firstName).lastName(lastName).email(email).action(mAction);
            Intrinsics.checkNotNull(migrationInfo);
            UpdateUserRequest.Builder infoBuilder = migrationBuilder.migrationInfo(migrationInfo).phoneNumber(phoneNumber);
            String language = LocaleHelper.getLanguage(context);
            Intrinsics.checkNotNullExpressionValue(language, "getLanguage(mContext)");
            requestBuilder = infoBuilder.language(language).withDeviceInfo().withAppVersion();
        } else if (!AppUtils.isNullOrEmpty(apiRequest != null ? apiRequest.getKey() : null)) {
            UpdateUserRequest.Builder keyedBuilder = new UpdateUserRequest.Builder().context(context).sharedPreferenceData(new SharedPreferenceData()).firstName(firstName).lastName(lastName).email(email).action(mAction).phoneNumber(phoneNumber).requestKey(apiRequest != null ? apiRequest.getKey() : null).requestValue(apiRequest != null ? apiRequest.getValue() : null).withDeviceInfo().withAppVersion();
            String language = LocaleHelper.getLanguage(context);
            Intrinsics.checkNotNullExpressionValue(language, "getLanguage(mContext)");
            requestBuilder = keyedBuilder.language(language);
        } else {
            UpdateUserRequest.Builder plainBuilder = new UpdateUserRequest.Builder().context(context).sharedPreferenceData(new SharedPreferenceData()).firstName(firstName).lastName(lastName).email(email).action(mAction).phoneNumber(phoneNumber).apiRequest(apiRequest);
            String language = LocaleHelper.getLanguage(context);
            Intrinsics.checkNotNullExpressionValue(language, "getLanguage(mContext)");
            requestBuilder = plainBuilder.language(language).withDeviceInfo().withAppVersion();
        }
        UpdateUserRequest request = requestBuilder.build();
        // A null photoPath means no photo part is sent; the file's existence is not checked here.
        this.photo = photoPath != null ? new File(photoPath) : null;
        this.photoPart = null;
        if (this.photo != null) {
            File file = this.photo;
            Intrinsics.checkNotNull(file);
            // OkHttp reads the file only when the body is written, so an unreadable file shows up
            // later as a FileNotFoundException in onFailure.
            RequestBody requestBody = RequestBody.create(MediaType.parse("image/*"), this.photo);
            File file2 = this.photo;
            Intrinsics.checkNotNull(file2);
            // The form field is named "photo" and carries the file's own name as its filename.
            this.photoPart = MultipartBody.Part.createFormData("photo", file2.getName(), requestBody);
        }
        // photoPart is null when no photoPath was given.
        Call<ProfileDataResponse> call = retrofit.create(UpdateUserApi.class).updateUser(request, this.photoPart);
        // enqueue runs asynchronously, so this method returns at once and results reach callers
        // only through the bus.
        if (call != null) {
            call.enqueue(new Callback<ProfileDataResponse>() {
                @Override
                public void onResponse(Call<ProfileDataResponse> apiCall, Response<ProfileDataResponse> response) {
                    // Progress is hidden before any outcome is examined, so early returns below
                    // also hide it.
                    if (ProfileUpdater.access$getMProgressDialog$p(ProfileUpdater.this) != null) {
                        AuthView progressDialog = ProfileUpdater.access$getMProgressDialog$p(ProfileUpdater.this);
                        Intrinsics.checkNotNull(progressDialog);
                        progressDialog.hideProgress();
                    }
                    String eventName;
                    // A null body, which Retrofit returns for non-2xx responses, goes to the HTTP
                    // error branch below.
                    if (response != null && response.body() != null) {
                        ProfileDataResponse body = response.body();
                        Intrinsics.checkNotNull(body);
                        // A body without a status ends here: nothing is posted or logged, and the
                        // caller receives no event.
                        if (body.getStatus() == null) {
                            return;
                        }
                        // The comparison ignores case, so "SUCCESS" also counts as success.
                        if (StringsKt.equals(body.getStatus(), "success", true)) {
                            try {
                                // After a successful migration, the migrated region's entry is
                                // removed from the stored MIGRATED_INFO map and the map is written
                                // back. For example, a map keyed by two regions keeps only the one
                                // not just migrated. Any exception here is logged, and success is
                                // still posted.
                                if (StringsKt.equals(mAction, "update-migration-info", true)) {
                                    SharedPreferenceData preferences = ProfileUpdater.access$getMSharedPreferenceData$p(ProfileUpdater.this);
                                    Intrinsics.checkNotNull(preferences);
                                    HashMap<String, String> migratedInfo = preferences.getStringMap(context, "MIGRATED_INFO");
                                    Intrinsics.checkNotNullExpressionValue(migratedInfo, "sharedPreferenceData!!.s\u2026                        )");
                                    MigrationInfo info = migrationInfo;
                                    Intrinsics.checkNotNull(info);
                                    MigrationDetails details = info.getDetails();
                                    Intrinsics.checkNotNull(details);
                                    String migratedRegion = details.getRegion();
                                    TypeIntrinsics.asMutableMap(migratedInfo).remove(migratedRegion);
                                    SharedPreferenceData updatedPreferences = ProfileUpdater.access$getMSharedPreferenceData$p(ProfileUpdater.this);
                                    Intrinsics.checkNotNull(updatedPreferences);
                                    updatedPreferences.putStringMap(context, "MIGRATED_INFO", migratedInfo);
                                }
                            } catch (Exception e) {
                                Timber.e(e);
                            }
                            // Success posts the holder and returns without logging analytics.
                            EventBusProvider.getBus().post(ProfileUpdater.access$newProfileData(ProfileUpdater.this, response.body()));
                            return;
                        }
                        // On a non-success status, the body's error fields are posted, and the
                        // analytics params get the API name and a cause text looked up from the
                        // error code and message.
                        Bus bus = EventBusProvider.getBus();
                        bus.post(ProfileUpdater.access$newApiError(ProfileUpdater.this, body.getStatus(), body.getErrorMessage(), body.getErrorCode()));
                        ProfileUpdater.access$getEventParams$p(ProfileUpdater.this).put("API", "Update User API");
                        Map params = ProfileUpdater.access$getEventParams$p(ProfileUpdater.this);
                        Context currentContext = ProfileUpdater.access$getMContext$p(ProfileUpdater.this);
                        String cause = ErrorMessages.getJsonErrorMsgFromAsset(currentContext, body.getErrorCode(), body.getErrorMessage());
                        Intrinsics.checkNotNullExpressionValue(cause, "getJsonErrorMsgFromAsset\u2026                        )");
                        params.put("cause", cause);
                        eventName = Analytics.UPDATE_USER_API_ERROR;
                    } else {
                        // A null Response ends silently.
                        if (response == null) {
                            return;
                        }
                        // The raw HTTP status message serves as both status and message, and the
                        // numeric code becomes errorCode; for example, a 404 gives errorCode
                        // "404".
                        EventBusProvider.getBus().post(ProfileUpdater.access$newApiError(ProfileUpdater.this, response.raw().message(), response.raw().message(), String.valueOf(response.raw().code())));
                        ProfileUpdater.access$getEventParams$p(ProfileUpdater.this).put("API", "Update User API");
                        Map params = ProfileUpdater.access$getEventParams$p(ProfileUpdater.this);
                        String cause = ErrorMessages.getJsonErrorMsgFromAsset(ProfileUpdater.access$getMContext$p(ProfileUpdater.this), String.valueOf(response.raw().code()), response.message());
                        Intrinsics.checkNotNullExpressionValue(cause, "getJsonErrorMsgFromAsset\u2026                        )");
                        params.put("cause", cause);
                        // Only HTTP errors add a status-code entry.
                        ProfileUpdater.access$getEventParams$p(ProfileUpdater.this).put("status-code", String.valueOf(response.raw().code()));
                        eventName = Analytics.UPDATE_USER_HTTP_ERROR;
                    }
                    // Logs the shared params map, which holds this response's entries plus
                    // anything written since the last clear.
                    Analytics.logEvent(eventName, ProfileUpdater.access$getEventParams$p(ProfileUpdater.this));
                }

                @Override
                public void onFailure(Call<ProfileDataResponse> apiCall, Throwable e) {
                    // Progress is hidden whatever the failure.
                    if (ProfileUpdater.access$getMProgressDialog$p(ProfileUpdater.this) != null) {
                        AuthView progressDialog = ProfileUpdater.access$getMProgressDialog$p(ProfileUpdater.this);
                        Intrinsics.checkNotNull(progressDialog);
                        progressDialog.hideProgress();
                    }
                    // A null throwable produces no event.
                    if (e != null) {
                        // A missing photo file means storage access is not granted yet
                        if (StringsKt.contains(e.toString(), "java.io.FileNotFoundException", false)) {
                            ProfileUpdater.access$requestStoragePermission(ProfileUpdater.this);
                        } else {
                            // Other transport failures post the exception message with the fixed
                            // error code ENO01; no analytics event is logged on this path.
                            EventBusProvider.getBus().post(ProfileUpdater.access$newApiError(ProfileUpdater.this, e.getMessage(), e.getMessage(), "ENO01"));
                        }
                    }
                }
            });
        }
    }
}
