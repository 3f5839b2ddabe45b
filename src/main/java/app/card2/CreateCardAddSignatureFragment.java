/*
 * Runs the signature step of the card create and update flows: it shows the card's institution,
 * organization and type, shows or asks for a drawn or typed signature, and then either opens the
 * next card screen or saves the signature. createContentView builds the helpers, reads the
 * arguments through populateCardDetails, sets which views are visible and then calls
 * ensureSignatureReady, which decides whether a typed signature survives and which signature image
 * to show. Taps go through onClick, which allows one tap a second and then sends the next button
 * to goToSignatureStep or saveCard depending on its label. saveCard persists the signature on a
 * background task and then pops the whole back stack. Results from Otto bus events and card
 * callbacks are passed to the IdCardController.
 */
package app.card2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.dorbedex.dorbedex.AppState;
import com.dorbedex.dorbedex.DashboardNativeActivity;
import com.dorbedex.dorbedex.DataPrivacyActivity;

import app.account.Card;
import app.account.ContactInfo;
import app.card.issue.CardEventListener;
import app.database.IdeeDatabaseHelper;
import app.idcard.IdCardController;
import app.model.Organization;
import app.model.user.AuthPresenter;
import app.model.user.CheckUserErrorEvent;
import app.model.user.CheckUserSuccessEvent;
import app.util.ActivityUtils;
import app.util.AppUtils;
import app.util.DeviceIdProvider;
import app.util.MessageDialog;
import app.util.UpdateDialogCallback;

import account.AccountManager;
import account.DeleteCardErrorEvent;
import account.UnlinkResult;

import com.squareup.otto.Subscribe;

import app.account.SharedPreferenceData;
import app.signature.SignatureHelper;
import app.cardinfo.CardInfo;
import app.util.ErrorLogger;

import io.id123.unionid.R;

import java.util.Locale;
import java.util.Objects;

/**
 * Fragment that handles the 'Add signature' step on both create and update card forms
 */
public class CreateCardAddSignatureFragment extends CardDetailFragment implements View.OnClickListener, CardEventListener {

  /**
   * Also passed as the tag to the controller's unlink call in onCardError; TAG holds the same
   * value.
   */
  public static String STEP_TAG = "CreateCardAddSignatureStep";
  public static String TAG = STEP_TAG;
  /**
   * Elapsed-realtime stamp of the last accepted tap, or of the start of loading; isClickAllowed
   * compares against it.
   */
  private long lastClickTime;

  // SELECTED CARD POSITION
  private String selectedPosition = "";
  /**
   * The card is described by up to three sources. Most lookups try card first, then the
   * organization's card at the index parsed from selectedPosition, then cardInfo.
   */
  private Organization organization;
  private CardInfo cardInfo;
  private Card card;

  /**
   * Set from card or cardInfo in populateCardDetails and shown only when non-empty; typeName is
   * stored upper-cased.
   */
  private String instituteName;
  private String templateName;
  private String typeName;

  private Toolbar toolbar;
  private NestedScrollView scrollView;
  private TextView instituteNameView,
      organisationTypeView,
      templateNameView,
      privacyTextView,
      nextButton,
      changeSignatureButton,
      institutionLabel;
  private LinearLayout updateLayout, signatureImageLayout, addSignatureLayout,
      issuedTypeLayout3, dataPrivacyLayout4;

  private ImageView signatureImageView;
  private TextView termsTextView;
  private SignatureHelper signatureHelper;
  private IdCardController presenter;
  private SharedPreferenceData preferences;
  private AccountManager cardRequestData;
  private AuthPresenter authManager;
  private String stepTitle;
  private Context context;
  /**
   * Starts empty so readArguments takes the token from the arguments, but a token that is already
   * set is kept on later reads.
   */
  private String apiToken = "";

  /**
   * Cleared the first time the saved signature is loaded, so refreshSignatureImage reads the
   * stored bitmap at most once per fragment instance.
   */
  private boolean shouldLoadSignature = true;
  /**
   * True when creating a card; false when updating, which requires card to be present and makes
   * the save label possible.
   */
  private boolean addCard;
  private boolean wasCreated;
  private Menu menu;
  /**
   * Set before leaving for help, learn-more or terms screens, so that createContentView
   * repopulates the details when the view is rebuilt on return.
   */
  private boolean needsRefresh;
  /**
   * Read only when the arguments contain the key; it controls whether the issuance-type and
   * data-privacy sections appear.
   */
  private boolean isFirstStep = false;

