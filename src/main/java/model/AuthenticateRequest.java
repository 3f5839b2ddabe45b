/*
 * Collects the fields of one authenticate-user call through the Builder's chained setters. build
 * copies every value into the request, whose constructor first hands the context and preference
 * store to ApiRequest. Several setters store their argument in a field other than the one their
 * name suggests, so each setter's assignment, not its name, decides which JSON key a value is sent
 * under. The timezone and timestamp come from DateUtils only when withDefaults and withSession are
 * called; otherwise they stay null.
 */
package model;

import android.content.Context;

import app.account.SharedPreferenceData;
import app.network.ApiRequest;
import app.util.DateUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of authenticate-user for actions on a signed-in account (unlink-card, unlink-device,
 * add-credential, ...). AccountManager passes the app version (username), app type (password),
 * auth token (deviceId), action (appVersion), user token (deviceModel), device token (osVersion),
 * the card, device, phone or e-mail acted on (locale) and the region (accessToken); the keys
 * follow those values.
 */
public class AuthenticateRequest extends ApiRequest {
    /**
     * Each field is sent under the key in its SerializedName. A field whose setter was never
     * called stays null.
     */
    @Expose
    @SerializedName("language")
    private String language;
    @Expose
    @SerializedName("region")
    private String region;
    @Expose
    @SerializedName("app-version")
    private String appVersion;
    @Expose
    @SerializedName("app-type")
    private String appType;
    @Expose
    @SerializedName("token")
    private String token;
    @Expose
    @SerializedName("action")
    private String action;
    @Expose
    @SerializedName("user-token")
    private String userToken;
    @Expose
    @SerializedName("device-token")
    private String deviceToken;
    @Expose
    @SerializedName("identifier")
    private String identifier;
    @Expose
    @SerializedName("device-timezone")
    private String deviceTimezone;
    @Expose
    @SerializedName("request-timestamp")
    private String requestTimestamp;

    /**
     * Private, so build is the only way to create a request. The ApiRequest constructor gets the
     * builder's context and preferences before any field is copied.
     */
    private AuthenticateRequest(Builder builder) {
        super(builder.context, builder.sharedPreferences);
        language = builder.language;
        region = builder.region;
        appVersion = builder.appVersion;
        appType = builder.appType;
        token = builder.token;
        action = builder.action;
        userToken = builder.userToken;
        deviceToken = builder.deviceToken;
        identifier = builder.identifier;
        deviceTimezone = builder.deviceTimezone;
        requestTimestamp = builder.requestTimestamp;
    }

    public static class Builder {
        private Context context;
        private SharedPreferenceData sharedPreferences;
        private String language, region, appVersion, appType, token, action, userToken, deviceToken, identifier;
        private String deviceTimezone, requestTimestamp;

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
         * Stores its argument as region, which is sent under the region key.
         */
        public Builder accessToken(String region) {
            this.region = region;
            return this;
        }

        /**
         * username fills appVersion, and the setters after it shift the same way: password fills
         * appType, deviceId fills token, and appVersion fills action.
         */
        public Builder username(String appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        public Builder password(String appType) {
            this.appType = appType;
            return this;
        }

        public Builder deviceId(String token) {
            this.token = token;
            return this;
        }

        public Builder appVersion(String action) {
            this.action = action;
            return this;
        }

        /**
         * deviceModel fills userToken, osVersion fills deviceToken, and locale fills identifier.
         */
        public Builder deviceModel(String userToken) {
            this.userToken = userToken;
            return this;
        }

        public Builder osVersion(String deviceToken) {
            this.deviceToken = deviceToken;
            return this;
        }

        public Builder locale(String identifier) {
            this.identifier = identifier;
            return this;
        }

        /** Reads the zone id when called. */
        public Builder withDefaults() {
            this.deviceTimezone = new DateUtils().getTimeZoneId();
            return this;
        }

        /** Records the time of the call as the request time. */
        public Builder withSession() {
            // The time is taken here and not at build or send, so calling withSession before a
            // slow step puts an earlier time in the body.
            this.requestTimestamp = new DateUtils().nowIsoUtc();
            return this;
        }

        public AuthenticateRequest build() {
            return new AuthenticateRequest(this);
        }
    }
}
