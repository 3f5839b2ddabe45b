/*
 * Builds a request that carries a list of token strings along with the app, device, user, locale
 * and region values the other request bodies also send. The nested Builder gathers values, build()
 * copies them into a new request, and the ApiRequest parent receives the builder's Context and
 * SharedPreferenceData. Gson names each field by its hyphenated SerializedName key.
 */
package app.network.model;

import android.content.Context;

import app.account.SharedPreferenceData;
import app.network.ApiRequest;
import app.util.DateUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class TokenListRequest extends ApiRequest {
    @Expose
    @SerializedName("app-version")
    private String appVersion;
    @Expose
    @SerializedName("sub-app")
    private String subApp;
    @Expose
    @SerializedName("app-type")
    private String appType;
    /**
     * Stays null unless withTokens supplied a list; the constructor overwrites the initializer in
     * every case.
     */
    @Expose
    @SerializedName("tokens")
    private ArrayList<String> tokens = null;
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
    @SerializedName("region")
    private String region;
    @Expose
    @SerializedName("request-timestamp")
    private String requestTimestamp;


    /**
     * Stores references, not copies. The tokens list here is the same ArrayList given to
     * withTokens, so adding to that list after build changes what this request holds.
     */
    private TokenListRequest(Builder builder) {
        super(builder.context, builder.credentials);
        this.appVersion = builder.appVersion;
        this.appType = builder.appType;
        this.subApp = builder.subApp;
        this.tokens = builder.tokens;
        this.deviceToken = builder.deviceToken;
        this.userToken = builder.userToken;
        this.deviceTimezone = builder.deviceTimezone;
        this.language = builder.language;
        this.requestTimestamp = builder.requestTimestamp;
        this.region = builder.region;

    }

    /**
     * Each setter returns this Builder for chaining, and repeating a setter replaces the earlier
     * value. One Builder can build several requests that all share the same tokens list.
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
        @SerializedName("tokens")
        private ArrayList<String> tokens = null;
        @Expose
        @SerializedName("sub-app")
        private String subApp;
        @Expose
        @SerializedName("device-timezone")
        private String deviceTimezone;
        @Expose
        @SerializedName("language")
        private String language;
        @Expose
        @SerializedName("region")
        private String region;
        @Expose
        @SerializedName("request-timestamp")
        private String requestTimestamp;
        /**
         * This is not a JSON field of the request; the constructor only passes it on to
         * ApiRequest.
         */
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
         * A null or empty list is stored as given, with no check made here.
         */
        public  Builder withTokens(ArrayList<String> tokenList){
            this.tokens = tokenList;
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
         * Takes no argument: the zone ID comes from DateUtils for the device at call time.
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

        public Builder withRegion(String region) {
            this.region = region;
            return this;
        }

        /**
         * The stamp reflects when this method runs, not when build() or the send happens.
         */
        public Builder withRequestTimestamp() {
            DateUtils dt = new DateUtils();
            requestTimestamp = dt.nowIsoUtc();
            return this;
        }

        /**
         * Without this call the context is null when handed to ApiRequest.
         */
        public Builder withContext(Context context) {
            this.context = context;
            return this;
        }
        public TokenListRequest build() {
            return new TokenListRequest(this);
        }


    }
}
