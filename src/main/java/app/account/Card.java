/*
 * Describes one card as the server sends it: Gson fills the fields from dashed JSON keys, and the
 * Parcelable methods carry the object between Android components. writeToParcel and the Parcel
 * constructor walk the fields in one fixed order, and CREATOR hands an incoming Parcel to that
 * constructor. Within that order, CardDesign, CardMedia and ContactInfo travel as their own
 * parcelables, the CardField lists as typed lists, and the installation and settings objects as
 * JSON text. Many short getters at the end are second names for fields already exposed, and two
 * Boolean getters turn null into TRUE.
 */
package app.account;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * @description : Entity to handle Card.
 */
public class Card implements Parcelable {

    @Expose
    @SerializedName("card-name")
    private String cardName;
    @Expose
    @SerializedName("api-token")
    private String apiToken;
    @Expose
    @SerializedName("organization")
    private String organization;
    @Expose
    @SerializedName("card-id")
    private String cardId;
    @Expose
    @SerializedName("type")
    private String cardKind;
    @Expose
    @SerializedName("card-title")
    private String cardTitle;
    @Expose
    @SerializedName("card-url")
    private String cardUrl;
    @Expose
    @SerializedName("card-credential")
    private String cardCredential;
    @Expose
    @SerializedName("created-at")
    private String createdAt;
    @Expose
    @SerializedName("last-updated")
    private String lastUpdated;
    @Expose
    @SerializedName("card-design")
    private CardDesign cardDesign;
    @Expose
    @SerializedName("card-media")
    private CardMedia cardMedia;
    @Expose
    @SerializedName("card-feedback-url")
    private String cardFeedbackUrl;
    @Expose
    @SerializedName("barcode-image-url")
    private String barcodeImageUrl;
    @Expose
    @SerializedName("barcode-type")
    private String barcodeType;
    @Expose
    @SerializedName("card-terms-url")
    private String cardTermsUrl;
    @Expose
    @SerializedName("card-tnc-url")
    private String cardTncUrl;
    @Expose
    @SerializedName("expired")
    private String expired;
    @Expose
    @SerializedName("expiration-date")
    private String expirationDate;
    @Expose
    @SerializedName("expiration-user-tz")
    private String expirationUserTz;
    @Expose
    @SerializedName("expiration-date-format")
    private String expirationDateFormat;
    @Expose
    @SerializedName("expiration-date-text")
    private String expirationDateText;
    @Expose
    @SerializedName("show-expiration")
    private Boolean showExpiration;
    /**
     * Stays null until Gson sees a "custom-links" array. getCustomLinks hands back this same list
     * object, so changes a caller makes to it show up in the card.
     */
    @Expose
    @SerializedName("custom-links")
    private List<CustomLink> customLinks = null;
    @Expose
    @SerializedName("card-type")
    private String cardType;
    @Expose
    @SerializedName("fields")
    private ArrayList<CardField> fields = null;
    @Expose
    @SerializedName("sso-settings")
    private SsoSettings ssoSettings;
    @Expose
    @SerializedName("card-editable")
    private Boolean cardEditable;
    @Expose
    @SerializedName("allow-photo-navigation")
    private Boolean allowPhotoNavigation;
    @Expose
    @SerializedName("issuance-type")
    private String issuanceType;
    @Expose
    @SerializedName("authentication-fields")
    private ArrayList<CardField> authenticationFields;
    @Expose
    @SerializedName("terms-conditions")
    private String termsConditions;
    @Expose
    @SerializedName("institute-id")
    private String instituteId;
    @Expose
    @SerializedName("institute-email-id")
    private String instituteEmailId;
    @Expose
    @SerializedName("support")
    private ContactInfo support;
    /**
     * A nullable Long, so a missing key stays null instead of 0. The Parcel form puts a presence
     * byte before the value so that null survives a round trip.
     */
    @Expose
    @SerializedName("permissible-offline-window")
    private Long permissibleOfflineWindow;
    @Expose
    @SerializedName("card-template-id")
    private String cardTemplateId;

    @Expose
    @SerializedName("installation")
    private app.model.Enrollment installation;

    @Expose
    @SerializedName("settings")
    private CardSettings settings;

    @Expose
    @SerializedName("check-card-active")
    private String checkCardActive;
    private Integer offlineAllowance;

