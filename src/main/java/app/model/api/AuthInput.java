/*
 * Registration profile, serialized by Gson into the "auth-input" object. It has no getters: its
 * values leave only through JSON.
 */
package app.model.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Profile typed on the registration screen, sent inside the authenticate-user request as
 * "auth-input".
 */
public class AuthInput {
    @Expose
    @SerializedName("first-name")
    private String firstName;
    @Expose
    @SerializedName("last-name")
    private String lastName;
    @Expose
    @SerializedName("gender")
    private String gender;
    @Expose
    @SerializedName("dob")
    private String dateOfBirth;
    @Expose
    @SerializedName("country-shortname")
    private String countryCode;

    /**
     * Sets the outer fields directly, which a nested class may do even though they are private.
     */
    public static class UserAuthDataBuilder {
        /**
         * One instance for each builder: build returns this same object, so calling a setter after
         * build changes the AuthInput already handed out.
         */
        private final AuthInput input = new AuthInput();

        public UserAuthDataBuilder setFirstName(String firstName) {
            input.firstName = firstName;
            return this;
        }

        public UserAuthDataBuilder setLastName(String lastName) {
            input.lastName = lastName;
            return this;
        }

        public UserAuthDataBuilder setGender(String gender) {
            input.gender = gender;
            return this;
        }

        /**
         * Stored as given; no date format is checked or imposed here.
         */
        public UserAuthDataBuilder setDateOfBirth(String dateOfBirth) {
            input.dateOfBirth = dateOfBirth;
            return this;
        }

        public UserAuthDataBuilder setCountryCode(String countryCode) {
            input.countryCode = countryCode;
            return this;
        }

        public AuthInput build() {
            // Fields never set stay null, and Gson's default settings then leave their keys out of
            // the JSON.
            return input;
        }
    }
}
