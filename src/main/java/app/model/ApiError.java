/*
 * Holds an error message and error code that Gson fills from the hyphenated JSON keys, and carries
 * them between Android components as a Parcelable.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ApiError implements Parcelable {

    public static final Creator< ApiError > CREATOR = new Creator< ApiError >() {
        @Override
        public ApiError createFromParcel( Parcel in ) {
            return new ApiError( in );
        }

        @Override
        public ApiError[] newArray( int size ) {
            return new ApiError[size];
        }
    };

    @Expose
    @SerializedName("error-message")
    private String errorMessage;

    @Expose
    @SerializedName("error-code")
    private String errorCode;

    /**
     * Reads the two strings in the order writeToParcel wrote them, message then code; changing the
     * order on one side only would swap the two fields.
     */
    protected ApiError( Parcel in ) {
        errorMessage = in.readString();
        errorCode = in.readString();
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags ) {
        dest.writeString( errorMessage );
        dest.writeString( errorCode );
    }

}
