/*
 * Holds the list of available regions with a status and a total-found count, filled by Gson, and
 * is Parcelable so the whole list can go into a Parcel. writeToParcel stores the status, the count
 * and the list in that order, and the Parcel constructor reads them back in the same order.
 */
package api.regions;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.Intrinsics;
import java.util.ArrayList;
import java.util.List;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Response listing the available regions.
 */
public final class RegionsResponse implements Parcelable {

    @Expose
    @SerializedName(value = "status")
    private String status;

    /**
     * A boxed Integer, so a missing total-found key stays null instead of becoming zero.
     */
    @Expose
    @SerializedName(value = "total-found")
    private Integer totalFound;

    @Expose
    @SerializedName(value = "regions")
    private List<Region> regions ;

    public final List<Region> getRegions() {
        return this.regions;
    }

    public final String getStatus() {
        return this.status;
    }



    public final static Creator CREATOR = new Creator();

    public RegionsResponse() {}

    /**
     * Reads the fields in the order they were written. The list is read into a new ArrayList, with
     * each Region rebuilt through its CREATOR, and a null list written by writeList comes back
     * empty, not null.
     */
    protected RegionsResponse(Parcel in) {
        Intrinsics.checkNotNullParameter(in, "in");

        this.status = (String)in.readValue(String.class.getClassLoader());
        this.totalFound = (Integer)in.readValue(java.lang.Integer.TYPE.getClassLoader());

        this.regions = new ArrayList<>();
        in.readList(this.regions, Region.class.getClassLoader());
    }
    // Parcelable
    public int describeContents() {
        return 0;
    }
    public void writeToParcel(Parcel dest, int flags) {
        Intrinsics.checkNotNullParameter(dest, "dest");
        dest.writeValue(this.status);
        dest.writeValue(this.totalFound);
        dest.writeList(this.regions);
    }

    public static final class Creator implements Parcelable.Creator<RegionsResponse> {

        private Creator() {}

        public RegionsResponse createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            return new RegionsResponse(parcel);
        }

        public RegionsResponse[] newArray(int size) {
            return new RegionsResponse[size];
        }
    }
}
