package app.card.issue;

import app.account.Card;

/**
 * Callbacks for card list events. onCardError carries the card id to go on with once an auth
 * token has arrived; setLoading carries the new loading state.
 */
public interface CardEventListener {
    void onCardCreated(Card card);
    void onCardUpdated(Card card);
    void onCardIssued(Card card);
    void onCardError(String cardId);
    void onCardSelected(Card card);
    void onCardDeleted(Card card);
    void onCardDetails(Card card);
    void onCardRefreshed(Card card);
    void setLoading(boolean b);

    default void onEditCard(Card card) {
        onCardRefreshed(card);
    }

    default void onGiveFeedback(Card card) {
        onCardCreated(card);
    }

    default void onTermsOfUse(Card card) {
        onCardUpdated(card);
    }

    default void onRemoveCard(Card card) {
        onCardIssued(card);
    }
}
