package helpers;

import android.view.View;
import android.widget.LinearLayout;

/**
 * Switches the dashboard between its card pager and its no-card layout.
 */
public class DashboardLayoutHelper {
    public void setCardsVisible(LinearLayout cardsLayout, LinearLayout noCardsLayout, boolean visible) {
        cardsLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        noCardsLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
    }
}
