package navigation;

import androidx.fragment.app.FragmentManager;

import com.dorbedex.dorbedex.WelcomeAddIdCard;

/**
 * Back stack listener that notifies the {@link WelcomeAddIdCard} activity of back stack changes.
 */
public final class WelcomeAddIdCardFragmentListener implements FragmentManager.OnBackStackChangedListener {
  public final WelcomeAddIdCard activity;

  public WelcomeAddIdCardFragmentListener(final WelcomeAddIdCard activity) {
    this.activity = activity;
  }

  @Override
  public final void onBackStackChanged() {
    WelcomeAddIdCard.refreshMenuVisibility(
        activity);
  }
}
