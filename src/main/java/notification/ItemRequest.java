/*
 * Builds the JSON body of a request about one item. A builder collects tokens, app details, the
 * item id, an action and time values. build() copies them into an ItemRequest whose annotated
 * fields Gson writes under the hyphenated keys. The context and config go to the ApiRequest base,
 * not into the body. setContext and setConfig must be called before build(), because the
 * constructor rejects either one being null.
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

public final class ItemRequest extends ApiRequest {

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
    @SerializedName("id")
    private final String id;

    @Expose
    @SerializedName("action")
    private final String action;

    @Expose
    @SerializedName("timestamp")
    private final String timestamp;

    @Expose
    @SerializedName("device-timezone")
    private final String deviceTimezone;

    @Expose
    @SerializedName("language")
    private final String language;

    @Expose
    @SerializedName("request-timestamp")
    private final String requestTimestamp;

    /**
     * This field is not final, and the builder holds no value for it; only the constructor below
     * can assign it, and otherwise it stays null.
     */
    @Expose
    @SerializedName("sub-app")
    private String subApp;

    private ItemRequest(ItemRequestBuilder builder) {
        // requireNonNull throws NullPointerException when setContext or setConfig was skipped, and
        // it does so before any field is copied.
        super(Objects.requireNonNull(builder.getContext()), Objects.requireNonNull(builder.getConfig()));
        // Each value is read once here into a final field, so changing the builder after build()
        // leaves this request as it was.
        this.userToken = builder.getUserToken();
        this.deviceToken = builder.getDeviceToken();
        this.appVersion = builder.getAppVersion();
        this.appType = builder.getAppType();
        this.id = builder.getId();
        this.action = builder.getAction();
        this.timestamp = builder.getTimestamp();
        this.deviceTimezone = builder.getDeviceTimezone();
        this.language = builder.getLanguage();
        this.requestTimestamp = builder.getRequestTimestamp();
        if (!AppUtils.isNullOrEmpty("")) {
            this.subApp = "";
        }
    }

    /**
     * The marker is ignored; build() passes null, and this constructor only forwards to the
     * private one so that code outside the class can call it.
     */
    public ItemRequest(ItemRequestBuilder builder, DefaultConstructorMarker marker) {
        this(builder);
    }

    /**
     * Each setter stores its argument and returns this builder, so calls can be chained. Only
     * setLanguage rejects null; every other value may stay null up to build().
     */
    public static final class ItemRequestBuilder {

        private SharedPreferenceData apiConfig;

        private Context context;

        public final ItemRequest build() {
            return new ItemRequest(this, (DefaultConstructorMarker) null);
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

        public final String getId() {
            return this.id;
        }

        public final String getLanguage() {
            return this.language;
        }

        public final String getRequestTimestamp() {
            return this.requestTimestamp;
        }

        public final SharedPreferenceData getConfig() {
            return this.apiConfig;
        }

        public final String getTimestamp() {
            return this.timestamp;
        }

        public final String getUserToken() {
            return this.userToken;
        }

        public final ItemRequestBuilder setAction(String str) {
            this.action = str;
            return this;
        }

        public final ItemRequestBuilder setAppType(String str) {
            this.appType = str;
            return this;
        }

        public final ItemRequestBuilder setAppVersion(String str) {
            this.appVersion = str;
            return this;
        }

        public final ItemRequestBuilder setContext(Context context2) {
            this.context = context2;
            return this;
        }

        /**
         * The zone id is whatever DateUtils.getTimeZoneId returns at the moment this runs, not at
         * build().
         */
        public final ItemRequestBuilder useDefaultTimezone() {
            this.deviceTimezone = (new DateUtils()).getTimeZoneId();
            return this;
        }

        public final ItemRequestBuilder setDeviceToken(String str) {
            this.deviceToken = str;
            return this;
        }

        public final ItemRequestBuilder setId(String str) {
            this.id = str;
            return this;
        }

        public final ItemRequestBuilder setLanguage(String str) {
            // A null language fails here, with an exception from the Kotlin runtime, instead of
            // later at build().
            Intrinsics.checkNotNullParameter(str, "language");
            this.language = str;
            return this;
        }

        /**
         * This records the time of this call, not of build(). A builder that is reused keeps the
         * earlier value until this method is called again.
         */
        public final ItemRequestBuilder useRequestTimestampNow() {
            this.requestTimestamp = (new DateUtils()).nowIsoUtc();
            return this;
        }

        public final ItemRequestBuilder setConfig(SharedPreferenceData sharedPreferenceData) {
            this.apiConfig = sharedPreferenceData;
            return this;
        }

        /**
         * Unlike useRequestTimestampNow, this stores whatever string the caller passes, with no
         * check on its format.
         */
        public final ItemRequestBuilder setTimestamp(String str) {
            this.timestamp = str;
            return this;
        }

        public final ItemRequestBuilder setUserToken(String str) {
            this.userToken = str;
            return this;
        }

        /**
         * The builder's fields carry the same JSON names as the request's fields, so Gson would
         * write the builder itself under the same keys.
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
        @SerializedName("id")
        private String id;

        @Expose
        @SerializedName("action")
        private String action;

        @Expose
        @SerializedName("timestamp")
        private String timestamp;

        @Expose
        @SerializedName("device-timezone")
        private String deviceTimezone;

        @Expose
        @SerializedName("language")
        private String language;

        @Expose
        @SerializedName("request-timestamp")
        private String requestTimestamp;
    }
}
