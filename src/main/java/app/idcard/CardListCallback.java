/*
 * Callbacks for the card pager: one runs when a card's full-size bitmap has loaded and answers
 * through a BooleanCallback, the other runs when cards are saved.
 */
package app.idcard;

import android.graphics.Bitmap;

import app.account.Card;
import app.dashboard.CardPagerAdapter2;

import java.util.ArrayList;

public interface CardListCallback {
    void onCardsLoaded(CardPagerAdapter2.CardViewHolder holder, Bitmap fullSizeBitmap, int position, boolean isExpanded, ArrayList<Card> cardList, BooleanCallback callback);
    void onCardsSaved(CardPagerAdapter2.CardViewHolder holder, boolean isExpanded, int position, ArrayList<Card> cardList, boolean overLayOpened, PermissionCheck permissionChecked);
}
