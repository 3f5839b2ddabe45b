/*
 * Gson fills the four fields from the reply's status, message, error-code and card keys.
 * getCardInfo and getCardData both return the same CardInfo reference.
 */
package app.model.card;

import app.cardinfo.CardInfo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply of get-card-info: one card as the server holds it now.
 */
public class CardInfoResponse {
    @Expose
    @SerializedName("status")
    private String status;
    @Expose
    @SerializedName("message")
    private String message;
    /**
     * Filled from the error-code key, and getCode returns it.
     */
    @Expose
    @SerializedName("error-code")
    private String code;
    @Expose
    @SerializedName("card")
    private CardInfo card;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getCode() {
        return code;
    }

    public CardInfo getCardInfo() {
        return card;
    }

    public CardInfo getCardData() {
        return card;
    }
}
