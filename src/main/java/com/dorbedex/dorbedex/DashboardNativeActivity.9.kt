package com.dorbedex.dorbedex

import app.dashboard.CardPagerAdapter2
import android.annotation.SuppressLint
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import cardsteps.BaseFragment
import app.card2.CardFormFragment
import cardsteps.CheckCardExistsFragment
import app.card2.CreateCardAddSignatureFragment
import app.card2.CreateCardConfirmInfoFragment
import app.card2.CreateCardUploadPhotoFragment
import com.horizontal.swiperefresh.SwipeRefreshLayout
import com.utilities.CustomViewPager
import app.idcard.DashboardErrorEvent
import app.idcard.IdCardController
import app.idcard.SyncResult
import app.database.IdeeDatabaseHelper
import io.id123.unionid.R
import app.card.issue.CardEventListener
import app.card.issue.CardIssueResult
import app.card.issue.CardResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import navigation.DashboardFragmentListener
import app.util.ErrorLogger
import app.account.Card
import rb.MetaResponseWrapper
import rb.MetaResult
import com.squareup.otto.Subscribe
import app.model.Organization
import app.account.SharedPreferenceData
import app.region.ErrorResult
import app.region.ErrorStatus
import app.region.RegistrationHolder
import app.util.MessageDialog
import app.util.AppUtils
import app.util.ErrorMessages
import app.util.IndexChangeListener
import utils.LoadingState
import app.util.OrientationManager
import utils.ProfileNotificationHelper
import app.util.UpdateDialogCallback
import java.util.ArrayList
import java.util.HashMap

class DashboardNativeActivity : BaseActivity2(), View.OnClickListener, CardEventListener, IndexChangeListener {

    private lateinit var coordinatorLayout: CoordinatorLayout
    private var menuItem: MenuItem? = null
    private lateinit var mButtonNotificationBellIcon: ImageView
    private lateinit var mButtonOpenCard: ImageView
    private var awaitingCardDetail = false
    private var isNetworkReady = false
    private var cardServerRequested = false
    private var cardListener: OrientationManager.Listener? = null
    private var cardsReady = false
    private var isCardsLoaded = false
    private lateinit var toolbar: Toolbar
    private lateinit var parentErrorLayout: RelativeLayout
    private lateinit var viewPagerDashboardCard: CustomViewPager
    private lateinit var linearLayoutViewPager: LinearLayout
    private lateinit var linearNoAddedCard: LinearLayout
    private lateinit var mLinearLayoutProfileNotification: LinearLayout
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var databaseHelperDashBoardInfo: IdeeDatabaseHelper
    private var cards: ArrayList<Card> = ArrayList()
    private var sharedPreferenceData: SharedPreferenceData = SharedPreferenceData()
    private var cardPagerAdapter: CardPagerAdapter2? = null

    private var dashboardController: IdCardController = IdCardController()
    private var currentRegion = ""
    private var currentCardAction = ""

    private val extraValues = HashMap<String, Any>()

