/*
 * Lets the user change, clear or unlink the phone number on their profile and keeps the saved copy
 * in shared preferences. Adding and unlinking share one path: a confirm dialog sets isAddMode and
 * calls requestPhoneLogin. When a LoginPhoneDataResponseEvent arrives, onCheckUserServerEvent
 * either sends a credential request, whose success event opens the code verification screen, or
 * asks VerifyUserClient to verify; both routes end in savePhoneAndFinish. Clearing the field
 * instead sends a profile update with an empty number. Results arrive as Otto bus events in the
 * @Subscribe methods, which read isAddMode to pick the scope string, analytics event and what gets
 * saved, so isAddMode must be set before each request.
 */
package app.card2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.MenuItemCompat;
import androidx.core.view.ViewCompat;

import com.belvatro.CountrySelectionList;
import com.dorbedex.dorbedex.AppState;
import com.dorbedex.dorbedex.PhoneVerifyCodeActivity;

import io.id123.unionid.R;

import app.model.Organization;
import app.model.user.EmailRequestSender;
import app.model.user.ErrorInfo;
import app.model.user.LoginPhoneDataResponseEvent;
import app.profile.ApiError;
import app.profile.ProfileDataHolder;
import app.profile.ProfileUpdater;
import app.util.MessageDialog;
import app.util.AppUtils;
import app.util.CountryUtils;
import app.util.DeviceIdProvider;
import app.util.ErrorMessages;
import app.util.UpdateDialogCallback;

import account.AccountManager;
import account.DeleteCardErrorEvent;
import account.UnlinkResult;

import auth.verify.VerifyData;
import auth.verify.VerifyResult;
import auth.verify.VerifyUserClient;

import com.squareup.otto.Subscribe;

import app.account.SharedPreferenceData;

import app.analytics.Analytics;

import app.network.ApiRequest;

import java.util.HashMap;
import kotlin.text.StringsKt;
import timber.log.Timber;

/**
 * EditPhoneFragment is in charge of managing the modification
 * of phone number for the user.
* */

public final class EditPhoneFragment extends BaseFragment implements View.OnLongClickListener, TextWatcher, View.OnClickListener {

    //analytics parameters used while adding a phone number
    private final HashMap<String, Object> addAnalyticsParams = new HashMap<>();
    //analytics parameters used while unlinking a phone number
    private final HashMap<String, Object> unlinkAnalyticsParams = new HashMap<>();
    //phone login request
    private EmailRequestSender phoneLoginRequest = new EmailRequestSender();
    //profile update request
    private ProfileUpdater profileUpdateRequest = new ProfileUpdater();
    //saves data into shared preferences
    private SharedPreferenceData sharedPreferenceData = new SharedPreferenceData();
    //checks whether the phone number is being added or not
    private boolean isAddMode;
    //alphabetic code of the country picked on the country selection screen
    private String countryAlphabeticCode = "";
    //information of the original phone number
    private String originalPhoneNumber = "";
    //the minimum length a phone number should be
    private String mMinimumDigit = "";
    //coordinator layout view for the screen
    private CoordinatorLayout mCoordinatorLayout;
    //country code view
    private TextView mTextCountryCode;
    //country name view
    private TextView mTextCountryName;
    //notes view
    private TextView mTextNote;
    //edit phone number view
    private EditText mEditPhoneNumberInput;
    //delete/unlink button view
    private ImageView mImgDeleteButton;
    //table row view for phone number
    private TableRow mTableRowPhoneNumber;
    //table row view for country name
    private TableRow mTableRowCountryName;
    //sends add/unlink credential requests
    private AccountManager unlinkRequest = new AccountManager();
    //sends verification request
    private VerifyUserClient verifyRequest = new VerifyUserClient();
    //toolbar view
    private Toolbar toolbar;

    /**
     * This method is used to send phone login request
     */
    private void requestPhoneLogin(Context context, String pkg, String appVersion, String instanceId,
                                   String taggedId, String clientId) {
        // The phone number travels in the taggedId slot and the device id in clientId, with
        // "phone" as a fixed argument. The fragment itself is passed as the listener, and the
        // stored DEFAULT_REGION goes last.
        phoneLoginRequest.checkUser(context, pkg, appVersion, instanceId,
                taggedId, "phone", clientId, EditPhoneFragment.this,
                sharedPreferenceData.getSharedPreference(context, "DEFAULT_REGION"));
    }

    /**
     * This method is used to show notes in phone edit mode.
     */
    private void showNote() {
        // append keeps any text the layout already put in the note view and adds the note label, a
        // space and the long-press hint after it.
        mTextNote.append(getActivity().getString(R.string.note) + " " +
                getActivity().getString(R.string.long_press_to_unlink));
    }

