package com.dorbedex.dorbedex

import app.dashboard.CardIndicatorAdapter
import app.dashboard.CardPagerAdapter2
import android.content.Context
import android.content.res.Configuration
import android.database.DataSetObserver
import android.os.Build
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import app.model.user.AuthPresenter
import com.horizontal.swiperefresh.SwipeRefreshLayout
import com.utilities.CustomViewPager
import app.database.IdeeDatabaseHelper
import helpers.CardSettings
import helpers.DashboardLayoutHelper
import app.idcard.IdCardController
import app.idcard.RefreshTokenHandler
import app.card.issue.CardEventListener
import app.model.Country
import app.account.Card
import rb.NotificationRepository
import app.account.SharedPreferenceData
import app.cardinfo.CardInfoPresenter
import app.region.EmailRegistrationApi
import app.region.RegistrationApi
import app.idcard.SyncUserDataHandler
import app.util.AppUtils
import app.util.DeviceIdProvider
import app.util.IndexChangeListener
import app.util.LoadingDialog
import app.util.OrientationManager
import java.util.Timer
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.fragment.app.DialogFragment

class DashboardNativeActivity : BaseActivity2(), View.OnClickListener, CardEventListener,
    IndexChangeListener {

    private var drawerToggle: ActionBarDrawerToggle? = null
    private var headerImage: ImageView? = null
    private var coordinatorLayout: CoordinatorLayout? = null
    private var bottomBarLayout: RelativeLayout? = null
    private var cardAdapter: CardPagerAdapter2? = null
    private var imageViewIntegrate: ImageView? = null
    private var layoutDataWipe: RelativeLayout? = null
    private var relativeLayoutAddCard: RelativeLayout? = null
    private var relativeLayoutScan: RelativeLayout? = null
    private var relativeLayoutNotification: RelativeLayout? = null
    private var relativeLayoutSettings: RelativeLayout? = null
    private var mTopHeaderText: TextView? = null
    private var cardInvitationCountText: TextView? = null
    var progressDialog: LoadingDialog? = null
    private var textViewAddCard: TextView? = null
    private var textViewScan: TextView? = null
    private lateinit var databaseHelperDashBoardInfo: IdeeDatabaseHelper
    private var textViewNotification: TextView? = null
    private var textViewSettings: TextView? = null
    private var menuItem: MenuItem? = null
    private var textViewTitle: TextView? = null
    private var textViewRegion: TextView? = null
    private var selectedRegion: String? = null
    private var textViewNoCard: TextView? = null
    private var frameLayoutContainer: FrameLayout? = null
    private var selectedCardIndex: Int = 0
    private var imageViewNotification: ImageView? = null
    private var hasCards: Boolean = false
    private var isCardsLoaded: Boolean = false
    private var imageViewSettings: ImageView? = null
    private var isCardListLoaded: Boolean = false
    private lateinit var recyclerView: RecyclerView
    private var isFirstLoad: Boolean = false
    private var isNetworkReady: Boolean = false
    private var isCardInfoEvent: Boolean = false
    private var cardSelectionPending: Boolean = false
    private var isDataLoaded: Boolean = false
    private var dataLoadStarted: Boolean = false
    private var isSettingsIntent: Boolean = false
    private var orientation: OrientationManager.Orientation? = null
    private var isRefreshing: Boolean = false
    private var isRegionSwitched: Boolean = false
    private var isPaused: Boolean = false
    private var emailSelectionPopup: RelativeLayout? = null
    private var isMenuCreated: Boolean = false
    private var listViewRegions: ListView? = null
    private var isDrawerOpen: Boolean = false
    private var textViewEmpty: TextView? = null
    private var isPopupShown: Boolean = false
    private var isResumedOnce: Boolean = false
    private var isTokenRefreshed: Boolean = false
    private var isSyncing: Boolean = false
    private var selectedCardIndex2: Int = 0
    private lateinit var toolbar: Toolbar
    private lateinit var viewPagerDashboardCard: CustomViewPager
    private lateinit var linearLayoutViewPager: LinearLayout
    private var linearLayoutBottomBar: LinearLayout? = null
    private var linearLayoutHeader: LinearLayout? = null
    private lateinit var linearNoAddedCard: LinearLayout
    private var bottomNavGrid: LinearLayout? = null
    private var linearLayoutRegion: LinearLayout? = null
    private var linearLayoutMenu: LinearLayout? = null
    private var timer: Timer? = null
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private var isTimerRunning: Boolean = false
    private var imageViewAddCard: ImageView? = null
    private var imageViewScan: ImageView? = null
    private var drawerToggleDelegate: ActionBarDrawerToggle.Delegate? = null
    private var imageViewProfile: ImageView? = null
    private var isPagerReady: Boolean = false
    private val requestParams = HashMap<String, Any>()
    private var cards = ArrayList<Card>()
    private val visibleCards = ArrayList<Card>()
    private var cardInfoPresenter = CardInfoPresenter()
    private var idCardController = IdCardController()
    private var notificationRepository = NotificationRepository()
    private var refreshTokenHandler = RefreshTokenHandler()
    private var syncUserDataHandler = SyncUserDataHandler()
    private var authPresenter = AuthPresenter()
    private var cardSettings = CardSettings()
    private var sharedPreferenceData = SharedPreferenceData()
    private var countries = ArrayList<Country>()
    private var layoutHelper = DashboardLayoutHelper()
    private var currentCardId: String = ""
    private val registrationApi = RegistrationApi()
    private val emailRegistrationApi = EmailRegistrationApi()
    private var defaultRegion: String = ""
    private var regionName: String = ""
    private var customerEmailId: String = ""
    private var ssoId: String = ""
    private val placeholderMap = HashMap<String, Any>()

    companion object {

        // Held in the companion object, so the value is shared by every instance of this activity
        // in the process.
        private var dashboardVisible: Boolean = false

        // Walks the whole fragment tree depth-first, so fragments nested in child managers are
        // reached as well. An empty fragment list ends that branch of the recursion.
        fun refreshFragments(fragmentManager: FragmentManager) {
            val fragments = fragmentManager.fragments
            for (fm in fragments) {
                if (fm is DialogFragment) {
                    fm.dismiss()
                }
                refreshFragments(fm.childFragmentManager)
            }
        }

        fun isVisible(): Boolean {
            return dashboardVisible
        }

        fun setVisible(visible: Boolean) {
            dashboardVisible = visible
        }
    }

    private fun resetToDefaultRegion() {
        // The current region is blanked before the default region is read, so later lookups fall
        // back to the default.
        sharedPreferenceData.putString(this, "CURRENT_REGION", "")
        val region: String = sharedPreferenceData.getString(this, "DEFAULT_REGION")
        // Runs only after a region change has been flagged. The flag is cleared afterwards, so the
        // reload happens once per change.
        if (AppState.getInstance()!!.isRegionChanged) {
            val regionCards = databaseHelperDashBoardInfo.getCards(region)
            showRegionCards(this)
            AppState.getInstance()!!.isRegionChanged = false
            if (regionCards == null) {
                layoutHelper.setCardsVisible(linearLayoutViewPager, linearNoAddedCard, false)
            } else {
                layoutHelper.setCardsVisible(linearLayoutViewPager, linearNoAddedCard, true)
            }
            if (regionCards != null && regionCards.length() == 0) {
                layoutHelper.setCardsVisible(linearLayoutViewPager, linearNoAddedCard, false)
            } else {
                layoutHelper.setCardsVisible(linearLayoutViewPager, linearNoAddedCard, true)
            }
        }
    }

    private fun sendDeviceRecord(
        context: Context,
        appName: String?,
        region: String?,
        baseUrl: String?,
        statusKey: String?,
        featureKey: String?,
        recordType: String?,
        dataKey: String?
    ) {
        // The default region is read from preferences at call time, separately from the region
        // argument. Device model and manufacturer come from Build.
        cardSettings.start(
            context,
            appName,
            region,
            baseUrl,
            Build.MODEL,
            Build.MANUFACTURER,
            statusKey,
            featureKey,
            recordType,
            dataKey,
            DeviceIdProvider().getDeviceId(this),
            sharedPreferenceData.getString(context, "DEFAULT_REGION")
        )
    }

    private fun migrateRegionInfo() {
        val migratedInfo: Map<*, *> = sharedPreferenceData.getMap(this, "MIGRATED_INFO")
        for (entry in migratedInfo.entries) {
            // Keys and values are cast to String?, so a non-string entry in the stored map throws
            // ClassCastException.
            val key = entry.key as String?
            val value = entry.value as String?

            if (value == sharedPreferenceData.getString(this, "DEFAULT_REGION")) {
                // Only entries whose value equals the default region and whose key is one of the
                // user's regions are sent.
                if (databaseHelperDashBoardInfo.userRegions.contains(key)) {
                    sendMigrationInfo(key, value)
                }
            }
        }
    }

    private fun setupViewPager() {
        // A factor above 1 slows page-change animations, here to 1.5 times the normal duration.
        viewPagerDashboardCard.setScrollDurationFactor(1.5)

        // The notification popup is offered only when no device token is stored, no fragment is
        // attached, and this is not the first load.
        if (AppUtils.isNullOrEmpty(
                sharedPreferenceData.getString(this, "DEVICE_NOTIFICATION_TOKEN"
                )
            )
        ) {
            val fragments = supportFragmentManager.fragments
            if (fragments.size == 0 && !isFirstLoad) {
                showNotificationPopupIfNeeded()
            }
        }

        cardAdapter = CardPagerAdapter2(
            this, cards, this, this,
            false, false, currentCardId
        )

        updateHeaderTitle()
        viewPagerDashboardCard.adapter = cardAdapter
        refreshCardIndicators()
        try {
            // The stored widget card id is matched case-insensitively, and the first match wins.
            // Any exception here is swallowed, which leaves the pager on its default page rather
            // than failing setup.
            if (cardSelectionPending) {
                val size = cards.size

                for (i in 0 until size) {
                    if (cards[i].cardId.equals(
                            sharedPreferenceData.getString(this, "ID_CARD_WIDGETS_CARD_ID"),
                            true
                        )
                    ) {
                        selectedCardIndex2 = i
                        onCardIndexChanged(i)
                        break
                    }
                }
            }
        } catch (e: Exception) {

        }

        // The indicator list always starts with index 0 highlighted, even when a widget card was
        // selected above.
        setupRecyclerAdapter(0, cards)

        // Reapplies the selected index every time the adapter's data changes, so the indicator
        // list follows the pager after reloads.
        cardAdapter?.registerDataSetObserver(object : DataSetObserver() {
            override fun onChanged() {
                super.onChanged()
                updateCardIndex(selectedCardIndex, cards)
            }
        })

        // Large and extra-large screens get side padding so neighbouring cards peek in
        when (resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) {
            Configuration.SCREENLAYOUT_SIZE_LARGE -> {
                configureViewPager(80)
            }
            Configuration.SCREENLAYOUT_SIZE_XLARGE -> {
                configureViewPager(180)
            }
        }
    }

    private fun configureViewPager(extraDp: Int) {
        val offsetDp = extraDp

        // The same padding is applied on the left and right. Normal and small screens never reach
        // this and keep the pager's default padding.
        viewPagerDashboardCard.clipToPadding = true
        viewPagerDashboardCard.pageMargin = AppUtils.dpToPxInt(this, 0)
        viewPagerDashboardCard.setPadding(
            AppUtils.dpToPxInt(this, offsetDp),
            0,
            AppUtils.dpToPxInt(this, offsetDp),
            0
        )

        // Keeps every page alive while there are at most 4 cards. For example, 3 cards give a
        // limit of 2. Above 4 cards the limit stays at 4. With 0 cards the value passed is -1.
        // Throws if the adapter has not been set, so setupViewPager assigns it before calling
        // this.
        if (cardAdapter!!.count <= 4) {
            viewPagerDashboardCard.offscreenPageLimit = cardAdapter!!.count - 1
        } else {
            viewPagerDashboardCard.offscreenPageLimit = 4
        }
    }

    private fun setupRecyclerAdapter(selectedIndex: Int, cardList: ArrayList<Card>) {
        // visibleCards is reused across calls, so it is cleared before copying. Passing
        // visibleCards itself as cardList would empty it before the copy.
        visibleCards.clear()
        visibleCards.addAll(cardList)

        // The indicator adapter gets visibleCards, not the caller's list, so later changes to
        // cardList do not reach it until this runs again.
        val recyclerAdapter = CardIndicatorAdapter(this, visibleCards, selectedIndex, this)
        recyclerView.adapter = recyclerAdapter
    }
}
