/*
 * Wraps the key-value data of an incoming push message in an immutable object that can travel
 * inside a Parcel, such as an Intent or Bundle extra. The public constructor picks seven values
 * out of the map and hands them to the private constructor, which CREATOR also uses when reading a
 * Parcel back, so writeToParcel and createFromParcel must keep the same field order.
 */
package app.push;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

/**
 * The data of a push message, under the same keys as a notification of the notification list
 * (id, title, message, view-url-option, redirect-url, sent-at, media).
 */
public final class PushNotificationPayload implements Parcelable {
    private final String notificationId;
    private final String title;
    private final String message;
    private final String redirectType;
    private final String redirectUrl;
    private final String sentAt;
    private final String media;

    /**
     * A key missing from the map leaves that field null, since Map.get returns null for absent
     * keys; a null map throws NullPointerException on the first get.
     */
    public PushNotificationPayload(Map<String, String> data) {
        this(data.get("id"), data.get("title"), data.get("message"), data.get("view-url-option"),
                data.get("redirect-url"), data.get("sent-at"), data.get("media"));
    }

    /**
     * Shared by the map constructor and CREATOR; the parameter order is also the order in which
     * the fields are written to and read from the Parcel.
     */
    private PushNotificationPayload(String notificationId, String title, String message, String redirectType,
                                    String redirectUrl, String sentAt, String media) {
        this.notificationId = notificationId;
        this.title = title;
        this.message = message;
        this.redirectType = redirectType;
        this.redirectUrl = redirectUrl;
        this.sentAt = sentAt;
        this.media = media;
    }

    public String getNotificationId() { return notificationId; }
    /**
     * getId, getBody, getAction and getUrl return the same fields as the getters beside them,
     * under other names.
     */
    public String getId() { return notificationId; }
    public String getTitle() { return title; }
    public String getMessage() { return message; }
    public String getBody() { return message; }
    /** "view_in_app" or "view_in_browser". */
    public String getRedirectType() { return redirectType; }
    public String getAction() { return redirectType; }
    public String getRedirectUrl() { return redirectUrl; }
    public String getUrl() { return redirectUrl; }
    public String getSentAt() { return sentAt; }
    public String getMedia() { return media; }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in constructor parameter order; createFromParcel reads them back by
        // position, so adding or reordering a field here needs the same change there.
        dest.writeString(notificationId);
        dest.writeString(title);
        dest.writeString(message);
        dest.writeString(redirectType);
        dest.writeString(redirectUrl);
        dest.writeString(sentAt);
        dest.writeString(media);
    }

    public static final Creator<PushNotificationPayload> CREATOR = new Creator<PushNotificationPayload>() {
        @Override
        public PushNotificationPayload createFromParcel(Parcel in) {
            // Each readString consumes the next string, and Java evaluates arguments left to
            // right, so the values reach the constructor in the order writeToParcel wrote them.
            return new PushNotificationPayload(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readString());
        }

        @Override
        public PushNotificationPayload[] newArray(int size) {
            return new PushNotificationPayload[size];
        }
    };
}