    /**
     * This method is used to send the add or unlink credential request
     */
    private void requestUnlinkCredential(Context context, String pkg, String appVersion, String instanceId, String app,
                                         String taggedId, String clientId, String scope, String deviceSecret,
                                         String stateId) {
        // Positional values from onCheckUserServerEvent: the auth token lands in app, the
        // "add-credential" or "unlink-credential" string in taggedId, the device id in clientId,
        // USER_TOKEN in scope, DEVICE_TOKEN in deviceSecret, and the country code plus number in
        // stateId.
        unlinkRequest.manageCredential(context, pkg, appVersion, instanceId, app,
                taggedId, clientId, scope, deviceSecret, stateId,
                EditPhoneFragment.this, sharedPreferenceData.getSharedPreference(context, "DEFAULT_REGION"));
    }

    /**
     * This method saves the phone info, logs the result and leaves the screen.
     */
    private void savePhoneAndFinish() {
        // svid picks the analytics event: EDIT_PHONE_NUMBER after adding and UNLINK_PHONE_NUMBER
        // after unlinking. isAddMode, set by the last confirm dialog, decides which.
        String svid;
        if (isAddMode) {
            // An empty countryAlphabeticCode means no country was picked on this screen, since
            // onActivityResult with request 18 is what fills it. The field then takes the
            // findCountryName result for the stored code and preferences are not written;
            // otherwise the picked code is persisted.
            if (countryAlphabeticCode.isEmpty()) {
                countryAlphabeticCode =
                        CountryUtils.findCountryName(getActivity(), sharedPreferenceData
                                .getSharedPreference(getActivity(), "COUNTRY_ALPHABETIC_CODE"), false);
            } else {
                sharedPreferenceData.setSharedPreference(getActivity(), "COUNTRY_ALPHABETIC_CODE", countryAlphabeticCode);
            }
            // Country code and number are stored separately, and updateContinueState and
            // createContentView join them back into originalPhoneNumber. For example, "+44" and
            // "7700900123" give "+447700900123".
            sharedPreferenceData.setSharedPreference(getActivity(), "COUNTRY_PHONE_CODE", mTextCountryCode.getText().toString());
            sharedPreferenceData.setSharedPreference(getActivity(), "PHONE_NUMBER", mEditPhoneNumberInput.getText().toString());
            svid = Analytics.EDIT_PHONE_NUMBER;
        } else {
            // Unlinking writes null for PHONE_NUMBER only; COUNTRY_PHONE_CODE and
            // COUNTRY_ALPHABETIC_CODE keep their values.
            sharedPreferenceData.setSharedPreference(getActivity(), "PHONE_NUMBER", null);
            svid = Analytics.UNLINK_PHONE_NUMBER;
        }
        // Called only after a verified outcome: from onActivityResult with request 33 and
        // RESULT_OK, or from onVerifyResponseEvent on a success status.
        Analytics.logEvent(svid, "status", "success");

        //leave this screen
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * This method is to open dialogue to confirm removing the phone number.
     */
    private void confirmEmptyPhone() {
        AppUtils.hideKeyboard(getActivity());
        // Pressing the positive button is the only way an empty number is submitted. Cancel leaves
        // the field and preferences as they are.
        new MessageDialog(getActivity(),
                getResources().getString(R.string.confirmed_required),
                getResources().getString(R.string.set_empty_phone_no_dialog_message),
                getActivity().getResources().getString(R.string.yes_continue),
                getActivity().getResources().getString(android.R.string.cancel),
                new UpdateDialogCallback() {
                    // Only onPositive does work in this callback; the other three methods are
                    // empty, so Cancel triggers nothing here.
                    @Override
                    public void onResult(final int requestCode, final String userSub,
                                         final String machineErrorMsg, final Organization organization) {

                    }

                    @Override
                    public void onMessage(final CharSequence message) {

                    }

                    @Override
                    public void onPositive() {
                        // Builds a request carrying an empty phone number. On a success status,
                        // onProfileUpdateResponseEvent then nulls PHONE_NUMBER and leaves the
                        // screen.
                        ApiRequest data = new ApiRequest.Builder().phoneNumber("").build();
                        // Arguments by position: app_type fills instanceId, USER_TOKEN fills app,
                        // DEVICE_TOKEN fills taggedId, and targetNick is null.
                        requestProfileUpdate(getActivity(), "your-app-id", AppUtils.getVersionCodeName(getActivity(), false),
                                getActivity().getResources().getString(R.string.app_type),
                                sharedPreferenceData.getSharedPreference(getActivity(), "USER_TOKEN"),
                                sharedPreferenceData.getSharedPreference(getActivity(), "DEVICE_TOKEN"), data, null);
                    }

                    @Override
                    public void onNegative() {

                    }
                });
    }

    /**
     * This method is done to check changes performed by a user to
     * check if the confirm button can appear.
     */
    private void updateContinueState() {
        // originalPhoneNumber is rebuilt from preferences on every call, so it reflects the last
        // saved number, not what was on screen when the view opened.
        originalPhoneNumber = sharedPreferenceData
                .getSharedPreference(getActivity(), "COUNTRY_PHONE_CODE")
                + sharedPreferenceData.getSharedPreference(getActivity(), "PHONE_NUMBER");
        try {
            // Joining the CharSequence and the String gives the country code text followed by the
            // typed digits, the same shape as originalPhoneNumber. The match below ignores case.
            String toMatch = mTextCountryCode.getText() + mEditPhoneNumberInput.getText().toString();
            if (!StringsKt.equals(originalPhoneNumber, toMatch, true)) {
                // Integer.valueOf throws NumberFormatException when mMinimumDigit is empty or not
                // a number. The catch below logs it, and the setHasOptionsMenu(true) after the
                // branches is then skipped.
                if (mEditPhoneNumberInput.getText().toString().length() >= Integer.valueOf(mMinimumDigit)) {
                    setHasOptionsMenu(false);
                } else {
                    setHasOptionsMenu(false);
                }
            } else {
                setHasOptionsMenu(false);
            }
            // Whichever branch ran, this call leaves the options menu enabled.
            setHasOptionsMenu(true);
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * This method initializes and assigns value to the variables.
     */
    private void bindSavedPhone(TextView mTextCountryCode, EditText mEditPhoneNumberInput,
                                SharedPreferenceData sharedPreferenceData) {
        // COUNTRY_PHONE_CODE must be non-null here, because toString is called on it. The
        // parameters shadow the fields of the same name, and the only caller passes the fields
        // themselves.
        mTextCountryCode.setText(sharedPreferenceData.getSharedPreference(getActivity(), "COUNTRY_PHONE_CODE").toString());
        mEditPhoneNumberInput.setText(sharedPreferenceData.getSharedPreference(getActivity(), "PHONE_NUMBER"));
        // Same findCountryName lookup with the flag false that savePhoneAndFinish uses when no
        // country was picked.
        mTextCountryName.setText(CountryUtils.findCountryName(getActivity(), sharedPreferenceData
                .getSharedPreference(getActivity(), "COUNTRY_ALPHABETIC_CODE"), false));
    }

    /**
     * This method is to setup and initialize actionBar
     */
    private void setupToolbar() {
        // The cast needs the host to be an AppCompatActivity with a support action bar set, or the
        // calls below throw.
        AppCompatActivity toolbarActivity = ((AppCompatActivity) getActivity());
        toolbarActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbarActivity.getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbarActivity.getSupportActionBar().setTitle(getString(R.string.update_phone_number));
        toolbar.setContentDescription(getString(R.string.update_phone_number));
        // Marking the toolbar as an accessibility heading lets screen readers jump to it as a
        // heading.
        ViewCompat.setAccessibilityHeading(toolbar, true);
    }

    /**
     * This method is the popup when deleting a phone number.
     */
    private void confirmUnlink() {
        AppUtils.hideKeyboard(getActivity());
        // onPositive below starts the unlink path; the other callbacks are empty.
        new MessageDialog(getActivity(),
                getResources().getString(R.string.confirmed_required),
                getResources().getString(R.string.this_number_is_currently_set_as),
                getActivity().getResources().getString(R.string.yes_continue),
                getActivity().getResources().getString(android.R.string.cancel),
                new UpdateDialogCallback() {
                    @Override
                    public void onPositive() {
                        // isAddMode is set before the request so the event handlers take the
                        // unlink branch: the unlink-credential scope, UNLINK_PHONE_NUMBER
                        // analytics and the null write in savePhoneAndFinish.
                        isAddMode = false;
                        // The number checked is the saved one from preferences (country code plus
                        // number), not the field's current text.
                        requestPhoneLogin(getActivity(), "your-app-id", AppUtils.getVersionCodeName(getActivity(), false),
                                getActivity().getResources().getString(R.string.app_type),
                                sharedPreferenceData.getSharedPreference(getActivity(), "COUNTRY_PHONE_CODE")
                                        + sharedPreferenceData.getSharedPreference(getActivity(), "PHONE_NUMBER"),
                                new DeviceIdProvider().getDeviceId(getActivity()));
                    }

                    @Override
                    public void onResult(final int requestCode, final String userSub,
                                         final String machineErrorMsg, final Organization organization) {

                    }

                    @Override
                    public void onMessage(final CharSequence message) {

                    }

                    @Override
                    public void onNegative() {

                    }
                });
    }

    /**
     * This method is used to send profile update request
     */
    private void requestProfileUpdate(Context context, String pkg, String appVersion, String instanceId, String app,
                                      String taggedId, ApiRequest data, String targetNick) {
        // 8192 leaves the last argument at its default value
        ProfileUpdater.updateProfile$default(profileUpdateRequest, context, pkg, appVersion, instanceId, app,
                taggedId, "update", data,
                "", "", targetNick, EditPhoneFragment.this,
                sharedPreferenceData.getSharedPreference(context, "DEFAULT_REGION"), null, 8192, null);
    }

    /**
     * This method is used to initialize the components.
     */
    @Override
    public void onViewCreated(View v) {
        // toolbar is looked up in the activity's layout, not in v, so it is the host's view. The
        // others come from this fragment's inflated view.
        toolbar = requireActivity().findViewById(R.id.toolbar);
        mCoordinatorLayout = v.findViewById(R.id.coordinatorLayout);
        mEditPhoneNumberInput = v.findViewById(R.id.edit_phone_input);
        mTableRowPhoneNumber = v.findViewById(R.id.phone_number_table);
        mImgDeleteButton = v.findViewById(R.id.delete_button);
        mTextNote = v.findViewById(R.id.note_text);
        mTableRowCountryName = v.findViewById(R.id.country_name_table);
        mTextCountryName = v.findViewById(R.id.text_country_name);
        mTextCountryCode = v.findViewById(R.id.country_code);
    }

    /**
     * This method inflates the layout and sets up the screen.
     */
    @Override
    public View createContentView(final LayoutInflater inflater, final ViewGroup container,
                                  final Bundle savedInstanceState) {
        // Order matters here. Views must be looked up before refreshData, setupToolbar and
        // showNote use them, and mMinimumDigit is set before bindSavedPhone fills the field.
        View v = inflater.inflate(R.layout.fragment_edit_phone_unlink, container, false);
        // This is the class's one-argument onViewCreated, called directly so the view fields exist
        // before anything touches them.
        onViewCreated(v);
        refreshData();
        setupToolbar();
        showNote();
        // The minimum length is the stored COUNTRY_PHONE_MINIMUM_DIGITS when non-empty. Otherwise
        // it is a findCountryName lookup with the flag true on the country code text as it stands
        // now, before bindSavedPhone runs. It stays a String and is parsed with Integer.valueOf
        // wherever it is compared.
        mMinimumDigit = sharedPreferenceData.getSharedPreference(getActivity(), "COUNTRY_PHONE_MINIMUM_DIGITS")
                .length() > 0 ? sharedPreferenceData.getSharedPreference(getActivity(), "COUNTRY_PHONE_MINIMUM_DIGITS") :
                CountryUtils.findCountryName(getActivity(), mTextCountryCode.getText().toString(), true);
        mTableRowPhoneNumber.setOnLongClickListener(this);
        mEditPhoneNumberInput.setOnLongClickListener(this);
        // The watcher is attached before bindSavedPhone, so the setText there fires
        // afterTextChanged, which runs updateContinueState with the saved number in place.
        mEditPhoneNumberInput.addTextChangedListener(this);
        bindSavedPhone(mTextCountryCode, mEditPhoneNumberInput, sharedPreferenceData);
        // Takes a first snapshot of the saved number as one string; updateContinueState refreshes
        // it from preferences on each edit.
        originalPhoneNumber = sharedPreferenceData
                .getSharedPreference(getActivity(), "COUNTRY_PHONE_CODE")
                + sharedPreferenceData.getSharedPreference(getActivity(), "PHONE_NUMBER");
        return v;
    }

    /**
     * This method sets click listeners on the delete button and the country row.
     */
    @Override
    public void refreshData() {
        // Only wires listeners; onClick tells the two views apart by id.
        mImgDeleteButton.setOnClickListener(this);
        mTableRowCountryName.setOnClickListener(this);
    }

    /**
     * This method handles results of the screens started for a result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 33: phone verification screen, 18: country selection screen
        switch (requestCode) {
            case 33:
                // Only a RESULT_OK from the verification screen saves; any other result leaves the
                // screen open with nothing stored.
                if (resultCode == Activity.RESULT_OK) {
                    savePhoneAndFinish();
                }
                break;
            case 18:
                if (resultCode == Activity.RESULT_OK) {
                    // KEY_ARRAY_DATA is read by position: 0 is the alphabetic code, 1 the phone
                    // code, 2 the minimum digits and 3 the country name. A list shorter than four
                    // entries throws IndexOutOfBoundsException.
                    mTextCountryCode.setText(data.getStringArrayListExtra("KEY_ARRAY_DATA").get(1));
                    mTextCountryName.setText(data.getStringArrayListExtra("KEY_ARRAY_DATA").get(3));
                    // Kept in the field for savePhoneAndFinish to persist, so preferences are not
                    // touched until the change is verified.
                    countryAlphabeticCode = data.getStringArrayListExtra("KEY_ARRAY_DATA").get(0);
                    mMinimumDigit = data.getStringArrayListExtra("KEY_ARRAY_DATA").get(2);
                    // A new country changes both the joined number and the minimum length, so the
                    // state is recomputed without waiting for a keystroke.
                    updateContinueState();
                }
                break;
            default:
                return;
        }
    }

    /**
     * This method implements one of the callbacks of interface TextWatcher
     */
    @Override
    public void afterTextChanged(final Editable s) {
        // Runs after every change to the phone field, including the setText in bindSavedPhone.
        updateContinueState();
    }

    /**
     * This method implements one of the callbacks of interface TextWatcher
     */
    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

    }

    /**
     * This method implements one of the callbacks of interface TextWatcher
     */
    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

    }

    /**
     * This method is invoked on the initial creation of option menu
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // clear removes whatever the menu held before, so only this fragment's items remain.
        menu.clear();
        inflater.inflate(R.menu.fragment_edit_phone, menu);
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem checkItem = menu.findItem(R.id.edit_phone_menu_item);
        MenuItemCompat
                .setContentDescription(checkItem, getString(R.string.done) +
                        getString(R.string.button));
        AppUtils.applyMenuStyle(getActivity(), menu);
    }

    /**
     * This method handles the Activity Event of posting the phone
     * login data with error result bus.
     */
    @Subscribe
    public void onCheckUserErrorEvent(ErrorInfo loginPhoneDataErrorEvent) {
        // A session error code goes to handleSessionError only when SUCCESS_DASHBOARD is
        // non-empty. Otherwise, and for every other code, the mapped message is shown in a
        // snackbar, which is the same outcome showError gives.
        if (new ErrorMessages().getSessionErrorCodes().contains(loginPhoneDataErrorEvent.getErrorCode())) {
            if (sharedPreferenceData.getSharedPreference(getActivity(), "SUCCESS_DASHBOARD").length() > 0) {
                AppUtils.handleSessionError(getActivity(), sharedPreferenceData, loginPhoneDataErrorEvent.getErrorCode(),
                        loginPhoneDataErrorEvent.getErrorMessage());
            } else {
                AppUtils.showSnackbar(mCoordinatorLayout,
                        ErrorMessages.getJsonErrorMsgFromAsset(getActivity(), loginPhoneDataErrorEvent.getErrorCode(),
                                loginPhoneDataErrorEvent.getErrorMessage()), true);
            }
            return;
        }
        AppUtils.showSnackbar(mCoordinatorLayout,
                ErrorMessages.getJsonErrorMsgFromAsset(getActivity(), loginPhoneDataErrorEvent.getErrorCode(),
                        loginPhoneDataErrorEvent.getErrorMessage()), true);
    }

    /**
     * This method handles the Activity Event of posting the phone
     * login data with response result bus.
     */
    @Subscribe
    public void onCheckUserServerEvent(LoginPhoneDataResponseEvent loginPhoneDataResponseEvent) {
        // isAddMode, set by the dialog that started the check, picks between adding the entered
        // number and unlinking the saved one.
        if (isAddMode) {
            // Any value other than "false" (case ignored), null included, counts as the number
            // already belonging to an account. For example, "False" continues, while "true" shows
            // the dialog and stops.
            if (!StringsKt.equals(loginPhoneDataResponseEvent.getResponse()
                    .getData()
                    .getUserExists(), "false", true)) {
                // The listener's callbacks are all empty, so closing the dialog leaves the screen
                // as it is.
                new MessageDialog(getActivity(),
                        getActivity().getResources().getString(R.string.error_title),
                        getActivity().getResources().getString(R.string.this_phone_number_already_linked),
                        getActivity().getResources().getString(android.R.string.ok),
                        new AlreadyLinkedDialogListener());
                return;
            }
            // The auth token is stored first because the verified branch reads it back from
            // AUTH_TOKEN; the unverified branch takes it straight from the response.
            sharedPreferenceData.setSharedPreference(getActivity(), "AUTH_TOKEN", loginPhoneDataResponseEvent
                    .getResponse()
                    .getData()
                    .getAuthToken());
            // A verified response goes straight to the credential request, whose success
            // UnlinkResult opens the code screen. An unverified one goes through VerifyUserClient,
            // and a success VerifyData event then saves through onVerifyResponseEvent.
            if (loginPhoneDataResponseEvent
                    .getResponse()
                    .isVerified()) {
                // "add-credential" is the scope string, and the last argument is the entered
                // country code plus number.
                requestUnlinkCredential(getActivity(), "your-app-id", AppUtils.getVersionCodeName(getActivity(), false),
                        getActivity().getResources().getString(R.string.app_type),
                        sharedPreferenceData.getSharedPreference(getActivity(), "AUTH_TOKEN"),
                        "add-credential",
                        new DeviceIdProvider().getDeviceId(getActivity()),
                        sharedPreferenceData.getSharedPreference(getActivity(), "USER_TOKEN"),
                        sharedPreferenceData.getSharedPreference(getActivity(), "DEVICE_TOKEN"),
                        mTextCountryCode.getText() + mEditPhoneNumberInput.getText().toString()
                );
            } else {
                // The "attempt" event is logged here only on the unverified route; the verified
                // route logs its attempt in onEditPhoneEvent.
                Analytics.logEvent(Analytics.EDIT_PHONE_NUMBER, "status", "attempt");
                verifyRequest.verifyUser(getActivity(), "your-app-id",
                        loginPhoneDataResponseEvent.getResponse()
                                .getData().getAuthToken(), "add-credential",
                        new DeviceIdProvider().getDeviceId(getActivity()),
                        sharedPreferenceData.getSharedPreference(getActivity(), "USER_TOKEN"),
                        sharedPreferenceData.getSharedPreference(getActivity(), "DEVICE_TOKEN"),
                        AppUtils.getVersionCodeName(getActivity(), false),
                        getResources().getString(R.string.app_type),
                        this);
            }
            // screenTag is static and is read by onEditPhoneEvent as the CLASS_TAG extra. The
            // title on the shared AppState instance carries the same scope string.
            EditPhoneFragment.screenTag = "EditPhoneFragmentForEditPhone";
            AppState.Companion.getInstance().setTitle("add-credential");
        } else {
            // Same steps as the add branch but with the "unlink-credential" scope, and no
            // user-exists check is made here.
            sharedPreferenceData.setSharedPreference(getActivity(), "AUTH_TOKEN", loginPhoneDataResponseEvent
                    .getResponse()
                    .getData()
                    .getAuthToken());
            if (loginPhoneDataResponseEvent
                    .getResponse()
                    .isVerified()) {
                // Argument order matches the add branch; only the scope string differs.
                requestUnlinkCredential(getActivity(), "your-app-id", AppUtils.getVersionCodeName(getActivity(), false),
                        getActivity().getResources().getString(R.string.app_type),
                        sharedPreferenceData.getSharedPreference(getActivity(), "AUTH_TOKEN"),
                        "unlink-credential",
                        new DeviceIdProvider().getDeviceId(getActivity()),
                        sharedPreferenceData.getSharedPreference(getActivity(), "USER_TOKEN"),
                        sharedPreferenceData.getSharedPreference(getActivity(), "DEVICE_TOKEN"),
                        mTextCountryCode.getText() + mEditPhoneNumberInput.getText().toString()
                );
            } else {
                // As in the add branch, the attempt is logged only when the response is
                // unverified.
                Analytics.logEvent(Analytics.UNLINK_PHONE_NUMBER, "status", "attempt");
                verifyRequest.verifyUser(getActivity(), "your-app-id",
                        loginPhoneDataResponseEvent
                                .getResponse()
                                .getData()
                                .getAuthToken(),
                        "unlink-credential",
                        new DeviceIdProvider().getDeviceId(getActivity()),
                        sharedPreferenceData.getSharedPreference(getActivity(), "USER_TOKEN"),
                        sharedPreferenceData.getSharedPreference(getActivity(), "DEVICE_TOKEN"),
                        AppUtils.getVersionCodeName(getActivity(), false),
                        getResources().getString(R.string.app_type),
                        this);
            }
            // This tag differs from the add branch's tag, and onEditPhoneEvent passes whichever
            // was set last.
            EditPhoneFragment.screenTag = "EditPhoneFragmentForUnLink";
            AppState.Companion.getInstance().setTitle("unlink-credential");
        }
    }

    /**
     * This method is used to deal with views that might be clicked on.
     */
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // Both the delete button and a long press lead to confirmUnlink.
        if (id == R.id.delete_button) {
            confirmUnlink();
        } else if (id == R.id.country_name_table) {
            AppUtils.hideKeyboardFromView(getActivity(), v);
            // Request code 18 routes the picked country back to onActivityResult.
            AppUtils.startActivityForResult(getActivity(), CountrySelectionList.class, 18, true);
        }
    }

