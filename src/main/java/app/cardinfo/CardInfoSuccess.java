/*
 * Event wrapping a successful card-info response; only code in its package can create one.
 */
package app.cardinfo;

import app.model.card.CardInfoResponse;

public class CardInfoSuccess {

    private CardInfoResponse response;

    CardInfoSuccess(CardInfoResponse response) {
        this.response = response;
    }

    public CardInfoResponse getResponse() {
        return response;
    }
}
