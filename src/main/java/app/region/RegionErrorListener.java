/*
 * Lets a caller react to a region error being dismissed or retried.
 */
package app.region;

public interface RegionErrorListener {
    void onDismiss();

    void onRetry();
}
