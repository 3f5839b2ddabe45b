/*
 * Builds the request body for region metadata, which carries user and device tokens, the sign-in
 * region, an identifier list and limit and offset values. Callers chain Builder setters, and
 * build() hands the builder to the constructor. The constructor checks that context and config are
 * present and copies every value into fields that Gson serializes under hyphenated keys. Context
 * and config go to the ApiRequest base class and the device id goes to its setter; everything else
 * lives here.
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

public final class RegionMetaDataBody extends ApiRequest {

    /**
     * Holds values in mutable fields until build(); only setIdentifiers and setLanguage check
     * their input on the way in.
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

        @Expose
        @SerializedName(value = "identifiers")
        private ArrayList<String> identifiers;

        @Expose
        @SerializedName(value = "limit")
        private Integer limit;

        @Expose
        @SerializedName(value = "offset")
        private Integer offset;

        private Context context;
        private SharedPreferenceData config;

        /**
         * Each call makes a fresh body from the current values. The identifiers list is shared by
         * reference, not copied, so changing it after build() also changes the built body.
         */
        public final RegionMetaDataBody build() { return new RegionMetaDataBody(this); }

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
        public final Integer getLimit() {
            return this.limit;
        }
        public final Integer getOffset() {
            return this.offset;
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
         * The zone id is read from DateUtils when this runs; build() does not refresh it.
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
         * Throws on a null list and ignores an empty one, keeping the previous value. Passing a
         * list of two ids stores it, and a later call with an empty list leaves those two ids in
         * place; a fresh builder given only empty lists stays null.
         */
        public final Builder setIdentifiers(ArrayList<String> identifiers) {
            Intrinsics.checkNotNullParameter(identifiers, "identifiers");
            if(identifiers.size() != 0) { this.identifiers = identifiers; }
            return this;
        }
        /**
         * Throws at once on a null language, unlike the other string setters, which accept null.
         */
        public final Builder setLanguage(String language) {
            Intrinsics.checkNotNullParameter(language, "language");
            this.language = language;
            return this;
        }
        public final Builder setRegion(String region) {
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
         * Captures the timestamp at call time; call it just before build() so the body carries the
         * send time rather than the time the builder was set up.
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

    @Expose
    @SerializedName(value = "timestamp")
    private final String timestamp;

    @Expose
    @SerializedName(value = "sign-in-region")
    private String  signInRegion;

    @Expose
    @SerializedName(value = "region")
    private String region;

    @Expose
    @SerializedName(value = "identifiers")
    private ArrayList<String> identifiers;

    @Expose
    @SerializedName(value = "limit")
    private final Integer limit;

    @Expose
    @SerializedName(value = "offset")
    private final Integer offset;

    @Expose
    @SerializedName(value = "sub-app")
    private String subApp ;

    /**
     * Calls the ApiRequest constructor with context and config before any check, because super
     * must come first. The null checks below then throw if either was missing, after the base
     * constructor has already received the null.
     */
    public RegionMetaDataBody(Builder RegionMetaDataBodyDataBuilder) {
        super(RegionMetaDataBodyDataBuilder.getContext(), RegionMetaDataBodyDataBuilder.getConfig());

        Intrinsics.checkNotNullParameter(RegionMetaDataBodyDataBuilder, "RegionMetaDataBodyDataBuilder");
        Intrinsics.checkNotNull(RegionMetaDataBodyDataBuilder.getContext());
        Intrinsics.checkNotNull(RegionMetaDataBodyDataBuilder.getConfig());


        this.appVersion = RegionMetaDataBodyDataBuilder.getAppVersion();
        this.appType = RegionMetaDataBodyDataBuilder.getAppType();
        this.userToken = RegionMetaDataBodyDataBuilder.getUserToken();
        this.signInRegion = RegionMetaDataBodyDataBuilder.getSignInRegion();
        // Copies the builder's list reference, which is null when setIdentifiers was never called
        // or was given only empty lists.
        this.identifiers = RegionMetaDataBodyDataBuilder.getIdentifiers();
        this.deviceToken = RegionMetaDataBodyDataBuilder.getDeviceToken();
        // The device id goes through the inherited ApiRequest setter, not into a field declared
        // here.
        this.setDeviceId(RegionMetaDataBodyDataBuilder.getDeviceId());
        this.deviceTimezone = RegionMetaDataBodyDataBuilder.getDeviceTimezone();
        this.language = RegionMetaDataBodyDataBuilder.getLanguage();
        this.timestamp = RegionMetaDataBodyDataBuilder.getTimestamp();
        this.limit = RegionMetaDataBodyDataBuilder.getLimit();
        this.offset = RegionMetaDataBodyDataBuilder.getOffset();
        this.region = RegionMetaDataBodyDataBuilder.getRegion();

        String from = "";
        if(!AppUtils.isNullOrEmpty(from)) {
            this.subApp = from;
        }
    }
}
