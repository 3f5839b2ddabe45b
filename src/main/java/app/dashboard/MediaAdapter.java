/*
 * Shows media thumbnails from a list of OrderedUrl, which the constructor sorts in place into
 * their natural order. Binding asks Picasso for the image from cache only and falls back to a
 * normal load with a placeholder on failure. Rows without a URL are cleared instead. A tap first
 * hands the row's current drawable to the MediaClickListener, then opens MediaScreenActivity with
 * the whole sorted list and the tapped position, so positions in both screens refer to the same
 * order.
 */
package app.dashboard;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorbedex.dorbedex.MediaScreenActivity;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import app.account.OrderedUrl;

import com.squareup.picasso.Callback;

import app.util.ErrorLogger;

import io.id123.unionid.R;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.MediaViewHolder> {

    /**
     * Told of the drawable in the tapped row before the full-screen activity starts.
     */
    public final MediaClickListener listener;
    private final List<OrderedUrl> media;
    private final LayoutInflater inflater;
    private final Context context;

    public MediaAdapter(Context context, List<OrderedUrl> media, MediaClickListener listener) {
        this.media = media;
        inflater = LayoutInflater.from(context);
        this.listener = listener;
        // Sorts the caller's list itself, so the caller sees the new order; Collections.sort needs
        // OrderedUrl to be Comparable.
        Collections.sort(media);
        this.context = context;
    }

    @Override
    public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_card_media_file, parent, false);
        return new MediaViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MediaViewHolder holder, int position) {

        // Only binds when the list has entries.
        if (media.size() > 0) {
            if (media.get(position).getUrl() != null) {
                // Load from cache only; on failure reload with the placeholder image
                Picasso.get().load(media.get(position).getUrl()).networkPolicy(NetworkPolicy.OFFLINE).into(holder.imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        // The background view is hidden once a real image is shown.
                        holder.backgroundView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(Exception e) {

                        holder.backgroundView.setVisibility(View.GONE);

                        // Second request without the offline policy, so Picasso may fetch over the
                        // network; ic_ph_media shows while it loads and if it fails. The list is
                        // indexed with the position captured at bind time.
                        Picasso.get().load(media.get(position).getUrl())
                                .placeholder(context.getDrawable(R.drawable.ic_ph_media))
                                .error(context.getDrawable(R.drawable.ic_ph_media))
                                .into(holder.imageView);
                    }
                });

                // The lambda keeps the bind-time position, which is also the index sent to
                // MediaScreenActivity.
                holder.imageView.setOnClickListener(v -> onMediaClick(holder, position, v));
            } else {
                // Cancelling stops a request started for an earlier row from filling this recycled
                // view later; the image and click handler are cleared and the background shown.
                Picasso.get().cancelRequest(holder.imageView);
                holder.imageView.setImageDrawable(null);
                holder.imageView.setOnClickListener(null);
                holder.backgroundView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Any failure is logged rather than thrown. This includes the cast of the list to
     * Serializable, which fails when the list's class isn't Serializable.
     */
    private void onMediaClick(MediaViewHolder holder, int position, View view) {

        try {
            listener.onDrawableSelected(holder.imageView.getDrawable());

            Intent intent = new Intent(context, MediaScreenActivity.class);
            intent.putExtra("MEDIA_LIST", (Serializable) media);
            // Sent as an int, under the same key that OrganisationResultAdapter uses for a string
            // value.
            intent.putExtra("SELECT_DATA_POSITION", position);
            context.startActivity(intent);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

    }

    @Override
    public int getItemCount() {
        return media.size();
    }

    /**
     * Caches the background, placeholder and image views of one inflated row.
     */
    class MediaViewHolder extends RecyclerView.ViewHolder {

        private final View backgroundView;
        private final ImageView placeholderView;
        private final ImageView imageView;

        MediaViewHolder(View itemView) {
            super(itemView);

            backgroundView = itemView.findViewById(R.id.view_bg_image_media);
            placeholderView = itemView.findViewById(R.id.media_placeholder);
            imageView = itemView.findViewById(R.id.image_view);
        }
    }

    public interface MediaClickListener {
        void onDrawableSelected(Drawable drawable);
    }
}
