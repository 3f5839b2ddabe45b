/*
 * Shows a web form in a WebView for requesting that an institution be added. createContentView
 * inflates the layout, sets the activity toolbar's title and up navigation, and reads the
 * institution type, zip and country from the fragment arguments. It then builds and loads the form
 * URL. The URL is kept in a field because the error callback compares failing URLs against it: a
 * failure of that page shows a no-connection dialog, while any other failure switches to
 * cache-first loading and reloads the form. Links with the acme or mailto scheme go to AppUtils
 * instead of loading in the WebView.
 */
package app.card2;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;

import app.account.SharedPreferenceData;
import app.model.Organization;
import app.model.user.AuthUrls;
import app.util.AppUtils;
import app.util.MessageDialog;
import app.util.UpdateDialogCallback;

import io.id123.unionid.R;

import java.util.Locale;

/*
    AddRequestFragment loads the request form for the addition of a
    missing institution.
*/
public final class AddRequestFragment extends BaseFragment {

    /*
         Create companion object
    */
    public static final Companion Companion = new Companion();

    private WebView webView;
    /**
     * Filled by readArguments. A missing argument becomes the text "null" through String.valueOf,
     * and that text then goes into the URL.
     */
    private String instituteType;
    private String zipCode;
    private String countryCode;
    private Toolbar toolbar;
    private SharedPreferenceData sharedPreferenceData = new SharedPreferenceData();
    /**
     * Base form URL without AppUtils.buildQueryParams(). It stays empty until setupWebView assigns
     * it just before the first load, so the error callback's prefix test compares against the real
     * form address.
     */
    private String url = "";

