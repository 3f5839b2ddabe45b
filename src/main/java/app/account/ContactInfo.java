/*
 * Holds contact details (email, phone, message) parsed by Gson and passed between Android
 * components as a Parcelable.
 */
package app.account;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ContactInfo implements Parcelable {
    /**
     * Android finds this by the name CREATOR to rebuild instances from a Parcel.
     */
    public static final Creator<ContactInfo> CREATOR = new ContactInfoCreator();

    static class ContactInfoCreator implements Creator<ContactInfo> {
        ContactInfoCreator() {
        }

        public ContactInfo createFromParcel(Parcel in) {
            return new ContactInfo(in);
        }

        public ContactInfo[] newArray(int size) {
            return new ContactInfo[size];
        }
    }

    public String getEmail() {
        return this.email;
    }

    public String getMessage() {
        return this.message;
    }

    public String getPhone() {
        return this.phone;
    }

    @SerializedName("email")
    @Expose
    private String email;
    @SerializedName("message")
    @Expose
    private String message;
    @SerializedName("phone")
    @Expose
    private String phone;

    public int describeContents() {
        return 0;
    }

    /**
     * Writes email, phone, message, which differs from the field declaration order. The Parcel
     * constructor reads in this same order, so both must change together.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.email);
        dest.writeString(this.phone);
        dest.writeString(this.message);
    }

    protected ContactInfo(Parcel in) {
        this.email = in.readString();
        this.phone = in.readString();
        this.message = in.readString();
    }
    /**
     * getWebsite and getLink both return the "message" field, and getPhoneNumber returns phone.
     */
    public String getWebsite() { return message; }
    public String getLink() { return message; }
    public String getPhoneNumber() { return phone; }
}