    companion object {
        // Walks the whole fragment tree depth first. Every DialogFragment at any depth gets dismiss(),
        // and the children of a dialog are visited too.
        fun refreshFragments(manager: FragmentManager) {
            val fragments: List<Fragment> = manager.fragments
            for (fragment in fragments) {
                if (fragment is DialogFragment) {
                    fragment.dismiss()
                }
                refreshFragments(fragment.childFragmentManager)
            }
        }

        var isDashboardVisible = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any region remembered from an earlier session is cleared before the dashboard is built.
        sharedPreferenceData.removeValue(this, "CURRENT_REGION")
        AppUtils.applyAppSettings(this, sharedPreferenceData)
        // Screenshots are blocked everywhere except in staging builds
        if (applicationContext.packageName.contains("staging", true)) {
            if (!applicationContext.packageName.contains("stage", true)) {
                window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
            }
        } else {
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        }
        setContentView(R.layout.activity_native_dashboard)
        initViews()
        updateHeaderTitle()
        initSharedPreferences()
        BaseActivity2.setCurrentActivity("com.dorbedex.dorbedex.DashboardNativeActivity")
        dashboardController = IdCardController()
        dashboardController.setupToolbar(this, toolbar)
        initDashboard(this)
        supportFragmentManager.addOnBackStackChangedListener(DashboardFragmentListener(this))
        ProfileNotificationHelper(mLinearLayoutProfileNotification).setOnItemClickListener { view, item ->
            onProfileNotificationClicked(view, item)
        }
        setupCardPager()
        sendDashboardRequest()
        startDeviceInfoThread()
        val announcement: String
        // The position text is used only with two or more cards, because `cards.size - 1 > 0`
        // needs at least 2. With 1 card the generic dashboard text is announced. With 3 cards the
        // first card's name and title are announced with position 1 and the adapter's card count.
        if (cards.size > 0 && cards.size - 1 > 0) {
            announcement = getString(R.string.cards_position, getString(R.string.app_name), cards[0].cardName,
                cards[0].cardTitle, 1, cardPagerAdapter!!.cardCount)
        } else {
            announcement = getString(R.string.cards_dashboard, getString(R.string.app_name),
                getString(R.string.dashboard_desc))
        }
        viewPagerDashboardCard.announceForAccessibility(announcement)
        scheduleDelayedRefresh()
        // The refresh runs on a background dispatcher, so it must not touch views directly.
        lifecycleScope.launch(Dispatchers.Default) {
            refreshDashboard()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Create the menu
        menuInflater.inflate(R.menu.activity_dashboard, menu)
        // Return true
        return true
    }

    @Subscribe
    fun onDashboardDataErrorEvent(errorEvent: DashboardErrorEvent?) {
        try {
            // With no regions stored there is nothing to show. The dialog's positive action closes
            // every activity in the task through finishAffinity().
            if (databaseHelperDashBoardInfo.regions.size == 0) {
                MessageDialog(this, resources
                    .getString(R.string.force_relonch_msg),
                    resources.getString(R.string.close_app), object : UpdateDialogCallback {
                        override fun onResult(pos: Int, title: String?, message: String?, organization: Organization?) {
                            TODO("Not yet implemented")
                        }

                        override fun onNegative() {
                            TODO("Not yet implemented")
                        }
                        override fun onPositive() {
                            finishAffinity()
                        }

                        override fun onMessage(box: CharSequence?) {
                            TODO("Not yet implemented")
                        }
                    })
                return
            }
            // The empty-regions check runs first, so with no stored regions the relaunch dialog is
            // shown even while a load is in progress.
            if (isNetworkReady || LoadingState.isDashboardLoading) return
        } catch (e: Exception) {
            ErrorLogger.logError(e)
            return
        }
        try {
            dashboardController.loadDashboardCards(this, linearLayoutViewPager,
                linearNoAddedCard, parentErrorLayout, false,
                mButtonOpenCard, errorEvent, databaseHelperDashBoardInfo,
                sharedPreferenceData, this, coordinatorLayout)
            // The loading flag is cleared only when loadDashboardCards returns normally. If it
            // throws, the flag stays set and later error events stop at the check above.
            LoadingState.isDashboardLoading = false
        } catch (ignored: Exception) {
        }
    }

    @Subscribe
    fun onDashboardDataResponseEvent(mDashboardResponseEvent: SyncResult) {
        parentErrorLayout.visibility = View.GONE
        sharedPreferenceData.putString(this, "CARD_LAST_SYNCED", AppUtils.currentTimeSeconds())
        // The error layout is hidden and the last-sync time is stored before this check, so they
        // are recorded even when the response is not processed.
        if (isNetworkReady) return
        if (mDashboardResponseEvent.response.status.isSuccess) {
            AppState.getInstance()?.setDarkMode(true)
        } else {
            AppState.getInstance()?.setDarkMode(false)
            // A failed response is processed only while at least one fragment is attached. With
            // none, only the dark-mode flag changes.
            if (supportFragmentManager.fragments.size <= 0) return
        }
        val region = mDashboardResponseEvent.region
        processDashboardResponse(mDashboardResponseEvent, this, this, region)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The timers are cancelled here so they stop firing once the activity is gone.
        swipeRefreshLayout.setAcceptEvents(false)
        if (cardListener != null) {
            OrientationManager.getInstance().removeListener(cardListener)
        }
        if (cardPagerAdapter != null) {
            cardPagerAdapter!!.refreshTimer?.cancel()
            cardPagerAdapter!!.hologramTimer?.cancel()
        }
        cancelRefreshTimer()
    }


    @Subscribe
    fun onGetRegionsRegistrationErrorServerEvent(errorEvent: ErrorStatus?) {
    }

    @Subscribe
    fun onGetRegionsRegistrationSuccessServerEvent(registrationsEvent: RegistrationHolder?) {
        run {
            val userRegions = ArrayList<String>()
            try {
                // Any status other than "success" leaves the whole block. Nothing is pruned and
                // the region list is not saved, but the fragment check below still runs.
                if (registrationsEvent!!.registrationBody.status != "success") return@run
                for (region in registrationsEvent.registrationBody.regions!!) {
                    region.regionName?.let { userRegions.add(it) }
                    val userEmail = databaseHelperDashBoardInfo.getUserEmail(region.regionName)
                    if (userEmail != "") {
                        val emails: ArrayList<String> = ArrayList<String>()
                        // A null users list or a null email throws. The catch below then skips the
                        // pruning pass and the saving of the list as well.
                        for (user in region.users!!) {
                            emails.add(user.email!!)
                        }
                        // If the email stored for this region is not among the region's users,
                        // that region's dashboard user rows are dropped. An empty stored email
                        // skips the check.
                        if (!emails.contains(userEmail)) {
                            databaseHelperDashBoardInfo.deleteByRegion("iDeeDashboardUserInfo", region.regionName)
                        }
                    }
                }
            } catch (ignored: Exception) {
                return@run
            }
            try {
                // Check if databaseHelperDashBoardInfo has other regions
                val databaseUserRegions: ArrayList<String> = ArrayList<String>()
                val regions = databaseHelperDashBoardInfo.userRegions
                if (regions != null) {
                    databaseUserRegions.addAll(regions)
                }

                // Remove regions from databaseHelperDashBoardInfo if they are not in userRegions
                for (region in databaseUserRegions) {
                    if (!userRegions.contains(region)) {
                        databaseHelperDashBoardInfo.deleteByRegion("iDeeDashboardUserInfo", region)
                    }
                }
            } catch (ex: Exception) {
            }
            // Each step has its own try, so the region list is still saved when the pruning pass
            // fails.
            try {
                sharedPreferenceData.putList(Id123Application.getAppContext(), "USER_REGION_LIST", userRegions)
            } catch (ex: Exception) {
            }
        }

        if (supportFragmentManager.fragments.size == 0) onRegionRegistrationsResponse(registrationsEvent!!)
    }



    @Subscribe
    fun onIssueCardServerErrorEvent(issueCardErrorEvent: CardIssueResult) {
        // Only a request this screen is waiting for is handled. The flag is cleared first, so a
        // second result for the same request is ignored.
        if (awaitingCardDetail) {
            awaitingCardDetail = false
            try {
                AppUtils.showSnackbarOnLayout(coordinatorLayout, issueCardErrorEvent.errors[0].message, true)
            } catch (ignored: Exception) {
            }
        }
    }

    @Subscribe
    fun onIssueCardServerEvent(issueCardResponseEvent: CardResult) {
        if (awaitingCardDetail) {
            awaitingCardDetail = false
            if (issueCardResponseEvent.issueCardResponse.status.equals("success", ignoreCase = true)) {
                // The card id is stored as the region code before the next step is chosen, and
                // every branch below relies on it.
                AppState.getInstance()?.setRegionCode(issueCardResponseEvent.issueCardResponse.card.cardId)
                val fragment: BaseFragment
                val tag: String
                val args: Bundle
                // nextStepAction is compared without regard to case. An action not listed here
                // returns without opening any step.
                if (issueCardResponseEvent.issueCardResponse.nextStepAction.equals("check-card-exists", ignoreCase = true)) {
                    fragment = CheckCardExistsFragment()
                    tag = CheckCardExistsFragment.FRAGMENT_TAG
                    args = Bundle()
                } else if (issueCardResponseEvent.issueCardResponse.nextStepAction.equals("create-card", ignoreCase = true) ||
                    issueCardResponseEvent.issueCardResponse.nextStepAction.equals("update-card", ignoreCase = true)) {
                    fragment = CardFormFragment()
                    tag = CardFormFragment.CONFIRMATION_SCREEN_NAME
                    args = Bundle()
                } else if (issueCardResponseEvent.issueCardResponse.nextStepAction.equals("upload-photo", ignoreCase = true)) {
                    fragment = CreateCardUploadPhotoFragment()
                    tag = CreateCardUploadPhotoFragment.CARD_STEP_TAG
                    args = Bundle()
                } else if (issueCardResponseEvent.issueCardResponse.nextStepAction.equals("confirm-update", ignoreCase = true)) {
                    // An editable card whose design has a signature goes straight to the signature
                    // step instead of the confirm-info step.
                    if (issueCardResponseEvent.issueCardResponse.card.cardEditable &&
                        issueCardResponseEvent.issueCardResponse.card.cardDesign.signature) {
                        AppState.getInstance()?.setRegionCode(issueCardResponseEvent.issueCardResponse.card.cardId)
                        AppUtils.openCardFragmentNoCardName( CreateCardAddSignatureFragment(), this, CreateCardAddSignatureFragment.STEP_TAG, Bundle(), 0, null, null,
                            issueCardResponseEvent.issueCardResponse.card, issueCardResponseEvent.issueCardResponse.card.cardTitle,false, false,true)
                        return
                    }
                    fragment = CreateCardConfirmInfoFragment()
                    tag = CreateCardConfirmInfoFragment.fragmentTag
                    args = Bundle()
                } else {
                    return
                }
                AppUtils.openCardFragmentFirstStep(fragment, this, tag, args, 0, null, null,
                    issueCardResponseEvent.issueCardResponse.card, issueCardResponseEvent.issueCardResponse.card.cardTitle, false,
                    issueCardResponseEvent.issueCardResponse.card.isEditMode, true, true)
            }
        }
    }

    @Subscribe
    fun onNotificationMetaDataErrorEvent(notificationErrorEvent: MetaResult) {
        // The PIN prompt flag is reset on every metadata error, skippable or not.
        AppState.getInstance()!!.setPinPromptShown(false)
        val skippableErrorCodes = ErrorMessages().skippableErrorCodes
        val isErrorSkippable = skippableErrorCodes.contains(notificationErrorEvent.errorCode)
        if (isErrorSkippable) {
            val successDashboard = sharedPreferenceData.getString(this, "SUCCESS_DASHBOARD")
            // A skippable code logs the user out only if a dashboard was loaded successfully
            // before. Otherwise it falls through to the snackbar.
            if (successDashboard.isNotEmpty()) {
                AppUtils.handleLogoutByMessage(this, sharedPreferenceData,
                    notificationErrorEvent.errorCode, notificationErrorEvent.errorMessage)
                return
            }
        }
        AppUtils.showSnackbarOnLayout(coordinatorLayout,
            ErrorMessages.getErrorMessage(this, notificationErrorEvent.errorCode,
                notificationErrorEvent.errorMessage), true)
    }

    @Subscribe
    fun onNotificationMetaDataErrorEvent(regionMetaDataErrorEvent: ErrorResult) {
        AppState.getInstance()!!.setPinPromptShown(false)
        val skippableErrorCodes = ErrorMessages().skippableErrorCodes
        val isErrorSkippable = skippableErrorCodes.contains(regionMetaDataErrorEvent.errorCode)
        if (isErrorSkippable) {
            val successDashboard = sharedPreferenceData.getString(this, "SUCCESS_DASHBOARD")
            if (successDashboard.isNotEmpty()) {
                AppUtils.handleLogoutByMessage(this, sharedPreferenceData,
                    regionMetaDataErrorEvent.errorCode, regionMetaDataErrorEvent.errorMsg)
                return
            }
        }
        AppUtils.showSnackbarOnLayout(coordinatorLayout,
            ErrorMessages.getErrorMessage(this, regionMetaDataErrorEvent.errorCode,
                regionMetaDataErrorEvent.errorMsg), true)
    }

    @SuppressLint("SetTextI18n")
    @Subscribe
    fun onNotificationMetaDataResponseEvent(notificationMetaDateResponseEvent: MetaResponseWrapper) {
        if (notificationMetaDateResponseEvent.response.status.equals("success", ignoreCase = true)) {
            if (notificationMetaDateResponseEvent.response.unreadCount != null) {
                val numberOfNotification: Int =
                    Integer.valueOf(notificationMetaDateResponseEvent.response.unreadCount!!.unreadCount!!)
                if (numberOfNotification > 0) {
                    mButtonNotificationBellIcon.setImageDrawable(VectorDrawableCompat.create(resources,
                        R.drawable.ic_ic_notification_active, null))
                } else {
                    mButtonNotificationBellIcon.setImageDrawable(VectorDrawableCompat.create(resources,
                        R.drawable.ic_ic_notification_inactive, null))
                }
            }
            // The dashboard is requested again only when no fragment is on screen and the server
            // reports a change. The PIN prompt flag records which case applied.
            if (supportFragmentManager.fragments.size == 0 &&
                notificationMetaDateResponseEvent.response.dashboardUpdated == true) {
                AppState.getInstance()!!.setPinPromptShown(true)
                sendDashboardRequest()
            } else {
                AppState.getInstance()!!.setPinPromptShown(false)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow behaves the same as the back button.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Keeps a reference to the settings item each time the menu is prepared.
        menuItem = menu.findItem(R.id.setting_menu_item)
        return super.onPrepareOptionsMenu(menu)
    }
}
