/*
 * Gson fills the fields from the hyphenated JSON keys named by @SerializedName, and Parcelable
 * carries the object between screens. Many getters are aliases that return the same field under
 * another name, e.g. getSupport, getContactInfo, getHelpInfo and getContact all return support.
 * The Parcel constructor must read the fields in exactly the order writeToParcel writes them. A
 * field added to one but not the other, or at a different position, shifts every value read after
 * it into the wrong field.
 */
package app.cardinfo;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import app.account.CardDesign;
import app.account.CardField;
import app.account.ContactInfo;

/**
 * The card returned by the card-info request (same keys as a dashboard Card). Screens pass it on
 * as a Parcelable.
 */
public class CardInfo implements Parcelable {

    @Expose
    @SerializedName("card-id")
    private String cardId;
    @Expose
    @SerializedName("card-template-id")
    private String templateId;
    @Expose
    @SerializedName("card-name")
    private String cardName;
    @Expose
    @SerializedName("card-title")
    private String cardTitle;
    @Expose
    @SerializedName("organization")
    private String organization;
    @Expose
    @SerializedName("issuance-type")
    private String issuanceType;
    /**
     * A Boolean rather than a boolean, so an absent key stays null, which isEditable reads as
     * false.
     */
    @Expose
    @SerializedName("card-editable")
    private Boolean editable;
    /**
     * The issuance form's fields; this list is separate from authenticationFields below.
     */
    @Expose
    @SerializedName("fields")
    private ArrayList<CardField> fields;
    @Expose
    @SerializedName("support")
    private ContactInfo support;
    @Expose
    @SerializedName("card-feedback-url")
    private String feedbackUrl;
    @Expose
    @SerializedName("terms-conditions")
    private String termsUrl;
    @Expose
    @SerializedName("barcode-image-url")
    private String barcode;
    @Expose
    @SerializedName("barcode-type")
    private String barcodeType;
    @Expose
    @SerializedName("card-design")
    private CardDesign cardDesign;
    @Expose
    @SerializedName("card-credential")
    private String credential;
    @Expose
    @SerializedName("authentication-fields")
    private ArrayList<CardField> authenticationFields;
    @Expose
    @SerializedName("api-token")
    private String apiToken;

    /**
     * The no-argument constructor that Gson uses to create the object before it sets the fields.
     */
    public CardInfo() {
    }

    protected CardInfo(Parcel in) {
        cardId = in.readString();
        templateId = in.readString();
        cardName = in.readString();
        cardTitle = in.readString();
        organization = in.readString();
        issuanceType = in.readString();
        // readValue pairs with writeValue, so a null flag comes back as null rather than false.
        editable = (Boolean) in.readValue(Boolean.class.getClassLoader());
        // Pairs with writeTypedList: a null list is written as -1 and read back as null, not as an
        // empty list.
        fields = in.createTypedArrayList(CardField.CREATOR);
        support = in.readParcelable(ContactInfo.class.getClassLoader());
        feedbackUrl = in.readString();
        termsUrl = in.readString();
        barcode = in.readString();
        barcodeType = in.readString();
        cardDesign = in.readParcelable(CardDesign.class.getClassLoader());
        credential = in.readString();
        authenticationFields = in.createTypedArrayList(CardField.CREATOR);
        apiToken = in.readString();
    }

    /**
     * Android looks up this static CREATOR field to rebuild a CardInfo from a Parcel.
     */
    public static final Creator<CardInfo> CREATOR = new Creator<CardInfo>() {
        @Override
        public CardInfo createFromParcel(Parcel in) {
            return new CardInfo(in);
        }

        @Override
        public CardInfo[] newArray(int size) {
            return new CardInfo[size];
        }
    };

    public String getCardId() {
        return cardId;
    }

    public String getTemplateId() {
        return templateId;
    }

    public String getCardName() {
        return cardName;
    }

    /**
     * Returns the card name, the same as getCardName.
     */
    public String getTemplateName() {
        return cardName;
    }

    public String getCardTitle() {
        return cardTitle;
    }

    public String getTitle() {
        return cardTitle;
    }

    /**
     * Returns the card title, like getCardTitle and getTitle.
     */
    public String getInstituteName() {
        return cardTitle;
    }

    public String getOrganization() {
        return organization;
    }

    /**
     * Returns the same organization value as getOrganization.
     */
    public String getOrganizationName() {
        return organization;
    }

    public String getIssuanceType() {
        return issuanceType;
    }

    /** A card without the flag counts as not editable. */
    public boolean isEditable() {
        return editable != null && editable;
    }

    public ArrayList<CardField> getFields() {
        return fields;
    }

    /**
     * False for both a null and an empty fields list.
     */
    public boolean hasIssuanceFields() {
        return fields != null && !fields.isEmpty();
    }

    public ContactInfo getSupport() {
        return support;
    }

    public ContactInfo getContactInfo() {
        return support;
    }

    public ContactInfo getHelpInfo() {
        return support;
    }

    public ContactInfo getContact() {
        return support;
    }

    public String getFeedbackUrl() {
        return feedbackUrl;
    }

    /**
     * Returns the feedback URL, not a separate contact field.
     */
    public String getHelpContact() {
        return feedbackUrl;
    }

    public String getTermsUrl() {
        return termsUrl;
    }

    public String getTermsOfUse() {
        return termsUrl;
    }

    /**
     * getTermsUrl, getTermsOfUse and this method all return the terms-conditions value.
     */
    public String getTermsConditions() {
        return termsUrl;
    }

    public String getBarcode() {
        return barcode;
    }

    public String getBarcodeType() {
        return barcodeType;
    }

    public CardDesign getCardDesign() {
        return cardDesign;
    }

    /** The credential that the card's barcode encodes. */
    public String getBarcodeValue() {
        return credential;
    }

    /** The questions asked before issuing; none means the card form comes first. */
    public ArrayList<CardField> getCardList() {
        return authenticationFields;
    }

    /**
     * Returns the api-token value.
     */
    public String getCardKey() {
        return apiToken;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This write order is the one the Parcel constructor reads; change both together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cardId);
        dest.writeString(templateId);
        dest.writeString(cardName);
        dest.writeString(cardTitle);
        dest.writeString(organization);
        dest.writeString(issuanceType);
        // writeValue keeps a null Boolean null across the Parcel.
        dest.writeValue(editable);
        dest.writeTypedList(fields);
        // writeParcelable also accepts null, and readParcelable then returns null.
        dest.writeParcelable(support, flags);
        dest.writeString(feedbackUrl);
        dest.writeString(termsUrl);
        dest.writeString(barcode);
        dest.writeString(barcodeType);
        dest.writeParcelable(cardDesign, flags);
        dest.writeString(credential);
        dest.writeTypedList(authenticationFields);
        dest.writeString(apiToken);
    }
}
