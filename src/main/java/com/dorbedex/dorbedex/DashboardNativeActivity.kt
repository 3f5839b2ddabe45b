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
import android.annotation.SuppressLint
import android.os.Handler
import android.os.Parcelable
import androidx.viewpager.widget.ViewPager
import app.idcard.SyncService
import io.id123.unionid.R
import app.model.user.AuthView
import app.card2.NotificationDataFragment
import app.card2.NotificationDetailFragment
import app.card2.PushNotificationFragment
import app.card2.SettingsFragment
import android.database.ContentObserver
import android.os.AsyncTask
import android.os.Bundle
import android.provider.Settings
import app.idcard.LoadingView
import app.idcard.SyncResult
import com.dorbedex.dorbedex.AppState
import app.util.ErrorMessages
import app.dashboard.CardPagerAdapter
import app.dashboard.EmailPopupListAdapter
import app.model.user.EventBusProvider
import app.card2.RegionLoginFragment
import app.network.model.ValueHolder
import app.analytics.Analytics
import java.util.TimerTask
import timber.log.Timber
import analytics.AnalyticsSetup
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationManagerCompat
import app.util.ErrorLogger
import app.model.Organization
import app.util.CardAnimationHelper
import app.util.CountryUtils
import app.util.DateUtils
import app.util.MessageDialog
import util.PushState
import app.util.RateAppHelper
import app.util.UpdateChecker
import app.util.UpdateDialogCallback
import app.widget.CardWidgetUpdater
import java.util.ArrayList
import java.util.HashMap
import com.google.gson.GsonBuilder
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import app.card.CardField
import app.card.issue.CardSubmitter
import security.RootDetector
import app.migration.MigrationInfo
import app.migration.MigrationRequest
import app.profile.ProfileUpdater
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import android.app.Activity
import app.card2.CardDetailFragment3
import app.card2.CardDetailFillFormFragment
import app.card2.CardFeedbackTermsFragment
import app.card2.RegionSwitchFragment
import app.image.ImageLoader
import util.OnSwipeTouchListener
import androidx.core.view.ViewCompat
import account.AccountManager
import app.card2.CreateCardUploadPhotoFragment
import app.card2.HelpContactInfoFragment
import app.card2.VerifyEmailChangeFragment
import app.region.MigratedRegionsHolder
import app.region.RegistrationHolder
import app.network.ApiRequest
import app.card.issue.CardDetailErrorEvent
import app.cardinfo.CardInfoError
import app.cardinfo.CardInfoSuccess
import app.idcard.ErrorEvent
import app.idcard.SsoTokenRefresher
import app.idcard.SsoTokenResult
import app.jwt.JwtHelper
import app.card2.OrganisationSearchFragment
import app.card2.OrganizationResultFragment
import app.card2.ProfileFragment
import app.ui.SsoResultFragment
import com.obmeren.view.BarCodeScannerActivity
import com.squareup.otto.Subscribe
import android.view.Menu
import android.view.WindowManager
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.card2.BaseFragment
import app.card2.CardEditFragment
import app.card2.CreateCardSecurityQuestionsFragment
import app.card2.CreateCardAddSignatureFragment
import app.card2.CardCreateFragment
import app.idcard.DashboardErrorEvent
import app.card.issue.CardIssueResult
import app.card.issue.CardResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import navigation.DashboardFragmentListener
import rb.MetaResponseWrapper
import rb.MetaResult
import app.region.ErrorResult
import app.region.ErrorStatus
import utils.LoadingState
import app.account.UserProfile
import app.card2.CardInfoFragment
import app.card2.CardInvitationFragment
import app.idcard.SyncErrorEvent
import app.idcard.SyncSuccessEvent
import app.idcard.RefreshErrorEvent
import app.idcard.RefreshSuccessEvent
import app.idcard.SyncFailureEvent
import app.idcard.UserDataHolder
import app.profile.ApiError
import app.profile.ProfileDataHolder
import app.region.RegionMetaHolder

/**
 * Dashboard screen that pages through the user's cards and reacts to card events and index
 * changes. initDashboard expects every lateinit view to be bound before it runs.
 *
 * Dashboard screen that shows the user's cards in a pager and handles pull-to-refresh, auto-rotate
 * tracking, offline expiry checks and the email picker used for region login.
 *
 * Dashboard screen. It handles its own clicks and receives card-issue callbacks and index changes
 * through the listener interfaces it implements.
 */
