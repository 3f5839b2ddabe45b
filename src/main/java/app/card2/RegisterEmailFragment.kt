/*
 * Runs the email registration screen: it takes an email address and a region, looks up
 * organisations for the email's domain, and then chooses what to show. Zero organisations leads
 * straight to a check-user request, several fill a pick list, and exactly one shows an institute
 * card with an SSO button or a one-time-code row. Requests go out through AuthPresenter and
 * OrganisationRequest with this fragment passed as the listener, and results come back to the
 * @Subscribe handlers below. Every request reads the CURRENT_REGION preference. State flows
 * between handlers through organisationResponseEvent, isRegisterFlow and ssoUrl, so the order of
 * events matters. createContentView must bind the views before anything else touches them.
 */
package app.card2

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import app.analytics.Analytics
import app.dashboard.OrganisationResultAdapter
import app.database.IdeeDatabaseHelper
import app.model.Organization
import app.model.SsoConfig
import app.model.user.AuthPresenter
import app.model.user.AuthSuccessEvent
import app.model.user.AuthenticateEmailError
import app.model.user.CheckUserErrorEvent
import app.model.user.CheckUserSuccessEvent
import app.organisation.CardListResponse
import app.organisation.OrganisationError
import app.organisation.OrganisationRequest
import app.account.SharedPreferenceData
import app.region.RegionListFragment
import app.util.MessageDialog
import app.util.AppUtils.getDeviceName
import app.util.AppUtils.getVersionCodeName
import app.util.AppUtils.handleLogoutByMessage
import app.util.AppUtils.hideKeyboardForView
import app.util.AppUtils.isValidEmail
import app.util.AppUtils.loginSSOWithSSOUrl
import app.util.AppUtils.openUrlInBrowser
import app.util.AppUtils.setAccessibilityDescription
import app.util.AppUtils.setHintWithSizes
import app.util.AppUtils.showSnackbarOnLayout
import app.util.AppUtils.startActivityForResultWithFlags
import app.util.CountryUtils
import app.util.DeviceIdProvider
import app.util.ErrorMessages
import app.util.UpdateDialogCallback
import api.regions.Region
import com.dorbedex.dorbedex.AppState
import com.dorbedex.dorbedex.DataPrivacyActivity
import com.dorbedex.dorbedex.EmailVerifyCodeActivity
import com.squareup.otto.Subscribe

