/*
 * Draws one round indicator per card and reports taps on an indicator through the listener. The
 * selected index is fixed when the adapter is built. Each bind picks that indicator's background
 * and its accessibility text. A tap restyles only the tapped icon and then passes its position to
 * the listener.
 */
package app.dashboard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.account.Card;
import app.util.IndexChangeListener;

import io.id123.unionid.R;

import java.util.ArrayList;

public class CardIndicatorAdapter extends RecyclerView.Adapter<CardIndicatorAdapter.IndicatorHolder> {

    private final ArrayList<Card> cards;
    /**
     * This never changes after construction. A rebind still marks the position given here,
     * whichever icon was tapped last.
     */
    private final int selectedPosition;
    private final IndexChangeListener listener;
    private Context context;
    private LayoutInflater inflater;

    public static class IndicatorHolder extends RecyclerView.ViewHolder {

        ImageView icon;

        IndicatorHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon_image_view);
        }
    }

    public CardIndicatorAdapter(Context context, ArrayList<Card> cards, int selectedPosition, IndexChangeListener listener) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.cards = cards;
        this.selectedPosition = selectedPosition;
        this.listener = listener;

    }

    @Override
    public int getItemCount() {
        return this.cards.size();
    }

    @Override
    public void onBindViewHolder(final IndicatorHolder holder, final int position) {
        // The last position is treated as the extra-card option. For example, with 4 cards,
        // position 3 gets that description, and positions 0 to 2 get the particular-card label
        // followed by 1, 2 and 3.
        if (position == this.cards.size() - 1) {
            holder.icon.setContentDescription(context.getResources().getString(R.string.go_to_additional_card_option));
        } else {
            holder.icon.setContentDescription(context.getResources().getString(R.string.go_to_particular_card) + (position + 1));
        }

        if (selectedPosition == position) {
            holder.icon.setBackground((context.getResources().getDrawable(R.drawable.tab_indicator_background_circle)));

        } else {
            holder.icon.setBackground((context.getResources().getDrawable(R.drawable.tab_indicator__selector_circular)));
        }

        holder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only this icon is restyled. The icon drawn as selected earlier keeps its
                // background, because selectedPosition is unchanged.
                holder.icon.setBackground((context.getResources().getDrawable(R.drawable.tab_indicator_background_circle)));
                // This is the position captured when the row was bound, not looked up at click
                // time.
                listener.onIndexChanged(position);
            }
        });

    }

    @Override
    public IndicatorHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.item_circle_imageview, parent, false);
        IndicatorHolder holder = new IndicatorHolder(v);
        return holder;
    }

}
