/*
 * Shows a card's fields as label and value rows in a RecyclerView. Each bind first tints both
 * texts when a colour string was given, then hides image and barcode fields. It then fills the
 * label and value, rewrites date values through DateUtils, and turns the field's display info into
 * linked or coloured clickable text with an accessibility description. Last, it swaps a few fixed
 * English labels for strings in the card design's language. Each stage has its own try/catch, so a
 * failing field leaves that row partly filled instead of stopping the list.
 */
package app.dashboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.account.Card;
import app.account.CardField;

import app.util.AppUtils;
import app.util.DateUtils;

import app.util.ErrorLogger;

import io.id123.unionid.R;

import java.util.ArrayList;

public class CardInfoAdapter extends RecyclerView.Adapter<CardInfoAdapter.CardInfoViewHolder> {

    private final Context context;

    /**
     * Card whose design supplies the language code used by localizeLabel on every bind.
     */
    private final Card session;

    /**
     * One row per entry, including fields whose rows are collapsed, since getItemCount returns the
     * full size.
     */
    private final ArrayList<CardField> cards;

    /**
     * Null means default text colours and AppUtils.setLinkedText. Otherwise the string is parsed
     * with Color.parseColor on each bind. A string it rejects throws inside the outer try, so the
     * bind stops after logging and the row keeps whatever a recycled holder showed.
     */
    private String colorHex=null;

    public CardInfoAdapter(Context context, ArrayList<CardField> cards, Card session) {

        this.context = context;
        this.session = session;
        this.cards = cards;
    }

    public CardInfoAdapter(Context context, ArrayList<CardField> cards, Card session,String colorHex) {

        this.context = context;
        this.session = session;
        this.cards = cards;
        this.colorHex = colorHex;
    }

