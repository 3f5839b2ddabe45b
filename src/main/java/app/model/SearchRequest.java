/*
 * Describes a search request for the server: app details, the search kind and name, location by
 * country, coordinates or zip with a radius and unit, paging, device locale and time, advanced SSO
 * filters and region. Callers fill a SearchRequestBuilder through chained setters and then call
 * build. Build copies each builder field into a new request and hands the context and config to
 * the ApiRequest superclass. Every value is a String or an SsoConfig, so numbers such as limit or
 * radius arrive already formatted by the caller.
 */
package app.model;

import android.content.Context;

import app.util.DateUtils;

import app.account.SharedPreferenceData;

import app.network.ApiRequest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SearchRequest extends ApiRequest {

    @Expose
    @SerializedName("app-version")
    private String appVersion;

    @Expose
    @SerializedName("app-type")
    private String appType;

    @Expose
    @SerializedName("type")
    private String type;

    @Expose
    @SerializedName("search-type")
    private String searchType;

    @Expose
    @SerializedName("country-shortname")
    private String countryShortName;

    @Expose
    @SerializedName("lat")
    private String latitude;

    @Expose
    @SerializedName("long")
    private String longitude;

    @Expose
    @SerializedName("zip")
    private String zip;

    @Expose
    @SerializedName("radius")
    private String radius;

    @Expose
    @SerializedName("unit")
    private String unit;

    @Expose
    @SerializedName("search-name")
    private String searchName;

    @Expose
    @SerializedName("limit")
    private String limit;

    @Expose
    @SerializedName("offset")
    private String offset;

    @Expose
    @SerializedName("user-country-shortname")
    private String userCountryShortName;

    @Expose
    @SerializedName("device-country-shortname")
    private String deviceCountryShortName;

    @Expose
    @SerializedName("device-timezone")
    private String deviceTimezone;

    @Expose
    @SerializedName("language")
    private String language;

    @Expose
    @SerializedName("request-timestamp")
    private String requestTimestamp;

    @Expose
    @SerializedName("advanced-filters")
    private SsoConfig advancedFilters;

    @Expose
    @SerializedName("region")
    private String region;

    /**
     * Private so that requests come only from SearchRequestBuilder.build; the superclass call runs
     * first with whatever context and config the builder holds, which is null if setContext or
     * setConfig was never called.
     */
    private SearchRequest( SearchRequestBuilder builder ) {
        super( builder.context, builder.config );

        appVersion = builder.appVersion;
        appType = builder.appType;
        type = builder.type;
        searchType = builder.searchType;
        countryShortName = builder.countryShortName;
        latitude = builder.latitude;
        longitude = builder.longitude;
        zip = builder.zip;
        radius = builder.radius;
        unit = builder.unit;
        searchName = builder.searchName;
        limit = builder.limit;
        offset = builder.offset;
        userCountryShortName = builder.userCountryShortName;
        deviceCountryShortName = builder.deviceCountryShortName;
        deviceTimezone = builder.deviceTimezone;
        language = builder.language;
        requestTimestamp = builder.requestTimestamp;
        // Copies the SsoConfig reference, not its contents, so changing that object after build
        // also changes what this request carries.
        advancedFilters = builder.advancedFilters;
        region = builder.region;
    }

    /**
     * Collects values through setters that each return the builder for chaining, and any field
     * never set stays null in the built request. One builder can call build several times, each
     * time producing a new request from its current values.
     */
    public static class SearchRequestBuilder {

        /**
         * context and config go to the ApiRequest superclass when build runs; they are not stored
         * in this request's own fields.
         */
        private Context context;
        private SharedPreferenceData config;
        /**
         * These fields repeat the request's JSON annotations, and build copies them one by one, so
         * a new request field needs a builder field, a setter and a copy line in the private
         * constructor.
         */
        @Expose
        @SerializedName("app-version")
        private String appVersion;
        @Expose
        @SerializedName("app-type")
        private String appType;
        @Expose
        @SerializedName("type")
        private String type;
        @Expose
        @SerializedName("advanced-filters")
        private SsoConfig       advancedFilters;
        @Expose
        @SerializedName("search-type")
        private String searchType;
        @Expose
        @SerializedName("country-shortname")
        private String countryShortName;
        @Expose
        @SerializedName("lat")
        private String latitude;
        @Expose
        @SerializedName("long")
        private String longitude;
        @Expose
        @SerializedName("zip")
        private String zip;
        @Expose
        @SerializedName("radius")
        private String radius;
        @Expose
        @SerializedName("unit")
        private String unit;
        @Expose
        @SerializedName("search-name")
        private String searchName;
        @Expose
        @SerializedName("limit")
        private String limit;
        @Expose
        @SerializedName("offset")
        private String offset;
        @Expose
        @SerializedName("user-country-shortname")
        private String userCountryShortName;
        @Expose
        @SerializedName("device-country-shortname")
        private String deviceCountryShortName;
        @Expose
        @SerializedName("device-timezone")
        private String deviceTimezone;
        @Expose
        @SerializedName("language")
        private String language;
        @Expose
        @SerializedName("request-timestamp")
        private String requestTimestamp;
        @Expose
        @SerializedName("region")
        private String region;

        public SearchRequestBuilder setContext( Context context ) {
            this.context = context;
            return this;
        }

        /**
         * The country-shortname value is separate from the user and device country values set by
         * setUserCountryShortName and setDeviceCountryShortName, and each goes under its own key.
         */
        public SearchRequestBuilder setCountryShortName( String countryShortName ) {
            this.countryShortName = countryShortName;
            return this;
        }

        public SearchRequestBuilder setDeviceCountryShortName( String deviceCountryShortName ) {
            this.deviceCountryShortName = deviceCountryShortName;
            return this;
        }

        /**
         * Reads the device's zone id from DateUtils at the moment of this call, not at build time.
         */
        public SearchRequestBuilder useDeviceTimezone() {
            this.deviceTimezone = new DateUtils().getTimeZoneId();
            return this;
        }

        public SearchRequestBuilder setLanguage( String language ) {
            this.language = language;
            return this;
        }

        /**
         * Takes the limit as text, e.g. setLimit("20") stores "20" unchanged, with no parsing or
         * range check here.
         */
        public SearchRequestBuilder setLimit( String limit ) {
            this.limit = limit;
            return this;
        }

        public SearchRequestBuilder setOffset( String offset ) {
            this.offset = offset;
            return this;
        }

        public SearchRequestBuilder setRadius( String radius ) {
            this.radius = radius;
            return this;
        }

        public SearchRequestBuilder setRegion( String region ) {
            this.region = region;
            return this;
        }

        /**
         * Stamps the time at which this method runs, using DateUtils.nowIsoUtc. Calling it just
         * before build keeps the stamp close to sending, and a reused builder keeps the old stamp
         * unless this is called again.
         */
        public SearchRequestBuilder useCurrentTimestamp() {
            this.requestTimestamp = new DateUtils().nowIsoUtc();
            return this;
        }

        public SearchRequestBuilder setSearchName( String searchName ) {
            this.searchName = searchName;
            return this;
        }

        public SearchRequestBuilder setSearchType( String searchType ) {
            this.searchType = searchType;
            return this;
        }

        public SearchRequestBuilder setConfig( SharedPreferenceData config ) {
            this.config = config;
            return this;
        }

        public SearchRequestBuilder setType( String type ) {
            this.type = type;
            return this;
        }

        public SearchRequestBuilder setUnit( String unit ) {
            this.unit = unit;
            return this;
        }

        public SearchRequestBuilder setUserCountryShortName( String userCountryShortName ) {
            this.userCountryShortName = userCountryShortName;
            return this;
        }

        public SearchRequestBuilder setLatitude( String latitude ) {
            this.latitude = latitude;
            return this;
        }

        public SearchRequestBuilder setLongitude( String longitude ) {
            this.longitude = longitude;
            return this;
        }

        public SearchRequestBuilder setZip( String zip ) {
            this.zip = zip;
            return this;
        }

        /**
         * Each call makes a new SearchRequest from the builder's current state, and later setter
         * calls do not change requests already built.
         */
        public SearchRequest build() {
            return new SearchRequest( this );
        }

        /**
         * Stores the given SsoConfig object itself, so that same object ends up in every request
         * built afterwards.
         */
        public SearchRequestBuilder setAdvancedFilters( SsoConfig advancedFilters ) {
            this.advancedFilters = advancedFilters;
            return this;
        }

        public SearchRequestBuilder setAppType( String appType ) {
            this.appType = appType;
            return this;
        }

        public SearchRequestBuilder setAppVersion( String appVersion ) {
            this.appVersion = appVersion;
            return this;
        }
    }

}
