package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.card2.BaseFragment;
import io.id123.unionid.R;

/** Waits for the institution sign-in to come back; once its token is stored the screen closes. */
public final class SsoResultFragment extends BaseFragment {

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sso_result, container, false);
    }

    public void onSsoTokenSaved() {
        if (isAdded()) {
            getParentFragmentManager().popBackStack();
        }
    }
}
