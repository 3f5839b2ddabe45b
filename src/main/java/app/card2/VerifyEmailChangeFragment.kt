/*
 * Runs the second step of an account email change: the user types the codes sent to the old and
 * new addresses, and the fragment sends both in one verify request. Views are bound in
 * onViewCreated, wired in refreshData and filled from SharedPreferenceData keys. onResume refills
 * them and then puts back any codes kept by onSaveInstanceState. Requests go through
 * VerifyUserClient, AccountManager and EmailRequestSender with this fragment passed along, and
 * results come back to the @Subscribe handlers as Otto events. A successful verify stores the new
 * email and tokens and pops the change-email screens; errors show snackbars, may log out or pop
 * back, and are sent to Analytics.
 */
package app.card2

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.Html
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.StyleSpan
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
import account.AccountManager
import account.DeleteCardErrorEvent
import account.UnlinkResult
import app.analytics.Analytics
import app.model.Organization
import app.model.user.EmailRequestSender
import app.model.user.ErrorInfo
import app.model.user.LoginPhoneDataResponseEvent
import app.util.MessageDialog
import app.util.AppUtils
import app.util.DeviceIdProvider
import app.util.ErrorMessages
import app.util.UpdateDialogCallback
import auth.verify.VerifyData
import auth.verify.VerifyResult
import auth.verify.VerifyUserClient
import com.squareup.otto.Subscribe
import app.account.SharedPreferenceData
import timber.log.Timber

class VerifyEmailChangeFragment : BaseFragment(), View.OnClickListener {

    private lateinit var notReceiveCodeText: TextView
    private lateinit var oldEmailIdText: TextView
    private lateinit var newEmailIdText: TextView
    private lateinit var oldEmailVerifyCodeEdit: EditText
    private lateinit var newEmailVerifyCodeEdit: EditText
    private lateinit var verifyButton: TextView
    private lateinit var coordinatorLayout: CoordinatorLayout
    /**
     * Stays null until the first onSaveInstanceState, so onResume only overrides the preference
     * OTP once a save has happened.
     */
    private var savedOldEmailCode: String? = null
    private var savedNewEmailCode: String? = null
    private lateinit var toolbar: Toolbar
    private var sharedPreferenceData = SharedPreferenceData()
    private var otpApi = VerifyUserClient()
    private var updateCredentialApi = AccountManager()
    private var emailApi = EmailRequestSender()
    /**
     * Both failure maps are reused across events, so each failure overwrites the same "status" and
     * "cause" keys before logging.
     */
    private val verifyFailureData = HashMap<String, Any>()
    private val unlinkFailureData = HashMap<String, Any>()
    /**
     * Set by populateEmailViews from EMAIL_NEW_ID and read again on verify success, after that
     * preference key has already been removed.
     */
    private var newEmailId = ""
    private lateinit var inputMethodManager: InputMethodManager
    private lateinit var newEmailVerifyCodeRoot: LinearLayout
    private lateinit var oldEmailVerifyCodeRoot: LinearLayout

    companion object {
        private var tag = "VerifyEmailChange"

        /**
         * The value is shared by every instance because it lives in the companion object;
         * screenName returns the same string.
         */
        fun getTag(): String {
            return tag
        }

        val screenName: String
            get() = tag
    }

    /**
     * With three or more back stack entries, it pops once and then pops once more for each
     * ChangeEmailFragment or VerifyEmailChangeFragment still in the list. For example, four
     * entries with both fragments listed give three pops in all. With fewer than three entries, it
     * pops once and opens ProfileFragment.
     */
    private fun navigateAfterVerify() {
        val ctx = activity!!
        val fm = ctx.supportFragmentManager
        if (fm.backStackEntryCount >= 3) {
            fm.popBackStack()
            popVerifyFragments()
        } else {
            fm.popBackStack()
            AppUtils.openFragmentNoExtras(ProfileFragment(), activity, ProfileFragment.TAG)
        }
    }

    private fun sendUpdateCredential(
        context: Context?,
        paymentId: String,
        app_version: String,
        current_app: String,
        subscriptionId: String,
        currencyCode: String,
        userToken: String,
        deviceToken: String,
        email: String
    ) {
        // The fixed "update-credential" string and the stored DEFAULT_REGION are the only values
        // added here. The caller's arguments are passed on in the order they arrive.
        updateCredentialApi.authenticateUser(context, paymentId, app_version, current_app, subscriptionId, "update-credential", currencyCode, userToken, deviceToken, email, this, sharedPreferenceData.getString(context, "DEFAULT_REGION"))
    }

