/*
 * Registration form screen that collects a first and last name, gender, country and an optional
 * profile photo, then sends them through AuthPresenter and keeps a local copy in shared
 * preferences. createContentView inflates the layout, then onViewCreated binds every view and
 * refreshData routes their clicks to onClick; both must run before any other method touches a view
 * field. Photos come from the gallery (request 1, then cropping as request 16) or the camera
 * (request 2), are previewed in an update overlay, and only count once accepted, which sets
 * profileImageSet. A success event then opens email verification as request 33, and the result of
 * that request decides whether the host finishes or pops back.
 */
package app.card2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.camera.overlay.CameraOverlayActivity;
import com.belvatro.CountrySelectionList;
import com.dorbedex.dorbedex.AppState;
import com.dorbedex.dorbedex.CropperActivity;
import com.dorbedex.dorbedex.EmailVerifyCodeActivity;
import com.dorbedex.dorbedex.WelcomeAddIdCard;

import io.id123.unionid.R;

import app.util.MessageDialog;
import app.util.AppUtils;
import app.util.CustomTypefaceSpan;
import app.util.DeviceIdProvider;
import app.util.ErrorMessages;
import app.util.IdentityCardDefaults;
import app.util.PauseResumeCallback;
import app.util.PermissionRequester;
import app.util.UpdateDialogCallback;

import java.io.File;
import java.util.ArrayList;

import app.image.ImageLoader;

import app.model.Organization;
import app.model.api.AuthInput;
import app.model.user.AuthPresenter;
import app.model.user.AuthSuccessEvent;
import app.model.user.AuthenticateEmailError;

import app.account.SharedPreferenceData;

import app.analytics.Analytics;

import kotlin.Unit;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.StringsKt;
import com.squareup.otto.Subscribe;
import timber.log.Timber;

public final class RegistrationFragment extends BaseFragment implements TextWatcher, PauseResumeCallback, View.OnClickListener {

    public static final Companion companion = new Companion(null);
    /**
     * Path of the photo file to upload and save. It is set to the host's files directory plus
     * "/Image.jpg" on the first creation, and acceptProfileImage decodes this same file.
     */
    private String imagePath = "";
    /**
     * True once a photo is accepted or a Gravatar image URL arrives in the arguments. While false,
     * the upload path and the saved image path are both null.
     */
    private boolean profileImageSet;
    private TableRow dateOfBirthRow;
    private TableRow countryRow;
    private TextView dateOfBirthText;
    private TextView countryShortNameText;
    private TextView genderText;
    /**
     * Final and empty, so the date of birth sent to the builder and saved locally is always the
     * empty string.
     */
    private final String dateOfBirth = "";
    private TextView emailAddressText;
    private LinearLayout genderLayout;
    private LinearLayout emailAddressLayout;
    private ImageView profileImageView;
    private EditText firstNameEditText;
    private EditText lastNameEditText;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Filled from the "EMAIL_ID_REGISTRATION" argument and stored as "EMAIL_ID" after a successful
     * authentication.
     */
    private String emailAddress = "";
    /**
     * Starts as "US". setCountryName replaces it with the device-derived short name, and the
     * country picker replaces it with index 0 of its result list.
     */
    private String countryCode = "US";
    private LinearLayout updateLayout;
    private LinearLayout rotateLeftLayout;
    private LinearLayout rotateRightLayout;
    private ImageView takeProfileImageView;
    private TextView cancelButton;
    private TextView acceptButton;
    private boolean canRegister;
    /**
     * Guards the one-time setup in createContentView. Appending the terms text or adding text
     * watchers a second time would duplicate them.
     */
    private boolean initialized;
    private TextView nextButton;
    private TextView termsTextView;
    private TextView privacyPolicyTextView;
    private TextView changeTextView;
    /**
     * Records which source last returned RESULT_OK. The "change" action reopens that same source,
     * and it defaults to the camera while false.
     */
    private boolean fromGallery;
    private AuthPresenter registrationApi = new AuthPresenter();
    private SharedPreferenceData preferences = new SharedPreferenceData();

    public RegistrationFragment() {}

    /**
     * Static accessor used by the anonymous gender dialog callback in onClick to write the chosen
     * option into the gender field.
     */
    public static final TextView getGenderView(RegistrationFragment fragment) {
        return fragment.genderText;
    }

    /**
     * The analytics event is chosen by comparing rst to "register" case-insensitively; any other
     * value logs a login event. The photo path is dropped to null unless a photo was accepted, and
     * the region comes from the "CURRENT_REGION" preference. The literal "Android" fills two
     * parameters, and this fragment is passed to the presenter as well.
     */
    private void registerUser(Context context, String rid, String rfn, String rgt, String rat, String rst, String rat2, String rdt, AuthInput req, String profileImagePath) {
        Analytics.logEvent(StringsKt.equals(rst, "register", true) ? Analytics.eventRegister : Analytics.eventLogin, "status", "attempt");
        if (!profileImageSet) {
            profileImagePath = null;
        }
        registrationApi.authenticateUserWithPhoto(context, rid, rfn, rgt, rat, rst, rat2, "Android", rdt, "Android", req, profileImagePath, this, this.preferences.getString(context, "CURRENT_REGION"));
    }

