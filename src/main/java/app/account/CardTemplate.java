/*
 * Describes a card's appearance (colors, banner, tint and flags), read from JSON by Gson and
 * passed between Android components as a Parcelable. Gson fills the fields after calling the
 * no-arg constructor, while the Parcel constructor and writeToParcel copy all twelve fields in one
 * fixed order. Alias getters at the end return the same fields under other names.
 */
package app.account;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CardTemplate implements Parcelable {
    /**
     * Android looks up this static CREATOR field by name to rebuild instances when reading from a
     * Parcel.
     */
    public static final Creator<CardTemplate> CREATOR = new CardTemplateCreator();

    static class CardTemplateCreator implements Creator<CardTemplate> {
        CardTemplateCreator() {
        }

        public CardTemplate createFromParcel(Parcel in) {
            return new CardTemplate(in);
        }

        public CardTemplate[] newArray(int size) {
            return new CardTemplate[size];
        }
    }

    @Expose
    @SerializedName("banner-bg-color")
    private String bannerBgColor;
    @Expose
    @SerializedName("banner-label-color")
    private String bannerLabelColor;
    @Expose
    @SerializedName("banner-text")
    private String bannerText;
    @Expose
    @SerializedName("card-bodyview-bg-color")
    private String bodyviewBgColor;
    @Expose
    @SerializedName("card-bodyview-label-color")
    private String bodyviewLabelColor;
    @Expose
    @SerializedName("card-active")
    private Boolean cardActive;
    @Expose
    @SerializedName("card-animation")
    private Boolean cardAnimation;
    @Expose
    @SerializedName("card-bg-color")
    private String cardBgColor;
    @Expose
    @SerializedName("card-label-color")
    private String cardLabelColor;
    /**
     * Boxed, so a missing "card-tint" key leaves it null rather than 0.0.
     */
    @Expose
    @SerializedName("card-tint")
    private Double cardTint;
    @Expose
    @SerializedName("signature")
    private Boolean signature;

    @Expose
    @SerializedName("under-moderation")
    private Boolean underModeration;

    /**
     * Used by Gson when building from JSON; fields keep their null defaults until filled.
     */
    public CardTemplate() {
    }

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

    /**
     * Zero means the parcel carries no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    public Boolean getCardAnimation() {
        return this.cardAnimation;
    }

    public Double getCardTint() {
        return this.cardTint;
    }

    public Boolean getSignature() {
        return this.signature;
    }

    /**
     * writeValue tags each value with its type, so null fields survive the trip. The order here
     * must match the reads in the Parcel constructor exactly, because values are read back by
     * position.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.bodyviewBgColor);
        dest.writeValue(this.bodyviewLabelColor);
        dest.writeValue(this.cardTint);
        dest.writeValue(this.cardBgColor);
        dest.writeValue(this.cardLabelColor);
        dest.writeValue(this.bannerText);
        dest.writeValue(this.bannerBgColor);
        dest.writeValue(this.bannerLabelColor);
        dest.writeValue(this.cardActive);
        dest.writeValue(this.cardAnimation);
        dest.writeValue(this.underModeration);
        dest.writeValue(this.signature);
    }

    /**
     * Reads the values back in the order they were written. Swapping two lines, for example
     * bodyviewBgColor and cardTint, would put a color string where a Double is expected and fail
     * the cast with ClassCastException.
     */
    protected CardTemplate(Parcel in) {
        this.bodyviewBgColor = (String) in.readValue(String.class.getClassLoader());
        this.bodyviewLabelColor = (String) in.readValue(String.class.getClassLoader());
        this.cardTint = (Double) in.readValue(Double.class.getClassLoader());
        this.cardBgColor = (String) in.readValue(String.class.getClassLoader());
        this.cardLabelColor = (String) in.readValue(String.class.getClassLoader());
        this.bannerText = (String) in.readValue(String.class.getClassLoader());
        this.bannerBgColor = (String) in.readValue(String.class.getClassLoader());
        this.bannerLabelColor = (String) in.readValue(String.class.getClassLoader());
        this.cardActive = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.cardAnimation = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.underModeration = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.signature = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }
    public String getText() { return bannerText; }
    public String getTextColor() { return bannerLabelColor; }
    public String getBackgroundColor() { return bannerBgColor; }
    /**
     * getShowBarcode reports the "card-active" flag and getShowHologram the "card-animation" flag,
     * so these aliases always agree with getCardActive and getCardAnimation.
     */
    public Boolean getShowBarcode() { return cardActive; }
    public Boolean getShowHologram() { return cardAnimation; }
    /**
     * getAlpha returns cardTint unchanged; no scaling is done here.
     */
    public Double getAlpha() { return cardTint; }
    public Boolean isSignatureRequired() { return signature; }
}
