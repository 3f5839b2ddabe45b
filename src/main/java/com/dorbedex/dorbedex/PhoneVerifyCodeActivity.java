/*
 * Runs the screen where a user types or receives a one-time verification code and submits it, with
 * every server result handled by the Otto @Subscribe methods instead of return values. Setup reads
 * the phone number and a screen tag from the intent extras, or from link query parameters, then
 * builds the prompt text and the resend link. A code is submitted by the Enter key, the verify
 * button, the sixth typed character or a link carrying an otp parameter, and it is always sent
 * with the saved AUTH_TOKEN. On success the tokens are saved and the screen either finishes or
 * first syncs the profile. State is shared through SharedPreferenceData keys such as AUTH_TOKEN
 * and SUCCESS_DASHBOARD and through AppState's title and news flag.
 */
package com.dorbedex.dorbedex;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.res.ResourcesCompat;

import com.utilities.OtpEditText;

import com.squareup.otto.Subscribe;

import io.id123.unionid.R;

import app.model.Organization;

import app.model.user.AuthPayloadEvent;
import app.model.user.AuthenticationErrorEvent;
import app.model.user.EmailRequestSender;
import app.model.user.ErrorInfo;
import app.model.user.LoginPhoneDataResponseEvent;

import app.util.AppUtils;
import app.util.CustomTypefaceSpan;
import app.util.DeviceIdProvider;
import app.util.UpdateDialogCallback;
import app.util.ErrorMessages;
import app.util.LocaleHelper;
import app.util.MessageDialog;
import util.SessionState;

import auth.verify.VerifyData;
import auth.verify.VerifyResult;
import auth.verify.VerifyUserClient;

import account.AccountManager;
import account.DeleteCardErrorEvent;
import account.UnlinkResult;

import app.idcard.DashboardErrorEvent;
import app.idcard.SyncResult;
import app.idcard.SyncService;

import java.util.HashMap;

import app.account.SharedPreferenceData;

import app.analytics.Analytics;

import kotlin.text.StringsKt;

import timber.log.Timber;

/**
 * The activity is its own key, text and click listener, so key presses in the code box, edits to
 * its text and taps on both the verify button and the resend link all arrive at the methods of
 * this instance.
 */
public final class PhoneVerifyCodeActivity extends BaseActivity implements View.OnKeyListener, TextWatcher, View.OnClickListener {
    /**
     * These analytics maps live as long as the activity, so each put overwrites the value from an
     * earlier event, and keys not overwritten are sent again with later events.
     */
    private final HashMap<String, Object> emailVerifyErrorFields = new HashMap<>();
    private final HashMap<String, Object> emailVerifySuccessFields = new HashMap<>();
    private final HashMap<String, Object> addPhoneErrorFields = new HashMap<>();
    private final HashMap<String, Object> editPhoneErrorFields = new HashMap<>();
    private final HashMap<String, Object> defaultErrorFields = new HashMap<>();
    /**
     * Shared by the resend dialog, which stores "action", and by the add-phone and authentication
     * handlers, which store "status" and "cause"; a failure event therefore also carries the
     * action chosen in the most recent resend dialog.
     */
    private final HashMap<String, Object> analyticsFields = new HashMap<>();
    private CoordinatorLayout coordinatorLayout;
    private VerifyUserClient emailVerifier = new VerifyUserClient();
    private SharedPreferenceData sharedPreferenceData = new SharedPreferenceData();
    private EmailRequestSender phoneAuthenticator = new EmailRequestSender();
    private AccountManager loginPhoneManager = new AccountManager();
    private SyncService dashboardManager = new SyncService();
    private Toolbar toolbar;
    /**
     * Picks both the prompt text and the analytics event used on failure; loadPhoneNumber sets it,
     * and it can become null if the extras lack CLASS_TAG, which the case-insensitive
     * StringsKt.equals checks treat as matching none of the tags.
     */
    private String classTag = "";
    private String phoneNumber = "";
    private TextView tResendLink;
    private TextView tVerifyButton;
    private OtpEditText eVerificationEditText;
    private RelativeLayout relativeLayoutParent;
    private LinearLayout mLinearLayoutParent;
    private TextView textPhoneVerify;

    /**
     * Set before a link-supplied code is written into the box, so the text watcher skips it and
     * only the explicit submit in onNewIntent runs; nothing clears it again, so a later
     * six-character entry has to be sent with the button or Enter.
     */
    private boolean otpAutoFilled;
    /**
     * Reached only from onCheckUserServerEvent, for the "restore" title; the "attempt" event is
     * tracked as soon as the request is handed off, before any reply arrives.
     */
    private void sendAddPhoneRequest(Context context, String appId, String version, String appType, String token, String type, String deviceId, String disposition, String deviceName, String disposition1) {
        this.phoneAuthenticator.addPhone(context, appId, version, appType, token, type, deviceId, disposition, deviceName, disposition1, this);
        Analytics.trackEvent(Analytics.verifyEvent, "status", "attempt");
    }