    /**
     * Trims nothing itself; the next_button branch of onClick checks for blank names before
     * calling this. The positional arguments map version, app type, stored auth token, device id
     * and device name into registerUser. Because rst is "register", the register event is logged.
     * The local save runs right after the request is handed off, without waiting for its outcome,
     * and any exception along the way is only logged.
     */
    private void submitRegistration() {
        try {
            AuthInput.UserAuthDataBuilder builder = new AuthInput.UserAuthDataBuilder();
            AuthInput.UserAuthDataBuilder dataBuilder = builder.setFirstName(firstNameEditText.getText().toString());
            dataBuilder = dataBuilder.setLastName(lastNameEditText.getText().toString());
            AuthInput.UserAuthDataBuilder dataBuilder2 = dataBuilder.setGender(genderText.getText().toString());
            AuthInput.UserAuthDataBuilder dataBuilder3 = dataBuilder2.setDateOfBirth(dateOfBirth);
            AuthInput.UserAuthDataBuilder dataBuilder4 = dataBuilder3.setCountryCode(countryCode);
            AuthInput userAuthData = dataBuilder4.build();

            String version = AppUtils.getVersionCodeName(getActivity(), false);
            String appType = getActivity().getResources().getString(R.string.app_type);
            String authToken = preferences.getString(getActivity(), "AUTH_TOKEN");
            String deviceId = new DeviceIdProvider().getDeviceId(getActivity());
            String deviceName = AppUtils.getDeviceName();

            this.registerUser(this.getActivity(), "sampleapp", version, appType, authToken, "register", deviceId, deviceName, userAuthData, imagePath);

            // The saved image path matches what registerUser sends: null without an accepted
            // photo, otherwise imagePath.
            if (!profileImageSet) {
                this.saveRegisteredData(firstNameEditText.getText().toString(), lastNameEditText.getText().toString(), genderText.getText().toString(), dateOfBirth, countryCode, null);
            } else {
                this.saveRegisteredData(firstNameEditText.getText().toString(), lastNameEditText.getText().toString(), genderText.getText().toString(), dateOfBirth, countryCode, imagePath);
            }
        } catch (Exception e) {
            Timber.e(e);
        }

    }

    /**
     * Builds the sentence "<prefix> <terms link> <thirteen-years text>" by appending to
     * termsTextView. Calling it twice would duplicate the text, which is why it sits inside the
     * first-run block. The terms span does nothing on click; a tap anywhere on the view reaches
     * onTermsClicked through the view's own click listener.
     */
    private void setupLinkText() {
        Typeface typeface = ResourcesCompat.getFont(getActivity(), R.font.roboto_regular);
        String text = getString(R.string.terms_and_conditions);
        SpannableString content = new SpannableString(text);

        // Set Clickable span
        TermsLinkSpan clickableSpan = new TermsLinkSpan();
        // SPAN_EXCLUSIVE_EXCLUSIVE over the whole string keeps the styling from spreading to the
        // text appended after it.
        content.setSpan(clickableSpan, 0, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        content.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.link_color)), 0, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        content.setSpan(new CustomTypefaceSpan("roboto_regular.ttf", typeface), 0, content.length(), 0);

        // Append Text ( String and SpannableString ) to termsTextView
        termsTextView.append(getString(R.string.by_clicking_next_terms_condition));
        termsTextView.append(" ");
        termsTextView.append(content);
        termsTextView.append(" ");
        termsTextView.append(getString(R.string.confirm_thirteen_years));

        // Set LinkMovementMethod to termsTextView
        termsTextView.setMovementMethod(LinkMovementMethod.getInstance());
        termsTextView.setOnClickListener(v -> onTermsClicked(this, v));

