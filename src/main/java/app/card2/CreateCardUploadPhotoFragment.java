/*
 * Runs the card-creation step where the user supplies a card photo, previews it, accepts or
 * cancels it, and then submits the card with a single thumb field. onAttach stores the context,
 * and createContentView binds views, builds the collaborators and then calls loadCardData, which
 * reads the arguments and scans the card or cardInfo for its thumb picture field. That scan sets
 * the shared flags photoNeedsUpload, photoChanged, isNewIssue, isPhotoRequired and
 * isPhotoMandatory, and onNextClicked, sendCardRequest and filterPhotoList later read them to
 * decide whether to warn or submit. The photo travels from the gallery (request 1) through
 * CropperActivity (request 16) to setCapturedPhoto, or from the camera overlay (request 2) to
 * onPhotoCropFailed, and is then passed through AppState into the preview layout. Server replies
 * arrive through the @Subscribe handlers, which move on to the next card step or show the error.
 */
package app.card2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentManager;

import com.camera.overlay.CameraOverlayActivity;
import com.dorbedex.dorbedex.AppState;
import com.dorbedex.dorbedex.BaseActivity2;
import com.dorbedex.dorbedex.CropperActivity;
import com.dorbedex.dorbedex.DashboardNativeActivity;
import com.dorbedex.dorbedex.DataPrivacyActivity;

