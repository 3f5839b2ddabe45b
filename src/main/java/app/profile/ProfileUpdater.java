package app.profile;

import analytics.Analytics;

import android.app.Activity;
import android.content.Context;

import api.ProfileDataResponse;
import api.UpdateUserRequest;

import gc.g_2;

import hd.m_2;

import io.id123.unionid.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import model.ApiRequest;
import model.MigrationDetails;
import model.MigrationInfo;

import prefs.SharedPreferenceData;

import qe.t_2;
import qe.u_2;

import app.model.user.AuthUrls;
import app.model.user.AuthView;
import app.model.user.EventBusProvider;

import app.util.AppHelpers;
import app.util.AppState;
import util.ErrorMessages;
import app.util.LocaleHelper;
import app.util.NullOnEmptyConverterFactory;
import app.util.PermissionRequester;
import app.util.Tls12SocketFactory;
import app.util.TrustManagers;

import app.http.b0_2;
import app.http.c0_2;
import app.http.d0_2;
import app.http.h0_2;

/**
 * Sends one profile update per call and reports the outcome on the event bus as ProfileDataHolder
 * or ApiError. Each call overwrites the shared fields that the callback reads later, so one
 * instance should not run overlapping updates.
 */
public final class ProfileUpdater implements AuthUrls {
    public static final Companion Companion = new Companion(null);
    private SharedPreferenceData mSharedPreferenceData;
    private Context mContext;
    private AuthView mProgressDialog;
    private File photo;
    private c0_2.b_2 photoPart;
    private Activity mActivity;
    /**
     * Reused across calls; keys are overwritten but the map is never cleared.
     */
    private final HashMap<String, Object> eventParams = new HashMap<>();

    public static final class Companion {
        private Companion() {
        }

        public Companion(hd.g_2 defaultConstructorMarker) {
            this();
        }
    }

    /**
     * Static bridges let the anonymous callback below reach private members.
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
     * Needs mActivity, which only submitUserUpdate sets. Uses request code 7, with a callback that
     * does nothing on grant.
     */
    private final void requestStoragePermission() {
        String[] permissions = AppState.STORAGE_PERMISSIONS;
        Activity activity = this.mActivity;
        m_2.c(activity);
        String string = activity.getResources().getString(R.string.here_needs_read_and_write_storage_permission);
        ProfileUpdaterCallback profileUpdaterCallback = new ProfileUpdaterCallback();
        Integer requestCode = 7;
        new PermissionRequester(permissions, requestCode, activity, true, string, profileUpdaterCallback);
    }

    @g_2
    private final ApiError newApiError(String status, String errorMessage, String errorCode) {
        m_2.c(status);
        m_2.c(errorMessage);
        m_2.c(errorCode);
        return new ApiError(status, errorMessage, errorCode);
    }

    /**
     * Returns null for a null response; the success path only calls it with a non-null body.
     */
    @g_2
    private final ProfileDataHolder newProfileData(ProfileDataResponse profileDataResponse) {
        if (profileDataResponse != null) {
            return new ProfileDataHolder(profileDataResponse);
        }
        return null;
    }

    /**
     * Bit 8192 (1 << 13) matches migrationInfo, the 14th argument. When it is set, null replaces
     * the given value; other bits are ignored.
     */
    public static void submitUserUpdate$default(ProfileUpdater profileUpdater, Context context, String userId, String firstName, String lastName, String email, String phoneNumber, String mAction, ApiRequest apiRequest, String photoId, String photoUrl, String photoPath, AuthView authView, String region, MigrationInfo migrationInfo, int mask, Object marker) {
        profileUpdater.submitUserUpdate(context, userId, firstName, lastName, email, phoneNumber, mAction, apiRequest, photoId, photoUrl, photoPath, authView, region, (mask & 8192) != 0 ? null : migrationInfo);
    }