    /**
     * Besides returning the number, this rewrites classTag each time, and it is called again for
     * every prompt and snackbar, so both values always reflect the current intent. If reading the
     * extras throws, both values come from the link's query parameters instead.
     */
    private String loadPhoneNumber() {
        try {
            if (this.getIntent() != null) {
                this.phoneNumber = (new Bundle(this.getIntent().getExtras())).getString("PHONE_NUMBER_BUNDLE_KEY");
                this.classTag = (new Bundle(this.getIntent().getExtras())).getString("CLASS_TAG");
            }
        } catch (Exception e) {
            this.phoneNumber = AppUtils.getQueryParam(this, "identifier");
            // Maps the link action to a tag: "restore" gives LoginPhoneFragment; "add-credential"
            // or "unlink-credential" gives EditPhoneFragmentForEditPhone; anything else, including
            // a missing action, gives AddAPhoneFragment. For example, action=unlink-credential
            // fails the first test, passes the inner one, and ends at
            // EditPhoneFragmentForEditPhone.
            this.classTag = StringsKt.equals(AppUtils.getQueryParam(this, "action"), "restore", true) ? "LoginPhoneFragment" : ((!StringsKt.equals(AppUtils.getQueryParam(this, "action"), "add-credential", true) ? !StringsKt.equals(AppUtils.getQueryParam(this, "action"), "unlink-credential", true) : false) ? "AddAPhoneFragment" : "EditPhoneFragmentForEditPhone");
        }

        return this.phoneNumber;
    }

    /**
     * The three phone tags produce the same two-part prompt of message and number; any other tag,
     * including an empty or null one, shows the email prompt built from the saved EMAIL_ID and
     * also constructs a MessageDialog over the two popup layouts. The colour argument is the
     * resource int in hex, so an opaque colour 0xFF112233 becomes "#ff112233", alpha included.
     */
    private void updateVerificationHint() {
        if (StringsKt.equals(this.classTag, "AddAPhoneFragment", true)) {
            AppUtils.appendBoldHighlighted(this.textPhoneVerify, 1, new String[]{this.getResources().getText(R.string.please_enter_temperory_verification_code_phone).toString(), this.loadPhoneNumber()}, "#" + Integer.toHexString(this.getResources().getColor(R.color.black_color)));
        } else if (StringsKt.equals(this.classTag, "EditPhoneFragmentForEditPhone", true)) {
            AppUtils.appendBoldHighlighted(this.textPhoneVerify, 1, new String[]{this.getResources().getText(R.string.please_enter_temperory_verification_code_phone).toString(), this.loadPhoneNumber()}, "#" + Integer.toHexString(this.getResources().getColor(R.color.black_color)));
        } else if (StringsKt.equals(this.classTag, "LoginPhoneFragment", true)) {
            AppUtils.appendBoldHighlighted(this.textPhoneVerify, 1, new String[]{this.getResources().getText(R.string.please_enter_temperory_verification_code_phone).toString(), this.loadPhoneNumber()}, "#" + Integer.toHexString(this.getResources().getColor(R.color.black_color)));
        } else {
            // The email prompt has three parts, each message trimmed by trimIndent, with newlines
            // placed around the saved address.
            AppUtils.appendBoldHighlighted(this.textPhoneVerify, 1, new String[]{StringsKt.trimIndent(String.valueOf(this.getResources().getText(R.string.verification_code_message))) + "\n", this.sharedPreferenceData.getString(this, "EMAIL_ID") + ".", "\n" + StringsKt.trimIndent(String.valueOf(this.getResources().getText(R.string.it_may_take_time)))}, "#" + Integer.toHexString(this.getResources().getColor(R.color.black_color)));
            String string = this.getResources().getString(R.string.open_email_client);
            String emailId = this.sharedPreferenceData.getString(this, "EMAIL_ID");
            new MessageDialog(this, string, emailId, this.relativeLayoutParent, this.mLinearLayoutParent);
        }

    }

    /**
     * Must run after setSupportActionBar(toolbar), as onIntentReceived does, so the bar configured
     * here is the toolbar and getSupportActionBar() returns it.
     */
    private void setupActionBar() {
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        this.getSupportActionBar().setTitle(R.string.verify_code);
    }

    /**
     * Colour, font and underline each cover the whole string; 33 is
     * Spanned.SPAN_EXCLUSIVE_INCLUSIVE. append adds after whatever text the view already holds, so
     * this runs only once, during setup.
     */
    private void setupResendLink() {
        Typeface font = ResourcesCompat.getFont(Id123Application.Companion.getAppContext(), R.font.roboto_regular);
        SpannableString spannableString = new SpannableString(this.getString(R.string.send_a_new_code));
        spannableString.setSpan(new ForegroundColorSpan(this.getResources().getColor(R.color.black_color)), 0, spannableString.length(), 33);
        spannableString.setSpan(new CustomTypefaceSpan("roboto_regular.ttf", font), 0, spannableString.length(), 0);
        spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
        this.tResendLink.append(spannableString);
    }

