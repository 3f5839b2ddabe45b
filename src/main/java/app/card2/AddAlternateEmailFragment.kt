/*
 * Lets the user add an alternate email address through a chain of server calls and a verification
 * screen. Typing updates a validity flag and the mandatory marker. Submitting by button or Enter
 * requests a verification code, and the Otto bus delivers each reply to a @Subscribe method. A
 * code reply stores the auth token and sends the add-alternate-email request, recording the
 * address in requestedEmail; success stores that address and opens EmailVerifyCodeActivity with
 * request code 33. A RESULT_OK for that code adds the typed address to the stored list and the
 * user record, then pops this screen off the back stack.
 */
package app.card2

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import com.dorbedex.dorbedex.EmailVerifyCodeActivity
import com.dorbedex.dorbedex.Id123Application
import account.AccountManager
import account.DeleteCardErrorEvent
import account.UnlinkResult
import app.database.IdeeDatabaseHelper
import app.model.user.EmailRequestSender
import app.model.user.ErrorInfo
import app.model.user.LoginPhoneDataResponseEvent
import app.util.DeviceIdProvider
import app.util.ErrorMessages
import app.util.AppUtils.getVersionCodeName
import app.util.AppUtils.handleLogoutByMessage
import app.util.AppUtils.hideKeyboardForView
import app.util.AppUtils.isValidEmail
import app.util.AppUtils.setAccessibilityDescription
import app.util.AppUtils.setHintWithSizes
import app.util.AppUtils.showSnackbarOnLayout
import app.util.AppUtils.showToast
import app.util.AppUtils.startActivityForResultWithExtra
import com.squareup.otto.Subscribe
import io.id123.unionid.R
import app.account.SharedPreferenceData
import app.analytics.Analytics

/** Screen for adding an alternate user email address */
class AddAlternateEmailFragment : BaseFragment(), View.OnKeyListener, TextWatcher, View.OnClickListener {

    /**
     * Every preference read and write goes through this one instance; keys such as AUTH_TOKEN,
     * USER_TOKEN and DEFAULT_REGION are read from it each time a request is built.
     */
    private var sharedPreferenceData = SharedPreferenceData()

    /**
     * Sends the verification code request from submitEmail.
     */
    private var emailRequestSender = EmailRequestSender()

    /**
     * Sends the add-alternate-email request; its replies are handled by onChangeEmailEvent and
     * onChangeEmailEventError.
     */
    private var alternateEmailApi = AccountManager()

    /**
     * These lateinit views are bound in onViewCreated, so using one before createContentView has
     * run throws UninitializedPropertyAccessException.
     */
    private lateinit var mEmailInput: EditText
    private lateinit var mNoteText: TextView
    private lateinit var mSubmitButton: TextView
    private lateinit var coordinatorLayout: CoordinatorLayout
    /**
     * Assigned at the end of createContentView; a tap on the input layout relies on it.
     */
    private lateinit var inputMethodManager: InputMethodManager
    private lateinit var layoutEditEmailInput: LinearLayout
    private lateinit var toolbar: Toolbar
    /**
     * Recomputed on each text change by validateEmailInput and starts false, matching the
     * initially empty field.
     */
    private var isEmailValid: Boolean = false
    /**
     * Holds the address actually sent with the change email request, so later edits to the field
     * do not alter what is stored on success.
     */
    private var requestedEmail: String = ""
    private lateinit var mandatoryStar: TextView

    /**
     * Set in createContentView and used by saveAlternateEmail to reload and save the user record.
     */
    private lateinit var databaseHelper: IdeeDatabaseHelper

    // On a successful change email response, store the new email and open the verification code screen
    @Subscribe
    fun onChangeEmailEvent(unLinkResponseEvent: UnlinkResult) {
        // The status is compared ignoring case, so "Success" also counts; any other status does
        // nothing here.
        if (unLinkResponseEvent.getResponse().getStatus().equals("success", true)) {
            // The email sent with the change email request is used here, not the current input
            // text.
            sharedPreferenceData.sharedPreferenceWrite(activity, "EMAIL_NEW_ID",
                    requestedEmail)
            Analytics.logEvent(Analytics.ADD_ALTERNATE_EMAIL,
                    "status", "attempt")

            val bundle = Bundle()
            bundle.putString("TEMP_ALTERNATE_EMAIL_ADDRESS",
                    requestedEmail)
            // Request code 33 is matched in onActivityResult, and TAG is passed as the CLASS_TAG
            // extra.
            startActivityForResultWithExtra(activity, EmailVerifyCodeActivity::class.java,
                    bundle, "CLASS_TAG", TAG,
                    33, true)
        }
    }

