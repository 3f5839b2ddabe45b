package com.dorbedex.dorbedex

import app.account.Card
import app.analytics.Analytics
import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.DialogFragment
import app.model.user.AuthPresenter
import app.card.issue.CardEventListener
import com.horizontal.swiperefresh.SwipeRefreshLayout
import com.utilities.CustomViewPager
import app.dashboard.CardPagerAdapter2
import app.database.IdeeDatabaseHelper
import app.card2.CardDetailFragment3
import app.card2.CardFeedbackTermsFragment
import app.card2.RegionLoginFragment
import app.card2.RegionSwitchFragment
import app.card2.SettingsFragment
import app.idcard.IdCardController
import app.idcard.SyncService
import app.image.ImageLoader
import app.util.ErrorLogger
import app.model.Organization
import app.account.SharedPreferenceData
import app.util.AppUtils
import app.util.DeviceIdProvider
import app.util.IndexChangeListener
import app.util.LoadingDialog
import app.util.MessageDialog
import util.OnSwipeTouchListener
import app.util.OrientationManager
import app.util.UpdateChecker
import app.util.UpdateDialogCallback
import java.util.Timer

class DashboardNativeActivity : BaseActivity2(), View.OnClickListener, CardEventListener, IndexChangeListener {

	// Main Dashboard Contents
	private lateinit var coordinatorLayout: CoordinatorLayout
	private var alertDialog: AlertDialog? = null
	private var cardAdapter: CardPagerAdapter2? = null
	private lateinit var mLinearTopHeader: RelativeLayout

	// Card Fragments
	private lateinit var addCardLayout: RelativeLayout
	private lateinit var invitationLayout: RelativeLayout
	private lateinit var alertUpdateText: TextView
	private var loadingDialog: LoadingDialog? = null

	// Database and function button
	private lateinit var databaseHelperDashBoardInfo: IdeeDatabaseHelper
	private var menuItem: MenuItem? = null

	// Bottom Layouts
	private lateinit var mCardInvitationCount: TextView
	private lateinit var mCardViewBottomBar: FrameLayout

	// Layout Related Instance Variables
	private var selectedCardIndex = 0
	private var hasCards = false
	private var isLoadingCards = false
	private var hasCards2 = false
	private var isFirstLoad = false
	private var isNetworkReady = false

	// Card Model related Instance Variables
	private var cards: ArrayList<Card> = ArrayList()
	private var cardData: SyncService = SyncService()
	private var cardSelectionPending = false
	private var cardServerRequested = false
	private var cardListener: OrientationManager.OrientationListener? = null
	private var cardsReady = false
	private var isCardDialogOpen = false
	private var alternateEmailPending = false
	private var cardsActivated = false
	private var isCardsLoaded = false
	private val cacheMap: HashMap<String, Any> = HashMap()
	private var backendHelper: AuthPresenter = AuthPresenter()
	private var refreshTimer: Timer? = null
	private var isCardListLoaded = false
	private var pendingInvitationCount = ""

	// Card UI Views
	private lateinit var swipeRefreshLayout: SwipeRefreshLayout
	private lateinit var imageUserPhoto: ImageView
	private lateinit var toolbar: Toolbar
	private lateinit var viewPagerDashboardCard: CustomViewPager
	private lateinit var linearNoAddedCard: LinearLayout
	private lateinit var mLinearLayoutProfileNotification: LinearLayout
	private var alertBuilder: AlertDialog.Builder? = null
	private var sharedPreferenceData: SharedPreferenceData = SharedPreferenceData()
	private var dashboardController: IdCardController = IdCardController()
	private val extraValues: HashMap<String, Any> = HashMap()

	private fun showCardInvitationDialog(context: Context, title: String, message: String, positiveText: String, IDialogBoxListener: UpdateDialogCallback) {
		val builder = AlertDialog.Builder(this).also { alertBuilder = it }
		builder.setTitle(title)
		builder.setCancelable(false)
		builder.setMessage(message)
		builder.setPositiveButton(positiveText) { _, _ -> IDialogBoxListener.onNegative() }

		// The cast throws if the context is not an Activity. A finishing activity returns before
		// anything is created, because a dialog cannot be shown on a window that is going away.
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

		// These calls come after show() on purpose, since AlertDialog creates its buttons only
		// when shown and getButton returns null before that.
		MessageDialog().applyMessageTypeface(dialog, context)

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(context.resources.getColor(io.id123.unionid.R.color.ada_blue_color_contrast_4_5))
		// Setting a listener on the button itself replaces the builder's positive callback. A tap
		// then opens the store page, and the non-cancelable dialog stays up because the automatic
		// dismiss is bypassed.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { AppUtils.openUrlInBrowser(context, UpdateChecker().storeUrl) }
	}

	private fun reloadUserPhoto() {
		val imageLoader = ImageLoader.getInstance()
		val photoUrl = sharedPreferenceData.getString(this, "USER_PROFILE_PHOTO")
		// A view that has not been laid out yet reports 0 for both sizes. Height is passed before
		// width.
		val height = imageUserPhoto.height
		val width = imageUserPhoto.width

		imageLoader.loadImage(photoUrl, imageUserPhoto, height, width, 0)
	}

