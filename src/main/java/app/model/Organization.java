/*
 * Represents an organisation from the server: identity, location, links, support contact, its list
 * of Card templates, tags, SSO settings and an ApiError. It moves through Gson, where fromJson
 * builds one from a JSON string and toJson writes one back. It also moves through Parcel, where
 * writeToParcel and the Parcel constructor must keep one shared order. The cards nested inside are
 * parcelled through Card.CREATOR.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.account.ContactInfo;

import app.util.AppUtils;

import com.google.gson.Gson;

import java.util.ArrayList;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Organization implements Parcelable {

    @Expose
    @SerializedName("account-id")
    private String accountId;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("nicknames")
    private String nicknames;

    @Expose
    @SerializedName("type")
    private String type;

    @Expose
    @SerializedName("logo-url")
    private String logoUrl;

    @Expose
    @SerializedName("zip")
    private String zip;

    @Expose
    @SerializedName("state")
    private String state;

    @Expose
    @SerializedName("city")
    private String city;

    @Expose
    @SerializedName("country")
    private String country;

    @Expose
    @SerializedName("website-url")
    private String websiteUrl;

    @Expose
    @SerializedName("support")
    private ContactInfo support;

    @Expose
    @SerializedName("cards")
    private ArrayList< Card > cards;

    @Expose
    @SerializedName("tags")
    private Tags tags;

    @Expose
    @SerializedName("institute-id")
    private String instituteId;

    @Expose
    @SerializedName("institute-email-id")
    private String instituteEmailId;

    @Expose
    @SerializedName("sso-url")
    private String ssoUrl;

    @Expose
    @SerializedName("sso-login-required")
    private String ssoLoginRequired;

    @Expose
    @SerializedName("error")
    private ApiError error;

    /** A blank organisation, for a dialog's choice that names none. */
    public Organization() {
    }

    /**
     * Reads each field in the exact order writeToParcel writes it: ten strings, then support, the
     * card list, the four institute and SSO strings and finally the error. Inserting a field on
     * one side only shifts all later reads.
     */
    protected Organization( Parcel in ) {
        accountId = in.readString();
        name = in.readString();
        nicknames = in.readString();
        type = in.readString();
        logoUrl = in.readString();
        zip = in.readString();
        state = in.readString();
        city = in.readString();
        country = in.readString();
        websiteUrl = in.readString();
        support = in.readParcelable( ContactInfo.class.getClassLoader() );
        // A null card list written by writeTypedList comes back as null here, not as an empty
        // list.
        cards = in.createTypedArrayList( Card.CREATOR );
        instituteId = in.readString();
        instituteEmailId = in.readString();
        ssoUrl = in.readString();
        ssoLoginRequired = in.readString();
        error = in.readParcelable( ApiError.class.getClassLoader() );
    }

    /**
     * Returns null, without calling Gson, for any input that AppUtils.isNullOrEmpty accepts; any
     * other text goes to Gson, which throws on malformed JSON.
     */
    public static Organization fromJson( String json ) {
        if ( AppUtils.isNullOrEmpty( json ) ) {
            return null;
        }

        // A plain Gson instance maps fields by their SerializedName keys and does not restrict
        // itself to the fields marked Expose.
        return new Gson().fromJson( json, Organization.class );
    }

    public static final Creator< Organization > CREATOR = new Creator< Organization >() {
        @Override
        public Organization createFromParcel( Parcel in ) {
            return new Organization( in );
        }

        @Override
        public Organization[] newArray( int size ) {
            return new Organization[size];
        }
    };

    public String getAccountId() {
        return accountId;
    }

    public ArrayList< Card > getCards() {
        return cards;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public ApiError getError() {
        return error;
    }

    public String getInstituteId() {
        return instituteId;
    }

    public String getName() {
        return name;
    }

    public String getSsoLoginRequired() {
        return ssoLoginRequired;
    }

    public String getSsoUrl() {
        return ssoUrl;
    }

    public String getState() {
        return state;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags ) {
        dest.writeString( accountId );
        dest.writeString( name );
        dest.writeString( nicknames );
        dest.writeString( type );
        dest.writeString( logoUrl );
        dest.writeString( zip );
        dest.writeString( state );
        dest.writeString( city );
        dest.writeString( country );
        dest.writeString( websiteUrl );
        dest.writeParcelable( support, flags );
        dest.writeTypedList( cards );
        dest.writeString( instituteId );
        dest.writeString( instituteEmailId );
        dest.writeString( ssoUrl );
        dest.writeString( ssoLoginRequired );
        dest.writeParcelable( error, flags );
    }

    /**
     * Writes every non-transient field under its SerializedName key, tags and error included, and
     * leaves out null fields, so the string can be passed back to fromJson to rebuild the
     * organisation.
     */
    public String toJson() {
        return new Gson().toJson( this );
    }

    public Tags getTags() {
        return tags;
    }

    public String getType() {
        return type;
    }

    public String getZip() {
        return zip;
    }

    /**
     * getId and getCardTemplates return the same fields as getAccountId and getCards.
     */
    public String getId() { return accountId; }
    public ArrayList< Card > getCardTemplates() { return cards; }
    /**
     * Gives true only when the string equals "true" ignoring case, so "TRUE" gives true while
     * "yes" or null give false.
     */
    public boolean isSsoLoginRequired() { return Boolean.parseBoolean(ssoLoginRequired); }
}
