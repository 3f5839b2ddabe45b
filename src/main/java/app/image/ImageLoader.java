package app.image;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.util.HashSet;
import java.util.Set;

/**
 * Loads remote images through Picasso into an ImageView (or only as a Bitmap) and reports to an
 * ImageLoadListener. Height and width are the target view's size; 0 (view not laid out yet)
 * loads the image at its own size. A placeholder of 0 means none.
 */
public final class ImageLoader {

    /**
     * Implementers override one start, one success and one failure method under the name they
     * use; the loader calls every name of a kind, so each implementation is reached once.
     */
    public interface ImageLoadListener {
        default void onStart() { }
        default void onLoadStarted() { }
        default void onLoaded(Bitmap bitmap) { }
        default void onLoadComplete(Bitmap bitmap) { }
        default void onBitmapLoaded(Bitmap bitmap) { }
        default void onLoadSuccess(Bitmap bitmap) { }
        default void onLoadFinished(Bitmap bitmap) { }
        default void onLoadSucceeded(Bitmap bitmap) { }
        default void onSuccess(Bitmap bitmap) { }
        default void onLoadFailed() { }
        default void onFailure() { }
        default void onEmpty() { }
        default void onLoadCleared() { }
    }

    private static ImageLoader instance;

    // Picasso keeps only weak references to targets, so bitmap-only loads are held here until done.
    private final Set<Target> pendingTargets = new HashSet<>();

    private ImageLoader() {
    }

    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    public void load(String url, ImageView view, int height, int width, int placeholder) {
        loadImage(url, view, height, width, placeholder, null);
    }

    public void load(String url, ImageView view, int height, int width, int placeholder, ImageLoadListener listener) {
        loadImage(url, view, height, width, placeholder, listener);
    }

    public void loadImage(String url, ImageView view, int height, int width, int placeholder) {
        loadImage(url, view, height, width, placeholder, null);
    }

    /**
     * The start is reported before the request goes to Picasso, so a load that the listener starts
     * into the same view from there is replaced by this one. An empty url shows the placeholder
     * and reports a failure.
     */
    public void loadImage(String url, ImageView view, int height, int width, int placeholder, ImageLoadListener listener) {
        notifyStarted(listener);
        if (url == null || url.trim().isEmpty()) {
            Picasso.get().cancelRequest(view);
            if (placeholder != 0) {
                view.setImageResource(placeholder);
            }
            notifyFailed(listener);
            return;
        }
        RequestCreator request = Picasso.get().load(url);
        if (placeholder != 0) {
            request.placeholder(placeholder).error(placeholder);
        }
        if (height > 0 && width > 0) {
            request.resize(width, height).centerInside();
        }
        request.into(view, new Callback() {
            @Override
            public void onSuccess() {
                Drawable drawable = view.getDrawable();
                notifyLoaded(listener, drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null);
            }

            @Override
            public void onError(Exception e) {
                notifyFailed(listener);
            }
        });
    }

    /** Loads the image as a Bitmap only, for views the app cannot hold (e.g. a widget's RemoteViews). */
    public void loadImage(String url, ImageLoadListener listener) {
        notifyStarted(listener);
        if (url == null || url.trim().isEmpty()) {
            notifyFailed(listener);
            return;
        }
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                pendingTargets.remove(this);
                notifyLoaded(listener, bitmap);
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                pendingTargets.remove(this);
                notifyFailed(listener);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        pendingTargets.add(target);
        Picasso.get().load(url).into(target);
    }

    private static void notifyStarted(ImageLoadListener listener) {
        if (listener == null) return;
        listener.onStart();
        listener.onLoadStarted();
    }

    private static void notifyLoaded(ImageLoadListener listener, Bitmap bitmap) {
        if (listener == null) return;
        listener.onLoaded(bitmap);
        listener.onLoadComplete(bitmap);
        listener.onBitmapLoaded(bitmap);
        listener.onLoadSuccess(bitmap);
        listener.onLoadFinished(bitmap);
        listener.onLoadSucceeded(bitmap);
        listener.onSuccess(bitmap);
    }

    private static void notifyFailed(ImageLoadListener listener) {
        if (listener == null) return;
        listener.onLoadFailed();
        listener.onFailure();
        listener.onEmpty();
        listener.onLoadCleared();
    }
}
