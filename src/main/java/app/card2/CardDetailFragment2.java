/*
 * Shows the details of one card passed in the fragment arguments and handles the delete, edit and
 * terms-of-use actions from its buttons. createContentView inflates the layout and binds the
 * views, and the lifecycle onViewCreated then fills them from the card. Delete asks for
 * confirmation and hands off to IdCardController. Edit re-runs onCardRefreshed, which either jumps
 * straight to the photo upload step or starts an issue-card request through CardSubmitter. Results
 * come in through Otto @Subscribe handlers: a successful issue response picks the next step
 * fragment from its nextStepAction, and error events show a snackbar. The card, the preferences
 * and the AppState passcode and reminder flags are the state these paths share.
 */
package app.card2;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;

import app.account.Card;
import app.card.issue.CardDetailErrorEvent;
import app.card.issue.CardEventListener;
import app.card.issue.CardIssueResult;
import app.card.issue.CardResult;
import app.card.issue.CardSubmitter;
import app.card.CardResponse;
import app.database.IdeeDatabaseHelper;
import app.idcard.IdCardController;
import app.util.ErrorLogger;
import app.model.user.AuthPresenter;
import app.model.user.AuthView;
import app.model.user.CheckUserErrorEvent;
import app.model.user.CheckUserSuccessEvent;
import app.model.Organization;
import app.account.SharedPreferenceData;
import account.AccountManager;
import account.DeleteCardErrorEvent;
import account.UnlinkResult;
import app.util.MessageDialog;
import app.util.AppFlags;
import app.util.AppUtils;
import app.util.DeviceIdProvider;
import app.util.UpdateDialogCallback;

import com.dorbedex.dorbedex.AppState;

import io.id123.unionid.R;

import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import com.squareup.otto.Subscribe;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Acts as its own CardEventListener and click listener: it is handed to the controller and the
 * submitter as the callback, and refreshData registers it on each clickable view.
 */
public final class CardDetailFragment2 extends BaseFragment implements CardEventListener, View.OnClickListener {
    /**
     * Shared instance of the empty Companion holder; it carries no state.
     */
    public static final Companion Companion = new Companion(null);

    // UI
    private Toolbar toolbar;
    /**
     * Snackbar host for the error handlers and the layout passed to the controller in the delete
     * flow; bound in onViewCreated(View).
     */
    private CoordinatorLayout coordinator;
    private TextView institutionText;
    private TextView cardNameText;
    private TextView cardTypeText;
    private TextView cardStatusText;
    /**
     * Edit and delete are TextViews used as buttons; each gets its own label plus " Button" as its
     * accessibility description.
     */
    private TextView editButton;
    private TextView deleteButton;
    /**
     * Terms-of-use label. setupTermsLink appends a styled span to its text, and it is made
     * invisible when the card has no terms URL.
     */
    private TextView termsText;

    /**
     * Controller that starts email verification in the delete flow and unlinking after a card
     * error, and receives the results forwarded by the bus handlers; created once in the
     * constructor and never replaced.
     */
    @NotNull
    private IdCardController cardPresenter;

    /**
     * Card being shown. It stays null until loadCardArguments or startIssueCard sets it, and most
     * methods assert it is non-null, so they throw when it is absent.
     */
    @Nullable
    private Card card;

    /**
     * Preferences accessor read for EMAIL_ID, AUTH_TOKEN, USER_TOKEN, DEVICE_TOKEN and
     * DEFAULT_REGION; startIssueCard replaces it with the instance it is given.
     */
    @NotNull
    private SharedPreferenceData preferences;

    /**
     * Passed to the controller as the user checker when email verification starts.
     */
    @NotNull
    private AuthPresenter userChecker;

    /**
     * Request object given to the controller when a card is unlinked after onCardError.
     */
    @NotNull
    private AccountManager cardRequest;

    /**
     * Creates the collaborators eagerly, so the fields marked not-null hold values before any view
     * exists.
     */
    public CardDetailFragment2() {
        this.cardPresenter = new IdCardController();
        this.preferences = new SharedPreferenceData();
        this.userChecker = new AuthPresenter();
        this.cardRequest = new AccountManager();
    }


