/*
 * Builds the get-card-info body. The builder's method names, including its two helpers, differ
 * from the keys they fill. The constructor runs the ApiRequest constructor with the context and
 * preference store, then copies the ten builder values across. Each value that is never set stays
 * null, and with Gson's defaults its key is left out.
 */
package app.model.card;

import android.content.Context;

import app.account.SharedPreferenceData;
import app.network.ApiRequest;
import app.util.DateUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of get-card-info. CardInfoPresenter passes the app version (instituteId), app type
 * (accountId), card name (cardType), card id (cardName), user token (token), device token
 * (session) and region (state); the keys follow those values.
 */
public class CardInfoRequest extends ApiRequest {
    @Expose
    @SerializedName("language")
    private String language;
    @Expose
    @SerializedName("app-version")
    private String appVersion;
    @Expose
    @SerializedName("app-type")
    private String appType;
    /**
     * Both "card-name" and "card-id" are sent; cardType fills the name and cardName fills the id.
     */
    @Expose
    @SerializedName("card-name")
    private String cardName;
    @Expose
    @SerializedName("card-id")
    private String cardId;
    /**
     * The user and device tokens are passed in by the caller each time; this class reads neither
     * from the preference store.
     */
    @Expose
    @SerializedName("user-token")
    private String userToken;
    @Expose
    @SerializedName("device-token")
    private String deviceToken;
    @Expose
    @SerializedName("region")
    private String region;
    @Expose
    @SerializedName("device-timezone")
    private String deviceTimezone;
    @Expose
    @SerializedName("request-timestamp")
    private String requestTimestamp;

    private CardInfoRequest(CardInfoRequestBuilder builder) {
        // The preference store goes to ApiRequest before any field is copied, as in the other
        // request classes.
        super(builder.context, builder.preferenceStore);
        language = builder.language;
        appVersion = builder.appVersion;
        appType = builder.appType;
        cardName = builder.cardName;
        cardId = builder.cardId;
        userToken = builder.userToken;
        deviceToken = builder.deviceToken;
        region = builder.region;
        deviceTimezone = builder.deviceTimezone;
        requestTimestamp = builder.requestTimestamp;
    }

    public static class CardInfoRequestBuilder {
        private Context context;
        private SharedPreferenceData preferenceStore;
        private String language, appVersion, appType, cardName, cardId, userToken, deviceToken, region;
        private String deviceTimezone, requestTimestamp;

        public CardInfoRequestBuilder context(Context context) {
            this.context = context;
            return this;
        }

        public CardInfoRequestBuilder preferenceStore(SharedPreferenceData preferenceStore) {
            this.preferenceStore = preferenceStore;
            return this;
        }

        public CardInfoRequestBuilder locale(String locale) {
            this.language = locale;
            return this;
        }

        /**
         * Sets "app-version"; the parameter name gives the key.
         */
        public CardInfoRequestBuilder instituteId(String appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        public CardInfoRequestBuilder accountId(String appType) {
            this.appType = appType;
            return this;
        }

        /**
         * cardType sets "card-name" and cardName sets "card-id"; swapping these two calls silently
         * swaps the values.
         */
        public CardInfoRequestBuilder cardType(String cardName) {
            this.cardName = cardName;
            return this;
        }

        public CardInfoRequestBuilder cardName(String cardId) {
            this.cardId = cardId;
            return this;
        }

        public CardInfoRequestBuilder token(String userToken) {
            this.userToken = userToken;
            return this;
        }

        /**
         * session fills "device-token", which sits next to the user token from token.
         */
        public CardInfoRequestBuilder session(String deviceToken) {
            this.deviceToken = deviceToken;
            return this;
        }

        /**
         * state fills "region".
         */
        public CardInfoRequestBuilder state(String region) {
            this.region = region;
            return this;
        }

        /** Reads the zone id when called. */
        public CardInfoRequestBuilder withDefaults() {
            // Unlike the other builders this helper is called withDefaults, yet it does the same
            // job: without it "device-timezone" stays null.
            this.deviceTimezone = new DateUtils().getTimeZoneId();
            return this;
        }

        /** Records the time of the call as the request time. */
        public CardInfoRequestBuilder withHeaders() {
            // Named withHeaders, but it only sets the "request-timestamp" body value, taken when
            // the method is called.
            this.requestTimestamp = new DateUtils().nowIsoUtc();
            return this;
        }

        public CardInfoRequest build() {
            // Each call makes a new request from the builder's current values, so one builder can
            // be reused after a change to cardName.
            return new CardInfoRequest(this);
        }
    }
}
