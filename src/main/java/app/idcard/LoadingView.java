/*
 * Screen callbacks for buttons, progress, loading and refresh state; scrollToPage defaults to
 * setting progress.
 */
package app.idcard;

public interface LoadingView {

    void setButtonsEnabled(boolean enabled);

    void setProgressValue(int progressValue);

    void setLoadingVisible(boolean isVisible);

    void setRefreshing(boolean isRefreshing);

    default void scrollToPage(int position) { setProgressValue(position); }
}