        // Set privacy policy
        SpannableString privacySpan = new SpannableString(getString(R.string.privacy_policy));
        privacySpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.link_color)), 0, privacySpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        privacySpan.setSpan(new StyleSpan(Typeface.BOLD), 0, privacySpan.length(), 0);
        privacySpan.setSpan(new StyleSpan(Typeface.BOLD), 0, privacySpan.length(), 0);

        // Append spannable string for privacy policy
        privacyPolicyTextView.append(privacySpan);

        // Set Link movement method
        privacyPolicyTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // Set Onclick on textview
        privacyPolicyTextView.setOnClickListener(v -> onPrivacyClicked(this, v));
    }

    /**
     * The view is disabled for 1000 ms so that a quick double tap cannot add two web page
     * fragments. new Handler() binds to the calling thread's looper, here the UI thread that
     * delivered the click. The localized title travels to WebPageFragment under "INFO_KEY" through
     * replaceFragment.
     */
    private static final void onTermsClicked(RegistrationFragment registrationFragment, View view) {
        Intrinsics.checkNotNullParameter(registrationFragment, "this$0");
        registrationFragment.termsTextView.setEnabled(false);
        (new Handler()).postDelayed(() -> enableTermsButton(registrationFragment), 1000L);
        WebPageFragment webViewFragment = new WebPageFragment();
        String tag = WebPageFragment.TAG;
        Bundle bundle = new Bundle();
        String title = registrationFragment.getResources().getString(R.string.terms_and_conditions_not_amp);
        Intrinsics.checkNotNullExpressionValue(title, "resources.getString(R.st…s_and_conditions_not_amp)");
        registrationFragment.replaceFragment(webViewFragment, tag, bundle, title);
    }

    /**
     * Runs from the delayed Handler post, one second after the terms tap, and turns the link back
     * on.
     */
    private static final void enableTermsButton(RegistrationFragment registrationFragment) {
        Intrinsics.checkNotNullParameter(registrationFragment, "this$0");
        registrationFragment.termsTextView.setEnabled(true);
    }

    /**
     * Mirrors onTermsClicked for the privacy policy: it uses the same one-second disable and opens
     * a WebPageFragment titled with the privacy_policy string.
     */
    private static final void onPrivacyClicked(RegistrationFragment registrationFragment, View view) {
        Intrinsics.checkNotNullParameter(registrationFragment, "this$0");
        registrationFragment.privacyPolicyTextView.setEnabled(false);
        (new Handler()).postDelayed(() -> enablePrivacyButton(registrationFragment), 1000L);
        WebPageFragment webViewFragment = new WebPageFragment();
        String TAG = WebPageFragment.TAG;
        Bundle bundle = new Bundle();
        String tag = registrationFragment.getResources().getString(R.string.privacy_policy);
        Intrinsics.checkNotNullExpressionValue(tag, "resources.getString(R.string.privacy_policy)");
        registrationFragment.replaceFragment(webViewFragment, TAG, bundle, tag);
    }

    private static final void enablePrivacyButton(RegistrationFragment registrationFragment) {
        Intrinsics.checkNotNullParameter(registrationFragment, "this$0");
        registrationFragment.privacyPolicyTextView.setEnabled(true);
    }

    /**
     * Does nothing without arguments. Otherwise it shows the passed email and then reads the
     * Gravatar extras, so loadGravatarData only ever runs with a non-null arguments bundle.
     */
    private final Unit loadEmailFromArguments() {
        if (this.getArguments() == null) {
            return Unit.INSTANCE;
        } else {
            Bundle arguments = this.getArguments();
            Intrinsics.checkNotNull(arguments);
            this.emailAddress = arguments.getString("EMAIL_ID_REGISTRATION");
            this.emailAddressText.setText(this.emailAddress);
            this.loadGravatarData();
            return Unit.INSTANCE;
        }
    }

    /**
     * A Gravatar name containing a space is split on single spaces, and only the first two pieces
     * are used: "Ann Marie Lee" gives first name "Ann" and last name "Marie". A name without a
     * space fills only the first name. Any exception, including one from an index out of range, is
     * logged and the rest is skipped.
     */
    private final Unit loadGravatarData() {
        try {
            Bundle arguments = this.getArguments();
            Intrinsics.checkNotNull(arguments);
            String gravatarName = arguments.getString("GRAVATAR_NAME_REGISTRATION");
            if (gravatarName != null) {
                arguments = this.getArguments();
                Intrinsics.checkNotNull(arguments);
                String fullName = arguments.getString("GRAVATAR_NAME_REGISTRATION");
                Intrinsics.checkNotNull(fullName);
                if (StringsKt.contains(fullName, " ", false)) {
                    Regex spaceRegex = new Regex(" ");
                    String[] nameParts = spaceRegex.split(fullName, 0).toArray(new String[0]);
                    this.firstNameEditText.setText(nameParts[0]);
                    this.lastNameEditText.setText(nameParts[1]);
                } else {
                    this.firstNameEditText.setText(fullName);
                }
            }

            arguments = this.getArguments();
            Intrinsics.checkNotNull(arguments);
            if (arguments.getString("GRAVATAR_IMAGE_URL_REGISTRATION") != null) {
                // Posting to the image view defers loading until after layout, so
                // loadGravatarImage reads a measured width and height instead of zero.
                this.profileImageView.post(() -> {
                    loadGravatarImage(this);
                });
                FragmentActivity activity = this.getActivity();
                Bundle imageArguments = this.getArguments();
                Intrinsics.checkNotNull(imageArguments);
                AppUtils.downloadAndSaveImage(activity, imageArguments.getString("GRAVATAR_IMAGE_URL_REGISTRATION"));
                activity = this.getActivity();
                imageArguments = this.getArguments();
                Intrinsics.checkNotNull(imageArguments);
                this.preferences.putString(activity, "GRAVATAR_IMAGE_URL_REGISTRATION", imageArguments.getString("GRAVATAR_IMAGE_URL_REGISTRATION"));
                // Marks the photo as set even though no photo was accepted in the overlay, so
                // submission sends imagePath.
                this.profileImageSet = true;
            }
        } catch (Exception e) {
            Timber.e(e);
        }

        return Unit.INSTANCE;
    }

    /**
     * Leaves update-photo mode. A rotation of 360 undoes any ±90 turns from the rotate buttons,
     * and visibility 8 is GONE. The accepted picture is kept again as the photo to send only when
     * a picture had been accepted.
     */
    private final Unit resetProfileImage() {
        this.takeProfileImageView.setImageBitmap((Bitmap) null);
        this.takeProfileImageView.setRotation(360.0F);
        this.updateLayout.setVisibility(8);
        Activity activity = this.getActivity();
        Intrinsics.checkNotNull(activity);
        String title = activity.getResources().getString(R.string.register);
        Intrinsics.checkNotNullExpressionValue(title, "activity!!.resources.getString(R.string.register)");
        this.setActionBarTitle(title);
        if (!this.profileImageSet) {
            this.clearImageView(this.profileImageView);
        }

        return Unit.INSTANCE;
    }

    /**
     * The button counts as dimmed only when its alpha is exactly 0.5F. In that case the
     * accessibility text is the "dim" string, a space, then the normal description; any other
     * alpha gets the normal description alone.
     */
    private final void updateNextButtonDescription() {
        String description;
        if (this.nextButton.getAlpha() == 0.5F) {
            TextView button = this.nextButton;
            StringBuilder builder = (new StringBuilder()).append(this.getResources().getString(R.string.id123_register_by_clicking_dim)).append(" ");
            String nextText = this.getResources().getString(R.string.id123_register_by_clicking_next_button);
            description = builder.append(nextText).toString();
            button.setContentDescription(description);
        } else {
            description = this.getResources().getString(R.string.id123_register_by_clicking_next_button);
            this.nextButton.setContentDescription(description);
        }

    }

    /**
     * The displayed name and the stored code both come from AppUtils lookups on the host activity,
     * so they describe the same country.
     */
    private final void setCountryName(TextView textView) {

        Intrinsics.checkNotNull(textView);
        textView.setText(AppUtils.getCountryName(this.getActivity()));
        String shortName = AppUtils.getCountryShortName(this.getActivity());
        Intrinsics.checkNotNullExpressionValue(shortName, "getCountryShortName(activity)");
        this.countryCode = shortName;
    }

    /**
     * Readers of "REGISTERED_DATA" depend on this fixed order: first name, last name, gender, date
     * of birth, country code, image path. The last entry may be null.
     */
    private final void saveRegisteredData(String firstName, String lastName, String gender, String dateOfBirth, String countryCode, String profileImagePath) {
        ArrayList<String> registeredData = new ArrayList<>();
        registeredData.add(firstName);
        registeredData.add(lastName);
        registeredData.add(gender);
        registeredData.add(dateOfBirth);
        registeredData.add(countryCode);
        registeredData.add(profileImagePath);
        this.preferences.putStringList(getActivity(), "REGISTERED_DATA", registeredData);
    }

    /**
     * The accessibility description is refreshed from the button's alpha before the flag is
     * stored. The flag itself does not affect that text.
     */
    private final void setCanRegister(boolean newCanRegister) throws IllegalStateException {
        this.updateNextButtonDescription();
        this.canRegister = newCanRegister;
    }

    /**
     * Uses add rather than replace, so the registration view stays underneath. The back-stack
     * entry named by tag lets Back return to the form. The bundle is modified in place to carry
     * the title under "INFO_KEY" before it is attached to the fragment.
     */
    private final void replaceFragment(Fragment fragment, String tag, Bundle bundle, String info) {
        FragmentActivity activity = this.getActivity();
        Intrinsics.checkNotNull(activity);
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        Intrinsics.checkNotNullExpressionValue(fragmentManager, "activity!!.supportFragmentManager");
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Intrinsics.checkNotNullExpressionValue(transaction, "fragmentManager.beginTransaction()");
        bundle.putString("INFO_KEY", info);
        fragment.setArguments(bundle);
        transaction.addToBackStack(tag);
        transaction.add(R.id.FragmentContainer, fragment);
        transaction.commit();
    }

    /**
     * The displayed photo is decoded from the file at imagePath, not copied from the preview view.
     * The preview is cleared, the overlay is hidden (8 is GONE), and the next button state is
     * re-evaluated.
     */
    private final void acceptProfileImage() {
        this.profileImageSet = true;
        Activity activity = this.getActivity();
        Intrinsics.checkNotNull(activity);
        String title = activity.getResources().getString(R.string.register);
        Intrinsics.checkNotNullExpressionValue(title, "activity!!.resources.getString(R.string.register)");
        this.setActionBarTitle(title);
        this.clearImageView(this.takeProfileImageView);
        this.profileImageView.setImageBitmap(BitmapFactory.decodeFile(new File(this.imagePath).getAbsolutePath()));
        this.updateLayout.setVisibility(8);
        this.updateRegisterButtonState();
    }

    /**
     * Camera path (request 2): the bitmap comes from the shared AppState profile image. The update
     * overlay is shown (0 is VISIBLE) and the title switches to "update photo". Failures are only
     * logged.
     */
    private final void showCapturedImage() {
        try {
            ImageView imageView = this.takeProfileImageView;
            AppState appState = AppState.Companion.getInstance();
            Intrinsics.checkNotNull(appState);
            imageView.setImageBitmap(appState.getProfileImage());
            this.updateLayout.setVisibility(0);
            Activity activity = this.getActivity();
            Intrinsics.checkNotNull(activity);
            String title = activity.getResources().getString(R.string.update_photo);
            Intrinsics.checkNotNullExpressionValue(title, "activity!!.resources.get…ng(R.string.update_photo)");
            this.setActionBarTitle(title);
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Request codes 1 (gallery) and 2 (camera) are the ones onActivityResult matches to continue
     * the photo flow.
     */
    private final void openImageSource() {
        if (this.fromGallery) {
            AppUtils.openGallery(getActivity(), 1);
        } else {
            AppUtils.startActivityForResultWithAnim(getActivity(), CameraOverlayActivity.class, 2, true);
        }
    }

    /**
     * Cropped-image path (request 16): MediaStore loads the full bitmap for the URI from AppState
     * into the preview, then the overlay and its title are shown. A missing or unreadable URI is
     * logged and leaves the overlay hidden.
     */
    private final void setImageFromUri(Uri clipUri) {
        try {
            Activity activity = this.getActivity();
            Intrinsics.checkNotNull(activity);
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), clipUri);
            this.takeProfileImageView.setImageBitmap(bitmap);
            this.updateLayout.setVisibility(0);
            activity = this.getActivity();
            Intrinsics.checkNotNull(activity);
            String title = activity.getResources().getString(R.string.update_photo);
            Intrinsics.checkNotNullExpressionValue(title, "activity!!.resources.get…ng(R.string.update_photo)");
            this.setActionBarTitle(title);
        } catch (Exception e) {
            Timber.e(e);
        }

    }

    private final void clearImageView(ImageView imageView) {
        AppUtils.resetFilesDir(getActivity());
        AppUtils.clearImage(imageView);
    }

    /**
     * Requires the host to be an AppCompatActivity with a support action bar; otherwise the cast
     * or the null check throws. It enables the up arrow and home icon before setting the title.
     */
    private final void setActionBarTitle(String title) {
        AppCompatActivity activity = (AppCompatActivity) this.getActivity();
        Intrinsics.checkNotNull(activity);
        ActionBar actionBar = activity.getSupportActionBar();
        Intrinsics.checkNotNull(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        activity = (AppCompatActivity) this.getActivity();
        Intrinsics.checkNotNull(activity);
        actionBar = activity.getSupportActionBar();
        Intrinsics.checkNotNull(actionBar);
        actionBar.setDisplayShowHomeEnabled(true);
        activity = (AppCompatActivity) this.getActivity();
        Intrinsics.checkNotNull(activity);
        actionBar = activity.getSupportActionBar();
        Intrinsics.checkNotNull(actionBar);
        actionBar.setTitle(title);
    }

    /**
     * Checks raw length, not trimmed text, so a name of only spaces still counts as filled here.
     * The next_button branch of onClick applies the trimmed check before submitting.
     */
    private final void updateRegisterButtonState() {
        boolean anyEmpty;
        if (this.firstNameEditText.getText().toString().length() != 0 && this.lastNameEditText.getText().toString().length() != 0) {
            anyEmpty = false;
        } else {
            anyEmpty = true;
        }

        if (!anyEmpty) {
            setCanRegister(true);
            return;
        }

        setCanRegister(false);
    }

    @Override
    public void onViewCreated(View view) {
        Intrinsics.checkNotNull(view);
        View tableLayoutView = view.findViewById(R.id.table_layout);
        dateOfBirthRow = (TableRow) tableLayoutView;

        View tableLayoutCountryView = view.findViewById(R.id.table_layout_country);
        countryRow = (TableRow) tableLayoutCountryView;

        View dateOfBirthTextView = view.findViewById(R.id.date_of_birth_text);
        dateOfBirthText = (TextView) dateOfBirthTextView;

        View countryShortNameView = view.findViewById(R.id.country_short_name);
        countryShortNameText = (TextView) countryShortNameView;

        View genderTextView = view.findViewById(R.id.gender_text);
        genderText = (TextView) genderTextView;

        View genderLinearLayoutView = view.findViewById(R.id.gender_linear_layout);
        genderLayout = (LinearLayout) genderLinearLayoutView;

        View emailAddressTextView = view.findViewById(R.id.email_address_text);
        emailAddressText = (TextView) emailAddressTextView;

        View emailAddressLinearView = view.findViewById(R.id.email_address_linear);
        emailAddressLayout = (LinearLayout) emailAddressLinearView;

        View profileImageView = view.findViewById(R.id.profile_image);
        this.profileImageView = (ImageView) profileImageView;

        View firstNameTextView = view.findViewById(R.id.first_name_text);
        firstNameEditText = (EditText) firstNameTextView;

        View lastNameTextView = view.findViewById(R.id.last_name_text);
        lastNameEditText = (EditText) lastNameTextView;

        View coordinatorLayoutView = view.findViewById(R.id.coordinatorLayout);
        coordinatorLayout = (CoordinatorLayout) coordinatorLayoutView;

        View updateLayoutView = view.findViewById(R.id.layout_update);
        updateLayout = (LinearLayout) updateLayoutView;

        View takeProfileImageView = view.findViewById(R.id.take_profile);
        this.takeProfileImageView = (ImageView) takeProfileImageView;

        View linearRotateLeftView = view.findViewById(R.id.linear_rotate_left);
        rotateLeftLayout = (LinearLayout) linearRotateLeftView;

        View linearRotateRightView = view.findViewById(R.id.linear_rotate_right);
        rotateRightLayout = (LinearLayout) linearRotateRightView;

        View textCancelButtonView = view.findViewById(R.id.text_cancel);
        cancelButton = (TextView) textCancelButtonView;

        View textAcceptButtonView = view.findViewById(R.id.text_accept);
        acceptButton = (TextView) textAcceptButtonView;

        View nextButtonView = view.findViewById(R.id.next_button);
        nextButton = (TextView) nextButtonView;

        View textViewByClickNextView = view.findViewById(R.id.text_by_click_next);
        termsTextView = (TextView) textViewByClickNextView;

        View privacyPolicyTextView = view.findViewById(R.id.privacy_policy_text);
        this.privacyPolicyTextView = (TextView) privacyPolicyTextView;

        View textChangeButtonView = view.findViewById(R.id.text_change);
        changeTextView = (TextView) textChangeButtonView;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNull(inflater);
        View view = inflater.inflate(R.layout.fragment_register, container, false);
        this.onViewCreated(view);
        this.refreshData();
        // The initialized flag stops a second run on the same instance even when
        // savedInstanceState is null, for example when the view is recreated from the back stack.
        if (savedInstanceState == null && !this.initialized) {
            this.initialized = true;
            Activity activity = this.getActivity();
            Intrinsics.checkNotNull(activity);
            String title = activity.getResources().getString(R.string.register);
            Intrinsics.checkNotNullExpressionValue(title, "activity!!.resources.getString(R.string.register)");
            this.setActionBarTitle(title);
            Activity hostActivity = this.getActivity();
            File filesDir;
            String absolutePath;
            if (hostActivity != null && (filesDir = hostActivity.getFilesDir()) != null) {
                absolutePath = filesDir.getAbsolutePath();
            } else {
                absolutePath = null;
            }
            this.imagePath = (new StringBuilder()).append(absolutePath).append("/Image.jpg").toString();
            IdentityCardDefaults identityCardDefaults = new IdentityCardDefaults();
            identityCardDefaults.setIdentityCardPermissions(getActivity(), preferences);
            this.loadEmailFromArguments();
            this.firstNameEditText.addTextChangedListener(this);
            this.lastNameEditText.addTextChangedListener(this);
            Activity hintActivity = this.getActivity();
            Intrinsics.checkNotNull(hintActivity);
            AppUtils.setHintWithSizes(this.getActivity(), this.firstNameEditText, hintActivity.getString(R.string.first_name_small), hintActivity.getString(R.string.id123_mandatory_field));
            AppUtils.setHintWithSizes(this.getActivity(), this.lastNameEditText, hintActivity.getString(R.string.last_name_small), hintActivity.getString(R.string.id123_mandatory_field));
            TextView countryView = this.countryShortNameText;
            this.setCountryName(countryView);
            this.setupLinkText();
            this.emailAddressLayout.setContentDescription(this.getResources().getString(R.string.id123_email_address) + " " + this.emailAddress);
        } else {
            AppUtils.startActivityAndFinish(this.getActivity(), WelcomeAddIdCard.class, (Bundle) null, true);
        }

        return view;
    }

    @Override
    public void refreshData() {
        this.dateOfBirthRow.setOnClickListener(this);
        this.countryRow.setOnClickListener(this);
        this.genderLayout.setOnClickListener(this);
        this.profileImageView.setOnClickListener(this);
        this.changeTextView.setOnClickListener(this);
        this.rotateLeftLayout.setOnClickListener(this);
        this.rotateRightLayout.setOnClickListener(this);
        this.cancelButton.setOnClickListener(this);
        this.acceptButton.setOnClickListener(this);
        this.takeProfileImageView.setOnClickListener(this);
        this.updateLayout.setOnClickListener(this);
        this.nextButton.setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (resultCode == -1 && this.getActivity() != null) {
                    this.fromGallery = true;
                    FragmentActivity activity = this.getActivity();
                    Intrinsics.checkNotNull(data);
                    AppUtils.startActivityWithUri(activity, CropperActivity.class, data.getData(), 16, true, false);
                }
                break;
            case 2:
                if (resultCode == -1) {
                    this.fromGallery = false;
                    this.showCapturedImage();
                }
                break;
            case 16:
                if (resultCode == -1) {
                    AppState appState = AppState.Companion.getInstance();
                    Intrinsics.checkNotNull(appState);
                    this.setImageFromUri(appState.getImageUri());
                }
                break;
            case 18:
                if (resultCode == -1) {
                    Intrinsics.checkNotNull(data);
                    ArrayList<String> countryData = data.getStringArrayListExtra("KEY_ARRAY_DATA");
                    Intrinsics.checkNotNull(countryData);
                    // Index 0 of the picker's list is stored as the country code and index 3 is
                    // shown as the label, so the picker must return at least four entries.
                    String shortName = countryData.get(0);
                    Intrinsics.checkNotNullExpressionValue(shortName, "mData!!.getStringArrayLi…ants.KEY_ARRAY_DATA)!![0]");
                    this.countryCode = shortName;
                    TextView countryView = this.countryShortNameText;
                    countryData = data.getStringArrayListExtra("KEY_ARRAY_DATA");
                    Intrinsics.checkNotNull(countryData);
                    countryView.setText(countryData.get(3));
                }
                break;
            case 33:
                AppState appState = AppState.Companion.getInstance();
                Intrinsics.checkNotNull(appState);
                // When the user subscribed to news, an OK result closes the host with an
                // animation. Otherwise, an OK result finishes the activity if this is the only
                // back-stack entry, or else pops one entry.
                if (appState.isNewsSubscribed()) {
                    if (resultCode == -1) {
                        AppUtils.finishWithAnimation(this.getActivity());
                    }
                } else if (resultCode == -1) {
                    FragmentActivity hostActivity = this.getActivity();
                    Intrinsics.checkNotNull(hostActivity);
                    if (hostActivity.getSupportFragmentManager().getBackStackEntryCount() == 1) {
                        Activity activity = this.getActivity();
                        Intrinsics.checkNotNull(activity);
                        activity.finish();
                    } else {
                        FragmentManager fragmentManager = this.getFragmentManager();
                        Intrinsics.checkNotNull(fragmentManager);
                        fragmentManager.popBackStack();
                    }
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void afterTextChanged(Editable editable) {
        Intrinsics.checkNotNullParameter(editable, "editable");
        if (editable != this.firstNameEditText.getEditableText()) {
            if (editable == this.lastNameEditText.getEditableText()) {
                this.lastNameEditText.setBackgroundResource(0);
                String lastName = this.lastNameEditText.getText().toString();
                int start = 0;
                int end = lastName.length() - 1;
                boolean startFound = false;

                // trim characters <= ' ' from both ends
                boolean isBlank;
                while (start <= end) {
                    // Intrinsics.compare(c, 32) <= 0 treats space and all control characters as
                    // blank, matching Kotlin's default trim.
                    isBlank = Intrinsics.compare(lastName.charAt(!startFound ? start : end), 32) <= 0;
                    if (!startFound) {
                        if (isBlank) {
                            ++start;
                        } else {
                            startFound = true;
                        }
                    } else {
                        if (!isBlank) {
                            break;
                        }

                        --end;
                    }
                }

                if (lastName.subSequence(start, end + 1).toString().length() == 0) {
                    isBlank = true;
                } else {
                    isBlank = false;
                }

                if (isBlank) {
                    AppUtils.removeSpacesFromText(editable, this.lastNameEditText);
                }
            }
        } else {
            this.firstNameEditText.setBackgroundResource(0);
            String firstName = this.firstNameEditText.getText().toString();
            int start = 0;
            int end = firstName.length() - 1;
            boolean startFound = false;

            // trim characters <= ' ' from both ends
            boolean isBlank;
            while (start <= end) {
                isBlank = Intrinsics.compare(firstName.charAt(!startFound ? start : end), 32) <= 0;
                if (!startFound) {
                    if (isBlank) {
                        ++start;
                    } else {
                        startFound = true;
                    }
                } else {
                    if (!isBlank) {
                        break;
                    }

                    --end;
                }
            }

            if (firstName.subSequence(start, end + 1).toString().length() == 0) {
                isBlank = true;
            } else {
                isBlank = false;
            }

            if (isBlank) {
                AppUtils.removeSpacesFromText(editable, this.firstNameEditText);
            }
        }

        // Re-evaluated after either field changes, so the register state follows every keystroke.
        this.updateRegisterButtonState();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Required by TextWatcher; only the null check runs.
        Intrinsics.checkNotNullParameter(s, "s");
    }

    @Override
    public void onPause2() {
        // Pause and resume each construct a PermissionRequester, with true on pause and false on
        // resume. Any effect happens in its constructor.
        new PermissionRequester(this.getActivity(), true);
    }

    @Subscribe
    public final void onAuthenticationEvent(AuthSuccessEvent authenticateEmailResponseEvent) {
        Intrinsics.checkNotNullParameter(authenticateEmailResponseEvent, "authenticateEmailResponseEvent");
        boolean success = StringsKt.equals(authenticateEmailResponseEvent.getResult().getStatus(), "success", true);
        if (success) {
            this.preferences.putString(this.getActivity(), "EMAIL_ID", this.emailAddressText.getText().toString());
            AppUtils.startActivityForResultWithExtra(this.getActivity(), EmailVerifyCodeActivity.class, new Bundle(), "CLASS_TAG", "RegistrationFragment", 33, true);
        }

    }

    @Subscribe
    public final void onAuthenticationEventError(AuthenticateEmailError authenticateEmailErrorEvent) {
        Intrinsics.checkNotNullParameter(authenticateEmailErrorEvent, "authenticateEmailErrorEvent");
        // ErrorMessages maps the event's code and message to display text, shown in a snackbar on
        // the coordinator layout.
        AppUtils.showSnackbarOnLayout(this.coordinatorLayout, ErrorMessages.getErrorMessage(this.getActivity(), authenticateEmailErrorEvent.getCode(), authenticateEmailErrorEvent.getMessage()), true);
    }

    @Override
    public void onClick(View view) {
        Intrinsics.checkNotNullParameter(view, "view");
        int id = view.getId();
        switch (id) {
            case R.id.gender_linear_layout: {
                FragmentActivity hostActivity = this.getActivity();
                Activity activity = this.getActivity();
                Intrinsics.checkNotNull(activity);
                String gender = activity.getResources().getString(R.string.gender);
                String[] genderOptions = AppUtils.getGenderOptions();
                // Only onResult acts: the chosen option text replaces the gender field. Positive,
                // negative and message callbacks are intentionally empty.
                UpdateDialogCallback callback = new UpdateDialogCallback() {
                    @Override
                    public void onPositive() {
                    }

                    @Override
                    public void onNegative() {
                    }

                    @Override
                    public void onMessage(CharSequence input) {
                        Intrinsics.checkNotNullParameter(input, "input");
                    }

                    @Override
                    public void onResult(int selectedResult, String selectData, String selectDataUrl, Organization organization) {
                        Intrinsics.checkNotNullParameter(selectData, "selectData");
                        Intrinsics.checkNotNullParameter(selectDataUrl, "selectDataUrl");
                        Intrinsics.checkNotNullParameter(organization, "organization");
                        RegistrationFragment.getGenderView(RegistrationFragment.this).setText(selectData);
                    }
                };
                new MessageDialog(hostActivity, gender, genderOptions, callback);
                return;
            }
            case R.id.linear_rotate_left: {
                ImageView imageView = this.takeProfileImageView;
                // Each tap turns the preview 90 degrees. The rotation only affects how the view
                // draws, and resetProfileImage sets it to 360 when the overlay is cancelled.
                imageView.setRotation(imageView.getRotation() - 90.0F);
                return;
            }
            case R.id.linear_rotate_right: {
                ImageView imageView = this.takeProfileImageView;
                imageView.setRotation(imageView.getRotation() + 90.0F);
                return;
            }
            case R.id.next_button: {
                // Both names must be non-blank after trimming, using the same rule as
                // afterTextChanged. For example, "Ann" with " " as the last name falls through to
                // the snackbar. Only when both pass does submitRegistration run.
                String firstName = this.firstNameEditText.getText().toString();
                int start = 0;
                int end = firstName.length() - 1;
                boolean startFound = false;

                // trim characters <= ' ' from both ends
                while (start <= end) {
                    boolean isBlank = Intrinsics.compare(firstName.charAt(!startFound ? start : end), 32) <= 0;
                    if (!startFound) {
                        if (isBlank) {
                            ++start;
                        } else {
                            startFound = true;
                        }
                    } else {
                        if (!isBlank) {
                            break;
                        }

                        --end;
                    }
                }

                if (firstName.subSequence(start, end + 1).toString().length() > 0) {
                    String lastName = this.lastNameEditText.getText().toString();
                    start = 0;
                    end = lastName.length() - 1;
                    startFound = false;

                    while (start <= end) {
                        boolean isBlank = Intrinsics.compare(lastName.charAt(!startFound ? start : end), 32) <= 0;
                        if (!startFound) {
                            if (isBlank) {
                                ++start;
                            } else {
                                startFound = true;
                            }
                        } else {
                            if (!isBlank) {
                                break;
                            }

                            --end;
                        }
                    }

                    if (lastName.subSequence(start, end + 1).toString().length() > 0) {
                        submitRegistration();
                        return;
                    }
                }

                Activity activity = this.getActivity();
                Intrinsics.checkNotNull(activity);
                AppUtils.showSnackbarOnLayout(this.coordinatorLayout, activity.getResources().getString(R.string.first_name_and_last_name_should_not_be_blank), true);
                return;
            }
            case R.id.profile_image:
                new MessageDialog(getActivity(), this);
                return;
            case R.id.table_layout_country:
                // The keyboard is hidden before the country list opens. Its result returns as
                // request 18.
                AppUtils.hideKeyboardForView(this.getActivity(), view);
                AppUtils.startActivityForResultWithAnim(this.getActivity(), CountrySelectionList.class, 18, true);
                return;
            case R.id.text_accept:
                this.acceptProfileImage();
                return;
            case R.id.text_cancel:
                this.resetProfileImage();
                return;
            case R.id.text_change:
                this.openImageSource();
                return;
            default:
                return;
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        Intrinsics.checkNotNullParameter(s, "s");
    }

    @Override
    public void onResume2() {
        new PermissionRequester(getActivity(), false);
    }

    /**
     * Runs from the post in loadGravatarData, so the view has been measured. It passes height then
     * width to the loader, with a white rectangle drawable as the fallback image.
     */
    private static final void loadGravatarImage(RegistrationFragment registrationFragment) {
        Intrinsics.checkNotNullParameter(registrationFragment, "this$0");
        ImageLoader imageLoader = ImageLoader.getInstance();
        Bundle arguments = registrationFragment.getArguments();
        Intrinsics.checkNotNull(arguments);
        String imageUrl = arguments.getString("GRAVATAR_IMAGE_URL_REGISTRATION");
        ImageView imageView = registrationFragment.profileImageView;
        int height = registrationFragment.profileImageView.getHeight();
        int width = registrationFragment.profileImageView.getWidth();
        imageLoader.load(imageUrl, imageView, height, width, R.drawable.bg_rectangle_white);
    }

    /**
     * Exists to make the terms text clickable and link-colored through LinkMovementMethod. Its
     * onClick is empty, so navigation happens in the text view's click listener.
     */
    public static final class TermsLinkSpan extends ClickableSpan {
        TermsLinkSpan() {}

        @Override
        public void onClick(View widget) {
            Intrinsics.checkNotNullParameter(widget, "widget");
        }

        @Override
        public void updateDrawState(TextPaint mTextPaint) {
            Intrinsics.checkNotNullParameter(mTextPaint, "mTextPaint");
            // The parent call applies the link color and underline, and the next line turns the
            // underline off while keeping the color.
            super.updateDrawState(mTextPaint);
            mTextPaint.setUnderlineText(false);
        }
    }

    /**
     * Holder with no members; the constructor that takes a DefaultConstructorMarker only delegates
     * to the private one.
     */
    public static final class Companion {
        private Companion() {}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