    /**
     * Called only from the resend dialog's confirm button; the saved DEFAULT_REGION is passed
     * along with the number.
     */
    private void requestPhoneVerification(Context context, String appId, String version, String appType, String phoneNumber, String type, String deviceId) {
        this.phoneAuthenticator.sendPhoneCode(context, appId, version, appType, phoneNumber, type, deviceId, this, this.sharedPreferenceData.getString(context, "DEFAULT_REGION"));
    }

    /**
     * Runs on every start: when the intent carries link data and the box is still empty, the otp
     * parameter is copied in. Unlike onNewIntent there is no length check and otpAutoFilled is not
     * set, so a six-character value is submitted by the text watcher, while a five-character one
     * such as "12345" just sits in the box. Any exception is only logged.
     */
    private void prefillOtpFromIntent() {
        try {
            Intent intent = this.getIntent();
            intent.getData();
            if (intent.getData() != null && String.valueOf(this.eVerificationEditText.getText()).length() == 0) {
                this.eVerificationEditText.setText(AppUtils.getQueryParam(this, "otp"));
            }
        } catch (Exception e) {
            Timber.e(e);
        }

    }

    /**
     * Both views route to onClick, which tells them apart by view id.
     */
    private void setClickListeners() {
        this.tVerifyButton.setOnClickListener(this);
        this.tResendLink.setOnClickListener(this);
    }

    /**
     * Hides the keyboard first, then refuses an empty box with a snackbar. With text present it
     * still needs a non-empty AUTH_TOKEN; without one only the unauthorized message appears and
     * nothing is sent. Otherwise the code goes out with the app id, version, app type, token and
     * device id.
     */
    private void submitVerificationCode() {
        AppUtils.hideKeyboardFromFocus(this);
        if (String.valueOf(this.eVerificationEditText.getText()).length() == 0) {
            String message = this.getResources().getString(R.string.please_enter_verification_code);
            AppUtils.showSnackbarOnLayout(this.coordinatorLayout, message, true);
        } else {
            String savedToken = this.sharedPreferenceData.getString(this, "AUTH_TOKEN");
            if (savedToken.length() > 0) {
                String version = AppUtils.getVersionCodeName(this, false);
                String appType = this.getResources().getString(R.string.app_type);
                String token = this.sharedPreferenceData.getString(this, "AUTH_TOKEN");
                String verificationCode = String.valueOf(this.eVerificationEditText.getText());
                String deviceId = new DeviceIdProvider().getDeviceId(this);
                this.requestEmailVerification(this, "unionid123", version, appType, token, verificationCode, deviceId);
            } else {
                String message = this.getResources().getString(R.string.unauthorized_access);
                AppUtils.showSnackbarOnLayout(this.coordinatorLayout, message, true);
            }
        }
    }

    private void requestEmailVerification(Context context, String appId, String version, String appType, String token, String verificationCode, String deviceId) {
        this.emailVerifier.verify(context, appId, version, appType, token, verificationCode, deviceId, this);
    }

    /**
     * Used only after a successful verification while the news flag is set; the saved region is
     * appended to the arguments.
     */
    private void fetchDashboardData(Context context, String appId, String version, String appType, String userToken, String deviceToken) {
        this.dashboardManager.syncWithServer(context, appId, version, appType, userToken, deviceToken, this, this.sharedPreferenceData.getString(this, "DEFAULT_REGION"));
    }

    /**
     * Argument order matters: AUTH_TOKEN, the AppState title as type, device id, user token,
     * device token and phone number, with the saved region appended last.
     */
    private void sendLoginPhoneRequest(Context context, String appId, String version, String appType, String token, String type, String deviceId, String userToken, String deviceToken, String phoneNumber) {
        this.loginPhoneManager.authenticateUser(context, appId, version, appType, token, type, deviceId, userToken, deviceToken, phoneNumber, this, this.sharedPreferenceData.getString(context, "DEFAULT_REGION"));
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_container_phone_verification;
    }

