/*
 * Builds the auto-register body through a builder whose method names differ from the JSON keys
 * they fill. The constructor runs the ApiRequest constructor with the context and preferences,
 * then copies the nine builder values across. The time zone and the timestamp stay null unless
 * their helpers are called.
 */
package app.model.api;

import android.content.Context;

import app.account.SharedPreferenceData;
import app.network.ApiRequest;
import app.util.DateUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of auto-register. Callers pass the app version (firstName), app type (lastName), the auth
 * token from check-user (phone), the signed token of the SSO sign-in or the invitation (email),
 * the region (ssoToken) and what started the sign-up, "sso" or "card-invite" (ssoProvider); the
 * keys follow those values.
 */
public class RegisterRequest extends ApiRequest {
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
    @SerializedName("token")
    private String token;
    @Expose
    @SerializedName("sso-token")
    private String ssoToken;
    @Expose
    @SerializedName("region")
    private String region;
    @Expose
    @SerializedName("source")
    private String source;
    @Expose
    @SerializedName("device-timezone")
    private String deviceTimezone;
    @Expose
    @SerializedName("request-timestamp")
    private String requestTimestamp;

    private RegisterRequest(Builder builder) {
        // ApiRequest gets the context and preferences first; no device id is overridden here.
        super(builder.context, builder.preferences);
        language = builder.language;
        appVersion = builder.appVersion;
        appType = builder.appType;
        token = builder.token;
        ssoToken = builder.ssoToken;
        region = builder.region;
        source = builder.source;
        deviceTimezone = builder.deviceTimezone;
        requestTimestamp = builder.requestTimestamp;
    }

    public static class Builder {
        private Context context;
        private SharedPreferenceData preferences;
        private String language, appVersion, appType, token, ssoToken, region, source, deviceTimezone, requestTimestamp;

        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        public Builder preferences(SharedPreferenceData preferences) {
            this.preferences = preferences;
            return this;
        }

        public Builder locale(String locale) {
            this.language = locale;
            return this;
        }

        public Builder firstName(String appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        public Builder lastName(String appType) {
            this.appType = appType;
            return this;
        }

        /**
         * The check-user auth token goes to "token".
         */
        public Builder phone(String token) {
            this.token = token;
            return this;
        }

        /**
         * The signed token goes to "sso-token"; it is the value the server checks, while
         * ssoProvider only names where it came from.
         */
        public Builder email(String ssoToken) {
            this.ssoToken = ssoToken;
            return this;
        }

        /**
         * Despite the name, this sets "region"; the parameter name gives the key.
         */
        public Builder ssoToken(String region) {
            this.region = region;
            return this;
        }

        /**
         * The source text, for example "card-invite", is sent as given; no value is checked here.
         */
        public Builder ssoProvider(String source) {
            this.source = source;
            return this;
        }

        /** Reads the zone id when called. */
        public Builder withDeviceInfo() {
            this.deviceTimezone = new DateUtils().getTimeZoneId();
            return this;
        }

        /** Records the time of the call as the request time. */
        public Builder withAppInfo() {
            // Taken when called, not when build runs.
            this.requestTimestamp = new DateUtils().nowIsoUtc();
            return this;
        }

        public RegisterRequest build() {
            return new RegisterRequest(this);
        }
    }
}
