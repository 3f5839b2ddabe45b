/*
 * Gson model of the server's reply to a card request. It carries an overall status with an error
 * code and message, the next step action, ids, the card data, optional SSO settings and per-field
 * errors. Several getters are second names for the same field, such as getCode for the error code,
 * getErrors for the error list and getCardData for the card.
 */
package app.card;

import app.account.Card;
import app.account.CardField;
import app.account.SsoSettings;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CardResponse {

    @Expose
    @SerializedName("status")
    private String status;

    @Expose
    @SerializedName("error-code")
    private String errorCode;

    @Expose
    @SerializedName("error-message")
    private String errorMessage;

    @Expose
    @SerializedName("next-step-action")
    private String nextStepAction;

    /**
     * A Boolean object, so it is null rather than false when the reply omits it.
     */
    @Expose
    @SerializedName("next-step-required")
    private Boolean nextStepRequired;

    @Expose
    @SerializedName("account-id")
    private String accountId;

    @Expose
    @SerializedName("card-id")
    private String cardId;

    @Expose
    @SerializedName("api-token")
    private String apiToken;

    @Expose
    @SerializedName("institute-id")
    private String instituteId;

    @Expose
    @SerializedName("card")
    private Card card;

    /**
     * Null when the reply has no error-info array, so callers must check it before iterating.
     */
    @Expose
    @SerializedName("error-info")
    private List<ErrorInfo> errorInfo = null;

    /**
     * This CardField is app.account.CardField from the import, which shadows the app.card class of
     * the same name, so the reply's fields use that type.
     */
    @Expose
    @SerializedName("fields")
    private List<CardField> fields = null;

    @Expose
    @SerializedName("message")
    private String message;

    @Expose
    @SerializedName("sso-settings")
    private SsoSettings ssoSettings;

    public List<ErrorInfo> getErrorInfo() {
        return errorInfo;
    }

    public String getStatus() {
        return status;
    }

    public Card getCard() {
        return card;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getNextStepAction() {
        return nextStepAction;
    }

    public String getInstituteId() {
        return instituteId;
    }

    /**
     * One error tied to a single field-key; getCode and getMessage return the same values as
     * getErrorCode and getErrorMessage.
     */
    public class ErrorInfo {

        @Expose
        @SerializedName("field-key")
        private String fieldKey;

        @Expose
        @SerializedName("error-code")
        private String errorCode;

        @Expose
        @SerializedName("error-message")
        private String errorMessage;

        public String getErrorCode() {
            return errorCode;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public String getFieldKey() {
            return fieldKey;
        }

        public String getCode() {
            return errorCode;
        }

        public String getMessage() {
            return errorMessage;
        }
    }

    public SsoSettings getSsoSettings() {
        return ssoSettings;
    }

    public String getMessage() {
        return message;
    }

    public String getCode() {
        return errorCode;
    }

    public List<ErrorInfo> getErrors() {
        return errorInfo;
    }

    public String getAction() {
        return nextStepAction;
    }

    public Card getCardData() {
        return card;
    }
}
