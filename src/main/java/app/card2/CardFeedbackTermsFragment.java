/*
 * Shows either a card feedback form or a terms-and-conditions page in a WebView, choosing feedback
 * when the arguments carry a non-empty feedback URL. createContentView binds the host toolbar and
 * the WebView, reads the arguments, appends the user and device tokens (plus a timestamp and extra
 * parameters for feedback) to the chosen URL, sets the toolbar title and passes the URL to
 * setupWebView. The WebView client drives the progress indicator; when the main page fails, it
 * either retries terms from the cache or opens an error dialog whose callback pops the back stack.
 */
package app.card2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;

import app.account.SharedPreferenceData;

import io.id123.unionid.R;

import java.util.Objects;

import kotlin.Unit;
import kotlin.text.StringsKt;

import app.util.AppUtils;
import app.util.DateUtils;
import app.util.MessageDialog;

public final class CardFeedbackTermsFragment extends BaseFragment {
    public static String screenName = "CardFeedBackTerms";
    public static final CardFeedbackTermsFragment.Companion companion = new CardFeedbackTermsFragment.Companion();
    private WebView webView;
    private Toolbar toolbar;
    /**
     * Supplies the USER_TOKEN and DEVICE_TOKEN values appended to the page URL.
     */
    private SharedPreferenceData preferences = new SharedPreferenceData();
    /**
     * A non-empty value selects feedback mode; otherwise termsUrl is loaded.
     */
    private String feedbackUrl3 = "";
    private String termsUrl = "";
    /**
     * When set, the next setupWebView call clears it and loads an empty URL instead of the
     * composed one.
     */
    private boolean resetPending;

    /**
     * Copies both URLs out of the arguments bundle, but only while a context is attached;
     * requireArguments throws if no bundle was supplied, and the Unit result carries no data.
     */
    private final Unit readArguments() {
        if (this.getContext() != null) {
            this.feedbackUrl3 = this.requireArguments().getString("CARD_FEED_BACK_URL");
            this.termsUrl = this.requireArguments().getString("CARD_TERMS_URL");
        }

        return Unit.INSTANCE;
    }

    /**
     * Configures and loads the WebView; a type equal to "feedback" in any letter case selects
     * feedback error handling, anything else terms handling.
     */
    @SuppressLint({"SetJavaScriptEnabled"})
    private final void setupWebView(WebView webView, String url, String type) {
        webView.getSettings();
        webView.getSettings().setSupportMultipleWindows(true);
        webView.setWebChromeClient(AppUtils.createWebChromeClient());
        // Captured before the resetPending override, so failures are compared against the composed
        // page URL rather than the empty string actually loaded.
        final String initialUrl = url;
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                CardFeedbackTermsFragment.this.hideProgress();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                // Each navigation reopens a dismissible loading indicator, which onPageFinished
                // hides again.
                CardFeedbackTermsFragment.this.showLoading();
                CardFeedbackTermsFragment.this.setProgressCancelable(true);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                boolean equals;
                // The page already failed from the cache: clear it and report the error
                if (view.getSettings().getCacheMode() == 1 && Objects.equals(initialUrl, failingUrl)) {
                    // For terms, the first failure arrives with cache mode -1 and takes the
                    // else-if branch, which switches to mode 1 and reloads; a second failure of
                    // the same URL lands here and shows the terms dialog.
                    equals = StringsKt.equals(type, "feedback", true);
                    view.loadUrl("");
                    if (equals) {
                        // getActivity is null after detach, so the dialog is only built while the
                        // fragment is attached.
                        if (CardFeedbackTermsFragment.this.isAdded()) {
                            FragmentActivity hostActivity = CardFeedbackTermsFragment.this.getActivity();
                            Activity activity = CardFeedbackTermsFragment.this.getActivity();
                            String title = activity.getResources().getString(R.string.error_title);
                            activity = CardFeedbackTermsFragment.this.getActivity();
                            String message = activity.getResources().getString(R.string.no_internet_connection_feedback);
                            activity = CardFeedbackTermsFragment.this.getActivity();
                            new MessageDialog(hostActivity, title, message, activity.getResources().getString(android.R.string.ok), new FeedbackErrorCallback(CardFeedbackTermsFragment.this));
                        }
                    } else if (CardFeedbackTermsFragment.this.isAdded()) {
                        FragmentActivity hostActivity = CardFeedbackTermsFragment.this.getActivity();
                        Activity activity = CardFeedbackTermsFragment.this.getActivity();
                        String title = activity.getResources().getString(R.string.error_title);
                        activity = CardFeedbackTermsFragment.this.getActivity();
                        String message = activity.getResources().getString(R.string.cannot_load_terms_and_condition);
                        activity = CardFeedbackTermsFragment.this.getActivity();
                        new MessageDialog(hostActivity, title, message, activity.getResources().getString(android.R.string.ok), new TermsErrorCallback(CardFeedbackTermsFragment.this));
                    }
                    return;
                } else if (Objects.equals(initialUrl, failingUrl)) {
                    equals = StringsKt.equals(type, "feedback", true);
                    // Terms get one cache retry, while feedback is never retried and shows its
                    // dialog at once.
                    if (!equals) {
                        // Retry the page from the cache
                        view.getSettings().setCacheMode(1);
                        // Because the mode is now 1, a second failure matches the first branch, so
                        // the retry cannot repeat.
                        view.loadUrl(initialUrl);
                    } else {
                        view.loadUrl("");
                        if (CardFeedbackTermsFragment.this.isAdded()) {
                            FragmentActivity hostActivity = CardFeedbackTermsFragment.this.getActivity();
                            Activity activity = CardFeedbackTermsFragment.this.getActivity();
                            String title = activity.getResources().getString(R.string.error_title);
                            activity = CardFeedbackTermsFragment.this.getActivity();
                            String message = activity.getResources().getString(R.string.no_internet_connection_feedback);
                            activity = CardFeedbackTermsFragment.this.getActivity();
                            new MessageDialog(hostActivity, title, message, activity.getResources().getString(android.R.string.ok), new FeedbackRetryCallback(CardFeedbackTermsFragment.this));
                        }
                    }
                }

                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // Resetting the mode on every setup keeps a mode-1 state from an earlier retry from making
        // the first failure look like a cache failure.
        webView.getSettings().setCacheMode(-1);
        if (this.resetPending) {
            this.resetPending = false;
            url = "";
        }

        webView.loadUrl(url);
    }

