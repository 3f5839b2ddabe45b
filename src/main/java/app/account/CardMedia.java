/*
 * Holds a card's media as Gson reads it: an ordered list of file entries, whether uploads are
 * allowed, and an allowed count. The Parcel form carries only the upload flag as a tri-state byte
 * and the count behind a presence byte, so files is null after unparceling. getFiles,
 * getOrderedUrls and getLinks all return the same list object.
 */
package app.account;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CardMedia implements Parcelable {

    @Expose
    @SerializedName("files")
    private List<OrderedUrl> files = null;
    @Expose
    @SerializedName("is-upload-allowed")
    private Boolean uploadAllowed;
    @Expose
    @SerializedName("allowed-count")
    private Integer allowedCount;

    /**
     * Reads the two values in the order writeToParcel writes them: the flag byte first, then the
     * presence byte and the optional count.
     */
    protected CardMedia(Parcel in) {
        byte tmpUploadAllowed = in.readByte();
        uploadAllowed = tmpUploadAllowed == 0 ? null : tmpUploadAllowed == 1;
        // Presence byte: 0 means null with no int after it, and any other value is followed by the
        // count. For example, byte 1 followed by 5 gives 5.
        if (in.readByte() == 0) {
            allowedCount = null;
        } else {
            allowedCount = in.readInt();
        }
    }

    public static final Creator<CardMedia> CREATOR = new Creator<CardMedia>() {
        @Override
        public CardMedia createFromParcel(Parcel in) {
            return new CardMedia(in);
        }

        @Override
        public CardMedia[] newArray(int size) {
            return new CardMedia[size];
        }
    };

    public List<OrderedUrl> getFiles() {
        return files;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Tri-state byte: 0 null, 1 true, 2 false.
        parcel.writeByte((byte) (uploadAllowed == null ? 0 : uploadAllowed ? 1 : 2));
        if (allowedCount == null) {
            parcel.writeByte((byte) 0);
        } else {
            parcel.writeByte((byte) 1);
            parcel.writeInt(allowedCount);
        }
    }

    public List<OrderedUrl> getOrderedUrls() { return files; }
    public List<OrderedUrl> getLinks() { return files; }
}
