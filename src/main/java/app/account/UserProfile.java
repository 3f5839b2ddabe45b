/*
 * Holds a user's profile (token, names, contact details, address, photo and alternate emails),
 * which Gson reads from hyphenated JSON keys and Android passes between components as a
 * Parcelable. Setters let callers edit most fields. The alternate emails can also be saved and
 * restored as a JSON string through toAlternateEmailsJson and parseAlternateEmails. Parcelling
 * copies every field except migrationInfo, which comes only from JSON and is null after a parcel
 * round trip.
 */
package app.account;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.ErrorLogger;
import app.region.MigratedRegionsHolder;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class UserProfile implements Parcelable {
    /**
     * Android finds this by name to rebuild a profile through the Parcel constructor.
     */
    public static final Creator<UserProfile> CREATOR = new UserProfileCreator();

    static class UserProfileCreator implements Creator<UserProfile> {
        UserProfileCreator() {
        }

        public UserProfile createFromParcel(Parcel in) {
            return new UserProfile(in);
        }

        public UserProfile[] newArray(int size) {
            return new UserProfile[size];
        }
    }

    /**
     * Gson fills the fields after this constructor runs; migrationInfo stays null until the JSON
     * supplies "migration-info".
     */
    public UserProfile() {
        this.migrationInfo= null;
    }

    public void setCountryShortname(String countryShortname) {
        this.countryShortname = countryShortname;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPhoneCountryShortname(String phoneCountryShortname) {
        this.phoneCountryShortname = phoneCountryShortname;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    /**
     * The getter and setter pass this ArrayList by reference, so a caller's later edits change
     * this profile.
     */
    @Expose
    @SerializedName("alternate-emails")
    private ArrayList<String> alternateEmails;

    @Expose
    @SerializedName("city")
    private String city;
    @Expose
    @SerializedName("country")
    private String country;

    /**
     * "country-shortname" and "phone-country-shortname" are separate keys, so the phone's country
     * can differ from the address country.
     */
    @Expose
    @SerializedName("country-shortname")
    private String countryShortname;
    @Expose
    @SerializedName("dob")
    private String dob;
    @Expose
    @SerializedName("email")
    private String email;
    @Expose
    @SerializedName("first-name")
    private String firstName;
    @Expose
    @SerializedName("full-name")
    private String fullName;
    @Expose
    @SerializedName("gender")
    private String gender;

    /**
     * Returns null when the JSON had no "alternate-emails" key and none was set.
     */
    public ArrayList<String> getAlternateEmails() {
        return this.alternateEmails;
    }

    public String getCity() {
        return this.city;
    }

    public String getCountry() {
        return this.country;
    }

    public String getCountryShortname() {
        return this.countryShortname;
    }

    public String getDob() {
        return this.dob;
    }

    public String getEmail() {
        return this.email;
    }

    public String getFirstName() {
        return this.firstName;
    }

    public String getFullName() {
        return this.fullName;
    }

    public String getGender() {
        return this.gender;
    }

    public String getLastName() {
        return this.lastName;
    }

    public String getPhone() {
        return this.phone;
    }

    public String getPhoneCountryShortname() {
        return this.phoneCountryShortname;
    }

    public String getPhoto() {
        return this.photo;
    }

    public String getState() {
        return this.state;
    }

    public String getStreet() {
        return this.street;
    }

    public String getThumb() {
        return this.thumb;
    }

    public String getUserToken() {
        return this.userToken;
    }

    public String getZip() {
        return this.zip;
    }

    public void setAlternateEmails(ArrayList<String> alternateEmails) {
        this.alternateEmails = alternateEmails;
    }

    /**
     * Never returns null: a null list becomes "[]", and otherwise Gson writes a JSON array such as
     * ["first","second"]. parseAlternateEmails reads this form back.
     */
    public String toAlternateEmailsJson() {
        if (this.alternateEmails != null) {
            return new Gson().toJson(this.alternateEmails);
        }
        return "[]";
    }

    /**
     * Reads a JSON string array into alternateEmails. "[]" yields an empty list, a null string
     * yields null through Gson, and malformed JSON is logged and leaves the previous list
     * unchanged.
     */
    public void parseAlternateEmails(String json) {
        try {
            // The TypeToken keeps the element type as String, which a plain ArrayList.class would
            // lose.
            this.alternateEmails = (ArrayList) new Gson().fromJson(json, new TypeToken<ArrayList<String>>() {
            }.getType());
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @SerializedName("last-name")
    @Expose
    private String lastName;

    /**
     * Set only from JSON; writeToParcel skips it, so a parcelled copy loses it.
     */
    @SerializedName("migration-info")
    @Expose
    private MigratedRegionsHolder migrationInfo;

    @SerializedName("phone")
    @Expose
    private String phone;
    @Expose
    @SerializedName("phone-country-shortname")
    private String phoneCountryShortname;
    @Expose
    @SerializedName("photo")
    private String photo;
    @Expose
    @SerializedName("region")
    private String region;
    @SerializedName("state")
    @Expose
    private String state;
    @SerializedName("street")
    @Expose
    private String street;
    @SerializedName("thumb")
    @Expose
    private String thumb;

    @SerializedName("user-token")
    @Expose
    private String userToken;

    @SerializedName("zip")
    @Expose
    private String zip;

    public int describeContents() {
        return 0;
    }

    /**
     * Writes seventeen strings, then the alternate email list, then region. The Parcel constructor
     * reads in exactly this order, so a new field must be added at the same position in both.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.userToken);
        dest.writeString(this.fullName);
        dest.writeString(this.firstName);
        dest.writeString(this.lastName);
        dest.writeString(this.gender);
        dest.writeString(this.dob);
        dest.writeString(this.street);
        dest.writeString(this.city);
        dest.writeString(this.zip);
        dest.writeString(this.state);
        dest.writeString(this.country);
        dest.writeString(this.photo);
        dest.writeString(this.thumb);
        dest.writeString(this.email);
        dest.writeString(this.phone);
        dest.writeString(this.countryShortname);
        dest.writeString(this.phoneCountryShortname);
        // writeStringList records a null list as such, and createStringArrayList turns it back
        // into null rather than an empty list.
        dest.writeStringList(this.alternateEmails);
        dest.writeString(this.region);
    }

    protected UserProfile(Parcel in) {
        // Cleared explicitly because migrationInfo is not in the parcel.
        this.migrationInfo= null;
        this.userToken = in.readString();
        this.fullName = in.readString();
        this.firstName = in.readString();
        this.lastName = in.readString();
        this.gender = in.readString();
        this.dob = in.readString();
        this.street = in.readString();
        this.city = in.readString();
        this.zip = in.readString();
        this.state = in.readString();
        this.country = in.readString();
        this.photo = in.readString();
        this.thumb = in.readString();
        this.email = in.readString();
        this.phone = in.readString();
        this.countryShortname = in.readString();
        this.phoneCountryShortname = in.readString();
        // Read between phoneCountryShortname and region to mirror the position of writeStringList.
        this.alternateEmails = in.createStringArrayList();
        this.region = in.readString();
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * Aliases: getCountryName returns country; getCountryCode and getCountryAlphabeticCode return
     * countryShortname; getProfilePhoto, getLogoUrl and getPhotoUrl return photo;
     * getProfileThumbPhoto returns thumb.
     */
    public String getCountryName() { return country; }
    public String getCountryCode() { return countryShortname; }
    public String getPhoneNumber() { return phone; }
    public String getProfilePhoto() { return photo; }
    public String getProfileThumbPhoto() { return thumb; }
    public String getLogoUrl() { return photo; }
    public String getPhotoUrl() { return photo; }
    public String getCountryAlphabeticCode() { return countryShortname; }
}
