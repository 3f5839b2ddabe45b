/*
 * Builds the body of a device registration call. Callers set app, token, locale and region values
 * on the nested Builder, then build() copies them into a new request whose ApiRequest parent gets
 * a Context and a fresh SharedPreferenceData. The hyphenated SerializedName keys set the JSON
 * names Gson writes. Timezone and timestamp are read from DateUtils when their builder methods
 * run, not at build time, so call withRequestTimestamp just before build if the stamp should match
 * send time.
 */
package app.network.model;

import android.content.Context;

import app.account.SharedPreferenceData;
import app.network.ApiRequest;
import app.util.AppUtils;
import app.util.DateUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RegisterDeviceRequest extends ApiRequest {
    @Expose
    @SerializedName("app-version")
    private String appVersion;
    @Expose
    @SerializedName("app-type")
    private String appType;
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
    @Expose
    @SerializedName("sub-app")
    private String subApp;


    /**
     * Takes each builder value by reference, and any builder method left uncalled leaves its field
     * null. Unlike the other request types here, this one gets no credentials from the builder: a
     * new SharedPreferenceData is made for each request.
     */
    private RegisterDeviceRequest(Builder builder) {
        super(builder.context, new SharedPreferenceData());
        this.appVersion = builder.appVersion;
        this.appType = builder.appType;
        this.userToken = builder.userToken;
        this.deviceToken = builder.deviceToken;
        this.deviceTimezone = builder.deviceTimezone;
        this.language = builder.language;
        this.requestTimestamp = builder.requestTimestamp;
        this.region = builder.region;

        // sub-app is only sent when a value is set
        String subAppVal = "";
        if (!AppUtils.isNullOrEmpty(subAppVal)) {
            this.subApp = subAppVal;
        }
    }

    /**
     * The Builder is mutable and can be reused. Calling build() twice gives two requests that
     * share the same string values, and setters called after a build do not change a request
     * already built.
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
        @SerializedName("region")
        private String region;
        @Expose
        @SerializedName("request-timestamp")
        private String requestTimestamp;

        public Builder withDeviceToken(String token) {
            deviceToken = token;
            return this;
        }

        public Builder withUserToken(String token) {
            userToken = token;
            return this;
        }


        public Builder withAppVersion(String version) {
            appVersion = version;
            return this;
        }

        public Builder withAppType(String type) {
            appType = type;
            return this;
        }


        /**
         * Takes no argument: the zone ID is whatever DateUtils reports for the device when this
         * runs.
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

        public Builder withRequestTimestamp() {
            DateUtils dt = new DateUtils();
            requestTimestamp = dt.nowIsoUtc();
            return this;
        }

        /**
         * Without this call the context stays null and is passed to ApiRequest as null.
         */
        public Builder withContext(Context context) {
            this.context = context;
            return this;
        }
        public RegisterDeviceRequest build() {
            return new RegisterDeviceRequest(this);
        }

    }
}