    /**
     * This methods handles the Activity Event of un-linking a account using interface API.
     */
    @Subscribe
    public void onEditPhoneEvent(UnlinkResult unLinkResponseEvent) {
        // directs to phone verification page for user
        if (StringsKt.equals(unLinkResponseEvent.getResponse()
                .getStatus(), "success", true)) {
            // A non-success status does nothing at all: no analytics, no screen and no message.
            // isAddMode gives the event name of the flow in progress.
            Analytics.logEvent(isAddMode ? Analytics.EDIT_PHONE_NUMBER : Analytics.UNLINK_PHONE_NUMBER,
                    "status", "attempt");
            // Opens the code screen with request code 33, so its RESULT_OK reaches
            // onActivityResult and then savePhoneAndFinish. The number passed is the field's text
            // when this event arrives.
            AppUtils.startActivityWithExtras(getActivity(), PhoneVerifyCodeActivity.class,
                    new Bundle(),
                    "PHONE_NUMBER_BUNDLE_KEY", mTextCountryCode.getText() + mEditPhoneNumberInput.getText().toString(),
                    "CLASS_TAG", screenTag, 33, true
            );
        }
    }

    /** A session error of a signed-in user ends the session; any other error is shown in a snackbar. */
    private void showError(String errorCode, String errorMessage) {
        // Because of the &&, a session code with an empty SUCCESS_DASHBOARD also falls to the
        // snackbar. The text comes from getJsonErrorMsgFromAsset, with the raw message passed
        // along.
        if (new ErrorMessages().getSessionErrorCodes().contains(errorCode)
                && sharedPreferenceData.getSharedPreference(getActivity(), "SUCCESS_DASHBOARD").length() > 0) {
            AppUtils.handleSessionError(getActivity(), sharedPreferenceData, errorCode, errorMessage);
        } else {
            AppUtils.showSnackbar(mCoordinatorLayout,
                    ErrorMessages.getJsonErrorMsgFromAsset(getActivity(), errorCode, errorMessage), true);
        }
    }

