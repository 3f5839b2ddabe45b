/*
 * Assembles the JSON body of a card request. A Builder collects app, device, user and card values
 * through chained calls, and build() copies them into a CardRequest whose @Expose fields Gson
 * serializes under hyphenated names. The context and preferences given to the Builder are not
 * serialized; they go to the ApiRequest superclass constructor. The request time and the device
 * time zone are read when their Builder methods are called, not at build(). A built request can
 * still be changed through setCardId, setAuthIdentity and the public region field.
 */
package app.card;

import android.content.Context;

import app.network.ApiRequest;
import auth.AuthIdentity;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import app.account.SharedPreferenceData;
import app.util.DateUtils;

import java.util.ArrayList;

public class CardRequest extends ApiRequest {

    @Expose
    @SerializedName("app-type")
    private String appType;

    @Expose
    @SerializedName("app-version")
    private String appVersion;

    @Expose
    @SerializedName("api-token")
    private String apiToken;

    @Expose
    @SerializedName("user-token")
    private String userToken;

    @Expose
    @SerializedName("device-token")
    private String deviceToken;

    @Expose
    @SerializedName("installation-type")
    private String installationType;

    @Expose
    @SerializedName("institute-id")
    private String instituteId;

    @Expose
    @SerializedName("card-id")
    private String cardId;

    @Expose
    @SerializedName("next-step")
    private String nextStep;

    @Expose
    @SerializedName("step-action")
    private String stepAction;

    @Expose
    @SerializedName("total-steps")
    private int totalSteps;

    @Expose
    @SerializedName("request-timestamp")
    private String requestTimestamp;

    @Expose
    @SerializedName("language")
    private String language;

    @Expose
    @SerializedName("device-timezone")
    private String deviceTimezone;

    @Expose
    @SerializedName("card-template-id")
    private String cardTemplateId;

    /**
     * Public, unlike the other fields, so code holding a built request can read or overwrite the
     * region directly, and Gson still serializes it as region.
     */
    @Expose
    @SerializedName("region")
    public String region;

    @Expose
    @SerializedName("fields")
    private ArrayList<CardField> fields;

    @Expose
    @SerializedName("auth-identity")
    private AuthIdentity authIdentity;

    /**
     * Copies the builder's values one field at a time. The fields list is shared by reference, so
     * later changes to the list passed to withFields show up in this request. A value never set on
     * the builder stays null, and totalSteps stays 0.
     */
    private CardRequest(Builder builder) {
        // super runs first with the builder's context and config; if withContext or withConfig was
        // never called, these arrive as null.
        super(builder.context, builder.config);
        this.appType = builder.appType;
        this.appVersion = builder.appVersion;
        this.apiToken = builder.apiToken;
        this.deviceToken = builder.deviceToken;
        this.installationType = builder.installationType;
        this.userToken = builder.userToken;
        this.instituteId = builder.instituteId;
        this.cardId = builder.cardId;
        this.nextStep = builder.nextStep;
        this.stepAction = builder.stepAction;
        this.totalSteps = builder.totalSteps;
        this.requestTimestamp = builder.requestTimestamp;
        this.language = builder.language;
        this.deviceTimezone = builder.deviceTimezone;
        this.cardTemplateId = builder.cardTemplateId;
        this.region = builder.region;
        this.fields = builder.fields;
        this.authIdentity = builder.authIdentity;
    }

    /**
     * Lets a caller point a built request at another card without rebuilding it.
     */
    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    /**
     * The Builder has no method for the auth identity, so it is null after build until this is
     * called.
     */
    public void setAuthIdentity(AuthIdentity authIdentity) {
        this.authIdentity = authIdentity;
    }

    /**
     * Fluent builder: each with/set method stores one value and returns this, so calls chain in
     * any order, and nothing is checked before build.
     */
    public static class Builder {

        @Expose
        @SerializedName("app-type")
        private String appType;

        @Expose
        @SerializedName("app-version")
        private String appVersion;

        @Expose
        @SerializedName("api-token")
        private String apiToken;

        @Expose
        @SerializedName("device-token")
        private String deviceToken;

        @Expose
        @SerializedName("user-token")
        private String userToken;

        @Expose
        @SerializedName("installation-type")
        private String installationType;

        @Expose
        @SerializedName("institute-id")
        private String instituteId;

        @Expose
        @SerializedName("card-id")
        private String cardId;

        @Expose
        @SerializedName("next-step")
        private String nextStep;

        @Expose
        @SerializedName("step-action")
        private String stepAction;

        @Expose
        @SerializedName("total-steps")
        private int totalSteps;

        @Expose
        @SerializedName("request-timestamp")
        private String requestTimestamp;

