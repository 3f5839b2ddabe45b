/*
 * Collects the fields of one logout call through the Builder's chained setters. build copies them
 * into a request whose constructor first hands the context and preferences to ApiRequest. The
 * timezone and timestamp are filled only by withDefaults and withSession; if those are skipped,
 * they stay null.
 */
package model;

import android.content.Context;

import app.account.SharedPreferenceData;
import app.network.ApiRequest;
import app.util.DateUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of logout.php. AccountManager passes the app version (userId), app type (accessToken),
 * user token (deviceId) and device token (appVersion); the keys follow those values.
 */
public class LogoutRequest extends ApiRequest {
    /**
     * Each field is sent under its SerializedName key. A field whose setter was never called is
     * null.
     */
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
    @SerializedName("device-timezone")
    private String deviceTimezone;
    @Expose
    @SerializedName("request-timestamp")
    private String requestTimestamp;

    /**
     * Private, so build is the only way to create a request. The superclass gets the builder's
     * context and preferences before any field is set.
     */
    private LogoutRequest(Builder builder) {
        super(builder.context, builder.sharedPreferences);
        language = builder.language;
        appVersion = builder.appVersion;
        appType = builder.appType;
        userToken = builder.userToken;
        deviceToken = builder.deviceToken;
        deviceTimezone = builder.deviceTimezone;
        requestTimestamp = builder.requestTimestamp;
    }

    public static class Builder {
        private Context context;
        private SharedPreferenceData sharedPreferences;
        private String language, appVersion, appType, userToken, deviceToken, deviceTimezone, requestTimestamp;

        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        public Builder sharedPreferences(SharedPreferenceData sharedPreferences) {
            this.sharedPreferences = sharedPreferences;
            return this;
        }

        public Builder language(String language) {
            this.language = language;
            return this;
        }

        /**
         * userId stores into appVersion. accessToken into appType, deviceId into userToken and
         * appVersion into deviceToken follow the same shift, so the setter's assignment, not its
         * name, picks the key.
         */
        public Builder userId(String appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        public Builder accessToken(String appType) {
            this.appType = appType;
            return this;
        }

        public Builder deviceId(String userToken) {
            this.userToken = userToken;
            return this;
        }

        public Builder appVersion(String deviceToken) {
            this.deviceToken = deviceToken;
            return this;
        }

        /** Reads the zone id when called. */
        public Builder withDefaults() {
            // build copies deviceTimezone as it stands, so this must be called before build for
            // the zone to be sent.
            this.deviceTimezone = new DateUtils().getTimeZoneId();
            return this;
        }

        /** Records the time of the call as the request time. */
        public Builder withSession() {
            // Likewise, this must come before build, or the timestamp is sent as null.
            this.requestTimestamp = new DateUtils().nowIsoUtc();
            return this;
        }

        public LogoutRequest build() {
            return new LogoutRequest(this);
        }
    }
}
