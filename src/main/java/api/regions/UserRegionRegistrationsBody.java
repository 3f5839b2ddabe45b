/*
 * Builds the request body for a user's region registrations, which carries user and device tokens,
 * app details, time zone, language, timestamp, sign-in region, region and an identifier list.
 * Callers chain the Builder's setters, and build() passes the builder to the constructor. The
 * constructor hands context and config to ApiRequest, throws if either is null, and copies every
 * other value into fields that Gson serializes under hyphenated keys. The device id goes to the
 * inherited ApiRequest setter, not to a field here.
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

import java.util.ArrayList;

public final class UserRegionRegistrationsBody extends ApiRequest {
    /**
     * Builder for the user region registrations request body.
     */
    public static final class Builder {

        @Expose
        @SerializedName(value = "user-token")
        private String userToken;

        @Expose
        @SerializedName(value = "device-token")
        private String deviceToken;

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
        @SerializedName(value = "timestamp")
        private String timestamp;

        @Expose
        @SerializedName(value = "sign-in-region")
        private String signInRegion;

        @Expose
        @SerializedName(value = "region")
        private String region;

        /**
         * Stays null unless setIdentifiers receives a non-empty list.
         */
        @Expose
        @SerializedName(value = "identifiers")
        private ArrayList<String> identifiers;

        private Context context;
        private SharedPreferenceData config;

        /**
         * Each call builds a new body from the current values; the identifiers list reference is
         * shared with that body rather than copied.
         */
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
         * The zone id is read when this runs and then kept; build() does not read it again.
         */
        public final Builder setDefaultDeviceTimezone() {
            this.deviceTimezone = new DateUtils().getTimeZoneId();
            return this;
        }
        public final Builder setDeviceToken(String deviceToken) {
            this.deviceToken = deviceToken;
            return this;
        }
        /**
         * Throws on null and skips an empty list, keeping whatever was stored: a list of three ids
         * followed by an empty list still sends the three ids.
         */
        public final Builder setIdentifiers(ArrayList<String> identifiers) {
            Intrinsics.checkNotNullParameter(identifiers, "identifiers");
            if(identifiers.size() != 0) { this.identifiers = identifiers; }
            return this;
        }
        /**
         * Accepts null, unlike setRegion, which throws on it.
         */
        public final Builder setLanguage(String language) {
            this.language = language;
            return this;
        }
        /**
         * Throws at once on a null region, so a missing region fails at this call instead of
         * producing a body without it.
         */
        public final Builder setRegion(String region) {
            Intrinsics.checkNotNullParameter(region, "region");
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
         * Stamps the time at the moment of the call; call it last, just before build(), so the
         * stamp reflects when the request is made.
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

    @Expose
    @SerializedName(value = "app-version")
    private final String appVersion;

    @Expose
    @SerializedName(value = "app-type")
    private final String appType;

    @Expose
    @SerializedName(value = "user-token")
    private final String userToken;

    @Expose
    @SerializedName(value = "device-token")
    private final String deviceToken;

    @Expose
    @SerializedName(value = "device-timezone")
    private final String deviceTimezone;

    @Expose
    @SerializedName(value = "language")
    private final String language;


    /**
     * Not final, like sign-in-region and identifiers; setRegion rejects null, but a builder that
     * never calls setRegion leaves this null.
     */
    @Expose
    @SerializedName(value = "region")
    private String region;

    @Expose
    @SerializedName(value = "timestamp")
    private final String timestamp;

    @Expose
    @SerializedName(value = "sign-in-region")
    private String  signInRegion;

    @Expose
    @SerializedName(value = "identifiers")
    private ArrayList<String> identifiers;




    @Expose
    @SerializedName(value = "sub-app")
    private String subApp ;

    /**
     * Java runs super first, so ApiRequest gets context and config before the null checks, which
     * then throw if either is missing.
     */
    public UserRegionRegistrationsBody(Builder regionRegistrationsBodyDataBuilder) {
        super(regionRegistrationsBodyDataBuilder.getContext(), regionRegistrationsBodyDataBuilder.getConfig());
        Intrinsics.checkNotNull(regionRegistrationsBodyDataBuilder.getContext());
        Intrinsics.checkNotNull(regionRegistrationsBodyDataBuilder.getConfig());

        this.appVersion = regionRegistrationsBodyDataBuilder.getAppVersion();
        this.appType = regionRegistrationsBodyDataBuilder.getAppType();
        this.userToken = regionRegistrationsBodyDataBuilder.getUserToken();
        this.signInRegion = regionRegistrationsBodyDataBuilder.getSignInRegion();
        // Copies the builder's list reference, which is null when no non-empty list was given.
        this.identifiers = regionRegistrationsBodyDataBuilder.getIdentifiers();
        this.deviceToken = regionRegistrationsBodyDataBuilder.getDeviceToken();
        this.setDeviceId(regionRegistrationsBodyDataBuilder.getDeviceId());
        this.deviceTimezone = regionRegistrationsBodyDataBuilder.getDeviceTimezone();
        this.language = regionRegistrationsBodyDataBuilder.getLanguage();
        this.region = regionRegistrationsBodyDataBuilder.getRegion();
        this.timestamp = regionRegistrationsBodyDataBuilder.getTimestamp();

        final String from = "";
        if(!AppUtils.isNullOrEmpty(from)) {
            this.subApp = from;
        }
    }
}
