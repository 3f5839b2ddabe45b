/*
 * Drives the ID card dashboard and the card issuing and unlinking flows. The start methods store
 * the activity, snackbar layout, listener and card they are given in fields, then pass the request
 * to a service object. The result handlers later read those same fields to stop the loading state,
 * show an error or log out, and open the next card-creation fragment, so startCardIssue or
 * startEmailVerification must run before their handlers. It also keeps the dashboard card list: it
 * saves date-sorted cards as JSON per region, reloads them without duplicate ids plus a trailing
 * blank card, and fills the ID card widget preferences. Many public methods are aliases that
 * forward to one of these.
 */
package app.idcard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentActivity;

import app.account.Card;
import app.account.CardField;
import app.analytics.Analytics;
import app.animation.ViewSlideOut;
import app.card.issue.CardEventListener;
import app.card.issue.CardResult;
import app.card.issue.CardSubmitter;
import androidx.fragment.app.Fragment;
import app.card2.CardEditFragment;
import app.card2.CardCreateFragment;
import app.card2.CreateCardSecurityQuestionsFragment;
import app.card2.CreateCardUploadPhotoFragment;
import app.cardinfo.CardInfoError;
import app.cardinfo.CardInfoSuccess;
import app.database.IdeeDatabaseHelper;
import app.image.ImageLoader;
import app.util.ErrorLogger;
import app.model.Organization;
import app.model.user.AuthPresenter;
import app.model.user.AuthView;
import app.model.user.CheckUserErrorEvent;
import app.model.user.CheckUserSuccessEvent;
import rb.NotificationRepository;
import app.account.SharedPreferenceData;
import app.region.EmailRegistrationApi;
import app.util.AppUtils;
import app.barcode.BarcodeGenerator;
import app.util.DateUtils;
import app.util.DeviceIdProvider;
import app.util.ErrorMessages;

import account.AccountManager;
import account.DeleteCardErrorEvent;
import account.UnlinkResult;

import com.dorbedex.dorbedex.AppState;
import com.dorbedex.dorbedex.EmailVerifyCodeActivity;
import com.dorbedex.dorbedex.Id123Application;

import io.id123.unionid.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import androidx.appcompat.app.AppCompatActivity;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Subscribe;

/**
 * State lives in plain fields that each start method overwrites, so a second flow started before
 * the first one's result arrives sends that result's snackbars and fragments to the newer screen.
 */
public class IdCardController {
    /**
     * Set by startEmailVerification and handed to the listener in onAuthTokenResult.
     */
    private String currentCardId;
    /**
     * Set by startCardIssue and startEmailVerification; the handlers use it for preference reads
     * and error text, so it is null until one of those has run.
     */
    private Context context;
    /**
     * The card passed to startCardIssue; its API token goes to the setup fragments opened by
     * onCardIssueResult.
     */
    private Card cardInfo;
    /**
     * When true, the next successful issue result continues the setup flow instead of filling the
     * widgets; onCardIssueResult clears it on that result.
     */
    private boolean firstTimeSetup = false;
    /**
     * The same object as context, cast when a start method runs, so that context must be a
     * FragmentActivity or the cast throws ClassCastException.
     */
    private FragmentActivity fragmentActivity;
    /**
     * Card id from startUnlinkCard, passed on to the email verification screen once the unlink
     * authentication succeeds.
     */
    private String pendingCardId;
    /**
     * Listener whose loading state every result handler toggles; null until startCardIssue or
     * startEmailVerification stores one.
     */
    private CardEventListener serverClient;
    private Organization cardService;

    /**
     * Every start method that takes a layout overwrites this, so error snackbars appear on the
     * layout of the latest request.
     */
    private CoordinatorLayout coordinatorLayout;

    /**
     * Lives as long as the controller and is shared by both unlink handlers; keys are overwritten
     * but never removed, so a "cause" put on a failure is still in the map on later events.
     */
    private final HashMap<String, Object> analyticsParams = new HashMap<>();

    /**
     * Starts true and is never set back, so disableClickOnce acts only on its first call for this
     * controller.
     */
    private boolean awaitingNavigation = true;

    /**
     * Default instance; startCardIssue and startEmailVerification replace it with the caller's
     * instance.
     */
    private SharedPreferenceData sharedPref = new SharedPreferenceData();

    /**
     * Returns the distinct tokens for which DateUtils.isAfter(now, stored token_time_stamp) holds.
     * Example: tokens [a, b, a], where only a passes: the set gives {a, b}, a is moved to the end,
     * b is removed, and a is moved again, giving [a].
     */
    private ArrayList<String> filterValidTokens(ArrayList<String> tokens, IdeeDatabaseHelper db) {
        DateUtils dateUtils = new DateUtils();
        String currentTime;
        Set<String> uniqueStrings = new HashSet<>(tokens);
        // Starting from the de-duplicated list means a token that passes is kept once, even if it
        // appears several times in the input.
        ArrayList<String> validTokenList = new ArrayList<>(uniqueStrings);
        try {
            // Walks the original list, duplicates included, so a repeated token is checked again
            // and moved to the end each time it passes.
            for (int i = 0; i < tokens.size(); i++) {
                // The current time is read again for each token, so a long loop compares later
                // tokens against a slightly later time.
                currentTime = dateUtils.nowIso();
                String tokenTimeStamp = db.getSsoValue(tokens.get(i), "token_time_stamp");
                String tokenStatus = db.getSsoValue(tokens.get(i), "token_status");

                boolean isLocalRecent = dateUtils.isAfter(currentTime, tokenTimeStamp);

                if (isLocalRecent) {
                    // Removing before adding moves a passing token to the end without duplicating
                    // it; the passing tokens end up in the order in which the input last mentions
                    // them.
                    validTokenList.remove(tokens.get(i));
                    validTokenList.add(tokens.get(i));
                } else {
                    validTokenList.remove(tokens.get(i));
                }
            }
        } catch (Exception e) {
            // If a database read or date parse throws, the loop stops and the list is returned as
            // it stands, still holding the tokens that had not yet been checked.
            ErrorLogger.logError(e);
        }

        return validTokenList;
    }

