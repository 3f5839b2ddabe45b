/*
 * Shows one info screen chosen by the title in the fragment arguments. That screen is a WebView
 * page with session and app query parameters appended, built-in terms, privacy or about text, or a
 * contact layout whose rows open fixed links in the browser. createContentView sets the order:
 * bind views, attach click handling, set the toolbar title (which fills pageTitle), build the
 * query string from stored tokens, then dispatch in loadPageForTitle. Later steps read the shared
 * fields pageTitle, extraParams and the URLs from the arguments, so that order must hold. A failed
 * load first retries from cache, then shows a dialog whose listener pops the back stack.
 */
package app.card2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;

import app.model.user.AuthUrls;
import app.util.MessageDialog;
import app.util.AppUtils;
import com.dorbedex.dorbedex.BaseActivity2;
import kotlin.jvm.internal.Intrinsics;
import io.id123.unionid.R;
import app.account.SharedPreferenceData;

import java.util.List;
import java.util.Locale;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.Regex;
import kotlin.text.StringsKt;
import timber.log.Timber;

public final class WebPageFragment extends BaseFragment implements View.OnClickListener {

  /**
   * Static holder with no members. It is built through the marker constructor.
   */
  public static final Companion Companion = new Companion(null);
  public static String TAG = "IDeeInfoWebView";
  /**
   * Starts with the same value as TAG.
   */
  public static String screenName = TAG;
  /**
   * App id query value. A sub-app also gets "&sub-app=" plus the app_name string. Set in
   * createContentView.
   */
  private String appQueryParam;
  /**
   * Query string added to web URLs. Signed in it is "ut=<user token>&dt=<device
   * token>&app=<appQueryParam>"; signed out it is "app=<appQueryParam>". It must be set before
   * loadPageForTitle runs.
   */
  private String extraParams;
  private ImageView termsBackgroundImage;
  private LinearLayout termsOfUseLayout;
  private WebView webView;
  private SharedPreferenceData sharedPreferenceData = new SharedPreferenceData();
  private LinearLayout contactUsLayout;
  /**
   * Action bar title, copied in setupToolbar. It picks both the page to show and how the query
   * string is attached to its URL.
   */
  private String pageTitle = "";
  /**
   * Stays "" unless the arguments carry INSTITUTE_TYPE_REQUEST.
   */
  private String institutionRequestUrl = "";
  /**
   * Comes from the LEARN_MORE argument. Bundle.getString returns null when the key is absent, and
   * loadUrlInWebView then returns without loading.
   */
  private String learnMoreUrl2 = "";
  private TableRow talkToSalesRow;
  private TableRow feedbackRow;
  private TextView headerTextView;
  private TextView nativeContentView;
  private TextView reviewReadTextView;
  private ScrollView scrollView;
  private TableRow appSupportRow;
  private TableRow knowledgeBaseRow;
  private Toolbar toolbar;

  /**
   * Returns INFO_KEY, which becomes the toolbar title, or null when there are no arguments. As a
   * side effect it fills learnMoreUrl2 and institutionRequestUrl, so it must run before
   * loadPageForTitle.
   */
  private final String readArguments() {
    String infoKey = null;
    if (getArguments() != null) {
      Bundle arguments = getArguments();
      Intrinsics.checkNotNull(arguments);
      infoKey = arguments.getString("INFO_KEY");

      Bundle arguments1 = getArguments();
      Intrinsics.checkNotNull(arguments1);
      String instituteType = arguments1.getString("INSTITUTE_TYPE_REQUEST");

      Bundle arguments2 = getArguments();
      Intrinsics.checkNotNull(arguments2);
      learnMoreUrl2 = arguments2.getString("LEARN_MORE");
      // Example: type "business" (matched ignoring case) gives aiUrl + "3" + the common URL
      // params.
      if (instituteType != null) {
        institutionRequestUrl = AuthUrls.aiUrl +
                institutionTypeCode(instituteType) + AppUtils.getCommonUrlParams();
      }
    }
    return infoKey;
  }