        @Expose
        @SerializedName("language")
        private String language;

        @Expose
        @SerializedName("device-timezone")
        private String deviceTimezone;

        @Expose
        @SerializedName("card-template-id")
        private String cardTemplateId;

        @Expose
        @SerializedName("region")
        private String region;

        @Expose
        @SerializedName("fields")
        private ArrayList<CardField> fields;

        @Expose
        @SerializedName("auth-identity")
        private AuthIdentity authIdentity;

        private Context context;
        private SharedPreferenceData config;

        public Builder withContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder withDeviceToken(String deviceToken) {
            this.deviceToken = deviceToken;
            return this;
        }

        public Builder withConfig(SharedPreferenceData config) {
            this.config = config;
            return this;
        }

        public Builder withAppVersion(String appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        public Builder withAppType(String appType) {
            this.appType = appType;
            return this;
        }

        public Builder withApiToken(String apiToken) {
            this.apiToken = apiToken;
            return this;
        }

        public Builder withUserToken(String userToken) {
            this.userToken = userToken;
            return this;
        }

        public Builder withInstallationType(String installationType) {
            this.installationType = installationType;
            return this;
        }

        public Builder withInstituteId(String instituteId) {
            this.instituteId = instituteId;
            return this;
        }

        public Builder withCardId(String cardId) {
            this.cardId = cardId;
            return this;
        }

        /**
         * Takes the current UTC time in ISO form from DateUtils when this is called, so calling it
         * early and building later sends an older stamp. Without the call, the timestamp is null.
         */
        public Builder withRequestTimestamp() {
            this.requestTimestamp = new DateUtils().nowIsoUtc();
            return this;
        }

        /**
         * Stored as an int, so a request built without this call sends total-steps as 0 rather
         * than leaving it out.
         */
        public Builder withTotalSteps(int i) {
            this.totalSteps = i;
            return this;
        }

        public Builder withStepAction(String nextStepAction) {
            this.stepAction = nextStepAction;
            return this;
        }

        public Builder withLanguage(String language) {
            this.language = language;
            return this;
        }

        /**
         * Reads the device's time zone id from DateUtils at call time; if this is skipped, the
         * field stays null.
         */
        public Builder withDeviceTimezone() {
            this.deviceTimezone = new DateUtils().getTimeZoneId();
            return this;
        }

        public Builder withCardTemplateId(String cardTemplateId) {
            this.cardTemplateId = cardTemplateId;
            return this;
        }

        public Builder withRegion(String region) {
            this.region = region;
            return this;
        }

        /**
         * Stores the caller's list itself, not a copy.
         */
        public Builder withFields(ArrayList<CardField> fields) {
            this.fields = fields;
            return this;
        }

        // CardSubmitter's names for the setters above: the login type is the installation type,
        // the scheme policy id the card template id, the installation id the user token, the
        // action the step action and the country the region.
        public Builder setContext(Context context) { return withContext(context); }
        public Builder setPreferences(SharedPreferenceData config) { return withConfig(config); }
        public Builder setLocale(String language) { return withLanguage(language); }
        public Builder setAppVersion(String appVersion) { return withAppVersion(appVersion); }
        public Builder setAppType(String appType) { return withAppType(appType); }
        public Builder setLoginType(String installationType) { return withInstallationType(installationType); }
        public Builder setApiKey(String apiToken) { return withApiToken(apiToken); }
        public Builder setSchemePolicyId(String cardTemplateId) { return withCardTemplateId(cardTemplateId); }
        public Builder setInstallationId(String userToken) { return withUserToken(userToken); }
        public Builder setDeviceToken(String deviceToken) { return withDeviceToken(deviceToken); }
        public Builder setCardFields(ArrayList<CardField> fields) { return withFields(fields); }
        /**
         * Despite the broader name, this only records the device time zone.
         */
        public Builder addDeviceInfo() { return withDeviceTimezone(); }
        /**
         * Only stamps the request time; it sets no other session data.
         */
        public Builder addSessionInfo() { return withRequestTimestamp(); }
        public Builder setCardId(String cardId) { return withCardId(cardId); }
        public Builder setAction(String stepAction) { return withStepAction(stepAction); }
        public Builder setCountry(String region) { return withRegion(region); }
        /**
         * Sets totalSteps, serialized as total-steps, not the next-step field.
         */
        public Builder setStep(int totalSteps) { return withTotalSteps(totalSteps); }
        public Builder setInstituteId(String instituteId) { return withInstituteId(instituteId); }

        /**
         * Each call creates a new CardRequest from the builder's current values; requests built
         * from the same builder share its fields list and config objects.
         */
        public CardRequest build() {
            return new CardRequest(this);
        }

    }
}
