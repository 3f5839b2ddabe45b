/*
 * Carries a CheckUserResponse to bus subscribers and can also be written to a Parcel.
 * writeToParcel stores the response with writeParcelable. CREATOR rebuilds the event through the
 * private Parcel constructor, which reads the response back, so the fields written and read must
 * stay in the same order. getResult and getResponse return the same object.
 */
package app.model.user;

import android.os.Parcel;
import android.os.Parcelable;

import app.model.api.CheckUserResponse;

public class CheckUserSuccessEvent implements Parcelable
{
    public static final Parcelable.Creator<CheckUserSuccessEvent> CREATOR;
    private CheckUserResponse result;
    
    private CheckUserSuccessEvent(final Parcel parcel) {
        // Needs CheckUserResponse's class loader to recreate the nested Parcelable. A null result
        // that was written comes back as null.
        this.result = (CheckUserResponse)parcel.readParcelable(CheckUserResponse.class.getClassLoader());
    }
    
    CheckUserSuccessEvent(final CheckUserResponse result) {
        this.result = result;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    public CheckUserResponse getResult() {
        return this.result;
    }
    
    @Override
    public void writeToParcel(final Parcel parcel, final int n) {
        parcel.writeParcelable(this.result, n);
    }
    
    static {
        CREATOR = new Parcelable.Creator<CheckUserSuccessEvent>() {
            @Override
            public CheckUserSuccessEvent createFromParcel(final Parcel parcel) {
                return new CheckUserSuccessEvent(parcel);
            }
            
            @Override
            public CheckUserSuccessEvent[] newArray(final int n) {
                return new CheckUserSuccessEvent[n];
            }
        };
    }

    public CheckUserResponse getResponse() {
        return this.result;
    }
}
