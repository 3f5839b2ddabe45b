package com.dorbedex.dorbedex

import android.annotation.SuppressLint
import android.content.Context
import android.database.ContentObserver
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.horizontal.swiperefresh.SwipeRefreshLayout
import com.utilities.CustomViewPager

import app.idcard.IdCardController
import app.idcard.LoadingView
import app.idcard.RefreshTokenHandler
import app.idcard.SyncResult
import app.idcard.SyncService

import com.dorbedex.dorbedex.AppState
import app.util.AppUtils
import app.util.ErrorMessages
import app.util.IndexChangeListener
import app.util.OrientationManager

import app.dashboard.CardPagerAdapter
import app.dashboard.CardPagerAdapter2
import app.dashboard.EmailListAdapter2

import app.database.IdeeDatabaseHelper

import app.model.user.AuthView
import app.model.user.EventBusProvider

import app.card.issue.CardEventListener

import app.cardinfo.CardInfoPresenter

import app.card2.RegionLoginFragment
import app.card2.SettingsFragment

import app.network.model.ValueHolder

import io.id123.unionid.R

import app.account.SharedPreferenceData

import app.analytics.Analytics

import java.util.Timer
import java.util.TimerTask
import timber.log.Timber

/**
 * Dashboard screen that shows the user's cards in a pager and handles pull-to-refresh, auto-rotate
 * tracking, offline expiry checks and the email picker used for region login.
 */
class DashboardNativeActivity : BaseActivity2(), View.OnClickListener, CardEventListener,IndexChangeListener {
    private lateinit var mImageSettingButton: ImageView
    private lateinit var coordinatorLayout: CoordinatorLayout
    private var cardAdapter: CardPagerAdapter2? = null
    private lateinit var mIvRegionSetting: ImageView
    private lateinit var mLayoutAddCard: RelativeLayout
    private lateinit var tUserName: TextView
    private lateinit var emptyText: TextView
    private lateinit var databaseHelperDashBoardInfo: IdeeDatabaseHelper
    private lateinit var mTextViewErrorPageSomethingMsg: TextView
    private lateinit var mTextViewErrorPageCardNotAvailMsg: TextView
    private lateinit var mTextViewErrorPageTryAgainMsg: TextView
    private var scannerCardId: String? = null
    private lateinit var bottomBarLayout: FrameLayout
    private var selectedCardIndex = 0
    private lateinit var mButtonOpenCard: ImageView
    private var hasCards = false
    private lateinit var mButtonNotificationBellIcon: ImageView
    private var cardSelectionPending = false
    private var cardServerRequested = false
    private var cardListener: OrientationManager.OrientationListener? = null
    private var isCardDialogOpen = false
    private var cardsReady = false
    private lateinit var relativeEmailSelectionPopup: RelativeLayout
    private lateinit var emailListView: ListView
    private var isSearching = false
    private var isCardsLoaded = false
    private lateinit var toolbar: Toolbar
    private lateinit var viewPagerDashboardCard: CustomViewPager
    private lateinit var linearLayoutViewPager: android.widget.LinearLayout
    private lateinit var linearProfile: android.widget.LinearLayout
    private lateinit var linearAddCardTop: android.widget.LinearLayout
    private lateinit var linearNoAddedCard: android.widget.LinearLayout
    private lateinit var linearLayoutHeader: android.widget.LinearLayout
    private lateinit var mLayoutAddCardRootView: android.widget.LinearLayout
    private var refreshTimer: Timer? = null
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private var isCardListLoaded = false
    private lateinit var imageUserPhoto: ImageView
    private lateinit var mScannerButton: ImageView
    private var sessionStore = CardInfoPresenter()
    private var cardData = SyncService()
    private var cardDetailsRequest = RefreshTokenHandler()
    private var sharedPreferenceData = SharedPreferenceData()
    private var dashboardController = IdCardController()
    private var mRegionBeforeMigration = ""
    private val extraValues = HashMap<String, Any>()