	private fun loadUserPhoto() {
		ImageLoader.getInstance().loadImage(sharedPreferenceData.getString(this, "USER_PROFILE_PHOTO"), imageUserPhoto, imageUserPhoto.height, imageUserPhoto.width, 0)
	}

	private fun notifyPagerAdapterLater() {
		// Any exception from the adapter is dropped, so the caller goes on regardless.
		try {
			cardAdapter?.notifyDataSetChanged()
		} catch (e: Exception) {
		}
	}

	private fun updateDashboardState() {
		// No fragments in the manager means the dashboard itself is on top. Only then is the
		// region cleared and the cards reloaded.
		if (supportFragmentManager.fragments.size == 0) {
			sharedPreferenceData.removeValue(this, "CURRENT_REGION")
			loadDashboardCards()
			refreshDashboard()
		}
		val fragment = supportFragmentManager.findFragmentById(io.id123.unionid.R.id.FragmentContainer)
		// True only while a card detail was requested and the container actually holds
		// CardDetailFragment3.
		isNetworkReady = AppState.getInstance()!!.isCardDetailRequested() && fragment is CardDetailFragment3
		if (AppState.getInstance()!!.isToolbarRefreshNeeded()) {
			AppState.getInstance()?.setToolbarRefreshNeeded(false)
			if (fragment !is SettingsFragment) {
				updateToolbar(false)
			}
		}
		// The flags are reset before acting, so a later call does not repeat the toolbar update
		// and pager jump.
		if (AppState.getInstance()!!.isCardAdded()) {
			AppState.getInstance()?.setCardAdded(false)
			AppState.getInstance()?.setCardUpdated(false)
			if (fragment !is SettingsFragment) {
				updateToolbar(false)
			}
			if (cards.size > 0) {
				// The Handler is built inside runOnUiThread, so it binds to the main looper, and
				// the jump to the first card runs 500 ms later.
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
		updateCardViews()
		try {
			if (supportFragmentManager.fragments.size == 0) {
				val adapter = cardAdapter
				// The empty state is shown only when there is no card in the pager
				if (adapter == null || adapter.count == 0) {
					linearNoAddedCard.visibility = View.VISIBLE
					// Prefixing "" turns a null from getValue into the text "null". That matches
					// neither "0" nor "1", so it takes the plural branch.
					val invitationCount = "" + sharedPreferenceData.getValue(this, "NEW_CARD_INVITATION_COUNT")
					// 0 gives the "no invitations" text, 1 gives the singular text, and any other
					// value gives the plural text with the count.
					if (invitationCount.equals("0", ignoreCase = true)) {
						mCardInvitationCount.text = resources.getString(io.id123.unionid.R.string.you_have_no_pending_card_invitations)
					} else if (!invitationCount.equals("1", ignoreCase = true)) {
						mCardInvitationCount.text = resources.getString(io.id123.unionid.R.string.you_have) + " " + pendingInvitationCount + " " + resources.getString(io.id123.unionid.R.string.card_invitations_count) + "."
						mCardInvitationCount.text = resources.getString(io.id123.unionid.R.string.you_have) + " " + invitationCount + " " + resources.getString(io.id123.unionid.R.string.card_invitations_count) + "."
					} else {
						mCardInvitationCount.text = resources.getString(io.id123.unionid.R.string.you_have_pending_card_invitation)
					}
					refreshDashboard()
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
		// Any open fragment stops orientation updates. Exactly one fragment also hides the
		// toolbar, while a deeper stack leaves it as it is.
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
			// This is the system auto-rotate setting, where 1 means on. Orientation tracking on
			// the dashboard follows it, and a missing value counts as off.
			if (Settings.System.getInt(contentResolver, "accelerometer_rotation", 0) == 1) {
				if (cardListener != null) {
					OrientationManager.getInstance().enable(cardListener)
				}
			} else if (cardListener != null) {
				OrientationManager.getInstance().disable(cardListener)
			}
			onDashboardShown()
			if (isCardDialogOpen) {
				// Both flags change together 100 ms after the dashboard returns, not right away.
				Handler().postDelayed({
					isCardDialogOpen = false
					cardsReady = true
				}, 100L)
			}
		}
		if (AppState.getInstance()!!.isCardDeleted()) {
			AppState.getInstance()?.setCardDeleted(false)
			runOnUiThread {
				Handler().postDelayed({ viewPagerDashboardCard.currentItem = 0 }, 500L)
			}
		}
	}

	private fun onSwipeTypeChanged(view: View?, SwipeType: OnSwipeTouchListener.SwipeType) {
		if (SwipeType == OnSwipeTouchListener.SwipeType.BOTTOM_TO_TOP) {
			menuItem?.isVisible = false
			dashboardController.disableClickOnce(this, mLinearLayoutProfileNotification)
		}
	}

	override fun onFeedbackClick(card: Card) {
		AppUtils.openCardFragmentWithFeedback(this, CardFeedbackTermsFragment(), CardFeedbackTermsFragment.screenName, Bundle(), card.getCardFeedbackUrl(), "")
	}

	fun refreshCardAdapter() {
		cardAdapter?.notifyDataSetChanged()
	}

	override fun cardsControl(enabled: Boolean) {
		// Only the first card controls pull-to-refresh, and refreshing is turned off while enabled
		// is true.
		if (selectedCardIndex == 0) {
			hasCards = true
			swipeRefreshLayout.setEnabled(!enabled)
		}
	}

	override fun onTermsClick(card: Card) {
		AppUtils.openCardFragmentWithFeedback(this, CardFeedbackTermsFragment(), CardFeedbackTermsFragment.screenName, Bundle(), "", card.getCardTermsUrl())
	}

	override fun showLoadingDialog() {
		// A null loadingDialog throws at the !! check, which lands here and is logged rather than
		// crashing.
		try {
			if (isCardsLoaded) {
				if (isFinishing || loadingDialog!!.isShowing) return
				loadingDialog?.show()
			} else if (cardsActivated) {
				if (isFinishing || loadingDialog!!.isShowing) return
				loadingDialog?.show()
			} else {
				// Kotlin reads this as (count != 0 && !cardServerRequested) || isFinishing. With 3
				// cached cards and no server request it returns silently; with 0 cards, or once a
				// delete request is made, the dialog may show.
				if (databaseHelperDashBoardInfo.countCards(sharedPreferenceData.getString(this, "DEFAULT_REGION")) != 0 && !cardServerRequested || isFinishing) return
				if (loadingDialog!!.isShowing) return
				loadingDialog?.show()
			}
		} catch (e: Exception) {
			ErrorLogger.logException(e)
		}
	}

	override fun scrollToCard(targetPosition: Int) {

		try {
			viewPagerDashboardCard.setCurrentItem(targetPosition, true)
		} catch (e: Exception) {
		}

	}

	override fun onIndexChanged(position: Int) {
		// The pending selection is cleared before the pager moves.
		cardSelectionPending = false
		viewPagerDashboardCard.setCurrentItem(position)
	}

	override fun onRegionSwitchSelected() {
		alternateEmailPending = false
		dashboardController.hideToolbar(toolbar, menuItem, mLinearTopHeader, false)
		AppUtils.openFragmentNoExtras(RegionSwitchFragment(), this, RegionSwitchFragment.ACCOUNT_REGIONS_TITLE)
	}

	override fun onProfileUpdated() {
		Handler().postDelayed({ configureToolbar() }, 1000L)
	}

	override fun onCardIssued(card: Card) {
		cardSelectionPending = false
		// Only the positive button does anything: it starts email verification tied to this card's
		// id. The other callbacks are left empty.
		MessageDialog(this, resources.getString(io.id123.unionid.R.string.delete_card,), resources.getString(io.id123.unionid.R.string.are_you_sure_you_want_to_delete_), resources.getString(io.id123.unionid.R.string.yes_continue), resources.getString(io.id123.unionid.R.string.no_thanks,), object : UpdateDialogCallback {
			override fun onMessage(input: CharSequence) {
			}

			override fun onResult(which: Int, selectData: String, selectDataUrl: String, organization: Organization) {
			}

			override fun onPositive() {
				// Set before verification starts so that showLoadingDialog no longer stays quiet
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

	override fun onLoginSuccess() {
		// The flags and the analytics event are recorded before either early return, so a success
		// is logged even when no fetch follows.
		hasCards2 = true
		isFirstLoad = true
		cacheMap["status"] = "success"
		Analytics.logEvent(Analytics.DASHBOARD_LOADED, cacheMap)
		if (AppState.getInstance()!!.isRefreshBlocked()) {
			return
		}
		// If the region login screen is on top and a region is already stored, the fetch is
		// skipped.
		if (supportFragmentManager.findFragmentById(io.id123.unionid.R.id.FragmentContainer) is RegionLoginFragment) {
			if (!sharedPreferenceData.getString(this, "CURRENT_REGION").isEmpty()) {
				return
			}
		}
		dashboardController.fetchDashboardCards(this, coordinatorLayout, cardData, "YOUR_APP_ID", AppUtils.getAppVersionString(this, false),
			resources.getString(io.id123.unionid.R.string.app_type), sharedPreferenceData.getString(this, "USER_TOKEN"),
			sharedPreferenceData.getString(this, "DEVICE_TOKEN"), this)
	}

	companion object {
		/**
		 * This flag lives in the companion object, so it is shared by every instance for the life
		 * of the process. It changes only through setDashboardVisible.
		 */
		private var cardsRefreshing = false

		// Dismisses every dialog fragment in the manager and in all nested child managers
		fun refreshFragments(manager: FragmentManager) {
			for (fragment in manager.fragments) {
				if (fragment is DialogFragment) {
					fragment.dismiss()
				}
				// Recursing into each child manager reaches fragments nested at any depth,
				// visiting each parent before its children.
				refreshFragments(fragment.childFragmentManager)
			}
		}

		fun isDashboardVisible(): Boolean {
			return cardsRefreshing
		}

		fun setDashboardVisible(isVisible: Boolean) {
			cardsRefreshing = isVisible
		}
	}
}
