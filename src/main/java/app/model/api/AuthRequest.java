/*
 * Builds the authenticate-user body. Values pass through a builder whose method names differ from
 * the keys they fill. The private constructor first runs the ApiRequest constructor with the
 * context and preferences, then copies each builder value across. The time zone and the timestamp
 * are only filled when withDeviceInfo and withAppInfo are called; otherwise they stay null.
 */
package app.model.api;

import android.content.Context;

import app.account.SharedPreferenceData;
import app.network.ApiRequest;
import app.util.DateUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of authenticate-user. The builder's method names do not tell what the callers put in them:
 * AuthPresenter and EmailRequestSender pass, in order, the app version (userName), app type
 * (phone), auth token from check-user (firstName), action (lastName), device id (organization),
 * device type (memberId), device model (cardId), operating system (deviceToken) and region
 * (country); the keys follow those values.
 */
public class AuthRequest extends ApiRequest {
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
    @SerializedName("action")
    private String action;
    @Expose
    @SerializedName("device-type")
    private String deviceType;
    @Expose
    @SerializedName("device-model")
    private String deviceModel;
    @Expose
    @SerializedName("device-os")
    private String deviceOs;
    @Expose
    @SerializedName("region")
    private String region;
    @Expose
    @SerializedName("auth-input")
    private AuthInput authInput;
    @Expose
    @SerializedName("device-timezone")
    private String deviceTimezone;
    @Expose
    @SerializedName("request-timestamp")
    private String requestTimestamp;

    private AuthRequest(Builder builder) {
        // Must come first, as Java requires; the device-id override below then wins over whatever
        // the ApiRequest constructor set.
        super(builder.context, builder.preferences);
        // The override applies only when a device id was given, so a request built without
        // organization keeps the device id from ApiRequest.
        if (builder.deviceId != null) {
            setDeviceId(builder.deviceId);
        }
        language = builder.language;
        appVersion = builder.appVersion;
        appType = builder.appType;
        token = builder.token;
        action = builder.action;
        deviceType = builder.deviceType;
        deviceModel = builder.deviceModel;
        deviceOs = builder.deviceOs;
        region = builder.region;
        authInput = builder.authInput;
        deviceTimezone = builder.deviceTimezone;
        requestTimestamp = builder.requestTimestamp;
    }

    public static class Builder {
        private Context context;
        private SharedPreferenceData preferences;
        /**
         * deviceId has no field of its own in AuthRequest; it reaches the request only through
         * setDeviceId.
         */
        private String language, appVersion, appType, token, action, deviceId, deviceType, deviceModel, deviceOs, region;
        private String deviceTimezone, requestTimestamp;
        private AuthInput authInput;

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

        public Builder userName(String appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        public Builder phone(String appType) {
            this.appType = appType;
            return this;
        }

        public Builder firstName(String token) {
            this.token = token;
            return this;
        }

        public Builder lastName(String action) {
            this.action = action;
            return this;
        }

        /**
         * The value goes to deviceId, which the constructor passes to ApiRequest.setDeviceId and
         * not to any key of this class.
         */
        public Builder organization(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder memberId(String deviceType) {
            this.deviceType = deviceType;
            return this;
        }

        public Builder cardId(String deviceModel) {
            this.deviceModel = deviceModel;
            return this;
        }

        public Builder deviceToken(String deviceOs) {
            this.deviceOs = deviceOs;
            return this;
        }

        public Builder country(String region) {
            this.region = region;
            return this;
        }

        /**
         * Nested under "auth-input"; pass null for an action that sends no profile, since with
         * Gson's defaults a null object is left out.
         */
        public Builder authInput(AuthInput authInput) {
            this.authInput = authInput;
            return this;
        }

        /** Reads the zone id when called. */
        public Builder withDeviceInfo() {
            // A fresh DateUtils is made on each call; only the zone id is kept.
            this.deviceTimezone = new DateUtils().getTimeZoneId();
            return this;
        }

        /** Records the time of the call as the request time. */
        public Builder withAppInfo() {
            // The timestamp is taken here, not in build, so call this just before build so that
            // the request time is close to the send time.
            this.requestTimestamp = new DateUtils().nowIsoUtc();
            return this;
        }

        public AuthRequest build() {
            // Each build makes a new AuthRequest, but all of them share the same AuthInput object.
            return new AuthRequest(this);
        }
    }
}
