package com.dorbedex.dorbedex

import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.dashboard.CardPagerAdapter2
import analytics.AnalyticsSetup
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationManagerCompat
import com.utilities.CustomViewPager
import app.model.Country
import app.model.user.AuthView
import dashboard.DashboardUtils
import app.idcard.SyncResult
import app.database.IdeeDatabaseHelper
import app.idcard.LoadingView
import io.id123.unionid.R
import app.card.issue.CardEventListener
import app.util.ErrorLogger
import app.account.Card
import app.model.Organization
import app.account.SharedPreferenceData
import app.util.AppUtils
import app.util.CardAnimationHelper
import app.util.CountryUtils
import app.util.DateUtils
import app.util.DeviceIdProvider
import app.util.IndexChangeListener
import app.util.MessageDialog
import util.PushState
import app.util.RateAppHelper
import app.util.UpdateChecker
import app.util.UpdateDialogCallback
import widget.CardWidgetUpdater
import java.util.ArrayList
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask
import com.google.gson.GsonBuilder

class DashboardNativeActivity : BaseActivity2(), View.OnClickListener, CardEventListener, IndexChangeListener {

    private var alertDialog: AlertDialog? = null
    private var cardAdapter: CardPagerAdapter2? = null
    private lateinit var tUserName: TextView
    private lateinit var databaseHelperDashBoardInfo: IdeeDatabaseHelper
    private var scannerCardId: String? = null
    private var selectedCardIndex: Int = 0
    private lateinit var mButtonOpenCard: ImageView
    private var hasCards2 = false
    private var isFirstLoad = false
    private var deviceMatched = false
    private var widgetResetPending = false
    private var isAnimating = false
    private var fullSyncInProgress = false
    private lateinit var relativeEmailSelectionPopup: RelativeLayout
    private var dataLoadStarted = false
    private var cardsActivated = false
    private var isCardsLoaded = false
    private var selectedCardIndex2: Int = 0
    private lateinit var viewPagerDashboardCard: CustomViewPager
    private lateinit var linearLayoutViewPager: LinearLayout
    private lateinit var linearNoAddedCard: LinearLayout
    private lateinit var imageUserPhoto: ImageView
    private var cards = ArrayList<Card>()
    private var sharedPreferenceData = SharedPreferenceData()
    private var countryList = ArrayList<Country>()
    private var dashboardUtils = DashboardUtils()
    private var defaultRegion = ""
    private var currentCardTitle = ""
    private val extraValues = HashMap<String, Any>()

    private fun initDashboard() {
        sharedPreferenceData.putString(this, "CURRENT_REGION", "")
        sharedPreferenceData.putString(this, "DEFAULT_REGION", defaultRegion)
        AppState.getInstance()!!.setExitRequested(true)
        refreshRegionLayout()
        AppState.getInstance()!!.setPinPromptShown(false)
        setupViewPager()
        sendMigrationInfo(currentCardTitle, defaultRegion)
    }

