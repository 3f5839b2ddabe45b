/*
 * Turns a map of request details into labelled rows for a RecyclerView and, while doing so,
 * resolves each requested profile and card field to a stored value. The constructor parses the map
 * at once: every key becomes an upper-cased label in keys, and its JSON-serialised value goes into
 * values at the same index, so the two lists stay parallel and feed onBindViewHolder. Array
 * entries containing profile. are looked up through FieldValueResolver. Entries containing card.
 * are matched against the fields of the stored card whose id equals the given card id. At the end
 * of parsing, the resolved maps and two flags are handed to the DetailsView callback.
 */
package app.dashboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.account.Card;

import app.database.IdeeDatabaseHelper;

import app.jwt.DetailsView;

import app.util.AppUtils;
import app.util.DateUtils;
import app.util.FieldValueResolver;

import app.text.StringCleaner;

import io.id123.unionid.R;

import app.account.SharedPreferenceData;

import com.google.gson.Gson;

import com.google.gson.reflect.TypeToken;

import app.util.ErrorLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;

public class ApiDetailsAdapter extends RecyclerView.Adapter<ApiDetailsAdapter.RowHolder> {
    private final Context context;
    private final Map<String, Object> data;
    /**
     * Upper-cased key labels ending in a colon, one per map entry, indexed the same way as values.
     */
    private final ArrayList<String> keys = new ArrayList<>();
    /**
     * Display text for each key with quotes removed; array values keep their brackets and their
     * profile. and card. prefixes, which onBindViewHolder strips.
     */
    private final ArrayList<String> values = new ArrayList<>();
    /**
     * Resolved values keyed by the request text for profile fields and by the stored field label
     * for card fields; unanswered card requests are added here with an empty value.
     */
    private final LinkedHashMap<String, Object> linkedValues = new LinkedHashMap<>();
    /**
     * Resolved values keyed by the request text as written, for both profile and card fields.
     */
    private final LinkedHashMap<String, Object> cardValues = new LinkedHashMap<>();
    private final DetailsView callback;
    /**
     * Becomes false when any requested card field has no matching field on the selected card.
     */
    private boolean allResponded = true;
    /**
     * Set as soon as any array entry contains card., even if no stored field matches it.
     */
    private boolean hasCard = false;
    private SharedPreferenceData prefs;
    /**
     * Card id that chooses which stored card answers card. requests; when it is null no card field
     * is resolved and each one is reported as unanswered.
     */
    private final String filterKey;