    /**
     * This method handles the Activity Event of the credential request with
     * error result bus.
     */
    @Subscribe
    public void onEditPhoneEventError(DeleteCardErrorEvent unlinkErrorEvent) {
        // Nothing is saved and the screen stays open. The failure is logged under the flow
        // isAddMode names.
        showError(unlinkErrorEvent.getErrorCode(), unlinkErrorEvent.getErrorMessage());
        Analytics.logEvent((isAddMode ? Analytics.EDIT_PHONE_NUMBER : Analytics.UNLINK_PHONE_NUMBER), "status",
                "failure");
    }

    /**
     * This method implements one of the callbacks of interface OnLongClickListener
     */
    @Override
    public boolean onLongClick(final View view) {
        // Returning true marks the long press as consumed, so it is not passed on for other
        // long-click handling.
        confirmUnlink();
        return true;
    }

    /**
     * This method handles the Activity Event of updating profile with error result bus.
     */
    @Subscribe
    public void onProfileUpdateErrorEvent(ApiError profileErrorEvent) {
        // applies analytics recording for update error events
        if (new ErrorMessages().getSessionErrorCodes()
                .contains(profileErrorEvent.getErrorCode())) {
            // Same rule as showError: a session code is handled only for a non-empty
            // SUCCESS_DASHBOARD.
            if (sharedPreferenceData
                    .getSharedPreference(getActivity(), "SUCCESS_DASHBOARD")
                    .length() > 0) {
                AppUtils.handleSessionError(getActivity(), sharedPreferenceData, profileErrorEvent.getErrorCode(),
                        profileErrorEvent.getErrorMessage());
            } else {
                AppUtils.showSnackbar(mCoordinatorLayout,
                        ErrorMessages
                                .getJsonErrorMsgFromAsset(getActivity(), profileErrorEvent.getErrorCode(), profileErrorEvent
                                        .getErrorMessage()),
                        true);
            }
        } else {
            AppUtils.showSnackbar(mCoordinatorLayout,
                    ErrorMessages
                            .getJsonErrorMsgFromAsset(getActivity(), profileErrorEvent.getErrorCode(), profileErrorEvent
                                    .getErrorMessage()),
                    true);
        }
        // Logged under UPDATE_PROFILE for every error, session or not.
        Analytics.logEvent(Analytics.UPDATE_PROFILE, "status",
                "failure");
    }

