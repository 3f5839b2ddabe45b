/*
 * Shows a card's details for the user to confirm, then sends the request that issues or updates
 * the card, putting the terms page in front of that request when it applies. createContentView
 * inflates and binds the views, then either leaves the screen on a restore or reads the arguments
 * and loads the fields, photo, signature and labels. The bottom button and the menu items both go
 * through the same gate: updates submit at once, while adds submit only once sharing was agreed in
 * AppState or no terms URL exists, and otherwise setTermsVisible(true) shows the terms and turns
 * the button into "agree". Server results arrive as Otto @Subscribe events that update AppState
 * and leave the screen on success, or show a snackbar on failure. The card comes either from mCard
 * or from the organization's template list at mCardPosition, and isSubmitting, isAddCard and
 * apiToken decide which path a request takes.
 */
package app.card2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.account.Card;
import app.account.CardField;
import app.account.ContactInfo;
import app.card.issue.CardDetailErrorEvent;
import app.card.issue.CardEventListener;
import app.card.issue.CardIssueResult;
import app.card.issue.CardResult;
import app.card.issue.CardSubmitter;
import app.dashboard.CardDetailFormAdapter;
import app.idcard.IdCardController;
import app.model.Organization;
import app.model.user.AuthPresenter;
import app.model.user.CheckUserErrorEvent;
import app.model.user.CheckUserSuccessEvent;
import account.AccountManager;
import account.DeleteCardErrorEvent;
import account.UnlinkResult;
import app.util.MessageDialog;
import app.util.AppUtils;
import app.util.ActivityUtils;
import app.util.BooleanStateListener;
import app.util.DeviceIdProvider;
import app.util.ErrorMessages;
import app.util.PauseResumeCallback;
import app.util.PermissionRequester;
import app.util.UpdateDialogCallback;

import com.dorbedex.dorbedex.AppState;
import com.dorbedex.dorbedex.DashboardNativeActivity;
import com.dorbedex.dorbedex.DataPrivacyActivity;

import com.squareup.otto.Subscribe;

import app.image.ImageLoader;

import io.id123.unionid.R;

import app.util.ErrorLogger;

import app.account.SharedPreferenceData;

import app.signature.SignatureHelper;

import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Fragment that shows the card information for confirmation and submits the
 * card issue or update request, showing the terms and conditions first when needed.
 */
