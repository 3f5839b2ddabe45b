package api.regions;

import android.content.Context;

import api.ApiRequest;
import hd.m_2;
import ka.a_2;
import ka.c_2;
import prefs.SharedPreferenceData;
import app.util.AppHelpers;
import app.util.DateUtils;

import java.util.ArrayList;

/**
 * Request body for listing a user's region registrations. It has the same fields as
 * RegionMetaDataBody, without limit and offset.
 */
public final class UserRegionRegistrationsBody extends ApiRequest {
    /**
     * Builder for the user region registrations request body.
     */
    public static final class Builder {

        @a_2
        @c_2(value = "user-token")
        private String userToken;

        @a_2
        @c_2(value = "device-token")
        private String deviceToken;

        @a_2
        @c_2(value = "device-id")
        private String deviceId;

        @a_2
        @c_2(value = "app-version")
        private String appVersion;

        @a_2
        @c_2(value = "app-type")
        private String appType;

        @a_2
        @c_2(value = "device-timezone")
        private String deviceTimezone;

        @a_2
        @c_2(value = "language")
        private String language;

        @a_2
        @c_2(value = "timestamp")
        private String timestamp;

        @a_2
        @c_2(value = "sign-in-region")
        private String signInRegion;

        @a_2
        @c_2(value = "region")
        private String region;

        @a_2
        @c_2(value = "identifiers")
        private ArrayList<String> identifiers;

        /**
         * Not body fields; they are only passed to the ApiRequest constructor.
         */
        private Context context;
        private SharedPreferenceData config;

        public final UserRegionRegistrationsBody build() { return new UserRegionRegistrationsBody(this); }


        // Getters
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
        public final String getDeviceToken() {
            return this.deviceToken;
        }
        public final ArrayList<String> getIdentifiers() {
            return this.identifiers;
        }
        public final String getLanguage() {
            return this.language;
        }
        public final String getRegion() {
            return this.region;
        }
        public final SharedPreferenceData getConfig() { return this.config; }
        public final String getSignInRegion() { return this.signInRegion;  }
        public final String getTimestamp() {
            return this.timestamp;
        }
        public final String getUserToken() {
            return this.userToken;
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
        public final Builder setContext(Context context) {
            this.context = context;
            return this;
        }
        public final Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }
        /**
         * The zone id is read at call time, not at build().
         */
        public final Builder setDefaultDeviceTimezone() {
            this.deviceTimezone = new DateUtils().getTimeZoneId();
            return this;
        }
        public final Builder setDeviceToken(String deviceToken) {
            this.deviceToken = deviceToken;
            return this;
        }
        public final Builder setIdentifiers(ArrayList<String> identifiers) {
            m_2.f(identifiers, "identifiers");
            // An empty list is ignored and the earlier value is kept. For example, ["x"] followed
            // by [] still sends ["x"]; with no earlier call the field stays null.
            if(identifiers.size() != 0) { this.identifiers = identifiers; }
            return this;
        }
        public final Builder setRegion(String region) {
            m_2.f(region, "region");
            this.region = region;
            return this;
        }
        public final Builder setConfig(SharedPreferenceData config) {
            this.config = config;
            return this;
        }
        public final Builder setSignInRegion(String signInRegion) {
            this.signInRegion = signInRegion;
            return this;
        }
        /**
         * The timestamp is taken when this is called, so a builder built later sends the older
         * time.
         */
        public final Builder setDefaultTimestamp() {
            this.timestamp = new DateUtils().nowIsoUtc();;
            return this;
        }
        public final Builder setUserToken(String userToken) {
            this.userToken = userToken;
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
    @c_2(value = "user-token")
    private final String userToken;

    @a_2
    @c_2(value = "device-token")
    private final String deviceToken;

    @a_2
    @c_2(value = "device-timezone")
    private final String deviceTimezone;

    @a_2
    @c_2(value = "language")
    private final String language;


    @a_2
    @c_2(value = "region")
    private String region;

    @a_2
    @c_2(value = "timestamp")
    private final String timestamp;

    @a_2
    @c_2(value = "sign-in-region")
    private String  signInRegion;

    @a_2
    @c_2(value = "identifiers")
    private ArrayList<String> identifiers;




    @a_2
    @c_2(value = "sub-app")
    private String subApp ;

    /**
     * Copies builder values once. Later setter calls do not change this body, except through the
     * shared identifiers list.
     */
    public UserRegionRegistrationsBody(Builder regionRegistrationsBodyDataBuilder) {
        super(regionRegistrationsBodyDataBuilder.getContext(), regionRegistrationsBodyDataBuilder.getConfig());
        m_2.c(regionRegistrationsBodyDataBuilder.getContext());
        m_2.c(regionRegistrationsBodyDataBuilder.getConfig());

        this.appVersion = regionRegistrationsBodyDataBuilder.getAppVersion();
        this.appType = regionRegistrationsBodyDataBuilder.getAppType();
        this.userToken = regionRegistrationsBodyDataBuilder.getUserToken();
        this.signInRegion = regionRegistrationsBodyDataBuilder.getSignInRegion();
        // The list is shared with the builder, not copied, so edits to it after build() show up
        // here.
        this.identifiers = regionRegistrationsBodyDataBuilder.getIdentifiers();
        this.deviceToken = regionRegistrationsBodyDataBuilder.getDeviceToken();
        // The device id is stored through the inherited ApiRequest setter, not a field of this
        // class.
        this.setDeviceId(regionRegistrationsBodyDataBuilder.getDeviceId());
        this.deviceTimezone = regionRegistrationsBodyDataBuilder.getDeviceTimezone();
        this.language = regionRegistrationsBodyDataBuilder.getLanguage();
        this.region = regionRegistrationsBodyDataBuilder.getRegion();
        this.timestamp = regionRegistrationsBodyDataBuilder.getTimestamp();

        final String from = "";
        if(!AppHelpers.isNullOrEmpty(from)) {
            this.subApp = from;
        }
    }
}
