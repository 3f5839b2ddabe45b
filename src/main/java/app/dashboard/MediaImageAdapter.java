/*
 * Shows a card's media images in a list. The caller's list is sorted in place when the adapter is
 * built, and each row loads its URL into its ImageView once the view has been laid out, so the
 * loader gets its measured height and width.
 */
package app.dashboard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.account.OrderedUrl;

import app.util.AppUtils;

import io.id123.unionid.R;

import java.util.Collections;
import java.util.List;

import app.image.ImageLoader;

/**
 * <h>MediaImageAdapter.java</h>
 * <p>
 * Displays a card's media images in sorted order.
 * <p>
 */

public class MediaImageAdapter extends RecyclerView.Adapter<MediaImageAdapter.ImageHolder> {

    private Context context;
    private final List<OrderedUrl> items;

    public MediaImageAdapter(Context context, List<OrderedUrl> items) {

        this.items = items;
        this.context = context;

        // Sorts the caller's list itself, by OrderedUrl's natural ordering, so the caller sees the
        // new order too.
        Collections.sort(items);

    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(final ImageHolder holder, final int position) {

        // A null URL skips both the load and the accessibility text, leaving whatever the view
        // currently shows.
        if (this.items.size() > 0 && this.items.get(position).getUrl() != null) {

            // Loaded after layout so the view's size is known
            holder.imageView.post(() -> {
                loadImage(position, holder);
            });

            AppUtils.setAccessibilityDescription(holder.imageView, this.context.getString(R.string.image));
        }

    }

    @Override
    public ImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View layoutView = inflater.inflate(R.layout.item_card_media_image, parent, false);
        return new ImageHolder(layoutView);
    }

    /**
     * Passes the view's height and then its width, read after layout. A new callback is created
     * for each load.
     */
    private void loadImage(int pos, ImageHolder h) {

        ImageLoader.getInstance().load(this.items.get(pos).getUrl(), h.imageView, h.imageView.getHeight(), h.imageView.getWidth(), 0, new ImageLoadCallback(this));

    }

    class ImageHolder extends RecyclerView.ViewHolder {

        private final ImageView imageView;

        ImageHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.iv_image);
        }
    }
}
