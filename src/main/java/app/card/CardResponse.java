package app.card;

import app.account.Card;
import account.CardField;
import app.account.SsoSettings;
import json.ApiField;
import json.ApiKey;

import java.util.List;

public class CardResponse {

    @ApiField
    @ApiKey("status")
    private String status;

    @ApiField
    @ApiKey("error-code")
    private String errorCode;

    @ApiField
    @ApiKey("error-message")
    private String errorMessage;

    @ApiField
    @ApiKey("next-step-action")
    private String nextStepAction;

    @ApiField
    @ApiKey("next-step-required")
    private Boolean nextStepRequired;

    @ApiField
    @ApiKey("account-id")
    private String accountId;

    @ApiField
    @ApiKey("card-id")
    private String cardId;

    @ApiField
    @ApiKey("api-token")
    private String apiToken;

    @ApiField
    @ApiKey("institute-id")
    private String instituteId;

    @ApiField
    @ApiKey("card")
    private Card card;

    @ApiField
    @ApiKey("error-info")
    private List<ErrorInfo> errorInfo = null;

    @ApiField
    @ApiKey("fields")
    private List<CardField> fields = null;

    @ApiField
    @ApiKey("message")
    private String message;

    @ApiField
    @ApiKey("sso-settings")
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

    public class ErrorInfo {

        @ApiField
        @ApiKey("field-key")
        private String fieldKey;

        @ApiField
        @ApiKey("error-code")
        private String errorCode;

        @ApiField
        @ApiKey("error-message")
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
    }

    public SsoSettings getSsoSettings() {
        return ssoSettings;
    }
}
