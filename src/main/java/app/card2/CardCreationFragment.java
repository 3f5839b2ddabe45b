/*
 * Shows one card's web page in a WebView and runs the card's menu actions. The card comes from the
 * fragment arguments, and the page URL gets the user and device tokens appended. Menu actions
 * start asynchronous requests that are handed this fragment, and the results come back through the
 * @Subscribe handlers. Edit fetches card info and then opens a fill-form fragment. Delete is two
 * steps: a user check by email returns an auth token, then the card is unlinked, and on success an
 * email verification activity opens. A card-info success with no edit pending instead copies the
 * card's fields into shared preferences for home-screen widgets. createContentView runs
 * initContent, and onResume runs it again after any pause, which also asks for fresh dashboard
 * data.
 */
package app.card2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorbedex.dorbedex.AppState;
import com.dorbedex.dorbedex.EmailVerifyCodeActivity;

import io.id123.unionid.R;

import app.util.MessageDialog;
import app.util.AppUtils;
import app.util.BitmapLoader;
import app.util.CardAnimationHelper;
import app.util.DeviceIdProvider;
import app.util.ErrorMessages;
import app.util.UpdateDialogCallback;

import app.model.Organization;
import app.model.user.AuthPresenter;
import app.model.user.CheckUserErrorEvent;
import app.model.user.CheckUserSuccessEvent;

import app.idcard.IdCardController;
import app.idcard.SyncService;
import app.idcard.DashboardErrorEvent;
import app.idcard.SyncResult;

import app.cardinfo.CardInfoPresenter;
import app.cardinfo.CardInfoSuccess;
import app.cardinfo.CardInfoError;

import app.account.Card;

import account.AccountManager;
import account.DeleteCardErrorEvent;
import account.UnlinkResult;

import app.database.IdeeDatabaseHelper;
import app.analytics.Analytics;

import com.squareup.otto.Subscribe;

import app.account.SharedPreferenceData;
import app.util.ErrorLogger;
import app.widget.CardWidgetUpdater;
import app.cardinfo.CardInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;

/**
 * Shows a card page in a web view and handles the card menu actions.
 */
public class CardCreationFragment extends BaseFragment {

    /**
     * Comes from the host activity's layout, not this fragment's view, so it is shared with
     * whatever else the activity shows.
     */
    private Toolbar toolbar;
    private WebView webView;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Attributes for the remove-card analytics event. The same map is reused across delete
     * attempts, so a failure leaves "cause" in it until a later success removes it.
     */
    private final HashMap<String, Object> map = new HashMap<>();

    // service
    private AuthPresenter cardCreateService;
    /**
     * Runs the unlink request that follows a successful user check; its result arrives as
     * UnlinkResult or DeleteCardErrorEvent.
     */
    private AccountManager cardDeleteService;
    /**
     * Fetches card info for both the edit flow and the widget data flow; which one a success
     * serves depends on editPending.
     */
    private CardInfoPresenter cardInfoService;
    private SharedPreferenceData prefs;
    /**
     * Created in createContentView before initContent, because the resume pass of initContent
     * calls startLinkCard on it and the dashboard handler uses it to look up cards.
     */
    private IdCardController dashboardHelper;
    /**
     * Only passed through to startLinkCard.
     */
    private SyncService cardHelper;

    /**
     * Stays null when the fragment has no arguments; edit and onPrepareOptionsMenu check for that
     * before using it.
     */
    private Card cardModel;
    private Organization organizationModel;
    /**
     * Filled only when a creation update matches the widget card; it holds one entry per card id.
     */
    private final ArrayList<Card> cardList = new ArrayList<>();
    /**
     * Empty until arguments are read. Used as the pref value, the widget match key, the dashboard
     * lookup key and the unlink URL part.
     */
    private String cardId = "";
    private String cardUrl = "";
    /**
     * Holds the card model's API token. It is sent as the array key when fetching card info for
     * edit, and passed on as API_TOKEN to the detail fragment.
     */
    private String cardName = "";
    /**
     * Feedback page URL shown by the give-feedback menu item.
     */
    private String feedbackUrl2 = "";
    /**
     * An empty or null value selects the menu without the terms item.
     */
    private String termsUrl = "";
    /**
     * Parsed with Boolean.parseBoolean, so only "true" in any letter case gives true; null or any
     * other text gives false.
     */
    private boolean cardExpired = false;
    /**
     * Set just before the edit fetch, so the next CardInfoSuccess opens the form instead of
     * binding widget data. It is cleared when that success is handled.
     */
    private boolean editPending = false;
    /**
     * When true, widgets refresh on load, the page is fetched without cache, and the data-saver
     * branch in loadCardPage is skipped.
     */
    private boolean creationUpdate = false;

