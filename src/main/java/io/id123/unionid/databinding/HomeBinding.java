/*
 * Inflates layout/home without a parent and resolves each of its nine views once, in the
 * constructor, into public final fields. Callers show getRoot() and then work with the fields.
 */
package io.id123.unionid.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.motion.widget.MotionLayout;

import io.id123.unionid.R;

/** View binding for layout/home (the class the Android Gradle plugin would generate). */
public final class HomeBinding {
    private final LinearLayout rootView;
    public final ImageView backButton;
    public final TextView countdownText;
    public final TextView disclaimerText;
    public final TextView helpLink;
    public final TextView lockedLabel;
    public final View lockedView;
    public final MotionLayout motionLayout;
    public final ProgressBar progressBar;
    public final TextView unlockedLabel;

    /**
     * findViewById returns null for an id the layout does not contain, so any of these fields can
     * be null if the layout lacks that id.
     */
    private HomeBinding(LinearLayout rootView) {
        this.rootView = rootView;
        backButton = rootView.findViewById(R.id.back_button);
        countdownText = rootView.findViewById(R.id.countdown_text);
        disclaimerText = rootView.findViewById(R.id.disclaimer_text);
        helpLink = rootView.findViewById(R.id.help_link);
        lockedLabel = rootView.findViewById(R.id.locked_label);
        lockedView = rootView.findViewById(R.id.locked_view);
        motionLayout = rootView.findViewById(R.id.motion_layout);
        progressBar = rootView.findViewById(R.id.progress_bar);
        unlockedLabel = rootView.findViewById(R.id.unlocked_label);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static HomeBinding inflate(LayoutInflater inflater) {
        // The root is not attached to any parent; the caller places it, for example with
        // setContentView. The cast requires the layout's root to be a LinearLayout.
        return new HomeBinding((LinearLayout) inflater.inflate(R.layout.home, null, false));
    }
}
