package app.card2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.camera.overlay.CameraOverlayActivity;
import com.dorbedex.dorbedex.AppState;
import com.dorbedex.dorbedex.CropperActivity;
import com.dorbedex.dorbedex.DashboardNativeActivity;
import com.dorbedex.dorbedex.EmailVerifyCodeActivity;
import com.dorbedex.dorbedex.WelcomeAddIdCard;

import account.AccountManager;
import account.DeleteCardErrorEvent;
import account.UnlinkResult;
import app.dashboard.CardDetailFormAdapter;
import app.analytics.Analytics;
import app.model.user.AuthPresenter;
import app.model.user.AuthSuccessEvent;
import app.model.user.AuthenticateEmailError;
import app.model.user.AutoRegisterErrorEvent;
import app.model.user.CheckUserErrorEvent;
import app.model.user.CheckUserSuccessEvent;
import app.model.user.RegisterSuccessEvent;
import app.cardinfo.CardInfo;
import app.account.Card;
import app.account.CardField;
import app.idcard.IdCardController;
import app.database.IdeeDatabaseHelper;
import com.squareup.otto.Subscribe;
import app.image.ImageLoader;
import io.id123.unionid.R;
import app.card.issue.CardDetailErrorEvent;
import app.card.issue.CardEventListener;
import app.card.issue.CardIssueResult;
import app.card.issue.CardResult;
import app.card.issue.CardSubmitter;
import app.jwt.JwtHelper;
import app.util.ErrorLogger;
import app.model.Organization;
import app.account.SharedPreferenceData;
import app.signature.SignatureHelper;
import auth.token.ApiError;
import auth.token.TokenInteractor;
import auth.token.TokenResult;
import app.util.ActivityUtils;
import app.util.AppUtils;
import app.util.DateUtils;
import app.util.DeviceIdProvider;
import app.util.ErrorMessages;
import app.util.FieldValueResolver;
import app.util.MessageDialog;
import app.util.PauseResumeCallback;
import app.util.PermissionGrantCallback;
import app.util.PermissionRequester;
import app.util.UpdateDialogCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

/**
 * Implements PauseResumeCallback through onPause2 and onResume2, CardEventListener through the
 * mostly empty card callbacks plus onCardError, and View.OnClickListener through onClick, which
 * routes every registered view to onButtonClick. Much of the state below is shared between setup,
 * the step screens and the bus handlers, so a flag set in one place often decides a branch much
 * later, for example photoAccepted, set by acceptPhoto and read by filterPhotoFields and
 * sendCardData.
 */
public class CardDetailFillFormFragment extends BaseFragment implements PauseResumeCallback, CardEventListener, View.OnClickListener {
    /**
     * Passed as the field-name argument to idCardController.removeCard when onCardError runs.
     */
    public static String cardCreateField = "CardCreateField";
    private AuthPresenter authPresenter;
    private ImageView signatureImage;
    private SharedPreferenceData sharedPreferenceData;
    Context context;
    private ImageView confirmProfileImage;
    private CardDetailFormAdapter formAdapter;
    private ImageView profileAvatarView;
    private CardDetailFormAdapter authAdapter;
    private RelativeLayout profileRelativeLayout;
    private CardDetailFormAdapter confirmAdapter;
    private RelativeLayout parentLayout;
    private RelativeLayout termsLayout;
    /**
     * Scroll offset saved before opening the help or learn-more screen and restored by
     * scrollToSavedPosition 50 ms after the view is created again.
     */
    private int scrollPosition;
    private RelativeLayout photoInputLayout;
    /**
     * Last camera or gallery bitmap put into the preview; kept so a rebuilt view can show it
     * again. loadProfilePhoto discards it when the top step is create-card or update-card, and
     * handleCardForUpdate and handleCardInfoUpdate clear it before loading a card photo.
     */
    private Bitmap capturedBitmap;
    private RelativeLayout confirmCardLayout;
    /**
     * Stored profile photo captured when a card photo URL is loaded; sendCardData compares it with
     * pendingPhoto to choose the boolean passed to createCard for a new card.
     */
    private String savedPhotoUrl;
    public Menu menu;
    private CardView bottomBar;
    /**
     * Card photo URL last loaded by loadProfilePhoto.
     */
    private String pendingPhoto;
    private TextView changeText;
    private NestedScrollView scrollView;
    private Bundle bundle;
    private TextView instituteNameText;
    private WebView termsWebView;
    private TextView userNameText;
    private IdCardController idCardController;
    private TextView cancelText;
    private AccountManager accountManager;
    private TextView acceptText;
    private TextView moderationText;
    private TextView tempNameText;
    private TextView orgNameText;
    private TextView termsText;
    private TextView stepNameText;
    private TextView tv_learnMore;
    private TextView tv_issuedType;
    private TextView uploadPhotoText;
    private TextView photoRequiredText;
    private TextView addCardText;
    private TextView confirmTemplateText;
    private String issuerName;
    private TextView updateTemplateText;
    private String organizationName;
    private TextView confirmOrgTypeText;
    private String cardSubtitle;
    private TextView updateOrgTypeText;
    private TextView confirmInstituteText;
    private TextView updateInstituteText;
    private Toolbar toolbar;
    private LinearLayout listLayout;
    private LinearLayout updateLayout;
    private LinearLayout rotateLeftButton;
    private LinearLayout rotateRightButton;
    private LinearLayout addSignatureLayout;
    private TokenInteractor tokenInteractor;
    private LinearLayout whiteLayout;
    public MenuItem menuSave;
    private LinearLayout signatureLayout;
    private LinearLayout whiteLineLayout;
    private LinearLayout agreeLayout;
    private LinearLayout stepOneLayout;
    private LinearLayout stepTwoLayout;
    private LinearLayout stepThreeLayout;
    private LinearLayout updatePhotoLayout;
    private LinearLayout topLayout;
    private CoordinatorLayout coordinatorLayout;
    private RecyclerView cardDetailList;
    private Organization organization;
    private RecyclerView authFieldsList;
    private CardInfo cardInfo;
    private RecyclerView confirmFieldsList;
    private SignatureHelper signatureHelper;
    private ImageView profileImageView;
    private ImageView takePhotoView;
    private ImageView helpIcon;
    private CardSubmitter cardSubmitter;
    private ImageView deleteIcon;
    /**
     * Rows of the main form, handed to formAdapter as a list, so adding or clearing entries here
     * changes what the adapter was given.
     */
    private final ArrayList<CardField> cardFields = new ArrayList<>();
    /**
     * Set in setupFragment to Image.jpg inside the app's files directory; collectFormFields sends
     * only its file name for thumb and logo rows, and acceptPhoto decodes this file into the
     * profile view.
     */
    private String imagePath = "";
    private String templateId = "";
    /**
     * Request fields built from the main form by collectFormFields and sent by submitCard and
     * submitCardWithToken.
     */
    private final ArrayList<app.card.CardField> formCardFields = new ArrayList<>();
    /**
     * Scratch list for the photo-upload request; sendCardData empties it and puts a single thumb
     * entry in it.
     */
    private final ArrayList<app.card.CardField> photoCardFields = new ArrayList<>();
    private String cardName = "";
    /**
     * Template position from the arguments, kept as text; bindCardFields appends it to cardName to
     * find the template, and it is parsed with Integer.valueOf or parseInt wherever the selected
     * template is read again.
     */
    private String selectedIndex = "";
    /**
     * Flow name sent with every CardSubmitter call; it starts as search and setupFragment changes
     * it to invitation when SUCCESS_DASHBOARD is empty or field-value mode is on.
     */
    private String flowType = "search";
    /**
     * EditTexts of the adapter for the current step, refilled by validateFields so they pair with
     * rows by index.
     */
    private ArrayList<EditText> inputFields = new ArrayList<>();
    private ArrayList<TextView> errorViews = new ArrayList<>();
    /**
     * Validation flags set only by collectFormFields; any one of them makes the submit methods
     * show the error dialog, whose onDismiss resets all nine together.
     */
    private boolean lengthError = false;
    private boolean requiredError = false;
    private boolean numericLengthError = false;
    private boolean formatError = false;
    /**
     * Set for a read-only existing card; Next then returns without doing anything.
     */
    private boolean cardNotEditable = false;
    private boolean lengthInvalid = false;
    private boolean numericInvalid = false;
    private boolean dateRequiredInvalid = false;
    private boolean dateInvalid = false;
    private boolean numericDigitsInvalid = false;
    /**
     * Set when the thumb row is required, by collectFormFields or from the server card in
     * handleCardForUpdate and handleCardInfoUpdate; it steers handleNext, filterPhotoFields and
     * sendCardData.
     */
    private boolean photoRequired = false;
    /**
     * True when editing an existing card from cardInfo and false for a new card from an
     * organization template; chooses update versus create requests and the analytics event used.
     */
    private boolean isEditingCard = false;
    /**
     * Set after a gallery pick in onActivityResult and cleared after a camera capture, so
     * requestCameraPhoto reopens the source used last.
     */
    private boolean cameraPending = false;
    /**
     * From the IS_FIELD_VALUE argument; passed to the form adapter and forces the invitation flow
     * type.
     */
    private boolean fieldValueMode = false;
    /**
     * Set by validateFields for a date value that does not match its format, and cleared by the
     * dialog's onDismiss.
     */
    private boolean minimumLengthError = false;
    /**
     * Latched true by the permission callback and never reset, so checkStoragePermission answers
     * false until a grant has arrived.
     */
    private boolean storageGranted = false;
    /**
     * Set before opening a child screen; createContentView sees it and runs setupFragment again on
     * return, which restores inputs from savedInputs and savedAuthInputs.
     */
    private boolean resumeFromChild = false;
    /**
     * Tells setupFragment to prefer profilePhotoUrl over the stored profile photo when rebuilding
     * the view.
     */
    private boolean useSavedPhoto = false;
    private boolean cardInfoVisible = false;
    /**
     * Keeps the read-only dialog from reappearing when setup runs again.
     */
    private boolean editNotAllowedShown = false;
    /**
     * Chosen by the register or login path and passed to EmailVerifyCodeActivity.
     */
    private boolean isRegister = false;
    /**
     * Set once the user has agreed to or been past the terms view; after that Save submits
     * directly instead of opening the terms page.
     */
    private boolean saveRequested = false;
    /**
     * Token from the API_TOKEN argument or from a TokenResult; when non-empty, submitCard skips
     * the token request.
     */
    private String apiToken = "";
    /**
     * Analytics parameter maps reused across events; each put overwrites the earlier status, cause
     * or pic_source.
     */
    private final HashMap<String, Object> cardEventParams = new HashMap<>();
    private final HashMap<String, Object> updateEventParams = new HashMap<>();
    private final HashMap<String, Object> issueEventParams = new HashMap<>();
    private final HashMap<String, Object> issueUpdateParams = new HashMap<>();
    /**
     * Double-tap guard for both submit methods; only a timer clears it, one second after the tap,
     * whether or not the submission went ahead.
     */
    private boolean requestPending = false;
    /**
     * library or camera after a photo is picked; reported as pic_source when the flow succeeds,
     * with profile-pic used while it is still empty.
     */
    private String photoSource = "";
    /**
     * Set when a photo is accepted or a card photo URL is loaded; handleNext reads it to decide
     * whether a photo is still missing.
     */
    private boolean photoChanged = false;
    private boolean photoUploaded = false;
    /**
     * Whether the card photo came from a URL rather than the stored profile photo; one branch of
     * sendCardData reads it.
     */
    private boolean profilePhotoChanged = false;
    /**
     * Set only by acceptPhoto and cleared by handleCardForUpdate and handleCardInfoUpdate when a
     * required photo is missing; filterPhotoFields and sendCardData branch on it.
     */
    private boolean photoAccepted = false;
    /**
     * Set by checkPhotoRequirement when the card's photo row is read-only or optional, and cleared
     * by acceptPhoto; while set, sendCardData sends without checking permission.
     */
    private boolean photoUpdateRequired = false;
    /**
     * Records whether the last form or photo request was an update rather than a create.
     */
    private boolean isUpdateRequest = false;
    /**
     * Set when the card's thumb row reports approval and cleared when the stored profile photo is
     * shown instead.
     */
    private boolean photoApproved = false;
    /**
     * Set by setupFragment; createContentView repeats setup only while this is false with no saved
     * state, or when returning from a child screen.
     */
    private boolean initialized = false;
    /**
     * Card photo URL found by getPhotoUrl or getPhotoUrlFromCard; setupFragment prefers it when
     * useSavedPhoto is set.
     */
    private String profilePhotoUrl = "";
    private SparseArray<String> savedInputs = new SparseArray<>();
    /**
     * Set while a delete request is outstanding so the check-user success and error handlers
     * ignore events during the delete.
     */
    private boolean deleteInProgress = false;
    /**
     * Set when the template has authentication rows or the issuance type is institution-issued;
     * the form is then submitted as update-card.
     */
    public boolean institutionIssued = false;
    /**
     * Authentication rows of the selected template; a non-empty list makes onCreateOptionsMenu
     * open at the authentication step.
     */
    private final ArrayList<CardField> authFields = new ArrayList<>();
    /**
     * Request fields built from the authentication rows and sent with check-card-exists.
     */
    private final ArrayList<app.card.CardField> authCardFields = new ArrayList<>();
    /**
     * Card id from the existing card or from the server's replies, sent with every step request.
     */
    private String cardId = "";
    /**
     * Typed authentication values keyed by row position, saved like savedInputs before a child
     * screen opens.
     */
    private SparseArray<String> savedAuthInputs = new SparseArray<>();
    /**
     * Step history; the top names the current step and handleBackStack pops it on back.
     * validateFields, toggleTermsView, onOptionsItemSelected and several event handlers call peek,
     * so they expect at least one entry.
     */
    private Stack<String> stepStack = new Stack<>();
    /**
     * Step number sent with the check-card-exists request: 4 when the template has authentication
     * rows, 3 when it does not.
     */
    private int issuanceStep = 2;
    /**
     * Fields of the card returned for confirm-update, shown in the confirmation list.
     */
    private List<CardField> confirmFields = new ArrayList<>();
    private String cardTitle = "";
    /**
     * Thumb photo URL of the card returned for confirm-update.
     */
    private String cardImageUrl = "";
    /**
     * Whether the upload-photo step shows the photo-required message.
     */
    private boolean showPhotoHint = false;
    private boolean underReviewShown = false;

    /**
     * Marks the flow as registration only when queryParam is register, logs an attempt event, and
     * starts authentication with this fragment as listener and the stored region. onServerEvent
     * passes the user's auth token in the tenant slot and restore as queryParam, so isRegister
     * becomes false and a login event is tracked; onAuthenticationEvent later forwards isRegister
     * to EmailVerifyCodeActivity.
     */
    private void authenticateWithFlow(Context activity, String promoType, String disclaimerText, String language,
                                      String tenant, String queryParam, String deviceId, String eventParam) {
        String eventName;
        if (queryParam.equalsIgnoreCase("register")) {
            isRegister = true;
            eventName = Analytics.EVENT_REGISTER;
        } else {
            isRegister = false;
            eventName = Analytics.EVENT_LOGIN;
        }
        Analytics.track(eventName, "status", "attempt");
        authPresenter.authenticateUser(activity, promoType, disclaimerText, language, tenant, queryParam, deviceId,
                "Android", eventParam, "Android", this,
                sharedPreferenceData.getValue(activity, "DEFAULT_REGION"));
    }

    /**
     * Pops every back-stack entry: popBackStack with a null name and flag 1, which is
     * POP_BACK_STACK_INCLUSIVE, removes them all. It returns true when there are no fragments or
     * after the pop, and false only when an exception is logged, for example when the fragment has
     * no activity.
     */
    private boolean popToPreviousScreen() {
        try {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

            if (fragmentManager.getFragments().size() == 0) {
                return true;
            }
            fragmentManager.popBackStack(null, 1);

            return true;
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }

        return false;
    }

    /**
     * Auto-registers the user with the card-invite action. onServerEvent calls it for users whose
     * registered value is false, passing the auth token and the deep-link token.
     */
    private void sendCardInvite(Context activity, String promoType, String disclaimerText,
                                String language, String tenant, String queryParam,
                                String deviceId, String eventParam) {
        String action = "card-invite";
        authPresenter.autoRegister(activity, promoType, disclaimerText,
                language, tenant, queryParam, deviceId, "Android",
                eventParam, "Android", this,
                sharedPreferenceData.getValue(activity, "DEFAULT_REGION"), action);
    }

