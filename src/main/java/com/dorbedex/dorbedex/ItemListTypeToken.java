/*
 * Captures the ArrayList<Card> type so Gson can deserialize a list of cards.
 */
package com.dorbedex.dorbedex;

import app.account.Card;

import java.util.ArrayList;

import com.google.gson.reflect.TypeToken;

public final class ItemListTypeToken extends TypeToken<ArrayList<Card>> {
   ItemListTypeToken() {
   }
}
