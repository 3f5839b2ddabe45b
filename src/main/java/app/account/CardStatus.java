/*
 * Carries a card's status banner as Gson reads it: whether to apply it, its colors and its text.
 * The four short methods at the end return the same fields under other names.
 */
package app.account;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CardStatus {
    @Expose
    @SerializedName("apply-status")
    private Boolean applyStatus;
    /**
     * Typed as Object, so Gson stores a JSON string as a String, a number as a Double and an
     * object as a map. Callers must check the type before using it as a color; the same holds for
     * statusLabelColor.
     */
    @Expose
    @SerializedName("status-bg-color")
    private Object statusBgColor;
    @Expose
    @SerializedName("status-label-color")
    private Object statusLabelColor;
    @Expose
    @SerializedName("status-text")
    private String statusText;

    public Boolean getApplyStatus() {
        return applyStatus;
    }

    public Object getStatusBgColor() {
        return statusBgColor;
    }

    public Object getStatusLabelColor() {
        return statusLabelColor;
    }

    public String getStatusText() {
        return statusText;
    }

    /**
     * Returns applyStatus as is, so a missing "apply-status" key gives null, and unboxing that
     * null throws NullPointerException.
     */
    public Boolean isDeactivated() { return applyStatus; }
    public Object getBackgroundColor() { return statusBgColor; }
    public Object getTextColor() { return statusLabelColor; }
    public String getText() { return statusText; }
}
