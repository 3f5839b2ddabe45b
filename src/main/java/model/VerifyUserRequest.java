/*
 * The verify-user request is filled through the nested Builder and copied by the private
 * constructor, so Builder.build is the only way to make one. Each setter stores one value and
 * returns the builder for chaining, and any field never set stays null. enableDefaults and
 * enableFlags take no argument: they compute the time zone and the timestamp from DateUtils at the
 * moment they are called, not when the request is sent.
 */
package model;

import android.content.Context;

import app.account.SharedPreferenceData;
import app.network.ApiRequest;
import app.util.DateUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of verify-user. VerifyUserClient.verify passes the app version (token), app type (userId),
 * the auth token from authenticate-user (email) and the typed code (code); the keys follow those
 * values. verifyExtended passes no code but the action (transactionId), user token (deviceId) and
 * device token (phone) of the signed-in account.
 */
public class VerifyUserRequest extends ApiRequest {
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
    @SerializedName("code")
    private String code;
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
    @SerializedName("device-timezone")
    private String deviceTimezone;
    @Expose
    @SerializedName("request-timestamp")
    private String requestTimestamp;

    /**
     * Copies every builder value once, at build time; setting the builder again afterwards does
     * not change a request already built.
     */
    private VerifyUserRequest(Builder builder) {
        super(builder.context, builder.preferences);
        language = builder.language;
        region = builder.region;
        appVersion = builder.appVersion;
        appType = builder.appType;
        token = builder.token;
        code = builder.code;
        action = builder.action;
        userToken = builder.userToken;
        deviceToken = builder.deviceToken;
        deviceTimezone = builder.deviceTimezone;
        requestTimestamp = builder.requestTimestamp;
    }

    /**
     * Holds the values until build. context and preferences go to the ApiRequest constructor, and
     * the other strings go to the serialized fields.
     */
    public static class Builder {
        private Context context;
        private SharedPreferenceData preferences;
        /**
         * These names match the request fields they fill, not the setters that fill them: token()
         * writes appVersion, email() writes token, deviceId() writes userToken, and so on.
         */
        private String language, region, appVersion, appType, token, code, action, userToken, deviceToken;
        private String deviceTimezone, requestTimestamp;

        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        public Builder preferences(SharedPreferenceData preferences) {
            this.preferences = preferences;
            return this;
        }

        public Builder language(String language) {
            this.language = language;
            return this;
        }

        public Builder region(String region) {
            this.region = region;
            return this;
        }

        public Builder token(String appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        public Builder userId(String appType) {
            this.appType = appType;
            return this;
        }

        public Builder email(String token) {
            this.token = token;
            return this;
        }

        public Builder code(String code) {
            this.code = code;
            return this;
        }

        public Builder transactionId(String action) {
            this.action = action;
            return this;
        }

        public Builder deviceId(String userToken) {
            this.userToken = userToken;
            return this;
        }

        public Builder phone(String deviceToken) {
            this.deviceToken = deviceToken;
            return this;
        }

        /** Reads the zone id when called. */
        public Builder enableDefaults() {
            this.deviceTimezone = new DateUtils().getTimeZoneId();
            return this;
        }

        /** Records the time of the call as the request time. */
        public Builder enableFlags() {
            // Calling this twice keeps the later time, and a builder reused for a second request
            // keeps the old time unless this is called again.
            this.requestTimestamp = new DateUtils().nowIsoUtc();
            return this;
        }

        /**
         * Nothing is checked here. A builder with no calls gives a request whose strings, context
         * and preferences are all null.
         */
        public VerifyUserRequest build() {
            return new VerifyUserRequest(this);
        }
    }
}
