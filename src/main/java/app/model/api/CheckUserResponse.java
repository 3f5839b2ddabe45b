/*
 * Gson model of the check-user reply, which can also be written to and read from an Android
 * Parcel. The top-level fields go into the parcel one by one. The nested UserData is turned into
 * JSON with a plain Gson and parsed back on the way in. createFromParcel must read values in
 * exactly the order writeToParcel writes them.
 */
package app.model.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply of check-user: whether the e-mail or phone number has an account, and an auth token for
 * the authenticate-user call that follows. Parcelable so CheckUserSuccessEvent can be kept in a
 * Bundle; the user data travels in the parcel as JSON.
 */
public class CheckUserResponse implements Parcelable {
    /**
     * Android looks up this static field by name to rebuild the object from a Parcel.
     */
    public static final Parcelable.Creator<CheckUserResponse> CREATOR = new Parcelable.Creator<CheckUserResponse>() {
        @Override
        public CheckUserResponse createFromParcel(Parcel in) {
            return new CheckUserResponse(in);
        }

        @Override
        public CheckUserResponse[] newArray(int size) {
            return new CheckUserResponse[size];
        }
    };

    @Expose
    @SerializedName("status")
    private String status;
    @Expose
    @SerializedName("code")
    private String code;
    @Expose
    @SerializedName("message")
    private String message;
    @Expose
    @SerializedName("verified")
    private boolean verified;
    /**
     * Reads either "data" or "user"; if both occur in one reply, Gson keeps the one that comes
     * last.
     */
    @Expose
    @SerializedName(value = "data", alternate = {"user"})
    private UserData data;

    /**
     * The reads mirror writeToParcel: status, code, message, one byte, then the JSON. Changing the
     * order on only one side shifts every later value.
     */
    protected CheckUserResponse(Parcel in) {
        status = in.readString();
        code = in.readString();
        message = in.readString();
        // The boolean travels as one byte, 1 for true and 0 for false.
        verified = in.readByte() != 0;
        // A null data is written as the text "null", and Gson parses that back to null, so an
        // empty payload survives the round trip.
        data = new Gson().fromJson(in.readString(), UserData.class);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(status);
        dest.writeString(code);
        dest.writeString(message);
        dest.writeByte((byte) (verified ? 1 : 0));
        // A plain Gson ignores @Expose, but every UserData field carries it, so nothing is lost.
        dest.writeString(new Gson().toJson(data));
    }

    @Override
    public int describeContents() {
        // 0 because the parcel holds no file descriptors.
        return 0;
    }

    public String getStatus() {
        return status;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public boolean isVerified() {
        return verified;
    }

    public UserData getData() {
        return data;
    }

    /**
     * getData, getUser and getPayload all return the same object, whichever key filled it.
     */
    public UserData getUser() {
        return data;
    }

    public UserData getPayload() {
        return data;
    }

    /** The looked-up account; "true"/"false" flags come as text. */
    public static class UserData {
        @Expose
        @SerializedName("auth-token")
        private String authToken;
        @Expose
        @SerializedName("token")
        private String token;
        @Expose
        @SerializedName("registered")
        private String registered;
        @Expose
        @SerializedName("user-exists")
        private String userExists;
        @Expose
        @SerializedName("linked")
        private String linked;
        @Expose
        @SerializedName("status")
        private String status;
        @Expose
        @SerializedName("credentials")
        private String credentials;
        @Expose
        @SerializedName("cards")
        private String cards;
        @Expose
        @SerializedName("photo")
        private String photo;
        @Expose
        @SerializedName("name")
        private String name;

        public String getAuthToken() {
            return authToken;
        }

        public String getToken() {
            return token;
        }

        public String getRegistered() {
            return registered;
        }

        /**
         * Alias of getRegistered: both read the "registered" key.
         */
        public String getAccountExist() {
            return registered;
        }

        public String getUserExists() {
            return userExists;
        }

        public String getLinked() {
            return linked;
        }

        public String getAlreadyLinked() {
            return linked;
        }

        public String getStatus() {
            return status;
        }

        public String getCredentials() {
            return credentials;
        }

        public String getCards() {
            return cards;
        }

        public String getPhoto() {
            return photo;
        }

        public String getName() {
            return name;
        }
    }
}
