/*
 * Lets the user type a new email address and starts an email change through two server requests.
 * Each text change restyles the field, toggles the asterisk and recomputes emailValid. The Submit
 * button or the Enter key runs submitEmail, which validates the text and calls checkUser. Otto
 * @Subscribe handlers then take the replies: an unused address saves AUTH_TOKEN and sends
 * updateCredential, a successful UnlinkResult opens VerifyEmailChangeFragment, and errors either
 * log the user out or show a snackbar. createContentView must bind the lateinit views before it
 * registers any listener.
 */
package app.card2

import android.content.Context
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
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import account.AccountManager
import account.DeleteCardErrorEvent
import account.UnlinkResult
import app.analytics.Analytics
import com.squareup.otto.Subscribe
import io.id123.unionid.R
import app.model.Organization
import app.account.SharedPreferenceData
import app.model.user.EmailRequestSender
import app.model.user.ErrorInfo
import app.model.user.LoginPhoneDataResponseEvent
import app.util.MessageDialog
import app.util.AppUtils
import app.util.DeviceIdProvider
import app.util.ErrorMessages
import app.util.UpdateDialogCallback

/**
 * The fragment is itself the key, text and click listener. The same instance is registered on the
 * input and the button, and it is passed as the receiver to both request senders.
 */
class ChangeEmailFragment : BaseFragment(), View.OnKeyListener, TextWatcher, View.OnClickListener {
    private lateinit var toolbar: Toolbar
    private lateinit var mTextSubmitButton: TextView

    /**
     * Each fragment instance creates its own preference reader and request senders, and they live
     * as long as the fragment.
     */
    private var sharedPreferenceData = SharedPreferenceData()
    private var emailRequester = EmailRequestSender()
    private var credentialUpdater = AccountManager()
    /**
     * False while the input is empty; otherwise it holds AppUtils.isValidEmail for the current
     * text. afterTextChanged refreshes it on every edit.
     */
    private var emailValid: Boolean = false
    private lateinit var mEditEmailInput: EditText
    private lateinit var mCoordinatorLayout: CoordinatorLayout
    private lateinit var mTextViewNote: TextView
    private lateinit var mTextwAsterics: TextView
    private lateinit var mLayoutEditEmailInput: LinearLayout
    /**
     * Assigned at the end of createContentView and read only by onClick, to raise the keyboard
     * when the wrapper layout is tapped.
     */
    private lateinit var imm: InputMethodManager

    companion object {
        @JvmField
        var screenName: String = "ChangeEmail"
    }

    /**
     * Forwards to AccountManager with the fixed action "update-credential" and this fragment as
     * receiver. DEFAULT_REGION is read from preferences at call time, not cached.
     */
    private fun sendUpdateCredential(
        mContext: Context?, client: String, appVersionCode: String, app: String,
        authTokenNew: String, deviceId: String, userToken: String, deviceToken: String, otp: String,
    ) {
        credentialUpdater.updateCredential(
            mContext,
            client,
            appVersionCode,
            app,
            authTokenNew,
            "update-credential",
            deviceId,
            userToken,
            deviceToken,
            otp,
            this,
            sharedPreferenceData.readString(mContext, "DEFAULT_REGION")
        )
    }

    /**
     * Sends the typed address to checkUser with type "email". DEFAULT_REGION is read fresh from
     * preferences on each call.
     */
    private fun sendEmailChange(
        mContext: Context?, client: String, appVersionCode: String,
        app: String, newEmail: String, deviceID: String,
    ) {
        emailRequester.checkUser(
            mContext,
            client, appVersionCode,
            app,
            newEmail,
            "email",
            deviceID,
            this,
            sharedPreferenceData.readString(mContext, "DEFAULT_REGION")
        )
    }

