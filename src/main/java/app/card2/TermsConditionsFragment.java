/*
 * Shows a terms page in a WebView and moves on to a card form once the user agrees.
 * createContentView binds views and the activity toolbar, reads the page URL, card name, position
 * and organization from the arguments, then loads the URL with a loading indicator that the page
 * start shows and the page finish hides. Tapping the agree row or choosing the agree menu item
 * opens CardDetailFillFormFragment through openFragment, which copies the stored values into one
 * shared Bundle and replaces the fragment container, adding the step to the back stack.
 */
package app.card2;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.cardinfo.CardInfo;
import app.model.Organization;
import app.util.AppUtils;
import com.dorbedex.dorbedex.BaseActivity2;
import io.id123.unionid.R;
import kotlin.Unit;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Receives clicks from the agree row; the Companion has no members of its own.
 */
public final class TermsConditionsFragment extends BaseFragment implements View.OnClickListener {
    private static String TAG = "TermsConditions";
    @NotNull
    public static final Companion Companion = new Companion((DefaultConstructorMarker)null);
    /**
     * URL of the terms page; readArguments fills it from TERMS_CONDITION and setupWebView loads
     * it.
     */
    private String termsCondition = "";
    private String cardName = "";
    private String selectDataPosition = "";
    private CardInfo cardInfo;
    private LinearLayout agreeLayout;
    private Organization organization;
    private WebView webView;
    private Toolbar toolbar;
    /**
     * One Bundle made in createContentView and filled again by openFragment on each agree action,
     * so repeated taps hand the same object to each new fragment.
     */
    private Bundle bundleArgs;

    /**
     * Copies the four argument values into fields only when arguments exist; otherwise the fields
     * keep their starting values. Always returns Unit.INSTANCE.
     */
    private final Unit readArguments() {
        if (this.getArguments() != null) {
            this.termsCondition = this.requireArguments().getString("TERMS_CONDITION");
            this.cardName = this.requireArguments().getString("CARD_NAME");
            this.selectDataPosition = this.requireArguments().getString("SELECT_DATA_POSITION");
            this.organization = this.requireArguments().getParcelable("ORGANIZATION_MODEL");
        }

        return Unit.INSTANCE;
    }

    /**
     * With no activity or fragment manager no transaction is made, so the target fragment receives
     * its arguments but is never shown.
     */
    private final void openFragment(Fragment createAccountFragment, String TAG, Bundle bundleArgs, String selectDataPosition, String cardName, Organization organization, CardInfo cardInfo) {
        FragmentTransaction transaction = null;
        FragmentActivity activity = this.getActivity();
        FragmentManager fragmentManager;
        if (activity != null) {
            fragmentManager = activity.getSupportFragmentManager();
        } else {
            fragmentManager = null;
        }

        if (fragmentManager != null) {
            transaction = fragmentManager.beginTransaction();
        }

        // Throws if bundleArgs is null, so this needs createContentView to have created the bundle
        // first.
        Intrinsics.checkNotNull(bundleArgs);
        bundleArgs.putString("CARD_NAME", cardName);
        bundleArgs.putString("SELECT_DATA_POSITION", selectDataPosition);
        bundleArgs.putParcelable("ORGANIZATION_MODEL", organization);
        bundleArgs.putParcelable("CARD_INFO_CARD", cardInfo);
        // The arguments are set before the transaction commits, so the new fragment sees them from
        // creation.
        createAccountFragment.setArguments(bundleArgs);
        // The back stack entry is named by TAG, so Back returns to this screen.
        if (transaction != null) {
            transaction.addToBackStack(TAG);
        }

        if (transaction != null) {
            transaction.replace(R.id.FragmentContainer, createAccountFragment);
        }

        if (transaction != null) {
            transaction.commit();
        }

    }