class RegisterEmailFragment : BaseFragment(), View.OnKeyListener, TextWatcher, View.OnClickListener,
    OrganisationResultAdapter.ItemActionListener, RegionListFragment.RegionSelectListener {

    private lateinit var toolbar: Toolbar
    private lateinit var nextButton: TextView
    private lateinit var privacyPolicyText: TextView
    private lateinit var termsOfUseText: TextView
    private lateinit var byClickNextText: TextView
    private lateinit var noPasswordRequiredNote: TextView
    private lateinit var privacyClickHereText: TextView
    private lateinit var instituteNameText: TextView
    private lateinit var instituteCityText: TextView
    /**
     * Backing list handed to OrganisationResultAdapter; it is cleared and refilled from
     * organizations whenever a multi-organisation response arrives.
     */
    private val adapterOrganizations: ArrayList<Organization> = ArrayList()
    /**
     * Copy of the organisations from the latest multi-organisation response, used to refill
     * adapterOrganizations.
     */
    private val organizations: ArrayList<Organization> = ArrayList()
    /**
     * Latest organisation response, saved before it is processed. onPositionClicked later indexes
     * into it, so a list tap must come after at least one response.
     */
    private lateinit var organisationResponseEvent: CardListResponse
    private lateinit var aboutTheAppText: TextView
    private lateinit var selectInstituteNameText: TextView
    private lateinit var sendVerificationCodeText: TextView
    private lateinit var emailVerifyEditText: EditText
    /**
     * Recreated in createContentView, so the instance made at construction is replaced before any
     * request is sent.
     */
    private var loginEmailDataRequester: AuthPresenter = AuthPresenter()
    private var organisationRequester: OrganisationRequest = OrganisationRequest()
    private lateinit var inputMethodManager: InputMethodManager
    private lateinit var coordinatorLayout: CoordinatorLayout
    private lateinit var layoutEmailVerifyTextRoot: LinearLayout
    private lateinit var databaseHelper: IdeeDatabaseHelper
    private lateinit var layoutRegion: RelativeLayout
    private var sharedPreferenceData = SharedPreferenceData()
    /**
     * Set by submitEmailRequest (true for "register", false otherwise) and later read by
     * onAuthenticationEvent as the IS_NOT_REGISTERED extra.
     */
    private var isRegisterFlow: Boolean = false

    private lateinit var instituteLayout: LinearLayout
    private lateinit var linearOtp: LinearLayout
    private lateinit var emailLoginLayout: LinearLayout
    private lateinit var organizationListView: ListView
    private lateinit var linearListView: LinearLayout
    private lateinit var loginButtonForSso: TextView
    private lateinit var regionTextView: TextView
    private lateinit var linearId123Logo: LinearLayout
    /**
     * Assigned only when an institute is shown, either in the single-organisation branch or on a
     * list tap. The SSO button's click reads it, so an institute must have been shown before that
     * click.
     */
    private lateinit var ssoUrl: String
    /**
     * Mirrors the shown organisation's isSsoLoginRequired flag; true hides the one-time-code row.
     */
    private var isSsoLoginRequired: Boolean = false
    /**
     * Binds every lateinit view and sets their initial visual and accessibility state. It must run
     * before refreshData, restoreRegion or setupSpannableTexts, which all read these fields. The
     * toolbar is looked up in the host activity, not in the fragment's own view.
     */
    override fun onViewCreated(view: View?) {
        toolbar =
            requireActivity().findViewById(io.id123.unionid.R.id.toolbar)
        // The view is force-unwrapped, so a null view throws here before any field is bound.
        nextButton = view!!.findViewById(io.id123.unionid.R.id.next_button)
        privacyPolicyText = view.findViewById(io.id123.unionid.R.id.privacy_policy_text)
        termsOfUseText = view.findViewById(io.id123.unionid.R.id.terms_of_use)
        emailVerifyEditText = view.findViewById(io.id123.unionid.R.id.email_verify_text)
        byClickNextText = view.findViewById(io.id123.unionid.R.id.text_by_click_next)
        aboutTheAppText = view.findViewById(io.id123.unionid.R.id.about_the_app)
        coordinatorLayout = view.findViewById(io.id123.unionid.R.id.coordinatorLayout)
        layoutEmailVerifyTextRoot =
            view.findViewById(io.id123.unionid.R.id.layout_email_verify_text_root)
        noPasswordRequiredNote = view.findViewById(io.id123.unionid.R.id.no_password_required_note)
        // Hidden from the start even though setupSpannableTexts still fills it with text.
        noPasswordRequiredNote.visibility = View.GONE
        privacyClickHereText = view.findViewById(io.id123.unionid.R.id.tv_privacy_click_here)
        // OR-ing in the flag keeps the existing paint flags and adds underlining.
        privacyClickHereText.paintFlags =
            privacyClickHereText.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        // The spoken label is the commitment text followed directly by the link word, joined with
        // no separator.
        setAccessibilityDescription(
            privacyClickHereText,
            getString(io.id123.unionid.R.string.data_privacy_commitment) + getString(
                io.id123.unionid.R.string.link
            )
        )

        loginButtonForSso = view.findViewById(io.id123.unionid.R.id.login_button_for_sso)
        organizationListView = view.findViewById(io.id123.unionid.R.id.list_view)
        sendVerificationCodeText = view.findViewById(io.id123.unionid.R.id.send_verification_code)

        instituteLayout = view.findViewById(io.id123.unionid.R.id.institute_layout)
        emailLoginLayout = view.findViewById(io.id123.unionid.R.id.email_login_layout)
        instituteNameText = view.findViewById(io.id123.unionid.R.id.institute_name)
        instituteCityText = view.findViewById(io.id123.unionid.R.id.institute_city)
        linearListView = view.findViewById(io.id123.unionid.R.id.linear_list_view)
        selectInstituteNameText = view.findViewById(io.id123.unionid.R.id.select_institute_name)
        linearOtp = view.findViewById(io.id123.unionid.R.id.linear_otp)
        linearId123Logo = view.findViewById(io.id123.unionid.R.id.layout_id123_logo)
        // Removes the logo from accessibility traversal so screen readers skip it.
        linearId123Logo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO)
        regionTextView = view.findViewById(io.id123.unionid.R.id.tv_region)
        layoutRegion = view.findViewById(io.id123.unionid.R.id.layout_region)
    }

    /**
     * Inflates the layout without attaching it, because the fragment host attaches the returned
     * view. The order is fixed: databaseHelper must exist before restoreRegion, onViewCreated must
     * bind views before refreshData and the setup calls, and the listeners go on after the views
     * exist.
     */
    override fun createContentView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater!!.inflate(
            io.id123.unionid.R.layout.fragment_register_email_address, container,
            false
        )
        databaseHelper = IdeeDatabaseHelper.getInstance(context)

        // Called directly with the inflated view, so the binding is done before createContentView
        // returns.
        onViewCreated(view)

        // Attaches click listeners to the views bound just above.
        refreshData()

        val titleName = requireActivity().resources.getString(io.id123.unionid.R.string.register)

        setupToolbar(titleName)
        // Needs databaseHelper and regionTextView, both set earlier in this method.
        restoreRegion()


        loginEmailDataRequester = AuthPresenter()
        organisationRequester = OrganisationRequest()
        sharedPreferenceData = SharedPreferenceData()

        // Lets the Enter key trigger the same path as the Next button, through onKey.
        emailVerifyEditText.setOnKeyListener(this)


        // The text watcher re-applies the hint each time the field becomes empty, through
        // afterTextChanged.
        emailVerifyEditText.addTextChangedListener(this)

        setHintWithSizes(
            activity, emailVerifyEditText, requireActivity()
                .getString(io.id123.unionid.R.string.email_address),
            requireActivity().getString(io.id123.unionid.R.string.id123_mandatory_field)
        )

        setupSpannableTexts()

        setNextButtonDescription()

        inputMethodManager =
            requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        return view

    }

    private fun setNextButtonDescription() {
        nextButton.contentDescription =
            resources.getString(io.id123.unionid.R.string.id123_registration_button)
    }

    /**
     * Sets the region label and the CURRENT_REGION preference. A stored, non-empty abbreviation is
     * looked up and its name is shown. A missing or empty entry falls back to the device locale's
     * country, mapped by CountryUtils to a short code. That fallback region's name is shown and
     * its abbr is stored, so the next call takes the first branch. Any exception from these
     * lookups is swallowed and leaves the label and preference as they were when it was thrown.
     */
    private fun restoreRegion() {
        try {
            if (sharedPreferenceData.containsKey(
                    "CURRENT_REGION",
                    context
                )
            ) {
                if (sharedPreferenceData.getString(
                        context,
                        "CURRENT_REGION"
                    ).isNotEmpty()
                ) {
                    regionTextView.text =
                        databaseHelper.getRegionByAbbr(
                            sharedPreferenceData.getString(
                                context,
                                "CURRENT_REGION"
                            )
                        ).name
                } else {
                    // The fallback lookup runs twice: once here for the name and once below for
                    // the abbr to store.
                    regionTextView.text =
                        databaseHelper.getRegionByAbbr(
                            CountryUtils().getRegionShortCode(
                                context,
                                resources.configuration.locale.country
                            )
                        ).name

                    sharedPreferenceData.put(
                        context,
                        "CURRENT_REGION",
                        databaseHelper.getRegionByAbbr(
                            CountryUtils().getRegionShortCode(
                                context,
                                resources.configuration.locale.country
                            )
                        ).abbr
                    )
                }
            } else {
                regionTextView.text =
                    databaseHelper.getRegionByAbbr(
                        CountryUtils().getRegionShortCode(
                            context,
                            resources.configuration.locale.country
                        )
                    ).name

                sharedPreferenceData.put(
                    context,
                    "CURRENT_REGION",
                    databaseHelper.getRegionByAbbr(
                        CountryUtils().getRegionShortCode(
                            context,
                            resources.configuration.locale.country
                        )
                    ).abbr
                )
            }
        } catch (e: Exception) {
            // a failed region lookup leaves the region field as it is
        }

    }

    /**
     * Writes INFO_KEY (the title) and ARGS_IS_REGION into the given bundle and replaces any
     * arguments the fragment already had. It then swaps the fragment into FragmentContainer.
     * Adding to the back stack under simpleName means Back returns to this screen. commit() is
     * asynchronous, so the new fragment appears after this method returns.
     */
    private fun openFragment(
        fragment: Fragment,
        simpleName: String,
        args: Bundle,
        actionBarTitleName: String,
        isFromRegion: Boolean
    ) {
        val fragmentManager: FragmentManager = requireActivity().supportFragmentManager
        val fragmentTransaction: FragmentTransaction = fragmentManager.beginTransaction()
        args.putString("INFO_KEY", actionBarTitleName)
        args.putBoolean("ARGS_IS_REGION", isFromRegion)
        fragment.arguments = args
        fragmentTransaction.addToBackStack(simpleName)
        fragmentTransaction.replace(io.id123.unionid.R.id.FragmentContainer, fragment)
        fragmentTransaction.commit()

    }


    /**
     * Sends all five clickable views to onClick, which dispatches on view id.
     */
    override fun refreshData() {
        nextButton.setOnClickListener(this)
        layoutEmailVerifyTextRoot.setOnClickListener(this)
        privacyClickHereText.setOnClickListener(this)
        loginButtonForSso.setOnClickListener(this)
        layoutRegion.setOnClickListener(this)

    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
    }

    /**
     * Only restores the hint when the field has been emptied; non-empty text changes nothing here.
     */
    override fun afterTextChanged(s: Editable) {
        validateEmailField(activity, emailVerifyEditText)

    }

    /**
     * Clearing CURRENT_REGION means the next instance's restoreRegion takes the locale fallback.
     * DEFAULT_REGION, written in onRegionSelected, is left in place.
     */
    override fun onDestroy() {
        sharedPreferenceData.remove(context, "CURRENT_REGION")
        super.onDestroy()
    }

    /**
     * Called back by the RegionListFragment opened from onClick. It stores the choice under both
     * CURRENT_REGION, which later requests read, and DEFAULT_REGION.
     */
    override fun onRegionSelected(region: Region) {
        regionTextView.text = region.name
        sharedPreferenceData.put(
            context,
            "CURRENT_REGION",
            region.abbr
        )
        sharedPreferenceData.put(
            context,
            "DEFAULT_REGION",
            region.abbr
        )
        // After the picker closes, these events and the delayed focus requests below return
        // accessibility focus to the region row. The two posted runnables both focus layoutRegion
        // after 1000 ms.
        layoutRegion.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)
        regionTextView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
        layoutRegion.postDelayed({ layoutRegion.requestFocus() }, 1000)
        regionTextView.postDelayed({ layoutRegion.requestFocus() }, 1000)


    }

    /**
     * Force-unwraps the field, so a null view throws. With text present nothing happens; an empty
     * field gets the email hint with the mandatory-field marker again.
     */
    private fun validateEmailField(context: Context?, text: EditText?) {
        if (text!!.getText().isEmpty()) {
            setHintWithSizes(
                context, text, requireContext().getString(io.id123.unionid.R.string.email_address),
                requireContext().getString(io.id123.unionid.R.string.id123_mandatory_field)
            )
        }
    }

    /**
     * Requires the host to be an AppCompatActivity with a support action bar; otherwise the cast
     * or the !! throws. It also marks the toolbar as an accessibility heading.
     */
    private fun setupToolbar(titleName: String) {
        val actionBar = (activity as AppCompatActivity?)!!.supportActionBar
        actionBar!!.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity?)!!.supportActionBar!!.setDisplayShowHomeEnabled(true)
        (activity as AppCompatActivity?)!!.supportActionBar!!.setTitle(titleName)
        ViewCompat.setAccessibilityHeading(toolbar, true)
    }

    /**
     * Handles a successful check-user result. The auth token is stored first, whatever the
     * outcome. A registered value equal to "false", ignoring case, starts registration at once.
     * Any other value, "true" included, asks the user through a dialog whether to continue with a
     * restore. The dialog text is formatted with the email currently in the field.
     */
    @Subscribe
    @SuppressLint("StringFormatInvalid")
    fun onServerEvent(loginEmailDataResponseEvent: CheckUserSuccessEvent) {
        sharedPreferenceData.put(
            activity,
            "AUTH_TOKEN",
            loginEmailDataResponseEvent.result.data.authToken
        )
        if (loginEmailDataResponseEvent.result.data.registered.equals(
                "false",
                true
            )
        ) {


            // Credentials must be saved before the authenticate call below, which reuses the
            // stored auth token and region.
            saveLoginCredentials(loginEmailDataResponseEvent, sharedPreferenceData)
            submitEmailRequest(
                activity,
                "unionid123",
                getVersionCodeName(activity, false),
                requireActivity().resources.getString(io.id123.unionid.R.string.app_type),
                loginEmailDataResponseEvent.result.data.authToken,
                "register",
                DeviceIdProvider().getDeviceId(activity),
                getDeviceName()
            )

        } else {
            MessageDialog(
                activity,
                requireActivity().resources.getString(io.id123.unionid.R.string.oops_title),
                requireActivity().resources.getString(
                    io.id123.unionid.R.string.please_try_registered_with_different,
                    emailVerifyEditText.getText().toString()
                ),
                requireActivity().resources.getString(io.id123.unionid.R.string.yes_continue),
                requireActivity().resources.getString(io.id123.unionid.R.string.no_thanks),
                object : UpdateDialogCallback {
                    // Confirming runs the same save-and-submit sequence as the unregistered path,
                    // but with "restore", so isRegisterFlow becomes false.
                    override fun onPositive() {
                        saveLoginCredentials(
                            loginEmailDataResponseEvent,
                            sharedPreferenceData
                        )
                        submitEmailRequest(
                            activity,
                            "unionid123",
                            getVersionCodeName(activity, false),
                            requireActivity().resources.getString(io.id123.unionid.R.string.app_type),
                            loginEmailDataResponseEvent.result.data.authToken,
                            "restore",
                            DeviceIdProvider().getDeviceId(activity),
                            getDeviceName()
                        )
                    }

                    // Declining closes the dialog with no request, leaving the user on this screen
                    // to enter another email.
                    override fun onNegative() {
                    }

                    override fun onMessage(input: CharSequence) {}
                    override fun onResult(
                        selectIndex: Int,
                        selectData: String,
                        selectDataUrl: String,
                        organization: Organization
                    ) {
                    }
                })
        }


    }

    /**
     * Chooses the analytics event from registerRestore: "register" (any case) sets isRegisterFlow
     * and logs the register event, and anything else logs the login event. It logs an attempt,
     * clears SUCCESS_DASHBOARD, then calls authenticateUser with this fragment as listener and the
     * current region. For example, "Register" still counts as registration.
     */
    private fun submitEmailRequest(
        context: Context?,
        appCode: String,
        version: String,
        appType: String,
        authToken: String,
        registerRestore: String,
        deviceID: String,
        deviceType: String
    ) {
        val auditFunction: String
        if (registerRestore.equals(
                "register",
                true
            )
        ) {
            isRegisterFlow = true
            auditFunction = Analytics.registerEvent
        } else {
            isRegisterFlow = false
            auditFunction = Analytics.loginEvent
        }
        Analytics.logEvent(auditFunction, "status", "attempt")
        // Emptying SUCCESS_DASHBOARD here means a later non-fatal organisation error shows a
        // snackbar instead of logging out, unless the value is set again elsewhere.
        sharedPreferenceData.put(activity, "SUCCESS_DASHBOARD", "")
        loginEmailDataRequester.authenticateUser(
            context,
            appCode,
            version,
            appType,
            authToken,
            registerRestore,
            deviceID,
            "Android",
            deviceType,
            "Android",
            this,
            sharedPreferenceData.getString(context, "CURRENT_REGION")
        )
    }

    /**
     * Copies credentials, cards, photo, name and auth token from the check-user response into
     * preferences. The parameter is nullable but force-unwrapped, so a null argument throws. The
     * AUTH_TOKEN write repeats the one already done in onServerEvent.
     */
    private fun saveLoginCredentials(
        loginEmailDataResponseEvent: CheckUserSuccessEvent,
        sharedPreferenceData: SharedPreferenceData?
    ) {
        sharedPreferenceData!!.put(
            activity,
            "CREDENTIALS", loginEmailDataResponseEvent.result.data.credentials
        )
        sharedPreferenceData.put(
            activity,
            "CARDS", loginEmailDataResponseEvent.result.data.cards
        )
        sharedPreferenceData.put(
            activity,
            "PHOTO", loginEmailDataResponseEvent.result.data.photo
        )
        sharedPreferenceData.put(
            activity,
            "NAME", loginEmailDataResponseEvent.result.data.name
        )
        sharedPreferenceData.put(
            activity,
            "AUTH_TOKEN",
            loginEmailDataResponseEvent.result.data.authToken
        )
    }

    /**
     * A failed check-user request is shown as a snackbar, with the text resolved from the error
     * code and message by ErrorMessages.
     */
    @Subscribe
    fun onErrorEvent(
        loginEmailDataErrorEvent: CheckUserErrorEvent
    ) {
        showSnackbarOnLayout(
            coordinatorLayout, ErrorMessages.getErrorMessage(
                activity,
                loginEmailDataErrorEvent.errorCode,
                loginEmailDataErrorEvent.errorMessage
            ), true
        )
    }

    /**
     * Only a "success" status (any case) moves on; any other status is ignored without feedback.
     * The email is read from the field when this event arrives, not when the request was sent.
     * isRegisterFlow is passed on as IS_NOT_REGISTERED, so a registration opens the code screen
     * with true and a restore with false.
     */
    @Subscribe
    fun onAuthenticationEvent(
        authenticateEmailResponseEvent: AuthSuccessEvent
    ) {
        if (authenticateEmailResponseEvent.result.status.equals(
                "success",
                true
            )
        ) {
            sharedPreferenceData.put(
                activity,
                "EMAIL_ID", emailVerifyEditText.getText().toString()
            )
            startActivityForResultWithFlags(
                activity,
                EmailVerifyCodeActivity::class.java,
                Bundle(),
                "IS_NOT_REGISTERED",
                isRegisterFlow,
                "IS_FROM_DEEP_LINKING",
                false,
                33,
                true
            )

        }


    }

    /**
     * A failed authenticate request is reported the same way as a check-user error.
     */
    @Subscribe
    fun onAuthenticationEventError(
        authenticateEmailErrorEvent: AuthenticateEmailError
    ) {
        showSnackbarOnLayout(
            coordinatorLayout, ErrorMessages.getErrorMessage(
                activity,
                authenticateEmailErrorEvent.errorCode,
                authenticateEmailErrorEvent.errorMessage
            ), true
        )
    }

    /**
     * Reacting only to ACTION_DOWN keeps one Enter press from firing twice (down and up).
     * Returning false lets the EditText still handle the key itself.
     */
    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                handleNextClick(v)
            }
        }
        return false
    }

    /**
     * Hides the keyboard, then branches on the field. Empty input shows and announces a prompt. A
     * valid email starts the organisation lookup. Anything else shows and announces an
     * invalid-email message. Both error paths send an accessibility focus event to the field 3000
     * ms later.
     */
    private fun handleNextClick(v: View) {
        hideKeyboardForView(activity, v)
        if (emailVerifyEditText.getText().toString().length <= 0) {
            showSnackbarOnLayout(
                coordinatorLayout,
                requireActivity().resources.getString(io.id123.unionid.R.string.please_enter_email),
                true
            )
            coordinatorLayout.announceForAccessibility(requireActivity().resources.getString(io.id123.unionid.R.string.please_enter_email))

            Handler().postDelayed(
                { focusEmailEditText() },
                3000
            )
        } else if (emailVerifyEditText.getText().toString().isNotEmpty()) {
            if (isValidEmail(activity, emailVerifyEditText.getText().toString())) {

                val ssoConfig = SsoConfig()
                ssoConfig.setSsoEnabled(true)
                val emailInput: String =
                    emailVerifyEditText.getText().toString()
                ssoConfig.setDomain(
                    Regex("@")
                        .split(emailInput)[1]
                )

                // The app type string fills both the appType and appTypeName slots; the other
                // values are fixed literals or device fields.
                submitRegisterRequest(
                    activity,
                    requireActivity().resources.getString(io.id123.unionid.R.string.app_type),
                    requireActivity().resources.getString(io.id123.unionid.R.string.app_type),
                    "unionid123",
                    getVersionCodeName(activity, false),
                    Build.MODEL,
                    ssoConfig,
                    "10",
                    "0",
                    Build.MANUFACTURER
                )
            } else {
                showSnackbarOnLayout(
                    coordinatorLayout, requireActivity().resources.getString(
                        io.id123.unionid.R.string.please_enter_valid_email_id
                    ), true
                )
                coordinatorLayout.announceForAccessibility(requireActivity().resources.getString(io.id123.unionid.R.string.please_enter_valid_email_id))

                Handler().postDelayed(
                    { focusEmailEditTextAfterError() },
                    3000
                )
            }
        }
    }

    /**
     * Forwards everything to OrganisationRequest.submit with this fragment as listener and the
     * stored CURRENT_REGION. This class handles the outcomes as CardListResponse and
     * OrganisationError events.
     */
    private fun submitRegisterRequest(
        context: Context?,
        appType: String,
        appTypeName: String,
        appName: String,
        version: String,
        deviceModel: String,
        authobject: SsoConfig,
        systemVersion: String,
        accountType: String,
        deviceManufacturer: String
    ) {
        organisationRequester.submit(
            context, appType, appTypeName, appName, version, deviceModel, authobject,
            systemVersion, accountType, deviceManufacturer, this,
            sharedPreferenceData.getString(context, "CURRENT_REGION")
        )
    }

    /**
     * A single dispatcher for the five views wired in refreshData; ids not listed are ignored.
     */
    override fun onClick(view: View) {
        when (view.id) {
            io.id123.unionid.R.id.next_button -> {
                handleNextClick(view)
            }
            io.id123.unionid.R.id.layout_email_verify_text_root -> {
                // Tapping anywhere on the field's container asks the input method to show the
                // keyboard for the email field.
                inputMethodManager.showSoftInput(emailVerifyEditText, InputMethodManager.SHOW_IMPLICIT)
            }

            io.id123.unionid.R.id.tv_privacy_click_here -> {
                requireActivity().startActivity(Intent(activity, DataPrivacyActivity::class.java))
            }

            io.id123.unionid.R.id.login_button_for_sso -> {
                // Opens the SSO address chosen when the institute was shown, then finishes the
                // host activity.
                openUrlInBrowser(activity, ssoUrl)
                activity?.finish()
            }
            io.id123.unionid.R.id.layout_region -> {
                // Passes this fragment as the RegionSelectListener, so onRegionSelected receives
                // the choice; isFromRegion is false.
                openFragment(
                    RegionListFragment(this),
                    RegionListFragment.TAG,
                    Bundle(),
                    resources.getString(io.id123.unionid.R.string.region),
                    false
                )
            }
        }
    }

    /**
     * Posted 3000 ms after the empty-email error so accessibility focus returns to the field.
     */
    private fun focusEmailEditText() {
        emailVerifyEditText.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
    }

    /**
     * Same focus event, posted 3000 ms after the invalid-email error.
     */
    private fun focusEmailEditTextAfterError() {
        emailVerifyEditText.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
    }

    /**
     * Builds the styled link texts and their click handlers. Each block appends to the TextView,
     * so this must run once per view creation, or the text would repeat. Every link click disables
     * its view for 1000 ms, so quick repeated taps do not open several fragments or send several
     * requests.
     */
    private fun setupSpannableTexts() {
        val sbYouCanUseRegister =
            SpannableString(getString(io.id123.unionid.R.string.one_time_verification_code_to_your_email))
        var sb =
            SpannableString(getString(io.id123.unionid.R.string.no_password_required_we_will_send))
        // The note reads the no-password line, a newline, then the verification-code line.
        noPasswordRequiredNote.append(sb)
        noPasswordRequiredNote.append("\n")
        noPasswordRequiredNote.append(sbYouCanUseRegister)
        noPasswordRequiredNote.movementMethod = LinkMovementMethod.getInstance()
        ViewCompat.setAccessibilityDelegate(
            noPasswordRequiredNote, PrivacyLinkAccessibilityDelegate()
        )

        // Composes the terms line as "<by registering> <terms>", a newline, then the age
        // confirmation.
        val sbByClickNext = SpannableString(getString(io.id123.unionid.R.string.terms_small))
        sb = SpannableString(getString(io.id123.unionid.R.string.by_registering_terms_condition))
        byClickNextText.append(sb)
        byClickNextText.append(" ")
        byClickNextText.append(sbByClickNext)
        byClickNextText.append("\n")
        byClickNextText.append(getString(io.id123.unionid.R.string.confirm_thirteen_years_old))
        byClickNextText.movementMethod = LinkMovementMethod.getInstance()
        ViewCompat.setAccessibilityDelegate(
            byClickNextText, TermsLinkAccessibilityDelegate()
        )

        // The colour span is exclusive at both ends so text typed next to it does not take the
        // colour; the underline covers the full length.
        sb = SpannableString(getString(io.id123.unionid.R.string.privacy_policy))
        sb.setSpan(
            ForegroundColorSpan(resources.getColor(io.id123.unionid.R.color.black_color)), 0,
            sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        sb.setSpan(UnderlineSpan(), 0, sb.length, 0)
        privacyPolicyText.append(sb)
        privacyPolicyText.movementMethod = LinkMovementMethod.getInstance()
        setAccessibilityDescription(
            privacyPolicyText,
            getString(io.id123.unionid.R.string.privacy_policy) + getString(io.id123.unionid.R.string.link)
        )

        // Privacy and terms both open WebPageFragment with an empty bundle; only the INFO_KEY
        // title set by openFragment differs between them.
        privacyPolicyText.setOnClickListener { view ->
            privacyPolicyText.isEnabled = false
            Handler().postDelayed({ privacyPolicyText.isEnabled = true }, 1000)
            openFragment(
                WebPageFragment(), WebPageFragment.TAG, Bundle(),
                resources.getString(
                    io.id123.unionid.R.string.privacy_policy
                ), false
            )
        }


        sb = SpannableString(getString(io.id123.unionid.R.string.terms_and_conditions))
        sb.setSpan(
            ForegroundColorSpan(resources.getColor(io.id123.unionid.R.color.black_color)), 0,
            sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        sb.setSpan(UnderlineSpan(), 0, sb.length, 0)
        termsOfUseText.append(sb)
        termsOfUseText.movementMethod = LinkMovementMethod.getInstance()
        setAccessibilityDescription(
            termsOfUseText,
            getString(io.id123.unionid.R.string.terms_of_use) + getString(io.id123.unionid.R.string.link)
        )


        termsOfUseText.setOnClickListener { view ->
            termsOfUseText.isEnabled = false
            Handler().postDelayed({ termsOfUseText.isEnabled = true }, 1000)
            openFragment(
                WebPageFragment(), WebPageFragment.TAG, Bundle(),
                resources.getString(
                    io.id123.unionid.R.string.terms_and_conditions
                ), false
            )
        }


        sb = SpannableString(getString(io.id123.unionid.R.string.about_the_app))
        sb.setSpan(
            ForegroundColorSpan(resources.getColor(io.id123.unionid.R.color.blue_color)), 0,
            sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        sb.setSpan(UnderlineSpan(), 0, sb.length, 0)
        aboutTheAppText.append(sb)
        aboutTheAppText.movementMethod = LinkMovementMethod.getInstance()
        setAccessibilityDescription(
            aboutTheAppText,
            getString(io.id123.unionid.R.string.about_the_app) + getString(io.id123.unionid.R.string.link)
        )
        // The about link opens AboutFragment under the back-stack name "App Info".
        aboutTheAppText.setOnClickListener { view ->
            aboutTheAppText.isEnabled = false
            Handler().postDelayed({ aboutTheAppText.isEnabled = true }, 1000)
            openFragment(
                AboutFragment(), "App Info", Bundle(),
                resources.getString(
                    io.id123.unionid.R.string.about_the_app
                ), false
            )
        }

        sb = SpannableString(getString(io.id123.unionid.R.string.send_a_one_time_verification_code))
        sb.setSpan(
            ForegroundColorSpan(resources.getColor(io.id123.unionid.R.color.blue_color)), 0,
            sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        sb.setSpan(UnderlineSpan(), 0, sb.length, 0)
        sb.setSpan(StyleSpan(Typeface.BOLD), 0, sb.length, 0)
        sb.setSpan(StyleSpan(Typeface.BOLD), 0, sb.length, 0)
        sendVerificationCodeText.append(sb)
        sendVerificationCodeText.movementMethod = LinkMovementMethod.getInstance()
        // Sends a check-user request with the field's current text as it stands, skipping the
        // domain lookup that the Next button performs.
        sendVerificationCodeText.setOnClickListener { view ->

            sendVerificationCodeText.isEnabled = false
            Handler().postDelayed({ sendVerificationCodeText.isEnabled = true }, 1000)
            sendOtpRequest(
                activity,
                "unionid123",
                getVersionCodeName(activity, false),
                requireActivity().resources.getString(io.id123.unionid.R.string.app_type),
                emailVerifyEditText.getText().toString(),
                DeviceIdProvider().getDeviceId(activity)
            )
        }


    }

    /**
     * Issues checkUser with the "email" type, this fragment as listener and the current region.
     * This class handles CheckUserSuccessEvent in onServerEvent and CheckUserErrorEvent in
     * onErrorEvent.
     */
    private fun sendOtpRequest(
        context: Context?,
        appCode: String,
        version: String,
        appType: String,
        emailId: String,
        deviceId: String
    ) {
        loginEmailDataRequester.checkUser(
            context,
            appCode,
            version,
            appType,
            emailId,
            "email",
            deviceId,
            this,
            sharedPreferenceData.getString(context, "CURRENT_REGION")
        )
    }

    /**
     * Saves the response for later list taps, then acts only on a "success" status (any case).
     * Zero organisations goes straight to the one-time-code request. More than one fills the pick
     * list. Exactly one shows that organisation's card, just as a list tap at position 0 would.
     */
    @Subscribe
    fun onOrganisationResponseEvent(organisationResponseEvent: CardListResponse) {
        this.organisationResponseEvent = organisationResponseEvent
        if (organisationResponseEvent.result.status.equals(
                "success",
                true
            )
        ) {
            val size = organisationResponseEvent.result.organisations.size
            if (size == 0) {
                sendOtpRequest(
                    activity,
                    "unionid123",
                    getVersionCodeName(activity, false),
                    requireActivity().resources.getString(io.id123.unionid.R.string.app_type),
                    emailVerifyEditText.getText()
                        .toString(),
                    DeviceIdProvider().getDeviceId(
                        activity
                    )
                )
            } else {
                // For example, three organisations give a visible list of three rows with the
                // "select your institution" heading, and the institute card and email layout
                // hidden.
                if (organisationResponseEvent?.result?.organisations?.size!! > 1) {
                    organizations.clear()
                    adapterOrganizations.clear()
                    // Terms are marked accepted on the shared AppState only in this
                    // multi-organisation branch.
                    AppState.getInstance()!!.isTermsAccepted = true
                    linearListView!!.visibility = View.VISIBLE
                    organizationListView!!.visibility = View.VISIBLE
                    instituteLayout!!.visibility = View.GONE
                    emailLoginLayout!!.visibility = View.GONE
                    // Built from the response in the same order, so a row's position indexes the
                    // same organisation in organisationResponseEvent.
                    organizations.addAll(organisationResponseEvent!!.result!!.organisations!!)
                    adapterOrganizations.clear()
                    adapterOrganizations.addAll(organizations)
                    selectInstituteNameText!!.text =
                        requireActivity().resources.getString(io.id123.unionid.R.string.select_your) + " " + requireActivity().resources.getString(
                            io.id123.unionid.R.string.institution
                        )
                    val adapter: OrganisationResultAdapter =
                        OrganisationResultAdapter(
                            activity,
                            adapterOrganizations,
                            "",
                            this,
                            null
                        )
                    organizationListView!!.adapter = adapter
                } else {
                    // The SSO address comes from organisation 0 of the list.
                    ssoUrl = loginSSOWithSSOUrl(
                        activity,
                        0,
                        organisationResponseEvent!!.result!!.organisations!!,
                        sharedPreferenceData
                    )
                    isSsoLoginRequired =
                        organisationResponseEvent!!.result!!.organisations!![0].isSsoLoginRequired
                    // An organisation that requires SSO hides the one-time-code row, leaving the
                    // SSO button as the way forward.
                    if (isSsoLoginRequired) {
                        linearOtp!!.visibility = View.GONE
                    } else {
                        linearOtp!!.visibility = View.VISIBLE
                    }

                    instituteLayout!!.visibility = View.VISIBLE
                    linearListView!!.visibility = View.GONE
                    organizationListView!!.visibility = View.GONE
                    emailLoginLayout!!.visibility = View.GONE
                    instituteNameText!!.text =
                        organisationResponseEvent!!.result!!.organisations!![0].name
                    // Shows location as "city, state, country", for example "Austin, TX, USA".
                    instituteCityText!!.text =
                        organisationResponseEvent!!.result!!.organisations!![0].city + ", "+organisationResponseEvent!!.result!!.organisations!![0].state+", "+organisationResponseEvent!!.result!!.organisations!![0].country
                }

            }
        }
    }

    /**
     * Called by OrganisationResultAdapter when a row is tapped; it relies on
     * organisationResponseEvent already holding the response the list was built from.
     */
    override fun onPositionClicked(position: Int) {
        showSelectedInstitute(position, organisationResponseEvent)
    }

    /**
     * Shows the chosen organisation's card in place of the list and email layout. It sets ssoUrl
     * and isSsoLoginRequired from that same index, so the SSO button and the one-time-code row
     * match the card. A position outside the list throws.
     */
    private fun showSelectedInstitute(position: Int, organisationResponseEvent: CardListResponse?) {
        ssoUrl = loginSSOWithSSOUrl(
            activity,
            position,
            organisationResponseEvent!!.result!!.organisations!!,
            sharedPreferenceData

        )
        isSsoLoginRequired =
            organisationResponseEvent!!.result!!.organisations!![position].isSsoLoginRequired

        if (isSsoLoginRequired) {
            linearOtp!!.visibility = View.GONE
        } else {
            linearOtp!!.visibility = View.VISIBLE
        }
        instituteLayout!!.visibility = View.VISIBLE
        linearListView!!.visibility = View.GONE
        organizationListView!!.visibility = View.GONE
        emailLoginLayout!!.visibility = View.GONE
        instituteNameText!!.text =
            organisationResponseEvent.result!!.organisations!![position].name
        instituteCityText!!.text =
            organisationResponseEvent.result!!.organisations!![position].city + ", "+organisationResponseEvent.result!!.organisations!![position].state+", "+organisationResponseEvent.result!!.organisations!![position].country
    }

    /**
     * A non-fatal error code while SUCCESS_DASHBOARD is non-empty goes to handleLogoutByMessage
     * and returns early. In every other case the error is shown as a snackbar.
     */
    @Subscribe
    fun onOrganisationErrorEvent(
        organisationErrorEvent: OrganisationError
    ) {
        if (ErrorMessages().getNonFatalErrorCodes()
                .contains(organisationErrorEvent.errorCode)
        ) {
            if (sharedPreferenceData.getString(activity, "SUCCESS_DASHBOARD").isNotEmpty()) {
                handleLogoutByMessage(
                    activity,
                    sharedPreferenceData,
                    organisationErrorEvent.errorCode,
                    organisationErrorEvent.errorMessage
                )
                return
            }
        }
        showSnackbarOnLayout(
            coordinatorLayout,
            ErrorMessages.getErrorMessage(
                activity,
                organisationErrorEvent.errorCode,
                organisationErrorEvent.errorMessage
            ), true
        )

    }

    companion object {
        /**
         * Readable from outside, but only this class can change it.
         */
        var screenName: String = "RegisterEmailAddress"
            private set
    }

    /**
     * The host is marked not clickable and not long-clickable each time onInitializeAccessibilityEvent is called, and the
     * superclass implementation is not invoked.
     */
    private class PrivacyLinkAccessibilityDelegate : AccessibilityDelegateCompat() {
        override fun onInitializeAccessibilityEvent(host: View, event: AccessibilityEvent) {
            host.isClickable = false
            host.isLongClickable = false
        }
    }

    /**
     * Same behaviour as PrivacyLinkAccessibilityDelegate, applied to byClickNextText.
     */
    private class TermsLinkAccessibilityDelegate : AccessibilityDelegateCompat() {
        override fun onInitializeAccessibilityEvent(host: View, event: AccessibilityEvent) {
            host.isClickable = false
            host.isLongClickable = false
        }
    }
}