class DashboardNativeActivity : BaseActivity2(), View.OnClickListener, CardEventListener,
    IndexChangeListener {

    private var drawerToggle: ActionBarDrawerToggle? = null
    private lateinit var headerImage: ImageView

    private lateinit var coordinatorLayout: CoordinatorLayout
    private lateinit var bottomBarLayout: FrameLayout
    /**
     * Adapter for the card pager; each setupViewPager call creates a new one, and it stays null
     * until the first call, which is why most uses go through ?. or a null check.
     */
    private var cardAdapter: CardPagerAdapter2? = null
    private var imageViewIntegrate: ImageView? = null
    private var layoutDataWipe: RelativeLayout? = null
    private lateinit var relativeLayoutAddCard: RelativeLayout
    private var relativeLayoutScan: RelativeLayout? = null
    private var relativeLayoutNotification: RelativeLayout? = null
    private var relativeLayoutSettings: RelativeLayout? = null
    private lateinit var mTopHeaderText: TextView
    private lateinit var cardInvitationCountText: TextView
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
    /**
     * Index of the page last selected in the pager. onPageSelected keeps it current, and the
     * open-card button, scannerCardId and the data-set observer's indicator rebuild all read it.
     */
    private var selectedCardIndex: Int = 0
    private var imageViewNotification: ImageView? = null
    private var hasCards: Boolean = false
    /**
     * When true, showProgress and showLoading show their dialog without the cached-card check, and
     * hideProgress clears it. requestCardCreation, handleToken and the profile-update path set it
     * before a card is added.
     */
    private var isCardsLoaded: Boolean = false
    private var imageViewSettings: ImageView? = null
    private var isCardListLoaded: Boolean = false
    private lateinit var recyclerView: RecyclerView
    /**
     * onLoginSuccess sets it to true and loadDashboardData to false. While it is true, the
     * notification popup is held back and handleCardsResponse records the card count as the
     * popup's baseline.
     */
    private var isFirstLoad: Boolean = false
    /**
     * onCardsLoaded sets it to true and updateDashboardState recomputes it. While it is true,
     * onDashboardDataResponseEvent and onDashboardDataErrorEvent return early, and
     * loadDashboardData and loadRegionIfNeeded skip startLinkCard.
     */
    private var isNetworkReady: Boolean = false
    private var isCardInfoEvent: Boolean = false
    /**
     * setupViewPager jumps to the card whose id is stored as ID_CARD_WIDGETS_CARD_ID only while
     * this is true. Clicks, card removal, pull-to-refresh and onIndexChanged clear it.
     */
    private var cardSelectionPending: Boolean = false
    private var isDataLoaded: Boolean = false
    /**
     * Marks that loadDashboardData or loadRegionIfNeeded started a load; handleCardsResponse reads
     * it in its no-card branch and resets it there.
     */
    private var dataLoadStarted: Boolean = false
    private var isSettingsIntent: Boolean = false
    private var orientation: Int? = null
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
    private lateinit var linearLayoutHeader: LinearLayout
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
    /**
     * Cards shown in the pager. initDashboard and handleCardsResponse replace the list object, and
     * setupViewPager hands the current list to a new CardPagerAdapter2, so code that changes the
     * list must rebuild or notify the pager.
     */
    private var cards = ArrayList<Card>()
    /**
     * List given to the indicator RecyclerView; setupRecyclerAdapter clears and refills it from
     * the pager's cards each time it builds a new CardIndicatorAdapter.
     */
    private val visibleCards = ArrayList<Card>()
    private var cardInfoPresenter = CardInfoPresenter()
    private var idCardController = IdCardController()
    private var notificationRepository = NotificationRepository()
    private var refreshTokenHandler = RefreshTokenHandler()
    private var syncUserDataHandler = SyncUserDataHandler()
    private var authPresenter = AuthPresenter()
    /**
     * Handler started by sendDeviceRecord; initDashboard replaces it with a fresh instance on
     * every run.
     */
    private var cardSettings = SyncUserDataHandler()
    private var sharedPreferenceData = SharedPreferenceData()
    private var countries = ArrayList<Country>()
    private var layoutHelper = DashboardLayoutHelper()
    /**
     * After onPageSelected it holds the selected card's id, but initDashboard and
     * onRegionMetaDataResponseEvent also store the pending invitation count in it as text, and
     * setupViewPager passes whatever it holds to CardPagerAdapter2.
     */
    private var currentCardId: String = ""
    private val registrationApi = RegistrationApi()
    private val emailRegistrationApi = EmailRegistrationApi()
    /**
     * Region a migration points to, taken from the first migrated region in
     * onRegionRegistrationsResponse. The no-argument initDashboard writes it as DEFAULT_REGION,
     * and onSyncResponseEvent stores tokens under it.
     */
    private var defaultRegion: String = ""
    private var regionName: String = ""
    private var customerEmailId: String = ""
    private var ssoId: String = ""
    private val placeholderMap = HashMap<String, Any>()
    private lateinit var tUserName: TextView
    private lateinit var imageUserPhoto: ImageView
    private lateinit var errorCardNotAvailText: TextView
    private lateinit var mCardInvitationCount: TextView
    private var isAnimating = false
    /**
     * Passed as the sync handler to every startLinkCard and startLinkCardWithId call.
     */
    private var cardData = SyncService()
    /**
     * Passed to every startFetchCards call.
     */
    private var analyticsTracker = NotificationRepository()
    /**
     * Passed to submitCardDetails, both in initDashboard's delayed call and in the companion's
     * fetchCards.
     */
    private var cardDetailsRequest = RefreshTokenHandler()
    /**
     * Timer behind the offline-expiry check. startRefreshTimer creates it only while it is null,
     * and cancelRefreshTimer cancels and clears it.
     */
    private var refreshTimer: Timer? = null
    /**
     * While true, the orientation listener posts each new angle on the bus as a ValueHolder.
     * registerRotationListener sets it 100 ms after start unless cardsReady is already set, and
     * updateDashboardState clears it 100 ms after the back stack empties.
     */
    private var isCardDialogOpen: Boolean = false
    private var isAppRegister: Boolean = false
    /**
     * When set, the next selection of page 0 calls notifyDataSetChanged on the adapter and clears
     * it. The profile-update dialog also checks it when choosing to call startAddCard.
     */
    private var pageChangePending: Boolean = false
    private var countryList: ArrayList<Country> = arrayListOf()

    private val cardStateStore: EmailRegistrationApi = EmailRegistrationApi()
    /**
     * Instance flag. The companion has its own private cardsReady, which this name does not reach
     * from instance code. It is set after a push-notification deep link opens and after the back
     * stack empties.
     */
    private var cardsReady: Boolean = false
    /**
     * handleToken sets it when a deep-link token's e-mail is not yet linked and an
     * add-alternate-email request goes out. Together with isBackPressed it lets profile-update
     * events through, and several click paths clear it.
     */
    private var alternateEmailPending: Boolean = false
    private var dashboardUtils: IdCardController = IdCardController()
    private val extraValues = HashMap<String, Any>()
    private lateinit var mImageSettingButton: ImageView
    private lateinit var mIvRegionSetting: ImageView
    private lateinit var mLayoutAddCard: RelativeLayout
    private lateinit var emptyText: TextView
    private lateinit var mTextViewErrorPageSomethingMsg: TextView
    private lateinit var mTextViewErrorPageCardNotAvailMsg: TextView
    private lateinit var mTextViewErrorPageTryAgainMsg: TextView
    private var scannerCardId: String? = null
    private lateinit var mButtonOpenCard: ImageView
    private lateinit var mButtonNotificationBellIcon: ImageView
    /**
     * Marks that a server request started by the dashboard itself is in flight. showProgress and
     * hideProgress use it to decide whether cached cards keep the dialog hidden, the CardInfo
     * events fall back to it after cardInfoRequested, and removingCard requires it.
     */
    private var cardServerRequested = false
    /**
     * Orientation listener built once by registerRotationListener; the auto-rotate setting and the
     * back stack decide whether OrientationManager holds it.
     */
    private var cardListener: OrientationManager.OrientationListener? = null
    /**
     * Kept so onDestroy can unregister the observer that registerRotationListener registered.
     */
    private var rotationObserver: ContentObserver? = null
    private lateinit var relativeEmailSelectionPopup: RelativeLayout
    private lateinit var emailListView: ListView
    /**
     * scheduleDelayedRefresh sets it to true one second after onCreate; until then the scanner
     * button and onCardSelected do nothing.
     */
    private var isSearching = false
    private var cardPosition = 0
    private lateinit var linearProfile: android.widget.LinearLayout
    private lateinit var linearAddCardTop: LinearLayout
    private lateinit var mLayoutAddCardRootView: android.widget.LinearLayout
    private lateinit var mScannerButton: ImageView
    private var sessionStore = CardInfoPresenter()
    /**
     * Main controller for network and toolbar helpers; onCreate and resetController replace it
     * with a new IdCardController.
     */
    private var dashboardController = IdCardController()
    /**
     * Region whose e-mails setupEmailSelection lists and passes to RegionLoginFragment.
     */
    private var mRegionBeforeMigration = ""

    /**
     * Force-update dialog, kept so the next handleCardsResponse can dismiss it before deciding
     * whether to show a new one.
     */
    private var alertDialog: AlertDialog? = null
    /**
     * Tells handleCardsResponse either to reuse the current pager and only notify it (true) or to
     * rebuild it through setupViewPager (false). onLoginSuccess sets it to true, loadDashboardData
     * sets it from whether cards is empty, and handleCardsResponse clears it after use.
     */
    private var hasCards2 = false
    /**
     * handleDashboardResponse sets it when the response lists this device. handleCardsResponse
     * stores the profile and shows cards only while it is true, and logs the user out otherwise.
     */
    private var deviceMatched = false
    /**
     * When set, handleCardsResponse updates the widgets from index 0 with the raw response cards
     * and clears it.
     */
    private var widgetResetPending = false
    private var fullSyncInProgress = false
    /**
     * Selects the second branch of showProgress, hideProgress and showLoading. markUiReadyAndPost
     * and onActivateCardResponseEvent set it, and hideProgress clears it.
     */
    private var cardsActivated = false
    /**
     * Holds the DEFAULT_REGION that was in force before a migration; the no-argument initDashboard
     * sends it as the first argument of sendMigrationInfo.
     */
    private var currentCardTitle = ""
    private lateinit var alertUpdateText: TextView
    private lateinit var userNameText: TextView
    private lateinit var linearLayoutIndicators: LinearLayout
    private lateinit var mLinearLayoutProfileNotification: LinearLayout
    private lateinit var imageViewClose: ImageView
    private lateinit var addCardRootView: LinearLayout
    private lateinit var mLinearTopHeader: RelativeLayout
    private lateinit var mRelativeLayoutProfileImage: RelativeLayout
    private lateinit var btnCancel: TextView
    private lateinit var dashboardIcon: ImageView
    private val dataSource = EmailRegistrationApi()
    private lateinit var dialogPhoto: ImageView
    private lateinit var closeButton: TextView
    private lateinit var parentErrorLayout: RelativeLayout
    private lateinit var errorSomethingText: TextView
    private lateinit var errorTryAgainText: TextView
    private lateinit var mLayoutViewInvitation: RelativeLayout
    private lateinit var openCardButton: ImageView
    private var isViewReady = false
    private var isDataReady = false

	// Card Fragments
	private lateinit var addCardLayout: RelativeLayout
	private lateinit var invitationLayout: RelativeLayout
	/**
	 * Dialog that only showLoading uses; showProgress and hideProgress work on cardsListener
	 * instead.
	 */
	private var loadingDialog: LoadingDialog? = null
	private lateinit var mCardViewBottomBar: FrameLayout
	private var isLoadingCards = false
	private val cacheMap: HashMap<String, Any> = HashMap()
	private var backendHelper: AuthPresenter = AuthPresenter()
	private var pendingInvitationCount = ""
	private var alertBuilder: AlertDialog.Builder? = null
    private lateinit var statusText: TextView
    /**
     * onCardRefreshed sets it. While it is true, CardInfo success and error events go to the
     * card-issue handlers and not to the cardServerRequested ones.
     */
    private var cardInfoRequested = false
    private var whatNewDialogShown = false
    /**
     * One-shot flag set by onCardRefreshed: the next card-detail error or issue-card event is
     * handled and clears it, and later ones are ignored.
     */
    private var awaitingCardDetail: Boolean = false
    private var isCardSelectionPending = false
    private var notificationManager = AccountManager()
    /**
     * Copied from handleToken's id argument on the path without a deep link. Together with
     * alternateEmailPending it lets profile-update events through, and those handlers clear it.
     */
    private var isBackPressed = false
    /**
     * Same instance as cardAdapter after setupViewPager; onCreate's announcement and onDestroy's
     * cleanup read it.
     */
    private var cardPagerAdapter: CardPagerAdapter2? = null
    private var currentRegion = ""
    private var currentCardAction = ""
    /**
     * Loading dialog that showProgress shows and hideProgress dismisses; it is null until the
     * first show.
     */
    private var cardsListener: LoadingDialog? = null
    private var isActionPending = false
    private var profileImageView: ImageView? = null
    private var logoImageView: ImageView? = null

    private var shouldRedirectToLogin = false

    /**
     * The companion has no activity instance, so these helpers take it as a parameter.
     * Companion state is shared by every instance of this activity.
     * State kept here is shared by every instance and survives the activity being recreated while
     * the process lives.
     */
    companion object {

        /**
         * Backs isVisible and setVisible. Because it lives in the companion, the process holds a
         * single value for it.
         */
        private var dashboardVisible: Boolean = false

        /**
         * Walks the manager and, recursively, every child manager, dismissing each DialogFragment
         * and leaving other fragments in place. It runs before the notification popup opens and
         * when onCardsLoaded is called.
         */
        fun refreshFragments(fragmentManager: FragmentManager) {
            val fragments = fragmentManager.fragments
            for (fm in fragments) {
                if (fm is DialogFragment) {
                    fm.dismiss()
                }
                refreshFragments(fm.childFragmentManager)
            }
        }

        // The fragment back stack changed: the dashboard updates for what is now on top.
        @JvmStatic
        fun refreshDashboard(activity: DashboardNativeActivity) {
            activity.updateDashboardState()
        }

        fun isVisible(): Boolean {
            return dashboardVisible
        }

        fun setVisible(visible: Boolean) {
            dashboardVisible = visible
        }

        /**
         * Backs isDashboardVisible and setDashboardVisible.
         */
        var cardsRefreshing = false

        // Dismisses every dialog fragment of the manager and of all its child managers
        fun dismissAllDialogs(manager: FragmentManager) {
            for (fragment in manager.fragments) {
                if (fragment is DialogFragment) {
                    fragment.dismiss()
                }
                dismissAllDialogs(fragment.childFragmentManager)
            }
        }

        // Click handler that closes the e-mail selection popup
        private fun hideEmailSelectionPopup(activity: DashboardNativeActivity, view: View) {
            // Clears the pin-prompt flag before hiding the popup; hideEmailPopup does the same two
            // steps in the other order for the cancel button.
            AppState.getInstance()!!.setPinPromptShown(false)
            activity.relativeEmailSelectionPopup.visibility = View.GONE
        }

        // Marks the cards as activated and posts the delayed start
        private fun markUiReadyAndPost(activity: DashboardNativeActivity) {
            // cardsActivated switches showProgress and hideProgress to their second branch until
            // hideProgress clears it.
            activity.cardsActivated = true

            // A zero delay still defers finishDelayedStart until the current main-thread message,
            // here the rest of resetToDefaultRegion, has finished.
            Handler().postDelayed({
                finishDelayedStart(activity)
            }, 0)
        }

        // Posts the lock redirect and selects the current card index
        private fun finishDelayedStart(activity: DashboardNativeActivity) {
            // The lock redirect is deferred once more, while onIndexChanged runs at once, so the
            // pager is already on selectedCardIndex2 when redirectIfLocked checks the lock.
            Handler().postDelayed({
                redirectIfLocked(activity)
            }, 0)

            activity.onIndexChanged(activity.selectedCardIndex2)
        }

        /**
         * Backs isCardsRefreshing. Instance code that writes cardsReady reaches the instance field
         * instead.
         */
        private var cardsReady = false

        var isCardsRefreshing : Boolean
            get() = cardsReady
            /**
             * Gives Java callers a setter named setIsCardsRefreshing.
             */
            @JvmName("setIsCardsRefreshing")
            set(value) {
                cardsReady = value
            }


        /**
         * Submits card details only while hasCards is false. loadDashboardData schedules it two
         * seconds after a reload when stored tokens exist; loadRegionIfNeeded and
         * setButtonsEnabled set hasCards.
         */
        private fun fetchCards(context: DashboardNativeActivity)
        {
            val hasCards = context.hasCards
            if (!hasCards)
            {
                context.dashboardController.submitCardDetails(
                        context, context.coordinatorLayout,context.cardDetailsRequest,"unionid123",AppUtils.getVersionCodeName(context,false),
                    context.resources.getString(R.string.app_type), "unionid123",
                    context.databaseHelperDashBoardInfo.getAllTokens(),
                    context.sharedPreferenceData.getString(context, "USER_TOKEN"),
                    context.sharedPreferenceData.getString(context, "DEVICE_TOKEN"),
                    DeviceIdProvider().getDeviceId(context),
                    context.resources.getString(R.string.app_type),
                    Build.MODEL ,Build.MANUFACTURER, context.databaseHelperDashBoardInfo)
            }
        }

        /**
         * Shows the lock screen when KEY_IS_LOCKED equals IS_LOCKED, ignoring case. Any other
         * stored value leaves the screen as it is, and an open passcode screen stops it from
         * opening a second one.
         */
        private fun redirectIfLocked(context: DashboardNativeActivity)
        {
            //if PassCode screen is already opened then return without opening again
            if ( PassCodeActivity.isPrompShown)
                return

            val isLockedString = context.sharedPreferenceData.getString(context, "KEY_IS_LOCKED")
            val isLockedResult = isLockedString.equals("IS_LOCKED", true)
            if (isLockedResult) {
                // Puts the pager back on selectedCardIndex2 before the lock screen opens, so
                // unlocking returns to that card.
                context.viewPagerDashboardCard.currentItem= context.selectedCardIndex2
                AppUtils.showLockScreen(context, true,context.sharedPreferenceData)
            }
        }

        /**
         * Runs on the worker thread that startDeviceInfoThread starts. It writes into the
         * activity's extraValues map and logs the map as the DEVICE_INFO analytics event.
         */
        private fun sendDeviceInfo( context: DashboardNativeActivity)
        {
            val deviceProfile = RootDetector(context)

            // Sets the flag only when the device is rooted. A clean result never resets it to
            // false here.
            if (deviceProfile.isRooted()) {
                app.util.AppState.isDeviceSupported =
                    deviceProfile.isRooted()
            }

            context.extraValues["device-uuid"] = "android_id"
            // Country code of the configuration's primary locale, for example US for English
            // (United States).
            context.extraValues["country-locale"] = context.resources.configuration.locale.country
            Analytics.logEventParams(Analytics.DEVICE_INFO, context.extraValues)
        }

        /**
         * Sends the Firebase instance-id token to the server; a failed task or a null result sends
         * nothing. The values go to sendDeviceRecord by position: the version name fills appName,
         * the app type fills region and baseUrl, USER_TOKEN fills statusKey, DEVICE_TOKEN fills
         * recordType and the push token fills dataKey.
         */
        private fun sendDeviceToken(context: DashboardNativeActivity, task: Task<*>)
        {
            if (task.isSuccessful) {
                if (task.result != null) {
                    // The cast holds because fetchFirebaseToken, the only caller, passes a Task of
                    // InstanceIdResult.
                    val token = (task.result!! as InstanceIdResult).token
                    val baseUrl = AppUtils.getVersionCodeName(context, false)
                    val scopeKey = context.getString(R.string.app_type)
                    val projectNamePackageId = context.getString(R.string.app_type)
                   val userToken = context.sharedPreferenceData.getString(context, "USER_TOKEN")
                    val deviceToken=context.sharedPreferenceData.getString(context,"DEVICE_TOKEN")
                    context.sendDeviceRecord(
                        context,
                        baseUrl,
                        scopeKey,
                        projectNamePackageId,
                        userToken,
                        "unionid123",deviceToken,
                        token
                        )

                    AppUtils.printLog("device_token is:-", token)
                }
            }
        }


        /**
         * Reached from onSyncErrorEvent. With no cards it only calls setLoading(true), which marks
         * cardServerRequested; with cards it rebuilds the pager from the current list and checks
         * the lock again.
         */
        private fun updateDashboardState(context: DashboardNativeActivity)
        {
            if (context.cards.isNullOrEmpty())
            {
                context.setLoading(true)
            }
            else
            {
                context.setupViewPager()
                redirectIfLocked(context)
            }
        }

        /**
         * Handler for the cancel button, set in initViews.
         */
        private fun hideEmailPopup(context: DashboardNativeActivity, v: View)
        {
            context.relativeEmailSelectionPopup.visibility = View.GONE
            AppState.getInstance()!!.isPinPromptShown = false
        }


		/**
		 * Reads cardsRefreshing and not dashboardVisible; isVisible and setVisible work on the
		 * other flag.
		 */
		fun isDashboardVisible(): Boolean {
			return cardsRefreshing
		}

		fun setDashboardVisible(isVisible: Boolean) {
			cardsRefreshing = isVisible
		}
    }

    // After push notifications were accepted the dashboard is fetched again, so the device
    // token check in handleDashboardResponse runs.
    private fun loadCards() {
        loadDashboardData(false)
    }

    /**
     * Keeps selectedCardIndex in step with the pager and rebuilds the indicator with the new
     * position.
     */
    private fun onCardPageSelected(position: Int, cards: ArrayList<Card>) {
        selectedCardIndex = position
        setupRecyclerAdapter(position, cards)
    }

    /**
     * Returns the dashboard to DEFAULT_REGION after a region change. CURRENT_REGION is always
     * cleared; the rest runs only while AppState reports isRegionChanged, and it clears that flag.
     */
    private fun resetToDefaultRegion() {
        sharedPreferenceData.putString(this, "CURRENT_REGION", "")
        val region: String = sharedPreferenceData.getString(this, "DEFAULT_REGION")
        if (AppState.getInstance()!!.isRegionChanged) {
            val regionCards = databaseHelperDashBoardInfo.getCardFieldsJson(region)
            // Called before isRegionChanged is cleared; the steps it posts run only after this
            // method returns.
            markUiReadyAndPost(this)
            AppState.getInstance()!!.isRegionChanged = false
            // The second check decides the final state. A card JSON that is present but has length
            // 0 is first shown and then hidden again, so the pager is shown only for a region with
            // a non-empty stored card JSON.
            if (regionCards == null) {
                layoutHelper.setCardsVisible(linearLayoutViewPager, linearNoAddedCard, false)
            } else {
                layoutHelper.setCardsVisible(linearLayoutViewPager, linearNoAddedCard, true)
            }
            if (regionCards == null || regionCards.length() == 0) {
                layoutHelper.setCardsVisible(linearLayoutViewPager, linearNoAddedCard, false)
            } else {
                layoutHelper.setCardsVisible(linearLayoutViewPager, linearNoAddedCard, true)
            }
        }
    }

    /**
     * Adds the device model, manufacturer, device id and DEFAULT_REGION to the caller's arguments
     * and starts cardSettings with them. The device id is always read with this activity as
     * context, whatever context is passed.
     */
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

    /**
     * Sends migration info for each stored migration that leads to the current DEFAULT_REGION from
     * a region the user still has locally. MIGRATED_INFO maps old region to new region, so with
     * DEFAULT_REGION B an entry from A to B is sent as sendMigrationInfo(A, B) when A is among
     * userRegions.
     */
    private fun migrateRegionInfo() {
        val migratedInfo: Map<*, *> = sharedPreferenceData.getMap(this, "MIGRATED_INFO")
        for (entry in migratedInfo.entries) {
            // Keys and values are cast to String?, so a stored map holding other types throws
            // ClassCastException here.
            val key = entry.key as String?
            val value = entry.value as String?

            if (value == sharedPreferenceData.getString(this, "DEFAULT_REGION")) {
                if (databaseHelperDashBoardInfo.userRegions.contains(key)) {
                    sendMigrationInfo(key!!, value!!)
                }
            }
        }
    }

    /**
     * Builds a new pager adapter from cards and wires the indicator. Callers must have bound the
     * views and set cards first. Each call replaces the adapter, so the data-set observer below is
     * registered on the new adapter only.
     */
    private fun setupViewPager() {
        viewPagerDashboardCard.setScrollDurationFactor(1.5)

        // The notification popup is considered only while no notification token is stored, no
        // fragment is shown and this is not the first load after login.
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
        cardPagerAdapter = cardAdapter

        // updateHeaderTitle runs before the adapter is attached to the pager but reads
        // cardAdapter, which already holds the new adapter.
        updateHeaderTitle()
        viewPagerDashboardCard.adapter = cardAdapter
        refreshCardAdapter()
        // While a selection is pending, moves to the card whose id is stored as
        // ID_CARD_WIDGETS_CARD_ID. Ids match ignoring case and the first match wins; any exception
        // leaves the pager where it is.
        try {
            if (cardSelectionPending) {
                val size = cards.size

                for (i in 0 until size) {
                    if (cards[i].cardId.equals(
                            sharedPreferenceData.getString(this, "ID_CARD_WIDGETS_CARD_ID"),
                            true
                        )
                    ) {
                        selectedCardIndex2 = i
                        onIndexChanged(i)
                        break
                    }
                }
            }
        } catch (e: Exception) {

        }

        // The indicator starts at index 0 even when the match above moved the pager; the observer
        // below and onPageSelected rebuild it with the real position.
        setupRecyclerAdapter(0, cards)

        // Each notifyDataSetChanged on this adapter rebuilds the indicator at selectedCardIndex,
        // so the indicator follows changes to the card list.
        cardAdapter?.registerDataSetObserver(object : DataSetObserver() {
            override fun onChanged() {
                super.onChanged()
                setupRecyclerAdapter(selectedCardIndex, cards)
            }
        })

        // Large and extra-large screens get side padding so neighbouring cards peek in
        when (resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) {
            // Normal and small screens match neither case and keep the pager's default padding and
            // offscreen limit.
            Configuration.SCREENLAYOUT_SIZE_LARGE -> {
                configureViewPager(80)
            }
            Configuration.SCREENLAYOUT_SIZE_XLARGE -> {
                configureViewPager(180)
            }
        }
    }

    /**
     * Pads the pager by extraDp on both sides and sets how many pages stay alive on each side of
     * the current one.
     */
    private fun configureViewPager(extraDp: Int) {
        val offsetDp = extraDp

        viewPagerDashboardCard.clipToPadding = true
        viewPagerDashboardCard.pageMargin = AppUtils.dpToPxInt(this, 0)
        viewPagerDashboardCard.setPadding(
            AppUtils.dpToPxInt(this, offsetDp),
            0,
            AppUtils.dpToPxInt(this, offsetDp),
            0
        )

        // Keeps every other page alive up to a limit of four. For example, 3 cards give a limit of
        // 2 and 10 cards give 4; with a single card the value passed is 0.
        if (cardAdapter!!.count <= 4) {
            viewPagerDashboardCard.offscreenPageLimit = cardAdapter!!.count - 1
        } else {
            viewPagerDashboardCard.offscreenPageLimit = 4
        }
    }

    /**
     * Rebuilds the indicator list from cardList with selectedIndex passed in. A new adapter is
     * made each time, so no old indicator state carries over.
     */
    private fun setupRecyclerAdapter(selectedIndex: Int, cardList: ArrayList<Card>) {
        visibleCards.clear()
        visibleCards.addAll(cardList)

        val recyclerAdapter = CardIndicatorAdapter(this, visibleCards, selectedIndex, this)
        recyclerView.adapter = recyclerAdapter
    }

    // ==================================================================
    //  Dashboard lifecycle
    // ==================================================================

    @SuppressLint("ClickableViewAccessibility")
    private fun initDashboard(authView: AuthView) {
        // initDashboard(authView) loads stored state and wires the pager. onCreate calls it after
        // initViews, and onResume calls it again unless IS_NOT_REGISTERED is set, so every step in
        // it runs more than once. The database helper is first assigned here; any member that
        // reads it earlier would throw, which is why handleToken checks isInitialized.
        databaseHelperDashBoardInfo = IdeeDatabaseHelper.getInstance(this)
        cardSettings = SyncUserDataHandler()

        try {
            // If loading countries fails, the invitation-count line is skipped too, and
            // currentCardId keeps its earlier value.
            countryList = CountryUtils().loadCountries(this)
            currentCardId = sharedPreferenceData.getInt(this, "NEW_CARD_INVITATION_COUNT").toString()
        } catch (e: Exception) {
            // Country list or invitation count unavailable
        }

        // The launch counter is read once per process, until loadDashboardCards clears
        // isDashboardLoaded for a manual refresh.
        if (!AppState.getInstance()!!.isDashboardLoaded) {
            AppState.getInstance()?.isDashboardLoaded = true
            AppUtils.getLaunchCounterValue(sharedPreferenceData, this)
        }

        // A push-notification payload opens its screen on top of the dashboard before any card
        // work starts.
        if (intent.extras != null && intent.extras!!.containsKey("PUSH_NOTIFICATION_PAYLOAD") && intent.extras!!.getParcelable<Parcelable?>("PUSH_NOTIFICATION_PAYLOAD") != null) {
            try {
                AppUtils.openFragmentWithDeepLink(PushNotificationFragment(), this, PushNotificationFragment.getFragmentTag(), intent.extras, true)
                cardsReady = true
                isCardDialogOpen = false
                intent.extras!!.clear()
            } catch (e: Exception) {
                // Deep link failed
            }
        }

        viewPagerDashboardCard.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            // Pull-to-refresh is turned back on when a drag starts or ends on the first page;
            // onPageSelected turns it off on any other page.
            override fun onPageScrollStateChanged(state: Int) {
                if (state == ViewPager.SCROLL_STATE_DRAGGING && viewPagerDashboardCard.currentItem == 0) {
                    swipeRefreshLayout.isEnabled = true
                }
                if (state == ViewPager.SCROLL_STATE_IDLE && viewPagerDashboardCard.currentItem == 0) {
                    swipeRefreshLayout.isEnabled = true
                }
            }

            override fun onPageSelected(position: Int) {
                cardAdapter?.setCards(position, cards)
                swipeRefreshLayout.isEnabled = position == 0

                // A refresh deferred through pageChangePending runs when the user comes back to
                // the first page.
                if (position == 0 && pageChangePending) {
                    pageChangePending = false
                    cardAdapter?.notifyDataSetChanged()
                }

                cardPosition = position
                // With an empty list, currentCardId keeps its earlier value.
                if (cards.size > 0) {
                    currentCardId = cards[position].cardId
                }

                // Only positions before the last index of cards announce a card and set the
                // product title; the last card index and any page past the list get the actions
                // title.
                if (cards.size > 0 && position < cards.size - 1) {
                    viewPagerDashboardCard.announceForAccessibility(
                        getString(R.string.cards_position,
                            getString(R.string.app_name), cards[position].cardTitle,
                            cards[position].cardName, position + 1, cardAdapter!!.count)
                    )
                    // The left-hand side is a fixed literal, so only the branch whose right-hand
                    // side equals it, ignoring case, sets the title. As written, that is the
                    // branch for R.string.union_id.
                    if ("unionid123".equals("id123", ignoreCase = true)) {
                        mTopHeaderText.text = getString(R.string.id_card)
                    } else if ("unionid123".equals("alumniid123", ignoreCase = true)) {
                        mTopHeaderText.text = getString(R.string.alumni_id)
                    } else if ("unionid123".equals("professionalid123", ignoreCase = true)) {
                        mTopHeaderText.text = getString(R.string.professional_id)
                    } else if ("unionid123".equals("residentid123", ignoreCase = true)) {
                        mTopHeaderText.text = getString(R.string.resident_id)
                    } else if ("unionid123".equals("unionid123", ignoreCase = true)) {
                        mTopHeaderText.text = getString(R.string.union_id)
                    } else if ("unionid123".equals("hoaid123", ignoreCase = true)) {
                        mTopHeaderText.text = getString(R.string.hoa_id)
                    }
                } else {
                    viewPagerDashboardCard.announceForAccessibility(
                        getString(R.string.cards_dashboard, getString(R.string.app_name), getString(R.string.dashboard_desc))
                    )
                    mTopHeaderText.text = getString(R.string.actions)
                    toolbar.contentDescription = getString(R.string.actions)
                    mTopHeaderText.contentDescription = getString(R.string.actions)
                }
                onCardPageSelected(position = position, cards = cards)
            }
        })

        // Fills the name and photo views from stored profile data before any card is loaded.
        dashboardUtils.bindUserProfile(this, tUserName, imageUserPhoto, sharedPreferenceData, databaseHelperDashBoardInfo)

        if (databaseHelperDashBoardInfo.countDevices() == 0) {
            isAnimating = true
        }

        // Cards cached for DEFAULT_REGION are shown at once, before any network call;
        // getCardFieldsJson is queried twice with the same key.
        if (databaseHelperDashBoardInfo.getCardFieldsJson(sharedPreferenceData.getString(this, "DEFAULT_REGION")) != null && databaseHelperDashBoardInfo.getCardFieldsJson(sharedPreferenceData.getString(this, "DEFAULT_REGION")).length() > 0) {
            // loadCardsFromStorage returns the list that replaces cards, and the pager built next
            // reads that list.
            cards = dashboardUtils.loadCardsFromStorage(this, databaseHelperDashBoardInfo, cards)
            loadUserPhoto()
            setupViewPager()
        }

        // The network refresh starts only once SUCCESS_DASHBOARD holds text; until then nothing
        // here contacts the server.
        if (sharedPreferenceData.getString(this, "SUCCESS_DASHBOARD").length > 0) {
            val fragment = supportFragmentManager.findFragmentById(R.id.FragmentContainer)
            // Data is fetched again unless one of these screens is shown with a current region set
            if (!(fragment is SettingsFragment || fragment is NotificationDetailFragment || fragment is NotificationDataFragment) || sharedPreferenceData.getString(this, "CURRENT_REGION").length == 0) {
                // Tokens are read per DEFAULT_REGION through getStringOrDefault; the three calls
                // link the card data, fetch cards and sync the registered e-mails.
                dashboardUtils.startLinkCard(this, coordinatorLayout, cardData, "unionid123", AppUtils.getAppVersionString(this, false), resources.getString(R.string.app_type), sharedPreferenceData.getStringOrDefault(this, "USER_TOKEN", sharedPreferenceData.getString(this, "DEFAULT_REGION")), sharedPreferenceData.getStringOrDefault(this, "DEVICE_TOKEN", sharedPreferenceData.getString(this, "DEFAULT_REGION")), this)
                dashboardUtils.startFetchCards(coordinatorLayout, analyticsTracker, "unionid123", "unionid123", AppUtils.getAppVersionString(this, false), resources.getString(R.string.app_type), sharedPreferenceData.getStringOrDefault(this, "USER_TOKEN", sharedPreferenceData.getString(this, "DEFAULT_REGION")), sharedPreferenceData.getStringOrDefault(this, "DEVICE_TOKEN", sharedPreferenceData.getString(this, "DEFAULT_REGION")), this)
                dashboardUtils.sendUnionIdEmail(this, AppUtils.getAppVersionString(this, false), resources.getString(R.string.app_type), sharedPreferenceData.getString(this, "USER_TOKEN"), sharedPreferenceData.getString(this, "DEVICE_TOKEN"), sharedPreferenceData.getString(this, "DEVICE_ID"), this, cardStateStore, databaseHelperDashBoardInfo)
            }
            // The !! makes a null token collection throw here. With stored tokens, card details
            // are submitted two seconds later, after the other three requests have started.
            if (databaseHelperDashBoardInfo.getAllTokens()!!.isNotEmpty()) {
                Handler().postDelayed({
                    dashboardUtils.submitCardDetails(this, coordinatorLayout, cardDetailsRequest, "unionid123", AppUtils.getAppVersionString(this, false), resources.getString(R.string.app_type), "unionid123", databaseHelperDashBoardInfo.getAllTokens(), sharedPreferenceData.getString(this, "USER_TOKEN"), sharedPreferenceData.getString(this, "DEVICE_TOKEN"), DeviceIdProvider().getDeviceId(this), resources.getString(R.string.app_type), Build.MODEL, Build.MANUFACTURER, databaseHelperDashBoardInfo)
                }, 2000L)
            }
        }

        // Pull-to-refresh goes through loadDashboardCards with the same AuthView.
        swipeRefreshLayout.setOnRefreshListener { loadDashboardCards(authView) }

        // With no cards in the pager, the empty-state text names the pending invitations: a count
        // of 0 gives the no-invitations text, 1 gives the single-invitation text, and 3 gives the
        // you-have prefix, 3 and the count suffix. Inside the last branch, the text set first is
        // replaced by the value the branch returns.
        if (cardAdapter == null || cardAdapter!!.count == 0) {
            val cardCount = "${sharedPreferenceData.getInt(this, "NEW_CARD_INVITATION_COUNT")}"
            updateHeaderTitle()
            mCardInvitationCount.text =
                if (cardCount.equals("0", ignoreCase = true)) {
                    resources.getString(R.string.you_have_no_pending_card_invitations)
                } else if (cardCount.equals("1", ignoreCase = true)) {
                    resources.getString(R.string.you_have_pending_card_invitation)
                } else {
                    mCardInvitationCount.text = resources.getString(R.string.you_have) + " " + currentCardId + " " + resources.getString(R.string.card_invitations_count) + "."
                    resources.getString(R.string.you_have) + " " + cardCount + " " + resources.getString(R.string.card_invitations_count) + "."
                }
        }
    }

    /**
     * Manual refresh for pull-to-refresh and syncCards. Offline, it stops the spinner and shows
     * the ENO01 message; online, it clears isDashboardLoaded and calls startLinkCard with
     * region-specific tokens.
     */
    private fun loadDashboardCards(iViews: AuthView) {
        cardSelectionPending = false
        val eventName = Analytics.refreshEventName
        Analytics.logEvent(eventName, null, null)
        val isNetworkAvailable = AppUtils.isNetworkConnected(this@DashboardNativeActivity)
        if (!isNetworkAvailable) {
            swipeRefreshLayout.isRefreshing = false
            AppUtils.showSnackbarOnLayout(coordinatorLayout, ErrorMessages.getErrorMessage(this@DashboardNativeActivity,"ENO01",""), true)
        } else {
            // While SettingsFragment is on top and a region is chosen, the refresh is skipped.
            if ((supportFragmentManager.findFragmentById(R.id.FragmentContainer) is SettingsFragment) && sharedPreferenceData.getString(this, "CURRENT_REGION").isNotEmpty()) {
                return
            }
            AppState.getInstance()?.isDashboardLoaded = false

            dashboardController.startLinkCard(this@DashboardNativeActivity, coordinatorLayout, cardData, "YOUR_APP_ID", AppUtils.getAppVersionString(this@DashboardNativeActivity, false), resources.getString(R.string.app_type),sharedPreferenceData.getRegionString(this, "USER_TOKEN", sharedPreferenceData.getString(this, "DEFAULT_REGION")), sharedPreferenceData.getRegionString(this, "DEVICE_TOKEN", sharedPreferenceData.getString(this, "DEFAULT_REGION")),iViews)
        }
    }


    /**
     * Each view registered here goes to onClick, which picks the branch by view id.
     */
    private fun setupClickListeners() {
        linearProfile.setOnClickListener(this)
        linearAddCardTop.setOnClickListener(this)
        mLayoutAddCard.setOnClickListener(this)
        imageUserPhoto.setOnClickListener(this)
        mImageSettingButton.setOnClickListener(this)
        linearNoAddedCard.setOnClickListener(this)
        mScannerButton.setOnClickListener(this)
        mButtonOpenCard.setOnClickListener(this)
        mButtonNotificationBellIcon.setOnClickListener(this)
        mIvRegionSetting.setOnClickListener(this)
    }

    /**
     * Sets up the orientation callback and follows the system auto-rotate setting. The listener is
     * attached only while auto-rotate is on, and the ContentObserver below makes the same choice
     * again whenever the setting changes.
     */
    private fun registerRotationListener() {
        // 100 ms later, if cardsReady has not been set, orientation events start being forwarded.
        Handler().postDelayed({
            if (!cardsReady) {
                isCardDialogOpen = true
            }
        }, 100)
        cardListener = OrientationManager.OrientationListener { i ->
            if (isCardDialogOpen) {
                EventBusProvider.getInstance().post(ValueHolder(i))
            }
        }

        if (Settings.System.getInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
            cardListener?.let {
                OrientationManager.getInstance().addListener(it)
            }
        } else {
            cardListener?.let {
                OrientationManager.getInstance().removeListener(it)
            }
        }

        // notifyForDescendants is true, so changes to URIs below the setting's URI are reported
        // too.
        contentResolver.registerContentObserver(
            Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
            true,
            object : ContentObserver(Handler()) {
                override fun onChange(selfChange: Boolean) {
                    val monitor = cardListener
                    if (Settings.System.getInt(
                            contentResolver,
                            Settings.System.ACCELEROMETER_ROTATION,
                            0
                        ) == 1
                    ) {
                        // Each change resets CardPagerAdapter.rotationAngle to 0 before the
                        // listener is attached or detached.
                        if (monitor != null) {
                            CardPagerAdapter.rotationAngle = 0
                            OrientationManager.getInstance().addListener(monitor)
                        }
                    } else {
                        if (monitor != null) {
                            CardPagerAdapter.rotationAngle = 0
                            OrientationManager.getInstance().removeListener(monitor)
                        }
                        // After auto-rotate is turned off, the pager adapter is notified one
                        // second after the angle reset.
                        Handler().postDelayed({
                            val adapter = cardAdapter
                            if (adapter != null) adapter.notifyDataSetChanged()
                        }, 1000)
                    }
                }
            }.also { rotationObserver = it }
        )
    }

    /**
     * Exposes the dashboard to accessibility services only while no fragment is on top. With a
     * fragment shown, the pull-to-refresh area is hidden, its controls are left out of
     * accessibility and focus moves to the toolbar.
     */
    private fun updateAccessibility() {
        val support = supportFragmentManager
        if (support.fragments.size == 0) {
            swipeRefreshLayout.visibility = View.VISIBLE
            mScannerButton.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            mIvRegionSetting.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            viewPagerDashboardCard.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            linearLayoutViewPager.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            linearProfile.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            linearAddCardTop.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            linearAddCardTop.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            linearNoAddedCard.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            mLayoutAddCard.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            mTextViewErrorPageSomethingMsg.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            mTextViewErrorPageCardNotAvailMsg.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            mTextViewErrorPageTryAgainMsg.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        } else {
            swipeRefreshLayout.visibility = View.GONE
            // Clearing and then requesting focus on the toolbar, made focusable first, moves input
            // focus onto it.
            toolbar.clearFocus()
            toolbar.isFocusable = true
            toolbar.isFocusableInTouchMode = true
            toolbar.requestFocus()
            mScannerButton.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            mIvRegionSetting.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            viewPagerDashboardCard.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            linearLayoutViewPager.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            linearProfile.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            linearAddCardTop.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            linearAddCardTop.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            linearNoAddedCard.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            mLayoutAddCard.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            mTextViewErrorPageSomethingMsg.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            mTextViewErrorPageCardNotAvailMsg.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            mTextViewErrorPageTryAgainMsg.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
    }

    /**
     * Reloads the profile views through the controller and lets the pager adapter refresh its
     * profile data.
     */
    private fun refreshUserProfile() {
        dashboardController.loadUserProfile(this, tUserName, imageUserPhoto, sharedPreferenceData, databaseHelperDashBoardInfo)
        cardAdapter?.refreshProfile()
    }

    @SuppressLint("StaticFieldLeak")
    private fun startRegionLoad(dashboardResponseEvent: SyncResult,iViews: AuthView,loadingView:
        LoadingView, region: String) {
        // Hides the pager and the add-card root and stops the spinner before the response is
        // processed; handleCardsResponse decides what becomes visible again.
        dashboardController.toggleLayoutVisibility(linearLayoutViewPager, mLayoutAddCardRootView, false);
        swipeRefreshLayout.isRefreshing = false;
        // handleDashboardResponse runs on a background thread. handleCardsResponse runs on the main thread
        // only after that has returned, so the two always run in this order. The returned 0 is not
        // used.
        class RegionLoadTask : AsyncTask<String, Int, Int>() {
            /**
             * A failure in the storage step is logged, and the UI step still runs afterwards.
             */
            protected override fun doInBackground(vararg params: String): Int? {
                try {
                    handleDashboardResponse(dashboardResponseEvent, region);
                } catch (t: Exception) {
                    ErrorLogger.logError(t)
                }
                return 0;
            }

            protected override fun onPostExecute(integer: Int?) {
                try {
                    // Errors from the UI step are dropped without being logged.
                    handleCardsResponse(dashboardResponseEvent, loadingView, iViews);
                } catch (t: Exception) {
                }
                super.onPostExecute(integer);
            }
        }

        RegionLoadTask().execute();
    }

    private fun startRefreshTimer() {
        try {
            // The timer is created only once; later calls do nothing while refreshTimer is set.
            // The first check runs after 1 s and then every 5 s; each tick posts it to the main thread.
            if (refreshTimer == null) {
                refreshTimer = Timer()
                // Marks cards whose permitted offline window has passed since the last sync
                refreshTimer?.scheduleAtFixedRate(object : TimerTask() {
                    override fun run() {
                        // The timer thread only triggers the check; the card list and the adapter
                        // are read and changed on the main thread.
                        runOnUiThread {
                        try {
                            val cards = this@DashboardNativeActivity.cards
                            var i = 0
                            val n = cards.size
                            while (i < n) {
                                val card = cards[i]
                                val permissibleOfflineWindow = card.permissibleOfflineWindow
                                if (permissibleOfflineWindow != null) {
                                    // The window and the CARD_LAST_SYNCED time go to
                                    // AppUtils.isExpired. The last sync time is read again on
                                    // every tick, so a sync between ticks counts at the next one.
                                    val offlineWindow = permissibleOfflineWindow.toLong()
                                    val lastSynced = this@DashboardNativeActivity
                                        .sharedPreferenceData
                                        .getLong(this@DashboardNativeActivity.applicationContext, "CARD_LAST_SYNCED")
                                        .toLong()
                                    val isExpired = AppUtils.isExpired(offlineWindow, lastSynced)
                                    // Cards already flagged are skipped, so each expiry reaches
                                    // the adapter only once.
                                    if (isExpired && !card.cardDesign.isOfflineExpired()) {
                                        card.cardDesign.setOfflineExpired(true)
                                        val adapter = cardAdapter
                                        adapter?.onCardSelected(i)
                                    }
                                }
                                i++
                            }
                        } catch (e: Exception) {
                            Timber.e(e)
                        }
                        }
                    }
                }, 1000L, 5000L)
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * Shows the e-mails to log in to mRegionBeforeMigration with. E-mails stored for that region
     * are listed without duplicates; with none, the stored alternate e-mails plus the primary
     * EMAIL_ID are listed. Any exception leaves the popup as it was.
     */
    private fun setupEmailSelection(context: Context) {
        try {
            val emailList = ArrayList<String>()
            val email = databaseHelperDashBoardInfo.getUserEmails(mRegionBeforeMigration)
            if (email.size > 0) {
                emailList.addAll(email.distinct())
            } else {
                if (sharedPreferenceData.getStringList("ALTERNATE_EMAILS") != null) {
                    emailList.addAll(sharedPreferenceData.getStringList("ALTERNATE_EMAILS"))
                }
                emailList.add(sharedPreferenceData.getString(Id123Application.getInstance(), "EMAIL_ID"))
            }
            // Choosing an e-mail marks a login in progress, opens RegionLoginFragment with the
            // region and the e-mail, and hides the popup.
            val adapter = EmailPopupListAdapter(this, emailList, object : EmailPopupListAdapter.OnEmailSelectedListener {
                override fun onEmailSelected(email: String) {
                    val bundle = Bundle()
                    val session = AppState.getInstance()!!
                    session.setLoginInProgress(true)
                    bundle.putString("REGION", mRegionBeforeMigration)
                    bundle.putString("EMAIL_ID", email)
                    bundle.putBoolean("IS_LOGIN_DIALOG_IS_OFF", true)
                    AppUtils.openCardFragment(
                        this@DashboardNativeActivity,
                        RegionLoginFragment(DashboardCallback(this@DashboardNativeActivity)),
                        RegionLoginFragment.logTag,
                        bundle,
                        false,
                        null
                    )
                    val layout = relativeEmailSelectionPopup
                    layout.visibility = View.GONE
                }
            })
            emailListView.adapter = adapter
            relativeEmailSelectionPopup.setOnClickListener { view -> hideEmailSelectionPopup(this@DashboardNativeActivity, view) }
            relativeEmailSelectionPopup.visibility = View.VISIBLE
        } catch (e: Exception) {
        }
    }

    /**
     * Switches to the region held in defaultRegion once a migration is taken up. currentCardTitle
     * has been set to the old region beforehand, so sendMigrationInfo receives the old region
     * first and the new one second.
     */
    private fun initDashboard() {
        sharedPreferenceData.putString(this, "CURRENT_REGION", "")
        // resetToDefaultRegion reads DEFAULT_REGION, so the new value has to be written before
        // that call.
        sharedPreferenceData.putString(this, "DEFAULT_REGION", defaultRegion)
        AppState.getInstance()!!.setExitRequested(true)
        resetToDefaultRegion()
        AppState.getInstance()!!.setPinPromptShown(false)
        setupViewPager()
        sendMigrationInfo(currentCardTitle, defaultRegion)
    }

    /**
     * Stores a sync response. It runs on the RegionLoadTask worker thread and touches no views. On
     * success it migrates region info and looks for this device among the returned devices; only
     * for a matched device does it save country, names, e-mails, photo, device rows and cards
     * under userKey. The SSO alternate-email token is handled whatever the status.
     */
    private fun handleDashboardResponse(response: SyncResult, userKey: String) {
        // The status is compared ignoring case, so SUCCESS passes as well.
        if (response.getResponse().getStatus().equals("success", ignoreCase = true)) {
            migrateRegionInfo()
            dashboardUtils.initialize(this, sharedPreferenceData)

            for (i in 0 until response.getResponse().getDevices().size) {
                val deviceId = response.getResponse().getDevices()[i].getDeviceId()
                // The whole local device id, suffix included, is compared. The first match sets
                // deviceMatched, sends the device record once and stops the loop.
                if (deviceId.equals(DeviceIdProvider().getDeviceId(this), ignoreCase = true)) {
                    deviceMatched = true
                    val versionInfo = AppUtils.getVersionCodeName(this, false)
                    val appType = resources.getString(R.string.app_type)
                    val clientId = resources.getString(R.string.app_type)
                    val region = sharedPreferenceData.getString(this, "USER_TOKEN")
                    val udid = sharedPreferenceData.getString(this, "DEVICE_TOKEN")
                    // Mapped by position: the version name goes to appName, the app type to region
                    // and baseUrl, USER_TOKEN to statusKey, DEVICE_TOKEN to recordType and an
                    // empty string to dataKey.
                    sendDeviceRecord(this, versionInfo, appType, clientId, region, "YOUR_APP_ID", udid, "")
                    break
                }
            }

            // Second loop for push notification token check
            for (i in 0 until response.getResponse().getDevices().size) {
                // This loop compares the full local id, suffix included, as the loop above.
                // deviceMatched is only ever set to true here, never
                // reset. A new token is fetched only when the stored flag says one was sent but
                // this device's entry has no token.
                if (response.getResponse().getDevices()[i].getDeviceId().equals(DeviceIdProvider().getDeviceId(this), ignoreCase = true)) {
                    deviceMatched = true
                    if (sharedPreferenceData.getBoolean(this, "IS_PUSH_NOTIFICATION_DEVICE_TOKEN_SENT") &&
                        AppUtils.isEmpty(response.getResponse().getDevices()[i].getDeviceToken())) {
                        // When the stored flag says a token was sent but the server has none for
                        // this device, a new Firebase token is requested.
                        fetchFirebaseToken()
                    }
                    break
                }
            }

            if (deviceMatched) {
                if (response.getResponse().getUser().getCountryName() != null) {
                    // Country fields are written only when present, so a response without them
                    // keeps the stored values.
                    sharedPreferenceData.putString(this, "COUNTRY_NAME", AppUtils.normalizeText(response.getResponse().getUser().getCountryName()))
                }

                if (response.getResponse().getUser().getCountryCode() != null) {
                    sharedPreferenceData.putString(this, "COUNTRY_ALPHABETIC_CODE", response.getResponse().getUser().getCountryCode())
                    // The alphabetic code is turned into a country and then into its phone code
                    // and minimum digit count, using countryList loaded in initDashboard.
                    val countryCode = CountryUtils().getPhoneCode(
                        CountryUtils.getCountryByCode(this, response.getResponse().getUser().getCountryCode(), false),
                        countryList
                    )
                    sharedPreferenceData.putString(this, "COUNTRY_PHONE_CODE", countryCode)
                    val minDigits = CountryUtils().getMinimumDigits(
                        AppUtils.normalizeText(response.getResponse().getUser().getCountryCode()),
                        countryList
                    )
                    sharedPreferenceData.putString(this, "COUNTRY_PHONE_MINIMUM_DIGITS", minDigits)
                }

                // A missing list is stored as an empty one, so setupEmailSelection and handleToken
                // no longer see e-mails from before.
                if (response.getResponse().getUser().getAlternateEmails() != null) {
                    sharedPreferenceData.putStringList(Id123Application.getAppContext()!!.applicationContext, "ALTERNATE_EMAILS",
                        response.getResponse().getUser().getAlternateEmails())
                } else {
                    sharedPreferenceData.putStringList(Id123Application.getAppContext()!!.applicationContext, "ALTERNATE_EMAILS",
                        ArrayList<String>())
                }

                // Missing first, full and last names are stored as empty strings and do not keep
                // old values.
                if (response.getResponse().getUser().getFirstName() != null) {
                    sharedPreferenceData.putString(this, "USER_FIRST_NAME", response.getResponse().getUser().getFirstName())
                } else {
                    sharedPreferenceData.putString(this, "USER_FIRST_NAME", "")
                }

                if (response.getResponse().getUser().getFullName() != null) {
                    sharedPreferenceData.putString(this, "USER_FULL_NAME", response.getResponse().getUser().getFullName())
                } else {
                    sharedPreferenceData.putString(this, "USER_FULL_NAME", "")
                }

                val lastName = if (response.getResponse().getUser().getLastName() != null) {
                    response.getResponse().getUser().getLastName()
                } else {
                    ""
                }
                sharedPreferenceData.putString(this, "USER_LAST_NAME", lastName)

                sharedPreferenceData.putString(this, "PHONE_NUMBER", response.getResponse().getUser().getPhoneNumber())
                sharedPreferenceData.putString(this, "EMAIL_ID_DASHBOARD", response.getResponse().getUser().getEmail())
                sharedPreferenceData.putString(this, "EMAIL_ID", response.getResponse().getUser().getEmail())

                // The photo link is overwritten only when present; loadUserPhoto compares it with
                // the link stored with the cached photo.
                if (response.getResponse().getUser().getProfilePhoto() != null) {
                    sharedPreferenceData.putString(this, "USER_PROFILE_PHOTO", response.getResponse().getUser().getProfilePhoto())
                }

                // Device rows are deleted for the stored DEFAULT_REGION and then saved under
                // userKey.
                databaseHelperDashBoardInfo.deleteByRegion("iDeeDashboardDeviceInfo",
                    sharedPreferenceData.getString(this, "DEFAULT_REGION"))
                databaseHelperDashBoardInfo.saveDevices(response.getResponse().getDevices(), userKey)

                // DashboardSaveThread runs alongside the card storage below.
                val saveThread = DashboardSaveThread(response, this, userKey)
                saveThread.start()

                // With zero cards, the card rows for userKey are deleted and both no-card widget
                // flags are set; the first-time flag later makes handleCardsResponse update the
                // widgets once cards appear.
                if (response.getResponse().getCards().size == 0) {
                    databaseHelperDashBoardInfo.deleteByRegion("iDeeDashboardCardInfo", userKey)
                    sharedPreferenceData.putBoolean(this, "ID_CARD_WIDGETS_NO_CARD", true)
                    sharedPreferenceData.putBoolean(this, "ID_CARD_WIDGETS_NO_CARD_FIRST", true)
                    dashboardUtils.storeCards(
                        response.getResponse().getCards(),
                        databaseHelperDashBoardInfo,
                        userKey
                    )
                    scannerCardId = null
                } else {
                    // With cards, rows are replaced: delete first, then save the mapped list, then
                    // store the card fields.
                    sharedPreferenceData.putBoolean(this, "ID_CARD_WIDGETS_NO_CARD", false)
                    databaseHelperDashBoardInfo.deleteByRegion("iDeeDashboardCardInfo", userKey)
                    databaseHelperDashBoardInfo.saveCards(
                        dashboardUtils.getCardArrayList(response.getResponse().getCards()),
                        userKey
                    )
                    dashboardUtils.storeCards(
                        response.getResponse().getCards(),
                        databaseHelperDashBoardInfo,
                        userKey
                    )
                }
            }

            // Analytics setup runs on every successful response, whether the device matched or
            // not.
            AnalyticsSetup.setUp(this, sharedPreferenceData)
        }

        // The token is removed right after use, so it is handled only once.
        if (!AppUtils.isEmpty(sharedPreferenceData.getString(this, "SSO_TOKEN_FOR_ADD_ALTERNATE_EMAIL"))) {
            // Handle SSO token for alternate email
            AppUtils.addAlternateEmail(
                this, sharedPreferenceData,
                sharedPreferenceData.getString(this, "SSO_TOKEN_FOR_ADD_ALTERNATE_EMAIL"), this
            )
            sharedPreferenceData.remove(this, "SSO_TOKEN_FOR_ADD_ALTERNATE_EMAIL")
        }
    }

    /**
     * Asks once about push notifications. The popup shows only while the activity is not
     * finishing, cards exist and NOTIFICATION_POPUP is not true, and then only for a stored
     * VERSION_CODE of 0 or below 120, or when the card count grew past CARD_ARRAY_LIST_SIZE.
     * Example: with VERSION_CODE 120 and a stored size of 2, three cards show it and two do not.
     */
    private fun showNotificationPopupIfNeeded() {
        val storedVersionCode = sharedPreferenceData.getInt(applicationContext, "VERSION_CODE")

        // Versions before 120 never saw the popup, so it is shown again for them
        val shouldShowPopup = if (storedVersionCode == 0) {
            true
        } else {
            storedVersionCode < 120
        }

        var previousCardCount = 0
        val cardArrayListSize = sharedPreferenceData.getString(this, "CARD_ARRAY_LIST_SIZE")

        if (cardArrayListSize.isNotEmpty()) {
            // This class writes the stored size only from cards.size, so toInt receives a decimal
            // number.
            previousCardCount = sharedPreferenceData.getString(this, "CARD_ARRAY_LIST_SIZE").toInt()
        }

        if (!isFinishing && cards.size > 0 &&
            !sharedPreferenceData.getBoolean(this, "NOTIFICATION_POPUP") &&
            (shouldShowPopup || cards.size > previousCardCount)) {

            // Open dialog fragments are dismissed first so the popup is not stacked on them.
            refreshFragments(supportFragmentManager)
            MessageDialog(this@DashboardNativeActivity,
                resources.getString(R.string.open_email_client),
                object : UpdateDialogCallback {
                    override fun onInput(input: CharSequence) {
                    }

                    override fun onResult(
                        point: Int,
                        result: String,
                        message: String,
                        organization: Organization
                    ) {
                        // Handle result if needed
                    }

                    // Accepting marks the popup as answered and the token as sent, records the
                    // card count and fetches the dashboard again. If the system has notifications
                    // turned off, its notification settings open.
                    override fun onPositive() {
                        sharedPreferenceData.putBoolean(
                            this@DashboardNativeActivity, "NOTIFICATION_POPUP", true
                        )
                        sharedPreferenceData.putBoolean(
                            this@DashboardNativeActivity, "IS_PUSH_NOTIFICATION_DEVICE_TOKEN_SENT", true
                        )
                        sharedPreferenceData.putString(
                            this@DashboardNativeActivity, "CARD_ARRAY_LIST_SIZE",
                            cards.size.toString()
                        )

                        PushState.notificationsAccepted = true
                        loadCards()

                        if (!NotificationManagerCompat.from(this@DashboardNativeActivity).areNotificationsEnabled()) {
                            AppUtils.openNotificationSettings(this@DashboardNativeActivity)
                        }
                    }

                    // Declining records the card count too, so the popup returns only when more
                    // cards arrive. NOTIFICATION_POPUP stays false, and the system settings open
                    // when notifications are currently allowed.
                    override fun onNegative() {
                        sharedPreferenceData.putBoolean(
                            this@DashboardNativeActivity, "NOTIFICATION_POPUP", false
                        )
                        sharedPreferenceData.putString(
                            this@DashboardNativeActivity, "CARD_ARRAY_LIST_SIZE",
                            cards.size.toString()
                        )
                        sharedPreferenceData.putBoolean(
                            this@DashboardNativeActivity, "IS_PUSH_NOTIFICATION_DEVICE_TOKEN_SENT", false
                        )

                        PushState.notificationsAccepted = false

                        if (NotificationManagerCompat.from(this@DashboardNativeActivity).areNotificationsEnabled()) {
                            AppUtils.openNotificationSettings(this@DashboardNativeActivity)
                        }
                    }
                }
            )
        }

        // Written on every call, whether the popup showed or not.
        saveVersionCode()


    }

    /**
     * One-shot: one second later, on the main thread, scanning is allowed. The Timer is not kept
     * in a field.
     */
    private fun scheduleDelayedRefresh() {
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    isSearching = true
                }
            }
        }, 1000)
    }

    /**
     * Updates the screen from a sync response on the main thread, after handleDashboardResponse
     * has stored it. An unmatched device logs the user out; zero cards shows the empty state;
     * otherwise cards are reloaded from the database, the pager is refreshed and the widgets are
     * updated. The rating and update prompts follow in every success case.
     */
    private fun handleCardsResponse(dashboardResponseEvent: SyncResult, loadingView: LoadingView?, authView: AuthView?) {
        if (dashboardResponseEvent.getResponse().getStatus().equals("success", ignoreCase = true)) {
            if (deviceMatched) {
                dashboardUtils.setUserProfile(
                    this@DashboardNativeActivity,
                    tUserName,
                    imageUserPhoto,
                    sharedPreferenceData,
                    databaseHelperDashBoardInfo
                )
                sharedPreferenceData.putString(
                    this,
                    "USER_PROFILE_THUMB_PHOTO",
                    dashboardResponseEvent.getResponse().getUser().getProfileThumbPhoto()
                )

                // Empty list: the pager is cleared and hidden, the empty layout is shown and the
                // scanner card is forgotten.
                if (dashboardResponseEvent.getResponse().getCards().size == 0) {
                    try {
                        cards.clear()
                        cardAdapter?.notifyDataSetChanged()
                        viewPagerDashboardCard.invalidate()
                    } catch (e: Exception) {
                    }

                    linearLayoutViewPager.visibility = View.GONE
                    linearNoAddedCard.visibility = View.VISIBLE
                    mButtonOpenCard.visibility = View.GONE
                    AppUtils.handleNoCards(this)
                    scannerCardId = null

                    // Handle payment enabled state
                    if (supportFragmentManager.fragments.size == 0 && !dataLoadStarted) {
                        if (AppState.getInstance()!!.isPaymentEnabled() || isFirstLoad) {
                            AppState.getInstance()?.setPaymentEnabled(false)

                        } else {
                            // Handle IS_NOT_REGISTERED case

                            if (intent.extras != null) {
                                intent.extras!!.containsKey("IS_NOT_REGISTERED")
                            }

                        }
                    }

                    if (dataLoadStarted) {
                        dataLoadStarted = false
                    }

                } else {
                    mButtonOpenCard.visibility = View.VISIBLE
                    linearLayoutViewPager.visibility = View.VISIBLE
                    linearNoAddedCard.visibility = View.GONE

                    try {
                        CardAnimationHelper().showCardAnimation(this, sharedPreferenceData, databaseHelperDashBoardInfo)
                    } catch (e: IndexOutOfBoundsException) {
                        ErrorLogger.logError(e)
                    }

                    // Cards are read back from the database that handleDashboardResponse just
                    // wrote, not taken from the response.
                    cards = dashboardUtils.getCardFilteredList(
                        this,
                        databaseHelperDashBoardInfo,
                        cards
                    )
                    cardAdapter?.notifyDataSetChanged()

                    // With hasCards2 set, the existing adapter is notified; any exception there
                    // falls back to a full rebuild through setupViewPager.
                    if (hasCards2) {
                        hasCards2 = false
                        try {
                            cardAdapter?.notifyDataSetChanged()
                            viewPagerDashboardCard.invalidate()

                            if (AppUtils.isEmpty(sharedPreferenceData.getString(this, "DEVICE_NOTIFICATION_TOKEN")) && supportFragmentManager.fragments.size == 0 && !isFirstLoad)
                                showNotificationPopupIfNeeded()
                        } catch (e: Exception) {
                            ErrorLogger.logError(e)
                            setupViewPager()
                        }
                    } else
                        setupViewPager()



                    // The first load after login sets the baseline count that the notification
                    // popup compares against.
                    if (isFirstLoad) {
                        sharedPreferenceData.putString(this, "CARD_ARRAY_LIST_SIZE", cards.size.toString())
                    }


                    // The scanner uses the card at selectedCardIndex, as last set by the pager.
                    if (cards.size > 0) {
                        scannerCardId = cards[selectedCardIndex].getCardId()
                    }

                    // Update widget logic
                    val mJSONArray = GsonBuilder().create().toJsonTree(cards).asJsonArray

                    if (widgetResetPending) {
                        widgetResetPending = false
                        CardWidgetUpdater().updateWidgets(
                            this,
                            0,
                            dashboardResponseEvent.getResponse().getCards(),
                            sharedPreferenceData
                        )
                    } else {
                        // When the widget's card id appears in that JSON, the widgets are
                        // refreshed in place; otherwise they are reset to index 0.
                        if (mJSONArray.toString().contains(
                                sharedPreferenceData.getString(this, "ID_CARD_WIDGETS_CARD_ID")
                            )
                        ) {
                            CardWidgetUpdater().refreshWidgets(
                                this,
                                dashboardUtils.getCardArrayList(
                                    dashboardResponseEvent.getResponse().getCards()
                                ),
                                sharedPreferenceData
                            )
                        } else {
                            CardWidgetUpdater().updateWidgets(
                                this,
                                0,
                                dashboardUtils.getCardArrayList(
                                    dashboardResponseEvent.getResponse().getCards()
                                ),
                                sharedPreferenceData
                            )
                        }
                    }

                    // After a response with no cards, the next response with cards updates the
                    // widgets once more and clears the flag.
                    if (sharedPreferenceData.getBoolean(this, "ID_CARD_WIDGETS_NO_CARD_FIRST")) {
                        CardWidgetUpdater().updateWidgets(
                            this,
                            0,
                            dashboardUtils.getCardArrayList(
                                dashboardResponseEvent.getResponse().getCards()
                            ),
                            sharedPreferenceData
                        )
                        sharedPreferenceData.putBoolean(this, "ID_CARD_WIDGETS_NO_CARD_FIRST", false)
                    }
                }

            } else {
                AppUtils.logoutUser(this, sharedPreferenceData)
            }

            // Handle app rating logic
            try {
                // The rating prompt needs cards and the server's showRatings. After an earlier
                // cancel, the remind interval is measured from LAST_LAUNCH_RESPONDS; otherwise the
                // first interval, if the user is eligible, or else the remind interval is measured
                // from LAST_LAUNCH. Errors are logged and the update check still runs.
                if (cards.size > 0 && dashboardResponseEvent.getResponse().getApp().getShowRatings()) {
                    if (sharedPreferenceData.getBoolean(this, "IS_RATE_APP_POPUP_CANCELED")) {
                        if (RateAppHelper().isRemindIntervalOver(
                                sharedPreferenceData.getString(this, "LAST_LAUNCH_RESPONDS"),
                                DateUtils().getCurrentDate()
                            )
                        ) {
                            RateAppHelper().showRateDialog(this, false)
                        }
                    } else if (!sharedPreferenceData.getBoolean(this, "IS_RATE_APP_POPUP_CANCELED")) {
                        if (RateAppHelper().isEligible(this, sharedPreferenceData) && RateAppHelper().isFirstIntervalOver(
                                sharedPreferenceData.getString(this, "LAST_LAUNCH"),
                                DateUtils().getCurrentDate()
                            )
                        ) {
                            RateAppHelper().showRateDialog(this, false)
                        } else if (RateAppHelper().isRemindIntervalOver(
                                sharedPreferenceData.getString(this, "LAST_LAUNCH"),
                                DateUtils().getCurrentDate()
                            )
                        ) {
                            RateAppHelper().showRateDialog(this, false)
                        }
                    }
                }
            } catch (e: Exception) {
                ErrorLogger.logError(e)
            }

            // Any earlier force-update dialog is closed before the new response decides again.
            alertDialog?.dismiss()

            // Handle app update
            val isForceUpdate = dashboardResponseEvent.getResponse().getApp().getForceUpdate()
            // Update prompts need a message. A forced update shows the non-cancellable dialog
            // whose button opens the store; otherwise UpdateChecker decides.
            if (dashboardResponseEvent.getResponse().getApp().getUpdateMessage() != null) {
                val updateMessage = dashboardResponseEvent.getResponse().getApp().getUpdateMessage().toString()

                if (isForceUpdate) {
                    showCardInvitationDialog(
                        this,
                        resources.getString(R.string.app_update),
                        updateMessage,
                        resources.getString(android.R.string.ok),
                        SelectionListener()
                    )
                } else {
                    UpdateChecker().checkForUpdate(
                        this,
                        sharedPreferenceData,
                        dashboardResponseEvent.getResponse().getApp().getForceUpdate(),
                        updateMessage
                    )
                }
            }
        }
    }



    /**
     * The value written equals the threshold in showNotificationPopupIfNeeded, so
     * storedVersionCode < 120 is false at every later check and only card-count growth can bring
     * the popup back.
     */
    private  fun saveVersionCode()
    {
        sharedPreferenceData.putInt(applicationContext,"VERSION_CODE",120)
    }

    /**
     * Asks the server for the user's region registrations for every known e-mail. All stored user
     * e-mails are used; with none stored, the alternate e-mails plus EMAIL_ID are used. onCreate
     * calls it, and so does the notification-metadata handler when it reports a dashboard change.
     */
    private  fun sendDashboardRequest()
    {
        val emailIds = ArrayList<String>()
        val emailIdsFromDB = databaseHelperDashBoardInfo.allUserEmails
        if (emailIdsFromDB.size > 0) {
            emailIds.addAll(emailIdsFromDB)
        } else {
            if (sharedPreferenceData.getStringList("ALTERNATE_EMAILS") != null) {
                emailIds.addAll(sharedPreferenceData.getStringList("ALTERNATE_EMAILS"))
            }
            emailIds.add(sharedPreferenceData.getString(Id123Application.context,"EMAIL_ID"))
        }

        // dataSource.register receives the application context and not this activity.
        dataSource.register(
            Id123Application.context,
            "unionid123",
            AppUtils.getVersionCodeName(Id123Application.context, false),
            Id123Application.context!!.resources.getString(R.string.app_type),
            sharedPreferenceData.getString(Id123Application.context,"USER_TOKEN"),
            sharedPreferenceData.getString(Id123Application.context,"DEVICE_TOKEN"),
            DeviceIdProvider().getDeviceId(Id123Application.context),
            sharedPreferenceData.getString(Id123Application.context,"DEFAULT_REGION"),
            emailIds,
            this
        )
        // The same e-mails' region registrations (onGetRegionsRegistrationSuccessServerEvent: pruning, migration)
        registrationApi.registerWithEmails(this, "unionid123", AppUtils.getVersionCodeName(this, false), getString(R.string.app_type),
            sharedPreferenceData.getString(this, "USER_TOKEN"), sharedPreferenceData.getString(this, "DEVICE_TOKEN"),
            DeviceIdProvider().getDeviceId(this), sharedPreferenceData.getString(this, "DEFAULT_REGION"), emailIds, this)
    }
    /**
     * Reports a region migration to the server through ProfileUpdater with the
     * update-migration-info action. Callers pass the old region as encryptedstr and the new region
     * as deviceToken; the second value fills both migrationInfo.deviceToken and details.region,
     * and the token type of the new MigrationInfo picks which stored tokens are sent.
     */
    private fun sendMigrationInfo(encryptedstr:String, deviceToken:String) {

        val migrationRequest = MigrationRequest()
        migrationRequest.migrationInfo = MigrationInfo()
        migrationRequest.migrationInfo!!.deviceToken = deviceToken
        migrationRequest.migrationInfo!!.encryptedData = encryptedstr
        migrationRequest.migrationInfo!!.details = model.MigrationDetails().apply { region = deviceToken }  // the region migrated to

        val profilerData=ProfileUpdater()
        val baseUrl= AppUtils.getVersionCodeName(this,false)

        val projectName=resources.getString(R.string.app_type)
        profilerData.submitUpdate(this,"unionid123",baseUrl,projectName,
            sharedPreferenceData.getToken(this, "USER_TOKEN",migrationRequest.migrationInfo!!.tokenType),
            sharedPreferenceData.getToken(this,"DEVICE_TOKEN",migrationRequest.migrationInfo!!.tokenType),
            "update-migration-info",null,null,null,null,null,
            encryptedstr,migrationRequest)
    }
    /**
     * Starts SSO card creation. isCardsLoaded makes showProgress show its dialog and setLoading
     * marks cardServerRequested, both before the request is sent; the analytics attempt is logged
     * after it.
     */
    private fun requestCardCreation(
        context: Context,
        appKey: String,
        type: String,
        baseUrl: String,
        projectNamePackageId: String,
        cardId: String,
        orgId: String,
        orgType: String,
        orgPreferences: String,
        cardFieldList: ArrayList<CardField>?,
        cardStatus: String?,
        moveToPending: String?,
        authorisationPreference: String?
    )
    {
        isCardsLoaded = true
        setLoading(true)

        // The fixed true and null sit between cardStatus and moveToPending; the listener is this
        // activity and the region is DEFAULT_REGION.
        CardSubmitter().submit(context, appKey, type, baseUrl, projectNamePackageId, cardId,
            orgId, orgType, orgPreferences, cardFieldList, cardStatus,
            true, null, moveToPending, authorisationPreference,
            this,sharedPreferenceData.getString(context,"DEFAULT_REGION")
        )

        Analytics.logEvent(Analytics.CARD_CREATION, "status", "attempt")
    }
    /**
     * Device info is sent off the main thread; the catch covers only creating and starting the
     * thread.
     */
    private fun startDeviceInfoThread()
    {
        try {
            val thread = Thread {
                val context = this@DashboardNativeActivity
                sendDeviceInfo(context)
            }

            thread.start()
        } catch (ex: Exception) {
            Timber.e(ex)
        }
    }

    /**
     * Stores the user's regions and their e-mails as two strings joined with underscores, with
     * matching positions. Example: regions r1 and r2 with e-mails e1 and e2 give ALL_REGION r1_r2
     * and ALL_EMAIL e1_e2. onCreate runs it on Dispatchers.Default; updateDashboardState and
     * onSyncResponseEvent run it on their calling thread.
     */
    private fun saveRegionData()
    {
        try {

            val regionListDB = databaseHelperDashBoardInfo.getUserRegions()

            val emailIds = ArrayList<String>()
            for (region in regionListDB) {

                val emailId = databaseHelperDashBoardInfo.getUserEmail(region)
                emailIds.add(emailId)

                Timber.tag("com.dorbedex.dorbedex.DashboardNativeActivity").d("region: $region: $emailId")
            }

            val regionStr = regionListDB.joinToString(separator = "_") { it }
            val emailStr = emailIds.joinToString(separator = "_") { it }

            sharedPreferenceData.putString(this, "ALL_REGION", regionStr)
            sharedPreferenceData.putString(this, "ALL_EMAIL", emailStr)

        } catch (ex: Exception) {
            Timber.tag("com.dorbedex.dorbedex.DashboardNativeActivity").e(ex)
        }
    }

    /**
     * Asks Firebase for the instance id; the completion listener hands the task to
     * sendDeviceToken, which checks for success and a result.
     */
    private fun fetchFirebaseToken()
    {
        val context = this@DashboardNativeActivity

        FirebaseInstanceId.getInstance().instanceId
            .addOnCompleteListener { task: Task<InstanceIdResult> ->
                sendDeviceToken(
                    context,
                    task
                )
            }
    }
    private fun initViews()
    {
        // Binds every lateinit view. It has to follow setContentView and run before anything that
        // reads those fields, as onCreate orders it.
        toolbar = findViewById(R.id.toolbar)
        mTopHeaderText = findViewById(R.id.top_header_text)
        mTopHeaderText.setOnClickListener(this)
        viewPagerDashboardCard = findViewById(R.id.view_pager)
        linearLayoutViewPager = findViewById(R.id.linear_view_pager)
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout)
        linearLayoutIndicators = findViewById(R.id.profile_photo_linear)
        linearAddCardTop = findViewById(R.id.linear_add_card_top)
        userNameText = findViewById(R.id.user_name)
        mLayoutAddCard = findViewById(R.id.linear_add_card)
        AppUtils.setAccessibilityText(mLayoutAddCard, this.getString(R.string.search_institution) + this.getString(R.string.button))
        mLayoutViewInvitation = findViewById(R.id.linear_card_invitation)
        AppUtils.setAccessibilityText(
            mLayoutViewInvitation,
            this.getString(R.string.view_invitations_caps_word) + this.getString(R.string.button)
        )
        alertUpdateText = findViewById(R.id.alert_update)
        imageUserPhoto = findViewById(R.id.user_photo)
        headerImage = findViewById(R.id.setting_button)
        coordinatorLayout = findViewById(R.id.coordinatorLayout)
        linearNoAddedCard = findViewById(R.id.no_added_card_layout)
        addCardRootView = findViewById(R.id.layout_add_card_root_view)
        mLinearTopHeader = findViewById(R.id.linear_top_header)
        imageViewClose = findViewById(R.id.button_scanner)
        mLinearLayoutProfileNotification = findViewById(R.id.profile_notification_view)
        mRelativeLayoutProfileImage = findViewById(R.id.relativeLayout)
        AppUtils.setAccessibilityText(mRelativeLayoutProfileImage, this.getString(R.string.id123_double_tap_to_go_my_identity_page) + this.getString(R.string.button))
        dashboardIcon = findViewById(R.id.iv_region_setting)
        relativeLayoutAddCard = findViewById(R.id.relative_parent_native)
        parentErrorLayout = findViewById(R.id.parent_error_layout)
        linearLayoutHeader = findViewById(R.id.linear_pop_up_parent)
        dialogPhoto = findViewById(R.id.dialog_photo)
        emptyText = findViewById(R.id.photo_user_name)
        closeButton = findViewById(R.id.button_close)
        errorSomethingText = findViewById(R.id.text_view_error_page_something_msg)
        errorCardNotAvailText = findViewById(R.id.text_view_error_page_card_not_aval_msg)
        errorTryAgainText = findViewById(R.id.text_view_error_page_try_again_msg)
        bottomBarLayout = findViewById(R.id.linear_bottom_bar)
        openCardButton = findViewById(R.id.button_open_card)
        cardInvitationCountText = findViewById(R.id.card_invitation_count)


        mButtonNotificationBellIcon = findViewById(R.id.notification_bell_icon)
        // The bell starts inactive; onNotificationMetaDataResponseEvent switches it according to
        // the unread count.
        mButtonNotificationBellIcon.setImageDrawable(VectorDrawableCompat.create(
            resources, R.drawable.ic_ic_notification_inactive, null))

        recyclerView = findViewById(R.id.circle_pager_recycler_view_indicator)
        // Horizontal layout for the page indicator.
        val mLayoutManager = LinearLayoutManager(
            this, LinearLayoutManager.HORIZONTAL, false
        )
        recyclerView.layoutManager = mLayoutManager
        // The fixed literal does not equal id123, so the search-institution entry is hidden.
        if (!"unionid123".equals("id123", true)) {
            mLayoutAddCard.visibility = View.GONE
        }
        btnCancel = findViewById(R.id.button_cancel)
        btnCancel.setOnClickListener { view: View ->
            hideEmailPopup(this, view)
        }
        relativeEmailSelectionPopup = findViewById(R.id.relative_email_selection_popup)
        emailListView = findViewById(R.id.lv_email)
        // The same views under the names the click, accessibility and invitation code uses.
        tUserName = findViewById(R.id.user_name)
        mCardInvitationCount = findViewById(R.id.card_invitation_count)
        mImageSettingButton = findViewById(R.id.setting_button)
        mIvRegionSetting = findViewById(R.id.iv_region_setting)
        mTextViewErrorPageSomethingMsg = findViewById(R.id.text_view_error_page_something_msg)
        mTextViewErrorPageCardNotAvailMsg = findViewById(R.id.text_view_error_page_card_not_aval_msg)
        mTextViewErrorPageTryAgainMsg = findViewById(R.id.text_view_error_page_try_again_msg)
        mButtonOpenCard = findViewById(R.id.button_open_card)
        linearProfile = findViewById(R.id.profile_photo_linear)
        mLayoutAddCardRootView = findViewById(R.id.layout_add_card_root_view)
        mScannerButton = findViewById(R.id.button_scanner)
        mCardViewBottomBar = findViewById(R.id.linear_bottom_bar)
    }

	/**
	 * Shows the force-update dialog, which cannot be cancelled and is kept out of screenshots.
	 * After show, the positive button's click listener is replaced with opening the store URL, so
	 * pressing it opens the store without dismissing the dialog.
	 */
	private fun showCardInvitationDialog(context: Context, title: String, message: String, positiveText: String, IDialogBoxListener: UpdateDialogCallback) {
		val builder = AlertDialog.Builder(this).also { alertBuilder = it }
		builder.setTitle(title)
		builder.setCancelable(false)
		builder.setMessage(message)
		builder.setPositiveButton(positiveText) { _, _ -> IDialogBoxListener.onNegative() }

		// Nothing is shown while the activity is finishing; the cast requires an Activity as
		// context.
		if ((context as Activity).isFinishing) return

		val dialog = builder.create()
		val window = dialog.window!!
		// 8192 = FLAG_SECURE: keeps the dialog out of screenshots
		window.setFlags(8192, 8192)

		alertDialog = dialog

		if (!dialog.isShowing) {
			dialog.show()
		} else {
			dialog.dismiss()
		}

		// Typeface and button styling come after show, because AlertDialog.getButton returns null
		// until the dialog has been created.
		MessageDialog().applyMessageTypeface(dialog, context)

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(context.resources.getColor(io.id123.unionid.R.color.ada_blue_color_contrast_4_5))
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { AppUtils.openUrlInBrowser(context, UpdateChecker().storeUrl) }
	}

	/**
	 * Loads USER_PROFILE_PHOTO at the view's measured size; loadUserPhoto() calls it through post,
	 * so the view has been laid out by then.
	 */
	private fun reloadUserPhoto(activity: DashboardNativeActivity) {
		val imageLoader = ImageLoader.getInstance()
		val photoUrl = sharedPreferenceData.getString(this, "USER_PROFILE_PHOTO")
		val height = imageUserPhoto.height
		val width = imageUserPhoto.width

		imageLoader.loadImage(photoUrl, imageUserPhoto, height, width, 0)
	}

	/**
	 * Same load as reloadUserPhoto; loadUserPhoto() uses it when the link matches but no cached
	 * bytes exist.
	 */
	private fun loadUserPhoto(activity: DashboardNativeActivity) {
		ImageLoader.getInstance().loadImage(sharedPreferenceData.getString(this, "USER_PROFILE_PHOTO"), imageUserPhoto, imageUserPhoto.height, imageUserPhoto.width, 0)
	}

	/**
	 * Exceptions from the notify are dropped.
	 */
	private fun notifyPagerAdapterLater(activity: DashboardNativeActivity) {
		try {
			cardAdapter?.notifyDataSetChanged()
		} catch (e: Exception) {
		}
	}

	/**
	 * Brings the dashboard in line with the fragment back stack. With nothing on top it clears
	 * CURRENT_REGION, refreshes from the network, restores accessibility, shows the empty state
	 * when needed, re-attaches the orientation listener and starts the expiry timer. With a
	 * fragment on top it stops orientation updates and hides the dashboard from accessibility.
	 */
	private fun updateDashboardState() {
		if (supportFragmentManager.fragments.size == 0) {
			sharedPreferenceData.removeValue(this, "CURRENT_REGION")
			loadDashboardCards(this)
			saveRegionData()
		}
		val fragment = supportFragmentManager.findFragmentById(io.id123.unionid.R.id.FragmentContainer)
		// Recomputed on every call, replacing the true set by onCardsLoaded: it stays true only
		// while a card detail request is marked in AppState and CardDetailFragment3 is on top.
		isNetworkReady = AppState.getInstance()!!.isCardDetailRequested() && fragment is CardDetailFragment3
		if (AppState.getInstance()!!.isToolbarRefreshNeeded()) {
			AppState.getInstance()?.setToolbarRefreshNeeded(false)
			if (fragment !is SettingsFragment) {
				configureToolbar()
			}
		}
		// After a card is added, the pager returns to the first page half a second later.
		if (AppState.getInstance()!!.isCardAdded()) {
			AppState.getInstance()?.setCardAdded(false)
			AppState.getInstance()?.setCardUpdated(false)
			if (fragment !is SettingsFragment) {
				configureToolbar()
			}
			if (cards.size > 0) {
				// runOnUiThread runs the block at once when called on the main thread; the delay
				// comes from postDelayed.
				runOnUiThread {
					Handler().postDelayed({ viewPagerDashboardCard.currentItem = 0 }, 500L)
				}
			}
		}
		if (supportFragmentManager.fragments.size == 0) {
			if (AppState.getInstance()!!.isReturnPending()) {
				AppState.getInstance()?.setReturnPending(false)
			}
		}
		updateAccessibility()
		try {
			if (supportFragmentManager.fragments.size == 0) {
				val adapter = cardAdapter
				// The empty state is shown only when there is no card in the pager
				if (adapter == null || adapter.count == 0) {
					linearNoAddedCard.visibility = View.VISIBLE
					// The count is read as text: 0 and 1 get fixed phrases, and any other value,
					// for example 4, gives the you-have prefix, 4 and the suffix. In that branch
					// the first text set is replaced by the second.
					val invitationCount = "" + sharedPreferenceData.getValue(this, "NEW_CARD_INVITATION_COUNT")
					if (invitationCount.equals("0", ignoreCase = true)) {
						mCardInvitationCount.text = resources.getString(io.id123.unionid.R.string.you_have_no_pending_card_invitations)
					} else if (!invitationCount.equals("1", ignoreCase = true)) {
						mCardInvitationCount.text = resources.getString(io.id123.unionid.R.string.you_have) + " " + pendingInvitationCount + " " + resources.getString(io.id123.unionid.R.string.card_invitations_count) + "."
						mCardInvitationCount.text = resources.getString(io.id123.unionid.R.string.you_have) + " " + invitationCount + " " + resources.getString(io.id123.unionid.R.string.card_invitations_count) + "."
					} else {
						mCardInvitationCount.text = resources.getString(io.id123.unionid.R.string.you_have_pending_card_invitation)
					}
					saveRegionData()
				}
			}
		} catch (e: Exception) {
		}
		if (supportFragmentManager.fragments.size == 0) {
			mCardViewBottomBar.visibility = View.GONE
		} else {
			mCardViewBottomBar.visibility = View.GONE
		}
		val size = supportFragmentManager.fragments.size
		// With exactly one fragment on top the toolbar is hidden as well; with more than one, only
		// orientation updates stop.
		if (size != 0) {
			isLoadingCards = true
			if (size != 1) {
				if (cardListener != null) {
					OrientationManager.getInstance().disable(cardListener)
				}
			} else {
				if (cardListener != null) {
					OrientationManager.getInstance().disable(cardListener)
				}
				dashboardController.hideToolbar(toolbar, menuItem, mLinearTopHeader, false)
			}
		} else {
			isLoadingCards = false
			// The literal is the key behind Settings.System.ACCELEROMETER_ROTATION.
			if (Settings.System.getInt(contentResolver, "accelerometer_rotation", 0) == 1) {
				if (cardListener != null) {
					OrientationManager.getInstance().enable(cardListener)
				}
			} else if (cardListener != null) {
				OrientationManager.getInstance().disable(cardListener)
			}
			startRefreshTimer()
			// If the rotation callback was forwarding, it stops 100 ms later and cardsReady is
			// set.
			if (isCardDialogOpen) {
				Handler().postDelayed({
					isCardDialogOpen = false
					cardsReady = true
				}, 100L)
			}
		}
		// After a card is deleted, the pager returns to the first page half a second later.
		if (AppState.getInstance()!!.isCardDeleted()) {
			AppState.getInstance()?.setCardDeleted(false)
			runOnUiThread {
				Handler().postDelayed({ viewPagerDashboardCard.currentItem = 0 }, 500L)
			}
		}
	}

	/**
	 * A bottom-to-top swipe on the profile area hides the menu item and disables the next click on
	 * that area.
	 */
	private fun onSwipeTypeChanged(view: View?, SwipeType: OnSwipeTouchListener.SwipeType) {
		if (SwipeType == OnSwipeTouchListener.SwipeType.BOTTOM_TO_TOP) {
			menuItem?.isVisible = false
			dashboardController.disableClickOnce(this, mLinearLayoutProfileNotification)
		}
	}

	/**
	 * Feedback and terms open the same screen; the URL goes in the fifth argument for feedback and
	 * in the sixth for terms.
	 */
	override fun onGiveFeedback(card: Card) {
		AppUtils.openCardFragmentWithFeedback(this, CardFeedbackTermsFragment(), CardFeedbackTermsFragment.screenName, Bundle(), card.getCardFeedbackUrl(), "")
	}

	/**
	 * Both this and notifyCardPager notify the pager adapter, and the observer from setupViewPager
	 * rebuilds the indicator on each notify.
	 */
	fun refreshCardAdapter() {
		cardAdapter?.notifyDataSetChanged()
	}

	fun notifyCardPager() {
		cardAdapter?.notifyDataSetChanged()
	}

	// "Sync My Cards" on a card page: the same sync as pull-to-refresh.
	fun syncCards() {
		loadDashboardCards(this)
	}

	/**
	 * Acts only on the first page: it marks hasCards, so fetchCards skips its submit, and allows
	 * pull-to-refresh exactly while the card's buttons are disabled.
	 */
	override fun setButtonsEnabled(enabled: Boolean) {
		if (selectedCardIndex == 0) {
			hasCards = true
			swipeRefreshLayout.setEnabled(!enabled)
		}
	}

	override fun onTermsOfUse(card: Card) {
		AppUtils.openCardFragmentWithFeedback(this, CardFeedbackTermsFragment(), CardFeedbackTermsFragment.screenName, Bundle(), "", card.getCardTermsUrl())
	}

	/**
	 * Shows loadingDialog unless it is already showing or the activity is finishing. When neither
	 * isCardsLoaded nor cardsActivated is set, cached cards for DEFAULT_REGION keep it hidden
	 * unless cardServerRequested is set. Any exception, including one from a null loadingDialog,
	 * is logged.
	 */
	override fun showLoading() {
		try {
			if (isCardsLoaded) {
				if (isFinishing || loadingDialog!!.isShowing) return
				loadingDialog?.show()
			} else if (cardsActivated) {
				if (isFinishing || loadingDialog!!.isShowing) return
				loadingDialog?.show()
			} else {
				// Read as (cached cards and no request marked) or finishing; either case returns
				// without showing anything.
				if (databaseHelperDashBoardInfo.countCards(sharedPreferenceData.getString(this, "DEFAULT_REGION")) != 0 && !cardServerRequested || isFinishing) return
				if (loadingDialog!!.isShowing) return
				loadingDialog?.show()
			}
		} catch (e: Exception) {
			ErrorLogger.logException(e)
		}
	}

	override fun setProgressValue(targetPosition: Int) {

		try {
			// Animated move; failures are ignored.
			viewPagerDashboardCard.setCurrentItem(targetPosition, true)
		} catch (e: Exception) {
		}

	}

	/**
	 * A direct index change cancels any pending jump to the widget card.
	 */
	override fun onIndexChanged(position: Int) {
		cardSelectionPending = false
		viewPagerDashboardCard.setCurrentItem(position)
	}

	override fun onRegionSwitchSelected() {
		alternateEmailPending = false
		dashboardController.hideToolbar(toolbar, menuItem, mLinearTopHeader, false)
		AppUtils.openFragmentNoExtras(RegionSwitchFragment(), this, RegionSwitchFragment.ACCOUNT_REGIONS_TITLE)
	}

	/**
	 * The toolbar is rebuilt one second after a profile update.
	 */
	override fun onProfileUpdated() {
		Handler().postDelayed({ configureToolbar() }, 1000L)
	}

	/**
	 * Asks before removing a card. On confirmation the controller starts e-mail verification for
	 * the card, and the check-user and unlink events that follow reach it through removingCard.
	 */
	override fun onRemoveCard(card: Card) {
		cardSelectionPending = false
		MessageDialog(this, resources.getString(io.id123.unionid.R.string.delete_card,), resources.getString(io.id123.unionid.R.string.are_you_sure_you_want_to_delete_), resources.getString(io.id123.unionid.R.string.yes_continue), resources.getString(io.id123.unionid.R.string.no_thanks,), object : UpdateDialogCallback {
			override fun onMessage(input: CharSequence) {
			}

			override fun onResult(which: Int, selectData: String, selectDataUrl: String, organization: Organization) {
			}

			override fun onPositive() {
				// Set before verification starts so that showLoading no longer stays quiet
				// because of cached cards.
				cardServerRequested = true
				val controller = dashboardController
				val act = this@DashboardNativeActivity
				val pref = sharedPreferenceData
				val helper = backendHelper
				val appVersion = AppUtils.getAppVersionString(act, false)
				val appType = resources.getString(io.id123.unionid.R.string.app_type)
				val existingEmail = sharedPreferenceData.getString(act, "EMAIL_ID")
				val udid = DeviceIdProvider().getDeviceId(act)
				val cardId = card.getCardId()
				val layout = coordinatorLayout

				controller.startEmailVerification(act, pref, helper, "YOUR_APP_ID", appVersion, appType, existingEmail, udid, cardId, layout, this@DashboardNativeActivity, this@DashboardNativeActivity)
			}

			override fun onNegative() {
			}
		})
	}

	override fun onCardCreated(card: Card) {
	}

	override fun onCardUpdated(card: Card) {
	}

	override fun onCardIssued(card: Card) {
	}

	/**
	 * After login, hasCards2 and isFirstLoad make the next handleCardsResponse reuse the pager and
	 * set the popup baseline.
	 */
	override fun onLoginSuccess() {
		hasCards2 = true
		isFirstLoad = true
		cacheMap["status"] = "success"
		Analytics.logEvent(Analytics.DASHBOARD_LOADED, cacheMap)
		// Blocked refreshes stop here, after the analytics event; a RegionLoginFragment on top
		// with a region chosen stops here as well.
		if (AppState.getInstance()!!.isRefreshBlocked()) {
			return
		}
		if (supportFragmentManager.findFragmentById(io.id123.unionid.R.id.FragmentContainer) is RegionLoginFragment) {
			if (!sharedPreferenceData.getString(this, "CURRENT_REGION").isEmpty()) {
				return
			}
		}
		dashboardController.fetchDashboardCards(this, coordinatorLayout, cardData, "YOUR_APP_ID", AppUtils.getAppVersionString(this, false),
			resources.getString(io.id123.unionid.R.string.app_type), sharedPreferenceData.getString(this, "USER_TOKEN"),
			sharedPreferenceData.getString(this, "DEVICE_TOKEN"), this)
	}

    /**
     * Shows the dashboard header and hands the toolbar to the controller; the header text becomes
     * the toolbar's accessibility description.
     */
    override fun configureToolbar() {
        menuItem?.setVisible(false)
        toolbar.elevation = 0f
        mLinearTopHeader.visibility = View.VISIBLE
        toolbar.contentDescription = mTopHeaderText.text.toString()
        ViewCompat.setAccessibilityHeading(toolbar, true)
        dashboardController.setupToolbar(this, toolbar)
    }

    /**
     * Replaces the controller with a fresh instance; a failure while hiding the toolbar is
     * ignored.
     */
    override fun resetController() {
        dashboardController = IdCardController()
        try {
            dashboardController.hideToolbar(toolbar, menuItem,mLinearTopHeader,false)
        } catch (e: java.lang.Exception) {}
    }

    /**
     * Opens the e-mail-change verification screen with the toolbar hidden; onCreate calls it for
     * otp123 links.
     */
    override fun openProfileScreen() {
        try {
            dashboardController.hideToolbar(toolbar, menuItem,mLinearTopHeader,false)
            AppUtils.openFragmentWithDeepLink(
                VerifyEmailChangeFragment(), this, VerifyEmailChangeFragment.screenName, Bundle(), true
            )
        } catch (e: java.lang.Exception) {
            ErrorLogger.logError(e)
        }
    }

    override fun onCardError(message: String?) {
        // The refresh is marked pending before the unlink starts, and setLoading can change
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
    /**
     * Only records the flag; showProgress, hideProgress and the CardInfo handlers read it later.
     */
    override fun setLoading(value: Boolean) {
        cardServerRequested = value
    }

    override fun setRefreshing(refreshing: Boolean) {
        swipeRefreshLayout.isRefreshing = refreshing
    }
    /**
     * Sets the header only while no fragment is on top: the product title when the adapter has
     * cards, the actions title otherwise. Errors are logged.
     */
    fun updateHeaderTitle(){
        try {
            if (supportFragmentManager.fragments.size == 0) {
                if (cardAdapter!=null && cardAdapter!!.cardCount != 0) {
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
    /**
     * Opens contact help for the card; the heading is the card title, card name and default
     * heading joined with no separators.
     */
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

        // hasCards decides whether a later fetchCards call submits card details.
        hasCards = !cards.isNullOrEmpty()

        whatNewDialogShown = false

        // Marks the load so that handleCardsResponse's empty branch treats it as started from the
        // dashboard.
        dataLoadStarted = true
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
    /**
     * Starts card issue, or an SSO photo step. Account reminders are enabled only when the card's
     * SSO token is not among the stored tokens and reminderDisabled is false; a missing setting, a
     * stored token or any error disables them.
     */
    override fun onCardRefreshed(card: Card?){
        isCardSelectionPending=false
        try{
            if( !databaseHelperDashBoardInfo.getAllTokens().contains(databaseHelperDashBoardInfo.getSsoToken(card?.instituteId)) ) {
                if (card!!.ssoSettings != null && card.ssoSettings.configuration != null
                    && card.ssoSettings.configuration.options != null
                    && card.ssoSettings.configuration.options.reminderDisabled != null) {
                    val reminderDisabled = card.ssoSettings.configuration.options.reminderDisabled
                    AppState.getInstance()?.isAccountReminderEnabled = !reminderDisabled
                } else
                    AppState.getInstance()?.isAccountReminderEnabled = false
            }
            else
                AppState.getInstance()?.isAccountReminderEnabled = false
        } catch (ex : Exception){
            ErrorLogger.logError(ex)
            AppState.getInstance()?.isAccountReminderEnabled = false
        }
        // All three flags are set before any request goes out, so the events that follow are
        // routed to the issue flow.
        cardInfoRequested = true
        cardServerRequested = true
        awaitingCardDetail = true
        // A card that allows photo navigation while a passcode is required goes straight to the
        // photo step, once only, since the requirement is cleared first.
        if (card!!.allowPhotoNavigation) {
            if (AppState.getInstance()!!.isPasscodeRequired) {
                AppState.getInstance()!!.isPasscodeRequired = false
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

        // cardInfoRequested is always true at this point and is passed on to startIssueCard.
        dashboardController.startIssueCard(
            this, sharedPreferenceData, CardSubmitter(), "unionid123",
            AppUtils.getAppVersionString(this, false),
            resources.getString(R.string.app_type), card,
            sharedPreferenceData.getString(this, "USER_TOKEN"),
            sharedPreferenceData.getString(this, "DEVICE_TOKEN"),
            cardInfoRequested, this, coordinatorLayout, this
        )
    }
    /**
     * Cancels and clears the timer so startRefreshTimer can create a new one.
     */
    fun cancelRefreshTimer() {
        try {
            if (refreshTimer != null) {
                refreshTimer?.cancel()
                refreshTimer = null
            }
        } catch (ex: Exception){
            ErrorLogger.logError(ex)
        }
    }
    /**
     * Called with the loaded cards: it closes open dialogs, finds the index of the stored widget
     * card, marks data and network as ready and records that card's expiration time-zone setting.
     */
    override fun onCardsLoaded(
        sharedPreferenceData: SharedPreferenceData?,
        cardArrayList: ArrayList<Card?>?
    ) {
        isCardSelectionPending = true
        refreshFragments(supportFragmentManager)

        val size = cardArrayList!!.size
        for (index in 0 until size) {
            val cardId = cardArrayList[index]!!.cardId

            // The parameter sharedPreferenceData hides the field of the same name here.
            if (cardId.equals (sharedPreferenceData!!.getString(this, "ID_CARD_WIDGETS_CARD_ID"), true))
            {
                selectedCardIndex2 = index
                break
            }
        }
        // Runs at once when already on the main thread, otherwise it is posted there.
        runOnUiThread {
            isDataLoaded = true
            isNetworkReady = true
        }

        try {
            // Any exception from this lookup, such as an index outside the list or a null card, is
            // ignored and leaves isExpirationInUserTz unchanged.
            if (cardArrayList.size >= selectedCardIndex2)
                AppState.getInstance()?.setExpirationInUserTz(cardArrayList[selectedCardIndex2]!!.expirationUserTz)
        } catch (_: Exception) {}
    }

    /**
     * Handles the first registration for DEFAULT_REGION, after which the loop breaks. If that
     * region was migrated, its first target becomes defaultRegion. A target already stored locally
     * is switched to at once when no cards are shown, or after confirmation; a target not stored
     * locally is offered for linking, and isCardListLoaded keeps that dialog from opening twice.
     */
    @SuppressLint("StringFormatInvalid")
    fun onRegionRegistrationsResponse(regionRegistrationsResponseEvent: RegistrationHolder) {
        val migratedResult = HashMap<String, String>()

        for (registration in regionRegistrationsResponseEvent.registrationBody.registrations!!) {
            if (!registration.regionName.equals(
                    sharedPreferenceData.getString(this, "DEFAULT_REGION")
                )
            ) {
                // Each registration for another region rewrites MIGRATED_INFO with the map built
                // so far.
                sharedPreferenceData.putMap(this, "MIGRATED_INFO", migratedResult)
                continue
            }

            val holder: MigratedRegionsHolder? = registration.migrated
            if(holder != null) {
                val result = holder.migratedRegions
                if (!result.isNullOrEmpty()) {
                    defaultRegion = result[0]
                    migratedResult[registration.regionName!!] = defaultRegion

                    // The old default region is kept before the no-argument initDashboard
                    // overwrites DEFAULT_REGION.
                    currentCardTitle = sharedPreferenceData.getString(this, "DEFAULT_REGION")
                    val cachedRegionIds: MutableList<String> = databaseHelperDashBoardInfo.getUserRegions()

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
                                    ).name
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
                                        initDashboard()
                                    }

                                    override fun onNegative() {
                                        // Declining clears the pin-prompt flag and keeps the
                                        // current region.
                                        AppState.getInstance()!!.isPinPromptShown = false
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
                                    // Accepting links the card data for the target region, which
                                    // goes in as the last argument.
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
                                    AppState.getInstance()!!.isPinPromptShown = false
                                }
                            }
                        )
                    }
                }
            }
            // Ends the loop after the first registration for DEFAULT_REGION, migrated or not.
            break
        }
    }


    /**
     * Refresh requested by a screen. It is skipped while settings show a chosen region; otherwise
     * it fetches cards and syncs e-mails with the base tokens, not the region-specific ones.
     */
    override fun refreshCards() {
        if(supportFragmentManager.findFragmentById(R.id.FragmentContainer) is SettingsFragment){
            if(sharedPreferenceData.getString(this,"CURRENT_REGION").isNotEmpty()){
                return
            }
        }
        dashboardController.startFetchCards(coordinatorLayout, analyticsTracker, "YOUR_APP_ID", "YOUR_APP_ID", AppUtils.getVersionCodeName(this,false), resources.getString(R.string.app_type), sharedPreferenceData.getString(this, "USER_TOKEN"), sharedPreferenceData.getString(this, "DEVICE_TOKEN"), this);
        dashboardController.syncRegisteredEmails(this, AppUtils.getVersionCodeName(this,false), resources.getString(R.string.app_type), sharedPreferenceData.getString(this, "USER_TOKEN"), sharedPreferenceData.getString(this, "DEVICE_TOKEN"), sharedPreferenceData.getString(this, "DEVICE_ID"), this, cardStateStore, databaseHelperDashBoardInfo)
    }

    /**
     * Starts a full dashboard reload. It stops when chat is enabled or when settings show a chosen
     * region. Otherwise hasCards2 is set from the current list, isFirstLoad is cleared, the link,
     * fetch and e-mail sync start with region-specific tokens, and fetchCards is queued two
     * seconds later when tokens are stored.
     */
    override fun loadDashboardData(fromRefresh: Boolean) {
        val m =  AppState.getInstance()
        if (m?.isChatEnabled()!!) {
            return
        }
        if(supportFragmentManager.findFragmentById(R.id.FragmentContainer) is SettingsFragment){
            if(sharedPreferenceData.getString(this,"CURRENT_REGION").isNotEmpty()){
                return
            }
        }
        hasCards2 = cards.size != 0
        isFirstLoad = false
        dataLoadStarted = true
        if (!isNetworkReady) {
            dashboardController.startLinkCard(this, coordinatorLayout, cardData, "YOUR_APP_ID", AppUtils.getVersionCodeName(this,false), resources.getString(R.string.app_type), sharedPreferenceData.getStringForRegion(this, "USER_TOKEN",sharedPreferenceData.getString(this, "DEFAULT_REGION")), sharedPreferenceData.getStringForRegion(this, "DEVICE_TOKEN",sharedPreferenceData.getString(this, "DEFAULT_REGION")), this)
        }
        dashboardController.startFetchCards(coordinatorLayout, analyticsTracker, "YOUR_APP_ID", "YOUR_APP_ID", AppUtils.getVersionCodeName(this,false), resources.getString(R.string.app_type), sharedPreferenceData.getStringForRegion(this, "USER_TOKEN",sharedPreferenceData.getString(this, "DEFAULT_REGION")), sharedPreferenceData.getStringForRegion(this, "DEVICE_TOKEN",sharedPreferenceData.getString(this, "DEFAULT_REGION")), this)
        dashboardController.syncRegisteredEmails(this, AppUtils.getVersionCodeName(this,false), resources.getString(R.string.app_type), sharedPreferenceData.getStringForRegion(this, "USER_TOKEN",sharedPreferenceData.getString(this, "DEFAULT_REGION")), sharedPreferenceData.getStringForRegion(this, "DEVICE_TOKEN",sharedPreferenceData.getString(this, "DEFAULT_REGION")), sharedPreferenceData.getString(this, "DEVICE_ID"), this, cardStateStore, databaseHelperDashBoardInfo)
        val allTokens: MutableCollection<String> = databaseHelperDashBoardInfo.getAllTokens()!!
        if (!allTokens.isEmpty()) {
            // call Handler after 2 sec
            val handler = Handler()
            handler.postDelayed({ fetchCards(this) }, 2000)
        }
    }

    override fun onCardSelected(card: Card) {
        // Card taps open the scanner only after isSearching is set; the scanner gets
        // scannerCardId, while the message text names the tapped card.
        if (isSearching) {
            val scannerIntent = Bundle()
            val message = card.cardTitle + card.cardName + getString(R.string.send_data) + getString(R.string.Heading)
            AppUtils.startActivityWithExtra(this, BarCodeScannerActivity::class.java, scannerIntent, "SCANNER_CARD_ID", scannerCardId, true, message)
        }
    }

    /**
     * Handles an SSO token. With a deep link, the token's e-mail is compared with the alternate
     * and primary e-mails: a known e-mail adds the card, and an unknown one first asks the server
     * to add it as an alternate e-mail. Without a deep link, a token that addAlternateEmail does
     * not take is stored and handed to the screen on top, or starts card creation.
     */
    override fun handleToken(id: Boolean, token: String, deepLink: Boolean) {
        // This can run before initDashboard, so the database helper is set here when needed.
        if (!::databaseHelperDashBoardInfo.isInitialized) {
            databaseHelperDashBoardInfo = IdeeDatabaseHelper.getInstance(applicationContext)
        }
        // id decides whether the next showProgress shows its dialog.
        isCardsLoaded = id
        if(deepLink){
            val alternateEmails = sharedPreferenceData.getStringList("ALTERNATE_EMAILS")
            alternateEmails.add(sharedPreferenceData.getString(this, "EMAIL_ID"))
            if(alternateEmails.contains(JwtHelper().decryptString(token, "email"))) {
                isCardsLoaded = true
                IdCardController().startAddCard(this,null,SsoTokenRefresher(),"YOUR_APP_ID",AppUtils.getVersionCodeName(this,false),resources.getString(R.string.app_type),"YOUR_APP_ID", AppUtils.getQueryParam(this, "token"),sharedPreferenceData.getString(this, "DEVICE_TOKEN"),sharedPreferenceData.getString(this, "USER_TOKEN"),sharedPreferenceData.getString(this, "CARD_ID_FOR_ACTIVATE_CARD"),this)
            } else {
                alternateEmailPending = true
                ProfileUpdater().sendRequest(this, "YOUR_APP_ID", AppUtils.getVersionCodeName(this,false), resources.getString(R.string.app_type), sharedPreferenceData.getString(this, "USER_TOKEN"), sharedPreferenceData.getString(this, "DEVICE_TOKEN"), "add-alternate-email", ApiRequest.Builder().setToken(token).setType("sso").build(), null,null,null,this,sharedPreferenceData.getString(this, "DEFAULT_REGION"));
            }
        } else {
            isBackPressed = id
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
                    requestCardCreation(this, "YOUR_APP_ID", AppUtils.getVersionCodeName(this,false), resources.getString(R.string.app_type), "sso", sharedPreferenceData.getString(this, "SSO_API_TOKEN"), sharedPreferenceData.getString(this, "SSO_TEMPLATE_ID"), sharedPreferenceData.getString(this, "USER_TOKEN"), sharedPreferenceData.getString(this, "DEVICE_TOKEN"), ArrayList(), null, "check-card-exists",sharedPreferenceData.getString(this,"SSO_INSTITUTE_ID"))
                    Analytics.logEvent(Analytics.EVENT_NAME, "status", "attempt")
                    AppUtils.clearSsoPreferences(this, sharedPreferenceData)
                }
            }
        }
    }

    /**
     * Error from activating an SSO card. Skippable codes after a successful dashboard end in a
     * logout with the message; other codes show a snackbar.
     */
    @Subscribe
    fun onActivateCardErrorEvent(mActivateCardErrorEvent: ErrorEvent) {
        alternateEmailPending = false
        if (ErrorMessages().getSkippableErrorCodes().contains(mActivateCardErrorEvent.code)) {
            if (sharedPreferenceData.getString(this, "SUCCESS_DASHBOARD").length > 0) {
                AppUtils.handleLogoutByMessage(this, sharedPreferenceData, mActivateCardErrorEvent.code, mActivateCardErrorEvent.message)
                return
            }
        }
        AppUtils.showSnackbar(ErrorMessages.getErrorMessage(this, mActivateCardErrorEvent.code, mActivateCardErrorEvent.message), this, true)
    }

    /**
     * On success, the new token's card id and e-mail are stored, cardsActivated makes the next
     * showProgress show its dialog, and the dashboard reloads.
     */
    @Subscribe
    @Throws(Exception::class)
    fun onActivateCardResponseEvent(mActivateCardResponseEvent: SsoTokenResult) {
        val activateResponse = mActivateCardResponseEvent.response
        if (activateResponse.status.equals("success", true)) {
            AppUtils.showSnackbar(activateResponse.message, this, false)
            val resultToken = activateResponse.token
            val cardList = ArrayList<String>()
            cardList.add(resultToken)
            val cardId = JwtHelper().decryptString(resultToken, "iid")
            val ssoEmail = JwtHelper().decryptString(resultToken, "email")
            databaseHelperDashBoardInfo.saveSsoDetail(cardId, resultToken, "", ssoEmail, "OK", "")
            cardsActivated = true
            loadDashboardData(false)
        }
    }

    @Subscribe
    fun onCardDetailErrorEvent(cardDetailErrorEvent: CardDetailErrorEvent) {
        // Handled only once per onCardRefreshed: skippable codes after a successful dashboard log
        // the user out, others show the message.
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
    fun onCardInfoErrorEvent(cardInfoErrorEvent: CardInfoError?) {
        // cardInfoRequested takes precedence over cardServerRequested, so after onCardRefreshed
        // these events go to the issue handlers; with neither flag set they are ignored.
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

    /**
     * Handles dashboard clicks by view id; every click first cancels a pending jump to the widget
     * card.
     */
    override fun onClick(v: View) {
        cardSelectionPending = false
        when (v.id) {
            R.id.setting_button -> {
                dashboardController.hideToolbar(toolbar, menuItem, mLinearTopHeader, false)
                AppUtils.openFragmentNoExtras(SettingsFragment(), this, SettingsFragment.screenTag())
            }
            // The region-setting icon and the user photo both open the profile.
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
                // Opens the selected card unless the adapter is on its last item. With no adapter
                // both sides are null and equal, so nothing opens.
                if (cardAdapter?.getCurrentPosition() != cardAdapter?.getItemCount()?.minus(1)) {
                    // If the profile and notification area is visible, its next click is disabled
                    // and isDataLoaded is set.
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
                    // setExpirationInUserTz.
                    m?.setExpirationInUserTz(cards.get(selectedCardIndex).getExpirationUserTz())
                }
            }
            R.id.button_scanner -> if (isSearching) {
                AppUtils.startActivityWithExtra(this, BarCodeScannerActivity::class.java, Bundle(), "SCANNER_CARD_ID", scannerCardId, true, getString(R.string.send_data))
            }
            // The bell opens notifications whatever the unread count.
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

    /**
     * Order matters: CURRENT_REGION is cleared and app settings applied before the layout is set,
     * views are bound before any code reads them, and initDashboard needs the controller and
     * toolbar already set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sharedPreferenceData.removeValue(this, "CURRENT_REGION")
        AppUtils.applyAppSettings(this, sharedPreferenceData)
        // Screenshots are blocked everywhere except in staging builds
        if (applicationContext.packageName.contains("staging", true)) {
            if (!applicationContext.packageName.contains("staging", true)) {
                window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
            }
        } else {
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        }
        setContentView(R.layout.activity_native_dashboard)
        initViews()
        updateHeaderTitle()
        setupClickListeners()
        BaseActivity2.setCurrentActivity("com.dorbedex.dorbedex.DashboardNativeActivity")
        dashboardController = IdCardController()
        dashboardController.setupToolbar(this, toolbar)
        initDashboard(this)
        // Back stack changes go to DashboardFragmentListener with this activity.
        supportFragmentManager.addOnBackStackChangedListener(DashboardFragmentListener(this))
        OnSwipeTouchListener(mLinearLayoutProfileNotification).setOnItemClickListener { view, item ->
            onSwipeTypeChanged(view, item)
        }
        registerRotationListener()
        sendDashboardRequest()
        startDeviceInfoThread()
        val announcement: String
        // The card announcement needs at least two cards; with one card, 1 - 1 is 0 and the
        // dashboard text is announced.
        if (cards.size > 0 && cards.size - 1 > 0) {
            announcement = getString(R.string.cards_position, getString(R.string.app_name), cards[0].cardName,
                cards[0].cardTitle, 1, cardPagerAdapter!!.cardCount)
        } else {
            announcement = getString(R.string.cards_dashboard, getString(R.string.app_name),
                getString(R.string.dashboard_desc))
        }
        viewPagerDashboardCard.announceForAccessibility(announcement)
        // Enables scanning one second from now.
        scheduleDelayedRefresh()
        // Opened by an SSO sign-in link (id123://sso?token=): its token goes to handleToken, which activates or links it
        if ("sso".equals(intent.data?.host, true)) AppUtils.addAlternateEmail(this, sharedPreferenceData, AppUtils.getQueryParam(this, "token"), this)
        // Opened by an e-mail change link (id123://otp123?action=update-credential): the verify screen shows the code it stored
        if ("otp123".equals(intent.data?.host, true)) openProfileScreen()
        // A link's extras go to the screen that reads them: a card link's card to its page, a search or institution
        // link's search to the results, an invitation's organisation and card to the card's form
        val linkExtras = intent.extras  // a copy each time it is asked for
        if (linkExtras?.getParcelable<Parcelable?>("CARD_MODEL") != null) AppUtils.openFragmentWithDeepLink(CardDetailFragment3(), this, "CardDetailNativeFragment", linkExtras, true)
        if (linkExtras?.getSerializable("HASH_MAP_KEY") != null) AppUtils.openFragmentWithDeepLink(OrganizationResultFragment(), this, OrganizationResultFragment.organizationResultTag, linkExtras, true)
        if (linkExtras?.getParcelable<Parcelable?>("ORGANIZATION_MODEL") != null && linkExtras.getString("SELECT_DATA_POSITION") != null) AppUtils.openFragmentWithDeepLink(CardDetailFillFormFragment(), this, CardDetailFillFormFragment.cardCreateField, linkExtras, true)
        // saveRegionData reads the database on a background dispatcher.
        lifecycleScope.launch(Dispatchers.Default) {
            saveRegionData()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Create the menu
        menuInflater.inflate(R.menu.activity_dashboard, menu)
        // Return true
        return true
    }

    /**
     * With no regions stored, the only action offered closes the app. Otherwise nothing happens
     * while isNetworkReady is set or a dashboard load is running; in the remaining case the
     * controller shows the stored cards or the error layout, and the loading flag is cleared.
     */
    @Subscribe
    fun onDashboardDataErrorEvent(errorEvent: DashboardErrorEvent?) {
        try {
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
            LoadingState.isDashboardLoading = false
        } catch (ignored: Exception) {
        }
    }

    @Subscribe
    fun onDashboardDataResponseEvent(mDashboardResponseEvent: SyncResult) {
        // The error layout is hidden and CARD_LAST_SYNCED is stamped before the isNetworkReady
        // check, so both happen even when the rest is skipped.
        parentErrorLayout.visibility = View.GONE
        sharedPreferenceData.putString(this, "CARD_LAST_SYNCED", AppUtils.currentTimeSeconds())
        if (isNetworkReady) return
        // A failed response is still processed while a fragment is shown; with the dashboard
        // itself on top, processing stops here.
        if (mDashboardResponseEvent.response.status.equals("success", true)) {
            AppState.getInstance()?.setDarkMode(true)
        } else {
            AppState.getInstance()?.setDarkMode(false)
            if (supportFragmentManager.fragments.size <= 0) return
        }
        val region = mDashboardResponseEvent.region
        startRegionLoad(mDashboardResponseEvent, this, this, region)
    }

    /**
     * Releases what onCreate and registerRotationListener set up: event acceptance on the refresh
     * view, the orientation listener, the settings observer, the adapter's timers and pages, and
     * the expiry timer.
     */
    override fun onDestroy() {
        super.onDestroy()
        swipeRefreshLayout.setAcceptEvents(false)
        if (cardListener != null) {
            OrientationManager.getInstance().removeListener(cardListener)
        }
        rotationObserver?.let { contentResolver.unregisterContentObserver(it) }
        rotationObserver = null
        if (cardPagerAdapter != null) {
            cardPagerAdapter!!.refreshTimer?.cancel()
            cardPagerAdapter!!.hologramTimer?.cancel()
            // The pages still shown are released as the pager releases those it drops.
            for (i in viewPagerDashboardCard.childCount - 1 downTo 0) cardPagerAdapter!!.destroyItem(viewPagerDashboardCard, i, viewPagerDashboardCard.getChildAt(i))
        }
        cancelRefreshTimer()
    }


    @Subscribe
    fun onGetRegionsRegistrationErrorServerEvent(errorEvent: ErrorStatus?) {
    }

    /**
     * Brings local user rows in line with the server's region list, then, with no fragment on top,
     * checks for a migration. Example: local regions r1 and r2 with a server list of r1 delete
     * r2's user info, and a region whose local e-mail is not among the server's users for it loses
     * its user info too. return@run leaves only the block, so the migration check runs after a
     * failure as well.
     */
    @Subscribe
    fun onGetRegionsRegistrationSuccessServerEvent(registrationsEvent: RegistrationHolder?) {
        run {
            val userRegions = ArrayList<String>()
            try {
                // A status other than success skips the sync but not the migration check below.
                if (registrationsEvent!!.registrationBody.status != "success") return@run
                for (region in registrationsEvent.registrationBody.regions!!) {
                    region.regionName?.let { userRegions.add(it) }
                    val userEmail = databaseHelperDashBoardInfo.getUserEmail(region.regionName)
                    // Regions without a stored e-mail are skipped.
                    if (userEmail != "") {
                        val emails: ArrayList<String> = ArrayList<String>()
                        for (user in region.users!!) {
                            emails.add(user.email!!)
                        }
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
            try {
                // Only regions that have a name are saved in USER_REGION_LIST.
                sharedPreferenceData.putList(Id123Application.getAppContext(), "USER_REGION_LIST", userRegions)
            } catch (ex: Exception) {
            }
        }

        if (supportFragmentManager.fragments.size == 0) onRegionRegistrationsResponse(registrationsEvent!!)
    }



    @Subscribe
    fun onIssueCardServerErrorEvent(issueCardErrorEvent: CardIssueResult) {
        // Shows the first server error message, once per onCardRefreshed; an empty error list
        // shows nothing.
        if (awaitingCardDetail) {
            awaitingCardDetail = false
            try {
                AppUtils.showSnackbarOnLayout(coordinatorLayout, issueCardErrorEvent.errors[0].message, true)
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * Routes a successful issue-card response by nextStepAction: check-card-exists goes to the
     * security questions, create-card or update-card to editing, upload-photo to the photo step,
     * and confirm-update to the signature step for an editable card with a signature, or else to
     * card creation. Any other action opens nothing.
     */
    @Subscribe
    fun onIssueCardServerEvent(issueCardResponseEvent: CardResult) {
        if (awaitingCardDetail) {
            awaitingCardDetail = false
            if (issueCardResponseEvent.issueCardResponse.status.equals("success", ignoreCase = true)) {
                // The issued card's id is recorded before the next step opens.
                AppState.getInstance()?.setRegionCode(issueCardResponseEvent.issueCardResponse.card.cardId)
                val fragment: BaseFragment
                val tag: String
                val args: Bundle
                if (issueCardResponseEvent.issueCardResponse.nextStepAction.equals("check-card-exists", ignoreCase = true)) {
                    fragment = CreateCardSecurityQuestionsFragment()
                    tag = CreateCardSecurityQuestionsFragment.FRAGMENT_TAG
                    args = Bundle()
                } else if (issueCardResponseEvent.issueCardResponse.nextStepAction.equals("create-card", ignoreCase = true) ||
                    issueCardResponseEvent.issueCardResponse.nextStepAction.equals("update-card", ignoreCase = true)) {
                    fragment = CardEditFragment()
                    tag = CardEditFragment.screenName
                    args = Bundle()
                } else if (issueCardResponseEvent.issueCardResponse.nextStepAction.equals("upload-photo", ignoreCase = true)) {
                    fragment = CreateCardUploadPhotoFragment()
                    tag = CreateCardUploadPhotoFragment.CARD_STEP_TAG
                    args = Bundle()
                } else if (issueCardResponseEvent.issueCardResponse.nextStepAction.equals("confirm-update", ignoreCase = true)) {
                    if (issueCardResponseEvent.issueCardResponse.card.cardEditable &&
                        issueCardResponseEvent.issueCardResponse.card.cardDesign.signature) {
                        AppState.getInstance()?.setRegionCode(issueCardResponseEvent.issueCardResponse.card.cardId)
                        AppUtils.openCardFragmentNoCardName( CreateCardAddSignatureFragment(), this, CreateCardAddSignatureFragment.STEP_TAG, Bundle(), 0, null, null,
                            issueCardResponseEvent.issueCardResponse.card, issueCardResponseEvent.issueCardResponse.card.cardTitle,false, false,true)
                        return
                    }
                    fragment = CardCreateFragment()
                    tag = CardCreateFragment.fragmentTag
                    args = Bundle()
                } else {
                    return
                }
                AppUtils.openCardFragmentFirstStep(fragment, this, tag, args, 0, null, null,
                    issueCardResponseEvent.issueCardResponse.card, issueCardResponseEvent.issueCardResponse.card.cardTitle, false,
                    issueCardResponseEvent.issueCardResponse.card.cardName, true, true)
            }
        }
    }

    /**
     * The two overloads differ by parameter type, and the bus picks one by event class. Both clear
     * the pin-prompt flag, log out on skippable codes after a successful dashboard and otherwise
     * show the message.
     */
    @Subscribe
    fun onNotificationMetaDataErrorEvent(notificationErrorEvent: MetaResult) {
        AppState.getInstance()!!.setPinPromptShown(false)
        val skippableErrorCodes = ErrorMessages().skippableErrorCodes
        val isErrorSkippable = skippableErrorCodes.contains(notificationErrorEvent.errorCode)
        if (isErrorSkippable) {
            val successDashboard = sharedPreferenceData.getString(this, "SUCCESS_DASHBOARD")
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
            // The unread count arrives as text; a non-numeric value makes Integer.valueOf throw
            // NumberFormatException.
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
            // A server-side dashboard change with nothing on top sets the pin-prompt flag and
            // sends the region registration request again; otherwise the flag is cleared.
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
        // The toolbar's home button acts as back.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // menuItem stays null until the menu is prepared, so its users go through ?.
        menuItem = menu.findItem(R.id.setting_menu_item)
        return super.onPrepareOptionsMenu(menu)
    }


    /**
     * In chat mode this only clears the pin-prompt flag. Otherwise the error is handled only for a
     * request this screen started, as marked by isBackPressed or alternateEmailPending, and both
     * flags are cleared.
     */
    @Subscribe
    fun onProfileUpdateErrorEvent(profileErrorEvent: ApiError) {
        if (AppState.getInstance()?.chatEnabled!!) {
            AppState.getInstance()?.isPinPromptShown = false
        } else if (isBackPressed || alternateEmailPending) {
            isBackPressed = false
            alternateEmailPending = false
            val errorMessages = ErrorMessages()
            if (errorMessages.getSkippableErrorCodes().contains(profileErrorEvent.errorCode)) {
                val value = sharedPreferenceData.getString(this, "SUCCESS_DASHBOARD")
                if (value.isNotEmpty()) {
                    AppUtils.showDashboardError(this, sharedPreferenceData, profileErrorEvent.errorCode, profileErrorEvent.errorMessage)
                } else {
                    AppUtils.showErrorMessage(ErrorMessages.getErrorMessage(this, profileErrorEvent.errorCode, profileErrorEvent.errorMessage), this, true)
                }
            } else {
                AppUtils.showErrorMessage(ErrorMessages.getErrorMessage(this, profileErrorEvent.errorCode, profileErrorEvent.errorMessage), this, true)
            }

            try {
                // Code E208, or that exact message text, also triggers the already-linked
                // handling.
                if (profileErrorEvent.errorCode == "E208" || profileErrorEvent.errorMessage == "Email ID is already linked to another account.") {
                    AppUtils.onEmailAlreadyLinked(this@DashboardNativeActivity)
                }
            } catch (e: Exception) {

            }

        }
    }

    /**
     * Profile-update result for an alternate-email or SSO flow. The stored alternate e-mails are
     * replaced, the SSO card is saved and the card is added, with a dialog first when the newest
     * alternate e-mail differs from EMAIL_ID. Only isBackPressed is cleared here;
     * alternateEmailPending keeps its value.
     */
    @SuppressLint("StaticFieldLeak")
    @Subscribe
    @Throws(Exception::class)
    fun onProfileUpdateResponseEvent(mProfileResponseEvent: ProfileDataHolder) {
        if (AppState.getInstance()?.chatEnabled!!) {
            AppState.getInstance()?.isPinPromptShown = false
        } else if (isBackPressed || alternateEmailPending) {
            isBackPressed = false
            if (mProfileResponseEvent.profileData.status.equals("success", true)) {
                if (mProfileResponseEvent.profileData.user?.alternateEmails != null) {
                    sharedPreferenceData.remove(this, "ALTERNATE_EMAILS")
                    sharedPreferenceData.putList(this, "ALTERNATE_EMAILS", mProfileResponseEvent.profileData.user?.alternateEmails)
                    val token = sharedPreferenceData.getString(this@DashboardNativeActivity, "SSO_API_TOKEN")
                    if (AppUtils.isEmptyValue(token)) {
                        return
                    }
                    // The SSO detail is saved here only outside the alternate-email flow.
                    if (!alternateEmailPending) {
                        val uniqueID = JwtHelper().decryptString(token, "iid")
                        val email = JwtHelper().decryptString(token, "email")
                        databaseHelperDashBoardInfo.saveSsoDetail(uniqueID, sharedPreferenceData.getString(this, "SSO_API_TOKEN"), "", email, "OK", "")
                    }
                    val alternateEmails = sharedPreferenceData.getList("ALTERNATE_EMAILS")
                    if (alternateEmails.size > 0) {
                        // The last entry of the list is taken as the e-mail just linked.
                        val message = (resources.getString(R.string.an_additional_email) + " " + alternateEmails[alternateEmails.size - 1] + " " + resources.getString(R.string.was_linked_to_your_account))
                        if (!sharedPreferenceData.getString(this, "EMAIL_ID").equals(alternateEmails[alternateEmails.size - 1], true)
                        ) {

                            MessageDialog(this,
                                "",
                                message,
                                resources.getString(R.string.ok),
                                object : UpdateDialogCallback {
                                    override fun onCancel() {}


                                    override fun onConfirm() {
                                        // After confirmation the next step depends on the state:
                                        // pageChangePending adds the card directly, an
                                        // organisation-result or invitation screen on top
                                        // continues its own flow, and otherwise card creation
                                        // starts.
                                        val fragment = this@DashboardNativeActivity.supportFragmentManager.findFragmentById(R.id.FragmentContainer)
                                        if (pageChangePending) {
                                            pageChangePending = true
                                            IdCardController().startAddCard(this@DashboardNativeActivity, null, SsoTokenRefresher(), "unionid123", AppUtils.getVersionCodeName(this@DashboardNativeActivity, false), this@DashboardNativeActivity.resources.getString(R.string.app_type), "unionid123", sharedPreferenceData.getString(this@DashboardNativeActivity, "SSO_API_TOKEN"), sharedPreferenceData.getString(this@DashboardNativeActivity, "DEVICE_TOKEN"), sharedPreferenceData.getString(this@DashboardNativeActivity, "USER_TOKEN"), sharedPreferenceData.getString(this@DashboardNativeActivity, "CARD_ID_FOR_ACTIVATE_CARD"), this@DashboardNativeActivity)
                                        } else if (fragment is OrganizationResultFragment) {
                                            fragment.onSelectedOrganisationClick()
                                        } else if (fragment is CardInvitationFragment) {
                                            fragment.retryCardCheck()
                                        } else {
                                            requestCardCreation(this@DashboardNativeActivity, "unionid123", AppUtils.getVersionCodeName(this@DashboardNativeActivity, false), this@DashboardNativeActivity.resources.getString(R.string.app_type), "sso", sharedPreferenceData.getString(this@DashboardNativeActivity, "SSO_API_TOKEN"), sharedPreferenceData.getString(this@DashboardNativeActivity, "SSO_TEMPLATE_ID"), sharedPreferenceData.getString(this@DashboardNativeActivity, "USER_TOKEN"), sharedPreferenceData.getString(this@DashboardNativeActivity, "DEVICE_TOKEN"), ArrayList(), null, "check-card-exists", sharedPreferenceData.getString(this@DashboardNativeActivity, "SSO_INSTITUTE_ID"))
                                        }
                                        Analytics.track(Analytics.cardCheckEvent, "status", "attempt")
                                        AppUtils.trackUser(this@DashboardNativeActivity, sharedPreferenceData)
                                    }

                                    override fun onInputEntered(input: CharSequence) {
                                    }

                                    override fun onItemSelected(position: Int, selectData: String, selectDataUrl: String, organization: Organization) {
                                    }

                                })
                            return
                        }
                    }
                    isCardsLoaded = true
                    IdCardController().startAddCard(this, null, SsoTokenRefresher(), "unionid123", AppUtils.getVersionCodeName(this@DashboardNativeActivity, false), this@DashboardNativeActivity.resources.getString(R.string.app_type), "unionid123", sharedPreferenceData.getString(this@DashboardNativeActivity, "SSO_API_TOKEN"), sharedPreferenceData.getString(this@DashboardNativeActivity, "DEVICE_TOKEN"), sharedPreferenceData.getString(this@DashboardNativeActivity, "USER_TOKEN"), sharedPreferenceData.getString(this@DashboardNativeActivity, "CARD_ID_FOR_ACTIVATE_CARD"), this)
                } else {
                    // Without alternate e-mails in the response, the list is stored as empty and
                    // the card is added with the token preference value.
                    sharedPreferenceData.putList(this, "ALTERNATE_EMAILS", ArrayList())
                    isCardsLoaded = true
                    IdCardController().startAddCard(this, null, SsoTokenRefresher(), "unionid123", AppUtils.getVersionCodeName(this@DashboardNativeActivity, false), this@DashboardNativeActivity.resources.getString(R.string.app_type), "unionid123", AppUtils.getPreferenceValue(this@DashboardNativeActivity, "token"), sharedPreferenceData.getString(this@DashboardNativeActivity, "DEVICE_TOKEN"), sharedPreferenceData.getString(this@DashboardNativeActivity, "USER_TOKEN"), sharedPreferenceData.getString(this@DashboardNativeActivity, "CARD_ID_FOR_ACTIVATE_CARD"), this)
                }
            }
        }
    }

    @Subscribe
    fun onPushDeviceNotificationTokenErrorEvent(pushTokenErrorEvent: SyncErrorEvent?) {

    }

    @Subscribe
    fun onPushDeviceNotificationTokenResponseEvent(pushDeviceNotificationTokenResponseEvent: SyncSuccessEvent) {
        // Stores the notification token the server returned; setupViewPager and
        // handleCardsResponse consider the popup only while none is stored.
        sharedPreferenceData.saveString(this, "DEVICE_NOTIFICATION_TOKEN", pushDeviceNotificationTokenResponseEvent.response.device.notificationToken)
    }

    // Removing a card (onRemoveCard): check-user's token, then authenticate-user "unlink-card", handed to the controller
    // while the dashboard itself asked for them (no screen on top).
    private val removingCard get() = cardServerRequested && supportFragmentManager.fragments.isEmpty()

    @Subscribe
    fun onCheckUserServerEvent(event: app.model.user.CheckUserSuccessEvent) {
        if (removingCard) dashboardController.onCheckUserSuccess(event)
    }

    @Subscribe
    fun onDeleteCardEvent(event: account.UnlinkResult) {
        if (removingCard) dashboardController.onDeleteCardSuccess(event)
    }

    @Subscribe
    fun onDeleteCardEventError(event: account.DeleteCardErrorEvent) {
        if (removingCard) dashboardController.onDeleteCardError(event)
    }

    @Subscribe
    fun onRefreshSSOTokenErrorEvent(event: RefreshErrorEvent?) {
        // Both SSO refresh events are passed to the controller unchanged.
        dashboardController.onSaveCardResult(event)
    }

    @Subscribe
    fun onRefreshSSOTokenEvent(event: RefreshSuccessEvent?) {
        dashboardController.onCardDetailsEvent(event)
    }

    @SuppressLint("SetTextI18n")
    @Subscribe
    fun onRegionMetaDataResponseEvent(regionMetaDateResponseEvent: RegionMetaHolder) {
        // Counts are used only when newCount is present, but the value stored and shown is
        // pendingCount. Example: pendingCount 3 stores 3, sets currentCardId to the text 3 and
        // shows the you-have prefix, 3 and the suffix.
        if (regionMetaDateResponseEvent.regionMetaData.status.equals("success", true)) {
            if (regionMetaDateResponseEvent.regionMetaData.counts != null) {
                if (regionMetaDateResponseEvent.regionMetaData.counts!!.newCount != null) {
                    val pendingCount = regionMetaDateResponseEvent.regionMetaData.counts!!.pendingCount
                    if (pendingCount != null) {
                        sharedPreferenceData.saveInt(this, "NEW_CARD_INVITATION_COUNT", pendingCount)
                    }
                    if (pendingCount == 0) {
                        mCardInvitationCount.text = (resources.getString(R.string.you_have_no_pending_card_invitations))
                    } else if (pendingCount == 1) {
                        mCardInvitationCount.text = (resources.getString(R.string.you_have_pending_card_invitation))
                    } else {
                        currentCardId = "" + pendingCount
                        mCardInvitationCount.text = (resources.getString(R.string.you_have) + " " + currentCardId + " " + resources.getString(R.string.card_invitations_count) + ".")
                    }
                    // The profile photo is reloaded after each successful count update.
                    loadUserPhoto()
                }
            }
        }
    }


    override fun onResume() {
        // onResume repeats initDashboard, so right after onCreate the first resume runs it a
        // second time.
        super.onResume()
        AppState.getInstance()!!.isDataSaver = false
        if (!sharedPreferenceData.getBoolean(this, "IS_NOT_REGISTERED")) {
            initDashboard(this)
        }
    }


    @Subscribe
    fun onSyncErrorEvent(event: SyncFailureEvent?) {
        // A failed sync shows the cached cards, if there are any.
        updateDashboardState(this)
    }

    /**
     * Stores a sync result: the user row keyed by the event token, the base tokens copied under
     * defaultRegion, the sync time and the cards, replaced the same way as in
     * handleDashboardResponse; then the region strings are saved again.
     */
    @Subscribe
    fun onSyncResponseEvent(mDashboardResponseEvent: UserDataHolder) {
        val user = UserProfile()
        user.email = sharedPreferenceData.getString(this, "EMAIL_ID")
        user.userToken = sharedPreferenceData.getString(this, "USER_TOKEN")
        sharedPreferenceData.saveRegionString(this, "USER_TOKEN", sharedPreferenceData.getString(this, "USER_TOKEN"), defaultRegion)
        sharedPreferenceData.saveRegionString(this, "DEVICE_TOKEN", sharedPreferenceData.getString(this, "DEVICE_TOKEN"), defaultRegion)
        sharedPreferenceData.saveTime(this, "CARD_LAST_SYNCED", AppUtils.getCurrentDate())
        databaseHelperDashBoardInfo.saveUser(user, null, mDashboardResponseEvent.token)
        if (mDashboardResponseEvent.userData.cards.size == 0) {
            databaseHelperDashBoardInfo.deleteNotification("iDeeDashboardCardInfo", mDashboardResponseEvent.token)
            sharedPreferenceData.saveBoolean(this, "ID_CARD_WIDGETS_NO_CARD", true)
            sharedPreferenceData.saveBoolean(this, "ID_CARD_WIDGETS_NO_CARD_FIRST", true)
            dashboardController.saveSortedCardFields(mDashboardResponseEvent.userData.cards, databaseHelperDashBoardInfo, mDashboardResponseEvent.token)
            scannerCardId = null
        } else {
            sharedPreferenceData.saveBoolean(this, "ID_CARD_WIDGETS_NO_CARD", false)
            databaseHelperDashBoardInfo.deleteNotification("iDeeDashboardCardInfo", mDashboardResponseEvent.token)
            databaseHelperDashBoardInfo.saveCards(dashboardController.mapCards(mDashboardResponseEvent.userData.cards), mDashboardResponseEvent.token)
            dashboardController.saveSortedCardFields(mDashboardResponseEvent.userData.cards, databaseHelperDashBoardInfo, mDashboardResponseEvent.token)
        }
        saveRegionData()
    }


    /**
     * Opens the directory search on top with the toolbar hidden; the top add-card button reaches
     * the same screen through openFragmentNoExtras.
     */
    fun openAddCardSearchFragment(view: View?) {
        dashboardController.hideToolbar(toolbar, menuItem, mLinearTopHeader, false)
        AppUtils.addFragment(OrganisationSearchFragment(), this, "Search Directory")
    }

    /**
     * Adds the invitation list on top without hiding the toolbar.
     */
    fun openCardInvitation(view: View?) {
        AppUtils.addFragment(CardInvitationFragment(), this, CardInvitationFragment.fragmentTag)
    }

    /**
     * The tag joins card id, card type and the fragment tag, so each card's info screen has its
     * own tag.
     */
    override fun onCardDetails(card: Card?) {
        val info = CardInfoFragment()
        val extras = Bundle()
        AppUtils.showCardFragment(this, info, card!!.cardId + card.cardType + CardInfoFragment.fragmentTag, extras, false, card)
    }

    // Shows the loading dialog unless it is already visible; a failed check creates a new one.
    override fun showProgress() {
        // On the first call cardsListener is null, the !! throws, and the catch shows a new
        // dialog; later calls return while it is showing and create a new one once it has closed.
        if (isCardsLoaded) {
            try {
                if (isFinishing) {
                    return
                }
                if (cardsListener!!.isShowing()) {
                    return
                }
                cardsListener = LoadingDialog.show(this)
            } catch (e: Exception) {
                cardsListener = LoadingDialog.show(this)
            }
        } else if (cardsActivated) {
            try {
                if (isFinishing) {
                    return
                }
                if (cardsListener!!.isShowing()) {
                    return
                }
                cardsListener = LoadingDialog.show(this)
            } catch (e: Exception) {
                cardsListener = LoadingDialog.show(this)
            }
        } else {
            // With cached cards for DEFAULT_REGION and no server request marked, nothing is shown.
            val cardCount = databaseHelperDashBoardInfo.countCards(sharedPreferenceData.getString(this, "DEFAULT_REGION"))
            if (cardCount != 0 && !cardServerRequested) {
                return
            }
            try {
                if (isFinishing) {
                    return
                }
                if (cardsListener!!.isShowing()) {
                    return
                }
                cardsListener = LoadingDialog.show(this)
            } catch (e: Exception) {
                cardsListener = LoadingDialog.show(this)
            }

        }
    }

    /**
     * Dismisses the dialog from showProgress. The first two branches also clear isCardsLoaded or
     * cardsActivated, so each flag covers one show and one hide. With neither flag set, the dialog
     * is dismissed whenever it is showing, and the finishing check is skipped when cached cards
     * exist and no request is marked.
     */
    override fun hideProgress() {
        try {
            if (isCardsLoaded) {
                isCardsLoaded = false
                if (isFinishing) {
                    return
                }
                if (!cardsListener!!.isShowing()) {
                    return
                }
                cardsListener?.dismiss()
                return
            } else if (cardsActivated) {
                cardsActivated = false
                if (isFinishing) {
                    return
                }
                if (!cardsListener!!.isShowing()) {
                    return
                }
                cardsListener?.dismiss()
                return
            } else {
                val cardCount = databaseHelperDashBoardInfo.countCards(sharedPreferenceData.getString(this, "DEFAULT_REGION"))

                if (cardCount != 0 && !cardServerRequested) {
                    if (cardsListener == null || !cardsListener!!.isShowing()) {
                        return
                    }
                    cardsListener!!.dismiss()
                    return
                } else {
                    if (isFinishing) {
                        return
                    }
                    if (cardsListener == null || !cardsListener!!.isShowing()) {
                        return
                    }
                    cardsListener!!.dismiss()
                    return
                }
            }
        } catch (e: Exception) {
            ErrorLogger.logError(e)
        }
    }

    override fun setLoadingVisible(boolean: Boolean) {
        // Same effect as setLoading.
        cardServerRequested = boolean
    }

    override fun loadUserPhoto() {
        // Shows a placeholder first, then the cached photo bytes if the stored link matches the
        // one the database saved with them; otherwise the photo is loaded after layout. In every
        // case the pager adapter is notified a second later.
        val mPhotoLink = sharedPreferenceData.getString(this@DashboardNativeActivity, "USER_PROFILE_PHOTO")
        if (!AppUtils.isNullOrEmpty(mPhotoLink)) {
            imageUserPhoto.setImageBitmap(null)
            imageUserPhoto.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_ic_profile_name, null))
            val activity = this@DashboardNativeActivity
            // Use the cached photo only when the stored link matches the current one
            if (mPhotoLink.equals(databaseHelperDashBoardInfo.getUserField("user_photo"), true)) {
                val photoBytes = databaseHelperDashBoardInfo.getUserBlob("user_photo_byte_array")
                if (photoBytes != null){
                    imageUserPhoto.setImageBitmap(AppUtils.decodeBitmapBytes(photoBytes))
                } else {
                    // Posting waits for layout, so the load uses the view's real size.
                    imageUserPhoto.post(Runnable { loadUserPhoto(activity) })
                }
            } else {
                imageUserPhoto.post(Runnable { reloadUserPhoto(activity) })
            }
        }
        Handler().postDelayed({
            notifyPagerAdapterLater(this)
        }, 1000L)
    }
}