    /**
     * set footnote / note at the bottom of the screen
     */
    private fun setNoteText() {
        // The note is appended rather than set, so it would repeat if this ran twice;
        // createContentView calls it once. The text is the "note" label, a space, then the
        // change-email note.
        mTextViewNote.append(
            "${requireActivity().getString(R.string.note)} ${
                requireActivity().getString(
                    R.string.change_email_note
                )
            }"
        )
    }

    /**
     * set the submit button description for accessibility readers
     */
    private fun setSubmitButtonDescription() {
        mTextSubmitButton.contentDescription = getResources().getString(R.string.submit)
    }

    /**
     * The two checks cover empty and non-empty text, so every call assigns emailValid.
     */
    private fun updateEmailValidity() {
        if (mEditEmailInput.text.toString().isEmpty()) {
            emailValid = false
        }
        if (mEditEmailInput.text.toString().isNotEmpty()) {
            emailValid = AppUtils.isValidEmail(activity, mEditEmailInput.text.toString())
        }

    }

    /**
     * replace the fragment container content with [newFragment]
     */
    private fun replaceFragment(
        newFragment: Fragment,
        tag: String?,
        bundle: Bundle?,
        isDeepLinkFlow: Boolean
    ) {
        // A null bundle leaves the new fragment's arguments untouched, and IS_DEEP_LINK is added
        // only when a bundle is given. addToBackStack with the tag lets Back return to this
        // screen.
        val transaction: FragmentTransaction = requireActivity().supportFragmentManager.beginTransaction()
        if (bundle != null) {
            bundle.putBoolean("IS_DEEP_LINK", isDeepLinkFlow)
            newFragment.setArguments(bundle)
        }
        transaction.addToBackStack(tag)
        transaction.replace(R.id.FragmentContainer, newFragment)
        transaction.commit()
    }

    /**
     * add input style to Email Input Field
     */
    private fun styleEmailInput(mContext: Context?, editText: EditText?) {
        if (editText!!.text.isEmpty()) {
            AppUtils.setHintWithSizes(
                mContext, editText,
                requireContext().getString(R.string.enter_your_new_email_id),
                requireContext().getString(R.string.id123_mandatory_field)
            )

        } else {
            editText.hint = ""
            val padding: Int = if (editText.text.length > 10)
                8
            else
                24
            editText.setPadding(
                AppUtils.dpToPxInt(mContext, padding),
                AppUtils.dpToPxInt(mContext, 15),
                AppUtils.dpToPxInt(mContext, padding),
                AppUtils.dpToPxInt(mContext, 14)
            )
        }
    }

    /**
     * Hides the keyboard first, then picks one of three outcomes. Empty text shows a "please
     * enter" snackbar, invalid text shows a "valid email" snackbar, and valid text sends the
     * request with the version name, app type, typed address and device id.
     */
    private fun submitEmail(view: View, isValid: Boolean) {

        AppUtils.hideKeyboardForView(activity, view)

        if (mEditEmailInput.text.toString().isEmpty()) {
            AppUtils.showSnackbarOnLayout(
                mCoordinatorLayout,
                requireActivity().resources.getString(R.string.please_enter_email), true
            )

        } else if (mEditEmailInput.text.toString().isNotEmpty()) {

            val email = AppUtils.isValidEmail(activity, mEditEmailInput.text.toString())

            if (email) {
                sendEmailChange(
                    activity, "your-client-id", AppUtils.getVersionCodeName(
                        activity, false
                    ), requireActivity().resources.getString(R.string.app_type),
                    mEditEmailInput.text.toString(), DeviceIdProvider().getDeviceId(activity)
                )
            } else {
                AppUtils.showSnackbarOnLayout(
                    mCoordinatorLayout,
                    requireActivity().resources.getString(R.string.please_enter_valid_email_id),
                    true
                )
            }
        }
    }

    /**
     * The host must be an AppCompatActivity with a support action bar, or the !! casts throw. The
     * title also becomes the toolbar's content description, and the toolbar is marked as an
     * accessibility heading.
     */
    private fun setupToolbar(s: String) {
        (activity as AppCompatActivity?)!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity?)!!.supportActionBar!!.setDisplayShowHomeEnabled(true)
        (activity as AppCompatActivity?)!!.supportActionBar!!.setTitle(s)
        toolbar.contentDescription = s
        ViewCompat.setAccessibilityHeading(toolbar, true)
    }

    /**
     * Called directly from createContentView. The toolbar comes from the activity layout; all
     * other views come from the inflated fragment view.
     */
    override fun onViewCreated(view: View?) {
        toolbar = requireActivity().findViewById(R.id.toolbar)
        mTextSubmitButton = view!!.findViewById(R.id.submit_button)
        AppUtils.setAccessibilityDescription(
            mTextSubmitButton,
            mTextSubmitButton.text.toString() + " Button"
        )

        mEditEmailInput = view.findViewById(R.id.edit_email_nput)
        mCoordinatorLayout = view.findViewById(R.id.coordinatorLayout)
        mTextViewNote = view.findViewById(R.id.text_view_note)
        mTextwAsterics = view.findViewById(R.id.text_view_name_mandatory_star)
        mLayoutEditEmailInput = view.findViewById(R.id.layout_edit_email_input)
    }

    override fun createContentView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated without attaching; attachment is left to the caller of createContentView.
        val fragView = inflater!!.inflate(R.layout.fragment_change_email, container, false)
        // Must run before refreshData and the listener setup below, which touch lateinit views
        // that would otherwise throw.
        onViewCreated(fragView)
        refreshData()

        val title = requireActivity().resources.getString(R.string.change_email_address)
        setupToolbar(title)
        setNoteText()
        mEditEmailInput.setOnKeyListener(this)
        mEditEmailInput.addTextChangedListener(this)
        // Sets the same empty-field hint as styleEmailInput, because no text change has happened
        // yet.
        AppUtils.setHintWithSizes(
            activity, mEditEmailInput,
            requireActivity().getString(R.string.enter_your_new_email_id),
            requireActivity().getString(R.string.id123_mandatory_field)
        )
        setSubmitButtonDescription()
        // Needed so onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true)
        imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        return fragView
    }

    /**
     * Both the Submit button and the input's wrapper layout route clicks to onClick.
     */
    override fun refreshData() {
        mTextSubmitButton.setOnClickListener(this)
        mLayoutEditEmailInput.setOnClickListener(this)
    }

    override fun afterTextChanged(s: Editable) {
        styleEmailInput(activity, mEditEmailInput)
        updateEmailValidity()
        // The asterisk is shown only while the field is empty.
        mTextwAsterics.visibility = if (s.toString().isEmpty()) View.VISIBLE else View.GONE
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing the menu removes any items already added to it, so this screen shows no menu
        // items of its own.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * "success" is compared ignoring case; any other status is ignored with no message. On success
     * the typed address is saved under EMAIL_NEW_ID and an attempt is logged. The verify screen
     * then opens with an empty Bundle, so IS_DEEP_LINK is set to false.
     */
    @Subscribe
    fun onChangeEmailEvent(unLinkResponseEvent: UnlinkResult) {

        if (unLinkResponseEvent.unLinkDataResponse.status.equals("success", true)
        ) {

            sharedPreferenceData.saveString(activity, "EMAIL_NEW_ID", mEditEmailInput.text.toString())
            Analytics.logEvent(
                Analytics.CHANGE_EMAIL,
                "status",
                "attempt"
            )
            replaceFragment(
                VerifyEmailChangeFragment(), VerifyEmailChangeFragment.screenName,
                Bundle(), false
            )
        }
    }

    @Subscribe
    fun onChangeEmailEventError(unlinkErrorEvent: DeleteCardErrorEvent) {
        // Logout happens only when the message is one of the skippable codes and SUCCESS_DASHBOARD
        // is non-empty. Every other case shows the mapped error text in a snackbar.
        val skippable = ErrorMessages().skippableErrorCodes
            .contains(unlinkErrorEvent.message)
        if (skippable && sharedPreferenceData.readString(
                activity, "SUCCESS_DASHBOARD"
            ).isNotEmpty()
        ) {
            AppUtils.handleLogoutByMessage(
                activity,
                sharedPreferenceData, unlinkErrorEvent.message, unlinkErrorEvent.code
            )
        } else {
            AppUtils.showSnackbarOnLayout(
                mCoordinatorLayout, ErrorMessages.getErrorMessage(
                    activity, unlinkErrorEvent.message,
                    unlinkErrorEvent.code
                ), true
            )
        }
    }

    @Subscribe
    fun onCheckUserErrorEvent(loginPhoneDataErrorEvent: ErrorInfo) {
        // Follows the same rule as onChangeEmailEventError, applied to ErrorInfo: logout only for
        // a skippable code with SUCCESS_DASHBOARD set, otherwise a snackbar.
        val skippable = ErrorMessages().skippableErrorCodes
            .contains(loginPhoneDataErrorEvent.message)
        if (skippable && sharedPreferenceData.readString(
                activity, "SUCCESS_DASHBOARD"
            ).isNotEmpty()
        ) {
            AppUtils.handleLogoutByMessage(
                activity,
                sharedPreferenceData,
                loginPhoneDataErrorEvent.message,
                loginPhoneDataErrorEvent.code
            )
        } else {
            AppUtils.showSnackbarOnLayout(
                mCoordinatorLayout, ErrorMessages.getErrorMessage(
                    activity,
                    loginPhoneDataErrorEvent.message, loginPhoneDataErrorEvent.code
                ), true
            )
        }
    }


    @Subscribe
    fun onCheckUserServerEvent(loginPhoneDataResponseEvent: LoginPhoneDataResponseEvent) {
        // Only userExists equal to "false", ignoring case, continues the change. Any other value,
        // including "true", shows the already-linked dialog.
        if (loginPhoneDataResponseEvent.response
                .data.userExists.equals("false", true)
        ) {
            sharedPreferenceData.saveString(
                activity, "AUTH_TOKEN",
                loginPhoneDataResponseEvent.response.data.authToken
            )

            // The token just saved is read back from preferences rather than taken from the
            // response.
            sendUpdateCredential(
                activity, "your-client-id", AppUtils.getVersionCodeName(
                    activity, false
                ), requireActivity().resources.getString(R.string.app_type),
                sharedPreferenceData.readString(activity, "AUTH_TOKEN"),
                deviceId = DeviceIdProvider().getDeviceId(activity),
                userToken = sharedPreferenceData.readString(activity, "USER_TOKEN"),
                deviceToken = sharedPreferenceData.readString(activity, "DEVICE_TOKEN"),
                otp = mEditEmailInput.text.toString()
            )
        } else {

            // Every callback is empty, so the dialog only informs the user and leaves the screen
            // unchanged.
            MessageDialog(
                activity, requireActivity().resources.getString(R.string.error_title),
                requireActivity().resources.getString(R.string.this_email_id_already_linked),
                requireActivity().resources.getString(android.R.string.ok), object : UpdateDialogCallback {

                    override fun onMessage(input: CharSequence) {

                    }

                    override fun onResult(
                        status: Int, selectData: String, selectDataUrl: String,
                        organization: Organization
                    ) {

                    }

                    override fun onPositive() {

                    }

                    override fun onNegative() {

                    }
                }
            )

        }
    }

    override fun onClick(view: View) {

        // Ids other than these two are ignored.
        when (view.id) {
            R.id.submit_button ->
                submitEmail(view, emailValid)
            R.id.layout_edit_email_input ->
                imm.showSoftInput(mEditEmailInput, InputMethodManager.SHOW_IMPLICIT)

        }
    }

    override fun onKey(view: View, keyCode: Int, keyEvent: KeyEvent): Boolean {
        // Only ACTION_DOWN is handled, so one Enter press submits once rather than again on key
        // up.
        if (keyEvent.action == KeyEvent.ACTION_DOWN) {
            when (keyCode) {
                KeyEvent.KEYCODE_ENTER -> submitEmail(view, emailValid)
            }
        }
        // Returning false leaves the key event unconsumed, so normal handling continues.
        return false
    }


    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

    }

    /**
     * Resets the title on each resume, including when returning to this screen from the back
     * stack.
     */
    override fun onResume() {
        super.onResume()
        (activity as AppCompatActivity?)!!.setTitle(requireActivity().resources.getString(R.string.change_email_address))
    }

}