    @Override
    public CardInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_card_info, parent, false);
        return new CardInfoViewHolder(view);
    }


    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(CardInfoViewHolder holder, int position) {
        try {

            // Only the colour is set here; the texts set further down keep it because holders
            // reuse the same TextViews.
            if(colorHex!=null) {

                holder.labelView.setTextColor(Color.parseColor(colorHex));
                holder.valueView.setTextColor(Color.parseColor(colorHex));
            }
            
            if (cards.get(position).getFieldLabel() != null) {
                // Labels are compared case-insensitively, so "Logo Image", "THUMB IMAGE" and
                // "Barcode" all collapse the row.
                if (cards.get(position).getFieldLabel().equalsIgnoreCase("logo image") || cards.get(position).getFieldLabel().equalsIgnoreCase("thumb image")
                        || cards.get(position).getFieldLabel().equalsIgnoreCase("barcode")) {
                    // GONE removes the row's space, and the other branches set VISIBLE again
                    // because a recycled holder may still be collapsed.
                    holder.parentLayout.setVisibility(View.GONE);
                } else {

                    holder.parentLayout.setVisibility(View.VISIBLE);
                    holder.labelView.setText(cards.get(position).getFieldLabel());
                    holder.valueView.setText(cards.get(position).getFieldValue());
                }
            } else {
                // A null label can't be compared, so the row is shown with an empty label and its
                // value.
                holder.parentLayout.setVisibility(View.VISIBLE);
                holder.labelView.setText(cards.get(position).getFieldLabel());
                holder.valueView.setText(cards.get(position).getFieldValue());
            }

            // The value set above is replaced with DateUtils.formatIsoInUtc(value, fieldFormat);
            // if that throws, the error is logged and the raw value stays on screen.
            if (cards.get(position).getFieldType() !=null && cards.get(position).getFieldType().equalsIgnoreCase("date")) {

                try {
                    holder.valueView.setText(new DateUtils().formatIsoInUtc(cards.get(position).getFieldValue(), cards.get(position).getFieldFormat()));
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }

            }

            // Failures while applying the display info are ignored so the label is still localized
            try {
            // When the field has no display info or no type, the exception falls to the empty
            // catch below and the plain value set above stays.
            if(cards.get(position).getFieldDisplayInfo().getType().equals("website")){

                if(colorHex!=null) {


                    // With a colour, the helper gets the parsed colour so the link matches the
                    // tinted text; without one, setLinkedText is used instead.
                    AppUtils.setClickableContactText(context,holder.valueView, cards.get(position).getFieldDisplayInfo().getText(), cards.get(position).getFieldDisplayInfo().getLink(), cards.get(position).getFieldDisplayInfo().getType(), Color.parseColor(colorHex));
                }else{
                    AppUtils.setLinkedText(context, holder.valueView, cards.get(position).getFieldDisplayInfo().getText(), cards.get(position).getFieldDisplayInfo().getLink(), cards.get(position).getFieldDisplayInfo().getType());
                }

                // The description is read back from the view after the helper has rewritten its
                // text, so the spoken text matches what is shown, followed by " Link".
                AppUtils.setAccessibilityDescription(holder.valueView,holder.valueView.getText().toString()+" Link");
            }else if (cards.get(position).getFieldDisplayInfo().getType().equals("phone")){
                if(colorHex!=null) {


                    AppUtils.setClickableContactText(context,holder.valueView, cards.get(position).getFieldDisplayInfo().getText(), cards.get(position).getFieldDisplayInfo().getLink(), cards.get(position).getFieldDisplayInfo().getType(), Color.parseColor(colorHex));
                }else{
                    AppUtils.setLinkedText(context, holder.valueView, cards.get(position).getFieldDisplayInfo().getText(), cards.get(position).getFieldDisplayInfo().getLink(), cards.get(position).getFieldDisplayInfo().getType());
                }

                // Phone fields get the same treatment, but with " Phone Number" appended to the
                // description.
                AppUtils.setAccessibilityDescription(holder.valueView,holder.valueView.getText().toString()+" Phone Number");
            }
            else{
                if(colorHex!=null) {


                    // Any other type passes the link as both the visible text and the target, so
                    // the raw link is what appears.
                    AppUtils.setClickableContactText(context,holder.valueView, cards.get(position).getFieldDisplayInfo().getLink(), cards.get(position).getFieldDisplayInfo().getLink(), cards.get(position).getFieldDisplayInfo().getType(), Color.parseColor(colorHex));
                }else{
                    AppUtils.setLinkedText(context, holder.valueView, cards.get(position).getFieldDisplayInfo().getLink(), cards.get(position).getFieldDisplayInfo().getLink(), cards.get(position).getFieldDisplayInfo().getType());
                }

                AppUtils.setAccessibilityDescription(holder.valueView,holder.valueView.getText().toString()+" Link");
            }
            }catch (Exception ignored){

            }

            // Runs after the label text has been set, so localizeLabel compares against this
            // field's label and not a recycled one.
            try {

                localizeLabel(holder.labelView, session.getCardDesign().getLanguageCode());

            }catch (Exception e){
                ErrorLogger.log(e);
            }
        }catch (Exception e){
            ErrorLogger.log(e);
        }
    }

    /**
     * Compares the label's current text, ignoring case, with "Expiration", "full name" and
     * "Barcode". A match is replaced by the matching string from Resources built for languageCode;
     * any other label is left as is. For example, "EXPIRATION" with code "es" becomes
     * expiration_text from that language's resources.
     */
    private void localizeLabel(TextView label, String languageCode){

        if(label.getText().toString().equalsIgnoreCase("Expiration")) {

            Resources resources = AppUtils.createLocalizedResources(context, languageCode);

            label.setText(resources.getString(R.string.expiration_text).toString());

        }else if(label.getText().toString().equalsIgnoreCase("full name")) {

            Resources resources = AppUtils.createLocalizedResources(context, languageCode);

            label.setText(resources.getString(R.string.full_name).toString());

        }else if(label.getText().toString().equalsIgnoreCase("Barcode")){

            Resources resources = AppUtils.createLocalizedResources(context, languageCode);

            label.setText(resources.getString(R.string.barcode).toString());
        }
    }


    @Override
    public int getItemCount() {
        return cards.size();
    }

    /**
     * Looks up the label, value and container views once per inflated row so binds don't search
     * the layout again.
     */
    static class CardInfoViewHolder extends RecyclerView.ViewHolder {

        final TextView labelView;
        final TextView valueView;
        final LinearLayout parentLayout;

        CardInfoViewHolder(View itemView) {
            super(itemView);
            labelView = itemView.findViewById(R.id.label);
            valueView = itemView.findViewById(R.id.value);
            parentLayout = itemView.findViewById(R.id.parent_linear_layout);
        }
    }

}
