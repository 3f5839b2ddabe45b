/*
 * Runs a phone-number login: the user picks a country, types a number, and taps login once the
 * number is long enough. Country picks come back through onActivityResult with request code 18 and
 * update the dial code, flag, spoken description and minimum length, which afterTextChanged also
 * reads to dim or enable the button. A tap sends the dial code plus number through requestSender.
 * The @Subscribe handlers then either report an unlinked number or save the returned user data and
 * start a restore. A successful authentication opens the code verification activity under request
 * code 33, whose OK result ends login and finishes the host activity.
 */
package app.card2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belvatro.CountrySelectionList;
import com.dorbedex.dorbedex.AppState;
import com.dorbedex.dorbedex.PhoneVerifyCodeActivity;

import app.model.Organization;
import app.model.user.AuthPayloadEvent;
import app.model.user.AuthenticationErrorEvent;
import app.model.user.EmailRequestSender;
import app.model.user.ErrorInfo;
import app.model.user.LoginPhoneDataResponseEvent;
import app.util.MessageDialog;
import app.util.AppUtils;
import app.util.DeviceIdProvider;
import app.util.ErrorMessages;
import app.util.IdentityCardDefaults;
import app.util.UpdateDialogCallback;

import app.analytics.Analytics;
import io.id123.unionid.R;
import app.util.ErrorLogger;
import app.account.SharedPreferenceData;

import java.io.IOException;
import java.io.InputStream;
import com.squareup.otto.Subscribe;

