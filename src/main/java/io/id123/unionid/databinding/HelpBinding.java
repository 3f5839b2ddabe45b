/*
 * Inflates layout/help without a parent and looks up its back button, secondary button and footer
 * once. Callers then reach those views through these fields instead of calling findViewById.
 */
package io.id123.unionid.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.id123.unionid.R;

/** View binding for layout/help (the class the Android Gradle plugin would generate). */
public final class HelpBinding {
    private final LinearLayout rootView;
    public final ImageView backButton;
    public final TextView secondaryButton;
    public final View footerView;

    private HelpBinding(LinearLayout rootView) {
        this.rootView = rootView;
        backButton = rootView.findViewById(R.id.back_button);
        secondaryButton = rootView.findViewById(R.id.secondary_button);
        footerView = rootView.findViewById(R.id.footer_view);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static HelpBinding inflate(LayoutInflater inflater) {
        // With a null parent and attachToRoot false, the caller must attach getRoot() itself. The
        // cast fails if the layout's root is not a LinearLayout.
        return new HelpBinding((LinearLayout) inflater.inflate(R.layout.help, null, false));
    }
}
