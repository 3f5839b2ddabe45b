/*
 * Models one push notification, either as a Gson target filled through the no-arg constructor and
 * setters, or as an Android Parcelable. writeToParcel writes all ten string fields in a fixed
 * order. The Parcel constructor reads them back in that same order. CREATOR is the hook Android
 * calls to rebuild instances. Every field is a nullable String, read included.
 */
package notification;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class PushNotification implements Parcelable {

    /**
     * Android finds this public static field by the name CREATOR when it unparcels the class;
     * renaming it or making it non-static breaks unparcelling.
     */
    public static final android.os.Parcelable.Creator<PushNotification> CREATOR;

    /**
     * Companion holds no state or methods; the static block creates it once.
     */
    public static final PushNotification.Companion companion;

    public int describeContents() {
        // Returning 0 declares that the parcel holds no file descriptors.
        return 0;
    }

    public PushNotification() {
    }

    protected PushNotification(Parcel parcel) {
        Intrinsics.checkNotNullParameter(parcel, "in");
        // The read order must match writeToParcel exactly. Adding, removing or swapping a field on
        // one side only shifts every later value into the wrong field.
        this.id = parcel.readString();
        this.title = parcel.readString();
        this.message = parcel.readString();
        this.fullMessage = parcel.readString();
        this.viewUrlOption = parcel.readString();
        this.redirectUrl = parcel.readString();
        this.sentAt = parcel.readString();
        this.read = parcel.readString();
        this.readAt = parcel.readString();
        this.media = parcel.readString();
    }

    public final String getFullMessage() {
        return this.fullMessage;
    }

    public final String getId() {
        return this.id;
    }

    public final String getMedia() {
        return this.media;
    }

    public final String getMessage() {
        return this.message;
    }

    public final String getRead() {
        return this.read;
    }

    public final String getReadAt() {
        return this.readAt;
    }

    public final String getRedirectUrl() {
        return this.redirectUrl;
    }

    public final String getSentAt() {
        return this.sentAt;
    }

    public final String getTitle() {
        return this.title;
    }

    /** Where the notification leads. */
    public final String getLink() {
        // This is a second name for getRedirectUrl and returns the same field.
        return getRedirectUrl();
    }

    /** How the link opens, e.g. "view_in_browser" or "view_in_app". */
    public final String getActionType() {
        // This is a second name for getViewUrlOption; no value is checked or mapped here.
        return getViewUrlOption();
    }

    public final String getViewUrlOption() {
        return this.viewUrlOption;
    }

    public final void setFullMessage(String str) {
        this.fullMessage = str;
    }

    public final void setId(String str) {
        this.id = str;
    }

    public final void setMedia(String str) {
        this.media = str;
    }

    public final void setMessage(String str) {
        this.message = str;
    }

    public final void setRead(String str) {
        this.read = str;
    }

    public final void setReadAt(String str) {
        this.readAt = str;
    }

    public final void setRedirectUrl(String str) {
        this.redirectUrl = str;
    }

    public final void setSentAt(String str) {
        this.sentAt = str;
    }

    public final void setTitle(String str) {
        this.title = str;
    }

    public final void setViewUrlOption(String str) {
        this.viewUrlOption = str;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        Intrinsics.checkNotNullParameter(parcel, "dest");
        // The order here, from id to media, is the order the Parcel constructor reads, so both
        // must change together.
        parcel.writeString(this.id);
        parcel.writeString(this.title);
        parcel.writeString(this.message);
        parcel.writeString(this.fullMessage);
        parcel.writeString(this.viewUrlOption);
        parcel.writeString(this.redirectUrl);
        parcel.writeString(this.sentAt);
        parcel.writeString(this.read);
        parcel.writeString(this.readAt);
        parcel.writeString(this.media);
    }

    static {
        PushNotification.Companion companion2 = new PushNotification.Companion((DefaultConstructorMarker) null);
        companion = companion2;
        CREATOR = new Parcelable.Creator<PushNotification>() {
            @Override
            public PushNotification createFromParcel(Parcel in) {
                Intrinsics.checkNotNullParameter(in, "in");
                // The check in the constructor repeats this null check, so a null parcel fails at
                // the first of the two.
                return new PushNotification(in);
            }

            @Override
            public PushNotification[] newArray(int size) {
                // The returned array holds size null slots for Android to fill.
                return new PushNotification[size];
            }
        };
    }
    
    public static final class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
    
    @Expose
    @SerializedName("id")
    private String id;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("message")
    private String message;

    @Expose
    @SerializedName("full-message")
    private String fullMessage;

    @Expose
    @SerializedName("view-url-option")
    private String viewUrlOption;

    @Expose
    @SerializedName("redirect-url")
    private String redirectUrl;

    @Expose
    @SerializedName("sent-at")
    private String sentAt;

    /**
     * The value is kept as a String, so callers compare text rather than a boolean.
     */
    @Expose
    @SerializedName("read")
    private String read;

    @Expose
    @SerializedName("read-at")
    private String readAt;

    @Expose
    @SerializedName("media")
    private String media;
}
