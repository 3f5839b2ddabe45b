/*
 * Collects the update-user values in a Builder and has build copy them into a request whose
 * hyphenated keys Gson writes out. The context and preferences go to the ApiRequest superclass
 * constructor, not into the JSON fields. A setter that is never called leaves its field null.
 * Setters overwrite each other in call order, so whichever of requestKey/requestValue and
 * apiRequest runs last decides request-key and request-value. The time zone and timestamp are read
 * when their builder methods run, not at build or send time.
 */
package api;

import android.content.Context;

import app.account.SharedPreferenceData;
import app.migration.MigrationInfo;
import app.network.ApiRequest;
import app.util.DateUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of update-user (sent as the multipart part "json"). ProfileUpdater passes the app version
 * (firstName), app type (lastName), user token (email) and device token (phoneNumber); the keys
 * follow those values. A value given through an ApiRequest travels as request-key and
 * request-value: key "phone" with the number, or the token's type (e.g. "sso") with the token.
 */
public class UpdateUserRequest extends ApiRequest {
    @Expose
    @SerializedName("language")
    private String language;
    @Expose
    @SerializedName("app-version")
    private String appVersion;
    @Expose
    @SerializedName("app-type")
    private String appType;
    @Expose
    @SerializedName("user-token")
    private String userToken;
    @Expose
    @SerializedName("device-token")
    private String deviceToken;
    @Expose
    @SerializedName("action")
    private String action;
    @Expose
    @SerializedName("photo-id")
    private String photoId;
    @Expose
    @SerializedName("photo-url")
    private String photoUrl;
    /**
     * Set either directly or, both at once, by Builder.apiRequest.
     */
    @Expose
    @SerializedName("request-key")
    private String requestKey;
    @Expose
    @SerializedName("request-value")
    private String requestValue;
    @Expose
    @SerializedName("migration-info")
    private MigrationInfo migrationInfo;
    @Expose
    @SerializedName("device-timezone")
    private String deviceTimezone;
    @Expose
    @SerializedName("request-timestamp")
    private String requestTimestamp;

    /**
     * Private, so a request can only be made through Builder.build. Context and preferences are
     * passed up unchanged, even if the builder never received them.
     */
    private UpdateUserRequest(Builder builder) {
        super(builder.context, builder.sharedPreferenceData);
        language = builder.language;
        appVersion = builder.appVersion;
        appType = builder.appType;
        userToken = builder.userToken;
        deviceToken = builder.deviceToken;
        action = builder.action;
        photoId = builder.photoId;
        photoUrl = builder.photoUrl;
        requestKey = builder.requestKey;
        requestValue = builder.requestValue;
        migrationInfo = builder.migrationInfo;
        deviceTimezone = builder.deviceTimezone;
        requestTimestamp = builder.requestTimestamp;
    }

    public static class Builder {
        private Context context;
        private SharedPreferenceData sharedPreferenceData;
        /**
         * Each starts as null and stays null in the built request unless its setter is called.
         */
        private String language, appVersion, appType, userToken, deviceToken, action, photoId, photoUrl, requestKey, requestValue;
        private String deviceTimezone, requestTimestamp;
        private MigrationInfo migrationInfo;

        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        public Builder sharedPreferenceData(SharedPreferenceData sharedPreferenceData) {
            this.sharedPreferenceData = sharedPreferenceData;
            return this;
        }

        public Builder language(String language) {
            this.language = language;
            return this;
        }

        /**
         * Despite its name, this setter writes app-version. In the same way, lastName, email and
         * phoneNumber each fill the field assigned in their own bodies.
         */
        public Builder firstName(String appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        public Builder lastName(String appType) {
            this.appType = appType;
            return this;
        }

        public Builder email(String userToken) {
            this.userToken = userToken;
            return this;
        }

        public Builder phoneNumber(String deviceToken) {
            this.deviceToken = deviceToken;
            return this;
        }

        public Builder action(String action) {
            this.action = action;
            return this;
        }

        public Builder photoId(String photoId) {
            this.photoId = photoId;
            return this;
        }

        public Builder photoUrl(String photoUrl) {
            this.photoUrl = photoUrl;
            return this;
        }

        public Builder requestKey(String requestKey) {
            this.requestKey = requestKey;
            return this;
        }

        public Builder requestValue(String requestValue) {
            this.requestValue = requestValue;
            return this;
        }

        /** Takes the token and its type from the request, if there is one. */
        public Builder apiRequest(ApiRequest apiRequest) {
            // With a null request, any earlier requestKey and requestValue are kept. A non-null
            // request replaces both, even when its type or token is null. A later requestKey or
            // requestValue call then overrides the value taken here.
            if (apiRequest != null) {
                this.requestKey = apiRequest.getType();
                this.requestValue = apiRequest.getToken();
            }
            return this;
        }

        public Builder migrationInfo(MigrationInfo migrationInfo) {
            this.migrationInfo = migrationInfo;
            return this;
        }

        /** Reads the zone id when called. */
        public Builder withDeviceInfo() {
            // Each call creates a new DateUtils and reads the zone at that moment. A builder kept
            // and built again later still carries the zone from this call.
            this.deviceTimezone = new DateUtils().getTimeZoneId();
            return this;
        }

        /** Records the time of the call as the request time. */
        public Builder withAppVersion() {
            // If the request is built and sent some time after this call, request-timestamp shows
            // this earlier moment. Call it last, just before build, for the closest time.
            this.requestTimestamp = new DateUtils().nowIsoUtc();
            return this;
        }

        /**
         * Each call makes a new request from the builder's current values, so one builder can
         * produce several requests. Strings are immutable, but the MigrationInfo reference is
         * shared between the builder and every request built from it.
         */
        public UpdateUserRequest build() {
            return new UpdateUserRequest(this);
        }
    }
}
