/*
 * Runs a multi-step e-mail log-in screen: the user picks a region and enters an address, and the
 * server is asked which organizations and accounts belong to it. Depending on the replies, the
 * screen shows a pick list of organizations, one organization's detail page with SSO and
 * one-time-code options, a dialog, or a follow-up activity. Replies arrive through Otto @Subscribe
 * handlers, which switch which layout is visible and often send the next request through
 * AuthPresenter or OrganisationRequest, each time passing the CURRENT_REGION preference.
 * navigationStack records the page on show so goBack can restore the previous one.
 * onActivityResult reports the outcome of request code 33 to the RegionErrorListener.
 */
package app.card2

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment

import com.dorbedex.dorbedex.EmailVerifyCodeActivity
import com.dorbedex.dorbedex.RegistrationActivity
import com.dorbedex.dorbedex.AppState
import app.util.AppFlags

import app.util.MessageDialog
import app.util.AppUtils
import app.util.CountryUtils
import app.util.DeviceIdProvider
import app.util.ErrorMessages
import app.util.UpdateDialogCallback

import app.dashboard.OrganisationResultAdapter

import app.database.IdeeDatabaseHelper

import app.model.Card
import app.model.Organization
import app.model.SsoConfig

import app.model.user.AuthPresenter
import app.model.user.AuthSuccessEvent
import app.model.user.AuthenticateEmailError
import app.model.user.CheckUserErrorEvent
import app.model.user.CheckUserSuccessEvent

import app.region.RegionErrorListener
import app.region.RegionListFragment

import api.regions.Region

import app.account.SharedPreferenceData

import app.organisation.CardListResponse
import app.organisation.OrganisationError
import app.organisation.OrganisationRequest

import app.analytics.Analytics

import app.util.ErrorLogger

import io.id123.unionid.R

import com.squareup.otto.Subscribe

import java.util.ArrayList
import java.util.HashMap
import java.util.Stack

/**
 * The listener gets onRetry once a launched activity returns RESULT_OK. It gets onDismiss when the
 * flow is abandoned with no page left to show, or when a check-user request fails and no
 * organization list has been built.
 */
