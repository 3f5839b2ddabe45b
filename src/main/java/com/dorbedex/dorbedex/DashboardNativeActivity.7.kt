package com.dorbedex.dorbedex

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.DialogFragment
import com.horizontal.swiperefresh.SwipeRefreshLayout
import account.AccountManager
import app.account.Card
import app.card.issue.CardEventListener
import app.card.issue.CardSubmitter
import app.dashboard.CardPagerAdapter2
import app.database.IdeeDatabaseHelper
import app.card2.CreateCardUploadPhotoFragment
import app.card2.HelpContactInfoFragment
import app.card2.SettingsFragment
import app.card2.VerifyEmailChangeFragment
import app.idcard.IdCardController
import app.idcard.SyncService
import io.id123.unionid.R
import app.util.ErrorLogger
import app.model.Organization
import app.account.SharedPreferenceData
import app.region.MigratedRegionsHolder
import app.region.RegistrationHolder
import app.util.AppUtils
import app.util.DeviceIdProvider
import app.util.UpdateDialogCallback
import app.util.IndexChangeListener
import app.util.MessageDialog
import java.util.Timer

class DashboardNativeActivity : BaseActivity2(), View.OnClickListener, CardEventListener, IndexChangeListener {

    companion object {
        var isCardsRefreshing = false

        // Walks the manager's fragments and, recursively, their child fragment managers.
        fun refreshFragments(manager: FragmentManager) {
            val list = manager.fragments
            for (fragment in list) {
                if (fragment is DialogFragment) {
                    fragment.dismiss()
                }
                refreshFragments(fragment.childFragmentManager)
            }
        }
    }
    private lateinit var coordinatorLayout: CoordinatorLayout
    private var cardAdapter: CardPagerAdapter2? = null
    private lateinit var mLinearTopHeader: RelativeLayout
    private lateinit var alertUpdateText: TextView

    private lateinit var userNameText: TextView
    private lateinit var statusText: TextView
    private lateinit var databaseHelperDashBoardInfo: IdeeDatabaseHelper
    private var menuItem: MenuItem? = null
    private lateinit var mTopHeaderText : TextView
    private var hasCards = false
    private var cardInfoRequested = false
    private var whatNewDialogShown = false
    private var awaitingCardDetail: Boolean = false
    private var isNetworkReady = false
    private var isCardSelectionPending = false
    private var cardServerRequested = false
    private var isCardDialogOpen = false
    private var cardsReady = false
    private var isDataLoaded = false

    private var dataLoadStarted = false
    private var selectedCardIndex2 = 0
    private lateinit var toolbar: Toolbar
    private lateinit var linearNoAddedCard : LinearLayout
    private var refreshTimer: Timer? = null
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private var isCardListLoaded = false
    private var cards = ArrayList<Card>()

    private var cardData = SyncService()
    private var notificationManager = AccountManager()
    private var sharedPreferenceData = SharedPreferenceData()
    private var dashboardController = IdCardController()
    private var defaultRegion=""
    private var currentCardTitle =""


    private val extraValues = HashMap<String, Any>()

    override fun configureToolbar() {
        menuItem?.setVisible(false)
        toolbar.elevation = 0f
        mLinearTopHeader.visibility = View.VISIBLE
        // The toolbar's content description is copied from the header text, so it matches whatever
        // title was last set there.
        toolbar.contentDescription = mTopHeaderText.text.toString()
        ViewCompat.setAccessibilityHeading(toolbar, true)
        dashboardController.setupToolbar(this, toolbar)
    }

    override fun resetController() {
        dashboardController = IdCardController()
        // hideToolbar runs on the new controller. If toolbar or the header is still uninitialised,
        // the lateinit access throws, and that is ignored here.
        try {
            dashboardController.hideToolbar(toolbar, menuItem,mLinearTopHeader,false)
        } catch (e: java.lang.Exception) {}
    }

    override fun openProfileScreen() {
        try {
            dashboardController.hideToolbar(toolbar, menuItem,mLinearTopHeader,false)
            AppUtils.openFragmentWithDeepLink(
                VerifyEmailChangeFragment(), this, VerifyEmailChangeFragment.tag, Bundle(), true
            )
        } catch (e: java.lang.Exception) {
            ErrorLogger.logError(e)
        }
    }

