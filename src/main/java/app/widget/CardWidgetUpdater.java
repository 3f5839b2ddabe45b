/*
 * Copies one card's status and chosen fields into ID_CARD_WIDGETS_* preferences, renders its
 * barcode into a stored image, then starts the widgets service. update works from a list index and
 * updateWidgets passes straight to it. refreshWidgets looks up the index of the previously stored
 * card id before calling update. With a null list or an index past the end, AppUtils.handleNoCards
 * runs instead and nothing is stored.
 */
package app.widget;

import android.content.Context;

import java.util.List;

import app.account.Card;
import app.account.CardField;
import app.account.SharedPreferenceData;
import app.barcode.BarcodeGenerator;
import app.util.AppUtils;

import io.id123.unionid.R;

/**
 * Stores the chosen card under the ID_CARD_WIDGETS_* preferences that WidgetsService reads, then
 * redraws the home-screen widgets.
 */
public class CardWidgetUpdater {
    /**
     * Suffixes cleared before each fill. They match the keys written in the field loop one for
     * one, so a new field key needs an entry here too.
     */
    private static final String[] POSITION_KEYS = {"URL_PHOTO", "PRIMARY_1_LABEL", "PRIMARY_1", "PRIMARY_1_TYPE",
            "PRIMARY_1_DATE_FORMAT", "BARCODE_ID_LABEL", "BARCODE_ID", "SEC_ID_LABEL", "BARCODE_SEC_ID", "SEC_ID_TYPE",
            "SEC_ID_DATE_FORMAT"};

    public void update(Context context, int position, List<Card> cards, SharedPreferenceData prefs) {
        // Only a null list or an index at or past its size takes the no-card path. For example, an
        // empty list with position 0 does.
        if (cards == null || position >= cards.size()) {
            AppUtils.handleNoCards(context);
            return;
        }
        Card card = cards.get(position);
        // parseBoolean is true only for the text "true" in any case, so a null or any other value
        // counts as not expired.
        boolean expired = Boolean.parseBoolean(card.getExpired());
        // A card is live only when it is not expired, its design exists and isActive is TRUE; a
        // null isActive counts as inactive.
        boolean active = !expired && card.getCardDesign() != null && Boolean.TRUE.equals(card.getCardDesign().isActive());
        prefs.putBoolean(context, "ID_CARD_WIDGETS_NO_CARD", false);
        prefs.putBoolean(context, "ID_CARD_WIDGETS_EXPIRED", expired);
        // WidgetsService draws the code only for a live card and shows this text otherwise.
        prefs.putBoolean(context, "ID_CARD_DEACTIVATED", active);
        // The status text is empty for a live card. Otherwise an expired card shows the expired
        // text even when its design is also inactive.
        prefs.putString(context, "ID_CARD_WIDGETS_EXPIRED_DEACTIVATED", active ? "" : context.getString(expired ? R.string.expired : R.string.deactivated));
        prefs.putString(context, "ID_CARD_WIDGETS_CARD_ID", card.getCardId());
        prefs.putString(context, "ID_CARD_WIDGETS_INSTITUTE_NAME", card.getOrganization());
        prefs.putString(context, "ID_CARD_WIDGETS_CARD_NAME", card.getCardName());
        prefs.putString(context, "ID_CARD_WIDGETS_BARCODE_TYPE", card.getBarcodeType());
        // A position the chosen card lacks shows nothing rather than the previous card's value.
        for (String key : POSITION_KEYS) {
            prefs.putString(context, "ID_CARD_WIDGETS_" + key, "");
        }
        // Stays empty when no barcode-id field exists, and the barcode is then still generated
        // from the empty value.
        String barcodeId = "";
        if (card.getFields() != null) {
            for (CardField field : card.getFields()) {
                String key = field.getKey();
                // Keys match ignoring case. If two fields share a key, the later field's values
                // overwrite the earlier ones.
                if ("thumb".equalsIgnoreCase(key)) {
                    prefs.putString(context, "ID_CARD_WIDGETS_URL_PHOTO", field.getValue());
                } else if ("primary-1".equalsIgnoreCase(key)) {
                    prefs.putString(context, "ID_CARD_WIDGETS_PRIMARY_1_LABEL", field.getLabel());
                    prefs.putString(context, "ID_CARD_WIDGETS_PRIMARY_1", field.getValue());
                    prefs.putString(context, "ID_CARD_WIDGETS_PRIMARY_1_TYPE", field.getType());
                    prefs.putString(context, "ID_CARD_WIDGETS_PRIMARY_1_DATE_FORMAT", field.getDateFormat());
                } else if ("barcode-id".equalsIgnoreCase(key)) {
                    barcodeId = field.getValue();
                    prefs.putString(context, "ID_CARD_WIDGETS_BARCODE_ID_LABEL", field.getLabel());
                    prefs.putString(context, "ID_CARD_WIDGETS_BARCODE_ID", barcodeId);
                } else if ("sec-1".equalsIgnoreCase(key)) {
                    prefs.putString(context, "ID_CARD_WIDGETS_SEC_ID_LABEL", field.getLabel());
                    prefs.putString(context, "ID_CARD_WIDGETS_BARCODE_SEC_ID", field.getValue());
                    prefs.putString(context, "ID_CARD_WIDGETS_SEC_ID_TYPE", field.getType());
                    prefs.putString(context, "ID_CARD_WIDGETS_SEC_ID_DATE_FORMAT", field.getDateFormat());
                }
            }
        }
        BarcodeGenerator generator = new BarcodeGenerator();
        // The barcode format comes from the card's barcode type name, and the rendered image is
        // stored as the string encodeBitmap returns.
        prefs.putString(context, "ID_CARD_WIDGETS_BARCODE", AppUtils.encodeBitmap(generator.generate(barcodeId, generator.fromName(card.getBarcodeType()))));
        // Started after every value is written, so the service reads the complete set.
        AppUtils.startWidgetsService(context);
    }

    public void updateWidgets(Context context, int position, List<Card> cards, SharedPreferenceData prefs) {
        update(context, position, cards, prefs);
    }

    /**
     * Redraws from the card already chosen for the widgets, or from the first card when the list no longer holds it
     * (or none was chosen yet: the dashboard finds an empty id in any list).
     */
    public void refreshWidgets(Context context, List<Card> cards, SharedPreferenceData prefs) {
        String cardId = prefs.getString(context, "ID_CARD_WIDGETS_CARD_ID");
        for (int i = 0; i < cards.size(); i++) {
            // Cards with a null id are skipped, and the stored id is matched ignoring case.
            if (cards.get(i).getCardId() != null && cards.get(i).getCardId().equalsIgnoreCase(cardId)) {
                update(context, i, cards, prefs);
                return;
            }
        }
        // Falls back to index 0; with an empty list, update then takes its no-card path.
        update(context, 0, cards, prefs);
    }
}
