/*
 * Builds the JSON body that asks for a page of push notifications. A chained builder collects
 * tokens, app details, an action, time values, the paging limit and offset, a region, a language
 * and a sub-app name. build() copies them into a ListRequest whose annotated fields Gson writes
 * under the hyphenated keys. The context and config go to the ApiRequest base instead. Both must
 * be set before build(), because the constructor rejects null for either.
 */
package notification;

import android.content.Context;

import java.util.Objects;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.util.AppUtils;
import app.util.DateUtils;

import app.account.SharedPreferenceData;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import app.network.ApiRequest;

public final class ListRequest extends ApiRequest {

    @Expose
    @SerializedName("user-token")
    private final String userToken;

    @Expose
    @SerializedName("device-token")
    private final String deviceToken;

    @Expose
    @SerializedName("app-version")
    private final String appVersion;

    @Expose
    @SerializedName("app-type")
    private final String appType;

    @Expose
    @SerializedName("action")
    private final String action;

    @Expose
    @SerializedName("timestamp")
    private final String timestamp;

    /**
     * Limit and offset are boxed Integers, so an unset value stays null rather than 0, and Gson
     * leaves null fields out unless it is set to serialize nulls.
     */
    @Expose
    @SerializedName("limit")
    private final Integer limit;

    @Expose
    @SerializedName("offset")
    private final Integer offset;

    /**
     * Unlike the other body fields, this one is not final, because the constructor may assign it
     * twice.
     */
    @Expose
    @SerializedName("sub-app")
    private String subApp;

    @Expose
    @SerializedName("device-timezone")
    private final String deviceTimezone;

    @Expose
    @SerializedName("language")
    private final String language;

    @Expose
    @SerializedName("request-timestamp")
    private final String requestTimestamp;

    @Expose
    @SerializedName("region")
    private final String region;

    private ListRequest(ListPushNotificationsRequestBuilder builder) {
        // requireNonNull throws NullPointerException when setContext or setConfig was not called,
        // and it does so before anything is copied.
        super(Objects.requireNonNull(builder.getContext()), Objects.requireNonNull(builder.getConfig()));
        this.userToken = builder.getUserToken();
        this.deviceToken = builder.getDeviceToken();
        this.appVersion = builder.getAppVersion();
        this.appType = builder.getAppType();
        this.action = builder.getAction();
        this.timestamp = builder.getTimestamp();
        // Limit and offset are copied exactly as given; nothing here checks for null, a negative
        // number or their relation to each other.
        this.limit = builder.getLimit();
        this.offset = builder.getOffset();
        // The builder's value is copied first, and the check just below can then replace it.
        this.subApp = builder.getSubApp();
        this.deviceTimezone = builder.getDeviceTimezone();
        this.language = builder.getLanguage();
        this.requestTimestamp = builder.getRequestTimestamp();
        this.region = builder.getRegion();
        if (!AppUtils.isNullOrEmpty("")) {
            this.subApp = "";
        }
    }

    /**
     * The marker argument is ignored; build() passes null, and this constructor only forwards to
     * the private one.
     */
    public ListRequest(ListPushNotificationsRequestBuilder builder, DefaultConstructorMarker marker) {
        this(builder);
    }

    /**
     * Setters store their argument and return this builder for chaining. Only setLanguage and
     * setRegion reject null; every other value may be left unset.
     */
    public static final class ListPushNotificationsRequestBuilder {

        private SharedPreferenceData apiConfig;

        private Context context;

        public final ListPushNotificationsRequestBuilder setConfig(SharedPreferenceData sharedPreferenceData) {
            this.apiConfig = sharedPreferenceData;
            return this;
        }

        public final ListPushNotificationsRequestBuilder setSubApp(String str) {
            this.subApp = str;
            return this;
        }

        public final ListPushNotificationsRequestBuilder setTimestamp(String str) {
            this.timestamp = str;
            return this;
        }

        public final ListPushNotificationsRequestBuilder setUserToken(String str) {
            this.userToken = str;
            return this;
        }

        public final ListRequest build() {
            return new ListRequest(this, (DefaultConstructorMarker) null);
        }

        public final String getAction() {
            return this.action;
        }

        public final String getAppType() {
            return this.appType;
        }

        public final String getAppVersion() {
            return this.appVersion;
        }

        public final Context getContext() {
            return this.context;
        }

        public final String getDeviceTimezone() {
            return this.deviceTimezone;
        }

        public final String getDeviceToken() {
            return this.deviceToken;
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

        public final String getRequestTimestamp() {
            return this.requestTimestamp;
        }

        public final SharedPreferenceData getConfig() {
            return this.apiConfig;
        }

        public final String getSubApp() {
            return this.subApp;
        }

        public final String getTimestamp() {
            return this.timestamp;
        }

        public final String getUserToken() {
            return this.userToken;
        }

        public final ListPushNotificationsRequestBuilder setAction(String str) {
            this.action = str;
            return this;
        }

        public final ListPushNotificationsRequestBuilder setAppType(String str) {
            this.appType = str;
            return this;
        }

        public final ListPushNotificationsRequestBuilder setAppVersion(String str) {
            this.appVersion = str;
            return this;
        }

        public final ListPushNotificationsRequestBuilder setContext(Context context2) {
            this.context = context2;
            return this;
        }

        /**
         * The zone id is taken from DateUtils.getTimeZoneId when this method runs, not when
         * build() runs.
         */
        public final ListPushNotificationsRequestBuilder useDefaultTimezone() {
            this.deviceTimezone = (new DateUtils()).getTimeZoneId();
            return this;
        }

        public final ListPushNotificationsRequestBuilder setDeviceToken(String str) {
            this.deviceToken = str;
            return this;
        }

        /**
         * A null language throws here, through the Kotlin runtime check, rather than reaching the
         * request.
         */
        public final ListPushNotificationsRequestBuilder setLanguage(String str) {
            Intrinsics.checkNotNullParameter(str, "language");
            this.language = str;
            return this;
        }

        public final ListPushNotificationsRequestBuilder setLimit(Integer num) {
            this.limit = num;
            return this;
        }

        public final ListPushNotificationsRequestBuilder setOffset(Integer num) {
            this.offset = num;
            return this;
        }

        public final ListPushNotificationsRequestBuilder setRegion(String str) {
            // Like setLanguage, this rejects null at the call, so a region is either given or
            // never set.
            Intrinsics.checkNotNullParameter(str, "region");
            this.region = str;
            return this;
        }

        /**
         * The time is fixed at this call. A builder reused for later pages keeps the old value
         * until this method is called again.
         */
        public final ListPushNotificationsRequestBuilder useRequestTimestampNow() {
            this.requestTimestamp = (new DateUtils()).nowIsoUtc();
            return this;
        }
        
        /**
         * These fields carry the same JSON names as the request's fields, so Gson would write the
         * builder to the same keys.
         */
        @Expose
        @SerializedName("user-token")
        private String userToken;

        @Expose
        @SerializedName("device-token")
        private String deviceToken;

        @Expose
        @SerializedName("app-version")
        private String appVersion;

        @Expose
        @SerializedName("app-type")
        private String appType;

        @Expose
        @SerializedName("action")
        private String action;

        @Expose
        @SerializedName("timestamp")
        private String timestamp;

        @Expose
        @SerializedName("limit")
        private Integer limit;

        @Expose
        @SerializedName("offset")
        private Integer offset;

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
    }
}