    /**
     * Submits the authentication rows for the check-card-exists step.
     */
    private void submitCheckCardExists() {
        if (requestPending) {
            return;
        }
        // Releases the guard after one second; the flag is set right after posting, so a second
        // tap in that window returns at the top.
        Handler handler = new Handler();
        handler.postDelayed(this::resetRequestPending, 1000);
        requestPending = true;
        try {
            // formCardFields is emptied as well, though the rows collected here go into
            // authCardFields and are read against authFields.
            formCardFields.clear();
            inputFields.clear();
            collectFormFields(authCardFields, new ArrayList<>(), authFields, authAdapter);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
        // Any flag from collectFormFields stops the submission; the dialog's onDismiss clears all
        // of them so the next tap validates afresh. The return leaves requestPending for the timer
        // to clear.
        if (lengthError || requiredError || numericLengthError || formatError || lengthInvalid || numericInvalid || dateRequiredInvalid || dateInvalid || numericDigitsInvalid) {
            AppUtils.hideKeyboardFromFocus(context);
            new MessageDialog(context, getResources().getString(R.string.oops_title),
                    getResources().getString(R.string.minimum_length_error), context.getResources().getString(android.R.string.ok), new UpdateDialogCallback() {
                @Override
                public void onDismiss() {
                    lengthError = false;
                    requiredError = false;
                    numericLengthError = false;
                    formatError = false;
                    lengthInvalid = false;
                    numericInvalid = false;
                    dateRequiredInvalid = false;
                    dateInvalid = false;
                    numericDigitsInvalid = false;
                }

                @Override
                public void onTextChanged(CharSequence charSequence) {

                }

                @Override
                public void onConfirm() {

                }

                @Override
                public void onItemSelected(int i, String title, String msg, Organization selectedOrganisation) {

                }
            });
            return;
        }
        // Second pass: normalises date values in authCardFields and may set minimumLengthError for
        // a date that does not match its format.
        validateFields(authCardFields);
        AppUtils.hideKeyboardFromFocus(context);
        if (minimumLengthError) {
            new MessageDialog(context, getResources().getString(R.string.oops_title),
                    getResources().getString(R.string.minimum_length_error), context.getResources().getString(android.R.string.ok), new UpdateDialogCallback() {
                @Override
                public void onDismiss() {
                    minimumLengthError = false;
                }

                @Override
                public void onTextChanged(CharSequence charSequence) {

                }

                @Override
                public void onConfirm() {

                }

                @Override
                public void onItemSelected(int i, String title, String msg, Organization selectedOrganisation) {

                }
            });
        } else {
            // Requests a token with the user and device tokens, the organization id and the
            // template id matching cardName, so organization must be set. When a successful
            // TokenResult arrives, onGetTokenResponseEvent stores the token and calls
            // submitCardWithToken, which sends check-card-exists while that step is on top.
            submitIssue(context, "APP_ID_PLACEHOLDER", AppUtils.getAppVersionString(context, false), context.getResources().getString(R.string.app_type), sharedPreferenceData.getValue(context, "USER_TOKEN"), sharedPreferenceData.getValue(context, "DEVICE_TOKEN"), getOrgInfo(organization, cardName)[0], getOrgInfo(organization, cardName)[1]);
        }
    }

    /**
     * Sends the form as a create request for a new card or an update request for an existing one,
     * recording which in isUpdateRequest. Both paths pass the list through validateFields and then
     * filterPhotoFields, so dates are normalised before photo rows are pruned. Only the create
     * path tracks an attempt event and forwards step; the update path sends update-card as its
     * step whatever step holds.
     */
    private void submitCardCreate(Context context, String promoType, String disclaimerText, String language, String tenantCode, String cardIssueAction, String disclaimerType,
                                  String authToken, String deviceToken, ArrayList<app.card.CardField> cardFieldList, String imagePath, String step) {

        if (!isEditingCard) {
            isUpdateRequest = false;
            cardSubmitter.createCard(context, promoType, disclaimerText,
                    language, tenantCode, cardIssueAction, disclaimerType,
                    authToken, deviceToken,
                    filterPhotoFields(validateFields(cardFieldList)), imagePath,
                    true, cardId, step, "",
                    this, sharedPreferenceData.getValue(context, "DEFAULT_REGION"));
            Analytics.track(Analytics.EVENT_CREATE_CARD, "status", "attempt");
        } else {
            isUpdateRequest = true;
            cardSubmitter.updateCard(context, promoType, disclaimerText,
                    language, cardIssueAction, cardId, disclaimerType,
                    authToken, deviceToken,
                    filterPhotoFields(validateFields(cardFieldList)), imagePath,
                    false, "update-card", this, sharedPreferenceData.getValue(context, "DEFAULT_REGION"));
        }
    }

    /**
     * Returns {organization id, template id}. The template id comes from the last template whose
     * name equals cardName ignoring case and stays null when none matches. Example: templates
     * Staff and Student with cardName student give {organization id, Student's template id}.
     */
    private String[] getOrgInfo(Organization organization, String cardName) {
        String[] arrOfStr = new String[2];
        arrOfStr[0] = organization.getId();
        for (int i = 0; i < organization.getCardTemplates().size(); i++) {
            if (organization.getCardTemplates().get(i).getName().equalsIgnoreCase(cardName)) {
                arrOfStr[1] = organization.getCardTemplates().get(i).getTemplateId();
            }
        }
        return arrOfStr;
    }

    /**
     * Setup that runs on first creation and again after a child screen. readArguments must run
     * before bindCardFields because binding reads organization and cardInfo; signatureHelper and
     * the first sharedPreferenceData instance come from createContentView, which runs before this.
     */
    @SuppressLint("WrongConstant")
    private void setupFragment() {
        initialized = true;
        // Requesting the options menu leads to onCreateOptionsMenu, which assigns menu; the step
        // methods look items up in it.
        setHasOptionsMenu(true);
        cardSubmitter = new CardSubmitter();
        tokenInteractor = new TokenInteractor();
        authPresenter = new AuthPresenter();
        bundle = new Bundle();
        readArguments();
        sharedPreferenceData = new SharedPreferenceData();
        setupSignatureSection(signatureHelper);
        updateToolbarTitle();
        // Fixed file the accepted photo is decoded from; its name is what photo rows send.
        imagePath = getActivity().getFilesDir().getAbsolutePath() + "/Image.jpg";
        // The key is the template name followed by its position; with cardName Student and
        // selectedIndex 1, the template at index 1 named Student matches as Student1.
        bindCardFields(organization, cardInfo, cardFields, instituteNameText, tempNameText, orgNameText, cardName +
                selectedIndex);
        // The list is hidden here and shown again 50 ms later, after the scroll view has been
        // posted a scroll to it.
        cardDetailList.setVisibility(View.GONE);
        Context applicationContext = context.getApplicationContext();
        // Each RecyclerView gets its own LinearLayoutManager because a layout manager can be
        // attached to only one RecyclerView at a time.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(applicationContext);
        cardDetailList.setLayoutManager(linearLayoutManager);
        LinearLayoutManager linearLayoutManager2 = new LinearLayoutManager(applicationContext);
        confirmFieldsList.setLayoutManager(linearLayoutManager2);
        LinearLayoutManager linearLayoutManager3 = new LinearLayoutManager(applicationContext);
        authFieldsList.setLayoutManager(linearLayoutManager3);
        // Rows follow the existing card's editable flag, and are editable for a new card.
        if (cardInfo != null) {
            authAdapter = new CardDetailFormAdapter(context, cardInfo.isEditable(), authFields, false, false, "en");
            authFieldsList.setAdapter(authAdapter);
            formAdapter = new CardDetailFormAdapter(context, cardInfo.isEditable(), cardFields, isEditingCard, fieldValueMode, "en");
        } else {
            authAdapter = new CardDetailFormAdapter(context, true, authFields, false, false, "en");
            authFieldsList.setAdapter(authAdapter);
            formAdapter = new CardDetailFormAdapter(context, true, cardFields, isEditingCard, fieldValueMode, "en");
        }
        if (formAdapter != null) {
            // Restores values typed before a child screen was opened; both arrays are empty on the
            // first setup.
            formAdapter.setPrefilledValues(savedInputs);
        }
        if (authAdapter != null) {
            authAdapter.setPrefilledValues(savedAuthInputs);
        }

        cardDetailList.setAdapter(formAdapter);
        cardDetailList.setNestedScrollingEnabled(false);
        scrollView.post(this::scrollToCardList);
        new Handler().postDelayed(this::showCardDetailListAgain, 50);
        // errorViews keeps the form adapter's label views.
        errorViews = formAdapter.getLabelViews();
        if (AppUtils.isNullOrEmpty(sharedPreferenceData.getValue(context, "USER_FIRST_NAME")) && AppUtils.isNullOrEmpty(sharedPreferenceData.getValue(context, "USER_LAST_NAME"))) {
            AppUtils.isNullOrEmpty(sharedPreferenceData.getValue(context, "USER_FULL_NAME"));
        } else {
            sharedPreferenceData.getValue(context, "USER_FIRST_NAME");
            sharedPreferenceData.getValue(context, "USER_LAST_NAME");
        }
        // New card: show the stored profile photo unless useSavedPhoto asks for the card photo
        // found earlier in the flow. Existing card: relabel the button as update card and load the
        // photo from the card's thumb row.
        if (organization != null) {
            if (!useSavedPhoto && !sharedPreferenceData.getValue(context, "USER_PROFILE_PHOTO").isEmpty()) {
                loadProfilePhoto(sharedPreferenceData.getValue(context, "USER_PROFILE_PHOTO"), profileImageView);
                loadProfilePhoto(sharedPreferenceData.getValue(context, "USER_PROFILE_PHOTO"), profileAvatarView);
            } else if (useSavedPhoto) {
                if (!AppUtils.isNullOrEmpty(profilePhotoUrl)) {
                    loadProfilePhoto(profilePhotoUrl, profileImageView);
                } else {
                    loadProfilePhoto(sharedPreferenceData.getValue(context, "USER_PROFILE_PHOTO"), profileImageView);
                    loadProfilePhoto(sharedPreferenceData.getValue(context, "USER_PROFILE_PHOTO"), profileAvatarView);
                }
            }
        } else {
            addCardText.setText(context.getResources().getString(R.string.update_card_capital));
            AppUtils.setAccessibilityDescription(addCardText, getString(R.string.update_card_capital) + " Button");
            loadOrgPhoto();
        }
        // A captured photo not yet accepted is shown again after the view is rebuilt.
        if (capturedBitmap != null) {
            profileImageView.setImageBitmap(capturedBitmap);
        }

        // Read-only existing card: hide the upload button, make Next a no-op through
        // cardNotEditable, show Next after 500 ms and explain once; editNotAllowedShown stops the
        // dialog on later setups.
        if (organization == null && cardInfo != null && !cardInfo.isEditable() && !editNotAllowedShown) {
            uploadPhotoText.setVisibility(View.GONE);
            cardNotEditable = true;

            Handler hideHandler = new Handler();

            hideHandler.postDelayed(this::enableNextMenu, 500);
            new MessageDialog(context, getResources().getString(R.string.edit_card),
                    getResources().getString(R.string.message_card_is_not_editable), context.getResources().getString(android.R.string.ok), new UpdateDialogCallback() {
                @Override
                public void onDismiss() {
                    // The user clicked "OK" - allow dialog to show only once
                    editNotAllowedShown = true;
                }

                @Override
                public void onTextChanged(CharSequence charSequence) {

                }

                @Override
                public void onConfirm() {

                }

                @Override
                public void onItemSelected(int i, String title, String msg, Organization selectedOrganisation) {

                }
            });
        }

        // Invitation flow when SUCCESS_DASHBOARD is empty. Without a token but with ctid and iid,
        // WelcomeAddIdCard opens for result 26; an expired token shows an invalid-link message and
        // restarts at WelcomeAddIdCard after 100 ms; a token that is present goes to checkUser,
        // whose success reply is handled by onServerEvent; a missing token also opens
        // WelcomeAddIdCard.
        if (sharedPreferenceData.getValue(context, "SUCCESS_DASHBOARD").isEmpty()) {
            flowType = "invitation";
            if (AppUtils.getQueryParam(getActivity(), "token") == null && AppUtils.getQueryParam(getActivity(), "ctid") != null && AppUtils.getQueryParam(getActivity(), "iid") != null) {
                Bundle welcomeBundle = new Bundle();
                welcomeBundle.putInt("REQUEST_CODE", 26);
                AppUtils.startActivityForResultAnimated(getActivity(), WelcomeAddIdCard.class, welcomeBundle, true, 26, "");
                AppState.getInstance().setOpenedFromInvite(true);
                AppState.getInstance().setInviteFlowStarted(true);
            } else if (new JwtHelper().isTokenExpired(AppUtils.getQueryParam(getActivity(), "token"))) {
                // The restart is posted so the snackbar is shown before the task is cleared.
                AppUtils.showSnackbar(getActivity().getResources().getString(R.string.invalid_link), getActivity(), true);
                Handler handler1 = new Handler();
                handler1.postDelayed(this::openWelcomeNoClear, 100);
            } else {
                String authToken = AppUtils.getQueryParam(context, "token");
                if (authToken != null) {
                    // The application context is used only to read the stored region for this
                    // call.
                    authPresenter.checkUser(getActivity(), "APP_ID_PLACEHOLDER", AppUtils.getAppVersionString(getActivity(), false), getActivity().getResources().getString(R.string.app_type), authToken, "token", new DeviceIdProvider().getDeviceId(getActivity()), this, sharedPreferenceData.getValue(applicationContext, "DEFAULT_REGION"));
                } else {
                    Bundle welcomeBundle = new Bundle();
                    welcomeBundle.putInt("REQUEST_CODE", 26);
                    AppUtils.startActivityForResultAnimated(getActivity(), WelcomeAddIdCard.class, welcomeBundle, true, 26, "");
                    AppState.getInstance().setOpenedFromInvite(true);
                    AppState.getInstance().setInviteFlowStarted(true);
                }
            }
        } else if (fieldValueMode)
            flowType = "invitation";
        // On devices whose name contains the checked string, the keyboard listener is not
        // installed and a fixed 50 dp bottom margin is applied once; elsewhere
        // onKeyboardLayoutChanged sets the margin each time the visible frame changes.
        if (!AppUtils.getDeviceName().contains("Chromebook")) {
            setupKeyboardListener();
        }
        if (AppUtils.getDeviceName().contains("Chromebook")) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(

                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            params.setMargins(0, 0, 0, Math.round(AppUtils.dpToPxInt(context, 50)));

            scrollView.setLayoutParams(params);
        }

    }

    /**
     * Reads the caller's arguments and does nothing when there are none; getString returns null
     * for a missing key.
     */
    private void readArguments() {
        if (getArguments() != null) {
            cardName = getArguments().getString("CARD_NAME");
            selectedIndex = getArguments().getString("SELECT_DATA_POSITION");
            organization = getArguments().getParcelable("ORGANIZATION_MODEL");
            cardInfo = getArguments().getParcelable("CARD_INFO_CARD");
            // Records the card id in preferences through the instance created in
            // createContentView, before setupFragment replaces it.
            if (cardInfo != null && getActivity() != null)
                sharedPreferenceData.putValue(context, "CARD_ID", cardInfo.getCardId());

            showUnderReviewDialog(cardInfo);
            // apiToken is taken from the arguments only while still empty, so a token received in
            // a TokenResult survives a rerun of setup.
            if (getArguments() != null && (apiToken == null || apiToken.equalsIgnoreCase(""))) {
                apiToken = getArguments().getString("API_TOKEN");
            }
            if (getArguments() != null) {
                fieldValueMode = getArguments().getBoolean("IS_FIELD_VALUE");
            }
        }
    }

    /**
     * Fills the header texts and cardFields from either the chosen template for a new card or
     * cardInfo for an edit, and seeds stepStack. It returns the list it was given; setupFragment
     * ignores the result.
     */
    private ArrayList<CardField> bindCardFields(Organization organization, CardInfo cardInfo, ArrayList<CardField> cardFields,
                                                TextView instituteText, TextView tempNameText, TextView orgNameText, String keyPosition) {
        // The null check reads the field while the body reads the parameter; setupFragment passes
        // the field, so both refer to the same object.
        if (this.organization != null) {
            isEditingCard = false;
            for (int i = 0; i < organization.getCardTemplates().size(); i++) {
                // Templates with a null name are skipped before the key is built.
                if (organization.getCardTemplates().get(i).getName() != null && String.valueOf(organization.getCardTemplates().get(i).getName() + i).equals(keyPosition)) {
                    templateId = organization.getCardTemplates().get(i).getTemplateId();
                    cardTitle = organization.getCardTemplates().get(i).getTitle();
                    instituteText.setText(organization.getCardTemplates().get(i).getTitle());
                    tempNameText.setText(organization.getCardTemplates().get(i).getName().toUpperCase());
                    userNameText.setText(organization.getCardTemplates().get(i).getTitle());
                    orgNameText.setText(organization.getName());
                    checkPhotoRequirement(organization.getCardTemplates().get(i).getFields());

                    // Templates with authentication rows start at check-card-exists; their card
                    // rows arrive later from the server through showUpdateStep or
                    // handleCardForUpdate.
                    if (organization.getCardTemplates().get(i).getAuthFields() != null) {
                        issuanceStep = 4;

                        if (!stepStack.contains("check-card-exists")) {
                            stepStack.add("check-card-exists");
                        }

                        // authFields is replaced, not appended to, so rerunning setup keeps one
                        // copy.
                        authFields.clear();
                        authFields.addAll(organization.getCardTemplates().get(i).getAuthFields());

                        institutionIssued = true;
                    } else {
                        issuanceStep = 3;

                        // Rows are copied only while stepStack is empty, that is on the first
                        // bind, so rerunning setup after a child screen does not duplicate them.
                        if (stepStack.size() == 0) {
                            cardFields.addAll(organization.getCardTemplates().get(i).getFields());
                        }
                        if (!stepStack.contains("update-card")) {
                            stepStack.add("update-card");
                        }
                    }

                    // institution-issued makes submitCard and submitCardWithToken send
                    // update-card.
                    if (organization.getCardTemplates().get(i).getIssuanceType().equalsIgnoreCase("institution-issued")) {
                        institutionIssued = true;
                    }
                }
            }

        } else if (cardInfo != null) {
            isEditingCard = true;
            // A pending photo upload resumes at upload-photo through handleCardInfoUpdate;
            // otherwise update-card is pushed unless either step is already present.
            if (AppState.getInstance().isPhotoUploadPending()) {
                handleCardInfoUpdate(this.cardInfo);
            } else if (!stepStack.contains("update-card") && !stepStack.contains("upload-photo")) {
                stepStack.add("update-card");
            }
            instituteText.setText(cardInfo.getTitle());
            tempNameText.setText(cardInfo.getTemplateName().toUpperCase());
            userNameText.setText(cardInfo.getTitle());
            orgNameText.setText(cardInfo.getOrganizationName());
            // Card rows are replaced, not appended, so repeated binds keep a single copy.
            cardFields.clear();
            templateId = cardInfo.getTemplateId();
            cardTitle = cardInfo.getTitle();
            cardId = cardInfo.getCardId();
            checkPhotoRequirement(cardInfo.getFields());
            cardFields.addAll(cardInfo.getFields());
            if (cardInfo.getIssuanceType().equalsIgnoreCase("institution-issued")) {
                institutionIssued = true;
            }
        }
        // Adds an empty, read-only picture row keyed thumb when none exists. The test searches the
        // whole JSON text for thumb, so the word anywhere, even inside a value, counts as present;
        // an empty list gets no row.
        if (!AppUtils.toJsonArray(cardFields).toString().contains("thumb") && cardFields.size() > 0) {
            CardField cardField = new CardField("picture", "", "", "thumb", "", false, false, false, 0, "");
            cardField.setFieldType("picture");
            cardField.setLabel("");
            cardField.setHint("");
            cardField.setKey("thumb");
            cardField.setValue("");
            cardField.setEditable(false);
            cardField.setMandatory(false);
            cardField.setRequired(null);
            cardFields.add(cardField);
        }
        return cardFields;
    }

    /**
     * Asks for confirmation, then deletes the card with the stored email, the device id and
     * cardInfo's card id, so it needs an existing card; setClickListeners makes the delete icon
     * invisible for new cards. deleteInProgress stays set until the UnlinkResult or
     * DeleteCardErrorEvent handler clears it.
     */
    private void confirmDeleteCard() {
        new MessageDialog(getActivity(), getResources().getString(R.string.delete_card), getResources().getString(R.string.are_you_sure_you_want_to_delete_), getResources().getString(R.string.yes_continue), getResources().getString(R.string.no_thanks), new UpdateDialogCallback() {
            @Override
            public void onConfirm() {
                deleteInProgress = true;
                idCardController.deleteCard(getActivity(), sharedPreferenceData, authPresenter, "APP_ID_PLACEHOLDER", AppUtils.getAppVersionString(getActivity(), false),
                        getResources().getString(R.string.app_type), sharedPreferenceData.getValue(getActivity(), "EMAIL_ID"), new DeviceIdProvider().getDeviceId(getActivity()), cardInfo.getCardId(), coordinatorLayout, CardDetailFillFormFragment.this, CardDetailFillFormFragment.this);
            }

            @Override
            public void onDismiss() {

            }

            @Override
            public void onTextChanged(CharSequence charSequence) {

            }

            @Override
            public void onItemSelected(int i, String title, String msg, Organization selectedOrganisation) {

            }
        });
    }

    /**
     * Submits the main form for the update-card step, with the same one-second guard, error dialog
     * and date pass as submitCheckCardExists.
     */
    private void submitCardForm() {
        if (requestPending) {
            return;
        }
        Handler handler = new Handler();
        handler.postDelayed(this::resetRequestPending2, 1000);
        requestPending = true;
        try {
            formCardFields.clear();
            inputFields.clear();
            // A failure while collecting rows is logged and turned into requiredError, so the user
            // sees the error dialog instead of a partial submission.
            collectFormFields(formCardFields, new ArrayList<>(), cardFields, formAdapter);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
            requiredError = true;
        }
        if (lengthError || requiredError || numericLengthError || formatError || lengthInvalid || numericInvalid || dateRequiredInvalid || dateInvalid || numericDigitsInvalid) {
            AppUtils.hideKeyboardFromFocus(context);
            new MessageDialog(context, getResources().getString(R.string.oops_title),
                    getResources().getString(R.string.minimum_length_error), context.getResources().getString(android.R.string.ok), new UpdateDialogCallback() {
                @Override
                public void onDismiss() {
                    lengthError = false;
                    requiredError = false;
                    numericLengthError = false;
                    formatError = false;
                    lengthInvalid = false;
                    numericInvalid = false;
                    dateRequiredInvalid = false;
                    dateInvalid = false;
                    numericDigitsInvalid = false;
                }

                @Override
                public void onTextChanged(CharSequence charSequence) {

                }

                @Override
                public void onConfirm() {

                }

                @Override
                public void onItemSelected(int i, String title, String msg, Organization selectedOrganisation) {

                }
            });
            return;
        }
        validateFields(formCardFields);
        AppUtils.hideKeyboardFromFocus(context);
        if (minimumLengthError) {
            new MessageDialog(context, getResources().getString(R.string.oops_title),
                    getResources().getString(R.string.minimum_length_error), context.getResources().getString(android.R.string.ok), new UpdateDialogCallback() {
                @Override
                public void onDismiss() {
                    minimumLengthError = false;
                }

                @Override
                public void onTextChanged(CharSequence charSequence) {

                }

                @Override
                public void onConfirm() {

                }

                @Override
                public void onItemSelected(int i, String title, String msg, Organization selectedOrganisation) {

                }
            });
        } else {
            // All checks passed; submitCard chooses between create, update and requesting a token.
            submitCard();
        }
    }

    /**
     * Checks and normalises date values in the given request list in place and returns it. Entries
     * are paired by index with the row definitions (authFields at check-card-exists, cardFields
     * otherwise) and with the EditTexts of formAdapter at update-card or authAdapter at any other
     * step.
     */
    private ArrayList<app.card.CardField> validateFields(ArrayList<app.card.CardField> cardFields) {
        inputFields.clear();
        // stepStack.peek throws on an empty stack, so a step must have been pushed before any
        // submission.
        ArrayList<CardField> rowFields = stepStack.peek().equals("check-card-exists") ? authFields : this.cardFields;
        if (stepStack.peek().equals("update-card")) {
            inputFields.addAll(formAdapter.getInputFields());
        } else {
            inputFields.addAll(authAdapter.getInputFields());
        }
        for (int i = 0; i < cardFields.size(); i++) {
            // Only entries typed date or date and time are examined; a value that is empty or the
            // text null is left as it is.
            if (!AppUtils.isNullOrEmpty(cardFields.get(i).getType())) {
                if (cardFields.get(i).getType().equalsIgnoreCase("date and time") || cardFields.get(i).getType().equalsIgnoreCase
                        ("date")) {
                    if (cardFields.get(i).getValue() != null && !cardFields.get(i).getValue().isEmpty() && !cardFields.get(i)
                            .getValue().equals("null")) {
                        // An optional row left blank clears the error; otherwise the value must
                        // match the row's dateFormat.
                        if (!(rowFields.get(i).isMandatory()) && (inputFields.get(i).getText().toString().trim().equalsIgnoreCase
                                (""))) {
                            minimumLengthError = false;
                        } else {
                            // The first bad date sets minimumLengthError and stops the loop, so
                            // the flag stays set until the caller's dialog clears it.
                            if (!new DateUtils().isValidDate(cardFields.get(i).getValue().trim(), rowFields.get(i).getDateFormat())) {
                                minimumLengthError = true;
                                break;
                            } else {
                                minimumLengthError = false;
                                String dateTimeBS;
                                try {
                                // A valid date is parsed and formatted back with the row's own
                                // pattern before sending; a parse failure is rethrown unchecked.
                                if (rowFields.get(i).getSourceKey() != null && rowFields.get(i).getSourceKey().equalsIgnoreCase("dob")) {
                                    dateTimeBS = new DateUtils().formatDate(new DateUtils().parseDate(cardFields.get(i).getValue(),
                                            rowFields.get(i).getDateFormat()), rowFields.get(i).getDateFormat());
                                    cardFields.get(i).setValue(dateTimeBS);
                                } else {
                                    dateTimeBS = new DateUtils().formatDate(new DateUtils().parseDate(cardFields.get(i).getValue(),
                                            rowFields.get(i).getDateFormat()), rowFields.get(i).getDateFormat());
                                    cardFields.get(i).setValue(dateTimeBS);
                                }
                                } catch (Exception e) {
                                    throw new RuntimeException(e);
                                }
                            }
                        }
                    } else if (cardFields.get(i).getValue() == null) {
                        // A null date value becomes an empty string.
                        minimumLengthError = false;
                        cardFields.get(i).setValue("");
                    }
                }
            }
        }
        return cardFields;
    }

    /**
     * Shows the confirmation step with Save as the only visible action item of the three.
     */
    private void showConfirmStep() {
        stepOneLayout.setVisibility(View.GONE);
        stepTwoLayout.setVisibility(View.GONE);
        updatePhotoLayout.setVisibility(View.GONE);
        stepThreeLayout.setVisibility(View.VISIBLE);
        menu.findItem(R.id.agree_menu_item).setVisible(false);
        menu.findItem(R.id.save_menu_item).setVisible(true);
        menu.findItem(R.id.next_menu_item).setVisible(false);
        stepNameText.setText(context.getResources().getString(R.string.confirm_your_information));
        AppUtils.setAccessibilityDescription(stepNameText, getString(R.string.confirm_your_information) + " Heading");
        // confirmFields is cast to ArrayList, so the list from the server card must be one.
        if (confirmFields != null) {
            if (cardInfo != null) {
                confirmAdapter = new CardDetailFormAdapter(context, cardInfo.isEditable(), (ArrayList<CardField>) confirmFields, false, false, "en");
            } else {
                confirmAdapter = new CardDetailFormAdapter(context, true, (ArrayList<CardField>) confirmFields, false, false, "en");
            }
            confirmFieldsList.setAdapter(confirmAdapter);
        }

        // The image load is posted so it runs after layout, when the view's height and width
        // passed to the loader are known.
        if (cardImageUrl != null && !cardImageUrl.equals("")) {
            confirmCardLayout.setVisibility(View.VISIBLE);
            confirmProfileImage.post(this::loadBarcodeImage);
        }
        // Header texts are replaced only when the server supplied them; otherwise the previous
        // text stays.
        if (cardSubtitle != null && !cardSubtitle.equals("")) {
            confirmInstituteText.setText(cardSubtitle);
        }
        if (organizationName != null && !organizationName.equals("")) {
            confirmOrgTypeText.setText(organizationName);
        }
        if (issuerName != null && !issuerName.equals("")) {
            confirmTemplateText.setText(issuerName);
        }

    }

    /**
     * Removes photo entries the request must not carry and returns the same list. For a new card
     * nothing is removed unless photoUpdateRequired: then logo entries go and the first thumb
     * entry is removed before returning. Example: [name, logo, thumb] becomes [name]. When editing
     * without an accepted photo, a logo entry is removed and the first thumb is kept unless the
     * photo is both required and approved; with an accepted photo only the first logo entry is
     * removed.
     */
    private ArrayList<app.card.CardField> filterPhotoFields(ArrayList<app.card.CardField> formCardFields) {
        for (int i = 0; i < formCardFields.size(); i++) {
            if (isEditingCard) {
                if (!photoAccepted) {
                    if (formCardFields.get(i).getKey().equalsIgnoreCase("logo")) {
                        formCardFields.remove(i);
                    }
                    if (!formCardFields.get(i).getKey().equalsIgnoreCase("thumb")) {
                        continue;
                    }
                    if (!photoRequired || !photoApproved) {
                        return formCardFields;
                    }
                } else if (!formCardFields.get(i).getKey().equalsIgnoreCase("logo")) {
                    continue;
                }
            } else {
                if (!photoUpdateRequired) {
                    continue;
                }
                if (formCardFields.get(i).getKey().equalsIgnoreCase("logo")) {
                    // i-- keeps the entry that shifts into slot i from being skipped.
                    formCardFields.remove(i--);
                    continue;
                }
                if (!formCardFields.get(i).getKey().equalsIgnoreCase("thumb")) {
                    continue;
                }
            }
            formCardFields.remove(i);
            return formCardFields;
        }
        return formCardFields;
    }

    /**
     * Shows the card-details step with Next visible, leaving the rows as they are.
     */
    private void showUpdateStep() {
        stepOneLayout.setVisibility(View.GONE);
        stepTwoLayout.setVisibility(View.VISIBLE);
        stepThreeLayout.setVisibility(View.GONE);
        updatePhotoLayout.setVisibility(View.GONE);
        menu.findItem(R.id.agree_menu_item).setVisible(false);
        menu.findItem(R.id.save_menu_item).setVisible(false);
        menu.findItem(R.id.next_menu_item).setVisible(true);
        stepNameText.setText(context.getResources().getString(R.string.enter_your_details));
        AppUtils.setAccessibilityDescription(stepNameText, getString(R.string.enter_your_details) + " Heading");
    }

    /**
     * Saves the scroll position and each adapter's typed text by row index before opening help,
     * and sets resumeFromChild so the view is rebuilt with these values on return.
     * SparseArray.append replaces an earlier value stored under the same index.
     */
    private void openHelp() {
        AppUtils.hideKeyboardFromFocus(context);
        resumeFromChild = true;
        useSavedPhoto = true;
        scrollPosition = scrollView.getScrollY();
        if (formAdapter != null && formAdapter.getInputFields() != null) {
            ArrayList<EditText> editTexts = formAdapter.getInputFields();
            for (int i = 0; i < editTexts.size(); i++) {
                String value = editTexts.get(i).getText().toString();
                savedInputs.append(i, value);
            }
        }

        if (authAdapter != null && authAdapter.getInputFields() != null) {
            ArrayList<EditText> editTexts = authAdapter.getInputFields();
            for (int i = 0; i < editTexts.size(); i++) {
                String value = editTexts.get(i).getText().toString();
                savedAuthInputs.append(i, value);
            }
        }

        if (organization != null) {
            Bundle bundle = new Bundle();
            // selectedIndex is parsed to pick the template's help info; for an existing card the
            // card's help info and help contact are used.
            AppUtils.openSupportFragment(new HelpContactInfoFragment(), getActivity(), bundle, organization.getCardTemplates().get(Integer.valueOf(selectedIndex)).getHelpInfo(), organization.getName(), "", HelpContactInfoFragment.TAG);
        } else {
            Bundle bundle = new Bundle();
            AppUtils.openSupportFragment(new HelpContactInfoFragment(), getActivity(), bundle, cardInfo.getHelpInfo(), cardInfo.getOrganizationName(), cardInfo.getHelpContact(), HelpContactInfoFragment.TAG);
        }
    }

    /**
     * Enters update-card with the fields the server returned after check-card-exists. The push is
     * unconditional, and the new adapter gets no prefilled values, so text typed earlier on these
     * rows is not restored.
     */
    private void showUpdateStep(List<CardField> cardFields) {
        stepStack.add("update-card");
        stepOneLayout.setVisibility(View.GONE);
        stepTwoLayout.setVisibility(View.VISIBLE);
        updatePhotoLayout.setVisibility(View.GONE);
        stepThreeLayout.setVisibility(View.GONE);
        menu.findItem(R.id.agree_menu_item).setVisible(false);
        menu.findItem(R.id.save_menu_item).setVisible(false);
        menu.findItem(R.id.next_menu_item).setVisible(true);
        stepNameText.setText(context.getResources().getString(R.string.enter_your_details));
        AppUtils.setAccessibilityDescription(stepNameText, getString(R.string.enter_your_details) + " Heading");
        this.cardFields.clear();
        this.cardFields.addAll(cardFields);

        if (cardInfo != null) {
            formAdapter = new CardDetailFormAdapter(context, cardInfo.isEditable(), this.cardFields, false, false, "en");
        } else {
            formAdapter = new CardDetailFormAdapter(context, true, this.cardFields, false, false, "en");
        }
        cardDetailList.setAdapter(formAdapter);
    }

    /**
     * One LayoutParams object is reused for every visible-frame change.
     */
    private void setupKeyboardListener() {
        LinearLayout.LayoutParams lparamsList = new LinearLayout.LayoutParams(

                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        AppUtils.onVisibleFrameChange(parentLayout, () -> onKeyboardLayoutChanged(lparamsList));
    }

    /**
     * Accepts the previewed photo: writes the preview out, shows the decoded image file in the
     * profile view and returns to the form. Setting photoAccepted and clearing photoUpdateRequired
     * moves later uploads in sendCardData into the permission-checked branch.
     */
    private void acceptPhoto() {
        setHasOptionsMenu(true);
        menu.findItem(R.id.next_menu_item).setVisible(true);
        // menuSave comes back only once the bottom card information has been shown.
        if (menuSave != null && cardInfoVisible) {
            menuSave.setVisible(true);
        }
        updateToolbarTitle();
        // The file is written before it is decoded on the next line, so the profile view shows the
        // saved result.
        saveRotatedImage(takePhotoView);
        profileImageView.setImageBitmap(BitmapFactory.decodeFile(new File(imagePath).getAbsolutePath()));
        photoChanged = true;
        photoUploaded = true;
        photoAccepted = true;
        photoUpdateRequired = false;
        topLayout.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);
        updateLayout.setVisibility(View.GONE);

    }

    /**
     * Saves scroll position and typed text as openHelp does, then opens LearnMoreFragment with the
     * issuance type of the selected template or of the existing card.
     */
    private void openLearnMore() {
        AppUtils.hideKeyboardFromFocus(context);
        resumeFromChild = true;
        useSavedPhoto = true;
        scrollPosition = scrollView.getScrollY();
        if (formAdapter != null && formAdapter.getInputFields() != null) {
            ArrayList<EditText> editTexts = formAdapter.getInputFields();
            for (int i = 0; i < editTexts.size(); i++) {
                String value = editTexts.get(i).getText().toString();
                savedInputs.append(i, value);
            }
        }

        if (authAdapter != null && authAdapter.getInputFields() != null) {
            ArrayList<EditText> editTexts = authAdapter.getInputFields();
            for (int i = 0; i < editTexts.size(); i++) {
                String value = editTexts.get(i).getText().toString();
                savedAuthInputs.append(i, value);
            }
        }

        Bundle bundle = new Bundle();
        if (organization != null) {
            AppUtils.openFragmentWithExtra(new LearnMoreFragment(), getActivity(), LearnMoreFragment.TAG, bundle, "CARD_ISSUANCE_TYPE", organization.getCardTemplates().get(Integer.valueOf(selectedIndex)).getIssuanceType());
        } else {
            AppUtils.openFragmentWithExtra(new LearnMoreFragment(), getActivity(), LearnMoreFragment.TAG, bundle, "CARD_ISSUANCE_TYPE", cardInfo.getIssuanceType());
        }
    }

    /**
     * Shows the camera result kept in AppState in the preview panel with rotate, accept and
     * cancel, hiding the top area and bottom bar. Failures are logged and the form stays as it
     * was.
     */
    private void applyCapturedPhoto() {
        try {
            Bitmap bitmap = AppState.getInstance().getProfileImage();
            capturedBitmap = bitmap;
            takePhotoView.setImageBitmap(bitmap);
            topLayout.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
            updateLayout.setVisibility(View.VISIBLE);
            setToolbarTitle(context.getResources().getString(R.string.update_photo));
            setHasOptionsMenu(true);
            if (menuSave != null) {
                menuSave.setVisible(false);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Looks at the first picture row keyed thumb and sets photoUpdateRequired when it is
     * read-only, or editable but not required. The flag is never cleared here, so an editable
     * required photo leaves the earlier value in place.
     */
    private void checkPhotoRequirement(ArrayList<CardField> cardFields) {
        for (int i = 0; i < cardFields.size(); i++) {
            if (cardFields.get(i).getFieldType().equalsIgnoreCase("picture")) {
                if (cardFields.get(i).getKey().equalsIgnoreCase("thumb")) {
                    if (!cardFields.get(i).isEditable()) {
                        photoUpdateRequired = true;

                    }
                    if (cardFields.get(i).isEditable() && !cardFields.get(i).getRequired()) {
                        photoUpdateRequired = true;
                    }
                    break;

                }
            }
        }
    }

    /**
     * Reopens the source of the last photo: the gallery with request 1 after a gallery pick,
     * otherwise the camera overlay with request 2; onActivityResult handles both codes.
     */
    private void requestCameraPhoto() {
        if (cameraPending) {
            AppUtils.openGalleryIntent(context, 1);
        } else {
            AppUtils.startActivityForResultWithAnim(getActivity(), CameraOverlayActivity.class, 2, true);
        }
    }

    /**
     * Returns the value of the first picture row keyed thumb, or an empty string for a null card
     * or when no such row exists. A true approved flag on that row sets photoApproved; a false or
     * null one leaves it unchanged.
     */
    private String getPhotoUrl(Card userCard) {
        String imageUrl = "";
        if (userCard != null) {
            for (int i = 0; i < userCard.getFields().size(); i++) {
                if (!AppUtils.isNullOrEmpty(userCard.getFields().get(i).getFieldType())) {
                    if (userCard.getFields().get(i).getFieldType().equalsIgnoreCase("picture")) {
                        if (userCard.getFields().get(i).getKey().equalsIgnoreCase("thumb")) {
                            imageUrl = userCard.getFields().get(i).getValue();
                            if (userCard.getFields().get(i).getApproved() != null && (userCard.getFields().get(i).getApproved())) {
                                photoApproved = true;
                            }
                            break;
                        }
                    }
                }
            }
        }
        return imageUrl;
    }

    /**
     * Loads the cropped image from its content URI and shows it in the preview panel, as
     * applyCapturedPhoto does for a camera capture; failures are logged.
     */
    private void applyGalleryPhoto(Uri imageUri) {
        try {
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), imageUri);
            capturedBitmap = bitmap;
            takePhotoView.setImageBitmap(bitmap);
            topLayout.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
            updateLayout.setVisibility(View.VISIBLE);
            setToolbarTitle(context.getResources().getString(R.string.update_photo));
            setHasOptionsMenu(true);
            if (menuSave != null) {
                menuSave.setVisible(false);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Same lookup as getPhotoUrl, over a CardInfo.
     */
    private String getPhotoUrlFromCard(CardInfo cardInfo) {
        String imageUrl = "";
        if (cardInfo != null) {
            for (int i = 0; i < cardInfo.getFields().size(); i++) {
                if (!AppUtils.isNullOrEmpty(cardInfo.getFields().get(i).getFieldType())) {
                    if (cardInfo.getFields().get(i).getFieldType().equalsIgnoreCase("picture")) {
                        if (cardInfo.getFields().get(i).getKey().equalsIgnoreCase("thumb")) {
                            imageUrl = cardInfo.getFields().get(i).getValue();
                            if (cardInfo.getFields().get(i).getApproved() != null && (cardInfo.getFields().get(i).getApproved())) {
                                photoApproved = true;
                            }
                            break;
                        }
                    }
                }

            }
        }
        return imageUrl;
    }

    /**
     * Turns the preview 90 degrees left or right from its current rotation and rewrites the saved
     * image each time. Example: 0 becomes -90 after one left turn and 0 again after one right
     * turn.
     */
    private void rotatePhoto(boolean counterClockwise) {
        if (counterClockwise) {
            takePhotoView.setRotation(takePhotoView.getRotation() - 90);
        } else {
            takePhotoView.setRotation(takePhotoView.getRotation() + 90);
        }
        saveRotatedImage(takePhotoView);
    }

    /**
     * Passes its arguments unchanged and in order to TokenInteractor.requestToken, with this
     * fragment as listener and the stored region. onGetTokenResponseEvent continues with
     * submitCardWithToken when a successful TokenResult arrives.
     */
    private void submitIssue(Context context, String promoType, String disclaimerText, String language, String
            disclaimerType, String authToken, String cardTemplateId, String disclaimerToken) {
        tokenInteractor.requestToken(context, promoType, disclaimerText,
                language, disclaimerType, authToken,
                cardTemplateId, disclaimerToken, this, sharedPreferenceData.getValue(context, "DEFAULT_REGION"));
    }

    /**
     * Chooses where the card photo comes from and whether the photo input area shows. A captured
     * bitmap wins unless the top step is create-card or update-card, which discards it; a card
     * photo URL comes next and is remembered in CARD_PHOTO, pendingPhoto and savedPhotoUrl; with
     * neither, the stored profile photo is shown and downloaded unless a photo update is required.
     * When none applies the input area is hidden.
     */
    private void loadProfilePhoto(String imageUrl, ImageView profileImage) {
        if (stepStack != null && stepStack.size() > 0) {
            // The captured bitmap is dropped at the form steps so a card photo is shown there
            // instead.
            if (stepStack.peek().equalsIgnoreCase("create-card") ||
                    stepStack.peek().equalsIgnoreCase("update-card")) {
                capturedBitmap = null;
            }
        }
        if (capturedBitmap != null) {
            profileImageView.setImageBitmap(capturedBitmap);
            if (!AppUtils.isNullOrEmpty(imageUrl)) {
                profileAvatarView.post(() -> loadPhotoByUrl(imageUrl));
                photoInputLayout.setVisibility(View.VISIBLE);
                return;
            }
            // Without a URL, the stored profile photo is shown in the avatar only when no photo
            // update is required.
            if (!AppUtils.isNullOrEmpty(sharedPreferenceData.getValue(context, "USER_PROFILE_PHOTO")) && !photoUpdateRequired) {
                photoInputLayout.setVisibility(View.VISIBLE);
                profileAvatarView.post(this::loadProfilePlaceholder);
                return;
            }
        } else if (!AppUtils.isNullOrEmpty(imageUrl)) {
            photoInputLayout.setVisibility(View.VISIBLE);
            if (photoUpdateRequired) {
                // When a photo update is required, a card photo equal to the stored profile photo
                // is not loaded again.
                if (!imageUrl.equalsIgnoreCase(sharedPreferenceData.getValue(context, "USER_PROFILE_PHOTO"))) {
                    profileImage.post(() -> loadAvatarWithCallback(imageUrl, profileImage));
                    profileAvatarView.post(() -> loadLogoImage(imageUrl));
                }
            } else {
                // The input area is hidden and shown again 200 ms later while the images load.
                photoInputLayout.setVisibility(View.GONE);
                Handler showLoadingHandler = new Handler();
                showLoadingHandler.postDelayed(this::showPhotoLoading, 200);
                profileImage.post(() -> loadAvatarImage(imageUrl, profileImage));
                profileAvatarView.post(() -> loadCardImage(imageUrl));
            }
            sharedPreferenceData.putValue(context, "CARD_PHOTO", imageUrl);
            // savedPhotoUrl and pendingPhoto are compared later in sendCardData to tell whether
            // the card photo differs from the profile photo.
            savedPhotoUrl = sharedPreferenceData.getValue(context, "USER_PROFILE_PHOTO");
            pendingPhoto = imageUrl;
            photoChanged = true;
            profilePhotoChanged = true;
            return;
        } else {
            photoInputLayout.setVisibility(View.VISIBLE);
            profilePhotoChanged = false;
            // The stored profile photo is used only when one exists and no photo update is
            // required.
            if (!AppUtils.isNullOrEmpty(sharedPreferenceData.getValue(context, "USER_PROFILE_PHOTO")) && !photoUpdateRequired) {
                profileImage.post(() -> loadProfilePhotoView(profileImage));
                profileImageView.post(this::loadProfilePhotoHolder);
                profileAvatarView.post(this::loadConfirmPhoto);
                AppUtils.downloadAndSaveImage(context, sharedPreferenceData.getValue(context, "USER_PROFILE_PHOTO"));
                // Showing the profile photo clears photoApproved, so an approval from an earlier
                // card photo no longer counts.
                photoApproved = false;
                return;
            }
        }
        photoInputLayout.setVisibility(View.GONE);
    }

    /**
     * Cancels the preview: clears the image, sets rotation to 360 degrees, which looks the same as
     * 0, and brings back the form, the Save item and the title. Photo flags are left unchanged.
     */
    private void resetPhotoState() {
        takePhotoView.setImageBitmap(null);
        takePhotoView.setRotation(360);
        topLayout.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);
        updateLayout.setVisibility(View.GONE);
        setHasOptionsMenu(true);
        menu.findItem(R.id.save_menu_item).setVisible(true);
        if (menuSave != null && cardInfoVisible) {
            menuSave.setVisible(true);
        }
        updateToolbarTitle();
    }

    /**
     * Every view here reports to onClick, which checks isAdded before dispatching; the terms text
     * gets its own listener inside setupTermsText.
     */
    private void setClickListeners() {
        changeText.setOnClickListener(this);
        rotateLeftButton.setOnClickListener(this);
        rotateRightButton.setOnClickListener(this);
        cancelText.setOnClickListener(this);
        updateLayout.setOnClickListener(this);
        addCardText.setOnClickListener(this);
        uploadPhotoText.setOnClickListener(this);
        addSignatureLayout.setOnClickListener(this);
        signatureLayout.setOnClickListener(this);
        agreeLayout.setOnClickListener(this);
        helpIcon.setOnClickListener(this);
        acceptText.setOnClickListener(this);
        profileImageView.setOnClickListener(this);
        setupTermsText();
        deleteIcon.setOnClickListener(this);
        // The delete icon stays hidden for a new card, which has no card id to delete.
        if (organization != null) {
            deleteIcon.setVisibility(View.INVISIBLE);
        }
        tv_learnMore.setOnClickListener(this);
    }

    /**
     * Treats the soft keyboard as open when the hidden part of the window exceeds 15% of the root
     * height. Example: root 2000 px and visible frame bottom 1200 px give 800 px, above 300, so
     * the bottom margin is removed and the bottom bar hidden.
     */
    private void onKeyboardLayoutChanged(LinearLayout.LayoutParams lparamsList) {
        Rect r = new Rect();

        parentLayout.getWindowVisibleDisplayFrame(r);

        int screenHeight = parentLayout.getRootView()
                .getHeight();

        // r.bottom is the position above soft keypad
        // or device button.
        // if keypad is shown, the r.bottom is smaller
        // than that before.
        int keypadHeight = screenHeight - r.bottom;

        // Otherwise a 50 dp margin returns and the bar reappears unless the terms page is open;
        // exceptions in that path are ignored.
        if (keypadHeight > screenHeight * 0.15) {
            lparamsList.setMargins(0, 0, 0, 0);
            scrollView.setLayoutParams(lparamsList);
            bottomBar.setVisibility(View.GONE);
        } else {
            try {
                lparamsList.setMargins(0, 0, 0, Math.round(AppUtils.dpToPxInt(context, 50)));
                scrollView.setLayoutParams(lparamsList);
                if (termsLayout.getVisibility() == View.GONE)
                    updateIssuedType(bottomBar);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Writes the image view's current bitmap out as a JPEG through AppUtils.
     */
    private void saveRotatedImage(ImageView imageView) {
        AppUtils.saveBitmapAsJpeg(getActivity(), AppUtils.getImageViewBitmap(imageView));
    }

    private void finishActivity() {
        getActivity().finish();
    }

    /**
     * Restores scrollPosition 50 ms after the view is created, after the lists have had a chance
     * to lay out.
     */
    private void scheduleScrollRestore() {
        Handler handler = new Handler();
        handler.postDelayed(this::scrollToSavedPosition, 50);
    }

    /**
     * Called one second after a card-detail error at confirm-update; like onUpdateCancelled and
     * onSaveCancelled, it marks the terms as handled and closes the terms view.
     */
    private void finishUpdate() {
        saveRequested = true;
        toggleTermsView(false);
    }

    /**
     * Shows the authentication step with Next visible.
     */
    private void showCheckCardStep() {
        menu.findItem(R.id.agree_menu_item).setVisible(false);
        menu.findItem(R.id.save_menu_item).setVisible(false);
        menu.findItem(R.id.next_menu_item).setVisible(true);
        stepOneLayout.setVisibility(View.VISIBLE);
        stepTwoLayout.setVisibility(View.GONE);
        stepThreeLayout.setVisibility(View.GONE);
        updatePhotoLayout.setVisibility(View.GONE);
        stepNameText.setText(context.getResources().getString(R.string.security_questions));
        AppUtils.setAccessibilityDescription(stepNameText, getString(R.string.security_questions) + " Heading");
    }

    private void openWelcome() {
        AppUtils.startActivityClearTaskNoAnim(getActivity(), WelcomeAddIdCard.class);
    }

    /**
     * Shows the saved signature when one exists, otherwise the add-signature prompt; failures are
     * logged and leave the layouts as they were.
     */
    private void setupSignatureSection(SignatureHelper signatureHelper) {
        try {
            signatureLayout.setBackgroundColor(getResources().getColor(R.color.light_sky_blue));
            whiteLineLayout.setBackgroundColor(getResources().getColor(R.color.white));
            addSignatureLayout.setBackgroundColor(getResources().getColor(R.color.light_sky_blue));
            whiteLayout.setBackgroundColor(getResources().getColor(R.color.white));

            if (signatureHelper.hasSignature(context, sharedPreferenceData)) {
                Bitmap signatureBitmap = signatureHelper.getSignatureBitmap(context, sharedPreferenceData, 1, false);
                if (signatureBitmap != null) {
                    signatureImage.setImageBitmap(signatureBitmap);
                }
                signatureLayout.setVisibility(View.VISIBLE);
                addSignatureLayout.setVisibility(View.GONE);
            } else {
                signatureLayout.setVisibility(View.GONE);
                addSignatureLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Called one second after a token error at confirm-update.
     */
    private void onUpdateCancelled() {
        saveRequested = true;
        toggleTermsView(false);
    }

    /**
     * Shows a cancelable progress indicator while a page loads and hides it when loading finishes.
     * JavaScript and windows opened by script are allowed for the terms page.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void loadWebView(WebView webView, String url) {
        webView.getSettings();
        webView.getSettings().setSupportMultipleWindows(true);
        webView.setWebChromeClient(AppUtils.createWebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                showProgress();
                setProgressCancelable(true);
            }

            @Override
            public void onPageFinished(WebView view, final String url) {
                hideProgress();
            }
        });
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // Without a network, cached content is used even when stale.
        if (!AppUtils.isNetworkConnected(getActivity())) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.loadUrl(url);
    }

    /**
     * Called one second after a server error whose cause is confirm-update.
     */
    private void onSaveCancelled() {
        saveRequested = true;
        toggleTermsView(false);
    }

    /**
     * Posted 50 ms after the photo dialog opens.
     */
    private void showCardDetailList() {
        cardDetailList.setVisibility(View.VISIBLE);
    }

    /**
     * Needs the attached context to be an AppCompatActivity with a support action bar. The title
     * is also set as the toolbar's content description and the toolbar is marked as an
     * accessibility heading.
     */
    private void setToolbarTitle(String title) {
        ((AppCompatActivity) context).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) context).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity) context).getSupportActionBar().setTitle(title);
        toolbar.setContentDescription(title);
        ViewCompat.setAccessibilityHeading(toolbar, true);
    }

    /**
     * Timer target for submitCheckCardExists; resetRequestPending2 does the same for
     * submitCardForm.
     */
    private void resetRequestPending() {
        requestPending = false;
    }

    /**
     * Next on the upload-photo step. A new card needs a changed or accepted photo unless a photo
     * update is required; otherwise a required photo must come from a change, an approved card
     * photo or the stored profile photo. When neither prompt applies, the upload is sent. Each
     * path goes through checkStoragePermission, so before a grant arrives nothing visible happens.
     */
    private void handleNext() {
        if ((organization != null) && !photoChanged && !photoAccepted && !photoUpdateRequired) {
            if (checkStoragePermission()) {
                AppUtils.showSnackbarOnLayout(coordinatorLayout, context.getString(R.string.please_provide_photo_for_your_card), true);
            }
        } else {
            if (AppUtils.isNullOrEmpty(sharedPreferenceData.getValue(context, "USER_PROFILE_PHOTO")) && photoRequired && !photoChanged && !photoApproved) {
                if (checkStoragePermission()) {
                    AppUtils.showSnackbarOnLayout(coordinatorLayout, context.getString(R.string.please_provide_photo_for_your_card_if_photo_required), true);
                }
            } else {
                if (checkStoragePermission()) {
                    sendUploadPhoto();
                }
            }
        }
    }

    /**
     * Scrolls so the card list sits at the top, using the list's on-screen Y minus the scroll
     * view's Y. Example: list at 600 and scroll view at 100 scroll to 500. The nested-scroll
     * dispatches let a coordinating parent react as if the user had scrolled.
     */
    private void scrollToCardList() {
        scrollView.startNestedScroll(View.SCROLL_AXIS_VERTICAL);

        int[] pos = new int[2];
        cardDetailList.getLocationOnScreen(pos);

        int scrollY = (int) (pos[1] - scrollView.getY());

        scrollView.setScrollY(scrollY);
        scrollView.dispatchNestedPreScroll(0, scrollY, null, null);
        scrollView.dispatchNestedScroll(0, 0, 0, scrollY, null);

        scrollView.stopNestedScroll();
    }

    /**
     * Shows the upload-photo step; photoRequiredText appears only when handleCardForUpdate or
     * handleCardInfoUpdate found a required photo with neither a card nor a profile photo.
     */
    private void showUploadPhotoStep() {
        stepOneLayout.setVisibility(View.GONE);
        stepTwoLayout.setVisibility(View.GONE);
        stepThreeLayout.setVisibility(View.GONE);
        updatePhotoLayout.setVisibility(View.VISIBLE);
        stepNameText.setText(context.getResources().getString(R.string.upload_your_photo));
        AppUtils.setAccessibilityDescription(stepNameText, getString(R.string.upload_your_photo) + " Heading");
        menu.findItem(R.id.agree_menu_item).setVisible(false);
        menu.findItem(R.id.save_menu_item).setVisible(false);
        menu.findItem(R.id.next_menu_item).setVisible(true);
        if (cardSubtitle != null && !cardSubtitle.equals("")) {
            updateInstituteText.setText(cardSubtitle);
        }
        if (organizationName != null && !organizationName.equals("")) {
            updateOrgTypeText.setText(organizationName);
        }
        if (issuerName != null && !issuerName.equals("")) {
            updateTemplateText.setText(issuerName);
        }
        if (showPhotoHint) {
            photoRequiredText.setVisibility(View.VISIBLE);
        } else {
            photoRequiredText.setVisibility(View.GONE);
        }
    }

    /**
     * Posted 50 ms after setupFragment hides the list.
     */
    private void showCardDetailListAgain() {
        cardDetailList.setVisibility(View.VISIBLE);
    }

    /**
     * On small screens, shrinks the header texts, sets margins from the dp_2 dimension and fixes
     * the profile image at 180 by 240 dp, sizing its container to match; exceptions are ignored.
     */
    private void setupLayoutForScreen() {
        try {
            if (AppUtils.isSmallScreen(getActivity())) {
                scrollView.setVerticalScrollBarEnabled(true);
                LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // The dp_2 dimension, already in pixels, is rounded and passed through dpToPxInt
                // again.
                int marginBottom = Math.round(AppUtils.dpToPxInt(context, Math.round(getActivity().getResources().getDimension(R.dimen.dp_2))));
                lParams.setMargins(marginBottom, marginBottom, marginBottom, marginBottom);

                instituteNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.sp_18));
                tempNameText.setLayoutParams(lParams);
                tempNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.sp_14));
                userNameText.setLayoutParams(lParams);
                userNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.sp_20));
                orgNameText.setLayoutParams(lParams);
                orgNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.sp_18));
                profileImageView.getLayoutParams().height = AppUtils.convertDpToPx(getActivity(), 240.0F);
                profileImageView.getLayoutParams().width = AppUtils.convertDpToPx(getActivity(), 180.0F);
                profileRelativeLayout.getLayoutParams().height = profileImageView.getLayoutParams().height;
                profileRelativeLayout.getLayoutParams().width = profileImageView.getLayoutParams().width;
            } else {
                scrollView.setVerticalScrollBarEnabled(true);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Posted 500 ms after setup for a read-only card.
     */
    private void enableNextMenu() {
        menu.findItem(R.id.next_menu_item).setVisible(true);
    }

    /**
     * Appends a bold, underlined, black terms label to the terms text and registers openTermsLink
     * as its click handler.
     */
    private void setupTermsText() {
        SpannableString ss = new SpannableString(getString(R.string.terms_of_use));
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black_color)), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0);
        ss.setSpan(new StyleSpan(Typeface.BOLD), 0, ss.length(), 0);
        ss.setSpan(new StyleSpan(Typeface.BOLD), 0, ss.length(), 0);
        termsText.append(ss);
        termsText.setMovementMethod(LinkMovementMethod.getInstance());
        // The label is made INVISIBLE, keeping its space, when neither the selected template's
        // terms URL nor the card's terms of use is set; the template branch parses selectedIndex.
        if (organization == null || AppUtils.isNullOrEmpty(organization.getCardTemplates().get(Integer.valueOf(selectedIndex)).getTermsUrl())) {
            if (cardInfo == null || AppUtils.isNullOrEmpty(cardInfo.getTermsOfUse())) {
                termsText.setVisibility(View.INVISIBLE);
            }
        }
        termsText.setOnClickListener(this::openTermsLink);
    }

    private void openWelcomeNoClear() {
        AppUtils.startActivityClearTask(getActivity(), WelcomeAddIdCard.class);
    }

    /**
     * Shows the bottom bar with a self-issued or institution-issued line from the selected
     * template or the existing card, and sets cardInfoVisible so menuSave may be shown again
     * later.
     */
    private void updateIssuedType(CardView bottomBar) {
        cardInfoVisible = true;
        bottomBar.setVisibility(View.VISIBLE);
        String issuedTypeTitle;
        if (organization != null) {
            if (!organization.getCardTemplates().get(Integer.parseInt(selectedIndex)).getIssuanceType().equalsIgnoreCase("institution-issued")) {
                issuedTypeTitle = getString(R.string.this_card_is) + " " + getString(R.string.self_issued);
            } else {
                issuedTypeTitle = getString(R.string.this_card_is) + " " + getString(R.string.Institution_issued);
            }
        } else {
            if (!cardInfo.getIssuanceType().equalsIgnoreCase("institution-issued")) {
                issuedTypeTitle = getString(R.string.this_card_is) + " " + getString(R.string.self_issued);
            } else {
                issuedTypeTitle = getString(R.string.this_card_is) + " " + getString(R.string.Institution_issued);
            }
        }
        tv_issuedType.setText(issuedTypeTitle);
    }

    private void resetRequestPending2() {
        requestPending = false;
    }

    /**
     * Opens or closes the in-app terms page and does nothing when detached.
     */
    private void toggleTermsView(boolean show) {
        if (!isAdded()) return;

        if (show) {
            if (menuSave != null) {
                menuSave.setVisible(false);
            }
            hideProgress();
            termsLayout.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.GONE);
            setToolbarTitle(context.getResources().getString(R.string.terms_and_conditions_amp));
            // Opening needs organization, because it loads the selected template's terms URL, and
            // swaps Next and Save for Agree.
            loadWebView(termsWebView, organization.getCardTemplates().get(Integer.valueOf(selectedIndex)).getTermsUrl());
            menu.findItem(R.id.save_menu_item).setVisible(false);
            menu.findItem(R.id.next_menu_item).setVisible(false);
            menu.findItem(R.id.agree_menu_item).setVisible(true);
        } else {
            // Closing restores Save at confirm-update and Next at any other step.
            if (stepStack.peek().equals("confirm-update")) {
                menu.findItem(R.id.next_menu_item).setVisible(false);
                menu.findItem(R.id.save_menu_item).setVisible(true);
            } else {
                menu.findItem(R.id.next_menu_item).setVisible(true);
                menu.findItem(R.id.save_menu_item).setVisible(false);
            }
            menu.findItem(R.id.agree_menu_item).setVisible(false);
            if (menuSave != null) {
                menuSave.setVisible(true);
            }
            termsLayout.setVisibility(View.GONE);
            updateIssuedType(bottomBar);
            updateToolbarTitle();
        }
    }

    /**
     * Loads cardImageUrl, the confirmation card's thumb photo, at the view's current size.
     */
    private void loadBarcodeImage() {
        ImageLoader.getInstance().loadImage(cardImageUrl, confirmProfileImage, confirmProfileImage.getHeight(), confirmProfileImage.getWidth(), 0, new EmptyBitmapCallback(this));
    }

    private void showUnderReviewDialog(CardInfo cardInfo) {
        // getUnderModeration() returns a Boolean, checked for null before it is unboxed. The dialog is
        // shown at most once per instance.
        if (underReviewShown || cardInfo == null || cardInfo.getCardDesign() == null || cardInfo.getCardDesign().getUnderModeration() == null) {
            return;
        }

        if (cardInfo.getCardDesign().getUnderModeration()) {
            underReviewShown = true;
            new MessageDialog(
                    getActivity(),
                    getResources().getString(R.string.under_review),
                    getResources().getString(R.string.under_moderation_text),
                    getResources().getString(R.string.ok),
                    new UpdateDialogCallback() {
                        @Override
                        public void onDismiss() {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence) {

                        }

                        @Override
                        public void onConfirm() {

                        }

                        @Override
                        public void onItemSelected(int i, String title, String msg, Organization selectedOrganisation) {

                        }
                    }
            );
        }
    }

    /**
     * Posted 200 ms after loadProfilePhoto hides the input area.
     */
    private void showPhotoLoading() {
        photoInputLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Copies credentials, cards, photo, name and auth token from a check-user result into
     * preferences; onServerEvent uses it when registered is neither true nor false.
     */
    private void saveUserCredentials(CheckUserSuccessEvent event, SharedPreferenceData sharedPreferenceData) {
        sharedPreferenceData.putValue(getActivity(), "CREDENTIALS", event.getResult().getUser().getCredentials());
        sharedPreferenceData.putValue(getActivity(), "CARDS", event.getResult().getUser().getCards());
        sharedPreferenceData.putValue(getActivity(), "PHOTO", event.getResult().getUser().getPhoto());
        sharedPreferenceData.putValue(getActivity(), "NAME", event.getResult().getUser().getName());
        sharedPreferenceData.putValue(getActivity(), "AUTH_TOKEN", event.getResult().getUser().getAuthToken());
    }

    /**
     * Loads into the given view with an AvatarBitmapCallback.
     */
    private void loadAvatarImage(String imageUrl, ImageView profileImage) {
        ImageLoader.getInstance().loadImage(imageUrl, profileImage, profileImage.getHeight(), profileImage.getWidth(), 0, new AvatarBitmapCallback(this));
    }

    /**
     * Sends only the photo: the passed list is emptied and given a single thumb entry with value
     * image.png and type photo, and AppState is marked as uploading, which onPause2 and onResume2
     * clear. With photoUpdateRequired set it creates or updates at once; otherwise nothing is sent
     * until storage permission has been granted.
     */
    private void sendCardData(Context context, String promoType, String disclaimerText, String language, String tenantCode, String cardIssueAction, String disclaimerType, String authToken, String deviceToken, ArrayList<app.card.CardField> cardFieldList, String imagePath, String step) {
        // Clearing the caller's list means photoCardFields only ever holds this one entry after a
        // call.
        cardFieldList.clear();
        app.card.CardField cardField = new app.card.CardField();
        cardField.setKey("thumb");
        cardField.setValue("image.png");
        cardField.setType("photo");
        cardFieldList.add(cardField);
        AppState.getInstance().setPhotoUploadInProgress(true);


        // In this branch createCard receives true, since photoUpdateRequired is set, and
        // updateCard receives false.
        if (photoUpdateRequired) {
            if (!isEditingCard) {
                isUpdateRequest = false;
                cardSubmitter.createCard(context, promoType, disclaimerText,
                        language, tenantCode, cardIssueAction, disclaimerType,
                        authToken, deviceToken,
                        filterPhotoFields(validateFields(cardFieldList)), imagePath,
                        photoUpdateRequired, cardId, step, "",
                        this, sharedPreferenceData.getValue(context, "DEFAULT_REGION"));
                Analytics.track(Analytics.EVENT_CREATE_CARD, "status", "attempt");
            } else {
                isUpdateRequest = true;
                cardSubmitter.updateCard(context, promoType, disclaimerText,
                        language, cardIssueAction, cardId, disclaimerType,
                        authToken, deviceToken,
                        filterPhotoFields(validateFields(cardFieldList)), imagePath,
                        false, step, this, sharedPreferenceData.getValue(context, "DEFAULT_REGION"));
            }


        } else if (checkStoragePermission()) {
            // The boolean given to updateCard follows the photo state: required, approved and not
            // accepted gives false; required with an accepted photo gives true; required,
            // unapproved and not accepted gives false when there is no stored profile photo or the
            // card photo came from a URL, else true; a photo that is not required gives true.
            // Example: required, unapproved, not accepted and no profile photo sends false.
            if (isEditingCard) {
                isUpdateRequest = true;

                if (photoRequired && photoApproved && !photoAccepted) {
                    if (checkStoragePermission()) {
                        cardSubmitter.updateCard(context, promoType, disclaimerText,
                                language, cardIssueAction, cardId, disclaimerType,
                                authToken, deviceToken,
                                filterPhotoFields(validateFields(cardFieldList)), imagePath,
                                false, step, this, sharedPreferenceData.getValue(context, "DEFAULT_REGION"));
                    }
                } else if (photoRequired && photoApproved && photoAccepted) {
                    if (checkStoragePermission()) {
                        cardSubmitter.updateCard(context, promoType, disclaimerText,
                                language, cardIssueAction, cardId, disclaimerType,
                                authToken, deviceToken,
                                filterPhotoFields(validateFields(cardFieldList)), imagePath,
                                photoRequired, step, this, sharedPreferenceData.getValue(context, "DEFAULT_REGION"));
                    }
                } else if (photoRequired && !photoApproved && photoAccepted) {
                    if (checkStoragePermission()) {
                        cardSubmitter.updateCard(context, promoType, disclaimerText,
                                language, cardIssueAction, cardId, disclaimerType,
                                authToken, deviceToken,
                                filterPhotoFields(validateFields(cardFieldList)), imagePath,
                                photoRequired, step, this, sharedPreferenceData.getValue(context, "DEFAULT_REGION"));
                    }
                } else if (photoRequired && !photoApproved && !photoAccepted) {
                    if (sharedPreferenceData.getValue(this.context, "USER_PROFILE_PHOTO").isEmpty() || profilePhotoChanged) {

                        if (checkStoragePermission()) {
                            cardSubmitter.updateCard(context, promoType, disclaimerText,
                                    language, cardIssueAction, cardId, disclaimerType,
                                    authToken, deviceToken,
                                    filterPhotoFields(validateFields(cardFieldList)), imagePath,
                                    false, step, this, sharedPreferenceData.getValue(context, "DEFAULT_REGION"));
                        }
                    } else {
                        if (checkStoragePermission()) {
                            cardSubmitter.updateCard(context, promoType, disclaimerText,
                                    language, cardIssueAction, cardId, disclaimerType,
                                    authToken, deviceToken,
                                    filterPhotoFields(validateFields(cardFieldList)), imagePath,
                                    true, step, this, sharedPreferenceData.getValue(context, "DEFAULT_REGION"));
                        }
                    }
                } else {
                    cardSubmitter.updateCard(context, promoType, disclaimerText,
                            language, cardIssueAction, cardId, disclaimerType,
                            authToken, deviceToken,
                            filterPhotoFields(validateFields(cardFieldList)), imagePath,
                            true, step, this, sharedPreferenceData.getValue(context, "DEFAULT_REGION"));
                }
                Analytics.track(Analytics.EVENT_UPDATE_CARD, "status", "attempt");
            } else {
                isUpdateRequest = false;
                // For a new card, true is sent when the card photo loaded earlier differs from the
                // stored profile photo and no photo has been accepted; otherwise
                // photoUpdateRequired is passed, which is false in this branch.
                if (organization != null && savedPhotoUrl != null && pendingPhoto != null && !savedPhotoUrl.equalsIgnoreCase(pendingPhoto) && !photoUploaded) {
                    cardSubmitter.createCard(context, promoType, disclaimerText,
                            language, tenantCode, cardIssueAction, disclaimerType,
                            authToken, deviceToken,
                            filterPhotoFields(validateFields(cardFieldList)), imagePath,
                            true, cardId, step, "",
                            this, sharedPreferenceData.getValue(context, "DEFAULT_REGION"));
                } else {
                    cardSubmitter.createCard(context, promoType, disclaimerText,
                            language, tenantCode, cardIssueAction, disclaimerType,
                            authToken, deviceToken,
                            filterPhotoFields(validateFields(cardFieldList)), imagePath,
                            photoUpdateRequired, cardId, step, "",
                            this, sharedPreferenceData.getValue(context, "DEFAULT_REGION"));
                }

                Analytics.track(Analytics.EVENT_CREATE_CARD, "status", "attempt");
            }

        }
    }

    /**
     * Loads the card photo into profileAvatarView at its current size.
     */
    private void loadCardImage(String imageUrl) {
        ImageLoader.getInstance().loadImage(imageUrl, profileAvatarView, profileAvatarView.getHeight(), profileAvatarView.getWidth(), 0);
    }

    /**
     * Loads the existing card's thumb photo through loadProfilePhoto.
     */
    private void loadOrgPhoto() {
        loadProfilePhoto(getPhotoUrlFromCard(cardInfo), profileImageView);
    }

    private void loadProfilePhotoView(ImageView profileImage) {
        ImageLoader.getInstance().loadImage(sharedPreferenceData.getValue(context, "USER_PROFILE_PHOTO"), profileImage, profileImage.getHeight(), profileImage.getWidth(), 0);
    }

    /**
     * Passes the gray profile placeholder drawable to the loader, unlike the variants that pass 0.
     */
    private void loadProfilePhotoHolder() {
        ImageLoader.getInstance().loadImage(sharedPreferenceData.getValue(context, "USER_PROFILE_PHOTO"), profileImageView, profileImageView.getHeight(), profileImageView.getWidth(), R.drawable.place_holder_profile_icon_gray_white_background);
    }

    private void loadConfirmPhoto() {
        ImageLoader.getInstance().loadImage(sharedPreferenceData.getValue(context, "USER_PROFILE_PHOTO"), profileAvatarView, profileAvatarView.getHeight(), profileAvatarView.getWidth(), R.drawable.place_holder_profile_icon_gray_white_background);
    }

    private void loadPhotoByUrl(String imageUrl) {
        ImageLoader.getInstance().loadImage(imageUrl, profileAvatarView, profileAvatarView.getHeight(), profileAvatarView.getWidth(), 0);
    }

    private void loadProfilePlaceholder() {
        ImageLoader.getInstance().loadImage(sharedPreferenceData.getValue(context, "USER_PROFILE_PHOTO"), profileAvatarView, profileAvatarView.getHeight(), profileAvatarView.getWidth(), R.drawable.place_holder_profile_icon_gray_white_background);
    }

    /**
     * Loads with a LogoBitmapCallback; used when a photo update is required.
     */
    private void loadAvatarWithCallback(String imageUrl, ImageView profileImage) {
        ImageLoader.getInstance().loadImage(imageUrl, profileImage, profileImage.getHeight(), profileImage.getWidth(), 0, new LogoBitmapCallback(this));
    }

    private void loadLogoImage(String imageUrl) {
        ImageLoader.getInstance().loadImage(imageUrl, profileAvatarView, profileAvatarView.getHeight(), profileAvatarView.getWidth(), 0);
    }

    private void scrollToSavedPosition() {
        scrollView.smoothScrollTo(0, scrollPosition);
    }

    /**
     * Opens the terms in the browser and sets the resume flags so the form is rebuilt on return.
     * The template's terms URL is used when present, otherwise the card's.
     */
    private void openTermsLink(View v) {
        resumeFromChild = true;
        useSavedPhoto = true;
        if (organization != null && !AppUtils.isNullOrEmpty(organization.getCardTemplates().get(Integer.valueOf(selectedIndex)).getTermsUrl())) {
            AppUtils.openUrlInBrowser(getActivity(), organization.getCardTemplates().get(Integer.valueOf(selectedIndex)).getTermsUrl());
        } else {
            AppUtils.openUrlInBrowser(getActivity(), cardInfo.getTermsUrl());
        }
    }

    /**
     * Editing: sends create-card only when the toolbar still reads the add-card header and the
     * card is not institution-issued, otherwise update-card, using the current apiToken. New card:
     * uses apiToken when present, else requests one first. Example: a new card opened with an
     * API_TOKEN argument goes straight to submitCardWithToken.
     */
    private void submitCard() {
        if (isEditingCard) {
            String cardAction = ((AppCompatActivity) context).getSupportActionBar().getTitle()
                    .equals(context.getResources().getString(R.string.add_card_header)) && !institutionIssued
                    ? "create-card" : "update-card";
            submitCardCreate(context, "APP_ID_PLACEHOLDER", AppUtils.getAppVersionString(context, false),
                    context.getResources().getString(R.string.app_type), flowType, apiToken,
                    templateId, sharedPreferenceData.getValue(context, "USER_TOKEN"), sharedPreferenceData.getValue(context, "DEVICE_TOKEN"),
                    formCardFields, imagePath, cardAction);
        } else {
            if (apiToken != null && !apiToken.equalsIgnoreCase("")) {
                submitCardWithToken(apiToken);
            } else {
                submitIssue(context, "APP_ID_PLACEHOLDER", AppUtils.getAppVersionString(context, false),
                        context.getResources().getString(R.string.app_type), sharedPreferenceData.getValue(context, "USER_TOKEN"),
                        sharedPreferenceData.getValue(context, "DEVICE_TOKEN"), getOrgInfo(organization, cardName)[0],
                        getOrgInfo(organization, cardName)[1]);
            }
        }
    }

    /**
     * Dispatches taps and does nothing when the fragment is detached.
     */
    private void onButtonClick(View view) {
        if (!isAdded()) return;

        int clicked = view.getId();

        if (clicked == R.id.add_card_button) {
            // Add card submits the form when a photo update is required or storage permission has
            // been granted.
            if (photoUpdateRequired || checkStoragePermission()) {
                submitCardForm();
            }
        } else if (clicked == R.id.btn_upload_photo) {
            showCardListWithPopup();
        } else if (clicked == R.id.delete_icon) {
            confirmDeleteCard();
        } else if (clicked == R.id.help_icon) {
            openHelp();
        } else if (clicked == R.id.layout_signature_image || clicked == R.id.linear_add_signature) {
            // Signature taps set the resume flags before opening the signature screen so the form
            // is rebuilt with its typed values on return.
            if (signatureHelper != null) {
                resumeFromChild = true;
                useSavedPhoto = true;
                signatureHelper.openSignatureScreen(getContext(), new AddSignatureFieldFragment(), AddSignatureFieldFragment.Companion.getScreenName());
            }
        } else if (clicked == R.id.linear_agree_button) {
            submitCard();
        } else if (clicked == R.id.linear_rotate_left) {
            rotatePhoto(true);
        } else if (clicked == R.id.linear_rotate_right) {
            rotatePhoto(false);
        } else if (clicked == R.id.profile_image) {
            // The profile image opens the photo choice only for an editable existing card.
            if (cardInfo != null && cardInfo.isEditable()) {
                showCardListWithPopup();
            }
        } else if (clicked == R.id.text_accept) {
            acceptPhoto();
        } else if (clicked == R.id.text_cancel) {
            resetPhotoState();
        } else if (clicked == R.id.text_change) {
            requestCameraPhoto();
        } else if (clicked == R.id.tv_learn_more) {
            openLearnMore();
        }
    }

    /**
     * Hides the form list for 50 ms and opens the two-argument MessageDialog with this fragment.
     */
    private void showCardListWithPopup() {
        cardDetailList.setVisibility(View.GONE);
        Handler showCardListHandler = new Handler();
        showCardListHandler.postDelayed(CardDetailFillFormFragment.this::showCardDetailList, 50);
        new MessageDialog(context, this);
    }

    /**
     * Upload-photo request with the current apiToken and templateId; photoCardFields is
     * overwritten inside sendCardData.
     */
    private void sendUploadPhoto() {
        sendCardData(context, "APP_ID_PLACEHOLDER", AppUtils.getAppVersionString(context, false),
                context.getResources().getString(R.string.app_type), flowType, apiToken, templateId,
                sharedPreferenceData.getValue(context, "USER_TOKEN"), sharedPreferenceData.getValue(context, "DEVICE_TOKEN"),
                photoCardFields, imagePath, "upload-photo");
    }

    /**
     * Pushes confirm-update and stores the returned card id and fields; the first picture row
     * keyed thumb supplies the confirmation card's image. Template name in upper case, title and
     * organization type fill the headers shown by showConfirmStep and showUploadPhotoStep.
     */
    private void handleConfirmUpdate(CardResult event) {
        stepStack.add("confirm-update");
        cardId = event.getResponse().getCard().getCardId();
        confirmFields = event.getResponse().getCard().getFields();
        for (int i = 0; i < event.getResponse().getCard().getFields().size(); i++) {
            if (!AppUtils.isNullOrEmpty(event.getResponse().getCard().getFields().get(i).getFieldType())) {
                if (event.getResponse().getCard().getFields().get(i).getFieldType().equalsIgnoreCase("picture")) {
                    if (event.getResponse().getCard().getFields().get(i).getKey().equalsIgnoreCase("thumb")) {
                        cardImageUrl = event.getResponse().getCard().getFields().get(i).getValue();
                        break;
                    }
                }
            }
        }
        issuerName = event.getResponse().getCard().getTemplateName().toUpperCase();
        cardSubtitle = event.getResponse().getCard().getTitle();
        organizationName = event.getResponse().getCard().getOrganizationType();
        showConfirmStep();
    }

    /**
     * Turns each form row into a app.card.CardField in formFields and colours invalid rows red. Rows are
     * paired by index, so the adapter's inputs, labels and error texts must line up with
     * cardFields, and cardFields must have at least as many entries as there are inputs. Invalid
     * rows are left out of formFields. The error flags are only ever set here; the callers clear
     * them in the dialog's onDismiss.
     */
    private void collectFormFields(ArrayList<app.card.CardField> formFields, ArrayList<EditText> inputFields, ArrayList<CardField> cardFields, CardDetailFormAdapter adapter) {
        formFields.clear();
        inputFields.clear();
        ArrayList<EditText> inputs = adapter.getInputFields();
        ArrayList<TextView> labels = adapter.getLabelViews();
        // With no inputs nothing is collected and formFields stays empty.
        if (inputs.size() > 0) {
            for (int i = 0; i < inputs.size(); i++) {
                // Error texts are cleared for each row before checking, so getErrorTexts must have
                // an entry for every input.
                adapter.getErrorTexts()[i].setText("");
                adapter.getErrorTexts()[i].setVisibility(View.GONE);
                app.card.CardField cardField = new app.card.CardField();
                CardField field = cardFields.get(i);
                // Rows without a key are left out of the request.
                if (field.getKey() == null) {
                    continue;
                }
                // Photo rows send the file name of imagePath, never typed text.
                if (field.getKey().equalsIgnoreCase("thumb")) {
                    cardField.setKey(field.getKey());
                    cardField.setValue(new File(imagePath).getName());
                    cardField.setType(field.getFieldType());
                    formFields.add(cardField);
                    // A required thumb row sets photoRequired; it is not cleared here.
                    if (field.getRequired() != null && (field.getRequired())) {
                        photoRequired = true;
                    }
                    continue;
                }
                if (field.getKey().equalsIgnoreCase("logo")) {
                    cardField.setKey(field.getKey());
                    cardField.setValue(new File(imagePath).getName());
                    cardField.setType(field.getFieldType());
                    formFields.add(cardField);
                    continue;
                }
                EditText input = inputs.get(i);
                String text = input.getText().toString().trim();
                String fieldType = field.getFieldType();
                // && binds tighter than ||, so this reads numeric or date, each guarded against an
                // empty type.
                boolean numericOrDate = !AppUtils.isNullOrEmpty(fieldType) && fieldType.equalsIgnoreCase("numeric")
                        || !AppUtils.isNullOrEmpty(fieldType) && fieldType.equalsIgnoreCase("date");

                // Rows that are not required. Editable mandatory rows are checked here: empty text
                // is sent as an empty value; numeric text must be digits and at least minLength
                // long; dates must match dateFormat; other text must reach minLength.
                if (!field.getRequired()) {
                    if (field.isEditable() && field.isMandatory()) {
                        if (!text.equalsIgnoreCase("")) {
                            if (numericOrDate) {
                                if (fieldType.equalsIgnoreCase("numeric")) {
                                    // Example: minLength 4 and text 12a fail isDigitsOnly, so
                                    // numericDigitsInvalid is set and the row is left out.
                                    if (!TextUtils.isDigitsOnly(text) || field.getMinLength() > text.length()) {
                                        numericDigitsInvalid = true;
                                        input.setBackground(context.getResources().getDrawable(R.drawable.red_error_bottom_line));
                                        labels.get(i).setTextColor(context.getResources().getColor(R.color.dark_pink));
                                    } else {
                                        input.setBackground(context.getResources().getDrawable(R.drawable.blue_bottom_line));
                                        labels.get(i).setTextColor(context.getResources().getColor(R.color.black_color));
                                        cardField.setKey(field.getKey());
                                        cardField.setValue(text);
                                        cardField.setType(fieldType);
                                        formFields.add(cardField);
                                    }
                                }
                                if (fieldType.equalsIgnoreCase("date") && fieldType.equalsIgnoreCase("date")) {
                                    if (!new DateUtils().isValidDate(text, field.getDateFormat())) {
                                        dateInvalid = true;
                                        input.setBackground(context.getResources().getDrawable(R.drawable.red_error_bottom_line));
                                        labels.get(i).setTextColor(context.getResources().getColor(R.color.dark_pink));
                                        continue;
                                    }
                                    input.setBackground(context.getResources().getDrawable(R.drawable.blue_bottom_line));
                                    labels.get(i).setTextColor(context.getResources().getColor(R.color.black_color));
                                    cardField.setKey(field.getKey());
                                    cardField.setValue(text);
                                    cardField.setType(fieldType);
                                    formFields.add(cardField);
                                }
                                // A numeric or date row has been handled above; any other type
                                // goes on to the length check.
                                continue;
                            }
                            // A text row shorter than minLength sets numericLengthError and is
                            // left out.
                            if (field.getMinLength() > text.length()) {
                                numericLengthError = true;
                                input.setBackground(context.getResources().getDrawable(R.drawable.red_error_bottom_line));
                                labels.get(i).setTextColor(context.getResources().getColor(R.color.dark_pink));
                                continue;
                            }
                            cardField.setKey(field.getKey());
                            cardField.setValue(text);
                        } else {
                            cardField.setKey(field.getKey());
                            cardField.setValue("");
                        }
                        cardField.setType(fieldType);
                        formFields.add(cardField);
                        input.setBackground(context.getResources().getDrawable(R.drawable.blue_bottom_line));
                        labels.get(i).setTextColor(context.getResources().getColor(R.color.black_color));
                        continue;
                    }
                    // Rows reaching this block are read-only.
                    if (!field.isEditable() || field.isMandatory()) {
                        // Read-only mandatory rows send their typed text, or null when a numeric
                        // or date value is malformed, and never raise an error flag.
                        if (!field.isEditable() && !field.getRequired() && field.isMandatory()) {
                            if (numericOrDate) {
                                if (fieldType.equalsIgnoreCase("numeric")) {
                                    if (!TextUtils.isDigitsOnly(text)) {
                                        cardField.setValue(null);
                                    } else {
                                        cardField.setValue(text);
                                    }
                                    input.setBackground(context.getResources().getDrawable(R.drawable.blue_bottom_line));
                                    labels.get(i).setTextColor(context.getResources().getColor(R.color.black_color));
                                    cardField.setKey(field.getKey());
                                    cardField.setType(fieldType);
                                    formFields.add(cardField);
                                }
                                if (!fieldType.equalsIgnoreCase("date") || !fieldType.equalsIgnoreCase("date")) {
                                    continue;
                                }
                                if (!new DateUtils().isValidDate(text, field.getDateFormat())) {
                                    cardField.setValue(null);
                                } else {
                                    cardField.setValue(text);
                                }
                            } else {
                                cardField.setValue(text);
                            }
                        } else if (field.isEditable() || !field.getRequired() || !field.isMandatory()) {
                            // Read-only optional rows take their value mainly from the row's
                            // source rather than the typed text.
                            if (field.getRequired()) {
                                continue;
                            }
                            if (field.isEditable() || field.isMandatory()) {
                                cardField.setKey(field.getKey());
                                if (field.getValue() != null) {
                                    cardField.setValue(field.getValue());
                                } else {
                                    cardField.setValue("");
                                }
                                cardField.setType(fieldType);
                                formFields.add(cardField);
                                continue;
                            }
                            if (!numericOrDate) {
                                cardField.setKey(field.getKey());
                                String fieldValue;
                                // A deeplink source is read through resolveDeeplinkValue, any
                                // other non-null source yields nothing, and a null source goes
                                // through FieldValueResolver.resolve with the database helper.
                                if (field.getSource() != null) {
                                    if (field.getSource().equalsIgnoreCase("external:deeplink")) {
                                        fieldValue = FieldValueResolver.resolveDeeplinkValue(field.getSourceKey());
                                    } else {
                                        fieldValue = "";
                                    }
                                } else {
                                    fieldValue = FieldValueResolver.resolve(field.getSource(), field.getSourceKey(), field.getDateFormat(), IdeeDatabaseHelper.getInstance(context));
                                }
                                // An empty result falls back to the stored value, or to an empty
                                // string when there is none.
                                if (fieldValue.isEmpty()) {
                                    if (field.getValue() != null) {
                                        fieldValue = field.getValue();
                                    } else {
                                        cardField.setValue("");
                                        cardField.setType(fieldType);
                                        formFields.add(cardField);
                                        continue;
                                    }
                                }
                                cardField.setValue(fieldValue);
                                cardField.setType(fieldType);
                                formFields.add(cardField);
                                continue;
                            }
                            // Numeric: text that is not all digits sends null; otherwise the
                            // source value is sent, or the stored value when the source gives
                            // nothing.
                            if (fieldType.equalsIgnoreCase("numeric")) {
                                if (!TextUtils.isDigitsOnly(text)) {
                                    cardField.setValue(null);
                                } else {
                                    String numericValue;
                                    if (field.getSource() != null) {
                                        if (field.getSource().equalsIgnoreCase("external:deeplink")) {
                                            numericValue = FieldValueResolver.resolveDeeplinkValue(field.getSourceKey());
                                        } else {
                                            numericValue = "";
                                        }
                                    } else {
                                        numericValue = FieldValueResolver.resolve(field.getSource(), field.getSourceKey(), field.getDateFormat(), IdeeDatabaseHelper.getInstance(context));
                                    }
                                    if (numericValue.isEmpty()) {
                                        numericValue = field.getValue();
                                    }
                                    cardField.setValue(numericValue);
                                }
                                input.setBackground(context.getResources().getDrawable(R.drawable.blue_bottom_line));
                                labels.get(i).setTextColor(context.getResources().getColor(R.color.black_color));
                                cardField.setKey(field.getKey());
                                cardField.setType(fieldType);
                                formFields.add(cardField);
                            }
                            if (!fieldType.equalsIgnoreCase("date") || !fieldType.equalsIgnoreCase("date")) {
                                continue;
                            }
                            // Date: a source value wins; failing that, the typed text if valid;
                            // failing that, a stored date-time has 00:00:00 replaced with the
                            // current time; otherwise null. A deeplink date that cannot be parsed
                            // is rethrown unchecked.
                            cardField.setKey(field.getKey());
                            String dateValue;
                            if (field.getSource() != null) {
                                if (field.getSource().equalsIgnoreCase("external:deeplink")) {
                                    String value = FieldValueResolver.resolveDeeplinkValue(field.getSourceKey());
                                    try {
                                    dateValue = new DateUtils().formatDate(new DateUtils().parseDate(value, field.getDateFormat()), field.getDateFormat());
                                    } catch (Exception e) {
                                        throw new RuntimeException(e);
                                    }
                                } else {
                                    dateValue = "";
                                }
                            } else {
                                dateValue = FieldValueResolver.resolve(field.getSource(), field.getSourceKey(), field.getDateFormat(), IdeeDatabaseHelper.getInstance(context));
                            }
                            // An empty source result moves on to the typed text and then to the
                            // stored value.
                            if (!dateValue.isEmpty()) {
                                cardField.setValue(dateValue);
                            } else if (!new DateUtils().isValidDate(text, field.getDateFormat())) {
                                if (new DateUtils().isValidDateTime(field.getValue())) {
                                    dateValue = field.getValue().replace("00:00:00", AppUtils.getCurrentTime());
                                    cardField.setValue(dateValue);
                                } else {
                                    cardField.setValue(null);
                                }
                            } else {
                                cardField.setValue(text);
                            }
                        } else {
                            if (!numericOrDate) {
                                cardField.setKey(field.getKey());
                                String fieldValue = FieldValueResolver.resolve(field.getSource(), field.getSourceKey(), field.getDateFormat(), IdeeDatabaseHelper.getInstance(context));
                                if (fieldValue.isEmpty()) {
                                    if (field.getValue() == null) {
                                        cardField.setValue("");
                                    } else {
                                        cardField.setValue(field.getValue());
                                    }
                                } else {
                                    cardField.setValue(fieldValue);
                                }
                                if (field.getMinLength() > text.length()) {
                                    lengthInvalid = true;
                                    input.setBackground(context.getResources().getDrawable(R.drawable.red_error_bottom_line));
                                    labels.get(i).setTextColor(context.getResources().getColor(R.color.dark_pink));
                                    continue;
                                }
                                cardField.setType(fieldType);
                                formFields.add(cardField);
                                input.setBackground(context.getResources().getDrawable(R.drawable.blue_bottom_line));
                                labels.get(i).setTextColor(context.getResources().getColor(R.color.black_color));
                                continue;
                            }
                            if (fieldType.equalsIgnoreCase("numeric")) {
                                if (!TextUtils.isDigitsOnly(text)) {
                                    cardField.setValue(null);
                                } else {
                                    cardField.setValue(text);
                                }
                                input.setBackground(context.getResources().getDrawable(R.drawable.blue_bottom_line));
                                labels.get(i).setTextColor(context.getResources().getColor(R.color.black_color));
                                cardField.setKey(field.getKey());
                                cardField.setType(fieldType);
                                formFields.add(cardField);
                            }
                            if (!fieldType.equalsIgnoreCase("date") || !fieldType.equalsIgnoreCase("date")) {
                                continue;
                            }
                            if (!new DateUtils().isValidDate(text, field.getDateFormat())) {
                                cardField.setValue(null);
                            } else {
                                cardField.setValue(text);
                            }
                        }
                        input.setBackground(context.getResources().getDrawable(R.drawable.blue_bottom_line));
                        labels.get(i).setTextColor(context.getResources().getColor(R.color.black_color));
                        cardField.setKey(field.getKey());
                        cardField.setType(fieldType);
                        formFields.add(cardField);
                        continue;
                    }
                    // editable field that is not mandatory
                    cardField.setKey(field.getKey());
                    // These rows send the resolved or stored value, not the typed text, but the
                    // typed text must still reach minLength.
                    String fieldValue = FieldValueResolver.resolve(field.getSource(), field.getSourceKey(), field.getDateFormat(), IdeeDatabaseHelper.getInstance(context));
                    if (fieldValue.isEmpty()) {
                        if (field.getValue() == null) {
                            cardField.setValue("");
                        } else {
                            cardField.setValue(field.getValue());
                        }
                    } else {
                        cardField.setValue(fieldValue);
                    }
                    // Example: minLength 3 and text ab set lengthInvalid and leave the row out.
                    if (field.getMinLength() > text.length()) {
                        lengthInvalid = true;
                        input.setBackground(context.getResources().getDrawable(R.drawable.red_error_bottom_line));
                        labels.get(i).setTextColor(context.getResources().getColor(R.color.dark_pink));
                        continue;
                    }
                    cardField.setType(fieldType);
                    formFields.add(cardField);
                    input.setBackground(context.getResources().getDrawable(R.drawable.blue_bottom_line));
                    labels.get(i).setTextColor(context.getResources().getColor(R.color.black_color));
                    continue;
                }

                // Required rows. Blank text is accepted only when the row is not mandatory,
                // sending the resolved or stored value.
                if (text.equalsIgnoreCase("")) {
                    if (!field.isMandatory() && text.equalsIgnoreCase("")) {
                        input.setBackground(context.getResources().getDrawable(R.drawable.blue_bottom_line));
                        labels.get(i).setTextColor(context.getResources().getColor(R.color.black_color));
                        String fieldValue = FieldValueResolver.resolve(field.getSource(), field.getSourceKey(), field.getDateFormat(), IdeeDatabaseHelper.getInstance(context));
                        if (fieldValue.isEmpty()) {
                            if (field.getValue() == null) {
                                cardField.setValue("");
                            } else {
                                cardField.setValue(field.getValue());
                            }
                        } else {
                            cardField.setValue(fieldValue);
                        }
                        // In this blank case an existing card's barcode-id row sends its stored
                        // value, replacing anything the resolver found.
                        if (organization == null && field.getKey().equalsIgnoreCase("barcode-id")) {
                            if (field.getValue() != null) {
                                cardField.setValue(field.getValue());
                            } else {
                                cardField.setValue("");
                            }
                        }
                        cardField.setKey(field.getKey());
                        cardField.setType(fieldType);
                        formFields.add(cardField);
                        continue;
                    }
                    // A blank mandatory required row sets requiredError and is left out.
                    requiredError = true;
                    input.setBackground(context.getResources().getDrawable(R.drawable.red_error_bottom_line));
                    labels.get(i).setTextColor(context.getResources().getColor(R.color.dark_pink));
                    continue;
                }
                // Filled required rows: numeric must be digits and reach minLength
                // (numericInvalid), dates must match dateFormat (dateRequiredInvalid), other text
                // must reach minLength (lengthError). Valid rows send the trimmed typed text.
                if (numericOrDate) {
                    if (fieldType.equalsIgnoreCase("numeric")) {
                        if (!TextUtils.isDigitsOnly(text) || field.getMinLength() > text.length()) {
                            numericInvalid = true;
                            input.setBackground(context.getResources().getDrawable(R.drawable.red_error_bottom_line));
                            labels.get(i).setTextColor(context.getResources().getColor(R.color.dark_pink));
                        } else {
                            input.setBackground(context.getResources().getDrawable(R.drawable.blue_bottom_line));
                            labels.get(i).setTextColor(context.getResources().getColor(R.color.black_color));
                            cardField.setKey(field.getKey());
                            cardField.setValue(text);
                            cardField.setType(fieldType);
                            formFields.add(cardField);
                        }
                    }
                    if (!fieldType.equalsIgnoreCase("date") || !fieldType.equalsIgnoreCase("date")) {
                        continue;
                    }
                    // A valid date falls through to the common add below, once.
                    if (!new DateUtils().isValidDate(text, field.getDateFormat())) {
                        dateRequiredInvalid = true;
                        input.setBackground(context.getResources().getDrawable(R.drawable.red_error_bottom_line));
                        labels.get(i).setTextColor(context.getResources().getColor(R.color.dark_pink));
                        continue;
                    }
                } else if (field.getMinLength() > text.length()) {
                    input.setBackground(context.getResources().getDrawable(R.drawable.red_error_bottom_line));
                    labels.get(i).setTextColor(context.getResources().getColor(R.color.dark_pink));
                    lengthError = true;
                    continue;
                }
                input.setBackground(context.getResources().getDrawable(R.drawable.blue_bottom_line));
                labels.get(i).setTextColor(context.getResources().getColor(R.color.black_color));
                cardField.setKey(field.getKey());
                cardField.setValue(text);
                cardField.setType(fieldType);
                formFields.add(cardField);
            }
        }
        // Logs the number of collected fields at error level.
        Log.e("afdd", "" + formFields.size());
    }

    /**
     * Prepares the upload-photo step from a server card. The thumb row's required flag sets
     * photoRequired; when it is required and neither the card nor the user has a photo, the hint
     * is shown and photoChanged and photoAccepted are cleared so handleNext asks for a new one.
     * The card photo URL is saved to preferences and loaded, then upload-photo is pushed once and
     * shown.
     */
    private void handleCardForUpdate(Card card) {
        cardTitle = card.getTitle();
        cardId = card.getCardId();
        for (CardField field : card.getFields()) {
            if (field.getKey().equalsIgnoreCase("thumb")) {
                // A null required flag leaves photoRequired and the hint as they were.
                if (field.getRequired() != null) {
                    if (field.getRequired()) {
                        photoRequired = true;
                    } else {
                        photoRequired = false;
                    }
                    if (field.getRequired() && AppUtils.isNullOrEmpty(field.getValue()) && AppUtils.isNullOrEmpty(sharedPreferenceData.getValue(context, "USER_PROFILE_PHOTO"))) {
                        showPhotoHint = true;
                        photoChanged = false;
                        photoAccepted = false;
                    } else {
                        showPhotoHint = false;
                    }
                }
                break;
            }
        }
        // The old capture is dropped and the placeholder shown before the card's photo loads.
        capturedBitmap = null;
        profileImageView.setImageDrawable((getContext().getResources().getDrawable(R.drawable.place_holder_profile_icon_gray_white_background)));
        profilePhotoUrl = getPhotoUrl(card);
        sharedPreferenceData.putValue(context, "CARD_ENTER_YOUR_INFORMATION_PHOTO", profilePhotoUrl);
        useSavedPhoto = true;
        loadProfilePhoto(profilePhotoUrl, profileImageView);
        checkPhotoRequirement(card.getFields());
        issuerName = card.getTemplateName().toUpperCase();
        cardSubtitle = card.getTitle();
        organizationName = card.getOrganizationType();
        if (!stepStack.contains("upload-photo")) {
            stepStack.add("upload-photo");
        }
        showUploadPhotoStep();
    }

    /**
     * Each call builds a PermissionRequester for the storage permissions with request code 7 and
     * returns storageGranted as it stands; the grant callback may come later, so a call can return
     * false even when the grant follows.
     */
    private boolean checkStoragePermission() {
        new PermissionRequester(app.util.AppState.STORAGE_PERMISSIONS, 7, context, true, context.getResources().getString(R.string.here_needs_read_and_write_storage_permission), new PermissionGrantCallback() {
            @Override
            public void onGranted() {
                storageGranted = true;
            }
        });

        return storageGranted;
    }

    /**
     * Same preparation as handleCardForUpdate for the card being edited, called from
     * bindCardFields when AppState reports a pending photo upload. It pushes upload-photo without
     * showing it; onCreateOptionsMenu shows that step when it is on top. Unlike
     * handleCardForUpdate it does not store the photo URL in preferences or set useSavedPhoto.
     */
    private void handleCardInfoUpdate(CardInfo cardInfo) {
        cardTitle = cardInfo.getTitle();
        cardId = cardInfo.getCardId();
        for (CardField field : cardInfo.getFields()) {
            if (field.getKey().equalsIgnoreCase("thumb")) {
                if (field.getRequired() != null) {
                    if (field.getRequired()) {
                        photoRequired = true;
                    } else {
                        photoRequired = false;
                    }
                    if (field.getRequired() && AppUtils.isNullOrEmpty(field.getValue()) && AppUtils.isNullOrEmpty(sharedPreferenceData.getValue(context, "USER_PROFILE_PHOTO"))) {
                        showPhotoHint = true;
                        photoChanged = false;
                        photoAccepted = false;
                    } else {
                        showPhotoHint = false;
                    }
                }
                break;
            }
        }
        capturedBitmap = null;
        profileImageView.setImageDrawable((getContext().getResources().getDrawable(R.drawable.place_holder_profile_icon_gray_white_background)));
        profilePhotoUrl = getPhotoUrlFromCard(cardInfo);
        loadProfilePhoto(profilePhotoUrl, profileImageView);
        checkPhotoRequirement(cardInfo.getFields());
        issuerName = cardInfo.getTemplateName().toUpperCase();
        cardSubtitle = cardInfo.getTitle();
        organizationName = cardInfo.getOrganizationName();
        if (!stepStack.contains("upload-photo")) {
            stepStack.add("upload-photo");
        }
    }

    @Override
    public void onCardUpdated(Card card) {

    }

    /**
     * Binds every view; createContentView calls it before any setup touches them. Views inside the
     * step layouts are looked up within those layouts, so the confirmation and upload headers get
     * their own copies where ids repeat, such as institute_name.
     */
    @Override
    public void onViewCreated(View view) {
        toolbar = (Toolbar) requireActivity().findViewById(R.id.toolbar);
        instituteNameText = (TextView) view.findViewById(R.id.institute_name);
        listLayout = (LinearLayout) view.findViewById(R.id.linear_list);
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);
        cardDetailList = (RecyclerView) view.findViewById(R.id.card_detail_list_view);
        profileImageView = (ImageView) view.findViewById(R.id.profile_image);
        profileAvatarView = (ImageView) view.findViewById(R.id.img_profile_image);
        userNameText = (TextView) view.findViewById(R.id.user_name);
        updateLayout = (LinearLayout) view.findViewById(R.id.layout_update);
        takePhotoView = (ImageView) view.findViewById(R.id.take_profile);
        rotateLeftButton = (LinearLayout) view.findViewById(R.id.linear_rotate_left);
        rotateRightButton = (LinearLayout) view.findViewById(R.id.linear_rotate_right);
        cancelText = (TextView) view.findViewById(R.id.text_cancel);
        acceptText = (TextView) view.findViewById(R.id.text_accept);
        moderationText = (TextView) view.findViewById(R.id.text_moderation);
        profileRelativeLayout = (RelativeLayout) view.findViewById(R.id.profile_relative);
        tempNameText = (TextView) view.findViewById(R.id.user_temp_name);
        orgNameText = (TextView) view.findViewById(R.id.user_org_name);
        addCardText = (TextView) view.findViewById(R.id.add_card_button);
        bottomBar = (CardView) view.findViewById(R.id.linear_bottom_bar);
        helpIcon = (ImageView) view.findViewById(R.id.help_icon);
        AppUtils.setAccessibilityDescription(helpIcon, getString(R.string.get_help) + " Button");
        parentLayout = (RelativeLayout) view.findViewById(R.id.relative_parent_card_detail);
        scrollView = (NestedScrollView) view.findViewById(R.id.nested_scrollview);
        addSignatureLayout = (LinearLayout) view.findViewById(R.id.linear_add_signature);
        whiteLayout = (LinearLayout) view.findViewById(R.id.linear_white);
        signatureLayout = (LinearLayout) view.findViewById(R.id.layout_signature_image);
        whiteLineLayout = (LinearLayout) view.findViewById(R.id.linear__line_for_white);
        termsLayout = (RelativeLayout) view.findViewById(R.id.relative_terms_condition);
        termsWebView = (WebView) view.findViewById(R.id.web_view_add_request);
        signatureImage = (ImageView) view.findViewById(R.id.image_view_signature);
        uploadPhotoText = (TextView) view.findViewById(R.id.btn_upload_photo);
        AppUtils.setAccessibilityDescription(uploadPhotoText, getString(R.string.upload_photo) + " Button");
        changeText = (TextView) view.findViewById(R.id.text_change);
        agreeLayout = (LinearLayout) view.findViewById(R.id.linear_agree_button);
        termsText = (TextView) view.findViewById(R.id.text_terms_use);
        stepNameText = (TextView) view.findViewById(R.id.tv_step_name);
        deleteIcon = (ImageView) view.findViewById(R.id.delete_icon);
        AppUtils.setAccessibilityDescription(deleteIcon, getString(R.string.delete_card) + " Button");
        tv_learnMore = (TextView) view.findViewById(R.id.tv_learn_more);
        tv_learnMore.setPaintFlags(tv_learnMore.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        authFieldsList = (RecyclerView) view.findViewById(R.id.rv_authentication_fields);
        confirmFieldsList = (RecyclerView) view.findViewById(R.id.rv_confirmation_fields);
        stepOneLayout = (LinearLayout) view.findViewById(R.id.layout_step1);
        stepTwoLayout = (LinearLayout) view.findViewById(R.id.layout_step2);
        stepThreeLayout = (LinearLayout) view.findViewById(R.id.layout_step3);
        updatePhotoLayout = (LinearLayout) view.findViewById(R.id.layout_update_photo);
        tv_issuedType = (TextView) view.findViewById(R.id.tv_issued_type);
        confirmProfileImage = (ImageView) stepThreeLayout.findViewById(R.id.iv_profile_image);
        confirmTemplateText = (TextView) stepThreeLayout.findViewById(R.id.tv_template_name);
        updateTemplateText = (TextView) updatePhotoLayout.findViewById(R.id.tv_template_name_);
        confirmOrgTypeText = (TextView) stepThreeLayout.findViewById(R.id.tv_organisation_type);
        confirmCardLayout = (RelativeLayout) stepThreeLayout.findViewById(R.id.layout_confirm_page_card_image);
        updateOrgTypeText = (TextView) updatePhotoLayout.findViewById(R.id.tv_organisation_type_);
        confirmInstituteText = (TextView) stepThreeLayout.findViewById(R.id.institute_name);
        updateInstituteText = (TextView) updatePhotoLayout.findViewById(R.id.institute_name_);
        photoInputLayout = (RelativeLayout) stepTwoLayout.findViewById(R.id.layout_form_input_profile_pic);
        photoRequiredText = (TextView) updatePhotoLayout.findViewById(R.id.tv_image_madatory_msg);
        topLayout = (LinearLayout) view.findViewById(R.id.linear_top);
    }

    @Override
    public void onCardCreated(Card card) {

    }

    /**
     * Schedules the scroll restore after the framework's onViewCreated.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        scheduleScrollRestore();
    }

    /**
     * Inflates and binds views and creates helpers first, because setupFragment uses
     * signatureHelper and sharedPreferenceData. Setup runs on a fresh start or after returning
     * from a child screen. When the fragment is recreated from saved state instead,
     * DashboardNativeActivity opens if the current activity is WelcomeAddIdCard, otherwise every
     * back-stack entry is popped.
     */
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_card_detail_fille_form, container, false);
        onViewCreated(view);
        signatureHelper = new SignatureHelper();
        idCardController = new IdCardController();
        accountManager = new AccountManager();
        sharedPreferenceData = new SharedPreferenceData();
        if ((savedInstanceState == null && !initialized) || resumeFromChild) {
            resumeFromChild = false;
            setupFragment();
        } else {
            String className = ActivityUtils.getCurrentActivityName(context);
            if (className.equalsIgnoreCase("com.dorbedex.dorbedex.WelcomeAddIdCard")) {
                AppUtils.startActivityAndFinish(getActivity(), DashboardNativeActivity.class, null, true);
            } else {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                for (int i1 = 0; i1 < fm.getBackStackEntryCount(); i1++) {
                    fm.popBackStack();
                }

            }
        }
        setupLayoutForScreen();
        setClickListeners();
        updateIssuedType(bottomBar);
        return view;
    }

    /**
     * Returns true when the flow has one step or none, after marking the card flow finished in
     * AppState, so the caller can leave the screen. Otherwise a back press pops the top step and
     * the new top is shown, returning false. Example: [check-card-exists, update-card] becomes
     * [check-card-exists] and the authentication step shows. onCreateOptionsMenu calls it with
     * false to redraw the current step.
     */
    public boolean handleBackStack(boolean isBackPress) {
        if (stepStack.size() == 1 || stepStack.size() == 0) {
            AppState.getInstance().setCardFlowInProgress(false);
            return true;
        } else {
            if (isBackPress) {
                stepStack.pop();
            }

            if (stepStack.peek().equals("check-card-exists")) {
                showCheckCardStep();
            } else if (stepStack.peek().equals("update-card")) {
                showUpdateStep();
            } else if (stepStack.peek().equals("confirm-update")) {
                showConfirmStep();
            } else if (stepStack.peek().equals("upload-photo")) {
                showUploadPhotoStep();
            }
            return false;
        }
    }

    @Override
    public void onCardIssued(Card card) {

    }

    /**
     * Asks the controller to remove the card with the given id, passing the stored auth, user and
     * device tokens.
     */
    @Override
    public void onCardError(String id) {
        idCardController.removeCard(getActivity(), accountManager, cardCreateField, "APP_ID_PLACEHOLDER", AppUtils.getAppVersionString(getActivity(), false),
                getActivity().getResources().getString(R.string.app_type), sharedPreferenceData.getValue(getActivity(), "AUTH_TOKEN"),
                new DeviceIdProvider().getDeviceId(getActivity()), sharedPreferenceData.getValue(getActivity(), "USER_TOKEN"),
                sharedPreferenceData.getValue(getActivity(), "DEVICE_TOKEN"), id, this);
    }

    @Override
    public void onCardSelected(Card card) {

    }

    /**
     * Add-card header for a new card and edit-card otherwise; submitCard and submitCardWithToken
     * compare the action bar title against the add-card header. Exceptions, for example with no
     * context, are ignored.
     */
    public void updateToolbarTitle() {
        try {
            String title = "";

            if (organization != null) {
                title = context.getResources().getString(R.string.add_card_header);
            } else {
                title = context.getResources().getString(R.string.edit_card);
            }
            setToolbarTitle(title);
        } catch (Exception ignore) {

        }
    }

    @Override
    public void onCardRefreshed(Card card) {

    }

    /**
     * Request codes: 1 gallery pick, which opens the cropper for 16; 16 cropped image; 2 camera
     * capture; 26 WelcomeAddIdCard, where result 27 finishes the task's activities; 33 email
     * verification, where anything but OK finishes the activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 16:
                if (resultCode == Activity.RESULT_OK) {
                    menu.findItem(R.id.next_menu_item).setVisible(false);
                    Uri imageUri = AppState.getInstance().getImageUri();
                    applyGalleryPhoto(imageUri);
                }
                break;
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    cameraPending = false;
                    photoSource = "camera";
                    menu.findItem(R.id.next_menu_item).setVisible(false);
                    applyCapturedPhoto();
                }
                break;
            case 26:
                if (resultCode == 27) {
                    getActivity().finishAffinity();
                }
                break;
            case 1:
                // Next is shown again before the result is checked, so cancelling a gallery pick
                // also restores it.
                menu.findItem(R.id.next_menu_item).setVisible(true);
                if (resultCode == Activity.RESULT_OK) {
                    if (context != null) {
                        photoSource = "library";
                        cameraPending = true;
                        AppUtils.startActivityWithUri(getActivity(), CropperActivity.class, data.getData(), 16, true, false);
                    }
                }
                break;
            case 33:
                if (resultCode != Activity.RESULT_OK) {
                    getActivity().finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * context is held only while attached; onDetach nulls it, so callbacks running after detach
     * cannot use it.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        context = activity;
    }

    /**
     * menu is assigned here and the step methods look items up in it, so they work only after this
     * has run. For editable or new cards the first screen is upload-photo when it is on top, else
     * authentication when authFields exist, else the form; a read-only card gets the form heading
     * with Save hidden. handleBackStack(false) then redraws whatever step is on top.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.fragment_card_detail_fill_form, menu);
        this.menu = menu;
        menu.findItem(R.id.agree_menu_item).setVisible(false);
        if (cardInfo == null || cardInfo.isEditable()) {
            if (!stepStack.isEmpty() && stepStack.peek().equals("upload-photo")) {
                showUploadPhotoStep();
            } else {
                if (authFields != null && authFields.size() > 0) {
                    showCheckCardStep();
                } else {
                    showUpdateStep();
                }
            }
        } else {
            menu.findItem(R.id.save_menu_item).setVisible(false);
            if (cardNotEditable)
                menu.findItem(R.id.next_menu_item).setVisible(true);
            else
                menu.findItem(R.id.next_menu_item).setVisible(false);
            stepNameText.setText(context.getResources().getString(R.string.enter_your_details));
            AppUtils.setAccessibilityDescription(stepNameText, getString(R.string.enter_your_details) + " Heading");
        }

        super.onCreateOptionsMenu(menu, inflater);

        handleBackStack(false);

        AppUtils.styleMenuItems(getActivity(), menu);
    }

    /**
     * Clears AppState's upload flag when paused; onResume2 does the same on resume.
     */
    @Override
    public void onPause2() {
        AppState.getInstance().setPhotoUploadInProgress(false);
        new PermissionRequester(getActivity(), true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        context = null;
    }

    @Override
    public void onCardDetails(Card card) {

    }

    /**
     * On success, stores the email claim from the deep-link token, marks the login as coming from
     * email and opens EmailVerifyCodeActivity for result 33 with isRegister; onActivityResult
     * finishes the activity if verification does not return OK.
     */
    @Subscribe
    public void onAuthenticationEvent(AuthSuccessEvent event) throws Exception {
        if (event.getResult().getStatus().equalsIgnoreCase("success")) {
            String email = new JwtHelper().getClaim(AppUtils.getQueryParam(context, "token"), "email");
            if (email != null) {
                sharedPreferenceData.putValue(getActivity(), "EMAIL_ID", email);
            }
            sharedPreferenceData.putBoolean(getActivity(), "IS_FROM_LOGIN_EMAIL", true);
            AppUtils.startActivityForResultWithExtras(getActivity(), EmailVerifyCodeActivity.class, new Bundle(), "IS_NOT_REGISTERED", isRegister, "IS_FROM_DEEP_LINKING", true, 33, true);
        }
    }

    @Subscribe
    public void onAuthenticationEventError(AuthenticateEmailError event) {
        String message = ErrorMessages.getMessage(getActivity(), event.getCode(), event.getMessage());
        AppUtils.showSnackbarOnLayout(coordinatorLayout, message, true);
    }

    /**
     * On success, tracks register or login by the returned action and saves the email, user and
     * device tokens. Writing SUCCESS_DASHBOARD means a later setup no longer takes the invitation
     * branch.
     */
    @Subscribe
    public void onAutoRegistrationEvent(RegisterSuccessEvent event) {
        if (event.getResult().getStatus().equalsIgnoreCase("success")) {

            String eventName;
            if (event.getResult().getAction().equalsIgnoreCase("register")) {
                isRegister = true;
                eventName = Analytics.EVENT_REGISTER;
            } else {
                isRegister = false;
                eventName = Analytics.EVENT_LOGIN;
            }
            Analytics.track(eventName, "status", "attempt");
            try {
                String email = new JwtHelper().getClaim(AppUtils.getQueryParam(context, "token"), "email");
                if (email != null) {
                    sharedPreferenceData.putValue(getActivity(), "EMAIL_ID", email);
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            sharedPreferenceData.putBoolean(getActivity(), "IS_FROM_LOGIN_EMAIL", true);
            sharedPreferenceData.putValue(getActivity(), "USER_TOKEN", event.getResult().getUserToken());
            sharedPreferenceData.putValue(getActivity(), "DEVICE_TOKEN", event.getResult().getDeviceToken());
            sharedPreferenceData.putValue(getActivity(), "SUCCESS_DASHBOARD", "SUCCESS_DASHBOARD");

        }
    }

    /**
     * Shows the error and finishes the activity 500 ms later.
     */
    @Subscribe
    public void onAutoRegistrationEventError(AutoRegisterErrorEvent event) {
        String message = ErrorMessages.getMessage(getActivity(), event.getCode(), event.getMessage());
        AppUtils.showSnackbarOnLayout(coordinatorLayout, message, true);
        Handler handler = new Handler();
        handler.postDelayed(this::finishActivity, 500);
    }

    /**
     * Session error codes lead to session-expired handling only when SUCCESS_DASHBOARD is set;
     * other errors show a snackbar. A failure is tracked as an update or a create by
     * isEditingCard, and at confirm-update the terms view closes one second later.
     */
    @Subscribe
    public void onCardDetailErrorEvent(CardDetailErrorEvent event) throws Exception {
        String message;
        ErrorMessages errorMessages = new ErrorMessages();
        if (errorMessages.getSessionErrorCodes().contains(event.getCode()) && !sharedPreferenceData.getValue(context, "SUCCESS_DASHBOARD").isEmpty()) {
            AppUtils.handleSessionExpired(context, sharedPreferenceData, event.getCode(), event.getMessage());
        } else {
            message = ErrorMessages.getMessage(context, event.getCode(), event.getMessage());
            AppUtils.showSnackbarOnLayout(coordinatorLayout, message, true);
        }
        if (isEditingCard) {
            updateEventParams.put("status", "failure");
            updateEventParams.put("cause", ErrorMessages.getMessage(context, event.getCode(), event.getMessage()));
            Analytics.trackWithParams(Analytics.EVENT_UPDATE_CARD, updateEventParams);
        } else {
            cardEventParams.put("status", "failure");
            cardEventParams.put("cause", ErrorMessages.getMessage(context, event.getCode(), event.getMessage()));
            Analytics.trackWithParams(Analytics.EVENT_CREATE_CARD, cardEventParams);
        }

        if (stepStack.peek().equals("confirm-update")) {
            Handler handler = new Handler();
            handler.postDelayed(this::finishUpdate, 1000);
        }
    }

    /**
     * This method and onErrorEvent both receive CheckUserErrorEvent, and onCheckUserServerEvent
     * and onServerEvent both receive CheckUserSuccessEvent, since the bus delivers an event to
     * every matching subscriber.
     */
    @Subscribe
    public void onCheckUserErrorEvent(CheckUserErrorEvent event) throws Exception {
        idCardController.onCheckUserError(event);
    }

    @Subscribe
    public void onCheckUserServerEvent(CheckUserSuccessEvent event) {
        idCardController.onCheckUserSuccess(event);
    }

    @Override
    public void onClick(View view) {
        if (!isAdded()) {
            return;
        }
        onButtonClick(view);
    }

    /**
     * Clears deleteInProgress before passing the result on, so later check-user events are handled
     * again.
     */
    @Subscribe
    public void onDeleteCardEvent(UnlinkResult event) {
        deleteInProgress = false;
        idCardController.onDeleteCardSuccess(event);
    }

    @Subscribe
    public void onDeleteCardEventError(DeleteCardErrorEvent event) throws Exception {
        deleteInProgress = false;
        idCardController.onDeleteCardError(event);
    }

    /**
     * Outside a delete, shows the error and restarts at WelcomeAddIdCard 500 ms later, clearing
     * the task.
     */
    @Subscribe
    public void onErrorEvent(CheckUserErrorEvent event) {
        String message;
        if (!deleteInProgress) {
            message = ErrorMessages.getMessage(getActivity(), event.getCode(), event.getMessage());
            AppUtils.showSnackbar(message, getActivity(), false);
            Handler handler = new Handler();
            handler.postDelayed(CardDetailFillFormFragment.this::openWelcome, 500);
        }
    }

    /**
     * Token failure: same session handling as onCardDetailErrorEvent, and at confirm-update the
     * terms view closes one second later.
     */
    @Subscribe
    public void onGetTokenErrorEvent(ApiError event) throws Exception {
        String message;
        ErrorMessages errorMessages = new ErrorMessages();
        if (errorMessages.getSessionErrorCodes().contains(event.getCode()) && !sharedPreferenceData.getValue(context, "SUCCESS_DASHBOARD").isEmpty()) {
            AppUtils.handleSessionExpired(context, sharedPreferenceData, event.getCode(), event.getMessage());
        } else {
            message = ErrorMessages.getMessage(context, event.getCode(), event.getMessage());
            AppUtils.showSnackbarOnLayout(coordinatorLayout, message, true);
        }
        if (stepStack.peek().equals("confirm-update")) {
            Handler handler = new Handler();
            handler.postDelayed(this::onUpdateCancelled, 1000);
        }
    }

    /**
     * Keeps the token so later submits skip the request, then continues with the current step.
     */
    @Subscribe
    public void onGetTokenResponseEvent(TokenResult result) {
        if (result.getResponse().getStatus().equalsIgnoreCase("success")) {
            apiToken = result.getResponse().getToken();
            submitCardWithToken(apiToken);
        }
    }

    /**
     * Routes server validation errors to the adapter for the failed step: confirm-update to the
     * form, with the terms view closing after one second, and check-card-exists to the
     * authentication rows. For upload-photo the first error message is shown, so the list must not
     * be empty; other causes are ignored.
     */
    @Subscribe
    public void onIssueCardServerErrorEvent(CardIssueResult event) {
        CardDetailFormAdapter adapter;
        if (event.getCause().equalsIgnoreCase("confirm-update")) {
            Handler handler = new Handler();
            handler.postDelayed(CardDetailFillFormFragment.this::onSaveCancelled, 1000);
            adapter = formAdapter;
        } else if (event.getCause().equalsIgnoreCase("check-card-exists")) {
            adapter = authAdapter;
        } else {
            if (event.getCause().equalsIgnoreCase("upload-photo")) {
                String message = event.getErrors().get(0).getMessage();
                AppUtils.showSnackbarOnLayout(coordinatorLayout, message, true);
            }
            return;
        }
        adapter.setErrors(event.getErrors());
    }

    /**
     * Advances the flow from a server reply. After check-card-exists the next step is
     * confirmation, photo upload, or the form with returned fields; after update-card, create-card
     * or upload-photo it is photo upload or confirmation. Any other source with status success
     * ends the flow.
     */
    @Subscribe
    public void onIssueCardServerEvent(CardResult result) {
        if (result.getSource().equalsIgnoreCase("check-card-exists")) {

            if (result.getResponse().getNextStepAction().equalsIgnoreCase("confirm-update")) {
                handleConfirmUpdate(result);
            } else if (result.getResponse().getNextStepAction().equalsIgnoreCase("upload-photo")) {
                handleCardForUpdate(result.getResponse().getCard());
            } else {
                // Otherwise the returned card's photo is loaded and its rows become the form.
                cardTitle = result.getResponse().getCard().getTitle();
                cardId = result.getResponse().getCard().getCardId();
                profileImageView.setImageDrawable((getContext().getResources().getDrawable(R.drawable.place_holder_profile_icon_gray_white_background)));
                profilePhotoUrl = getPhotoUrl(result.getResponse().getCard());
                sharedPreferenceData.putValue(context, "CARD_ENTER_YOUR_INFORMATION_PHOTO", profilePhotoUrl);
                useSavedPhoto = true;
                loadProfilePhoto(profilePhotoUrl, profileImageView);
                showUpdateStep(result.getResponse().getCard().getFields());
            }
        } else if (result.getSource().equalsIgnoreCase("update-card") || result.getSource().equalsIgnoreCase("create-card") || result.getSource().equalsIgnoreCase("upload-photo")) {
            if (result.getResponse().getNextStepAction().equalsIgnoreCase("upload-photo")) {
                handleCardForUpdate(result.getResponse().getCard());
            } else if (result.getResponse().getNextStepAction().equalsIgnoreCase("confirm-update")) {
                handleConfirmUpdate(result);
            }
        } else if (result.getResponse().getStatus().equalsIgnoreCase("success")) {
            AppState.getInstance().setCardFlowInProgress(false);
            if (isEditingCard) {
                issueUpdateParams.put("status", "success");
                // pic_source is library or camera from the last onActivityResult, and profile-pic
                // when no photo was picked.
                if (photoSource.equalsIgnoreCase("library")) {
                    issueUpdateParams.put("pic_source", "library");
                } else if (photoSource.equalsIgnoreCase("camera"))
                    issueUpdateParams.put("pic_source", "camera");
                else {
                    issueUpdateParams.put("pic_source", "profile-pic");
                }
                Analytics.trackWithParams(Analytics.EVENT_UPDATE_CARD, issueUpdateParams);
            } else {
                issueEventParams.put("status", "success");
                if (photoSource.equalsIgnoreCase("library"))
                    issueEventParams.put("pic_source", "library");
                else if (photoSource.equalsIgnoreCase("camera"))
                    issueEventParams.put("pic_source", "camera");
                else
                    issueEventParams.put("pic_source", "profile-pic");
                Analytics.trackWithParams(Analytics.EVENT_CREATE_CARD, issueEventParams);
            }
            organization = null;
            cardInfo = null;
            AppState.getInstance().setRefreshDashboard(true);
            AppState.getInstance().setRefreshCards(true);
            AppState.getInstance().setRefreshWallet(true);
            // After tracking success, clearing organization and cardInfo and setting the AppState
            // refresh flags, DashboardNativeActivity opens from WelcomeAddIdCard; otherwise the
            // whole back stack is popped.
            String className = ActivityUtils.getCurrentActivityName(context);
            if (className.equalsIgnoreCase("com.dorbedex.dorbedex.WelcomeAddIdCard")) {
                AppUtils.startActivityAndFinish(getActivity(), DashboardNativeActivity.class, null, true);
            } else {
                popToPreviousScreen();
            }
        }
    }

    /**
     * Handles a successful check-user reply outside a delete. Stores the auth token and the user's
     * photo, removing the stored photo when it is empty or the text null. registered true asks
     * whether to log in: confirming authenticates with restore and onDismiss restarts at
     * WelcomeAddIdCard. registered false auto-registers through sendCardInvite; any other value
     * saves the returned credentials.
     */
    @Subscribe
    public void onServerEvent(CheckUserSuccessEvent event) {
        if (!deleteInProgress) {
            sharedPreferenceData.putValue(getActivity(), "AUTH_TOKEN", event.getResult().getUser().getAuthToken());
            AppState.getInstance().setUserLoggedIn(true);
            if (event.getResult().getUser().getPhoto() != null && !event.getResult().getUser().getPhoto().isEmpty() && !event.getResult().getUser().getPhoto().equalsIgnoreCase("null")) {
                sharedPreferenceData.putValue(getActivity(), "USER_PROFILE_PHOTO", event.getResult().getUser().getPhoto());
            } else {
                sharedPreferenceData.remove(getActivity(), "USER_PROFILE_PHOTO");
            }
            if (event.getResult().getUser().getRegistered().equalsIgnoreCase("true")) {
                String message;
                if (!AppUtils.isNullOrEmpty(event.getResult().getMessage())) {
                    message = event.getResult().getMessage();
                } else {
                    message = getActivity().getResources().getString(R.string.this_email_already_registered);
                }
                new MessageDialog(getActivity(), getActivity().getResources().getString(R.string.login_small), message, getActivity().getResources().getString(R.string.yes_continue), getActivity().getResources().getString(R.string.no_thanks), new UpdateDialogCallback() {
                    @Override
                    public void onConfirm() {
                        authenticateWithFlow(getActivity(), "APP_ID_PLACEHOLDER", AppUtils.getAppVersionString(getActivity(), false),
                                getActivity().getResources().getString(R.string.app_type), event.getResult().getUser().getAuthToken(), "restore", new DeviceIdProvider().getDeviceId(getActivity()),
                                AppUtils.getDeviceName());
                    }

                    @Override
                    public void onDismiss() {
                        AppUtils.startActivityClearTaskNoAnim(getActivity(), WelcomeAddIdCard.class);
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence) {

                    }

                    @Override
                    public void onItemSelected(int i, String title, String msg, Organization selectedOrganisation) {

                    }
                });
            } else if (event.getResult().getUser().getRegistered().equalsIgnoreCase("false")) {
                sendCardInvite(getActivity(), "APP_ID_PLACEHOLDER", AppUtils.getAppVersionString(getActivity(), false),
                        getActivity().getResources().getString(R.string.app_type), event.getResult().getUser().getAuthToken(),
                        AppUtils.getQueryParam(context, "token"), new DeviceIdProvider().getDeviceId(getActivity()),
                        AppUtils.getDeviceName());
            } else {
                saveUserCredentials(event, sharedPreferenceData);
            }
        }
    }

    @Override
    public void onCardDeleted(Card card) {

    }

    @Override
    public void onResume2() {
        AppState.getInstance().setPhotoUploadInProgress(false);
        new PermissionRequester(getActivity(), false);
    }

    /**
     * Agree submits the confirmation and marks the terms as handled. Next acts on the top step and
     * does nothing for a read-only card. Save on a new card whose template has a terms URL opens
     * the terms page until saveRequested is set, otherwise it submits the confirmation. Example:
     * the first Save shows the terms, Agree submits, a later Save submits directly.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == R.id.agree_menu_item) {
            saveRequested = true;
            submitUpdateConfirm(apiToken);
            return true;
        }
        if (i == R.id.next_menu_item) {
            if (cardNotEditable)
                return true;
            else if (stepStack.peek().equals("check-card-exists")) {
                submitCheckCardExists();
            } else if (stepStack.peek().equals("upload-photo")) {
                handleNext();
            } else if (stepStack.peek().equals("update-card")) {
                submitCardForm();
            }
            return true;
        }
        if (i == R.id.save_menu_item) {
            if (organization != null && !saveRequested && !AppUtils.isNullOrEmpty(organization.getCardTemplates().get(Integer.parseInt(selectedIndex)).getTermsUrl())) {
                toggleTermsView(true);
                return true;
            }
            submitUpdateConfirm(apiToken);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Continues once a token is known: at check-card-exists it sends the authentication rows with
     * issuanceStep; otherwise it sends the form as create-card or update-card by the same title
     * rule as submitCard.
     */
    public void submitCardWithToken(String token) {
        if (stepStack.peek().equals("check-card-exists")) {
            cardSubmitter.submitStep(context, "APP_ID_PLACEHOLDER", AppUtils.getAppVersionString(context, false),
                    context.getResources().getString(R.string.app_type), flowType, token, cardId,
                    templateId, sharedPreferenceData.getValue(context, "USER_TOKEN"), sharedPreferenceData.getValue(context, "DEVICE_TOKEN"),
                    authCardFields, this, "check-card-exists", issuanceStep, null, null,
                    sharedPreferenceData.getValue(context, "DEFAULT_REGION"));
        } else {
            String cardAction = ((AppCompatActivity) context).getSupportActionBar().getTitle()
                    .equals(context.getResources().getString(R.string.add_card_header)) && !institutionIssued
                    ? "create-card" : "update-card";
            submitCardCreate(context, "APP_ID_PLACEHOLDER", AppUtils.getAppVersionString(context, false),
                    context.getResources().getString(R.string.app_type), flowType, token, templateId,
                    sharedPreferenceData.getValue(context, "USER_TOKEN"), sharedPreferenceData.getValue(context, "DEVICE_TOKEN"),
                    formCardFields, imagePath, cardAction);
        }
    }

    /**
     * Sends the confirm-update step with an empty field list and step number 2.
     */
    public void submitUpdateConfirm(String token) {
        cardSubmitter.submitStep(context, "APP_ID_PLACEHOLDER", AppUtils.getAppVersionString(context, false),
                context.getResources().getString(R.string.app_type), flowType, token, cardId, templateId,
                sharedPreferenceData.getValue(context, "USER_TOKEN"), sharedPreferenceData.getValue(context, "DEVICE_TOKEN"),
                new ArrayList<>(), this, "confirm-update", 2, null, null,
                sharedPreferenceData.getValue(context, "DEFAULT_REGION"));
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void setLoading(boolean show) {

    }
}