public final class CardCreateFragment extends CardDetailFragment implements
    PauseResumeCallback,
    CardEventListener,
    View.OnClickListener,
    BooleanStateListener {
  /**
   * Tag passed to the unlink call in onCardError to identify this screen.
   */
  public static String fragmentTag = "CreateCardConfirmInfoFragment";
  private Toolbar mToolbar;
  private Context context;
  private Organization mOrganization;
  /**
   * Read together with the saved bundle in createContentView: when true and shouldRefresh is
   * false, the screen navigates away instead of loading data.
   */
  private boolean isRestored;
  private Card mCard;
  /**
   * Mirrors the last value from onVisibilityChanged and is passed to the not-editable card message
   * shown for updates.
   */
  private boolean isAgreementAccepted;
  /**
   * Set by onEnabledChanged; while true, the submit button and the add/save menu items send
   * nothing.
   */
  private boolean isSubmitting;
  private String cardId;
  private String sessionId;
  /**
   * Taken from the ADD_CARD argument; false means an update, which skips the terms check and
   * submits directly.
   */
  private boolean isAddCard;
  /**
   * Set to true before opening help, learn-more or the external terms page, so that
   * createContentView loads the data again on return instead of treating the saved state as a
   * restore; createContentView then resets it to false.
   */
  private boolean shouldRefresh;
  private CardDetailFormAdapter cardFieldAdapter;
  private String mTemplateName;
  private String organisationType;
  private String instituteName;
  private TextView mTvInstituteName;
  private TextView mTvOrganisationType;
  private TextView mTvTemplateName;
  private TextView mTextViewAddCardButton;
  private NestedScrollView nestedScrollView;
  private ImageView mImageViewProfileImage;
  private ImageView mImageViewDigitalSignatureVertical;
  private RecyclerView mRvConfirmationFields;
  private RelativeLayout mRelativeTermsCondition;
  private WebView mWebViewAddRequest;
  private TextView mTextViewTermsOfUse;
  private TextView mTxtSignatureLabel;
  private TextView tvPrivacyClickHere;
  private LinearLayout mSelfIssued;
  private LinearLayout mDataPrivacy;
  private TextView mLabelInstitute;
  private RelativeLayout mLayoutConfirmPageCardImage;
  /**
   * Only set when the IS_FIRST_STEP argument is present; it decides whether the self-issued and
   * data privacy rows can be shown.
   */
  private boolean isFirstStep;
  private AccountManager cardRepository = new AccountManager();
  private CardSubmitter cardRequestSender = new CardSubmitter();
  private AuthPresenter userInfo = new AuthPresenter();
  private SharedPreferenceData sharedPreferences = new SharedPreferenceData();
  private SignatureHelper signatureHelper = new SignatureHelper();
  /**
   * Index into the organization's card template list, kept as a string and parsed on each use; a
   * value that is not a number makes Integer.parseInt or Integer.valueOf throw
   * NumberFormatException.
   */
  private String mCardPosition = "";
  /**
   * Token sent with every issue request; readArguments fills it only while it is null or empty, so
   * a token already held is kept.
   */
  private String apiToken = "";
  /**
   * Value of the card's "picture" field with key "thumb"; when it is empty, loadProfileImage hides
   * the photo layout.
   */
  private String mCardImageUrl = "";
  private String cardTemplateId = "";
  private IdCardController presenter = new IdCardController();
  private List<? extends CardField> cardFields = new ArrayList<>();

  @Override
  public void setLoading(boolean loading) {

  }

  //region Fragment Lifecycle Overrides
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The stored context is used by most methods here (resources, preferences, submit), so they
    // expect the fragment to be attached; onDetach sets it back to null.
    this.context = context;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    this.context = null;
  }

  @Override
  public void onCardSelected(Card card) {
  }

  @Override
  public void onCardUpdated(Card card) {
  }

  @Override
  public void onCardCreated(Card card) {
  }

  @Override
  public void onCardDeleted(Card card) {
  }

  @Override
  public void onCardRefreshed(Card card) {
  }

  @Override
  public void onCardIssued(Card card) {
  }

  @Override
  public void onCardDetails(Card card) {
  }

  @Override
  public void onCardError(String cardId) {
    // Starts unlinking the card held in cardId. It passes the app identifier, version and type,
    // the stored AUTH_TOKEN, USER_TOKEN and DEVICE_TOKEN preferences and the device id, with this
    // fragment as the listener.
    presenter.startUnlinkCard(
        getActivity(), cardRepository, fragmentTag, "your-app-id",
        AppUtils.getAppVersionString(getActivity(), false),
        requireActivity().getResources().getString(R.string.app_type),
        sharedPreferences.getValue(getActivity(), "AUTH_TOKEN"),
        new DeviceIdProvider().getDeviceId(getActivity()),
        sharedPreferences.getValue(getActivity(), "USER_TOKEN"),
        sharedPreferences.getValue(getActivity(), "DEVICE_TOKEN"),
        cardId, this
    );
  }

  @Override
  public void onPause2() {
    // Both pause and resume turn sync off in AppState; they differ only in the flag given to
    // PermissionRequester, true on pause and false on resume.
    AppState appState = AppState.Companion.getInstance();
    appState.setSyncEnabled(false);

    new PermissionRequester(getActivity(), true);
  }

  @Override
  public void onResume2() {
    AppState appState = AppState.Companion.getInstance();
    appState.setSyncEnabled(false);

    new PermissionRequester(getActivity(), false);
  }

  @Override
  public void onViewCreated(View view) {
    super.onViewCreated(view);
    // The toolbar belongs to the host activity, not to the inflated content, so it is looked up
    // through requireActivity().
    View toolbarView = requireActivity().findViewById(R.id.toolbar);
    mToolbar = (Toolbar) toolbarView;
    if (view != null) {
      nestedScrollView = (NestedScrollView) view.findViewById(R.id.nested_scrollview);
    } else {
      nestedScrollView = null;
    }

    View viewById = view.findViewById(R.id.institute_name);
    mTvInstituteName = (TextView) viewById;

    View viewById2 = view.findViewById(R.id.tv_organisation_type);
    mTvOrganisationType = (TextView) viewById2;

    View viewById3 = view.findViewById(R.id.tv_template_name);
    mTvTemplateName = (TextView) viewById3;

    View viewById4 = view.findViewById(R.id.iv_profile_image);
    mImageViewProfileImage = (ImageView) viewById4;

    View viewById5 = view.findViewById(R.id.rv_confirmation_fields);
    mRvConfirmationFields = (RecyclerView) viewById5;

    View viewById6 = view.findViewById(R.id.web_view_add_request);
    mWebViewAddRequest = (WebView) viewById6;

    View viewById7 = view.findViewById(R.id.relative_terms_condition);
    mRelativeTermsCondition = (RelativeLayout) viewById7;

    View viewById8 = view.findViewById(R.id.text_terms_use);
    mTextViewTermsOfUse = (TextView) viewById8;

    View viewById9 = view.findViewById(R.id.digital_sig_image_vertical);
    mImageViewDigitalSignatureVertical = (ImageView) viewById9;

    View viewById10 = view.findViewById(R.id.txt_signature_label);
    mTxtSignatureLabel = (TextView) viewById10;

    View viewById11 = view.findViewById(R.id.add_card_button);
    mTextViewAddCardButton = (TextView) viewById11;

    View viewById12 = view.findViewById(R.id.linear_issued_type);
    mSelfIssued = (LinearLayout) viewById12;

    View viewById13 = view.findViewById(R.id.linear_data_privacy_commitment);
    mDataPrivacy = (LinearLayout) viewById13;

    View viewById14 = view.findViewById(R.id.layout_confirm_page_card_image);
    mLayoutConfirmPageCardImage = (RelativeLayout) viewById14;

    // Clicks on the bottom button reach onClick, which passes the button's current text to
    // handleSubmitAction.
    mTextViewAddCardButton.setOnClickListener(this);
    AppState appState = AppState.Companion.getInstance();
    // When the location flag is set in AppState, the support layout is shown and the button is
    // dimmed to half opacity and disabled until something enables it again.
    if (appState.isLocationEnabled()) {
      getSupportLayout().setVisibility(View.VISIBLE);
      mTextViewAddCardButton.setAlpha(0.5f);
      mTextViewAddCardButton.setEnabled(false);
    }

    mImageViewProfileImage.setContentDescription(
        requireActivity().getResources().getString(R.string.id123_double_tap_to_card_photo)
    );
    mImageViewDigitalSignatureVertical.setContentDescription(
        requireActivity().getResources().getString(R.string.id123_double_tap_to_id_card_signature)
    );

    View viewById15 = view.findViewById(R.id.tv_privacy_click_here);
    tvPrivacyClickHere = (TextView) viewById15;
    // underline the link text
    tvPrivacyClickHere.setPaintFlags(tvPrivacyClickHere.getPaintFlags() | 8);
    // Style 1 is Typeface.BOLD, so the link is drawn both underlined and bold.
    tvPrivacyClickHere.setTypeface(tvPrivacyClickHere.getTypeface(), 1);

    // The spoken description joins the privacy commitment, learn-more and link strings so screen
    // readers announce the text as a link.
    AppUtils.setAccessibilityDescription(
        tvPrivacyClickHere,
        getString(R.string.data_privacy_commitment) +
            getString(R.string.learn_more) +
            getString(R.string.link)
    );

    View viewById16 = view.findViewById(R.id.label_institution);
    mLabelInstitute = (TextView) viewById16;
  }

  @Override
  public View createContentView(
      LayoutInflater layoutInflater,
      ViewGroup viewGroup,
      Bundle bundle
  ) {
    // The layout is inflated without attaching it to the parent, and onViewCreated is called
    // directly on it so every view field is bound before any data is loaded below.
    View createContentView = layoutInflater.inflate(R.layout.fragment_create_card_confirm_info, viewGroup, false);

    onViewCreated(createContentView);

    // A saved bundle or isRestored, without a pending refresh, means the process or view came back
    // without its data. In that case the screen is left: from the welcome add-card activity it
    // starts the dashboard and finishes, otherwise it pops the back stack. In every other case
    // shouldRefresh is cleared and the data is loaded from the arguments.
    if ((bundle != null || isRestored) && !shouldRefresh) {
      String topActivityName = ActivityUtils.getTopActivityName(context);
      if (StringsKt.equals(
          topActivityName,
          "com.dorbedex.dorbedex.WelcomeAddIdCard",
          true
      )
      ) {
        AppUtils.startActivityAndFinish(getActivity(), DashboardNativeActivity.class, null, true);
      } else {
        FragmentManager supportFragmentManager = requireActivity().getSupportFragmentManager();
        int backStackEntryCount = supportFragmentManager.getBackStackEntryCount();
        // The count is read once before the loop and one pop is requested per entry;
        // FragmentManager.popBackStack is asynchronous, so reading the count inside the loop would
        // not shrink it.
        for (int i = 0; i < backStackEntryCount; i++) {
          supportFragmentManager.popBackStack();
        }
      }
    } else {
      shouldRefresh = false;
      initializeFragmentData();
    }

    enableVerticalScrollBar();
    setupPrivacyLink();

    // The issuance type comes from the card when one was passed, otherwise from the organization's
    // template at mCardPosition; for example, a position of "2" reads the third template in
    // getCards().
    Card card = mCard;
    if (card != null) {
      String issuanceType = card.getIssuanceType();
      bindIssuanceType(issuanceType, isAddCard);
    } else {
      Organization organization = mOrganization;
      if (organization != null) {
        String issuanceTypeOrg = organization.getCards().get(Integer.parseInt(mCardPosition)).getIssuanceType();
        bindIssuanceType(issuanceTypeOrg, isAddCard);
      }
    }

    Context currentContext = context;
    hideDataPrivacyCommitment(currentContext, isAddCard);

    // INVISIBLE rather than GONE hides the terms link while keeping its space in the layout.
    Card cardCheck = mCard;
    if (cardCheck != null) {
      if (AppUtils.isNullOrEmpty(cardCheck.getTncUrl())) {
        mTextViewTermsOfUse.setVisibility(View.INVISIBLE);
      }
    }

    // The screen starts in confirmation mode, which sets the button text to submit and hides the
    // terms panel.
    setTermsVisible(false);

    // Only on the first step: the self-issued row shows when the issuance type equals
    // "self-issued" in any case, and the data privacy row shows unless expired equals "true" in
    // any case. Later steps hide both rows.
    if (isFirstStep) {
      Card issuedCard = mCard;
      if (StringsKt.equals(issuedCard != null ? issuedCard.getIssuanceType() : null, "self-issued", true)) {
        mSelfIssued.setVisibility(View.VISIBLE);
      } else {
        mSelfIssued.setVisibility(View.GONE);
      }

      Card cardExpired = mCard;
      if (!StringsKt.equals(cardExpired.getExpired(), "true", true)) {
        mDataPrivacy.setVisibility(View.VISIBLE);
      } else {
        mDataPrivacy.setVisibility(View.GONE);
      }
    } else {
      mSelfIssued.setVisibility(View.GONE);
      mDataPrivacy.setVisibility(View.GONE);
    }

    // The spoken label is the button text with " Button" appended; a button reading "Submit" is
    // announced as "Submit Button".
    AppUtils.setAccessibilityDescription(
        mTextViewAddCardButton,
        new StringBuilder().append(mTextViewAddCardButton.getText()).append(" Button").toString()
    );

    return createContentView;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Request 26 with result code 27 finishes every activity in the task through finishAffinity.
    // Request 33 with any result other than RESULT_OK (-1) finishes the host activity. All other
    // request codes are ignored.
    if (requestCode != 26) {
      if (requestCode != 33) return;
      if (resultCode != -1) requireActivity().finish();
    } else if (resultCode == 27) {
      requireActivity().finishAffinity();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    // Add and save do nothing while a request is in flight. An update submits at once. An add
    // submits at once when sharing was already enabled in AppState or when the card, or the
    // template if there is no card, has no terms URL; otherwise the terms panel is shown. With
    // neither a card nor an organization, nothing happens.
    switch (menuItem.getItemId()) {
      case R.id.add_menu_item:
      case R.id.save_menu_item:
        if (!isSubmitting) {
          if (!isAddCard) {
            submitCardRequest(apiToken);
            break;
          }
          if (mCard != null) {
            AppState appState = AppState.Companion.getInstance();
            if (appState.isShareEnabled()) {
              submitCardRequest(apiToken);
              break;
            }
            Card card = mCard;
            if (AppUtils.isNullOrEmpty(card.getTncUrl())) {
              submitCardRequest(apiToken);
              break;
            }
          } else {
            if (mOrganization == null) {
              break;
            }
            AppState appState = AppState.Companion.getInstance();
            if (appState.isShareEnabled()) {
              submitCardRequest(apiToken);
              break;
            }
            Organization organization = mOrganization;
            if (AppUtils.isNullOrEmpty(organization.getCards().get(Integer.valueOf(mCardPosition)).getTermsConditions())) {
              submitCardRequest(apiToken);
              break;
            }
          }
          setTermsVisible(true);
        }
        break;

      case R.id.agree_menu_item:
        // Agreeing records the share consent in AppState before submitting, so later add attempts
        // skip the terms panel; this branch does not check isSubmitting.
        AppState appState3 = AppState.Companion.getInstance();
        appState3.setShareEnabled(true);
        submitCardRequest(apiToken);
        break;

      case R.id.delete_card:
        showDeleteCardDialog();
        break;

      default:
        break;
    }

    // Every branch falls through to the superclass, whose return value is the result.
    return super.onOptionsItemSelected(menuItem);
  }

  @Override
  public void onVisibilityChanged(boolean isVisible) {
    // Stores the reported state as the agreement flag and marks AppState as needing a refresh.
    isAgreementAccepted = isVisible;
    AppState appState = AppState.Companion.getInstance();
    appState.setRefreshNeeded(true);
  }

  /**
   * Toggles between the terms panel and the normal confirmation view. Showing the terms reads the
   * card, or the organization template at mCardPosition when there is no card.
   */
  public final void setTermsVisible(boolean visible) {
    // Views, resources and the context are used below, so nothing is done once the fragment is
    // detached.
    if (!isAdded()) return;

    if (visible) {
      // The progress stays up until the WebViewClient in loadTermsWebView sees the page finish.
      // The help icon and support layout are hidden so that only the terms panel and the bottom
      // bar remain.
      showProgress();
      getHelpIcon().setVisibility(View.GONE);
      getSupportLayout().setVisibility(View.GONE);
      mRelativeTermsCondition.setVisibility(View.VISIBLE);
      getBottomBarCard().setVisibility(View.VISIBLE);

      Context currentContext = context;
      initActionBar(currentContext, getString(R.string.terms_and_conditions_amp));

      // The URL comes from mCard, or from the organization template without a card, with the app
      // parameter and the shared query parameters appended: "<tncUrl>?app=your-app-id" followed
      // by buildQueryParams().
      String tncUrl = mCard != null ? mCard.getTncUrl()
          : mOrganization.getCards().get(Integer.valueOf(mCardPosition)).getTermsConditions();
      loadTermsWebView(mWebViewAddRequest, tncUrl + "?app=your-app-id" + AppUtils.buildQueryParams());

      // The button now reads the localized agree label, which handleSubmitAction treats as consent
      // and sends at once.
      mTextViewAddCardButton.setText(context.getResources().getString(R.string.agree_button));
      mTextViewAddCardButton.setVisibility(View.VISIBLE);
      getBottomBarCard().setVisibility(View.VISIBLE);

    } else {
      if (isAddCard) {
        mTextViewAddCardButton.setText(context.getResources().getString(R.string.submit));
        mTextViewAddCardButton.setVisibility(View.VISIBLE);
      } else {
        mTextViewAddCardButton.setText(context.getResources().getString(R.string.submit));
        mTextViewAddCardButton.setVisibility(View.VISIBLE);
      }

      // Back in confirmation mode the help section is rebuilt from the card's support info, and
      // the data privacy commitment is shown or hidden again for the add or update mode.
      mRelativeTermsCondition.setVisibility(View.GONE);
      getBottomBarCard().setVisibility(View.VISIBLE);

      if (mCard != null) {
        updateHelpSection(mCard.getSupport());
      }
      hideDataPrivacyCommitment(context, isAddCard);
    }
  }

  @Override
  public void onEnabledChanged(boolean isEnabled) {
    // The flag follows the reported state; only the true case changes views, showing the support
    // layout and dimming the button.
    isSubmitting = isEnabled;
    if (!isEnabled) return;

    getSupportLayout().setVisibility(View.VISIBLE);
    mTextViewAddCardButton.setAlpha(0.5f);
  }

  private void initializeFragmentData() {
    // A new session id is made on each load; updateSignatureVisibility compares it, ignoring case,
    // with the add-signature string.
    sessionId = CardDetailFragment.Companion.generateSessionId();
    Context currentContext = context;
    setStepName(currentContext.getResources().getString(R.string.confirm_your_information));
    readArguments();

    Card card = mCard;
    if (card != null) {
      String templateId = card.getTemplateId();
      cardTemplateId = templateId;

      cardId = mCard.getCardId();

      String str = mCard.getCardName();
      Locale locale = Locale.ROOT;
      // Locale.ROOT keeps the upper-casing independent of the device language, so letters such as
      // "i" do not change under locale-specific rules.
      String upperCase = str.toUpperCase(locale);
      mTemplateName = upperCase;

      instituteName = mCard.getCardTitle();

      organisationType = mCard.getOrganization();

      updateHelpSection(mCard.getSupport());

      Context updatedContext = context;
      setStepName(updatedContext.getResources().getString(R.string.confirm_your_information));
    }

    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
    mRvConfirmationFields.setLayoutManager(linearLayoutManager);

    // The field adapter is built only for a non-null field list and shows labels in the language
    // of the card design.
    ArrayList<CardField> fields = mCard.getFields();
    cardFields = fields;
    if (fields != null) {
      cardFieldAdapter = new CardDetailFormAdapter(
          context, true, fields, false, false, mCard.getCardDesign().getLanguage()
      );
      mRvConfirmationFields.setAdapter(cardFieldAdapter);
    }

    // Each field whose type is "picture" and whose key is "thumb" (in any case) overwrites the
    // URL, so the last such field in the list supplies the photo.
    for (CardField field : mCard.getFields()) {
      if (StringsKt.equals(field.getFieldType(), "picture", true) &&
          StringsKt.equals(field.getFieldKey(), "thumb", true)) {
        mCardImageUrl = field.getFieldValue();
      }
    }

    Context hideContext = context;
    hideDataPrivacyCommitment(hideContext, isAddCard);

    // When expired equals "false" in any case, the photo is loaded. Any other value loads it only
    // when the design's cardActive is non-null and true, so an expired, inactive card shows no
    // photo.
    if (!StringsKt.equals(mCard.getExpired(), "false", true)) {
      if (mCard.getCardDesign().getCardActive() != null) {
        Boolean cardActive = mCard.getCardDesign().getCardActive();
        if (cardActive) {
          loadProfileImage();
        }
      }
    } else {
      loadProfileImage();
    }

    updateSignatureVisibility();

    // Each header text view is set only for a non-empty value, so an empty value keeps the
    // layout's default text.
    if (!instituteName.equals("")) {
      mTvInstituteName.setText(instituteName);
    }
    if (!organisationType.equals("")) {
      mTvOrganisationType.setText(organisationType);
    }
    if (!mTemplateName.equals("")) {
      mTvTemplateName.setText(mTemplateName);
    }

    // For updates, the not-editable card message is posted 100 ms later and shown only if the
    // fragment is still attached then; the agreement flag is read when the message runs, not when
    // it is posted.
    if (!isAddCard) {
      new Handler().postDelayed(() -> {
        if (isAdded()) {
          AppUtils.showNotEditableCardMessage(getActivity(), mCard, true, isAgreementAccepted, CardCreateFragment.this);
        }
      }, 100L);
    }

    Context localizedContext = context;
    // The institution and signature labels come from resources localized to the card design's
    // language, not the device language.
    mLabelInstitute.setText(
        AppUtils.createLocalizedResources(localizedContext, mCard.getCardDesign().getLanguage())
            .getString(R.string.institution)
    );
    mTxtSignatureLabel.setText(
        AppUtils.createLocalizedResources(context, mCard.getCardDesign().getLanguage())
            .getString(R.string.digital_signature)
    );
  }

  private void readArguments() {
    // Without arguments nothing is read and mCard, mOrganization and the flags keep their current
    // values.
    if (getArguments() == null) return;

    mCardPosition = requireArguments().getString("SELECT_DATA_POSITION");
    mOrganization = requireArguments().getParcelable("ORGANIZATION_MODEL");
    mCard = requireArguments().getParcelable("CARD");
    isAddCard = requireArguments().getBoolean("ADD_CARD");
    setInvitation(requireArguments().getBoolean("IS_DEEP_LINK"));

    // For updates the card id is saved to preferences under CARD_ID.
    if (!isAddCard) {
      sharedPreferences.saveValue(context, "CARD_ID", mCard.getCardId());
    }

    if (getArguments() != null) {
      String token = apiToken;
      if (token == null || StringsKt.equals(token, "", true)) {
        apiToken = requireArguments().getString("API_TOKEN");
      }
    }

    // The key is checked first so that a missing IS_FIRST_STEP leaves isFirstStep unchanged
    // instead of resetting it to false.
    if (requireArguments().containsKey("IS_FIRST_STEP")) {
      isFirstStep = requireArguments().getBoolean("IS_FIRST_STEP");
    }
  }

  private void openDataPrivacy() {
    requireActivity().startActivity(new Intent(getActivity(), DataPrivacyActivity.class));
  }

  private void submitCardRequest(String token) {
    // Sends the issue request for cardId and cardTemplateId with the given token, the stored
    // USER_TOKEN, DEVICE_TOKEN and DEFAULT_REGION preferences, an empty extra-field list and the
    // "confirm-update" action, passing this fragment as the listener.
    cardRequestSender.issueCard(
        context, "your-app-id", AppUtils.getAppVersionString(context, false),
        context.getResources().getString(R.string.app_type), getSourceType(),
        token, cardId, cardTemplateId,
        sharedPreferences.getValue(context, "USER_TOKEN"),
        sharedPreferences.getValue(context, "DEVICE_TOKEN"),
        new ArrayList<>(), this, "confirm-update", 2, null, null,
        sharedPreferences.getValue(getContext(), "DEFAULT_REGION")
    );
  }

  private void handleSubmitAction(String action) {
    // The action is the button's current text. Literal or localized submit, add-card and
    // update-card labels go through the submit gate below. "AGREE" or the localized agree label
    // records consent and submits at once. Any other text does nothing. After
    // setTermsVisible(true), for example, the agree text submits directly.
    switch (action) {
      case "SUBMIT":
      case "ADD CARD":
      case "UPDATE CARD":
        break;
      default:
        if (action.equals(getString(R.string.submit)) ||
            action.equals(getString(R.string.add_card)) ||
            action.equals(getString(R.string.update_card_capital))) {
          break;
        } else if (action.equals("AGREE") ||
            action.equals(getString(R.string.agree_button))) {
          AppState appState = AppState.Companion.getInstance();
          appState.setShareEnabled(true);
          submitCardRequest(apiToken);
          return;
        } else {
          return;
        }
    }

    // The gate below follows the same order as the add/save menu branch: skip while submitting,
    // submit updates directly, and for adds show the terms unless consent already exists or no
    // terms URL is set.
    if (isSubmitting) return;

    if (!isAddCard) {
      submitCardRequest(apiToken);
      return;
    }

    if (mCard != null) {
      AppState appState = AppState.Companion.getInstance();
      if (appState.isShareEnabled()) {
        submitCardRequest(apiToken);
      } else {
        Card card = mCard;
        if (!AppUtils.isNullOrEmpty(card.getTncUrl())) {
          setTermsVisible(true);
        } else {
          submitCardRequest(apiToken);
        }
      }
    } else {
      if (mOrganization == null) return;

      AppState appState = AppState.Companion.getInstance();
      if (appState.isShareEnabled()) {
        submitCardRequest(apiToken);
      } else {
        Organization organization = mOrganization;
        if (!AppUtils.isNullOrEmpty(organization.getCards().get(Integer.valueOf(mCardPosition)).getTermsConditions())) {
          setTermsVisible(true);
        } else {
          submitCardRequest(apiToken);
        }
      }
    }
  }

  private boolean popBackStack() {
    try {
      // An empty fragment list counts as done. Otherwise popBackStack(null, 1) with
      // POP_BACK_STACK_INCLUSIVE removes every entry on the back stack. Any exception is logged
      // and reported as false.
      FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();

      List<Fragment> fragments = fragmentManager.getFragments();

      if (fragments.size() == 0) {
        return true;
      }

      fragmentManager.popBackStack(null, 1);
      return true;
    } catch (Exception exception) {
      ErrorLogger.INSTANCE.logException(exception);
      return false;
    }
  }

  private void setupPrivacyLink() {
    // The parent registers this fragment as a click listener for its own views, and the privacy
    // link separately opens the data privacy activity.
    setClickListeners(this);
    tvPrivacyClickHere.setOnClickListener(view -> openDataPrivacy());
  }

  private void enableVerticalScrollBar() {
    try {
      // Any exception here, such as the scroll view not being found, is swallowed so that building
      // the content view goes on.
      nestedScrollView.setVerticalScrollBarEnabled(true);
    } catch (Exception ignored) {
    }
  }

  private void loadProfileImage() {
    if (!AppUtils.isNullOrEmpty(mCardImageUrl)) {
      // Posting defers the load until the view has been laid out, so the height and width read in
      // loadProfileImageBitmap are measured sizes rather than 0; without a URL the whole photo
      // block is removed.
      mImageViewProfileImage.post(() -> loadProfileImageBitmap(this));
    } else {
      mLayoutConfirmPageCardImage.setVisibility(View.GONE);
    }
  }

  /**
   * Listener handed to the image loader; both callbacks are empty, so a finished or cleared load
   * triggers nothing further here.
   */
  public static final class BitmapCallback implements ImageLoader.ImageLoadListener {
    BitmapCallback() {
    }

    @Override
    public void onLoadCleared() {
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
    }
  }

  @SuppressLint("SetJavaScriptEnabled")
  private void loadTermsWebView(WebView webView, String url) {
    webView.getSettings();
    // Multiple-window support, together with automatic window opening below, lets the page's
    // new-window requests reach the chrome client from AppUtils.
    webView.getSettings().setSupportMultipleWindows(true);
    webView.setWebChromeClient(AppUtils.createWebChromeClient());

    // Each page start shows a cancelable loading indicator and each page finish hides it,
    // including the one raised by setTermsVisible.
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        hideProgress();
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        showLoading();
        setProgressCancelable(true);
      }
    });

    // LOAD_DEFAULT (-1) is used when online; offline it switches to LOAD_CACHE_ELSE_NETWORK (1) so
    // a cached copy of the terms can still be shown.
    webView.getSettings().setCacheMode(-1);
    if (!AppUtils.isNetworkConnected(getActivity())) {
      webView.getSettings().setCacheMode(1);
    }

    // JavaScript and automatic window opening are enabled for the terms page. New-window requests
    // go to the chrome client from AppUtils.
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.loadUrl(url);
  }

  private static void popBackStackAfterDelay(CardCreateFragment fragment) {
    // Sets the banner flag in AppState before clearing the back stack; it runs one second after
    // the card limit error.
    AppState appState = AppState.Companion.getInstance();
    appState.setBannerVisible(true);
    fragment.popBackStack();
  }

  private void showDeleteCardDialog() {
    // Confirming starts email verification for the current card, with the stored EMAIL_ID, the
    // device id and this fragment as both listeners; the text, item and cancel callbacks do
    // nothing.
    new MessageDialog(
        getActivity(),
        getResources().getString(R.string.delete_card),
        getResources().getString(R.string.are_you_sure_you_want_to_delete_),
        getResources().getString(R.string.yes_continue),
        getResources().getString(R.string.no_thanks),
        new UpdateDialogCallback() {
          @Override
          public void onConfirm() {
            IdCardController cardController = presenter;
            FragmentActivity activity = getActivity();
            SharedPreferenceData preferenceData = sharedPreferences;
            AuthPresenter authInfo = userInfo;
            String appName = "your-app-id";
            String appVersion = AppUtils.getAppVersionString(getActivity(), false);
            String appType = getResources().getString(R.string.app_type);
            String emailId = sharedPreferences.getValue(getActivity(), "EMAIL_ID");
            DeviceIdProvider deviceIdProvider = new DeviceIdProvider();
            String deviceId = deviceIdProvider.getDeviceId(requireActivity());
            // The card id is read when the user confirms, so mCard must be set by then.
            String cardId = mCard.getCardId();

            cardController.startEmailVerification(
                activity,
                preferenceData,
                authInfo,
                appName,
                appVersion,
                appType,
                emailId,
                deviceId,
                cardId,
                getCoordinatorLayout(),
                CardCreateFragment.this,
                CardCreateFragment.this
            );
          }


          @Override
          public void onTextInput(CharSequence input) {
          }

          @Override
          public void onItemSelected(int position, String selectData, String selectDataUrl, Organization organization) {
          }

          @Override
          public void onCancel() {
          }
        }
    );
  }

  private void showHelpScreen() {
    AppUtils.hideKeyboardFromFocus(context);
    // shouldRefresh makes createContentView load the data again when the user comes back from the
    // help screen.
    shouldRefresh = true;

    // With a card, the help screen uses its support contact, organization name and feedback URL.
    // Otherwise it uses the template's support contact at mCardPosition and the organization name,
    // with an empty feedback URL.
    if (mCard != null) {
      ContactInfo card = mCard.getSupport();
      HelpContactInfoFragment helpContactInfoFragment = new HelpContactInfoFragment();
      Bundle bundle = new Bundle();
      String organization = mCard.getOrganization();
      String feedbackUrl = mCard.getFeedbackUrl();
      String str = HelpContactInfoFragment.defaultHeading;
      AppUtils.openSupportFragment(
          helpContactInfoFragment,
          requireActivity(), bundle, card, organization, feedbackUrl, str
      );
      return;
    }

    if (mOrganization != null) {
      HelpContactInfoFragment helpContactInfoFragment2 = new HelpContactInfoFragment();
      Bundle bundle2 = new Bundle();
      Organization organization2 = mOrganization;
      ContactInfo organization3 = organization2.getCards().get(Integer.valueOf(mCardPosition)).getSupport();
      Organization organization4 = mOrganization;
      String name = organization4.getName();
      String heading = HelpContactInfoFragment.defaultHeading;
      AppUtils.openSupportFragment(
          helpContactInfoFragment2,
          requireActivity(), bundle2, organization3, name, "", heading
      );
    }
  }

  private void showIssuanceType() {
    AppUtils.hideKeyboardFromFocus(context);
    shouldRefresh = true;

    // The learn-more screen receives the issuance type under CARD_ISSUANCE_TYPE, taken from the
    // card, or from the template at mCardPosition when there is no card.
    if (mCard != null) {
      LearnMoreFragment learnMoreFragment = new LearnMoreFragment();
      FragmentActivity activity = requireActivity();
      String screenName = LearnMoreFragment.screenName;
      Bundle bundle = new Bundle();
      String issuanceType = mCard.getIssuanceType();
      AppUtils.openFragmentWithExtra(
          learnMoreFragment,
          activity, screenName, bundle, "CARD_ISSUANCE_TYPE", issuanceType
      );
      return;
    }

    if (mOrganization != null) {
      LearnMoreFragment learnMoreFragment2 = new LearnMoreFragment();
      FragmentActivity activity2 = requireActivity();
      String screenName2 = LearnMoreFragment.screenName;
      Bundle bundle2 = new Bundle();
      Organization organization2 = mOrganization;
      String issuanceTypeFromCard = organization2.getCards().get(Integer.valueOf(mCardPosition)).getIssuanceType();
      AppUtils.openFragmentWithExtra(
          learnMoreFragment2,
          activity2, screenName2, bundle2, "CARD_ISSUANCE_TYPE", issuanceTypeFromCard
      );
    }
  }

  private void updateSignatureVisibility() {
    Context context = this.context;
    try {
      // The signature block is shown when a digital signature exists, or when the session id
      // matches the add-signature string and a saved signature exists; otherwise both the image
      // and its label are hidden.
      if ((StringsKt.equals(sessionId, context.getResources().getString(R.string.add_your_signature), true) &&
          signatureHelper.hasSavedSignature(context, sharedPreferences)) ||
          signatureHelper.hasDigitalSignature(context, sharedPreferences)) {

        mImageViewDigitalSignatureVertical.setVisibility(View.VISIBLE);
        mTxtSignatureLabel.setVisibility(View.VISIBLE);

        // When both kinds exist, or only the digital one, the bitmap is loaded with the last flag
        // true; with only a saved signature it is false. A null bitmap leaves the image view
        // unchanged.
        if (signatureHelper.hasSavedSignature(getActivity(), sharedPreferences) &&
            signatureHelper.hasDigitalSignature(getActivity(), sharedPreferences)) {
          final Bitmap signatureBitmap = signatureHelper.loadSignatureBitmap(context, sharedPreferences, 2, true);
          if (signatureBitmap != null) {
            mImageViewDigitalSignatureVertical.setImageBitmap(signatureBitmap);
          }
        } else if (signatureHelper.hasSavedSignature(getActivity(), sharedPreferences)) {
          final Bitmap signatureBitmap = signatureHelper.loadSignatureBitmap(context, sharedPreferences, 2, false);
          if (signatureBitmap != null) {
            mImageViewDigitalSignatureVertical.setImageBitmap(signatureBitmap);
          }
        } else if (signatureHelper.hasDigitalSignature(getActivity(), sharedPreferences)) {
          final Bitmap signatureBitmap = signatureHelper.loadSignatureBitmap(context, sharedPreferences, 2, true);
          if (signatureBitmap != null) {
            mImageViewDigitalSignatureVertical.setImageBitmap(signatureBitmap);
          }
        }
      } else {
        mImageViewDigitalSignatureVertical.setVisibility(View.GONE);
        mTxtSignatureLabel.setVisibility(View.GONE);
      }
    } catch (Exception e) {
      // Any failure while checking or loading is logged and leaves the views as they were.
      ErrorLogger.INSTANCE.logException(e);
    }
  }


  /**
   * Loads the card photo into the profile image view at the view's measured size.
   */
  private static void loadProfileImageBitmap(CardCreateFragment fragment) {
    // Height and width are read when this runs, which is after layout because loadProfileImage
    // posts it to the view.
    ImageLoader loader = ImageLoader.getInstance();
    loader.load(fragment.mCardImageUrl, fragment.mImageViewProfileImage,
        fragment.mImageViewProfileImage.getHeight(),
        fragment.mImageViewProfileImage.getWidth(), 0,
        new CardCreateFragment.BitmapCallback());
  }


  @Subscribe
  public final void onCardDetailErrorEvent(CardDetailErrorEvent cardDetailErrorEvent) {
    // For skippable error codes, a non-empty SUCCESS_DASHBOARD preference hands the error to the
    // logout handler, and otherwise only a snackbar is shown.
    if (new ErrorMessages().getSkippableErrorCodes().contains(cardDetailErrorEvent.getErrorCode())) {
      CharSequence value = sharedPreferences.getValue(context, "SUCCESS_DASHBOARD");
      if (value.length() > 0) {
        AppUtils.handleLogoutByMessage(context, sharedPreferences, cardDetailErrorEvent.getErrorCode(), cardDetailErrorEvent.getErrorMessage());
      } else {
        String messageFromAsset2 = ErrorMessages.getErrorMessage(context, cardDetailErrorEvent.getErrorCode(), cardDetailErrorEvent.getErrorMessage());
        showSnackbar(messageFromAsset2, true);
      }
    } else {
      // For other codes the localized message is shown. Code GE042 with exactly the message
      // "Maximum card limit was reached." (in any case) leaves the screen after one second; every
      // other error returns to the confirmation view.
      String messageFromAsset = ErrorMessages.getErrorMessage(context, cardDetailErrorEvent.getErrorCode(), cardDetailErrorEvent.getErrorMessage());
      showSnackbar(messageFromAsset, true);
      if (StringsKt.equals(cardDetailErrorEvent.getErrorCode(), "GE042", true) && StringsKt.equals(cardDetailErrorEvent.getErrorMessage(), "Maximum card limit was reached.", true)) {
        new Handler().postDelayed(() -> CardCreateFragment.popBackStackAfterDelay(CardCreateFragment.this), 1000L);
      } else {
        setTermsVisible(false);
      }
    }
  }

  @Subscribe
  public final void onCheckUserErrorEvent(CheckUserErrorEvent errorEvent) {
    // Both user-check results are passed on unchanged to the controller.
    presenter.onCardCheckResult(errorEvent);
  }

  @Subscribe
  public final void onCheckUserServerEvent(CheckUserSuccessEvent successEvent) {
    presenter.onAuthTokenResult(successEvent);
  }

  @Override
  public void onClick(View v) {
    if (!isAdded()) return;

    switch (v.getId()) {
      case R.id.text_terms_use: {
        shouldRefresh = true;
        // Nothing opens unless the template or the card has a terms URL. The template's URL wins
        // when both exist, and the browser gets the same app and query suffix as the in-page terms
        // view.
        if ((mOrganization == null ||
                AppUtils.isNullOrEmpty(mOrganization.getCards().get(Integer.valueOf(mCardPosition)).getTermsConditions())) &&
            (mCard == null || AppUtils.isNullOrEmpty(mCard.getTncUrl()))) {
          break;
        }

        String termsUrl;
        if (mOrganization != null &&
            !AppUtils.isNullOrEmpty(mOrganization.getCards().get(Integer.valueOf(mCardPosition)).getTermsConditions())) {
          termsUrl = mOrganization.getCards().get(Integer.valueOf(mCardPosition)).getTermsConditions();
        } else {
          termsUrl = mCard.getTncUrl();
        }

        String fullUrl = termsUrl + "?app=your-app-id" + AppUtils.buildQueryParams();
        AppUtils.openUrlInBrowser(getActivity(), fullUrl);
        break;
      }

      case R.id.tv_issued_type:
        showIssuanceType();
        break;

      case R.id.help_icon:
        // The help icon responds only while it is visible, since setTermsVisible hides it while
        // the terms are shown.
        if (v.getVisibility() == View.VISIBLE) {
          showHelpScreen();
        }
        break;

      case R.id.delete_icon:
        showDeleteCardDialog();
        break;

      case R.id.add_card_button:
        // The button's current label, submit or agree, picks the action in handleSubmitAction.
        handleSubmitAction(mTextViewAddCardButton.getText().toString());
        break;

      default:
        break;
    }
  }

  @Subscribe
  public final void onDeleteCardEvent(final UnlinkResult unlinkResult) {
    // Unlink results and failures are passed on to the controller, which handles the delete flow
    // after email verification.
    presenter.onVerifyEmailResult(unlinkResult);
  }

  @Subscribe
  public final void onDeleteCardEventError(final DeleteCardErrorEvent deleteCardErrorEvent) {
    presenter.onEmailVerifyFailure(deleteCardErrorEvent);
  }

  @Subscribe
  public final void onIssueCardServerErrorEvent(CardIssueResult cardIssueResult) {
    // The screen goes back to confirmation mode before the first error message is read. An empty
    // or missing error list throws and is ignored, so only the reset happens.
    setTermsVisible(false);
    try {
      String errorMessage = cardIssueResult.getErrors().get(0).getErrorMessage();
      showSnackbar(errorMessage, true);
    } catch (Exception ignored) {
    }
  }

  @Subscribe
  public final void onIssueCardServerEvent(CardResult cardResult) {
    // Only a "success" status (in any case) acts; any other status changes nothing. On success the
    // passcode flag is cleared, the organization is dropped and the email, phone and data saver
    // flags are set in AppState.
    if (StringsKt.equals(cardResult.getResponse().getStatus(), "success", true)) {
      AppState.Companion.getInstance().setPasscodeRequired(false);
      mOrganization = null;

      AppState appState = AppState.Companion.getInstance();
      appState.setEmailVerified(true);

      AppState.Companion.getInstance().setPhoneVerified(true);
      AppState.Companion.getInstance().setDataSaver(true);

      Boolean signatureEnabled = cardResult.getResponse().getCard().getCardDesign().getSignature();

      // When the issued card's design has signatures enabled, the signature is saved under the new
      // card's id.
      if (signatureEnabled) {
        signatureHelper.saveSignature(context,
            cardResult.getResponse().getCard().getCardId());
      }

      String str = ActivityUtils.getTopActivityName(context);
      // From the welcome add-card activity the dashboard is started and that activity is finished;
      // from anywhere else the whole back stack is popped.
      if (StringsKt.equals(str,
          "com.dorbedex.dorbedex.WelcomeAddIdCard",
          true)) {
        AppUtils.startActivityAndFinish(getActivity(),
            DashboardNativeActivity.class,
            null, true);
      } else {
        popBackStack();
      }
    }
  }

}
