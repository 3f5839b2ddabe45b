/*
 * Single-method callback that hands back one boolean result, used by CardListCallback.
 */
package app.idcard;

public interface BooleanCallback {
    void onResult(boolean result);
}