    /**
     * Reads the parcelable card stored under key ARGS_CARD. With no arguments or no such key, the
     * card field keeps its current value, which is null on a fresh fragment, and the next
     * onViewCreated then throws at its null check. The Unit return carries no value.
     */
    private final Unit loadCardArguments() {
        if (getArguments() != null) {
            Bundle arguments = getArguments();
            Intrinsics.checkNotNull(arguments);
            if (arguments.containsKey("ARGS_CARD")) {
                Bundle cardArguments = getArguments();
                Intrinsics.checkNotNull(cardArguments);
                this.card = (Card) cardArguments.getParcelable("ARGS_CARD");
            }
        }

        return Unit.INSTANCE;
    }

    /**
     * Opens a yes/no dialog. Only the positive choice acts, and it starts email verification for
     * the current card through the controller instead of deleting anything here.
     */
    private final Unit confirmDeleteCard() {
        new MessageDialog(this.getActivity(), this.getResources().getString(R.string.delete_card), this.getResources().getString(R.string.are_you_sure_you_want_to_delete_), this.getResources().getString(R.string.yes_continue), this.getResources().getString(R.string.no_thanks), new UpdateDialogCallback() {
            @Override
            public void onPositive() {
                // Sets the global deleteConfirmed flag to FALSE each time the user confirms,
                // before verification begins.
                AppFlags.deleteConfirmed = Boolean.FALSE;
                IdCardController presenter = CardDetailFragment2.this.cardPresenter;
                FragmentActivity activity = CardDetailFragment2.this.getActivity();
                SharedPreferenceData sharedPrefs = CardDetailFragment2.this.preferences;
                AuthPresenter checker = CardDetailFragment2.this.userChecker;
                String appVersion = AppUtils.getAppVersionString(CardDetailFragment2.this.getActivity(), false);
                String appType = CardDetailFragment2.this.getResources().getString(R.string.app_type);
                String emailId = CardDetailFragment2.this.preferences.getValue(CardDetailFragment2.this.getActivity(), "EMAIL_ID");
                DeviceIdProvider deviceIdProvider = new DeviceIdProvider();
                FragmentActivity hostActivity = CardDetailFragment2.this.getActivity();
                // Throws if the fragment was detached while the dialog was open, because the
                // device id needs a live activity.
                Intrinsics.checkNotNull(hostActivity);
                String deviceId = deviceIdProvider.getDeviceId(hostActivity);
                Card currentCard = CardDetailFragment2.this.card;
                // The card id is passed to the controller; a null card throws here.
                Intrinsics.checkNotNull(currentCard);
                String cardId = currentCard.getCardId();
                CoordinatorLayout coordinatorLayout = CardDetailFragment2.this.coordinator;
                // throwUninitializedPropertyAccessException always throws, so the null assignment
                // after it is never reached. The same guard protects every read of a view field in
                // this class, so using a view before onViewCreated(View) binds it throws
                // UninitializedPropertyAccessException.
                if (coordinatorLayout == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("coordinatorLayout");
                    coordinatorLayout = null;
                }

                CardDetailFragment2 fragment = CardDetailFragment2.this;
                presenter.startEmailVerification(activity, sharedPrefs, checker, "YOUR_APP_ID", appVersion, appType, emailId, deviceId, cardId, coordinatorLayout, fragment, fragment);
            }

            @Override
            public void onNegative() {
            }

            @Override
            public void onResult(int requestCode, @NotNull String selectData, @NotNull String selectDataUrl, @NotNull Organization organization) {
                Intrinsics.checkNotNullParameter(selectData, "selectData");
                Intrinsics.checkNotNullParameter(selectDataUrl, "selectDataUrl");
                Intrinsics.checkNotNullParameter(organization, "organization");
            }

            @Override
            public void onMessage(@NotNull CharSequence input) {
                Intrinsics.checkNotNullParameter(input, "input");
            }
        });
        return Unit.INSTANCE;
    }

    /**
     * Enables the up arrow and home display, sets the action-bar title, and gives the toolbar the
     * same title as its content description. The host is cast to AppCompatActivity, so any other
     * host type throws ClassCastException. A null activity or a missing support action bar only
     * skips the action-bar steps.
     */
    private final void setupToolbar(String title) {
        AppCompatActivity hostActivity = (AppCompatActivity) this.getActivity();
        if (hostActivity != null) {
            ActionBar actionBar = hostActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        hostActivity = (AppCompatActivity) this.getActivity();
        if (hostActivity != null) {
            ActionBar actionBar = hostActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowHomeEnabled(true);
            }
        }

        hostActivity = (AppCompatActivity) this.getActivity();
        ActionBar titleBar = null;
        if (hostActivity != null) {
            titleBar = hostActivity.getSupportActionBar();
        }
        if (titleBar != null) {
            titleBar.setTitle((CharSequence) title);
        }

        // toolbar is found in the activity, not in this fragment's view, so it must exist in the
        // host layout.
        Toolbar titleToolbar = this.toolbar;
        if (titleToolbar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
            titleToolbar = null;
        }
        titleToolbar.setContentDescription((CharSequence) title);

        Toolbar headingToolbar = null;
        Toolbar currentToolbar = this.toolbar;
        if (currentToolbar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
        } else {
            headingToolbar = currentToolbar;
        }
        // Marks the toolbar as a heading, so screen readers can reach it by heading navigation.
        ViewCompat.setAccessibilityHeading(headingToolbar, true);
    }