  /**
   * Discards a typed signature unless the step title is one of the three signature or confirm
   * titles, then redraws the signature area. stepTitle is assigned only in populateCardDetails. If
   * that has not run, stepTitle is null, the comparison throws, and the catch path resets the
   * signature instead.
   */
  private void ensureSignatureReady() {
    try {
      // All three comparisons ignore case and use the app's own resources, so the titles must
      // match those strings exactly apart from case.
      if ((!stepTitle.equalsIgnoreCase(context.getResources().getString(R.string.confirm_your_information)))
          && (!stepTitle.equalsIgnoreCase(context.getResources().getString(R.string.add_your_signature)))
          && (!stepTitle.equalsIgnoreCase(context.getResources().getString(R.string.update_your_signature)))) {
        if (signatureHelper.hasTypedSignature(context, preferences)) {
          signatureHelper.resetSignature(getActivity(), preferences, true);
        }
      }
      refreshSignatureImage();
    } catch (Exception e) {
      // Any failure ends with the typed signature reset and the image refreshed, so the screen
      // never keeps a half-loaded signature.
      ErrorLogger.log(e);
      signatureHelper.resetSignature(getActivity(), preferences, true);
      refreshSignatureImage();
    }
  }

  /**
   * Copies the navigation arguments into fields. It must run after preferences is created, because
   * the update path writes to it. When there are no arguments, every field keeps its default.
   */
  private void readArguments() {
    if (getArguments() != null) {
      selectedPosition = getArguments().getString("SELECT_DATA_POSITION");
      organization = getArguments().getParcelable("ORGANIZATION_MODEL");
      cardInfo = getArguments().getParcelable("CARD_INFO_CARD");
      card = getArguments().getParcelable("CARD");
      addCard = getArguments().getBoolean("ADD_CARD");
      super.setInvitation(getArguments().getBoolean("IS_DEEP_LINK"));
      // In update mode the card id is stored under CARD_ID, and card is dereferenced here, so
      // update arguments must include CARD.
      if (!addCard) {
        if (getActivity() != null) {
          preferences.setValue(context, "CARD_ID", card.getCardId());
        }
      }
      if (getArguments() != null) {
        // A null or empty token is replaced from the arguments; a token that is already set is
        // left alone.
        if (apiToken == null || apiToken.equalsIgnoreCase("")) {
          apiToken = getArguments().getString("API_TOKEN");
        }
      }
      // Without this key the flag stays false, which hides both optional sections in
      // createContentView.
      if(getArguments().containsKey("IS_FIRST_STEP")) {
        isFirstStep = getArguments().getBoolean("IS_FIRST_STEP");
      }

    }
  }

  /**
   * Confirmation dialog with yes and no buttons. Only the positive button does anything;
   * dismissing or answering no does nothing.
   */
  private void showDeleteCardDialog() {
    new MessageDialog(
        getActivity(),
        getResources().getString(R.string.delete_card),
        getResources().getString(R.string.are_you_sure_you_want_to_delete_),
        getResources().getString(R.string.yes_continue),
        getResources().getString(R.string.no_thanks),
        new UpdateDialogCallback() {
          @Override
          public void onResult(
              int statusCode, String errorMessage, String latestAppVersion, Organization orgModel) {

          }

          @Override
          public void onMessage(CharSequence message) {}

          @Override
          public void onPositive() {

            // Starts email verification for the card, passing the device id and the stored email.
            // This fragment is passed as both listener arguments. It needs card to be non-null.
            presenter.startEmailVerification(
                getActivity(), preferences, authManager,
                "unionid123", AppUtils.getAppVersionString(getActivity(),false),getResources().getString(R.string.app_type),
                preferences.getValue(getActivity(), "EMAIL_ID"),
                new DeviceIdProvider().getDeviceId(Objects.requireNonNull(getActivity())), card.getCardId(), getCoordinatorLayout(),
                CreateCardAddSignatureFragment.this, CreateCardAddSignatureFragment.this);
          }

          @Override
          public void onNegative() {}
        });
  }

  /**
   * Opens the support screen using contact data from the first source that exists: card, then the
   * organization's selected card, then cardInfo.
   */
  private void openHelpScreen() {
    AppUtils.hideKeyboardFromFocus(context);
    // Marks the step for repopulation when the user comes back from support.
    needsRefresh = true;
    if (card != null) {
      HelpContactInfoFragment helpContactInfoFragment = new HelpContactInfoFragment();
      AppUtils.openSupportFragment(
          helpContactInfoFragment,
          Objects.requireNonNull(getActivity()),
          new Bundle(),
          card.getSupport(),
          card.getOrganization(),
          card.getCardFeedbackUrl(),
          HelpContactInfoFragment.defaultHeading);
    } else if (organization != null) {
      HelpContactInfoFragment helpContactInfoFragment = new HelpContactInfoFragment();
      // selectedPosition is parsed as a list index; for example "2" selects
      // organization.getCards().get(2). No feedback URL is available on this path, so an empty
      // string is passed.
      AppUtils.openSupportFragment(
          helpContactInfoFragment,
          Objects.requireNonNull(getActivity()),
          new Bundle(),
          organization.getCards().get(Integer.valueOf(selectedPosition)).getSupport(),
          organization.getName(),
          "",
          HelpContactInfoFragment.defaultHeading);
    } else {
      HelpContactInfoFragment helpContactInfoFragment = new HelpContactInfoFragment();
      AppUtils.openSupportFragment(
          helpContactInfoFragment,
          Objects.requireNonNull(getActivity()),
          new Bundle(),
          cardInfo.getContactInfo(),
          cardInfo.getOrganization(),
          cardInfo.getFeedbackUrl(),
          HelpContactInfoFragment.defaultHeading);
    }
  }