  /**
   * All title matches ignore case. The chain checks titles in order and the first match wins. A
   * title matching no branch shows the progress spinner but loads nothing.
   */
  private final void loadPageForTitle(String title) {
    try {
      Activity activity = getActivity();
      Intrinsics.checkNotNull(activity);
      String contact_us = activity.getResources().getString(R.string.contact_us);
      // Native-text and contact titles never start a WebView load, so onPageFinished would never
      // hide a spinner. They are left out here so no spinner is shown for them.
      if (!StringsKt.equals(title, contact_us, true) &&
              !StringsKt.equals(title, getResources().getString(R.string.terms_and_conditions_not_amp), true) &&
              !StringsKt.equals(title, getResources().getString(R.string.terms_and_conditions), true) &&
              !StringsKt.equals(title, getResources().getString(R.string.privacy_policy), true) &&
              !StringsKt.equals(title, getResources().getString(R.string.about_iDee), true)) {
        showProgress();
      }
      String webStaringUrl = null;
      if (StringsKt.equals(title, getResources().getString(R.string.feedback), true)) {
        if (sharedPreferenceData.getString(getActivity(), "SUCCESS_DASHBOARD").length() > 0) {
          loadUrlInWebView(webView, AuthUrls.feedbackUrl + AppUtils.getCommonUrlParams() + "&", false);
        } else {
          loadUrlInWebView(webView, AuthUrls.feedbackUrl + AppUtils.getCommonUrlParams() + "&", false);
        }
      } else if (StringsKt.equals(title, getResources().getString(R.string.contact_sales), true)) {
        // Signed in or out the page ends in "?"; loadUrlInWebView appends the query (the tokens
        // and app, or app alone).
        webStaringUrl = "https://vendor.example/app/contact-sales?";
        loadUrlInWebView(webView, webStaringUrl, false);
      } else if (StringsKt.equals(title, getResources().getString(R.string.terms_and_conditions), true) ||
              StringsKt.equals(title, getResources().getString(R.string.legal_info), true)) {
        // Terms and legal info both show built-in text; neither opens a web page.
        showNativeContent(title);
      } else if (StringsKt.equals(title, getResources().getString(R.string.legal_info), true)) {
        webStaringUrl = "https://www.vendor.example/terms-conditions";
        loadUrlInWebView(webView, webStaringUrl, false);
      } else if (StringsKt.equals(title, getResources().getString(R.string.privacy_policy), true) ||
              StringsKt.equals(title, getResources().getString(R.string.about_iDee), true)) {
        showNativeContent(title);
      } else if (StringsKt.equals(title, getActivity().getResources().getString(R.string.request_to_add_an_institution), true)) {
        // Passing true makes shouldOverrideUrlLoading send vendorapp and mailto links to outside
        // apps. The same holds for the branches below that pass true.
        loadUrlInWebView(webView, institutionRequestUrl, true);
      } else if (StringsKt.equals(title, getActivity().getResources().getString(R.string.claim_institution), true)) {
        webStaringUrl = AuthUrls.ciUrl + AppUtils.getCommonUrlParams();
        loadUrlInWebView(webView, webStaringUrl, true);
      } else if (StringsKt.equals(title, getActivity().getResources().getString(R.string.contact_us), true)) {
        // Contact us is a pure view swap: the scroll view shows the contact rows and hides the
        // terms text and background image.
        webView.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);
        contactUsLayout.setVisibility(View.VISIBLE);
        termsOfUseLayout.setVisibility(View.GONE);
        termsBackgroundImage.setVisibility(View.GONE);
      } else if (StringsKt.equals(title, getActivity().getResources().getString(R.string.delete_app_account), true)) {
        // The URL ends in "?", so loadUrlInWebView adds no separator before the session
        // parameters.
        webStaringUrl = AppUtils.getRegionBaseUrl() + "/user/account/delete/request?";
        loadUrlInWebView(webView, webStaringUrl, true);
      } else if (StringsKt.equals(title, getActivity().getResources().getString(R.string.learn_more), true)) {
        webStaringUrl = learnMoreUrl2;
        loadUrlInWebView(webView, webStaringUrl, true);
      }
    } catch (Exception e) {
      // Any failure while resolving strings or views is logged, and the screen stays as it was.
      Timber.e(e);
    }
  }

  @SuppressLint("SetJavaScriptEnabled")
  private final void loadUrlInWebView(final WebView webView, String url, final boolean loadInThisWebView) {
    try {
      scrollView.setVisibility(View.GONE);
      this.webView.setVisibility(View.VISIBLE);
      Intrinsics.checkNotNull(webView);
      webView.getSettings();
      webView.getSettings().setSupportMultipleWindows(true);
      webView.setWebChromeClient(AppUtils.createWebChromeClient());
      // Captured before any query string is added. Error handling compares failing URLs against
      // this value, and the cache retry reloads exactly this value.
      final String initialUrl = url;
      webView.setWebViewClient(new WebViewClient() {
        @Override
        public void onPageFinished(final WebView view, String url) {
          Intrinsics.checkNotNullParameter(view, "view");
          Intrinsics.checkNotNullParameter(url, "url");
          hideProgress();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
          Intrinsics.checkNotNullParameter(view, "view");
          Intrinsics.checkNotNullParameter(url, "url");
          // Each page start shows progress, and onPageFinished hides it again.
          showLoading();
          setProgressCancelable(true);
        }

        @Override
        public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
          Intrinsics.checkNotNullParameter(view, "view");
          Intrinsics.checkNotNullParameter(description, "description");
          Intrinsics.checkNotNullParameter(failingUrl, "failingUrl");
          // Cache mode 1 is WebSettings.LOAD_CACHE_ELSE_NETWORK, which the retry below sets.
          // Failing again on the starting URL in this mode ends in the no-internet dialog.
          if (view.getSettings().getCacheMode() == 1 && Intrinsics.areEqual(initialUrl, failingUrl)) {
            view.loadUrl("");
            // Resource lookups through getActivity would throw once the fragment is detached, so
            // the dialog is only built while it is added.
            if (isAdded()) {
              FragmentActivity hostActivity = getActivity();
              Activity activity = getActivity();
              Intrinsics.checkNotNull(activity);
              String title = activity.getResources().getString(R.string.error_title);
              Activity activity2 = getActivity();
              Intrinsics.checkNotNull(activity2);
              String message = activity2.getResources().getString(R.string.no_internet_connection);
              Activity activity3 = getActivity();
              Intrinsics.checkNotNull(activity3);
              String buttonText = activity3.getResources().getString(android.R.string.ok);
              NoInternetCloseListener updateCallback = new NoInternetCloseListener(WebPageFragment.this);
              new MessageDialog(hostActivity, title, message, buttonText, updateCallback);
            }
          } else {
            // Keeps only the text before "&ut=". This drops the session tokens and everything
            // after them from the failing URL before it is compared with initialUrl.
            if (StringsKt.contains(failingUrl, "&ut=", false)) {
              List<String> list = new Regex("&ut=").split(failingUrl, 0);
              failingUrl = list.toArray(new String[0])[0];
            }
            // A match ends in the network-error dialog. A failure on any other URL switches to
            // cache-else-network and reloads initialUrl. That reload carries no appended query
            // string.
            if (Intrinsics.areEqual(initialUrl, failingUrl)) {
              view.loadUrl("");
              if (isAdded()) {
                FragmentActivity hostActivity2 = getActivity();
                Activity activity4 = getActivity();
                Intrinsics.checkNotNull(activity4);
                String title2 = activity4.getResources().getString(R.string.error_title);
                Activity activity5 = getActivity();
                Intrinsics.checkNotNull(activity5);
                String message2 = activity5.getResources().getString(R.string.no_internet_connection);
                Activity activity6 = getActivity();
                Intrinsics.checkNotNull(activity6);
                String buttonText2 = activity6.getResources().getString(R.string.ok);
                NetworkErrorCloseListener updateCallback2 = new NetworkErrorCloseListener(WebPageFragment.this);
                new MessageDialog(hostActivity2, title2, message2, buttonText2, updateCallback2);
              }
            } else {
              view.getSettings().setCacheMode(1);
              String retryUrl = initialUrl;
              if (retryUrl != null) {
                view.loadUrl(retryUrl);
              }
            }
          }
          super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
          Intrinsics.checkNotNullParameter(view, "view");
          Intrinsics.checkNotNullParameter(url, "url");

          Uri uriUrl = Uri.parse(url);
          if (uriUrl != null) {
            if (loadInThisWebView) {
              String scheme = uriUrl.getScheme();
              String lowerScheme = scheme.toLowerCase(Locale.ROOT);
              if (Intrinsics.areEqual(lowerScheme, "vendorapp")) {
                AppUtils.openExternalApp(getActivity(), url);
                return true;
              }
            }
            if (!loadInThisWebView) {
              return false;
            }
            String scheme = uriUrl.getScheme();
            String lowerScheme = scheme.toLowerCase(Locale.ROOT);
            if (!Intrinsics.areEqual("mailto", lowerScheme)) {
              return false;
            }
            AppUtils.openExternalApp(getActivity(), url);
            return true;
          }

          return false;
        }
      });
      // JavaScript may open windows, and setSupportMultipleWindows above leaves those requests to
      // the chrome client from AppUtils.
      webView.getSettings().setJavaScriptEnabled(true);
      webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

      // These titles load the URL unchanged. Learn more is the only one of them that
      // loadPageForTitle sends here.
      if (StringsKt.equals(pageTitle, getResources().getString(R.string.legal_info), true) ||
              StringsKt.equals(pageTitle, getResources().getString(R.string.privacy_policy), true) ||
              StringsKt.equals(pageTitle, getResources().getString(R.string.terms_and_conditions_not_amp), true) ||
              StringsKt.equals(pageTitle, getResources().getString(R.string.terms_of_use), true) ||
              StringsKt.equals(pageTitle, getResources().getString(R.string.about_iDee), true) ||
              StringsKt.equals(pageTitle, getResources().getString(R.string.learn_more), true)) {
        if (url == null) {
          return;
        }
      } else if (StringsKt.equals(pageTitle, getResources().getString(R.string.request_to_add_an_institution), true) ||
              StringsKt.equals(pageTitle, getResources().getString(R.string.claim_institution), true) ||
              StringsKt.equals(pageTitle, getResources().getString(R.string.delete_app_account), true)) {
        // Signed in, the parameters are appended with a separator only when needed. Example:
        // ".../delete/request?" already ends in "?", so it becomes
        // ".../delete/request?ut=A&dt=B&app=ID&" followed by the common params. Signed out, the
        // URL loads unchanged.
        if (sharedPreferenceData.getString(getActivity(), "SUCCESS_DASHBOARD").length() > 0) {
          url = url + (url != null && !url.endsWith("?") && !url.endsWith("&") ? "&" : "") +
                  extraParams + "&" + AppUtils.getCommonUrlParams();
        } else if (url == null) {
          return;
        }
      } else {
        // extraParams is appended with no separator, so these URLs must already end in "?" or "&".
        // Contact sales ends in "?" and feedback ends in "&" for this reason.
        url = url + extraParams;
      }
      webView.loadUrl(url);
    } catch (Exception e) {
      Timber.e(e);
    }
  }

  /**
   * Case-insensitive label-to-code map used in the institution request URL. "school (pre k-12)"
   * gives "2", and any unlisted label gives "5".
   */
  private final String institutionTypeCode(String type) {
    return StringsKt.equals(type, "University/College", true) ? "1" :
            StringsKt.equals(type, "School (Pre K-12)", true) ? "2"
                    : StringsKt.equals(type, "Business", true) ? "3"
                    : "5";
  }

  /**
   * Fills header, body and link text, with accessibility text built as label plus Heading or link.
   * Then it swaps the WebView for the terms layout. Any title other than legal info, terms of use,
   * terms and conditions or privacy gets the About content.
   */
  private final void showNativeContent(String title) {
    try {

      if (StringsKt.equals(title, getResources().getString(R.string.legal_info), true) ||
              StringsKt.equals(title, getResources().getString(R.string.terms_and_conditions), true) ||
              StringsKt.equals(title, getResources().getString(R.string.terms_of_use), true)) {
        // Terms text, the terms heading and the review-terms link. The label plus "link" becomes
        // the spoken text for the link.
        nativeContentView.setText(getContext().getResources().getString(R.string.terms_and_conditions_native_content));
        headerTextView.setText(getContext().getResources().getString(R.string.terms));
        AppUtils.setAccessibilityText(headerTextView, getString(R.string.terms) + getString(R.string.Heading));
        reviewReadTextView.setText(getContext().getResources().getString(R.string.review_our_terms_of_use));
        AppUtils.setAccessibilityText(reviewReadTextView, getString(R.string.review_our_terms_of_use) + getString(R.string.link));
        webView.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);
        contactUsLayout.setVisibility(View.GONE);
        termsOfUseLayout.setVisibility(View.VISIBLE);
        termsBackgroundImage.setVisibility(View.VISIBLE);
      } else if (StringsKt.equals(title, getResources().getString(R.string.privacy_policy), true)) {
        {
          headerTextView.setText(getContext().getResources().getString(R.string.privacy));
          nativeContentView.setText(getContext().getResources().getString(R.string.privacy_policy_native_content));
          AppUtils.setAccessibilityText(headerTextView, getString(R.string.privacy) + getString(R.string.Heading));
          reviewReadTextView.setText(getContext().getResources().getString(R.string.read_our_full_privacy_policy));
          AppUtils.setAccessibilityText(reviewReadTextView, getString(R.string.read_our_full_privacy_policy) + getString(R.string.link));
          webView.setVisibility(View.GONE);
          scrollView.setVisibility(View.VISIBLE);
          contactUsLayout.setVisibility(View.GONE);
          termsOfUseLayout.setVisibility(View.VISIBLE);
          termsBackgroundImage.setVisibility(View.VISIBLE);
        }
      } else {
        {
          headerTextView.setText(getContext().getResources().getString(R.string.about_us));
          AppUtils.setAccessibilityText(headerTextView, getString(R.string.about_us) + getString(R.string.Heading));
          nativeContentView.setText(getContext().getResources().getString(R.string.about_uss_native_content));
          reviewReadTextView.setText(getContext().getResources().getString(R.string.learn_more));
          AppUtils.setAccessibilityText(reviewReadTextView, getString(R.string.learn_more) + getString(R.string.link));
          webView.setVisibility(View.GONE);
          scrollView.setVisibility(View.VISIBLE);
          contactUsLayout.setVisibility(View.GONE);
          termsOfUseLayout.setVisibility(View.VISIBLE);
          termsBackgroundImage.setVisibility(View.VISIBLE);
        }
      }
      // The underline covers the whole link text, from 0 to its length. It is applied after every
      // branch, so it fits whichever text was just set.
      SpannableString content = new SpannableString(reviewReadTextView.getText());
      content.setSpan(new UnderlineSpan(), 0, reviewReadTextView.getText().length(), 0);
      reviewReadTextView.setText(content);
    } catch (Exception e) {
      Timber.e(e);
    }
  }

  /**
   * Called directly from createContentView with the inflated view. The toolbar comes from requireActivity(),
   * not from that view.
   */
  @Override
  public void onViewCreated(View view) {
    // The toolbar is looked up in the host activity, so the activity layout must already hold
    // R.id.toolbar. A missing view throws at the check below.
    View findViewById = requireActivity().findViewById(R.id.toolbar);
    Intrinsics.checkNotNullExpressionValue(findViewById, "requireActivity().findViewById(R.id.toolbar)");
    toolbar = (Toolbar) findViewById;
    Intrinsics.checkNotNull(view);
    View findViewById2 = view.findViewById(R.id.web_view_iDee_info);
    Intrinsics.checkNotNullExpressionValue(findViewById2, "view!!.findViewById(R.id.web_view_iDee_info)");
    webView = (WebView) findViewById2;
    View findViewById3 = view.findViewById(R.id.scrollview_without_web_view);
    Intrinsics.checkNotNullExpressionValue(findViewById3, "view.findViewById(R.id.s\u2026ollview_without_web_view)");
    scrollView = (ScrollView) findViewById3;
    View findViewById4 = view.findViewById(R.id.contact_us_layout);
    Intrinsics.checkNotNullExpressionValue(findViewById4, "view.findViewById(R.id.contact_us_layout)");
    contactUsLayout = (LinearLayout) findViewById4;
    View findViewById5 = view.findViewById(R.id.linear_for_term_of_use);
    Intrinsics.checkNotNullExpressionValue(findViewById5, "view.findViewById(R.id.linear_for_term_of_use)");
    termsOfUseLayout = (LinearLayout) findViewById5;
    View findViewById6 = view.findViewById(R.id.bg_image_for_terms_of_use);
    Intrinsics.checkNotNullExpressionValue(findViewById6, "view.findViewById(R.id.bg_image_for_terms_of_use)");
    termsBackgroundImage = (ImageView) findViewById6;
    View findViewById7 = view.findViewById(R.id.text_review_read);
    Intrinsics.checkNotNullExpressionValue(findViewById7, "view.findViewById(R.id.text_review_read)");
    reviewReadTextView = (TextView) findViewById7;
    View findViewById8 = view.findViewById(R.id.native_content);
    Intrinsics.checkNotNullExpressionValue(findViewById8, "view.findViewById(R.id.native_content)");
    nativeContentView = (TextView) findViewById8;
    View findViewById9 = view.findViewById(R.id.header_text);
    Intrinsics.checkNotNullExpressionValue(findViewById9, "view.findViewById(R.id.header_text)");
    headerTextView = (TextView) findViewById9;
    View findViewById10 = view.findViewById(R.id.table_app_support);
    Intrinsics.checkNotNullExpressionValue(findViewById10, "view.findViewById(R.id.table_app_support)");
    appSupportRow = (TableRow) findViewById10;
    TableRow tableRow = appSupportRow;
    if (tableRow == null) {
      Intrinsics.throwUninitializedPropertyAccessException("mTableAppSupport");
    }
    // Each contact row's spoken text is its label followed by the "button" string.
    AppUtils.setAccessibilityText(tableRow, getString(R.string.app_support) + getString(R.string.button));
    View findViewById11 = view.findViewById(R.id.table_feedback);
    Intrinsics.checkNotNullExpressionValue(findViewById11, "view.findViewById(R.id.table_feedback)");
    feedbackRow = (TableRow) findViewById11;
    TableRow tableRow2 = feedbackRow;
    if (tableRow2 == null) {
      Intrinsics.throwUninitializedPropertyAccessException("mTableFeedback");
    }
    AppUtils.setAccessibilityText(tableRow2, getString(R.string.feedback) + getString(R.string.button));
    View findViewById12 = view.findViewById(R.id.table_talk_to_sales);
    Intrinsics.checkNotNullExpressionValue(findViewById12, "view.findViewById(R.id.table_talk_to_sales)");
    talkToSalesRow = (TableRow) findViewById12;
    TableRow tableRow3 = talkToSalesRow;
    if (tableRow3 == null) {
      Intrinsics.throwUninitializedPropertyAccessException("mTableTalkToSales");
    }
    AppUtils.setAccessibilityText(tableRow3, getString(R.string.talk_to_sales) + getString(R.string.button));
    View findViewById13 = view.findViewById(R.id.table_knowledge_base);
    Intrinsics.checkNotNullExpressionValue(findViewById13, "view.findViewById(R.id.table_knowledge_base)");
    knowledgeBaseRow = (TableRow) findViewById13;
    TableRow tableRow4 = knowledgeBaseRow;
    if (tableRow4 == null) {
      Intrinsics.throwUninitializedPropertyAccessException("mTableKnowledgeBase");
    }
    AppUtils.setAccessibilityText(tableRow4, getString(R.string.knowledge_base) + getString(R.string.button));
  }

  @Override
  public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Intrinsics.checkNotNull(inflater);
    View inflate = inflater.inflate(R.layout.fragment_idee_info_webview, container, false);
    // The view fields must be bound before refreshData attaches listeners; otherwise its checks
    // throw.
    onViewCreated(inflate);
    refreshData();
    // setupToolbar fills pageTitle and, through readArguments, the argument URLs. Both are read by
    // loadPageForTitle below.
    setupToolbar();
    sharedPreferenceData = new SharedPreferenceData();
    appQueryParam = !AppUtils.isMainApp("") ? "YOUR_APP_ID&sub-app="+ getString(R.string.app_name) : "YOUR_APP_ID";
    // A non-empty SUCCESS_DASHBOARD value counts as signed in. loadPageForTitle and
    // loadUrlInWebView use the same test.
    if (sharedPreferenceData.getString(getActivity(), "SUCCESS_DASHBOARD").length() > 0) {
     // With a non-empty CURRENT_REGION the tokens are read per region through getRegionString.
     // Otherwise the plain USER_TOKEN and DEVICE_TOKEN keys are used.
     if (sharedPreferenceData.contains("CURRENT_REGION", getContext()) &&
             !Intrinsics.areEqual(sharedPreferenceData.getString(getContext(), "CURRENT_REGION"), "")) {
       String stringBuilder = "ut=" +
               sharedPreferenceData.getRegionString(getActivity(), "USER_TOKEN",
                       sharedPreferenceData.getString(getContext(), "CURRENT_REGION")) +
               "&dt=" +
               sharedPreferenceData.getRegionString(getActivity(), "DEVICE_TOKEN",
                       sharedPreferenceData.getString(getContext(), "CURRENT_REGION")) +
               "&app=";
       extraParams = stringBuilder + appQueryParam;
     } else {
       String stringBuilder = "ut=" + sharedPreferenceData.getString(getActivity(), "USER_TOKEN") +
               "&dt=" + sharedPreferenceData.getString(getActivity(), "DEVICE_TOKEN") + "&app=";
       extraParams = stringBuilder + appQueryParam;
     }
    } else {
      String stringBuilder = "app=";
      extraParams = stringBuilder + appQueryParam;
    }
    // Runs only after extraParams is set, because loadUrlInWebView appends it.
    loadPageForTitle(pageTitle);
    // Lets onCreateOptionsMenu run, and that method clears the menu.
    setHasOptionsMenu(true);
    AppUtils.hideKeyboard(getActivity());
    BaseActivity2.Companion.setActive(false);
    return inflate;
  }

  @Override
  public void refreshData() {
    TextView textView = reviewReadTextView;
    if (textView == null) {
      Intrinsics.throwUninitializedPropertyAccessException("mTextViewReviewRead");
    }
    textView.setOnClickListener(this);
    TableRow tableRow = appSupportRow;
    if (tableRow == null) {
      Intrinsics.throwUninitializedPropertyAccessException("mTableAppSupport");
    }
    tableRow.setOnClickListener(this);
    TableRow tableRow2 = feedbackRow;
    if (tableRow2 == null) {
      Intrinsics.throwUninitializedPropertyAccessException("mTableFeedback");
    }
    tableRow2.setOnClickListener(this);
    TableRow tableRow3 = talkToSalesRow;
    if (tableRow3 == null) {
      Intrinsics.throwUninitializedPropertyAccessException("mTableTalkToSales");
    }
    tableRow3.setOnClickListener(this);
    TableRow tableRow4 = knowledgeBaseRow;
    if (tableRow4 == null) {
      Intrinsics.throwUninitializedPropertyAccessException("mTableKnowledgeBase");
    }
    tableRow4.setOnClickListener(this);
  }

  public final void setupToolbar() {
    // The cast throws if the host is not an AppCompatActivity, and a missing action bar fails the
    // null check.
    AppCompatActivity toolbarActivity = (AppCompatActivity) getActivity();
    Intrinsics.checkNotNull(toolbarActivity);
    ActionBar actionBar = toolbarActivity.getSupportActionBar();
    Intrinsics.checkNotNull(actionBar);
    actionBar.setDisplayHomeAsUpEnabled(true);
    AppCompatActivity toolbarActivity2 = (AppCompatActivity) getActivity();
    Intrinsics.checkNotNull(toolbarActivity2);
    ActionBar actionBar2 = toolbarActivity2.getSupportActionBar();
    Intrinsics.checkNotNull(actionBar2);
    actionBar2.setDisplayShowHomeEnabled(true);
    AppCompatActivity toolbarActivity3 = (AppCompatActivity) getActivity();
    Intrinsics.checkNotNull(toolbarActivity3);
    ActionBar actionBar3 = toolbarActivity3.getSupportActionBar();
    Intrinsics.checkNotNull(actionBar3);
    // The INFO_KEY argument becomes the visible title.
    actionBar3.setTitle(readArguments());
    AppCompatActivity toolbarActivity4 = (AppCompatActivity) getActivity();
    Intrinsics.checkNotNull(toolbarActivity4);
    ActionBar actionBar4 = toolbarActivity4.getSupportActionBar();
    Intrinsics.checkNotNull(actionBar4);
    // Reading the title back gives pageTitle the text the action bar holds. String.valueOf turns a
    // null title into "null".
    pageTitle = String.valueOf(actionBar4.getTitle());
    Toolbar toolbar2 = toolbar;
    if (toolbar2 == null) {
      Intrinsics.throwUninitializedPropertyAccessException("toolbar");
    }
    toolbar2.setContentDescription(pageTitle);
    Toolbar toolbar3 = toolbar;
    if (toolbar3 == null) {
      Intrinsics.throwUninitializedPropertyAccessException("toolbar");
    }
    // Screen readers treat the toolbar as a heading and read pageTitle as its description.
    ViewCompat.setAccessibilityHeading(toolbar3, true);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    Intrinsics.checkNotNullParameter(menu, "menu");
    Intrinsics.checkNotNullParameter(inflater, "inflater");
    // Removes any items already in the menu before the base class handles it.
    menu.clear();
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public void onClick(View view) {
    Intrinsics.checkNotNullParameter(view, "view");
    String url;
    Context context;
    // Contact rows open fixed pages in the browser. The review link picks its page from the header
    // text showNativeContent set: the terms heading gives the terms page, the privacy heading
    // gives the privacy page, anything else gives about-us. Other ids return without opening
    // anything.
    switch (view.getId()) {
      case R.id.table_app_support:
        context = getActivity();
        url = "https://www.vendor.example/contact/support";
        break;
      case R.id.table_feedback:
        context = getActivity();
        url = "https://www.vendor.example/contact/give-feedback";
        break;
      case R.id.table_knowledge_base:
        context = getContext();
        url = "https://www.vendor.example/knowledgebase/";
        break;
      case R.id.table_talk_to_sales:
        context = getActivity();
        url = "https://www.vendor.example/contact/sales";
        break;
      case R.id.text_review_read:
        TextView textView = headerTextView;
        if (textView == null) {
          Intrinsics.throwUninitializedPropertyAccessException("mTextViewHeader");
        }
        String headerText = textView.getText().toString();
        Context headerContext = getContext();
        Intrinsics.checkNotNull(headerContext);
        // Compared ignoring case against the same strings showNativeContent writes, so header and
        // link page stay in step.
        if (StringsKt.equals(headerText, headerContext.getResources().getString(R.string.terms), true)) {
          context = getContext();
          url = "https://vendor.example/terms";
          break;
        } else {
          TextView textView2 = headerTextView;
          if (textView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mTextViewHeader");
          }
          String headerText2 = textView2.getText().toString();
          Context headerContext2 = getContext();
          Intrinsics.checkNotNull(headerContext2);
          if (StringsKt.equals(headerText2, headerContext2.getResources().getString(R.string.privacy), true)) {
            context = getContext();
            url = "https://www.vendor.example/privacy/";
            break;
          } else {
            context = getContext();
            url = "https://vendor.example/app/about-us";
            break;
          }
        }
      default:
        return;
    }
    AppUtils.openInBrowser(context, url);
  }

  public static final class Companion {
    private Companion() {
    }

    /**
     * Overload taking a DefaultConstructorMarker; it only delegates to the private constructor so
     * the static field can be created.
     */
    public Companion(DefaultConstructorMarker defaultConstructorMarker) {
      this();
    }
  }
}