    private fun sendEmailOtp(context: Context?, paymentId: String, app_version: String, current_app: String, emailId: String, did: String) {
        // Requests a new code for emailId with the request type "email". The stored DEFAULT_REGION
        // goes along with it.
        emailApi.sendEmailRequest(context, paymentId, app_version, current_app, emailId, "email", did, this, sharedPreferenceData.getString(context, "DEFAULT_REGION"))
    }

    /**
     * Builds "<not received> <click here> <resend>" by appending to the existing text. It is only
     * called once per freshly inflated view, so the text is not doubled.
     */
    private fun setupNotReceivedText() {
        val heading2 = getString(io.id123.unionid.R.string.click_here)
        @Suppress("DEPRECATION") val boldText = Html.fromHtml(wrapBold(heading2))
        val spannableString = SpannableString(boldText)
        // Applies bold over the whole spanned text on top of the <b> tag. The colour from the font
        // tag stays on the same range.
        spannableString.setSpan(StyleSpan(Typeface.BOLD), 0, spannableString.length, 0)
        notReceiveCodeText.append(getString(io.id123.unionid.R.string.not_received_yet_yor_code) + " ")
        notReceiveCodeText.append(spannableString)
        notReceiveCodeText.append(" " + getString(io.id123.unionid.R.string.resend_code))
    }

    private fun wrapBold(text: String) = "<font color=#1374df><b>$text</b></font>"

    private fun popVerifyFragments() {
        // popBackStack only queues its work, so the list read here still holds the fragments being
        // popped. Each matching one triggers one more queued pop.
        val activeFragmentList = fragmentManager!!.fragments
        for (fragment in activeFragmentList) {
            if (fragment is ChangeEmailFragment || fragment is VerifyEmailChangeFragment) {
                activity!!.supportFragmentManager.popBackStack()
            }
        }
    }

    /**
     * Removes only the pending values for the change. EMAIL_ID is left alone, and the caller
     * overwrites it afterwards.
     */
    private fun clearSavedEmailIds(preferences: SharedPreferenceData) {
        preferences.remove(activity, "EMAIL_NEW_ID")
        preferences.remove(activity, "NEW_EMAIL_ID_OTP")
        preferences.remove(activity, "OLD_EMAIL_ID_OTP")
    }

    private fun populateEmailViews(oldEmailIdText: TextView?, newEmailIdText: TextView?, preferences: SharedPreferenceData) {
        oldEmailIdText!!.text = requireContext().getString(io.id123.unionid.R.string.enter_code_to_your_old_email) + "\n(" + preferences.getString(activity, "EMAIL_ID") + ")"
        oldEmailVerifyCodeEdit.setText(preferences.getString(activity, "OLD_EMAIL_ID_OTP"))
        newEmailId = preferences.getString(activity, "EMAIL_NEW_ID")
        newEmailIdText!!.text = ("\n             " + requireContext().getString(io.id123.unionid.R.string.enter_code_to_your_new_email) + "\n             (" + newEmailId + ")\n             ").trimIndent()
        newEmailVerifyCodeEdit.setText(preferences.getString(activity, "NEW_EMAIL_ID_OTP"))
    }

    /**
     * Shows the hint while the box is empty. Once text is present, it clears the hint and sets
     * 8/15/8/14 dp padding. The padding is not reset if the text is later deleted.
     */
    private fun updateCodeHint(context: Context?, editText: EditText?) {
        val code = editText!!.text
        if (code.isEmpty()) {
            editText.hint = context!!.getString(io.id123.unionid.R.string.enter_code_here)
        } else {
            editText.hint = ""
            editText.setPadding(
                AppUtils.dpToPxInt(context, 8), AppUtils.dpToPxInt(
                    context, 15
                ), AppUtils.dpToPxInt(context, 8), AppUtils.dpToPxInt(context, 14)
            )
        }
    }

