/*
 * Lists an organization's card templates and starts card issuance for the one the user picks.
 * createContentView inflates the layout, binds views through the one-argument onViewCreated and
 * sets up the action bar. The two-argument onViewCreated then reads the organization and institute
 * name from the arguments, fills the header and attaches a TemplateListAdapter. Picking a row
 * either opens InviteOnlyCardFragment or sends an issue request through CardSubmitter. Replies
 * arrive through the Otto @Subscribe handlers, where a successful reply's nextStepAction picks the
 * next card-creation screen.
 */
package app.card2

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.squareup.otto.Subscribe
import app.util.MessageDialog
import app.util.AppUtils
import app.util.ErrorMessages
import app.util.UpdateDialogCallback
import io.id123.unionid.R
import app.dashboard.TemplateListAdapter
import app.account.SharedPreferenceData
import app.jwt.JwtHelper
import app.database.IdeeDatabaseHelper
import app.analytics.Analytics
import app.card.issue.CardDetailErrorEvent
import app.card.issue.CardIssueResult
import app.card.issue.CardResult
import app.card.issue.CardSubmitter
import app.card.CardField
import app.card.CardResponse
import app.model.Card
import app.model.Enrollment
import app.model.Organization

/**
 * Implements TemplateSelectListener so the adapter can report a tapped row; the position it passes
 * is used as an index into organization.cards.
 */