class RegionLoginFragment(val listener: RegionErrorListener) : BaseFragment(), OrganisationResultAdapter.ItemActionListener, View.OnClickListener,
    RegionListFragment.RegionSelectListener {
    /** As the e-mail page of the login pager there is no host to tell; the login screen ends the log-in itself. */
    constructor() : this(object : RegionErrorListener {
        override fun onDismiss() {}
        override fun onRetry() {}
    })

    /**
     * Filled only from the EMAIL_ID argument. Wherever it is null, the code falls back to the text
     * typed in verificationInput through the pattern emailId ?: verificationInput.text.
     */
    private var emailId: String? = null
    /**
     * Region abbreviation from the REGION argument. When it is set, the region is fixed: the arrow
     * is hidden, taps on layoutRegion are ignored, and updateRegionDisplay shows and stores this
     * region.
     */
    private var region: String? = null
    private var organization: Organization? = null
    /**
     * Written by sendLoginRequest from the status it sends, and forwarded to
     * EmailVerifyCodeActivity as IS_NOT_REGISTERED.
     */
    private var isNotRegistered = false
    private lateinit var textByClickNext: TextView
    private lateinit var verificationInputRoot: LinearLayout
    private val params = HashMap<String, Any>()
    /**
     * Set to true by the register button and to false by the log-in button. onServerEvent branches
     * on it first to decide how an existing or missing account is treated.
     */
    private var isRegisterFlow = false
    /**
     * From arguments. When true, every confirmation dialog in onServerEvent that would lead to
     * sendLoginRequest is skipped and the request is sent at once.
     */
    private var isLoginDialogOff = false
    /**
     * From arguments. It chooses the create-card URL builders over the sign-in builders whenever
     * ssoUrl is computed.
     */
    private var isFromSsoCreateCard = false
    /**
     * A check-user result passed in through arguments. showInitialView replays it through
     * onServerEvent, and the "No thanks" dialog answers dismiss the screen only when it is set.
     */
    private var loginEmailDataResponse: CheckUserSuccessEvent? = null
    /**
     * Assigned only in onOrganisationResponseEvent and read by onPositionClicked. The multi-item
     * list is only built from that response, so a row cannot be tapped before the response is
     * stored.
     */
    private lateinit var organisationResponse: CardListResponse
    /**
     * URL opened in the browser by login_button_for_sso. It is rebuilt each time an organization's
     * detail page is shown.
     */
    private var ssoUrl: String? = null
    /**
     * When true, the one-time-code block linearOtp is hidden, so SSO is the only option left on
     * the detail page.
     */
    private var forceSso = false
    private var loginRequest: AuthPresenter = AuthPresenter()
    private var registrationRequest: OrganisationRequest = OrganisationRequest()
    /**
     * Copy of the organizations last shown as a list. filteredOrganizations is the list actually
     * handed to the adapter.
     */
    private val organizationsList = ArrayList<Organization>()
    private lateinit var coordinatorLayout: CoordinatorLayout
    /**
     * Stack of the page keys below. Its top is the page on show. goBack pops one key, and
     * onActivityResult treats an empty stack as "nothing to return to".
     */
    val navigationStack = Stack<String>()
    private lateinit var linearListView: LinearLayout
    private lateinit var instituteLayout: LinearLayout
    private lateinit var emailLoginLayout: LinearLayout
    private lateinit var listView: ListView
    private lateinit var selectInstituteName: TextView
    private lateinit var linearOtp: LinearLayout
    private lateinit var instituteName: TextView
    private lateinit var instituteCity: TextView
    private lateinit var loginButton: TextView
    private lateinit var loginButtonForSso: TextView
    private lateinit var registerButton: TextView
    private lateinit var privacyPolicyText: TextView
    private lateinit var termsOfUse: TextView
    private lateinit var tvRegion: TextView
    private lateinit var layoutRegion: RelativeLayout
    private lateinit var imgArrow: ImageView
    /**
     * DEFAULT_REGION as read at the end of createContentView. onPause compares it with the current
     * value.
     */
    private lateinit var currentRegion: String
    private val filteredOrganizations: ArrayList<Organization> = ArrayList()
    private lateinit var verificationInput: EditText
    private lateinit var inputMethodManager: InputMethodManager
    /**
     * Keys pushed onto navigationStack and compared by equality in goBack.
     */
    private val emailPage = "EMAIL_PAGE"
    private val organisationListPage= "ORGANISATION_LIST_PAGE"
    private val organisationDetailPage= "ORGANISATION_DETAIL_PAGE"
    private val otpPage= "OTP_PAGE"
    private var sharedPreferenceData = SharedPreferenceData()
    private lateinit var sendVerificationCode: TextView
    private lateinit var textAboutTheApp: TextView
    /**
     * Set in onAttach. The region dialogs in onServerEvent use it to look up strings.
     */
    private lateinit var mContext: Context
    /**
     * Region lookups by abbreviation and by name, plus the userRegions list that the log-in button
     * checks against.
     */
    private lateinit var dashboardDatabaseHelper: IdeeDatabaseHelper


    /**
     * A status equal to "register" (ignoring case) marks the attempt as a registration. Any other
     * status, such as the "restore" sent by every other caller, counts as a log-in. The matching
     * analytics attempt is logged before the request goes out. A successful reply is handled by
     * onAuthenticationEvent, an error by onAuthenticationEventError.
     */
    private fun sendLoginRequest(
        context: Context?,
        appName: String,
        versionName: String,
        appType: String,
        authToken: String,
        status: String,
        deviceId: String,
        deviceName: String
    ) {

        if (status.equals("register", true)) {
            isNotRegistered = true
            Analytics.logEvent(Analytics.registerEvent, "status", "attempt")
        } else {
        isNotRegistered = false
            Analytics.logEvent(Analytics.loginEvent, "status", "attempt")
        }
        // CURRENT_REGION is read at send time, so a region chosen after the screen opened applies
        // to this request. "Android" fills two fixed fields.
        loginRequest.authenticateUser(
            context, appName, versionName, appType,
            authToken, status, deviceId, "Android",
            deviceName, "Android", this,
            sharedPreferenceData.getString(context, "CURRENT_REGION")
        )
    }

    /**
     * Copies each optional argument into its field only when its key is present. Absent keys keep
     * the defaults (null or false). A key that is present must carry a non-null value, because of
     * the !! assertions. This must run before updateRegionDisplay and showInitialView, which read
     * these fields.
     */
    private fun readArguments() {
        if(arguments?.containsKey("ORGANIZATION_MODEL") == true){
            organization = arguments!!.getParcelable("ORGANIZATION_MODEL")!!
        }
        if(arguments?.containsKey("EMAIL_ID") == true){
            emailId = arguments!!.getString("EMAIL_ID")!!
        }
        if(arguments?.containsKey("REGION") == true){
            region = arguments!!.getString("REGION")!!
        }
        if(arguments?.containsKey("LOGIN_EMAIL_DATA_RESPONSE") == true){
            loginEmailDataResponse = arguments!!.getParcelable("LOGIN_EMAIL_DATA_RESPONSE")!!
        }
        if(arguments?.containsKey("IS_LOGIN_DIALOG_IS_OFF") == true){
            isLoginDialogOff = arguments!!.getBoolean("IS_LOGIN_DIALOG_IS_OFF")
        }
        if(arguments?.containsKey("IS_FROM_SSO_CREATE_CARD") == true){
            isFromSsoCreateCard = arguments!!.getBoolean("IS_FROM_SSO_CREATE_CARD")
        }
    }


    /**
     * Asks the server about the address, with "email" as the check type. onServerEvent handles the
     * success reply (CheckUserSuccessEvent) and onErrorEvent handles the failure
     * (CheckUserErrorEvent).
     */
    private fun sendEmailVerification(
        context: Context?,
        appName: String,
        versionName: String,
        appType: String,
        email: String,
        deviceId: String
    ) {
        loginRequest.checkUser(
            context, appName, versionName, appType, email,
            "email",
            deviceId, this,
            sharedPreferenceData.getString(context, "CURRENT_REGION")
        )
    }
    /**
     * Sends the organization lookup for the given SSO configuration and CURRENT_REGION. The
     * CardListResponse and OrganisationError handlers further down decide what the screen shows
     * next.
     */
    private fun sendRegistrationRequest(
        context: Context?,
        appType: String,
        appTypeDescription:  String,
        name: String,
        versionName: String,
        model: String,
        ssoConfig: SsoConfig,
        categoryRequest: String,
        digitalAddressRequest: String,
        manufacturer: String
    ) {
            registrationRequest.sendRequest(
                context, appType, appTypeDescription,
                name, versionName,model,ssoConfig,categoryRequest,digitalAddressRequest,manufacturer, this,
                sharedPreferenceData.getString(context, "CURRENT_REGION")
            )

    }
    private fun sendEmailRegistration(){
        val ssoConfig = SsoConfig()
        ssoConfig.ssoEnabled = true
        val emailId =  sharedPreferenceData.getString(activity, "EMAIL_ID")?.toString()
        ssoConfig.domain = emailId!!.split("@").toTypedArray()[1]
        sendRegistrationRequest(  activity, activity!!.resources.getString(R.string.app_type),
            activity!!.resources.getString(R.string.app_type),
            "memberapp",AppUtils.getAppVersionString(activity, false),
            Build.MODEL,ssoConfig,"10","0",Build.MANUFACTURER
        )

    }
    /**
     * Called from onViewCreated. It only ever hides the arrow; with no fixed region the arrow
     * keeps its layout visibility.
     */
    private fun updateRegionArrow() {
        if (region != null) {
            imgArrow.visibility = View.GONE
        }

    }

    /**
     * Chooses the region label and writes CURRENT_REGION. If USER_REGION_LIST is stored, the
     * REGION argument wins; otherwise the region for the device locale's country is used. If
     * USER_REGION_LIST is not stored, an existing non-empty CURRENT_REGION is kept; otherwise the
     * locale region is used. In the first case CURRENT_REGION is always overwritten. Each lookup
     * assumes getRegionByAbbr returns a row.
     */
    private fun updateRegionDisplay() {
        if (sharedPreferenceData.contains("USER_REGION_LIST", context)) {
            if (region != null) {
                imgArrow.visibility = View.GONE
                val regionDetailsModel: Region = dashboardDatabaseHelper.getRegionByAbbr(region)
                tvRegion.text = regionDetailsModel.name
                sharedPreferenceData.putString(context,"CURRENT_REGION",region)
            } else {
                // Fall back to the region of the device locale
                val regionDetailsModel: Region = dashboardDatabaseHelper.getRegionByAbbr(
                    CountryUtils().getRegionShortCode(
                    context,
                    resources.configuration.locale.country
                ))
                tvRegion.text = regionDetailsModel.name
                sharedPreferenceData.putString(context,"CURRENT_REGION",regionDetailsModel.abbr)
            }
        } else {
            // Null and empty are both treated as "no region chosen yet".
            if(sharedPreferenceData.getString(context,"CURRENT_REGION")!= null && sharedPreferenceData.getString(context,"CURRENT_REGION") != ""){
                tvRegion.text = dashboardDatabaseHelper.getRegionByAbbr(sharedPreferenceData.getString(context,"CURRENT_REGION")).name
            }else{

                val regionDetailsModel: Region = dashboardDatabaseHelper.getRegionByAbbr(CountryUtils().getRegionShortCode(
                    context,
                    resources.configuration.locale.country
                ))
                tvRegion.text = regionDetailsModel.name
                sharedPreferenceData.putString(context,"CURRENT_REGION",regionDetailsModel.abbr)
            }
        }
    }

    /**
     * Adds the new page on top of FragmentContainer instead of replacing it, so this fragment and
     * its fields stay alive underneath. The page goes on the back stack under the tag, so Back
     * returns here. The title and flag are written into arg before it becomes the fragment's
     * arguments; every caller in this class passes false for the flag.
     */
    private fun navigateToFragment(
        fragment: Fragment,
        tag: String,
        arg: Bundle,
        title: String?,
        hideNav: Boolean
    ) {
            val manager = activity!!.supportFragmentManager
            val transaction = manager.beginTransaction()

        arg.putString("INFO_KEY", title)
        arg.putBoolean("ARGS_IS_REGION", hideNav)
        fragment.arguments = arg
        transaction.addToBackStack(tag)
        transaction.add(R.id.FragmentContainer, fragment)
        transaction.commit()

    }

    /**
     * Called after every edit of the e-mail field. Only an empty field changes anything: the hint
     * is reset to the e-mail label plus the mandatory-field marker.
     */
    private fun showEmailEmptyError(context: Context?, input: EditText?) {
        val email = input!!.text.toString()
        if (email.isEmpty()) {
           AppUtils.setHintWithSizes(
                context!!,
                input,
                context.getString(R.string.email_address),
                context.getString(R.string.id123_mandatory_field)
            )

        }
    }

    /**
     * Picks the first page in order of precedence. A passed-in check-user result comes first, then
     * a single organization argument, then an e-mail argument, and otherwise the plain e-mail
     * page. Only the last branch pushes a key here; the other branches leave navigationStack empty
     * until showOrganisations pushes its own page.
     */
    private fun showInitialView() {
        if (loginEmailDataResponse!= null){
            instituteLayout.visibility = View.GONE
            linearListView.visibility = View.GONE
            listView.visibility = View.GONE
            emailLoginLayout.visibility = View.GONE
            // All layouts are hidden before the replay, so only the dialog or activity started by
            // onServerEvent appears.
            onServerEvent(loginEmailDataResponse!!)

        }else if (organization != null){
            // Wraps the single organization in a one-item list so showOrganisations takes its
            // detail-page branch.
            val dummyList = ArrayList<Organization>()
            dummyList.add(organization!!)
            showOrganisations(dummyList)
        }else if (emailId != null) {
            // The e-mail page is hidden at once. What shows next depends on the organization
            // lookup sent by sendEmailRegistration.
            emailLoginLayout.visibility = View.GONE
            sendEmailRegistration()
        } else {
            navigationStack.push(emailPage)
        }

    }

    /**
     * Branches on the number of organizations. Zero: no organization matched, so it falls back to
     * an e-mail account check. More than one: the pick list. Exactly one: that organization's
     * detail page, with SSO data built from index 0.
     */
    private fun showOrganisations(list: ArrayList<Organization>) {
        if (list.size == 0){
            sendEmailVerification(
                activity,
                "memberapp",
                AppUtils.getAppVersionString(activity, false),
                activity!!.resources.getString(R.string.app_type),
                (emailId ?: verificationInput.text).toString(),
                DeviceIdProvider().getDeviceId(activity)
            )

        }else if (list.size > 1) {
            // add on a Stack pushes to the top, the same as push.
            navigationStack.add(organisationListPage)
            organizationsList.clear()
            filteredOrganizations.clear()
            // These AppState flags are set only when the pick list is shown. onPositionClicked
            // clears termsAccepted again when a row is chosen.
            AppState.getInstance()!!.termsAccepted = true
            AppState.getInstance()!!.autoLogin = true
            linearListView.visibility = View.VISIBLE
            listView.visibility = View.VISIBLE
            instituteLayout.visibility = View.GONE
            emailLoginLayout.visibility = View.GONE
            organizationsList.addAll(list)
            filteredOrganizations.clear()
            filteredOrganizations.addAll(organizationsList)
            // An empty search string is passed so the adapter starts with no filter text applied.
            val search = ""
            val instituteName =
                activity!!.resources.getString(R.string.select_your) + " " + activity!!.resources.getString(R.string.institution)
            selectInstituteName.text = instituteName
            val orgAdapter = OrganisationResultAdapter(
                activity,
                filteredOrganizations,
                search,
                this,
                true
            )
            listView.adapter = orgAdapter
        } else {
            navigationStack.push(organisationDetailPage)
            // Index 0 is passed because this branch only runs for a one-item list.
            ssoUrl = if(isFromSsoCreateCard){
                AppUtils.buildSsoCreateCardUrl(
                    activity,
                    0,
                    list,
                    sharedPreferenceData
                )
            }else {
                AppUtils.buildSsoSignInUrl(
                    activity,
                    0,
                    list,
                    sharedPreferenceData
                )
            }
            // forceSso is taken from the first card, but the check also passes when only
            // ssoLoginRequired is set. An organization with no cards, or a first card that is not
            // a Card, throws inside the try. The error is logged and forceSso keeps its previous
            // value.
            try {
                if ((list[0].cards[0] as Card).forceSso != null || list[0].ssoLoginRequired != null) {
                    forceSso = java.lang.Boolean.valueOf((list[0].cards[0] as Card).forceSso)
                }
            } catch (e: Exception) {
                ErrorLogger.error(TAG).log(e.toString())
            }
            if(forceSso){
                linearOtp.visibility = View.GONE
            } else{
                linearOtp.visibility = View.VISIBLE
            }
            instituteLayout.visibility = View.VISIBLE
            linearListView.visibility = View.GONE
            listView.visibility = View.GONE
            emailLoginLayout.visibility = View.GONE
            instituteName.text = list[0].name
            // Each present part is followed by ", " except country. City "Austin", state "TX" and
            // country "US" give "Austin, TX, US". With no state this becomes "Austin, US". With
            // only a city it becomes "Austin, ".
            val city = if (!AppUtils.isNullOrEmpty(list[0].city)) {
                list[0].city + ", "
            } else {
                ""
            }
            val state = if (!AppUtils.isNullOrEmpty(list[0].state)) {
                list[0].state + ", "
            } else {
                ""
            }
            val country = if (!AppUtils.isNullOrEmpty(list[0].country)) {
                list[0].country
            } else {
                ""
            }
            val location = city + state + country
            instituteCity.text = location
        }
    }

    /**
     * Shows the detail page for the tapped row, indexing the response's organizations with the
     * adapter position. This matches the row as long as the adapter keeps the response order.
     * Unlike showOrganisations, forceSso comes from the organization's ssoLoginRequired, not from
     * its first card. The response must be non-null.
     */
    private fun selectOrganisation(position: Int,response : CardListResponse?) {
        ssoUrl = if(isFromSsoCreateCard){
            AppUtils.buildCreateCardUrlFromResponse(
                activity,
                position,
                response!!.data.organizations,
                sharedPreferenceData
            )
        } else {
            AppUtils.buildSsoSignInUrlFromResponse(
                activity,
                position,
                response!!.data.organizations,
                sharedPreferenceData
            )
        }
        forceSso = java.lang.Boolean.valueOf(response!!.data.organizations[position].ssoLoginRequired)
        if(forceSso){
            linearOtp.visibility = View.GONE
        } else{
            linearOtp.visibility = View.VISIBLE
        }
        navigationStack.push(organisationDetailPage)
        instituteLayout.visibility = View.VISIBLE
        linearListView.visibility = View.GONE
        listView.visibility = View.GONE
        emailLoginLayout.visibility = View.GONE
        instituteName.text = response.data.organizations[position].name
        // Joins all three parts with ", ": "Austin", "TX", "US" give "Austin, TX, US".
        val location =
            (response.data.organizations[position].city + ", "
                    + response.data.organizations[position].state + ", "
                    + response.data.organizations[position].country)
        instituteCity.text = location
    }

    private fun doNothing(){}

    /**
     * Builds styled text on the link-like TextViews and attaches their click handlers. Because
     * text is appended, this must run only once per view creation; createContentView calls it
     * once. Each link disables its view and re-enables it 1000 ms later, so repeated taps within
     * that second are ignored.
     */
    private fun setupClickableTexts() {
        val spannableStringaddress = SpannableString(getString(R.string.your_email))
        val spannableString01 =
            SpannableString(getString(R.string.we_will_send_one_time_verification_code_to))
        // The notice is two lines, the one-time-code sentence and then the e-mail wording.
        // initViews keeps this view hidden.
        textByClickNext.append(spannableString01)
        textByClickNext.append("\n")

        textByClickNext.append(spannableStringaddress)
        textByClickNext.movementMethod = LinkMovementMethod.getInstance()
        // Accessibility click actions on this view are swallowed by
        // NonClickableAccessibilityDelegate.
        ViewCompat.setAccessibilityDelegate(
            textByClickNext,
            NonClickableAccessibilityDelegate()
        )

        val aboutTheApp = SpannableString(getString(R.string.about_the_app))
        aboutTheApp.setSpan(
            ForegroundColorSpan(resources.getColor(R.color.blue_color)), 0, aboutTheApp.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        aboutTheApp.setSpan(
            UnderlineSpan(), 0, aboutTheApp.length, 0
        )

        textAboutTheApp.append(aboutTheApp)
        textAboutTheApp.movementMethod = LinkMovementMethod.getInstance()
        // The spoken description is the label followed by the link word, so screen readers
        // announce it as a link.
        AppUtils.setAccessibilityDescription(
            textAboutTheApp,
            getString(R.string.about_the_app) + getString(R.string.link)
        )

        textAboutTheApp.setOnClickListener { view: View ->
            view.isEnabled = false
            val handler = Handler()
            handler.postDelayed({ view.isEnabled = true }, 1000)

            val fragment2 = AboutFragment()
            val arg = Bundle()
            val title = resources.getString(R.string.about_the_app)

            // Opens the About page on top of this one, titled with the same label.
            navigateToFragment(fragment2, "App Info", arg,title,false)
        }

        val privacyPolicy = SpannableString(getString(R.string.privacy_policy))
        privacyPolicy.setSpan(
            ForegroundColorSpan(resources.getColor(R.color.black_color)), 0, privacyPolicy.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        privacyPolicy.setSpan(
            UnderlineSpan(), 0, privacyPolicy.length, 0
        )

        privacyPolicyText.append(privacyPolicy)
        privacyPolicyText.movementMethod = LinkMovementMethod.getInstance()

        privacyPolicyText.setOnClickListener { view: View ->
            view.isEnabled = false
            val handler = Handler()
            handler.postDelayed({ view.isEnabled = true }, 1000)

            // The privacy policy and the terms of use both open WebPageFragment under the same tag
            // and differ only in the title argument.
            val fragment4 = WebPageFragment()
            val tag = WebPageFragment.TAG
            val arg = Bundle()
            val title = resources.getString(R.string.privacy_policy)

            navigateToFragment(fragment4, tag, arg,title,false)

        }

        val termOfUser = SpannableString(getString(R.string.terms_and_conditions))
        termOfUser.setSpan(
            ForegroundColorSpan(resources.getColor(R.color.black_color)), 0, termOfUser.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        termOfUser.setSpan(
            UnderlineSpan(), 0, termOfUser.length, 0
        )

        termsOfUse.append(termOfUser)
        termsOfUse.movementMethod = LinkMovementMethod.getInstance()

        termsOfUse.setOnClickListener { view: View ->
            view.isEnabled = false
            val handler = Handler()
            handler.postDelayed({ view.isEnabled = true }, 1000)

            val fragment5 = WebPageFragment()
            val tag = WebPageFragment.TAG
            val arg = Bundle()
            val title = resources.getString(R.string.terms_and_conditions)

            navigateToFragment(fragment5, tag, arg,title,false)
        }

        val sendCodeSpannable = SpannableString(getString(R.string.send_a_one_time_verification_code))
        sendCodeSpannable.setSpan(ForegroundColorSpan(resources.getColor(R.color.blue_color)),
            0,
            sendCodeSpannable.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        sendCodeSpannable.setSpan(UnderlineSpan(), 0, sendCodeSpannable.length, 0)
        sendCodeSpannable.setSpan(StyleSpan(Typeface.BOLD), 0, sendCodeSpannable.length, 0)
        sendCodeSpannable.setSpan(StyleSpan(Typeface.BOLD), 0, sendCodeSpannable.length, 0)
        sendVerificationCode.append(sendCodeSpannable)
        sendVerificationCode.movementMethod = LinkMovementMethod.getInstance()

        // Sends the same check-user request as the register button, using the argument e-mail if
        // present and otherwise the typed text. isRegisterFlow is not changed here, so the reply
        // is handled by whichever flow was last chosen.
        sendVerificationCode.setOnClickListener { view: View ->
            view.isEnabled = false
            val handler = Handler()
            handler.postDelayed({ view.isEnabled = true }, 1000)
           sendEmailVerification(
                activity,
                "memberapp",
                AppUtils.getAppVersionString(activity, false),
                activity!!.resources.getString(R.string.app_type),
                (emailId ?: verificationInput.text).toString(),
                DeviceIdProvider().getDeviceId(activity)
            )
        }

    }

    /**
     * Stores five values from the check-user reply. The preferences object must be non-null. It is
     * called only on the existing-account log-in path of onServerEvent, before any dialog is
     * shown.
     */
    private fun saveUserData(event: CheckUserSuccessEvent, preferences: SharedPreferenceData?) {
        preferences!!.putString(activity, "CREDENTIALS", event.result.data.credentials)
        preferences.putString(activity, "CARDS", event.result.data.cards)
        preferences.putString(activity, "PHOTO", event.result.data.photo)
        preferences.putString(activity, "NAME", event.result.data.name)
        preferences.putString(activity, "AUTH_TOKEN", event.result.data.authToken)
    }

    /**
     * The order matters. The database helper must exist before updateRegionDisplay. initViews
     * binds the lateinit views that refreshData and every later step use. readArguments fills the
     * fields that updateRegionDisplay and showInitialView branch on. Calling any view step earlier
     * would throw UninitializedPropertyAccessException.
     */
    override fun createContentView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView: View =  inflater!!.inflate(R.layout.fragment_region_login, container, false)
        dashboardDatabaseHelper = IdeeDatabaseHelper.getInstance(activity)
        initViews(rootView)
        refreshData()
        readArguments()
        updateRegionDisplay()
        setActionBarTitle()
        setHasOptionsMenu(true)
        showInitialView()
        setupClickableTexts()
        // Snapshot compared against DEFAULT_REGION in onPause.
        currentRegion = sharedPreferenceData.getString(context,"DEFAULT_REGION")
        inputMethodManager = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        AppFlags.flag = false
        return rootView
    }

    /**
     * Runs after the content view exists. It hides the arrow for a fixed region and applies the
     * log-in title again.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        updateRegionArrow()
        doNothing()
        setActionBarTitle()
    }

    /**
     * Binds every view field. All of these ids must exist in fragment_region_login, or the
     * lateinit fields fail on first use.
     */
    override fun initViews(view: View?) {
        sendVerificationCode = view!!.findViewById(R.id.send_verification_code)
        imgArrow = view.findViewById(R.id.img_arrow)
        linearListView = view.findViewById(R.id.linear_list_view)
        emailLoginLayout = view.findViewById(R.id.email_login_layout)
        instituteLayout = view.findViewById(R.id.institute_layout)
        listView = view.findViewById(R.id.list_view)
        selectInstituteName = view.findViewById(R.id.select_institute_name)
        linearOtp = view.findViewById(R.id.linear_otp)
        instituteName = view.findViewById(R.id.institute_name)
        coordinatorLayout = view.findViewById(R.id.coordinatorLayout)
        instituteCity = view.findViewById(R.id.institute_city)
        loginButtonForSso = view.findViewById(R.id.login_button_for_sso)
        textAboutTheApp =  view.findViewById(R.id.about_the_app)
        layoutRegion = view.findViewById(R.id.layout_region)
        tvRegion = view.findViewById(R.id.tv_region)
        loginButton = view.findViewById(R.id.login_button)
        registerButton = view.findViewById(R.id.register_button)
        privacyPolicyText  = view.findViewById(R.id.privacy_policy_text)
        termsOfUse  = view.findViewById(R.id.terms_of_use)
        textByClickNext  = view.findViewById(R.id.text_by_click_next)
        verificationInputRoot  = view.findViewById(R.id.view_verification_input_root)
        verificationInput  = view.findViewById(R.id.verificationInput)
        textByClickNext.visibility = View.GONE
    }

    /**
     * Sends the five clickable views to onClick. After every edit of the e-mail field it re-checks
     * the empty-field hint. It needs initViews to have run first.
     */
    override fun refreshData() {
        loginButton.setOnClickListener(this)
        registerButton.setOnClickListener(this)
        verificationInputRoot.setOnClickListener(this)
        loginButtonForSso.setOnClickListener(this)
        layoutRegion.setOnClickListener(this)
        verificationInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                showEmailEmptyError(activity, verificationInput)
            }
        })
    }
    /**
     * Pops the page on show and restores the layout for the new top. The stack needs at least two
     * entries: pop or peek on an empty stack throws EmptyStackException. A top that matches none
     * of the three keys leaves visibility unchanged.
     */
    fun goBack(){
        navigationStack.pop()
        if (navigationStack.peek() == organisationDetailPage){
            linearListView.visibility = View.GONE
            listView.visibility = View.GONE
            instituteLayout.visibility = View.VISIBLE
            emailLoginLayout.visibility = View.GONE
        }else if (navigationStack.peek() == organisationListPage){
            linearListView.visibility = View.VISIBLE
            listView.visibility = View.VISIBLE
            instituteLayout.visibility = View.GONE
            emailLoginLayout.visibility = View.GONE
        }else if (navigationStack.peek() == emailPage){
            linearListView.visibility = View.GONE
            listView.visibility = View.GONE
            instituteLayout.visibility = View.GONE
            emailLoginLayout.visibility = View.VISIBLE
        }
    }

    /**
     * Request code 33 is used for both the EmailVerifyCodeActivity and the RegistrationActivity
     * launches. RESULT_OK removes this screen and asks the host to retry. Any other result removes
     * the screen only when no page was pushed, as with a replayed response or an e-mail argument.
     * Otherwise the user stays on the current page.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (requestCode == 33) {
            if (resultCode == Activity.RESULT_OK) {
                activity!!.supportFragmentManager.popBackStack()
                listener.onRetry()
            }else{
                if (navigationStack.size == 0){
                    listener.onDismiss()
                    activity!!.supportFragmentManager.popBackStack()
                }
            }
        }
    }

    /**
     * Kept for string lookups in the onServerEvent dialogs.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    /**
     * Clears every menu item so this screen shows no options menu.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * The host must be an AppCompatActivity with a support action bar, or the !! assertions throw.
     * It is called again after region selection so the title reads "log in" once the region list
     * closes.
     */
    fun setActionBarTitle() {
        (activity as AppCompatActivity?)!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity?)!!.supportActionBar!!.setDisplayShowHomeEnabled(true)
        (activity as AppCompatActivity?)!!.supportActionBar!!.title =
            activity!!.resources.getString(R.string.log_in)
    }



    /**
     * Callback from RegionListFragment. Storing the abbreviation makes every later request use the
     * chosen region.
     */
    override fun onRegionSelected(region: Region) {
        tvRegion.text = region.name
        sharedPreferenceData.putString(context,"CURRENT_REGION",region.abbr)
        setActionBarTitle()

    }

    /**
     * Only a "success" status (ignoring case) does anything. It saves the address used, marks the
     * log-in as coming from e-mail, and opens the code-verification activity with request code 33.
     * The result returns to onActivityResult.
     */
    @Subscribe
    fun onAuthenticationEvent(authenticateEmailResponseEvent: AuthSuccessEvent) {
        if (authenticateEmailResponseEvent.result.status.equals("success",true)) {
            sharedPreferenceData.putString(activity, "EMAIL_ID", emailId ?: verificationInput.text.toString())
            sharedPreferenceData.putBoolean(activity, "IS_FROM_LOGIN_EMAIL",true)
            val argument = Bundle()
            argument.putBoolean("IS_NOT_REGISTERED",isNotRegistered)
            AppUtils.startActivityForResultWithExtra(
                activity,
                EmailVerifyCodeActivity::class.java,
                argument,
                "CLASS_TAG",
                TAG,
                33,
                true
            )
        }
    }

    /**
     * ErrorMessages turns the code and server message into the text shown.
     */
    @Subscribe
    fun onAuthenticationEventError(authenticateEmailErrorEvent: AuthenticateEmailError) {
        AppUtils.showSnackbarOnLayout(
            coordinatorLayout,
            ErrorMessages.getErrorMessage(
                activity,
                authenticateEmailErrorEvent.code,
                authenticateEmailErrorEvent.message
            ),
            true
        )
    }

    /**
     * Dispatches taps on the views wired in refreshData.
     */
    override fun onClick(v: View) {

        when (v.id) {
            R.id.layout_region -> {
                // The region list opens only when no region was fixed by arguments.
                if (region == null) {
                    val fragment3 = RegionListFragment(this)
                    val tag = RegionListFragment.TAG
                    val arg = Bundle()
                    val title = resources.getString(R.string.region)

                    navigateToFragment(fragment3, tag, arg,title,false)
                }
            }

            R.id.login_button -> {
                isRegisterFlow = false
                AppUtils.hideKeyboardForView(activity, v)
                if (tvRegion.text.toString().isEmpty()){
                    AppUtils.showSnackbarOnLayout(coordinatorLayout,requireActivity().resources.getString(R.string.please_select_region),true)
                    return
                }else if (dashboardDatabaseHelper.userRegions.contains(sharedPreferenceData.getString(activity, "CURRENT_REGION"))){
                    MessageDialog(
                        activity,
                        getString(R.string.oops_title),
                        getString(R.string.already_login_msg),
                        requireActivity().resources.getString(R.string.ok),
                        object : MessageDialog.OnSelectCallback {
                            override fun onSelect(status: Int){

                            }
                        })
                    return
                }else if (verificationInput.text.toString().isEmpty()){
                    AppUtils.showSnackbarOnLayout(coordinatorLayout,activity!!.resources.getString(R.string.please_enter_email),true)
                    return
                }else if (verificationInput.text.toString().isNotEmpty() && !AppUtils.isValidEmail(activity,verificationInput.text.toString()) ){
                    AppUtils.showSnackbarOnLayout(coordinatorLayout,activity!!.resources.getString(R.string.please_enter_valid_email_id),true)
                    return
                }
                sharedPreferenceData.putString(activity,"CURRENT_REGION",dashboardDatabaseHelper.getRegionByName(tvRegion.text.toString()).abbr)
                val ssoConfig = SsoConfig()
                ssoConfig.ssoEnabled = true
                ssoConfig.domain = verificationInput.text.toString().split("@").toTypedArray()[1]
                sendRegistrationRequest(activity, activity!!.resources.getString(R.string.app_type),
                    activity!!.resources.getString(R.string.app_type),
                    "memberapp",AppUtils.getAppVersionString(activity, false),
                    Build.MODEL,ssoConfig,"10","0",Build.MANUFACTURER
                )

            }

            R.id.text_contact_sales -> {
                AppUtils.openUrlInBrowser(context, "https://vendor.example/app/contact-sales")
            }

            // Validates the typed address the same way as log-in, but without the region checks.
            // It then asks whether an account exists for it. onServerEvent handles the reply in
            // register mode.
            R.id.register_button -> {
                isRegisterFlow = true
            AppUtils.hideKeyboardForView(activity, v)
            if (verificationInput.text.toString().isEmpty()){
                AppUtils.showSnackbarOnLayout(coordinatorLayout,activity!!.resources.getString(R.string.please_enter_email),true)
                return
            }else if (verificationInput.text.toString().isNotEmpty() && !AppUtils.isValidEmail(activity,verificationInput.text.toString()) ){
                AppUtils.showSnackbarOnLayout(coordinatorLayout,activity!!.resources.getString(R.string.please_enter_valid_email_id),true)
                return
            }
                sendEmailVerification(
                    activity,
                    "memberapp",
                    AppUtils.getAppVersionString(activity, false),
                    activity!!.resources.getString(R.string.app_type),
                    verificationInput.text.toString(),
                    DeviceIdProvider().getDeviceId(activity)
                )
            }
            // Tapping anywhere in the input container asks for the soft keyboard on the e-mail
            // field.
            R.id.view_verification_input_root -> {
                inputMethodManager.showSoftInput(verificationInput, InputMethodManager.SHOW_IMPLICIT)
            }

            // Opens the organization's SSO address in the browser and then finishes the host
            // activity.
            R.id.login_button_for_sso -> {
                AppUtils.openUrlInBrowser(activity,ssoUrl)
                (activity)?.finish()
            }
        }
    }

    /**
     * Shows the server message. When no organization list has ever been built, the host is also
     * told to dismiss.
     */
    @Subscribe
    fun onErrorEvent(loginEmailDataErrorEvent: CheckUserErrorEvent) {
        AppUtils.showSnackbar(loginEmailDataErrorEvent.message,activity,true)
        if (filteredOrganizations.size == 0) {
            listener.onDismiss()
        }

    }

    /**
     * For codes on the non-fatal list, the screen is closed with a message only while the
     * SUCCESS_DASHBOARD preference is empty; otherwise AppUtils.handleLogoutByMessage handles it.
     * Every other code shows the message and pops the back stack.
     */
    @Subscribe
    fun onOrganisationErrorEvent(organisationErrorEvent: OrganisationError) {
        if (ErrorMessages().nonFatalErrorCodes.contains(organisationErrorEvent.code)) {
            if (sharedPreferenceData.getString(activity, "SUCCESS_DASHBOARD").isEmpty()) {
                AppUtils.showSnackbarOnLayout(
                    coordinatorLayout,
                    ErrorMessages.getErrorMessage(
                        activity,
                        organisationErrorEvent.code,
                        organisationErrorEvent.message
                    ),
                    true
                )
                activity?.supportFragmentManager?.popBackStack()
            } else {
                AppUtils.handleLogoutByMessage(activity,sharedPreferenceData,organisationErrorEvent.code,organisationErrorEvent.message)
            }
        } else {
            AppUtils.showSnackbarOnLayout(
                coordinatorLayout, ErrorMessages.getErrorMessage(
                    activity,
                    organisationErrorEvent.code,
                    organisationErrorEvent.message
                ), true
            )
            activity?.supportFragmentManager?.popBackStack()
        }

    }

    /**
     * The response is stored before its status is checked, so onPositionClicked always indexes the
     * latest reply. Only a "success" status (ignoring case) updates the screen.
     */
    @Subscribe
    fun onOrganisationResponseEvent(organisationResponseEvent: CardListResponse) {
        organisationResponse = organisationResponseEvent
        if (organisationResponseEvent.data.status.equals(
                "success",
                true
            )
        ) {
            showOrganisations(organisationResponseEvent.data.organizations)
        }

    }

    /**
     * Saves the auth token and the profile photo, then picks one of four paths from isRegisterFlow
     * and the reply status. In the register flow, status "true" means the address already has an
     * account, so the user is offered a log-in instead; any other status starts registration. In
     * the log-in flow, status "false" means no account. Any other status saves the user's data and
     * logs in, after a region confirmation when a response was passed in.
     */
    @Subscribe
    @SuppressLint("StringFormatInvalid")
    fun onServerEvent(loginEmailDataEvent: CheckUserSuccessEvent) {
        // Stored first, so the token is saved whichever path follows.
        sharedPreferenceData.putString(activity, "AUTH_TOKEN", loginEmailDataEvent.result.data.authToken)

        if (loginEmailDataEvent.result.data.name != null &&
            loginEmailDataEvent.result.data.name.isNotEmpty() &&
            !loginEmailDataEvent.result.data.name.equals("null",true)) {
        }else{
            // Only the missing-name case has an effect. cameraEnabled is set when the name is
            // null, empty or the text "null" in any case.
            AppState.getInstance()!!.cameraEnabled = true
        }

        // A usable photo value replaces USER_PROFILE_PHOTO. Null, empty or "null" removes it, so a
        // previous user's photo does not remain.
        if (loginEmailDataEvent.result.data.photo != null &&
            loginEmailDataEvent.result.data.photo.isNotEmpty() &&
            !loginEmailDataEvent.result.data.photo.equals("null",true)) {
            sharedPreferenceData.putString(activity, "USER_PROFILE_PHOTO", loginEmailDataEvent.result.data.photo)
        }else{
            sharedPreferenceData.remove(activity, "USER_PROFILE_PHOTO")
        }

        if (isRegisterFlow){
            // "true" is compared ignoring case. Here it means the address being registered already
            // has an account.
            if (loginEmailDataEvent.result.data.status.equals(
                    "true",
                    true)){
                if (!isLoginDialogOff){
                    MessageDialog(
                        activity,
                        activity!!.resources.getString(R.string.oops_title),
                        activity!!.resources.getString(R.string.please_try_registered_with_different,emailId ?: verificationInput.text.toString() ),
                        activity!!.resources.getString(R.string.yes_continue),
                        activity!!.resources.getString(R.string.no_thanks),
                        object : UpdateDialogCallback {
                            override fun onMessage(input: CharSequence) {
                            }

                            override fun onResult(
                                event: Int,
                                selectData: String,
                                selectDataUrl: String,
                                organization: Organization
                            ) {
                            }

                            override fun onPositive() {

                                // Sends "restore", so isNotRegistered becomes false for the
                                // verification activity.
                                sendLoginRequest(
                                    activity,
                                    "memberapp",
                                    AppUtils.getAppVersionString(
                                        activity,
                                        false
                                    ),
                                    activity!!.resources.getString(R.string.app_type),
                                    loginEmailDataEvent.result.data.authToken,
                                    "restore",
                                    DeviceIdProvider().getDeviceId(
                                        activity
                                    ),
                                    AppUtils.getDeviceName()
                                )

                            }

                            override fun onNegative() {
                                // "No thanks" only has an effect for a replayed response. It tells
                                // the host to dismiss, resets CURRENT_REGION to DEFAULT_REGION,
                                // and pops this screen. Otherwise the dialog simply closes. The
                                // same rule applies to the two other negative handlers below.
                                if(loginEmailDataResponse != null){
                                    listener.onDismiss()
                                    sharedPreferenceData.putString(activity,"CURRENT_REGION",sharedPreferenceData.getString(activity,"DEFAULT_REGION"))
                                    activity?.supportFragmentManager?.popBackStack()
                                }

                            }
                        })
                } else{
                    // With dialogs turned off, the existing account is restored without asking.
                    sendLoginRequest(
                        activity,
                        "memberapp",
                        AppUtils.getAppVersionString(
                            activity,
                            false
                        ),
                        activity!!.resources.getString(R.string.app_type),
                        loginEmailDataEvent.result.data.authToken,
                        "restore",
                        DeviceIdProvider().getDeviceId(
                            activity
                        ),
                        AppUtils.getDeviceName()
                    )
                }
            }else{
                // No account exists, so registration opens with the address under
                // EMAIL_ID_REGISTRATION and request code 33. The result comes back through
                // onActivityResult.
                AppUtils.startActivityForResultWithExtra(
                    activity,
                    RegistrationActivity::class.java,
                    Bundle(),
                    "EMAIL_ID_REGISTRATION",
                    emailId ?: verificationInput.text.toString(),
                    33,
                    true
                )
            }

        }else {
            // In the log-in flow, "false" (ignoring case) means no account exists for the address.
            if (loginEmailDataEvent.result.data.status.equals(
                    "false",
                    true
                )
            ) {
                if ("memberapp".equals("coreapp", true)) {
                    if (!isLoginDialogOff) {
                        val message = requireActivity().resources.getString(R.string.an_account_does_not_exist)
                        if (loginEmailDataResponse != null) {
                            mContext.resources.getString(R.string.this_institution_belong_their_data_in_the)
                            dashboardDatabaseHelper.getRegionByAbbr(region).name
                            mContext.resources.getString(R.string.region_name_would_you_like_to_register_in_this_region)
                        }
                        MessageDialog(
                            activity,
                            "",
                            message,
                            activity!!.resources.getString(R.string.yes_continue),
                            activity!!.resources.getString(R.string.no_thanks),
                            object : UpdateDialogCallback {
                                override fun onMessage(input: CharSequence) {
                                }

                                override fun onResult(
                                    event: Int,
                                    selectData: String,
                                    selectDataUrl: String,
                                    organization: Organization
                                ) {
                                }

                                override fun onPositive() {

                                    sendLoginRequest(
                                        activity,
                                        "memberapp",
                                        AppUtils.getAppVersionString(
                                            activity,
                                            false
                                        ),
                                        activity!!.resources.getString(R.string.app_type),
                                        loginEmailDataEvent.result.data.authToken,
                                        "register",
                                        DeviceIdProvider().getDeviceId(
                                            activity
                                        ),
                                        AppUtils.getDeviceName()
                                    )

                                }

                                override fun onNegative() {
                                    if(loginEmailDataResponse != null){
                                        listener.onDismiss()
                                        sharedPreferenceData.putString(activity,"CURRENT_REGION",sharedPreferenceData.getString(activity,"DEFAULT_REGION"))
                                        activity?.supportFragmentManager?.popBackStack()
                                    }
                                }
                            })
                    } else {
                        sendLoginRequest(
                            activity,
                            "memberapp",
                            AppUtils.getAppVersionString(
                                activity,
                                false
                            ),
                            activity!!.resources.getString(R.string.app_type),
                            loginEmailDataEvent.result.data.authToken,
                            "register",
                            DeviceIdProvider().getDeviceId(
                                activity
                            ),
                            AppUtils.getDeviceName()
                        )
                    }
                } else {
                    // Shows the account-not-found message with a single OK button. The callback is
                    // empty, so the user stays on the current page to try another address.
                    MessageDialog(
                        activity, activity!!.resources.getString(R.string.account_found),
                        activity!!.resources.getString(R.string.an_account_does_not_exist),
                        activity!!.resources.getString(R.string.ok),
                        object : MessageDialog.OnSelectCallback {
                            override fun onSelect(status: Int) {

                            }
                        })

                }
            } else {
                // User data is stored before any dialog appears, so it stays saved even if the
                // user then declines.
                saveUserData(loginEmailDataEvent, sharedPreferenceData)
                if (loginEmailDataResponse != null) {
                    if (!isLoginDialogOff) {
                        // Asks whether to log in within the passed-in region. The message is built
                        // from two strings, the region's name looked up from its abbreviation, and
                        // the address followed by "?".
                        MessageDialog(
                            activity, "",
                            mContext
                                .resources.getString(R.string.this_institution_belong_their_data_in_the) +
                                    dashboardDatabaseHelper.getRegionByAbbr(region).name + " " +
                                        mContext
                                            .resources.getString(R.string.region_name_would_you_like_to_log_in_this_region) +
                                    emailId + "?",
                            activity!!.resources.getString(R.string.yes_continue),
                            activity!!.resources.getString(R.string.no_thanks),
                            object : UpdateDialogCallback {
                                override fun onMessage(input: CharSequence) {
                                }

                                override fun onResult(
                                    event: Int,
                                    selectData: String,
                                    selectDataUrl: String,
                                    organization: Organization
                                ) {
                                }

                                // Accepting restores the account with a "restore" request, the
                                // same as the paths without a dialog.
                                override fun onPositive() {
                                    sendLoginRequest(
                                        activity,
                                        "memberapp",
                                        AppUtils.getAppVersionString(
                                            activity,
                                            false
                                        ),
                                        activity!!.resources.getString(R.string.app_type),
                                        loginEmailDataEvent.result.data.authToken,
                                        "restore",
                                        DeviceIdProvider().getDeviceId(
                                            activity
                                        ),
                                        AppUtils.getDeviceName()
                                    )
                                }

                                override fun onNegative() {
                                    if(loginEmailDataResponse != null){
                                        listener.onDismiss()
                                        sharedPreferenceData.putString(activity,"CURRENT_REGION",sharedPreferenceData.getString(activity,"DEFAULT_REGION"))
                                        activity?.supportFragmentManager?.popBackStack()
                                    }
                                }
                            })
                    } else {
                        sendLoginRequest(
                            activity,
                            "memberapp",
                            AppUtils.getAppVersionString(
                                activity,
                                false
                            ),
                            activity!!.resources.getString(R.string.app_type),
                            loginEmailDataEvent.result.data.authToken,
                            "restore",
                            DeviceIdProvider().getDeviceId(
                                activity
                            ),
                            AppUtils.getDeviceName()
                        )

                    }
                } else {
                    // No response was passed in, so the log-in proceeds without confirmation.
                    sendLoginRequest(
                        activity,
                        "memberapp",
                        AppUtils.getAppVersionString(
                            activity,
                            false
                        ),
                        activity!!.resources.getString(R.string.app_type),
                        loginEmailDataEvent.result.data.authToken,
                        "restore",
                        DeviceIdProvider().getDeviceId(
                            activity
                        ),
                        AppUtils.getDeviceName()
                    )
                }
            }
        }
    }

    /**
     * Adapter callback for a tapped row. It clears termsAccepted, which was set when the list was
     * shown, then shows that organization's detail page from the stored response.
     */
    override fun onPositionClicked(position: Int) {
        AppState.getInstance()!!.termsAccepted = false
        selectOrganisation(position, organisationResponse)
    }

    /**
     * Clears AppFlags.flag, as createContentView does when the screen is built.
     */
    override fun onPause() {
        super.onPause()
        AppFlags.flag = false
        if (sharedPreferenceData.getString(context,"DEFAULT_REGION") != currentRegion){

        }
    }

    /**
     * TAG is sent as the CLASS_TAG extra to the verification activity and tags logged errors.
     * logTag takes TAG's value at initialization.
     */
    companion object {
        @JvmField
        var TAG: String = "RegionLogin"
        @JvmField
        var logTag: String = TAG
    }

    /**
     * Used on textByClickNext. Every action other than click is handed to the default delegate
     * unchanged.
     */
    internal class NonClickableAccessibilityDelegate : AccessibilityDelegateCompat() {
        /**
         * Returning true reports the click as handled, so the host view's own click behaviour
         * never runs.
         */
        override fun performAccessibilityAction(host: View, action: Int, args: Bundle?): Boolean {
            // Click actions are consumed without effect
            return if (action == AccessibilityNodeInfo.ACTION_CLICK) {
                true
            } else super.performAccessibilityAction(host, action, args)
        }
    }

}
