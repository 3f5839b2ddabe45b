package com.dorbedex.dorbedex

import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import app.account.Card
import app.analytics.Analytics
import app.network.ApiRequest
import app.card.issue.CardDetailErrorEvent
import app.card.issue.CardEventListener
import app.cardinfo.CardInfoErrorEvent
import app.cardinfo.CardInfoSuccess
import app.dashboard.CardPagerAdapter2
import app.database.IdeeDatabaseHelper
import app.idcard.ErrorEvent
import app.idcard.IdCardController
import app.idcard.SsoTokenRefresher
import app.idcard.SsoTokenResult
import app.idcard.SyncService
import app.jwt.JwtHelper
import rb.NotificationRepository
import app.account.SharedPreferenceData
import app.profile.ProfileUpdater
import app.region.EmailRegistrationApi
import app.card2.CardDetailFragment3
import app.card2.NotificationDataFragment
import app.card2.OrganisationSearchFragment
import app.card2.OrganizationResultFragment
import app.card2.ProfileFragment
import app.card2.RegionSwitchFragment
import app.card2.SettingsFragment
import app.ui.SsoResultFragment
import app.util.AppUtils
import app.util.ErrorMessages
import app.util.IndexChangeListener
import com.obmeren.view.BarCodeScannerActivity
import com.utilities.CustomViewPager
import com.squareup.otto.Subscribe
import io.id123.unionid.R
import java.util.Timer