    /**
     * Parsing runs inside the constructor, so the callback fires before the adapter is attached to
     * a list. An exception that escapes parsing is only logged, which keeps the rows built so far
     * and skips the callback.
     */
    public ApiDetailsAdapter(Context context, String cardID, Map<String, Object> data, DetailsView callback) {
        this.context = context;
        this.prefs = new SharedPreferenceData();
        this.filterKey = cardID;
        this.data = data;
        this.callback = callback;
        try {
            IdeeDatabaseHelper db = IdeeDatabaseHelper.getInstance(context);
            parseResponse(data, db);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Walks the map in its own iteration order, so row order and the insertion order of both
     * linked maps follow the map passed in.
     */
    private void parseResponse(Map<String, Object> data, IdeeDatabaseHelper db) {
        ArrayList<String> responseValues = new ArrayList<>();
        ArrayList<String> fieldLabelsOnRequest = new ArrayList<>();
        ArrayList<Card> cards;
        for (Object key : data.keySet()) {
            keys.add(key.toString().toUpperCase() + ":");
            // Gson serialises each value to JSON, so a string arrives quoted and a list arrives as
            // a bracketed array; only arrays are split into requested field names.
            String v = new Gson().toJson(data.get(key.toString()));
            if (v.startsWith("[")) {
                ArrayList<String> allValues = new ArrayList<>();
                // Brackets and quotes are stripped after cleaning, and the rest is split on
                // commas, giving one requested name per piece.
                String cleaned = StringCleaner.clean(v).replace("[", "").replace("]", "").replace("\"", "");
                for (String cleanObject : cleaned.split(",")) {
                    if (cleanObject.contains("profile.")) {
                        // The name after profile. is looked up in the user profile, with dates in
                        // the MMMM d, yyyy pattern; both maps record the result even when it is
                        // empty.
                        String profileField = FieldValueResolver.getProfileField("profile:user", cleanObject.replace("profile.", ""), "MMMM d, yyyy", IdeeDatabaseHelper.getInstance(context));
                        if (!profileField.isEmpty()) {
                            allValues.add(profileField);
                        }
                        linkedValues.put(cleanObject, profileField);
                        cardValues.put(cleanObject, profileField);
                    } else if (cleanObject.contains("card.")) {
                        // Each card request is remembered so it can be reported after the loop if
                        // nothing answers it.
                        fieldLabelsOnRequest.add(cleanObject);
                        hasCard = true;
                        try {
                            String cardFieldValue = "";
                            // Stored card definitions for the region saved in preferences are read
                            // and parsed again for every card entry.
                            JSONArray cardFields = IdeeDatabaseHelper.getInstance(context).getCardFieldsJson(prefs.getValue(context, "DEFAULT_REGION"));
                            cards = new Gson().fromJson(cardFields.toString(), new TypeToken<ArrayList<Card>>() {
                            }.getType());
                            if (filterKey != null) {
                                for (int i = 0; i < cards.size(); i++) {
                                    if (cards.get(i).getCardId().equalsIgnoreCase(filterKey) && cleanObject.contains("card.")) {
                                        for (int j = 0; j < cards.get(i).getFields().size(); j++) {
                                            // Labels match after trimming and ignoring case, so
                                            // the request card.Member ID matches a stored label of
                                            // " Member ID ", because both reduce to member id.
                                            if (cards
                                                    .get(i)
                                                    .getFields().get(j)
                                                    .getFieldLabel()
                                                    .trim()
                                                    .toLowerCase()
                                                    .equalsIgnoreCase(cleanObject
                                                            .replace("card.", "")
                                                            .trim()
                                                            .toLowerCase())) {
                                                if (cards
                                                        .get(i)
                                                        .getFields()
                                                        .get(j)
                                                        .getFieldValue() != null) {
                                                    // Date and date-and-time fields are reformatted to
                                                    // the MMMM d, yyyy pattern; if formatting throws,
                                                    // the stored text is used unchanged.
                                                    if (cards
                                                            .get(i)
                                                            .getFields()
                                                            .get(j)
                                                            .getFieldType()
                                                            .equalsIgnoreCase("date and time")
                                                            || cards
                                                            .get(i)
                                                            .getFields()
                                                            .get(j)
                                                            .getFieldType()
                                                            .equalsIgnoreCase("date")) {
                                                        try {
                                                            cardFieldValue = new DateUtils().formatIsoDate(cards
                                                                            .get(i)
                                                                            .getFields()
                                                                            .get(j)
                                                                            .getFieldValue(),
                                                                    "MMMM d, yyyy");
                                                        } catch (Exception e) {
                                                            ErrorLogger.log(e);
                                                            cardFieldValue = cards.get(i).getFields().get(j).getFieldValue();
                                                        }
                                                    } else {
                                                        cardFieldValue = cards
                                                                .get(i)
                                                                .getFields()
                                                                .get(j)
                                                                .getFieldValue();
                                                    }
                                                }
                                                // The trimmed lower-case label marks this request as
                                                // answered for the check after the loop.
                                                // cardFieldValue starts empty for each entry and
                                                // keeps its previous value when the stored value is
                                                // null.
                                                responseValues.add(cards
                                                        .get(i)
                                                        .getFields()
                                                        .get(j)
                                                        .getFieldLabel()
                                                        .trim()
                                                        .toLowerCase());
                                                allValues.add(cardFieldValue);
                                                // linkedValues is keyed by the stored label, while
                                                // cardValues below uses the request text with its
                                                // card. prefix.
                                                linkedValues.put(cards
                                                        .get(i)
                                                        .getFields()
                                                        .get(j)
                                                        .getFieldLabel(), cardFieldValue);
                                                cardValues.put(cleanObject, cardFieldValue);
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                    } else {
                        allValues.add(cleanObject);
                    }
                }
                // The row shows the whole array text with quotes removed, not the resolved values.
                values.add(v.replace("\"", ""));
            } else {
                // Non-array values lose brackets and quotes, so a plain string shows without its
                // JSON quotes.
                v = v.replace("[", "").replace("]", "").replace("\"", "");
                values.add(v);
            }
        }
        // Requested card fields without a matching stored field are reported with an empty value
        fieldLabelsOnRequest.addAll(responseValues);
        // A request whose label, stripped of card. and lower-cased, is not among the answered
        // labels gets an empty entry keyed by the request text. For example, with filterKey null,
        // card.Member ID ends up mapped to an empty string and allResponded becomes false.
        // Answered labels appended from responseValues always match themselves.
        for (int i = 0; i < fieldLabelsOnRequest.size(); i++) {
            if (!responseValues.contains(fieldLabelsOnRequest.get(i).replace("card.", "").trim().toLowerCase())) {
                linkedValues.put(fieldLabelsOnRequest.get(i), "");
                allResponded = false;
            }
        }
        // The callback receives this adapter's own map instances rather than copies.
        callback.onDetailsParsed(linkedValues, cardValues, hasCard, allResponded);
    }

    @Override
    public int getItemCount() {
        // The row count follows values, which gains one entry per map key alongside keys.
        return values.size();
    }

    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // The RESPONSEFORMAT entry stays in the lists but is hidden, so positions still line up
        // with keys and values.
        if (keys.get(position).equalsIgnoreCase("RESPONSEFORMAT:")) {
            holder.keyView.setVisibility(View.GONE);
            holder.valueView.setVisibility(View.GONE);
        } else {
            // A key containing REQUESTED: has its colon removed and DATA: appended, so REQUESTED:
            // shows as REQUESTED DATA:.
            if (keys.get(position).contains("REQUESTED:")) {
                String newValue = keys.get(position).replace(":", "") + " DATA:";
                holder.keyView.setText(newValue);
            } else if (keys.get(position).contains("CALLBACKURL:")) {
                holder.keyView.setText(AppUtils.capitalizeWords("CALLBACK URL:"));
            } else {
                holder.keyView.setText(AppUtils.capitalizeWords(keys.get(position)));
            }
            // Requested-field arrays lose the profile. prefix and their brackets. When any card.
            // entry is present, card. is removed from every piece, so
            // [profile.first_name,card.Member ID] becomes first_name,Member ID before cleaning.
            if (values.get(position).contains("profile.") || values.get(position).contains("card.")) {
                String profileValue = values.get(position).replace("profile.", "").replace("[", "").replace("]", "");
                ArrayList<String> allProfileValues = new ArrayList<>();
                String[] allFields = profileValue.split(",");
                if (profileValue.contains("card.")) {
                    for (String str : allFields) {
                        allProfileValues.add(str.replace("card.", ""));
                    }
                } else {
                    allProfileValues.addAll(Arrays.asList(allFields));
                }
                holder.valueView.setText(StringCleaner.clean(TextUtils.join(",", allProfileValues)));
            } else {
                // Null or empty values show as blank instead of being cleaned.
                if (AppUtils.isNullOrEmpty(values.get(position))) {
                    holder.valueView.setText("");
                } else {
                    holder.valueView.setText(StringCleaner.clean(values.get(position).replace("[", "").replace("]", "")));
                }
            }
        }
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself.
        View v = LayoutInflater.from(context).inflate(R.layout.item_request_details, parent, false);
        return new RowHolder(v);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView keyView, valueView;

        RowHolder(View itemView) {
            super(itemView);
            keyView = itemView.findViewById(R.id.text_key_of_request_details);
            valueView = itemView.findViewById(R.id.text_value_of_request_details);
        }
    }
}
