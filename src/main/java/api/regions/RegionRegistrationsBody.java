package api.regions;

import android.content.Context;

import api.ApiRequest;
import hd.m_2;
import ka.a_2;
import ka.c_2;
import prefs.SharedPreferenceData;
import app.util.AppHelpers;
import app.util.DateUtils;

/**
 * Request body for region registrations. It carries an Authentication block, which may be null,
 * alongside the device and app fields.
 */
public final class RegionRegistrationsBody extends ApiRequest {

    public static final class Builder {

        @a_2
        @c_2(value = "language")
        private String language;

        @a_2
        @c_2(value = "app-version")
        private String appVersion;

        @a_2
        @c_2(value = "app-type")
        private String appType;

        @a_2
        @c_2(value = "identifier")
        private String identifier;

        @a_2
        @c_2(value = "device-timezone")
        private String deviceTimezone;

        @a_2
        @c_2(value = "timestamp")
        private String timestamp;

        @a_2
        @c_2(value = "authentication")
        private Authentication authentication;

        public final RegionRegistrationsBody build() { return new RegionRegistrationsBody(this); }

        /**
         * Not sent as body fields; they are only passed to ApiRequest.
         */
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
         * Stored by reference, so later changes to the same Authentication object show up in every
         * body built from it.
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
         * The zone id is read at call time, not at build().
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
         * The timestamp is taken when this is called, so call it right before build() if the
         * builder is kept around.
         */
        public final Builder setDefaultTimestamp() {
            this.timestamp = new DateUtils().nowIsoUtc();
            return this;
        }
    }

    @a_2
    @c_2(value = "app-version")
    private final String appVersion;

    @a_2
    @c_2(value = "app-type")
    private final String appType;

    @a_2
    @c_2(value = "identifier")
    private final String identifier;

    @a_2
    @c_2(value = "device-timezone")
    private final String deviceTimezone;

    @a_2
    @c_2(value = "language")
    private final String language;

    @a_2
    @c_2(value = "timestamp")
    private final String timestamp;

    @a_2
    @c_2(value = "authentication")
    private final Authentication authentication;

    @a_2
    @c_2(value = "sub-app")
    private String subApp ;

    /**
     * Copies builder values once at construction. No device id is set here, unlike the other
     * region request bodies.
     */
    public RegionRegistrationsBody(Builder regionRegistrationsBodyDataBuilder) {
        super(regionRegistrationsBodyDataBuilder.getContext(), regionRegistrationsBodyDataBuilder.getConfig());
        m_2.c(regionRegistrationsBodyDataBuilder.getContext());
        m_2.c(regionRegistrationsBodyDataBuilder.getConfig());

        this.language = regionRegistrationsBodyDataBuilder.getLanguage();
        this.appVersion = regionRegistrationsBodyDataBuilder.getAppVersion();
        this.appType = regionRegistrationsBodyDataBuilder.getAppType();
        this.identifier = regionRegistrationsBodyDataBuilder.getIdentifier();
        this.deviceTimezone = regionRegistrationsBodyDataBuilder.getDeviceTimezone();
        this.timestamp = regionRegistrationsBodyDataBuilder.getTimestamp();
        this.authentication = regionRegistrationsBodyDataBuilder.getAuthentication();

        String from = "";
        if(!AppHelpers.isNullOrEmpty(from)) {
            this.subApp = from;
        }
    }
}