    /**
     * mAction selects the request shape: "unlink-photo", "update-migration-info", a keyed
     * apiRequest, or plain. context must be an Activity, and photoPath may be null to send no new
     * photo.
     */
    public final void submitUserUpdate(Context context, String userId, String firstName, String lastName, String email, String phoneNumber, String mAction, ApiRequest apiRequest, String photoId, String photoUrl, String photoPath, AuthView authView, String region, MigrationInfo migrationInfo) {
        m_2.f(mAction, "mAction");
        m_2.f(region, "region");
        // Stored for the callback, which hides this progress view when the call ends.
        this.mProgressDialog = authView;
        this.mContext = context;
        this.mSharedPreferenceData = new SharedPreferenceData();
        if (this.mProgressDialog != null) {
            AuthView authView2 = this.mProgressDialog;
            m_2.c(authView2);
            authView2.showProgress();
            AuthView authView3 = this.mProgressDialog;
            m_2.c(authView3);
            authView3.showLoading();
        }
        // The cast fails unless context is an Activity; the storage permission prompt needs it.
        this.mActivity = (Activity) this.mContext;
        // This default client is kept if building the TLS 1.2 client below throws.
        d0_2 httpClient = new d0_2();
        try {
            d0_2 builtClient = new d0_2.b_2().f(false).g(new Tls12SocketFactory(), TrustManagers.getDefaultTrustManager()).b();
            m_2.e(builtClient, "Builder()\n              \u2026\n                .build()");
            httpClient = builtClient;
        } catch (Exception e) {
            te.a_2.a.b(e);
        }
        u_2 retrofit = new u_2.b_2().b(AppHelpers.getApiBaseUrl(context)).f(httpClient).a(new NullOnEmptyConverterFactory()).a(re.a_2.f()).d();
        // Migration updates go to the target region's base URL, so migrationInfo and its details
        // must be present here and again in the success handler.
        if (pd.g_2.h(mAction, "update-migration-info", true)) {
            u_2.b_2 regionBuilder = new u_2.b_2();
            m_2.c(migrationInfo);
            MigrationDetails migrationDetails = migrationInfo.getDetails();
            m_2.c(migrationDetails);
            retrofit = regionBuilder.b(AppHelpers.getApiBaseUrlForRegion(context, migrationDetails.getRegion())).f(httpClient).a(new NullOnEmptyConverterFactory()).a(re.a_2.f()).d();
        }
        UpdateUserRequest.Builder requestBuilder;
        // Branch order matters: the two named actions take precedence over an apiRequest key.
        if (pd.g_2.h(mAction, "unlink-photo", true)) {
            UpdateUserRequest.Builder unlinkBuilder = new UpdateUserRequest.Builder().context(context).sharedPreferenceData(new SharedPreferenceData()).firstName(firstName).lastName(lastName).email(email).action(mAction).phoneNumber(phoneNumber).withDeviceInfo().withAppVersion();
            String language = LocaleHelper.getLanguage(context);
            m_2.e(language, "getLanguage(mContext)");
            requestBuilder = unlinkBuilder.language(language).photoId(photoId).photoUrl(photoUrl);
        } else if (pd.g_2.h(mAction, "update-migration-info", true)) {
            UpdateUserRequest.Builder migrationBuilder = new UpdateUserRequest.Builder().context(context).sharedPreferenceData(new SharedPreferenceData()).firstName(firstName).lastName(lastName).email(email).action(mAction);
            m_2.c(migrationInfo);
            UpdateUserRequest.Builder infoBuilder = migrationBuilder.migrationInfo(migrationInfo).phoneNumber(phoneNumber);
            String language = LocaleHelper.getLanguage(context);
            m_2.e(language, "getLanguage(mContext)");
            requestBuilder = infoBuilder.language(language).withDeviceInfo().withAppVersion();
        } else if (!AppHelpers.isNullOrEmpty(apiRequest != null ? apiRequest.getKey() : null)) {
            UpdateUserRequest.Builder keyedBuilder = new UpdateUserRequest.Builder().context(context).sharedPreferenceData(new SharedPreferenceData()).firstName(firstName).lastName(lastName).email(email).action(mAction).phoneNumber(phoneNumber).requestKey(apiRequest != null ? apiRequest.getKey() : null).requestValue(apiRequest != null ? apiRequest.getValue() : null).withDeviceInfo().withAppVersion();
            String language = LocaleHelper.getLanguage(context);
            m_2.e(language, "getLanguage(mContext)");
            requestBuilder = keyedBuilder.language(language);
        } else {
            UpdateUserRequest.Builder plainBuilder = new UpdateUserRequest.Builder().context(context).sharedPreferenceData(new SharedPreferenceData()).firstName(firstName).lastName(lastName).email(email).action(mAction).phoneNumber(phoneNumber).apiRequest(apiRequest);
            String language = LocaleHelper.getLanguage(context);
            m_2.e(language, "getLanguage(mContext)");
            requestBuilder = plainBuilder.language(language).withDeviceInfo().withAppVersion();
        }
        UpdateUserRequest request = requestBuilder.build();
        if (photoPath != null) {
            this.photo = new File(photoPath);
        }
        // The part is named "photo" and keeps the file's own name.
        if (this.photo != null) {
            File file = this.photo;
            m_2.c(file);
            h0_2 requestBody = h0_2.d(b0_2.c(file.getName()), this.photo);
            File file2 = this.photo;
            m_2.c(file2);
            this.photoPart = c0_2.b_2.b("photo", file2.getName(), requestBody);
        }
        qe.b_2<ProfileDataResponse> call = retrofit.b(UpdateUserApi.class).updateUser(request, this.photoPart);
        if (call != null) {
            // Both callbacks hide the progress view first, so it never stays up after the call
            // ends.
            call.R(new qe.d_2<ProfileDataResponse>() {
                @Override
                public void a(qe.b_2<ProfileDataResponse> apiCall, t_2<ProfileDataResponse> response) {
                    if (ProfileUpdater.access$getMProgressDialog$p(ProfileUpdater.this) != null) {
                        AuthView progressDialog = ProfileUpdater.access$getMProgressDialog$p(ProfileUpdater.this);
                        m_2.c(progressDialog);
                        progressDialog.hideProgress();
                    }
                    String eventName;
                    // A parsed body is handled by its status; otherwise the HTTP error branch uses
                    // the raw response.
                    if (response != null && response.a() != null) {
                        ProfileDataResponse body = response.a();
                        m_2.c(body);
                        // A body without a status posts no event and logs nothing.
                        if (body.getStatus() == null) {
                            return;
                        }
                        if (pd.g_2.h(body.getStatus(), "success", true)) {
                            // A failure while updating the stored migration map is caught, so the
                            // success event still posts.
                            try {
                                if (pd.g_2.h(mAction, "update-migration-info", true)) {
                                    SharedPreferenceData preferences = ProfileUpdater.access$getMSharedPreferenceData$p(ProfileUpdater.this);
                                    m_2.c(preferences);
                                    HashMap<String, String> migratedInfo = preferences.getStringMap(context, "MIGRATED_INFO");
                                    m_2.e(migratedInfo, "sharedPreferenceData!!.s\u2026                        )");
                                    MigrationInfo info = migrationInfo;
                                    m_2.c(info);
                                    MigrationDetails details = info.getDetails();
                                    m_2.c(details);
                                    String migratedRegion = details.getRegion();
                                    // Drops the migrated region's entry before the map is written
                                    // back.
                                    hd.b0_2.b(migratedInfo).remove(migratedRegion);
                                    SharedPreferenceData updatedPreferences = ProfileUpdater.access$getMSharedPreferenceData$p(ProfileUpdater.this);
                                    m_2.c(updatedPreferences);
                                    updatedPreferences.putStringMap(context, "MIGRATED_INFO", migratedInfo);
                                }
                            } catch (Exception e) {
                                te.a_2.a.b(e);
                            }
                            EventBusProvider.getBus().i(ProfileUpdater.access$newProfileData(ProfileUpdater.this, response.a()));
                            return;
                        }
                        // Any status other than "success" posts the body's error and logs it as an
                        // API error.
                        gc.b_2 bus = EventBusProvider.getBus();
                        bus.i(ProfileUpdater.access$newApiError(ProfileUpdater.this, body.getStatus(), body.getErrorMessage(), body.getErrorCode()));
                        ProfileUpdater.access$getEventParams$p(ProfileUpdater.this).put("API", "Update User API");
                        Map params = ProfileUpdater.access$getEventParams$p(ProfileUpdater.this);
                        Context currentContext = ProfileUpdater.access$getMContext$p(ProfileUpdater.this);
                        // The cause for the analytics event is looked up from the error code and
                        // message.
                        String cause = ErrorMessages.getJsonErrorMsgFromAsset(currentContext, body.getErrorCode(), body.getErrorMessage());
                        m_2.e(cause, "getJsonErrorMsgFromAsset\u2026                        )");
                        params.put("cause", cause);
                        eventName = Analytics.UPDATE_USER_API_ERROR;
                    } else {
                        // A null response posts nothing and logs nothing.
                        if (response == null) {
                            return;
                        }
                        // Status and message get the same text; the code is the status value as a
                        // string.
                        EventBusProvider.getBus().i(ProfileUpdater.access$newApiError(ProfileUpdater.this, response.f().t(), response.f().t(), String.valueOf(response.f().f())));
                        ProfileUpdater.access$getEventParams$p(ProfileUpdater.this).put("API", "Update User API");
                        Map params = ProfileUpdater.access$getEventParams$p(ProfileUpdater.this);
                        String cause = ErrorMessages.getJsonErrorMsgFromAsset(ProfileUpdater.access$getMContext$p(ProfileUpdater.this), String.valueOf(response.f().f()), response.e());
                        m_2.e(cause, "getJsonErrorMsgFromAsset\u2026                        )");
                        params.put("cause", cause);
                        // Only HTTP errors add status-code to the shared params.
                        ProfileUpdater.access$getEventParams$p(ProfileUpdater.this).put("status-code", String.valueOf(response.f().f()));
                        eventName = Analytics.UPDATE_USER_HTTP_ERROR;
                    }
                    // Both error branches share this one log call; the event name tells them
                    // apart.
                    Analytics.logEvent(eventName, ProfileUpdater.access$getEventParams$p(ProfileUpdater.this));
                }

                @Override
                public void b(qe.b_2<ProfileDataResponse> apiCall, Throwable e) {
                    if (ProfileUpdater.access$getMProgressDialog$p(ProfileUpdater.this) != null) {
                        AuthView progressDialog = ProfileUpdater.access$getMProgressDialog$p(ProfileUpdater.this);
                        m_2.c(progressDialog);
                        progressDialog.hideProgress();
                    }
                    if (e != null) {
                        // A missing photo file means storage access is not granted yet
                        if (pd.g_2.t(e.toString(), "java.io.FileNotFoundException", false, 2, null)) {
                            ProfileUpdater.access$requestStoragePermission(ProfileUpdater.this);
                        } else {
                            // Any other failure posts the exception message as both status and
                            // message, with code "ENO01".
                            EventBusProvider.getBus().i(ProfileUpdater.access$newApiError(ProfileUpdater.this, e.getMessage(), e.getMessage(), "ENO01"));
                        }
                    }
                }
            });
        }
    }
}
