package com.dorbedex.dorbedex

import android.content.Context
import android.os.Build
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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import app.account.Card
import app.analytics.Analytics
import app.card.CardField
import app.card.issue.CardEventListener
import app.card.issue.CardSubmitter
import app.database.IdeeDatabaseHelper
import app.device.DeviceInfo
import app.idcard.IdCardController
import app.idcard.RefreshTokenHandler
import app.migration.MigrationInfo
import app.migration.MigrationRequest
import app.account.SharedPreferenceData
import app.profile.ProfileUpdater
import app.region.RegistrationApi
import app.util.AppUtils
import app.util.AppState
import app.util.DeviceIdProvider
import app.util.IndexChangeListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.horizontal.swiperefresh.SwipeRefreshLayout
import com.utilities.CustomViewPager
import io.id123.unionid.R
import java.util.Timer
import androidx.fragment.app.DialogFragment
import timber.log.Timber

/**
 * Dashboard screen. It handles its own clicks and receives card-issue callbacks and index changes
 * through the listener interfaces it implements.
 */
class DashboardNativeActivity : BaseActivity2(), View.OnClickListener,
    CardEventListener, IndexChangeListener {

    private lateinit var toolbar: Toolbar

    private lateinit var viewPagerDashboardCard: CustomViewPager
    private lateinit var imageUserPhoto: ImageView
    private lateinit var alertUpdateText: TextView
    private lateinit var userNameText: TextView
    private lateinit var linearLayoutViewPager: LinearLayout
    private lateinit var linearLayoutIndicators: LinearLayout
    private lateinit var linearAddCardTop: LinearLayout
    /**
     * Nullable as well as possibly empty; updateDashboardState treats null and empty the same and
     * shows the loading state for both.
     */
    private var cards: ArrayList<Card>? = ArrayList()
    private lateinit var linearNoAddedCard: LinearLayout
    private lateinit var mLinearLayoutProfileNotification: LinearLayout
    private lateinit var imageViewClose: ImageView
    private lateinit var linearLayoutHeader: LinearLayout
    private lateinit var addCardRootView: LinearLayout
    private lateinit var mLinearTopHeader: RelativeLayout
    private var dashboardController = IdCardController()
    private lateinit var coordinatorLayout: CoordinatorLayout
    private lateinit var headerImage: ImageView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private var cardDetailsRequest = RefreshTokenHandler()
    private lateinit var mButtonNotificationBellIcon: ImageView
    private lateinit var recyclerView: RecyclerView
    private lateinit var mRelativeLayoutProfileImage: RelativeLayout
    private lateinit var relativeEmailSelectionPopup: RelativeLayout
    private lateinit var emailListView: ListView
    private lateinit var btnCancel: TextView
    private lateinit var relativeLayoutAddCard: RelativeLayout
    private lateinit var dashboardIcon: ImageView
    private lateinit var databaseHelperDashBoardInfo: IdeeDatabaseHelper
    private val dataSource = RegistrationApi()
    private lateinit var dialogPhoto: ImageView
    private lateinit var emptyText: TextView
    private lateinit var closeButton: TextView
    private lateinit var parentErrorLayout: RelativeLayout
    private lateinit var errorSomethingText: TextView
    private lateinit var errorCardNotAvailText: TextView
    private lateinit var errorTryAgainText: TextView
    private lateinit var mLayoutAddCard: RelativeLayout
    private lateinit var mTopHeaderText: TextView
    private lateinit var mLayoutViewInvitation: RelativeLayout
    private lateinit var cardInvitationCountText: TextView
    private lateinit var bottomBarLayout: FrameLayout
    private lateinit var openCardButton: ImageView

    private var refreshTimer: Timer? = null
    private var isViewReady = false
    private var isDataReady = false
    private var isCardsLoaded = false
    private var selectedCardIndex2 = 0

    private var sharedPreferenceData = SharedPreferenceData()
    private val extraValues = HashMap<String, Any>()


    /**
     * Stores the fixed value 120 under "VERSION_CODE", whatever build is actually installed.
     */
    private  fun saveVersionCode()
    {
        sharedPreferenceData.putInt(applicationContext,"VERSION_CODE",120)
    }

    /**
     * Collects the email list for registration. When the database holds any emails, only those are
     * sent and the preference values are ignored.
     */
    private  fun sendDashboardRequest()
    {
        val emailIds = ArrayList<String>()
        val emailIdsFromDB = databaseHelperDashBoardInfo.allUserEmails
        if (emailIdsFromDB.size > 0) {
            emailIds.addAll(emailIdsFromDB)
        } else {
            // Fallback when the database has no emails: the alternate emails first, then the
            // primary EMAIL_ID appended last.
            if (sharedPreferenceData.getStringList("ALTERNATE_EMAILS") != null) {
                emailIds.addAll(sharedPreferenceData.getStringList("ALTERNATE_EMAILS"))
            }
            emailIds.add(sharedPreferenceData.getString(Id123Application.context,"EMAIL_ID"))
        }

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
            null
        )
    }
    /**
     * Builds a migration request and submits it as "update-migration-info".
     */
    private fun sendMigrationInfo(encryptedstr:String, deviceToken:String) {

        val migrationRequest = MigrationRequest()
        migrationRequest.migrationInfo = MigrationInfo()
        // migrationInfo was assigned on the line above, so the !! here cannot fail.
        migrationRequest.migrationInfo!!.deviceToken = deviceToken
        migrationRequest.migrationInfo!!.encryptedData = encryptedstr

        val profilerData=ProfileUpdater()
        val baseUrl= AppUtils.getVersionCodeName(this,false)

        val projectName=resources.getString(R.string.app_type)
        // encryptedstr goes in twice: as a plain argument and inside migrationRequest.
        profilerData.submitUpdate(this,"unionid123",baseUrl,projectName,
            sharedPreferenceData.getToken(this, "USER_TOKEN",migrationRequest.migrationInfo!!.tokenType),
            sharedPreferenceData.getToken(this,"DEVICE_TOKEN",migrationRequest.migrationInfo!!.tokenType),
            "update-migration-info",null,null,null,null,null,
            encryptedstr,migrationRequest)
    }
    /**
     * Submits a card-issue request. Results come back to this activity through CardEventListener.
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
        cardStatus: String,
        moveToPending: String?,
        authorisationPreference: String?
    )
    {
        // Both flags are set before the submit call, so the loading state is on before any
        // callback can arrive.
        isCardsLoaded = true
        setLoadingState(true)

        CardSubmitter().submit(context, appKey, type, baseUrl, projectNamePackageId, cardId,
            orgId, orgType, orgPreferences, cardFieldList, cardStatus,
            true, null, moveToPending, authorisationPreference,
            this,sharedPreferenceData.getString(context,"DEFAULT_REGION")
        )

        // Logged as an "attempt" right after submit returns, before the outcome is known.
        Analytics.logEvent(Analytics.CARD_CREATION, "status", "attempt")
    }
    /**
     * Runs sendDeviceInfo off the main thread.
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
            // This catch covers only creating and starting the thread. Exceptions thrown inside
            // sendDeviceInfo are not caught here.
            Timber.e(ex)
        }
    }

    /**
     * Saves regions and their emails as two "_"-joined strings in the same order, so position i in
     * ALL_EMAIL belongs to position i in ALL_REGION.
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

            // Example: regions ["us", "eu"] give "us_eu". No regions give an empty string. The
            // pairing by position holds only while no region or email contains "_".
            val regionStr = regionListDB.joinToString(separator = "_") { it }
            val emailStr = emailIds.joinToString(separator = "_") { it }

            sharedPreferenceData.putString(this, "ALL_REGION", regionStr)
            sharedPreferenceData.putString(this, "ALL_EMAIL", emailStr)

        } catch (ex: Exception) {
            // Any exception is logged and swallowed. If it is thrown before the puts, the stored
            // preferences stay unchanged.
            Timber.tag("com.dorbedex.dorbedex.DashboardNativeActivity").e(ex)
        }
    }

    private fun fetchFirebaseToken()
    {
        val context = this@DashboardNativeActivity

        // The listener runs on completion whether or not the call succeeded. sendDeviceToken
        // checks for success.
        FirebaseInstanceId.getInstance().instanceId
            .addOnCompleteListener { task: Task<InstanceIdResult> ->
                sendDeviceToken(
                    context,
                    task
                )
            }
    }
    /**
     * Binds every view. Must run after the content view is set, or findViewById finds nothing.
     */
    private fun initViews()
    {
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
        // Accessibility text is the label followed by the "button" string.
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
        mButtonNotificationBellIcon.setImageDrawable(VectorDrawableCompat.create(
            resources, R.drawable.ic_ic_notification_inactive, null))

        recyclerView = findViewById(R.id.circle_pager_recycler_view_indicator)
        val mLayoutManager = LinearLayoutManager(
            this, LinearLayoutManager.HORIZONTAL, false
        )
        recyclerView.layoutManager = mLayoutManager
        // "unionid123" never equals "id123", even ignoring case, so the add-card layout is always
        // hidden here.
        if (!"unionid123".equals("id123", true)) {
            mLayoutAddCard.visibility = View.GONE
        }
        btnCancel = findViewById(R.id.button_cancel)
        // Cancelling the email popup also clears the session's pin-prompt flag.
        btnCancel.setOnClickListener { view: View ->
            hideEmailPopup(this, view)
        }
        relativeEmailSelectionPopup = findViewById(R.id.relative_email_selection_popup)
        emailListView = findViewById(R.id.lv_email)
    }