    private fun loadDashboardCards(iViews: AuthView) {
        cardSelectionPending = false
        val eventName = Analytics.refreshEventName
        Analytics.logEvent(eventName, null, null)
        val isNetworkAvailable = AppUtils.isNetworkConnected(this@DashboardNativeActivity)
        if (!isNetworkAvailable) {
            // No request runs on this path, so the pull-to-refresh spinner is stopped here.
            swipeRefreshLayout.isRefreshing = false
            AppUtils.showSnackbarOnLayout(coordinatorLayout, ErrorMessages.getErrorMessage(this@DashboardNativeActivity,"ENO01",""), true)
        } else {
            // No load while the settings screen fills the container and a current region is
            // already stored; AppState.isDashboardLoaded is left unchanged on this path.
            if ((supportFragmentManager.findFragmentById(R.id.FragmentContainer) is SettingsFragment) && sharedPreferenceData.getString(this, "CURRENT_REGION").isNotEmpty()) {
                return
            }
            // Reset only on the path that really starts a link request.
            AppState.getInstance()?.isDashboardLoaded = false

            // User and device tokens are read per region, with the stored DEFAULT_REGION as the
            // region key.
            dashboardController.startLinkCard(this@DashboardNativeActivity, coordinatorLayout, cardData, "YOUR_APP_ID", AppUtils.getAppVersionString(this@DashboardNativeActivity, false), resources.getString(R.string.app_type),sharedPreferenceData.getRegionString(this, "USER_TOKEN", sharedPreferenceData.getString(this, "DEFAULT_REGION")), sharedPreferenceData.getRegionString(this, "DEVICE_TOKEN", sharedPreferenceData.getString(this, "DEFAULT_REGION")),iViews)
        }
    }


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

