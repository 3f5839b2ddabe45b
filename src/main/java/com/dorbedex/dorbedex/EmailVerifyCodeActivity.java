package com.dorbedex.dorbedex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.squareup.otto.Subscribe;
import com.utilities.OtpEditText;

import app.account.SharedPreferenceData;
import app.util.AppUtils;
import app.util.DeviceIdProvider;
import app.util.ErrorMessages;
import app.util.LocaleHelper;
import app.util.MessageDialog;
import auth.verify.VerifyData;
import auth.verify.VerifyResult;
import auth.verify.VerifyUserClient;
import io.id123.unionid.R;
import kotlin.text.StringsKt;

/**
 * E-mail code entry for log-in, registration and region log-in (request 33), card deletion (37),
 * device unlink and a new alternate e-mail, and for id123://otp123 links. The code goes with the
 * AUTH_TOKEN of the pending action (handed in by the caller, else the stored one) to verify-user.
 * On success a log-in keeps its tokens; the caller gets RESULT_OK, or, opened from a link, the
 * dashboard opens.
 */
public final class EmailVerifyCodeActivity extends BaseActivity implements TextWatcher, View.OnClickListener {
    private final SharedPreferenceData sharedPreferenceData = new SharedPreferenceData();
    private final VerifyUserClient emailVerifier = new VerifyUserClient();
    private CoordinatorLayout coordinatorLayout;
    private Toolbar toolbar;
    private TextView textEmailVerify;
    private TextView tVerifyButton;
    private OtpEditText eVerificationEditText;
    private RelativeLayout relativeLayoutParent;
    private LinearLayout mLinearLayoutParent;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.setLocale(base, LocaleHelper.getSavedLocale(base)));
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_container_phone_verification;
    }

    @Override
    public void initViews() {
        super.initViews();
        toolbar = findViewById(R.id.toolbar);
        textEmailVerify = findViewById(R.id.phone_verify_text);
        tVerifyButton = findViewById(R.id.verify_button);
        eVerificationEditText = findViewById(R.id.verificationInput);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        relativeLayoutParent = findViewById(R.id.relative_email_selection_popup);
        mLinearLayoutParent = findViewById(R.id.linear_email_selection_popup);
        tVerifyButton.setOnClickListener(this);
    }

    /** A link's six-character otp is filled in, which submits it; otherwise the mail-app offer opens. */
    @Override
    public void onIntentReceived(Bundle savedInstanceState, Intent intent) {
        super.onIntentReceived(savedInstanceState, intent);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.verify_code);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());
        String emailId = sharedPreferenceData.getString(this, "EMAIL_ID");
        AppUtils.appendBoldHighlighted(textEmailVerify, 1, new String[]{getString(R.string.verification_code_message) + "\n",
                emailId + ".", "\n" + getString(R.string.it_may_take_time)}, "#" + Integer.toHexString(getResources().getColor(R.color.black_color)));
        eVerificationEditText.addTextChangedListener(this);
        String otp = intent.getData() != null ? AppUtils.getQueryParam(this, "otp") : null;
        if (otp != null && otp.length() == 6) {
            eVerificationEditText.setText(otp);
        } else {
            new MessageDialog(this, getString(R.string.open_email_client), emailId, relativeLayoutParent, mLinearLayoutParent);
        }
    }

    private void submitVerificationCode() {
        AppUtils.hideKeyboardFromFocus(this);
        String code = String.valueOf(eVerificationEditText.getText());
        String authToken = getIntent().hasExtra("AUTH_TOKEN") ? getIntent().getStringExtra("AUTH_TOKEN")
                : sharedPreferenceData.getString(this, "AUTH_TOKEN");
        if (code.isEmpty()) {
            AppUtils.showSnackbarOnLayout(coordinatorLayout, getString(R.string.please_enter_verification_code), true);
        } else if (authToken.isEmpty()) {
            AppUtils.showSnackbarOnLayout(coordinatorLayout, getString(R.string.unauthorized_access), true);
        } else {
            relativeLayoutParent.setVisibility(View.GONE);
            mLinearLayoutParent.setVisibility(View.GONE);
            emailVerifier.verify(this, "unionid123", AppUtils.getVersionCodeName(this, false), getString(R.string.app_type),
                    authToken, code, new DeviceIdProvider().getDeviceId(this), this);
        }
    }

    /**
     * Tokens are kept for a log-in: nobody logged in yet, or a caller that logs in to a region
     * (IS_FROM_LOGIN_EMAIL, used up here); the other actions leave the session's tokens as they
     * are. A first log-in marks the user logged in in its region, except a new account
     * (IS_NOT_REGISTERED) whose caller goes on to the profile step first: only a caller that
     * carries on itself (IS_FROM_DEEP_LINKING) has it logged in at once. The result says whether
     * the account was new.
     */
    @Subscribe
    public final void onVerifyEmailResponseEvent(VerifyData verifyData) {
        if (!StringsKt.equals(verifyData.getVerifyData().getStatus(), "success", true)) {
            return;
        }
        boolean firstLogin = sharedPreferenceData.getString(this, "SUCCESS_DASHBOARD").isEmpty();
        boolean notRegistered = getIntent().getBooleanExtra("IS_NOT_REGISTERED", false);
        if (firstLogin || sharedPreferenceData.getBoolean(this, "IS_FROM_LOGIN_EMAIL")) {
            AppUtils.saveTokens(this, verifyData, sharedPreferenceData);
            sharedPreferenceData.remove(this, "IS_FROM_LOGIN_EMAIL");
        }
        if (firstLogin && (!notRegistered || getIntent().getBooleanExtra("IS_FROM_DEEP_LINKING", false))) {
            sharedPreferenceData.putString(this, "SUCCESS_DASHBOARD", "SUCCESS_DASHBOARD");
            sharedPreferenceData.putString(this, "DEFAULT_REGION", AppUtils.getCurrentOrDefaultRegion(this));
        }
        if (getCallingActivity() == null) {
            AppUtils.startActivityAndFinish(this, DashboardNativeActivity.class, null, true);
            return;
        }
        Intent result = new Intent();
        result.putExtra("VERYFY_OTP_SUCCESS_MSG", getString(R.string.email_verified));
        result.putExtra("IS_NOT_REGISTERED", notRegistered);
        setResult(RESULT_OK, result);
        AppUtils.finishWithAnimation(this);
    }

    /** As on the phone screen: a session error logs a logged-in user out; anything else is shown. */
    @Subscribe
    public final void onVerifyEmailErrorEvent(VerifyResult verifyErrorEvent) {
        String code = verifyErrorEvent.getErrorCode();
        if (new ErrorMessages().getSkippableErrorCodes().contains(code)
                && !sharedPreferenceData.getString(this, "SUCCESS_DASHBOARD").isEmpty()) {
            AppUtils.handleLogoutByMessage(this, sharedPreferenceData, code, verifyErrorEvent.getErrorMessage());
        } else {
            AppUtils.showSnackbarOnLayout(coordinatorLayout, ErrorMessages.getErrorMessage(this, code, verifyErrorEvent.getErrorMessage()), true);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.verify_button) {
            submitVerificationCode();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (String.valueOf(eVerificationEditText.getText()).length() == 6) {
            submitVerificationCode();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AppUtils.closeActivityWithAnimation(this);
    }

    @Override
    protected void onPauseActions() {
    }

    @Override
    protected void onResumeActions() {
    }

    @Override
    protected void onStartActions() {
    }
}