    // Stores the issued card's details for the ID card widgets and refreshes them
    private void showIdCardWidgets(Activity activity, CardInfoSuccess cardInfoSuccess) throws Exception {
        // The expired flag is written through the activity argument, while the other keys go
        // through the context field that a start method stored.
        sharedPref.putBoolean(activity, "ID_CARD_WIDGETS_EXPIRED", false);
        sharedPref.putString(context, "ID_CARD_WIDGETS_INSTITUTE_NAME", cardInfoSuccess.getResponse().getCardData().getOrganizationName());
        sharedPref.putString(context, "ID_CARD_WIDGETS_CARD_ID", cardInfoSuccess.getResponse().getCardData().getCardId());
        sharedPref.putString(context, "ID_CARD_WIDGETS_CARD_NAME", cardInfoSuccess.getResponse().getCardData().getInstituteName());
        // Writes an empty placeholder first, so the barcode key exists before the background
        // thread replaces it with the rendered image.
        sharedPref.putString(context, "ID_CARD_WIDGETS_BARCODE", AppUtils.encodeBitmap(null));
        // The barcode image is rendered in the background and stored when ready
        new Thread(() -> generateBarcode(cardInfoSuccess)).start();
        sharedPref.putString(context, "ID_CARD_WIDGETS_BARCODE_TYPE", cardInfoSuccess.getResponse().getCardData().getBarcodeType());
        // Field keys (positions) match case-insensitively and fields with a null key are skipped. A later
        // field of the same key overwrites an earlier one. Keys for positions absent from this card
        // keep whatever value they held before.
        for (int i = 0; i < cardInfoSuccess.getResponse().getCardData().getFields().size(); i++) {
            // The fields list is cast element by element, so any element that is not a CardField
            // throws ClassCastException and stops the whole method.
            CardField field = (CardField) cardInfoSuccess.getResponse().getCardData().getFields().get(i);
            if (field.getFieldKey() != null) {
                if (field.getFieldKey().equalsIgnoreCase("thumb")) {
                    sharedPref.putString(context, "ID_CARD_WIDGETS_URL_PHOTO", field.getValue());
                }
                if (field.getFieldKey().equalsIgnoreCase("primary-1")) {
                    sharedPref.putString(context, "ID_CARD_WIDGETS_PRIMARY_1_LABEL", field.getLabel());
                    sharedPref.putString(context, "ID_CARD_WIDGETS_PRIMARY_1", field.getValue());
                    sharedPref.putString(context, "ID_CARD_WIDGETS_PRIMARY_1_DATE_FORMAT", field.getDateFormat());
                }
                if (field.getFieldKey().equalsIgnoreCase("barcode-id")) {
                    sharedPref.putString(context, "ID_CARD_WIDGETS_BARCODE_ID_LABEL", field.getLabel());
                    sharedPref.putString(context, "ID_CARD_WIDGETS_BARCODE_ID", field.getValue());
                }
                if (field.getFieldKey().equalsIgnoreCase("sec-1")) {
                    sharedPref.putString(context, "ID_CARD_WIDGETS_SEC_ID_LABEL", field.getLabel());
                    sharedPref.putString(context, "ID_CARD_WIDGETS_BARCODE_SEC_ID", field.getValue());
                    sharedPref.putString(context, "ID_CARD_WIDGETS_SEC_ID_DATE_FORMAT", field.getDateFormat());
                }
            }
        }
        // Refreshes the widgets from the values stored above.
        AppUtils.updateIdCardWidgets(activity);
    }

    // Cards with the same id compare as equal; any other pair counts as greater
    private static int compareCardsByKeySafe(Object o1, Object o2) {
        // Returns 1 when either id is null, so removeDuplicateCards never treats a card without an
        // id as a duplicate. For example, two cards with null ids are both kept.
        Card first = (Card) o1;
        if (first.getCardId() != null) {
            Card second = (Card) o2;
            if (second.getCardId() != null && first.getCardId().equalsIgnoreCase(second.getCardId())) {
                return 0;
            }
        }
        return 1;
    }

    /**
     * Orders cards by id ignoring case, so cards with the same id compare as equal. Throws
     * NullPointerException when either card's id is null.
     */
    private static int compareCardsByKey(Object o1, Object o2) {
        return ((Card) o1).getCardId().compareToIgnoreCase(((Card) o2).getCardId());
    }

    /**
     * Runs on the thread started by showIdCardWidgets. It writes the encoded barcode bitmap over
     * the placeholder.
     */
    private void generateBarcode(CardInfoSuccess cardInfoSuccess) {
        try {
            // Spaces are stripped from the value before encoding, for example "1234 5678" becomes
            // "12345678", and the barcode type name picks the format.
            Bitmap barcode = new BarcodeGenerator().generate(cardInfoSuccess.getResponse().getCardData().getBarcodeValue().replace(" ", ""), new BarcodeGenerator().fromName(cardInfoSuccess.getResponse().getCardData().getBarcodeType()));
            sharedPref.putString(context, "ID_CARD_WIDGETS_BARCODE", AppUtils.encodeBitmap(barcode));
        } catch (Exception e) {
            ErrorLogger.logError(e);
            // Any failure, including a null barcode value or an unknown type name, is logged and
            // leaves the empty placeholder in place.
            sharedPref.putString(context, "ID_CARD_WIDGETS_BARCODE", AppUtils.encodeBitmap(null));
        }
    }

    // Newest date first
    private static int compareCardsByDate(Card first, Card second) {
        // When either date is null the pair compares as equal, so those cards keep no fixed place
        // relative to dated ones; saveSortedCardFields catches a sort that throws.
        if (second.getDate() != null && first.getDate() != null) {
            return second.getDate().compareTo(first.getDate());
        }
        return 0;
    }

    /**
     * Handles the unlink authentication reply for the card stored by startUnlinkCard; a status
     * other than "success" does nothing beyond clearing the loading state.
     */
    public void onUnlinkAuthResult(UnlinkResult unlinkResult) {
        // Turning loading on and then off leaves the listener's loading state off.
        serverClient.setLoading(true);
        serverClient.setLoading(false);
        if (unlinkResult.getResponse().getStatus().equalsIgnoreCase("success")) {
            analyticsParams.put("status", "attempt");
            Analytics.logEvent(Analytics.UNLINK_CARD_EVENT, analyticsParams);
            // Opens the email verification screen with pendingCardId under the "CLASS_TAG" extra,
            // so startUnlinkCard must have run first or the extra is null.
            AppUtils.startActivityWithExtras(fragmentActivity, EmailVerifyCodeActivity.class, new Bundle(), "CLASS_TAG", pendingCardId, 37, true);
        }
    }

    /**
     * A skippable error code logs the user out only when "SUCCESS_DASHBOARD" is non-empty; every
     * other case shows the error text in a snackbar.
     */
    public void onUnlinkAuthError(DeleteCardErrorEvent errorEvent) {
        serverClient.setLoading(true);
        serverClient.setLoading(false);
        if (new ErrorMessages().getSkippableErrorCodes().contains(errorEvent.getErrorCode()) && !sharedPref.getString(context, "SUCCESS_DASHBOARD").isEmpty()) {
            AppUtils.handleLogoutByMessage(fragmentActivity, sharedPref, errorEvent.getErrorCode(), errorEvent.getErrorMessage());
        } else {
            AppUtils.showSnackbarOnLayout(coordinatorLayout, ErrorMessages.getErrorMessage(fragmentActivity, errorEvent.getErrorCode(), errorEvent.getErrorMessage()), true);
        }
        // The failure is logged with the same resolved message that the user sees as its cause.
        analyticsParams.put("status", "failure");
        analyticsParams.put("cause", ErrorMessages.getErrorMessage(fragmentActivity, errorEvent.getErrorCode(), errorEvent.getErrorMessage()));
        Analytics.logEvent(Analytics.UNLINK_CARD_EVENT, analyticsParams);
    }

