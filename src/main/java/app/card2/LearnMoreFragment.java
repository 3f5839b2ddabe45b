/*
 * Explains how a card is issued, choosing the institution-issued or self-issued note from the
 * CARD_ISSUANCE_TYPE argument. createContentView binds the host toolbar and the note views through
 * onViewCreated and titles the toolbar. Only then does it read the argument and call showNote, so
 * binding must come before showNote. The same note goes into a TextView and, as HTML, into a
 * WebView. On Android 10 and later, the WebView's dark mode follows the user's stored preference.
 * The view also marks BaseActivity2 inactive before returning.
 */
package app.card2;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;

import app.account.SharedPreferenceData;
import app.util.AppUtils;

import com.dorbedex.dorbedex.BaseActivity2;

import io.id123.unionid.R;

import kotlin.Unit;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import timber.log.Timber;
import kotlin.text.StringsKt;

public final class LearnMoreFragment extends BaseFragment {
    public static String screenName = "LearnMore";
    /**
     * Gets the value screenName holds when the class loads.
     */
    public static String TAG = screenName;
    /**
     * Null until readIssuanceType finds arguments; showNote shows nothing while it is null or
     * empty.
     */
    private String issuanceType;
    private TextView noteView;
    private WebView webView;
    private Toolbar toolbar;

    public static final Companion companion = new Companion((DefaultConstructorMarker)null);


    /**
     * Returns Unit only as a no-value result. With no arguments the field is left unchanged; a
     * missing key sets it to null.
     */
    private final Unit readIssuanceType() {
        if (getArguments() != null) {
            Bundle arguments = this.getArguments();
            Intrinsics.checkNotNull(arguments);
            issuanceType = arguments.getString("CARD_ISSUANCE_TYPE");
        }
        return Unit.INSTANCE;
    }

    private void showNote() {
        // Any non-empty value other than institution-issued (case ignored), such as Self-Issued or
        // unknown text, gets the self-issued note.
        if (!AppUtils.isNullOrEmpty(issuanceType)) {
            if (StringsKt.equals(issuanceType, "institution-issued", true) ) {
                noteView.setText(getResources().getString(R.string.institution_issued_note));
                WebView institutionWebView = webView;
                String institutionNote = getResources().getString(R.string.institution_issued_note);
                Intrinsics.checkNotNullExpressionValue(institutionNote, "resources.getString(R.st\u2026.institution_issued_note)");
                loadHtml(institutionWebView, institutionNote);
            } else {
                noteView.setText(getResources().getString(R.string.self_issued_note));
                WebView selfWebView = webView;
                String selfNote = getResources().getString(R.string.self_issued_note);
                Intrinsics.checkNotNullExpressionValue(selfNote, "resources.getString(R.string.self_issued_note)");
                loadHtml(selfWebView, selfNote);
            }
        }
    }


    /**
     * Every step here needs both the activity and its support action bar, and a missing bar fails
     * the non-null check. The toolbar field must be bound before the last two lines.
     */
    private void setupToolbar(String title) {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar bar = activity != null ? activity.getSupportActionBar() : null;
        Intrinsics.checkNotNull(bar);
        bar.setDisplayHomeAsUpEnabled(true);
        activity = (AppCompatActivity) getActivity();
        bar = activity != null ? activity.getSupportActionBar() : null;
        Intrinsics.checkNotNull(bar);
        bar.setDisplayShowHomeEnabled(true);

        activity = (AppCompatActivity) getActivity();
        bar = activity != null ? activity.getSupportActionBar() : null;
        Intrinsics.checkNotNull(bar);
        bar.setTitle(title);
        toolbar.setContentDescription(title);
        ViewCompat.setAccessibilityHeading(toolbar, true);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadHtml(WebView view, String html) {
        Intrinsics.checkNotNull(view);
        view.setVisibility(View.VISIBLE);
        view.getSettings();
        view.getSettings().setSupportMultipleWindows(true);
        view.setWebChromeClient(AppUtils.createWebChromeClient());
        view.getSettings().setJavaScriptEnabled(true);
        SharedPreferenceData shp = new SharedPreferenceData();
        try {
            // WebSettings.setForceDark exists only from API 29, so older devices keep the
            // WebView's default rendering.
            if (Build.VERSION.SDK_INT >= 29) {
                try {
                    // A failed init is logged, and the preference reads below still run.
                    shp.init(getContext());
                } catch (Exception exception) {
                    Timber.e(exception);
                }
                // With no stored system-default flag, or with that flag true, force dark is auto
                // (1). Otherwise the DARK_MODE flag picks on (2) or off (0).
                if (!shp.contains("DARK_MODE_SYSTEM_DEFAULT", getContext())
                        || shp.getBoolean(getContext(), "DARK_MODE_SYSTEM_DEFAULT")) {
                    WebSettings settings = view.getSettings();
                    settings.setForceDark(1);
                } else if (shp.getBoolean(getContext(), "DARK_MODE")) {
                    view.getSettings().setForceDark(2);
                } else {
                    view.getSettings().setForceDark(0);
                }
            }
        } catch (Exception e) {
            Timber.e(e);
        }

        view.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        view.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
    }

    @Override
    public void onViewCreated(View view) {
        View toolbarView = requireActivity().findViewById(R.id.toolbar);
        Intrinsics.checkNotNullExpressionValue(toolbarView, "requireActivity().findViewById(R.id.toolbar)");
        // The toolbar is the host activity's and is found there, not in this fragment's layout.
        toolbar = (Toolbar) toolbarView;
        Intrinsics.checkNotNull(view);
        noteView = view.findViewById(R.id.tv_note);
        webView = view.findViewById(R.id.web_view);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_learn_more, container, false);
        onViewCreated(view);
        // Makes onCreateOptionsMenu get called, where the menu is emptied.
        setHasOptionsMenu(true);
        String title = getResources().getString(R.string.learn_more);
        Intrinsics.checkNotNullExpressionValue(title, "resources.getString(R.string.learn_more)");
        setupToolbar(title);
        readIssuanceType();
        showNote();
        // Marks the shared BaseActivity2 state inactive whenever this screen builds its view.
        BaseActivity2.Companion.setActive(false);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        // Passes every item to the superclass after the non-null check.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Intrinsics.checkNotNullParameter(menu, "menu");


        // The menu is passed to the superclass unchanged after the non-null check.
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Has no members; the marker-taking constructor calls the private one to build the static
     * companion.
     */
    public static final class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