    /**
     * No-argument constructor that Gson can use to create the card before it fills the fields. The
     * field initializers, such as the null lists, run here.
     */
    public Card() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A Parcel carries no field
     * names, so adding, removing or moving a field on only one side shifts every later read and
     * garbles the rest of the card.
     */
    protected Card(Parcel parcel) {
        cardName = parcel.readString();
        cardType = parcel.readString();
        cardTemplateId = parcel.readString();
        apiToken = parcel.readString();
        cardId = parcel.readString();
        cardKind = parcel.readString();
        this.organization = parcel.readString();
        // Returns null when writeParcelable was given a null support object. The class loader lets
        // the nested type be found.
        support = parcel.readParcelable(ContactInfo.class.getClassLoader());
        cardTitle = parcel.readString();
        cardUrl = parcel.readString();
        cardCredential = parcel.readString();
        cardFeedbackUrl = parcel.readString();
        barcodeImageUrl = parcel.readString();
        barcodeType = parcel.readString();
        cardTermsUrl = parcel.readString();
        cardTncUrl = parcel.readString();
        createdAt = parcel.readString();
        lastUpdated = parcel.readString();
        expired = parcel.readString();
        expirationDate = parcel.readString();
        expirationUserTz = parcel.readString();
        expirationDateFormat = parcel.readString();
        // Nullable booleans are parceled as 0 = null, 1 = true, 2 = false
        byte showExpirationVal = parcel.readByte();
        // Example: a stored byte 2 decodes to false, 1 to true, and 0 to null.
        showExpiration = (showExpirationVal == 0) ? null : showExpirationVal == 1;
        // Presence byte: 0 means nothing follows, and any other value means a long follows. For a
        // window of 3600, the writer emits byte 1 and then long 3600; for null it emits only the
        // byte 0.
        if (parcel.readByte() == 0) {
            permissibleOfflineWindow = null;
        } else {
            permissibleOfflineWindow = parcel.readLong();
        }
        // Same presence scheme for the Integer allowance, read as an int after a non-zero byte.
        if (parcel.readByte() == 0) {
            offlineAllowance = null;
        } else {
            offlineAllowance = parcel.readInt();
        }
        cardDesign = parcel.readParcelable(CardDesign.class.getClassLoader());
        cardMedia = parcel.readParcelable(CardMedia.class.getClassLoader());
        // Returns null when writeToParcel wrote a null list, so a card without "fields" keeps null
        // rather than getting an empty list. Each element is rebuilt through CardField.CREATOR.
        fields = parcel.createTypedArrayList(CardField.CREATOR);
        byte cardEditableVal = parcel.readByte();
        // A null value here is kept as null; getCardEditable later reports it as TRUE.
        cardEditable = (cardEditableVal == 0) ? null : cardEditableVal == 1;
        byte allowPhotoNavigationVal = parcel.readByte();
        allowPhotoNavigation = (allowPhotoNavigationVal == 0) ? null : allowPhotoNavigationVal == 1;
        issuanceType = parcel.readString();
        authenticationFields = parcel.createTypedArrayList(CardField.CREATOR);
        termsConditions = parcel.readString();
        instituteId = parcel.readString();
        instituteEmailId = parcel.readString();
        // The text is whatever Gson produced on the write side. A null object was written as
        // "null", which fromJson turns back into null. A plain new Gson() ignores @Expose, so
        // every non-transient field of the nested class makes the trip.
        installation = new Gson().fromJson(parcel.readString(), app.model.Enrollment.class);
        settings = new Gson().fromJson(parcel.readString(), CardSettings.class);
        checkCardActive = parcel.readString();
    }

    /**
     * Android finds this public static field by the name CREATOR when it unparcels a Card. It only
     * delegates to the Parcel constructor.
     */
    public static final Creator<Card> CREATOR = new Creator<Card>() {
        @Override
        public Card createFromParcel(Parcel in) {
            return new Card(in);
        }

        @Override
        public Card[] newArray(int size) {
            return new Card[size];
        }
    };


    public String getExpirationDateText() {
        return expirationDateText;
    }

    public String getExpirationUserTz() {
        return expirationUserTz;
    }

    public String getExpired() {
        return expired;
    }

    public String getInstituteId() {
        return instituteId;
    }

    public String getIssuanceType() {
        return issuanceType;
    }

    public String getLastUpdated() {
        return lastUpdated;
    }

    public String getOrganization() {
        return organization;
    }

