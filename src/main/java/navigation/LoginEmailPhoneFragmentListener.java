package navigation;

import androidx.fragment.app.FragmentManager;

import com.dorbedex.dorbedex.LoginEmailPhoneActivity;

/**
 * Back stack listener that notifies the {@link LoginEmailPhoneActivity} activity of back stack
 * changes.
 */
public final class LoginEmailPhoneFragmentListener implements FragmentManager.OnBackStackChangedListener {
  public final LoginEmailPhoneActivity activity;

  public LoginEmailPhoneFragmentListener(final LoginEmailPhoneActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onBackStackChanged() {
    LoginEmailPhoneActivity.updateViewPagerVisibility(
        activity);
  }
}
