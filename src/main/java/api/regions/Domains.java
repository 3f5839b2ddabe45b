/*
 * Holds the web and API domain strings of one region, filled by Gson from the web and api keys or
 * set through the two-argument constructor. It is Parcelable so a Region can carry it through a
 * Parcel, and it writes web and then api with writeValue.
 */
package api.regions;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.Intrinsics;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The web and API domains of a region.
 */
public class Domains implements Parcelable {


    @Expose
    @SerializedName(value = "web")
    private String  web;

    @Expose
    @SerializedName(value = "api")
    private String api ;

    public final String getApi() {
        return this.api;
    }
    public final String getWeb() {
        return this.web;
    }


    /**
     * Android rebuilds a Domains read from a Parcel through this public static CREATOR.
     */
    public final static Creator  CREATOR = new Creator();

    public Domains() {  }

    /**
     * Reads web before api to match writeToParcel; writeValue stores a type tag with each value,
     * so null domains come back as null.
     */
    protected Domains(Parcel in) {
        Intrinsics.checkNotNullParameter(in, "in");
        this.web = (String)in.readValue(String.class.getClassLoader());
        this.api = (String)in.readValue(String.class.getClassLoader());
    }

    public Domains(String  web, String  api) {
        this.web = web;
        this.api = api;
    }


    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        Intrinsics.checkNotNullParameter(dest, "dest");
        dest.writeValue(this.web);
        dest.writeValue(this.api);
    }

    public static final class Creator implements Parcelable.Creator<Domains> {

        private Creator() {}

        public Domains createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            return new Domains(parcel);
        }

        public Domains[] newArray(int size) { return new Domains[size]; }
    }
}
