/*
 * Models a card template from the server: names, a validation flag, support contact, terms, two
 * lists of CardField entries, media and an Enrollment state. Gson fills it from JSON, while
 * writeToParcel and the Parcel constructor move it between components and must share one field
 * order. Cards sort by name through compareTo, and several short getters are aliases that return
 * the same fields as the longer ones.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.account.CardField;
import app.account.CardMedia;
import app.account.ContactInfo;

import java.util.ArrayList;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Card implements Parcelable, Comparable< Card > {

    public static final Creator< Card > CREATOR = new Creator< Card >() {
        @Override
        public Card createFromParcel( Parcel in ) {
            return new Card( in );
        }

        @Override
        public Card[] newArray( int size ) {
            return new Card[size];
        }
    };

    @Expose
    @SerializedName("card-name")
    private String cardName;

    @Expose
    @SerializedName("card-template-id")
    private String templateId;

    @Expose
    @SerializedName("card-title")
    private String title;

    @Expose
    @SerializedName("requires-validation")
    private Boolean requiresValidation;

    @Expose
    @SerializedName("support")
    private ContactInfo support;

    @Expose
    @SerializedName("terms-conditions")
    private String termsConditions;

    @Expose
    @SerializedName("fields")
    private ArrayList< CardField > fields;

    @Expose
    @SerializedName("authentication-fields")
    private ArrayList< CardField > authenticationFields;

    @Expose
    @SerializedName("issuance-type")
    private String issuanceType;

    @Expose
    @SerializedName("force-sso")
    private String forceSso;

    @Expose
    @SerializedName("card-media")
    private CardMedia media;

    @Expose
    @SerializedName("installation")
    private Enrollment installation;

    /**
     * Reads fields in exactly the order writeToParcel writes them; a field added on one side needs
     * the same slot on the other, or every later read shifts onto the wrong data.
     */
    protected Card( Parcel in ) {
        cardName = in.readString();
        templateId = in.readString();
        title = in.readString();
        // 0 = null, 1 = true, anything else = false
        byte tmpRequiresValidation = in.readByte();
        requiresValidation = tmpRequiresValidation == 0 ? null : tmpRequiresValidation == 1;
        support = in.readParcelable( ContactInfo.class.getClassLoader() );
        termsConditions = in.readString();
        fields = in.createTypedArrayList( CardField.CREATOR );
        authenticationFields = in.createTypedArrayList( CardField.CREATOR );
        issuanceType = in.readString();
        forceSso = in.readString();
        media = in.readParcelable( CardMedia.class.getClassLoader() );
        // Gson turns the string back into an Enrollment, and the "null" text written for a missing
        // installation parses back to null.
        installation = new Gson().fromJson( in.readString(), Enrollment.class );
    }

    public ArrayList< CardField > getFields() {
        return fields;
    }

    public String getForceSso() {
        return forceSso;
    }

    public Enrollment getInstallation() {
        return installation;
    }

    public String getIssuanceType() {
        return issuanceType;
    }

    public ContactInfo getSupport() {
        return support;
    }

    public String getTermsConditions() {
        return termsConditions;
    }

    @Override
    public int compareTo( Card o ) {
        return getCardName().compareTo( o.getCardName() );
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public ArrayList< CardField > getAuthenticationFields() {
        return authenticationFields;
    }

    public String getCardName() {
        return cardName;
    }

    public String getTemplateId() {
        return templateId;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags ) {
        dest.writeString( cardName );
        dest.writeString( templateId );
        dest.writeString( title );
        // Encodes the three-state Boolean for the constructor: null writes 0, true writes 1 and
        // false writes 2, so a card whose requiresValidation is false reads back as false rather
        // than null.
        dest.writeByte( ( byte ) ( requiresValidation == null ? 0 : requiresValidation ? 1 : 2 ) );
        dest.writeParcelable( support, flags );
        dest.writeString( termsConditions );
        // writeTypedList given a null list writes a marker that createTypedArrayList reads back as
        // null, so a missing list stays missing instead of turning empty.
        dest.writeTypedList( fields );
        dest.writeTypedList( authenticationFields );
        dest.writeString( issuanceType );
        dest.writeString( forceSso );
        dest.writeParcelable( media, flags );
        // Enrollment is not Parcelable; it travels as its JSON, and null as "null".
        dest.writeString( new Gson().toJson( installation ) );
    }

    public String getTitle() {
        return title;
    }

    /**
     * getName, getAuthFields, getHelpInfo, getTermsUrl and getCardTemplateId return the same
     * fields as getCardName, getAuthenticationFields, getSupport, getTermsConditions and
     * getTemplateId.
     */
    public String getName() { return cardName; }
    public ArrayList< CardField > getAuthFields() { return authenticationFields; }
    public ContactInfo getHelpInfo() { return support; }
    public String getTermsUrl() { return termsConditions; }
    public String getCardTemplateId() { return templateId; }
}
