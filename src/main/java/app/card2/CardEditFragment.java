/*
 * Shows the fields of one card as an editable form and submits the checked values through
 * CardSubmitter. The card is either an existing Card passed in the arguments or a card template
 * chosen from an Organization by selectedPosition. onAttach stores the context. createContentView
 * then binds the views through onViewCreated and, on a fresh start or when pendingRefresh is set,
 * runs loadCardData, which reads the arguments and builds a CardDetailFormAdapter whose edit texts
 * line up by index with comparedFields. The next button leads through validateAndSubmit,
 * validateFields and formatFieldValues to submitCard, which sends the card with the held API token
 * or sends a registration request first. Server replies arrive as @Subscribe bus events that open
 * a signature, photo or card step or leave the flow, and typed text is copied into savedValues
 * before leaving for help, terms or issuance screens so the rebuilt form can show it again.
 */
package app.card2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorbedex.dorbedex.AppState;
import com.dorbedex.dorbedex.DashboardNativeActivity;
import com.dorbedex.dorbedex.DataPrivacyActivity;

import app.idcard.IdCardController;
import com.squareup.otto.Subscribe;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import app.account.Card;
import app.account.CardField;
import app.account.ContactInfo;
import app.util.ActivityUtils;
import app.util.MessageDialog;
import app.util.AppUtils;
import app.util.DateUtils;
import app.util.DeviceIdProvider;
import app.util.ErrorMessages;
import app.util.PauseResumeCallback;
import app.util.PermissionRequester;
import app.util.FieldValueResolver;
import app.util.UpdateDialogCallback;
import io.id123.unionid.R;
import app.dashboard.CardDetailFormAdapter;
import app.account.SharedPreferenceData;
import jd.DimensionUtils;
import app.database.IdeeDatabaseHelper;
import app.image.ImageLoader;
import app.analytics.Analytics;
import app.model.user.CheckUserErrorEvent;
import app.model.user.CheckUserSuccessEvent;
import app.model.user.AuthPresenter;
import account.DeleteCardErrorEvent;
import account.UnlinkResult;
import account.AccountManager;
import app.card.issue.CardDetailErrorEvent;
import app.card.issue.CardEventListener;
import app.card.issue.CardIssueResult;
import app.card.issue.CardResult;
import app.card.issue.CardSubmitter;
import kotlin.text.StringsKt;
import auth.token.ApiError;
import auth.token.TokenInteractor;
import auth.token.TokenResult;
import app.util.ErrorLogger;
import app.model.Organization;
import kotlin.Unit;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Builds on CardDetailFragment, whose step name, issuance-type row, bottom bar, snackbar,
 * coordinator layout and click wiring it drives. It handles clicks by view id for the next,
 * delete, help, terms and issued-type views. Of the CardEventListener callbacks, only onCardError
 * does any work here; the others just reject a null card.
 */
public final class CardEditFragment extends CardDetailFragment implements PauseResumeCallback, CardEventListener, View.OnClickListener {
    /**
     * A static holder with no members; the constructor that takes a DefaultConstructorMarker only
     * forwards to the private one.
     */
    public static final Companion companion = new Companion(null);
    /**
     * Sent as the screen name in startUnlinkCard. TAG copies this value when the class loads, and
     * both are public mutable statics, so a later assignment to one does not change the other.
     */
    public static String screenName = "CreateCardConfirmInformation";
    public static String TAG = screenName;

    private RelativeLayout parentCardDetailLayout;
    private TextView termsOfUseText, instituteNameText, organisationTypeText, templateNameText, nextButton;
    private NestedScrollView nestedScrollView;
    private LinearLayout requiredFieldsLayout, selfIssuedLayout, dataPrivacyLayout2;
    private TextView instituteLabel, privacyText, privacyClickHereText;
    private ImageView profileImage;
    private RecyclerView fieldsRecyclerView;
    private Toolbar toolbar;
    private RelativeLayout profileLayout;
    /**
     * Host context, set in onAttach and set back to null in onDetach. Most methods pass it through
     * checkNotNull before use, so running them after detach throws rather than failing quietly.
     */
    private Context context;
    private CardDetailFormAdapter cardFieldAdapter;
    /**
     * Passed unchanged into startUnlinkCard when a card error arrives.
     */
    private AccountManager requestParams = new AccountManager();
    /**
     * Starts email verification before a delete and unlinking after a card error, and receives the
     * check-user and delete results forwarded from the bus handlers.
     */
    private IdCardController cardDetailPresenter = new IdCardController();
    /**
     * Sends the create or update request built in saveOrUpdateCard, with this fragment as its
     * listener.
     */
    private CardSubmitter createCardPresenter = new CardSubmitter();
    /**
     * Read and written with a context on each call; USER_TOKEN, DEVICE_TOKEN, AUTH_TOKEN, CARD_ID,
     * EMAIL_ID, DEFAULT_REGION and SUCCESS_DASHBOARD are the keys used here.
     */
    private SharedPreferenceData sharedPreferenceData = new SharedPreferenceData();
    private AuthPresenter authManager = new AuthPresenter();
    /**
     * Field definitions for the form. loadCardData replaces it with the card's list or the chosen
     * template's list, so until then it is the empty initial list. hasRequiredFields and
     * validateAndSubmit read it.
     */
    private ArrayList<CardField> cardFields = new ArrayList<>();
    private String profileImageUrl;
    private String instituteName, organisationType, templateName, cardId;
    /**
     * Passed with the organization to getRegistrationFields. readArguments may replace it with
     * null, since Bundle.getString returns null for a missing CARD_NAME key.
     */
    private String cardName = "";
    /**
     * Index into organization.getCards(), kept as text. Each use parses it with Integer.parseInt
     * or Integer.valueOf, so a null or non-numeric value throws at that point; for example "2"
     * selects the third template.
     */
    private String selectedPosition = "";
    /**
     * API token; null or empty means none is held yet. readArguments fills it only while it is
     * empty, and onGetTokenResponseEvent replaces it after a success response.
     */
    private String apiToken = "";
    /**
     * Template id sent with the request, taken from the card or the chosen template in
     * loadCardData.
     */
    private String templateId = "";
    private Card card;
    /**
     * isAddCard comes from the ADD_CARD argument; isInstitutionIssued turns the request into
     * "update-card"; isUpdate picks the branch in saveOrUpdateCard; isNavigating blocks repeated
     * submits for one second; isFirstStep decides whether the self-issued and privacy sections
     * show.
     */
    private boolean isAddCard, isInstitutionIssued, isUpdate, isNavigating, isFirstStep;
    /**
     * Set just before leaving for the help, issuance-type or terms screens. The next
     * createContentView then reloads the data even when there is saved state, and clears the flag
     * again.
     */
    private boolean pendingRefresh;
    private boolean isRestored;
    /**
     * Makes showUnderModerationDialog show its notice at most once for each fragment instance.
     */
    private boolean isUnderModerationShown;
    private Organization organization;
    private Menu optionsMenu;

    /**
     * Validation outcome flags. validateFields sets them and validateAndSubmit refuses to submit
     * while any is true. In the shown code they go back to false only in the error dialog's
     * onDontInstallClick callback, not at the start of a new validation.
     */
    private boolean hasEmptyError, hasRequiredError, hasNotEditableError, hasLengthError;
    private boolean hasNumericError, hasDateFormatError, hasDateValueError, hasDateError, hasFormatError;
    /**
     * Once showNotEditableDialog is true, checkCardEditable shows its dialog on every call.
     * hasMinimumLengthError is set by formatFieldValues when a date cannot be parsed with its
     * field's format.
     */
    private boolean showNotEditableDialog, hasMinimumLengthError;
    /**
     * Passed to the adapter. loadCardData copies it from the card's editable flag; the
     * organization flow leaves it at its current value.
     */
    private boolean isEditable = true;
    /**
     * Refilled from the adapter's editable fields in formatFieldValues, so index i here matches
     * index i in comparedFields.
     */
    private final ArrayList<EditText> editTexts = new ArrayList<>();
    /**
     * Typed text keyed by field index, handed to the adapter through setPrefilledValues on the
     * next loadCardData. Saving the same index again replaces the earlier text.
     */
    private final SparseArray<String> savedValues = new SparseArray<>();
    /**
     * Output of validateFields: one app.card.CardField for each accepted field, which
     * formatFieldValues and saveOrUpdateCard then format and send.
     */
    private final ArrayList<app.card.CardField> cardFieldList = new ArrayList<>();
    /**
     * Copy of cardFields taken when the adapter is built. The list is new but holds the same
     * CardField objects. validateFields and formatFieldValues read each field's rules from it by
     * index.
     */
    private final ArrayList<CardField> comparedFields = new ArrayList<>();

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    /** Receives the result of the profile image load; nothing is done with it here. */
    static final class EmptyBitmapListener implements ImageLoader.ImageLoadListener {
    }

    /**
     * Clears the shared AppState session-check flag and creates a PermissionRequester for the
     * activity with true. AppState.getInstance() must return non-null or checkNotNull throws.
     */
    @Override
    public void onPause2() {
        AppState appState = AppState.Companion.getInstance();
        Intrinsics.checkNotNull(appState);
        appState.setSessionCheckRunning(false);
        new PermissionRequester(getActivity(), true);
    }

    /**
     * Same as onPause2, except that the PermissionRequester receives false.
     */
    @Override
    public void onResume2() {
        AppState appState = AppState.Companion.getInstance();
        Intrinsics.checkNotNull(appState);
        appState.setSessionCheckRunning(false);
        new PermissionRequester(getActivity(), false);
    }

    /**
     * Required by the listener contract; this fragment does not show a loading state.
     */
    @Override
    public void setLoading(boolean z) {
    }

    /**
     * Works only for an existing card, that is, when organization is null. The first time the card
     * reports that it cannot be edited, showNotEditableDialog becomes true. From then on, every
     * call posts the delayed next-button reveal and opens an OK-only dialog. loadCardData calls
     * this last, so each reload of such a card shows the dialog again.
     */
    private final void checkCardEditable() {
        if (this.organization == null && this.card != null) {
            Card card = this.card;
            Intrinsics.checkNotNull(card);
            if (!card.getCardEditable() && !this.showNotEditableDialog) {
                this.showNotEditableDialog = true;
            }
        }
        if (this.organization == null && this.showNotEditableDialog) {
            final CardEditFragment cardEditFragment = this;
            // This task runs half a second later and makes the next button visible again if isAdded()
            // returns true. That is after createContentView has hidden it for a card that cannot
            // be edited.
            new Handler().postDelayed(() -> showNextButtonIfAdded(cardEditFragment), 500L);
            Context context = this.context;
            String string = getResources().getString(R.string.edit_card);
            String string2 = getResources().getString(R.string.message_card_is_not_editable);
            Context context2 = this.context;
            Intrinsics.checkNotNull(context2);
            new MessageDialog(context, string, string2, context2.getResources().getString(android.R.string.ok), new UpdateDialogCallback() {
                @Override
                public void updateMessage(CharSequence input) {
                    Intrinsics.checkNotNullParameter(input, "input");
                }

                @Override
                public void onInstallClick(int versionCode, String selectData, String selectDataUrl, Organization organization) {
                    Intrinsics.checkNotNullParameter(selectData, "selectData");
                    Intrinsics.checkNotNullParameter(selectDataUrl, "selectDataUrl");
                    Intrinsics.checkNotNullParameter(organization, "organization");
                }

                @Override
                public void onDialogInit() {
                }

                @Override
                public void onDontInstallClick() {
                    // This callback leaves the flag true, so the dialog appears again on the next
                    // call.
                    CardEditFragment.this.showNotEditableDialog = true;
                }
            });
        }
    }

    /**
     * Shows the next button only while isAdded() returns true (0 is View.VISIBLE).
     */
    private static final void showNextButtonIfAdded(CardEditFragment cardEditFragment) {
        Intrinsics.checkNotNullParameter(cardEditFragment, "this$0");
        if (cardEditFragment.isAdded()) {
            TextView textView = cardEditFragment.nextButton;
            if (textView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mTextViewNextButton");
                textView = null;
            }
            textView.setVisibility(0);
        }
    }

    /**
     * Returns true only when all three date part fields hold text and DateUtils.isValidDate
     * accepts them joined by hyphens in the order given. For parts "05", "17" and "2021" the
     * checked string is "05-17-2021". An empty part stops the check before parsing, and the boxed
     * result is never null.
     */
    private final Boolean isDateComplete(EditText editText, EditText editText2, EditText editText3) {
        return editText.getText().toString().length() > 0
                && editText2.getText().toString().length() > 0
                && editText3.getText().toString().length() > 0
                && DateUtils.isValidDate(editText.getText() + "-" + editText2.getText() + "-" + editText3.getText());
    }

    /**
     * Copies the launch arguments into fields; with no arguments it changes nothing.
     * Bundle.getString and getParcelable return null for missing keys, so cardName,
     * selectedPosition, organization and card can end up null. loadCardData ignores the Unit
     * result.
     */
    private final Unit readArguments() {
        if (getArguments() != null) {
            this.cardName = requireArguments().getString("CARD_NAME");
            this.organization = (Organization) requireArguments().getParcelable("ORGANIZATION_MODEL");
            this.selectedPosition = requireArguments().getString("SELECT_DATA_POSITION");
            this.card = (Card) requireArguments().getParcelable("CARD");
            this.isAddCard = requireArguments().getBoolean("ADD_CARD");
            setDeepLink(requireArguments().getBoolean("IS_DEEP_LINK"));
            // For an existing card, its id is stored under CARD_ID. card must then be non-null or
            // checkNotNull throws.
            if (!this.isAddCard && getActivity() != null) {
                Card card = this.card;
                Intrinsics.checkNotNull(card);
                this.sharedPreferenceData.put(this.context, "CARD_ID", card.getCardId());
            }
            if (getArguments() != null) {
                // The token argument is used only while no token is held, so a token set earlier
                // by onGetTokenResponseEvent survives a reload.
                String str = this.apiToken;
                if (str == null || StringsKt.equals(str, "", true)) {
                    this.apiToken = requireArguments().getString("API_TOKEN");
                }
            }
            Card card = this.card;
            // showUnderModerationDialog itself skips add-card flows and repeat showings.
            if (card != null) {
                showUnderModerationDialog(card);
            }
            // Read only when the key is present, so a reload without it keeps the earlier value.
            if (requireArguments().containsKey("IS_FIRST_STEP")) {
                this.isFirstStep = requireArguments().getBoolean("IS_FIRST_STEP");
            }
        }
        return Unit.INSTANCE;
    }

    /**
     * Opens a two-button dialog confirming deletion of the card. The email-verification request
     * starts from onDialogInit, not from either button callback. It sends the app version, app
     * type, stored EMAIL_ID, device id and card id, with this fragment in both listener slots.
     * card must be non-null by then or checkNotNull throws.
     */
    private final Unit showDeleteCardDialog() {
        new MessageDialog(getActivity(), getResources().getString(R.string.delete_card), getResources().getString(R.string.are_you_sure_you_want_to_delete_), getResources().getString(R.string.yes_continue), getResources().getString(R.string.no_thanks), new UpdateDialogCallback() {
            @Override
            public void updateMessage(CharSequence input) {
                Intrinsics.checkNotNullParameter(input, "input");
            }

            @Override
            public void onInstallClick(int versionCode, String selectData, String selectDataUrl, Organization organization) {
                Intrinsics.checkNotNullParameter(selectData, "selectData");
                Intrinsics.checkNotNullParameter(selectDataUrl, "selectDataUrl");
                Intrinsics.checkNotNullParameter(organization, "organization");
            }

            @Override
            public void onDialogInit() {
                IdCardController idCardController = CardEditFragment.this.cardDetailPresenter;
                FragmentActivity activity = CardEditFragment.this.getActivity();
                SharedPreferenceData sharedPreferenceData = CardEditFragment.this.sharedPreferenceData;
                AuthPresenter authManager = CardEditFragment.this.authManager;
                String appVersionString = AppUtils.getAppVersionString(CardEditFragment.this.getActivity(), false);
                String string = CardEditFragment.this.getResources().getString(R.string.app_type);
                String value = CardEditFragment.this.sharedPreferenceData.getValue(CardEditFragment.this.getActivity(), "EMAIL_ID");
                String deviceId = new DeviceIdProvider().getDeviceId(CardEditFragment.this.requireActivity());
                Card card = CardEditFragment.this.card;
                Intrinsics.checkNotNull(card);
                String cardId = card.getCardId();
                CoordinatorLayout coordinatorLayout = CardEditFragment.super.getCoordinatorLayout();
                CardEditFragment cardEditFragment = CardEditFragment.this;
                idCardController.startEmailVerification(activity, sharedPreferenceData, authManager, "sampleapp", appVersionString, string, value, deviceId, cardId, coordinatorLayout, cardEditFragment, cardEditFragment);
            }

            @Override
            public void onDontInstallClick() {
            }
        });
        return Unit.INSTANCE;
    }

