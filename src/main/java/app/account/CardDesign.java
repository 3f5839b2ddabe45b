/*
 * Holds a card's look and state as Gson reads them from dashed JSON keys: colors, texts, logo,
 * animation, hologram, tint, signature and moderation flags, and nested action, status and offline
 * settings. Its Parcelable form carries only one tri-state byte, so after a round trip every other
 * field holds its initial value: null, language "en" and enabled false. Many short methods at the
 * end read or write the same fields as the standard getters and setters, so a change made through
 * either name is visible through the other.
 */
package app.account;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CardDesign implements Parcelable {
    @Expose
    @SerializedName("banner-bg-color")
    private String bannerBgColor;
    @Expose
    @SerializedName("banner-info-url")
    private String bannerInfoUrl;
    @Expose
    @SerializedName("banner-label-color")
    private String bannerLabelColor;
    @Expose
    @SerializedName("banner-text")
    private String bannerText;
    /**
     * Nested Gson object holding the activation and completion lists; getCardActionInfo and
     * getActions both return it.
     */
    @Expose
    @SerializedName("card-action-info")
    private CardActionInfo cardActionInfo;
    @Expose
    @SerializedName("card-active")
    private Boolean cardActive;
    @Expose
    @SerializedName("card-animation")
    private Boolean cardAnimation;
    @Expose
    @SerializedName("card-animation-color")
    private String cardAnimationColor;
    @Expose
    @SerializedName("card-bg-color")
    private String cardBgColor;
    @Expose
    @SerializedName("card-bodyview-bg-color")
    private String cardBodyviewBgColor;
    @Expose
    @SerializedName("card-bodyview-label-color")
    private String cardBodyviewLabelColor;
    @Expose
    @SerializedName("card-footer-image")
    private String cardFooterImage;
    @Expose
    @SerializedName("card-hologram")
    private Boolean cardHologram;
    @Expose
    @SerializedName("card-label-color")
    private String cardLabelColor;
    @Expose
    @SerializedName("card-logo-type")
    private String cardLogoType;
    @Expose
    @SerializedName("card-logo-url")
    private String cardLogoUrl;
    @Expose
    @SerializedName("card-text")
    private String cardText;
    /**
     * A Float, so an absent key stays null instead of 0. getBarAlpha and setBarAlpha use this same
     * value.
     */
    @Expose
    @SerializedName("card-tint")
    private Float cardTint;
    /**
     * Nested status object; setStatus can replace it after parsing.
     */
    @Expose
    @SerializedName("card-status")
    private CardStatus cardStatus;
    @Expose
    @SerializedName("offline-card-settings")
    private CardConfig offlineCardSettings;
    @Expose
    @SerializedName("moderation-bg-color")
    private String moderationBgColor;
    @Expose
    @SerializedName("moderation-label-color")
    private String moderationLabelColor;
    @Expose
    @SerializedName("moderation-text")
    private String moderationText;
    /**
     * The "en" comes from a field initializer. The Parcel constructor runs it, so an unparceled
     * design reports "en".
     */
    @Expose
    @SerializedName("language")
    private String language = "en";
    @Expose
    @SerializedName("under-moderation")
    private Boolean underModeration;
    @Expose
    @SerializedName("signature")
    private Boolean signature;

    /**
     * Local flag with no JSON key. It starts false, writeToParcel never writes it, and it is read
     * and set both through isEnabled/setEnabled and through isOfflineExpired/setOfflineExpired.
     */
    private boolean enabled = false;

    public Boolean getSignature() {
        return signature;
    }


    /**
     * Card's readParcelable call for its design ends up here, which delegates to the one-byte
     * Parcel constructor.
     */
    public static final Creator<CardDesign> CREATOR = new Creator<CardDesign>() {
        @Override
        public CardDesign createFromParcel(Parcel in) {
            return new CardDesign(in);
        }

        @Override
        public CardDesign[] newArray(int size) {
            return new CardDesign[size];
        }
    };

    public Boolean getUnderModeration() {
        return underModeration;
    }

    public void setBannerBgColor(String bannerBgColor) {
        this.bannerBgColor = bannerBgColor;
    }

    public void setBannerLabelColor(String bannerLabelColor) {
        this.bannerLabelColor = bannerLabelColor;
    }

    public void setBannerText(String bannerText) {
        this.bannerText = bannerText;
    }

    public void setCardActive(Boolean cardActive) {
        this.cardActive = cardActive;
    }

    public void setCardAnimation(Boolean cardAnimation) {
        this.cardAnimation = cardAnimation;
    }

    public void setCardBgColor(String cardBgColor) {
        this.cardBgColor = cardBgColor;
    }

    public void setCardBodyviewBgColor(String cardBodyviewBgColor) {
        this.cardBodyviewBgColor = cardBodyviewBgColor;
    }

    public void setCardBodyviewLabelColor(String cardBodyviewLabelColor) {
        this.cardBodyviewLabelColor = cardBodyviewLabelColor;
    }

    public void setCardLabelColor(String cardLabelColor) {
        this.cardLabelColor = cardLabelColor;
    }

    public void setCardTint(Float cardTint) {
        this.cardTint = cardTint;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setModerationText(String moderationText) {
        this.moderationText = moderationText;
    }

    public void setSignature(Boolean signature) {
        this.signature = signature;
    }

    public void setUnderModeration(Boolean underModeration) {
        this.underModeration = underModeration;
    }

    // Only the moderation flag is carried through a Parcel
    protected CardDesign(Parcel in) {
        byte tmpUnderModeration = in.readByte();
        // Decodes the byte from writeToParcel. For example, a design with underModeration false
        // was written as 2 and becomes false here, while 0 gives null.
        underModeration = tmpUnderModeration == 0 ? null : tmpUnderModeration == 1;
    }

    /**
     * The field is a String but the return type is Object. Callers get a String or null and must
     * cast or call toString to use it as text. The same applies to the other Object-typed color
     * getters here.
     */
    public Object getBannerBgColor() {
        return bannerBgColor;
    }

    public Object getBannerLabelColor() {
        return bannerLabelColor;
    }

    public String getBannerText() {
        return bannerText;
    }

    public CardActionInfo getCardActionInfo() {
        return cardActionInfo;
    }

    public Boolean getCardActive() {
        return cardActive;
    }

    public Boolean getCardAnimation() {
        return cardAnimation;
    }

    public Object getCardAnimationColor() {
        return cardAnimationColor;
    }

    public String getCardBgColor() {
        return cardBgColor;
    }

    public String getCardBodyviewBgColor() {
        return cardBodyviewBgColor;
    }

    public String getCardBodyviewLabelColor() {
        return cardBodyviewLabelColor;
    }

    public Object getCardFooterImage() {
        return cardFooterImage;
    }

    public Boolean getCardHologram() {
        return cardHologram;
    }

    public String getCardLabelColor() {
        return cardLabelColor;
    }

    public String getCardLogoType() {
        return cardLogoType;
    }

    public String getCardLogoUrl() {
        return cardLogoUrl;
    }

    public CardStatus getCardStatus() {
        return cardStatus;
    }

    public Float getCardTint() {
        return cardTint;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getLanguage() {
        return language;
    }

    public Object getModerationBgColor() {
        return moderationBgColor;
    }

    public Object getModerationLabelColor() {
        return moderationLabelColor;
    }

    public String getModerationText() {
        return moderationText;
    }

    public CardConfig getOfflineCardSettings() {
        return offlineCardSettings;
    }

    /**
     * 0 means the parceled data holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Writes exactly one byte, matching the single readByte in the Parcel constructor.
        // Anything added here must be read back there in the same position.
        parcel.writeByte((byte) (underModeration == null ? 0 : underModeration ? 1 : 2));
    }

    public CardConfig getPendingUpdate() { return offlineCardSettings; }
    public CardActionInfo getActions() { return cardActionInfo; }
    public CardStatus getStatus() { return cardStatus; }
    public void setStatus(CardStatus status) { this.cardStatus = status; }
    /**
     * Returns the nullable Boolean itself, so using it directly in a condition unboxes it and
     * throws NullPointerException when "card-active" was absent.
     */
    public Boolean isActive() { return cardActive; }
    public Boolean isStatusHidden() { return cardActive; }
    public Object getStatusText() { return bannerText; }
    public String getLocale() { return language; }
    public String getLanguageCode() { return language; }
    public String getTextColor() { return cardLabelColor; }
    public String getBackgroundColor() { return cardBgColor; }
    /**
     * These color setters change the same fields the plain getters read. For example,
     * setBackgroundColor("#fff") makes getCardBgColor return "#fff".
     */
    public void setBackgroundColor(String color) { this.cardBgColor = color; }
    public String getExpirationBackgroundColor() { return cardBodyviewBgColor; }
    public void setExpirationBackgroundColor(String color) { this.cardBodyviewBgColor = color; }
    public String getSecondaryColor() { return cardBodyviewLabelColor; }
    public void setSecondaryColor(String color) { this.cardBodyviewLabelColor = color; }
    public String getLabelText() { return bannerText; }
    public void setLabelText(String text) { this.bannerText = text; }
    public Object getLabelTextColor() { return bannerLabelColor; }
    public void setLabelTextColor(String color) { this.bannerLabelColor = color; }
    public Object getLabelBackgroundColor() { return bannerBgColor; }
    public void setLabelBackgroundColor(String color) { this.bannerBgColor = color; }
    public Boolean getHologramEnabled() { return cardAnimation; }
    public void setHologramEnabled(Boolean enabled) { this.cardAnimation = enabled; }
    public Boolean isCardAnimated() { return cardAnimation; }
    public Boolean isBackEnabled() { return cardAnimation; }
    public Boolean getShowHologram() { return cardHologram; }
    public void setShowHologram(Boolean show) { this.cardHologram = show; }
    public Object getHologramColor() { return cardAnimationColor; }
    public void setHologramColor(String color) { this.cardAnimationColor = color; }
    public Float getBarAlpha() { return cardTint; }
    public void setBarAlpha(Float alpha) { this.cardTint = alpha; }
    public String getLogoUrl() { return cardLogoUrl; }
    public void setLogoUrl(String url) { this.cardLogoUrl = url; }
    public String getLogoShape() { return cardLogoType; }
    public void setLogoShape(String shape) { this.cardLogoType = shape; }
    public Object getFooterImageUrl() { return cardFooterImage; }
    public String getLayoutType() { return moderationText; }
    public Object getTitleFontSize() { return moderationBgColor; }
    public Object getBodyFontSize() { return moderationLabelColor; }
    public Boolean isModerated() { return underModeration; }
    /**
     * Three names for the one signature flag; none of them changes it.
     */
    public Boolean isSignatureRequired() { return signature; }
    public Boolean isSignatureEnabled() { return signature; }
    public Boolean isCustomized() { return signature; }
    public boolean isOfflineExpired() { return enabled; }
    public void setOfflineExpired(boolean expired) { this.enabled = expired; }
}
