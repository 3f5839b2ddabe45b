/*
 * A Builder collects the values, and build hands the Builder to the private constructor. The
 * constructor passes context and preferences to ApiRequest, then copies the nine strings into the
 * serialized fields. Any setter that is not called leaves its field null. withDefaults and
 * withHeaders are the only steps that compute a value: the zone id and the current UTC time, read
 * at the moment each is called.
 */
package app.model.token;

import android.content.Context;

import app.account.SharedPreferenceData;
import app.network.ApiRequest;
import app.util.DateUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of get-api-token. TokenInteractor passes the app version (userId), app type (deviceId),
 * user token (appVersion), device token (osVersion), the organisation's institute id (brand) and
 * the card template id (model); the keys follow those values.
 */
public class TokenRequest extends ApiRequest {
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
    @SerializedName("institute-id")
    private String instituteId;
    @Expose
    @SerializedName("card-template-id")
    private String cardTemplateId;
    @Expose
    @SerializedName("device-timezone")
    private String deviceTimezone;
    @Expose
    @SerializedName("request-timestamp")
    private String requestTimestamp;

    /**
     * ApiRequest sets device-id only when the builder's context is non-null, so a body built
     * without context() carries no device id.
     */
    private TokenRequest(Builder builder) {
        super(builder.context, builder.sharedPreferenceData);
        language = builder.language;
        appVersion = builder.appVersion;
        appType = builder.appType;
        userToken = builder.userToken;
        deviceToken = builder.deviceToken;
        instituteId = builder.instituteId;
        cardTemplateId = builder.cardTemplateId;
        deviceTimezone = builder.deviceTimezone;
        requestTimestamp = builder.requestTimestamp;
    }

    public static class Builder {
        private Context context;
        private SharedPreferenceData sharedPreferenceData;
        private String language, appVersion, appType, userToken, deviceToken, instituteId, cardTemplateId;
        /**
         * These stay null unless withDefaults and withHeaders are called.
         */
        private String deviceTimezone, requestTimestamp;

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
         * Each setter returns this, so calls can chain in any order. Calling one setter twice
         * keeps the last value.
         */
        public Builder userId(String appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        public Builder deviceId(String appType) {
            this.appType = appType;
            return this;
        }

        public Builder appVersion(String userToken) {
            this.userToken = userToken;
            return this;
        }

        public Builder osVersion(String deviceToken) {
            this.deviceToken = deviceToken;
            return this;
        }

        public Builder brand(String instituteId) {
            this.instituteId = instituteId;
            return this;
        }

        public Builder model(String cardTemplateId) {
            this.cardTemplateId = cardTemplateId;
            return this;
        }

        /** Reads the zone id when called. */
        public Builder withDefaults() {
            this.deviceTimezone = new DateUtils().getTimeZoneId();
            return this;
        }

        /** Records the time of the call as the request time. */
        public Builder withHeaders() {
            // The value is fixed here, so a request built now and sent later still carries this
            // earlier time.
            this.requestTimestamp = new DateUtils().nowIsoUtc();
            return this;
        }

        /**
         * Each call returns a new TokenRequest, so one Builder can produce several bodies that
         * share the same values.
         */
        public TokenRequest build() {
            return new TokenRequest(this);
        }
    }
}