    private fun handleDashboardResponse(response: SyncResult, userKey: String) {
        if (response.getResponse().getStatus().equals("success", ignoreCase = true)) {
            migrateRegionInfo()
            dashboardUtils.initialize(this, sharedPreferenceData)

            for (i in 0 until response.getResponse().getDevices().size) {
                val deviceId = response.getResponse().getDevices()[i].getDeviceId()
                // Only the part of the local device id before the first ':' is compared, so a
                // local "abc:xyz" matches a server entry "abc". An id without ':' is compared
                // whole. The first match sets deviceMatched, fires trackEvent once and stops the
                // loop.
                if (deviceId.equals(DeviceIdProvider().getDeviceId(this).split(":")[0], ignoreCase = true)) {
                    deviceMatched = true
                    val versionInfo = AppUtils.getVersionCodeName(this, false)
                    val appType = resources.getString(R.string.app_type)
                    val clientId = resources.getString(R.string.app_type)
                    val region = sharedPreferenceData.getString(this, "USER_TOKEN")
                    val udid = sharedPreferenceData.getString(this, "DEVICE_TOKEN")
                    trackEvent(this, versionInfo, appType, clientId, region, "YOUR_APP_ID", udid, "")
                    break
                }
            }

            // Second loop for push notification token check
            for (i in 0 until response.getResponse().getDevices().size) {
                // This loop compares the full local id, suffix included, so it can match a
                // different entry or none. deviceMatched is only ever set to true here, never
                // reset. A new token is fetched only when the stored flag says one was sent but
                // this device's entry has no token.
                if (response.getResponse().getDevices()[i].getDeviceId().equals(DeviceIdProvider().getDeviceId(this), ignoreCase = true)) {
                    deviceMatched = true
                    if (sharedPreferenceData.getBoolean(this, "IS_PUSH_NOTIFICATION_DEVICE_TOKEN_SENT") &&
                        AppUtils.isEmpty(response.getResponse().getDevices()[i].getDeviceToken())) {
                        fetchFirebaseToken()
                    }
                    break
                }
            }

            // Profile, country, device and card data are stored only when one of the loops matched
            // this device. handleCardsResponse logs the user out when neither did.
            if (deviceMatched) {
                if (response.getResponse().getUser().getCountryName() != null) {
                    sharedPreferenceData.putString(this, "COUNTRY_NAME", AppUtils.normalizeText(response.getResponse().getUser().getCountryName()))
                }

                if (response.getResponse().getUser().getCountryCode() != null) {
                    sharedPreferenceData.putString(this, "COUNTRY_ALPHABETIC_CODE", response.getResponse().getUser().getCountryCode())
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

                if (response.getResponse().getUser().getAlternateEmails() != null) {
                    sharedPreferenceData.putStringList(Id123Application.getAppContext()!!.applicationContext, "ALTERNATE_EMAILS",
                        response.getResponse().getUser().getAlternateEmails())
                } else {
                    sharedPreferenceData.putStringList(Id123Application.getAppContext()!!.applicationContext, "ALTERNATE_EMAILS",
                        ArrayList<String>())
                }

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

                if (response.getResponse().getUser().getProfilePhoto() != null) {
                    sharedPreferenceData.putString(this, "USER_PROFILE_PHOTO", response.getResponse().getUser().getProfilePhoto())
                }

                databaseHelperDashBoardInfo.deleteByRegion("iDeeDashboardDeviceInfo",
                    sharedPreferenceData.getString(this, "DEFAULT_REGION"))
                databaseHelperDashBoardInfo.saveDevices(response.getResponse().getDevices(), userKey)

                // The save thread is started before the card rows below are rewritten.
                val saveThread = DashboardSaveThread(response, this, userKey)
                saveThread.start()

                // With no cards, both widget flags are raised. ID_CARD_WIDGETS_NO_CARD_FIRST stays
                // set until handleCardsResponse next receives cards, pushes the widgets once and
                // clears it. scannerCardId is cleared so no removed card stays selected.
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
                    // ID_CARD_WIDGETS_NO_CARD_FIRST is left as it is, so a pending first-card
                    // widget update still runs.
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

            AnalyticsSetup.setUp(this, sharedPreferenceData)
        }

        // This runs whatever the response status was. The token is removed after a single call, so
        // each stored token is used once.
        if (!AppUtils.isEmpty(sharedPreferenceData.getString(this, "SSO_TOKEN_FOR_ADD_ALTERNATE_EMAIL"))) {
            // Handle SSO token for alternate email
            AppUtils.addAlternateEmail(
                this, sharedPreferenceData,
                sharedPreferenceData.getString(this, "SSO_TOKEN_FOR_ADD_ALTERNATE_EMAIL"), this
            )
            sharedPreferenceData.remove(this, "SSO_TOKEN_FOR_ADD_ALTERNATE_EMAIL")
        }
    }

    private fun showNotificationPopupIfNeeded() {
        // Any stored code below 120 enables the popup, including 0 when nothing was stored. For
        // example, 119 shows it, and 120 shows it only if the card count grew.
        val storedVersionCode = sharedPreferenceData.getInt(applicationContext, "VERSION_CODE")

        // Versions before 120 never saw the popup, so it is shown again for them
        val shouldShowPopup = if (storedVersionCode == 0) {
            true
        } else {
            storedVersionCode < 120
        }

        var previousCardCount = 0
        val cardArrayListSize = sharedPreferenceData.getString(this, "CARD_ARRAY_LIST_SIZE")

        // The count is stored as text. Empty means it was never saved and the count is treated as
        // 0.
        if (cardArrayListSize.isNotEmpty()) {
            previousCardCount = sharedPreferenceData.getString(this, "CARD_ARRAY_LIST_SIZE").toInt()
        }

        // The popup needs all of these: the activity is not finishing, there is at least one card,
        // the user has not accepted before, and either an old version code or more cards than last
        // recorded. For example, a recorded 2 with 3 cards now shows it.
        if (!isFinishing && cards.size > 0 &&
            !sharedPreferenceData.getBoolean(this, "NOTIFICATION_POPUP") &&
            (shouldShowPopup || cards.size > previousCardCount)) {

            dismissPopup()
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

                    // On accept, the card count is recorded so the popup stays hidden until it
                    // grows. Settings open only if system notifications are off.
                    override fun onPositive() {
                        getSharedPreferenceData(this@DashboardNativeActivity).putBoolean(
                            this@DashboardNativeActivity, "NOTIFICATION_POPUP", true
                        )
                        getSharedPreferenceData(this@DashboardNativeActivity).putBoolean(
                            this@DashboardNativeActivity, "IS_PUSH_NOTIFICATION_DEVICE_TOKEN_SENT", true
                        )
                        getSharedPreferenceData(this@DashboardNativeActivity).putString(
                            this@DashboardNativeActivity, "CARD_ARRAY_LIST_SIZE",
                            getCards(this@DashboardNativeActivity).size.toString()
                        )

                        PushState.notificationsAccepted = true
                        loadCards(this@DashboardNativeActivity)

                        if (!NotificationManagerCompat.from(this@DashboardNativeActivity).areNotificationsEnabled()) {
                            AppUtils.openNotificationSettings(this@DashboardNativeActivity)
                        }
                    }

                    // On decline, NOTIFICATION_POPUP stays false, so the popup can return once the
                    // card count passes the recorded one. Settings open only if system
                    // notifications are on.
                    override fun onNegative() {
                        getSharedPreferenceData(this@DashboardNativeActivity).putBoolean(
                            this@DashboardNativeActivity, "NOTIFICATION_POPUP", false
                        )
                        getSharedPreferenceData(this@DashboardNativeActivity).putString(
                            this@DashboardNativeActivity, "CARD_ARRAY_LIST_SIZE",
                            getCards(this@DashboardNativeActivity).size.toString()
                        )
                        getSharedPreferenceData(this@DashboardNativeActivity).putBoolean(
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

        // This is saved after the comparison, so the check above used the previously stored value.
        saveVersionCode()


    }

    private fun scheduleDelayedRefresh() {
        // TimerTask runs on the Timer's own thread, so the UI change goes through runOnUiThread
        // after 1000 ms.
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    setSearching(this@DashboardNativeActivity, true)
                }
            }
        }, 1000)
    }

    /**
     * This relies on deviceMatched, which handleDashboardResponse sets, so call it after that for
     * the same response.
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

                if (dashboardResponseEvent.getResponse().getCards().size == 0) {
                    // Clearing the adapter data is wrapped so that the no-card layout switch below
                    // always runs.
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

                    // dataLoadStarted is one-shot and is cleared once the empty result has been
                    // handled.
                    if (dataLoadStarted) {
                        dataLoadStarted = false
                    }

                } else {
                    mButtonOpenCard.visibility = View.VISIBLE
                    linearLayoutViewPager.visibility = View.VISIBLE
                    linearNoAddedCard.visibility = View.GONE

                    // An index error from the animation is logged and skipped so the card list
                    // still refreshes.
                    try {
                        CardAnimationHelper().showCardAnimation(this, sharedPreferenceData, databaseHelperDashBoardInfo)
                    } catch (e: IndexOutOfBoundsException) {
                        ErrorLogger.logError(e)
                    }

                    // cards is replaced by the filtered list before the adapter is notified.
                    cards = dashboardUtils.getCardFilteredList(
                        this,
                        databaseHelperDashBoardInfo,
                        cards
                    )
                    cardAdapter?.notifyDataSetChanged()

                    // hasCards2 is one-shot. When it is set, the existing adapter is only
                    // refreshed, and a failure falls back to rebuilding the pager. Otherwise the
                    // pager is rebuilt every time.
                    if (hasCards2) {
                        hasCards2 = false
                        try {
                            cardAdapter?.notifyDataSetChanged()
                            viewPagerDashboardCard.invalidate()

                            // The popup is considered only when no notification token is stored,
                            // no fragment is showing and this is not the first load.
                            if (AppUtils.isEmpty(sharedPreferenceData.getString(this, "DEVICE_NOTIFICATION_TOKEN")) && supportFragmentManager.fragments.size == 0 && !isFirstLoad)
                                showNotificationPopupIfNeeded()
                        } catch (e: Exception) {
                            ErrorLogger.logError(e)
                            setupViewPager()
                        }
                    } else
                        setupViewPager()



                    // On first load the current count becomes the popup's baseline.
                    if (isFirstLoad) {
                        sharedPreferenceData.putString(this, "CARD_ARRAY_LIST_SIZE", cards.size.toString())
                    }


                    // selectedCardIndex must be below cards.size here. The guard checks only that
                    // the list is not empty.
                    if (cards.size > 0) {
                        scannerCardId = cards[selectedCardIndex].getCardId()
                    }

                    // Update widget logic
                    val mJSONArray = GsonBuilder().create().toJsonTree(cards).asJsonArray

                    // widgetResetPending is one-shot and forces a full update from index 0 using
                    // the response cards as received.
                    if (widgetResetPending) {
                        widgetResetPending = false
                        CardWidgetUpdater().updateWidgets(
                            this,
                            0,
                            dashboardResponseEvent.getResponse().getCards(),
                            sharedPreferenceData
                        )
                    } else {
                        // This is a substring test on the serialized text, not an equality check
                        // per card. If the stored widget card id appears, the widgets are
                        // refreshed. Otherwise they are updated from index 0.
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

                    // After an earlier sync with no cards, the first sync that has cards updates
                    // the widgets once more and clears the flag.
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
                // A sync that matched no device ends the session.
                AppUtils.logoutUser(this, sharedPreferenceData)
            }

            // Handle app rating logic
            try {
                // Ratings are considered only with at least one card and when the server allows
                // them. After a cancel, only the remind interval from LAST_LAUNCH_RESPONDS counts.
                // Otherwise the first interval with eligibility is checked, then the remind
                // interval from LAST_LAUNCH. Any exception is logged so update handling below
                // still runs.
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

            // The earlier dialog is dismissed before any update dialog is shown.
            alertDialog?.dismiss()

            // Handle app update
            val isForceUpdate = dashboardResponseEvent.getResponse().getApp().getForceUpdate()
            if (dashboardResponseEvent.getResponse().getApp().getUpdateMessage() != null) {
                val updateMessage = dashboardResponseEvent.getResponse().getApp().getUpdateMessage().toString()

                // A forced update shows a dialog with only an OK choice. Otherwise UpdateChecker
                // decides what to show.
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
     * The companion has no activity instance, so these helpers take it as a parameter.
     */
    companion object {
        // Click handler that closes the e-mail selection popup
        private fun hideEmailSelectionPopup(activity: DashboardNativeActivity, view: View) {
            AppState.getInstance()!!.setPinPromptShown(false)
            activity.relativeEmailSelectionPopup.visibility = View.GONE
        }

        // Marks the cards as activated and posts the delayed start
        private fun markUiReadyAndPost(activity: DashboardNativeActivity) {
            activity.cardsActivated = true

            // Handler() binds to the calling thread's Looper. A 0 ms delay still defers the call
            // until the current message has finished.
            Handler().postDelayed({
                finishDelayedStart(activity)
            }, 0)
        }

        // Posts the lock redirect and selects the current card index
        private fun finishDelayedStart(activity: DashboardNativeActivity) {
            // The redirect is posted a turn later, while onIndexChanged below runs at once, so the
            // index change happens before the redirect.
            Handler().postDelayed({
                redirectIfLocked(activity)
            }, 0)

            activity.onIndexChanged(activity.selectedCardIndex2)
        }
    }

}
