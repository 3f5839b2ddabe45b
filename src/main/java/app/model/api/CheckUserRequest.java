/*
 * Builds the check-user body through a builder whose method names differ from the JSON keys they
 * fill. The constructor runs the ApiRequest constructor with the context and preferences, then
 * copies the eight builder values across. Any value that is never set stays null.
 */
package app.model.api;

import android.content.Context;

import app.account.SharedPreferenceData;
import app.network.ApiRequest;
import app.util.DateUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of check-user. Callers pass, in order, the app version (email), app type (phone), the
 * e-mail, phone number or token looked up (firstName) and its type, e.g. "email" (lastName); the
 * keys follow those values.
 */
public class CheckUserRequest extends ApiRequest {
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
    @SerializedName("identifier")
    private String identifier;
    @Expose
    @SerializedName("identifier-type")
    private String identifierType;
    @Expose
    @SerializedName("device-timezone")
    private String deviceTimezone;
    @Expose
    @SerializedName("request-timestamp")
    private String requestTimestamp;

    private CheckUserRequest(Builder builder) {
        // ApiRequest gets the context and preferences before any field is copied; unlike
        // AuthRequest, no device id is overridden afterwards.
        super(builder.context, builder.preferences);
        language = builder.language;
        region = builder.region;
        appVersion = builder.appVersion;
        appType = builder.appType;
        identifier = builder.identifier;
        identifierType = builder.identifierType;
        deviceTimezone = builder.deviceTimezone;
        requestTimestamp = builder.requestTimestamp;
    }

    public static class Builder {
        private Context context;
        private SharedPreferenceData preferences;
        private String language, region, appVersion, appType, identifier, identifierType, deviceTimezone, requestTimestamp;

        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        public Builder preferences(SharedPreferenceData preferences) {
            this.preferences = preferences;
            return this;
        }

        /**
         * region and locale fill the keys of the same meaning; they are the only two plain
         * mappings besides the two helpers.
         */
        public Builder region(String region) {
            this.region = region;
            return this;
        }

        public Builder locale(String locale) {
            this.language = locale;
            return this;
        }

        /**
         * The parameter name, not the method name, tells which key is filled: this sets
         * "app-version".
         */
        public Builder email(String appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        public Builder phone(String appType) {
            this.appType = appType;
            return this;
        }

        /**
         * The looked-up value itself, for example an e-mail address; lastName must then carry the
         * matching type, such as "email", or the server cannot read it.
         */
        public Builder firstName(String identifier) {
            this.identifier = identifier;
            return this;
        }

        public Builder lastName(String identifierType) {
            this.identifierType = identifierType;
            return this;
        }

        /** Reads the zone id when called. */
        public Builder withDeviceInfo() {
            // Fresh DateUtils on each call; without this call "device-timezone" stays null.
            this.deviceTimezone = new DateUtils().getTimeZoneId();
            return this;
        }

        /** Records the time of the call as the request time. */
        public Builder withAppInfo() {
            // Taken when called, so a builder kept and reused carries an old timestamp unless this
            // is called again.
            this.requestTimestamp = new DateUtils().nowIsoUtc();
            return this;
        }

        public CheckUserRequest build() {
            return new CheckUserRequest(this);
        }
    }
}
