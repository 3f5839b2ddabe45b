/*
 * Runs the welcome screen shown before sign-in. It binds the login, register, email-invite, QR and
 * contact-sales entries and routes their taps to other activities, a browser, or fragments shown
 * in this activity. It also keeps the toolbar and header accessibility in step with whichever
 * fragment is on top. On creation it sends a registration request and starts a background root
 * check that logs device details to analytics. Region data arrives as event-bus events while the
 * activity is resumed and is cached in the database. Most login and register taps go ahead only
 * once that cache holds a region; otherwise they send the registration again. Permission results
 * and activity results are handled here, and activity results are forwarded to a fixed set of
 * fragment types.
 */
package com.dorbedex.dorbedex;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.camera.overlay.CameraOverlayActivity;

import io.id123.unionid.R;

import com.squareup.otto.Subscribe;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import app.analytics.Analytics;

import navigation.WelcomeAddIdCardFragmentListener;

import util.AppGlobals;
import app.util.AppUtils;
import app.util.CountryUtils;
import app.util.DeviceIdProvider;
import app.util.UpdateDialogCallback;
import app.util.LoadingDialog;
import app.util.LocaleHelper;
import app.util.MessageDialog;
import app.util.PermissionGrantCallback;
import app.util.PermissionRequester;

import app.model.Organization;

import app.model.user.AuthPresenter;
import app.model.user.AuthUrls;
import app.model.user.AuthView;
import app.model.user.EventBusProvider;

import app.database.IdeeDatabaseHelper;

import app.account.SharedPreferenceData;

import app.region.ErrorInfo;
import app.region.RegionListFragment;
import app.region.RegionsDataHolder;
import app.region.RegistrationApi;

import location.LocationHelper;

import app.util.ErrorLogger;

import security.RootDetector;

import app.card2.AboutFragment;
import app.card2.AddAlternateEmailFragment;
import app.card2.AddPhoneFragment;
import app.card2.AddRequestFragment;
import app.card2.AppStatsFragment;
import app.card2.CardCreationFragment;
import app.card2.CardDetailFragment3;
import app.card2.CardFeedbackTermsFragment;
import app.card2.CardEditFragment;
import app.card2.CardTemplateListFragment;
import app.card2.CreateCardAddSignatureFragment;
import app.card2.CardCreateFragment;
import app.card2.CreateCardSecurityQuestionsFragment;
import app.card2.CreateCardUploadPhotoFragment;
import app.card2.DeepLinkNavigationFragment;
import app.card2.DigitalSignatureFragment;
import app.card2.EditPhoneFragment;
import app.card2.FilterFragment;
import app.card2.HelpContactInfoFragment;
import app.card2.WebPageFragment;
import app.card2.MyDevicesFragment;
import app.card2.OrganisationSearchFragment;
import app.card2.OrganizationResultFragment;
import app.card2.ProfileFragment;
import card.ProfilePhotoFragment;
import app.card2.SettingsFragment;
import app.card2.TermsConditionsFragment;

import java.util.HashMap;

/**
 * Hosts fragments in R.id.FragmentContainer above the welcome layout and acts as the single click
 * listener for every tappable welcome view, telling them apart by view id. Toolbar, menu and
 * header accessibility follow the fragment currently in the container.
 */
