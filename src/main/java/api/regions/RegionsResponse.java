package api.regions;

import android.os.Parcel;
import android.os.Parcelable;

import hd.m_2;
import java.util.ArrayList;
import java.util.List;
import ka.a_2;
import ka.c_2;

/**
 * Response listing the available regions.
 */
public final class RegionsResponse implements Parcelable {

    @a_2
    @c_2(value = "status")
    private String status;

    @a_2
    @c_2(value = "total-found")
    private Integer totalFound;

    @a_2
    @c_2(value = "regions")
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
     * Read order mirrors writeToParcel: status, then totalFound, then regions.
     */
    protected RegionsResponse(Parcel in) {
        m_2.f(in, "in");

        this.status = (String)in.readValue(String.class.getClassLoader());
        this.totalFound = (Integer)in.readValue(java.lang.Integer.TYPE.getClassLoader());

        // regions is never null after unparceling, because a null list written by writeList reads
        // back as an empty list.
        this.regions = new ArrayList<>();
        in.readList(this.regions, Region.class.getClassLoader());
    }
    // Parcelable
    public int describeContents() {
        return 0;
    }
    public void writeToParcel(Parcel dest, int flags) {
        m_2.f(dest, "dest");
        dest.writeValue(this.status);
        dest.writeValue(this.totalFound);
        // Each element is written as a value and rebuilt with Region's class loader, so Region
        // must stay Parcelable.
        dest.writeList(this.regions);
    }

    public static final class Creator implements Parcelable.Creator<RegionsResponse> {

        private Creator() {}

        public RegionsResponse createFromParcel(Parcel parcel) {
            m_2.f(parcel, "parcel");
            return new RegionsResponse(parcel);
        }

        public RegionsResponse[] newArray(int size) {
            return new RegionsResponse[size];
        }
    }
}
