package app.organisation;

import app.model.SearchResponse;

/**
 * Posted on the bus with a successful page of the organisation search (or of the e-mail domain
 * look-up); the fragments read it as data or result.
 */
public class CardListResponse {

    private final SearchResponse data;

    public CardListResponse(SearchResponse data) {
        this.data = data;
    }

    public SearchResponse getData() {
        return data;
    }

    public SearchResponse getResult() {
        return data;
    }
}