    /**
     * Needs an AppCompatActivity host with a support action bar and this.toolbar already bound; it
     * also marks the toolbar as an accessibility heading whose spoken description matches the
     * title.
     */
    private final void setupToolbar(String title) {
        AppCompatActivity activity = (AppCompatActivity)this.getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        activity = (AppCompatActivity)this.getActivity();
        actionBar = activity.getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        activity = (AppCompatActivity)this.getActivity();
        actionBar = activity.getSupportActionBar();
        actionBar.setTitle(title);
        Toolbar describedToolbar = this.toolbar;
        describedToolbar.setContentDescription(title);
        Toolbar headingToolbar = this.toolbar;
        ViewCompat.setAccessibilityHeading(headingToolbar, true);
    }

    /**
     * The toolbar is looked up in the activity's layout, not in rootView, so the host must contain
     * R.id.toolbar; it is bound before setupToolbar runs, and readArguments runs before
     * feedbackUrl3 is read.
     */
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_card_feed_back_terms, container, false);
        View findViewById = this.requireActivity().findViewById(R.id.toolbar);
        this.toolbar = (Toolbar)findViewById;
        findViewById = rootView.findViewById(R.id.web_view_feedback_terms);
        this.webView = (WebView)findViewById;
        this.showProgress();
        this.readArguments();
        // Every parameter starts with '&', so both base URLs must already carry a query string;
        // for example, terms base "page?id=7" becomes "page?id=7&ut=<user token>&dt=<device
        // token>".
        String userStuff = "&ut=" + this.preferences.getValue(this.getActivity(), "USER_TOKEN") + "&dt=" + this.preferences.getValue(this.getActivity(), "DEVICE_TOKEN");
        String dateParam = "&lastupdated=" + (new DateUtils()).nowIso();
        String feedbackUrl = this.feedbackUrl3;
        WebView targetWebView;
        String baseUrl;
        String extraParams;
        String type;
        String url;
        if (feedbackUrl.length() > 0) {
            String title = this.getResources().getString(R.string.card_feedback);
            this.setupToolbar(title);
            targetWebView = this.webView;
            baseUrl = this.feedbackUrl3;
            extraParams = AppUtils.buildQueryParams();
            type = "feedback";
            // Order is base, timestamp, tokens, app id, then the buildQueryParams output, e.g.
            // "page?id=7&lastupdated=<now>&ut=..&dt=..&app=YOUR_APP_ID" followed by the extra
            // parameters.
            url = baseUrl + dateParam + userStuff + "&app=YOUR_APP_ID" + extraParams;
        } else {
            String title = this.getResources().getString(R.string.terms_and_conditions_amp);
            this.setupToolbar(title);
            targetWebView = this.webView;
            baseUrl = this.termsUrl;
            url = baseUrl + userStuff;
            type = "";
        }

        this.setupWebView(targetWebView, url, type);
        // Needed so onCreateOptionsMenu is called and can empty the menu.
        this.setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items added by other screens before super runs on the emptied menu.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    public static final class Companion {
        private Companion() {

        }
    }
}
