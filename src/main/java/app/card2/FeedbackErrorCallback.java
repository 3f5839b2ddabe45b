/*
 * Dialog callback for the feedback no-connection error raised when a load fails while cache mode 1
 * is set; only onNegative acts, popping the host activity's back stack to leave the page, and the
 * other three methods ignore their calls.
 */
package app.card2;

import androidx.fragment.app.FragmentActivity;

import app.model.Organization;
import app.util.UpdateDialogCallback;

public final class FeedbackErrorCallback implements UpdateDialogCallback {
    final CardFeedbackTermsFragment fragment;

    @Override
    public void onMessage(CharSequence input) {
    }

    @Override
    public void onResult(int index, String selectData, String selectDataUrl, Organization organization) {
    }

    @Override
    public void onPositive() {
    }

    @Override
    public void onNegative() {
        FragmentActivity activity = this.fragment.getActivity();
        activity.getSupportFragmentManager().popBackStack();
    }

    FeedbackErrorCallback(CardFeedbackTermsFragment fragment) {
        this.fragment = fragment;
    }
}
