/*
 * Shows the language-selection screen: a list run by LanguageAdapter, a heading with a spoken
 * description, and the host toolbar titled with the language string. createContentView inflates
 * the layout and calls onViewCreated itself to bind the toolbar and views. It then titles the
 * toolbar and attaches the list, so binding must come before setupToolbar and setupLanguageList.
 * Before returning the view, it also unlocks BaseActivity2's shared lock state and clears
 * AppState's pending-refresh flag.
 */
package app.card2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dashboard.LanguageAdapter;
import app.util.AppState;
import app.util.AppUtils;

import com.dorbedex.dorbedex.BaseActivity2;

import io.id123.unionid.R;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class LanguageFragment extends BaseFragment {
    public static final Companion companion = new Companion((DefaultConstructorMarker) null);
    public static String screenName = "ChangeLanguage";
    private TextView headingView;
    private RecyclerView languageList;
    /**
     * The host activity's toolbar, not a view from this fragment's layout.
     */
    private Toolbar toolbar;

    /**
     * Needs languageList to be bound already. The layout manager uses its default vertical
     * orientation, and the adapter receives the host activity.
     */
    private void setupLanguageList() {

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        languageList.setLayoutManager(layoutManager);
        LanguageAdapter adapter = new LanguageAdapter(getActivity());
        languageList.setAdapter(adapter);
    }

    private void setupToolbar(String title) {

        // The three action bar steps each skip when the activity or its support action bar is
        // missing. The content description and accessibility heading are set on the toolbar field
        // directly, so that field must be bound first.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar bar = activity != null ? activity.getSupportActionBar() : null;
        if (bar != null)
            bar.setDisplayHomeAsUpEnabled(true);
        activity = (AppCompatActivity) getActivity();
        bar = activity != null ? activity.getSupportActionBar() : null;
        if (bar != null)
            bar.setDisplayShowHomeEnabled(true);
        activity = (AppCompatActivity) getActivity();
        bar = activity != null ? activity.getSupportActionBar() : null;
        if (bar != null) {
            bar.setTitle(title);
        }
        toolbar.setContentDescription(title);
        ViewCompat.setAccessibilityHeading(toolbar, true);
    }

    @Override
    public void onViewCreated(View view) {
        // Looked up in the activity, not in view, because the toolbar sits outside this fragment's
        // layout; a missing toolbar fails the non-null check.
        View view2 = requireActivity().findViewById(R.id.toolbar);
        Intrinsics.checkNotNullExpressionValue(view2, "requireActivity().findViewById(R.id.toolbar)");
        toolbar = (Toolbar) view2;

        languageList = view.findViewById(R.id.recycler_view);
        headingView = view.findViewById(R.id.txtLanguageHeading);
        // Screen readers hear the note text followed by the word Heading.
        AppUtils.setAccessibilityDescription(headingView, getString(R.string.language_fragment_note) + " " + "Heading");
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_language, container, false);
        onViewCreated(view);
        // refreshData does nothing in this class, so this call has no effect.
        refreshData();
        String title = requireActivity().getResources().getString(R.string.language);
        Intrinsics.checkNotNullExpressionValue(title, "requireActivity().resour\u2026String(R.string.language)");
        setupToolbar(title);
        setHasOptionsMenu(true);

        setupLanguageList();

        // Clears the shared lock and the pending-refresh flag every time this screen builds its
        // view.
        BaseActivity2.lockState.setLocked(false);
        AppState.refreshPending = false;
        return view;
    }

    @Override
    public void refreshData() {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Intrinsics.checkNotNullParameter(menu, "menu");
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // Removes items that the host or other fragments added, so this screen shows no menu
        // items.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