    private fun addCodeTextWatchers() {
        // New email code
        newEmailVerifyCodeEdit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                updateCodeHint(activity, newEmailVerifyCodeEdit)
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {//empty method is normal
            }

            override fun onTextChanged(str: CharSequence, start: Int, before: Int, count: Int) {//empty method is normal
            }
        })

        // Old email code
        oldEmailVerifyCodeEdit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                updateCodeHint(activity, oldEmailVerifyCodeEdit)
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {//empty method is normal
            }

            override fun onTextChanged(str: CharSequence, start: Int, before: Int, count: Int) {//empty method is normal
            }
        })
    }

    /**
     * Casts the host to AppCompatActivity and asserts a support action bar, so any other host
     * throws here. The toolbar itself was found in the activity layout by onViewCreated.
     */
    private fun setupToolbar(toolbarText: String) {
        (activity as AppCompatActivity?)!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity?)!!.supportActionBar!!.setDisplayShowHomeEnabled(true)
        (activity as AppCompatActivity?)!!.supportActionBar!!.title = toolbarText
        toolbar.contentDescription = toolbarText
        ViewCompat.setAccessibilityHeading(toolbar, true)
    }

    private fun saveTokens(verifyResponse: VerifyData, preferences: SharedPreferenceData?) {
        // Replaces the stored user and device tokens with those from the verify response. Later
        // requests read them back from these keys.
        preferences!!.putString(activity, "USER_TOKEN", verifyResponse.verifyData.userToken)
        preferences.putString(activity, "DEVICE_TOKEN", verifyResponse.verifyData.deviceToken)
    }

    private fun submitVerification(context: Context?, app_key: String, paymentId: String, app_version: String, currencyCode: String, subscriptionId: String, did: String) {
        otpApi.verify(context, app_key, paymentId, app_version, currencyCode, subscriptionId, did, this)
    }

    /**
     * Order matters: views must be bound before refreshData and populateEmailViews touch the
     * lateinit fields, or those would throw. Codes are filled in before the watchers are added, so
     * the first hint update comes from the second fill in onResume.
     */
    override fun createContentView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view = inflater!!.inflate(io.id123.unionid.R.layout.fragment_verify_email_change, container, false)
        onViewCreated(view)
        refreshData()
        val toolbarString = activity!!.resources.getString(io.id123.unionid.R.string.verify_change_email)
        setupToolbar(toolbarString)
        populateEmailViews(oldEmailIdText, newEmailIdText, sharedPreferenceData)
        setupNotReceivedText()
        setHasOptionsMenu(true)
        inputMethodManager = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        addCodeTextWatchers()
        return view
    }

    override fun onViewCreated(view: View?) {
        // The toolbar is looked up in the activity's layout. Every other view is looked up in this
        // fragment's inflated view.
        toolbar = requireActivity().findViewById(io.id123.unionid.R.id.toolbar)
        notReceiveCodeText = view!!.findViewById(io.id123.unionid.R.id.not_receive_code)
        oldEmailIdText = view.findViewById(io.id123.unionid.R.id.old_email_id)
        newEmailIdText = view.findViewById(io.id123.unionid.R.id.new_email_id)
        oldEmailVerifyCodeEdit = view.findViewById(io.id123.unionid.R.id.edit_old_email_verify_code)
        newEmailVerifyCodeEdit = view.findViewById(io.id123.unionid.R.id.edit_new_email_verify_code)
        verifyButton = view.findViewById(io.id123.unionid.R.id.verify_button)
        AppUtils.setAccessibilityDescription(verifyButton, requireContext().getString(io.id123.unionid.R.string.verify) + " Button")
        coordinatorLayout = view.findViewById(io.id123.unionid.R.id.coordinatorLayout)
        newEmailVerifyCodeRoot = view.findViewById(io.id123.unionid.R.id.layout_edit_new_email_verify_code_root)
        oldEmailVerifyCodeRoot = view.findViewById(io.id123.unionid.R.id.layout_edit_old_email_verify_code_root)
    }

    override fun refreshData() {
        // All four views share this fragment as listener, and onClick tells them apart by view id.
        verifyButton.setOnClickListener(this)
        notReceiveCodeText.setOnClickListener(this)
        oldEmailVerifyCodeRoot.setOnClickListener(this)
        newEmailVerifyCodeRoot.setOnClickListener(this)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Removes any items other screens added to the shared menu. It is only called because
        // createContentView sets setHasOptionsMenu(true).
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    @Subscribe
    fun onChangeEmailEvent(unLinkResponseEvent: UnlinkResult) {
        if (unLinkResponseEvent.unLinkDataResponse.status.equals("success", true)) {
            Analytics.logEvent(Analytics.changeEmailEvent, "status", "success")
            AppUtils.showSnackbar(
                activity!!.resources.getString(io.id123.unionid.R.string.verification_has_been_resent) + sharedPreferenceData.getString(
                    activity,
                    "EMAIL_ID"
                ) + " and " + sharedPreferenceData.getString(
                    activity,
                    "EMAIL_NEW_ID"
                ), activity, false
            )
        }
    }

    @Subscribe
    fun onChangeEmailEventError(unlinkErrorEvent: DeleteCardErrorEvent) {
        // Skippable codes log out through handleLogoutByMessage when SUCCESS_DASHBOARD is set, and
        // otherwise only show a snackbar. GE011 and E203 show the message and pop back after 2000
        // ms. All other codes show the message.
        if (ErrorMessages().getSkippableErrorCodes().contains(unlinkErrorEvent.code)) {
            val hasApp = sharedPreferenceData.getString(activity, "SUCCESS_DASHBOARD")
            if (hasApp.isNotEmpty()) {
                AppUtils.handleLogoutByMessage(activity, sharedPreferenceData, unlinkErrorEvent.code, unlinkErrorEvent.message)
            } else {
                val updateMessage = ErrorMessages.getErrorMessage(activity, unlinkErrorEvent.code, unlinkErrorEvent.message)
                AppUtils.showSnackbarOnLayout(coordinatorLayout, updateMessage, true)
            }
        } else {
            if (unlinkErrorEvent.code.equals("GE011", true) || unlinkErrorEvent.code.equals("E203", true)) {
                val errorMessage = ErrorMessages.getErrorMessage(activity, unlinkErrorEvent.code, unlinkErrorEvent.message)
                AppUtils.showSnackbarOnLayout(coordinatorLayout, errorMessage, true)
                // If the fragment is detached within the delay, activity!! throws. The catch drops
                // that exception so the pop is simply skipped.
                Handler().postDelayed({
                    try {
                        activity!!.supportFragmentManager.popBackStack()
                    } catch (e: Exception) {
                    }
                }, 2000)
            } else {
                val errorMessage = ErrorMessages.getErrorMessage(
                    activity,
                    unlinkErrorEvent.code,
                    unlinkErrorEvent.message
                )
                AppUtils.showSnackbarOnLayout(coordinatorLayout, errorMessage, true)
            }
        }
        // Runs after every branch, logout included, so each error event is logged as a
        // change-email failure.
        unlinkFailureData["status"] = "failure"
        unlinkFailureData["cause"] = ErrorMessages.getErrorMessage(activity, unlinkErrorEvent.code, unlinkErrorEvent.message)
        Analytics.logEventMap(Analytics.changeEmailEvent, unlinkFailureData)
    }

    @Subscribe
    fun onCheckUserErrorEvent(loginPhoneDataErrorEvent: ErrorInfo) {
        // Unlike the other handlers, this one treats the event's message field as the code and its
        // code field as the text, in the check and in both calls below. A skippable code without
        // SUCCESS_DASHBOARD falls through to the snackbar.
        if (ErrorMessages().getSkippableErrorCodes().contains(loginPhoneDataErrorEvent.message)) {
            if (sharedPreferenceData.getString(activity, "SUCCESS_DASHBOARD").isNotEmpty()) {
                AppUtils.handleLogoutByMessage(activity, sharedPreferenceData, loginPhoneDataErrorEvent.message, loginPhoneDataErrorEvent.code)
                return
            }
        }
        val errorMessage = ErrorMessages.getErrorMessage(
            activity,
            loginPhoneDataErrorEvent.message,
            loginPhoneDataErrorEvent.code
        )
        AppUtils.showSnackbarOnLayout(coordinatorLayout, errorMessage, true)
    }

    /**
     * Ignores every dialog callback. It is used where the dialog only informs and needs no action.
     */
    private class NoOpDialogListener : UpdateDialogCallback {
        override fun onMessage(msg: CharSequence) {//no implementation needed
        }
        override fun onResult(value: Int, title: String, url: String, org: Organization) {//no implementation needed
        }
        override fun onPositive() {//no implementation needed
        }
        override fun onNegative() {//no implementation needed
        }
    }

    @Subscribe
    fun onCheckUserServerEvent(loginPhoneDataResponseEvent: LoginPhoneDataResponseEvent) {
        // Only a case-insensitive "false" status saves the new auth token and sends the
        // update-credential request for EMAIL_NEW_ID. Any other status shows the already-linked
        // dialog.
        if (loginPhoneDataResponseEvent.response.data.status.equals("false", true)) {
            sharedPreferenceData.putString(
                activity,
                "AUTH_TOKEN",
                loginPhoneDataResponseEvent.response.data.authToken
            )
            // Arguments are positional: the response auth token fills sendUpdateCredential's fifth
            // parameter and the device id its sixth. They are followed by the stored tokens and
            // new email.
            sendUpdateCredential(
                activity,
                "YOUR_APP_KEY",
                AppUtils.getAppVersionString(activity, false),
                activity!!.resources.getString(io.id123.unionid.R.string.app_type),
                loginPhoneDataResponseEvent.response.data.authToken,
                DeviceIdProvider().getDeviceId(activity),
                sharedPreferenceData.getString(activity, "USER_TOKEN"),
                sharedPreferenceData.getString(activity, "DEVICE_TOKEN"),
                sharedPreferenceData.getString(activity, "EMAIL_NEW_ID")
            )
        } else {
            // Guards the dialog, since the event can arrive after the fragment has left its
            // activity.
            if (isAdded) {
                MessageDialog(
                    activity, activity!!.resources.getString(io.id123.unionid.R.string.error_title),
                    activity!!.resources.getString(io.id123.unionid.R.string.this_email_id_already_linked),
                    "",
                    NoOpDialogListener()
                )

            }
        }
    }

    override fun onClick(view: View) {
        when (view.id) {

            // Tapping the row around either field asks for the keyboard on its EditText. With
            // SHOW_IMPLICIT the request is only a hint to the input method.
            io.id123.unionid.R.id.layout_edit_old_email_verify_code_root -> {
                // Open keyboard for old email code
                inputMethodManager.showSoftInput(oldEmailVerifyCodeEdit, InputMethodManager.SHOW_IMPLICIT)
            }

            io.id123.unionid.R.id.layout_edit_new_email_verify_code_root -> {
                // Open keyboard for new email code
                inputMethodManager.showSoftInput(newEmailVerifyCodeEdit, InputMethodManager.SHOW_IMPLICIT)
            }

            io.id123.unionid.R.id.not_receive_code -> if (isAdded()) {
                MessageDialog(
                    activity, requireContext().getString(io.id123.unionid.R.string.didnt_received_the_code_yet),
                    requireContext().getString(io.id123.unionid.R.string.do_you_want_to_try_resending_the_code),
                    requireContext().getString(io.id123.unionid.R.string.yes_continue),
                    requireContext().getString(io.id123.unionid.R.string.cancel),
                    object : UpdateDialogCallback {
                        override fun onMessage(msg: CharSequence) {
                        }

                        override fun onResult(
                            value: Int,
                            title: String,
                            url: String,
                            org: Organization
                        ) {
                        }

                        // An Analytics failure is logged through Timber so that the resend below
                        // still runs. The code is resent to EMAIL_NEW_ID only.
                        override fun onPositive() {
                            try {
                                Analytics.logEvent(Analytics.changeEmailEvent, "action", "Change Email")
                            } catch (e: Exception) {
                                Timber.e(e)
                            }
                            sendEmailOtp(
                                activity,
                                "YOUR_APP_KEY",
                                AppUtils.getAppVersionString(activity, false),
                                activity!!.resources.getString(io.id123.unionid.R.string.app_type),
                                sharedPreferenceData.getString(
                                    activity,
                                    "EMAIL_NEW_ID"
                                ), DeviceIdProvider().getDeviceId(activity)
                            )

                        }

                        override fun onNegative() {
                        }

                    }
                )
            }

            io.id123.unionid.R.id.verify_button -> {
                // The keyboard is hidden first so that a snackbar shown below is not covered by
                // it.
                AppUtils.hideKeyboardForView(activity!!, view)
                // Both boxes must be non-empty; whitespace counts as text. The codes are joined
                // with a colon, so "1234" and "5678" are sent as "1234:5678".
                if (oldEmailVerifyCodeEdit.text.toString().isNotEmpty() && newEmailVerifyCodeEdit.text.toString().isNotEmpty()) {
                    submitVerification(
                        activity,
                        "YOUR_APP_KEY",
                        AppUtils.getAppVersionString(activity, false),
                        activity!!.resources.getString(io.id123.unionid.R.string.app_type),
                        sharedPreferenceData.getString(activity, "AUTH_TOKEN"),
                        "${oldEmailVerifyCodeEdit.text}:${newEmailVerifyCodeEdit.text}",
                        DeviceIdProvider().getDeviceId(activity)
                    )
                    // Returns so that the missing-code snackbar below only shows when a box is
                    // empty.
                    return
                }
                AppUtils.showSnackbarOnLayout(coordinatorLayout, activity!!.resources.getString(io.id123.unionid.R.string.please_enter_verification_code), true)
            }
        }
    }

    @Subscribe
    fun onVerifyErrorEvent(verifyErrorEvent: VerifyResult) {
        // msg is a val, so each branch assigns it at most once. The logout branch leaves it
        // unassigned.
        val msg: String
        if (ErrorMessages().getSkippableErrorCodes().contains(verifyErrorEvent.errorCode)) {
            val hasApp = sharedPreferenceData.getString(activity, "SUCCESS_DASHBOARD")
            if (hasApp.isNotEmpty()) {
                AppUtils.handleLogoutByMessage(activity, sharedPreferenceData, verifyErrorEvent.errorCode, verifyErrorEvent.errorMessage)
            } else {
                msg = ErrorMessages.getErrorMessage(activity, verifyErrorEvent.errorCode, verifyErrorEvent.errorMessage)
                AppUtils.showSnackbarOnLayout(coordinatorLayout, msg, true)
            }
        } else if (verifyErrorEvent.errorCode.equals("E302", true) || verifyErrorEvent.errorCode.equals("E304", true)) {
            // For E302 or E304, if the server text matches the localized E302 text
            // (case-insensitive), it is shown and the screen pops after 1200 ms. Otherwise the raw
            // server text is shown.
            if (verifyErrorEvent.errorMessage.equals(ErrorMessages.getErrorMessage(activity, "E302", verifyErrorEvent.errorMessage), true)) {
                AppUtils.showSnackbarOnLayout(coordinatorLayout, verifyErrorEvent.errorMessage, true)
                Handler().postDelayed({
                    try {
                        // fragmentManager is null once the fragment is detached, so the safe call
                        // skips the pop. Any other exception is caught.
                        fragmentManager?.popBackStack()
                    } catch (e: Exception) {
                    }
                }, 1200)
            } else {
                msg = verifyErrorEvent.errorMessage
                AppUtils.showSnackbarOnLayout(coordinatorLayout, msg, true)
            }
        } else {
            msg = ErrorMessages.getErrorMessage(activity, verifyErrorEvent.errorCode, verifyErrorEvent.errorMessage)
            AppUtils.showSnackbarOnLayout(coordinatorLayout, msg, true)
        }
        // Runs for every verify error, logout included, and records the localized message as the
        // cause.
        verifyFailureData["status"] = "failure"
        verifyFailureData["cause"] = ErrorMessages.getErrorMessage(activity, verifyErrorEvent.errorCode, verifyErrorEvent.errorMessage)
        Analytics.logEventMap(Analytics.verifyTracker, verifyFailureData)
    }

    @Subscribe
    fun onVerifyResponseEvent(verifyEmailDataResponse: VerifyData) {
        // Any status other than a case-insensitive "success" is ignored here. Verify failures
        // arrive through onVerifyErrorEvent instead.
        if (verifyEmailDataResponse.verifyData.status.equals("success", true)) {
            clearSavedEmailIds(sharedPreferenceData)
            // newEmailId was read into the field by populateEmailViews, so the new address
            // survives clearSavedEmailIds removing EMAIL_NEW_ID.
            sharedPreferenceData.putString(activity, "EMAIL_ID", newEmailId)
            saveTokens(verifyEmailDataResponse, sharedPreferenceData)
            AppUtils.showSnackbar(activity!!.resources.getString(io.id123.unionid.R.string.success_your_codes_for_both_emails_have_been), activity, false)
            Analytics.logEvent(Analytics.verifyTracker, "status", "success")
            navigateAfterVerify()
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs before the two setText calls below, so the codes kept by onSaveInstanceState
        // replace the OTP values read from preferences (none kept yet: a link's stored codes stay).
        populateEmailViews(oldEmailIdText, newEmailIdText, sharedPreferenceData)
        // After any save, both fields hold strings, even "". An empty saved box therefore still
        // replaces the stored OTP.
        if (savedOldEmailCode != null) oldEmailVerifyCodeEdit.setText(savedOldEmailCode)
        if (savedNewEmailCode != null) newEmailVerifyCodeEdit.setText(savedNewEmailCode)
    }

    @TargetApi(23)
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Codes are kept in fields, not in outState. They only outlive a save while this same
        // fragment instance does.
        savedOldEmailCode = oldEmailVerifyCodeEdit.text.toString()
        savedNewEmailCode = newEmailVerifyCodeEdit.text.toString()
    }
}
