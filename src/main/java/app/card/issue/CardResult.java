/*
 * Success event that CardSubmitter posts to the bus. It holds the parsed reply plus the request
 * action, which getSource returns; getResponse and getIssueCardResponse return the same reply.
 */
package app.card.issue;

import app.card.CardResponse;

public class CardResult {
    private CardResponse response;
    private String type;

    CardResult(CardResponse cardResponse, String type) {
        this.response = cardResponse;
        this.type = type;
    }

    public CardResponse getResponse() {
        return response;
    }

    public String getSource() {
        return type;
    }

    public CardResponse getIssueCardResponse() {
        return response;
    }
}