    /**
     * Rewrites date values in the accepted list in place and returns the same list. A "date" or
     * "date and time" field with a real value is parsed with its field format: on success it is
     * reformatted and converted to ISO form; on failure hasMinimumLengthError is set and the
     * method returns at once, leaving later fields unconverted. A null date value becomes "".
     * Position i in the list is read with comparedFields and editTexts at the same i.
     * saveOrUpdateCard runs this again on the list that validateAndSubmit has already passed
     * through it.
     */
    private final ArrayList<app.card.CardField> formatFieldValues(ArrayList<app.card.CardField> mFieldsArrayList) {
        // Refilled here because validateAndSubmit clears editTexts before validating.
        this.editTexts.clear();
        ArrayList<EditText> arrayList = this.editTexts;
        CardDetailFormAdapter cardDetailFormAdapter = this.cardFieldAdapter;
        if (cardDetailFormAdapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("cardCreateFieldAdapter");
            cardDetailFormAdapter = null;
        }
        arrayList.addAll(cardDetailFormAdapter.getEditableFields());
        int size = mFieldsArrayList.size();
        for (int i = 0; i < size; i++) {
            if (!AppUtils.isNullOrEmpty(mFieldsArrayList.get(i).getFieldType()) && (StringsKt.equals(mFieldsArrayList.get(i).getFieldType(), "date and time", true) || StringsKt.equals(mFieldsArrayList.get(i).getFieldType(), "date", true))) {
                String fieldValue = mFieldsArrayList.get(i).getFieldValue();
                // The literal text "null" counts as no value, and such a value is left as it is.
                if (fieldValue != null && mFieldsArrayList.get(i).getFieldValue().length() > 0 && !Intrinsics.areEqual(mFieldsArrayList.get(i).getFieldValue(), "null")) {
                    // Hidden fields left empty are skipped without a format check.
                    if (!this.comparedFields.get(i).getFieldVisible() && StringsKt.equals(this.editTexts.get(i).getText().toString().trim(), "", true)) {
                        this.hasMinimumLengthError = false;
                        continue;
                    }
                    // The first date that fails its format ends the pass; validateAndSubmit then
                    // shows the minimum-length dialog instead of submitting.
                    if (!new DateUtils().isParsable(mFieldsArrayList.get(i).getFieldValue().trim(), this.comparedFields.get(i).getFieldFormat())) {
                        this.hasMinimumLengthError = true;
                        return mFieldsArrayList;
                    }
                    this.hasMinimumLengthError = false;
                    app.card.CardField cardField;
                    if (this.comparedFields.get(i).getFieldSource() != null && StringsKt.equals(this.comparedFields.get(i).getFieldSource(), "dob", true)) {
                        cardField = mFieldsArrayList.get(i);
                    } else {
                        cardField = mFieldsArrayList.get(i);
                    }
                    // reformatWithPattern runs first with the field's format, then
                    // toIsoFromPattern converts its output using that same format.
                    cardField.setFieldValue(new DateUtils().toIsoFromPattern(new DateUtils().reformatWithPattern(mFieldsArrayList.get(i).getFieldValue(), this.comparedFields.get(i).getFieldFormat()), this.comparedFields.get(i).getFieldFormat()));
                } else if (mFieldsArrayList.get(i).getFieldValue() == null) {
                    this.hasMinimumLengthError = false;
                    mFieldsArrayList.get(i).setFieldValue("");
                }
            }
        }
        return mFieldsArrayList;
    }

    /**
     * Removes image entries in place, matching the keys "logo" and "thumb" without regard to case,
     * and returns the same list; it stops after the first "thumb" it removes. For [name, logo,
     * thumb, id]: at i=1 "logo" is removed, "thumb" slides into i=1 and is removed by the second
     * check, and the loop ends with [name, id].
     */
    private final ArrayList<app.card.CardField> removeImageFields(ArrayList<app.card.CardField> mFieldsArrayList) {
        int size = mFieldsArrayList.size();
        for (int i = 0; i < mFieldsArrayList.size(); i++) {
            if (StringsKt.equals(mFieldsArrayList.get(i).getFieldKey(), "logo", true)) {
                mFieldsArrayList.remove(i);
            }
            // The bounds check is needed because removing a logo can leave i at the end of the
            // shortened list.
            if (i < mFieldsArrayList.size() && StringsKt.equals(mFieldsArrayList.get(i).getFieldKey(), "thumb", true)) {
                mFieldsArrayList.remove(i);
                break;
            }
        }
        return mFieldsArrayList;
    }

    /**
     * Saves what the user typed, sets pendingRefresh so the form is rebuilt with that text on
     * return, and opens HelpContactInfoFragment. An existing card supplies its support contact,
     * organization and feedback URL. The organization flow supplies the chosen template's support
     * contact, the organization name and an empty feedback URL. With neither a card nor an
     * organization no screen opens, but the text is still saved and the flag still set.
     */
    private final Unit openHelpScreen() {
        AppUtils.hideKeyboardFromFocus(this.context);
        CardDetailFormAdapter cardDetailFormAdapter = this.cardFieldAdapter;
        if (cardDetailFormAdapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("cardCreateFieldAdapter");
            cardDetailFormAdapter = null;
        }
        if (cardDetailFormAdapter.getEditableFields() != null) {
            CardDetailFormAdapter cardDetailFormAdapter2 = this.cardFieldAdapter;
            if (cardDetailFormAdapter2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("cardCreateFieldAdapter");
                cardDetailFormAdapter2 = null;
            }
            ArrayList<EditText> editableFields = cardDetailFormAdapter2.getEditableFields();
            int size = editableFields.size();
            for (int i = 0; i < size; i++) {
                // Keyed by row index, so the adapter can put each text back in the same row.
                this.savedValues.append(i, editableFields.get(i).getText().toString());
            }
        }
        this.pendingRefresh = true;
        if (this.card != null) {
            HelpContactInfoFragment supportFragment = new HelpContactInfoFragment();
            FragmentActivity activity = requireActivity();
            Bundle bundle = new Bundle();
            Card card = this.card;
            Intrinsics.checkNotNull(card);
            ContactInfo support = card.getSupport();
            Card card2 = this.card;
            Intrinsics.checkNotNull(card2);
            String organization = card2.getOrganization();
            Card card3 = this.card;
            Intrinsics.checkNotNull(card3);
            String cardFeedbackUrl = card3.getCardFeedbackUrl();
            AppUtils.openSupportFragment(supportFragment, activity, bundle, support, organization, cardFeedbackUrl, HelpContactInfoFragment.TAG);
        } else if (this.organization != null) {
            HelpContactInfoFragment supportFragment2 = new HelpContactInfoFragment();
            FragmentActivity activity2 = requireActivity();
            Bundle bundle2 = new Bundle();
            Organization organization2 = this.organization;
            Intrinsics.checkNotNull(organization2);
            ArrayList<app.model.Card> cards = organization2.getCards();
            String str2 = this.selectedPosition;
            Intrinsics.checkNotNull(str2);
            ContactInfo support2 = cards.get(Integer.valueOf(str2).intValue()).getSupport();
            Organization organization3 = this.organization;
            Intrinsics.checkNotNull(organization3);
            String name = organization3.getName();
            AppUtils.openSupportFragment(supportFragment2, activity2, bundle2, support2, name, "", HelpContactInfoFragment.TAG);
        }
        return Unit.INSTANCE;
    }

    /**
     * Registers adjustForKeyboard for visible-frame changes of the root card layout. One
     * LayoutParams object, MATCH_PARENT wide and WRAP_CONTENT high (-1 and -2), is created here,
     * and every callback reuses and changes it.
     */
    private final Unit setupKeyboardListener() {
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        RelativeLayout relativeLayout = this.parentCardDetailLayout;
        if (relativeLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mRelativeParentCardDetail");
            relativeLayout = null;
        }
        final CardEditFragment cardEditFragment = this;
        AppUtils.onVisibleFrameChange(relativeLayout, () -> adjustForKeyboard(cardEditFragment, layoutParams));
        return Unit.INSTANCE;
    }

    /**
     * Saves typed text and sets pendingRefresh as openHelpScreen does, then opens
     * LearnMoreFragment with the issuance type of the card, or of the chosen template, as the
     * CARD_ISSUANCE_TYPE extra.
     */
    private final Unit openIssuedTypeScreen() {
        AppUtils.hideKeyboardFromFocus(this.context);
        CardDetailFormAdapter cardDetailFormAdapter = this.cardFieldAdapter;
        if (cardDetailFormAdapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("cardCreateFieldAdapter");
            cardDetailFormAdapter = null;
        }
        if (cardDetailFormAdapter.getEditableFields() != null) {
            CardDetailFormAdapter cardDetailFormAdapter2 = this.cardFieldAdapter;
            if (cardDetailFormAdapter2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("cardCreateFieldAdapter");
                cardDetailFormAdapter2 = null;
            }
            ArrayList<EditText> editableFields = cardDetailFormAdapter2.getEditableFields();
            int size = editableFields.size();
            for (int i = 0; i < size; i++) {
                this.savedValues.append(i, editableFields.get(i).getText().toString());
            }
        }
        this.pendingRefresh = true;
        if (this.card != null) {
            LearnMoreFragment issuanceTypeFragment = new LearnMoreFragment();
            FragmentActivity activity = requireActivity();
            String str = LearnMoreFragment.TAG;
            Bundle bundle = new Bundle();
            Card card = this.card;
            Intrinsics.checkNotNull(card);
            AppUtils.openFragmentWithExtra(issuanceTypeFragment, activity, str, bundle, "CARD_ISSUANCE_TYPE", card.getIssuanceType());
        } else if (this.organization != null) {
            LearnMoreFragment issuanceTypeFragment2 = new LearnMoreFragment();
            FragmentActivity activity2 = requireActivity();
            String str2 = LearnMoreFragment.TAG;
            Bundle bundle2 = new Bundle();
            Organization organization = this.organization;
            Intrinsics.checkNotNull(organization);
            ArrayList<app.model.Card> cards = organization.getCards();
            String str3 = this.selectedPosition;
            Intrinsics.checkNotNull(str3);
            AppUtils.openFragmentWithExtra(issuanceTypeFragment2, activity2, str2, bundle2, "CARD_ISSUANCE_TYPE", cards.get(Integer.valueOf(str3).intValue()).getIssuanceType());
        }
        return Unit.INSTANCE;
    }