    override fun onCardError(message: String?) {
        // The refresh is marked pending before the unlink starts, and setRefreshPending can change
        // it later.
        cardServerRequested = true
        dashboardController.startUnlinkCard(
            this, notificationManager,
            "com.dorbedex.dorbedex.DashboardNativeActivity", "unionid123", AppUtils.getAppVersionString(
                this, false
            ), resources.getString(R.string.app_type),
            sharedPreferenceData.getString(this, "AUTH_TOKEN"), DeviceIdProvider().getDeviceId(this),
            sharedPreferenceData.getString(this, "USER_TOKEN"),
            sharedPreferenceData.getString(this, "DEVICE_TOKEN"),
            message, this
        )
    }
    override fun setRefreshPending(value: Boolean) {
        cardServerRequested = value
    }

    override fun setRefreshing(refreshing: Boolean) {
        swipeRefreshLayout.isRefreshing = refreshing
    }
    fun updateHeaderTitle(){
        try {
            // The header changes only when no fragment is attached. With no adapter or zero cards
            // it falls back to the actions title.
            if (supportFragmentManager.fragments.size == 0) {
                if (cardAdapter!=null && cardAdapter!!.cardCount != 0) {
                    // The compared value is the constant "unionid123", so only the union_id branch
                    // can match.
                    if ("unionid123".equals("id123", true)) {
                        mTopHeaderText.text = getString(R.string.id_card)
                    } else if ("unionid123".equals("alumniid123", true)) {
                        mTopHeaderText.text = getString(R.string.alumni_id)
                    } else if ("unionid123".equals("professionalid123", true)) {
                        mTopHeaderText.text = getString(R.string.professional_id)
                    } else if ("unionid123".equals("residentid123", true)) {
                        mTopHeaderText.text = getString(R.string.resident_id)
                    } else if ("unionid123".equals("unionid123", true)) {
                        mTopHeaderText.text = getString(R.string.union_id)
                    } else if ("unionid123".equals("hoaid123", true)) {
                        mTopHeaderText.text = getString(R.string.hoa_id)
                    }
                    toolbar.title = mTopHeaderText.text.toString()
                    toolbar.contentDescription = mTopHeaderText.text.toString()
                    ViewCompat.setAccessibilityHeading(mTopHeaderText, true)
                    ViewCompat.setAccessibilityHeading(toolbar, true)
                    // The return keeps the actions fallback below from overwriting the card title.
                    return
                }
                mTopHeaderText.text = getString(R.string.actions)
                toolbar.contentDescription = getString(R.string.actions)
                mTopHeaderText.contentDescription = getString(R.string.actions)
            }

        }catch (e: Exception){
            ErrorLogger.logError(e)
        }
    }
    override fun onCardDeleted(card: Card) {
        AppUtils.openSupportFragment(
            HelpContactInfoFragment(),
            this,
            Bundle(),
            card.support,
            card.organization, card.cardFeedbackUrl,
            card.cardTitle + card.cardName + HelpContactInfoFragment.defaultHeading
        )
    }