    /**
     * Sets up the WebView and loads url if it is non-null; the view must not be null or
     * checkNotNull throws.
     */
    @SuppressLint({"SetJavaScriptEnabled"})
    private final void setupWebView(WebView webView, String url) {
        Intrinsics.checkNotNull(webView);
        webView.getSettings();
        webView.getSettings().setSupportMultipleWindows(true);
        webView.setWebChromeClient(AppUtils.createWebChromeClient());
        // Shows a cancelable loading indicator when each page starts and hides it when the page
        // finishes.
        webView.setWebViewClient((WebViewClient)(new WebViewClient() {
            @Override
            public void onPageStarted(@Nullable WebView view, @Nullable String url, @Nullable Bitmap favicon) {
                TermsConditionsFragment.this.showLoading();
                TermsConditionsFragment.this.setProgressCancelable(true);
            }

            @Override
            public void onPageFinished(@NotNull WebView view, @NotNull String url) {
                Intrinsics.checkNotNullParameter(view, "view");
                Intrinsics.checkNotNullParameter(url, "url");
                TermsConditionsFragment.this.hideProgress();
            }
        }));
        // -1 matches WebSettings.LOAD_DEFAULT; offline it is replaced with mode 1 just below.
        webView.getSettings().setCacheMode(-1);
        // Without a connection, serve the page from cache
        if (!AppUtils.isNetworkConnected(this.getActivity())) {
            webView.getSettings().setCacheMode(1);
        }

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // A null URL, from a missing TERMS_CONDITION argument, leaves the view configured but
        // empty.
        if (url != null) {
            webView.loadUrl(url);
        }

    }

    /**
     * Up navigation and the home icon are set only if an activity and action bar exist, but
     * setting the title requires both and throws without them.
     */
    private final void setupToolbar() {
        AppCompatActivity activity = (AppCompatActivity)this.getActivity();
        if (activity != null) {
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        activity = (AppCompatActivity)this.getActivity();
        if (activity != null) {
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowHomeEnabled(true);
            }
        }

        activity = (AppCompatActivity)this.getActivity();
        Intrinsics.checkNotNull(activity);
        ActionBar actionBar = activity.getSupportActionBar();
        Intrinsics.checkNotNull(actionBar);
        actionBar.setTitle(this.requireActivity().getResources().getString(R.string.terms_and_conditions_amp));
        Toolbar currentToolbar = this.toolbar;
        // The toolbar is bound in onViewCreated; if that has not run, this throws an
        // uninitialized-property error.
        if (currentToolbar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
        }

        currentToolbar.setContentDescription((CharSequence)this.getString(R.string.terms_and_conditions_amp));
        // Marks the toolbar as an accessibility heading so screen readers announce the title as
        // one.
        ViewCompat.setAccessibilityHeading(this.toolbar, true);
    }

    /**
     * The toolbar is looked up in the host activity, not in this fragment's layout; the WebView is
     * required and checkNotNull throws without it.
     */
    @Override
    public void onViewCreated(@Nullable View view) {
        View toolbarView = this.requireActivity().findViewById(R.id.toolbar);
        Intrinsics.checkNotNullExpressionValue(toolbarView, "requireActivity().findViewById(R.id.toolbar)");
        this.toolbar = (Toolbar)toolbarView;
        View foundView = view;
        if (view != null) {
            foundView = view.findViewById(R.id.web_view_add_request);
        }

        Intrinsics.checkNotNull(foundView);
        this.webView = (WebView)foundView;
        foundView = view;
        if (view != null) {
            foundView = view.findViewById(R.id.agree_menu_item);
        }

        this.agreeLayout = (LinearLayout)foundView;
    }

