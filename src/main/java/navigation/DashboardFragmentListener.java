package navigation;

import androidx.fragment.app.FragmentManager;

import com.dorbedex.dorbedex.DashboardNativeActivity;

/**
 * Back stack listener that notifies the {@link DashboardNativeActivity} activity of back stack
 * changes.
 */
public final class DashboardFragmentListener implements FragmentManager.OnBackStackChangedListener {
  public final DashboardNativeActivity activity;

  public DashboardFragmentListener(final DashboardNativeActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onBackStackChanged() {
    DashboardNativeActivity.refreshDashboard(
        activity);
  }
}
