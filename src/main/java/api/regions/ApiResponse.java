package api.regions;

import android.os.Parcel;
import android.os.Parcelable;

import hd.m_2;
import ka.a_2;
import ka.c_2;

/**
 * Generic response with status, code, message and data.
 */
public final class ApiResponse implements Parcelable {

    @a_2
    @c_2(value = "status")
    private String status ;

    @a_2
    @c_2(value = "code")
    private String code ;

    @a_2
    @c_2(value = "message")
    private String message ;

    @a_2
    @c_2(value = "data")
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

    public final static Creator CREATOR = new Creator();

    public ApiResponse() {}

    /**
     * Reads status, code and message in the order writeToParcel writes them. readString gives back
     * null where null was written.
     */
    public ApiResponse(Parcel parcel) {
        this();
        m_2.f(parcel, "parcel");
        this.status = parcel.readString();
        this.code = parcel.readString();
        this.message = parcel.readString();
    }

    // Parcelable
    public int describeContents() {
        return 0;
    }
    /**
     * Only these three strings go into the parcel. Keep this list and the Parcel constructor in
     * step when adding fields.
     */
    public void writeToParcel(Parcel parcel, int i) {
        m_2.f(parcel, "parcel");
        parcel.writeString(this.status);
        parcel.writeString(this.code);
        parcel.writeString(this.message);
    }

    public static final class Creator implements Parcelable.Creator<ApiResponse> {

        private Creator() {}

        public ApiResponse createFromParcel(Parcel parcel) {
            m_2.f(parcel, "parcel");

            return new ApiResponse(parcel);
        }

        public ApiResponse[] newArray(int size) {
            return new ApiResponse[size];
        }
    }
}