    public void onTokenRefreshSuccess(RefreshSuccessEvent event) {
    }

    public void onTokenRefreshError(RefreshErrorEvent event) {
    }

    /**
     * Starts a token refresh only when at least one tag passes filterValidTokens, and passes the
     * handler the filtered list instead of the raw tags.
     */
    public void refreshSsoTokens(Context context, CoordinatorLayout coordinatorLayout, RefreshTokenHandler refreshTokenHandler, String cardId, String region, String userEmail, String userSecret, ArrayList<String> tags, String emailToken, String verificationStatus, String deviceType, String deviceId, String emailId, String latestAppVersion, IdeeDatabaseHelper db) {
        // The filter runs once here for the non-empty test and again for the argument, so the
        // database is read twice for each tag.
        if (tags != null && tags.size() > 0 && filterValidTokens(tags, db).size() > 0) {
            // The snackbar layout is stored only when a refresh actually starts.
            this.coordinatorLayout = coordinatorLayout;
            refreshTokenHandler.start(context, cardId, region, userEmail, userSecret, filterValidTokens(tags, db), verificationStatus, emailToken, deviceType, deviceId, emailId, latestAppVersion, db, sharedPref.getString(context, "DEFAULT_REGION"));
        }
    }

    /**
     * Registers the user's emails with the registration API: the emails stored in the database, or
     * when there are none, the primary email from preferences followed by any alternate emails.
     */
    public void registerEmails(Context context, String region, String emailId, String deviceType, String authToken, String appVersion, AuthView authView, EmailRegistrationApi registrationApi, IdeeDatabaseHelper db) {
        ArrayList emails = db.getAllUserEmails();
        // Without stored emails, send the primary and alternate emails
        if (emails == null || emails.size() == 0) {
            emails = new ArrayList<>();
            // Whatever "EMAIL_ID" holds is added as given, even when it is empty.
            emails.add(sharedPref.getString(context, "EMAIL_ID"));
            ArrayList<String> alternateEmails = sharedPref.getStringList("ALTERNATE_EMAILS");
            if (alternateEmails != null) {
                emails.addAll(alternateEmails);
            }
        }
        // The device id comes from DeviceIdProvider and the default region from preferences, next
        // to the region and email arguments.
        registrationApi.register(context, "YOUR_APP_ID", region, emailId, deviceType, authToken, new DeviceIdProvider().getDeviceId(context), sharedPref.getString(context, "DEFAULT_REGION"), emails, authView);
    }

