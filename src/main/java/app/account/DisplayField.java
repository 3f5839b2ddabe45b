/*
 * Holds one field to show: a display type, link text and value. It is parsed by Gson and passed
 * between Android components as a Parcelable, with several alias getters over the same three
 * fields.
 */
package app.account;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DisplayField implements Parcelable {
    public static final Creator<DisplayField> CREATOR = new DisplayFieldCreator();

    static class DisplayFieldCreator implements Creator<DisplayField> {
        DisplayFieldCreator() {
        }

        public DisplayField createFromParcel(Parcel in) {
            return new DisplayField(in);
        }

        public DisplayField[] newArray(int size) {
            return new DisplayField[size];
        }
    }

    public String getDisplayType() {
        return this.displayType;
    }

    public String getLinkText() {
        return this.linkText;
    }

    public String getValue() {
        return this.value;
    }

    @SerializedName("display-type")
    @Expose
    private String displayType;

    @SerializedName("link-text")
    @Expose
    private String linkText;

    @SerializedName("value")
    @Expose
    private String value;

    /**
     * No-arg constructor for Gson.
     */
    public DisplayField() {
    }

    public int describeContents() {
        return 0;
    }

    /**
     * writeValue tags types so null strings survive. The Parcel constructor must read these three
     * values in the same order.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.displayType);
        dest.writeValue(this.linkText);
        dest.writeValue(this.value);
    }

    protected DisplayField(Parcel in) {
        this.displayType = (String) in.readValue(String.class.getClassLoader());
        this.linkText = (String) in.readValue(String.class.getClassLoader());
        this.value = (String) in.readValue(String.class.getClassLoader());
    }

    /**
     * Aliases: getType returns displayType; getText and getLinkValue return value; getDisplayText,
     * getLabel and getLink all return linkText. Changing one field therefore changes several
     * getters.
     */
    public String getType() { return displayType; }
    public String getText() { return value; }
    public String getDisplayText() { return linkText; }
    public String getLabel() { return linkText; }
    public String getLink() { return linkText; }
    public String getLinkValue() { return value; }
}