    /**
     * Step order: the toolbar becomes the action bar before it is configured; loadPhoneNumber sets
     * classTag before updateVerificationHint branches on it; the key and text listeners are
     * attached before the current intent is replayed, so a link code reaches the watcher. An
     * exception in any step ends the rest of the setup with no message.
     */
    @Override
    public void onIntentReceived(Bundle savedInstanceState, Intent intent) {
        try {
            super.onIntentReceived(savedInstanceState, intent);
            this.setSupportActionBar(this.toolbar);
            this.setupActionBar();
            this.loadPhoneNumber();
            this.eVerificationEditText.setOnKeyListener(this);
            this.eVerificationEditText.addTextChangedListener(this);
            this.updateVerificationHint();
            final PhoneVerifyCodeActivity activity = this;
            this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.closeActivityWithAnimation(activity);
                }
            });
            this.setupResendLink();
            Intent currentIntent = this.getIntent();
            // Replays the launch intent through the same path as a later link, so a link that
            // opens the screen is auto-submitted the same way.
            this.onNewIntent(currentIntent);
            SessionState.sessionExpired = false;
        } catch (Exception e) {
        }

    }

    @Override
    protected void onResumeActions() {
    }

    @Override
    protected void onPauseActions() {
    }

    /**
     * Gives every start a chance to fill the box from link data that onNewIntent did not submit.
     */
    @Override
    protected void onStartActions() {
        prefillOtpFromIntent();
    }

    /**
     * Leaves the same way as the toolbar's up arrow, with the closing animation.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AppUtils.closeActivityWithAnimation(this);
    }

    /**
     * Acts only on a case-insensitive "success" status; any other status leaves the screen open
     * with no message. Country, names and photo are written only when present, so older saved
     * values survive a null, while phone and both email keys are always overwritten. Finishing
     * with RESULT_OK tells a waiting caller that the flow completed.
     */
    @Subscribe
    public final void onDashboardDataResponseEvent(SyncResult dashboardResponseEvent) {
        if (StringsKt.equals(dashboardResponseEvent.getResponse().getStatus(), "success", true)) {
            if (dashboardResponseEvent.getResponse().getProfile().getCountry() != null) {
                this.sharedPreferenceData.putString(this, "COUNTRY_NAME", AppUtils.getProfileNameById(dashboardResponseEvent.getResponse().getProfile().getCountry()));
            }

            if (dashboardResponseEvent.getResponse().getProfile().getFirstName() != null) {
                this.sharedPreferenceData.putString(this, "USER_FIRST_NAME", dashboardResponseEvent.getResponse().getProfile().getFirstName());
            }

            if (dashboardResponseEvent.getResponse().getProfile().getLastName() != null) {
                this.sharedPreferenceData.putString(this, "USER_LAST_NAME", dashboardResponseEvent.getResponse().getProfile().getLastName());
            }

            this.sharedPreferenceData.putString(this, "PHONE_NUMBER", dashboardResponseEvent.getResponse().getProfile().getPhone());
            this.sharedPreferenceData.putString(this, "EMAIL_ID_DASHBOARD", dashboardResponseEvent.getResponse().getProfile().getEmail());
            this.sharedPreferenceData.putString(this, "EMAIL_ID", dashboardResponseEvent.getResponse().getProfile().getEmail());
            if (dashboardResponseEvent.getResponse().getProfile().getPhotoUrl() != null) {
                this.sharedPreferenceData.putString(this, "USER_PROFILE_PHOTO", dashboardResponseEvent.getResponse().getProfile().getPhotoUrl());
            }

            this.setResult(RESULT_OK);
            AppUtils.finishWithAnimation(this);
        }

    }

    /**
     * Non-skippable codes show their mapped message. A skippable code leads to
     * handleLogoutByMessage once SUCCESS_DASHBOARD is set, and to the mapped message otherwise;
     * the other error handlers follow the same pattern.
     */
    @Subscribe
    public final void onDashboardDataErrorEvent(DashboardErrorEvent dashboardErrorEvent) {
        if (!(new ErrorMessages()).getSkippableErrorCodes().contains(dashboardErrorEvent.getErrorCode())) {
            String message = ErrorMessages.getErrorMessage(this, dashboardErrorEvent.getErrorCode(), dashboardErrorEvent.getErrorMessage());
            AppUtils.showSnackbarOnLayout(this.coordinatorLayout, message, true);
        } else {
            String successDashboard = this.sharedPreferenceData.getString(this, "SUCCESS_DASHBOARD");
            if (successDashboard.length() > 0) {
                AppUtils.handleLogoutByMessage(this, this.sharedPreferenceData, dashboardErrorEvent.getErrorCode(), dashboardErrorEvent.getErrorMessage());
            } else {
                String message = ErrorMessages.getErrorMessage(this, dashboardErrorEvent.getErrorCode(), dashboardErrorEvent.getErrorMessage());
                AppUtils.showSnackbarOnLayout(this.coordinatorLayout, message, true);
            }
        }

    }

    /**
     * Acts only on a "success" status, and the tokens are saved before either branch reads stored
     * tokens or finishes the screen.
     */
    @Subscribe
    public final void onVerifyEmailResponseEvent(VerifyData verifyEmailDataResponse) {
        if (StringsKt.equals(verifyEmailDataResponse.getVerifyData().getStatus(), "success", true)) {
            AppUtils.saveTokens(this, verifyEmailDataResponse, this.sharedPreferenceData);
            // With the news flag set, the flag is cleared and the screen finishes only after the
            // dashboard response arrives. Otherwise the first success marks SUCCESS_DASHBOARD and
            // ends the log-in, and a later success just closes this screen; each gives RESULT_OK.
            if (AppState.Companion.getInstance().isNewsSubscribed()) {
                AppState appState = AppState.Companion.getInstance();
                if (appState != null) {
                    appState.setNewsSubscribed(false);
                }

                // Marked before the sync starts, so a skippable error from that sync goes to
                // handleLogoutByMessage instead of a snackbar.
                this.sharedPreferenceData.putString(this, "SUCCESS_DASHBOARD", "SUCCESS_DASHBOARD");
                String version = AppUtils.getVersionCodeName(this, false);
                String appType = this.getResources().getString(R.string.app_type);
                String userToken = this.sharedPreferenceData.getString(this, "USER_TOKEN");
                String deviceToken = this.sharedPreferenceData.getString(this, "DEVICE_TOKEN");
                this.fetchDashboardData(this, "unionid123", version, appType, userToken, deviceToken);
            } else if (this.sharedPreferenceData.getString(this, "SUCCESS_DASHBOARD").length() == 0) {
                this.sharedPreferenceData.putString(this, "SUCCESS_DASHBOARD", "SUCCESS_DASHBOARD");
                // A waiting caller (the sign-in screen) opens the dashboard itself; opened from a link,
                // it opens here.
                this.setResult(RESULT_OK);
                if (this.getCallingActivity() != null) {
                    AppUtils.finishWithAnimation(this);
                } else {
                    AppUtils.startActivityAndFinish(this, DashboardNativeActivity.class, null, true);
                }
                // finish does not stop this method, so the success event is still sent after the
                // screen has been asked to close.
                this.emailVerifySuccessFields.put("credential", "phone");
                this.emailVerifySuccessFields.put("status", "success");
                Analytics.sendEvent(Analytics.verifyEvent, this.emailVerifySuccessFields);
            } else {
                this.setResult(RESULT_OK);
                AppUtils.finishWithAnimation(this);
            }
        }

    }

    /**
     * First shows the error, then sends one analytics event, and the event is sent even when
     * handleLogoutByMessage has already run.
     */
    @Subscribe
    public final void onVerifyEmailErrorEvent(VerifyResult verifyErrorEvent) {
        if (!(new ErrorMessages()).getSkippableErrorCodes().contains(verifyErrorEvent.getErrorCode())) {
            String message;
            // For E302, E303 and E304 both inner branches show the server's own text unchanged,
            // while any other non-skippable code is mapped through ErrorMessages.
            if (!StringsKt.equals(verifyErrorEvent.getErrorCode(), "E302", true) && !StringsKt.equals(verifyErrorEvent.getErrorCode(), "E303", true) && !StringsKt.equals(verifyErrorEvent.getErrorCode(), "E304", true)) {
                message = ErrorMessages.getErrorMessage(this, verifyErrorEvent.getErrorCode(), verifyErrorEvent.getErrorMessage());
                AppUtils.showSnackbarOnLayout(this.coordinatorLayout, message, true);
            } else {
                if (StringsKt.equals(verifyErrorEvent.getErrorMessage(), ErrorMessages.getErrorMessage(this, "E302", verifyErrorEvent.getErrorMessage()), true)) {
                    message = verifyErrorEvent.getErrorMessage();
                    AppUtils.showSnackbarOnLayout(this.coordinatorLayout, message, true);
                } else {
                    message = verifyErrorEvent.getErrorMessage();
                    AppUtils.showSnackbarOnLayout(this.coordinatorLayout, message, true);
                }
            }
        } else {
            String successDashboard = this.sharedPreferenceData.getString(this, "SUCCESS_DASHBOARD");
            if (successDashboard.length() > 0) {
                AppUtils.handleLogoutByMessage(this, this.sharedPreferenceData, verifyErrorEvent.getErrorCode(), verifyErrorEvent.getErrorMessage());
            } else {
                String message = ErrorMessages.getErrorMessage(this, verifyErrorEvent.getErrorCode(), verifyErrorEvent.getErrorMessage());
                AppUtils.showSnackbarOnLayout(this.coordinatorLayout, message, true);
            }
        }

        // Before log-in completes, failures count as a verification event; afterwards classTag
        // picks the event, for example AddAPhoneFragment with SUCCESS_DASHBOARD set sends
        // addPhoneEvent with the mapped cause.
        String successDashboard = this.sharedPreferenceData.getString(this, "SUCCESS_DASHBOARD");
        if (successDashboard.length() == 0) {
            this.emailVerifyErrorFields.put("status", "failure");
            this.emailVerifyErrorFields.put("cause", ErrorMessages.getErrorMessage(this, verifyErrorEvent.getErrorCode(), verifyErrorEvent.getErrorMessage()));
            Analytics.sendEvent(Analytics.verifyEvent, this.emailVerifyErrorFields);
        } else if (StringsKt.equals(this.classTag, "AddAPhoneFragment", true)) {
            this.addPhoneErrorFields.put("status", "failure");
            this.addPhoneErrorFields.put("cause", ErrorMessages.getErrorMessage(this, verifyErrorEvent.getErrorCode(), verifyErrorEvent.getErrorMessage()));
            Analytics.sendEvent(Analytics.addPhoneEvent, this.addPhoneErrorFields);
        } else if (StringsKt.equals(this.classTag, "EditPhoneFragmentForEditPhone", true)) {
            this.editPhoneErrorFields.put("status", "failure");
            this.editPhoneErrorFields.put("cause", ErrorMessages.getErrorMessage(this, verifyErrorEvent.getErrorCode(), verifyErrorEvent.getErrorMessage()));
            Analytics.sendEvent(Analytics.editPhoneEvent, this.editPhoneErrorFields);
        } else {
            this.defaultErrorFields.put("status", "failure");
            this.defaultErrorFields.put("cause", ErrorMessages.getErrorMessage(this, verifyErrorEvent.getErrorCode(), verifyErrorEvent.getErrorMessage()));
            Analytics.sendEvent(Analytics.defaultEvent, this.defaultErrorFields);
        }

    }

    /**
     * On success the returned token replaces AUTH_TOKEN, which the next submit uses. The snackbar
     * names the saved email when AppState's title is "unlink-credential" and the phone number
     * otherwise. The success status is only stored in the map here; no event is sent.
     */
    @Subscribe
    public final void onAddPhoneEvent(UnlinkResult unLinkResponseEvent) {
        if (StringsKt.equals(unLinkResponseEvent.getUnLinkDataResponse().getStatus(), "success", true) && StringsKt.equals(unLinkResponseEvent.getUnLinkDataResponse().getStatus(), "success", true)) {
            this.sharedPreferenceData.putString(this, "AUTH_TOKEN", unLinkResponseEvent.getUnLinkDataResponse().getAuthToken());
            AppState appState = AppState.Companion.getInstance();
            String message;
            if (StringsKt.equals(appState.getTitle(), "unlink-credential", true)) {
                message = this.getResources().getString(R.string.verification_has_been_resent) + ' ' + this.sharedPreferenceData.getString(this, "EMAIL_ID");
            } else {
                message = this.getResources().getString(R.string.verification_has_been_resent) + ' ' + this.loadPhoneNumber();
            }

            AppUtils.showSnackbar(message, this, false);
            this.analyticsFields.put("status", "success");
        }

    }

    /**
     * Display follows the usual skippable and logged-in rules, and a failure event is always sent
     * afterwards with the cause plus any action left in the map by the resend dialog.
     */
    @Subscribe
    public final void onAddPhoneEventError(DeleteCardErrorEvent unlinkErrorEvent) {
        if (!(new ErrorMessages()).getSkippableErrorCodes().contains(unlinkErrorEvent.getErrorCode())) {
            CoordinatorLayout layout;
            if (!StringsKt.equals(unlinkErrorEvent.getErrorCode(), "GE011", true) && !StringsKt.equals(unlinkErrorEvent.getErrorCode(), "E203", true)) {
                layout = this.coordinatorLayout;
            } else {
                layout = this.coordinatorLayout;
            }

            String message = ErrorMessages.getErrorMessage(this, unlinkErrorEvent.getErrorCode(), unlinkErrorEvent.getErrorMessage());
            AppUtils.showSnackbarOnLayout(layout, message, true);
        } else {
            String successDashboard = this.sharedPreferenceData.getString(this, "SUCCESS_DASHBOARD");
            if (successDashboard.length() > 0) {
                AppUtils.handleLogoutByMessage(this, this.sharedPreferenceData, unlinkErrorEvent.getErrorCode(), unlinkErrorEvent.getErrorMessage());
            } else {
                String message = ErrorMessages.getErrorMessage(this, unlinkErrorEvent.getErrorCode(), unlinkErrorEvent.getErrorMessage());
                AppUtils.showSnackbarOnLayout(this.coordinatorLayout, message, true);
            }
        }

        this.analyticsFields.put("status", "failure");
        this.analyticsFields.put("cause", ErrorMessages.getErrorMessage(this, unlinkErrorEvent.getErrorCode(), unlinkErrorEvent.getErrorMessage()));
        Analytics.sendEvent(Analytics.addPhoneFailureEvent, this.analyticsFields);
    }

    /**
     * On success the new AUTH_TOKEN is stored and a resent-code snackbar names the current number;
     * any other status does nothing.
     */
    @Subscribe
    public final void onAuthenticationEvent(AuthPayloadEvent authenticatePhoneResponseEvent) {
        if (StringsKt.equals(authenticatePhoneResponseEvent.getResult().getStatus(), "success", true)) {
            this.sharedPreferenceData.putString(this, "AUTH_TOKEN", authenticatePhoneResponseEvent.getResult().getAuthToken());
            AppUtils.showSnackbar(this.getResources().getString(R.string.verification_has_been_resent) + ' ' + this.loadPhoneNumber(), this, false);
            this.analyticsFields.put("status", "success");
        }

    }

    /**
     * Every code just shows its mapped message; there is no skippable check and no log-out path
     * here.
     */
    @Subscribe
    public final void onAuthenticationEventError(AuthenticationErrorEvent authenticatePhoneErrorEvent) {
        String message = ErrorMessages.getErrorMessage(this, authenticatePhoneErrorEvent.getErrorCode(), authenticatePhoneErrorEvent.getErrorMessage());
        AppUtils.showSnackbarOnLayout(this.coordinatorLayout, message, true);
    }

    /**
     * AUTH_TOKEN is overwritten before any check, whatever the status. With status "false" only
     * the add-credential and unlink-credential titles go on to the login request. With status
     * "true" those titles do the same, "restore" sends an add-phone request instead, and other
     * titles stop. Any other status stops, so "TRUE" with "restore" leads to sendAddPhoneRequest.
     */
    @Subscribe
    public final void onCheckUserServerEvent(LoginPhoneDataResponseEvent loginPhoneDataResponseEvent) {
        this.sharedPreferenceData.putString(this, "AUTH_TOKEN", loginPhoneDataResponseEvent.getData().getPayload().getAuthToken());
        if (StringsKt.equals(loginPhoneDataResponseEvent.getData().getPayload().getStatus(), "false", true)) {
            if (!StringsKt.equals(AppState.Companion.getInstance().getTitle(), "add-credential", true)
                    && !StringsKt.equals(AppState.Companion.getInstance().getTitle(), "unlink-credential", true)) {
                return;
            }
        } else {
            if (!StringsKt.equals(loginPhoneDataResponseEvent.getData().getPayload().getStatus(), "true", true)) {
                return;
            }
            if (!StringsKt.equals(AppState.Companion.getInstance().getTitle(), "add-credential", true)
                    && !StringsKt.equals(AppState.Companion.getInstance().getTitle(), "unlink-credential", true)) {
                if (StringsKt.equals(AppState.Companion.getInstance().getTitle(), "restore", true)) {
                    String version = AppUtils.getVersionCodeName(this, false);
                    String appType = this.getResources().getString(R.string.app_type);
                    String authToken = this.sharedPreferenceData.getString(this, "AUTH_TOKEN");
                    String action = AppState.Companion.getInstance().getTitle();
                    String deviceId = new DeviceIdProvider().getDeviceId(this);
                    String deviceName = AppUtils.getDeviceName();
                    // The AppState title is passed as the type, with "Android" given in both
                    // disposition slots around the device name.
                    this.sendAddPhoneRequest(this, "unionid123", version, appType, authToken, action, deviceId, "Android", deviceName, "Android");
                }
                return;
            }
        }

        // Shared tail for both statuses; it uses the phoneNumber field as last loaded rather than
        // reading the intent again.
        String version = AppUtils.getVersionCodeName(this, false);
        String appType = this.getResources().getString(R.string.app_type);
        String authToken = this.sharedPreferenceData.getString(this, "AUTH_TOKEN");
        String action = AppState.Companion.getInstance().getTitle();
        String deviceId = new DeviceIdProvider().getDeviceId(this);
        String userToken = this.sharedPreferenceData.getString(this, "USER_TOKEN");
        String deviceToken = this.sharedPreferenceData.getString(this, "DEVICE_TOKEN");
        String phoneNumber = this.phoneNumber;
        this.sendLoginPhoneRequest(this, "unionid123", version, appType, authToken, action, deviceId, userToken, deviceToken, phoneNumber);
    }

    /**
     * getMessage() is what is matched against the skippable codes and passed as the code argument,
     * with getCode() passed as the message. A skippable match after log-in calls
     * handleLogoutByMessage and returns; every other case shows the mapped text.
     */
    @Subscribe
    public final void onCheckUserErrorEvent(ErrorInfo loginPhoneDataErrorEvent) {
        String errorMessage;
        if ((new ErrorMessages()).getSkippableErrorCodes().contains(loginPhoneDataErrorEvent.getMessage())) {
            String successDashboard = this.sharedPreferenceData.getString(this, "SUCCESS_DASHBOARD");
            if (successDashboard.length() > 0) {
                AppUtils.handleLogoutByMessage(this, this.sharedPreferenceData, loginPhoneDataErrorEvent.getMessage(), loginPhoneDataErrorEvent.getCode());
                return;
            }

            errorMessage = ErrorMessages.getErrorMessage(this, loginPhoneDataErrorEvent.getMessage(), loginPhoneDataErrorEvent.getCode());
            AppUtils.showSnackbarOnLayout(this.coordinatorLayout, errorMessage, true);
        } else {
            errorMessage = ErrorMessages.getErrorMessage(this, loginPhoneDataErrorEvent.getMessage(), loginPhoneDataErrorEvent.getCode());
            AppUtils.showSnackbarOnLayout(this.coordinatorLayout, errorMessage, true);
        }

    }

    /**
     * 0 and 66 are KeyEvent.ACTION_DOWN and KEYCODE_ENTER, so one Enter press submits once.
     * Returning false lets the edit text still handle the key.
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        if (keyEvent.getAction() == 0 && keyCode == 66) {
            this.submitVerificationCode();
        }

        return false;
    }

    /**
     * Wraps the base context with the saved locale before any resource lookup, so every string
     * this screen loads follows the saved language.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.setLocale(base, LocaleHelper.getSavedLocale(base)));
    }

    /**
     * Binds every view field that the other methods use; findViewById gives null for an id missing
     * from the layout. Listeners are attached only after both views are bound.
     */
    @Override
    public void initViews() {
        super.initViews();
        this.tResendLink = (TextView) this.findViewById(R.id.resend_link);
        this.toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        this.tVerifyButton = (TextView) this.findViewById(R.id.verify_button);
        this.eVerificationEditText = (OtpEditText) this.findViewById(R.id.verificationInput);
        this.textPhoneVerify = (TextView) this.findViewById(R.id.phone_verify_text);
        this.coordinatorLayout = (CoordinatorLayout) this.findViewById(R.id.coordinatorLayout);
        this.relativeLayoutParent = (RelativeLayout) this.findViewById(R.id.relative_email_selection_popup);
        this.mLinearLayoutParent = (LinearLayout) this.findViewById(R.id.linear_email_selection_popup);
        this.setClickListeners();
    }

    /**
     * setIntent makes later getIntent() calls read this new intent. Only a link whose text
     * contains "otp" and whose otp parameter is exactly six characters is acted on, so "123456" is
     * submitted and "12345" is ignored here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.setIntent(intent);
        if (this.getIntent().getData() != null) {
            String data = String.valueOf(this.getIntent().getData());
            // A link carrying a six-digit code fills it in and submits it right away.
            if (StringsKt.contains(data, "otp", false)) {
                String otp = AppUtils.getQueryParam(this, "otp");
                if (!AppUtils.isNullOrEmpty(otp) && otp.length() == 6) {
                    // 8 is View.GONE; both email popup layouts are hidden before the code is
                    // auto-submitted.
                    this.relativeLayoutParent.setVisibility(8);
                    this.mLinearLayoutParent.setVisibility(8);
                    this.otpAutoFilled = true;
                    this.eVerificationEditText.setText(otp);
                    this.submitVerificationCode();
                }
            }
        }

    }

    /**
     * Hides both popup layouts (View.GONE) on every pause, so they are not showing when the screen
     * comes back.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.relativeLayoutParent.setVisibility(8);
        this.mLinearLayoutParent.setVisibility(8);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Reads the box rather than the Editable passed in; exactly six characters trigger a submit
     * unless otpAutoFilled is set, so deleting the sixth digit and typing it again submits again.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (String.valueOf(this.eVerificationEditText.getText()).length() == 6 && !this.otpAutoFilled) {
            this.submitVerificationCode();
        }

    }

    /**
     * The resend link asks for confirmation in a dialog, the verify button submits, and any other
     * id is ignored.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id != R.id.resend_link) {
            if (id == R.id.verify_button) {
                this.submitVerificationCode();
            }
        } else {
            new MessageDialog(this, this.getResources().getString(R.string.didnt_received_the_code_yet), this.getResources().getString(R.string.do_you_want_to_try_resending_the_code), this.getResources().getString(R.string.yes_continue), this.getResources().getString(R.string.cancel), new UpdateDialogCallback() {
                @Override
                public void onInput(CharSequence input) {
                }

                @Override
                public void onItemSelected(int pos, String selectData, String selectDataUrl, Organization organization) {
                }

                // Records which action triggered the resend: AddAPhoneFragment gives "Add Phone
                // Number", EditPhoneFragmentForEditPhone gives "Change Phone Number", and every
                // other tag, the login and email cases included, gives "Unlink Phone".
                @Override
                public void onPositiveClick() {
                    try {
                        if (StringsKt.equals(PhoneVerifyCodeActivity.this.classTag, "AddAPhoneFragment", true)) {
                            PhoneVerifyCodeActivity.this.analyticsFields.put("action", "Add Phone Number");
                        } else if (StringsKt.equals(PhoneVerifyCodeActivity.this.classTag, "EditPhoneFragmentForEditPhone", true)) {
                            PhoneVerifyCodeActivity.this.analyticsFields.put("action", "Change Phone Number");
                        } else {
                            PhoneVerifyCodeActivity.this.analyticsFields.put("action", "Unlink Phone");
                        }
                    } catch (Exception e) {
                        Timber.e(e);
                    }

                    // The new code is requested with type "phone" for the number held in the
                    // phoneNumber field.
                    String version = AppUtils.getVersionCodeName(PhoneVerifyCodeActivity.this, false);
                    String type = PhoneVerifyCodeActivity.this.getResources().getString(R.string.app_type);
                    String phoneNumber = PhoneVerifyCodeActivity.this.phoneNumber;
                    String deviceId = new DeviceIdProvider().getDeviceId(PhoneVerifyCodeActivity.this);
                    PhoneVerifyCodeActivity.this.requestPhoneVerification(PhoneVerifyCodeActivity.this, "unionid123", version, type, phoneNumber, "phone", deviceId);
                }

                @Override
                public void onNegativeClick() {
                }
            });
        }

    }
}
