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
import androidx.core.view.y_2;
import androidx.fragment.app.FragmentActivity;

import app.model.user.AuthUrls;
import app.util.AppDialogs;
import app.util.AppUtils;
import com.dorbedex.dorbedex.BaseActivity2;
import hd.m_2;
import io.id123.unionid.R;
import prefs.SharedPreferenceData;

import java.util.List;
import java.util.Locale;

/**
 * Shows one info page picked by the action-bar title. Some titles load a URL into the WebView.
 * Terms, privacy, about and contact us instead show native text in the scroll view.
 */
public final class WebPageFragment extends BaseFragment implements View.OnClickListener {

  public static final Companion Companion = new Companion(null);
  public static String TAG = "IDeeInfoWebView";
  private String appQueryParam;
  private String extraParams;
  private ImageView termsBackgroundImage;
  private LinearLayout termsOfUseLayout;
  private WebView webView;
  private SharedPreferenceData sharedPreferenceData = new SharedPreferenceData();
  private LinearLayout contactUsLayout;
  private String pageTitle = "";
  private String institutionRequestUrl = "";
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
   * Returns "INFO_KEY", which becomes the action-bar title. It also stores "LEARN_MORE" in
   * learnMoreUrl2 and may build institutionRequestUrl. With no arguments it returns null and
   * leaves both fields unchanged.
   */
  private final String readArguments() {
    String infoKey = null;
    if (e0() != null) {
      Bundle arguments = e0();
      m_2.c(arguments);
      infoKey = arguments.getString("INFO_KEY");

      Bundle arguments1 = e0();
      m_2.c(arguments1);
      String instituteType = arguments1.getString("INSTITUTE_TYPE_REQUEST");

      Bundle arguments2 = e0();
      m_2.c(arguments2);
      // Bundle.getString gives null for a missing key, so learnMoreUrl2 can become null here.
      learnMoreUrl2 = arguments2.getString("LEARN_MORE");
      // Without "INSTITUTE_TYPE_REQUEST", institutionRequestUrl keeps its previous value, "" on
      // first use.
      if (instituteType != null) {
        institutionRequestUrl = AuthUrls.aiUrl +
                institutionTypeCode(instituteType) + AppUtils.getCommonUrlParams();
      }
    }
    return infoKey;
  }