    /**
     * Order matters: views must be bound before refreshData and setupToolbar use them, and the
     * arguments must be read before the URL is loaded.
     */
    @NotNull
    @Override
    public View createContentView(@Nullable LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Intrinsics.checkNotNull(inflater);
        View view = inflater.inflate(R.layout.fragment_terms_and_condition, container, false);
        this.onViewCreated(view);
        this.refreshData();
        this.setupToolbar();
        this.showProgress();
        BaseActivity2.Companion.setActive(false);
        // Creates the Bundle that openFragment later fills and passes to the next screen.
        this.bundleArgs = new Bundle();
        this.readArguments();
        WebSettings wideViewSettings = null;
        WebSettings overviewSettings;
        if (this.webView != null) {
            overviewSettings = this.webView.getSettings();
        } else {
            overviewSettings = null;
        }

        // Overview mode and a wide viewport together fit the page's width to the screen.
        if (overviewSettings != null) {
            overviewSettings.setLoadWithOverviewMode(true);
        }

        if (this.webView != null) {
            wideViewSettings = this.webView.getSettings();
        }

        if (wideViewSettings != null) {
            wideViewSettings.setUseWideViewPort(true);
        }

        // Loads termsCondition; the loading indicator from showProgress above stays until the
        // page-finished callback hides it.
        this.setupWebView(this.webView, this.termsCondition);
        this.setHasOptionsMenu(true);
        return view;
    }

    /**
     * Wires the agree row to onClick; the row must have been found in the layout or checkNotNull
     * throws.
     */
    @Override
    public void refreshData() {
        LinearLayout layout = this.agreeLayout;
        Intrinsics.checkNotNull(layout);
        layout.setOnClickListener((View.OnClickListener)this);
    }

    @Override
    public void onCreateOptionsMenu(@NotNull Menu menu, @NotNull MenuInflater inflater) {
        Intrinsics.checkNotNullParameter(menu, "menu");
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        menu.clear();
        inflater.inflate(R.menu.fragment_terms_condition, menu);
        super.onCreateOptionsMenu(menu, inflater);
        FragmentActivity activity = this.getActivity();
        AppUtils.styleMenuItems(activity, menu);
    }

    /**
     * Opens the card form only for the agree row's id, passing the stored card name, position,
     * organization and card info.
     */
    @Override
    public void onClick(@NotNull View view) {
        Intrinsics.checkNotNullParameter(view, "view");
        if (view.getId() == R.id.agree_menu_item) {
            CardDetailFillFormFragment agreeFragment = new CardDetailFillFormFragment();
            String tag = CardDetailFillFormFragment.cardCreateField;
            Intrinsics.checkNotNullExpressionValue(tag, "TAG");
            this.openFragment((Fragment)agreeFragment, tag, this.bundleArgs, this.selectDataPosition, this.cardName, this.organization, this.cardInfo);
        }

    }

    /**
     * Handles the agree menu item like the agree row, then still returns the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(@NotNull MenuItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        if (item.getItemId() == R.id.agree_menu_item) {
            CardDetailFillFormFragment agreeFragment = new CardDetailFillFormFragment();
            String tag = CardDetailFillFormFragment.cardCreateField;
            Intrinsics.checkNotNullExpressionValue(tag, "TAG");
            this.openFragment((Fragment)agreeFragment, tag, this.bundleArgs, this.selectDataPosition, this.cardName, this.organization, this.cardInfo);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Each time the menu is prepared, the agree item is hidden and its title recoloured white
     * through a span over the whole text.
     */
    @Override
    public void onPrepareOptionsMenu(@NotNull Menu menu) {
        Intrinsics.checkNotNullParameter(menu, "menu");
        MenuItem item = menu.findItem(R.id.agree_menu_item).setVisible(false);
        Intrinsics.checkNotNullExpressionValue(item, "menu.findItem(R.id.agree…u_item).setVisible(false)");
        SpannableString s = new SpannableString(item.getTitle());
        s.setSpan(new ForegroundColorSpan(this.getResources().getColor(R.color.white)), 0, s.length(), 0);
        item.setTitle((CharSequence)s);
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Holds no state or methods; the second constructor only forwards to the private one.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
