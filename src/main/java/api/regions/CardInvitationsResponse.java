/*
 * Maps a reply with status, code, message, an error message and invitation counts taken from the
 * card-invitations-meta key into fields that Gson fills by reflection.
 */
package api.regions;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import notification.NotificationStatusCounts;

/**
 * Response carrying the card invitation counts.
 */
public final class CardInvitationsResponse  {

    @Expose
    @SerializedName(value = "status")
    private String status ;

    @Expose
    @SerializedName(value = "code")
    private String code ;

    @Expose
    @SerializedName(value = "message")
    private String message ;

    @Expose
    @SerializedName(value = "card-invitations-meta")
    private NotificationStatusCounts cardInvitationsMeta ;

    @Expose
    @SerializedName(value = "error-message")
    private String errorMessage ;

    /**
     * Returns the same object as getCardInvitationsMeta, since both read the one field, so either
     * name sees the same counts, or null when the key was absent.
     */
    public final NotificationStatusCounts getCounts() {
        return this.cardInvitationsMeta;
    }
    public final NotificationStatusCounts getCardInvitationsMeta() {
        return this.cardInvitationsMeta;
    }

    public final String getCode() {
        return this.code;
    }

    public final String getErrorMessage() {
        return this.errorMessage;
    }

    public final String getStatus() {
        return this.status;
    }

}
