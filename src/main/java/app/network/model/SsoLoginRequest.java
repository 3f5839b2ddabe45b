/*
 * Builds the body of a single sign-on login call. The nested Builder collects app, token, card,
 * locale and region values, and build() copies them into a new request whose ApiRequest parent
 * gets the builder's Context and SharedPreferenceData. Gson writes each field under its hyphenated
 * SerializedName key. The constructor always sets the source key to "sso", whatever the builder
 * holds.
 */
package app.network.model;

import android.content.Context;

import app.account.SharedPreferenceData;
import app.network.ApiRequest;
import app.util.DateUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SsoLoginRequest extends ApiRequest {
    @Expose
    @SerializedName("app-version")
    private String appVersion;
    @Expose
    @SerializedName("app-type")
    private String appType;
    @Expose
    @SerializedName("sub-app")
    private String subApp;
    /**
     * The null initializer never survives construction. The constructor always overwrites it with
     * the builder's token, which is null unless withToken was called.
     */
    @Expose
    @SerializedName("token")
    private String token = null;
    @Expose
    @SerializedName("device-token")
    private String deviceToken;
    @Expose
    @SerializedName("user-token")
    private String userToken;
    @Expose
    @SerializedName("device-timezone")
    private String deviceTimezone;
    @Expose
    @SerializedName("language")
    private String language;
    @Expose
    @SerializedName("request-timestamp")
    private String requestTimestamp;
    @Expose
    @SerializedName("card-id")
    private String cardId;
    @Expose
    @SerializedName("source")
    private String source;
    @Expose
    @SerializedName("region")
    private String region;


    /**
     * Copies the builder's references one for one. A request built from a builder with nothing set
     * has every field null except source.
     */
    private SsoLoginRequest(Builder builder) {
        super(builder.context, builder.credentials);
        this.appVersion = builder.appVersion;
        this.appType = builder.appType;
        this.subApp = builder.subApp;
        this.token = builder.token;
        this.deviceToken = builder.deviceToken;
        this.userToken = builder.userToken;
        this.deviceTimezone = builder.deviceTimezone;
        this.language = builder.language;
        this.requestTimestamp = builder.requestTimestamp;
        this.cardId = builder.cardId;
        // This value is fixed here rather than taken from the builder, which has no source setter,
        // so every SsoLoginRequest carries source sso.
        this.source = "sso";
        this.region = builder.region;

    }

    /**
     * Chained setters return this Builder. Calling one twice keeps only the last value, and
     * build() can be called more than once to make separate requests from the same values.
     */
    public static class Builder {
        private Context context;
        @Expose
        @SerializedName("device-token")
        private String deviceToken;
        @Expose
        @SerializedName("user-token")
        private String userToken;
        @Expose
        @SerializedName("app-version")
        private String appVersion;
        @Expose
        @SerializedName("app-type")
        private String appType;
        @Expose
        @SerializedName("device-timezone")
        private String deviceTimezone;
        @Expose
        @SerializedName("language")
        private String language;
        @Expose
        @SerializedName("request-timestamp")
        private String requestTimestamp;
        @Expose
        @SerializedName("card-id")
        private String cardId;
        @Expose
        @SerializedName("region")
        private String region;
        @Expose
        @SerializedName("token")
        private String token;
        @Expose
        @SerializedName("sub-app")
        private String subApp;
        private SharedPreferenceData credentials;

        public Builder withDeviceToken(String token) {
            deviceToken = token;
            return this;
        }

        public Builder withUserToken(String token) {
            userToken = token;
            return this;
        }

        public Builder withCredentials(SharedPreferenceData credentials) {
            this.credentials = credentials;
            return this;
        }

        public Builder withAppVersion(String version) {
            appVersion = version;
            return this;
        }

        /**
         * Sets the token key, which is distinct from device-token and user-token; those have their
         * own setters.
         */
        public Builder withToken(String token) {
            this.token = token;
            return this;
        }
        public Builder withAppType(String type) {
            appType = type;
            return this;
        }
        public Builder withSubApp(String app) {
            subApp = app;
            return this;
        }


        /**
         * Reads the device's zone ID from DateUtils at call time.
         */
        public Builder withDeviceTimezone() {
            DateUtils dt = new DateUtils();
            deviceTimezone = dt.getTimeZoneId();
            return this;
        }

        public Builder withLanguage(String language) {
            this.language = language;
            return this;
        }

        public Builder withCardId(String cardId) {
            this.cardId = cardId;
            return this;
        }

        public Builder withRegion(String region) {
            this.region = region;
            return this;
        }

        /**
         * Captures the time now, so a builder prepared early and built later sends the earlier
         * stamp.
         */
        public Builder withRequestTimestamp() {
            DateUtils dt = new DateUtils();
            requestTimestamp = dt.nowIsoUtc();
            return this;
        }

        /**
         * The context stays null unless this is called, and it is passed straight to ApiRequest.
         */
        public Builder withContext(Context context) {
            this.context = context;
            return this;
        }
        public SsoLoginRequest build() {
            return new SsoLoginRequest(this);
        }


    }
}
