package app.card.issue;

import app.account.Card;

/**
 * Callbacks for card list events. The boolean carries the new refresh state.
 */
public interface CardEventListener {
    void onCardAdded(Card card);
    void onCardChanged(Card card);
    void onCardIssued(Card card);
    void onActionSelected(String action);
    void onCardTapped(Card card);
    void onCardRemoved(Card card);
    void onCardOpened(Card card);
    void onCardPending(Card card);
    void onRefreshStateChanged(boolean b);
}