  /**
   * Opens the learn-more screen for the issuance type, choosing the source in the same order as
   * openHelpScreen and setting needsRefresh for the same reason.
   */
  private void openIssuedTypeScreen() {
    AppUtils.hideKeyboardFromFocus(context);
    needsRefresh = true;
    if (card != null) {
      LearnMoreFragment learnMoreFragment = new LearnMoreFragment();
      AppUtils.openFragmentWithExtra(
              learnMoreFragment,
              Objects.requireNonNull(getActivity()),
              LearnMoreFragment.screenName,
              new Bundle(),
              "CARD_ISSUANCE_TYPE",
              card.getIssuanceType());
    } else if (organization != null) {
      LearnMoreFragment learnMoreFragment = new LearnMoreFragment();
      AppUtils.openFragmentWithExtra(
              learnMoreFragment,
              Objects.requireNonNull(getActivity()),
              LearnMoreFragment.screenName,
              new Bundle(),
              "CARD_ISSUANCE_TYPE",
              organization.getCards().get(Integer.valueOf(selectedPosition)).getIssuanceType());

    } else {
      LearnMoreFragment learnMoreFragment = new LearnMoreFragment();
      AppUtils.openFragmentWithExtra(
              learnMoreFragment,
              Objects.requireNonNull(getActivity()),
              LearnMoreFragment.screenName,
              new Bundle(),
              "CARD_ISSUANCE_TYPE",
              cardInfo.getIssuanceType());    }
  }