    // Change email API error
    @Subscribe
    fun onChangeEmailEventError(unlinkErrorEvent: DeleteCardErrorEvent) {
        // Logout happens only for a skippable code while SUCCESS_DASHBOARD holds a non-empty
        // value; every other case shows the mapped error message in a snackbar.
        if (ErrorMessages().getSkippableErrorCodes().contains(unlinkErrorEvent.getCode())) {
            if (sharedPreferenceData.sharedPreferenceRead(activity,
                            "SUCCESS_DASHBOARD").isNotEmpty()) {
                handleLogoutByMessage(activity, sharedPreferenceData,
                        unlinkErrorEvent.getCode(), unlinkErrorEvent.getMessage())
            } else {
                showSnackbarOnLayout(coordinatorLayout, ErrorMessages.getErrorMessage(
                        activity, unlinkErrorEvent.getCode(), unlinkErrorEvent.getMessage()), true)
            }
        } else {
            showSnackbarOnLayout(coordinatorLayout, ErrorMessages.getErrorMessage(
                    activity, unlinkErrorEvent.getCode(), unlinkErrorEvent.getMessage()), true)
        }
    }

    // get OTP API Error
    @Subscribe
    fun onCheckUserErrorEvent(loginPhoneDataErrorEvent: ErrorInfo) {
        // Same branching as onChangeEmailEventError, applied to errors from the verification code
        // request.
        if (ErrorMessages().getSkippableErrorCodes().contains(loginPhoneDataErrorEvent.getCode())) {
            if (sharedPreferenceData.sharedPreferenceRead(activity,
                            "SUCCESS_DASHBOARD").isNotEmpty()) {
                handleLogoutByMessage(activity, sharedPreferenceData,
                        loginPhoneDataErrorEvent.getCode(), loginPhoneDataErrorEvent.getMessage())
            } else {
                showSnackbarOnLayout(coordinatorLayout, ErrorMessages.getErrorMessage(
                        activity, loginPhoneDataErrorEvent.getCode(),
                        loginPhoneDataErrorEvent.getMessage()), true)
            }
        }else{
            showSnackbarOnLayout(coordinatorLayout, ErrorMessages.getErrorMessage(
                    activity, loginPhoneDataErrorEvent.getCode(),
                    loginPhoneDataErrorEvent.getMessage()), true)
        }
    }

    // Store the authentication token and send the add alternate email request
    @Subscribe
    fun onCheckUserServerEvent(loginPhoneDataResponseEvent: LoginPhoneDataResponseEvent) {
        // The token is written and then read back into authToken, so the request uses the stored
        // value.
        sharedPreferenceData.sharedPreferenceWrite(activity, "AUTH_TOKEN",
                loginPhoneDataResponseEvent.getResponse().getData().getAuthToken())
        val appVersionCode = getVersionCodeName(activity, false)
        val appType = requireActivity().resources.getString(R.string.app_type)
        val authToken = sharedPreferenceData.sharedPreferenceRead(activity, "AUTH_TOKEN")
        val deviceId = DeviceIdProvider().getDeviceId(activity)
        val userToken = sharedPreferenceData.sharedPreferenceRead(activity, "USER_TOKEN")
        val deviceToken = sharedPreferenceData.sharedPreferenceRead(activity, "DEVICE_TOKEN")

        // Takes the input text at reply time, not at submit time; sendAddAlternateEmailRequest
        // copies it into requestedEmail.
        sendAddAlternateEmailRequest(
                activity, "exampleapp", appVersionCode, appType, authToken,
                deviceId, userToken, deviceToken, mEmailInput.text.toString())
    }

    override fun onClick(v: View) {
        val id = v.id
        when (id) {
            // Taps and Enter both go to submitEmail, which checks the text again itself.
            R.id.submit_button -> {
                submitEmail(v, isEmailValid)
            }

            R.id.layout_edit_email_input -> {
                // SHOW_IMPLICIT asks for the keyboard without forcing it open.
                inputMethodManager.showSoftInput(mEmailInput, InputMethodManager.SHOW_IMPLICIT)
            }

        }
    }

