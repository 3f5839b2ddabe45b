package com.dorbedex.dorbedex

import android.annotation.SuppressLint
import android.os.Build
import android.os.Handler
import android.os.Parcelable
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import com.horizontal.swiperefresh.SwipeRefreshLayout
import com.utilities.CustomViewPager
import app.model.Country
import app.idcard.IdCardController
import app.idcard.RefreshTokenHandler
import app.idcard.SyncService
import app.idcard.SyncUserDataHandler
import app.account.Card
import app.util.AppUtils
import app.util.CountryInfoJson
import app.util.DeviceIdProvider
import app.util.IndexChangeListener
import io.id123.unionid.R
import app.dashboard.CardPagerAdapter2
import app.account.SharedPreferenceData
import java.util.Timer
import app.database.IdeeDatabaseHelper
import app.model.user.AuthView
import app.card.issue.CardEventListener
import app.card2.NotificationDataFragment
import app.card2.NotificationDetailFragment
import app.card2.PushNotificationFragment
import app.card2.SettingsFragment
import rb.NotificationRepository
import app.region.EmailRegistrationApi

/**
 * Dashboard screen that pages through the user's cards and reacts to card events and index
 * changes. initDashboard expects every lateinit view to be bound before it runs.
 */
class DashboardNativeActivity : BaseActivity2(),
    View.OnClickListener,
    CardEventListener,
    IndexChangeListener {

    private lateinit var coordinatorLayout: CoordinatorLayout
    private lateinit var tUserName: TextView
    private lateinit var viewPagerDashboardCard: CustomViewPager
    private lateinit var linearNoAddedCard: LinearLayout
    private lateinit var imageUserPhoto: ImageView
    private lateinit var errorCardNotAvailText: TextView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var mCardInvitationCount: TextView

    private var cards: ArrayList<Card> = arrayListOf()
    private var isAnimating = false
    private var cardAdapter: CardPagerAdapter2? = null
    private var cardData = SyncService()
    private var analyticsTracker = NotificationRepository()
    private var cardDetailsRequest = RefreshTokenHandler()
    private var cardSettings = SyncUserDataHandler()
    private var sharedPreferenceData = SharedPreferenceData()
    private var refreshTimer: Timer? = null
    private var isCardDialogOpen: Boolean = false
    private var isAppRegister: Boolean = false
    private var pageChangePending: Boolean = false
    private var isCardsLoaded: Boolean = false
    private lateinit var databaseHelperDashBoardInfo: IdeeDatabaseHelper
    private var countryList: ArrayList<Country> = arrayListOf()
    private var currentCardId: String = ""
    private val cardStateStore = EmailRegistrationApi()
    private var cardsReady: Boolean = false
    private var alternateEmailPending: Boolean = false
    private var dashboardUtils: IdCardController = IdCardController()
    private val extraValues = HashMap<String, Any>()

    // ==================================================================
    //  Dashboard lifecycle
    // ==================================================================

    @SuppressLint("ClickableViewAccessibility")
    private fun initDashboard(authView: AuthView) {
        databaseHelperDashBoardInfo = IdeeDatabaseHelper.getInstance(this)
        cardSettings = SyncUserDataHandler()

        try {
            // If loading the country list throws, the invitation count below is skipped too, so
            // currentCardId keeps its previous value.
            countryList = CountryInfoJson().loadJSONFromAssetsFolder(this)
            currentCardId = sharedPreferenceData.getInt(this, "NEW_CARD_INVITATION_COUNT").toString()
        } catch (e: Exception) {
            // Country list or invitation count unavailable
        }

        // Runs once per AppState instance, so only the first dashboard set-up counts a launch.
        if (!AppState.getInstance()!!.isDashboardLoaded) {
            AppState.getInstance()?.isDashboardLoaded = true
            AppUtils.getLaunchCounterValue(sharedPreferenceData, this)
        }

        // All three checks must pass before opening the push screen: extras exist, the key is
        // present and its parcel is not null.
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

            override fun onPageScrollStateChanged(state: Int) {
                // Pull-to-refresh is re-enabled only while the first page is current.
                // onPageSelected switches it off on any other page, so a vertical pull cannot
                // fight a horizontal swipe.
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

                // A pending data refresh is held back until the user is on the first page again,
                // then applied once.
                if (position == 0 && pageChangePending) {
                    pageChangePending = false
                    cardAdapter?.notifyDataSetChanged()
                }

                cardPosition = position
                if (cards.size > 0) {
                    currentCardId = cards[position].cardId
                }

                // With no cards, or on the last index, the page reads as the actions page instead
                // of a card. For example, with 3 cards, positions 0 and 1 announce a card and
                // position 2 shows "actions".
                if (cards.size > 0 && position < cards.size - 1) {
                    viewPagerDashboardCard.announceForAccessibility(
                        getString(R.string.cards_position,
                            getString(R.string.app_name), cards[position].cardTitle,
                            cards[position].cardName, position + 1, cardAdapter!!.count)
                    )
                    // With this fixed literal, only the union_id branch can match.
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

        dashboardUtils.bindUserProfile(this, tUserName, imageUserPhoto, sharedPreferenceData, databaseHelperDashBoardInfo)

        if (databaseHelperDashBoardInfo.countDevices() == 0) {
            isAnimating = true
        }

        // Stored cards are loaded only when card fields JSON exists and is non-empty for the
        // default region. Otherwise the pager stays unset until data arrives.
        if (databaseHelperDashBoardInfo.getCardFieldsJson(sharedPreferenceData.getString(this, "DEFAULT_REGION")) != null && databaseHelperDashBoardInfo.getCardFieldsJson(sharedPreferenceData.getString(this, "DEFAULT_REGION")).length > 0) {
            cards = dashboardUtils.loadCardsFromStorage(this, databaseHelperDashBoardInfo, cards)
            loadUserPhoto()
            setupViewPager()
        }

        // Network sync and token submission happen only after a successful dashboard load has been
        // recorded.
        if (sharedPreferenceData.getString(this, "SUCCESS_DASHBOARD").length > 0) {
            val fragment = supportFragmentManager.findFragmentById(R.id.FragmentContainer)
            // Data is fetched again unless one of these screens is shown with a current region set
            if (!(fragment is SettingsFragment && fragment is NotificationDetailFragment && fragment is NotificationDataFragment) || sharedPreferenceData.getString(this, "CURRENT_REGION").length == 0) {
                dashboardUtils.startLinkCard(this, coordinatorLayout, cardData, "unionid123", AppUtils.getAppVersionString(this, false), resources.getString(R.string.app_type), sharedPreferenceData.getStringOrDefault(this, "USER_TOKEN", sharedPreferenceData.getString(this, "DEFAULT_REGION")), sharedPreferenceData.getStringOrDefault(this, "DEVICE_TOKEN", sharedPreferenceData.getString(this, "DEFAULT_REGION")), this)
                dashboardUtils.startFetchCards(coordinatorLayout, analyticsTracker, "unionid123", "unionid123", AppUtils.getAppVersionString(this, false), resources.getString(R.string.app_type), sharedPreferenceData.getStringOrDefault(this, "USER_TOKEN", sharedPreferenceData.getString(this, "DEFAULT_REGION")), sharedPreferenceData.getStringOrDefault(this, "DEVICE_TOKEN", sharedPreferenceData.getString(this, "DEFAULT_REGION")), this)
                dashboardUtils.sendUnionIdEmail(this, AppUtils.getAppVersionString(this, false), resources.getString(R.string.app_type), sharedPreferenceData.getString(this, "USER_TOKEN"), sharedPreferenceData.getString(this, "DEVICE_TOKEN"), sharedPreferenceData.getString(this, "DEVICE_ID"), this, cardStateStore, databaseHelperDashBoardInfo)
            }
            // The submit is posted 2000 ms later on this thread's looper. It reads the token list
            // again when it runs, not the list checked here.
            if (databaseHelperDashBoardInfo.getAllTokens()!!.isNotEmpty()) {
                Handler().postDelayed({
                    dashboardUtils.submitCardDetails(this, coordinatorLayout, cardDetailsRequest, "unionid123", AppUtils.getAppVersionString(this, false), resources.getString(R.string.app_type), "unionid123", databaseHelperDashBoardInfo.getAllTokens(), sharedPreferenceData.getString(this, "USER_TOKEN"), sharedPreferenceData.getString(this, "DEVICE_TOKEN"), DeviceIdProvider().getDeviceId(this), resources.getString(R.string.app_type), Build.MODEL, Build.MANUFACTURER, databaseHelperDashBoardInfo)
                }, 2000L)
            }
        }

        swipeRefreshLayout.setOnRefreshListener { onSwipeRefresh(this, authView) }

        // Invitation text is shown only while the pager has no cards. For example, a count of 0
        // gives the "no pending" string, 1 gives the singular string, and 3 gives "you have 3 ...
        // ." built from the count.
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

    companion object {
        /**
         * Walks the fragment tree depth-first so that dialogs nested in child managers are also
         * dismissed. Dismissing allowing state loss avoids an IllegalStateException when this runs
         * after state has been saved.
         */
        fun refreshFragments(manager: FragmentManager) {
            for (fragment in manager.fragments) {
                if (fragment is DialogFragment) {
                    fragment.dismissAllowingStateLoss()
                }
                refreshFragments(fragment.childFragmentManager)
            }
        }

        /**
         * Held in the companion object, so the flag is shared by all instances of this activity in
         * the process.
         */
        var isDashboardVisible: Boolean = false
    }
}
