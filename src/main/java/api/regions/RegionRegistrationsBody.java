/*
 * Builds the request body for registering against a region: language, app version and type,
 * identifier, device time zone, timestamp and an Authentication object. The Builder collects
 * values through chained setters, and build() hands it to the constructor. The constructor passes
 * context and config to ApiRequest, throws if either is null, and copies the rest into final
 * fields that Gson serializes under hyphenated keys. It carries no device id, tokens or region
 * fields.
 */
package api.regions;

import android.content.Context;

import app.network.ApiRequest;
import kotlin.jvm.internal.Intrinsics;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import app.account.SharedPreferenceData;
import app.util.AppUtils;
import app.util.DateUtils;

public final class RegionRegistrationsBody extends ApiRequest {

    /**
     * No setter here checks for null, so any missing value passes to the body as null.
     */
    public static final class Builder {

        @Expose
        @SerializedName(value = "language")
        private String language;

        @Expose
        @SerializedName(value = "app-version")
        private String appVersion;

        @Expose
        @SerializedName(value = "app-type")
        private String appType;

        @Expose
        @SerializedName(value = "identifier")
        private String identifier;

        @Expose
        @SerializedName(value = "device-timezone")
        private String deviceTimezone;

        @Expose
        @SerializedName(value = "timestamp")
        private String timestamp;

        /**
         * Nested Authentication object, which Gson serializes as a JSON object holding alg and tag
         * under the authentication key.
         */
        @Expose
        @SerializedName(value = "authentication")
        private Authentication authentication;

        public final RegionRegistrationsBody build() { return new RegionRegistrationsBody(this); }

        private Context context;
        private SharedPreferenceData config;

        // Getters
        public final String getAppType() {
            return this.appType;
        }
        public final String getAppVersion() {
            return this.appVersion;
        }
        public final Authentication getAuthentication() {
            return this.authentication;
        }
        public final Context getContext() {
            return this.context;
        }
        public final String getDeviceTimezone() {
            return this.deviceTimezone;
        }
        public final String getIdentifier() {
            return this.identifier;
        }
        public final String getLanguage() {
            return this.language;
        }
        public final SharedPreferenceData getConfig() { return this.config; }
        public final String getTimestamp() {
            return this.timestamp;
        }


        // Setters
        public final Builder setAppType(String appType) {
            this.appType = appType;
            return this;
        }
        public final Builder setAppVersion(String appVersion) {
            this.appVersion = appVersion;
            return this;
        }
        /**
         * Stores the Authentication by reference, so setting its algorithm or tag afterwards, even
         * after build(), changes the object the body holds.
         */
        public final Builder setAuthentication(Authentication authentication) {
            this.authentication = authentication;
            return this;
        }
        public final Builder setContext(Context context) {
            this.context = context;
            return this;
        }
        /**
         * Reads the zone id once, at the moment of the call; build() does not refresh it.
         */
        public final Builder setDefaultDeviceTimezone() {
            this.deviceTimezone = new DateUtils().getTimeZoneId();
            return this;
        }
        public final Builder setIdentifier(String identifier) {
            this.identifier = identifier;
            return this;
        }
        public final Builder setLanguage(String language) {
            this.language = language;
            return this;
        }
        public final Builder setConfig(SharedPreferenceData config) {
            this.config = config;
            return this;
        }
        /**
         * Fixes the timestamp at call time, so call it just before build() to send the current
         * time; a builder built twice with no new call repeats the same stamp.
         */
        public final Builder setDefaultTimestamp() {
            this.timestamp = new DateUtils().nowIsoUtc();
            return this;
        }
    }

    @Expose
    @SerializedName(value = "app-version")
    private final String appVersion;

    @Expose
    @SerializedName(value = "app-type")
    private final String appType;

    @Expose
    @SerializedName(value = "identifier")
    private final String identifier;

    @Expose
    @SerializedName(value = "device-timezone")
    private final String deviceTimezone;

    @Expose
    @SerializedName(value = "language")
    private final String language;

    @Expose
    @SerializedName(value = "timestamp")
    private final String timestamp;

    @Expose
    @SerializedName(value = "authentication")
    private final Authentication authentication;

    @Expose
    @SerializedName(value = "sub-app")
    private String subApp ;

    /**
     * Because super must come first, ApiRequest receives context and config before the null checks
     * below, which then throw if either is missing.
     */
    public RegionRegistrationsBody(Builder regionRegistrationsBodyDataBuilder) {
        super(regionRegistrationsBodyDataBuilder.getContext(), regionRegistrationsBodyDataBuilder.getConfig());
        Intrinsics.checkNotNull(regionRegistrationsBodyDataBuilder.getContext());
        Intrinsics.checkNotNull(regionRegistrationsBodyDataBuilder.getConfig());

        this.language = regionRegistrationsBodyDataBuilder.getLanguage();
        this.appVersion = regionRegistrationsBodyDataBuilder.getAppVersion();
        this.appType = regionRegistrationsBodyDataBuilder.getAppType();
        this.identifier = regionRegistrationsBodyDataBuilder.getIdentifier();
        this.deviceTimezone = regionRegistrationsBodyDataBuilder.getDeviceTimezone();
        this.timestamp = regionRegistrationsBodyDataBuilder.getTimestamp();
        this.authentication = regionRegistrationsBodyDataBuilder.getAuthentication();

        String from = "";
        if(!AppUtils.isNullOrEmpty(from)) {
            this.subApp = from;
        }
    }
}
