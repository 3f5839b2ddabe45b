/*
 * Keeps two card ID lists in shared preferences: cards that should animate and cards opted out of
 * animation. updateAnimationCards rebuilds the animation list from the database cards for the
 * stored default region, leaving out any ID on the opt-out list, and showCardAnimation simply
 * calls it. toggleCardAnimation moves one ID between the two lists. Every write first removes
 * duplicates through a HashSet, so the stored order is not kept.
 */
package app.util;

import android.content.Context;

import app.account.Card;
import app.account.SharedPreferenceData;
import app.database.IdeeDatabaseHelper;

import java.util.ArrayList;
import java.util.HashSet;

public class CardAnimationHelper {

    public void updateAnimationCards(Context context, SharedPreferenceData pref, IdeeDatabaseHelper db)
            throws IndexOutOfBoundsException {
        // With a null database nothing is read or written, so the stored animation list stays as
        // it was.
        if (db != null) {
            ArrayList<String> list = new ArrayList<>();
            ArrayList<String> listForNotAnimation = new ArrayList<>();
            if (pref.getList("CARD_ID_FOR_NOT_ANIMATION") != null) {
                listForNotAnimation.addAll(pref.getList("CARD_ID_FOR_NOT_ANIMATION"));
            }
            ArrayList<Card> allCardDetails = db.getCards(pref.getString(context, "DEFAULT_REGION"));
            // An empty card list for the region leaves the stored list untouched rather than
            // clearing it.
            if (allCardDetails.size() > 0) {
                for (int i = 0; i < allCardDetails.size(); i++) {
                    if (!listForNotAnimation.contains(allCardDetails.get(i).getCardId())) {
                        list.add(allCardDetails.get(i).getCardId());
                    }
                }
                // Duplicates collapse here; for example [A, B, A] is stored as two entries, in
                // whatever order the HashSet iterates.
                HashSet<String> hashSet = new HashSet<String>(list);
                list.clear();
                list.addAll(hashSet);
                pref.putList(context, "CARD_ID_FOR_ANIMATION", list);
            }
        }
    }

    public void showCardAnimation(Context context, SharedPreferenceData pref, IdeeDatabaseHelper db) {
        updateAnimationCards(context, pref, db);
    }

    public void toggleCardAnimation(Context context, String cardId, boolean isAnimation, SharedPreferenceData pref) {
        // Does nothing until the animation list has been stored at least once, for example by
        // updateAnimationCards.
        if (pref.getList("CARD_ID_FOR_ANIMATION") != null) {
            ArrayList<String> listForNotAnimation = new ArrayList<>();
            if (pref.getList("CARD_ID_FOR_NOT_ANIMATION") != null) {
                listForNotAnimation.addAll(pref.getList("CARD_ID_FOR_NOT_ANIMATION"));
            }
            ArrayList<String> listForAnimation = new ArrayList<>(pref.getList("CARD_ID_FOR_ANIMATION"));

            // Turning animation off drops the ID from the animation list and adds it to the
            // opt-out list, so later rebuilds keep excluding it. Turning it on does the reverse.
            if(!isAnimation) {
                listForAnimation.remove(cardId);
                listForNotAnimation.add(cardId);
            } else {
                listForAnimation.add(cardId);
                listForNotAnimation.remove(cardId);
            }
            // The add above may duplicate an ID already present, so both lists are deduplicated
            // before being written back.
            HashSet<String> hashSet = new HashSet<String>(listForNotAnimation);
            listForNotAnimation.clear();
            listForNotAnimation.addAll(hashSet);
            pref.putList(context, "CARD_ID_FOR_NOT_ANIMATION", listForNotAnimation);

            HashSet<String> hashSetForAnimation = new HashSet<String>(listForAnimation);
            listForAnimation.clear();
            listForAnimation.addAll(hashSetForAnimation);
            pref.putList(context, "CARD_ID_FOR_ANIMATION", listForAnimation);
        }
    }
}
