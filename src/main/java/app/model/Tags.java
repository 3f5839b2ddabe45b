/*
 * Groups an organisation's tags, which hold only a verification Badge, and carries them through
 * Java serialization or as a Parcelable; getStatus returns the same badge as getVerification.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Tags implements Serializable, Parcelable {
    @Expose
    @SerializedName("verification")
    private Badge verification;

    public Tags() {
    }

    public Badge getVerification() {
        return verification;
    }

    protected Tags( Parcel in ) {
        // readValue recognises the Parcelable entry that writeValue wrote and rebuilds the badge
        // through Badge.CREATOR with the given class loader; a null badge comes back as null.
        verification = (Badge) in.readValue( Badge.class.getClassLoader() );
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags ) {
        dest.writeValue( verification );
    }

    public static final Parcelable.Creator< Tags > CREATOR = new Parcelable.Creator< Tags >() {
        @Override
        public Tags createFromParcel( Parcel in ) {
            return new Tags( in );
        }

        @Override
        public Tags[] newArray( int size ) {
            return new Tags[size];
        }
    };

    public Badge getStatus() { return verification; }
}
