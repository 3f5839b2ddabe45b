/*
 * Builds the request body for fetching regions. Callers fill a Builder step by step, and build()
 * passes it to the constructor, which copies each value into final fields that Gson serializes
 * under hyphenated keys. The Android Context and SharedPreferenceData go up to the ApiRequest base
 * class, and the device id goes through that base class's setter instead of a field here. Call
 * build() only after context and config are set, since the constructor throws if either is null.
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

public final class GetRegionsBody extends ApiRequest {

    /**
     * Collects the request values in mutable fields; nothing is checked until build(), apart from
     * language, which must not be null.
     */
    public static final class Builder {

        @Expose
        @SerializedName(value = "identifier")
        private String identifier;

        @Expose
        @SerializedName(value = "identifier-type")
        private String identifierType;

        @Expose
        @SerializedName(value = "device-id")
        private String deviceId;

        @Expose
        @SerializedName(value = "app-version")
        private String appVersion;

        @Expose
        @SerializedName(value = "app-type")
        private String appType;

        @Expose
        @SerializedName(value = "device-timezone")
        private String deviceTimezone;

        @Expose
        @SerializedName(value = "language")
        private String language;

        @Expose
        @SerializedName(value = "region")
        private String region;

        @Expose
        @SerializedName(value = "request-timestamp")
        private String requestTimestamp;

        private Context context;
        private SharedPreferenceData config;

        /**
         * Creates a new body from the builder's current values on every call, so later setter
         * calls do not change bodies already built.
         */
        public final GetRegionsBody build() { return new GetRegionsBody(this); }

        public final String getAppType() {
            return this.appType;
        }
        public final String getAppVersion() {
            return this.appVersion;
        }
        public final Context getContext() {
            return this.context;
        }
        public final String getDeviceId() {
            return this.deviceId;
        }
        public final String getDeviceTimezone() {
            return this.deviceTimezone;
        }
        public final String getIdentifier() {
            return this.identifier;
        }
        public final String getIdentifierType() {
            return this.identifierType;
        }
        public final String getLanguage() {
            return this.language;
        }
        public final String getRegion() {
            return this.region;
        }
        public final String getRequestTimestamp() {
            return this.requestTimestamp;
        }
        public final SharedPreferenceData getConfig() { return this.config; }

        public final Builder setAppType(String appType) {
            this.appType = appType;
            return this;
        }

        public final Builder setAppVersion(String appVersion) {
            this.appVersion = appVersion;
            return this;
        }
        public final Builder setContext(Context context) {
            this.context = context;
            return this;
        }
        public final Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }
        /**
         * Reads the zone id from a new DateUtils when called, not at build time; a builder reused
         * later keeps the earlier zone until this is called again.
         */
        public final Builder setDefaultDeviceTimezone() {
            this.deviceTimezone = new DateUtils().getTimeZoneId();
            return this;
        }
        public final Builder setIdentifier(String identifier) {
            this.identifier = identifier;
            return this;
        }
        public final Builder setIdentifierType(String identifierType) {
            this.identifierType = identifierType;
            return this;
        }
        /**
         * Throws at once on a null language, so a missing value fails at this call instead of
         * reaching the request.
         */
        public final Builder setLanguage(String language) {
            Intrinsics.checkNotNullParameter(language, "language");
            this.language = language;
            return this;
        }
        /**
         * The timestamp is fixed the moment this runs, so call it right before build() when the
         * request should carry the send time. For example, a builder stamped and then built a
         * minute later still sends the earlier stamp.
         */
        public final Builder setDefaultRequestTimestamp() {
            this.requestTimestamp = new DateUtils().nowIsoUtc();
            return this;
        }
        public final Builder setConfig(SharedPreferenceData config) {
            this.config = config;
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
    @SerializedName(value = "identifier-type")
    private final String identifierType;

    @Expose
    @SerializedName(value = "device-timezone")
    private final String deviceTimezone;

    @Expose
    @SerializedName(value = "language")
    private final String language;

    @Expose
    @SerializedName(value = "request-timestamp")
    private final String requestTimestamp;

    @Expose
    @SerializedName(value = "region")
    private String region;

    @Expose
    @SerializedName(value = "sub-app")
    private String subApp ;

    /**
     * Passes context and config to ApiRequest first, because Java requires super to come first,
     * and only then checks both for null. A missing one therefore throws after the base
     * constructor has already run with it.
     */
    public GetRegionsBody(Builder getRegionsBodyDataBuilder) {
        super(getRegionsBodyDataBuilder.getContext(), getRegionsBodyDataBuilder.getConfig());
        Intrinsics.checkNotNull(getRegionsBodyDataBuilder.getContext());
        Intrinsics.checkNotNull(getRegionsBodyDataBuilder.getConfig());

        this.appVersion = getRegionsBodyDataBuilder.getAppVersion();
        this.appType = getRegionsBodyDataBuilder.getAppType();
        this.identifier = getRegionsBodyDataBuilder.getIdentifier();
        this.identifierType = getRegionsBodyDataBuilder.getIdentifierType();
        // The device id is stored through the inherited ApiRequest setter rather than in a field
        // of this class.
        this.setDeviceId(getRegionsBodyDataBuilder.getDeviceId());
        this.deviceTimezone = getRegionsBodyDataBuilder.getDeviceTimezone();
        this.language = getRegionsBodyDataBuilder.getLanguage();
        this.requestTimestamp = getRegionsBodyDataBuilder.getRequestTimestamp();
        this.region = getRegionsBodyDataBuilder.getRegion();

        String from = "";
        if(!AppUtils.isNullOrEmpty(from)) {
            this.subApp = from;
        }
    }
}