/**
 * Companion state is shared by every instance of this activity.
 */
companion object
    {
        private var cardsReady = false

        // Process-wide flag backed by cardsReady. It is not tied to any one activity instance.
        var isCardsRefreshing : Boolean
            get() = cardsReady
            set(value) {
                cardsReady = value
            }

        // Walks the whole fragment tree, child managers included.
        fun refreshFragments(manager: FragmentManager)
        {
            val fragments = manager.fragments
            for (fragment in fragments)
            {
                if (fragment is DialogFragment)
                {
                    fragment.dismiss()
                }

                // Recurses into child managers whether or not the parent fragment matched m_2.
                refreshFragments(fragment.childFragmentManager)
            }

        }

        // Requests card details only when the activity has no cards yet.
        private fun fetchCards(context: DashboardNativeActivity)
        {
            val hasCards = context.hasCards()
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

        // Shows the lock screen when the stored lock state says locked.
        private fun redirectIfLocked(context: DashboardNativeActivity)
        {
            //if PassCode screen is already opened then return without opening again
            if ( PassCodeActivity.isPrompShown)
                return

            val isLockedString = context.sharedPreferenceData.getString(context, "KEY_IS_LOCKED")
            // Compared ignoring case, so "is_locked" also counts as locked.
            val isLockedResult = isLockedString.equals("IS_LOCKED", true)
            if (isLockedResult) {
                // The pager is moved back to selectedCardIndex2 before the lock screen is shown.
                context.viewPagerDashboardCard.currentItem= context.selectedCardIndex2
                AppUtils.showLockScreen(context, true,context.sharedPreferenceData)
            }
        }

        // Called from a background thread; see startDeviceInfoThread.
        private fun sendDeviceInfo( context: DashboardNativeActivity)
        {
            val deviceProfile = DeviceInfo(context)

            // Sets the flag only when the device is supported. An unsupported result never resets
            // it to false here.
            if (deviceProfile.isSupported()) {
                AppState .isDeviceSupported =
                    deviceProfile.isSupported()
            }

            // The value sent is the literal text "android_id", not an actual device id.
            context.extraValues["device-uuid"] = "android_id"
            // extraValues is a member map, so repeated calls overwrite these keys and keep any
            // others already in it.
            context.extraValues["country-locale"] = context.resources.configuration.locale.country
            Analytics.logEventParams(Analytics.DEVICE_INFO, context.extraValues)
        }

        private fun sendDeviceToken(context: DashboardNativeActivity, task: Task<*>)
        {
            // A failed task or a null result is dropped without a log or a retry.
            if (task.isSuccessful) {
                if (task.result != null) {
                    val token = (task.result!! as InstanceIdResult).token
                    val baseUrl = AppUtils.getVersionCodeName(context, false)
                    // scopeKey and projectNamePackageId both come from app_type.
                    val scopeKey = context.getString(R.string.app_type)
                    val projectNamePackageId = context.getString(R.string.app_type)
                   val userToken = context.sharedPreferenceData.getString(context, "USER_TOKEN")
                    val deviceToken=context.sharedPreferenceData.getString(context,"DEVICE_TOKEN")
                    context.registerDeviceToken(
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


        private fun updateDashboardState(context: DashboardNativeActivity)
        {
            // Null or empty cards keep the loading state. Otherwise the dashboard is built, then
            // the lock check runs.
            if (context.cards.isNullOrEmpty())
            {
                context.setLoadingState(true)
            }
            else
            {
                context.initDashboard()
                redirectIfLocked(context)
            }
        }

        private fun hideEmailPopup(context: DashboardNativeActivity, v: View)
        {
            context.relativeEmailSelectionPopup.visibility = View.GONE
            // The !! throws if getInstance returns null.
            AppSession.getInstance()!!.isPinPromptShown = false
        }

    }
}
