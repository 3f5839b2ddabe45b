/*
 * Describes a request for one card template: app version and type, a token, the template and
 * institute ids, device timezone, language, region, advanced SSO filters and a timestamp. A
 * TemplateRequestBuilder gathers the values through chained setters. Build then copies them into a
 * new request, whose constructor first passes the context and config to ApiRequest.
 */
package app.model;

import android.content.Context;

import app.util.DateUtils;

import app.account.SharedPreferenceData;

import app.network.ApiRequest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TemplateRequest extends ApiRequest {

    @Expose
    @SerializedName("app-version")
    private String appVersion;

    @Expose
    @SerializedName("app-type")
    private String appType;

    @Expose
    @SerializedName("token")
    private String token;

    @Expose
    @SerializedName("template-id")
    private String templateId;

    @Expose
    @SerializedName("institute-id")
    private String instituteId;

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
    @SerializedName("advanced-filters")
    private SsoConfig advancedFilters;

    @Expose
    @SerializedName("request-timestamp")
    private String requestTimestamp;

    /**
     * Private so that requests come only from build; any builder field left unset stays null, and
     * advancedFilters is shared by reference with the builder.
     */
    private TemplateRequest( TemplateRequestBuilder builder ) {
        super( builder.context, builder.config );

        appVersion = builder.appVersion;
        appType = builder.appType;
        token = builder.token;
        deviceTimezone = builder.deviceTimezone;
        language = builder.language;
        requestTimestamp = builder.requestTimestamp;
        instituteId = builder.instituteId;
        templateId = builder.templateId;
        advancedFilters = builder.advancedFilters;
        region = builder.region;
    }

    /**
     * Holds values until build, and each setter returns the builder. A new request field needs a
     * builder field, a setter and a copy line in the constructor before it reaches the request.
     */
    public static class TemplateRequestBuilder {

        /**
         * Neither is stored as a request field; both go to the ApiRequest superclass when build
         * runs.
         */
        private Context                context;
        private SharedPreferenceData   config;
        @Expose
        @SerializedName("app-version")
        private String                 appVersion;
        @Expose
        @SerializedName("app-type")
        private String                 appType;
        @Expose
        @SerializedName("token")
        private String                 token;
        @Expose
        @SerializedName("template-id")
        private String                 templateId;
        @Expose
        @SerializedName("institute-id")
        private String                 instituteId;
        @Expose
        @SerializedName("device-timezone")
        private String                 deviceTimezone;
        @Expose
        @SerializedName("language")
        private String                 language;
        @Expose
        @SerializedName("region")
        private String region;
        @Expose
        @SerializedName("advanced-filters")
        private SsoConfig advancedFilters;
        @Expose
        @SerializedName("request-timestamp")
        private String                 requestTimestamp;

        /**
         * Each call returns a separate request built from the current values, so a builder can be
         * reused after changing a few setters.
         */
        public TemplateRequest build() {
            return new TemplateRequest( this );
        }

        public TemplateRequestBuilder setAppType( String appType ) {
            this.appType = appType;
            return this;
        }

        public TemplateRequestBuilder setAppVersion( String appVersion ) {
            this.appVersion = appVersion;
            return this;
        }

        public TemplateRequestBuilder setContext( Context context ) {
            this.context = context;
            return this;
        }

        /**
         * Looks up the zone id from DateUtils when called, so the value reflects the zone at that
         * moment.
         */
        public TemplateRequestBuilder useDeviceTimezone() {
            this.deviceTimezone = new DateUtils().getTimeZoneId();
            return this;
        }

        public TemplateRequestBuilder setInstituteId( String instituteId ) {
            this.instituteId = instituteId;
            return this;
        }

        public TemplateRequestBuilder setLanguage( String language ) {
            this.language = language;
            return this;
        }

        public TemplateRequestBuilder setRegion( String region ) {
            this.region = region;
            return this;
        }

        /**
         * Fixes the timestamp at the time of this call, not at build or send; call it again before
         * building a later request from the same builder.
         */
        public TemplateRequestBuilder useCurrentTimestamp() {
            this.requestTimestamp = new DateUtils().nowIsoUtc();
            return this;
        }

        public TemplateRequestBuilder setConfig( SharedPreferenceData config ) {
            this.config = config;
            return this;
        }

        public TemplateRequestBuilder setTemplateId( String templateId ) {
            this.templateId = templateId;
            return this;
        }

        /**
         * The token is kept as given and copied unchanged into the request's "token" field.
         */
        public TemplateRequestBuilder setToken( String token ) {
            this.token = token;
            return this;
        }

        /**
         * Keeps the SsoConfig object itself, so edits made to it after this call show up in
         * requests built from this builder.
         */
        public TemplateRequestBuilder setAdvancedFilters( SsoConfig advancedFilters ) {
            this.advancedFilters = advancedFilters;
            return this;
        }
    }

}