  /**
   * Wraps the privacy text in a builder and puts an underline span across its full length before
   * setting it back on the view.
   */
  private void underlinePrivacyLink() {
    SpannableStringBuilder ssb = new SpannableStringBuilder(privacyTextView.getText());
    int length = ssb.length();
    UnderlineSpan underlineSpan = new UnderlineSpan();
    ssb.setSpan(underlineSpan, 0, privacyTextView.getText().length(), 0);
    ssb.setSpan(Typeface.BOLD, length, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    privacyTextView.setText(ssb);
  }

  /**
   * Opens the data-privacy screen as a separate activity; the view argument is unused.
   */
  private void openDataPrivacy(View view) {
    Intent intent = new Intent(requireActivity(), DataPrivacyActivity.class);
    requireActivity().startActivity(intent);
  }

  /**
   * Moves to CardCreateFragment with the same card data and token when a signature is available.
   * Otherwise it shows a dialog that asks for a signature, and tapping OK does nothing more.
   */
  private void goToSignatureStep() {
    // A signature already saved for an existing card is enough to continue, even if no drawn or
    // typed signature is held in preferences.
    if (card != null && card.getCardId() != null && signatureHelper.hasSavedSignature(context, card.getCardId())) {
      CardCreateFragment createCardSuccessFragment =
          new CardCreateFragment();
      AppUtils.openCardFragmentNoCardName(
          createCardSuccessFragment,
          Objects.requireNonNull(getActivity()),
          CardCreateFragment.fragmentTag,
          new Bundle(),
          0,
          organization,
          cardInfo,
          card,
          apiToken,
          addCard,isInvitation(), false);
    } else if (signatureHelper != null) {
      // If either drawn or typed signature exists, allow progression.
      if (signatureHelper.hasDrawSignature(getActivity(), preferences)) {
        if (signatureHelper.hasTypedSignature(getActivity(), preferences)) {
          CardCreateFragment createCardSuccessFragment =
              new CardCreateFragment();
          AppUtils.openCardFragmentNoCardName(
              createCardSuccessFragment,
              Objects.requireNonNull(getActivity()),
              CardCreateFragment.fragmentTag,
              new Bundle(),
              0,
              organization,
              cardInfo,
              card,
              apiToken,
              addCard,isInvitation(), false);
        } else if (signatureHelper.hasDrawSignature(getActivity(), preferences)) {
          CardCreateFragment createCardSuccessFragment =
              new CardCreateFragment();
          AppUtils.openCardFragmentNoCardName(
              createCardSuccessFragment,
              Objects.requireNonNull(getActivity()),
              CardCreateFragment.fragmentTag,
              new Bundle(),
              0,
              organization,
              cardInfo,
              card,
              apiToken,
              addCard,isInvitation(), false);
        } else {
          new MessageDialog(
              getActivity(),
              getResources().getString(R.string.digital_signature),
              getResources().getString(R.string.please_provide_signature_for_your_card),
              getResources().getString(R.string.ok),
              new UpdateDialogCallback() {

                @Override
                public void onResult(
                    int statusCode,
                    String errorMessage,
                    String latestAppVersion,
                    Organization orgModel) {}

                @Override
                public void onMessage(CharSequence message) {}

                @Override
                public void onPositive() {}

                @Override
                public void onNegative() {}
              });
        }
      } else {
        if (signatureHelper.hasTypedSignature(getActivity(), preferences)) {
          CardCreateFragment createCardSuccessFragment =
              new CardCreateFragment();
          AppUtils.openCardFragmentNoCardName(
              createCardSuccessFragment,
              Objects.requireNonNull(getActivity()),
              CardCreateFragment.fragmentTag,
              new Bundle(),
              0,
              organization,
              cardInfo,
              card,
              apiToken,
              addCard,isInvitation(), false);
        } else {
          new MessageDialog(
              getActivity(),
              getResources().getString(R.string.digital_signature),
              getResources().getString(R.string.please_provide_signature_for_your_card),
              getResources().getString(R.string.ok),
              new UpdateDialogCallback() {

                @Override
                public void onResult(
                    int statusCode,
                    String errorMessage,
                    String latestAppVersion,
                    Organization orgModel) {}

                @Override
                public void onMessage(CharSequence message) {}

                @Override
                public void onPositive() {}

                @Override
                public void onNegative() {}
              });
        }
      }
    }
  }

  /**
   * Clears the activity's back stack. It returns true when there is nothing to pop or the pop was
   * requested, and false after logging any failure.
   */
  private boolean popBackStackSafely() {
    try {
      FragmentManager fm = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
      if (fm.getFragments().size() == 0) {
        return true;
      }
      // With a null name and the inclusive flag, every back stack entry is popped, not just this
      // step.
      fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
      return true;
    } catch (Exception ex) {
      ErrorLogger.log(ex);
      return false;
    }
  }

  /**
   * Saves the signature for the card currently being edited. Drawn plus typed, or typed alone,
   * saves with isSigned false. A drawn signature alone saves with isSigned true. With neither, the
   * user is asked for a signature.
   */
  private void saveCard() {
    if (signatureHelper != null) {
      if (signatureHelper.hasDrawSignature(getActivity(), preferences)) {
        if (signatureHelper.hasTypedSignature(getActivity(), preferences)) {
          submitCardInBackground(false);
        }else if (signatureHelper.hasDrawSignature(getActivity(), preferences)) {
          submitCardInBackground(true);
        } else {
          new MessageDialog(
              getActivity(),
              getResources().getString(R.string.digital_signature),
              getResources().getString(R.string.please_provide_signature_for_your_card),
              getResources().getString(R.string.ok),
              new UpdateDialogCallback() {

                @Override
                public void onResult(
                    int statusCode,
                    String errorMessage,
                    String latestAppVersion,
                    Organization orgModel) {}

                @Override
                public void onMessage(CharSequence message) {}

                @Override
                public void onPositive() {}

                @Override
                public void onNegative() {}
              });
        }
      } else {
        if (signatureHelper.hasTypedSignature(getActivity(), preferences)) {
          submitCardInBackground(false);
        } else {
          new MessageDialog(
              getActivity(),
              getResources().getString(R.string.digital_signature),
              getResources().getString(R.string.please_provide_signature_for_your_card),
              getResources().getString(R.string.ok),
              new UpdateDialogCallback() {

                @Override
                public void onResult(
                    int statusCode,
                    String errorMessage,
                    String latestAppVersion,
                    Organization orgModel) {}

                @Override
                public void onMessage(CharSequence message) {}

                @Override
                public void onPositive() {}

                @Override
                public void onNegative() {}
              });
        }
      }
    }
  }

  /**
   * Fills the header views from card, or from cardInfo when there is no card. It also picks the
   * step name and resolves the institution label.
   */
  private void populateCardDetails() {
    // Stamps the click timer so that taps during the first second of loading are rejected by
    // isClickAllowed.
    setLoadingState(true);
    stepTitle = companion.getStepKey();
    // The arguments must be read before card and cardInfo are inspected below; otherwise both are
    // still null.
    readArguments();
    if (card != null) {
      // Uses the default locale for upper-casing, whereas the save label uses Locale.ROOT.
      typeName = card.getCardName().toUpperCase(); // template
      instituteName = card.getCardTitle();
      templateName = card.getOrganization();
      ContactInfo contactInfo = card.getSupport();
      updateHelpSection(contactInfo);

    } else if (cardInfo != null) {
      typeName = cardInfo.getCardName().toUpperCase();
      instituteName = cardInfo.getCardTitle();
      templateName = cardInfo.getOrganization();
      ContactInfo contactInfo = cardInfo.getContactInfo();
      updateHelpSection(contactInfo);
    }

    // The step name depends on the action bar title being the add-card title.
    if (super.getCurrentActionBarTitle(requireContext()).equalsIgnoreCase(getString(R.string.add_card_header))) {
      super.setStepName(context.getResources().getString(R.string.add_your_signature));
    } else {
      super.setStepName(context.getResources().getString(R.string.update_your_signature));
    }
    super.hideDataPrivacyCommitment(context, addCard);
    // Empty or null values leave the layout's own text in place rather than blanking the view.
    if (instituteName != null && !instituteName.equals("")) {
      instituteNameView.setText(instituteName);
    }

    if (templateName != null && !templateName.equals("")) {
      organisationTypeView.setText(templateName);
    }

    if (typeName != null && !typeName.equals("")) {
      templateNameView.setText(typeName);
    }
    // With a card, the label is resolved in the card design's locale rather than the
    // app's.
    android.content.res.Resources i18nContext = card != null
        ? AppUtils.createLocalizedResources(context, card.getCardDesign().getLocale())
        : context.getResources();
    String instLabel = i18nContext.getString(R.string.institution);
    institutionLabel.setText(instLabel);
  }

  /**
   * Routes taps on the signature areas and the next button to onClick, which applies the
   * one-tap-a-second limit. The privacy link uses its own lambda and bypasses that limit.
   */
  private void bindListeners() {
    super.setClickListeners(this);
    updateLayout.setOnClickListener(this);
    changeSignatureButton.setOnClickListener(this);
    signatureImageLayout.setOnClickListener(this);
    addSignatureLayout.setOnClickListener(this);
    nextButton.setOnClickListener(this);
    privacyTextView.setOnClickListener(view -> openDataPrivacy(view));
  }

  /**
   * Chooses which signature bitmap to show, in this order: drawn plus typed, then the stored
   * signature for the card, then drawn alone, then typed alone. If none applies, the add-signature
   * prompt is shown.
   */
  private void refreshSignatureImage() {
    // Refresh and show digital signature image
    Bitmap signatureImage = null;
    boolean isCached = true;
    // When both kinds exist, the bitmap is loaded with the final flag true, the same as the
    // typed-only branch. Only the drawn-only branch passes false.
    if (signatureHelper.hasDrawSignature(getActivity(), preferences)
        && signatureHelper.hasTypedSignature(getActivity(), preferences)) {
      signatureImage =
          signatureHelper.loadSignatureBitmap(getActivity(), preferences, 1, true);
      if (signatureImage != null) signatureImageView.setImageBitmap(signatureImage);
    }
    else if (card != null
        && card.getCardId() != null
        && signatureHelper.hasSavedSignature(context, card.getCardId())&& shouldLoadSignature) {
      // The flag is cleared before loading, so a failed or missing load is not retried on later
      // refreshes.
      shouldLoadSignature = false;
      // Only load the saved bitmap when the card is stored locally.
      if (IdeeDatabaseHelper.getInstance(context).hasCard(card.getCardId())) {
        signatureImage = signatureHelper.loadSavedSignatureBitmap(getActivity(), 1, card.getCardId());
        if (signatureImage != null) signatureImageView.setImageBitmap(signatureImage);
      }else{
        // If the card is not in the local database, the method returns without changing visibility
        // or caching anything.
        return;
      }
    }
    else if (signatureHelper.hasDrawSignature(getActivity(), preferences)) {
      signatureImage = signatureHelper.loadSignatureBitmap(getActivity(), preferences, 1, false);
      if (signatureImage != null) signatureImageView.setImageBitmap(signatureImage);
    } else if (signatureHelper.hasTypedSignature(getActivity(), preferences)) {
      // Typed-only branch: the image is shown and the layouts are switched, but it returns before
      // cacheSignatureImage, so this bitmap is not cached.
      isCached = true;
      signatureImage =
          signatureHelper.loadSignatureBitmap(getActivity(), preferences, 1, isCached);
      if (signatureImage != null) signatureImageView.setImageBitmap(signatureImage);
      signatureImageLayout.setVisibility(View.VISIBLE);
      addSignatureLayout.setVisibility(View.GONE);
      changeSignatureButton.setVisibility(View.VISIBLE);
      return;
    } else {
      signatureImageLayout.setVisibility(View.GONE);
      addSignatureLayout.setVisibility(View.VISIBLE);
      changeSignatureButton.setVisibility(View.GONE);
      return;
    }

    // Reached only by the branches that load a drawn signature or the stored signature. They show
    // the image, hide the prompt and cache the bitmap, which may be null.
    signatureImageLayout.setVisibility(View.VISIBLE);
    addSignatureLayout.setVisibility(View.GONE);
    changeSignatureButton.setVisibility(View.VISIBLE);
    signatureHelper.cacheSignatureImage(getActivity(), signatureImage);
  }

  /**
   * Any exception while enabling the scrollbar is swallowed.
   */
  private void enableVerticalScrollbar() {
    // ensure vertical scratchbar is active
    try {
      scrollView.setVerticalScrollBarEnabled(true);
    } catch (Exception e) {
      // ignore
    }
  }

  /**
   * Inflates the layout, binds the views and creates the helpers in a fixed order, then sets up
   * the step. The helpers must exist before populateCardDetails and ensureSignatureReady, because
   * both use preferences and signatureHelper.
   */
  @Override
  public View createContentView(
      LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View contentView =
        inflater.inflate(R.layout.fragment_create_card_add_signature, container, false);
    // Calls the single-argument view setup directly, so every view field is bound before anything
    // below touches them.
    onViewCreated(contentView);
    signatureHelper = new SignatureHelper();
    authManager = new AuthPresenter();
    presenter = new IdCardController();
    cardRequestData = new AccountManager();
    preferences = new SharedPreferenceData();
    // Details are populated on a fresh creation or after returning from a screen that set
    // needsRefresh. In the other case the fragment either leaves for the dashboard or pops the
    // back stack.
    if ((savedInstanceState == null && !wasCreated) || needsRefresh) {
      needsRefresh = false;
      populateCardDetails();
    }

    else {
      // The exit path depends on the name of the top activity: one specific welcome activity leads
      // to the dashboard activity; any other pops the back stack entries.
      if (ActivityUtils.getTopActivityName(context)
          .equalsIgnoreCase("com.dorbedex.dorbedex.WelcomeAddIdCard")) {
        AppUtils.startActivityAndFinish(getActivity(),DashboardNativeActivity.class,null,true);
      } else {
        FragmentManager fm = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
        for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
          fm.popBackStack();
        }
      }
    }

    // ensure vertical scratchbar is active
    enableVerticalScrollbar();
    bindListeners();
    // Card takes priority over cardInfo here; at least one of the two must be set.
    String issuedType =
        card != null
            ? card.getIssuanceType()
            : cardInfo.getIssuanceType();
    super.bindIssuanceType(issuedType, addCard);
    hideDataPrivacyCommitment(context, addCard);
    // This second binding adds the organization's card at selectedPosition as a middle fallback,
    // and it is the value bound last.
    String localIssuedType =
        card != null
            ? card.getIssuanceType()
            : organization != null
                ? organization.getCards().get(Integer.parseInt(selectedPosition)).getIssuanceType()
                : cardInfo.getIssuanceType();
    super.bindIssuanceType(localIssuedType, addCard);
    // handle terms & conditions link visibility
    if (card != null && AppUtils.isNullOrEmpty(card.getCardTncUrl())) termsTextView.setVisibility(View.INVISIBLE);
    // Must run after populateCardDetails, because it reads stepTitle, which is assigned there.
    ensureSignatureReady();
    // A non-editable cardInfo hides the next button. In update mode with SMS enabled, the button
    // is relabelled SAVE, which onClick uses to choose saveCard.
    if (cardInfo != null && !cardInfo.isEditable()) {
      nextButton.setVisibility(View.GONE);
    } else {
      if (!addCard && Objects.requireNonNull(AppState.getSharedInstance()).isSmsEnabled()) {
        nextButton.setVisibility(View.VISIBLE);
        nextButton.setText(
            getResources().getString(R.string.save).toUpperCase(Locale.ROOT));
      } else {
        nextButton.setVisibility(View.VISIBLE);
      }
    }

    // On the first step, the issuance-type section is shown only for "self-issued" cards, compared
    // ignoring case, and this reads card directly. The data-privacy section is always shown on the
    // first step.
    if(isFirstStep){
      if (card.getIssuanceType().equalsIgnoreCase("self-issued")) {
        issuedTypeLayout3.setVisibility(View.VISIBLE);
      } else {
        issuedTypeLayout3.setVisibility(View.GONE);
      }
      dataPrivacyLayout4.setVisibility(View.VISIBLE);
    }else{
      issuedTypeLayout3.setVisibility(View.GONE);
      dataPrivacyLayout4.setVisibility(View.GONE);
    }

    return contentView;
  }

