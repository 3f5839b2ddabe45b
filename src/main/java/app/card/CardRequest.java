package app.card;

import android.content.Context;

import api.ApiRequest;
import auth.AuthIdentity;
import json.ApiField;
import json.ApiKey;
import preferences.SharedPreferenceData;
import app.util.DateUtils;

import java.util.ArrayList;

public class CardRequest extends ApiRequest {

    @ApiField
    @ApiKey("app-type")
    private String appType;

    @ApiField
    @ApiKey("app-version")
    private String appVersion;

    @ApiField
    @ApiKey("api-token")
    private String apiToken;

    @ApiField
    @ApiKey("user-token")
    private String userToken;

    @ApiField
    @ApiKey("device-token")
    private String deviceToken;

    @ApiField
    @ApiKey("installation-type")
    private String installationType;

    @ApiField
    @ApiKey("institute-id")
    private String instituteId;

    @ApiField
    @ApiKey("card-id")
    private String cardId;

    @ApiField
    @ApiKey("next-step")
    private String nextStep;

    @ApiField
    @ApiKey("step-action")
    private String stepAction;

    @ApiField
    @ApiKey("total-steps")
    private int totalSteps;

    @ApiField
    @ApiKey("request-timestamp")
    private String requestTimestamp;

    @ApiField
    @ApiKey("language")
    private String language;

    @ApiField
    @ApiKey("device-timezone")
    private String deviceTimezone;

    @ApiField
    @ApiKey("card-template-id")
    private String cardTemplateId;

    @ApiField
    @ApiKey("region")
    public String region;

    @ApiField
    @ApiKey("fields")
    private ArrayList<CardField> fields;

    @ApiField
    @ApiKey("auth-identity")
    private AuthIdentity authIdentity;

    private CardRequest(Builder builder) {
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

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public void setAuthIdentity(AuthIdentity authIdentity) {
        this.authIdentity = authIdentity;
    }

    public static class Builder {

        @ApiField
        @ApiKey("app-type")
        private String appType;

        @ApiField
        @ApiKey("app-version")
        private String appVersion;

        @ApiField
        @ApiKey("api-token")
        private String apiToken;

        @ApiField
        @ApiKey("device-token")
        private String deviceToken;

        @ApiField
        @ApiKey("user-token")
        private String userToken;

        @ApiField
        @ApiKey("installation-type")
        private String installationType;

        @ApiField
        @ApiKey("institute-id")
        private String instituteId;

        @ApiField
        @ApiKey("card-id")
        private String cardId;

        @ApiField
        @ApiKey("next-step")
        private String nextStep;

        @ApiField
        @ApiKey("step-action")
        private String stepAction;

        @ApiField
        @ApiKey("total-steps")
        private int totalSteps;

        @ApiField
        @ApiKey("request-timestamp")
        private String requestTimestamp;

        @ApiField
        @ApiKey("language")
        private String language;

        @ApiField
        @ApiKey("device-timezone")
        private String deviceTimezone;

        @ApiField
        @ApiKey("card-template-id")
        private String cardTemplateId;

        @ApiField
        @ApiKey("region")
        private String region;

        @ApiField
        @ApiKey("fields")
        private ArrayList<CardField> fields;

        @ApiField
        @ApiKey("auth-identity")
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

        public Builder withRequestTimestamp() {
            this.requestTimestamp = new DateUtils().nowIsoUtc();
            return this;
        }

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

        public Builder withFields(ArrayList<CardField> fields) {
            this.fields = fields;
            return this;
        }

        public CardRequest build() {
            return new CardRequest(this);
        }

    }
}
