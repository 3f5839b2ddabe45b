/*
 * Abstract base for the app's screens that hands view creation to createContentView, keeps one
 * loading dialog and ties the fragment to the event bus while resumed. showProgress creates and
 * stores the dialog. showLoading and setProgressCancelable then use it and throw a
 * NullPointerException if it was never created, while hideProgress, onPause and onDestroy check
 * for null first. onResume registers with the bus and onPause unregisters, so bus events reach the
 * fragment only between those calls.
 */
package app.card2;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import io.id123.unionid.R;

import kotlin.jvm.internal.Intrinsics;

import app.model.user.AuthUrls;
import app.model.user.AuthView;
import app.model.user.EventBusProvider;

import app.util.LoadingDialog;
import app.util.AppUtils;

public abstract class BaseFragment extends Fragment implements AuthView, AuthUrls {
    /** The card steps' shared action bar title and step name (see CardDetailFragment). */
    public static final CardDetailFragment.Companion companion = new CardDetailFragment.Companion(null);
    /**
     * Null until showProgress runs; a LoadingDialog is assigned to ProgressDialog variables below,
     * so it is a ProgressDialog subtype.
     */
    private LoadingDialog progressDialog;

    // Adjusts the action bar only while the notification screen is shown in the container.
    private void updateActionBar(boolean z) {
        // The cast throws ClassCastException if the host is not an AppCompatActivity.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        // Acts only when the fragment in R.id.FragmentContainer is a PushNotificationFragment and
        // an action bar exists; otherwise the action bar is left untouched.
        if (activity != null && (activity.getSupportFragmentManager().findFragmentById(R.id.FragmentContainer) instanceof PushNotificationFragment) && activity.getSupportActionBar() != null) {
            // true swaps the up arrow for a close icon and titles the bar with the notification
            // string.
            if (z) {
                ActionBar actionBar = activity.getSupportActionBar();
                Intrinsics.checkNotNull(actionBar);
                actionBar.setDisplayHomeAsUpEnabled(true);
                ActionBar actionBar2 = activity.getSupportActionBar();
                Intrinsics.checkNotNull(actionBar2);
                actionBar2.setHomeAsUpIndicator(R.drawable.ic_close);
                ActionBar actionBar3 = activity.getSupportActionBar();
                Intrinsics.checkNotNull(actionBar3);
                actionBar3.setTitle(activity.getResources().getString(R.string.notification));
                return;
            }
            // false keeps the up button, and passing null restores the theme's default up
            // indicator.
            ActionBar actionBar4 = activity.getSupportActionBar();
            Intrinsics.checkNotNull(actionBar4);
            actionBar4.setDisplayHomeAsUpEnabled(true);
            ActionBar actionBar5 = activity.getSupportActionBar();
            Intrinsics.checkNotNull(actionBar5);
            actionBar5.setHomeAsUpIndicator(null);
        }
    }

    /**
     * One-argument hook, distinct from Fragment's onViewCreated(View, Bundle), so the framework
     * does not call it; it runs only when something calls it directly.
     */
    public void onViewCreated(View view) {
    }

    /**
     * Subclasses build and return the root view here; onCreateView returns it unchanged.
     */
    public abstract View createContentView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle);

    /** Binds the views; screens that split their setup call it, and setListeners, themselves. */
    public void initViews(View view) {
    }

    public void setListeners() {
    }

    /** Makes the screen's views usable again once a screen shown over it has closed. */
    public void EnableFields(boolean enabled) {
        // Before the view exists, or after it is destroyed, getView() is null and nothing happens;
        // only the root view's enabled state changes, not its children's.
        if (getView() != null) {
            getView().setEnabled(enabled);
        }
    }

    public void setProgressCancelable(boolean z) {
        ProgressDialog progressDialog2;
        // Either branch needs showProgress to have run first; the flag becomes the dialog's
        // cancel-on-outside-touch setting, so true lets a tap outside dismiss it.
        if (z) {
            progressDialog2 = this.progressDialog;
            Intrinsics.checkNotNull(progressDialog2);
        } else {
            progressDialog2 = this.progressDialog;
            Intrinsics.checkNotNull(progressDialog2);
            z = false;
        }
        progressDialog2.setCanceledOnTouchOutside(z);
    }

    @Override
    public void showLoading() {
        // Skipped while the fragment is not attached; when attached it still throws unless
        // showProgress stored a dialog.
        if (isAdded()) {
            ProgressDialog progressDialog2 = this.progressDialog;
            Intrinsics.checkNotNull(progressDialog2);
            progressDialog2.show();
        }
    }

    public void refreshData() {
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // A null inflater throws before the subclass sees it.
        Intrinsics.checkNotNullParameter(layoutInflater, "inflater");
        return createContentView(layoutInflater, viewGroup, bundle);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The keyboard is hidden first; a dialog still showing is then dismissed so it does not
        // stay on screen after the fragment is gone.
        AppUtils.hideKeyboardFromFocus(getActivity());
        if (!(getActivity() == null || this.progressDialog == null)) {
            Intrinsics.checkNotNull(this.progressDialog);
            if (this.progressDialog.isShowing()) {
                ProgressDialog progressDialog2 = this.progressDialog;
                Intrinsics.checkNotNull(progressDialog2);
                progressDialog2.dismiss();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        updateActionBar(false);
    }

    @Override
    public void hideProgress() {
        // A null dialog is skipped, so calling this before showProgress does nothing.
        ProgressDialog progressDialog2 = this.progressDialog;
        if (progressDialog2 != null) {
            Intrinsics.checkNotNull(progressDialog2);
            progressDialog2.dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the register call in onResume; a showing dialog is dismissed as the fragment
        // leaves the foreground.
        EventBusProvider.getBus().unregister(this);
        if (!(getActivity() == null || this.progressDialog == null)) {
            Intrinsics.checkNotNull(this.progressDialog);
            if (this.progressDialog.isShowing()) {
                ProgressDialog progressDialog2 = this.progressDialog;
                Intrinsics.checkNotNull(progressDialog2);
                progressDialog2.dismiss();
            }
        }
    }

    @Override
    public void showProgress() {
        // Replaces the stored dialog on each call; showLoading, setProgressCancelable and the
        // dismiss paths act on the latest one.
        this.progressDialog = LoadingDialog.showLoading(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBusProvider.getBus().register(this);
        updateActionBar(false);
    }
}
