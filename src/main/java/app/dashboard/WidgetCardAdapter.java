/*
 * Lists cards by title and type so one can be marked as the card used by CardWidgetUpdater. Before
 * any tap, the row whose card id matches the ID_CARD_WIDGETS_CARD_ID preference gets the icon.
 * Once a row is tapped, the tapped index decides the mark. Each marked row calls
 * CardWidgetUpdater.update and tells the ExpiryListener whether its title contains the localized
 * "expired" string. A tap records the index and calls notifyDataSetChanged, so every visible row
 * is bound again.
 */
package app.dashboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.account.Card;

import io.id123.unionid.R;

import java.util.ArrayList;

import app.account.SharedPreferenceData;
import app.widget.CardWidgetUpdater;
import app.widget.ExpiryListener;

public class WidgetCardAdapter extends RecyclerView.Adapter<WidgetCardAdapter.WidgetCardViewHolder> {

    private final Context context;
    private final ArrayList<Card> cardItems;
    private final SharedPreferenceData prefs;
    private final ExpiryListener expiryListener;

    /**
     * False until the first tap; until then only the stored card id decides which row has the
     * icon.
     */
    private boolean selectionActive = false;
    private int selectedIndex = 0;

    public WidgetCardAdapter(Context context, ArrayList<Card> cardItems, ExpiryListener expiryListener) {

        this.context = context;
        this.cardItems = cardItems;
        this.expiryListener = expiryListener;
        prefs = new SharedPreferenceData();
    }

    @Override
    public WidgetCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_widgets_card_name, parent, false);
        return new WidgetCardViewHolder(view);
    }

    private void onCardClick(int position, View v) {

        selectionActive = true;
        selectedIndex = position;
        // A full rebind lets the previously marked row lose its icon and the tapped row gain it.
        notifyDataSetChanged();
    }

    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(WidgetCardViewHolder holder, int position) {

        holder.cardContainer.setContentDescription(cardItems.get(position).getCardTitle());
        holder.nameView.setText(cardItems.get(position).getCardTitle());
        holder.typeView.setText(cardItems.get(position).getCardType());

        // Compared case-insensitively with the stored card id.
        if (cardItems.get(position).getCardId().equalsIgnoreCase(prefs.getString(context, "ID_CARD_WIDGETS_CARD_ID"))) {

            holder.iconView.setVisibility(View.VISIBLE);

            // The expiry check reads the title just set, looking for the localized "expired" text.
            if (holder.nameView.getText().toString().contains(context.getResources().getString(R.string.expired))) {

                expiryListener.onExpiryChanged(true);
            } else {
                expiryListener.onExpiryChanged(false);
            }

            // Runs on every bind of the matching row, so scrolling it back into view calls update
            // again.
            new CardWidgetUpdater().update(context, position, cardItems, prefs);

        } else {
            holder.iconView.setVisibility(View.INVISIBLE);
        }

        holder.cardContainer.setOnClickListener(v -> onCardClick(position, v));

        // After a tap this overrides the mark set above. For example, with the stored card at row
        // 2 and a tap on row 0, row 2 first gets the icon and update, then has the icon hidden
        // here, while row 0 shows the icon, calls update and reports its expiry. A row that is
        // both stored and tapped calls update and the listener twice in one bind.
        if (selectionActive) {
            if (position == selectedIndex) {
                holder.iconView.setVisibility(View.VISIBLE);

                new CardWidgetUpdater().update(context, position, cardItems, prefs);

                if (holder.nameView.getText().toString().contains(context.getResources().getString(R.string.expired))) {

                    expiryListener.onExpiryChanged(true);
                } else {
                    expiryListener.onExpiryChanged(false);
                }
            } else {
                holder.iconView.setVisibility(View.INVISIBLE);
            }
        }

    }

    @Override
    public int getItemCount() {
        return cardItems.size();
    }


    /**
     * Caches the container, name, type and icon views of one inflated row.
     */
    static class WidgetCardViewHolder extends RecyclerView.ViewHolder {

        final TextView nameView;
        final TextView typeView;
        final ImageView iconView;
        final LinearLayout cardContainer;

        WidgetCardViewHolder(View itemView) {
            super(itemView);

            cardContainer = itemView.findViewById(R.id.linear_card_name);
            nameView = itemView.findViewById(R.id.card_name);
            typeView = itemView.findViewById(R.id.card_type);
            iconView = itemView.findViewById(R.id.icon_right);
        }

    }

}