    fun loadRegionIfNeeded() {
        // While the settings screen is open, only load when no current region is stored.
        if (supportFragmentManager.findFragmentById(R.id.FragmentContainer) is SettingsFragment) {
            val currentRegion: CharSequence = sharedPreferenceData.getString(this, "CURRENT_REGION")
            if (currentRegion.length != 0)
                return
        }

        hasCards = !cards.isNullOrEmpty()

        whatNewDialogShown = false

        dataLoadStarted = true
        // Linking starts only until the first card list has loaded.
        if (!isNetworkReady) {
            dashboardController.startLinkCard(
                this, coordinatorLayout, cardData,
                "unionid123",
                AppUtils.getAppVersionString(this, false),
                resources.getString(R.string.app_type),
                sharedPreferenceData.getStringOrDefault(
                    this,
                    "USER_TOKEN",
                    sharedPreferenceData.getString(this, "DEFAULT_REGION")
                ),
                sharedPreferenceData.getStringOrDefault(
                    this,
                    "DEVICE_TOKEN",
                    sharedPreferenceData.getString(this, "DEFAULT_REGION")
                ),
                this
            )
        }
    }
    override fun onCardRefreshed(card: Card?){
        isCardSelectionPending=false
        try{
            // Reminders follow the card's reminderDisabled option only when its SSO token is not
            // among the stored tokens. A stored token, a missing option or any exception turns
            // them off.
            if( !databaseHelperDashBoardInfo.getAllTokens().contains(databaseHelperDashBoardInfo.getSsoToken(card?.instituteId)) ) {
                if (card!!.ssoSettings != null && card.ssoSettings.configuration != null
                    && card.ssoSettings.configuration.options != null
                    && card.ssoSettings.configuration.options.reminderDisabled != null) {
                    val reminderDisabled = card.ssoSettings.configuration.options.reminderDisabled
                    AppSession.getInstance()?.isAccountReminderEnabled = !reminderDisabled
                } else
                    AppSession.getInstance()?.isAccountReminderEnabled = false
            }
            else
                AppSession.getInstance()?.isAccountReminderEnabled = false
        } catch (ex : Exception){
            ErrorLogger.logError(ex)
            AppSession.getInstance()?.isAccountReminderEnabled = false
        }
        // These flags are set before the issue call, so the cardInfoRequested passed there is
        // always true.
        cardInfoRequested = true
        cardServerRequested = true
        awaitingCardDetail = true
        if (card!!.allowPhotoNavigation) {
            // The passcode flag is cleared before the photo screen opens, so this path runs once
            // per flag. The return skips issuing the card.
            if (AppSession.getInstance()!!.isPasscodeRequired) {
                AppSession.getInstance()!!.isPasscodeRequired = false
                AppUtils.openCardFragmentWithOrganization(
                    CreateCardUploadPhotoFragment(),
                    this,
                    CreateCardUploadPhotoFragment.CARD_STEP_TAG,
                    Bundle(),
                    0,
                    null,
                    null,
                    card,
                    card.apiToken,
                    false,
                    card.cardName,
                    true
                )
                return
            }
        }

        dashboardController.startIssueCard(
            this, sharedPreferenceData, CardSubmitter(), "unionid123",
            AppUtils.getAppVersionString(this, false),
            resources.getString(R.string.app_type), card,
            sharedPreferenceData.getString(this, "USER_TOKEN"),
            sharedPreferenceData.getString(this, "DEVICE_TOKEN"),
            cardInfoRequested, this, coordinatorLayout, this
        )
    }
    fun cancelRefreshTimer() {
        try {
            // Nulling after cancel makes repeated calls do nothing.
            if (refreshTimer != null) {
                refreshTimer?.cancel()
                refreshTimer = null
            }
        } catch (ex: Exception){
            ErrorLogger.logError(ex)
        }
    }
    override fun onCardsLoaded(
        sharedPreferenceData: SharedPreferenceData?,
        cardArrayList: ArrayList<Card?>?
    ) {
        isCardSelectionPending = true
        refreshFragments(supportFragmentManager)

        val size = cardArrayList!!.size
        for (index in 0 until size) {
            val cardId = cardArrayList[index]!!.cardId

            // The first card whose id matches the stored widget card id, ignoring case, becomes
            // the selection. With no match, selectedCardIndex2 keeps its earlier value, which
            // starts at 0.
            if (cardId.equals (sharedPreferenceData!!.getString(this, "ID_CARD_WIDGETS_CARD_ID"), true))
            {
                selectedCardIndex2 = index
                break
            }
        }
        // The readiness flags are set on the UI thread. isNetworkReady being true makes
        // loadRegionIfNeeded skip startLinkCard.
        runOnUiThread {
            isDataLoaded = true
            isNetworkReady = true
        }

        try {
            // Any exception from this lookup, such as an index outside the list or a null card, is
            // ignored and leaves isLoggedIn unchanged.
            if (cardArrayList.size >= selectedCardIndex2)
                AppSession.getInstance()?.isLoggedIn = cardArrayList[selectedCardIndex2]!!.expirationTimeZone
        } catch (_: Exception) {}
    }

