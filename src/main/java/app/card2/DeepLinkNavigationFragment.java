package app.card2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.id123.unionid.R;

/** Holds the screen while a deep link is being resolved into the screen it leads to. */
public final class DeepLinkNavigationFragment extends BaseFragment {

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_deep_link_navigation, container, false);
    }
}
