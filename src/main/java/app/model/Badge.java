/*
 * Describes a badge of icon, label and label colour read from JSON, which can travel either
 * through Java serialization or as a Parcelable; getText, getColor and getCode return the same
 * label, colour and icon fields as the plain getters.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Badge implements Serializable, Parcelable {

    @Expose
    @SerializedName("icon")
    private String icon;

    @Expose
    @SerializedName("label")
    private String label;

    @Expose
    @SerializedName("label-color")
    private String labelColor;

    public Badge() {

    }

    /**
     * Uses readValue to match the writeValue calls in writeToParcel, which tag each entry with its
     * type so a null string survives the trip; the three reads keep the icon, label, colour order.
     */
    protected Badge( Parcel in ) {
        icon = (String) in.readValue( String.class.getClassLoader() );
        label = (String) in.readValue( String.class.getClassLoader() );
        labelColor = (String) in.readValue( String.class.getClassLoader() );
    }

    public String getIcon() {
        return icon;
    }

    public String getLabel() {
        return label;
    }

    public String getLabelColor() {
        return labelColor;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags ) {
        dest.writeValue( icon );
        dest.writeValue( label );
        dest.writeValue( labelColor );
    }

    public static final Parcelable.Creator< Badge > CREATOR = new Parcelable.Creator< Badge >() {
        @Override
        public Badge createFromParcel( Parcel in ) {
            return new Badge( in );
        }

        @Override
        public Badge[] newArray( int size ) {
            return new Badge[size];
        }
    };

    public String getText() { return label; }
    public String getColor() { return labelColor; }
    public String getCode() { return icon; }
}