    /**
     * Drops the toolbar shadow, hides the search menu item when one is given and hides the search
     * layout; any exception is logged, not thrown.
     */
    public void hideSearchBar(Toolbar toolbar, MenuItem searchItem, RelativeLayout searchLayout, boolean isSearching) {
        try {
            toolbar.setElevation(0.0F);
            if (searchItem != null) {
                searchItem.setVisible(false);
            }
            searchLayout.setVisibility(View.GONE);
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * Shows the user's name and profile photo. It needs the name and photo keys in preferences and
     * the cached photo fields in the database.
     */
    public void bindUserProfile(final Context context, TextView txtName, ImageView userIcon, SharedPreferenceData sharedPref, IdeeDatabaseHelper db) {
        Activity activity = (Activity) context;

        // Set user's name
        String userName = !sharedPref.getString(context, "USER_FIRST_NAME").isEmpty() && (!sharedPref.getString(context, "USER_FIRST_NAME").equalsIgnoreCase("null") && !sharedPref.getString(context, "USER_LAST_NAME").isEmpty()) && !sharedPref.getString(context, "USER_LAST_NAME").equalsIgnoreCase("null")
                ? sharedPref.getString(context, "USER_FIRST_NAME") + " " + sharedPref.getString(context, "USER_LAST_NAME")
                : sharedPref.getString(context, (AppUtils.isNullOrEmpty(sharedPref.getString(context, "USER_FULL_NAME")) ? "EMAIL_ID_DASHBOARD" : "USER_FULL_NAME"));
        // The full name is used only when first and last name are both non-empty and neither is
        // the text "null". Example: first "Ann" and last "null" falls back to USER_FULL_NAME, or
        // to EMAIL_ID_DASHBOARD when that is empty.
        txtName.setText(userName);

        // Set user's profile photo
        Bitmap userPhotoBitmap = null;
        // With no photo URL stored, the method skips to the end and sets a null bitmap, clearing
        // the icon.
        if (!AppUtils.isNullOrEmpty(sharedPref.getString(context, "USER_PROFILE_PHOTO"))) {
            Runnable loadImageRunnable;
            // Load from the URL when it differs from the cached photo
            if (!sharedPref.getString(context, "USER_PROFILE_PHOTO").equalsIgnoreCase(db.getUserField("user_photo"))) {
                loadImageRunnable = new Runnable() {
                    public void run() {
                        // Runs through post so that the icon's height and width are read after
                        // layout, when they are non-zero.
                        ImageLoader.getInstance().loadImage(sharedPref.getString(context, "USER_PROFILE_PHOTO"), userIcon, userIcon.getHeight(), userIcon.getWidth(), 0);
                    }
                };
                userIcon.post(loadImageRunnable);
                // Returns early, leaving the current image in place until the loader finishes.
                return;
            }

            // Otherwise use the cached photo bytes, falling back to the URL
            byte[] photoBytes = db.getUserBlob("user_photo_byte_array");
            if (photoBytes == null) {
                loadImageRunnable = new Runnable() {
                    public void run() {
                        ImageLoader.getInstance().loadImage(sharedPref.getString(context, "USER_PROFILE_PHOTO"), userIcon, userIcon.getHeight(), userIcon.getWidth(), 0);
                    }
                };
                userIcon.post(loadImageRunnable);
                return;
            }

            // The cached bytes are used only when the stored URL matches the database's user_photo
            // field, so a changed URL is always loaded afresh.
            userPhotoBitmap = AppUtils.decodeBitmapBytes(photoBytes);
        }
        // Clears the image when no photo is set
        userIcon.setImageBitmap(userPhotoBitmap);
    }

    /**
     * Shows a failed dashboard load to the user. Skippable error codes either log the user out or
     * show a snackbar; other errors show a snackbar and switch to the network layout when no cards
     * are stored.
     */
    public void loadDashboardCards(final Context context, final LinearLayout llNoCards, final LinearLayout llNetwork, final RelativeLayout rlCardsContainer, boolean searchApi, ImageView crossIcon, DashboardErrorEvent result, IdeeDatabaseHelper db, SharedPreferenceData sharedPref, LoadingView loadingView, CoordinatorLayout coordinatorLayout) {
        // Stops the pull-to-refresh spinner first, whatever the error.
        loadingView.setRefreshing(false);

        // A skippable code logs out only when a successful dashboard response has been stored;
        // before that it is only shown as a snackbar.
        if (new ErrorMessages().getSkippableErrorCodes().contains(result.getErrorCode())) {
            if (!sharedPref.getString(context, "SUCCESS_DASHBOARD").isEmpty()) {
                try {
                    AppUtils.handleLogoutByMessage(context, sharedPref, result.getErrorCode(), result.getErrorMessage());
                } catch (Exception e) {
                    ErrorLogger.logError(e);

                }
            } else {
                AppUtils.showSnackbarOnLayout(coordinatorLayout, ErrorMessages.getErrorMessage(context, result.getErrorCode(), result.getErrorMessage()), true);
            }
        } else {
            // If connected and there are no stored cards to display
            if (AppUtils.isNetworkConnected(context) &&
                    db.getCardFieldsJson(sharedPref.getString(context,"DEFAULT_REGION")) != null &&
                    db.getCardFieldsJson(sharedPref.getString(context,"DEFAULT_REGION")).length() == 0) {
                // Hide existing cards
                rlCardsContainer.setVisibility(View.GONE);
                // With showNetwork false, toggleLayoutVisibility makes llNetwork visible and
                // leaves llNoCards as it is.
                toggleLayoutVisibility(llNoCards, llNetwork, false);
            }

            try {
                // Show error message in snackbar
                String msg = ErrorMessages.getErrorMessage(context, result.getErrorCode(), result.getErrorMessage());
                // The snackbar is shown for every non-skippable error, before the no-connection
                // check below.
                AppUtils.showSnackbarOnLayout(coordinatorLayout, msg, true);

                // The resolved message is compared with this exact English text, ignoring case, so
                // a differently worded or translated message skips the layout change.
                if (msg != null && msg.equalsIgnoreCase("No Internet Connection!")) {
                    // Show network error layout and hide cards layout
                    if (db.getCards(sharedPref.getString(context,"DEFAULT_REGION")) != null &&
                            db.getCards(sharedPref.getString(context,"DEFAULT_REGION")).size() == 0) {
                        // Applies only when the region's stored card list exists and is empty; if
                        // there are stored cards, they stay visible.
                        llNetwork.setVisibility(View.VISIBLE);
                        rlCardsContainer.setVisibility(View.GONE);
                        crossIcon.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                ErrorLogger.logError(e);
            }
        }

    }

    /**
     * setSupportActionBar installs the toolbar, so the action bar calls after it are not null; the
     * home icon shows without the up arrow and with an empty title.
     */
    public void setupToolbar(AppCompatActivity act, Toolbar cardToolbar) {
        act.setSupportActionBar(cardToolbar);
        act.getSupportActionBar().setDisplayShowHomeEnabled(true);
        act.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        act.getSupportActionBar().setTitle("");
    }

    /**
     * With showNetwork true it shows the first layout and hides the second; with false it only
     * makes the second layout visible and changes nothing else.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void toggleLayoutVisibility(LinearLayout layoutToShow, LinearLayout layoutToHide, boolean showNetwork) {
        if (showNetwork) {
            // Show layoutToShow and hide layoutToHide.
            layoutToShow.setVisibility(View.VISIBLE);
            layoutToHide.setVisibility(View.GONE);
        } else {
            // Show layoutToHide.
            layoutToHide.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Slides the view out, sets a white light status bar and makes the view neither clickable nor
     * focusable, once for this controller.
     */
    public void disableClickOnce(Context context, View view) {
        Activity activity = (Activity) context;

        if (awaitingNavigation) { // Runs only once while the flag is set.
            // Cleared before any view work, so a second call that arrives while the slide
            // animation runs does nothing.
            awaitingNavigation = false;

            ViewSlideOut viewSlideOut = new ViewSlideOut();
            viewSlideOut.slideOutAndHide(view);
            // The context must be an Activity, because it is cast to one for the status bar
            // change.
            AppUtils.setLightStatusBar(view, activity, context.getResources().getColor(R.color.white));
            view.setClickable(false); // Disable further interaction with the view

            view.setFocusable(false);
        }
    }

    /**
     * Replaces the region's stored card JSON with the given cards, newest first; an empty list
     * clears the region's rows.
     */
    public void saveSortedCardFields(ArrayList<Card> cards, IdeeDatabaseHelper db, String defaultRegion) {
        try {
            if (cards.size() == 0) {
                db.deleteByRegion("iDeeDashboardCardFieldsJsonInfo", defaultRegion);
            }
            if (cards.size() > 0) {
                try {
                    // Sorts the caller's list in place, so the caller sees the new order; if the
                    // sort throws, it is logged and the list is saved as it stands.
                    Collections.sort(cards, (o1, o2) -> compareCardsByDate(o1, o2));

                } catch (Exception e) {
                    ErrorLogger.logError(e);

                }
                // Gson serializes each Card's fields into a JSON tree; this is the form that
                // loadCardsFromStorage reads back.
                JsonArray cardFields = new GsonBuilder().create().toJsonTree(cards).getAsJsonArray();

                // Deleting before saving leaves the region with exactly this list instead of
                // adding to earlier rows.
                db.deleteByRegion("iDeeDashboardCardFieldsJsonInfo", defaultRegion);
                db.saveCardFields(cardFields, defaultRegion);
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);

        }
    }

    /**
     * Stores the snackbar layout and asks the refresher for an SSO token for the card and request
     * type, adding the default region from preferences.
     */
    public void startCardRequest(Context context, CoordinatorLayout coordinatorLayout, SsoTokenRefresher requestService, String region, String emailId, String deviceType, String deviceId, String authToken, String cardId, String requestType, String appVersion, AuthView authView) {
        this.coordinatorLayout = coordinatorLayout;
        requestService.refreshSsoToken(context, region, emailId, deviceType, deviceId, authToken, cardId, requestType, appVersion, authView, sharedPref.getString(context, "DEFAULT_REGION"));
    }

    /**
     * Stores everything the issue result handlers read later, then sends the "initialize" request
     * for the card with its API token, id, template and institute.
     */
    public void startCardIssue(Context context, SharedPreferenceData sharedPref, CardSubmitter submitter, String region, String emailId, String deviceType, Card card, String deviceId, String authToken, boolean firstTimeSetup, CardEventListener cardEventListener, CoordinatorLayout coordinatorLayout, AuthView authView) {
        this.sharedPref = sharedPref;
        this.firstTimeSetup = firstTimeSetup;
        this.cardInfo = card;
        this.context = context;
        this.fragmentActivity = (FragmentActivity) context;
        this.coordinatorLayout = coordinatorLayout;
        this.serverClient = cardEventListener;
        // A verified email also clears the passcode requirement and asks the server for the
        // "upload-photo" step; otherwise that argument is null.
        if (AppState.getSharedInstance().isEmailVerified()) {
            AppState.getSharedInstance().setPasscodeRequired(false);
            submitter.issueCard(this.context, region, emailId, deviceType, null, cardInfo.getApiToken(), cardInfo.getCardId(), cardInfo.getTemplateId(), deviceId, authToken, null, authView, "initialize", 0, cardInfo.getInstituteId(),
                    "upload-photo", this.sharedPref.getString(context, "DEFAULT_REGION"));
        } else {
            submitter.issueCard(this.context, region, emailId, deviceType, null, cardInfo.getApiToken(), cardInfo.getCardId(), cardInfo.getTemplateId(), deviceId, authToken, null, authView, "initialize", 0, cardInfo.getInstituteId(),
                    null, this.sharedPref.getString(context, "DEFAULT_REGION"));
        }
    }

    /**
     * Stores the state the check-user handlers read later, including the card id that
     * onAuthTokenResult passes to the listener, then checks the user by email.
     */
    public void startEmailVerification(Context context, SharedPreferenceData sharedPref, AuthPresenter presenter, String region, String emailId, String deviceType, String deviceId, String appToken, String cardId, CoordinatorLayout coordinatorLayout, CardEventListener cardEventListener, AuthView authView) {
        this.sharedPref = sharedPref;
        this.currentCardId =cardId;
        this.context = context;
        this.fragmentActivity = (FragmentActivity) context;
        this.coordinatorLayout = coordinatorLayout;
        this.serverClient = cardEventListener;
        presenter.checkUser(context, region, emailId, deviceType, deviceId, "email", appToken, authView,  sharedPref.getString(context,"DEFAULT_REGION"));
    }

    /**
     * Starts a full sync with the server for this user and device, adding the default region from
     * preferences.
     */
    public void startLinkCard(Context context, CoordinatorLayout coordinatorLayout, SyncService syncService, String region, String emailId, String authToken, String deviceType, String deviceId, AuthView authView) {
        this.coordinatorLayout = coordinatorLayout;
        syncService.syncWithServer(context, region, emailId, authToken, deviceType, deviceId, authView,  sharedPref.getString(context,"DEFAULT_REGION"));
    }

    /**
     * Unlike startLinkCard, this passes the card id instead of the default region, and the sync
     * service decides whether to run based on its own idle state.
     */
    public void startLinkCardWithId(Context context, CoordinatorLayout coordinatorLayout, SyncService syncService, String region, String emailId, String authToken, String deviceType, String deviceId, AuthView authView, String cardId) {
        this.coordinatorLayout = coordinatorLayout;
        syncService.syncIfIdle(context, region, emailId, authToken, deviceType, deviceId, authView, cardId);
    }

    /**
     * The card id is kept for onUnlinkAuthResult; the account manager is asked to authenticate for
     * an "unlink-card" action with the given contact and message details.
     */
    public void startUnlinkCard(Context context, AccountManager accountManager, String cardId, String region, String emailId, String deviceType, String deviceId, String phone, String email, String subject, String body, AuthView authView) {
        this.pendingCardId = cardId;
        accountManager.authenticateUser(context, region, emailId, deviceType, deviceId, "unlink-card", phone, email, subject, body, authView,  sharedPref.getString(context,"DEFAULT_REGION"));
    }

    /**
     * Keeps the first card for each id, comparing ids ignoring case, and keeps every card without
     * an id. It compares each card with all kept cards, so the work grows with the square of the
     * list size. Example: [X1, x1, null-id, null-id] gives [X1, null-id, null-id].
     */
    public ArrayList<Card> removeDuplicateCards(ArrayList<Card> cards) {
        ArrayList<Card> unique = new ArrayList<>();
        for (Card card : cards) {
            boolean seen = false;
            for (Card kept : unique) {
                if (compareCardsByKeySafe(card, kept) == 0) {
                    seen = true;
                    break;
                }
            }
            if (!seen) {
                unique.add(card);
            }
        }
        return unique;
    }

    /**
     * Fills cardList in place from the region's stored JSON, drops later cards whose id matches an
     * earlier one ignoring case, appends a blank Card and returns the same list object.
     */
    public ArrayList<Card> loadCardsFromStorage(Context context, IdeeDatabaseHelper db, ArrayList<Card> cardList) {
        try {
            // If no JSON is stored, toString throws NullPointerException, which is caught, and
            // cardList is returned unchanged.
            JSONArray cardsInfoArray = db.getCardFieldsJson(sharedPref.getString(context,"DEFAULT_REGION"));
            // The TypeToken carries the generic element type, so Gson builds Card objects instead
            // of maps.
            ArrayList<Card> cardList2 = (ArrayList<Card>) new Gson().fromJson(cardsInfoArray.toString(), new TypeToken<ArrayList<Card>>() {
            }.getType());

            // Clear cardList and add all cards from cardList2
            cardList.clear();
            // From here on the caller's list holds the stored cards, so an exception later leaves
            // them in it without duplicate removal or the blank card.
            cardList.addAll(cardList2);

            // Remove duplicates
            Set<Card> set = new TreeSet<>((o1, o2) -> compareCardsByKey(o1, o2));
            ArrayList<Card> unique = new ArrayList<>();
            for (Card card : cardList) {
                // TreeSet.add returns false for an id already present, so the first card wins.
                // Example: stored [A, a, B] gives [A, B] and then the blank card.
                if (set.add(card)) {
                    unique.add(card);
                }
            }
            cardList.clear();
            // The blank card is appended after de-duplication, so it is always the last item.
            cardList.addAll(unique);

            // Append an empty card as the last item
            cardList.add(cardList.size(), new Card());


        } catch (Exception e) {
            // Errors are logged, never thrown; the caller always gets cardList back.
            ErrorLogger.logError(e);

        }

        return cardList;
    }

    /**
     * Returns the first card whose id equals cardKey ignoring case, or a new blank Card when none
     * matches; a card with a null id before the match throws NullPointerException.
     */
    public Card findCardByKey(ArrayList<Card> cardList, String cardKey) {
        Card cardInfo = new Card();
        for (int index = 0; index < cardList.size(); index++) {
            if (cardList.get(index).getCardId().equalsIgnoreCase(cardKey)) {
                cardInfo = cardList.get(index);
                break;
            }
        }
        return cardInfo;
    }

    /**
     * Runs its body once per preference store: the first call records the current time in
     * "TIME_STAMP_UPDATED" and sets the flag, and later calls change nothing.
     */
    public void initFirstTimeFlag(Context context, SharedPreferenceData sharedPref) {
        if (!sharedPref.getBoolean(context, "FIRST_TIME_FUNCTION")) {
            // Change the value for future
            sharedPref.putString(context, "TIME_STAMP_UPDATED", new DateUtils().nowIso());
            sharedPref.putBoolean(context, "FIRST_TIME_FUNCTION", true);
        }
    }

    /**
     * Stores the snackbar layout and asks the notification repository for metadata.
     */
    public void startFetchCards(CoordinatorLayout coordinatorLayout, NotificationRepository notificationRepository, String region, String deviceId, java.lang.String email_id, String tag, String token, String notificationStatus, AuthView authView) {
        this.coordinatorLayout = coordinatorLayout;
        // The default region is read through the application context, because no context is passed
        // in.
        notificationRepository.fetchMetadata(region, deviceId, email_id, tag, token, notificationStatus, authView,  sharedPref.getString(Id123Application.Companion.getAppContext(),"DEFAULT_REGION"));
    }

    /**
     * Otto calls this only while the controller is registered on the bus; it opens the fragment
     * that matches the server's next action.
     */
    @Subscribe
    public void onIssueCardServerEvent(CardResult cardResult) {
        // Replies whose status is not "success" are ignored.
        if (cardResult.getResponse().getStatus().equalsIgnoreCase("success")) {
            Fragment fragment;
            FragmentActivity activity;
            String tag;
            Bundle bundle;
            // Actions are matched ignoring case: "check-card-exists" opens security questions,
            // "create-card" or "update-card" opens the edit form, "upload-photo" opens the photo
            // step, and "confirm-update" opens the create screen.
            if (cardResult.getResponse().getAction().equalsIgnoreCase("check-card-exists")) {
                fragment = new CreateCardSecurityQuestionsFragment();
                activity = fragmentActivity;
                tag = CreateCardSecurityQuestionsFragment.FRAGMENT_TAG;
                bundle = new Bundle();
            } else if (cardResult.getResponse().getAction().equalsIgnoreCase("create-card") || cardResult.getResponse().getAction().equalsIgnoreCase("update-card")) {
                fragment = new CardEditFragment();
                activity = fragmentActivity;
                tag = CardEditFragment.screenName;
                bundle = new Bundle();
            } else if (cardResult.getResponse().getAction().equalsIgnoreCase("upload-photo")) {
                fragment = new CreateCardUploadPhotoFragment();
                activity = fragmentActivity;
                tag = CreateCardUploadPhotoFragment.CARD_STEP_TAG;
                bundle = new Bundle();
            } else {
                // Any other action returns here without opening a fragment.
                if (!cardResult.getResponse().getAction().equalsIgnoreCase("confirm-update")) {
                    return;
                }
                fragment = new CardCreateFragment();
                activity = fragmentActivity;
                tag = CardCreateFragment.fragmentTag;
                bundle = new Bundle();
            }
            // Every branch opens its fragment in the stored activity with an empty bundle and
            // passes the reply's card data, API token and card name.
            AppUtils.openIssuedCardFragment(fragment, activity, tag, bundle, 0, null, null, cardResult.getResponse().getCardData(), cardResult.getResponse().getCardData().getApiToken(), false, cardResult.getResponse().getCardData().getCardName(), false, true);
        }
    }

    /**
     * Matches in the same way as findCardByKey but reports only whether a match exists; the scan
     * stops at the first match, so cards after it are never read.
     */
    public boolean containsCardKey(ArrayList<Card> cardList, String cardKey) {
        // Initialize a boolean flag to indicate if the card key is found.
        boolean cardFound = false;

        // Iterate through the list of cards.
        for (int index = 0; index < cardList.size(); index++) {
            // Check if a card's key matches the provided cardKey (case insensitive).
            if (cardList.get(index).getCardId().equalsIgnoreCase(cardKey)) {
                cardFound = true; // Set the flag to true if a match is found.
                break; // Exit the loop.
            }
        }

        return cardFound;
    }

    /**
     * Clears the loading state, then either logs the user out for a skippable code after a
     * successful dashboard or shows the resolved error in a snackbar.
     */
    public void onCardInfoError(CardInfoError cardInfoError) throws Exception {

        // Update the loading state of the active fragment
        serverClient.setLoading(true);
        serverClient.setLoading(false);

        // The two snackbar branches show the same text; only a skippable code combined with a
        // stored dashboard response leads to logout.
        if (new ErrorMessages().getSkippableErrorCodes().contains(cardInfoError.getErrorCode())) {
            if (!sharedPref.getString(context, "SUCCESS_DASHBOARD").isEmpty()) {
                AppUtils.handleLogoutByMessage(fragmentActivity, sharedPref, cardInfoError.getErrorCode(), cardInfoError.getErrorMessage());
            } else {
                AppUtils.showSnackbarOnLayout(coordinatorLayout, ErrorMessages.getErrorMessage(fragmentActivity, cardInfoError.getErrorCode(), cardInfoError.getErrorMessage()), true);
            }
        } else {
            AppUtils.showSnackbarOnLayout(coordinatorLayout, ErrorMessages.getErrorMessage(fragmentActivity, cardInfoError.getErrorCode(), cardInfoError.getErrorMessage()), true);
        }
    }

    /**
     * Same handling as onCardInfoError, but it resolves the text with the context field, which is
     * the same object as fragmentActivity.
     */
    public void onEmailVerifyResult(CardInfoError cardInfoError) {

        // Update the loading state of the active fragment for failed handling
        serverClient.setLoading(true);
        serverClient.setLoading(false);
        if (new ErrorMessages().getSkippableErrorCodes().contains(cardInfoError.getErrorCode())) {
            // Reads "SUCCESS_DASHBOARD" through a new preference helper instead of the stored one,
            // while logout still uses the stored one.
            if (!new SharedPreferenceData().getString(context, "SUCCESS_DASHBOARD").isEmpty()) {
                AppUtils.handleLogoutByMessage(context, sharedPref, cardInfoError.getErrorCode(), cardInfoError.getErrorMessage());
            } else {
                AppUtils.showSnackbarOnLayout(coordinatorLayout, ErrorMessages.getErrorMessage(context, cardInfoError.getErrorCode(), cardInfoError.getErrorMessage()), true);
            }
        } else {
            AppUtils.showSnackbarOnLayout(coordinatorLayout, ErrorMessages.getErrorMessage(context, cardInfoError.getErrorCode(), cardInfoError.getErrorMessage()), true);
        }
    }

    /**
     * Handles a successful issue reply. During first-time setup it opens the next setup step;
     * otherwise it stores the card for the ID card widgets.
     */
    public void onCardIssueResult(CardInfoSuccess cardInfoSuccess) throws Exception {
        // Update the loading state of the active fragment for success handling
        serverClient.setLoading(true);
        serverClient.setLoading(false);

        // Check the response status to handle the result
        String responseStatus = cardInfoSuccess.getResponse().getStatus();

        // A status other than "success" only clears the loading state.
        if (responseStatus.equalsIgnoreCase("success")) {
            // During first time setup, continue with the card setup flow
            if (firstTimeSetup) {
                // Cleared before navigating, so only the first successful reply after
                // startCardIssue continues the setup flow.
                firstTimeSetup = false; // Reset the first time setup flag

                // A verified email skips the questions and goes straight to the photo step.
                if (AppState.getSharedInstance().isEmailVerified()) {
                    AppState.getSharedInstance().setPasscodeRequired(false);

                    // Open the Upload Photo fragment to continue with the card setup process
                    AppUtils.openCardFragmentNoCardName(new CreateCardUploadPhotoFragment(), fragmentActivity, CreateCardUploadPhotoFragment.CARD_STEP_TAG, new Bundle(), 0, cardService, cardInfoSuccess.getResponse().getCardData(), null, cardInfo.getApiToken(), false, false, false);
                } else {
                    // A non-empty card list in the reply leads to security questions; a null or
                    // empty one leads to the edit form.
                    if (cardInfoSuccess.getResponse().getCardData().getCardList() != null &&
                            cardInfoSuccess.getResponse().getCardData().getCardList().size() > 0) {
                        // Open the Security Questions fragment to continue with the card setup process
                        AppUtils.openCardFragmentWithAnnounce(new CreateCardSecurityQuestionsFragment(), fragmentActivity, CreateCardSecurityQuestionsFragment.FRAGMENT_TAG, new Bundle(), 0, cardService, cardInfoSuccess.getResponse().getCardData(), null, cardInfo.getApiToken(), false, cardInfoSuccess.getResponse().getCardData().getInstituteName());
                    } else {
                        AppUtils.openCardFragmentWithAnnounce(new CardEditFragment(), fragmentActivity, CardEditFragment.screenName, new Bundle(), 0, cardService, cardInfoSuccess.getResponse().getCardData(), null, cardInfo.getApiToken(), false, cardInfoSuccess.getResponse().getCardData().getInstituteName());

                    }
                }
            } else {
                // Otherwise store the card details for the ID card widgets
                showIdCardWidgets(fragmentActivity, cardInfoSuccess);
            }
        }
    }

    /**
     * After a successful create, a non-empty card list opens security questions and otherwise the
     * edit form; here the reply's card key is passed where onCardIssueResult passes the stored API
     * token, and the flag after it is true.
     */
    public void onCardCreated(CardInfoSuccess cardInfoSuccess) {

        // Update the loading state of the active fragment to show the loading indicator
        serverClient.setLoading(true);
        serverClient.setLoading(false);

        // A status other than "success" only clears the loading state.
        if (cardInfoSuccess.getResponse().getStatus().equalsIgnoreCase("success")) {
            // Check if the card contains any additional data (e.g., card details)
            if (cardInfoSuccess.getResponse().getCardData().getCardList() != null &&
                    cardInfoSuccess.getResponse().getCardData().getCardList().size() > 0) {
                // If the card contains valid data, navigate to the Security Question fragment
                AppUtils.openCardFragmentWithAnnounce(new CreateCardSecurityQuestionsFragment(), fragmentActivity,
                        CreateCardSecurityQuestionsFragment.FRAGMENT_TAG, new Bundle(), 0, cardService,
                        cardInfoSuccess.getResponse().getCardData(), null, cardInfoSuccess.getResponse().getCardData().getCardKey(),
                        true, cardInfoSuccess.getResponse().getCardData().getInstituteName());
            } else {
                // Otherwise navigate to the card form fragment
                AppUtils.openCardFragmentWithAnnounce(new CardEditFragment(), fragmentActivity,
                        CardEditFragment.screenName, new Bundle(), 0, cardService,
                        cardInfoSuccess.getResponse().getCardData(), null, cardInfoSuccess.getResponse().getCardData().getCardKey(),
                        true, cardInfoSuccess.getResponse().getCardData().getInstituteName());
            }
        }
    }

    /**
     * Same error routing as onCardInfoError for a failed user check, with any exception logged
     * instead of thrown.
     */
    public void onCardCheckResult(CheckUserErrorEvent userErrorEvent) {
        try {

            // Update the loading state of the active fragment
            serverClient.setLoading(true);
            serverClient.setLoading(false);

            // Check if the error code is in the list of skippable error codes
            if (new ErrorMessages().getSkippableErrorCodes().contains(userErrorEvent.getErrorCode())) {

                // If the success dashboard data is available
                if (!sharedPref.getString(context, "SUCCESS_DASHBOARD").isEmpty()) {
                    // Handle the logout by displaying the error code and message
                    AppUtils.handleLogoutByMessage(fragmentActivity, sharedPref, userErrorEvent.getErrorCode(), userErrorEvent.getErrorMessage());
                } else {
                    AppUtils.showSnackbarOnLayout(coordinatorLayout, ErrorMessages.getErrorMessage(fragmentActivity, userErrorEvent.getErrorCode(), userErrorEvent.getErrorMessage()), true);
                }
            } else {
                // If not in the skippable error codes, show a Snackbar with the error message
                AppUtils.showSnackbarOnLayout(coordinatorLayout, ErrorMessages.getErrorMessage(fragmentActivity, userErrorEvent.getErrorCode(), userErrorEvent.getErrorMessage()), true);
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * Stores the new auth token from a successful user check, clears loading and hands
     * currentCardId to the listener.
     */
    public void onAuthTokenResult(CheckUserSuccessEvent event) {
        try {

            // Store the API token from the event in SharedPreferences
            sharedPref.putString(context, "AUTH_TOKEN", event.getResult().getData().getToken());

            // Update the loading state of the active fragment
            serverClient.setLoading(true);
            serverClient.setLoading(false);
            // currentCardId comes from startEmailVerification, so that must have run first.
            serverClient.onCardError(currentCardId);

            Log.i("CARD_ID", currentCardId);

        } catch (Exception e) {
            // A missing field in the event data throws inside the try and is logged, and the token
            // is not stored.
            ErrorLogger.logError(e);
        }
    }

    /**
     * Same as hideSearchBar.
     */
    public void hideToolbar(Toolbar toolbar, MenuItem searchItem, RelativeLayout searchLayout, boolean isSearching) {
        hideSearchBar(toolbar, searchItem, searchLayout, isSearching);
    }

    /**
     * Same as bindUserProfile.
     */
    public void loadUserProfile(Context context, TextView txtName, ImageView userIcon, SharedPreferenceData sharedPref, IdeeDatabaseHelper db) {
        bindUserProfile(context, txtName, userIcon, sharedPref, db);
    }

    /**
     * Same as bindUserProfile.
     */
    public void setUserProfile(Context context, TextView txtName, ImageView userIcon, SharedPreferenceData sharedPref, IdeeDatabaseHelper db) {
        bindUserProfile(context, txtName, userIcon, sharedPref, db);
    }

    /**
     * Same as registerEmails.
     */
    public void syncRegisteredEmails(Context context, String region, String emailId, String deviceType, String authToken, String appVersion, AuthView authView, EmailRegistrationApi registrationApi, IdeeDatabaseHelper db) {
        registerEmails(context, region, emailId, deviceType, authToken, appVersion, authView, registrationApi, db);
    }

    /**
     * Same as registerEmails.
     */
    public void sendUnionIdEmail(Context context, String region, String emailId, String deviceType, String authToken, String appVersion, AuthView authView, EmailRegistrationApi registrationApi, IdeeDatabaseHelper db) {
        registerEmails(context, region, emailId, deviceType, authToken, appVersion, authView, registrationApi, db);
    }

    /**
     * Same as startLinkCard.
     */
    public void fetchDashboardCards(Context context, CoordinatorLayout coordinatorLayout, SyncService syncService, String region, String emailId, String authToken, String deviceType, String deviceId, AuthView authView) {
        startLinkCard(context, coordinatorLayout, syncService, region, emailId, authToken, deviceType, deviceId, authView);
    }

    /**
     * Same as startCardIssue, including the fields it stores for the result handlers.
     */
    public void startIssueCard(Context context, SharedPreferenceData sharedPref, CardSubmitter submitter, String region, String emailId, String deviceType, Card card, String deviceId, String authToken, boolean firstTimeSetup, CardEventListener cardEventListener, CoordinatorLayout coordinatorLayout, AuthView authView) {
        startCardIssue(context, sharedPref, submitter, region, emailId, deviceType, card, deviceId, authToken, firstTimeSetup, cardEventListener, coordinatorLayout, authView);
    }

    /**
     * Same as initFirstTimeFlag.
     */
    public void initialize(Context context, SharedPreferenceData sharedPref) {
        initFirstTimeFlag(context, sharedPref);
    }

    /**
     * Same as saveSortedCardFields, so the given list is sorted in place.
     */
    public void storeCards(ArrayList<Card> cards, IdeeDatabaseHelper db, String defaultRegion) {
        saveSortedCardFields(cards, db, defaultRegion);
    }

    /**
     * Same as removeDuplicateCards.
     */
    public ArrayList<Card> getCardArrayList(ArrayList<Card> cards) {
        return removeDuplicateCards(cards);
    }

    /**
     * Same as removeDuplicateCards.
     */
    public ArrayList<Card> mapCards(ArrayList<Card> cards) {
        return removeDuplicateCards(cards);
    }

    /**
     * Same as loadCardsFromStorage; the argument is filled in place and returned.
     */
    public ArrayList<Card> getCardFilteredList(Context context, IdeeDatabaseHelper db, ArrayList<Card> cardList) {
        return loadCardsFromStorage(context, db, cardList);
    }

    /**
     * Same request as startCardRequest.
     */
    public void startAddCard(Context context, CoordinatorLayout coordinatorLayout, SsoTokenRefresher tokenRefresher, String region, String emailId, String deviceType, String deviceId, String authToken, String cardId, String requestType, String appVersion, AuthView authView) {
        this.coordinatorLayout = coordinatorLayout;
        tokenRefresher.refreshSsoToken(context, region, emailId, deviceType, deviceId, authToken, cardId, requestType, appVersion, authView, sharedPref.getString(context, "DEFAULT_REGION"));
    }

    /**
     * Handles the given error exactly as onCardInfoError does.
     */
    public void onVerifyEmailSuccess(CardInfoError cardInfoError) throws Exception {
        onCardInfoError(cardInfoError);
    }

    /**
     * Forwards to onTokenRefreshError.
     */
    public void onSaveCardResult(RefreshErrorEvent event) {
        onTokenRefreshError(event);
    }

    /**
     * Forwards to onTokenRefreshSuccess.
     */
    public void onCardDetailsEvent(RefreshSuccessEvent event) {
        onTokenRefreshSuccess(event);
    }

    /**
     * This overload, picked by its RefreshTokenHandler and tags parameters, runs refreshSsoTokens;
     * the overload further down runs startUnlinkCard.
     */
    public void submitCardDetails(Context context, CoordinatorLayout coordinatorLayout, RefreshTokenHandler refreshTokenHandler, String cardId, String region, String userEmail, String userSecret, ArrayList<String> tags, String emailToken, String verificationStatus, String deviceType, String deviceId, String emailId, String latestAppVersion, IdeeDatabaseHelper db) {
        refreshSsoTokens(context, coordinatorLayout, refreshTokenHandler, cardId, region, userEmail, userSecret, tags, emailToken, verificationStatus, deviceType, deviceId, emailId, latestAppVersion, db);
    }

    // The names the card screens use for the result handlers and start methods above.
    public void onCardInfoSuccess(CardInfoSuccess cardInfoSuccess) throws Exception { onCardIssueResult(cardInfoSuccess); }
    public void onUnlinkResult(UnlinkResult unlinkResult) { onUnlinkAuthResult(unlinkResult); }
    public void onDeleteCardSuccess(UnlinkResult unlinkResult) { onUnlinkAuthResult(unlinkResult); }
    public void onDeleteCardEvent(UnlinkResult unlinkResult) { onUnlinkAuthResult(unlinkResult); }
    /**
     * onVerifyEmailResult is overloaded: an UnlinkResult goes to onUnlinkAuthResult, and a
     * CheckUserErrorEvent goes to onCardCheckResult.
     */
    public void onVerifyEmailResult(UnlinkResult unlinkResult) { onUnlinkAuthResult(unlinkResult); }
    public void onDeleteCardError(DeleteCardErrorEvent errorEvent) { onUnlinkAuthError(errorEvent); }
    public void onDeleteCardEventError(DeleteCardErrorEvent errorEvent) { onUnlinkAuthError(errorEvent); }
    public void onEmailVerifyFailure(DeleteCardErrorEvent errorEvent) { onUnlinkAuthError(errorEvent); }
    public void onCheckUserError(CheckUserErrorEvent userErrorEvent) { onCardCheckResult(userErrorEvent); }
    public void onVerifyEmailResult(CheckUserErrorEvent userErrorEvent) { onCardCheckResult(userErrorEvent); }
    public void onCheckUserSuccess(CheckUserSuccessEvent event) { onAuthTokenResult(event); }
    /**
     * onCardCheckResult is overloaded as well: an error event gets the error routing, and a
     * success event stores the auth token.
     */
    public void onCardCheckResult(CheckUserSuccessEvent event) { onAuthTokenResult(event); }

    /**
     * Same as startEmailVerification, so it checks the user by email and stores the card id for
     * onAuthTokenResult.
     */
    public void deleteCard(Context context, SharedPreferenceData sharedPref, AuthPresenter presenter, String region, String emailId, String deviceType, String deviceId, String appToken, String cardId, CoordinatorLayout coordinatorLayout, CardEventListener cardEventListener, AuthView authView) {
        startEmailVerification(context, sharedPref, presenter, region, emailId, deviceType, deviceId, appToken, cardId, coordinatorLayout, cardEventListener, authView);
    }

    /**
     * Same as startUnlinkCard.
     */
    public void removeCard(Context context, AccountManager accountManager, String cardId, String region, String emailId, String deviceType, String deviceId, String phone, String email, String subject, String body, AuthView authView) {
        startUnlinkCard(context, accountManager, cardId, region, emailId, deviceType, deviceId, phone, email, subject, body, authView);
    }

    /**
     * This overload, picked by its AccountManager parameter, starts an unlink, unlike the
     * token-refresh overload above.
     */
    public void submitCardDetails(Context context, AccountManager accountManager, String cardId, String region, String emailId, String deviceType, String deviceId, String phone, String email, String subject, String body, AuthView authView) {
        startUnlinkCard(context, accountManager, cardId, region, emailId, deviceType, deviceId, phone, email, subject, body, authView);
    }
}
