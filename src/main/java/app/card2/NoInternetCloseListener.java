/*
 * Pops the web info screen off the back stack after a failed load. WebPageFragment uses this
 * listener for errors that arrive while its WebView is already in cache-else-network mode.
 */
package app.card2;

import androidx.fragment.app.FragmentActivity;

import app.model.Organization;
import app.util.UpdateDialogCallback;
import kotlin.jvm.internal.Intrinsics;

public final class NoInternetCloseListener implements UpdateDialogCallback {
  final WebPageFragment fragment;

  /**
   * Package-private. WebPageFragment passes itself so onNegative can reach its host activity.
   */
  NoInternetCloseListener(WebPageFragment webPageFragment) {
    this.fragment = webPageFragment;
  }

  @Override
  public void onMessage(CharSequence input) {
    Intrinsics.checkNotNullParameter(input, "input");
  }

  @Override
  public void onResult(int result, String selectData, String selectDataUrl, Organization organization) {
    Intrinsics.checkNotNullParameter(selectData, "selectData");
    Intrinsics.checkNotNullParameter(selectDataUrl, "selectDataUrl");
    Intrinsics.checkNotNullParameter(organization, "organization");
  }

  @Override
  public void onPositive() {
  }

  @Override
  public void onNegative() {
    // Only onNegative acts: it calls getSupportFragmentManager().popBackStack() on the host activity. The other callbacks only
    // check their arguments or do nothing.
    FragmentActivity activity = this.fragment.getActivity();
    // Throws if the fragment is no longer attached when the callback arrives. popBackStack only
    // enqueues the pop; it does not run it at once.
    Intrinsics.checkNotNull(activity);
    activity.getSupportFragmentManager().popBackStack();
  }
}