    private fun registerRotationListener() {
        // After 100 ms, if the cards are still not ready, isCardDialogOpen turns true, which
        // starts the forwarding of orientation events.
        Handler().postDelayed({
            if (!cardsReady) {
                isCardDialogOpen = true
            }
        }, 100)
        // Orientation values go out on the event bus only while isCardDialogOpen is true.
        cardListener = OrientationManager.OrientationListener { i ->
            if (isCardDialogOpen) {
                EventBusProvider.getInstance().post(ValueHolder(i))
            }
        }

        // The listener is attached only when system auto-rotate is on; an unset
        // ACCELEROMETER_ROTATION reads as 0, which counts as off.
        if (Settings.System.getInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
            cardListener?.let {
                OrientationManager.getInstance().addListener(it)
            }
        } else {
            cardListener?.let {
                OrientationManager.getInstance().removeListener(it)
            }
        }

        // Runs again each time the auto-rotate setting changes, so the listener follows the system
        // toggle.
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
                        if (monitor != null) {
                            // The angle goes back to 0 on both toggles, so cards start from an
                            // upright position.
                            CardPagerAdapter.rotationAngle = 0
                            OrientationManager.getInstance().addListener(monitor)
                        }
                    } else {
                        if (monitor != null) {
                            CardPagerAdapter.rotationAngle = 0
                            OrientationManager.getInstance().removeListener(monitor)
                        }
                        // After auto-rotate is turned off, the pager is redrawn one second later
                        // so its pages pick up the reset angle.
                        Handler().postDelayed({
                            val adapter = cardAdapter
                            if (adapter != null) adapter.notifyDataSetChanged()
                        }, 1000)
                    }
                }
            }
        )
    }

    /**
     * With no fragment attached, the dashboard content is shown and reachable by accessibility
     * services. Otherwise it is hidden and kept from them, so a screen reader does not read
     * content behind the open fragment.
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
            // Clearing focus first and then requesting it moves focus onto the toolbar even if it
            // already held focus.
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

    private fun refreshUserProfile() {
        dashboardController.loadUserProfile(this, tUserName, imageUserPhoto, sharedPreferenceData, databaseHelperDashBoardInfo)
        cardAdapter?.refreshProfile()
    }

    /**
     * The local task class holds a reference to the activity.
     */
    @SuppressLint("StaticFieldLeak")
    private fun startRegionLoad(dashboardResponseEvent: SyncResult,iViews: AuthView,loadingView:
        LoadingView, region: String) {
        // The pager is hidden and the spinner stopped before the background work begins.
        dashboardController.toggleLayoutVisibility(linearLayoutViewPager, mLayoutAddCardRootView, false);
        swipeRefreshLayout.isRefreshing = false;
        // handleCardFailure runs on a background thread. onCardsResponse runs on the main thread
        // only after that has returned, so the two always run in this order. The returned 0 is not
        // used.
        class RegionLoadTask : AsyncTask<String, Int, Int>() {
            protected override fun doInBackground(vararg params: String): Int? {
                try {
                    handleCardFailure(dashboardResponseEvent, region);
                } catch (t: Exception) {
                }
                return 0;
            }

            protected override fun onPostExecute(integer: Int?) {
                try {
                    onCardsResponse(dashboardResponseEvent,iViews,loadingView);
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
            // The first check runs after 1 s and then every 5 s, on the timer's own thread.
            if (refreshTimer == null) {
                refreshTimer = Timer()
                // Marks cards whose permitted offline window has passed since the last sync
                refreshTimer?.scheduleAtFixedRate(object : TimerTask() {
                    override fun run() {
                        try {
                            val cards = cardArrayList
                            var i = 0
                            val n = cards.size
                            while (i < n) {
                                val card = cards[i]
                                val permissibleOfflineWindow = card.permissibleOfflineWindow
                                if (permissibleOfflineWindow != null) {
                                    val offlineWindow = permissibleOfflineWindow.toLong()
                                    // The same CARD_LAST_SYNCED timestamp is checked against every
                                    // card's own offline window.
                                    val lastSynced = this@DashboardNativeActivity
                                        .sharedPreferenceData
                                        .getLong(this@DashboardNativeActivity.applicationContext, "CARD_LAST_SYNCED")
                                        .toLong()
                                    val isExpired = AppUtils.isExpired(offlineWindow, lastSynced)
                                    // The flag check means a card is marked only once.
                                    // onCardSelected fires only on that change, not on every 5 s
                                    // tick.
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
                }, 1000L, 5000L)
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * Offers the emails stored for the region before migration. If there are none, it offers the
     * alternate emails followed by the primary EMAIL_ID, then shows the popup.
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
                // The primary email always comes last, after any alternate ones.
                emailList.add(sharedPreferenceData.getString(Id123Application.getInstance(), "EMAIL_ID"))
            }
            val adapter = EmailListAdapter2(this, emailList, object : EmailListAdapter2.OnEmailSelectedListener {
                override fun onEmailSelected(email: String) {
                    val bundle = Bundle()
                    val session = AppSession.getInstance()!!
                    // Marked as in progress before the login fragment opens.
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
                    // The popup is hidden only after the login fragment has been asked to open.
                    val layout = relativeEmailSelectionPopup
                    layout.visibility = View.GONE
                }
            })
            emailListView.adapter = adapter
            // A tap on the popup's backdrop dismisses it.
            relativeEmailSelectionPopup.setOnClickListener { view -> hideEmailSelectionPopup(this@DashboardNativeActivity, view) }
            relativeEmailSelectionPopup.visibility = View.VISIBLE
        } catch (e: Exception) {
        }
    }

    companion object {
        /**
         * Held in the companion, so it is shared by all instances of the activity.
         */
        var cardsRefreshing = false

        // Dismisses every dialog fragment of the manager and of all its child managers
        fun dismissAllDialogs(manager: FragmentManager) {
            for (fragment in manager.fragments) {
                if (fragment is DialogFragment) {
                    fragment.dismiss()
                }
                // Recursion happens even when the fragment is itself a dialog, so dialogs nested
                // at any depth are dismissed too.
                dismissAllDialogs(fragment.childFragmentManager)
            }
        }
    }
}
