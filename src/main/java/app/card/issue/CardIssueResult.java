/*
 * Event that CardSubmitter posts when an issue reply fails without a message. It holds the reply
 * status, the errors list, and the request's action as cause.
 */
package app.card.issue;

import app.card.CardResponse;

import java.util.List;

public class CardIssueResult {
    private String successCode;
    private List<CardResponse.ErrorInfo> errors;
    private String cause;

    CardIssueResult(String successCode, List<CardResponse.ErrorInfo> errors, String cause) {
        this.successCode = successCode;
        this.errors = errors;
        this.cause = cause;
    }

    public List<CardResponse.ErrorInfo> getErrors() {
        return errors;
    }

    public String getCause() {
        return cause;
    }
}
