package com.dorbedex.dorbedex

import app.account.Card
import app.account.UserProfile
import app.analytics.Analytics
import android.annotation.SuppressLint
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import app.model.user.AuthPresenter
import app.card.issue.CardEventListener
import app.database.IdeeDatabaseHelper
import app.card2.CardInfoFragment
import fragments.CardInvitationFragment
import app.card2.OrganisationSearchFragment
import app.card2.OrganizationResultFragment
import idcard.CardPayload
import app.idcard.IdCardController
import idcard.PushTokenErrorEvent
import idcard.PushTokenResponseEvent
import idcard.RefreshErrorEvent
import app.idcard.RefreshSuccessEvent
import app.idcard.SyncFailureEvent
import app.idcard.UserDataHolder
import io.id123.unionid.R
import app.jwt.JwtHelper
import app.util.ErrorLogger
import app.model.Organization
import com.squareup.otto.Subscribe
import app.account.SharedPreferenceData
import app.profile.ApiError
import app.profile.ProfileDataHolder
import app.region.RegionMetaHolder
import app.util.AppUtils
import app.util.ErrorMessages
import app.util.IndexChangeListener
import app.util.LoadingDialog
import app.util.MessageDialog
import app.util.UpdateDialogCallback
import java.util.ArrayList

class DashboardNativeActivity : BaseActivity2(), View.OnClickListener, CardEventListener, IndexChangeListener {

    private lateinit var databaseHelperDashBoardInfo: IdeeDatabaseHelper
    private var cards = ArrayList<Card?>()
    private var cardsListener: LoadingDialog? = null

    private lateinit var toolbar: Toolbar
    private var backendHelper = AuthPresenter()
    private var sharedPreferenceData = SharedPreferenceData()
    private var dashboardController = IdCardController()
    private var isCardsLoaded = false

    private var menuItem: MenuItem? = null

    private var currentCardId = ""

    private var cardServerRequested = false
    private var cardsActivated = false
    private var defaultRegion = ""
    private var currentCardAction = ""
    private var linearNoAddedCard: LinearLayout? = null
    private var isBackPressed = false
    private var alternateEmailPending = false
    private var scannerCardId: String? = null
    private var extraValues = java.util.HashMap<String, Any>()
    private var isActionPending = false
    private var profileImageView: ImageView? = null
    private var logoImageView: ImageView? = null
    private lateinit var mLinearTopHeader: RelativeLayout
    private lateinit var mCardInvitationCount: TextView

    /**
     * State kept here is shared by every instance and survives the activity being recreated while
     * the process lives.
     */
    companion object FragmentHelper {

        private var isCardsRefreshing = false

        /**
         * Walks the whole fragment tree depth-first, including nested child managers, so dialogs
         * hosted inside other fragments are reached too.
         */
        fun refreshFragments(fragmentManager: FragmentManager) {
            fragmentManager.fragments.forEach { fragment->
                if (fragment is DialogFragment) {
                    fragment.dismiss()
                }
                refreshFragments(fragment.childFragmentManager)
            }
        }


        /**
         * Returns the shared isCardsRefreshing flag, which only setDashboardVisible writes.
         */
        fun isDashboardVisible() = isCardsRefreshing

        fun setDashboardVisible(active: Boolean) {
            isCardsRefreshing = active
        }

    }


