/*
 * Holds app-wide switches that Gson reads from dashed JSON keys. The getters return the raw
 * nullable values, and isNativeCard reduces the "native" switch to a plain boolean.
 */
package app.account;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AppFlags {
    @Expose
    @SerializedName("native")
    private Boolean nativeEnabled;
    @Expose
    @SerializedName("force-update")
    private Boolean forceUpdate;
    @Expose
    @SerializedName("show-ratings")
    private Boolean showRatings;
    /**
     * Typed as Object, so Gson keeps whatever JSON shape arrives: a String, a Double for a number,
     * or a map for an object. getUpdateMessage and getUpdateNotification both return this same
     * value.
     */
    @Expose
    @SerializedName("update-notification")
    private Object updateNotification;

    public Boolean getForceUpdate() {
        return forceUpdate;
    }

    public Boolean getNativeEnabled() {
        return nativeEnabled;
    }

    public Boolean getShowRatings() {
        return showRatings;
    }

    public Object getUpdateMessage() {
        return updateNotification;
    }

    public Object getUpdateNotification() {
        return updateNotification;
    }

    /**
     * Boolean.TRUE.equals treats null and false alike, so a missing "native" key gives false
     * rather than a NullPointerException from unboxing.
     */
    public boolean isNativeCard() { return Boolean.TRUE.equals(nativeEnabled); }
}
