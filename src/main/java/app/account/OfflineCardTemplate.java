/*
 * Describes an offline card's look. Gson reads it from the same color, banner and flag keys as
 * CardTemplate, plus hologram, animation-color and logo keys. Unlike CardTemplate, it is not
 * Parcelable and holds the tint as a Float. Alias getters at the end expose several fields under
 * other names, and the four extra fields can be reached only through them.
 */
package app.account;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OfflineCardTemplate {
    public String getBannerBgColor() {
        return this.bannerBgColor;
    }

    public String getBannerLabelColor() {
        return this.bannerLabelColor;
    }

    public String getBannerText() {
        return this.bannerText;
    }

    public Boolean getCardActive() {
        return this.cardActive;
    }

    public Boolean getCardAnimation() {
        return this.cardAnimation;
    }

    public String getCardBgColor() {
        return this.cardBgColor;
    }

    public String getBodyviewBgColor() {
        return this.bodyviewBgColor;
    }

    public String getBodyviewLabelColor() {
        return this.bodyviewLabelColor;
    }

    public String getCardLabelColor() {
        return this.cardLabelColor;
    }

    public Float getCardTint() {
        return this.cardTint;
    }

    public Boolean getSignature() {
        return this.signature;
    }

    public Boolean getUnderModeration() {
        return this.underModeration;
    }

    @SerializedName("card-bodyview-bg-color")
    @Expose
    private String bodyviewBgColor;

    @SerializedName("card-bodyview-label-color")
    @Expose
    private String bodyviewLabelColor;

    /**
     * Float here, whereas CardTemplate uses Double for the same "card-tint" key; both stay null if
     * the key is absent.
     */
    @SerializedName("card-tint")
    @Expose
    private Float cardTint;

    @SerializedName("card-bg-color")
    @Expose
    private String cardBgColor;

    @SerializedName("card-label-color")
    @Expose
    private String cardLabelColor;

    @SerializedName("banner-text")
    @Expose
    private String bannerText;

    @SerializedName("banner-bg-color")
    @Expose
    private String bannerBgColor;

    @SerializedName("banner-label-color")
    @Expose
    private String bannerLabelColor;

    @SerializedName("card-active")
    @Expose
    private Boolean cardActive;

    @SerializedName("card-animation")
    @Expose
    private Boolean cardAnimation;

    @SerializedName("under-moderation")
    @Expose
    private Boolean underModeration;

    @SerializedName("signature")
    @Expose
    private Boolean signature;
    /**
     * This key is separate from "card-animation"; the two flags are read independently.
     */
    @SerializedName("card-hologram")
    @Expose
    private Boolean cardHologram;

    @SerializedName("card-animation-color")
    @Expose
    private String cardAnimationColor;

    @SerializedName("card-logo-type")
    @Expose
    private String cardLogoType;

    @SerializedName("card-logo-url")
    @Expose
    private String cardLogoUrl;

    public String getLabelText() { return bannerText; }
    public String getLabelTextColor() { return bannerLabelColor; }
    public String getLabelBackgroundColor() { return bannerBgColor; }
    public String getBackgroundColor() { return cardBgColor; }
    /**
     * The body-view colors surface as the expiration background and secondary colors.
     */
    public String getExpirationBackgroundColor() { return bodyviewBgColor; }
    public String getSecondaryColor() { return bodyviewLabelColor; }
    /**
     * getHologramEnabled returns the "card-animation" flag, while getShowHologram returns
     * "card-hologram". The two can differ, so pick the getter by its JSON key.
     */
    public Boolean getHologramEnabled() { return cardAnimation; }
    /**
     * getBarAlpha returns the tint unchanged.
     */
    public Float getBarAlpha() { return cardTint; }
    public Boolean getShowHologram() { return cardHologram; }
    public String getHologramColor() { return cardAnimationColor; }
    /**
     * Logo type and URL are kept as raw strings with no validation.
     */
    public String getLogoShape() { return cardLogoType; }
    public String getLogoUrl() { return cardLogoUrl; }
}