    /**
     * Appends the terms label to whatever text tv_terms already holds, coloured black and
     * underlined over the appended part only. Flag 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, so text
     * inserted at either edge does not take on the colour.
     */
    private final void setupTermsLink() {
        SpannableString termsLink = new SpannableString((CharSequence) this.getString(R.string.card_terms_of_use));
        termsLink.setSpan(new ForegroundColorSpan(this.getResources().getColor(R.color.black_color)), 0, termsLink.length(), 33);
        termsLink.setSpan(new UnderlineSpan(), 0, termsLink.length(), 0);
        TextView terms = this.termsText;
        TextView labelSource = null;
        if (terms == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mTxtTerms");
            terms = null;
        }

        terms.append((CharSequence) termsLink);
        terms = this.termsText;
        if (terms == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mTxtTerms");
            terms = null;
        }

        // LinkMovementMethod lets any ClickableSpan in the text respond to taps. The terms URL
        // itself is opened from onClick through the listener that refreshData sets.
        terms.setMovementMethod(LinkMovementMethod.getInstance());
        terms = this.termsText;
        if (terms == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mTxtTerms");
            terms = null;
        }

        StringBuilder description = new StringBuilder();
        TextView currentTerms = this.termsText;
        if (currentTerms == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mTxtTerms");
        } else {
            labelSource = currentTerms;
        }

        // The description is built after the append, so it covers the full text. A view reading
        // "See " before the call ends up described as "See " plus the terms label plus " Link".
        AppUtils.setAccessibilityDescription((View) terms, description.append(labelSource.getText()).append(" Link").toString());
    }

    /**
     * Empty listener callbacks such as this one leave the screen unchanged. Only onCardRefreshed
     * and onCardError act on card callbacks.
     */
    @Override
    public void onCardCreated(@Nullable Card card) {
    }

    @Override
    public void onViewCreated(@Nullable View view) {
        View found = this.requireActivity().findViewById(R.id.toolbar);
        Intrinsics.checkNotNullExpressionValue(found, "requireActivity().findViewById(R.id.toolbar)");
        this.toolbar = (Toolbar) found;
        Intrinsics.checkNotNull(view);
        found = view.findViewById(R.id.institute_name);
        Intrinsics.checkNotNullExpressionValue(found, "view!!.findViewById(R.id.institute_name)");
        this.institutionText = (TextView) found;
        found = view.findViewById(R.id.card_name);
        Intrinsics.checkNotNullExpressionValue(found, "view.findViewById(R.id.card_name)");
        this.cardNameText = (TextView) found;
        found = view.findViewById(R.id.card_type);
        Intrinsics.checkNotNullExpressionValue(found, "view.findViewById(R.id.card_type)");
        this.cardTypeText = (TextView) found;
        found = view.findViewById(R.id.card_status);
        Intrinsics.checkNotNullExpressionValue(found, "view.findViewById(R.id.card_status)");
        this.cardStatusText = (TextView) found;
        found = view.findViewById(R.id.tv_terms);
        Intrinsics.checkNotNullExpressionValue(found, "view.findViewById(R.id.tv_terms)");
        this.termsText = (TextView) found;
        found = view.findViewById(R.id.edit_button);
        Intrinsics.checkNotNullExpressionValue(found, "view.findViewById(R.id.edit_button)");
        this.editButton = (TextView) found;
        TextView button = this.editButton;
        TextView labelSource = null;
        if (button == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBtnCardEdit");
            button = null;
        }

        StringBuilder description = new StringBuilder();
        TextView currentButton = this.editButton;
        if (currentButton == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBtnCardEdit");
            currentButton = null;
        }

        // A label "Edit" gives the description "Edit Button"; the delete button below follows the
        // same rule.
        AppUtils.setAccessibilityDescription(button, description.append(currentButton.getText()).append(" Button").toString());
        found = view.findViewById(R.id.delete_button);
        Intrinsics.checkNotNullExpressionValue(found, "view.findViewById(R.id.delete_button)");
        this.deleteButton = (TextView) found;
        button = this.deleteButton;
        if (button == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBtnCardDelete");
            button = null;
        }

        description = new StringBuilder();
        currentButton = this.deleteButton;
        if (currentButton == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBtnCardDelete");
        } else {
            labelSource = currentButton;
        }

        AppUtils.setAccessibilityDescription(button, description.append(labelSource.getText()).append(" Button").toString());
        found = view.findViewById(R.id.coordinatorLayout);
        Intrinsics.checkNotNullExpressionValue(found, "view.findViewById(R.id.coordinatorLayout)");
        this.coordinator = (CoordinatorLayout) found;
        // setupTermsLink reads termsText, so it must run after all findViewById calls.
        this.setupTermsLink();
    }