    /**
     * Returns true as soon as any field other than "thumb" is required; this decides whether the
     * required-fields legend shows. The key comparison here is case-sensitive, unlike the others
     * in this class. A null key or a null required flag throws, and an empty list gives false.
     */
    private final boolean hasRequiredFields() {
        ArrayList<CardField> arrayList = this.cardFields;
        Intrinsics.checkNotNull(arrayList);
        for (CardField next : arrayList) {
            if (!next.getFieldKey().equals("thumb")) {
                Boolean fieldRequired = next.getFieldRequired();
                Intrinsics.checkNotNullExpressionValue(fieldRequired, "cardFields.fieldRequired");
                if (fieldRequired) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Chooses how to send the validated values. With an API token, the request is "create-card"
     * only when the action bar title equals the add-card header and the card is not
     * institution-issued; otherwise it is "update-card". Without a token, a registration request
     * goes out with the two registration fields for the organization and card name, so
     * organization must then be non-null. The host must be an AppCompatActivity with a support
     * action bar, or the cast or the null checks throw.
     */
    private final void submitCard() {
        String str = this.apiToken;
        if (str != null && !StringsKt.equals(str, "", true)) {
            AppCompatActivity activity = (AppCompatActivity) this.context;
            Intrinsics.checkNotNull(activity);
            ActionBar actionBar = activity.getSupportActionBar();
            Intrinsics.checkNotNull(actionBar);
            CharSequence actionBarTitle = actionBar.getTitle();
            Context context2 = this.context;
            Intrinsics.checkNotNull(context2);
            // Example: a title equal to the add-card header and isInstitutionIssued false gives
            // "create-card"; the same title with an institution-issued card gives "update-card".
            String str2 = Intrinsics.areEqual(actionBarTitle, context2.getResources().getString(R.string.add_card_header)) && !this.isInstitutionIssued ? "create-card" : "update-card";
            Context context3 = this.context;
            String appVersionString2 = AppUtils.getAppVersionString(context3, false);
            Intrinsics.checkNotNullExpressionValue(appVersionString2, "getVersionCodeName(mContext, false)");
            Context context4 = this.context;
            Intrinsics.checkNotNull(context4);
            String string3 = context4.getResources().getString(R.string.app_type);
            Intrinsics.checkNotNullExpressionValue(string3, "mContext!!.resources.getString(R.string.app_type)");
            String clientToken = getClientToken();
            String str3 = this.apiToken;
            String str4 = this.templateId;
            String value3 = this.sharedPreferenceData.getValue(this.context, "USER_TOKEN");
            Intrinsics.checkNotNullExpressionValue(value3, "sharedPreferenceData\n   …xt, Constants.USER_TOKEN)");
            String value4 = this.sharedPreferenceData.getValue(this.context, "DEVICE_TOKEN");
            Intrinsics.checkNotNullExpressionValue(value4, "sharedPreferenceData\n   …, Constants.DEVICE_TOKEN)");
            // In argument order, apiToken fills the cardId parameter, templateId fills
            // cardTemplateId, the user and device tokens fill cardAppType and cardFlag, and the
            // create or update string fills mApiVersion; mActionType is null.
            saveOrUpdateCard(context3, "sampleapp", appVersionString2, string3, clientToken, str3, str4, value3, value4, this.cardFieldList, null, str2);
        } else {
            String str5 = this.apiToken;
            if (str5 != null && !StringsKt.equals(str5, "", true)) {
                submitWithToken(this.apiToken);
            } else {
                Context context = this.context;
                String appVersionString = AppUtils.getAppVersionString(context, false);
                Context context1 = this.context;
                Intrinsics.checkNotNull(context1);
                String string2 = context1.getResources().getString(R.string.app_type);
                String value = this.sharedPreferenceData.getValue(this.context, "USER_TOKEN");
                String value2 = this.sharedPreferenceData.getValue(this.context, "DEVICE_TOKEN");
                Organization organization = this.organization;
                Intrinsics.checkNotNull(organization);
                // The registration fields are read at indexes 0 and 1, so getRegistrationFields
                // must return at least two entries; it is called twice with the same arguments.
                String registrationField = getRegistrationFields(organization, this.cardName)[0];
                Organization organization2 = this.organization;
                Intrinsics.checkNotNull(organization2);
                sendRegistration(context, "sampleapp", appVersionString, string2, value, value2, registrationField, getRegistrationFields(organization2, this.cardName)[1], this.sharedPreferenceData.getValue(getContext(), "DEFAULT_REGION"));
            }
        }
    }

    /**
     * Builds the submit list from the adapter's edit texts and the field rules, and styles each
     * row as valid or invalid. For index i it reads the rule from comparedFieldArrayList, the
     * label from getValueViews, the error text from getErrorViews and the date parts from
     * getDateInputGroups, all at i, so each must be at least as long as the edit-text list. Valid
     * rows get dark text, a blue bottom line and a black label. Invalid rows get a red bottom line
     * and a dark-pink label and raise one of the error flags.
     */
    @SuppressLint({"UseCompatLoadingForDrawables"})
    private final void validateFields(ArrayList<app.card.CardField> mFieldsArrayList, ArrayList<EditText> editTextArrayList, ArrayList<CardField> comparedFieldArrayList, CardDetailFormAdapter fieldAdapter) {
        // Both lists are cleared first, but only mFieldsArrayList is filled afterwards.
        mFieldsArrayList.clear();
        editTextArrayList.clear();
        Intrinsics.checkNotNull(fieldAdapter);
        ArrayList<EditText> editTextArrayList2 = fieldAdapter.getEditableFields();
        Intrinsics.checkNotNullExpressionValue(editTextArrayList2, "fieldAdapter!!.editTextArrayList");
        ArrayList<TextView> textViewArrayList = fieldAdapter.getValueViews();
        // With no edit texts, nothing is added and no flag is set here.
        if (editTextArrayList2.size() > 0) {
            int size = editTextArrayList2.size();
            for (int i = 0; i < size; i++) {
                // Clears and hides the row's error message (8 is View.GONE), so only errors from
                // this pass are shown.
                fieldAdapter.getErrorViews()[i].setText("");
                fieldAdapter.getErrorViews()[i].setVisibility(8);
                app.card.CardField cardField = new app.card.CardField();
                Intrinsics.checkNotNull(comparedFieldArrayList);
                // A rule with a null key adds no entry and gets no styling.
                if (comparedFieldArrayList.get(i).getFieldKey() != null) {
                    // Image rows skip validation and go out with the placeholder value
                    // "Image.jpg"; removeImageFields drops them before the request is sent.
                    if (StringsKt.equals(comparedFieldArrayList.get(i).getFieldKey(), "thumb", true) || StringsKt.equals(comparedFieldArrayList.get(i).getFieldKey(), "logo", true)) {
                        cardField.setFieldKey(comparedFieldArrayList.get(i).getFieldKey());
                        cardField.setFieldValue("Image.jpg");
                        cardField.setFieldType(comparedFieldArrayList.get(i).getFieldType());
                        mFieldsArrayList.add(cardField);
                        continue;
                    }
                    Boolean fieldRequired = comparedFieldArrayList.get(i).getFieldRequired();
                    Intrinsics.checkNotNullExpressionValue(fieldRequired, "comparedFieldArrayList[i].fieldRequired");
                    // A null required flag throws here.
                    if (!fieldRequired) {
                        if (comparedFieldArrayList.get(i).getFieldEditable() && comparedFieldArrayList.get(i).getFieldVisible()) {
                            // Optional, editable and visible field.
                            if (!StringsKt.equals(editTextArrayList2.get(i).getText().toString().trim(), "", true)) {
                                // Numeric and date types get their own checks below; any other
                                // type only has to meet the minimum length.
                                if ((!AppUtils.isNullOrEmpty(comparedFieldArrayList.get(i).getFieldType()) && StringsKt.equals(comparedFieldArrayList.get(i).getFieldType(), "numeric", true)) || (!AppUtils.isNullOrEmpty(comparedFieldArrayList.get(i).getFieldType()) && StringsKt.equals(comparedFieldArrayList.get(i).getFieldType(), "date", true))) {
                                    if (StringsKt.equals(comparedFieldArrayList.get(i).getFieldType(), "numeric", true)) {
                                        // Example: with minimum length 4, "0123" is accepted,
                                        // while "12a4" (not all digits) and "123" (too short) set
                                        // hasFormatError and leave the row out of the list.
                                        if (TextUtils.isDigitsOnly(editTextArrayList2.get(i).getText().toString().trim()) && comparedFieldArrayList.get(i).getFieldMinLength() <= editTextArrayList2.get(i).getText().toString().trim().length()) {
                                            Intrinsics.checkNotNull(this.context);
                                            editTextArrayList2.get(i).setTextColor(this.context.getResources().getColor(R.color.non_invertible_black_color));
                                            Intrinsics.checkNotNull(this.context);
                                            editTextArrayList2.get(i).setBackground(this.context.getResources().getDrawable(R.drawable.blue_bottom_line));
                                            Intrinsics.checkNotNull(this.context);
                                            textViewArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.black_color));
                                            cardField.setFieldKey(comparedFieldArrayList.get(i).getFieldKey());
                                            cardField.setFieldValue(editTextArrayList2.get(i).getText().toString().trim());
                                            cardField.setFieldType(comparedFieldArrayList.get(i).getFieldType());
                                            mFieldsArrayList.add(cardField);
                                        } else {
                                            this.hasFormatError = true;
                                            Intrinsics.checkNotNull(this.context);
                                            editTextArrayList2.get(i).setTextColor(this.context.getResources().getColor(R.color.black_color));
                                            Intrinsics.checkNotNull(this.context);
                                            editTextArrayList2.get(i).setBackground(this.context.getResources().getDrawable(R.drawable.red_error_bottom_line));
                                            Intrinsics.checkNotNull(this.context);
                                            textViewArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.dark_pink));
                                        }
                                    }
                                    if (StringsKt.equals(comparedFieldArrayList.get(i).getFieldType(), "date", true) && StringsKt.equals(comparedFieldArrayList.get(i).getFieldType(), "date", true)) {
                                        // "00/00/0000" counts as no date and goes straight to the
                                        // error handling below.
                                        if (!editTextArrayList2.get(i).getText().toString().equals("00/00/0000")) {
                                            // A date row has three part fields at positions 0, 1
                                            // and 2 of its group. isDateComplete checks them
                                            // before the combined text is parsed with the field's
                                            // format.
                                            EditText editText3 = (EditText) fieldAdapter.getDateInputGroups()[i].get(0);
                                            EditText editText4 = (EditText) fieldAdapter.getDateInputGroups()[i].get(1);
                                            Boolean isDateComplete = isDateComplete(editText3, editText4, (EditText) fieldAdapter.getDateInputGroups()[i].get(2));
                                            Intrinsics.checkNotNull(isDateComplete);
                                            if (isDateComplete) {
                                                // A complete date that fails the field format sets
                                                // hasDateError and marks the parts red without
                                                // showing the date message.
                                                if (!new DateUtils().isParsable(editTextArrayList2.get(i).getText().toString().trim(), comparedFieldArrayList.get(i).getFieldFormat())) {
                                                    this.hasDateError = true;
                                                    Intrinsics.checkNotNull(this.context);
                                                    editTextArrayList2.get(i).setTextColor(this.context.getResources().getColor(R.color.black_color));
                                                    Intrinsics.checkNotNull(this.context);
                                                    editTextArrayList2.get(i).setBackground(this.context.getResources().getDrawable(R.drawable.red_error_bottom_line));
                                                    Intrinsics.checkNotNull(this.context);
                                                    textViewArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.dark_pink));
                                                    markFieldError(fieldAdapter, Integer.valueOf(i), false);
                                                    continue;
                                                }
                                                Intrinsics.checkNotNull(this.context);
                                                editTextArrayList2.get(i).setTextColor(this.context.getResources().getColor(R.color.non_invertible_black_color));
                                                Intrinsics.checkNotNull(this.context);
                                                editTextArrayList2.get(i).setBackground(this.context.getResources().getDrawable(R.drawable.blue_bottom_line));
                                                Intrinsics.checkNotNull(this.context);
                                                textViewArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.black_color));
                                                cardField.setFieldKey(comparedFieldArrayList.get(i).getFieldKey());
                                                cardField.setFieldValue(editTextArrayList2.get(i).getText().toString().trim());
                                                cardField.setFieldType(comparedFieldArrayList.get(i).getFieldType());
                                                mFieldsArrayList.add(cardField);
                                                continue;
                                            }
                                        }
                                        // Reached for "00/00/0000" or for an empty or invalid
                                        // part. markFieldError then clears the three parts and
                                        // shows the date error message.
                                        this.hasDateError = true;
                                        Intrinsics.checkNotNull(this.context);
                                        editTextArrayList2.get(i).setTextColor(this.context.getResources().getColor(R.color.black_color));
                                        Intrinsics.checkNotNull(this.context);
                                        editTextArrayList2.get(i).setBackground(this.context.getResources().getDrawable(R.drawable.red_error_bottom_line));
                                        Intrinsics.checkNotNull(this.context);
                                        textViewArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.dark_pink));
                                        markFieldError(fieldAdapter, Integer.valueOf(i), true);
                                    }
                                    // Numeric and date rows end here, so they never reach the
                                    // general length check below.
                                    continue;
                                }
                                // Example: minimum length 3 and text "ab" gives 3 > 2, so
                                // hasNotEditableError is set and no entry is added.
                                if (comparedFieldArrayList.get(i).getFieldMinLength() > editTextArrayList2.get(i).getText().toString().trim().length()) {
                                    this.hasNotEditableError = true;
                                    Intrinsics.checkNotNull(this.context);
                                    editTextArrayList2.get(i).setBackground(this.context.getResources().getDrawable(R.drawable.red_error_bottom_line));
                                    Intrinsics.checkNotNull(this.context);
                                    editTextArrayList2.get(i).setTextColor(this.context.getResources().getColor(R.color.black_color));
                                    Intrinsics.checkNotNull(this.context);
                                    textViewArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.dark_pink));
                                    continue;
                                }
                                cardField.setFieldKey(comparedFieldArrayList.get(i).getFieldKey());
                                cardField.setFieldValue(editTextArrayList2.get(i).getText().toString().trim());
                                cardField.setFieldType(comparedFieldArrayList.get(i).getFieldType());
                                Intrinsics.checkNotNull(this.context);
                                editTextArrayList2.get(i).setTextColor(this.context.getResources().getColor(R.color.non_invertible_black_color));
                                mFieldsArrayList.add(cardField);
                                Intrinsics.checkNotNull(this.context);
                                editTextArrayList2.get(i).setBackground(this.context.getResources().getDrawable(R.drawable.blue_bottom_line));
                                Intrinsics.checkNotNull(this.context);
                                textViewArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.black_color));
                                continue;
                            }
                            // A blank optional field is accepted and sent with an empty value.
                            cardField.setFieldKey(comparedFieldArrayList.get(i).getFieldKey());
                            cardField.setFieldValue("");
                            cardField.setFieldType(comparedFieldArrayList.get(i).getFieldType());
                            mFieldsArrayList.add(cardField);
                            Intrinsics.checkNotNull(this.context);
                            editTextArrayList2.get(i).setBackground(this.context.getResources().getDrawable(R.drawable.blue_bottom_line));
                            Intrinsics.checkNotNull(this.context);
                            editTextArrayList2.get(i).setTextColor(this.context.getResources().getColor(R.color.non_invertible_black_color));
                            Intrinsics.checkNotNull(this.context);
                            textViewArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.black_color));
                        } else if (comparedFieldArrayList.get(i).getFieldEditable() && !comparedFieldArrayList.get(i).getFieldVisible()) {
                            // Optional, editable but hidden field: filled from its source.
                            cardField.setFieldKey(comparedFieldArrayList.get(i).getFieldKey());
                            // The value comes from the field's source through FieldValueResolver,
                            // falling back to the rule's own value and then to "". The resolver's
                            // result must not be null, because its length is read.
                            String sourceValue = FieldValueResolver.getSourceKeyValue(comparedFieldArrayList.get(i).getFieldSource(), comparedFieldArrayList.get(i).getFieldSourceKey(), comparedFieldArrayList.get(i).getFieldFormat(), IdeeDatabaseHelper.getInstance(this.context));
                            if (sourceValue.length() == 0) {
                                if (comparedFieldArrayList.get(i).getFieldValue() == null) {
                                    cardField.setFieldValue("");
                                } else {
                                    sourceValue = comparedFieldArrayList.get(i).getFieldValue();
                                    cardField.setFieldValue(sourceValue);
                                }
                            } else {
                                cardField.setFieldValue(sourceValue);
                            }
                            // The length check reads the hidden edit text, not the resolved value.
                            // A shortfall sets hasNumericError and leaves the row out.
                            if (comparedFieldArrayList.get(i).getFieldMinLength() <= editTextArrayList2.get(i).getText().toString().trim().length()) {
                                cardField.setFieldType(comparedFieldArrayList.get(i).getFieldType());
                                mFieldsArrayList.add(cardField);
                                Intrinsics.checkNotNull(this.context);
                                editTextArrayList2.get(i).setTextColor(this.context.getResources().getColor(R.color.non_invertible_black_color));
                                Intrinsics.checkNotNull(this.context);
                                editTextArrayList2.get(i).setBackground(this.context.getResources().getDrawable(R.drawable.blue_bottom_line));
                                Intrinsics.checkNotNull(this.context);
                                textViewArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.black_color));
                            } else {
                                this.hasNumericError = true;
                                Intrinsics.checkNotNull(this.context);
                                editTextArrayList2.get(i).setTextColor(this.context.getResources().getColor(R.color.black_color));
                                Intrinsics.checkNotNull(this.context);
                                editTextArrayList2.get(i).setBackground(this.context.getResources().getDrawable(R.drawable.red_error_bottom_line));
                                Intrinsics.checkNotNull(this.context);
                                textViewArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.dark_pink));
                            }
                        } else if (!comparedFieldArrayList.get(i).getFieldEditable() && !comparedFieldArrayList.get(i).getFieldRequired() && comparedFieldArrayList.get(i).getFieldVisible()) {
                            // Optional, read-only and visible field.
                            if ((!AppUtils.isNullOrEmpty(comparedFieldArrayList.get(i).getFieldType()) && StringsKt.equals(comparedFieldArrayList.get(i).getFieldType(), "numeric", true)) || (!AppUtils.isNullOrEmpty(comparedFieldArrayList.get(i).getFieldType()) && StringsKt.equals(comparedFieldArrayList.get(i).getFieldType(), "date", true))) {
                                if (StringsKt.equals(comparedFieldArrayList.get(i).getFieldType(), "numeric", true)) {
                                    // Text that is not all digits is sent as a null value rather
                                    // than raising an error.
                                    cardField.setFieldValue(TextUtils.isDigitsOnly(editTextArrayList2.get(i).getText().toString().trim()) ? editTextArrayList2.get(i).getText().toString().trim() : null);
                                    Intrinsics.checkNotNull(this.context);
                                    editTextArrayList2.get(i).setTextColor(this.context.getResources().getColor(R.color.non_invertible_black_color));
                                    Intrinsics.checkNotNull(this.context);
                                    editTextArrayList2.get(i).setBackground(this.context.getResources().getDrawable(R.drawable.blue_bottom_line));
                                    Intrinsics.checkNotNull(this.context);
                                    textViewArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.black_color));
                                    cardField.setFieldKey(comparedFieldArrayList.get(i).getFieldKey());
                                    cardField.setFieldType(comparedFieldArrayList.get(i).getFieldType());
                                    mFieldsArrayList.add(cardField);
                                }
                                if (StringsKt.equals(comparedFieldArrayList.get(i).getFieldType(), "date", true) && StringsKt.equals(comparedFieldArrayList.get(i).getFieldType(), "date", true)) {
                                    // dateSet records a complete date. Without one,
                                    // hasDateValueError is set and the parts are cleared with the
                                    // date message, but the entry is still added.
                                    boolean dateSet = false;
                                    if (!editTextArrayList2.get(i).getText().toString().equals("00/00/0000")) {
                                        EditText editText3 = (EditText) fieldAdapter.getDateInputGroups()[i].get(0);
                                        EditText editText4 = (EditText) fieldAdapter.getDateInputGroups()[i].get(1);
                                        Boolean isDateComplete = isDateComplete(editText3, editText4, (EditText) fieldAdapter.getDateInputGroups()[i].get(2));
                                        Intrinsics.checkNotNull(isDateComplete);
                                        if (isDateComplete) {
                                            // A complete date that fails the field format is sent
                                            // as null.
                                            cardField.setFieldValue(new DateUtils().isParsable(editTextArrayList2.get(i).getText().toString().trim(), comparedFieldArrayList.get(i).getFieldFormat()) ? editTextArrayList2.get(i).getText().toString().trim() : null);
                                            dateSet = true;
                                        }
                                    }
                                    if (!dateSet) {
                                        this.hasDateValueError = true;
                                        Intrinsics.checkNotNull(this.context);
                                        editTextArrayList2.get(i).setTextColor(this.context.getResources().getColor(R.color.black_color));
                                        Intrinsics.checkNotNull(this.context);
                                        editTextArrayList2.get(i).setBackground(this.context.getResources().getDrawable(R.drawable.red_error_bottom_line));
                                        Intrinsics.checkNotNull(this.context);
                                        textViewArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.dark_pink));
                                        markFieldError(fieldAdapter, Integer.valueOf(i), true);
                                    }
                                    Intrinsics.checkNotNull(this.context);
                                    editTextArrayList2.get(i).setTextColor(this.context.getResources().getColor(R.color.non_invertible_black_color));
                                    Intrinsics.checkNotNull(this.context);
                                    editTextArrayList2.get(i).setBackground(this.context.getResources().getDrawable(R.drawable.blue_bottom_line));
                                    Intrinsics.checkNotNull(this.context);
                                    textViewArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.black_color));
                                    cardField.setFieldKey(comparedFieldArrayList.get(i).getFieldKey());
                                    cardField.setFieldType(comparedFieldArrayList.get(i).getFieldType());
                                    mFieldsArrayList.add(cardField);
                                }
                                continue;
                            }
                            // Other types are sent as the trimmed text without further checks.
                            cardField.setFieldValue(editTextArrayList2.get(i).getText().toString().trim());
                            Intrinsics.checkNotNull(this.context);
                            editTextArrayList2.get(i).setBackground(this.context.getResources().getDrawable(R.drawable.blue_bottom_line));
                            Intrinsics.checkNotNull(this.context);
                            textViewArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.black_color));
                            Intrinsics.checkNotNull(this.context);
                            editTextArrayList2.get(i).setTextColor(this.context.getResources().getColor(R.color.non_invertible_black_color));
                            cardField.setFieldKey(comparedFieldArrayList.get(i).getFieldKey());
                            cardField.setFieldType(comparedFieldArrayList.get(i).getFieldType());
                            mFieldsArrayList.add(cardField);
                        } else if (!comparedFieldArrayList.get(i).getFieldEditable() && comparedFieldArrayList.get(i).getFieldRequired() && comparedFieldArrayList.get(i).getFieldVisible()) {
                            // Required, read-only and visible field.
                            if ((!AppUtils.isNullOrEmpty(comparedFieldArrayList.get(i).getFieldType()) && StringsKt.equals(comparedFieldArrayList.get(i).getFieldType(), "numeric", true)) || (!AppUtils.isNullOrEmpty(comparedFieldArrayList.get(i).getFieldType()) && StringsKt.equals(comparedFieldArrayList.get(i).getFieldType(), "date", true))) {
                                if (StringsKt.equals(comparedFieldArrayList.get(i).getFieldType(), "numeric", true)) {
                                    cardField.setFieldValue(TextUtils.isDigitsOnly(editTextArrayList2.get(i).getText().toString().trim()) ? editTextArrayList2.get(i).getText().toString().trim() : null);
                                    Intrinsics.checkNotNull(this.context);
                                    editTextArrayList2.get(i).setTextColor(this.context.getResources().getColor(R.color.non_invertible_black_color));
                                    Intrinsics.checkNotNull(this.context);
                                    editTextArrayList2.get(i).setBackground(this.context.getResources().getDrawable(R.drawable.blue_bottom_line));
                                    Intrinsics.checkNotNull(this.context);
                                    textViewArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.black_color));
                                    cardField.setFieldKey(comparedFieldArrayList.get(i).getFieldKey());
                                    cardField.setFieldType(comparedFieldArrayList.get(i).getFieldType());
                                    mFieldsArrayList.add(cardField);
                                }
                                if (StringsKt.equals(comparedFieldArrayList.get(i).getFieldType(), "date", true) && StringsKt.equals(comparedFieldArrayList.get(i).getFieldType(), "date", true)) {
                                    boolean dateSet = false;
                                    if (!editTextArrayList2.get(i).getText().toString().equals("00/00/0000")) {
                                        EditText editText3 = (EditText) fieldAdapter.getDateInputGroups()[i].get(0);
                                        EditText editText4 = (EditText) fieldAdapter.getDateInputGroups()[i].get(1);
                                        Boolean isDateComplete = isDateComplete(editText3, editText4, (EditText) fieldAdapter.getDateInputGroups()[i].get(2));
                                        Intrinsics.checkNotNull(isDateComplete);
                                        if (isDateComplete) {
                                            cardField.setFieldValue(new DateUtils().isParsable(editTextArrayList2.get(i).getText().toString().trim(), comparedFieldArrayList.get(i).getFieldFormat()) ? editTextArrayList2.get(i).getText().toString().trim() : null);
                                            dateSet = true;
                                        }
                                    }
                                    if (!dateSet) {
                                        this.hasDateValueError = true;
                                        Intrinsics.checkNotNull(this.context);
                                        editTextArrayList2.get(i).setTextColor(this.context.getResources().getColor(R.color.black_color));
                                        Intrinsics.checkNotNull(this.context);
                                        editTextArrayList2.get(i).setBackground(this.context.getResources().getDrawable(R.drawable.red_error_bottom_line));
                                        Intrinsics.checkNotNull(this.context);
                                        textViewArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.dark_pink));
                                        markFieldError(fieldAdapter, Integer.valueOf(i), true);
                                    }
                                    Intrinsics.checkNotNull(this.context);
                                    editTextArrayList2.get(i).setBackground(this.context.getResources().getDrawable(R.drawable.blue_bottom_line));
                                    Intrinsics.checkNotNull(this.context);
                                    editTextArrayList2.get(i).setTextColor(this.context.getResources().getColor(R.color.non_invertible_black_color));
                                    Intrinsics.checkNotNull(this.context);
                                    textViewArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.black_color));
                                    cardField.setFieldKey(comparedFieldArrayList.get(i).getFieldKey());
                                    cardField.setFieldType(comparedFieldArrayList.get(i).getFieldType());
                                    mFieldsArrayList.add(cardField);
                                }
                                continue;
                            }
                            cardField.setFieldKey(comparedFieldArrayList.get(i).getFieldKey());
                            String sourceValue = FieldValueResolver.getSourceKeyValue(comparedFieldArrayList.get(i).getFieldSource(), comparedFieldArrayList.get(i).getFieldSourceKey(), comparedFieldArrayList.get(i).getFieldFormat(), IdeeDatabaseHelper.getInstance(this.context));
                            if (sourceValue.length() == 0) {
                                if (comparedFieldArrayList.get(i).getFieldValue() != null) {
                                    sourceValue = comparedFieldArrayList.get(i).getFieldValue();
                                } else {
                                    sourceValue = "";
                                }
                            }
                            cardField.setFieldValue(sourceValue);
                            if (comparedFieldArrayList.get(i).getFieldMinLength() > editTextArrayList2.get(i).getText().toString().trim().length()) {
                                this.hasNumericError = true;
                                Intrinsics.checkNotNull(this.context);
                                editTextArrayList2.get(i).setTextColor(this.context.getResources().getColor(R.color.black_color));
                                Intrinsics.checkNotNull(this.context);
                                editTextArrayList2.get(i).setBackground(this.context.getResources().getDrawable(R.drawable.red_error_bottom_line));
                                Intrinsics.checkNotNull(this.context);
                                textViewArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.dark_pink));
                                continue;
                            }
                            cardField.setFieldType(comparedFieldArrayList.get(i).getFieldType());
                            mFieldsArrayList.add(cardField);
                            Intrinsics.checkNotNull(this.context);
                            editTextArrayList2.get(i).setBackground(this.context.getResources().getDrawable(R.drawable.blue_bottom_line));
                            Intrinsics.checkNotNull(this.context);
                            textViewArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.black_color));
                            Intrinsics.checkNotNull(this.context);
                            editTextArrayList2.get(i).setTextColor(this.context.getResources().getColor(R.color.non_invertible_black_color));
                        } else if (!comparedFieldArrayList.get(i).getFieldRequired()) {
                            if (!comparedFieldArrayList.get(i).getFieldEditable() && !comparedFieldArrayList.get(i).getFieldVisible()) {
                                // Optional, read-only and hidden field: filled from its source.
                                if ((!AppUtils.isNullOrEmpty(comparedFieldArrayList.get(i).getFieldType()) && StringsKt.equals(comparedFieldArrayList.get(i).getFieldType(), "numeric", true)) || (!AppUtils.isNullOrEmpty(comparedFieldArrayList.get(i).getFieldType()) && StringsKt.equals(comparedFieldArrayList.get(i).getFieldType(), "date", true))) {
                                    if (StringsKt.equals(comparedFieldArrayList.get(i).getFieldType(), "numeric", true)) {
                                        String numericValue;
                                        // Text that is not all digits gives null. Digit text is
                                        // replaced by the value from the field's source, or by the
                                        // rule's own value when that is empty.
                                        if (!TextUtils.isDigitsOnly(editTextArrayList2.get(i).getText().toString().trim())) {
                                            numericValue = null;
                                        } else {
                                            if (comparedFieldArrayList.get(i).getFieldSource() != null) {
                                                // The "external:deeplink" source reads from
                                                // FieldValueResolver.getSourceValueForExternal. Any other
                                                // non-null source yields "" here, and only a null
                                                // source triggers the profile lookup.
                                                if (StringsKt.equals(comparedFieldArrayList.get(i).getFieldSource(), "external:deeplink", true)) {
                                                    numericValue = FieldValueResolver.getSourceValueForExternal(comparedFieldArrayList.get(i).getFieldSourceKey());
                                                } else {
                                                    numericValue = "";
                                                }
                                            } else {
                                                numericValue = FieldValueResolver.getSourceKeyValue(comparedFieldArrayList.get(i).getFieldSource(), comparedFieldArrayList.get(i).getFieldSourceKey(), comparedFieldArrayList.get(i).getFieldFormat(), IdeeDatabaseHelper.getInstance(this.context));
                                            }
                                            // The rule's value may itself be null, and is then
                                            // sent as null.
                                            if (numericValue.length() == 0) {
                                                numericValue = comparedFieldArrayList.get(i).getFieldValue();
                                            }
                                        }
                                        cardField.setFieldValue(numericValue);
                                        Intrinsics.checkNotNull(this.context);
                                        editTextArrayList2.get(i).setBackground(this.context.getResources().getDrawable(R.drawable.blue_bottom_line));
                                        Intrinsics.checkNotNull(this.context);
                                        editTextArrayList2.get(i).setTextColor(this.context.getResources().getColor(R.color.non_invertible_black_color));
                                        Intrinsics.checkNotNull(this.context);
                                        textViewArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.black_color));
                                        cardField.setFieldKey(comparedFieldArrayList.get(i).getFieldKey());
                                        cardField.setFieldType(comparedFieldArrayList.get(i).getFieldType());
                                        mFieldsArrayList.add(cardField);
                                    }
                                    // For date rows, a non-empty source value is used. An external
                                    // deeplink value is first reformatted and converted to ISO
                                    // with the field's format.
                                    if (StringsKt.equals(comparedFieldArrayList.get(i).getFieldType(), "date", true) && StringsKt.equals(comparedFieldArrayList.get(i).getFieldType(), "date", true)) {
                                        cardField.setFieldKey(comparedFieldArrayList.get(i).getFieldKey());
                                        String str;
                                        if (comparedFieldArrayList.get(i).getFieldSource() != null) {
                                            if (StringsKt.equals(comparedFieldArrayList.get(i).getFieldSource(), "external:deeplink", true)) {
                                                String sessionValue = FieldValueResolver.getSourceValueForExternal(comparedFieldArrayList.get(i).getFieldSourceKey());
                                                str = new DateUtils().toIsoFromPattern(new DateUtils().reformatWithPattern(sessionValue, comparedFieldArrayList.get(i).getFieldFormat()), comparedFieldArrayList.get(i).getFieldFormat());
                                            } else {
                                                str = "";
                                            }
                                        } else {
                                            str = FieldValueResolver.getSourceKeyValue(comparedFieldArrayList.get(i).getFieldSource(), comparedFieldArrayList.get(i).getFieldSourceKey(), comparedFieldArrayList.get(i).getFieldFormat(), IdeeDatabaseHelper.getInstance(this.context));
                                        }
                                        if (str.length() > 0) {
                                            cardField.setFieldValue(str);
                                        } else {
                                            String editableFiled;
                                            // With no source value, typed text that parses with
                                            // the field format is sent. Failing that, a rule value
                                            // that is a valid ISO date-time is sent with
                                            // "00:00:00" replaced by
                                            // AppUtils.getCurrentTimeString(), and anything else
                                            // becomes null. For example, "2021-03-04T00:00:00"
                                            // keeps its date and takes the current time string in
                                            // place of the midnight part.
                                            if (!new DateUtils().isParsable(editTextArrayList2.get(i).getText().toString().trim(), comparedFieldArrayList.get(i).getFieldFormat())) {
                                                if (new DateUtils().isValidIsoDateTime(comparedFieldArrayList.get(i).getFieldValue())) {
                                                    editableFiled = StringsKt.replace(comparedFieldArrayList.get(i).getFieldValue(), "00:00:00", AppUtils.getCurrentTimeString(), false);
                                                } else {
                                                    editableFiled = null;
                                                }
                                            } else {
                                                editableFiled = editTextArrayList2.get(i).getText().toString().trim();
                                            }
                                            cardField.setFieldValue(editableFiled);
                                        }
                                        Intrinsics.checkNotNull(this.context);
                                        editTextArrayList2.get(i).setBackground(this.context.getResources().getDrawable(R.drawable.blue_bottom_line));
                                        Intrinsics.checkNotNull(this.context);
                                        textViewArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.black_color));
                                        Intrinsics.checkNotNull(this.context);
                                        editTextArrayList2.get(i).setTextColor(this.context.getResources().getColor(R.color.non_invertible_black_color));
                                        cardField.setFieldKey(comparedFieldArrayList.get(i).getFieldKey());
                                        cardField.setFieldType(comparedFieldArrayList.get(i).getFieldType());
                                        mFieldsArrayList.add(cardField);
                                    }
                                    continue;
                                }
                                // Other types use the same source lookup, falling back to the
                                // rule's value and then to "".
                                cardField.setFieldKey(comparedFieldArrayList.get(i).getFieldKey());
                                String value;
                                if (comparedFieldArrayList.get(i).getFieldSource() != null) {
                                    if (StringsKt.equals(comparedFieldArrayList.get(i).getFieldSource(), "external:deeplink", true)) {
                                        value = FieldValueResolver.getSourceValueForExternal(comparedFieldArrayList.get(i).getFieldSourceKey());
                                    } else {
                                        value = "";
                                    }
                                } else {
                                    value = FieldValueResolver.getSourceKeyValue(comparedFieldArrayList.get(i).getFieldSource(), comparedFieldArrayList.get(i).getFieldSourceKey(), comparedFieldArrayList.get(i).getFieldFormat(), IdeeDatabaseHelper.getInstance(this.context));
                                }
                                if (value.length() == 0) {
                                    if (comparedFieldArrayList.get(i).getFieldValue() != null) {
                                        value = comparedFieldArrayList.get(i).getFieldValue();
                                    } else {
                                        value = "";
                                    }
                                }
                                cardField.setFieldValue(value);
                                cardField.setFieldType(comparedFieldArrayList.get(i).getFieldType());
                                mFieldsArrayList.add(cardField);
                            } else {
                                String value = "";
                                cardField.setFieldKey(comparedFieldArrayList.get(i).getFieldKey());
                                if (comparedFieldArrayList.get(i).getFieldValue() != null) {
                                    value = comparedFieldArrayList.get(i).getFieldValue();
                                }
                                cardField.setFieldValue(value);
                                cardField.setFieldType(comparedFieldArrayList.get(i).getFieldType());
                                mFieldsArrayList.add(cardField);
                            }
                        }
                    } else {
                        // Required field.
                        if (StringsKt.equals(editTextArrayList2.get(i).getText().toString().trim(), "", true)) {
                            // A hidden blank required field is filled as in the optional hidden
                            // case, with normal styling and no error.
                            if (!comparedFieldArrayList.get(i).getFieldVisible() && StringsKt.equals(editTextArrayList2.get(i).getText().toString().trim(), "", true)) {
                                Intrinsics.checkNotNull(this.context);
                                editTextArrayList2.get(i).setTextColor(this.context.getResources().getColor(R.color.non_invertible_black_color));
                                Intrinsics.checkNotNull(this.context);
                                editTextArrayList2.get(i).setBackground(this.context.getResources().getDrawable(R.drawable.blue_bottom_line));
                                Intrinsics.checkNotNull(this.context);
                                textViewArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.black_color));
                                String sourceValue = FieldValueResolver.getSourceKeyValue(comparedFieldArrayList.get(i).getFieldSource(), comparedFieldArrayList.get(i).getFieldSourceKey(), comparedFieldArrayList.get(i).getFieldFormat(), IdeeDatabaseHelper.getInstance(this.context));
                                if (sourceValue.length() == 0) {
                                    if (comparedFieldArrayList.get(i).getFieldValue() == null) {
                                        cardField.setFieldValue("");
                                    } else {
                                        sourceValue = comparedFieldArrayList.get(i).getFieldValue();
                                        cardField.setFieldValue(sourceValue);
                                    }
                                } else {
                                    cardField.setFieldValue(sourceValue);
                                }
                                // In the existing-card flow, a "barcode-id" field takes the rule's
                                // stored value, or "", instead of the source value.
                                if (this.organization == null && StringsKt.equals(comparedFieldArrayList.get(i).getFieldKey(), "barcode-id", true)) {
                                    if (comparedFieldArrayList.get(i).getFieldValue() != null) {
                                        cardField.setFieldValue(comparedFieldArrayList.get(i).getFieldValue());
                                    } else {
                                        cardField.setFieldValue("");
                                    }
                                }
                                cardField.setFieldKey(comparedFieldArrayList.get(i).getFieldKey());
                                cardField.setFieldType(comparedFieldArrayList.get(i).getFieldType());
                                mFieldsArrayList.add(cardField);
                                continue;
                            }
                            // A visible blank required field sets hasRequiredError. markFieldError
                            // with false marks any date parts without showing the date message.
                            this.hasRequiredError = true;
                            Intrinsics.checkNotNull(this.context);
                            editTextArrayList2.get(i).setBackground(this.context.getResources().getDrawable(R.drawable.red_error_bottom_line));
                            Intrinsics.checkNotNull(this.context);
                            editTextArrayList2.get(i).setTextColor(this.context.getResources().getColor(R.color.black_color));
                            Intrinsics.checkNotNull(this.context);
                            textViewArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.dark_pink));
                            markFieldError(fieldAdapter, Integer.valueOf(i), false);
                            continue;
                        }
                        if ((!AppUtils.isNullOrEmpty(comparedFieldArrayList.get(i).getFieldType()) && StringsKt.equals(comparedFieldArrayList.get(i).getFieldType(), "numeric", true)) || (!AppUtils.isNullOrEmpty(comparedFieldArrayList.get(i).getFieldType()) && StringsKt.equals(comparedFieldArrayList.get(i).getFieldType(), "date", true))) {
                            if (StringsKt.equals(comparedFieldArrayList.get(i).getFieldType(), "numeric", true)) {
                                // Uses the same digit and minimum-length rule as the optional
                                // case, but a failure sets hasDateFormatError.
                                if (TextUtils.isDigitsOnly(editTextArrayList2.get(i).getText().toString().trim())) {
                                    if (comparedFieldArrayList.get(i).getFieldMinLength() <= editTextArrayList2.get(i).getText().toString().trim().length()) {
                                        Intrinsics.checkNotNull(this.context);
                                        editTextArrayList2.get(i).setBackground(this.context.getResources().getDrawable(R.drawable.blue_bottom_line));
                                        Intrinsics.checkNotNull(this.context);
                                        textViewArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.black_color));
                                        cardField.setFieldKey(comparedFieldArrayList.get(i).getFieldKey());
                                        cardField.setFieldValue(editTextArrayList2.get(i).getText().toString().trim());
                                        cardField.setFieldType(comparedFieldArrayList.get(i).getFieldType());
                                        Intrinsics.checkNotNull(this.context);
                                        editTextArrayList2.get(i).setTextColor(this.context.getResources().getColor(R.color.non_invertible_black_color));
                                        mFieldsArrayList.add(cardField);
                                    } else {
                                        this.hasDateFormatError = true;
                                        Intrinsics.checkNotNull(this.context);
                                        editTextArrayList2.get(i).setTextColor(this.context.getResources().getColor(R.color.black_color));
                                        Intrinsics.checkNotNull(this.context);
                                        editTextArrayList2.get(i).setBackground(this.context.getResources().getDrawable(R.drawable.red_error_bottom_line));
                                        Intrinsics.checkNotNull(this.context);
                                        textViewArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.dark_pink));
                                    }
                                } else {
                                    this.hasDateFormatError = true;
                                    Intrinsics.checkNotNull(this.context);
                                    editTextArrayList2.get(i).setBackground(this.context.getResources().getDrawable(R.drawable.red_error_bottom_line));
                                    Intrinsics.checkNotNull(this.context);
                                    editTextArrayList2.get(i).setTextColor(this.context.getResources().getColor(R.color.black_color));
                                    Intrinsics.checkNotNull(this.context);
                                    textViewArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.dark_pink));
                                }
                            }
                            if (StringsKt.equals(comparedFieldArrayList.get(i).getFieldType(), "date", true) && StringsKt.equals(comparedFieldArrayList.get(i).getFieldType(), "date", true)) {
                                // Uses the same date checks as the optional case, with
                                // hasDateValueError for both a parse failure and an incomplete
                                // date.
                                if (!editTextArrayList2.get(i).getText().toString().equals("00/00/0000")) {
                                    EditText editText21 = (EditText) fieldAdapter.getDateInputGroups()[i].get(0);
                                    EditText editText22 = (EditText) fieldAdapter.getDateInputGroups()[i].get(1);
                                    Boolean isDateComplete2 = isDateComplete(editText21, editText22, (EditText) fieldAdapter.getDateInputGroups()[i].get(2));
                                    Intrinsics.checkNotNull(isDateComplete2);
                                    if (isDateComplete2) {
                                        if (!new DateUtils().isParsable(editTextArrayList2.get(i).getText().toString().trim(), comparedFieldArrayList.get(i).getFieldFormat())) {
                                            this.hasDateValueError = true;
                                            Intrinsics.checkNotNull(this.context);
                                            editTextArrayList2.get(i).setTextColor(this.context.getResources().getColor(R.color.black_color));
                                            Intrinsics.checkNotNull(this.context);
                                            editTextArrayList2.get(i).setBackground(this.context.getResources().getDrawable(R.drawable.red_error_bottom_line));
                                            Intrinsics.checkNotNull(this.context);
                                            textViewArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.dark_pink));
                                            markFieldError(fieldAdapter, Integer.valueOf(i), false);
                                            continue;
                                        }
                                        Intrinsics.checkNotNull(this.context);
                                        editTextArrayList2.get(i).setBackground(this.context.getResources().getDrawable(R.drawable.blue_bottom_line));
                                        Intrinsics.checkNotNull(this.context);
                                        textViewArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.black_color));
                                        cardField.setFieldKey(comparedFieldArrayList.get(i).getFieldKey());
                                        Intrinsics.checkNotNull(this.context);
                                        editTextArrayList2.get(i).setTextColor(this.context.getResources().getColor(R.color.non_invertible_black_color));
                                        cardField.setFieldValue(editTextArrayList2.get(i).getText().toString().trim());
                                        cardField.setFieldType(comparedFieldArrayList.get(i).getFieldType());
                                        mFieldsArrayList.add(cardField);
                                        continue;
                                    }
                                }
                                this.hasDateValueError = true;
                                Intrinsics.checkNotNull(this.context);
                                editTextArrayList2.get(i).setTextColor(this.context.getResources().getColor(R.color.black_color));
                                Intrinsics.checkNotNull(this.context);
                                editTextArrayList2.get(i).setBackground(this.context.getResources().getDrawable(R.drawable.red_error_bottom_line));
                                Intrinsics.checkNotNull(this.context);
                                textViewArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.dark_pink));
                                markFieldError(fieldAdapter, Integer.valueOf(i), true);
                            }
                            continue;
                        }
                        // Example: minimum length 5 and text "abc" sets hasEmptyError and leaves
                        // the row out.
                        if (comparedFieldArrayList.get(i).getFieldMinLength() > editTextArrayList2.get(i).getText().toString().trim().length()) {
                            Intrinsics.checkNotNull(this.context);
                            editTextArrayList2.get(i).setTextColor(this.context.getResources().getColor(R.color.black_color));
                            Intrinsics.checkNotNull(this.context);
                            editTextArrayList2.get(i).setBackground(this.context.getResources().getDrawable(R.drawable.red_error_bottom_line));
                            Intrinsics.checkNotNull(this.context);
                            textViewArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.dark_pink));
                            this.hasEmptyError = true;
                            continue;
                        }
                        Intrinsics.checkNotNull(this.context);
                        editTextArrayList2.get(i).setBackground(this.context.getResources().getDrawable(R.drawable.blue_bottom_line));
                        Intrinsics.checkNotNull(this.context);
                        textViewArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.black_color));
                        Intrinsics.checkNotNull(this.context);
                        editTextArrayList2.get(i).setTextColor(this.context.getResources().getColor(R.color.non_invertible_black_color));
                        cardField.setFieldKey(comparedFieldArrayList.get(i).getFieldKey());
                        cardField.setFieldValue(editTextArrayList2.get(i).getText().toString().trim());
                        cardField.setFieldType(comparedFieldArrayList.get(i).getFieldType());
                        mFieldsArrayList.add(cardField);
                    }
                }
            }
        }
    }

    /**
     * Pops every entry of the activity's fragment back stack in one call (a null name with flag 1,
     * POP_BACK_STACK_INCLUSIVE). It returns false only when an exception was logged; the caller
     * ignores the result.
     */
    private final boolean popBackStack() {
        try {
            FragmentManager supportFragmentManager = requireActivity().getSupportFragmentManager();
            Intrinsics.checkNotNullExpressionValue(supportFragmentManager, "requireActivity().supportFragmentManager");
            List<Fragment> fragments = supportFragmentManager.getFragments();
            Intrinsics.checkNotNullExpressionValue(fragments, "manager.fragments");
            // With no fragments attached, it returns true without popping.
            if (fragments.size() == 0) {
                return true;
            }
            supportFragmentManager.popBackStack((String) null, 1);
            return true;
        } catch (Exception e) {
            ErrorLogger.Companion.log(e);
            return false;
        }
    }

    /**
     * Handles the next action. It ignores repeat calls while isNavigating is set, validates into
     * cardFieldList, and then either shows an error dialog or formats the dates and submits. An
     * exception during validation is logged, and the flags set up to that point then decide the
     * outcome.
     */
    private final void validateAndSubmit() {
        if (!this.isNavigating) {
            final CardEditFragment cardEditFragment = this;
            // The reset is posted before the flag is raised. clearNavigatingFlag lowers it one
            // second later, so a second tap within that second does nothing.
            new Handler().postDelayed(() -> clearNavigatingFlag(cardEditFragment), 1000L);
            this.isNavigating = true;
            try {
                this.cardFieldList.clear();
                this.editTexts.clear();
                ArrayList<app.card.CardField> arrayList = this.cardFieldList;
                ArrayList<EditText> arrayList2 = new ArrayList<>();
                ArrayList<CardField> arrayList3 = this.cardFields;
                CardDetailFormAdapter cardDetailFormAdapter = this.cardFieldAdapter;
                if (cardDetailFormAdapter == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("cardCreateFieldAdapter");
                    cardDetailFormAdapter = null;
                }
                validateFields(arrayList, arrayList2, arrayList3, cardDetailFormAdapter);
            } catch (Exception e) {
                ErrorLogger.Companion.log(e);
            }
            // hasLengthError is part of this check as well; any raised flag leads to the error
            // dialog below.
            if (!this.hasEmptyError && !this.hasRequiredError && !this.hasNotEditableError && !this.hasLengthError && !this.hasNumericError && !this.hasDateFormatError && !this.hasDateValueError && !this.hasDateError && !this.hasFormatError) {
                formatFieldValues(this.cardFieldList);
                AppUtils.hideKeyboardFromFocus(this.context);
                // formatFieldValues set this flag because a date failed its format, so submitCard
                // is skipped.
                if (this.hasMinimumLengthError) {
                    Context context3 = this.context;
                    String string3 = getResources().getString(R.string.oops_title);
                    String string4 = getResources().getString(R.string.minimum_length_error);
                    Context context4 = this.context;
                    Intrinsics.checkNotNull(context4);
                    new MessageDialog(context3, string3, string4, context4.getResources().getString(android.R.string.ok), new UpdateDialogCallback() {
                        @Override
                        public void updateMessage(CharSequence input) {
                            Intrinsics.checkNotNullParameter(input, "input");
                        }

                        @Override
                        public void onInstallClick(int versionCode, String selectData, String selectDataUrl, Organization organization) {
                            Intrinsics.checkNotNullParameter(selectData, "selectData");
                            Intrinsics.checkNotNullParameter(selectDataUrl, "selectDataUrl");
                            Intrinsics.checkNotNullParameter(organization, "organization");
                        }

                        @Override
                        public void onDialogInit() {
                        }

                        @Override
                        public void onDontInstallClick() {
                            // Clearing the flag here lets a later attempt submit.
                            CardEditFragment.this.hasMinimumLengthError = false;
                        }
                    });
                } else {
                    submitCard();
                }
            } else {
                // This branch uses the same message resource as the date-format dialog above.
                AppUtils.hideKeyboardFromFocus(this.context);
                Context context = this.context;
                String string = getResources().getString(R.string.oops_title);
                String string2 = getResources().getString(R.string.minimum_length_error);
                Context context2 = this.context;
                Intrinsics.checkNotNull(context2);
                new MessageDialog(context, string, string2, context2.getResources().getString(android.R.string.ok), new UpdateDialogCallback() {
                    @Override
                    public void updateMessage(CharSequence input) {
                        Intrinsics.checkNotNullParameter(input, "input");
                    }

                    @Override
                    public void onInstallClick(int versionCode, String selectData, String selectDataUrl, Organization organization) {
                        Intrinsics.checkNotNullParameter(selectData, "selectData");
                        Intrinsics.checkNotNullParameter(selectDataUrl, "selectDataUrl");
                        Intrinsics.checkNotNullParameter(organization, "organization");
                    }

                    @Override
                    public void onDialogInit() {
                    }

                    @Override
                    public void onDontInstallClick() {
                        // Clears all nine validation flags; until this callback runs, later taps
                        // keep reaching this dialog.
                        CardEditFragment.this.hasEmptyError = false;
                        CardEditFragment.this.hasRequiredError = false;
                        CardEditFragment.this.hasNotEditableError = false;
                        CardEditFragment.this.hasLengthError = false;
                        CardEditFragment.this.hasNumericError = false;
                        CardEditFragment.this.hasDateFormatError = false;
                        CardEditFragment.this.hasDateValueError = false;
                        CardEditFragment.this.hasDateError = false;
                        CardEditFragment.this.hasFormatError = false;
                    }
                });
            }
        }
    }

    /**
     * Body of the delayed reset posted by validateAndSubmit.
     */
    private static final void clearNavigatingFlag(CardEditFragment cardEditFragment) {
        Intrinsics.checkNotNullParameter(cardEditFragment, "this$0");
        cardEditFragment.isNavigating = false;
    }

    /**
     * Fills the form. It sets the step name, reads the arguments, takes the field list and header
     * values from the existing card or from the template at selectedPosition, and builds the
     * adapter with the saved text. isEditable and the design language come only from the card; the
     * organization flow passes a null language. If no field list is found, no adapter is created
     * and reading it near the end throws. checkCardEditable runs last.
     */
    private final void loadCardData() {
        setHasOptionsMenu(true);
        Context requiredContext = requireContext();
        Intrinsics.checkNotNullExpressionValue(requiredContext, "requireContext()");
        Resources resources;
        int stepNameId;
        // Compared against the add-card title, in the app's language.
        if (super.getCurrentActionBarTitle(requiredContext).equals(getString(R.string.add_card_header))) {
            Context context0 = this.context;
            Intrinsics.checkNotNull(context0);
            resources = context0.getResources();
            stepNameId = R.string.enter_your_card_details;
        } else {
            Context context0 = this.context;
            Intrinsics.checkNotNull(context0);
            resources = context0.getResources();
            stepNameId = R.string.update_your_details;
        }
        super.setStepName(resources.getString(stepNameId));
        readArguments();
        Organization organization = this.organization;
        this.isUpdate = false;
        if (this.card != null) {
            Card card = this.card;
            Intrinsics.checkNotNull(card);
            Boolean cardEditable = card.getCardEditable();
            Intrinsics.checkNotNullExpressionValue(cardEditable, "mCard!!.cardEditable");
            this.isEditable = cardEditable.booleanValue();
            Card card2 = this.card;
            Intrinsics.checkNotNull(card2);
            for (CardField cardField : card2.getFields()) {
                // A "picture" field keyed "thumb" supplies the profile image URL; if there are
                // several, the last one wins.
                if (cardField.getFieldType() != null && StringsKt.equals(cardField.getFieldType(), "picture", true) && StringsKt.equals(cardField.getFieldKey(), "thumb", true)) {
                    this.profileImageUrl = cardField.getFieldValue();
                }
            }
            Card card3 = this.card;
            Intrinsics.checkNotNull(card3);
            // Only ever set to true here, so a value of true from an earlier load stays through
            // reloads.
            if (StringsKt.equals(card3.getIssuanceType(), "institution-issued", true)) {
                this.isInstitutionIssued = true;
            }
            Card card4 = this.card;
            Intrinsics.checkNotNull(card4);
            String cardTemplateId = card4.getCardTemplateId();
            Intrinsics.checkNotNullExpressionValue(cardTemplateId, "mCard!!.cardTemplateId");
            this.templateId = cardTemplateId;
            Card card5 = this.card;
            Intrinsics.checkNotNull(card5);
            this.cardId = card5.getCardId();
            Card card6 = this.card;
            Intrinsics.checkNotNull(card6);
            String cardName = card6.getCardName();
            Intrinsics.checkNotNullExpressionValue(cardName, "mCard!!.cardName");
            // Locale.ROOT keeps the upper-casing the same whatever the device language is, so "id
            // card" becomes "ID CARD" everywhere.
            Locale locale = Locale.ROOT;
            Intrinsics.checkNotNullExpressionValue(locale, "ROOT");
            String upperCase = cardName.toUpperCase(locale);
            Intrinsics.checkNotNullExpressionValue(upperCase, "this as java.lang.String).toUpperCase(locale)");
            this.templateName = upperCase;
            Card card7 = this.card;
            Intrinsics.checkNotNull(card7);
            this.instituteName = card7.getCardTitle();
            Card card8 = this.card;
            Intrinsics.checkNotNull(card8);
            this.organisationType = card8.getOrganization();
            Card card9 = this.card;
            Intrinsics.checkNotNull(card9);
            this.cardFields = card9.getFields();
            Card card10 = this.card;
            Intrinsics.checkNotNull(card10);
            setSupportInfo(card10.getSupport());
        } else if (organization != null) {
            Intrinsics.checkNotNull(organization);
            ArrayList<app.model.Card> cards = organization.getCards();
            String str = this.selectedPosition;
            Intrinsics.checkNotNull(str);
            // Integer.parseInt on selectedPosition throws for null or non-numeric text; the same
            // index is parsed again for each value read below.
            for (CardField cardField2 : cards.get(Integer.parseInt(str)).getFields()) {
                if (StringsKt.equals(cardField2.getFieldType(), "picture", true) && StringsKt.equals(cardField2.getFieldKey(), "thumb", true)) {
                    this.profileImageUrl = cardField2.getFieldValue();
                }
            }
            Organization organization2 = this.organization;
            Intrinsics.checkNotNull(organization2);
            ArrayList<app.model.Card> cards2 = organization2.getCards();
            String str2 = this.selectedPosition;
            Intrinsics.checkNotNull(str2);
            if (StringsKt.equals(cards2.get(Integer.parseInt(str2)).getIssuanceType(), "institution-issued", true)) {
                this.isInstitutionIssued = true;
            }
            Organization organization3 = this.organization;
            Intrinsics.checkNotNull(organization3);
            ArrayList<app.model.Card> cards3 = organization3.getCards();
            String str3 = this.selectedPosition;
            Intrinsics.checkNotNull(str3);
            String templateId = cards3.get(Integer.parseInt(str3)).getTemplateId();
            Intrinsics.checkNotNullExpressionValue(templateId, "organization!!.cards[mCa…!.toInt()].cardTemplateId");
            this.templateId = templateId;
            Organization organization4 = this.organization;
            Intrinsics.checkNotNull(organization4);
            ArrayList<app.model.Card> cards4 = organization4.getCards();
            String str4 = this.selectedPosition;
            Intrinsics.checkNotNull(str4);
            String cardName2 = cards4.get(Integer.parseInt(str4)).getCardName();
            Intrinsics.checkNotNullExpressionValue(cardName2, "organization!!.cards[mCa…ition!!.toInt()].cardName");
            Locale locale2 = Locale.ROOT;
            Intrinsics.checkNotNullExpressionValue(locale2, "ROOT");
            String upperCase2 = cardName2.toUpperCase(locale2);
            Intrinsics.checkNotNullExpressionValue(upperCase2, "this as java.lang.String).toUpperCase(locale)");
            this.templateName = upperCase2;
            Organization organization5 = this.organization;
            Intrinsics.checkNotNull(organization5);
            ArrayList<app.model.Card> cards5 = organization5.getCards();
            String str5 = this.selectedPosition;
            Intrinsics.checkNotNull(str5);
            this.instituteName = cards5.get(Integer.parseInt(str5)).getTitle();
            Organization organization6 = this.organization;
            Intrinsics.checkNotNull(organization6);
            this.organisationType = organization6.getName();
            Organization organization7 = this.organization;
            Intrinsics.checkNotNull(organization7);
            ArrayList<app.model.Card> cards6 = organization7.getCards();
            String str6 = this.selectedPosition;
            Intrinsics.checkNotNull(str6);
            this.cardFields = cards6.get(Integer.parseInt(str6)).getFields();
        }
        // Runs after profileImageUrl has been looked up, and hides the image area when there is no
        // URL.
        loadProfileImage();
        // An empty value leaves the view's current text in place.
        if (this.instituteName != null && !Intrinsics.areEqual(this.instituteName, "")) {
            TextView textView2 = this.instituteNameText;
            if (textView2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mTvInstituteName");
                textView2 = null;
            }
            textView2.setText(this.instituteName);
        }
        TextView textView3 = this.instituteLabel;
        if (textView3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mLabelInstitute");
            textView3 = null;
        }
        Context context = this.context;
        Card card11 = this.card;
        // The organization flow has no card, and so no design language: the label and the adapter
        // below then use the app's own.
        textView3.setText(AppUtils.createLocalizedResources(context, card11 != null ? card11.getCardDesign().getLanguage() : null).getString(R.string.institution));
        if (this.organisationType != null && !Intrinsics.areEqual(this.organisationType, "")) {
            TextView textView4 = this.organisationTypeText;
            if (textView4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mTvOrganisationType");
                textView4 = null;
            }
            textView4.setText(this.organisationType);
        }
        if (this.templateName != null && !Intrinsics.areEqual(this.templateName, "")) {
            TextView textView5 = this.templateNameText;
            if (textView5 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mTvTemplateName");
                textView5 = null;
            }
            textView5.setText(this.templateName);
        }
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this.context);
        RecyclerView recyclerView = this.fieldsRecyclerView;
        if (recyclerView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mRvConfirmationFields");
            recyclerView = null;
        }
        recyclerView.setLayoutManager(linearLayoutManager);
        ArrayList<CardField> arrayList = this.cardFields;
        if (arrayList != null) {
            Context context2 = this.context;
            boolean z = this.isEditable;
            Card card12 = this.card;
            String language = card12 != null ? card12.getCardDesign().getLanguage() : null;
            this.cardFieldAdapter = new CardDetailFormAdapter(context2, z, arrayList, false, false, language);
            RecyclerView recyclerView2 = this.fieldsRecyclerView;
            if (recyclerView2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mRvConfirmationFields");
                recyclerView2 = null;
            }
            CardDetailFormAdapter cardDetailFormAdapter = this.cardFieldAdapter;
            if (cardDetailFormAdapter == null) {
                Intrinsics.throwUninitializedPropertyAccessException("cardCreateFieldAdapter");
                cardDetailFormAdapter = null;
            }
            recyclerView2.setAdapter(cardDetailFormAdapter);
            // Rebuilt from the same list the adapter received, so rule indexes match adapter rows.
            this.comparedFields.clear();
            ArrayList<CardField> arrayList2 = this.comparedFields;
            ArrayList<CardField> arrayList3 = this.cardFields;
            Intrinsics.checkNotNull(arrayList3);
            arrayList2.addAll(arrayList3);
        }
        CardDetailFormAdapter cardDetailFormAdapter2 = this.cardFieldAdapter;
        if (cardDetailFormAdapter2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("cardCreateFieldAdapter");
            cardDetailFormAdapter2 = null;
        }
        // Puts back text saved before leaving for help, terms or issuance screens, or when the
        // last server reply arrived.
        cardDetailFormAdapter2.setPrefilledValues(this.savedValues);
        checkCardEditable();
    }

    /**
     * Acts only on rows that have a date group. Its three parts, at positions 0, 1 and 2, get a
     * red bottom line, black text and cleared text, so the user enters the date again. With
     * emptyError true, the row's error view becomes visible (0 is View.VISIBLE) with the date
     * error message. A non-empty group with fewer than three parts throws.
     */
    @SuppressLint({"SetTextI18n"})
    private final void markFieldError(CardDetailFormAdapter fieldAdapter, Integer i, boolean emptyError) {
        if (fieldAdapter.getDateInputGroups()[i.intValue()].size() > 0) {
            EditText editText = (EditText) fieldAdapter.getDateInputGroups()[i.intValue()].get(0);
            Context context = this.context;
            Intrinsics.checkNotNull(context);
            editText.setBackground(context.getResources().getDrawable(R.drawable.red_error_bottom_line));
            EditText editText2 = (EditText) fieldAdapter.getDateInputGroups()[i.intValue()].get(1);
            Context context2 = this.context;
            Intrinsics.checkNotNull(context2);
            editText2.setBackground(context2.getResources().getDrawable(R.drawable.red_error_bottom_line));
            EditText editText3 = (EditText) fieldAdapter.getDateInputGroups()[i.intValue()].get(2);
            Context context3 = this.context;
            Intrinsics.checkNotNull(context3);
            editText3.setBackground(context3.getResources().getDrawable(R.drawable.red_error_bottom_line));
            ((EditText) fieldAdapter.getDateInputGroups()[i.intValue()].get(0)).setText("");
            ((EditText) fieldAdapter.getDateInputGroups()[i.intValue()].get(1)).setText("");
            ((EditText) fieldAdapter.getDateInputGroups()[i.intValue()].get(2)).setText("");
            EditText editText4 = (EditText) fieldAdapter.getDateInputGroups()[i.intValue()].get(0);
            Context context4 = this.context;
            Intrinsics.checkNotNull(context4);
            editText4.setTextColor(context4.getResources().getColor(R.color.black_color));
            EditText editText5 = (EditText) fieldAdapter.getDateInputGroups()[i.intValue()].get(1);
            Context context5 = this.context;
            Intrinsics.checkNotNull(context5);
            editText5.setTextColor(context5.getResources().getColor(R.color.black_color));
            EditText editText6 = (EditText) fieldAdapter.getDateInputGroups()[i.intValue()].get(2);
            Context context6 = this.context;
            Intrinsics.checkNotNull(context6);
            editText6.setTextColor(context6.getResources().getColor(R.color.black_color));
            if (emptyError) {
                fieldAdapter.getErrorViews()[i.intValue()].setVisibility(0);
                fieldAdapter.getErrorViews()[i.intValue()].setText(requireActivity().getResources().getString(R.string.date_field_error_msg));
            }
        }
    }

    /**
     * With a URL, the load is posted to the image view's queue, so showProfileImage reads the
     * view's height and width later rather than during setup. Without a URL, the profile area is
     * removed from the layout (8 is View.GONE).
     */
    private final void loadProfileImage() {
        if (!AppUtils.isNullOrEmpty(this.profileImageUrl)) {
            ImageView imageView = this.profileImage;
            if (imageView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mImageViewProfileImage");
                imageView = null;
            }
            final CardEditFragment cardEditFragment = this;
            imageView.post(() -> showProfileImage(cardEditFragment));
            return;
        }
        RelativeLayout relativeLayout = this.profileLayout;
        if (relativeLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mLayoutProfileParent");
            relativeLayout = null;
        }
        relativeLayout.setVisibility(8);
    }

    private static final void showProfileImage(CardEditFragment cardEditFragment) {
        Intrinsics.checkNotNullParameter(cardEditFragment, "this$0");
        ImageLoader instance = ImageLoader.getInstance();
        String str = cardEditFragment.profileImageUrl;
        ImageView imageView = cardEditFragment.profileImage;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mImageViewProfileImage");
            imageView = null;
        }
        ImageView imageView2 = cardEditFragment.profileImage;
        if (imageView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mImageViewProfileImage");
            imageView2 = null;
        }
        int height = imageView2.getHeight();
        ImageView imageView3 = cardEditFragment.profileImage;
        if (imageView3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mImageViewProfileImage");
            imageView3 = null;
        }
        // The view's height is passed before its width, followed by 0 and a listener that does
        // nothing with the result.
        instance.load(str, imageView, height, imageView3.getWidth(), 0, new EmptyBitmapListener());
    }

    /**
     * Passes this fragment to the base class as the click listener, then makes the privacy link
     * open DataPrivacyActivity.
     */
    private final void setupPrivacyClick() {
        super.setClickListeners(this);
        TextView textView = this.privacyClickHereText;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvPrivacyClickHere");
            textView = null;
        }
        final CardEditFragment cardEditFragment = this;
        textView.setOnClickListener(view -> openDataPrivacy(cardEditFragment, view));
    }

    private static final void openDataPrivacy(CardEditFragment cardEditFragment, View view) {
        Intrinsics.checkNotNullParameter(cardEditFragment, "this$0");
        cardEditFragment.requireActivity().startActivity(new Intent(cardEditFragment.getActivity(), DataPrivacyActivity.class));
    }

    /**
     * Any exception, including an unbound scroll view, is swallowed; a failure here only leaves
     * the scroll bar off.
     */
    private final void enableScrollBar() {
        try {
            NestedScrollView nestedScrollView = this.nestedScrollView;
            if (nestedScrollView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mNestedScrollView");
                nestedScrollView = null;
            }
            nestedScrollView.setVerticalScrollBarEnabled(true);
        } catch (Exception e) {
        }
    }

    /**
     * Shows an OK-only under-review notice when an existing card, outside an add-card flow, has
     * its design marked as under moderation. isUnderModerationShown limits it to once per
     * fragment, and all four dialog callbacks do no work beyond argument checks.
     */
    private final void showUnderModerationDialog(Card card) {
        if (!this.isAddCard && !this.isUnderModerationShown && card != null && card.getCardDesign() != null && card.getCardDesign().getUnderModeration() != null) {
            Boolean underModeration = card.getCardDesign().getUnderModeration();
            Intrinsics.checkNotNullExpressionValue(underModeration, "card.cardDesign.underModeration");
            if (underModeration.booleanValue()) {
                this.isUnderModerationShown = true;
                new MessageDialog(getActivity(), getResources().getString(R.string.under_review), getResources().getString(R.string.under_moderation_text), getResources().getString(R.string.ok), new UpdateDialogCallback() {
                    @Override
                    public void updateMessage(CharSequence input) {
                        Intrinsics.checkNotNullParameter(input, "input");
                    }

                    @Override
                    public void onInstallClick(int versionCode, String selectData, String selectDataUrl, Organization organization) {
                        Intrinsics.checkNotNullParameter(selectData, "selectData");
                        Intrinsics.checkNotNullParameter(selectDataUrl, "selectDataUrl");
                        Intrinsics.checkNotNullParameter(organization, "organization");
                    }

                    @Override
                    public void onDialogInit() {
                    }

                    @Override
                    public void onDontInstallClick() {
                    }
                });
            }
        }
    }

    /**
     * Runs on each visible-frame change. When the keyboard test passes, the scroll view loses its
     * bottom margin and the bottom bar is hidden; otherwise a margin based on 50 dp is restored
     * and the bar is shown. Example: a root height of 2000 px with a visible bottom of 1200 leaves
     * 800 px, more than 300, so the keyboard branch runs; a visible bottom of 1950 leaves 50 px
     * and the bar returns.
     */
    private static final void adjustForKeyboard(CardEditFragment cardEditFragment, LinearLayout.LayoutParams layoutParams) {
        Intrinsics.checkNotNullParameter(cardEditFragment, "this$0");
        Intrinsics.checkNotNullParameter(layoutParams, "$buttonLayoutParams");
        Rect rect = new Rect();
        RelativeLayout relativeLayout = cardEditFragment.parentCardDetailLayout;
        NestedScrollView nestedScrollView = null;
        if (relativeLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mRelativeParentCardDetail");
            relativeLayout = null;
        }
        relativeLayout.getWindowVisibleDisplayFrame(rect);
        RelativeLayout relativeLayout2 = cardEditFragment.parentCardDetailLayout;
        if (relativeLayout2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mRelativeParentCardDetail");
            relativeLayout2 = null;
        }
        int height = relativeLayout2.getRootView().getHeight();
        // A visible soft keyboard takes more than 15% of the screen height.
        if (height - rect.bottom > height * 0.15d) {
            layoutParams.setMargins(0, 0, 0, 0);
            NestedScrollView nestedScrollView2 = cardEditFragment.nestedScrollView;
            if (nestedScrollView2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mNestedScrollView");
            } else {
                nestedScrollView = nestedScrollView2;
            }
            nestedScrollView.setLayoutParams(layoutParams);
            cardEditFragment.getBottomBarCard().setVisibility(8);
            return;
        }
        // Errors while setting the margin are swallowed, and the bottom bar is shown either way.
        try {
            layoutParams.setMargins(0, 0, 0, DimensionUtils.toPx(AppUtils.dpToPxInt(cardEditFragment.context, 50)));
            NestedScrollView nestedScrollView3 = cardEditFragment.nestedScrollView;
            if (nestedScrollView3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mNestedScrollView");
            } else {
                nestedScrollView = nestedScrollView3;
            }
            nestedScrollView.setLayoutParams(layoutParams);
        } catch (Exception e) {
        }
        cardEditFragment.getBottomBarCard().setVisibility(0);
    }

    /**
     * Sends the values after running them through formatFieldValues and removeImageFields. When
     * isUpdate is false, it calls submitCard on CardSubmitter with this fragment as listener and
     * the stored DEFAULT_REGION, then logs an "attempt" analytics event. When isUpdate is true, it
     * calls updateCard with "update-card" and no token argument.
     */
    private final void saveOrUpdateCard(Context mContext, String deviceType, String appVersion, String appName, String token, String cardId, String cardTemplateId, String cardAppType, String cardFlag, ArrayList<app.card.CardField> cardFieldArrayList, String mActionType, String mApiVersion) {
        if (!this.isUpdate) {
            this.createCardPresenter.submitCard(mContext, deviceType, appVersion, appName, token, cardId, cardTemplateId, cardAppType, cardFlag, removeImageFields(formatFieldValues(cardFieldArrayList)), mActionType, true, this.cardId, mApiVersion, "", this, this.sharedPreferenceData.getValue(mContext, "DEFAULT_REGION"));
            Analytics.logEvent(Analytics.CARD_EVENT, "status", "attempt");
        } else {
            this.createCardPresenter.updateCard(mContext, deviceType, appVersion, appName, cardId, this.cardId, cardTemplateId, cardAppType, cardFlag, removeImageFields(formatFieldValues(cardFieldArrayList)), mActionType, false, "update-card", this, this.sharedPreferenceData.getValue(mContext, "DEFAULT_REGION"));
        }
    }

    /**
     * Does no work beyond rejecting a null card.
     */
    @Override
    public void onCardCreated(Card card) {
        Intrinsics.checkNotNullParameter(card, "card");
    }

    /**
     * Binds the views from the inflated layout and the activity's toolbar. Every view field used
     * elsewhere is set here, so this has to run before loadCardData; createContentView calls it
     * first. It also sets accessibility descriptions, shows the next button and routes its clicks
     * to onClick.
     */
    @Override
    public void onViewCreated(View view) {
        super.onViewCreated(view);
        View findViewById = requireActivity().findViewById(R.id.toolbar);
        Intrinsics.checkNotNullExpressionValue(findViewById, "requireActivity().findViewById(R.id.toolbar)");
        Toolbar toolbar = (Toolbar) findViewById;
        this.toolbar = toolbar;
        TextView textView = null;
        if (toolbar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
            toolbar = null;
        }
        // 1 is View.IMPORTANT_FOR_ACCESSIBILITY_YES.
        toolbar.setImportantForAccessibility(1);
        Intrinsics.checkNotNull(view);
        View findViewById2 = view.findViewById(R.id.nested_scrollview);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "view!!.findViewById(R.id.nested_scrollview)");
        this.nestedScrollView = (NestedScrollView) findViewById2;
        View findViewById3 = view.findViewById(R.id.lnrRequired);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "view.findViewById(R.id.lnrRequired)");
        this.requiredFieldsLayout = (LinearLayout) findViewById3;
        View findViewById4 = view.findViewById(R.id.institute_name);
        Intrinsics.checkNotNullExpressionValue(findViewById4, "view.findViewById(R.id.institute_name)");
        this.instituteNameText = (TextView) findViewById4;
        View findViewById5 = view.findViewById(R.id.tv_organisation_type);
        Intrinsics.checkNotNullExpressionValue(findViewById5, "view.findViewById(R.id.tv_organisation_type)");
        this.organisationTypeText = (TextView) findViewById5;
        View findViewById6 = view.findViewById(R.id.tv_template_name);
        Intrinsics.checkNotNullExpressionValue(findViewById6, "view.findViewById(R.id.tv_template_name)");
        this.templateNameText = (TextView) findViewById6;
        View findViewById7 = view.findViewById(R.id.next_button);
        Intrinsics.checkNotNullExpressionValue(findViewById7, "view.findViewById(R.id.next_button)");
        TextView textView2 = (TextView) findViewById7;
        this.nextButton = textView2;
        if (textView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mTextViewNextButton");
            textView2 = null;
        }
        AppUtils.setAccessibilityDescription(textView2, getString(R.string.next) + " Button");
        TextView textView3 = this.nextButton;
        if (textView3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mTextViewNextButton");
            textView3 = null;
        }
        textView3.setVisibility(0);
        TextView textView4 = this.nextButton;
        if (textView4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mTextViewNextButton");
            textView4 = null;
        }
        textView4.setOnClickListener(this);
        View findViewById8 = view.findViewById(R.id.iv_profile_image);
        Intrinsics.checkNotNullExpressionValue(findViewById8, "view.findViewById(R.id.iv_profile_image)");
        this.profileImage = (ImageView) findViewById8;
        View findViewById9 = view.findViewById(R.id.rv_confirmation_fields);
        Intrinsics.checkNotNullExpressionValue(findViewById9, "view.findViewById(R.id.rv_confirmation_fields)");
        this.fieldsRecyclerView = (RecyclerView) findViewById9;
        View findViewById10 = view.findViewById(R.id.layout_confirm_page_card_image);
        Intrinsics.checkNotNullExpressionValue(findViewById10, "view.findViewById(R.id.l…_confirm_page_card_image)");
        this.profileLayout = (RelativeLayout) findViewById10;
        View findViewById11 = view.findViewById(R.id.relative_parent_card_detail);
        Intrinsics.checkNotNullExpressionValue(findViewById11, "view.findViewById(R.id.r…ative_parent_card_detail)");
        this.parentCardDetailLayout = (RelativeLayout) findViewById11;
        View findViewById12 = view.findViewById(R.id.text_terms_use);
        Intrinsics.checkNotNullExpressionValue(findViewById12, "view.findViewById(R.id.text_terms_use)");
        this.termsOfUseText = (TextView) findViewById12;
        View findViewById13 = view.findViewById(R.id.tv_privacy);
        Intrinsics.checkNotNullExpressionValue(findViewById13, "view.findViewById(R.id.tv_privacy)");
        TextView textView5 = (TextView) findViewById13;
        this.privacyText = textView5;
        if (textView5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mTxtPrivacy");
            textView5 = null;
        }
        // Privacy text of 25 or more characters is cut to its first 25 followed by "...", so a
        // 40-character text shows as 28 characters.
        if (textView5.getText().length() >= 25) {
            TextView textView6 = this.privacyText;
            if (textView6 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mTxtPrivacy");
                textView6 = null;
            }
            StringBuilder sb = new StringBuilder();
            TextView textView7 = this.privacyText;
            if (textView7 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mTxtPrivacy");
                textView7 = null;
            }
            String substring = textView7.getText().toString().substring(0, 25);
            Intrinsics.checkNotNullExpressionValue(substring, "this as java.lang.String…ing(startIndex, endIndex)");
            textView6.setText(sb.append(substring).append("...").toString());
        }
        View findViewById14 = view.findViewById(R.id.tv_privacy_click_here);
        Intrinsics.checkNotNullExpressionValue(findViewById14, "view.findViewById(R.id.tv_privacy_click_here)");
        TextView textView8 = (TextView) findViewById14;
        this.privacyClickHereText = textView8;
        if (textView8 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvPrivacyClickHere");
            textView8 = null;
        }
        AppUtils.setAccessibilityDescription(textView8, getString(R.string.data_privacy_commitment) + getString(R.string.learn_more) + getString(R.string.link));
        View findViewById15 = view.findViewById(R.id.linear_issued_type);
        Intrinsics.checkNotNullExpressionValue(findViewById15, "view.findViewById(R.id.linear_issued_type)");
        this.selfIssuedLayout = (LinearLayout) findViewById15;
        View findViewById16 = view.findViewById(R.id.linear_data_privacy_commitment);
        Intrinsics.checkNotNullExpressionValue(findViewById16, "view.findViewById(R.id.l…_data_privacy_commitment)");
        LinearLayout linearLayout = (LinearLayout) findViewById16;
        this.dataPrivacyLayout2 = linearLayout;
        if (linearLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mDataPrivacy");
            linearLayout = null;
        }
        AppUtils.setAccessibilityDescription(linearLayout, getString(R.string.data_privacy_commitment) + getString(R.string.learn_more) + getString(R.string.link));
        View findViewById17 = view.findViewById(R.id.label_institution);
        Intrinsics.checkNotNullExpressionValue(findViewById17, "view.findViewById(R.id.label_institution)");
        this.instituteLabel = (TextView) findViewById17;
        TextView textView9 = this.privacyClickHereText;
        if (textView9 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvPrivacyClickHere");
            textView9 = null;
        }
        TextView textView10 = this.privacyClickHereText;
        if (textView10 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvPrivacyClickHere");
            textView10 = null;
        }
        // ORing in 8 (Paint.UNDERLINE_TEXT_FLAG) underlines the link and keeps its other paint
        // flags.
        textView9.setPaintFlags(textView10.getPaintFlags() | 8);
        TextView textView11 = this.privacyClickHereText;
        if (textView11 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvPrivacyClickHere");
            textView11 = null;
        }
        TextView textView12 = this.privacyClickHereText;
        if (textView12 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvPrivacyClickHere");
        } else {
            textView = textView12;
        }
        // Style 1 is Typeface.BOLD, applied on top of the current typeface.
        textView11.setTypeface(textView.getTypeface(), 1);
    }

    @Override
    public void onCardUpdated(Card card) {
        Intrinsics.checkNotNullParameter(card, "card");
    }

    /**
     * Inflates the form, binds the views, sets a TokenInteractor as data handler, and then decides
     * whether to load. A fresh start or a pending refresh loads the card data. A restored instance
     * instead moves to the dashboard when the top activity is the welcome add-card activity, and
     * otherwise pops every back-stack entry. The remaining steps set the visibility of the
     * issuance row, privacy sections, terms link, next button and required legend.
     */
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNull(inflater);
        View inflate = inflater.inflate(R.layout.fragment_create_card_form_input, container, false);
        onViewCreated(inflate);
        setDataHandler(new TokenInteractor());
        // && binds more tightly than ||, so pendingRefresh alone is enough to reload, even with
        // saved state.
        if (savedInstanceState == null && !this.isRestored || this.pendingRefresh) {
            this.pendingRefresh = false;
            loadCardData();
        } else if (StringsKt.equals(ActivityUtils.getTopActivityName(this.context), "com.dorbedex.dorbedex.WelcomeAddIdCard", true)) {
            AppUtils.startActivityAndFinish(getActivity(), DashboardNativeActivity.class, (Bundle) null, true);
        } else {
            FragmentManager supportFragmentManager = requireActivity().getSupportFragmentManager();
            Intrinsics.checkNotNullExpressionValue(supportFragmentManager, "requireActivity().supportFragmentManager");
            int backStackEntryCount = supportFragmentManager.getBackStackEntryCount();
            for (int i = 0; i < backStackEntryCount; i++) {
                // Pops one entry at a time, synchronously, as many times as the count read before
                // the loop.
                supportFragmentManager.popBackStackImmediate();
            }
        }
        enableScrollBar();
        setupPrivacyClick();
        if (this.card != null) {
            Card card = this.card;
            Intrinsics.checkNotNull(card);
            String issuanceType = card.getIssuanceType();
            Intrinsics.checkNotNullExpressionValue(issuanceType, "mCard!!.issuanceType");
            super.bindIssuanceType(issuanceType, this.isAddCard);
        } else if (this.organization != null) {
            Organization organization = this.organization;
            Intrinsics.checkNotNull(organization);
            ArrayList<app.model.Card> cards = organization.getCards();
            String str = this.selectedPosition;
            Intrinsics.checkNotNull(str);
            String issuanceType2 = cards.get(Integer.parseInt(str)).getIssuanceType();
            Intrinsics.checkNotNullExpressionValue(issuanceType2, "organization!!.cards[mCa…n!!.toInt()].issuanceType");
            super.bindIssuanceType(issuanceType2, this.isAddCard);
        }
        Context context = this.context;
        Intrinsics.checkNotNull(context);
        hideDataPrivacyCommitment(context, this.isAddCard);
        String deviceName = AppUtils.getDeviceName();
        Intrinsics.checkNotNullExpressionValue(deviceName, "getDeviceName()");
        // The keyboard listener is registered only when the device name lacks the marker checked
        // here; devices whose name has it get the fixed bottom margin below instead.
        if (!StringsKt.contains(deviceName, "Chromebook", false)) {
            setupKeyboardListener();
        }
        String deviceName2 = AppUtils.getDeviceName();
        Intrinsics.checkNotNullExpressionValue(deviceName2, "getDeviceName()");
        if (StringsKt.contains(deviceName2, "Chromebook", false)) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
            layoutParams.setMargins(0, 0, 0, DimensionUtils.toPx(AppUtils.dpToPxInt(this.context, 50)));
            NestedScrollView nestedScrollView = this.nestedScrollView;
            if (nestedScrollView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mNestedScrollView");
                nestedScrollView = null;
            }
            nestedScrollView.setLayoutParams(layoutParams);
        }
        Card card2 = this.card;
        if (card2 != null) {
            Intrinsics.checkNotNull(card2);
            if (AppUtils.isNullOrEmpty(card2.getTermsConditions())) {
                TextView textView = this.termsOfUseText;
                if (textView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mTextViewTermsOfUse");
                    textView = null;
                }
                // 4 is View.INVISIBLE, so the terms link keeps its space while hidden.
                textView.setVisibility(4);
            }
        }
        if (!this.isAddCard) {
            Card card3 = this.card;
            // For an existing card, the button is hidden when the card cannot be edited; with no
            // card it stays visible. Add-card flows keep the visibility set in onViewCreated.
            if (card3 != null && !card3.getCardEditable()) {
                TextView textView3 = this.nextButton;
                if (textView3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mTextViewNextButton");
                    textView3 = null;
                }
                textView3.setVisibility(8);
            } else {
                TextView textView2 = this.nextButton;
                if (textView2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mTextViewNextButton");
                    textView2 = null;
                }
                textView2.setVisibility(0);
            }
        }
        // The privacy commitment shows only on the first step, and the self-issued section shows
        // only when the card is also self-issued.
        if (this.isFirstStep) {
            Card card4 = this.card;
            if (StringsKt.equals(card4 != null ? card4.getIssuanceType() : null, "self-issued", true)) {
                LinearLayout linearLayout = this.selfIssuedLayout;
                if (linearLayout == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mSelfIssued");
                    linearLayout = null;
                }
                linearLayout.setVisibility(0);
            } else {
                LinearLayout linearLayout2 = this.selfIssuedLayout;
                if (linearLayout2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mSelfIssued");
                    linearLayout2 = null;
                }
                linearLayout2.setVisibility(8);
            }
            LinearLayout linearLayout3 = this.dataPrivacyLayout2;
            if (linearLayout3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mDataPrivacy");
                linearLayout3 = null;
            }
            linearLayout3.setVisibility(0);
        } else {
            LinearLayout linearLayout4 = this.selfIssuedLayout;
            if (linearLayout4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mSelfIssued");
                linearLayout4 = null;
            }
            linearLayout4.setVisibility(8);
            LinearLayout linearLayout5 = this.dataPrivacyLayout2;
            if (linearLayout5 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mDataPrivacy");
                linearLayout5 = null;
            }
            linearLayout5.setVisibility(8);
        }
        if (hasRequiredFields()) {
            LinearLayout linearLayout6 = this.requiredFieldsLayout;
            if (linearLayout6 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mLnrRequired");
                linearLayout6 = null;
            }
            linearLayout6.setVisibility(0);
        } else {
            LinearLayout linearLayout7 = this.requiredFieldsLayout;
            if (linearLayout7 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mLnrRequired");
                linearLayout7 = null;
            }
            linearLayout7.setVisibility(8);
        }
        return inflate;
    }

    @Override
    public void onCardDeleted(Card card) {
        Intrinsics.checkNotNullParameter(card, "card");
    }

    /**
     * A card error triggers an unlink request for that card id. The request is sent with the
     * stored auth, user and device tokens, the device id and screenName, with this fragment as
     * listener.
     */
    @Override
    public void onCardError(String cardId) {
        Intrinsics.checkNotNullParameter(cardId, "cardId");
        this.cardDetailPresenter.startUnlinkCard(getActivity(), this.requestParams, screenName, "sampleapp", AppUtils.getAppVersionString(getActivity(), false), requireActivity().getResources().getString(R.string.app_type), this.sharedPreferenceData.getValue(getActivity(), "AUTH_TOKEN"), new DeviceIdProvider().getDeviceId(getActivity()), this.sharedPreferenceData.getValue(getActivity(), "USER_TOKEN"), this.sharedPreferenceData.getValue(getActivity(), "DEVICE_TOKEN"), cardId, this);
    }

    /**
     * The token path of submitCard, with the given value placed in the cardId slot;
     * onGetTokenResponseEvent calls it with the new API token. The create or update choice and the
     * host requirements are the same as in submitCard.
     */
    public final void submitWithToken(String cardId) {
        AppCompatActivity activity = (AppCompatActivity) this.context;
        Intrinsics.checkNotNull(activity);
        ActionBar actionBar = activity.getSupportActionBar();
        Intrinsics.checkNotNull(actionBar);
        CharSequence actionBarTitle = actionBar.getTitle();
        Context context = this.context;
        Intrinsics.checkNotNull(context);
        String str = Intrinsics.areEqual(actionBarTitle, context.getResources().getString(R.string.add_card_header)) && !this.isInstitutionIssued ? "create-card" : "update-card";
        Context context2 = this.context;
        String appVersionString = AppUtils.getAppVersionString(context2, false);
        Intrinsics.checkNotNullExpressionValue(appVersionString, "getVersionCodeName(mContext, false)");
        Context context3 = this.context;
        Intrinsics.checkNotNull(context3);
        String string2 = context3.getResources().getString(R.string.app_type);
        Intrinsics.checkNotNullExpressionValue(string2, "mContext!!.resources.getString(R.string.app_type)");
        String clientToken = getClientToken();
        String str2 = this.templateId;
        String value = this.sharedPreferenceData.getValue(this.context, "USER_TOKEN");
        Intrinsics.checkNotNullExpressionValue(value, "sharedPreferenceData.sha…xt, Constants.USER_TOKEN)");
        String value2 = this.sharedPreferenceData.getValue(this.context, "DEVICE_TOKEN");
        Intrinsics.checkNotNullExpressionValue(value2, "sharedPreferenceData.sha…, Constants.DEVICE_TOKEN)");
        saveOrUpdateCard(context2, "sampleapp", appVersionString, string2, clientToken, cardId, str2, value, value2, this.cardFieldList, null, str);
    }

    @Override
    public void onCardDetails(Card card) {
        Intrinsics.checkNotNullParameter(card, "card");
    }

    @Override
    public void onCardRefreshed(Card card) {
        Intrinsics.checkNotNullParameter(card, "card");
    }

    /**
     * For requestCode 33, any result other than RESULT_OK (-1) finishes the host activity. For
     * requestCode 26, only resultCode 27 has an effect: finishAffinity closes this activity and
     * those below it with the same affinity. Other codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode != 26) {
            if (requestCode == 33 && resultCode != -1) {
                requireActivity().finish();
            }
        } else if (resultCode == 27) {
            requireActivity().finishAffinity();
        }
    }

    @Override
    public void onAttach(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        super.onAttach(context);
        // Kept for the many methods that read this.context instead of calling requireContext().
        this.context = context;
    }

    /**
     * Replaces the menu with this form's items, hides the four items shown here including the next
     * item, and applies the shared styling. The menu is kept in optionsMenu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Intrinsics.checkNotNullParameter(menu, "menu");
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        inflater.inflate(R.menu.fragment_card_detail_fill_form, menu);
        this.optionsMenu = menu;
        menu.findItem(R.id.agree_menu_item).setVisible(false);
        menu.findItem(R.id.save_menu_item).setVisible(false);
        menu.findItem(R.id.add_menu_item).setVisible(false);
        menu.findItem(R.id.next_menu_item).setVisible(false);
        AppUtils.styleMenuItems(getActivity(), menu);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the context, so bus events or delayed tasks that reach this fragment afterwards
        // find it null.
        this.context = null;
    }

    @Override
    public void onCardSelected(Card card) {
        Intrinsics.checkNotNullParameter(card, "card");
    }

    /**
     * A skippable error code logs the user out and clears data, but only when SUCCESS_DASHBOARD
     * holds a non-empty value. Every other case shows the looked-up message in a snackbar.
     */
    @Subscribe
    public final void onCardDetailErrorEvent(CardDetailErrorEvent cardDetailErrorEvent) {
        Intrinsics.checkNotNullParameter(cardDetailErrorEvent, "cardDetailErrorEvent");
        if (new ErrorMessages().getSkippableErrorCodes().contains(cardDetailErrorEvent.getErrorCode())) {
            String value = this.sharedPreferenceData.getValue(this.context, "SUCCESS_DASHBOARD");
            Intrinsics.checkNotNullExpressionValue(value, "sharedPreferenceData.sha…SHBOARD\n                )");
            if (value.length() > 0) {
                AppUtils.logoutAndClearData(this.context, this.sharedPreferenceData, cardDetailErrorEvent.getErrorCode(), cardDetailErrorEvent.getCause());
                return;
            }
        }
        String errorMessage = ErrorMessages.getErrorMessage(this.context, cardDetailErrorEvent.getErrorCode(), cardDetailErrorEvent.getCause());
        Intrinsics.checkNotNullExpressionValue(errorMessage, "getJsonErrorMsgFromAsset…Message\n                )");
        super.showSnackbar(errorMessage, true);
    }

    @Subscribe
    public final void onCheckUserErrorEvent(CheckUserErrorEvent checkUserErrorEvent) {
        // Passes the check-user failure on to IdCardController.
        this.cardDetailPresenter.onCardCheckResult(checkUserErrorEvent);
    }

    @Subscribe
    public final void onCheckUserServerEvent(CheckUserSuccessEvent checkUserSuccessEvent) {
        // Passes the check-user success on to IdCardController.
        this.cardDetailPresenter.onAuthTokenResult(checkUserSuccessEvent);
    }

    /**
     * Every click is ignored unless isAdded() returns true.
     */
    @Override
    public void onClick(View v) {
        Intrinsics.checkNotNullParameter(v, "v");
        if (isAdded()) {
            switch (v.getId()) {
                case R.id.delete_icon:
                    showDeleteCardDialog();
                    break;
                case R.id.help_icon:
                    // The help screen opens only while the icon is visible (0 is View.VISIBLE).
                    if (v.getVisibility() == 0) {
                        openHelpScreen();
                    }
                    break;
                case R.id.next_button:
                    // validateAndSubmit ignores taps that come within a second of the last one.
                    validateAndSubmit();
                    break;
                case R.id.text_terms_use:
                    // As with the other exits, typed text is saved and pendingRefresh set here,
                    // even when no link ends up opening.
                    CardDetailFormAdapter cardDetailFormAdapter = this.cardFieldAdapter;
                    if (cardDetailFormAdapter == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("cardCreateFieldAdapter");
                        cardDetailFormAdapter = null;
                    }
                    if (cardDetailFormAdapter.getEditableFields() != null) {
                        CardDetailFormAdapter cardDetailFormAdapter2 = this.cardFieldAdapter;
                        if (cardDetailFormAdapter2 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("cardCreateFieldAdapter");
                            cardDetailFormAdapter2 = null;
                        }
                        ArrayList<EditText> editableFields = cardDetailFormAdapter2.getEditableFields();
                        for (int i = 0; i < editableFields.size(); i++) {
                            this.savedValues.append(i, editableFields.get(i).getText().toString());
                        }
                    }
                    this.pendingRefresh = true;
                    Card card = this.card;
                    if (card != null) {
                        Intrinsics.checkNotNull(card);
                        // The card's own terms link is used first. The chosen template's link is
                        // used only when the card has none or there is no card.
                        if (!AppUtils.isNullOrEmpty(card.getTermsConditions())) {
                            FragmentActivity activity = getActivity();
                            StringBuilder sb = new StringBuilder();
                            Card card2 = this.card;
                            Intrinsics.checkNotNull(card2);
                            // AppUtils.buildQueryParams() is appended to the terms link as is.
                            AppUtils.openUrlInBrowser(activity, sb.append(card2.getTermsConditions()).append(AppUtils.buildQueryParams()).toString());
                            break;
                        }
                    }
                    Organization organization = this.organization;
                    if (organization == null) {
                        break;
                    }
                    Intrinsics.checkNotNull(organization);
                    ArrayList<app.model.Card> cards = organization.getCards();
                    String str = this.selectedPosition;
                    Intrinsics.checkNotNull(str);
                    if (AppUtils.isNullOrEmpty(cards.get(Integer.valueOf(str).intValue()).getTermsConditions())) {
                        break;
                    }
                    FragmentActivity activity2 = getActivity();
                    StringBuilder sb2 = new StringBuilder();
                    Organization organization2 = this.organization;
                    Intrinsics.checkNotNull(organization2);
                    ArrayList<app.model.Card> cards2 = organization2.getCards();
                    String str2 = this.selectedPosition;
                    Intrinsics.checkNotNull(str2);
                    AppUtils.openUrlInBrowser(activity2, sb2.append(cards2.get(Integer.valueOf(str2).intValue()).getTermsConditions()).append(AppUtils.buildQueryParams()).toString());
                    break;
                case R.id.tv_issued_type:
                    openIssuedTypeScreen();
                    break;
                default:
                    break;
            }
        }
    }

    @Subscribe
    public final void onDeleteCardEvent(UnlinkResult deleteCardEvent) {
        // Passes the UnlinkResult to IdCardController.onVerifyEmailResult.
        this.cardDetailPresenter.onVerifyEmailResult(deleteCardEvent);
    }

    @Subscribe
    public final void onDeleteCardEventError(DeleteCardErrorEvent deleteCardErrorEvent) {
        // Passes the delete failure to IdCardController.onEmailVerifyFailure.
        this.cardDetailPresenter.onEmailVerifyFailure(deleteCardErrorEvent);
    }

    /**
     * Handled like onCardDetailErrorEvent, with the event's error message used as the cause.
     */
    @Subscribe
    public final void onGetTokenErrorEvent(ApiError getTokenErrorEvent) {
        Intrinsics.checkNotNullParameter(getTokenErrorEvent, "getTokenErrorEvent");
        if (new ErrorMessages().getSkippableErrorCodes().contains(getTokenErrorEvent.getErrorCode())) {
            String value = this.sharedPreferenceData.getValue(this.context, "SUCCESS_DASHBOARD");
            Intrinsics.checkNotNullExpressionValue(value, "sharedPreferenceData.sha…SHBOARD\n                )");
            if (value.length() > 0) {
                AppUtils.logoutAndClearData(this.context, this.sharedPreferenceData, getTokenErrorEvent.getErrorCode(), getTokenErrorEvent.getErrorMessage());
                return;
            }
        }
        String errorMessage = ErrorMessages.getErrorMessage(this.context, getTokenErrorEvent.getErrorCode(), getTokenErrorEvent.getErrorMessage());
        Intrinsics.checkNotNullExpressionValue(errorMessage, "getJsonErrorMsgFromAsset…Message\n                )");
        showSnackbar(errorMessage, true);
    }

    @Subscribe
    public final void onGetTokenResponseEvent(TokenResult getTokenResponseEvent) {
        Intrinsics.checkNotNullParameter(getTokenResponseEvent, "getTokenResponseEvent");
        // Only a "success" status, in any case, stores the token and submits again; any other
        // status is ignored.
        if (StringsKt.equals(getTokenResponseEvent.getResponse().getStatus(), "success", true)) {
            this.apiToken = getTokenResponseEvent.getResponse().getToken();
            submitWithToken(this.apiToken);
        }
    }

    @Subscribe
    public final void onIssueCardServerErrorEvent(CardIssueResult issueCardErrorEvent) {
        Intrinsics.checkNotNullParameter(issueCardErrorEvent, "issueCardErrorEvent");
        CardDetailFormAdapter cardDetailFormAdapter = this.cardFieldAdapter;
        if (cardDetailFormAdapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("cardCreateFieldAdapter");
            cardDetailFormAdapter = null;
        }
        // Hands the server's field errors to the adapter to show against each field.
        cardDetailFormAdapter.setErrors(issueCardErrorEvent.getErrors());
    }

    /**
     * Saves the typed text, then routes on the response action. "confirm-update" opens the
     * signature step in two cases: the title is the add-card header and the returned card needs a
     * signature and is active, or the title is the edit-card header and this.card needs one. In
     * any other case it opens the card step. "upload-photo" opens the photo step. Any other action
     * with a "success" status ends the flow, and other statuses do nothing.
     */
    @Subscribe
    public final void onIssueCardServerEvent(CardResult issueCardResponseEvent) {
        Intrinsics.checkNotNullParameter(issueCardResponseEvent, "issueCardResponseEvent");
        CardDetailFormAdapter cardDetailFormAdapter = this.cardFieldAdapter;
        if (cardDetailFormAdapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("cardCreateFieldAdapter");
            cardDetailFormAdapter = null;
        }
        if (cardDetailFormAdapter.getEditableFields() != null) {
            CardDetailFormAdapter cardDetailFormAdapter2 = this.cardFieldAdapter;
            if (cardDetailFormAdapter2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("cardCreateFieldAdapter");
                cardDetailFormAdapter2 = null;
            }
            ArrayList<EditText> editableFields = cardDetailFormAdapter2.getEditableFields();
            int size = editableFields.size();
            for (int i = 0; i < size; i++) {
                this.savedValues.append(i, editableFields.get(i).getText().toString());
            }
        }
        if (StringsKt.equals(issueCardResponseEvent.getResponse().getAction(), "confirm-update", true)) {
            CardDetailFragment.Companion detailCompanion = CardDetailFragment.companion;
            String actionBarTitle = detailCompanion.getActionBarTitle();
            Context context = this.context;
            Intrinsics.checkNotNull(context);
            // Compared, ignoring case, with the title stored in CardDetailFragment's companion
            // rather than with the live action bar.
            if (StringsKt.equals(actionBarTitle, context.getResources().getString(R.string.add_card_header), true)) {
                Boolean signature = issueCardResponseEvent.getResponse().getCard().getCardDesign().getSignature();
                Intrinsics.checkNotNullExpressionValue(signature, "issueCardResponseEvent.i…card.cardDesign.signature");
                if (signature) {
                    Boolean cardActive = issueCardResponseEvent.getResponse().getCard().getCardDesign().getCardActive();
                    Intrinsics.checkNotNullExpressionValue(cardActive, "issueCardResponseEvent.i…ard.cardDesign.cardActive");
                    if (cardActive) {
                        AppUtils.openCardFragmentNoCardName(new CreateCardAddSignatureFragment(), requireActivity(), CreateCardAddSignatureFragment.STEP_TAG, new Bundle(), 0, this.organization, null, issueCardResponseEvent.getResponse().getCard(), this.apiToken, this.isAddCard, isDeepLink(), false);
                        return;
                    }
                }
            }
            String actionBarTitle2 = detailCompanion.getActionBarTitle();
            Context context2 = this.context;
            Intrinsics.checkNotNull(context2);
            if (StringsKt.equals(actionBarTitle2, context2.getResources().getString(R.string.edit_card), true)) {
                // this.card must be non-null when the title is the edit-card header, or
                // checkNotNull throws.
                Card card = this.card;
                Intrinsics.checkNotNull(card);
                Boolean signature2 = card.getCardDesign().getSignature();
                Intrinsics.checkNotNullExpressionValue(signature2, "mCard!!.cardDesign.signature");
                if (signature2) {
                    AppUtils.openCardFragmentNoCardName(new CreateCardAddSignatureFragment(), requireActivity(), CreateCardAddSignatureFragment.STEP_TAG, new Bundle(), 0, this.organization, null, issueCardResponseEvent.getResponse().getCard(), this.apiToken, this.isAddCard, isDeepLink(), false);
                    return;
                }
            }
            AppUtils.openCardFragmentNoCardName(new CardCreateFragment(), requireActivity(), CreateCardUploadPhotoFragment.CARD_STEP_TAG, new Bundle(), 0, this.organization, null, issueCardResponseEvent.getResponse().getCard(), this.apiToken, this.isAddCard, isDeepLink(), false);
            return;
        }
        if (!StringsKt.equals(issueCardResponseEvent.getResponse().getAction(), "upload-photo", true)) {
            if (StringsKt.equals(issueCardResponseEvent.getResponse().getStatus(), "success", true)) {
                // Clears the pending-request flag, drops the organization and sets the
                // phone-verified, email-verified and data-saver flags in AppState.
                AppState.Companion appStateCompanion = AppState.Companion;
                AppState appState = appStateCompanion.getInstance();
                Intrinsics.checkNotNull(appState);
                appState.setPendingRequest(false);
                this.organization = null;
                AppState appState2 = appStateCompanion.getInstance();
                Intrinsics.checkNotNull(appState2);
                appState2.setPhoneVerified(true);
                AppState appState3 = appStateCompanion.getInstance();
                Intrinsics.checkNotNull(appState3);
                appState3.setEmailVerified(true);
                AppState appState4 = appStateCompanion.getInstance();
                Intrinsics.checkNotNull(appState4);
                appState4.setDataSaver(true);
                // From the welcome add-card activity the app moves to the dashboard and finishes
                // the current activity; otherwise the whole fragment back stack is popped.
                if (StringsKt.equals(ActivityUtils.getTopActivityName(this.context), "com.dorbedex.dorbedex.WelcomeAddIdCard", true)) {
                    AppUtils.startActivityAndFinish(getActivity(), DashboardNativeActivity.class, (Bundle) null, true);
                    return;
                }
                popBackStack();
            }
            return;
        }
        AppUtils.openCardFragmentNoCardName(new CreateCardUploadPhotoFragment(), requireActivity(), CreateCardUploadPhotoFragment.CARD_STEP_TAG, new Bundle(), 0, this.organization, null, issueCardResponseEvent.getResponse().getCard(), this.apiToken, this.isAddCard, isDeepLink(), false);
    }

    @Override
    public void onCardIssued(Card card) {
        Intrinsics.checkNotNullParameter(card, "card");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        // The next menu item runs the same validation as the next button, and the base class's
        // result is returned in every case.
        if (item.getItemId() == R.id.next_menu_item) {
            validateAndSubmit();
        }
        return super.onOptionsItemSelected(item);
    }
}