    @SuppressLint("StringFormatInvalid")
    fun onRegionRegistrationsResponse(regionRegistrationsResponseEvent: RegistrationHolder) {
        val migratedResult = HashMap<String, String>()

        for (registration in regionRegistrationsResponseEvent.registrationBody.registrations!!) {
            if (!registration.regionName.equals(
                    sharedPreferenceData.getString(this, "DEFAULT_REGION")
                )
            ) {
                // Skipped registrations still store the map, which is always empty at this point
                // because entries are added only on the matching path, and that path ends the
                // loop.
                sharedPreferenceData.putMap(this, "MIGRATED_INFO", migratedResult)
                continue
            }

            val holder: MigratedRegionsHolder? = registration.migrated
            if(holder != null) {
                val result = holder.migratedRegions
                if (!result.isNullOrEmpty()) {
                    // Only the first migrated region is used; any others in the list are ignored.
                    defaultRegion = result[0]
                    migratedResult[registration.regionName!!] = defaultRegion

                    currentCardTitle = sharedPreferenceData.getString(this, "DEFAULT_REGION")
                    val cachedRegionIds: MutableList<String> = databaseHelperDashBoardInfo.getUserRegions()

                    // When the migrated region is already cached, an empty card list goes straight
                    // to initDashboard. Otherwise the user confirms first.
                    if (cachedRegionIds.contains( result[0] )) {
                        if (cards.isNullOrEmpty())
                            initDashboard()
                        else {
                            MessageDialog(
                                this,
                                "",
                                resources.getString(
                                    R.string.check_migrated_card_msg,
                                    "" + databaseHelperDashBoardInfo.getRegionByAbbr(
                                        defaultRegion
                                    ).count
                                ),
                                resources.getString(R.string.yes_continue),
                                resources.getString(R.string.cancel),
                                object : UpdateDialogCallback {
                                    override fun onMessage(input: CharSequence) {}

                                    override fun onResult(
                                        position: Int,
                                        selectData: String,
                                        selectDataUrl: String,
                                        organization: Organization
                                    ) {
                                    }

                                    override fun onPositive() {
                                        refreshCardList()
                                    }

                                    override fun onNegative() {
                                        // Declining only clears the PIN prompt flag. The card list
                                        // is left as it is.
                                        AppSession.getInstance()!!.isPinPromptShown = false
                                    }
                                }
                            )
                        }
                    } else if (!isCardListLoaded) {
                        isCardListLoaded = true

                        MessageDialog(
                            this,
                            "",
                            resources.getString(R.string.view_migrated_card_msg),
                            resources.getString(R.string.yes_continue),
                            resources.getString(R.string.cancel),
                            object : UpdateDialogCallback {
                                override fun onMessage(input: CharSequence) {}

                                override fun onResult(
                                    position: Int,
                                    selectData: String,
                                    selectDataUrl: String,
                                    organization: Organization
                                ) {
                                }

                                override fun onPositive() {
                                    isCardListLoaded = false
                                    // The link call gets the migrated region id in addition to the
                                    // tokens used by startLinkCard.
                                    dashboardController.startLinkCardWithId(
                                        this@DashboardNativeActivity,
                                        coordinatorLayout,
                                        cardData,
                                        "unionid123",
                                        AppUtils.getAppVersionString(this@DashboardNativeActivity, false),
                                        resources.getString(R.string.app_type),
                                        sharedPreferenceData.getStringOrDefault(
                                            this@DashboardNativeActivity,
                                            "USER_TOKEN",
                                            sharedPreferenceData.getString(
                                                this@DashboardNativeActivity,
                                                "DEFAULT_REGION"
                                            )
                                        ),
                                        sharedPreferenceData
                                            .getStringOrDefault(
                                                this@DashboardNativeActivity,
                                                "DEVICE_TOKEN",
                                                sharedPreferenceData.getString(
                                                    this@DashboardNativeActivity,
                                                    "DEFAULT_REGION"
                                                )
                                            ),
                                        this@DashboardNativeActivity,
                                        result[0]
                                    )
                                }

                                override fun onNegative() {
                                    isCardListLoaded = false
                                    AppSession.getInstance()!!.isPinPromptShown = false
                                }
                            }
                        )
                    }
                }
            }
            // The loop ends at the first registration for the default region, whether or not it
            // carries migration data.
            break
        }
    }

}