  /**
   * Left empty; loading is shown through showProgress and showLoading in the save task.
   */
  @Override
  public void setLoading(boolean isLoading) {}

  /**
   * Looks up every view from the inflated layout, except the toolbar, which belongs to the host
   * activity. It sets accessibility descriptions by joining two strings, for example the next text
   * followed by the button text.
   */
  @Override
  public void onViewCreated(@NonNull View view) {
    super.onViewCreated(view);
    toolbar = requireActivity().findViewById(R.id.toolbar);
    scrollView = view.findViewById(R.id.nested_scrollview);
    instituteNameView = view.findViewById(R.id.institute_name_);
    nextButton = view.findViewById(R.id.next_button);
    AppUtils.setAccessibilityDescription(nextButton, getString(R.string.next)+getString(R.string.button));
    organisationTypeView = view.findViewById(R.id.tv_organisation_type_);
    templateNameView = view.findViewById(R.id.tv_template_name_);
    changeSignatureButton = view.findViewById(R.id.btn_change_signature);
    AppUtils.setAccessibilityDescription(changeSignatureButton, getString(R.string.change_signature)+getString(R.string.button));
    updateLayout = view.findViewById(R.id.layout_update);
    termsTextView = view.findViewById(R.id.text_terms_use);
    signatureImageLayout = view.findViewById(R.id.layout_signature_image);
    AppUtils.setAccessibilityDescription(signatureImageLayout, getString(R.string.signature)+getString(R.string.image));
    issuedTypeLayout3 = view.findViewById(R.id.linear_issued_type);
    dataPrivacyLayout4 = view.findViewById(R.id.linear_data_privacy_commitment);
    addSignatureLayout = view.findViewById(R.id.linear_add_signature);
    signatureImageView = view.findViewById(R.id.image_view_signature);
    AppUtils.setAccessibilityDescription(signatureImageView, getString(R.string.add_signature)+getString(R.string.button_image));
    privacyTextView = view.findViewById(R.id.tv_privacy_click_here);
    institutionLabel = view.findViewById(R.id.label_institution);
    // The bold typeface and underline paint flag apply to the whole view; the span set afterwards
    // underlines the text itself as well.
    privacyTextView.setTypeface(privacyTextView.getTypeface(), Typeface.BOLD);
    privacyTextView.setPaintFlags(privacyTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    underlinePrivacyLink();
  }

  @Override
  public void onCardCreated(Card card) {

  }

  /**
   * On a card error, asks the controller to unlink, passing the auth, user and device tokens
   * stored in preferences, the device id and the error message, with this fragment as the
   * listener.
   */
  @Override
  public void onCardError(String errorMessage) {
    presenter.startUnlinkCard(
        getActivity(),
        cardRequestData,
        STEP_TAG,
        "unionid123", AppUtils.getAppVersionString(getActivity(),false),Objects.requireNonNull(getActivity()).getResources().getString(R.string.app_type),
        preferences.getValue(getActivity(), "AUTH_TOKEN"),
        new DeviceIdProvider().getDeviceId(getActivity()),
       preferences.getValue(getActivity(),"USER_TOKEN"),preferences.getValue(getActivity(),"DEVICE_TOKEN"),
              errorMessage, this);
  }

  @Override
  public void onCardDeleted(Card card) {

  }

  @Override
  public void onCardUpdated(Card card) { }

  @Override
  public void onCardIssued(Card card) { }

  @Override
  public void onCardRefreshed(Card card) { }

  @Override
  public void onCardSelected(Card card) {}

  /**
   * Only this exact request and result code pair closes the host activity together with the
   * activities below it in the task that share its affinity; all other results are ignored.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 26
        && resultCode == 27) {
      Objects.requireNonNull(getActivity()).finishAffinity();

    }
  }

  /**
   * The context saved here is used for resources and preferences until onDetach clears it.
   */
  @Override
  public void onAttach(@NonNull Context context) {
    super.onAttach(context);
    this.context = context;
  }

  /** While the step is loading, taps in its first second are ignored. */
  private void setLoadingState(boolean loading) {
    // Passing false sets the stamp to zero, so the next tap is allowed immediately.
    lastClickTime = loading ? SystemClock.elapsedRealtime() : 0;
  }

  /** One tap a second, as elsewhere in the app. */
  private boolean isClickAllowed() {
    // Example: loading stamps 10000 ms. A tap at 10400 gives a gap of 400, which is under 1000 and
    // rejected without moving the stamp. A tap at 11200 gives 1200, which is allowed and moves the
    // stamp to 11200.
    if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
      return false;
    }
    lastClickTime = SystemClock.elapsedRealtime();
    return true;
  }

