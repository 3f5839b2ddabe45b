/*
 * Lists a card's media URLs as thumbnails and opens the full media screen on tap. Each constructor
 * sorts the given list and keeps one of two card holder types, leaving the other null. Binding
 * loads each thumbnail through ImageLoader and toggles a placeholder on the result. A tap hands
 * the thumbnail's drawable to MediaActionListener, then starts MediaScreenActivity with the whole
 * list and the tapped position.
 */
package app.dashboard;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorbedex.dorbedex.MediaScreenActivity;

import app.account.OrderedUrl;
import app.image.ImageLoader;
import app.util.AppUtils;

import io.id123.unionid.R;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class MediaCardAdapter extends RecyclerView.Adapter<MediaCardAdapter.MediaViewHolder> {
    private Context context;
    private final List<OrderedUrl> items;
    private final LayoutInflater inflater;
    /**
     * Set only by the first constructor and null after the ExtendedCardAdapter one; it is passed
     * to setFirstImage either way.
     */
    private CardPagerAdapter.CardViewHolder cardListener;
    private final MediaActionListener mediaActions;
    /**
     * Set only by the second constructor and null otherwise; it is still passed to setSecondImage.
     */
    private ExtendedCardAdapter.CardViewHolder selectionListener;

    public interface MediaActionListener {

        void setFirstImage(CardPagerAdapter.CardViewHolder cardRecord, Drawable drawable);

        void setSecondImage(ExtendedCardAdapter.CardViewHolder cardIdSelectionListener, Drawable drawable);
    }

    class MediaViewHolder extends RecyclerView.ViewHolder {
        final View backgroundView;
        final ImageView placeholderView;
        private final ImageView imageView;

        MediaViewHolder(View view) {
            super(view);
            backgroundView = view.findViewById(R.id.view_bg_image_media);
            placeholderView = view.findViewById(R.id.media_placeholder);
            imageView = view.findViewById(R.id.image_view);
        }
    }

    MediaCardAdapter(Context context2, List<OrderedUrl> list, CardPagerAdapter.CardViewHolder cardListener2, MediaActionListener mediaActions2) {
        context = context2;
        items = list;
        inflater = LayoutInflater.from(context2);
        cardListener = cardListener2;
        mediaActions = mediaActions2;
        // Sorts the caller's list in place, since items is the same object. Adapter positions
        // follow OrderedUrl's natural order.
        Collections.sort(list);
    }

    MediaCardAdapter(Context context2, List<OrderedUrl> list, ExtendedCardAdapter.CardViewHolder cardIdSelectionListener, MediaActionListener mediaActions2) {
        context = context2;
        items = list;
        inflater = LayoutInflater.from(context2);
        selectionListener = cardIdSelectionListener;
        mediaActions = mediaActions2;
        Collections.sort(list);
    }

    /**
     * Sizes the load from the image view's current height and width. Failure shows the background
     * and placeholder views; success hides them.
     */
    private void loadThumbnail(int i, MediaViewHolder holder) {
        ImageLoader.getInstance().loadImage(items.get(i).getUrl(), holder.imageView, holder.imageView.getHeight(), holder.imageView.getWidth(), 0, new ImageLoader.ImageLoadListener() {
            @Override
            public void onLoadFailed() {
                holder.backgroundView.setVisibility(View.VISIBLE);
                holder.placeholderView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadComplete(Bitmap bitmap) {
                holder.backgroundView.setVisibility(View.GONE);
                holder.placeholderView.setVisibility(View.GONE);
            }
        });
    }

    private void openMediaScreen(MediaViewHolder holder, int i, View view) {
        // Both listener calls get the same drawable; one of them receives a null holder, depending
        // on which constructor built the adapter.
        mediaActions.setFirstImage(cardListener, holder.imageView.getDrawable());
        mediaActions.setSecondImage(selectionListener, holder.imageView.getDrawable());
        Intent intent = new Intent(context, MediaScreenActivity.class);
        // The cast requires the list object to be Serializable at runtime; otherwise it throws
        // ClassCastException before the activity starts.
        intent.putExtra("MEDIA_LIST", (Serializable) items);
        // Position in the sorted list, which the media screen receives along with that list.
        intent.putExtra("SELECT_DATA_POSITION", i);
        context.startActivity(intent);
    }

    @Override
    public void onBindViewHolder(final MediaViewHolder holder, final int i) {
        // Rows with a null URL have their image, listener and description cleared, so a reused
        // holder keeps nothing from its previous binding.
        if (items.size() > 0 && items.get(i).getUrl() != null) {
            // Posting defers the load to the view's message queue, so height and width are read
            // after bind, when layout has had a chance to run.
            holder.imageView.post(new Runnable() {
                @Override
                public void run() {
                    loadThumbnail(i, holder);
                }
            });
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openMediaScreen(holder, i, view);
                }
            });
            // Announces a 1-based place: the third of five items passes 3 and 5 to
            // R.string.media_card_position.
            AppUtils.setAccessibilityDescription(holder.imageView, context.getString(R.string.media_card_position, new Object[]{Integer.valueOf(i + 1), Integer.valueOf(getItemCount())}));
        } else {
            holder.imageView.setImageDrawable(null);
            holder.imageView.setOnClickListener(null);
            holder.imageView.setContentDescription(null);
            holder.backgroundView.setVisibility(View.VISIBLE);
            holder.placeholderView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public MediaViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new MediaViewHolder(inflater.inflate(R.layout.item_card_media_file, viewGroup, false));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