  /**
   * Picks the loader for the title. Exceptions are caught so a failed resource lookup does not
   * abort view creation.
   */
  private final void loadPageForTitle(String title) {
    try {
      Activity activity = a0();
      m_2.c(activity);
      String contact_us = activity.getResources().getString(R.string.contact_us);
      // Native titles skip the progress indicator because nothing is fetched. For web pages,
      // onPageFinished hides it.
      if (!pd.g_2.h(title, contact_us, true) &&
              !pd.g_2.h(title, A0().getString(R.string.terms_and_conditions_not_amp), true) &&
              !pd.g_2.h(title, A0().getString(R.string.terms_and_conditions), true) &&
              !pd.g_2.h(title, A0().getString(R.string.privacy_policy), true) &&
              !pd.g_2.h(title, A0().getString(R.string.about_iDee), true)) {
        showProgress();
      }
      String webStaringUrl = null;
      if (pd.g_2.h(title, A0().getString(R.string.feedback), true)) {
        if (sharedPreferenceData.getString(a0(), "SUCCESS_DASHBOARD").length() > 0) {
          loadUrlInWebView(webView, AuthUrls.feedbackUrl + AppUtils.getCommonUrlParams() + "&", false);
        } else {
          loadUrlInWebView(webView, AuthUrls.feedbackUrl + AppUtils.getCommonUrlParams() + "&", false);
        }
      } else if (pd.g_2.h(title, A0().getString(R.string.contact_sales), true)) {
        // A non-empty "SUCCESS_DASHBOARD" preference selects the URL without the app query
        // parameter.
        if (sharedPreferenceData.getString(a0(), "SUCCESS_DASHBOARD").length() > 0) {
          webStaringUrl = "https://vendor.example/app/contact-sales";
          loadUrlInWebView(webView, webStaringUrl, false);
        } else {
          webStaringUrl = "https://vendor.example/app/contact-sales?app=" + appQueryParam;
          loadUrlInWebView(webView, webStaringUrl, false);
        }
      } else if (pd.g_2.h(title, A0().getString(R.string.terms_and_conditions), true) ||
              pd.g_2.h(title, A0().getString(R.string.legal_info), true)) {
        showNativeContent(title);
      } else if (pd.g_2.h(title, A0().getString(R.string.legal_info), true)) {
        webStaringUrl = "https://www.vendor.example/terms-conditions";
        loadUrlInWebView(webView, webStaringUrl, false);
      } else if (pd.g_2.h(title, A0().getString(R.string.privacy_policy), true) ||
              pd.g_2.h(title, A0().getString(R.string.about_iDee), true)) {
        showNativeContent(title);
      } else if (pd.g_2.h(title, a0().getResources().getString(R.string.request_to_add_an_institution), true)) {
        loadUrlInWebView(webView, institutionRequestUrl, true);
      } else if (pd.g_2.h(title, a0().getResources().getString(R.string.claim_institution), true)) {
        webStaringUrl = AuthUrls.ciUrl + AppUtils.getCommonUrlParams();
        loadUrlInWebView(webView, webStaringUrl, true);
      } else if (pd.g_2.h(title, a0().getResources().getString(R.string.contact_us), true)) {
        webView.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);
        contactUsLayout.setVisibility(View.VISIBLE);
        termsOfUseLayout.setVisibility(View.GONE);
        termsBackgroundImage.setVisibility(View.GONE);
      } else if (pd.g_2.h(title, a0().getResources().getString(R.string.delete_app_account), true)) {
        webStaringUrl = AppUtils.getRegionBaseUrl() + "/user/account/delete/request?";
        loadUrlInWebView(webView, webStaringUrl, true);
      } else if (pd.g_2.h(title, a0().getResources().getString(R.string.learn_more), true)) {
        webStaringUrl = learnMoreUrl2;
        loadUrlInWebView(webView, webStaringUrl, true);
      }
    } catch (Exception e) {
      te.a_2.a.b(e);
    }
  }

  /**
   * Shows the WebView, installs the client, appends query parameters chosen by pageTitle, then
   * loads. Visibility is set on the field while everything else uses the parameter; every caller
   * here passes the field.
   */
  @SuppressLint("SetJavaScriptEnabled")
  private final void loadUrlInWebView(final WebView webView, String url, final boolean loadInThisWebView) {
    try {
      scrollView.setVisibility(View.GONE);
      this.webView.setVisibility(View.VISIBLE);
      m_2.c(webView);
      webView.getSettings();
      webView.getSettings().setSupportMultipleWindows(true);
      webView.setWebChromeClient(AppUtils.createWebChromeClient());
      // Captured before parameters are appended below. onReceivedError compares failing URLs
      // against this value.
      final String initialUrl = url;
      webView.setWebViewClient(new WebViewClient() {
        @Override
        public void onPageFinished(final WebView view, String url) {
          m_2.f(view, "view");
          m_2.f(url, "url");
          hideProgress();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
          m_2.f(view, "view");
          m_2.f(url, "url");
          showLoading();
          setProgressCancelable(true);
        }

        @Override
        public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
          m_2.f(view, "view");
          m_2.f(description, "description");
          m_2.f(failingUrl, "failingUrl");
          // Cache mode 1 is WebSettings.LOAD_CACHE_ELSE_NETWORK, set by the retry below. A failure
          // of initialUrl after that retry shows the no-internet dialog.
          if (view.getSettings().getCacheMode() == 1 && m_2.a(initialUrl, failingUrl)) {
            view.loadUrl("");
            if (O0()) {
              FragmentActivity hostActivity = a0();
              Activity activity = a0();
              m_2.c(activity);
              String title = activity.getResources().getString(R.string.error_title);
              Activity activity2 = a0();
              m_2.c(activity2);
              String message = activity2.getResources().getString(R.string.no_internet_connection);
              Activity activity3 = a0();
              m_2.c(activity3);
              String buttonText = activity3.getResources().getString(android.R.string.ok);
              NoInternetCloseListener updateCallback = new NoInternetCloseListener(WebPageFragment.this);
              new AppDialogs(hostActivity, title, message, buttonText, updateCallback);
            }
          } else {
            // The comparison below uses element 0 of the pieces, not the full failing URL.
            if (pd.g_2.t(failingUrl, "&ut=", false, 2, null)) {
              List<String> list = new pd.f_2("&ut=").b(failingUrl, 0);
              failingUrl = list.toArray(new String[0])[0];
            }
            // A failure of initialUrl itself, before any retry, shows the same message with
            // NetworkErrorCloseListener.
            if (m_2.a(initialUrl, failingUrl)) {
              view.loadUrl("");
              if (O0()) {
                FragmentActivity hostActivity2 = a0();
                Activity activity4 = a0();
                m_2.c(activity4);
                String title2 = activity4.getResources().getString(R.string.error_title);
                Activity activity5 = a0();
                m_2.c(activity5);
                String message2 = activity5.getResources().getString(R.string.no_internet_connection);
                Activity activity6 = a0();
                m_2.c(activity6);
                String buttonText2 = activity6.getResources().getString(R.string.ok);
                NetworkErrorCloseListener updateCallback2 = new NetworkErrorCloseListener(WebPageFragment.this);
                new AppDialogs(hostActivity2, title2, message2, buttonText2, updateCallback2);
              }
            } else {
              // Any other failing URL switches to cache mode 1 and reloads initialUrl. The reload
              // goes without the parameters appended below, and a further failure takes the dialog
              // path above.
              view.getSettings().setCacheMode(1);
              String retryUrl = initialUrl;
              if (retryUrl != null) {
                view.loadUrl(retryUrl);
              }
            }
          }
          super.onReceivedError(view, errorCode, description, failingUrl);
        }

        // Returning false keeps navigation in this WebView; true means the URL was handed to
        // another app. With loadInThisWebView false, every link stays here.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
          m_2.f(view, "view");
          m_2.f(url, "url");

          Uri uriUrl = Uri.parse(url);
          if (uriUrl != null) {
            if (loadInThisWebView) {
              String scheme = uriUrl.getScheme();
              // Locale.ROOT keeps the comparison independent of the device locale, for example
              // Turkish dotless i.
              String lowerScheme = scheme.toLowerCase(Locale.ROOT);
              if (he.e_2.b(lowerScheme, "vendorapp")) {
                AppUtils.openExternalApp(a0(), url);
                return true;
              }
            }
            if (!loadInThisWebView) {
              return false;
            }
            String scheme = uriUrl.getScheme();
            String lowerScheme = scheme.toLowerCase(Locale.ROOT);
            if (!m_2.a("mailto", lowerScheme)) {
              return false;
            }
            AppUtils.openExternalApp(a0(), url);
            return true;
          }

          return false;
        }
      });
      // These are set after the clients are installed. With multiple-window support on, windows
      // opened by script go to the chrome client from AppUtils.createWebChromeClient.
      webView.getSettings().setJavaScriptEnabled(true);
      webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

      // These titles load the URL unchanged, and a null URL loads nothing. A learn-more page
      // without a "LEARN_MORE" argument therefore stays blank.
      if (pd.g_2.h(pageTitle, A0().getString(R.string.legal_info), true) ||
              pd.g_2.h(pageTitle, A0().getString(R.string.privacy_policy), true) ||
              pd.g_2.h(pageTitle, A0().getString(R.string.terms_and_conditions_not_amp), true) ||
              pd.g_2.h(pageTitle, A0().getString(R.string.terms_of_use), true) ||
              pd.g_2.h(pageTitle, A0().getString(R.string.about_iDee), true) ||
              pd.g_2.h(pageTitle, A0().getString(R.string.learn_more), true)) {
        if (url == null) {
          return;
        }
      } else if (pd.g_2.h(pageTitle, A0().getString(R.string.request_to_add_an_institution), true) ||
              pd.g_2.h(pageTitle, A0().getString(R.string.claim_institution), true) ||
              pd.g_2.h(pageTitle, A0().getString(R.string.delete_app_account), true)) {
        if (sharedPreferenceData.getString(a0(), "SUCCESS_DASHBOARD").length() > 0) {
          // Example: url "U?" becomes "U?ut=T&dt=D&app=A&" followed by the common params. Without
          // the preference, the URL loads unchanged.
          url = url + extraParams + "&" + AppUtils.getCommonUrlParams();
        } else if (url == null) {
          return;
        }
      } else {
        // No separator is added, so callers end their URL with "&" or "?". Example: feedback
        // signed out gives feedbackUrl + common params + "&app=YOUR_APP_ID".
        url = url + extraParams;
      }
      webView.loadUrl(url);
    } catch (Exception e) {
      te.a_2.a.b(e);
    }
  }

  /**
   * "University/College" maps to "1", "School (Pre K-12)" to "2", "Business" to "3", and anything
   * else to "5". For example, "Business" gives aiUrl + "3" + the common params.
   */
  private final String institutionTypeCode(String type) {
    return pd.g_2.h(type, "University/College", true) ? "1" :
            pd.g_2.h(type, "School (Pre K-12)", true) ? "2"
                    : pd.g_2.h(type, "Business", true) ? "3"
                    : "5";
  }

  /**
   * Fills header, body and link text, with accessibility text built as label plus Heading or link.
   * Then it swaps the WebView for the terms layout. Any title other than legal info, terms of use
   * or privacy gets the About content.
   */
  private final void showNativeContent(String title) {
    try {

      if (pd.g_2.h(title, A0().getString(R.string.legal_info), true) ||
              pd.g_2.h(title, A0().getString(R.string.terms_of_use), true)) {
        nativeContentView.setText(g0().getResources().getString(R.string.terms_and_conditions_native_content));
        headerTextView.setText(g0().getResources().getString(R.string.terms));
        AppUtils.setAccessibilityText(headerTextView, G0(R.string.terms) + G0(R.string.Heading));
        reviewReadTextView.setText(g0().getResources().getString(R.string.review_our_terms_of_use));
        AppUtils.setAccessibilityText(reviewReadTextView, G0(R.string.review_our_terms_of_use) + G0(R.string.link));
        webView.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);
        contactUsLayout.setVisibility(View.GONE);
        termsOfUseLayout.setVisibility(View.VISIBLE);
        termsBackgroundImage.setVisibility(View.VISIBLE);
      } else if (pd.g_2.h(title, A0().getString(R.string.privacy_policy), true)) {
        {
          headerTextView.setText(g0().getResources().getString(R.string.privacy));
          nativeContentView.setText(g0().getResources().getString(R.string.privacy_policy_native_content));
          AppUtils.setAccessibilityText(headerTextView, G0(R.string.privacy) + G0(R.string.Heading));
          reviewReadTextView.setText(g0().getResources().getString(R.string.read_our_full_privacy_policy));
          AppUtils.setAccessibilityText(reviewReadTextView, G0(R.string.read_our_full_privacy_policy) + G0(R.string.link));
          webView.setVisibility(View.GONE);
          scrollView.setVisibility(View.VISIBLE);
          contactUsLayout.setVisibility(View.GONE);
          termsOfUseLayout.setVisibility(View.VISIBLE);
          termsBackgroundImage.setVisibility(View.VISIBLE);
        }
      } else {
        {
          headerTextView.setText(g0().getResources().getString(R.string.about_us));
          AppUtils.setAccessibilityText(headerTextView, G0(R.string.about_us) + G0(R.string.Heading));
          nativeContentView.setText(g0().getResources().getString(R.string.about_uss_native_content));
          reviewReadTextView.setText(g0().getResources().getString(R.string.learn_more));
          AppUtils.setAccessibilityText(reviewReadTextView, G0(R.string.learn_more) + G0(R.string.link));
          webView.setVisibility(View.GONE);
          scrollView.setVisibility(View.VISIBLE);
          contactUsLayout.setVisibility(View.GONE);
          termsOfUseLayout.setVisibility(View.VISIBLE);
          termsBackgroundImage.setVisibility(View.VISIBLE);
        }
      }
      // Must follow the setText calls above. It underlines the whole chosen link label, whichever
      // branch ran.
      SpannableString content = new SpannableString(reviewReadTextView.getText());
      content.setSpan(new UnderlineSpan(), 0, reviewReadTextView.getText().length(), 0);
      reviewReadTextView.setText(content);
    } catch (Exception e) {
      te.a_2.a.b(e);
    }
  }

  /**
   * Called directly from createContentView with the inflated view. The toolbar comes from d2(),
   * not from that view.
   */
  @Override
  public void onViewCreated(View view) {
    View findViewById = d2().findViewById(R.id.toolbar);
    m_2.e(findViewById, "requireActivity().findViewById(R.id.toolbar)");
    toolbar = (Toolbar) findViewById;
    m_2.c(view);
    View findViewById2 = view.findViewById(R.id.web_view_iDee_info);
    m_2.e(findViewById2, "view!!.findViewById(R.id.web_view_iDee_info)");
    webView = (WebView) findViewById2;
    View findViewById3 = view.findViewById(R.id.scrollview_without_web_view);
    m_2.e(findViewById3, "view.findViewById(R.id.s\u2026ollview_without_web_view)");
    scrollView = (ScrollView) findViewById3;
    View findViewById4 = view.findViewById(R.id.contact_us_layout);
    m_2.e(findViewById4, "view.findViewById(R.id.contact_us_layout)");
    contactUsLayout = (LinearLayout) findViewById4;
    View findViewById5 = view.findViewById(R.id.linear_for_term_of_use);
    m_2.e(findViewById5, "view.findViewById(R.id.linear_for_term_of_use)");
    termsOfUseLayout = (LinearLayout) findViewById5;
    View findViewById6 = view.findViewById(R.id.bg_image_for_terms_of_use);
    m_2.e(findViewById6, "view.findViewById(R.id.bg_image_for_terms_of_use)");
    termsBackgroundImage = (ImageView) findViewById6;
    View findViewById7 = view.findViewById(R.id.text_review_read);
    m_2.e(findViewById7, "view.findViewById(R.id.text_review_read)");
    reviewReadTextView = (TextView) findViewById7;
    View findViewById8 = view.findViewById(R.id.native_content);
    m_2.e(findViewById8, "view.findViewById(R.id.native_content)");
    nativeContentView = (TextView) findViewById8;
    View findViewById9 = view.findViewById(R.id.header_text);
    m_2.e(findViewById9, "view.findViewById(R.id.header_text)");
    headerTextView = (TextView) findViewById9;
    View findViewById10 = view.findViewById(R.id.table_app_support);
    m_2.e(findViewById10, "view.findViewById(R.id.table_app_support)");
    appSupportRow = (TableRow) findViewById10;
    TableRow tableRow = appSupportRow;
    if (tableRow == null) {
      m_2.t("mTableAppSupport");
    }
    AppUtils.setAccessibilityText(tableRow, G0(R.string.app_support) + G0(R.string.button));
    View findViewById11 = view.findViewById(R.id.table_feedback);
    m_2.e(findViewById11, "view.findViewById(R.id.table_feedback)");
    feedbackRow = (TableRow) findViewById11;
    TableRow tableRow2 = feedbackRow;
    if (tableRow2 == null) {
      m_2.t("mTableFeedback");
    }
    AppUtils.setAccessibilityText(tableRow2, G0(R.string.feedback) + G0(R.string.button));
    View findViewById12 = view.findViewById(R.id.table_talk_to_sales);
    m_2.e(findViewById12, "view.findViewById(R.id.table_talk_to_sales)");
    talkToSalesRow = (TableRow) findViewById12;
    TableRow tableRow3 = talkToSalesRow;
    if (tableRow3 == null) {
      m_2.t("mTableTalkToSales");
    }
    AppUtils.setAccessibilityText(tableRow3, G0(R.string.talk_to_sales) + G0(R.string.button));
    View findViewById13 = view.findViewById(R.id.table_knowledge_base);
    m_2.e(findViewById13, "view.findViewById(R.id.table_knowledge_base)");
    knowledgeBaseRow = (TableRow) findViewById13;
    TableRow tableRow4 = knowledgeBaseRow;
    if (tableRow4 == null) {
      m_2.t("mTableKnowledgeBase");
    }
    AppUtils.setAccessibilityText(tableRow4, G0(R.string.knowledge_base) + G0(R.string.button));
  }

  /**
   * Order matters. Views are bound before refreshData attaches listeners, and setupToolbar sets
   * pageTitle. extraParams is built before loadPageForTitle, which reads both.
   */
  @Override
  public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    m_2.c(inflater);
    View inflate = inflater.inflate(R.layout.fragment_idee_info_webview, container, false);
    onViewCreated(inflate);
    refreshData();
    setupToolbar();
    sharedPreferenceData = new SharedPreferenceData();
    // Example: a sub-app named N gives "YOUR_APP_ID&sub-app=N".
    appQueryParam = !AppUtils.isMainApp("") ? "YOUR_APP_ID&sub-app="+ G0(R.string.app_name) : "YOUR_APP_ID";
    // Non-empty "CURRENT_REGION" gives "ut=<region user token>&dt=<region device
    // token>&app=<appQueryParam>", otherwise the global tokens. An empty "SUCCESS_DASHBOARD" gives
    // only "app=<appQueryParam>". There is no leading "&"; callers supply the separator.
    if (sharedPreferenceData.getString(a0(), "SUCCESS_DASHBOARD").length() > 0) {
     if (sharedPreferenceData.contains("CURRENT_REGION", g0()) &&
             !m_2.a(sharedPreferenceData.getString(g0(), "CURRENT_REGION"), "")) {
       String stringBuilder = "ut=" +
               sharedPreferenceData.getRegionString(a0(), "USER_TOKEN",
                       sharedPreferenceData.getString(g0(), "CURRENT_REGION")) +
               "&dt=" +
               sharedPreferenceData.getRegionString(a0(), "DEVICE_TOKEN",
                       sharedPreferenceData.getString(g0(), "CURRENT_REGION")) +
               "&app=";
       extraParams = stringBuilder + appQueryParam;
     } else {
       String stringBuilder = "ut=" + sharedPreferenceData.getString(a0(), "USER_TOKEN") +
               "&dt=" + sharedPreferenceData.getString(a0(), "DEVICE_TOKEN") + "&app=";
       extraParams = stringBuilder + appQueryParam;
     }
    } else {
      String stringBuilder = "app=";
      extraParams = stringBuilder + appQueryParam;
    }
    loadPageForTitle(pageTitle);
    o2(true);
    AppUtils.hideKeyboard(a0());
    BaseActivity2.Companion.setActive(false);
    return inflate;
  }

  /**
   * Routes clicks on the link text and the four contact rows to onClick. The views must already be
   * bound by onViewCreated.
   */
  @Override
  public void refreshData() {
    TextView textView = reviewReadTextView;
    if (textView == null) {
      m_2.t("mTextViewReviewRead");
    }
    textView.setOnClickListener(this);
    TableRow tableRow = appSupportRow;
    if (tableRow == null) {
      m_2.t("mTableAppSupport");
    }
    tableRow.setOnClickListener(this);
    TableRow tableRow2 = feedbackRow;
    if (tableRow2 == null) {
      m_2.t("mTableFeedback");
    }
    tableRow2.setOnClickListener(this);
    TableRow tableRow3 = talkToSalesRow;
    if (tableRow3 == null) {
      m_2.t("mTableTalkToSales");
    }
    tableRow3.setOnClickListener(this);
    TableRow tableRow4 = knowledgeBaseRow;
    if (tableRow4 == null) {
      m_2.t("mTableKnowledgeBase");
    }
    tableRow4.setOnClickListener(this);
  }

  /**
   * Sets the action-bar title from the arguments and reads it back as pageTitle. String.valueOf
   * turns a null title into "null".
   */
  public final void setupToolbar() {
    AppCompatActivity toolbarActivity = (AppCompatActivity) a0();
    m_2.c(toolbarActivity);
    ActionBar actionBar = toolbarActivity.D0();
    m_2.c(actionBar);
    actionBar.v(true);
    AppCompatActivity toolbarActivity2 = (AppCompatActivity) a0();
    m_2.c(toolbarActivity2);
    ActionBar actionBar2 = toolbarActivity2.D0();
    m_2.c(actionBar2);
    actionBar2.x(true);
    AppCompatActivity toolbarActivity3 = (AppCompatActivity) a0();
    m_2.c(toolbarActivity3);
    ActionBar actionBar3 = toolbarActivity3.D0();
    m_2.c(actionBar3);
    // readArguments must run before loadPageForTitle, since it also fills institutionRequestUrl
    // and learnMoreUrl2.
    actionBar3.F(readArguments());
    AppCompatActivity toolbarActivity4 = (AppCompatActivity) a0();
    m_2.c(toolbarActivity4);
    ActionBar actionBar4 = toolbarActivity4.D0();
    m_2.c(actionBar4);
    pageTitle = String.valueOf(actionBar4.m());
    Toolbar toolbar2 = toolbar;
    if (toolbar2 == null) {
      m_2.t("toolbar");
    }
    // Screen readers announce the page title for the toolbar.
    toolbar2.setContentDescription(pageTitle);
    Toolbar toolbar3 = toolbar;
    if (toolbar3 == null) {
      m_2.t("toolbar");
    }
    y_2.r0(toolbar3, true);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    m_2.f(menu, "menu");
    m_2.f(inflater, "inflater");
    // Clearing first keeps items added elsewhere off this page.
    menu.clear();
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public void onClick(View view) {
    m_2.f(view, "view");
    String url;
    Context context;
    switch (view.getId()) {
      case R.id.table_app_support:
        context = a0();
        url = "https://www.vendor.example/contact/support";
        break;
      case R.id.table_feedback:
        context = a0();
        url = "https://www.vendor.example/contact/give-feedback";
        break;
      case R.id.table_knowledge_base:
        context = g0();
        url = "https://www.vendor.example/knowledgebase/";
        break;
      case R.id.table_talk_to_sales:
        context = a0();
        url = "https://www.vendor.example/contact/sales";
        break;
      // The destination follows the header text set in showNativeContent: terms, then privacy,
      // otherwise about us.
      case R.id.text_review_read:
        TextView textView = headerTextView;
        if (textView == null) {
          m_2.t("mTextViewHeader");
        }
        String headerText = textView.getText().toString();
        Context headerContext = g0();
        m_2.c(headerContext);
        if (pd.g_2.h(headerText, headerContext.getResources().getString(R.string.terms), true)) {
          context = g0();
          url = "https://vendor.example/terms";
          break;
        } else {
          TextView textView2 = headerTextView;
          if (textView2 == null) {
            m_2.t("mTextViewHeader");
          }
          String headerText2 = textView2.getText().toString();
          Context headerContext2 = g0();
          m_2.c(headerContext2);
          if (pd.g_2.h(headerText2, headerContext2.getResources().getString(R.string.privacy), true)) {
            context = g0();
            url = "https://www.vendor.example/privacy/";
            break;
          } else {
            context = g0();
            url = "https://vendor.example/app/about-us";
            break;
          }
        }
      // Unknown ids return without opening a browser.
      default:
        return;
    }
    AppUtils.openInBrowser(context, url);
  }

  public static final class Companion {
    private Companion() {
    }

    public Companion(hd.g_2 defaultConstructorMarker) {
      this();
    }
  }
}