    /**
     * This method handles the Activity Event of updating profile
     * with result bus.
     */
    @SuppressLint("StaticFieldLeak")
    @Subscribe
    public void onProfileUpdateResponseEvent(ProfileDataHolder mProfileResponseEvent) {
        // leaves the screen once the phone number is removed
        if (StringsKt.equals(mProfileResponseEvent.getResponse()
                .getStatus(), "success", true)) {
            // updates shared preferences
            sharedPreferenceData.setSharedPreference(getActivity(), "PHONE_NUMBER", null);
            // The only profile update this class sends is the empty-number request from
            // confirmEmptyPhone, so a success here is logged as an unlink.
            Analytics.logEvent(Analytics.UNLINK_PHONE_NUMBER, "status",
                    "success");
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * This method deals with selected options on option menu items in the toolbar
     */
    @Override
    @SuppressLint("StringFormatInvalid")
    public boolean onOptionsItemSelected(MenuItem item) {
        // determines the menu item is selected
        if (item.getItemId() == R.id.edit_phone_menu_item) {
            // hides keyboard
            AppUtils.hideKeyboard(getActivity());

            // An empty field skips the change and length checks and asks to clear the number
            // instead.
            if (mEditPhoneNumberInput.getText().toString().length() == 0) {
                confirmEmptyPhone();
                return true;
            }
            String phoneNumberToUpdate = mTextCountryCode.getText() + mEditPhoneNumberInput.getText().toString();
            // An unchanged number (case ignored) does nothing, but the tap is still consumed by
            // the return true below.
            if (!StringsKt.equals(originalPhoneNumber, phoneNumberToUpdate, true)) {
                // For example, with mMinimumDigit "7", six digits show the invalid-number snackbar
                // and seven or more open the confirm dialog. A non-numeric value throws here,
                // because this call has no try.
                if (mEditPhoneNumberInput.getText().toString().length() >= Integer.valueOf(mMinimumDigit)) {
                    // application of dialog
                    new MessageDialog(getActivity(),
                            getResources().getString(R.string.confirmed_required),
                            getResources().getString(R.string.are_you_sure_you_want_to_update_your_phone_number_to, mTextCountryCode.getText()
                                    + " " + mEditPhoneNumberInput.getText().toString()),
                            getActivity().getResources().getString(R.string.yes_continue),
                            getActivity().getResources().getString(R.string.edit_cancel),
                            new UpdateDialogCallback() {
                                @Override
                                public void onPositive() {
                                    // isAddMode is set only inside onPositive, so cancelling
                                    // leaves the mode from any earlier flow in place.
                                    isAddMode = true;
                                    // The check runs on the entered number, which must not already
                                    // belong to an account for the add to continue.
                                    requestPhoneLogin(getActivity(), "your-app-id", AppUtils.getVersionCodeName(getActivity(), false),
                                            getActivity().getResources().getString(R.string.app_type),
                                            mTextCountryCode.getText() + mEditPhoneNumberInput.getText().toString(),
                                            new DeviceIdProvider().getDeviceId(getActivity()));
                                }

                                @Override
                                public void onResult(final int requestCode, final String userSub,
                                                     final String machineErrorMsg, final Organization organization) {

                                }

                                @Override
                                public void onMessage(final CharSequence message) {

                                }

                                @Override
                                public void onNegative() {

                                }
                            });
                } else {
                    AppUtils.showSnackbar(mCoordinatorLayout,
                            getActivity()
                                    .getResources()
                                    .getString(R.string.invalid_phone_number_msg),
                            true);
                }
            }
            return true;
        }
        // Other items, such as the up arrow enabled in setupToolbar, fall through to the default
        // handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * This method handles the Activity Event of text email verification code with error
     * result bus.
     */
    @Subscribe
    public void onVerifyErrorEvent(VerifyResult verifyErrorEvent) {
        // applies analytics recording for verification error events
        showError(verifyErrorEvent.getErrorCode(), verifyErrorEvent.getErrorMessage());
        // The params maps are fields reused across errors; each put replaces the previous status
        // and cause. The cause is the same mapped message the user sees.
        if (isAddMode) {
            addAnalyticsParams.put("status", "failure");
            addAnalyticsParams.put("cause", ErrorMessages.getJsonErrorMsgFromAsset(getActivity(), verifyErrorEvent
                    .getErrorCode(), verifyErrorEvent.getErrorMessage()));
            Analytics.logEventWithParams(Analytics.EDIT_PHONE_NUMBER, addAnalyticsParams);
        } else {
            unlinkAnalyticsParams.put("status", "failure");
            unlinkAnalyticsParams.put("cause", ErrorMessages.getJsonErrorMsgFromAsset(getActivity(), verifyErrorEvent
                    .getErrorCode(), verifyErrorEvent.getErrorMessage()));
            Analytics.logEventWithParams(Analytics.UNLINK_PHONE_NUMBER, unlinkAnalyticsParams);
        }
    }

    /**
     * This method handles the Activity Event of text email verification code
     * using interface API.
     */
    @Subscribe
    public void onVerifyResponseEvent(VerifyData verifyEmailDataResponse) {
        // Only a success status saves. saveVerifyData stores the verification data before
        // savePhoneAndFinish writes the number and leaves.
        if (StringsKt.equals(verifyEmailDataResponse.getResponse()
                .getStatus(), "success", true)) {
            // saves the updated shared preferences for key-value pairs
            AppUtils.saveVerifyData(getActivity(), verifyEmailDataResponse, sharedPreferenceData);
            savePhoneAndFinish();
        }
    }

    /**
     * Companion has no members, and its private constructor allows no instance besides this one.
     */
    public static final Companion Companion = new Companion();
    /**
     * Static, so one value is shared by every EditPhoneFragment. It starts as "EditPhone" until
     * onCheckUserServerEvent sets a flow tag.
     */
    public static String screenTag = "EditPhone";

    public static final class Companion {
        private Companion() {
        }
    }
}