    /**
     * Returns the nullable Long as is, so unboxing it into a long throws NullPointerException when
     * the key was absent.
     */
    public Long getPermissibleOfflineWindow() {
        return permissibleOfflineWindow;
    }

    /**
     * Returns the raw tri-state value. Unlike getCardEditable and getAllowPhotoNavigation, this
     * getter does not replace null with a default.
     */
    public Boolean getShowExpiration() {
        return showExpiration;
    }

    public SsoSettings getSsoSettings() {
        return ssoSettings;
    }

    public ContactInfo getSupport() {
        return support;
    }

    public String getCardKind() {
        return cardKind;
    }

    public void setApiToken(String apiToken) {
        this.apiToken = apiToken;
    }

    public void setBarcodeImageUrl(String barcodeImageUrl) {
        this.barcodeImageUrl = barcodeImageUrl;
    }

    public void setBarcodeType(String barcodeType) {
        this.barcodeType = barcodeType;
    }

    public void setCardCredential(String cardCredential) {
        this.cardCredential = cardCredential;
    }

    public void setCardEditable(Boolean cardEditable) {
        this.cardEditable = cardEditable;
    }

    public void setCardFeedbackUrl(String cardFeedbackUrl) {
        this.cardFeedbackUrl = cardFeedbackUrl;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public void setCardName(String cardName) {
        this.cardName = cardName;
    }

    public void setCardTemplateId(String cardTemplateId) {
        this.cardTemplateId = cardTemplateId;
    }

    public void setCardTermsUrl(String cardTermsUrl) {
        this.cardTermsUrl = cardTermsUrl;
    }

    public void setCardTitle(String cardTitle) {
        this.cardTitle = cardTitle;
    }

    /**
     * Null means the JSON had no "allow-photo-navigation" value, and this getter reports TRUE for
     * it, so only an explicit false turns the feature off. writeToParcel stores the raw null, so
     * the default is applied again after every round trip.
     */
    public Boolean getAllowPhotoNavigation() {
        return allowPhotoNavigation == null ? Boolean.TRUE : allowPhotoNavigation;
    }

    public void setCardUrl(String cardUrl) {
        this.cardUrl = cardUrl;
    }

    public String getApiToken() {
        return apiToken;
    }

    public ArrayList<CardField> getAuthenticationFields() {
        return authenticationFields;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getBarcodeImageUrl() {
        return barcodeImageUrl;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    public String getBarcodeType() {
        return barcodeType;
    }

    public void setExpirationUserTz(String expirationUserTz) {
        this.expirationUserTz = expirationUserTz;
    }

    public String getCardCredential() {
        return cardCredential;
    }

    public void setExpired(String expired) {
        this.expired = expired;
    }

    public CardDesign getCardDesign() {
        return cardDesign;
    }

    public void setLastUpdated(String lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    /**
     * Same null-to-TRUE default as getAllowPhotoNavigation: only an explicit "card-editable":
     * false makes the card read as not editable.
     */
    public Boolean getCardEditable() {
        return cardEditable == null ? Boolean.TRUE : cardEditable;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public String getCardFeedbackUrl() {
        return cardFeedbackUrl;
    }

    public void setSsoSettings(SsoSettings ssoSettings) {
        this.ssoSettings = ssoSettings;
    }

    /**
     * Returns the live list, so edits by the caller change this card and what writeToParcel later
     * writes. Returns null when the JSON had no "fields" array.
     */
    public ArrayList<CardField> getFields() {
        return fields;
    }

    public void setCardKind(String setCardKind) {
        this.cardKind = setCardKind;
    }

    public String getCardId() {
        return cardId;
    }

    public CardMedia getCardMedia() {
        return cardMedia;
    }

    public String getCardName() {
        return cardName;
    }

    public String getCardTemplateId() {
        return cardTemplateId;
    }

    public String getCardTermsUrl() {
        return cardTermsUrl;
    }

    public String getCardTitle() {
        return cardTitle;
    }

    public String getCardTncUrl() {
        return cardTncUrl;
    }

    public String getCardType() {
        return cardType;
    }

    public String getCardUrl() {
        return cardUrl;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public List<CustomLink> getCustomLinks() {
        return customLinks;
    }

    @Override
    public int describeContents() {
        // 0 tells the framework that the parceled data holds no file descriptors. Every value this
        // class writes is a string, a number, a byte or a nested parcelable.
        return 0;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public String getExpirationDateFormat() {
        return expirationDateFormat;
    }

    /**
     * The flags argument i is passed on to each nested writeParcelable call, so the nested writers
     * see the same flags.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(cardName);
        parcel.writeString(cardType);
        parcel.writeString(cardTemplateId);
        parcel.writeString(apiToken);
        parcel.writeString(cardId);
        parcel.writeString(cardKind);
        parcel.writeString(organization);
        parcel.writeParcelable(support, i);
        parcel.writeString(cardTitle);
        parcel.writeString(cardUrl);
        parcel.writeString(cardCredential);
        parcel.writeString(cardFeedbackUrl);
        parcel.writeString(barcodeImageUrl);
        parcel.writeString(barcodeType);
        parcel.writeString(cardTermsUrl);
        parcel.writeString(cardTncUrl);
        parcel.writeString(createdAt);
        parcel.writeString(lastUpdated);
        parcel.writeString(expired);
        parcel.writeString(expirationDate);
        parcel.writeString(expirationUserTz);
        parcel.writeString(expirationDateFormat);
        // Example: a card whose JSON has "show-expiration": false writes 2 here, and the
        // constructor turns that back into false.
        parcel.writeByte((byte) (showExpiration == null ? 0 : showExpiration ? 1 : 2));
        // Presence byte, then the long only when it is present. This pair must stay matched with
        // the constructor's readByte and readLong.
        if (permissibleOfflineWindow == null) {
            parcel.writeByte((byte) 0);
        } else {
            parcel.writeByte((byte) 1);
            parcel.writeLong(permissibleOfflineWindow);
        }
        if (offlineAllowance == null) {
            parcel.writeByte((byte) 0);
        } else {
            parcel.writeByte((byte) 1);
            parcel.writeInt(offlineAllowance);
        }
        parcel.writeParcelable(cardDesign, i);
        parcel.writeParcelable(cardMedia, i);
        // writeTypedList calls each CardField's own writeToParcel. A null list is recorded as
        // such, so createTypedArrayList returns null on the reading side.
        parcel.writeTypedList(fields);
        parcel.writeByte((byte) (cardEditable == null ? 0 : cardEditable ? 1 : 2));
        parcel.writeByte((byte) (allowPhotoNavigation == null ? 0 : allowPhotoNavigation ? 1 : 2));
        parcel.writeString(issuanceType);
        parcel.writeTypedList(authenticationFields);
        parcel.writeString(termsConditions);
        parcel.writeString(instituteId);
        parcel.writeString(instituteEmailId);
        // Neither class is Parcelable; each travels as its JSON, and null as "null".
        parcel.writeString(new Gson().toJson(installation));
        parcel.writeString(new Gson().toJson(settings));
        parcel.writeString(checkCardActive);
    }

    /**
     * Second name for getFields, returning the same list object.
     */
    public ArrayList<CardField> getCardFields() { return fields; }
    public CardMedia getMedia() { return cardMedia; }
    public String getOrganizationId() { return apiToken; }
    public String getSsoProvider() { return instituteId; }
    public String getTemplateId() { return cardTemplateId; }
    public String getTemplate() { return apiToken; }
    public String getCredential() { return apiToken; }
    public String getTitle() { return cardTitle; }
    public String getTemplateName() { return cardName; }
    public String getDate() { return lastUpdated; }
    public String getShowLocalTime() { return expirationUserTz; }
    public String getTncUrl() { return cardTncUrl; }
    /**
     * getTermsOfUse and getTermsUrl both return the "card-terms-url" value, while getTncUrl
     * returns the separate "card-tnc-url" value.
     */
    public String getTermsOfUse() { return cardTermsUrl; }
    public String getTermsConditions() { return termsConditions; }
    public String getFeedbackUrl() { return cardFeedbackUrl; }
    /**
     * Stores the text form of the argument in expired. For example, setLocked(true) stores "true",
     * so getExpired returns "true", and setLocked(null) stores the four-letter text "null" rather
     * than null.
     */
    public void setLocked(Boolean locked) { this.expired = String.valueOf(locked); }
    public CardMedia getLinkSection() { return cardMedia; }
    public String getTermsUrl() { return cardTermsUrl; }
    public String getOrganizationType() { return organization; }
    /**
     * Null when the JSON had no "installation" object, and still null after a Parcel round trip of
     * that null.
     */
    public app.model.Enrollment getInstallation() { return installation; }
    public CardSettings getSettings() { return settings; }
    public String getCheckCardActive() { return checkCardActive; }
}
