/*
 * Holds a generic server reply of status, code, message and nested data, which Gson fills through
 * the @SerializedName keys and callers read through getters. It can also travel inside an Android
 * Parcel. writeToParcel and the Parcel constructor move status, code and message as strings.
 * Android uses the nested Creator, found through the public CREATOR field, to rebuild instances.
 */
package api.regions;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.Intrinsics;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Generic response with status, code, message and data.
 */
public final class ApiResponse implements Parcelable {

    @Expose
    @SerializedName(value = "status")
    private String status ;

    @Expose
    @SerializedName(value = "code")
    private String code ;

    @Expose
    @SerializedName(value = "message")
    private String message ;

    @Expose
    @SerializedName(value = "data")
    private ResponseData data ;



    // Getters
    public final String getCode() {
        return this.code;
    }
    public final ResponseData getData() {
        return this.data;
    }
    public final String getMessage() {
        return this.message;
    }
    public final String getStatus() {
        return this.status;
    }

    /**
     * Android finds this field by reflection under the name CREATOR, so it must stay public,
     * static and named this way.
     */
    public final static Creator CREATOR = new Creator();

    public ApiResponse() {}

    /**
     * Reads the strings in the exact order writeToParcel wrote them; reordering either side would
     * shift, for example, message into code.
     */
    public ApiResponse(Parcel parcel) {
        this();
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        this.status = parcel.readString();
        this.code = parcel.readString();
        this.message = parcel.readString();
    }

    // Parcelable
    public int describeContents() {
        return 0;
    }
    public void writeToParcel(Parcel parcel, int i) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        parcel.writeString(this.status);
        parcel.writeString(this.code);
        parcel.writeString(this.message);
    }

    public static final class Creator implements Parcelable.Creator<ApiResponse> {

        private Creator() {}

        public ApiResponse createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");

            return new ApiResponse(parcel);
        }

        public ApiResponse[] newArray(int size) {
            return new ApiResponse[size];
        }
    }
}