    @Override
    public void onCardIssued(@Nullable Card card) {
    }

    @Override
    public void onViewCreated(@NotNull View view, @Nullable Bundle saved) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, saved);
        this.loadCardArguments();
        TextView label = this.institutionText;
        TextView terms = null;
        if (label == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mTxtInstitution");
            label = null;
        }

        Card currentCard = this.card;
        Intrinsics.checkNotNull(currentCard);
        label.setText((CharSequence) currentCard.getOrganization());
        label = this.cardNameText;
        if (label == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mTxtCardName");
            label = null;
        }

        currentCard = this.card;
        Intrinsics.checkNotNull(currentCard);
        label.setText((CharSequence) currentCard.getCardName());
        label = this.cardTypeText;
        if (label == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mTxtCardType");
            label = null;
        }

        currentCard = this.card;
        Intrinsics.checkNotNull(currentCard);
        label.setText((CharSequence) currentCard.getCardType());
        currentCard = this.card;
        Intrinsics.checkNotNull(currentCard);
        // Unless the design hides the status, the status text is shown in red. Otherwise the view
        // is set to 8, View.GONE, and takes no space.
        if (!currentCard.getCardDesign().isStatusHidden()) {
            label = this.cardStatusText;
            if (label == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mTxtCardStatus");
                label = null;
            }

            currentCard = this.card;
            Intrinsics.checkNotNull(currentCard);
            label.setText((CharSequence) currentCard.getCardDesign().getStatusText().toString());
            label = this.cardStatusText;
            if (label == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mTxtCardStatus");
                label = null;
            }

            label.setTextColor(this.getResources().getColor(R.color.red));
        } else {
            label = this.cardStatusText;
            if (label == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mTxtCardStatus");
                label = null;
            }

            label.setVisibility(8);
        }

        // With no terms URL, the terms label is set to 4, View.INVISIBLE, so it keeps its space
        // but cannot be seen. onClick checks the URL again before opening it.
        if (this.card != null) {
            currentCard = this.card;
            Intrinsics.checkNotNull(currentCard);
            if (AppUtils.isNullOrEmpty(currentCard.getCardTncUrl())) {
                label = this.termsText;
                if (label == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mTxtTerms");
                } else {
                    terms = label;
                }

                terms.setVisibility(4);
            }
        }

    }

    @Nullable
    @Override
    public View createContentView(@Nullable LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Intrinsics.checkNotNull(inflater);
        View contentView = inflater.inflate(R.layout.fragment_my_cards_detail, container, false);
        this.onViewCreated(contentView);
        this.refreshData();
        String title = this.requireActivity().getResources().getString(R.string.my_cards);
        Intrinsics.checkNotNullExpressionValue(title, "requireActivity().resour…String(R.string.my_cards)");
        this.setupToolbar(title);
        return contentView;
    }

    @Override
    public void refreshData() {
        TextView clickable = this.editButton;
        TextView terms = null;
        if (clickable == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBtnCardEdit");
            clickable = null;
        }

        clickable.setOnClickListener((View.OnClickListener) this);
        clickable = this.deleteButton;
        if (clickable == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBtnCardDelete");
            clickable = null;
        }

        clickable.setOnClickListener((View.OnClickListener) this);
        clickable = this.termsText;
        if (clickable == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mTxtTerms");
        } else {
            terms = clickable;
        }

        terms.setOnClickListener((View.OnClickListener) this);
    }

    @Override
    public void onCardUpdated(@Nullable Card card) {
    }

    /**
     * Stores the given preferences and card, then asks the submitter to issue the card with the
     * action "initialize". The two branches differ only in nextStepAction, which is "upload-photo"
     * when AppState says a passcode is required and null otherwise. A null sharedPrefs or card2
     * throws before any request is made.
     */
    public final void startIssueCard(@NotNull Context context, @Nullable SharedPreferenceData sharedPrefs, @NotNull CardSubmitter cardDetailInteractor, @Nullable String appName, @Nullable String appVersion, @Nullable String appType, @Nullable Card card2, @Nullable String userToken, @Nullable String deviceToken, @Nullable AuthView authView) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(cardDetailInteractor, "cardDetailInteractor");
        Intrinsics.checkNotNull(sharedPrefs);
        this.preferences = sharedPrefs;
        Intrinsics.checkNotNull(card2);
        this.card = card2;
        AppState.Companion companion = AppState.Companion;
        AppState appState = companion.getInstance();
        Intrinsics.checkNotNull(appState);
        FragmentActivity activity;
        String apiToken;
        String cardId;
        String cardTemplateId;
        String instituteId;
        String defaultRegion;
        String nextStepAction;
        // The passcode flag is used up: it is set to false before the request, so a second call
        // takes the branch with a null action.
        if (appState.isPasscodeRequired()) {
            AppState passcodeState = companion.getInstance();
            Intrinsics.checkNotNull(passcodeState);
            passcodeState.setPasscodeRequired(false);
            activity = this.getActivity();
            Card currentCard = this.card;
            Intrinsics.checkNotNull(currentCard);
            apiToken = currentCard.getApiToken();
            currentCard = this.card;
            Intrinsics.checkNotNull(currentCard);
            cardId = currentCard.getCardId();
            currentCard = this.card;
            Intrinsics.checkNotNull(currentCard);
            cardTemplateId = currentCard.getCardTemplateId();
            currentCard = this.card;
            Intrinsics.checkNotNull(currentCard);
            instituteId = currentCard.getInstituteId();
            defaultRegion = this.preferences.getValue(context, "DEFAULT_REGION");
            nextStepAction = "upload-photo";
        } else {
            activity = this.getActivity();
            Card currentCard = this.card;
            Intrinsics.checkNotNull(currentCard);
            apiToken = currentCard.getApiToken();
            currentCard = this.card;
            Intrinsics.checkNotNull(currentCard);
            cardId = currentCard.getCardId();
            currentCard = this.card;
            Intrinsics.checkNotNull(currentCard);
            cardTemplateId = currentCard.getCardTemplateId();
            currentCard = this.card;
            Intrinsics.checkNotNull(currentCard);
            instituteId = currentCard.getInstituteId();
            nextStepAction = null;
            defaultRegion = this.preferences.getValue(context, "DEFAULT_REGION");
        }

        // The card fields, the region from preferences and the chosen nextStepAction go to
        // issueCard, together with fixed nulls, the "initialize" action and 0.
        cardDetailInteractor.issueCard(activity, appName, appVersion, appType, null, apiToken, cardId, cardTemplateId, userToken, deviceToken, null, authView, "initialize", 0, instituteId, nextStepAction, defaultRegion);
    }

    @Subscribe
    public final void onDeleteCardEvent(UnlinkResult deletCardResult) {
        this.cardPresenter.onVerifyEmailResult(deletCardResult);
    }

    @Subscribe
    public final void onDeleteCardEventError(DeleteCardErrorEvent onDeleteCardErrorEvent) {
        this.cardPresenter.onEmailVerifyFailure(onDeleteCardErrorEvent);
    }

    @Override
    public void onCardError(@Nullable String message) {
        IdCardController presenter = this.cardPresenter;
        FragmentActivity activity = this.getActivity();
        AccountManager unlinkRequest = this.cardRequest;
        String screenName = CardEditFragment.screenName;
        String appVersion = AppUtils.getAppVersionString(this.getActivity(), false);
        Activity hostActivity = this.getActivity();
        Intrinsics.checkNotNull(hostActivity);
        presenter.startUnlinkCard(activity, unlinkRequest, screenName, "YOUR_APP_ID", appVersion, hostActivity.getResources().getString(R.string.app_type), this.preferences.getValue(this.getActivity(), "AUTH_TOKEN"), new DeviceIdProvider().getDeviceId(this.getActivity()), this.preferences.getValue(this.getActivity(), "USER_TOKEN"), this.preferences.getValue(this.getActivity(), "DEVICE_TOKEN"), message, this);
    }

    @Override
    public void onCardRefreshed(@Nullable Card card) {
        IdeeDatabaseHelper databaseHelper = IdeeDatabaseHelper.getInstance(this.getActivity());
        Intrinsics.checkNotNullExpressionValue(databaseHelper, "getInstance(activity)");
        try {
            AppState appState;
            if (databaseHelper.getAllTokens().contains(databaseHelper.getSsoToken(card != null ? card.getInstituteId() : null))) {
                appState = AppState.Companion.getInstance();
                if (appState != null) {
                    appState.setReminderEnabled(false);
                }
            } else {
                Intrinsics.checkNotNull(card);
                if (card.getSsoSettings() != null && card.getSsoSettings().getSsoDetails() != null && card.getSsoSettings().getSsoDetails().getLoginSettings() != null && card.getSsoSettings().getSsoDetails().getLoginSettings().isSignatureRequired() != null) {
                    Boolean signatureRequired = card.getSsoSettings().getSsoDetails().getLoginSettings().isSignatureRequired();
                    AppState reminderState = AppState.Companion.getInstance();
                    if (reminderState != null) {
                        reminderState.setReminderEnabled(!signatureRequired);
                    }
                } else {
                    appState = AppState.Companion.getInstance();
                    if (appState != null) {
                        appState.setReminderEnabled(false);
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.Companion.logException(e);
            AppState appState = AppState.Companion.getInstance();
            if (appState != null) {
                appState.setReminderEnabled(false);
            }
        }

        // Outside the try, a null card throws, and so does a null allowPhotoNavigation at the next
        // check.
        Intrinsics.checkNotNull(card);
        Boolean allowPhotoNavigation = card.getAllowPhotoNavigation();
        Intrinsics.checkNotNullExpressionValue(allowPhotoNavigation, "card!!.allowPhotoNavigation");
        // With photo navigation allowed and a passcode pending, the passcode flag is cleared and
        // the upload-photo step opens directly. Every other case re-issues the card through
        // startIssueCard.
        if (allowPhotoNavigation) {
            AppState.Companion companion = AppState.Companion;
            AppState appState = companion.getInstance();
            Intrinsics.checkNotNull(appState);
            if (appState.isPasscodeRequired()) {
                AppState passcodeState = companion.getInstance();
                Intrinsics.checkNotNull(passcodeState);
                passcodeState.setPasscodeRequired(false);
                CreateCardUploadPhotoFragment uploadPhotoFragment = new CreateCardUploadPhotoFragment();
                FragmentActivity activity = this.getActivity();
                Objects.requireNonNull(activity);
                AppUtils.openCardFragmentWithOrganization(uploadPhotoFragment, activity, CreateCardUploadPhotoFragment.CARD_STEP_TAG, new Bundle(), 0, null, null, card, card.getApiToken(), false, card.getCardName(), true);
                return;
            }
        }

        // A new CardSubmitter is made for each call, and this fragment is passed as the AuthView.
        CardSubmitter submitter = new CardSubmitter();
        FragmentActivity activity = this.getActivity();
        Intrinsics.checkNotNull(activity);
        this.startIssueCard(activity, this.preferences, submitter, "YOUR_APP_ID", AppUtils.getAppVersionString(this.getActivity(), false), this.getResources().getString(R.string.app_type), card, this.preferences.getValue(this.getActivity(), "USER_TOKEN"), this.preferences.getValue(this.getActivity(), "DEVICE_TOKEN"), this);
    }

    @Subscribe
    public final void onIssueCardServerErrorEvent(@NotNull CardDetailErrorEvent cardDetailErrorEvent) {
        Intrinsics.checkNotNullParameter(cardDetailErrorEvent, "cardDetailErrorEvent");

        try {
            boolean apiError = AppUtils.isNullOrEmpty(cardDetailErrorEvent.getErrorMessage());
            CoordinatorLayout coordinator;
            String message;
            if (apiError) {
                coordinator = this.coordinator;
                if (coordinator == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("coordinatorLayout");
                    coordinator = null;
                }

                message = this.getString(R.string.no_internet_connection);
            } else {
                coordinator = this.coordinator;
                if (coordinator == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("coordinatorLayout");
                    coordinator = null;
                }

                message = cardDetailErrorEvent.getErrorMessage();
            }

            AppUtils.showSnackbarOnLayout(coordinator, message, true);
        } catch (Exception e) {
        }

    }

    @Subscribe
    public final void onIssueCardServerEvent(@NotNull CardResult issueCardResponseEvent) {
        Intrinsics.checkNotNullParameter(issueCardResponseEvent, "issueCardResponseEvent");
        if (StringsKt.equals(issueCardResponseEvent.getResponse().getStatus(), "success", true)) {
            AppState appState = AppState.Companion.getInstance();
            if (appState != null) {
                String cardId = issueCardResponseEvent.getResponse().getCard().getCardId();
                Intrinsics.checkNotNullExpressionValue(cardId, "issueCardResponseEvent.i…eCardResponse.card.cardId");
                appState.setRegionCode(cardId);
            }

            CardDetailFragment stepFragment;
            FragmentActivity activity;
            if (StringsKt.equals(issueCardResponseEvent.getResponse().getNextStepAction(), "check-card-exists", true)) {
                stepFragment = new CreateCardSecurityQuestionsFragment();
                activity = this.getActivity();
                Objects.requireNonNull(activity);
                AppUtils.openCardFragmentFirstStep(stepFragment, activity, CreateCardSecurityQuestionsFragment.FRAGMENT_TAG, new Bundle(), 0, null, null, issueCardResponseEvent.getResponse().getCard(), issueCardResponseEvent.getResponse().getCard().getApiToken(), false, issueCardResponseEvent.getResponse().getCard().getCardName(), true, true);
            } else if (!StringsKt.equals(issueCardResponseEvent.getResponse().getNextStepAction(), "create-card", true) && !StringsKt.equals(issueCardResponseEvent.getResponse().getNextStepAction(), "update-card", true)) {
                FragmentActivity hostActivity;
                if (StringsKt.equals(issueCardResponseEvent.getResponse().getNextStepAction(), "upload-photo", true)) {
                    stepFragment = new CreateCardUploadPhotoFragment();
                    activity = this.getActivity();
                    Objects.requireNonNull(activity);
                    AppUtils.openCardFragmentFirstStep(stepFragment, activity, CreateCardUploadPhotoFragment.CARD_STEP_TAG, new Bundle(), 0, null, null, issueCardResponseEvent.getResponse().getCard(), issueCardResponseEvent.getResponse().getCard().getApiToken(), false, issueCardResponseEvent.getResponse().getCard().getCardName(), true, true);
                } else if (StringsKt.equals(issueCardResponseEvent.getResponse().getNextStepAction(), "confirm-update", true)) {
                    Boolean cardEditable = issueCardResponseEvent.getResponse().getCard().getCardEditable();
                    Intrinsics.checkNotNullExpressionValue(cardEditable, "issueCardResponseEvent.i…esponse.card.cardEditable");
                    // Only an editable card with signature enabled goes to the signature step.
                    // FALSE for either value falls through to CardCreateFragment, and a null for
                    // either throws at its check.
                    if (cardEditable) {
                        Boolean signatureEnabled = issueCardResponseEvent.getResponse().getCard().getCardDesign().isSignatureEnabled();
                        Intrinsics.checkNotNullExpressionValue(signatureEnabled, "issueCardResponseEvent.i…card.cardDesign.signature");
                        if (signatureEnabled) {
                            appState = AppState.Companion.getInstance();
                            if (appState != null) {
                                String signatureCardId = issueCardResponseEvent.getResponse().getCard().getCardId();
                                Intrinsics.checkNotNullExpressionValue(signatureCardId, "issueCardResponseEvent.i…eCardResponse.card.cardId");
                                // Stores the card id again before the signature step; the return
                                // then skips the CardCreateFragment below.
                                appState.setRegionCode(signatureCardId);
                            }

                            CreateCardAddSignatureFragment signatureFragment = new CreateCardAddSignatureFragment();
                            FragmentActivity signatureActivity = this.getActivity();
                            Objects.requireNonNull(signatureActivity);
                            AppUtils.openCardFragmentNoCardName(signatureFragment, signatureActivity, CreateCardAddSignatureFragment.STEP_TAG, new Bundle(), 0, null, null, issueCardResponseEvent.getResponse().getCard(), issueCardResponseEvent.getResponse().getCard().getApiToken(), false, false, true);
                            return;
                        }
                    }

                    CardCreateFragment confirmInfoFragment = new CardCreateFragment();
                    hostActivity = this.getActivity();
                    Objects.requireNonNull(hostActivity);
                    AppUtils.openCardFragmentFirstStep(confirmInfoFragment, hostActivity, CardCreateFragment.fragmentTag, new Bundle(), 0, null, null, issueCardResponseEvent.getResponse().getCard(), issueCardResponseEvent.getResponse().getCard().getApiToken(), false, issueCardResponseEvent.getResponse().getCard().getCardName(), true, true);
                }

            } else {
                CardEditFragment formFragment = new CardEditFragment();
                FragmentActivity formActivity = this.getActivity();
                Objects.requireNonNull(formActivity);
                AppUtils.openCardFragmentFirstStep(formFragment, formActivity, CardEditFragment.screenName, new Bundle(), 0, null, null, issueCardResponseEvent.getResponse().getCard(), issueCardResponseEvent.getResponse().getCard().getApiToken(), false, issueCardResponseEvent.getResponse().getCard().getCardName(), true, true);
            }
        }
    }

    @Subscribe
    public final void onIssueCardServerErrorEvent(@NotNull CardIssueResult issueCardErrorEvent) {
        Intrinsics.checkNotNullParameter(issueCardErrorEvent, "issueCardErrorEvent");

        try {
            // Only the first error is used. An empty error list throws at get(0), and the catch
            // below then logs it and shows the no-internet string.
            boolean apiError = AppUtils.isNullOrEmpty(((CardResponse.ErrorInfo) issueCardErrorEvent.getErrors().get(0)).getErrorMessage());
            CoordinatorLayout coordinator;
            String message;
            if (apiError) {
                coordinator = this.coordinator;
                if (coordinator == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("coordinatorLayout");
                    coordinator = null;
                }

                message = this.getString(R.string.no_internet_connection);
            } else {
                coordinator = this.coordinator;
                if (coordinator == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("coordinatorLayout");
                    coordinator = null;
                }

                message = ((CardResponse.ErrorInfo) issueCardErrorEvent.getErrors().get(0)).getErrorMessage();

            }

            AppUtils.showSnackbarOnLayout(coordinator, message, true);
        } catch (Exception e) {
            ErrorLogger.Companion.logException(e);
            // The fallback snackbar appears only while the fragment is attached and the
            // coordinator is bound, because getString needs an attached fragment.
            if (this.coordinator != null && this.isAdded()) {
                AppUtils.showSnackbarOnLayout(this.coordinator, this.getString(R.string.no_internet_connection), true);
            }
        }

    }

    @Subscribe
    public final void onCheckUserErrorEvent(CheckUserErrorEvent result) {
        this.cardPresenter.onCardCheckResult(result);
    }

    @Subscribe
    public final void onCheckUserServerEvent(CheckUserSuccessEvent result) {
        this.cardPresenter.onAuthTokenResult(result);
    }

    @Override
    public void onCardSelected(@NotNull Card card) {
        Intrinsics.checkNotNullParameter(card, "card");
    }

    @Override
    public void setLoading(boolean isLoading) {
    }

    @Override
    public void onCardDetails(@Nullable Card card) {

    }

    @Override
    public void onCardDeleted(@Nullable Card card) {

    }



    @Override
    public void onClick(@NotNull View v) {
        Intrinsics.checkNotNullParameter(v, "v");
        if (this.isAdded()) {
            int id = v.getId();
            if (id != R.id.delete_button) {
                if (id != R.id.edit_button) {
                    if (id == R.id.tv_terms && this.card != null) {
                        Card currentCard = this.card;
                        Intrinsics.checkNotNull(currentCard);
                        if (!AppUtils.isNullOrEmpty(currentCard.getCardTncUrl())) {
                            FragmentActivity activity = this.getActivity();
                            currentCard = this.card;
                            Intrinsics.checkNotNull(currentCard);
                            AppUtils.openUrlInBrowser(activity, currentCard.getCardTncUrl() + "?app=YOUR_APP_ID" + AppUtils.buildQueryParams());
                        }
                    }
                } else {
                    // A null card here throws inside onCardRefreshed.
                    this.onCardRefreshed(this.card);
                }
            } else {
                this.confirmDeleteCard();
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Empty holder. The public constructor takes a DefaultConstructorMarker only to reach the
     * private one, and that is how the static Companion field is created.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