    /**
     * The null check only looks at the passed bundle, while the values come from getArguments().
     * createContentView passes a fresh Bundle, so the keys are read each time the view is created.
     */
    private void readArguments(final Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            Bundle bundle = getArguments();
            instituteType = String.valueOf(bundle.getString("INSTITUTE_TYPE"));
            zipCode = String.valueOf(bundle.getString("ORGANISATION_ZIP_CODE"));
            countryCode = String.valueOf(bundle.getString("PHONE_COUNTRY_SHORT_NAME"));
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView(WebView webView) {
        webView.getSettings();
        // Multiple-window support, together with the JavaScript window setting below, lets page
        // scripts ask for new windows, which go to the chrome client built by AppUtils.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.setWebChromeClient(AppUtils.createWebChromeClient());

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                hideProgress();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Each page start shows a cancelable loading indicator and each finish hides it,
                // so redirects and reloads cycle it again.
                showLoading();
                setProgressCancelable(true);
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                if (isAdded()) {
                    // Here url is the fragment field, not a callback parameter. A failure of
                    // that URL, including its appended query parameters, shows the no-connection
                    // dialog whatever the cache mode. Any other failing URL leads to the else
                    // branch below.
                    if (webView.getSettings().getCacheMode() == WebSettings.LOAD_CACHE_ELSE_NETWORK && failingUrl != null && failingUrl.startsWith(url)) {
                        // Replaces the failed page with an empty load before the dialog appears.
                        webView.loadUrl("");
                        new MessageDialog(getActivity(), getResources().getString(R.string.error_title),
                                getResources().getString(R.string.no_internet_connection),
                                getResources().getString(android.R.string.ok),
                                new UpdateDialogCallback() {
                                    @Override
                                    public void onPositive() {

                                    }

                                    @Override
                                    public void onNegative() {
                                        // Only the negative callback acts: it pops the fragment
                                        // back stack and leaves this screen. The other callbacks
                                        // are empty.
                                        getActivity().getSupportFragmentManager().popBackStack();
                                    }

                                    @Override
                                    public void onResult(final int id, String nameCard, String iconCard, Organization organization) {

                                    }

                                    @Override
                                    public void onMessage(CharSequence text) {

                                    }
                                });
                    } else if (failingUrl != null && failingUrl.startsWith(url)) {
                        webView.loadUrl("");
                        new MessageDialog(getActivity(), getResources().getString(R.string.error_title),
                                getResources().getString(R.string.no_internet_connection),
                                getResources().getString(android.R.string.ok),
                                new UpdateDialogCallback() {
                                    @Override
                                    public void onPositive() {

                                    }

                                    @Override
                                    public void onNegative() {
                                        getActivity().getSupportFragmentManager().popBackStack();
                                    }

                                    @Override
                                    public void onResult(final int id, String nameCard, String iconCard, Organization organization) {

                                    }

                                    @Override
                                    public void onMessage(CharSequence text) {

                                    }
                                });
                    } else {
                        // A failure of some other URL, such as a page resource, switches to
                        // cache-first loading and reloads the form with the query parameters
                        // appended again.
                        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                        webView.loadUrl(url + AppUtils.buildQueryParams());
                    }
                }

                // The base handler runs whether or not the fragment is attached.
                super.onReceivedError(webView, errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                // The url parameter here is the link being navigated to, and it shadows the field.
                Uri uri = Uri.parse(url);
                if (uri != null) {
                    // Scheme comparison ignores case, so ACME: and MAILTO: links match too.
                    // Returning true stops the WebView from loading these links itself.
                    if (("acme".equals(uri.getScheme().toLowerCase(Locale.ROOT))) ||
                            ("mailto".equals(uri.getScheme().toLowerCase(Locale.ROOT)))) {
                        AppUtils.openUrlOrShowError(getActivity(), url);
                        return true;
                    }
                }

                // Every other link, including http and https, stays inside the WebView.
                return false;
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // A non-empty SUCCESS_DASHBOARD preference selects the long URL that carries institution
        // and user data. Otherwise the URL is only the base plus the institute type.
        if (sharedPreferenceData.readString(getActivity(),
                "SUCCESS_DASHBOARD").length() > 0) {
            // The stored URL does not include AppUtils.buildQueryParams(); it is appended when
            // loading.
            url = AuthUrls.aiUrl + "app=" +
                    "acmeapp" +
                    "&type=" + instituteType +
                    "&zip=" + zipCode +
                    "&country=" + countryCode +
                    "&ui=" + AppUtils.encodeBase64Utf8("fname=" + sharedPreferenceData.readString(getActivity(), "USER_FIRST_NAME") +
                            "&lname=" + sharedPreferenceData.readString(getActivity(), "USER_LAST_NAME") +
                            "&email=" + sharedPreferenceData.readString(getActivity(), "EMAIL_ID"));
            // For type school, zip 12345 and country US, the address is AuthUrls.aiUrl followed by
            // app=acmeapp&type=school&zip=12345&country=US&ui= and the Base64 of the name and
            // email text, then the query parameters.
            webView.loadUrl(url + AppUtils.buildQueryParams());
        } else {
            // The type is appended right after the base with no key, and zip and country are not
            // used on this path.
            url = AuthUrls.aiUrl + instituteType;
            webView.loadUrl(url + AppUtils.buildQueryParams());
        }

    }

    /**
     * The toolbar field must be set before this runs, because it is dereferenced at the end. Each
     * ActionBar step is skipped when there is no activity or support action bar.
     */
    private void setupToolbar() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            ActionBar actionBar2 = activity.getSupportActionBar();
            if (actionBar2 != null) {
                actionBar2.setDisplayHomeAsUpEnabled(true);
            }
        }
        AppCompatActivity activity2 = (AppCompatActivity) getActivity();
        if (activity2 != null) {
            ActionBar actionBar2 = activity2.getSupportActionBar();
            if (actionBar2 != null) {
                actionBar2.setDisplayShowHomeEnabled(true);
            }
        }
        AppCompatActivity activity3 = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity3 != null ? activity3.getSupportActionBar() : null;
        if (actionBar != null)
            actionBar.setTitle(getActivity().getResources().getString(R.string.request_to_add_an_institution));
        // The content description and heading flag let screen readers announce the title as a
        // heading.
        toolbar.setContentDescription(getString(R.string.request_to_add_an_institution));
        ViewCompat.setAccessibilityHeading(toolbar, true);
    }

    @Override
    public View createContentView(final LayoutInflater inflater, final ViewGroup vg, final Bundle savedInstanceState) {
        // attachToRoot is false because the returned view is attached by the caller.
        View rootView = inflater.inflate(R.layout.fragment_add_request, vg, false);

        webView = rootView.findViewById(R.id.web_view_add_request);
        // The toolbar belongs to the activity layout, not to this fragment's inflated view.
        toolbar = requireActivity().findViewById(R.id.toolbar);
        setupToolbar();
        // Progress shows before any load begins, and the page callbacks then take it over.
        showProgress();
        // Must come before setupWebView, whose URL embeds the fields read here.
        readArguments(new Bundle());
        setupWebView(webView);
        // Enables onCreateOptionsMenu, which clears the menu so no menu items show while this form
        // is open.
        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Has no members and exists only as the static Companion instance.
     */
    public static final class Companion {
        private Companion() {
        }
    }

}