  @Override
  public void onClick(View view) {
    if(isClickAllowed()){
      // Ids that bindListeners does not register here, such as the delete, help and issued-type
      // views, still land in this switch.
      switch (view.getId()) {
        case R.id.tv_issued_type:
          this.openIssuedTypeScreen();
          break;
        case R.id.next_button:
          // The label comparison ignores case, so the upper-cased SAVE set in createContentView
          // matches the save string and takes the save path; any other label continues to the next
          // screen.
          if((getResources().getString(R.string.save)).equalsIgnoreCase(nextButton.getText().toString())){
            saveCard();
          }else {
            goToSignatureStep();
          }
          break;
        // Adding and changing a signature both open the signature field screen with the same card
        // data and token.
        case R.id.linear_add_signature:
        case R.id.btn_change_signature:
          if (signatureHelper != null) {
            AddSignatureFieldFragment addSignatureFieldFragment = new AddSignatureFieldFragment();
            AppUtils.openCardFragmentNoCardName(
                addSignatureFieldFragment,
                requireActivity(),
                CardCreateFragment.fragmentTag,
                new Bundle(),
                0,
                organization,
                cardInfo,
                card,
                apiToken,
                addCard,isInvitation(), false);
          }
          break;

        case R.id.delete_icon:
          showDeleteCardDialog();
          break;
        case R.id.help_icon:
          // The help screen opens only when the tapped icon is visible.
          if (view.getVisibility() == View.VISIBLE) {
            openHelpScreen();
          }
          break;
        case R.id.text_terms_use:
          needsRefresh = true;
          // Terms link order: the card's TnC URL with query parameters added, then the
          // organization card's terms with parameters, otherwise cardInfo's terms URL without
          // parameters. needsRefresh is set first so the step repopulates when the user returns.
          if ((card != null && !AppUtils.isNullOrEmpty(card.getCardTncUrl())))
            AppUtils.openUrlInBrowser(
                getActivity(), card.getCardTncUrl() + AppUtils.buildQueryParams());
          else if (organization != null
              && !AppUtils.isNullOrEmpty(
                  organization.getCards().get(Integer.valueOf(selectedPosition)).getTermsConditions()))
            AppUtils.openUrlInBrowser(
                getActivity(),
                organization.getCards().get(Integer.valueOf(selectedPosition)).getTermsConditions()
                    + AppUtils.buildQueryParams());
          else
            AppUtils.openUrlInBrowser(getActivity(), cardInfo.getTermsUrl());
          break;
      }
    }
  }