class CardTemplateListFragment : BaseFragment(), TemplateListAdapter.TemplateSelectListener {
    private lateinit var toolbar: Toolbar
    private lateinit var tvSelectedInstituteName: TextView
    private lateinit var tvOrganisationName: TextView
    private lateinit var tvOrganisationPlaceName: TextView
    private lateinit var tvSelectYourCardTitle: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var organization: Organization
    private lateinit var instituteName: String
    /**
     * Set in onAttach and cleared in onDetach, so every mContext!! below needs the fragment to be
     * attached when it runs.
     */
    private var mContext: Context? = null
    private lateinit var adapter: TemplateListAdapter
    private val cardService: CardSubmitter = CardSubmitter()
    private val sharedPreferenceData: SharedPreferenceData = SharedPreferenceData()
    private var contentBundle: Bundle? = null
    /**
     * One map is kept for the fragment's lifetime; each selection overwrites the same two keys
     * instead of adding entries.
     */
    private val analyticsParams = HashMap<String, Any>()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.mContext = context
    }

    /**
     * Views must be bound before setupToolbar, because setupToolbar sets the content description
     * on the toolbar bound there. setHasOptionsMenu(true) makes the framework call
     * onCreateOptionsMenu for this fragment.
     */
    override fun createContentView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View? = inflater!!.inflate(R.layout.fragment_card_templet_list, container, false)
        onViewCreated(view)
        contentBundle = Bundle()
        setupToolbar()
        setHasOptionsMenu(true)
        return view
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clears whatever the menu holds at this point before calling super, so this screen adds
        // no items of its own.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onDetach() {
        super.onDetach()
        mContext = null
    }

    /**
     * Both "ORGANIZATION_MODEL" and "INSTITUTE_NAME" must be present: the !! throws on a missing
     * key. With no arguments bundle at all, both lateinit fields stay unset, and setupView reading
     * them throws.
     */
    private fun loadArguments() {
        if (arguments != null) {
            organization = arguments!!.getParcelable("ORGANIZATION_MODEL")!!
            instituteName = arguments!!.getString("INSTITUTE_NAME")!!
        }
    }

    /**
     * The adapter is only built here; setupRecyclerView attaches it, so setupView must run first.
     */
    private fun setupView(instituteName: String, organization: Organization) {
        tvSelectedInstituteName.setText(instituteName)
        tvOrganisationName.setText(organization.name)
        tvOrganisationPlaceName.setText(buildOrganizationAddress())
        adapter = TemplateListAdapter(mContext, organization.cards, this)
    }

    /**
     * Picks the first branch whose fields match. City "Springfield", state "IL", country "USA"
     * gives "Springfield,IL, USA", with no space after the first comma. City null, zip "62701",
     * state null, country "USA" gives "62701, USA". Branches two to four test city or state with
     * == null, so an empty-string city with a zip present matches none of them and falls through
     * to country alone.
     */
    private fun buildOrganizationAddress(): String {
        val organizationAddress: String = if (!AppUtils.isNullOrEmpty(organization.city) &&
            !AppUtils.isNullOrEmpty(organization.state) &&
            !AppUtils.isNullOrEmpty(organization.country)
        ) {
            organization.city + "," + organization.state + ", " + organization.country
        } else if (organization.city == null &&
            !AppUtils.isNullOrEmpty(organization.zip) &&
            !AppUtils.isNullOrEmpty(organization.state) &&
            !AppUtils.isNullOrEmpty(organization.country)
        ) {
            organization.zip + "," + organization.state + ", " + organization.country
        } else if (organization.city == null &&
            !AppUtils.isNullOrEmpty(organization.zip) &&
            organization.state == null &&
            !AppUtils.isNullOrEmpty(organization.country)
        ) {
            organization.zip + ", " + organization.country
        } else if (!AppUtils.isNullOrEmpty(organization.city) &&
            organization.state == null &&
            !AppUtils.isNullOrEmpty(organization.country)
        ) {
            organization.city + ", " + organization.country
        } else {
            // Fallback for every other combination, including a city without a country.
            organization.country
        }
        return organizationAddress
    }

    /**
     * A one-argument overload that the framework does not call; createContentView calls it. The
     * toolbar is looked up in the host activity, not in this fragment's view.
     */
    override fun onViewCreated(view: View?) {
        toolbar = requireActivity().findViewById(R.id.toolbar)
        tvSelectedInstituteName = view!!.findViewById(R.id.tv_selected_institute_name)
        tvOrganisationName = view.findViewById(R.id.tv_organisation_name)
        tvOrganisationPlaceName = view.findViewById(R.id.tv_organisation_place_name)
        tvSelectYourCardTitle = view.findViewById(R.id.tv_select_your_card_title)
        recyclerView = view.findViewById(R.id.recycler_view)
    }

    /**
     * Needs the host to be an AppCompatActivity with a support action bar; the !! calls throw
     * otherwise. It shows the up arrow, sets the title and marks the toolbar as an accessibility
     * heading.
     */
    private fun setupToolbar() {
        (activity as AppCompatActivity?)!!.getSupportActionBar()!!.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity?)!!.getSupportActionBar()!!.setDisplayShowHomeEnabled(true)
        (activity as AppCompatActivity?)!!.getSupportActionBar()!!.setTitle(
            activity!!.resources
                .getString(R.string.add_card_header)
        )
        toolbar.setContentDescription(getString(R.string.add_card_header))
        ViewCompat.setAccessibilityHeading(toolbar, true)
    }

    /**
     * Lifecycle callback for the created view. Arguments are loaded here, then setupView and
     * setupRecyclerView run in that order, because the adapter must exist before it is attached.
     */
    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        loadArguments()
        setupView(instituteName, organization)
        setupRecyclerView()
    }

    private fun setupRecyclerView() {
        recyclerView.layoutManager = LinearLayoutManager(mContext)
        recyclerView.adapter = adapter
    }

    /**
     * The error screen opens only when all four checks pass: installation present, invite-only, an
     * error object and a non-null message. An invite-only card with no error message goes on to
     * issuance like any other card.
     */
    override fun onTemplateSelected(position: Int) {
        if (organization.cards[position].installation != null &&
            organization.cards[position].installation.inviteOnly &&
            organization.cards[position].installation.error != null &&
            organization.cards[position].installation.error.message != null
        ) {
            showErrorFragment(organization.cards[position].installation.error)
        } else {
            analyticsParams["institute-name"] = instituteName
            analyticsParams["user_registered"] = true
            Analytics.trackEvent(Analytics.cardTemplateSelected, analyticsParams)
            // Issuance is sent with the organization's instituteId, not the card's.
            initializeCardSearch(organization.cards[position], organization.instituteId)
        }
    }

    /**
     * Starts from the private-card string resource and replaces it with the error's own message
     * when there is one.
     */
    private fun showErrorFragment(error: Enrollment.ErrorDetail) {
        var errorMessage = mContext!!.resources
            .getString(R.string.private_card_message)
        if (error.message != null) {
            errorMessage = error.message
        }
        val args = Bundle()
        val fragment: Fragment = InviteOnlyCardFragment()
        val fm = requireActivity().supportFragmentManager
        val ft = fm.beginTransaction()
        args.putString("ERROR_MESSAGE", errorMessage)
        // Uses the header TextView's text, which setupView filled with organization.name.
        args.putString("ORGANIZATION_NAME", tvOrganisationName.text.toString())
        fragment.arguments = args
        // Added to the back stack, so Back returns to this list after the replace.
        ft.addToBackStack(InviteOnlyCardFragment.screenName)
        ft.replace(R.id.FragmentContainer, fragment)
        ft.commit()
    }

    private fun initializeCardSearch(card: Card, instituteId: String?) {
        val initTypeStr = "initialize"
        val type = "search"
        val pkcell: String? = null
        val appVersion = AppUtils.getVersionCodeName(mContext, false)
        val clientId = "YOUR_CLIENT_ID"
        val appType = mContext!!.resources.getString(R.string.app_type)
        cardService.issueCard(
            mContext,
            clientId,
            appVersion,
            appType,
            type,
            null,
            pkcell,
            card.cardTemplateId,
            sharedPreferenceData.getPreference(mContext, "USER_TOKEN"),
            sharedPreferenceData.getPreference(mContext, "DEVICE_TOKEN"),
            null,
            this,
            initTypeStr,
            0,
            instituteId,
            null,
            sharedPreferenceData.getPreference(context, "DEFAULT_REGION")
        )
    }

    /**
     * Bus handler for card-detail errors. A code found in ErrorMessages' list logs the user out,
     * but only when the "SUCCESS_DASHBOARD" preference is non-empty. Every other case shows a
     * snackbar with the mapped message.
     */
    @Subscribe
    fun onCardDetailErrorEvent(cardDetailErrorEvent: CardDetailErrorEvent) {
        val errorMessages = ErrorMessages()
        val errorCodeList: ArrayList<String> = errorMessages.errorCodeList
        if (errorCodeList.contains(cardDetailErrorEvent.code)) {
            val sp: String =
                sharedPreferenceData.getPreference(mContext, "SUCCESS_DASHBOARD")
            if (sp.isNotEmpty()) {
                AppUtils.handleLogoutByMessage(
                    mContext,
                    sharedPreferenceData,
                    cardDetailErrorEvent.code,
                    cardDetailErrorEvent.message
                )
                // Returning here keeps the snackbar from also being shown after the logout.
                return
            }
        }
        AppUtils.showSnackbar(
            ErrorMessages.getErrorMessage(
                mContext,
                cardDetailErrorEvent.code,
                cardDetailErrorEvent.message
            ),
            mContext,
            true
        )
    }

    /**
     * Only the first entry of errors is shown. An empty list or an entry of another type throws
     * inside the try, and the catch swallows it, so no snackbar appears.
     */
    @Subscribe
    fun onIssueCardServerErrorEvent(issueCardErrorEvent: CardIssueResult) {
        try {
            val errorInfo = issueCardErrorEvent.errors[0] as CardResponse.ErrorInfo
            AppUtils.showSnackbar(errorInfo.errorMessage, mContext, true)
        } catch (e: Exception) {
        }
    }

    @Subscribe
    fun onIssueCardServerEvent(issueCardResponseEvent: CardResult) {
        // Statuses other than "success" (case-insensitive) are ignored here.
        if (issueCardResponseEvent.issueCardResponse.status.equals("success", ignoreCase = true)) {
            handleIssueCardResponse(issueCardResponseEvent)
        }
    }

    /**
     * Routes on nextStepAction, compared case-insensitively. Each known action opens its
     * card-creation fragment, and an action matching none of the branches does nothing.
     */
    private fun handleIssueCardResponse(issueCardResponseEvent: CardResult) {
        if (issueCardResponseEvent.issueCardResponse.nextStepAction.equals(
                "check-card-exists",
                ignoreCase = true
            )
        ) {
            // Looks up the SSO token stored for the institute named in the reply.
            val existingToken = IdeeDatabaseHelper.getInstance(mContext)
                .getSsoToken(issueCardResponseEvent.issueCardResponse.instituteId)
            // For an invite-only card, a stored token that JwtHelper reports as not valid leads to
            // the card-exists request, and the method returns. A missing token, or one that passes
            // the check, falls through to the sign-in dialog.
            if (issueCardResponseEvent.issueCardResponse.card.installation != null
                && issueCardResponseEvent.issueCardResponse.card.installation.inviteOnly
            ) {
                if (!AppUtils.isNullOrEmpty(existingToken)) {
                    val jwtHelper = JwtHelper()
                    if (!jwtHelper.isValidToken(existingToken)) {
                        val tokenVal = issueCardResponseEvent.issueCardResponse.card.apiToken
                        val issueCardVal = issueCardResponseEvent.issueCardResponse
                        requestCardExistsCheck(tokenVal, issueCardVal)
                        return
                    }
                }
                // Only the positive button does anything: it opens the SSO sign-in URL for this
                // reply. The other callbacks are empty.
                MessageDialog(
                    activity,
                    "",
                    mContext!!.resources.getString(R.string.sso_force_login_dialog_message),
                    mContext!!.resources.getString(R.string.ok),
                    resources.getString(R.string.cancel),
                    object : UpdateDialogCallback {
                        override fun onMessage(input: CharSequence) {}
                        override fun onResult(
                            result: Int,
                            selectData: String,
                            selectDataUrl: String,
                            org: Organization
                        ) {
                        }

                        override fun onPositive() {
                            AppUtils.openSsoSignInUrl(
                                mContext,
                                issueCardResponseEvent,
                                sharedPreferenceData
                            )
                        }

                        override fun onNegative() {}
                    }
                )
            } else {
                // A card that is not invite-only goes to the security-questions step.
                val fragment = CreateCardSecurityQuestionsFragment()
                AppUtils.openCardFragmentFirstStep(
                    fragment, activity!!,
                    CreateCardSecurityQuestionsFragment.FRAGMENT_TAG,
                    Bundle(), 0, null, null,
                    issueCardResponseEvent.issueCardResponse.card,
                    issueCardResponseEvent.issueCardResponse.card.apiToken,
                    true, issueCardResponseEvent.issueCardResponse.card.cardName, true,
                    true
                )
            }
        } else if (issueCardResponseEvent.issueCardResponse.nextStepAction.equals(
                "create-card",
                ignoreCase = true
            ) ||
            issueCardResponseEvent.issueCardResponse.nextStepAction.equals(
                "update-card",
                ignoreCase = true
            )
        ) {
            // "create-card" and "update-card" both open the same edit fragment.
            val fragment = CardEditFragment()
            AppUtils.openCardFragmentFirstStep(
                fragment, activity!!,
                CardEditFragment.screenName,
                Bundle(), 0, null, null,
                issueCardResponseEvent.issueCardResponse.card,
                issueCardResponseEvent.issueCardResponse.card.apiToken,
                true, issueCardResponseEvent.issueCardResponse.card.cardName, false, true
            )
        } else if (issueCardResponseEvent.issueCardResponse.nextStepAction.equals(
                "upload-photo",
                ignoreCase = true
            )
        ) {
            val fragment = CreateCardUploadPhotoFragment()
            AppUtils.openCardFragmentFirstStep(
                fragment, activity!!,
                CreateCardUploadPhotoFragment.screenName,
                Bundle(), 0, null, null,
                issueCardResponseEvent.issueCardResponse.card,
                issueCardResponseEvent.issueCardResponse.card.apiToken,
                true, issueCardResponseEvent.issueCardResponse.card.cardName, false, true
            )
        } else if (issueCardResponseEvent.issueCardResponse.nextStepAction.equals(
                "confirm-update",
                ignoreCase = true
            )
        ) {
            // For "confirm-update", the card design's signature flag decides the step. When it is
            // set, the signature step opens with the organization and without a card name;
            // otherwise CardCreateFragment opens.
            if (issueCardResponseEvent.issueCardResponse.card.cardDesign.signature) {
                val addSignature: CreateCardAddSignatureFragment =
                    CreateCardAddSignatureFragment()
                AppUtils.openCardFragmentNoCardName(
                    addSignature, activity!!,
                    CreateCardAddSignatureFragment.STEP_TAG,
                    Bundle(), 0, organization, null,
                    issueCardResponseEvent.issueCardResponse.card,
                    issueCardResponseEvent.issueCardResponse.card.apiToken,
                    true, false, true
                )
            } else {
                val fragment = CardCreateFragment()
                AppUtils.openCardFragmentFirstStep(
                    fragment, activity!!,
                    CardCreateFragment.fragmentTag,
                    Bundle(), 0, null, null,
                    issueCardResponseEvent.issueCardResponse.card,
                    issueCardResponseEvent.issueCardResponse.card.apiToken,
                    true, issueCardResponseEvent.issueCardResponse.card.cardName, false, true
                )
            }
        }
    }

    private fun requestCardExistsCheck(
        tokenVal: String,
        issueCardVal: CardResponse
    ) {
        val appVersion = AppUtils.getVersionCodeName(mContext, false)
        val clientId = "YOUR_CLIENT_ID"
        val appType = mContext!!.resources.getString(R.string.app_type)
        val source = "sso"
        val templateId = issueCardVal.card.cardTemplateId
        val userToken =
            sharedPreferenceData.getPreference(mContext, "USER_TOKEN")
        val deviceToken =
            sharedPreferenceData.getPreference(mContext, "DEVICE_TOKEN")
        val fieldSet = ArrayList<CardField>()
        val instituteId = issueCardVal.instituteId
        cardService.submitCard(
            mContext,
            clientId,
            appVersion,
            appType,
            source,
            tokenVal,
            templateId,
            userToken,
            deviceToken,
            fieldSet,
            null,
            true,
            null,
            "check-card-exists",
            instituteId,
            this,
            sharedPreferenceData.getPreference(mContext, "DEFAULT_REGION")
        )
        // Logs the attempt right after submitCard returns, before any reply has been handled.
        Analytics.track(
            Analytics.addCardEvent,
            "status",
            "attempt"
        )
    }

    companion object {
        @JvmField
        var screenName: String =
            "CardTemplateList"
    }
}
