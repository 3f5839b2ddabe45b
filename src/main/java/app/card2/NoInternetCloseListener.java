package app.card2;

import androidx.fragment.app.FragmentActivity;

import app.model.Organization;
import app.util.UpdateDialogCallback;
import hd.m_2;

/**
 * Dialog callback used when initialUrl fails again under cache mode 1.
 */
public final class NoInternetCloseListener implements UpdateDialogCallback {
  final WebPageFragment fragment;

  NoInternetCloseListener(WebPageFragment webPageFragment) {
    this.fragment = webPageFragment;
  }

  @Override
  public void onMessage(CharSequence input) {
    m_2.f(input, "input");
  }

  @Override
  public void onResult(int result, String selectData, String selectDataUrl, Organization organization) {
    m_2.f(selectData, "selectData");
    m_2.f(selectDataUrl, "selectDataUrl");
    m_2.f(organization, "organization");
  }

  @Override
  public void onPositive() {
  }

  @Override
  public void onNegative() {
    // Only onNegative acts: it calls r0().d1() on the host activity. The other callbacks only
    // check their arguments or do nothing.
    FragmentActivity activity = this.fragment.a0();
    m_2.c(activity);
    activity.r0().d1();
  }
}