class DashboardNativeActivity : BaseActivity2(), View.OnClickListener, CardEventListener,
    IndexChangeListener {
    private var viewPagerDashboardCard: CustomViewPager? = null

    private var cardAdapter: CardPagerAdapter2? = null
    private lateinit var coordinatorLayout: CoordinatorLayout
    private var linearNoAddedCard: LinearLayout? = null
    private lateinit var mLinearTopHeader: RelativeLayout
    private lateinit var mLayoutAddCard: RelativeLayout
    private lateinit var mLayoutViewInvitation: RelativeLayout
    private lateinit var databaseHelperDashBoardInfo: IdeeDatabaseHelper
    private var menuItem: MenuItem? = null
    private var scannerCardId: String? = null
    private var selectedCardIndex = 0
    private var hasCards2 = false
    private var cardInfoRequested = false
    private var isFirstLoad = false
    private var awaitingCardDetail = false
    private var isNetworkReady = false
    private var cardSelectionPending = false
    private var cardServerRequested = false
    private var isDataLoaded = false
    private var dataLoadStarted = false
    private var isSearching = false
    private var isBackPressed = false
    private var alternateEmailPending = false
    private var cardsActivated = false
    private var isCardsLoaded = false
    private var selectedCardIndex2 = 0
    private lateinit var toolbar: Toolbar
    private lateinit var mLinearLayoutProfileNotification: LinearLayout
    private var refreshTimer: Timer?= null
    private var cards : ArrayList<Card> = ArrayList()
    private var cardData : SyncService = SyncService()
    private var analyticsTracker : NotificationRepository = NotificationRepository()
    private var sharedPreferenceData : SharedPreferenceData = SharedPreferenceData()
    private val extraValues: HashMap<String, Any> = HashMap()
    private var dashboardController : IdCardController = IdCardController()

    override fun refreshCards() {
        // While SettingsFragment is shown with a region selected, refresh is skipped so that
        // screen's region state is kept.
        if(supportFragmentManager.findFragmentById(R.id.FragmentContainer) is SettingsFragment){
            if(sharedPreferenceData.getString(this,"CURRENT_REGION").isNotEmpty()){
                return
            }
        }
        dashboardController.startFetchCards(coordinatorLayout, analyticsTracker, "YOUR_APP_ID", "YOUR_APP_ID", AppUtils.getVersionCodeName(this,false), resources.getString(R.string.app_type), sharedPreferenceData.getString(this, "USER_TOKEN"), sharedPreferenceData.getString(this, "DEVICE_TOKEN"), this);
        dashboardController.syncRegisteredEmails(this, AppUtils.getVersionCodeName(this,false), resources.getString(R.string.app_type), sharedPreferenceData.getString(this, "USER_TOKEN"), sharedPreferenceData.getString(this, "DEVICE_TOKEN"), sharedPreferenceData.getString(this, "DEVICE_ID"), this, cardStateStore, databaseHelperDashBoardInfo)
    }

    /**
     * Declared below refreshCards but still set during construction, before any method can use it.
     */
    private val cardStateStore: EmailRegistrationApi = EmailRegistrationApi()

    override fun loadDashboardData(fromRefresh: Boolean) {
        val m =  AppState.getInstance()
        // Loading stops entirely while chat is enabled.
        if (m?.isChatEnabled()!!) {
            return
        }
        if(supportFragmentManager.findFragmentById(R.id.FragmentContainer) is SettingsFragment){
            if(sharedPreferenceData.getString(this,"CURRENT_REGION").isNotEmpty()){
                return
            }
        }
        // Records whether cards were already held before this load starts.
        hasCards2 = cards.size != 0
        isFirstLoad = false
        dataLoadStarted = true
        // Card linking runs only while isNetworkReady is false. Fetch and email sync always run.
        if (!isNetworkReady) {
            // These calls use tokens scoped to DEFAULT_REGION, while refreshCards uses the
            // unscoped USER_TOKEN and DEVICE_TOKEN.
            dashboardController.startLinkCard(this, coordinatorLayout, cardData, "YOUR_APP_ID", AppUtils.getVersionCodeName(this,false), resources.getString(R.string.app_type), sharedPreferenceData.getStringForRegion(this, "USER_TOKEN",sharedPreferenceData.getString(this, "DEFAULT_REGION")), sharedPreferenceData.getStringForRegion(this, "DEVICE_TOKEN",sharedPreferenceData.getString(this, "DEFAULT_REGION")), this)
        }
        dashboardController.startFetchCards(coordinatorLayout, analyticsTracker, "YOUR_APP_ID", "YOUR_APP_ID", AppUtils.getVersionCodeName(this,false), resources.getString(R.string.app_type), sharedPreferenceData.getStringForRegion(this, "USER_TOKEN",sharedPreferenceData.getString(this, "DEFAULT_REGION")), sharedPreferenceData.getStringForRegion(this, "DEVICE_TOKEN",sharedPreferenceData.getString(this, "DEFAULT_REGION")), this)
        dashboardController.syncRegisteredEmails(this, AppUtils.getVersionCodeName(this,false), resources.getString(R.string.app_type), sharedPreferenceData.getStringForRegion(this, "USER_TOKEN",sharedPreferenceData.getString(this, "DEFAULT_REGION")), sharedPreferenceData.getStringForRegion(this, "DEVICE_TOKEN",sharedPreferenceData.getString(this, "DEFAULT_REGION")), sharedPreferenceData.getString(this, "DEVICE_ID"), this, cardStateStore, databaseHelperDashBoardInfo)
        val allTokens: MutableCollection<String> = databaseHelperDashBoardInfo.getAllTokens()!!
        // A second fetch is scheduled 2000 ms later only when at least one token is stored. With
        // none, nothing is scheduled.
        if (!allTokens.isEmpty()) {
            // call Handler after 2 sec
            val handler = Handler()
            handler.postDelayed({ fetchCards(this) }, 2000)
        }
    }

    override fun onCardSelected(card: Card) {
        if (isSearching) {
            val scannerIntent = Bundle()
            val message = card.cardTitle + card.cardName + getString(R.string.send_data) + getString(R.string.Heading)
            AppUtils.startActivityWithExtra(this, BarCodeScannerActivity::class.java, scannerIntent, "SCANNER_CARD_ID", scannerCardId, true, message)
        }
    }

    override fun handleToken(id: Boolean, token: String, deepLink: Boolean) {
        // handleToken can run before the helper is assigned, so it is fetched here on first use.
        if (!::databaseHelperDashBoardInfo.isInitialized) {
            databaseHelperDashBoardInfo = IdeeDatabaseHelper.getInstance(applicationContext)
        }
        // Set from id, then forced to true below when the deep-link email matches.
        isCardsLoaded = id
        if(deepLink){
            val alternateEmails = sharedPreferenceData.getStringList("ALTERNATE_EMAILS")
            alternateEmails.add(sharedPreferenceData.getString(this, "EMAIL_ID"))
            // The token's "email" value is matched against the alternate emails plus the primary
            // EMAIL_ID. A match adds the card directly. Otherwise the email is sent as an
            // alternate email first.
            if(alternateEmails.contains(JwtHelper().decryptString(token, "email"))) {
                isCardsLoaded = true
                IdCardController().startAddCard(this,null,SsoTokenRefresher(),"YOUR_APP_ID",AppUtils.getVersionCodeName(this,false),resources.getString(R.string.app_type),"YOUR_APP_ID", AppUtils.getQueryParam(this, "token"),sharedPreferenceData.getString(this, "DEVICE_TOKEN"),sharedPreferenceData.getString(this, "USER_TOKEN"),sharedPreferenceData.getString(this, "CARD_ID_FOR_ACTIVATE_CARD"),this)
            } else {
                // The activate error handler resets this flag, so a failed request does not leave
                // it set.
                alternateEmailPending = true
                ProfileUpdater().sendRequest(this, "YOUR_APP_ID", AppUtils.getVersionCodeName(this,false), resources.getString(R.string.app_type), sharedPreferenceData.getString(this, "USER_TOKEN"), sharedPreferenceData.getString(this, "DEVICE_TOKEN"), "add-alternate-email", ApiRequest.Builder().setToken(token).setType("sso").build(), null,null,null,this,sharedPreferenceData.getString(this, "DEFAULT_REGION"));
            }
        } else {
            isBackPressed = id
            // When addAlternateEmail returns false, the token is stored under its "iid" value
            // before the on-screen fragment is notified.
            if(!AppUtils.addAlternateEmail(this,sharedPreferenceData,token,this)){
                val cardId = JwtHelper().decryptString(token, "iid")
                val ssoEmail = JwtHelper().decryptString(token, "email")
                databaseHelperDashBoardInfo.saveSsoDetail(cardId, token, "", ssoEmail, "OK", "")
                val storedToken = databaseHelperDashBoardInfo.getSsoToken(cardId)
                val fragment = supportFragmentManager.findFragmentById(R.id.FragmentContainer)
                if (fragment is OrganizationResultFragment) {
                    fragment.onSelectedOrganisationClick()
                } else if (fragment is SsoResultFragment) {
                    fragment.onSsoTokenSaved()
                } else if (!AppUtils.isNullOrEmpty(storedToken) && !JwtHelper().isValidToken(storedToken)) {
                    // The SSO values read here are cleared two lines below, so this call has to
                    // come before clearSsoPreferences.
                    requestCardCreation(this, "YOUR_APP_ID", AppUtils.getVersionCodeName(this,false), resources.getString(R.string.app_type), "sso", sharedPreferenceData.getString(this, "SSO_API_TOKEN"), sharedPreferenceData.getString(this, "SSO_TEMPLATE_ID"), sharedPreferenceData.getString(this, "USER_TOKEN"), sharedPreferenceData.getString(this, "DEVICE_TOKEN"), ArrayList(), null, "check-card-exists",sharedPreferenceData.getString(this,"SSO_INSTITUTE_ID"))
                    Analytics.logEvent(Analytics.EVENT_NAME, "status", "attempt")
                    AppUtils.clearSsoPreferences(this, sharedPreferenceData)
                }
            }
        }
    }

    @Subscribe
    fun onActivateCardErrorEvent(mActivateCardErrorEvent: ErrorEvent) {
        alternateEmailPending = false
        // Skippable codes log the user out only when SUCCESS_DASHBOARD is non-empty. Otherwise
        // they fall through to a snackbar like any other error.
        if (ErrorMessages().getSkippableErrorCodes().contains(mActivateCardErrorEvent.code)) {
            if (sharedPreferenceData.getString(this, "SUCCESS_DASHBOARD").length > 0) {
                AppUtils.handleLogoutByMessage(this, sharedPreferenceData, mActivateCardErrorEvent.code, mActivateCardErrorEvent.message)
                return
            }
        }
        AppUtils.showSnackbar(ErrorMessages.getErrorMessage(this, mActivateCardErrorEvent.code, mActivateCardErrorEvent.message), this, true)
    }

    @Subscribe
    @Throws(Exception::class)
    fun onActivateCardResponseEvent(mActivateCardResponseEvent: SsoTokenResult) {
        val activateResponse = mActivateCardResponseEvent.response
        // The status match ignores case. Any non-success response is dropped without a message.
        if (activateResponse.status.equals("success", true)) {
            AppUtils.showSnackbar(activateResponse.message, this, false)
            val resultToken = activateResponse.token
            val cardList = ArrayList<String>()
            cardList.add(resultToken)
            val cardId = JwtHelper().decryptString(resultToken, "iid")
            val ssoEmail = JwtHelper().decryptString(resultToken, "email")
            databaseHelperDashBoardInfo.saveSsoDetail(cardId, resultToken, "", ssoEmail, "OK", "")
            cardsActivated = true
            // Reloads so the newly saved SSO card appears.
            loadDashboardData(false)
        }
    }

    @Subscribe
    fun onCardDetailErrorEvent(cardDetailErrorEvent: CardDetailErrorEvent) {
        // Errors arriving when no card detail was requested are ignored. The flag is cleared so
        // each request shows at most one error.
        if (awaitingCardDetail) {
            awaitingCardDetail = false
            if (ErrorMessages().getSkippableErrorCodes().contains(cardDetailErrorEvent.code)) {
                if (sharedPreferenceData.getString(applicationContext, "SUCCESS_DASHBOARD").length > 0) {
                    AppUtils.handleLogoutByMessage(this, sharedPreferenceData, cardDetailErrorEvent.code, cardDetailErrorEvent.message)
                    return
                }
            }
            AppUtils.showSnackbarOnLayout(coordinatorLayout, ErrorMessages.getErrorMessage(this, cardDetailErrorEvent.code, cardDetailErrorEvent.message), true)
        }
    }

    @Subscribe
    @Throws(Exception::class)
    fun onCardInfoErrorEvent(cardInfoErrorEvent: CardInfoErrorEvent?) {
        // cardInfoRequested takes precedence over cardServerRequested. With neither set, the event
        // is dropped.
        if (cardInfoRequested) {
            dashboardController.onVerifyEmailSuccess(cardInfoErrorEvent)
        } else if (cardServerRequested) {
            dashboardController.onEmailVerifyResult(cardInfoErrorEvent)
        }
    }

    @Subscribe
    @Throws(Exception::class)
    fun onCardInfoServerEvent(cardInfoSuccess: CardInfoSuccess?) {
        if (cardInfoRequested) {
            dashboardController.onCardIssueResult(cardInfoSuccess)
        } else if (cardServerRequested) {
            dashboardController.onCardCreated(cardInfoSuccess)
        }
    }

    override fun onClick(v: View) {
        // Any click cancels a pending card selection.
        cardSelectionPending = false
        when (v.id) {
            R.id.setting_button -> {
                dashboardController.hideToolbar(toolbar, menuItem, mLinearTopHeader, false)
                AppUtils.openFragmentNoExtras(SettingsFragment(), this, SettingsFragment.screenTag())
            }
            R.id.iv_region_setting,
            R.id.user_photo -> {
                alternateEmailPending = false
                dashboardController.hideToolbar(toolbar, menuItem, mLinearTopHeader, false)
                AppUtils.openFragmentNoExtras(ProfileFragment(), this, ProfileFragment.classTag)
            }

            R.id.profile_photo_linear -> {
                alternateEmailPending = false
                dashboardController.hideToolbar(toolbar, menuItem, mLinearTopHeader, false)
                AppUtils.openFragmentNoExtras(RegionSwitchFragment(), this, RegionSwitchFragment.ACCOUNT_REGIONS_TITLE)
            }
            R.id.button_open_card -> {
                // Opens a card only when the pager is not on its last page. With 3 items,
                // positions 0 and 1 open a card and position 2 does nothing. If cardAdapter is
                // null, both sides are null and nothing opens. The card opened is taken from
                // selectedCardIndex, not from the adapter position.
                if (cardAdapter?.getCurrentPosition() != cardAdapter?.getItemCount()?.minus(1)) {
                    // Records whether the profile notification was visible when the card was
                    // opened.
                    if (mLinearLayoutProfileNotification.getVisibility() == View.VISIBLE) {
                        isDataLoaded = true
                        dashboardController.disableClickOnce(this, mLinearLayoutProfileNotification)
                    } else {
                        isDataLoaded = false
                    }
                    val bundle = Bundle()
                    AppUtils.openCardFragment(this, CardDetailFragment3(), "CardDetailNativeFragment", bundle, false, cards.get(selectedCardIndex))
                    val m =  AppState.getInstance()
                    // Passes the selected card's expiration in the user's time zone to
                    // setLoggedIn.
                    m?.setLoggedIn(cards.get(selectedCardIndex).getExpirationUserTz())
                }
            }
            // The scanner opens only while isSearching is set.
            R.id.button_scanner -> if (isSearching) {
                AppUtils.startActivityWithExtra(this, BarCodeScannerActivity::class.java, Bundle(), "SCANNER_CARD_ID", scannerCardId, true, getString(R.string.send_data))
            }
            R.id.notification_bell_icon -> {
                AppUtils.openCardFragment(this, NotificationDataFragment(), "Notifications", null, false, null)
            }
            R.id.linear_card_invitation -> {
                openCardInvitation(v)
                AppUtils.setAccessibilityDescription(mLayoutViewInvitation, "" + getString(R.string.view_invitations_caps_word) + "" + getString(R.string.button))
            }
            R.id.linear_add_card -> {
                openAddCardSearchFragment(v)
                AppUtils.setAccessibilityDescription(mLayoutAddCard, "" + getString(R.string.search_institution) + "" + getString(R.string.button))
            }
            R.id.linear_add_card_top -> {
                dashboardController.hideToolbar(toolbar, menuItem, mLinearTopHeader, false)
                AppUtils.openFragmentNoExtras(OrganisationSearchFragment(), this, "Search Directory")
            }
        }
    }
}