  @Override
  public void onCardDetails(Card card) {

  }

  /**
   * Shows progress, persists the signature off the main thread, then notifies the dashboard pager,
   * pops the back stack and hides progress. isSigned true clears the signature file before
   * persisting.
   */
  @SuppressLint("StaticFieldLeak")
  private void submitCardInBackground (boolean isSigned){
    // The activity is captured on the main thread so that the background work does not call
    // getActivity after the fragment detaches.
    final FragmentActivity taskActivity = getActivity();
    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

      @Override
      protected void onPostExecute(Void unused) {
        super.onPostExecute(unused);
        // If the fragment detached while the task ran, context is null and the UI steps are
        // skipped. Otherwise the host is cast to DashboardNativeActivity, so the save path expects
        // that host.
        if (context == null) {
          return;
        }
        ((DashboardNativeActivity) context).notifyCardPager();
        popBackStackSafely();
        hideProgress();
      }

      @Override
      protected Void doInBackground(Void... voids) {
        if(isSigned){
          signatureHelper.clearSignatureFile(taskActivity);
        }
        signatureHelper.persistSignature(taskActivity, card.getCardId());
        // After saving, chat is turned on and SMS turned off in the shared app state. The SMS flag
        // is what enables the SAVE label in update mode.
        AppState.getSharedInstance().setChatEnabled(true);
        AppState.getSharedInstance().setSmsEnabled(false);
        return null;
      }

      @Override
      protected void onPreExecute() {
        super.onPreExecute();
        showProgress();
        showLoading();
      }
    };
    task.execute();
  }

  /**
   * Save and next menu items run the same flows as the on-screen button; the event is then passed
   * on to the base class.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.save_menu_item:
        saveCard();
        break;
      case R.id.next_menu_item:
        goToSignatureStep();
        break;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    // The menu is cleared before inflating so that items from earlier screens are not duplicated.
    menu.clear();
    inflater.inflate(R.menu.fragment_card_detail_fill_form, menu);
    this.menu = menu;
    menu.findItem(R.id.agree_menu_item).setVisible(false);
    menu.findItem(R.id.save_menu_item).setVisible(false);
    menu.findItem(R.id.add_menu_item).setVisible(false);
    // In every branch the agree, add, save and next items all end up hidden.
    if (cardInfo != null && !cardInfo.isEditable()) {
      menu.findItem(R.id.next_menu_item).setVisible(false);
    } else {
      if (!addCard && AppState.getSharedInstance().isSmsEnabled()) {
        menu.findItem(R.id.next_menu_item).setVisible(false);
        menu.findItem(R.id.save_menu_item).setVisible(false);
      } else {
        menu.findItem(R.id.save_menu_item).setVisible(false);
        menu.findItem(R.id.next_menu_item).setVisible(false);
      }
    }
    AppUtils.styleMenuItems(getActivity(),menu);
  }

  /**
   * Resets the SMS flag whenever the view is destroyed, so a rebuilt view shows the next label
   * unless the flag is set again.
   */
  @Override
  public void onDestroyView() {
    super.onDestroyView();
    AppState.getSharedInstance().setSmsEnabled(false);

  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // A typed signature does not outlive the step; while the step is on the back stack it stays for the
    // confirm step, which keeps it for the issued card.
    if (signatureHelper.hasTypedSignature(context, preferences)) {
      signatureHelper.resetSignature(getActivity(), preferences, true);
    }
  }

  /**
   * Drops the saved context, which onPostExecute checks before touching the activity.
   */
  @Override
  public void onDetach() {
    super.onDetach();
    context = null;
  }

  /**
   * Otto bus handlers; each one passes its event straight to the controller. The delete error
   * event goes to onEmailVerifyFailure and the unlink result goes to onVerifyEmailResult.
   */
  @Subscribe
  public void onCheckUserErrorEvent(CheckUserErrorEvent error) throws Exception {
    presenter.onCardCheckResult(error);
  }

  @Subscribe
  public void onCheckUserServerEvent(CheckUserSuccessEvent response) {
    presenter.onAuthTokenResult(response);
  }

  @Subscribe
  public void onDeleteCardEventError(DeleteCardErrorEvent error) throws Exception {
    presenter.onEmailVerifyFailure(error);
  }

  @Subscribe
  public void onDeleteCardEvent(UnlinkResult response) {
    presenter.onVerifyEmailResult(response);
  }
}
