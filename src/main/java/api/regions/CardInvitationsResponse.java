package api.regions;

import ka.a_2;
import ka.c_2;
import notification.NotificationStatusCounts;

/**
 * Response carrying the card invitation counts.
 */
public final class CardInvitationsResponse  {

    /**
     * Not Parcelable, unlike ApiResponse and RegionsResponse, so it cannot go into a Bundle as it
     * is. Fields are exposed through getters only.
     */
    @a_2
    @c_2(value = "status")
    private String status ;

    @a_2
    @c_2(value = "code")
    private String code ;

    @a_2
    @c_2(value = "message")
    private String message ;

    @a_2
    @c_2(value = "card-invitations-meta")
    private NotificationStatusCounts cardInvitationsMeta ;

    @a_2
    @c_2(value = "error-message")
    private String errorMessage ;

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
