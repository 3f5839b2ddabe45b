/*
 * Describes one region by its abbreviation, display name and Domains object, as Gson reads them
 * from the abbr, name and domains keys. getAbbr, getAbbreviation and getId all return the same
 * abbr value, so the abbreviation also serves as the region's id. Instances cross Parcels with the
 * nested Domains written as a Parcelable value.
 */
package api.regions;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.Intrinsics;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A region with its abbreviation, name and domains.
 */
public final class Region implements Parcelable {
    @Expose
    @SerializedName(value = "abbr")
    private String abbr;

    @Expose
    @SerializedName(value = "name")
    private String name;

    @Expose
    @SerializedName(value = "domains")
    private Domains domains;
    
    
    public final String getAbbr() { return abbr; }
    public final String getAbbreviation() { return abbr; }
    public final String getId() { return abbr; }
    public final Domains getDomains() { return domains; }
    public final String getName() { return name; }
    public final void setAbbr(String abbr) { this.abbr = abbr; }
    public final void setDomains(Domains domains) { this.domains = domains; }
    public final void setName(String name) { this.name = name; }


    /**
     * Android rebuilds Region objects from a Parcel through this public static field.
     */
    public final static Creator CREATOR = new Creator();

    public Region() {}

    /**
     * Reads abbr, name, then domains, the order writeToParcel writes them; domains is rebuilt
     * through the Domains CREATOR, which readValue locates with the Domains class loader.
     */
    protected Region(Parcel in) {
        Intrinsics.checkNotNullParameter(in, "in");

        this.abbr = (String)in.readValue(String.class.getClassLoader());
        this.name = (String)in.readValue(String.class.getClassLoader());
        this.domains = (Domains)in.readValue(Domains.class.getClassLoader());
    }

    public int describeContents() { return 0; }

    public void writeToParcel(Parcel dest, int flags) {
        Intrinsics.checkNotNullParameter(dest, "dest");
        dest.writeValue(this.abbr);
        dest.writeValue(this.name);
        dest.writeValue(this.domains);
    }

    public static final class Creator implements Parcelable.Creator<Region> {

        private Creator() {}

        public Region createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            return new Region(parcel);
        }

        public Region[] newArray(int size) {
            return new Region[size];
        }
    }
}