import app.analytics.Analytics;
import app.account.Card;
import app.account.CardField;
import app.card.issue.CardDetailErrorEvent;
import app.card.issue.CardEventListener;
import app.card.issue.CardIssueResult;
import app.card.issue.CardResult;
import app.card.issue.CardSubmitter;
import app.cardinfo.CardInfo;
import com.squareup.otto.Subscribe;
import app.idcard.IdCardController;
import app.image.ImageLoader;
import app.util.ErrorLogger;
import app.model.Organization;
import app.model.user.AuthPresenter;
import app.model.user.CheckUserErrorEvent;
import app.model.user.CheckUserSuccessEvent;
import app.account.SharedPreferenceData;
import app.util.ActivityUtils;
import app.util.MessageDialog;
import app.util.AppUtils;
import app.util.DeviceIdProvider;
import app.util.ErrorMessages;
import app.util.PauseResumeCallback;
import app.util.PermissionGrantCallback;
import app.util.PermissionRequester;
import app.util.PermissionType;
import app.util.UpdateDialogCallback;
import account.AccountManager;
import account.DeleteCardErrorEvent;
import account.UnlinkResult;
import io.id123.unionid.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class CreateCardUploadPhotoFragment extends CardDetailFragment implements PauseResumeCallback, CardEventListener, View.OnClickListener {
    /**
     * Set in onAttach and cleared to null in onDetach; UserPhotoLoadCallback also reads it through
     * package access.
     */
    Context context;
    /**
     * Also passed as the caller tag to startUnlinkCard when a card error is reported.
     */
    public static String CARD_STEP_TAG = "CreateCardUploadPhotoStep";
    public static String screenName = CARD_STEP_TAG;
    /**
     * Reused for each submit failure: every failure overwrites the "status" and "cause" keys
     * before logging, so only the latest cause is kept.
     */
    private final HashMap<String, Object> defaultAnalytics = new HashMap<>();
    /**
     * Used in place of defaultAnalytics when isCardUpdate is true, and logged under the
     * card-update event.
     */
    private final HashMap<String, Object> updateAnalytics = new HashMap<>();

    private String organizationName;
    private String instituteName;
    /**
     * Passed to startEmailVerification when the user confirms deleting the card.
     */
    private AuthPresenter cardRequestRetry;
    private ImageView profileImage;
    private TextView changeText;
    private TextView cancelText;
    private TextView acceptText;
    private TextView dataPrivacyText;
    private TextView privacyLinkText;
    private TextView nextButton;
    private LinearLayout dataPrivacyLayout5;
    private LinearLayout issuedTypeLayout4;
    private ImageView takeProfileImage;
    private LinearLayout topLayout;
    private LinearLayout updateLayout;
    private Menu optionsMenu;
    private IdCardController idCardController;
    private AccountManager accountManager;
    private SharedPreferenceData sharedPreferenceData;
    private String cardId;
    private String templateName;
    private Toolbar isAddCard;
    private TextView instituteNameView;
    private TextView organisationTypeView;
    private TextView templateNameView;
    private TextView imageMandatoryMsg;
    private TextView uploadPhotoButton;
    private TextView institutionLabel;
    private NestedScrollView scrollView;
    /**
     * Index into organization.getCards(); it is parsed with Integer.parseInt wherever organization
     * is used, so it must hold a numeric string in that case.
     */
    private String dataPosition = "";
    /**
     * Starts empty so readArguments fills it from API_TOKEN on the first load and keeps it on
     * later reloads.
     */
    private String apiToken = "";
    /**
     * Set by loadCardData to Image.jpg in the app files directory; onPhotoAccepted decodes this
     * file for the preview and every submit sends this path.
     */
    private String imagePath = "";
    /**
     * Value of the card's thumb field, read in loadCardData; when not empty, updatePhotoView shows
     * it and sendCardRequest compares it with profilePhotoUrl.
     */
    private String photoUrl = "";
    private String templateId = "";
    /**
     * True after a crop result (setCapturedPhoto) and false after a camera result
     * (onPhotoCropFailed); onPhotoAccepted uses it to choose between the AppState Uri and the
     * AppState bitmap.
     */
    private boolean isGalleryPick;
    private boolean photoAccepted;
    /**
     * Set by onPhotoAccepted; together with photoNeedsUpload and isNewIssue it decides in
     * onNextClicked whether the user is asked for a photo.
     */
    private boolean photoChanged;
    /**
     * Set during the thumb scan when the field is not editable, or editable but not required;
     * cleared once a photo is accepted. It also switches sendCardRequest to submit without the
     * permission check.
     */
    private boolean isNewIssue;
    /**
     * Chooses the branch of filterPhotoList and which analytics map a failure is logged to.
     */
    private boolean isCardUpdate;
    /**
     * True once a photo exists to send: a shown card photo, a stored profile photo or an accepted
     * new one.
     */
    private boolean photoNeedsUpload;
    private boolean isNotEditable;
    private boolean underReviewShown;
    /**
     * Set only in the thumb scan, when the photo is required and neither the card nor the stored
     * profile has one.
     */
    private boolean profilePhotoMatched;
    /**
     * Set by a moderated thumb field and cleared when a stored profile photo is shown; read by
     * onNextClicked and filterPhotoList.
     */
    private boolean isPhotoMandatory;
    private boolean isRestored;
    /**
     * Set before opening help, issuance info or terms, so that rebuilding the view reloads the
     * card data instead of popping the back stack.
     */
    private boolean isReturning;
    private Organization organization;
    private CardInfo cardInfo;
    private TextView termsText;
    private Card card;
    /**
     * Holds the accepted photo; when present, updatePhotoView prefers it over any URL.
     */
    private Bitmap capturedBitmap;
    private boolean addCardMode;
    private boolean usingProfilePhoto;
    private CardSubmitter cardRequest;
    // Whether "change" reopens the gallery instead of the camera overlay
    private boolean lastPickFromGallery;
    private boolean isFirstStep = false;
    private boolean isPhotoRequired;
    /**
     * Written only by the permission callbacks in checkStoragePermission, and returned by that
     * method.
     */
    private boolean storagePermissionGranted;
    /**
     * Read from USER_PROFILE_PHOTO only when the card already has a photo URL; null otherwise,
     * which turns off the URL comparison in sendCardRequest.
     */
    private String profilePhotoUrl;
    private boolean sendPending;
    /**
     * Set before the next action and before leaving for help, issuance or terms; the card branch
     * of the thumb scan clears it instead of clearing photoNeedsUpload.
     */
    private boolean nextPending;

    /**
     * The clicked view is not used; the activity starts the data-privacy screen over this step.
     */
    private void openDataPrivacy(View view) {
        Intent intent = new Intent(requireActivity(), DataPrivacyActivity.class);
        requireActivity().startActivity(intent);
    }

    /**
     * Reached from onClick for the upload button, or for the profile image when cardInfo is
     * editable; this fragment is passed as the dialog's listener.
     */
    private void showImageSourceDialog() {
        new MessageDialog(context, this);
    }

    /**
     * Passes a new empty list, which sendCardRequest fills with the single thumb entry; the step
     * name sent is "upload-photo".
     */
    private void submitCardRequest() {
        sendCardRequest(context, "YOUR_APP_ID", AppUtils.getAppVersionString(context, false), context.getResources().getString(R.string.app_type), getCardRequestType(), apiToken, templateId, sharedPreferenceData.getValue(context, "USER_TOKEN"), sharedPreferenceData.getValue(context, "DEVICE_TOKEN"), new ArrayList<>(), imagePath, "upload-photo");
    }

    /**
     * Rebuilds the step from the arguments, taking card over cardInfo, and finishes by filling the
     * header texts and the photo preview.
     */
    private void loadCardData() {
        // The title is set from the base class before readArguments runs, so it does not depend on
        // the arguments.
        BaseFragment.companion.setActionBarTitle(super.getCurrentActionBarTitle(context));
        setToolbarFlat(true);
        readArguments();
        isCardUpdate = false;
        // The same fixed path is used on every load, so each accepted photo replaces the previous
        // file.
        imagePath = getActivity().getFilesDir().getAbsolutePath() + "/Image.jpg";

        if (card != null) {
            templateId = card.getCardTemplateId();
            cardId = card.getCardId();
            templateName = card.getCardName().toUpperCase();
            instituteName = card.getCardTitle();
            organizationName = card.getOrganization();

            // Only the first field whose type is picture and whose key is thumb is read; the break
            // after it ignores any later thumb fields.
            for (CardField cardField : card.getFields()) {
                if (cardField.getFieldType() != null && cardField.getFieldType().equalsIgnoreCase("picture")) {
                    if (cardField.getFieldKey().equalsIgnoreCase("thumb")) {
                        photoUrl = cardField.getFieldValue();
                        // The moderation flag can only raise isPhotoMandatory here;
                        // updatePhotoView is where it can be cleared again.
                        if (cardField.getFieldModerationRequired() != null && cardField.getFieldModerationRequired())
                            isPhotoMandatory = true;

                        if (cardField.getFieldRequired() != null) {
                            isPhotoRequired = cardField.getFieldRequired();
                            // Example: required true, field value "" and USER_PROFILE_PHOTO ""
                            // give profilePhotoMatched true and photoChanged false; with any photo
                            // present the else branch sets profilePhotoMatched false.
                            if (cardField.getFieldRequired() && AppUtils.isNullOrEmpty(cardField.getFieldValue()) && AppUtils.isNullOrEmpty(sharedPreferenceData.getValue(context, "USER_PROFILE_PHOTO"))) {
                                profilePhotoMatched = true;
                                // A pending next (set before help, issuance or terms) is consumed
                                // here and photoNeedsUpload is left as it was; otherwise
                                // photoNeedsUpload is cleared.
                                if (nextPending) {
                                    nextPending = false;
                                } else {
                                    photoNeedsUpload = false;
                                }
                                photoChanged = false;
                            } else {
                                profilePhotoMatched = false;
                            }
                        }
                        // Together with the next check, isNewIssue stays false only when the field
                        // is editable and required.
                        if (!cardField.getFieldEditable()) {
                            isNewIssue = true;
                        }
                        // Boolean.TRUE.equals treats a null required flag as not required, so an
                        // editable field with a null flag also marks a new issue.
                        if (cardField.getFieldEditable() && !Boolean.TRUE.equals(cardField.getFieldRequired())) {
                            isNewIssue = true;
                        }
                        break;
                    }
                }
            }
            updateSupportInfo(card.getSupport());
        } else if (cardInfo != null) {
            cardId = cardInfo.getCardId();
            templateId = cardInfo.getTemplateId();
            templateName = cardInfo.getTemplateName().toUpperCase();
            instituteName = cardInfo.getInstituteName();
            organizationName = cardInfo.getOrganization();

            for (CardField cardField : cardInfo.getFields()) {
                if (cardField.getFieldType() != null && cardField.getFieldType().equalsIgnoreCase("picture")) {
                    if (cardField.getFieldKey().equalsIgnoreCase("thumb")) {
                        photoUrl = cardField.getFieldValue();
                        if (cardField.getFieldModerationRequired() != null && cardField.getFieldModerationRequired())
                            isPhotoMandatory = true;

                        if (cardField.getFieldRequired() != null) {
                            isPhotoRequired = cardField.getFieldRequired();
                            if (cardField.getFieldRequired() && AppUtils.isNullOrEmpty(cardField.getFieldValue()) && AppUtils.isNullOrEmpty(sharedPreferenceData.getValue(context, "USER_PROFILE_PHOTO"))) {
                                profilePhotoMatched = true;
                                photoNeedsUpload = false;

                                photoChanged = false;
                            } else {
                                profilePhotoMatched = false;
                            }
                        }
                        if (!cardField.getFieldEditable()) {
                            isNewIssue = true;
                        }
                        if (cardField.getFieldEditable() && !cardField.getFieldRequired()) {
                            isNewIssue = true;
                        }
                        break;
                    }
                }
            }
        }

        super.setStepName(context.getResources().getString(R.string.upload_your_photo));
        // Called after readArguments so that addCardMode holds the argument value.
        hideDataPrivacyCommitment(context, addCardMode);
        // Runs after the scan, because it reads photoUrl and isNewIssue and may clear
        // isPhotoMandatory.
        updatePhotoView();
        // Empty or missing names leave the layout's own text in place.
        if (instituteName != null && !instituteName.equals("")) {
            instituteNameView.setText(instituteName);
        }
        if (organizationName != null && !organizationName.equals("")) {
            organisationTypeView.setText(organizationName);
        }
        if (templateName != null && !templateName.equals("")) {
            templateNameView.setText(templateName);
        }

        imageMandatoryMsg.setVisibility(View.VISIBLE);
        // Needs card or cardInfo from readArguments to decide whether the not-editable dialog
        // appears.
        showNotEditableMessage();
        if (card != null) {
            // The label is resolved with the locale of the card design, not the device locale.
            institutionLabel.setText(AppUtils.createLocalizedResources(context, card.getCardDesign().getLocale()).getString(R.string.institution));
        }
    }

    /**
     * Chooses the preview source in this order: the accepted bitmap, then the card's photo URL,
     * then the stored profile photo. Example: no bitmap, photoUrl "" and a stored profile photo on
     * a card that is not a new issue load the profile photo and set photoNeedsUpload.
     */
    private void updatePhotoView() {
        if (capturedBitmap != null) {
            profileImage.setImageBitmap(capturedBitmap);
            uploadPhotoButton.setText(context.getResources().getString(R.string.change_photo));
            AppUtils.setAccessibilityDescription(uploadPhotoButton, getString(R.string.change_photo) + " Button");
        } else if (!AppUtils.isNullOrEmpty(photoUrl)) {
            profilePhotoUrl = sharedPreferenceData.getValue(context, "USER_PROFILE_PHOTO");
            usingProfilePhoto = true;
            // The load is posted so that loadCapturedImage reads the view's height and width on a
            // later pass of the UI queue rather than during view creation.
            profileImage.post(() -> loadCapturedImage());
            photoNeedsUpload = true;
            uploadPhotoButton.setText(context.getResources().getString(R.string.change_photo));
            AppUtils.setAccessibilityDescription(uploadPhotoButton, getString(R.string.change_photo) + " Button");
        } else {
            usingProfilePhoto = false;
            String profilePhoto = sharedPreferenceData.getValue(context, "USER_PROFILE_PHOTO");
            if (!AppUtils.isNullOrEmpty(profilePhoto)) {
                // For a new issue the stored profile photo is not prefilled, and photoNeedsUpload
                // stays as the scan left it.
                if (!isNewIssue) {
                    profileImage.post(() -> loadProfileImage());
                    // A stored profile photo counts as a usable photo, so the moderation
                    // requirement is dropped for onNextClicked and filterPhotoList.
                    isPhotoMandatory = false;
                    photoNeedsUpload = true;
                    uploadPhotoButton.setText(context.getResources().getString(R.string.change_photo));
                    AppUtils.setAccessibilityDescription(uploadPhotoButton, getString(R.string.change_photo) + " Button");
                }
            }
        }
    }

    /**
     * Commits the previewed photo: it loads the bitmap from the source that matches isGalleryPick,
     * saves the preview, and returns the screen to the main layout with the photo flags set.
     */
    private void onPhotoAccepted() {
        if (isGalleryPick) {
            Uri imageUri = AppState.getSharedInstance().getImageUri();
            try {
                // If decoding the Uri throws, the error is logged and capturedBitmap keeps its
                // earlier value.
                capturedBitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), imageUri);
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        } else {
            capturedBitmap = AppState.getSharedInstance().getProfileImage();
        }
        super.setToolbarFlat(true);
        if (optionsMenu != null) {
            // optionsMenu is null until onCreateOptionsMenu has run, hence the check.
            optionsMenu.findItem(R.id.next_menu_item).setVisible(false);
        }
        hideDataPrivacyCommitment(context, addCardMode);
        // The preview image is saved first; profileImage is then decoded from imagePath, not taken
        // from capturedBitmap.
        sharePhoto(takeProfileImage);
        Bitmap myBitmap = BitmapFactory.decodeFile(new File(imagePath).getAbsolutePath());
        profileImage.setImageBitmap(myBitmap);
        // These flags make onNextClicked go straight to submit, and mark the photo as changed for
        // filterPhotoList.
        photoNeedsUpload = true;
        uploadPhotoButton.setText(context.getResources().getString(R.string.change_photo));
        AppUtils.setAccessibilityDescription(uploadPhotoButton, getString(R.string.change_photo) + " Button");
        photoAccepted = true;
        photoChanged = true;
        isNewIssue = false;
        // Swaps the preview layout back to the main form and bottom bar, the reverse of
        // setCapturedPhoto and onPhotoCropFailed.
        topLayout.setVisibility(View.VISIBLE);
        getBottomBarCard().setVisibility(View.VISIBLE);
        updateLayout.setVisibility(View.GONE);
        AppUtils.showSnackbarOnLayout(getCoordinatorLayout(), getString(R.string.photo_uploaded), false);
    }

    /**
     * Handles a successful camera-overlay result (request 2): it shows the bitmap stored in
     * AppState in the preview layout and clears isGalleryPick, so accepting reads that bitmap.
     */
    private void onPhotoCropFailed() {
        try {
            isGalleryPick = false;
            takeProfileImage.setImageBitmap(AppState.getSharedInstance().getProfileImage());
            topLayout.setVisibility(View.GONE);
            getBottomBarCard().setVisibility(View.GONE);
            updateLayout.setVisibility(View.VISIBLE);
            setHeaderTitle(context, context.getResources().getString(R.string.update_photo));
            super.setToolbarFlat(true);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * The request codes 1 and 2 used here are the ones onActivityResult matches for the gallery
     * and camera results.
     */
    private void onChangePhotoClicked() {
        if (lastPickFromGallery) {
            AppUtils.openGallery(context, 1);

        } else {
            AppUtils.startActivityForResultWithAnim(getActivity(), CameraOverlayActivity.class, 2, true);
        }
    }

    /**
     * Handles a successful crop (request 16): it decodes the cropped Uri into the preview and sets
     * isGalleryPick, so onPhotoAccepted reads the Uri again. Decoding errors are logged and the
     * layout is left unchanged.
     */
    private void setCapturedPhoto(Uri capturedPhotoFilePath) {
        try {
            isGalleryPick = true;
            takeProfileImage.setImageBitmap(MediaStore.Images.Media.getBitmap(context.getContentResolver(), capturedPhotoFilePath));
            topLayout.setVisibility(View.GONE);
            getBottomBarCard().setVisibility(View.GONE);
            updateLayout.setVisibility(View.VISIBLE);
            setHeaderTitle(context, context.getResources().getString(R.string.update_photo));
            super.setToolbarFlat(true);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * The base class registers its own views on this listener as well, so onClick also receives
     * help_icon, delete_icon, tv_issued_type and text_terms_use.
     */
    public void setListeners() {
        super.setClickListeners(this);
        profileImage.setOnClickListener(this);
        uploadPhotoButton.setOnClickListener(this);
        changeText.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        cancelText.setOnClickListener(this);
        updateLayout.setOnClickListener(this);
        uploadPhotoButton.setOnClickListener(this);
        acceptText.setOnClickListener(this);
        // The privacy link has its own lambda, so onClick never sees its id.
        privacyLinkText.setOnClickListener(view -> openDataPrivacy(view));
    }

    /**
     * The local context shadows the field and comes from getActivity(); the bitmap is whatever the
     * preview view shows.
     */
    private void sharePhoto(ImageView profilePhotoImageView) {
        Context context = getActivity();
        Bitmap bitmap = AppUtils.getImageViewBitmap(profilePhotoImageView);
        AppUtils.saveBitmapAsJpeg(context, bitmap);
    }

    /**
     * Decides between asking for a photo and submitting. Example: card present, photoNeedsUpload
     * true and a stored profile photo skip the first three branches, and the permission check runs
     * only when isPhotoRequired is set. Each branch returns silently if checkStoragePermission
     * returns false.
     */
    private void onNextClicked() {
        // The first two branches match when no photo is pending, nothing changed and the issue is
        // not new; they differ only in whether a card or an organization was passed.
        if (card != null && !photoNeedsUpload && !photoChanged && !isNewIssue) {
            if (!checkStoragePermission()) {
                return;
            }
            showSnackbar(context.getString(R.string.please_provide_photo_for_your_card), true);
        } else if (organization != null && !photoNeedsUpload && !photoChanged && !isNewIssue) {
            if (!checkStoragePermission()) {
                return;
            }
            showSnackbar(context.getString(R.string.please_provide_photo_for_your_card), true);
        } else if (AppUtils.isNullOrEmpty(sharedPreferenceData.getValue(context, "USER_PROFILE_PHOTO")) && isPhotoRequired && !photoNeedsUpload && !isPhotoMandatory) {
            if (!checkStoragePermission()) {
                return;
            }
            showSnackbar(context.getString(R.string.please_provide_photo_for_your_card_if_photo_required), true);
        } else {
            if (isPhotoRequired) {
                if (!checkStoragePermission()) {
                    return;
                }
            }
            submitCardRequest();
        }
    }

    /**
     * Any exception from the scroll view is swallowed, so a missing view cannot stop
     * createContentView.
     */
    private void enableScrollbar() {
        try {
            scrollView.setVerticalScrollBarEnabled(true);
        } catch (Exception e) {
            //do nothing
        }
    }

    /**
     * Shows the under-review notice at most once per fragment instance, and only when the back
     * stack has one entry or none, add-card mode is off and the card design reports moderated as
     * true; a null moderated value is skipped.
     */
    private void showUnderReviewDialog(Card card) {
        FragmentManager fragmentManager = getFragmentManager();
        int count = getFragmentManager().getBackStackEntryCount();

        if (fragmentManager.getBackStackEntryCount() <= 1 && !addCardMode && !underReviewShown) {
            if (card != null) {
                if (card.getCardDesign() != null) {
                    if (card.getCardDesign().isModerated() != null) {
                        if (card.getCardDesign().isModerated()) {
                            underReviewShown = true;
                            // Every callback is empty, so dismissing the dialog changes no state.
                            new MessageDialog(getActivity(), getResources().getString(R.string.under_review), getResources().getString(R.string.under_moderation_text),
                                    getResources().getString(R.string.ok), new UpdateDialogCallback() {
                                @Override
                                public void onMessage(CharSequence message) {

                                }

                                @Override
                                public void onResult(int type, String additionalMessage, String phoneCountry, Organization parcelOrganization) {

                                }

                                @Override
                                public void onPositive() {

                                }

                                @Override
                                public void onNegative() {

                                }
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds cardFields as the single thumb entry (value "image.png", type photo), turns on sync
     * in AppState and submits through cardRequest. A new issue is sent without the permission
     * check; any other case is sent only when checkStoragePermission returns true, and nothing is
     * sent or logged otherwise.
     */
    private void sendCardRequest(Context context, String appId, String appVersion, String appType,
                                 String cardRequestType, String apiToken, String templateId,
                                 String userToken, String deviceToken, ArrayList<app.card.CardField> cardFields,
                                 String imagePath, String step) {
        cardFields.clear();
        app.card.CardField cardField = new app.card.CardField();
        cardField.setFieldKey("thumb");
        cardField.setFieldValue("image.png");
        cardField.setFieldType("photo");
        cardFields.add(cardField);
        AppState.getSharedInstance().setSyncEnabled(true);
        if (isNewIssue) {
            sendPending = false;
            cardRequest.submitCard(context, appId, appVersion, appType, cardRequestType,
                    apiToken, templateId, userToken,
                    deviceToken, filterPhotoList(cardFields), imagePath, isNewIssue, cardId, step,
                    "", this, sharedPreferenceData.getValue(context, "DEFAULT_REGION"));
            Analytics.logEvent(Analytics.eventCardSubmit, "status", "attempt");
        } else if (checkStoragePermission()) {
            sendPending = false;
            // The issue flag is forced to true when the card's photo URL differs from the stored
            // profile photo URL, ignoring case, and no new photo was accepted. Example:
            // profilePhotoUrl "a", photoUrl "b" and photoAccepted false send true instead of
            // isNewIssue.
            if (card != null && profilePhotoUrl != null && photoUrl != null && !profilePhotoUrl.equalsIgnoreCase(photoUrl)
                    && !photoAccepted) {
                cardRequest.submitCard(context, appId, appVersion, appType, cardRequestType,
                        apiToken, templateId, userToken,
                        deviceToken, filterPhotoList(cardFields), imagePath, true, cardId, step,
                        "", this, sharedPreferenceData.getValue(context, "DEFAULT_REGION"));
            } else {
                cardRequest.submitCard(context, appId, appVersion, appType, cardRequestType,
                        apiToken, templateId, userToken,
                        deviceToken, filterPhotoList(cardFields), imagePath, isNewIssue, cardId, step,
                        "", this, sharedPreferenceData.getValue(context, "DEFAULT_REGION"));
            }
            Analytics.logEvent(Analytics.eventCardSubmit, "status", "attempt");
        }
    }

    /**
     * Requests READ_MEDIA_IMAGES on API 33 and later and read/write storage below that, both with
     * code 7. It returns the flag as it stands when called, so a grant that arrives later through
     * the callback only counts on a later call.
     */
    private boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            new PermissionRequester(PermissionType.READ_MEDIA_IMAGES, 7, context, true, context.getResources().getString(R.string.here_needs_read_and_write_storage_permission), new PermissionGrantCallback() {
                @Override
                public void onPermissionGranted() {
                    storagePermissionGranted = true;
                }
            });
        } else {
            new PermissionRequester(PermissionType.READ_WRITE_STORAGE, 7, context, true, context.getResources().getString(R.string.here_needs_read_and_write_storage_permission), new PermissionGrantCallback() {
                @Override
                public void onPermissionGranted() {
                    storagePermissionGranted = true;
                }
            });
        }
        return storagePermissionGranted;
    }

    /**
     * Applies only when no organization was passed; a non-editable card or cardInfo shows the
     * not-editable dialog and, after 500 ms, makes the next button visible through showDeleteIcon.
     */
    private void showNotEditableMessage() {
        if (organization == null) {
            if (card != null && !card.getCardEditable() && !isNotEditable) {
                isNotEditable = true;
            } else if (cardInfo != null && !cardInfo.isEditable() && !isNotEditable) {
                isNotEditable = true;
            }

            if (isNotEditable) {
                // The delay is handled by showDeleteIcon, which checks isAdded so that a detached
                // fragment is not touched.
                new Handler().postDelayed(() -> showDeleteIcon(), 500L);
                new MessageDialog(context, getResources().getString(R.string.edit_card), getResources().getString(R.string.message_card_is_not_editable),
                        context.getResources().getString(android.R.string.ok), new UpdateDialogCallback() {
                    @Override
                    public void onMessage(CharSequence message) {

                    }

                    @Override
                    public void onResult(int type, String additionalMessage, String phoneCountry, Organization parcelOrganization) {

                    }

                    @Override
                    public void onPositive() {

                    }

                    @Override
                    public void onNegative() {
                        isNotEditable = true;
                    }
                });
            }
        }
    }

    /**
     * Copies the step's arguments into fields; without arguments every field keeps its current
     * value.
     */
    private void readArguments() {
        if (getArguments() != null) {
            dataPosition = getArguments().getString("SELECT_DATA_POSITION");
            organization = getArguments().getParcelable("ORGANIZATION_MODEL");
            cardInfo = getArguments().getParcelable("CARD_INFO_CARD");
            card = getArguments().getParcelable("CARD");
            addCardMode = getArguments().getBoolean("ADD_CARD");
            setInvitation(getArguments().getBoolean("IS_DEEP_LINK"));
            // Outside add-card mode the arguments must carry CARD, because its id is stored under
            // CARD_ID.
            if (!addCardMode) {
                if (getActivity() != null) {
                    sharedPreferenceData.putValue(context, "CARD_ID", card.getCardId());
                }
            }
            if (card != null) {
                showUnderReviewDialog(card);
            }
            if (getArguments() != null) {
                // The token from the arguments is used only while apiToken is still empty, so a
                // token set on an earlier load is kept.
                if (apiToken == null || apiToken.equalsIgnoreCase("")) {
                    apiToken = getArguments().getString("API_TOKEN");
                }
            }
            // Without the key, isFirstStep keeps its default of false and the first-step rows stay
            // hidden.
            if (getArguments().containsKey("IS_FIRST_STEP")) {
                isFirstStep = getArguments().getBoolean("IS_FIRST_STEP");
            }
        }
    }

    /**
     * Deleting goes through email verification: the yes button hands the stored email, device id
     * and card id to idCardController. It reads card.getCardId(), so it needs a card.
     */
    private void confirmDeleteCard() {
        MessageDialog dialog = new MessageDialog(getActivity(), getResources().getString(R.string.delete_card), getResources().getString(R.string.are_you_sure_you_want_to_delete_), getResources().getString(R.string.yes_continue), getResources().getString(R.string.no_thanks), new UpdateDialogCallback() {

            @Override
            public void onMessage(CharSequence message) {

            }

            @Override
            public void onResult(int type, String additionalMessage, String phoneCountry, Organization parcelOrganization) {

            }

            @Override
            public void onPositive() {
                idCardController.startEmailVerification(getActivity(), sharedPreferenceData, cardRequestRetry, "YOUR_APP_ID",
                        AppUtils.getAppVersionString(getActivity(), false), getResources().getString(R.string.app_type),
                        sharedPreferenceData.getValue(getActivity(), "EMAIL_ID"), new DeviceIdProvider().getDeviceId(requireActivity()),
                        card.getCardId(), CreateCardUploadPhotoFragment.this.getCoordinatorLayout(), CreateCardUploadPhotoFragment.this, CreateCardUploadPhotoFragment.this);
            }

            @Override
            public void onNegative() {

            }
        });
    }

    // Drops the logo and/or thumb entry depending on what has changed on the card
    private ArrayList<app.card.CardField> filterPhotoList(ArrayList<app.card.CardField> cardFields) {
        // With the one-entry list from sendCardRequest: isCardUpdate false and isNewIssue true
        // remove thumb and send an empty list; both false send the list unchanged; isCardUpdate
        // true with photoChanged false keeps thumb unless the photo is both required and
        // mandatory.
        for (int i = 0; i < cardFields.size(); i++) {
            if (isCardUpdate) {
                if (!photoChanged) {
                    if (cardFields.get(i).getFieldKey().equalsIgnoreCase("logo")) {
                        cardFields.remove(i);
                    }
                    if (cardFields.get(i).getFieldKey().equalsIgnoreCase("thumb")) {
                        if (!isPhotoRequired || !isPhotoMandatory) {
                            return cardFields;
                        }
                        cardFields.remove(i);
                        return cardFields;
                    }
                } else if (cardFields.get(i).getFieldKey().equalsIgnoreCase("logo")) {
                    cardFields.remove(i);
                    return cardFields;
                }
            } else if (isNewIssue) {
                if (cardFields.get(i).getFieldKey().equalsIgnoreCase("logo")) {
                    cardFields.remove(i);
                }
                if (cardFields.get(i).getFieldKey().equalsIgnoreCase("thumb")) {
                    cardFields.remove(i);
                    return cardFields;
                }
            }
        }
        return cardFields;
    }

    /**
     * Sets isReturning and nextPending so that coming back reloads the data while the card-branch
     * scan keeps photoNeedsUpload. Support data comes from card, then from the organization's card
     * at dataPosition, then from cardInfo.
     */
    private void openHelp() {
        AppUtils.hideKeyboardFromFocus(context);
        isReturning = true;
        nextPending = true;
        if (card != null) {
            HelpContactInfoFragment fragment = new HelpContactInfoFragment();
            AppUtils.openSupportFragment(fragment, requireActivity(), new Bundle(), card.getSupport(), card.getOrganization(), card.getCardFeedbackUrl(), HelpContactInfoFragment.defaultHeading);
        } else if (organization != null) {
            HelpContactInfoFragment fragment = new HelpContactInfoFragment();
            AppUtils.openSupportFragment(fragment, requireActivity(), new Bundle(), organization.getCards().get(Integer.parseInt(dataPosition)).getSupport(), organization.getName(), "", HelpContactInfoFragment.defaultHeading);
        } else {
            HelpContactInfoFragment fragment = new HelpContactInfoFragment();
            AppUtils.openSupportFragment(fragment, requireActivity(), new Bundle(), cardInfo.getSupport(), cardInfo.getOrganization(), cardInfo.getFeedbackUrl(), HelpContactInfoFragment.defaultHeading);
        }
    }

    /**
     * Same return flags and source order as openHelp, but opens the learn-more screen with the
     * card's issuance type.
     */
    private void openIssuanceType() {
        AppUtils.hideKeyboardFromFocus(context);
        isReturning = true;
        nextPending = true;
        if (card != null) {
            LearnMoreFragment fragment = new LearnMoreFragment();
            AppUtils.openFragmentWithExtra(fragment, requireActivity(), LearnMoreFragment.TAG, new Bundle(), "CARD_ISSUANCE_TYPE", card.getIssuanceType());
        } else if (organization != null) {
            LearnMoreFragment fragment = new LearnMoreFragment();
            AppUtils.openFragmentWithExtra(fragment, requireActivity(), LearnMoreFragment.TAG, new Bundle(), "CARD_ISSUANCE_TYPE", organization.getCards().get(Integer.parseInt(dataPosition)).getIssuanceType());
        } else {
            LearnMoreFragment fragment = new LearnMoreFragment();
            AppUtils.openFragmentWithExtra(fragment, requireActivity(), LearnMoreFragment.TAG, new Bundle(), "CARD_ISSUANCE_TYPE", cardInfo.getIssuanceType());
        }
    }

    /**
     * Discards the previewed photo: it clears the AppState bitmap and Uri and returns to the main
     * layout. capturedBitmap and the photo flags are not touched, so an earlier accepted photo
     * stays in effect.
     */
    private void resetPhoto() {
        AppState.getSharedInstance().setProfileImage(null);
        AppState.getSharedInstance().setImageUri(null);
        takeProfileImage.setImageBitmap(null);
        // A 360-degree turn is a full rotation, so the preview draws the same as with no rotation.
        takeProfileImage.setRotation(360);
        topLayout.setVisibility(View.VISIBLE);
        getBottomBarCard().setVisibility(View.VISIBLE);
        updateLayout.setVisibility(View.GONE);
        super.setToolbarFlat(true);
        if (optionsMenu != null) {
            optionsMenu.findItem(R.id.next_menu_item).setVisible(false);
        }
        hideDataPrivacyCommitment(context, addCardMode);
    }

    /**
     * Runs 500 ms after the not-editable dialog, and only while the fragment is still attached.
     */
    private void showDeleteIcon() {
        if (isAdded()) {
            nextButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads the card's photo URL at the view's current size; ProfilePhotoLoadCallback ignores the
     * result, so only the image loader fills the view.
     */
    private void loadCapturedImage() {
        ImageLoader.getInstance().loadImage(photoUrl, profileImage, profileImage.getHeight(), profileImage.getWidth(), 0,
                new ProfilePhotoLoadCallback(this));
    }

    /**
     * Loads the stored profile photo; UserPhotoLoadCallback also saves the loaded bitmap as a
     * JPEG.
     */
    private void loadProfileImage() {
        ImageLoader.getInstance().loadImage(sharedPreferenceData.getValue(context, "USER_PROFILE_PHOTO"), profileImage, profileImage.getHeight(), profileImage.getWidth(), 0,
                new UserPhotoLoadCallback(this));
    }

    /**
     * Called from createContentView with the inflated root. It binds every view the later methods
     * use and sets their accessibility descriptions; the toolbar is taken from the activity, not
     * from this layout.
     */
    @Override
    public void onViewCreated(View view) {
        super.onViewCreated(view);
        isAddCard = (Toolbar) requireActivity().findViewById(R.id.toolbar);
        isAddCard.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        scrollView = view.findViewById(R.id.nested_scrollview);
        instituteNameView = view.findViewById(R.id.institute_name_);
        nextButton = view.findViewById(R.id.next_button);
        AppUtils.setAccessibilityDescription(nextButton, getString(R.string.next) + getString(R.string.button));
        organisationTypeView = view.findViewById(R.id.tv_organisation_type_);
        templateNameView = view.findViewById(R.id.tv_template_name_);
        imageMandatoryMsg = view.findViewById(R.id.tv_image_madatory_msg);
        profileImage = view.findViewById(R.id.profile_image);
        AppUtils.setAccessibilityDescription(profileImage, getString(R.string.id123_double_tap_to_card_photo) + getString(R.string.image));
        uploadPhotoButton = view.findViewById(R.id.btn_upload_photo);
        AppUtils.setAccessibilityDescription(uploadPhotoButton, getString(R.string.upload_photo) + getString(R.string.button));
        takeProfileImage = view.findViewById(R.id.take_profile);
        topLayout = view.findViewById(R.id.linear_top);
        updateLayout = view.findViewById(R.id.layout_update);
        changeText = view.findViewById(R.id.text_change);
        AppUtils.setAccessibilityDescription(changeText, getString(R.string.change_capital) + getString(R.string.button));
        dataPrivacyText = view.findViewById(R.id.txtDataPrivacy);
        cancelText = view.findViewById(R.id.text_cancel);
        AppUtils.setAccessibilityDescription(cancelText, getString(R.string.cancel) + getString(R.string.button));
        acceptText = view.findViewById(R.id.text_accept);
        AppUtils.setAccessibilityDescription(acceptText, getString(R.string.accept) + getString(R.string.button));
        termsText = view.findViewById(R.id.text_terms_use);
        issuedTypeLayout4 = view.findViewById(R.id.linear_issued_type);
        dataPrivacyLayout5 = view.findViewById(R.id.linear_data_privacy_commitment);
        // dataPrivacyText must already be bound, since its current text forms the start of this
        // description.
        AppUtils.setAccessibilityDescription(dataPrivacyLayout5, dataPrivacyText.getText().toString() + getString(R.string.learn_more) + getString(R.string.link));
        privacyLinkText = view.findViewById(R.id.tv_privacy_click_here);
        AppUtils.setAccessibilityDescription(privacyLinkText, getString(R.string.data_privacy_commitment) + getString(R.string.learn_more) + getString(R.string.link));
        institutionLabel = view.findViewById(R.id.label_institution);

        // Bold plus an underline paint flag make the privacy text look like a link.
        privacyLinkText.setTypeface(privacyLinkText.getTypeface(), Typeface.BOLD);
        privacyLinkText.setPaintFlags(privacyLinkText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    /**
     * Inflates and binds the views, then creates the collaborators before loadCardData, which
     * needs sharedPreferenceData in readArguments and in the thumb scan.
     */
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_create_card_upload_photo, container, false);
        onViewCreated(rootView);
        cardRequest = new CardSubmitter();
        cardRequestRetry = new AuthPresenter();
        idCardController = new IdCardController();
        accountManager = new AccountManager();
        sharedPreferenceData = new SharedPreferenceData();
        // && binds tighter than ||, so this reads (no saved state and not restored) or returning.
        // Example: a saved state with isReturning true still reloads and clears isReturning.
        if (savedInstanceState == null && !isRestored || isReturning) {
            isReturning = false;
            loadCardData();
        } else {
            // On a restore that is not a return, the step is abandoned: it goes to the dashboard
            // from the welcome screen, and otherwise it clears the back stack.
            String currentActivity = ActivityUtils.getTopActivityName(context);
            if (currentActivity.equalsIgnoreCase("com.dorbedex.dorbedex.WelcomeAddIdCard")) {
                AppUtils.startActivityAndFinish(getActivity(), DashboardNativeActivity.class, null, true);
            } else {
                FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
                // popBackStack is queued rather than run at once, so the count stays the same
                // during the loop and one pop is queued per entry.
                for (int i = 0; i < fragmentManager.getBackStackEntryCount(); ++i) {
                    fragmentManager.popBackStack();
                }
            }
        }
        enableScrollbar();
        setListeners();
        // Needs card, the organization or cardInfo.
        super.bindIssuanceType(card != null ? card.getIssuanceType() : (organization != null ? organization.getCards().get(Integer.parseInt(dataPosition)).getIssuanceType() : cardInfo.getIssuanceType()), addCardMode);
        hideDataPrivacyCommitment(context, addCardMode);
        super.bindIssuanceType(card != null ? card.getIssuanceType() : (organization != null ? organization.getCards().get(Integer.parseInt(dataPosition)).getIssuanceType() : cardInfo.getIssuanceType()), addCardMode);
        if (card != null) {
            // INVISIBLE hides the terms link but keeps its space in the layout.
            if (AppUtils.isNullOrEmpty(card.getCardTncUrl())) {
                termsText.setVisibility(View.INVISIBLE);
            }
        }
        // A non-editable cardInfo hides next; showNotEditableMessage may still make it visible
        // again later through showDeleteIcon.
        if (cardInfo != null && !cardInfo.isEditable()) {
            nextButton.setVisibility(View.GONE);
        } else {
            nextButton.setVisibility(View.VISIBLE);
        }
        // On the first step the issuance row appears only for "self-issued" cards, ignoring case;
        // this branch reads card.getIssuanceType(), so the first step needs a card.
        if (isFirstStep) {
            if (card.getIssuanceType().equalsIgnoreCase("self-issued")) {
                issuedTypeLayout4.setVisibility(View.VISIBLE);
            } else {
                issuedTypeLayout4.setVisibility(View.GONE);
            }
            dataPrivacyLayout5.setVisibility(View.VISIBLE);
        } else {
            issuedTypeLayout4.setVisibility(View.GONE);
            dataPrivacyLayout5.setVisibility(View.GONE);
        }
        return rootView;
    }

    /**
     * This step leaves the loading callback and most of the card callbacks of CardEventListener
     * empty.
     */
    @Override
    public void setLoading(boolean loading) {

    }

    @Override
    public void onCardCreated(Card card) {

    }

    @Override
    public void onCardUpdated(Card card) {

    }

    @Override
    public void onCardIssued(Card card) {

    }

    /**
     * A card error starts unlinking the card through idCardController, passing the stored auth,
     * user and device tokens and the error text.
     */
    @Override
    public void onCardError(String errorDescription) {
        idCardController.startUnlinkCard(getActivity(), accountManager, CARD_STEP_TAG, "YOUR_APP_ID",
                AppUtils.getAppVersionString(getActivity(), false),
                requireActivity().getResources().getString(R.string.app_type),
                sharedPreferenceData.getValue(getActivity(), "AUTH_TOKEN"),
                new DeviceIdProvider().getDeviceId(requireActivity()),
                sharedPreferenceData.getValue(getActivity(), "USER_TOKEN"),
                sharedPreferenceData.getValue(getActivity(), "DEVICE_TOKEN"), errorDescription, CreateCardUploadPhotoFragment.this);
    }

    @Override
    public void onCardDeleted(Card card) {

    }

    @Override
    public void onCardRefreshed(Card card) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 1, 2 and 16 are the ones this fragment starts for the gallery, the camera overlay
        // and the cropper; 33 and 26 only close the activity.
        switch (requestCode) {
            case 33:
                // Any result other than OK for code 33 finishes the host activity.
                if (resultCode != Activity.RESULT_OK) {
                    requireActivity().finish();
                }
                break;
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    // Remembers the camera as the source, so "change" reopens it.
                    lastPickFromGallery = false;
                    onPhotoCropFailed();
                }
                break;
            case 26:
                // Only result code 27 for request 26 closes the whole task through finishAffinity.
                if (resultCode == 27) {
                    requireActivity().finishAffinity();
                }
                break;
            case 1:
                // The context check skips a gallery result that arrives after onDetach; the picked
                // Uri goes on to the cropper as request 16.
                if (resultCode == Activity.RESULT_OK && context != null) {
                    lastPickFromGallery = true;
                    AppUtils.startActivityWithUri(getActivity(), CropperActivity.class, data.getData(), 16, true, false);
                }
                break;
            case 16:
                if (resultCode == Activity.RESULT_OK) {
                    // The cropper's output is read from AppState rather than from the result
                    // intent.
                    setCapturedPhoto(AppState.getSharedInstance().getImageUri());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        // The stored context is what most methods use for resources and preferences.
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears items added by others before inflating, then hides every action, next included;
        // only the reference is kept for onPhotoAccepted and resetPhoto.
        menu.clear();
        inflater.inflate(R.menu.fragment_card_detail_fill_form, menu);
        optionsMenu = menu;
        menu.findItem(R.id.agree_menu_item).setVisible(false);
        menu.findItem(R.id.save_menu_item).setVisible(false);
        menu.findItem(R.id.add_menu_item).setVisible(false);
        if (cardInfo != null) {
            boolean isEditable = cardInfo.isEditable();
        }
        menu.findItem(R.id.next_menu_item).setVisible(false);
        AppUtils.styleMenuItems(getActivity(), menu);
    }

    /**
     * Clears the shared cache and turns sync off, undoing the setSyncEnabled(true) in
     * sendCardRequest.
     */
    @Override
    public void onPause2() {
        BaseActivity2.cacheManager.clearAll();
        AppState.getSharedInstance().setSyncEnabled(false);
        new PermissionRequester(getActivity(), true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After this, handlers that read context see null.
        context = null;
    }

    @Override
    public void onCardSelected(Card card) {

    }

    /**
     * A skippable error code is handled as a logout, but only when SUCCESS_DASHBOARD is not empty;
     * any other error is shown as a snackbar. The failure is then logged to the update or submit
     * event depending on isCardUpdate.
     */
    @Subscribe
    public void onCardDetailErrorEvent(CardDetailErrorEvent event) throws Exception {
        if (new ErrorMessages().getSkippableErrorCodes().contains(event.getErrorCode()) && !sharedPreferenceData.getValue(context, "SUCCESS_DASHBOARD").isEmpty()) {
            AppUtils.handleLogoutByMessage(context, sharedPreferenceData, event.getErrorCode(), event.getErrorMessage());
        } else {
            showSnackbar(ErrorMessages.getErrorMessage(context, event.getErrorCode(), event.getErrorMessage()), true);
        }
        if (isCardUpdate) {
            updateAnalytics.put("status", "failure");
            updateAnalytics.put("cause", ErrorMessages.getErrorMessage(context, event.getErrorCode(), event.getErrorMessage()));
            Analytics.logEventWithParams(Analytics.eventCardUpdate, updateAnalytics);
        } else {
            defaultAnalytics.put("status", "failure");
            defaultAnalytics.put("cause", ErrorMessages.getErrorMessage(context, event.getErrorCode(), event.getErrorMessage()));
            Analytics.logEventWithParams(Analytics.eventCardSubmit, defaultAnalytics);
        }
    }

    /**
     * Passed on to idCardController as the result of a user check.
     */
    @Subscribe
    public void onCheckUserErrorEvent(CheckUserErrorEvent event) throws Exception {
        idCardController.onCardCheckResult(event);

    }

    /**
     * Passed on to idCardController as the auth-token result.
     */
    @Subscribe
    public void onCheckUserServerEvent(CheckUserSuccessEvent event) {
        idCardController.onAuthTokenResult(event);
    }

    /**
     * Ignored while detached. Cases that return handle the click fully; the two that break fall
     * through to showImageSourceDialog. Example: tapping the profile image shows the dialog only
     * when cardInfo is present and editable, and does nothing otherwise.
     */
    @Override
    public void onClick(View v) {
        if (isAdded()) {
            switch (v.getId()) {
                case R.id.next_button:
                    // Marks a pending next before running the same logic as the menu item.
                    nextPending = true;
                    onNextClicked();
                    return;
                case R.id.profile_image:
                    if (cardInfo != null) {
                        if (cardInfo.isEditable()) {
                            break;
                        }
                    }
                    return;
                case R.id.btn_upload_photo:
                    break;
                case R.id.text_change:
                    onChangePhotoClicked();
                    return;
                case R.id.text_cancel:
                    resetPhoto();
                    return;
                case R.id.text_accept:
                    onPhotoAccepted();
                    return;
                case R.id.help_icon:
                    if (v.getVisibility() == View.VISIBLE) {
                        openHelp();
                    }
                    return;
                case R.id.text_terms_use:
                    // Sets the return flags before opening the browser so the step reloads on
                    // return. The URL comes from card, then from the organization's card at
                    // dataPosition, then from cardInfo, and only the first two get the query
                    // parameters appended.
                    isReturning = true;
                    nextPending = true;
                    if (card != null && !AppUtils.isNullOrEmpty(card.getCardTncUrl())) {
                        AppUtils.openUrlInBrowser(getActivity(), card.getCardTncUrl() + AppUtils.buildQueryParams());
                    } else if (organization != null && !AppUtils.isNullOrEmpty(organization.getCards().get(Integer.parseInt(dataPosition)).getTermsConditions())) {
                        AppUtils.openUrlInBrowser(getActivity(), organization.getCards().get(Integer.parseInt(dataPosition)).getTermsConditions() + AppUtils.buildQueryParams());
                    } else {
                        AppUtils.openUrlInBrowser(getActivity(), cardInfo.getTermsUrl());
                    }
                    return;
                case R.id.tv_issued_type:
                    openIssuanceType();
                    return;
                case R.id.delete_icon:
                    confirmDeleteCard();
                    return;
                default:
                    return;
            }
            showImageSourceDialog();
        }
    }

    /**
     * The unlink result is handed to idCardController as an email-verification result.
     */
    @Subscribe
    public void onDeleteCardEvent(UnlinkResult event) {
        idCardController.onVerifyEmailResult(event);

    }

    /**
     * A delete failure is handed to idCardController as an email-verification failure.
     */
    @Subscribe
    public void onDeleteCardEventError(DeleteCardErrorEvent event) throws Exception {
        idCardController.onEmailVerifyFailure(event);
    }

    @Subscribe
    public void onIssueCardServerErrorEvent(CardIssueResult event) {
        // Shows only the first error, so the list must hold at least one entry.
        AppUtils.showSnackbarOnLayout(getCoordinatorLayout(), event.getErrors().get(0).getErrorMessage(), true);
    }

    /**
     * Moves on only when the next step action is "confirm-update". The signature step opens when
     * the action-bar title is the add-card header or edit card and the card design is customized;
     * otherwise CardCreateFragment opens, with cardInfo passed along. Both receive the card from
     * the response.
     */
    @Subscribe
    public void onIssueCardServerEvent(CardResult event) {
        if (event != null) {
            if (event.getResponse().getNextStepAction().equalsIgnoreCase("confirm-update")) {
                if (BaseFragment.companion.getActionBarTitle().equalsIgnoreCase(context.getResources().getString(R.string.add_card_header)) && card != null && card.getCardDesign().isCustomized()) {
                    CreateCardAddSignatureFragment fragment = new CreateCardAddSignatureFragment();
                    AppUtils.openCardFragmentNoCardName(fragment, requireActivity(), CreateCardAddSignatureFragment.STEP_TAG, new Bundle(), 0, organization, null, event.getResponse().getCard(), apiToken, addCardMode, isInvitation(), false);
                } else if (BaseFragment.companion.getActionBarTitle().equalsIgnoreCase(context.getResources().getString(R.string.edit_card)) && card != null && card.getCardDesign().isCustomized()) {
                    CreateCardAddSignatureFragment fragment = new CreateCardAddSignatureFragment();
                    AppUtils.openCardFragmentNoCardName(fragment, requireActivity(), CreateCardAddSignatureFragment.STEP_TAG, new Bundle(), 0, organization, null, event.getResponse().getCard(), apiToken, addCardMode, isInvitation(), false);
                } else {
                    CardCreateFragment fragment = new CardCreateFragment();
                    AppUtils.openCardFragmentNoCardName(fragment, requireActivity(), CardCreateFragment.fragmentTag, new Bundle(), 0, organization, cardInfo, event.getResponse().getCard(), apiToken, addCardMode, isInvitation(), false);
                }
            }
        }
    }

    @Override
    public void onCardDetails(Card card) {

    }

    @Override
    public void onResume2() {
        // Same cache clear and sync switch-off as onPause2, with the permission requester built
        // with false instead of true.
        BaseActivity2.cacheManager.clearAll();
        AppState.getSharedInstance().setSyncEnabled(false);
        new PermissionRequester(getActivity(), false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The next menu item runs the same path as the next button, including the pending-next
        // flag.
        if (item.getItemId() == R.id.next_menu_item) {
            nextPending = true;
            onNextClicked();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Puts the screen back into the main layout, as resetPhoto and onPhotoAccepted do, without
     * touching the photo state.
     */
    public void refreshViews() {
        hideDataPrivacyCommitment(context, addCardMode);
        super.setToolbarFlat(true);
        topLayout.setVisibility(View.VISIBLE);
        getBottomBarCard().setVisibility(View.VISIBLE);
        updateLayout.setVisibility(View.GONE);

    }
}