    // Submit the email when the enter key is pressed
    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        // Only the key-down half of Enter submits, so one press sends one request rather than two.
        if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            submitEmail(v, isEmailValid)
        }
        // Returning false leaves the event unconsumed, so the EditText still applies its own
        // handling.
        return false
    }

    // Add an alternate email API request
    private fun sendAddAlternateEmailRequest(
            context: Context?, app: String, appVersion: String, appType: String,
            token: String?, deviceId: String, notificationToken: String?, devicePlatform: String?,
            email: String) {

        // Recorded before the call so onChangeEmailEvent can read it when the success reply
        // arrives.
        requestedEmail = email
        // The literal add-alternate-email is passed after the token, and the region argument is
        // read from DEFAULT_REGION at call time.
        alternateEmailApi.changeEmail(context, app, appVersion, appType, token, "add-alternate-email", deviceId,
                notificationToken, devicePlatform, email, this,
                sharedPreferenceData.sharedPreferenceRead(context, "DEFAULT_REGION"))
    }

    // Verification Code API request
    private fun sendVerifyEmailRequest(context: Context?, app: String, appVersion: String,
                                       appType: String, token: String?, deviceId: String) {

        // Its successful reply continues in onCheckUserServerEvent; errors go to
        // onCheckUserErrorEvent.
        emailRequestSender.requestVerificationCode(context, app, appVersion, appType, token, "email",
                deviceId, this, sharedPreferenceData.sharedPreferenceRead(context, "DEFAULT_REGION"))
    }

    // Save the new email to Sharedpreference and database and display message
    private fun saveAlternateEmail(intent: Intent?) {
        try {
            val alternateEmails = sharedPreferenceData.getStringList("ALTERNATE_EMAILS")
            if (!alternateEmails.contains(mEmailInput.text.toString())) {
                alternateEmails.add(mEmailInput.text.toString())
            }
            // The list is saved through the application context; the !! throws if appContext is
            // null, and the catch below swallows that.
            val id123Application = Id123Application.appContext!!
            sharedPreferenceData.saveStringList(
                    id123Application.applicationContext,
                    "ALTERNATE_EMAILS", alternateEmails)
            // The user record is reloaded, given the new list and saved with the stored photo blob
            // and the region.
            val userProfileObj = databaseHelper.getUserInfo(sharedPreferenceData)
            userProfileObj.setAlternateEmails(alternateEmails)
            databaseHelper.saveUser(userProfileObj,
                    databaseHelper.getUserBlob("user_photo_byte_array"),
                    sharedPreferenceData.sharedPreferenceRead(activity, "DEFAULT_REGION"))

            Analytics.logEvent(Analytics.ADD_ALTERNATE_EMAIL,
                    "status", "success")

            // A null intent throws here after both saves are done, so only the toast is skipped.
            showToast(intent!!.getStringExtra("VERYFY_OTP_SUCCESS_MSG"),
                    activity, false)
        } catch (e: Exception) {
        }
        // Runs whether or not the try block finished, so the screen closes after any RESULT_OK for
        // code 33.
        requireActivity().supportFragmentManager
                .popBackStack()
    }

    override fun createContentView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The order matters: onViewCreated must bind the views before refreshData, setupToolbar
        // and the listener setup use them.
        val view = inflater!!.inflate(R.layout.fragment_add_alternate_email, container, false)
        databaseHelper = IdeeDatabaseHelper.getInstance(activity)
        onViewCreated(view)
        refreshData()
        val title = requireActivity().resources.getString(R.string.add_email_address)
        setupToolbar(title)
        mEmailInput.setOnKeyListener(this)
        mEmailInput.addTextChangedListener(this)

        setHintWithSizes(activity, mEmailInput,
                requireActivity().getString(R.string.enter_your_email_address),
                requireActivity().getString(R.string.id123_mandatory_field))
        // Runs after onViewCreated, so it replaces the label-plus-button description set there
        // with the submit string.
        updateSubmitButtonDescription()
        // Needed for onCreateOptionsMenu to be called, where the menu is cleared.
        setHasOptionsMenu(true)
        inputMethodManager = requireActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        return view
    }

    // Click listeners for the submit button and the email input layout
    override fun refreshData() {
        mSubmitButton.setOnClickListener(this)
        layoutEditEmailInput.setOnClickListener(this)
    }

    // Save an alternate email after verification success
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Other request codes and cancelled results leave the screen open with nothing saved.
        if (requestCode == 33 && resultCode == Activity.RESULT_OK) {
            saveAlternateEmail(intent)
        }
    }

    // Change the text listener event
    override fun afterTextChanged(s: Editable) {
        showEmptyEmailError(activity, mEmailInput)
        validateEmailInput()
        if (s.toString() == "") {
            mandatoryStar.visibility = View.VISIBLE
        } else {
            mandatoryStar.visibility = View.GONE
        }
    }

    /**
     * This method is to handle EditText error label
     *
     * @param context [Context]
     * @param editText [EditText]
     */
    private fun showEmptyEmailError(context: Context?, editText: EditText) {
        // Only an empty field gets the hint reset; non-empty text is left as it is.
        if (editText.text.isEmpty()) {
            setHintWithSizes(context, editText, requireContext()
                    .getString(R.string.enter_your_email_address),
                    requireContext().getString(R.string.id123_mandatory_field))
        }
    }

    // Validate email input
    private fun validateEmailInput() {
        // The empty case is set directly, so isValidEmail only ever sees non-empty text.
        if (mEmailInput.text.toString().isEmpty()) {
            isEmailValid = false
        } else if (mEmailInput.text.toString().isNotEmpty()) {
            isEmailValid = isValidEmail(activity, mEmailInput.text.toString())
        }
    }

    /**
     * beforeTextChanged and onTextChanged are required by TextWatcher; all the work happens in
     * afterTextChanged.
     */
    override fun beforeTextChanged(i: CharSequence, j: Int, k: Int, l: Int) {

    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

    }

    override fun onViewCreated(view: View?) {
        // The toolbar is looked up in the host activity's layout, not in the inflated fragment
        // view.
        toolbar = requireActivity().findViewById(R.id.toolbar)
        mSubmitButton = view!!.findViewById(R.id.submit_button)
        // Appends the button string resource to the button label; createContentView later replaces
        // this description.
        setAccessibilityDescription(mSubmitButton,
                mSubmitButton.text.toString() + (getString(R.string.button)))
        mEmailInput = view.findViewById(R.id.edit_email_input)
        coordinatorLayout = view.findViewById(R.id.coordinatorLayout)
        mNoteText = view.findViewById(R.id.text_view_note)
        layoutEditEmailInput = view.findViewById(R.id.layout_edit_email_input)
        mandatoryStar = view.findViewById(R.id.text_view_name_mandatory_star)
    }

    /** Handle a Add alternate email screen title by onResume (). */
    override fun onResume() {
        // Sets the title again each time the screen resumes, including after returning from the
        // verification screen.
        super.onResume()
        (activity as AppCompatActivity?)!!
                .setTitle(requireActivity().resources.getString(R.string.add_email_address))
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Removes any items already in the menu when this fragment's menu is built.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    // AddAlternateEmailFragment class constant
    companion object {
        @JvmField
        var TAG = "AddAlternateEmail"
    }

    // Validate the entered email and request a verification code
    private fun submitEmail(view: View, isEmailValid: Boolean) {
        // The keyboard is hidden before any check, whatever the outcome.
        hideKeyboardForView(activity, view)
        // Example: "" shows please_enter_email, abc fails isValidEmail and shows
        // please_enter_valid_email_id, and only a valid address sends the request.
        if (mEmailInput.text.toString().isEmpty()) {
            showSnackbarOnLayout(coordinatorLayout, requireActivity().resources
                    .getString(R.string.please_enter_email), true)
        } else if (mEmailInput.text.toString().isNotEmpty()) {
            if (isValidEmail(activity, mEmailInput.text.toString())) {
                val appVersionCode = getVersionCodeName(activity, false)
                val appType = requireActivity().resources.getString(R.string.app_type)
                // The typed email text is passed in the argument position named token.
                sendVerifyEmailRequest(activity, "exampleapp", appVersionCode,
                        appType, mEmailInput.text.toString(),
                        DeviceIdProvider().getDeviceId(activity))
            } else {
                showSnackbarOnLayout(coordinatorLayout, requireActivity().resources
                        .getString(R.string.please_enter_valid_email_id), true)
            }
        }
    }

    // Set up the toolbar with the given title
    private fun setupToolbar(title: String) {
        val appCompatActivity = (activity as AppCompatActivity?)!!

        // The !! throws if the host activity has no support action bar.
        val actionBar = appCompatActivity.supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setDisplayShowHomeEnabled(true)
        actionBar.setTitle(title)
        toolbar.contentDescription = title
        // Marks the toolbar as an accessibility heading; screen readers read the title from its
        // content description.
        ViewCompat.setAccessibilityHeading(toolbar, true)
    }

    private fun updateSubmitButtonDescription() {
        // Reads the fragment's resources, which requires the fragment to be attached.
        mSubmitButton.contentDescription = resources.getString(R.string.submit)
    }
}