    /**
     * refresh on Back
     **/
    private boolean refreshOnResume = false;
    /**
     * True from the start of setupWebView until onPageFinished. The 60-second timeout check reads
     * it to decide whether to show the error page.
     */
    private boolean pageLoading = false;

    /**
     * return default constructor.
     **/
    public CardCreationFragment() {
    }

    /**
     * Views are bound and both helpers created before initContent, which needs the WebView, the
     * toolbar and, on the resume path, dashboardHelper.
     */
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceSate) {
        View view = inflater.inflate(R.layout.fragment_card_creation_success, container, false);
        onViewCreated(view);

        dashboardHelper = new IdCardController();
        cardHelper = new SyncService();

        // Needed for onCreateOptionsMenu, onPrepareOptionsMenu and onOptionsItemSelected to be
        // called for this fragment.
        setHasOptionsMenu(true);
        initContent();
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items that are already present, so repeated menu creation does not stack items.
        menu.clear();
        // the 'Term of use' option is left out when the card has no terms url; expired cards use their own menu.
        inflater.inflate(!AppUtils.isNullOrEmpty(termsUrl) || cardExpired ? cardExpired ? R.menu.fragment_card_creation_expired : R.menu.fragment_card_creation_terms : R.menu.fragment_card_creation, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * A one-argument overload, not the framework's two-argument callback; only createContentView
     * calls it here, passing the freshly inflated view.
     */
    @Override
    public void onViewCreated(View view) {
        // requireActivity throws if the fragment is not attached, so this must run while attached.
        toolbar = requireActivity().findViewById(R.id.toolbar);
        webView = view.findViewById(R.id.web_view_card_create);
        coordinatorLayout = view.findViewById(R.id.coordinatorLayout);
    }

    /**
     * initialization/assigning of variables
     */
    private void initContent() {
        // A new prefs object and new service objects are made on every call, both at creation and
        // on each resume pass. prefs comes first because readCardArguments writes to it.
        prefs = new SharedPreferenceData();
        IdeeDatabaseHelper ideeDatabaseHelper = IdeeDatabaseHelper.getInstance(getActivity());
        // Must run before setupToolbar and loadCardPage, since cardId, cardUrl, termsUrl and
        // creationUpdate are set here.
        readCardArguments();
        cardCreateService = new AuthPresenter();
        cardDeleteService = new AccountManager();
        cardInfoService = new CardInfoPresenter();
        setupToolbar();
        // The progress overlay is shown only on the first pass; on a resume pass the flag is still
        // true at this point. onPageStarted still calls showLoading either way.
        if (!refreshOnResume) {
            showProgress();
        }
        // Starts the page load before any widget or dashboard work below.
        loadCardPage();
        // loads card data in array list to update ID card widgets on screen.
        if (creationUpdate && cardId.equalsIgnoreCase(prefs.getPrefString(getActivity(), "ID_CARD_WIDGETS_CARD_ID"))) {
            // Fills cardList right before the widget update reads it; this happens only when the
            // loaded card is the one the widgets show.
            loadCardList(ideeDatabaseHelper);
            // widgets update on card creation complete.
            new CardWidgetUpdater().update(getActivity(), 0, cardList, prefs);
        }
        // reload dashboard data after returning to this screen.
        if (refreshOnResume) {
            // Reset before the request so a later resume reloads only if onPause sets the flag
            // again.
            refreshOnResume = false;
            // The response returns through onDashboardDataResponseEvent or
            // onDashboardDataErrorEvent. The stored user and device tokens authenticate it.
            dashboardHelper.startLinkCard(getActivity(), coordinatorLayout, cardHelper, "YOUR_APP_ID", AppUtils.getAppVersionString(getActivity(), false), getResources().getString(R.string.app_type), prefs.getPrefString(getActivity(), "USER_TOKEN"), prefs.getPrefString(getActivity(), "DEVICE_TOKEN"), this);
        }
    }

    /**
     * Method to load card data from database.
     *
     * @param ideeDatabaseHelper db class instance
     */
    private void loadCardList(IdeeDatabaseHelper ideeDatabaseHelper) {
        // Reads the card JSON for the default region, converts it with Gson, then drops repeated
        // card ids. Any exception, such as a null array or a card with a null id, is logged, and
        // cardList keeps whatever state it had reached.
        try {
            JSONArray jsonArray = ideeDatabaseHelper.getCardFieldsJson(prefs.getPrefString(getActivity(), "DEFAULT_REGION"));
            Gson om = new Gson();
            ArrayList<Card> list = om.fromJson(jsonArray.toString(), new TypeToken<ArrayList<Card>>() {
            }.getType());
            cardList.clear();
            cardList.addAll(list);
            // TreeSet removes duplicate cards.
            Set<Card> set = new TreeSet<>((o1, o2) -> ((Card) o1).getCardId().compareToIgnoreCase(((Card) o2).getCardId()));
            ArrayList<Card> unique = new ArrayList<>();
            for (Card card : cardList) {
                // add returns false for an id already seen, so the first card with each id wins.
                if (set.add(card)) {
                    unique.add(card);
                }
            }
            cardList.clear();
            cardList.addAll(unique);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * sets the toolbar title and back navigation.
     */
    private void setupToolbar() {
        // set back on toolbar
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getActivity().getResources().getString(R.string.card));
        // Gives screen readers the card title and marks the toolbar as a heading. The lines above
        // assume the host is an AppCompatActivity with a support action bar.
        toolbar.setContentDescription(getString(R.string.card));
        ViewCompat.setAccessibilityHeading(toolbar, true);
    }

    /**
     * start the edit card process.
     *
     * @param context the context for which the edit card action should be started
     * @param appId the ID of the app that is requesting the edit card action
     * @param appVersion the version of the app that is requesting the edit card action
     * @param appType the type of the app that is requesting the edit card action
     * @param arrayKey the key of the array to be used for the edit card action
     * @param cardId the ID of the card to be edited
     * @param ut the user token to be used for authentication
     * @param dt the device token to be used for authentication
     */
    private void startEditCard(Context context, String appId, String appVersion, String appType, String arrayKey, String cardId, String ut, String dt) {
        // The default-region pref is added as the last argument. Passing this routes the result to
        // onCardInfoServerEvent or onCardInfoErrorEvent.
        cardInfoService.fetchCardInfo(context, appId, appVersion, appType, arrayKey, cardId, ut, dt, this, prefs.getPrefString(context, "DEFAULT_REGION"));
    }

    /**
     * method to start unlink of card.
     *
     * @param context      context
     * @param appId        app id
     * @param version      app version
     * @param appType      app type
     * @param authToken    auth token
     * @param deviceId     device id
     * @param userToken    user token
     * @param deviceToken  device token
     * @param urlSubString url string
     */
    private void startUnlinkCard(Context context, String appId, String version, String appType, String authToken, String deviceId, String userToken, String deviceToken, String urlSubString) {
        // Always sends the "unlink-card" action. urlSubString gets cardId from
        // onCheckUserServerEvent, after the auth token from the user check has been stored.
        cardDeleteService.authenticateUser(context, appId, version, appType, authToken, "unlink-card", deviceId, userToken, deviceToken, urlSubString, this, prefs.getPrefString(context, "DEFAULT_REGION"));
    }

    /**
     * Method to start delete card.
     *
     * @param context        context
     * @param appId          app id
     * @param appVersion     app version
     * @param appType        app type
     * @param email          user emailId
     * @param fcmToken       device id
     */
    private void startDeleteCard(Context context, String appId, String appVersion, String appType, String email, String fcmToken) {
        // First step of deletion: checks the user by the "email" type, and onCheckUserServerEvent
        // then starts the unlink.
        cardCreateService.checkUser(context, appId, appVersion, appType, email, "email", fcmToken, this, prefs.getPrefString(context, "DEFAULT_REGION"));
    }

    /**
     * method to update card data in shared prefs.
     *
     * @param cardList card info received in success response.
     * @throws Exception if reading the card data fails.
     */
    private void bindCardData(CardInfoSuccess cardList) throws Exception {
        // Marks the widget card as not expired, then stores the institute, id and name for the
        // widgets to show.
        prefs.putPrefBoolean(getActivity(), "ID_CARD_WIDGETS_EXPIRED", false);
        prefs.putPrefString(getActivity(), "ID_CARD_WIDGETS_INSTITUTE_NAME", cardList.getResponse().getCardInfo().getInstituteName());
        prefs.putPrefString(getActivity(), "ID_CARD_WIDGETS_CARD_ID", cardList.getResponse().getCardInfo().getCardId());
        prefs.putPrefString(getActivity(), "ID_CARD_WIDGETS_CARD_NAME", cardList.getResponse().getCardInfo().getCardName());
        // set empty barcode on bitmap generation in progress.
        prefs.putPrefString(getActivity(), "ID_CARD_WIDGETS_BARCODE", AppUtils.encodeBitmapToBase64(null));
        // bitmap generation in background.
        new Thread(() -> renderBarcode(cardList)).start();
        prefs.putPrefString(getActivity(), "ID_CARD_WIDGETS_BARCODE_TYPE", cardList.getResponse().getCardInfo().getBarcodeType());
        // Fields with a null key are skipped, and keys are compared ignoring case. If a key
        // appears twice, the later field's values overwrite the earlier ones. For example, fields
        // thumb and PRIMARY-1 store the photo URL plus the primary label, value and date format.
        for (int i = 0; i < cardList.getResponse().getCardInfo().getFields().size(); i++) {
            if (cardList.getResponse().getCardInfo().getFields().get(i).getFieldKey() != null) {
                if (cardList.getResponse().getCardInfo().getFields().get(i).getFieldKey().equalsIgnoreCase("thumb")) {
                    prefs.putPrefString(getActivity(), "ID_CARD_WIDGETS_URL_PHOTO", cardList.getResponse().getCardInfo().getFields().get(i).getFieldValue());
                }
                if (cardList.getResponse().getCardInfo().getFields().get(i).getFieldKey().equalsIgnoreCase("primary-1")) {
                    prefs.putPrefString(getActivity(), "ID_CARD_WIDGETS_PRIMARY_1_LABEL", cardList.getResponse().getCardInfo().getFields().get(i).getFieldLabel());
                    prefs.putPrefString(getActivity(), "ID_CARD_WIDGETS_PRIMARY_1", cardList.getResponse().getCardInfo().getFields().get(i).getFieldValue());
                    prefs.putPrefString(getActivity(), "ID_CARD_WIDGETS_PRIMARY_1_DATE_FORMAT", cardList.getResponse().getCardInfo().getFields().get(i).getFieldFormat());
                }
                if (cardList.getResponse().getCardInfo().getFields().get(i).getFieldKey().equalsIgnoreCase("barcode-id")) {
                    prefs.putPrefString(getActivity(), "ID_CARD_WIDGETS_BARCODE_ID_LABEL", cardList.getResponse().getCardInfo().getFields().get(i).getFieldLabel());
                    prefs.putPrefString(getActivity(), "ID_CARD_WIDGETS_BARCODE_ID", cardList.getResponse().getCardInfo().getFields().get(i).getFieldValue());
                }
                if (cardList.getResponse().getCardInfo().getFields().get(i).getFieldKey().equalsIgnoreCase("sec-1")) {
                    prefs.putPrefString(getActivity(), "ID_CARD_WIDGETS_SEC_ID_LABEL", cardList.getResponse().getCardInfo().getFields().get(i).getFieldLabel());
                    prefs.putPrefString(getActivity(), "ID_CARD_WIDGETS_BARCODE_SEC_ID", cardList.getResponse().getCardInfo().getFields().get(i).getFieldValue());
                    prefs.putPrefString(getActivity(), "ID_CARD_WIDGETS_SEC_ID_DATE_FORMAT", cardList.getResponse().getCardInfo().getFields().get(i).getFieldFormat());
                }
            }
        }
        // Starts the widget service once all text prefs are written; only the barcode may still be
        // pending.
        AppUtils.startWidgetsService(getActivity());
    }

    /**
     * Runs on the background thread started in bindCardData, and replaces the placeholder barcode
     * pref when done.
     */
    private void renderBarcode(CardInfoSuccess cardBarcode) {
        try {
            // Spaces are stripped from the barcode source before loading it as a bitmap.
            Bitmap barcodeImage = new BitmapLoader().loadBitmap(cardBarcode.getResponse().getCardInfo().getBarcode().replace(" ", ""));
            prefs.putPrefString(getActivity(), "ID_CARD_WIDGETS_BARCODE", AppUtils.encodeBitmapToBase64(barcodeImage));
        } catch (Exception e) {
            ErrorLogger.logException(e);
            // On any failure it writes the same empty placeholder as bindCardData, so the pref
            // never keeps a half-made value.
            prefs.putPrefString(getActivity(), "ID_CARD_WIDGETS_BARCODE", AppUtils.encodeBitmapToBase64(null));
        }
    }

    /**
     * read card values from the arguments.
     */
    private void readCardArguments() {
        // With no arguments every card field keeps its default and cardModel stays null.
        if (getArguments() != null) {
            // When arguments exist they must hold CARD_MODEL; otherwise the next line throws a
            // NullPointerException.
            cardModel = getArguments().getParcelable("CARD_MODEL");
            cardId = cardModel.getCardId();
            cardUrl = cardModel.getCardUrl();
            // cardName takes the model's API token, not a display name.
            cardName = cardModel.getApiToken();
            feedbackUrl2 = cardModel.getCardFeedbackUrl();
            termsUrl = cardModel.getCardTermsUrl();
            cardExpired = Boolean.parseBoolean(cardModel.getExpired());

            creationUpdate = getArguments().getBoolean("CARD_CREATION_UPDATE");
            // CARD_ID is saved only while attached, since the prefs call needs the activity.
            if (getActivity() != null) {
                prefs.putPrefString(getActivity(), "CARD_ID", cardId);
            }
            getArguments().getString("CARD_EXPIRED_DATE");
            creationUpdate = getArguments().getBoolean("CARD_CREATION_UPDATE");
        }
    }

    /**
     * load page in Web view
     */
    private void loadCardPage() {
        // Every branch loads the same URL with ut and dt appended using "&", so cardUrl is
        // expected to already carry a query part. Only the data-saver branch does extra work.
        if (prefs.getPrefString("CARD_ID_FOR_ANIMATION") != null) {
            // A substring test: a stored "12,34" matches cardId "3", and an empty cardId matches
            // any stored value.
            if (prefs.getPrefString("CARD_ID_FOR_ANIMATION").contains(cardId)) {
                setupWebView(webView, cardUrl + "&ut=" + prefs.getPrefString(getActivity(), "USER_TOKEN") + "&dt=" + prefs.getPrefString(getActivity(), "DEVICE_TOKEN"));
            } else if (AppState.getSharedInstance().isDataSaver() && !creationUpdate) {
                AppState.getSharedInstance().setDataSaver(false);
                new CardAnimationHelper().toggleCardAnimation(getActivity(), cardId, true, prefs);
                setupWebView(webView, cardUrl + "&ut=" + prefs.getPrefString(getActivity(), "USER_TOKEN") + "&dt=" + prefs.getPrefString(getActivity(), "DEVICE_TOKEN"));
            } else {
                setupWebView(webView, cardUrl + "&ut=" + prefs.getPrefString(getActivity(), "USER_TOKEN") + "&dt=" + prefs.getPrefString(getActivity(), "DEVICE_TOKEN"));
            }
        } else {
            setupWebView(webView, cardUrl + "&ut=" + prefs.getPrefString(getActivity(), "USER_TOKEN") + "&dt=" + prefs.getPrefString(getActivity(), "DEVICE_TOKEN"));
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView(final WebView webView, String webUrl) {
        // Set before any callback can fire, so a timeout check never sees a stale false from an
        // earlier page.
        pageLoading = true;
        webView.getSettings().setSupportMultipleWindows(true);
        webView.setWebChromeClient(AppUtils.createWebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Clears the flag, which makes every pending timeout check do nothing.
                hideProgress();
                pageLoading = false;
                AppUtils.configureWebView(CardCreationFragment.this.getContext(), view);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Each page start, including loading the error page itself, schedules its own
                // 60000 ms check; starting a new page does not cancel earlier ones.
                showLoading();
                setProgressCancelable(true);
                // The check is posted on the current thread's looper, so it runs on the same
                // thread as the WebView callbacks.
                new Handler(Looper.myLooper()).postDelayed(() -> showErrorIfStillLoading(view), 60000);
            }

            // shows the error page when the card page has not finished loading in time.
            private void showErrorIfStillLoading(WebView view) {
                // If no page has finished in the 60 seconds, the bundled error page replaces the
                // card page and the progress overlay is hidden.
                if (pageLoading) {
                    view.loadUrl("file:///android_asset/card-error.htm");
                    hideProgress();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (view.getSettings().getCacheMode() == WebSettings.LOAD_CACHE_ELSE_NETWORK && webUrl.equals(failingUrl)) {
                }
                // Loads the bundled error page for every reported error, whatever the cache mode.
                view.loadUrl("file:///android_asset/card-error.htm");
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String request) {
                // Every resource request goes through this helper. By WebViewClient rules, a null
                // return lets the WebView fetch normally, and a non-null response is used in place
                // of the network.
                return AppUtils.blankWebResourceResponse(view, request);
            }
        });
        webView.getSettings().setAllowFileAccess(true);
        // JavaScript is switched on for the card page.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // After a creation or update the cache is bypassed so the new card shows. Otherwise a
        // cached copy is used when present, and the network only when it is not.
        if (creationUpdate) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.loadUrl(" ");
            webView.reload();
        } else {
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        // Loads the tokenized card URL last, after the client and settings are in place.
        webView.loadUrl(webUrl);
        // Records a view-card event with whether the device is online at load time.
        Analytics.trackEvent(Analytics.viewCardEvent, "user_online", AppUtils.isNetworkConnected(getActivity()));
    }

    /**
     * Replaces the shared FragmentContainer and adds to the back stack under fTag, so Back returns
     * here. The onPause this causes sets refreshOnResume, so the page reloads on return.
     */
    private void openCardDetail(Fragment baseFragment, String fTag, Bundle bundle, String type, String cardKey, Organization orgModel, CardInfo card) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // The card name and organization go to the form under CARD_NAME and ORGANIZATION_MODEL;
        // cardKey becomes API_TOKEN.
        bundle.putString("CARD_NAME", type);
        bundle.putParcelable("ORGANIZATION_MODEL", orgModel);
        bundle.putParcelable("CARD_INFO_CARD", card);
        bundle.putString("API_TOKEN", cardKey);
        baseFragment.setArguments(bundle);
        ft.addToBackStack(fTag);
        ft.replace(R.id.FragmentContainer, baseFragment);
        ft.commit();
    }

    /**
     * Same replace-and-back-stack pattern as openCardDetail. Callers pass an empty string for
     * whichever of the two URLs the chosen menu item does not show.
     */
    private void openInfoFragment(Fragment baseFragment, String fTag, Bundle bundle, String feedbackUrl, String termsUrl) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        bundle.putString("CARD_FEED_BACK_URL", feedbackUrl);
        bundle.putString("CARD_TERMS_URL", termsUrl);
        baseFragment.setArguments(bundle);
        ft.addToBackStack(fTag);
        ft.replace(R.id.FragmentContainer, baseFragment);
        ft.commit();
    }

    @Subscribe
    public void onCardInfoErrorEvent(CardInfoError cardInfoErrorEvent) throws Exception {
        // A skippable error code, when the dashboard has already loaded once (SUCCESS_DASHBOARD
        // non-empty), leads to logout handling. Any other case shows a snackbar.
        if (new ErrorMessages().getSkippableErrorCodes().contains(cardInfoErrorEvent.getErrorCode()) && !prefs.getPrefString(getActivity(), "SUCCESS_DASHBOARD").isEmpty()) {
            AppUtils.handleLogoutByMessage(getActivity(), prefs, cardInfoErrorEvent.getErrorCode(), cardInfoErrorEvent.getErrorMessage());
        } else {
            AppUtils.showSnackbarOnLayout(coordinatorLayout, ErrorMessages.getErrorMessage(getActivity(), cardInfoErrorEvent.getErrorCode(), cardInfoErrorEvent.getErrorMessage()), true);
        }
    }

    @Subscribe
    public void onCardInfoServerEvent(CardInfoSuccess cardInfoSuccess) throws Exception {
        // Only a "success" status, in any letter case, is acted on; other statuses are ignored.
        if (cardInfoSuccess.getResponse().getStatus().equalsIgnoreCase("success")) {
            if (editPending) {
                editPending = false;
                // CardEditFragment.TAG is only the back-stack name here; the fragment shown is the
                // fill form with the fetched card info.
                openCardDetail(new CardDetailFillFormFragment(), CardEditFragment.TAG, new Bundle(), cardInfoSuccess.getResponse().getCardInfo().getCardName(), cardName, organizationModel, cardInfoSuccess.getResponse().getCardInfo());
            } else {
                // A success with no edit pending refreshes the widget prefs from the fetched card.
                bindCardData(cardInfoSuccess);
            }
        }
    }

    @Subscribe
    public void onCheckUserErrorEvent(CheckUserErrorEvent checkUserErrorEvent) throws Exception {
        // Unlike the card-info and delete handlers, a skippable code after a loaded dashboard is
        // silently ignored here, with no logout and no snackbar.
        if (!new ErrorMessages().getSkippableErrorCodes().contains(checkUserErrorEvent.getErrorCode()) || prefs.getPrefString(getActivity(), "SUCCESS_DASHBOARD").isEmpty()) {
            AppUtils.showSnackbarOnLayout(coordinatorLayout, ErrorMessages.getErrorMessage(getActivity(), checkUserErrorEvent.getErrorCode(), checkUserErrorEvent.getErrorMessage()), true);
        }
    }

    @Subscribe
    public void onCheckUserServerEvent(CheckUserSuccessEvent checkUserResponse) {
        // The token is stored first because the unlink call below reads it back from prefs.
        prefs.putPrefString(getActivity(), "AUTH_TOKEN", checkUserResponse.getResponse().getData().getAuthToken());
        startUnlinkCard(getActivity(), "YOUR_APP_ID", AppUtils.getAppVersionString(getActivity(), false), getActivity().getResources().getString(R.string.app_type), prefs.getPrefString(getActivity(), "AUTH_TOKEN"), new DeviceIdProvider().getDeviceId(getActivity()), prefs.getPrefString(getActivity(), "USER_TOKEN"), prefs.getPrefString(getActivity(), "DEVICE_TOKEN"), cardId);
    }

    @Subscribe
    public void onDashboardDataErrorEvent(DashboardErrorEvent dashboardDataErrorEvent) throws Exception {
        // Same silent-skip rule as onCheckUserErrorEvent.
        if (!new ErrorMessages().getSkippableErrorCodes().contains(dashboardDataErrorEvent.getErrorCode()) || prefs.getPrefString(getActivity(), "SUCCESS_DASHBOARD").isEmpty()) {
            AppUtils.showSnackbarOnLayout(coordinatorLayout, ErrorMessages.getErrorMessage(getActivity(), dashboardDataErrorEvent.getErrorCode(), dashboardDataErrorEvent.getErrorMessage()), true);
        }
    }

    @Subscribe
    public void onDashboardDataResponseEvent(SyncResult syncResult) {
        // A native-card config turns dark mode on, clears every fragment, and opens the native
        // detail fragment for the card whose key matches cardId.
        if (syncResult.getResponse().getConfig().isNativeCard()) {
            AppState.getSharedInstance().setDarkMode(true);
            for (Fragment fragment : getActivity().getSupportFragmentManager().getFragments()) {
                if (fragment != null) {
                    // Each fragment is removed in its own commit.
                    getActivity().getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                }
            }
            AppUtils.openCardFragment(getActivity(), new CardDetailFragment3(), "CardDetailNativeFragment", new Bundle(),
                    false, dashboardHelper.findCardByKey(syncResult.getResponse().getCards(), cardId));
        } else {
            AppState.getSharedInstance().setDarkMode(false);
            try {
                // When cardId is no longer in the dashboard's card list, all fragments are
                // removed, the email-verified flag is reset, and the activity goes back. Any
                // exception is logged.
                if (!dashboardHelper.containsCardKey(syncResult.getResponse().getCards(), cardId)) {
                    for (Fragment fragment : getActivity().getSupportFragmentManager().getFragments()) {
                        if (fragment != null) {
                            getActivity().getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                        }
                    }
                    if (AppState.getSharedInstance().isEmailVerified()) {
                        AppState.getSharedInstance().setEmailVerified(false);
                    }
                    getActivity().onBackPressed();
                }

            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }

    }

    @Subscribe
    public void onDeleteCardEvent(UnlinkResult cardUnLinkResponse) {
        // Only a "success" status starts verification. The leftover failure cause is removed so
        // the "attempt" event carries none.
        if (cardUnLinkResponse.getUnLinkDataResponse().getStatus().equalsIgnoreCase("success")) {
            map.remove("cause");
            map.put("status", "attempt");
            Analytics.trackEventMap(Analytics.removeCardEvent, map);
            // Opens email verification for a result, tagged with CardDetailFragment as the calling
            // class.
            AppUtils.startActivityForResultWithExtra(getActivity(), EmailVerifyCodeActivity.class, new Bundle(), "CLASS_TAG", "CardDetailFragment", 37, true);
        }
    }

    @Subscribe
    public void onDeleteCardEventError(DeleteCardErrorEvent cardUnLinkErrorEvent) throws Exception {
        // Same logout-or-snackbar choice as onCardInfoErrorEvent. The failure is tracked
        // afterwards on both paths, with the shown message as its cause.
        if (new ErrorMessages().getSkippableErrorCodes().contains(cardUnLinkErrorEvent.getErrorCode()) && !prefs.getPrefString(getActivity(), "SUCCESS_DASHBOARD").isEmpty()) {
            AppUtils.handleLogoutByMessage(getActivity(), prefs, cardUnLinkErrorEvent.getErrorCode(), cardUnLinkErrorEvent.getErrorMessage());
        } else {
            AppUtils.showSnackbarOnLayout(coordinatorLayout, ErrorMessages.getErrorMessage(getActivity(), cardUnLinkErrorEvent.getErrorCode(), cardUnLinkErrorEvent.getErrorMessage()), true);
        }
        map.put("status", "failure");
        map.put("cause", ErrorMessages.getErrorMessage(getActivity(), cardUnLinkErrorEvent.getErrorCode(), cardUnLinkErrorEvent.getErrorMessage()));
        Analytics.trackEventMap(Analytics.removeCardEvent, map);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every handled item still falls through to the super result, so the return value is
        // whatever the base class gives.
        switch (item.getItemId()) {
            case R.id.give_feed_back:
                // Feedback and terms share one fragment; an empty string for the other URL tells
                // it which page is shown.
                openInfoFragment(new CardFeedbackTermsFragment(), CardFeedbackTermsFragment.screenName, new Bundle(), feedbackUrl2, "");
                break;
            case R.id.term_of_use:
                openInfoFragment(new CardFeedbackTermsFragment(), CardFeedbackTermsFragment.screenName, new Bundle(), "", termsUrl);
                break;
            case R.id.get_help:
                // Reads support data from cardModel, so it needs the card arguments to have been
                // present.
                AppUtils.openSupportFragment(new HelpContactInfoFragment(), getActivity(), new Bundle(), cardModel.getSupport(), cardModel.getOrganization(), cardModel.getCardFeedbackUrl(), HelpContactInfoFragment.defaultHeading);
                break;
            case R.id.delete_card:
                // Nothing is deleted until the user confirms. Only the positive button starts the
                // user check, and the other callbacks do nothing.
                new MessageDialog(getActivity(), getResources().getString(R.string.delete_card),
                        getResources().getString(R.string.are_you_sure_you_want_to_delete_),
                        getActivity().getResources().getString(R.string.yes_continue),
                        getActivity().getResources().getString(R.string.no_thanks),
                        new UpdateDialogCallback() {
                            @Override
                            public void onPositiveButtonClick() {
                                startDeleteCard(getActivity(), "YOUR_APP_ID", AppUtils.getAppVersionString(getActivity(), false), getActivity().getResources().getString(R.string.app_type), prefs.getPrefString(getActivity(), "EMAIL_ID"), new DeviceIdProvider().getDeviceId(getActivity()));
                            }

                            @Override
                            public void onNegativeButtonClick() {

                            }

                            @Override
                            public void onTextUrlClick(CharSequence text) {

                            }

                            @Override
                            public void onPositiveButtonClick(int companyCount, String organizationID, String organizationName, Organization organizationModel) {

                            }
                        });
                break;
            case R.id.edit_card:
                // Non-editable or missing cards get a toast. Otherwise editPending is set first,
                // so the fetched card info opens the form.
                if (cardModel != null && cardModel.getCardEditable()) {
                    editPending = true;
                    startEditCard(getActivity(), "YOUR_APP_ID", AppUtils.getAppVersionString(getActivity(), false), getActivity().getResources().getString(R.string.app_type), cardName, cardId, prefs.getPrefString(getActivity(), "USER_TOKEN"), prefs.getPrefString(getActivity(), "DEVICE_TOKEN"));
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.message_card_is_not_editable), Toast.LENGTH_SHORT).show();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Marks that the next onResume must rerun initContent.
        refreshOnResume = true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (cardModel != null) {
            // Reduces to: a support object exists and at least one of email, website or phone is
            // non-null. For example, support with only a phone shows the help item.
            if (cardModel.getSupport() != null && ((cardModel.getSupport().getEmail() != null && cardModel.getSupport().getWebsite() != null && cardModel.getSupport().getPhone() != null) || cardModel.getSupport().getEmail() != null || cardModel.getSupport().getWebsite() != null || cardModel.getSupport().getPhone() != null)) {
                menu.findItem(R.id.get_help).setVisible(true);
            } else {
                menu.findItem(R.id.get_help).setVisible(false);
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // False on the first resume after creation, so the page loads only once. After any pause
        // initContent runs again, reloading the page and requesting dashboard data.
        if (refreshOnResume) {
            initContent();
        }
    }
}