public class LoginPhoneFragment extends BaseFragment implements TextWatcher,
        View.OnClickListener {
    private TextView noteText;
    private TextView loginButton;
    /**
     * Sends both the phone login and the restore request, passing this fragment with each.
     */
    private EmailRequestSender requestSender;
    /**
     * The minimum number of typed characters is kept as text and parsed on every check, and
     * createContentView starts it at "10" until the country picker replaces it.
     */
    private String minPhoneLength = "";
    /**
     * Tracks the button's dim or full state, and a login tap does nothing while it is false,
     * including before anything is typed.
     */
    private boolean loginEnabled = false;
    private TextView countryCodeText;
    private ImageView flagImage;
    private EditText phoneInput;
    private CoordinatorLayout coordinatorLayout;
    private LinearLayout selectCountryLayout;
    /**
     * Stores the returned user fields and AUTH_TOKEN, which the restore and authentication
     * handlers read and overwrite.
     */
    private SharedPreferenceData preferences;
    private TextView privacyText;

    @Override
    public void initViews(View view) {
        this.noteText = view.findViewById(R.id.note_text);
        this.loginButton = view.findViewById(R.id.login_phone_button);
        this.flagImage = view.findViewById(R.id.flag_image);
        this.countryCodeText = view.findViewById(R.id.country_code);
        this.phoneInput = view.findViewById(R.id.verificationInput);
        this.coordinatorLayout = view.findViewById(R.id.coordinatorLayout);
        this.privacyText = view.findViewById(R.id.text_by_click_next);
        this.selectCountryLayout = view.findViewById(R.id.linear_select_country);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_phone, container, false);
        initViews(view);
        setListeners();
        showNote();
        requestSender = new EmailRequestSender();
        preferences = new SharedPreferenceData();
        IdentityCardDefaults identityCardDefaults = new IdentityCardDefaults();
        identityCardDefaults.apply(getActivity(), preferences);
        // Uses ten characters until a country is chosen, and the spoken country description below
        // likewise assumes the default country.
        minPhoneLength = "10";
        phoneInput.addTextChangedListener(this);
        AppUtils.setInputHint(getActivity(), phoneInput,
                getActivity().getString(R.string.enter_your_phone_number), getActivity().getString(R.string.id123_mandatory_field));
        selectCountryLayout.setContentDescription(getActivity().getResources().getString(R.string.id123_double_tap_select_country) +
                "\n" + getActivity().getResources().getString(R.string.current_selected_country_is) + " " +
                getActivity().getResources().getString(R.string.united_states));
        setupPrivacyLink();
        // Sets the button description from its layout alpha, since setLoginEnabled has not run
        // yet.
        updateLoginDescription();
        return view;
    }

    @Override
    public void setListeners() {
        loginButton.setOnClickListener(this);
        selectCountryLayout.setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // result of the country picker
        if (requestCode == 18 && resultCode == Activity.RESULT_OK) {
            // KEY_ARRAY_DATA entries are used as follows: 0 is the flag asset name, 1 the dial
            // code text, 2 the minimum length and 3 the country name for the spoken description.
            countryCodeText.setText(data.getStringArrayListExtra("KEY_ARRAY_DATA").get(1));
            flagImage.setImageDrawable(loadFlag(getActivity(), data.getStringArrayListExtra("KEY_ARRAY_DATA").get(0)));
            minPhoneLength = data.getStringArrayListExtra("KEY_ARRAY_DATA").get(2);
            selectCountryLayout.setContentDescription(getActivity().getResources().getString
                    (R.string.id123_double_tap_select_country) +
                    "\n" + getActivity().getResources().getString(R.string.current_selected_country_is) +
                    " "+ data.getStringArrayListExtra("KEY_ARRAY_DATA").get(3));
            try {

                // Re-checks the current input against the new minimum, so 8 typed characters
                // enable login under "8" but dim it under "10". A non-numeric minimum throws
                // NumberFormatException, which is logged and leaves the button unchanged.
                if (phoneInput.getText().toString().length() >= Integer.valueOf(minPhoneLength))
                    setLoginEnabled(true);
                else
                    setLoginEnabled(false);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }

        }
        // result of the phone verification screen
        if (requestCode == 33){
            // Only an OK result clears the login-required flag and closes the host activity, and
            // any other result leaves this screen in place.
            if (resultCode == Activity.RESULT_OK){
                AppState.getInstance().setLoginRequired(false);
                getActivity().finish();
            }
        }
    }

    /**
     * Left empty because all checking happens in afterTextChanged, once the edit is applied.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Counts every character, not only digits, against the parsed minimum, so with the default
        // "10" nine characters dim the button and ten enable it.
        if (phoneInput.getText().toString().length() >= Integer.valueOf(minPhoneLength))
            setLoginEnabled(true);
        else
            setLoginEnabled(false);
    }

    /**
     * Appends a bold, colored note label, built from formatNote's HTML and bolded again across its
     * length by a StyleSpan, followed by a space and the standard text.
     */
    private void showNote() {
        SpannableString spannableString = new SpannableString(Html.fromHtml(formatNote(getActivity().getString
                (R.string.note))));
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, spannableString.length(), 0);
        noteText.append(spannableString);
        noteText.append(" " + getActivity().getString(R.string.standerd_text));
    }

    private String formatNote(String noteText) {
        return "<font color=#354352><b>" + noteText + "</b></font>";
    }


    @Subscribe
    public void onServerPhoneEvent(@NonNull final LoginPhoneDataResponseEvent event) {
        // Any linked value other than "false" in any letter case, such as "true" or an empty
        // string, takes the restore path.
        if (event.getResponse().getUser().getLinked().equalsIgnoreCase("false")){
        // All callbacks are empty, so the dialog only informs and the user stays on this screen.
        new MessageDialog(getActivity(), getActivity().getResources().
                getString(R.string.oops_title), getActivity().getResources().
                getString(R.string.phone_number_is_not_linked),
                getActivity().getResources().getString(android.R.string.ok), new UpdateDialogCallback() {
            @Override
            public void onTextEntered(CharSequence str) {

            }

            @Override
            public void onUpdateSelected(int option_app_update, String packageName, String appUrl, @org.jetbrains.annotations.Nullable Organization organization) {
            }

            @Override
            public void onPositiveClick() {

            }

            @Override
            public void onNegativeClick() {
            }
        });
        } else {
            // saveCredentials must run first because startRestore reads AUTH_TOKEN back from
            // preferences, so swapping the calls would send an old or missing token.
            saveCredentials(event, preferences);
            startRestore(getActivity(), "YOUR_APP_ID", AppUtils.getUserUid(getActivity(), false),
                    getActivity().getResources().getString(R.string.app_type),
                    preferences.getString(getActivity(),"AUTH_TOKEN"),
                    new DeviceIdProvider().getDeviceId(getActivity()), AppUtils.getProductKey());
            AppState.getInstance().setLoginMode("restore");
        }
    }

    /**
     * Copies five user fields to preferences under fixed keys, and later lookups such as
     * AUTH_TOKEN use these same keys.
     */
    private void saveCredentials(LoginPhoneDataResponseEvent event, SharedPreferenceData sharedPreferenceData) {
        sharedPreferenceData.putString(getActivity(), "CREDENTIALS",
                event.getResponse().getUser().getCredentials());
        sharedPreferenceData.putString(getActivity(), "CARDS",
                event.getResponse().getUser().getCards());
        sharedPreferenceData.putString(getActivity(), "PHOTO",
                event.getResponse().getUser().getPhoto());
        sharedPreferenceData.putString(getActivity(), "NAME",
                event.getResponse().getUser().getName());
        sharedPreferenceData.putString(getActivity(), "AUTH_TOKEN",
                event.getResponse().getUser().getAuthToken());
    }

    /**
     * Adds the fixed login type "phone", this fragment and the stored DEFAULT_REGION preference to
     * the caller's values.
     */
    private void requestPhoneLogin(Context context, String appID, String userUID,
                                   String appLoginMethod, String phoneNumber, String sessionId) {
        requestSender.sendPhoneLoginRequest(context, appID, userUID, appLoginMethod, phoneNumber, "phone", sessionId, this, preferences.getString(context, "DEFAULT_REGION"));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.linear_select_country:
                AppUtils.hideKeyboard(getActivity(), v);
                // Request code 18 ties this launch to the country branch of onActivityResult.
                AppUtils.openActivityForResult(getActivity(), CountrySelectionList.class, 18, true);
                break;
            case R.id.login_phone_button:
                AppUtils.hideKeyboard(getActivity(), v);
                if (loginEnabled) {
                    // Reachable only with a minimum length of zero or less, since otherwise an
                    // empty field keeps loginEnabled false.
                    if (phoneInput.getText().toString().isEmpty()) {
                        AppUtils.showSnackbar(coordinatorLayout, getActivity().getResources().getString(R.string.please_enter_phone_number), true);
                    } else {
                        // The number sent is the dial code text directly followed by the typed
                        // text, so "+1" and "5551234567" give "+15551234567", and the device id
                        // goes in as the session id.
                        requestPhoneLogin(getActivity(), "YOUR_APP_ID", AppUtils.getUserUid(
                                getActivity(), false), getActivity().getResources().getString(R.string.app_type),
                                countryCodeText.getText().toString() + phoneInput.getText().toString(),
                                new DeviceIdProvider().getDeviceId(getActivity()));
                    }
                }
                break;
        }
    }

    /**
     * Reads flags/<name>.png from the app assets, and on IOException the error is logged and null
     * is returned, which setImageDrawable shows as no image.
     */
    private Drawable loadFlag(Context context, String flagName) {
        AssetManager assetManager = context.getAssets();
        InputStream inputStream;
        Drawable drawable = null;
        try {
            inputStream = assetManager.open("flags/" + flagName + ".png");
            drawable = Drawable.createFromStream(inputStream, null);
            inputStream.close();
        } catch (IOException ex) {
            ErrorLogger.log(ex);
        }

        return drawable;
    }

    /**
     * The span's own click body is empty, so taps reach openPrivacyPolicy through the TextView's
     * click listener set at the end. updateDrawState turns off the underline the ClickableSpan
     * would otherwise draw, while the color and bold spans style the link text.
     */
    private void setupPrivacyLink() {
        SpannableString privacy_Link = new SpannableString(getString(R.string.privacy_policy));
        privacy_Link.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View textView) {

            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        }, 0, privacy_Link.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        privacy_Link.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.link_color)), 0,
                privacy_Link.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        privacy_Link.setSpan(new StyleSpan(Typeface.BOLD), 0, privacy_Link.length(), 0);
        privacy_Link.setSpan(new StyleSpan(Typeface.BOLD), 0, privacy_Link.length(), 0);
        privacyText.append(privacy_Link);
        privacyText.setMovementMethod(LinkMovementMethod.getInstance());
        privacyText.setOnClickListener(v -> openPrivacyPolicy(v));
    }

    private void openPrivacyPolicy(View v) {
        Bundle bundle = new Bundle();
        showFragment(new WebPageFragment(), WebPageFragment.screenName, bundle,
                getResources().getString(R.string.privacy_policy));

    }

    /**
     * add keeps this fragment in the container beneath the web page, and the back stack entry
     * named ScreenName lets Back remove the page. The info string travels under INFO_KEY in the
     * modified bundle.
     */
    private void showFragment(Fragment fragment, String ScreenName, Bundle bundle,
                              String info) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        String INFO_KEY = "INFO_KEY";
        bundle.putString(INFO_KEY, info);
        fragment.setArguments(bundle);
        fragmentTransaction.addToBackStack(ScreenName);
        fragmentTransaction.add(R.id.FragmentContainer, fragment);
        fragmentTransaction.commit();
    }

    private void updateLoginDescription() {
        // The exact float comparison matches because setLoginEnabled writes .5f and sets alpha
        // before calling here, and any other alpha, including a layout default, gives the full
        // login description.
        if (loginButton.getAlpha() == 0.50F) {
            loginButton.setContentDescription
                    (getResources().getString(R.string.id123_login_dim));
        } else {
            loginButton.setContentDescription
                    (getResources().getString(R.string.id123_login));
        }
    }

    private void setLoginEnabled(boolean status){
        if (status) {
            loginButton.setAlpha(1f);
            updateLoginDescription();
            loginEnabled = true;
        } else {
            loginButton.setAlpha(.5f);
            updateLoginDescription();
            loginEnabled = false;
        }
    }

    private void startRestore(Context context, String appID, String userUID, String appLoginMethod, String identityToken,
                              String sessionID, String productKey) {
        // Sends the restore request with the fixed mode "restore" and platform "Android", then
        // logs an analytics attempt.
        requestSender.sendRestoreRequest(context, appID, userUID, appLoginMethod, identityToken, "restore", sessionID, "Android", productKey, "Android", this);
        Analytics.logEvent(Analytics.RESTORE_EVENT, "status", "attempt");
    }

    @Subscribe
    public void onAuthenticationEvent(@NonNull AuthPayloadEvent event) {
        // Only a "success" status in any letter case proceeds. It overwrites AUTH_TOKEN with the
        // payload token and opens PhoneVerifyCodeActivity with the full phone number and request
        // code 33, and other statuses are ignored.
        if (event.getPayload().getStatus().equalsIgnoreCase("success")) {
            preferences.putString(getActivity(), "AUTH_TOKEN",
                    event.getPayload().getAuthToken());
            AppUtils.openActivityWithExtras(getActivity(), PhoneVerifyCodeActivity.class, new Bundle(),
                    "PHONE_NUMBER_BUNDLE_KEY", countryCodeText.getText().toString()+phoneInput.getText().toString(), "CLASS_TAG",
                    "LoginPhoneFragment", 33, true);
        }
    }

    @Subscribe
    public void onErrorPhoneEvent(@NonNull ErrorInfo event) {
        // Both error handlers map the code and message through ErrorMessages and show the result
        // in a snackbar on coordinatorLayout.
        AppUtils.showSnackbar(coordinatorLayout, ErrorMessages.getMessage(getActivity(), event.getCode(),
                event.getMessage()), true);
    }

    @Subscribe
    public void onAuthenticationEventError(@NonNull AuthenticationErrorEvent event) {
        AppUtils.showSnackbar(coordinatorLayout, ErrorMessages.getMessage(getActivity(), event.getCode(),
                event.getMessage()), true);
    }
}