    @Subscribe
    fun onProfileUpdateErrorEvent(profileErrorEvent: ApiError) {
        // The !! throws when AppState has no instance or chatEnabled is null. With chat enabled,
        // the error only resets isPinPromptShown and leaves isBackPressed and
        // alternateEmailPending set.
        if (AppState.getInstance()?.chatEnabled!!) {
            AppState.getInstance()?.isPinPromptShown = false
        } else if (isBackPressed || alternateEmailPending) {
            isBackPressed = false
            alternateEmailPending = false
            val errorMessages = ErrorMessages()
            // Skippable codes use the dashboard error view only if a SUCCESS_DASHBOARD value was
            // stored. Otherwise they get the same generic message as other codes.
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
                // Matches either the code or the exact, case-sensitive server message. Any
                // exception from the linked-email handling is discarded, so this handler does not
                // throw from here.
                if (profileErrorEvent.errorCode == "E208" || profileErrorEvent.errorMessage == "Email ID is already linked to another account.") {
                    AppUtils.onEmailAlreadyLinked(this@DashboardNativeActivity)
                }
            } catch (e: Exception) {

            }

        }
    }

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
                    // The stored list is removed, then rewritten, so it always mirrors the latest
                    // server list.
                    sharedPreferenceData.remove(this, "ALTERNATE_EMAILS")
                    sharedPreferenceData.putList(this, "ALTERNATE_EMAILS", mProfileResponseEvent.profileData.user?.alternateEmails)
                    val token = sharedPreferenceData.getString(this@DashboardNativeActivity, "SSO_API_TOKEN")
                    // Without an SSO token, nothing further happens: no card check starts and
                    // isCardsLoaded stays unchanged.
                    if (AppUtils.isEmptyValue(token)) {
                        return
                    }
                    if (!alternateEmailPending) {
                        // The unique ID and email come from the token's "iid" and "email" claims.
                        // They are saved only when no alternate-email link is pending.
                        val uniqueID = JwtHelper().decryptString(token, "iid")
                        val email = JwtHelper().decryptString(token, "email")
                        databaseHelperDashBoardInfo.saveSsoDetail(uniqueID, sharedPreferenceData.getString(this, "SSO_API_TOKEN"), "", email, "OK", "")
                    }
                    val alternateEmails = sharedPreferenceData.getList("ALTERNATE_EMAILS")
                    if (alternateEmails.size > 0) {
                        // The last list entry is taken as the newly linked email. With ["a@x",
                        // "b@x"], the message names "b@x".
                        val message = (resources.getString(R.string.an_additional_email) + " " + alternateEmails[alternateEmails.size - 1] + " " + resources.getString(R.string.was_linked_to_your_account))
                        // The dialog appears only when that email differs from the primary
                        // EMAIL_ID, ignoring case. Its return skips the direct card check below,
                        // so the check runs from onConfirm instead.
                        if (!sharedPreferenceData.getString(this, "EMAIL_ID").equals(alternateEmails[alternateEmails.size - 1], true)
                        ) {

                            MessageDialog(this,
                                "",
                                message,
                                resources.getString(R.string.ok),
                                object : UpdateDialogCallback {
                                    override fun onCancel() {}


                                    override fun onConfirm() {
                                        val fragment = this@DashboardNativeActivity.supportFragmentManager.findFragmentById(R.id.FragmentContainer)
                                        if (isPageChangePending()) {
                                            setPageChangePending(true)
                                            IdCardController().startAddCard(this@DashboardNativeActivity, null, CardPayload(), "unionid123", AppUtils.getVersionCodeName(this@DashboardNativeActivity, false), this@DashboardNativeActivity.resources.getString(R.string.app_type), "unionid123", sharedPreferenceData.getString(this@DashboardNativeActivity, "SSO_API_TOKEN"), sharedPreferenceData.getString(this@DashboardNativeActivity, "DEVICE_TOKEN"), sharedPreferenceData.getString(this@DashboardNativeActivity, "USER_TOKEN"), sharedPreferenceData.getString(this@DashboardNativeActivity, "CARD_ID_FOR_ACTIVATE_CARD"), this@DashboardNativeActivity)
                                        } else if (fragment is OrganizationResultFragment) {
                                            fragment.retryCardCheck()
                                        } else if (fragment is CardInvitationFragment) {
                                            fragment.retryCardCheck()
                                        } else {
                                            launchCardDialog(this@DashboardNativeActivity, "unionid123", AppUtils.getVersionCodeName(this@DashboardNativeActivity, false), this@DashboardNativeActivity.resources.getString(R.string.app_type), "sso", sharedPreferenceData.getString(this@DashboardNativeActivity, "SSO_API_TOKEN"), sharedPreferenceData.getString(this@DashboardNativeActivity, "SSO_TEMPLATE_ID"), sharedPreferenceData.getString(this@DashboardNativeActivity, "USER_TOKEN"), sharedPreferenceData.getString(this@DashboardNativeActivity, "DEVICE_TOKEN"), ArrayList(), null, "check-card-exists", sharedPreferenceData.getString(this@DashboardNativeActivity, "SSO_INSTITUTE_ID"))
                                        }
                                        // The attempt is tracked whichever branch ran.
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
                    // Set before startAddCard so showProgress and hideProgress take the
                    // isCardsLoaded branch for this request.
                    isCardsLoaded = true
                    IdCardController().startAddCard(this, null, CardPayload(), "unionid123", AppUtils.getVersionCodeName(this@DashboardNativeActivity, false), this@DashboardNativeActivity.resources.getString(R.string.app_type), "unionid123", sharedPreferenceData.getString(this@DashboardNativeActivity, "SSO_API_TOKEN"), sharedPreferenceData.getString(this@DashboardNativeActivity, "DEVICE_TOKEN"), sharedPreferenceData.getString(this@DashboardNativeActivity, "USER_TOKEN"), sharedPreferenceData.getString(this@DashboardNativeActivity, "CARD_ID_FOR_ACTIVATE_CARD"), this)
                } else {
                    // A null alternateEmails is stored as an empty list. This path reads the token
                    // from the "token" preference, not SSO_API_TOKEN.
                    sharedPreferenceData.putList(this, "ALTERNATE_EMAILS", ArrayList())
                    isCardsLoaded = true
                    IdCardController().startAddCard(this, null, CardPayload(), "unionid123", AppUtils.getVersionCodeName(this@DashboardNativeActivity, false), this@DashboardNativeActivity.resources.getString(R.string.app_type), "unionid123", AppUtils.getPreferenceValue(this@DashboardNativeActivity, "token"), sharedPreferenceData.getString(this@DashboardNativeActivity, "DEVICE_TOKEN"), sharedPreferenceData.getString(this@DashboardNativeActivity, "USER_TOKEN"), sharedPreferenceData.getString(this@DashboardNativeActivity, "CARD_ID_FOR_ACTIVATE_CARD"), this)
                }
            }
        }
    }

    @Subscribe
    fun onPushDeviceNotificationTokenErrorEvent(pushTokenErrorEvent: PushTokenErrorEvent?) {

    }

    @Subscribe
    fun onPushDeviceNotificationTokenResponseEvent(pushDeviceNotificationTokenResponseEvent: PushTokenResponseEvent) {
        sharedPreferenceData.saveString(this, "DEVICE_NOTIFICATION_TOKEN", pushDeviceNotificationTokenResponseEvent.response.data.token)
    }

    @Subscribe
    fun onRefreshSSOTokenErrorEvent(event: RefreshErrorEvent?) {
        dashboardController.onSaveCardResult(event)
    }

    @Subscribe
    fun onRefreshSSOTokenEvent(event: RefreshSuccessEvent?) {
        dashboardController.onCardDetailsEvent(event)
    }


    private var refreshTimer: java.util.Timer? = null

    @SuppressLint("SetTextI18n")
    @Subscribe
    fun onRegionMetaDataResponseEvent(regionMetaDateResponseEvent: RegionMetaHolder) {
        if (regionMetaDateResponseEvent.regionMetaData.status.equals("success", true)) {
            if (regionMetaDateResponseEvent.regionMetaData.counts != null) {
                // The block is gated on newCount, but only pendingCount is used. pendingCount is
                // saved only when it is non-null.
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
                        // currentCardId is overwritten with the count as text. For a count of 3,
                        // the label reads "<you_have> 3 <card_invitations_count>.".
                        currentCardId = "" + pendingCount
                        mCardInvitationCount.text = (resources.getString(R.string.you_have) + " " + currentCardId + " " + resources.getString(R.string.card_invitations_count) + ".")
                    }
                    loadUserPhoto()
                }
            }
        }
    }


    override fun onResume() {
        super.onResume()
        // isDataSaver is cleared on every resume. The dashboard is initialised only when
        // IS_NOT_REGISTERED is false.
        AppState.getInstance()!!.isDataSaver = false
        if (!sharedPreferenceData.getBoolean(this, "IS_NOT_REGISTERED")) {
            initDashboard(this)
        }
    }


    @Subscribe
    fun onSyncErrorEvent(event: SyncFailureEvent?) {
        resetDashboardState(this)
    }

    @Subscribe
    fun onSyncResponseEvent(mDashboardResponseEvent: UserDataHolder) {
        val user = UserProfile()
        user.email = sharedPreferenceData.getString(this, "EMAIL_ID")
        user.userToken = sharedPreferenceData.getString(this, "USER_TOKEN")
        // Region-scoped copies of the user and device tokens are written under defaultRegion
        // before the user row is saved.
        sharedPreferenceData.saveRegionString(this, "USER_TOKEN", sharedPreferenceData.getString(this, "USER_TOKEN"), defaultRegion)
        sharedPreferenceData.saveRegionString(this, "DEVICE_TOKEN", sharedPreferenceData.getString(this, "DEVICE_TOKEN"), defaultRegion)
        sharedPreferenceData.saveTime(this, "CARD_LAST_SYNCED", AppUtils.getCurrentDate())
        databaseHelperDashBoardInfo.saveUser(user, null, mDashboardResponseEvent.token)
        // With no cards, both widget flags are set and scannerCardId is cleared. Cards are not
        // saved, but sorted fields are still written from the empty list.
        if (mDashboardResponseEvent.userData.cards.size == 0) {
            databaseHelperDashBoardInfo.deleteNotification("iDeeDashboardCardInfo", mDashboardResponseEvent.token)
            sharedPreferenceData.saveBoolean(this, "ID_CARD_WIDGETS_NO_CARD", true)
            sharedPreferenceData.saveBoolean(this, "ID_CARD_WIDGETS_NO_CARD_FIRST", true)
            dashboardController.saveSortedCardFields(mDashboardResponseEvent.userData.cards, databaseHelperDashBoardInfo, mDashboardResponseEvent.token)
            scannerCardId = null
        } else {
            // Only ID_CARD_WIDGETS_NO_CARD is reset here. ID_CARD_WIDGETS_NO_CARD_FIRST keeps its
            // earlier value.
            sharedPreferenceData.saveBoolean(this, "ID_CARD_WIDGETS_NO_CARD", false)
            databaseHelperDashBoardInfo.deleteNotification("iDeeDashboardCardInfo", mDashboardResponseEvent.token)
            databaseHelperDashBoardInfo.saveCards(dashboardController.mapCards(mDashboardResponseEvent.userData.cards), mDashboardResponseEvent.token)
            dashboardController.saveSortedCardFields(mDashboardResponseEvent.userData.cards, databaseHelperDashBoardInfo, mDashboardResponseEvent.token)
        }
        // Runs after all database writes so the refresh reads the synced state.
        refreshDashboard()
    }


    fun openAddCardSearchFragment(view: View?) {
        // The toolbar is hidden before the search fragment is added over the dashboard.
        dashboardController.hideToolbar(toolbar, menuItem, mLinearTopHeader, false)
        AppUtils.addFragment(OrganisationSearchFragment(), this, "Search Directory")
    }

    fun openCardInvitation(view: View?) {
        AppUtils.addFragment(CardInvitationFragment(), this, CardInvitationFragment.fragmentTag)
    }

    override fun openCardInfo(card: Card?) {
        val info = CardInfoFragment()
        val extras = Bundle()
        // card!! throws on null. The tag joins cardId and cardType with the fragment tag, so each
        // card and type pair gets its own fragment tag.
        AppUtils.showCardFragment(this, info, card!!.cardId + card.cardType + CardInfoFragment.fragmentTag, extras, false, card)
    }

    // Shows the loading dialog unless it is already visible; a failed check creates a new one.
    override fun showProgress() {
        // Branches are checked in order: card check started, then cards activated, then the
        // cached-card case.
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
            val cardCount = databaseHelperDashBoardInfo.countCards(sharedPreferenceData.getString(this, "DEFAULT_REGION"))
            // When cards for DEFAULT_REGION are already stored and no server request is flagged,
            // no dialog is shown, so cached cards stay usable.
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
     * Each flag is cleared before any early return. One hide therefore consumes the state set for
     * one show, and later calls fall through to the card-count branch.
     */
    override fun hideProgress() {
        try {
            if (isCardsLoaded) {
                isCardsLoaded = false
                if (isFinishing) {
                    return
                }
                // A null cardsListener throws here. The exception is logged below after the flag
                // has already been cleared.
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

                // In this cached-card case, the dialog is dismissed without checking isFinishing.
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

    /**
     * Decides whether showProgress and hideProgress act when cards are already stored locally.
     */
    override fun updateServerRequested(boolean: Boolean) {
        cardServerRequested = boolean
    }
}