public final class WelcomeAddIdCard
extends AppCompatActivity
implements AuthView,
View.OnClickListener {
    public static final Companion Companion = new Companion(null);
    private static String TAG = "WelcomeAddIdCard";
    /**
     * Time, in SystemClock.elapsedRealtime milliseconds, of the last accepted debounced tap. A tap
     * within 1000 ms of it is dropped. The clock counts from boot, so with the initial 0 the first
     * tap passes.
     */
    private long lastClickTime;
    /**
     * When true, the toolbar navigation button acts as back. setToolbarFlat writes this flag and
     * applies the same white, flat styling whatever the value.
     */
    private boolean toolbarFlat;
    /**
     * Set when a widget intent opened the directory search directly. onBackPressed clears it the
     * first time it leaves that search, un-flagging the toolbar at the same moment.
     */
    private boolean fromWidget;
    /**
     * Created only by showProgress. showLoading before that throws an uninitialized-property
     * exception, while hideProgress swallows the same exception.
     */
    private LoadingDialog progressDialog;
    private TextView registerButton;
    private TextView loginButton;
    private Toolbar toolbar;
    private ImageView menuIcon;
    private ImageView appIcon;
    private TextView appNameText;
    private TextView digitalIdCardsText;
    private CoordinatorLayout coordinatorLayout;
    private LinearLayout logoLayout;
    private TextView contactSalesText;
    /**
     * Set in onCreate from IdeeDatabaseHelper.getInstance, and getDatabaseHelper throws if it is
     * read before that. Its cached region list decides whether login and register taps navigate or
     * send registration again.
     */
    public IdeeDatabaseHelper databaseHelper;
    private SharedPreferenceData sharedPreferenceData = new SharedPreferenceData();
    /**
     * Sends the registration request assembled by prepareRegistration, with this activity passed
     * as the final callback argument.
     */
    private RegistrationApi registrationHelper = new RegistrationApi();
    /**
     * Set by onClick when a register tap finds no cached regions and registration is sent again
     * instead.
     */
    private boolean registerPending;
    /**
     * Set by onClick when a login-row or sign-in tap finds no cached regions and registration is
     * sent again instead.
     */
    private boolean loginPending;
    /**
     * Filled on the device-check worker thread with the device id and locale country, then sent
     * whole as the payload of the DEVICE_INFO analytics event.
     */
    private final HashMap<String, Object> deviceInfo = new HashMap<>();
    private TextView signInText;
    private TextView createAccountText;
    private TextView registerLearnText;
    private TextView idCardsText;
    private LinearLayout welcomeMenuLayout;
    private RelativeLayout loginLayout;
    private RelativeLayout registerLayout;
    private RelativeLayout contactSalesLayout;
    private RelativeLayout receivedEmailInviteLayout;
    private RelativeLayout qrInviteLayout;
    private TextView dontHaveAccountText;
    /**
     * Popup container handed to the email-invite MessageDialog. onPause hides it, so the popup is
     * gone when the activity comes back to the foreground.
     */
    private RelativeLayout emailSelectionLayout;
    /**
     * Inner layout of the same popup, hidden alongside it in onPause.
     */
    private LinearLayout emailSelectionLinearLayout;

    /**
     * Stores the intent as the activity's current one, so getRequestCode and every later getIntent
     * call read this intent's extras. With no extras, nothing else happens.
     */
    private final void handleIntent(Intent intent) {
        this.setIntent(intent);
        if (this.getIntent().getExtras() != null) {
            Bundle bundle = this.getIntent().getExtras();
            Intrinsics.checkNotNull(bundle);
            // Reads the widget marker extra. A missing key gives null, which the next condition
            // rejects before any case-insensitive comparison is made.
            String string = bundle.getString("FROM_WIDGETS_PENDING_INTENT");
            if (string != null && StringsKt.equals("proacme", "acme", true) && StringsKt.equals(string, "FROM_WIDGETS", true)) {
                // Flattening the toolbar makes its navigation button act as back, and fromWidget
                // lets onBackPressed undo both when this search is left.
                this.setToolbarFlat(true);
                this.fromWidget = true;
                AppUtils.openFragmentNoExtras(new OrganisationSearchFragment(), this, "Search Directory");
            }
        }
    }

    /**
     * Runs the root check and device-info logging on a new thread, keeping them off the main
     * thread. The try only covers creating and starting the thread; exceptions thrown inside the
     * worker are not caught by it.
     */
    private final void startDeviceCheck() {
        try {
            final WelcomeAddIdCard welcomeAddIdCard = this;
            final Thread thread = new Thread(new Runnable(){

                @Override
                public final void run() {
                    WelcomeAddIdCard.runDeviceCheck(welcomeAddIdCard);
                }
            });
            thread.start();
            return;
        }
        catch (Exception exception) {
            ErrorLogger.logger.log(exception);
            return;
        }
    }

    /**
     * Worker-thread body. A device reported as rooted is recorded in AppGlobals.rooted, and the
     * warning is posted to the UI thread, since dialogs and views may only be touched there. A
     * non-rooted result leaves AppGlobals.rooted as it was. Device info is collected and logged in
     * both cases.
     */
    private static final void runDeviceCheck(final WelcomeAddIdCard welcomeAddIdCard) {
        Intrinsics.checkNotNullParameter(welcomeAddIdCard, "this$0");
        RootDetector rootDetector = new RootDetector(welcomeAddIdCard);
        if (rootDetector.isRooted()) {
            AppGlobals.rooted = rootDetector.isRooted();
            welcomeAddIdCard.runOnUiThread(new Runnable(){

                @Override
                public final void run() {
                    WelcomeAddIdCard.showRootedWarning(welcomeAddIdCard);
                }
            });
        }
        // The device id goes in under device-uuid. This runs on the worker thread and writes only
        // to this activity's own map.
        welcomeAddIdCard.deviceInfo.put("device-uuid", new DeviceIdProvider().getDeviceId(welcomeAddIdCard));
        HashMap<String, Object> hashMap = welcomeAddIdCard.deviceInfo;
        // The country comes from the configuration locale, which attachBaseContext has already set
        // to the saved locale. The non-null check guards only against null, not against an empty
        // code.
        String string = welcomeAddIdCard.getResources().getConfiguration().locale.getCountry();
        Intrinsics.checkNotNullExpressionValue(string, "resources.configuration.locale.country");
        hashMap.put("country-locale", string);
        Analytics.logEvent(Analytics.DEVICE_INFO, welcomeAddIdCard.deviceInfo);
    }

    /**
     * Builds the rooted-device warning with a single OK button. The listener ignores every
     * callback, so closing the warning changes no state.
     */
    private static final void showRootedWarning(WelcomeAddIdCard welcomeAddIdCard) {
        Intrinsics.checkNotNullParameter(welcomeAddIdCard, "this$0");
        new MessageDialog(welcomeAddIdCard, welcomeAddIdCard.getResources().getString(R.string.warning), welcomeAddIdCard.getResources().getString(R.string.rooted_phone_device), welcomeAddIdCard.getResources().getString(R.string.ok), new WelcomeAddIdCard$NoOpDialogListener());
    }

    /**
     * Collects the version name, the app_type string resource and the device id, then sends
     * registration for the fixed app id with an empty fourth field. Called once from onCreate, and
     * again from login and register taps when no regions are cached.
     */
    private final void prepareRegistration() {
        String string = AppUtils.getVersionCodeName(this, false);
        Intrinsics.checkNotNullExpressionValue(string, "getVersionCodeName(this@WelcomeAddIdCard, false)");
        String string2 = this.getResources().getString(R.string.app_type);
        Intrinsics.checkNotNullExpressionValue(string2, "this@WelcomeAddIdCard.re\u2026String(R.string.app_type)");
        String string3 = new DeviceIdProvider().getDeviceId(this);
        Intrinsics.checkNotNullExpressionValue(string3, "DeviceIdProvider().getDeviceId(this@WelcomeAddIdCard)");
        this.sendRegistration(this, "proacme", string, string2, "", string3);
    }

    /**
     * Reads the int REQUEST_CODE extra of the current intent. It returns 0 when there are no
     * extras, when the key is absent (Bundle.getInt defaults to 0), or when the read throws. For
     * example, an intent carrying REQUEST_CODE 26 yields 26; the login and register paths then
     * start their activity for a result under 26, and back sets result 27.
     */
    private final int getRequestCode() {
        try {
            if (this.getIntent().getExtras() != null) {
                Bundle bundle = this.getIntent().getExtras();
                Intrinsics.checkNotNull(bundle);
                return bundle.getInt("REQUEST_CODE");
            }
        }
        catch (Exception exception) {
            return 0;
        }
        return 0;
    }

    /**
     * Looks up every view field from the layout installed by setContentView, so it must run after
     * that and before any method that touches these fields. A missing id fails its non-null check
     * at once. It also builds accessibility descriptions by joining label strings, with the role
     * word (button or link) appended directly, without a space.
     */
    private final void bindViews() {
        View view = this.findViewById(R.id.register_button);
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.register_button)");
        this.registerButton = (TextView)view;
        view = this.findViewById(R.id.login_button);
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.login_button)");
        this.loginButton = (TextView)view;
        view = this.findViewById(R.id.toolbar);
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.toolbar)");
        this.toolbar = (Toolbar)view;
        view = this.findViewById(R.id.menu_icon);
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.menu_icon)");
        this.menuIcon = (ImageView)view;
        view = this.findViewById(R.id.app_icon);
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.app_icon)");
        this.appIcon = (ImageView)view;
        view = this.findViewById(R.id.app_name_text);
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.app_name_text)");
        this.appNameText = (TextView)view;
        view = this.findViewById(R.id.digital_id_cards_text);
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.digital_id_cards_text)");
        this.digitalIdCardsText = (TextView)view;
        view = this.findViewById(R.id.coordinatorLayout);
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.coordinatorLayout)");
        this.coordinatorLayout = (CoordinatorLayout)view;
        view = this.findViewById(R.id.layout_id123_logo);
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.layout_acme_logo)");
        this.logoLayout = (LinearLayout)view;
        view = this.findViewById(R.id.text_contact_sales);
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.text_contact_sales)");
        this.contactSalesText = (TextView)view;
        view = this.findViewById(R.id.txtSignIn);
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.txtSignIn)");
        TextView textView = (TextView)view;
        this.signInText = textView;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mTvSignIn");
            textView = null;
        }
        // The sign-in description is set before the underlined label is appended at the end of
        // this method.
        AppUtils.setAccessibilityDescription(textView, this.getString(R.string.log_in) + this.getString(R.string.button));
        view = this.findViewById(R.id.text_create_an_account_must_have_received);
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.text_c\u2026count_must_have_received)");
        this.createAccountText = (TextView)view;
        view = this.findViewById(R.id.text_register_learn);
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.text_register_learn)");
        this.registerLearnText = (TextView)view;
        view = this.findViewById(R.id.text_id_cards);
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.text_id_cards)");
        this.idCardsText = (TextView)view;
        // The two literals differ, so this block runs on every call and replaces the heading text
        // with the app name.
        if (!StringsKt.equals("proacme", "acme", true)) {
            textView = this.idCardsText;
            if (textView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mTextIdCards");
                textView = null;
            }
            textView.setText(this.getString(R.string.app_name));
        }
        textView = this.idCardsText;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mTextIdCards");
            textView = null;
        }
        // Marks the heading for screen readers, whether or not its text was replaced above.
        ViewCompat.setAccessibilityHeading(textView, true);
        view = this.findViewById(R.id.relative_parent_login);
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.relative_parent_login)");
        this.loginLayout = (RelativeLayout)view;
        view = this.findViewById(R.id.relative_parent_register);
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.relative_parent_register)");
        this.registerLayout = (RelativeLayout)view;
        view = this.findViewById(R.id.relative_received_an_email_invite);
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.relati\u2026received_an_email_invite)");
        this.receivedEmailInviteLayout = (RelativeLayout)view;
        view = this.findViewById(R.id.relative_parent_contact_sales);
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.relative_parent_contact_sales)");
        this.contactSalesLayout = (RelativeLayout)view;
        view = this.findViewById(R.id.relative_scan_qr);
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.relative_scan_qr)");
        this.qrInviteLayout = (RelativeLayout)view;
        view = this.findViewById(R.id.layout_welcome_menu);
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.layout_welcome_menu)");
        this.welcomeMenuLayout = (LinearLayout)view;
        view = this.findViewById(R.id.relative_email_selection_popup);
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.relative_email_selection_popup)");
        this.emailSelectionLayout = (RelativeLayout)view;
        view = this.findViewById(R.id.linear_email_selection_popup);
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.linear_email_selection_popup)");
        this.emailSelectionLinearLayout = (LinearLayout)view;
        RelativeLayout relativeLayout = this.receivedEmailInviteLayout;
        if (relativeLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mRelativeReceivedEmailInvite");
            relativeLayout = null;
        }
        // Each row's description joins its title, subtitle and action label with spaces, then the
        // role word, so a screen reader announces the whole row as one control.
        AppUtils.setAccessibilityDescription(relativeLayout, this.getString(R.string.received_an_email_invite) + " " + this.getString(R.string.welcome_go_back_to_the_email) + " " + this.getString(R.string.email) + this.getString(R.string.button));
        relativeLayout = this.qrInviteLayout;
        if (relativeLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mRelativeQRInvite");
            relativeLayout = null;
        }
        AppUtils.setAccessibilityDescription(relativeLayout, this.getString(R.string.qr_invite_label) + " " + this.getString(R.string.scan_qr_to_begin) + " " + this.getString(R.string.scan) + this.getString(R.string.button));
        relativeLayout = this.loginLayout;
        if (relativeLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mRelativeLayoutLogin");
            relativeLayout = null;
        }
        AppUtils.setAccessibilityDescription(relativeLayout, this.getString(R.string.log_in) + this.getString(R.string.button));
        relativeLayout = this.registerLayout;
        if (relativeLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mRelativeLayoutRegister");
            relativeLayout = null;
        }
        AppUtils.setAccessibilityDescription(relativeLayout, this.getString(R.string.welcome_dont_have_an_account) + " " + this.getString(R.string.welcome_create_an_account_for_free) + " " + this.getString(R.string.register) + this.getString(R.string.button));
        relativeLayout = this.contactSalesLayout;
        if (relativeLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mRelativeLayoutContactSales");
            relativeLayout = null;
        }
        AppUtils.setAccessibilityDescription(relativeLayout, this.getString(R.string.welcome_looking_to_issue_id_cards) + " " + this.getString(R.string.welcome_request_access_to_the_id_management_system) + " " + this.getString(R.string.contact_sales) + this.getString(R.string.link));
        view = this.findViewById(R.id.tv_dont_have_acc);
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.tv_dont_have_acc)");
        this.dontHaveAccountText = (TextView)view;
        // Same fixed comparison as above, so on every call the register row is made visible and
        // its texts switch to the invitation-required and learn-more strings.
        if (!StringsKt.equals("proacme", "acme", true)) {
            relativeLayout = this.registerLayout;
            if (relativeLayout == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mRelativeLayoutRegister");
                relativeLayout = null;
            }
            relativeLayout.setVisibility(View.VISIBLE);
            textView = this.createAccountText;
            if (textView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mTextViewCreateAccountMustHaveReceived");
                textView = null;
            }
            textView.setText(this.getResources().getString(R.string.welcome_you_must_receive_card_invitation_email));
            textView = this.registerLearnText;
            if (textView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mTextRegisterLearn");
                textView = null;
            }
            textView.setText(this.getResources().getString(R.string.welcome_learn_more));
        }
        // The underline span covers the whole string, 0 to its length. append adds it after
        // whatever text the view already has from the layout, so a second call to bindViews would
        // append it twice.
        SpannableString spannableString = new SpannableString(this.getString(R.string.log_in));
        spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
        textView = this.signInText;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mTvSignIn");
            textView = null;
        }
        textView.append(spannableString);
    }

    /**
     * Navigation-button handler installed in onCreate. It acts as back only while toolbarFlat is
     * true; otherwise the tap does nothing.
     */
    private static final void onToolbarNavigationClick(WelcomeAddIdCard welcomeAddIdCard, View view) {
        Intrinsics.checkNotNullParameter(welcomeAddIdCard, "this$0");
        if (welcomeAddIdCard.toolbarFlat) {
            welcomeAddIdCard.onBackPressed();
        }
    }

    /**
     * Refreshes toolbar focus and header accessibility for the current top fragment first. If the
     * container is empty or holds a type outside this list, the welcome heading, sign-in link and
     * menu layout are shown; for the listed types they are hidden. The menu icon ends up hidden in
     * both branches.
     */
    private static final void updateMenuVisibility(WelcomeAddIdCard welcomeAddIdCard) {
        Intrinsics.checkNotNullParameter(welcomeAddIdCard, "this$0");
        Fragment fragment = welcomeAddIdCard.getSupportFragmentManager().findFragmentById(R.id.FragmentContainer);
        welcomeAddIdCard.updateToolbarForFragment();
        // For example, with an AboutFragment on top, the else branch hides the welcome views. With
        // the container empty, fragment is null, every instanceof test fails, and the views are
        // shown.
        if (!(fragment instanceof AboutFragment) && !(fragment instanceof WebPageFragment) && !(fragment instanceof OrganisationSearchFragment) && !(fragment instanceof OrganizationResultFragment) && !(fragment instanceof FilterFragment) && !(fragment instanceof AddRequestFragment) && !(fragment instanceof TermsConditionsFragment) && !(fragment instanceof ProfilePhotoFragment) && !(fragment instanceof CardDetailFragment3) && !(fragment instanceof CardCreationFragment) && !(fragment instanceof CardFeedbackTermsFragment) && !(fragment instanceof AppStatsFragment) && !(fragment instanceof CardTemplateListFragment) && !(fragment instanceof RegionListFragment) && !(fragment instanceof CardEditFragment) && !(fragment instanceof CreateCardSecurityQuestionsFragment) && !(fragment instanceof CreateCardUploadPhotoFragment) && !(fragment instanceof CreateCardAddSignatureFragment) && !(fragment instanceof CardCreateFragment) && !(fragment instanceof DigitalSignatureFragment) && !(fragment instanceof HelpContactInfoFragment)) {
            ImageView imageView = welcomeAddIdCard.menuIcon;
            if (imageView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mImageViewMenuIcon");
                imageView = null;
            }
            imageView.setVisibility(View.GONE);
            TextView textView = welcomeAddIdCard.idCardsText;
            if (textView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mTextIdCards");
                textView = null;
            }
            textView.setVisibility(View.VISIBLE);
            textView = welcomeAddIdCard.signInText;
            if (textView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mTvSignIn");
                textView = null;
            }
            textView.setVisibility(View.VISIBLE);
            LinearLayout linearLayout = welcomeAddIdCard.welcomeMenuLayout;
            if (linearLayout == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mLayoutWelcomeMenu");
                linearLayout = null;
            }
            linearLayout.setVisibility(View.VISIBLE);
        } else {
            ImageView imageView = welcomeAddIdCard.menuIcon;
            if (imageView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mImageViewMenuIcon");
                imageView = null;
            }
            imageView.setVisibility(View.GONE);
            TextView textView = welcomeAddIdCard.idCardsText;
            if (textView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mTextIdCards");
                textView = null;
            }
            textView.setVisibility(View.GONE);
            textView = welcomeAddIdCard.signInText;
            if (textView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mTvSignIn");
                textView = null;
            }
            textView.setVisibility(View.GONE);
            LinearLayout linearLayout = welcomeAddIdCard.welcomeMenuLayout;
            if (linearLayout == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mLayoutWelcomeMenu");
                linearLayout = null;
            }
            linearLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Thin wrapper that inserts an empty argument before the device id and passes this activity as
     * the callback target of the registration call.
     */
    private final void sendRegistration(Context context, String string, String string2, String string3, String string4, String string5) {
        this.registrationHelper.register(context, string, string2, string3, string4, "", string5, this);
    }

    /**
     * Sends taps on every interactive welcome view to onClick, which dispatches by id. It depends
     * on bindViews having filled every field first.
     */
    private final void setClickListeners() {
        TextView textView = this.loginButton;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tLoginButton");
            textView = null;
        }
        textView.setOnClickListener(this);
        textView = this.registerButton;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tRegisterButton");
            textView = null;
        }
        textView.setOnClickListener(this);
        ImageView imageView = this.menuIcon;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mImageViewMenuIcon");
            imageView = null;
        }
        imageView.setOnClickListener(this);
        textView = this.contactSalesText;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mTextContactSales");
            textView = null;
        }
        textView.setOnClickListener(this);
        RelativeLayout relativeLayout = this.loginLayout;
        if (relativeLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mRelativeLayoutLogin");
            relativeLayout = null;
        }
        relativeLayout.setOnClickListener(this);
        relativeLayout = this.registerLayout;
        if (relativeLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mRelativeLayoutRegister");
            relativeLayout = null;
        }
        relativeLayout.setOnClickListener(this);
        relativeLayout = this.receivedEmailInviteLayout;
        if (relativeLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mRelativeReceivedEmailInvite");
            relativeLayout = null;
        }
        relativeLayout.setOnClickListener(this);
        relativeLayout = this.contactSalesLayout;
        if (relativeLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mRelativeLayoutContactSales");
            relativeLayout = null;
        }
        relativeLayout.setOnClickListener(this);
        relativeLayout = this.qrInviteLayout;
        if (relativeLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mRelativeQRInvite");
            relativeLayout = null;
        }
        relativeLayout.setOnClickListener(this);
        textView = this.signInText;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mTvSignIn");
            textView = null;
        }
        textView.setOnClickListener(this);
    }

    /**
     * Gives the toolbar a white background and no elevation and hides the menu icon, whatever the
     * argument. Only the toolbarFlat flag depends on the argument, so setToolbarFlat(false)
     * restores none of the earlier styling.
     */
    private final void setToolbarFlat(boolean bl) {
        ViewGroup viewGroup = this.toolbar;
        if (viewGroup == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
            viewGroup = null;
        }
        viewGroup.setBackgroundColor(ResourcesCompat.getColor(this.getResources(), R.color.white, null));
        ImageView imageView = this.menuIcon;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mImageViewMenuIcon");
            imageView = null;
        }
        imageView.setVisibility(View.GONE);
        viewGroup = this.toolbar;
        if (viewGroup == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
            viewGroup = null;
        }
        viewGroup.setElevation(0.0f);
        this.toolbarFlat = bl;
    }

    /**
     * Applies one importance value to the header views and the login and register buttons. Callers
     * pass 1 (IMPORTANT_FOR_ACCESSIBILITY_YES) when the container is empty and 2 (NO) when a
     * fragment covers it, so screen readers skip the covered header.
     */
    private final void setAccessibilityImportance(int n) {
        TextView textView = this.loginButton;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tLoginButton");
            textView = null;
        }
        textView.setImportantForAccessibility(n);
        ImageView imageView = this.menuIcon;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mImageViewMenuIcon");
            imageView = null;
        }
        imageView.setImportantForAccessibility(n);
        imageView = this.appIcon;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mImageViewAppIcon");
            imageView = null;
        }
        imageView.setImportantForAccessibility(n);
        textView = this.appNameText;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mTextViewAppName");
            textView = null;
        }
        textView.setImportantForAccessibility(n);
        textView = this.digitalIdCardsText;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mTextViewDigitalIdCards");
            textView = null;
        }
        textView.setImportantForAccessibility(n);
        LinearLayout linearLayout = this.logoLayout;
        if (linearLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("layoutAcmeLogo");
            linearLayout = null;
        }
        linearLayout.setImportantForAccessibility(n);
        textView = this.registerButton;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tRegisterButton");
            textView = null;
        }
        textView.setImportantForAccessibility(n);
    }

    /**
     * Has two states, chosen by whether the container holds a fragment. When empty: no home or up
     * button, the toolbar is not focusable, the title is cleared, and the header is readable. When
     * occupied: the up button shows, the toolbar is focusable, and the header is hidden from
     * accessibility. Both states clear focus first, then change focusability, then request focus.
     */
    private final void updateToolbarForFragment() {
        Fragment fragment = this.getSupportFragmentManager().findFragmentById(R.id.FragmentContainer);
        if (fragment == null) {
            if (this.getSupportActionBar() != null) {
                ActionBar actionBar = this.getSupportActionBar();
                Intrinsics.checkNotNull(actionBar);
                actionBar.setHomeButtonEnabled(false);
                actionBar = this.getSupportActionBar();
                Intrinsics.checkNotNull(actionBar);
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
            ViewGroup viewGroup = this.toolbar;
            if (viewGroup == null) {
                Intrinsics.throwUninitializedPropertyAccessException("toolbar");
                viewGroup = null;
            }
            viewGroup.clearFocus();
            viewGroup = this.toolbar;
            if (viewGroup == null) {
                Intrinsics.throwUninitializedPropertyAccessException("toolbar");
                viewGroup = null;
            }
            viewGroup.setFocusable(false);
            viewGroup = this.toolbar;
            if (viewGroup == null) {
                Intrinsics.throwUninitializedPropertyAccessException("toolbar");
                viewGroup = null;
            }
            viewGroup.setFocusableInTouchMode(false);
            viewGroup = this.toolbar;
            if (viewGroup == null) {
                Intrinsics.throwUninitializedPropertyAccessException("toolbar");
                viewGroup = null;
            }
            viewGroup.requestFocus();
            Toolbar toolbar = this.toolbar;
            if (toolbar == null) {
                Intrinsics.throwUninitializedPropertyAccessException("toolbar");
                toolbar = null;
            }
            toolbar.setTitle(null);
            this.setAccessibilityImportance(1);
        } else {
            if (this.getSupportActionBar() != null) {
                ActionBar actionBar = this.getSupportActionBar();
                Intrinsics.checkNotNull(actionBar);
                actionBar.setHomeButtonEnabled(true);
                actionBar = this.getSupportActionBar();
                Intrinsics.checkNotNull(actionBar);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            ViewGroup viewGroup = this.toolbar;
            if (viewGroup == null) {
                Intrinsics.throwUninitializedPropertyAccessException("toolbar");
                viewGroup = null;
            }
            viewGroup.clearFocus();
            viewGroup = this.toolbar;
            if (viewGroup == null) {
                Intrinsics.throwUninitializedPropertyAccessException("toolbar");
                viewGroup = null;
            }
            viewGroup.setFocusable(true);
            viewGroup = this.toolbar;
            if (viewGroup == null) {
                Intrinsics.throwUninitializedPropertyAccessException("toolbar");
                viewGroup = null;
            }
            viewGroup.setFocusableInTouchMode(true);
            viewGroup = this.toolbar;
            if (viewGroup == null) {
                Intrinsics.throwUninitializedPropertyAccessException("toolbar");
                viewGroup = null;
            }
            viewGroup.requestFocus();
            this.setAccessibilityImportance(2);
        }
    }

    /**
     * Installs the toolbar as the support action bar. getSupportActionBar returns non-null only
     * after setSupportActionBar, and the non-null assertions below rely on that order.
     */
    private final void setupToolbar() {
        ViewGroup viewGroup = this.toolbar;
        if (viewGroup == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
            viewGroup = null;
        }
        viewGroup.setBackgroundColor(ResourcesCompat.getColor(this.getResources(), R.color.white, null));
        Toolbar toolbar = this.toolbar;
        if (toolbar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
            toolbar = null;
        }
        this.setSupportActionBar(toolbar);
        ActionBar actionBar = this.getSupportActionBar();
        Intrinsics.checkNotNull(actionBar);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar = this.getSupportActionBar();
        Intrinsics.checkNotNull(actionBar);
        actionBar.setTitle("");
        toolbar = this.toolbar;
        if (toolbar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
            toolbar = null;
        }
        ViewCompat.setAccessibilityHeading(toolbar, true);
    }

    /**
     * Shows the dialog that showProgress created and stored; calling this first throws an
     * uninitialized-property exception.
     */
    @Override
    public void showLoading() {
        LoadingDialog loadingDialog = this.progressDialog;
        if (loadingDialog == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mProgressDialogBox");
            loadingDialog = null;
        }
        loadingDialog.show();
    }

    /**
     * Returns the helper set in onCreate, or throws an uninitialized-property exception if it has
     * not been set yet.
     */
    public final IdeeDatabaseHelper getDatabaseHelper() {
        IdeeDatabaseHelper ideeDatabaseHelper = this.databaseHelper;
        if (ideeDatabaseHelper != null) {
            return ideeDatabaseHelper;
        }
        Intrinsics.throwUninitializedPropertyAccessException("databaseHelperDashBoardInfo");
        return null;
    }

    /**
     * Wraps the incoming context in the saved locale before the activity attaches it. Every
     * resource and configuration read after this, including the locale country used for device
     * info and the default region, therefore comes from that locale.
     */
    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(LocaleHelper.setLocale(context, LocaleHelper.getSavedLocale(context)));
    }

    /**
     * Kotlin-style setter that rejects null; onCreate calls it once, before any tap can reach
     * getDatabaseHelper.
     */
    public final void setDatabaseHelper(IdeeDatabaseHelper ideeDatabaseHelper) {
        Intrinsics.checkNotNullParameter(ideeDatabaseHelper, "<set-?>");
        this.databaseHelper = ideeDatabaseHelper;
    }

    /**
     * Request code 37 with RESULT_OK (-1) pops the top fragment, clears the verified flag and
     * switches to the dashboard. Request code 26 with RESULT_OK pops, clears the flag and
     * finishes. These are separate checks, and the forwarding loop below still runs after either
     * one.
     */
    @Override
    protected void onActivityResult(int n, int n2, Intent intent) {
        super.onActivityResult(n, n2, intent);
        if (n == 37 && n2 == -1) {
            this.getSupportFragmentManager().popBackStack();
            AppState appState = AppState.Companion.getInstance();
            if (appState != null) {
                appState.setVerified(false);
            }
            AppUtils.startActivityAndFinish(this, DashboardNativeActivity.class, null, false);
        }
        if (n == 26 && n2 == -1) {
            this.getSupportFragmentManager().popBackStack();
            AppState appState = AppState.Companion.getInstance();
            if (appState != null) {
                appState.setVerified(false);
            }
            this.finish();
        }
        // Forwards the result to every attached fragment whose type is in this list; fragments of
        // other types never receive it. For example, an attached SettingsFragment gets the call,
        // but an AboutFragment does not.
        for (Fragment fragment : this.getSupportFragmentManager().getFragments()) {
            if (!(fragment instanceof MyDevicesFragment) && !(fragment instanceof SettingsFragment) && !(fragment instanceof ProfileFragment) && !(fragment instanceof AddPhoneFragment) && !(fragment instanceof CreateCardUploadPhotoFragment) && !(fragment instanceof CreateCardSecurityQuestionsFragment) && !(fragment instanceof CardCreateFragment) && !(fragment instanceof CardEditFragment) && !(fragment instanceof EditPhoneFragment) && !(fragment instanceof ProfilePhotoFragment) && !(fragment instanceof CardDetailFragment3) && !(fragment instanceof CardCreationFragment) && !(fragment instanceof FilterFragment) && !(fragment instanceof OrganisationSearchFragment) && !(fragment instanceof AddAlternateEmailFragment) && !(fragment instanceof DeepLinkNavigationFragment) && !(fragment instanceof HelpContactInfoFragment)) continue;
            fragment.onActivityResult(n, n2, intent);
        }
    }

    /**
     * Adjusts state for the fragment on top, then runs the default back handling. Leaving
     * AboutFragment un-flags the toolbar. Leaving directory search, card detail or card creation
     * may leave the activity entirely, or may reset the toolbar flag. With any other fragment on
     * top, or none, and REQUEST_CODE 26, the result is set to 27 before going back.
     */
    @Override
    public void onBackPressed() {
        Fragment fragment = this.getSupportFragmentManager().findFragmentById(R.id.FragmentContainer);
        if (fragment instanceof AboutFragment) {
            this.setToolbarFlat(false);
        } else {
            if (fragment instanceof OrganisationSearchFragment || fragment instanceof CardDetailFragment3 || fragment instanceof CardCreationFragment) {
                String string = this.sharedPreferenceData.getValue(this, "SUCCESS_DASHBOARD");
                Intrinsics.checkNotNullExpressionValue(string, "sharedPreferenceData.sha\u2026SHBOARD\n                )");
                // A non-empty SUCCESS_DASHBOARD preference ends the screen instead of popping. A
                // verified session goes to the dashboard with the flag cleared; otherwise the
                // activity just finishes. super.onBackPressed is skipped in both cases. AppState
                // is asserted non-null here, so a missing instance throws.
                if (string.length() > 0) {
                    AppState appState = AppState.Companion.getInstance();
                    Intrinsics.checkNotNull(appState);
                    if (appState.isVerified()) {
                        appState = AppState.Companion.getInstance();
                        if (appState != null) {
                            appState.setVerified(false);
                        }
                        AppUtils.startActivityAndFinish(this, DashboardNativeActivity.class, null, false);
                        return;
                    }
                    this.finish();
                    return;
                }
                // With no stored dashboard value, a widget-launched search clears fromWidget and
                // un-flags the toolbar once. Otherwise the toolbar stays flat, so the next
                // navigation tap still acts as back.
                if (!this.fromWidget) {
                    this.setToolbarFlat(true);
                } else {
                    this.fromWidget = false;
                    this.setToolbarFlat(false);
                }
            } else if (this.getRequestCode() == 26) {
                // 27 is the result this screen hands back to a caller that started it with
                // REQUEST_CODE 26.
                this.setResult(27);
            }
        }
        super.onBackPressed();
    }

    /**
     * Dispatches by view id. Login and register paths use a 1000 ms debounce on lastClickTime,
     * measured with elapsedRealtime, which does not jump when the wall clock changes. Where
     * regions are checked, an empty cache sets the matching pending flag and sends registration
     * again instead of navigating. With REQUEST_CODE 26, the next activity is started for a result
     * under 26.
     */
    @Override
    public void onClick(View view) {
        Intrinsics.checkNotNullParameter(view, "view");
        int n = view.getId();
        if (n != R.id.menu_icon) {
            if (n != R.id.register_button) {
                if (n != R.id.text_contact_sales) {
                    if (n != R.id.relative_parent_login) {
                        if (n != R.id.login_button) {
                            if (n != R.id.relative_parent_register) {
                                if (n != R.id.relative_received_an_email_invite) {
                                    if (n != R.id.relative_scan_qr) {
                                        if (n != R.id.txtSignIn) {
                                            // The contact-sales row opens the sales page with an
                                            // app query parameter; the separate contact-sales text
                                            // below opens it without one.
                                            if (n == R.id.relative_parent_contact_sales) {
                                                AppUtils.openUrlInBrowser(this, "https://acme.example/app/contact-sales?app=proacme");
                                            }
                                        } else {
                                            // Example: taps at 5000 ms and 5600 ms since boot. The
                                            // second is 600 ms later, under 1000, so it is dropped
                                            // without updating lastClickTime. A tap at 6100 ms
                                            // passes and becomes the new reference.
                                            if (SystemClock.elapsedRealtime() - this.lastClickTime < 1000L) {
                                                return;
                                            }
                                            this.lastClickTime = SystemClock.elapsedRealtime();
                                            // The sign-in link goes ahead only when at least one
                                            // region is cached in the database.
                                            if (this.getDatabaseHelper().getRegions().size() > 0) {
                                                if (this.getRequestCode() == 26) {
                                                    AppUtils.startActivityForResultAnimated(this, LoginEmailPhoneActivity.class, null, true, 26, "Log In");
                                                    return;
                                                }
                                                AppUtils.startActivityAnimated(this, LoginEmailPhoneActivity.class, null, true, "Log In");
                                            } else {
                                                this.loginPending = true;
                                                this.prepareRegistration();
                                            }
                                        }
                                    } else {
                                        // The QR row is not debounced and needs no cached regions.
                                        // It passes an empty bundle and the localized QR invite
                                        // title.
                                        AppUtils.startActivityAnimated(this, QRCodeInviteActivity.class, new Bundle(), true, this.getString(R.string.qr_code_invite_title));
                                    }
                                } else {
                                    // The email-invite row opens a dialog with the open-email
                                    // label and the stored EMAIL_ID, handing it the
                                    // email-selection popup views that onPause later hides.
                                    String string = this.getResources().getString(R.string.open_email_client);
                                    String string2 = this.sharedPreferenceData.getValue(this, "EMAIL_ID");
                                    RelativeLayout relativeLayout = this.emailSelectionLayout;
                                    if (relativeLayout == null) {
                                        Intrinsics.throwUninitializedPropertyAccessException("relativeLayoutParent");
                                        relativeLayout = null;
                                    }
                                    LinearLayout linearLayout = this.emailSelectionLinearLayout;
                                    if (linearLayout == null) {
                                        Intrinsics.throwUninitializedPropertyAccessException("mLinearLayoutParent");
                                        linearLayout = null;
                                    }
                                    new MessageDialog(this, string, string2, relativeLayout, linearLayout);
                                }
                            } else {
                                if (SystemClock.elapsedRealtime() - this.lastClickTime < 1000L) {
                                    return;
                                }
                                this.lastClickTime = SystemClock.elapsedRealtime();
                                // Register row: the same region check as login, and the same
                                // forwarding under request code 26.
                                if (this.getDatabaseHelper().getRegions().size() > 0) {
                                    if (this.getRequestCode() == 26) {
                                        AppUtils.startActivityForResultAnimated(this, RegistrationActivity.class, null, true, 26, "Register");
                                        return;
                                    }
                                    // The fixed literals differ, so with regions cached and no
                                    // request code 26 this opens the learn-more page in a browser.
                                    // The app id and the query string from buildQueryParams are
                                    // appended. A failure while building or opening it is logged,
                                    // and the tap is otherwise ignored.
                                    if (!StringsKt.equals("proacme", "acme", true)) {
                                        try {
                                            AppUtils.openUrlInBrowser(this, AuthUrls.learnMoreUrl + "?app=proacme" + AppUtils.buildQueryParams());
                                        }
                                        catch (Exception exception) {
                                            ErrorLogger.logger.log(exception);
                                        }
                                    } else {
                                        try {
                                            AppUtils.startActivityAnimated(this, RegistrationActivity.class, null, true, "Register");
                                        }
                                        catch (Exception exception) {
                                            ErrorLogger.logger.log(exception);
                                        }
                                    }
                                } else {
                                    this.registerPending = true;
                                    this.prepareRegistration();
                                }
                            }
                        } else {
                            // The plain login button is debounced but skips both the region check
                            // and the request-code forwarding used by the login row and the
                            // sign-in link.
                            if (SystemClock.elapsedRealtime() - this.lastClickTime < 1000L) {
                                return;
                            }
                            this.lastClickTime = SystemClock.elapsedRealtime();
                            AppUtils.startActivityAnimated(this, LoginEmailPhoneActivity.class, null, true, "Log In");
                        }
                    } else {
                        // Login row: the same flow as the sign-in link, with a region check first,
                        // then login started for a result when REQUEST_CODE is 26.
                        if (SystemClock.elapsedRealtime() - this.lastClickTime < 1000L) {
                            return;
                        }
                        this.lastClickTime = SystemClock.elapsedRealtime();
                        if (this.getDatabaseHelper().getRegions().size() > 0) {
                            if (this.getRequestCode() == 26) {
                                AppUtils.startActivityForResultAnimated(this, LoginEmailPhoneActivity.class, null, true, 26, "Log In");
                                return;
                            }
                            AppUtils.startActivityAnimated(this, LoginEmailPhoneActivity.class, null, true, "Log In");
                        } else {
                            this.loginPending = true;
                            this.prepareRegistration();
                        }
                    }
                } else {
                    // Contact-sales text: opens the sales page with no debounce and no query
                    // parameter.
                    AppUtils.openUrlInBrowser(this, "https://acme.example/app/contact-sales");
                }
            } else {
                // Register button: debounced, then registration opens directly with no region
                // check and no request-code forwarding.
                if (SystemClock.elapsedRealtime() - this.lastClickTime < 1000L) {
                    return;
                }
                this.lastClickTime = SystemClock.elapsedRealtime();
                AppUtils.startActivityAnimated(this, RegistrationActivity.class, null, true, "Register");
            }
        } else {
            // The menu icon flattens the toolbar first, so its navigation button returns from the
            // About fragment opened next.
            this.setToolbarFlat(true);
            AppUtils.openFragmentNoExtras(new AboutFragment(), this, "App Info");
        }
    }

    /**
     * Order matters here. The layout is set before bindViews, and views and listeners are bound
     * before the launch intent is handled, because the widget path touches the toolbar and menu
     * icon. The toolbar is installed before its navigation listener. Registration and the device
     * check start last.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        final WelcomeAddIdCard welcomeAddIdCard = this;
        AppUtils.startWidgetsService(welcomeAddIdCard);
        String string = this.getApplicationContext().getPackageName();
        Intrinsics.checkNotNullExpressionValue(string, "applicationContext.packageName");
        // Screenshots stay blocked except on staging builds
        if (StringsKt.startsWith(string, "staging", true)) {
            string = this.getApplicationContext().getPackageName();
            Intrinsics.checkNotNullExpressionValue(string, "applicationContext.packageName");
            if (!StringsKt.startsWith(string, "stage", true)) {
                this.getWindow().setFlags(8192, 8192);
            }
        } else {
            // 8192 is WindowManager FLAG_SECURE, which keeps the window out of screenshots and
            // hides its content in the recent-apps view.
            this.getWindow().setFlags(8192, 8192);
        }
        this.setContentView(R.layout.activity_welcome_id_addcard);
        // Set before bindViews and any listener, so no tap can reach getDatabaseHelper before the
        // helper exists.
        IdeeDatabaseHelper ideeDatabaseHelper = IdeeDatabaseHelper.getInstance(welcomeAddIdCard);
        Intrinsics.checkNotNullExpressionValue(ideeDatabaseHelper, "getInstance(this)");
        this.setDatabaseHelper(ideeDatabaseHelper);
        // An empty VmPolicy builder enables no detections, so this replaces the VM policy with one
        // that checks nothing, file-URI exposure included.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        new StrictMode.VmPolicy.Builder().detectFileUriExposure();
        new AuthPresenter();
        this.bindViews();
        this.setClickListeners();
        Intent intent = this.getIntent();
        Intrinsics.checkNotNullExpressionValue(intent, "intent");
        // Sends the launch intent through onNewIntent, so a first launch and a later re-delivery
        // share the same handling in handleIntent.
        this.onNewIntent(intent);
        this.setupToolbar();
        Toolbar toolbar = this.toolbar;
        if (toolbar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
            toolbar = null;
        }
        toolbar.setNavigationOnClickListener(view -> WelcomeAddIdCard.onToolbarNavigationClick(welcomeAddIdCard, view));
        // Back-stack changes go to a listener built with this activity; refreshMenuVisibility is
        // the public entry point for updating the welcome views from outside.
        this.getSupportFragmentManager().addOnBackStackChangedListener(new WelcomeAddIdCardFragmentListener(this));
        AppUtils.checkStateBundleValue(this, this.sharedPreferenceData);
        // Registration is sent on every creation. Region events are received only between onResume
        // and onPause, when this activity is registered on the bus.
        this.prepareRegistration();
        this.startDeviceCheck();
    }

    /**
     * Passes the new intent to handleIntent, which stores it; extras read afterwards, including
     * REQUEST_CODE, come from this intent rather than the first one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        super.onNewIntent(intent);
        this.handleIntent(intent);
    }

    /**
     * Handles request codes 7, 8 and 9, which re-request storage, camera and location permissions
     * respectively. Each branch has the same shape: a scan of the requested permissions chooses
     * between acting on the grant, showing a dialog that links to app settings, and asking again
     * through PermissionRequester with the same code.
     */
    @Override
    public void onRequestPermissionsResult(int n, String[] permissions, int[] grantResults) {
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        Intrinsics.checkNotNullParameter(grantResults, "grantResults");
        super.onRequestPermissionsResult(n, permissions, grantResults);
        int denied = 0;
        if (n == 7) {
            // With a ProfilePhotoFragment on top and sync enabled, the explanation asks for
            // storage read and write. Otherwise it names photo selection. AppState must exist on
            // this path, or the assertion throws.
            boolean bl = this.getSupportFragmentManager().findFragmentById(R.id.FragmentContainer) instanceof ProfilePhotoFragment;
            String string;
            String string2;
            if (bl) {
                AppState appState = AppState.Companion.getInstance();
                Intrinsics.checkNotNull(appState);
                if (appState.isSyncEnabled()) {
                    string = this.getResources().getString(R.string.here_needs_read_and_write_storage_permission);
                    string2 = "resources\n              \u2026write_storage_permission)";
                } else {
                    string = this.getResources().getString(R.string.this_permission_is_required_in_order_to_select_a_photo);
                    string2 = "resources\n              \u2026_order_to_select_a_photo)";
                }
            } else {
                string = this.getResources().getString(R.string.this_permission_is_required_in_order_to_select_a_photo);
                string2 = "resources\n              \u2026_order_to_select_a_photo)";
            }
            Intrinsics.checkNotNullExpressionValue(string, string2);
            int granted = 0;
            // For each permission: one that should show a rationale resets granted to 0; one not
            // granted (checkSelfPermission not 0, PERMISSION_GRANTED) and without a rationale sets
            // denied and stops the scan; a granted one sets granted to 1. For example, [granted,
            // needs rationale] ends with granted 0 and denied 0, and falls through to asking
            // again.
            for (String permission : permissions) {
                Intrinsics.checkNotNull(permission);
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    granted = 0;
                } else {
                    if (ContextCompat.checkSelfPermission(this, permission) != 0) {
                        denied = 1;
                        break;
                    }
                    granted = 1;
                }
            }
            // On a grant, the stored USER_PROFILE_PHOTO is downloaded and saved. The gallery opens
            // for a result under code 1 only when the profile photo fragment is on top.
            if (granted != 0) {
                AppUtils.downloadAndSaveImage(this, this.sharedPreferenceData.getValue(this, "USER_PROFILE_PHOTO"));
                if (bl) {
                    AppUtils.openPhotoGallery(this, 1);
                }
                return;
            }
            // Denied with no rationale to show: instead of asking again, the dialog's positive
            // button opens this app's details page in system settings.
            if (denied != 0) {
                new MessageDialog(this, this.getResources().getString(R.string.need_multiple_permissions), string, this.getResources().getString(R.string.give_permission), this.getResources().getString(R.string.cancel), new UpdateDialogCallback(){

                    @Override
                    public void onMessage(CharSequence charSequence) {
                        Intrinsics.checkNotNullParameter(charSequence, "input");
                    }

                    @Override
                    public void onResult(int n, String string, String string2, Organization organization) {
                        Intrinsics.checkNotNullParameter(string, "selectData");
                        Intrinsics.checkNotNullParameter(string2, "selectDataUrl");
                        Intrinsics.checkNotNullParameter(organization, "organization");
                    }

                    @Override
                    public void onPositive() {
                        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + WelcomeAddIdCard.this.getPackageName()));
                        intent.addCategory("android.intent.category.DEFAULT");
                        // 268435456 is FLAG_ACTIVITY_NEW_TASK.
                        intent.addFlags(268435456);
                        WelcomeAddIdCard.this.startActivity(intent);
                    }

                    @Override
                    public void onNegative() {
                    }
                });
                return;
            }
            // Reached when the last permission checked still wants a rationale. It asks again
            // under code 7 with the same message, and a later grant downloads and saves the
            // profile photo.
            new PermissionRequester(AppGlobals.storagePermissions, Integer.valueOf(7), this, true, string, new PermissionGrantCallback(){

                @Override
                public void onGranted() {
                    WelcomeAddIdCard welcomeAddIdCard = WelcomeAddIdCard.this;
                    AppUtils.downloadAndSaveImage(welcomeAddIdCard, WelcomeAddIdCard.getSharedPreferenceData(welcomeAddIdCard).getValue(WelcomeAddIdCard.this, "USER_PROFILE_PHOTO"));
                }
            });
            return;
        }
        if (n == 8) {
            int granted = 0;
            for (String permission : permissions) {
                Intrinsics.checkNotNull(permission);
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    granted = 0;
                } else {
                    if (ContextCompat.checkSelfPermission(this, permission) != 0) {
                        denied = 1;
                        break;
                    }
                    granted = 1;
                }
            }
            if (granted != 0) {
                // Camera granted: opens the camera overlay activity for a result under request
                // code 2.
                AppUtils.startActivityForResultWithAnim(this, CameraOverlayActivity.class, 2, true);
                return;
            }
            if (denied != 0) {
                new MessageDialog(this, this.getResources().getString(R.string.need_multiple_permissions), this.getResources().getString(R.string.this_permission_is_required_in_order_to_take_a_photo), this.getResources().getString(R.string.give_permission), this.getResources().getString(R.string.cancel), new UpdateDialogCallback(){

                    @Override
                    public void onMessage(CharSequence charSequence) {
                        Intrinsics.checkNotNullParameter(charSequence, "input");
                    }

                    @Override
                    public void onResult(int n, String string, String string2, Organization organization) {
                        Intrinsics.checkNotNullParameter(string, "selectData");
                        Intrinsics.checkNotNullParameter(string2, "selectDataUrl");
                        Intrinsics.checkNotNullParameter(organization, "organization");
                    }

                    @Override
                    public void onPositive() {
                        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + WelcomeAddIdCard.this.getPackageName()));
                        intent.addCategory("android.intent.category.DEFAULT");
                        intent.addFlags(268435456);
                        WelcomeAddIdCard.this.startActivity(intent);
                    }

                    @Override
                    public void onNegative() {
                    }
                });
                return;
            }
            // Re-requests camera permissions under code 8 with the take-a-photo message; the grant
            // callback passed here does nothing.
            new PermissionRequester(AppGlobals.cameraPermissions, Integer.valueOf(8), this, true, this.getResources().getString(R.string.this_permission_is_required_in_order_to_take_a_photo), new WelcomeAddIdCard$NoOpActionListener());
            return;
        }
        if (n == 9) {
            int granted = 0;
            for (String permission : permissions) {
                Intrinsics.checkNotNull(permission);
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    granted = 0;
                } else {
                    if (ContextCompat.checkSelfPermission(this, permission) != 0) {
                        denied = 1;
                        break;
                    }
                    granted = 1;
                }
            }
            // Location granted: when the helper has a fix, its latitude and longitude are written
            // to slots 0 and 1 of the shared AppUtils.coordinates array. With no fix, the array
            // keeps its earlier values.
            if (granted != 0) {
                LocationHelper locationHelper = new LocationHelper(this);
                if (locationHelper.hasLocation()) {
                    Double[] coordinates = AppUtils.coordinates;
                    coordinates[0] = locationHelper.getLatitude();
                    coordinates[1] = locationHelper.getLongitude();
                }
                return;
            }
            if (denied != 0) {
                new MessageDialog(this, this.getResources().getString(R.string.need_multiple_permissions), this.getResources().getString(R.string.here_needs_location_permission), this.getResources().getString(R.string.give_permission), this.getResources().getString(R.string.cancel), new UpdateDialogCallback(){

                    @Override
                    public void onMessage(CharSequence charSequence) {
                        Intrinsics.checkNotNullParameter(charSequence, "input");
                    }

                    @Override
                    public void onResult(int n, String string, String string2, Organization organization) {
                        Intrinsics.checkNotNullParameter(string, "selectData");
                        Intrinsics.checkNotNullParameter(string2, "selectDataUrl");
                        Intrinsics.checkNotNullParameter(organization, "organization");
                    }

                    @Override
                    public void onPositive() {
                        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + WelcomeAddIdCard.this.getPackageName()));
                        intent.addCategory("android.intent.category.DEFAULT");
                        intent.addFlags(268435456);
                        WelcomeAddIdCard.this.startActivity(intent);
                    }

                    @Override
                    public void onNegative() {
                    }
                });
                return;
            }
            // Re-requests location under code 9. On a grant, the location settings screen opens if
            // location services are switched off.
            new PermissionRequester(AppGlobals.locationPermissions, Integer.valueOf(9), this, true, this.getResources().getString(R.string.here_needs_location_permission), new PermissionGrantCallback(){

                @Override
                public void onGranted() {
                    if (!AppUtils.isLocationEnabled(WelcomeAddIdCard.this)) {
                        AppUtils.showLocationSettings(WelcomeAddIdCard.this);
                    }
                }
            });
        }
    }

    /**
     * Clears the exit-requested flag and subscribes to the event bus. AppState must exist here, or
     * the non-null assertion throws.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppState appState = AppState.Companion.getInstance();
        Intrinsics.checkNotNull(appState);
        appState.setExitRequested(false);
        EventBusProvider.getBus().register(this);
    }

    /**
     * Unsubscribes in step with onResume, so region events that arrive while paused are not
     * delivered here. It also hides both email-selection popup layouts.
     */
    @Override
    protected void onPause() {
        super.onPause();
        EventBusProvider.getBus().unregister(this);
        RelativeLayout relativeLayout = this.emailSelectionLayout;
        if (relativeLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("relativeLayoutParent");
            relativeLayout = null;
        }
        relativeLayout.setVisibility(View.GONE);
        LinearLayout linearLayout = this.emailSelectionLinearLayout;
        if (linearLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mLinearLayoutParent");
            linearLayout = null;
        }
        linearLayout.setVisibility(View.GONE);
    }

    /**
     * Bus handler for a regions response. It saves the regions, then derives DEFAULT_REGION:
     * device locale country, then region short code via CountryUtils, then the cached region with
     * that abbreviation, then its abbreviation. Any exception in this chain, including a null
     * holder, is logged, and regions saved before the failure stay saved.
     */
    @Subscribe
    public final void onGetRegionsSuccessServerEvent(RegionsDataHolder regionsDataHolder) {
        try {
            IdeeDatabaseHelper ideeDatabaseHelper = this.getDatabaseHelper();
            Intrinsics.checkNotNull(regionsDataHolder);
            ideeDatabaseHelper.saveRegions(regionsDataHolder.getRegionsData().getRegions());
            this.sharedPreferenceData.putValue(this, "DEFAULT_REGION", this.getDatabaseHelper().getRegionByAbbr(new CountryUtils().getRegionShortCode(this, this.getResources().getConfiguration().locale.getCountry())).getAbbr());
        }
        catch (Exception exception) {
            ErrorLogger.logger.log(exception);
        }
    }

    /**
     * Any region error shows the no-internet toast, whatever the error object holds.
     */
    @Subscribe
    public final void onGetRegionsErrorServerEvent(ErrorInfo errorInfo) {
        AppUtils.showToast(this.getString(R.string.no_internet_connection), this, true);
    }

    /**
     * Public entry to the private updateMenuVisibility, for callers outside this class.
     */
    public static void refreshMenuVisibility(WelcomeAddIdCard welcomeAddIdCard) {
        WelcomeAddIdCard.updateMenuVisibility(welcomeAddIdCard);
    }

    /**
     * Accessor that lets the anonymous permission callback reach the private preference field.
     */
    public static final SharedPreferenceData getSharedPreferenceData(WelcomeAddIdCard welcomeAddIdCard) {
        return welcomeAddIdCard.sharedPreferenceData;
    }

    /**
     * Dismisses the dialog only while it is showing and the activity is not finishing. Every
     * exception is swallowed, including the one thrown when showProgress never ran, so calling
     * this with no dialog has no effect.
     */
    @Override
    public void hideProgress() {
        try {
            LoadingDialog loadingDialog = this.progressDialog;
            LoadingDialog loadingDialog2 = null;
            if (loadingDialog == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mProgressDialogBox");
                loadingDialog = null;
            }
            if (loadingDialog.isShowing() && !this.isFinishing()) {
                LoadingDialog loadingDialog3 = this.progressDialog;
                if (loadingDialog3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mProgressDialogBox");
                } else {
                    loadingDialog2 = loadingDialog3;
                }
                loadingDialog2.dismiss();
            }
        }
        catch (Exception exception) {
        }
    }

    /**
     * Creates and shows a new loading dialog and stores it, so that showLoading and hideProgress
     * act on this most recent one.
     */
    @Override
    public void showProgress() {
        LoadingDialog loadingDialog = LoadingDialog.showLoading(this);
        Intrinsics.checkNotNullExpressionValue(loadingDialog, "showProgressDialog(this@WelcomeAddIdCard)");
        this.progressDialog = loadingDialog;
    }

    /**
     * Empty companion holder; its public constructor takes a marker argument and delegates to the
     * private no-argument constructor.
     */
    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
