/*
 * Runs the settings screen: it binds the rows and switches of fragment_settings, sends each row
 * tap to a sub-fragment, a dialog or an in-place sub-section, and keeps the PIN lock, dark-mode
 * and notification switches in line with stored preferences. createContentView inflates the
 * layout, then calls onViewCreated to fill the lateinit view fields and refreshData to attach
 * click listeners, and the rest of the class relies on those fields being set. A CURRENT_REGION
 * argument scopes the screen to one region: it is copied into preferences, and the region labels,
 * tokens and logout use it instead of DEFAULT_REGION. Dashboard refresh goes through SyncService
 * and logout through AccountManager, and their outcomes come back to the Otto @Subscribe handlers,
 * which write preferences and database tables. Companion flags remember which sub-section was open
 * so that createContentView can reopen it.
 */
package app.card2

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TableRow
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.NotificationManagerCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.dorbedex.dorbedex.AppState
import com.dorbedex.dorbedex.Id123Application
import account.ApiStatus
import account.AccountManager
import account.LogoutResult
import api.regions.Region
import app.analytics.Analytics
import com.dorbedex.dorbedex.BaseActivity2
import app.database.IdeeDatabaseHelper
import app.idcard.DashboardErrorEvent
import app.idcard.SyncResult
import app.idcard.SyncService
import app.model.Organization
import app.model.user.AuthUrls
import app.model.user.AuthView
import app.account.SharedPreferenceData
import app.util.MessageDialog
import app.util.AppUtils
import app.util.DeviceIdProvider
import app.util.ErrorMessages
import app.util.LocaleHelper
import app.util.UpdateDialogCallback
import com.squareup.otto.Subscribe
import io.id123.unionid.R
import timber.log.Timber
import java.util.ArrayList
import java.util.HashMap
import java.util.Objects

/**
 * The fragment is its own click listener for every settings row and its own checked-change
 * listener for the PIN switch, so onClick and onCheckedChanged receive events from many views and
 * tell them apart by id or by field.
 */
class SettingsFragment : BaseFragment(), CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    /**
     * Loaded from IS_PIN_NOT_SET in createContentView. When it is true, the PIN switch is shown
     * off and the change-PIN row is hidden, whatever KEY_IS_LOCKED holds.
     */
    private var isPinNotSet: Boolean = false
    /**
     * Reused for every successful logout. Each call overwrites the same two keys, device-id and
     * status, before the map is logged.
     */
    private val deviceInfoMap = HashMap<String, Any>()
    /**
     * Reused for every logout error. The status and cause keys are overwritten on each event
     * before the map is sent to Analytics.
     */
    private val errorEventMap = HashMap<String, Any>()
    /**
     * Reads and writes the lock state, dark-mode flags, CURRENT_REGION, DEFAULT_REGION and the
     * tokens used for logout.
     */
    private var mSharedPreferenceData = SharedPreferenceData()
    /**
     * Sends the logout request built in requestLogout. The fragment itself is passed along with
     * the request.
     */
    private var deviceRegistrar = AccountManager()
    /**
     * A second preference wrapper, used for dashboard-derived data (profile fields, card-widget
     * flags, IS_PIN_NOT_SET, IS_REFRESH) and for the tokens sent with a dashboard refresh.
     */
    private var dashboardPreferenceData = SharedPreferenceData()

    /**
     * Set by requestDashboardRefresh. handleDashboardData processes a SyncResult only while this
     * is true and clears it at once. onResume and onPostExecute also clear it, so a result that
     * arrives with no request pending is ignored.
     */
    private var refreshPending = false

    private lateinit var switchDarkMode: SwitchCompat
    private lateinit var switchEnableText: SwitchCompat
    private lateinit var switchSystemDefaultDarkMode: SwitchCompat
    private lateinit var switchCompatToggle: SwitchCompat
    private lateinit var switchCompatSmsNotificationToggle: SwitchCompat
    private lateinit var switchCompatAppNotificationToggle: SwitchCompat
    private lateinit var mTableLayoutChangePass: TableRow
    private lateinit var mTableRowIdentity: TableRow
    private lateinit var mTableRowIdCard: TableRow
    private lateinit var mTableRowMyDevices: TableRow
    private lateinit var mTableRowAccountRegions: TableRow
    private lateinit var mTableLogOut: TableRow
    private lateinit var mTableAboutId123: TableRow
    private lateinit var mTableAddInstitute: TableRow
    private lateinit var mTableClaimInstitute: TableRow
    private lateinit var mTableLayoutMyProfile: TableRow
    private lateinit var mTableLayoutPinCode: TableRow
    private lateinit var mTableLayoutDeleteAccount: TableRow
    private lateinit var tablePushNotificationAccount: TableRow
    private lateinit var mTableFeedback: TableRow
    private lateinit var mTableClearCache: TableRow
    private lateinit var mTableRefresh: TableRow
    private lateinit var mTableMyData: TableRow
    private lateinit var mTableAppStats: TableRow
    private lateinit var mTableAppTheme: TableRow
    private lateinit var mTableLanguage: TableRow
    private lateinit var mTableLayoutPushNotification: TableRow
    private lateinit var mMyCards: TableRow
    private lateinit var mMyAccount: TableRow

    private lateinit var mViewLayoutChangePassLine: View
    private lateinit var mViewLayoutProfileViewLine: View

    private lateinit var mCoordinatorLayout: CoordinatorLayout
    private lateinit var mLinearFingerChangePin: LinearLayout
    private lateinit var mLayoutTheme: LinearLayout
    private lateinit var mLayoutDevice: LinearLayout
    private lateinit var mLayoutAccount: LinearLayout
    private lateinit var mLinearMyData: LinearLayout
    private lateinit var mLinearPushNotificationEnable: LinearLayout
    private lateinit var mLinearSettings: LinearLayout
    private lateinit var mLinearParentSettings: RelativeLayout

    private lateinit var mTvRegion: TextView
    private lateinit var mTvRegionAccount: TextView
    private lateinit var mSelectedLang: TextView
    private lateinit var txtSecurity: TextView

    private lateinit var region: Region
    /**
     * Non-null only when the fragment was opened with a CURRENT_REGION argument. The ID card,
     * devices, cards and logout paths branch on it to act on that region rather than on
     * DEFAULT_REGION.
     */
    private var currentRegion: String? = null
    /**
     * Parallel to mLanguageArrayList: the locale code at index i belongs to the display name at
     * the same index in locale_names.
     */
    private lateinit var mLanguageArrayListValue: Array<String>
    private lateinit var mLanguageArrayList: Array<String>

    private lateinit var toolbar: Toolbar

    private lateinit var databaseHelperDashBoardInfo: IdeeDatabaseHelper
    private lateinit var scrollView: ScrollView

    /**
     * Finds every view field and gives most rows and switches a spoken label. Each label joins a
     * name string with a role string such as switch_button, button or Heading. createContentView
     * calls this directly, before refreshData and the switch setup, and both depend on the fields
     * it assigns.
     */
    override fun onViewCreated(view: View?) {
        // The toolbar belongs to the host activity's layout, not to the inflated fragment view, so
        // it is looked up through requireActivity().
        toolbar = requireActivity().findViewById(R.id.toolbar)
        // The view is force-unwrapped here, so a null view from inflation throws before any field
        // is assigned.
        this.switchDarkMode = view!!.findViewById(R.id.switch_dark_mode)
        AppUtils.setAccessibilityText(
            this.switchDarkMode,
            getString(R.string.dark_mode) + getString(R.string.switch_button)
        )

        this.switchEnableText = view.findViewById(R.id.switch_enable_text)
        AppUtils.setAccessibilityText(
            this.switchEnableText,
            getString(R.string.push_notifications) + getString(R.string.switch_button)
        )

        this.switchSystemDefaultDarkMode = view.findViewById(R.id.switch_system_setting)
        AppUtils.setAccessibilityText(
            this.switchSystemDefaultDarkMode,
            getString(R.string.automatic) + getString(R.string.switch_button)
        )

        this.switchCompatToggle = view.findViewById(R.id.switch_compat)
        AppUtils.setAccessibilityText(
            this.switchCompatToggle,
            getString(R.string.security_pin) + getString(R.string.switch_button)
        )

        this.switchCompatSmsNotificationToggle = view.findViewById(R.id.switch_compat_sms_notification)
        AppUtils.setAccessibilityText(
            this.switchCompatSmsNotificationToggle,
            getString(R.string.sms_notifications) + getString(R.string.switch_button)
        )

        this.switchCompatAppNotificationToggle = view.findViewById(R.id.switch_compat_app_notification)
        AppUtils.setAccessibilityText(
            this.switchCompatAppNotificationToggle,
            getString(R.string.app_notifications) + getString(R.string.switch_button)
        )

        this.mTableLayoutChangePass = view.findViewById(R.id.table_layout_change_pass)
        AppUtils.setAccessibilityText(
            this.mTableLayoutChangePass,
            getString(R.string.change_id123_pin_code) + getString(R.string.button)
        )

        this.mViewLayoutChangePassLine = view.findViewById(R.id.table_layout_change_pass_line)
        this.mTableRowIdentity = view.findViewById(R.id.identity_table)

        this.mTableRowIdCard = view.findViewById(R.id.id_card_table)
        AppUtils.setAccessibilityText(
            this.mTableRowIdCard,
            getString(R.string.id_card_widget) + getString(R.string.button)
        )

        this.mTableRowMyDevices = view.findViewById(R.id.table_layout_my_devices)
        AppUtils.setAccessibilityText(
            this.mTableRowMyDevices,
            getString(R.string.my_devices) + getString(R.string.button)
        )

        this.mTableRowAccountRegions = view.findViewById(R.id.table_layout_account_regions)
        AppUtils.setAccessibilityText(
            this.mTableRowAccountRegions,
            getString(R.string.account_regions) + getString(R.string.button)
        )

        this.mTableLogOut = view.findViewById(R.id.table_logout)
        AppUtils.setAccessibilityText(
            this.mTableLogOut,
            getString(R.string.logout_) + getString(R.string.button)
        )

        this.mCoordinatorLayout = view.findViewById(R.id.coordinatorLayout)

        this.mTableAboutId123 = view.findViewById(R.id.table_about_id123)
        AppUtils.setAccessibilityText(
            this.mTableAboutId123,
            getString(R.string.app_info) + getString(R.string.button)
        )

        this.mTableAddInstitute = view.findViewById(R.id.table_add_request_institute)
        this.mTableClaimInstitute = view.findViewById(R.id.table_claim_institute)

        this.mTableLayoutMyProfile = view.findViewById(R.id.table_layout_my_profile)
        this.mViewLayoutProfileViewLine = view.findViewById(R.id.table_layout_my_profile_view_line)

        // The profile row and its divider start hidden, and nothing in this class makes them
        // visible again.
        this.mTableLayoutMyProfile.visibility = View.GONE
        this.mViewLayoutProfileViewLine.visibility = View.GONE

        this.mTableLayoutPinCode = view.findViewById(R.id.table_layout_pin_code)
        AppUtils.setAccessibilityText(
            this.mTableLayoutPinCode,
            getString(R.string.security) + getString(R.string.button)
        )

        this.mTableLayoutDeleteAccount = view.findViewById(R.id.table_delete_account)
        AppUtils.setAccessibilityText(
            this.mTableLayoutDeleteAccount,
            getString(R.string.delete_app_account) + getString(R.string.button)
        )

        this.tablePushNotificationAccount = view.findViewById(R.id.table_push_notification_account)
        this.mLinearFingerChangePin = view.findViewById(R.id.linear_finger_change_pin)
        this.mLayoutTheme = view.findViewById(R.id.layout_theme)

        this.mLayoutDevice = view.findViewById(R.id.lnrDeviceSetting)
        AppUtils.setAccessibilityText(
            this.mLayoutDevice,
            getString(R.string.device_setting) + getString(R.string.Heading)
        )

        this.mLayoutAccount = view.findViewById(R.id.lnrAccountSetting)
        AppUtils.setAccessibilityText(
            this.mLayoutAccount,
            getString(R.string.account_setting) + getString(R.string.Heading)
        )

        this.mLinearMyData = view.findViewById(R.id.linear_my_data)
        this.mLinearPushNotificationEnable = view.findViewById(R.id.linear_push_notification_enable)
        this.mLinearSettings = view.findViewById(R.id.linear_settings)
        this.mLinearParentSettings = view.findViewById(R.id.parent_setting_layout)
        this.mTableFeedback = view.findViewById(R.id.table_feedback)

        this.mTableClearCache = view.findViewById(R.id.table_clear_cache)
        AppUtils.setAccessibilityText(
            this.mTableClearCache,
            getString(R.string.clear_card_cache) + getString(R.string.button)
        )

        this.mTableRefresh = view.findViewById(R.id.table_refresh)
        AppUtils.setAccessibilityText(
            this.mTableRefresh,
            getString(R.string.refresh_card_data) + getString(R.string.button)
        )

        this.mTableMyData = view.findViewById(R.id.table_my_data)
        AppUtils.setAccessibilityText(
            this.mTableMyData,
            getString(R.string.my_data) + getString(R.string.button)
        )

        this.mTableAppStats = view.findViewById(R.id.table_app_stats)

        this.mTableAppTheme = view.findViewById(R.id.table_layout_app_theme)
        AppUtils.setAccessibilityText(
            this.mTableAppTheme,
            getString(R.string.app_theme) + getString(R.string.button)
        )

        this.mTableLanguage = view.findViewById(R.id.table_layout_language)
        this.mTvRegion = view.findViewById(R.id.tv_region)
        this.mTvRegionAccount = view.findViewById(R.id.tv_region_account)
        this.mSelectedLang = view.findViewById(R.id.txt_selected)

        this.txtSecurity = view.findViewById(R.id.txtSecurity)
        // Builds the label from the heading's current layout text rather than from a string
        // resource, so it follows whatever text the layout supplies.
        AppUtils.setAccessibilityText(
            this.txtSecurity,
            this.txtSecurity.getText().toString() + getString(R.string.Heading)
        )

        this.mTableLayoutPushNotification = view.findViewById(R.id.table_layout_notification)
        AppUtils.setAccessibilityText(
            this.mTableLayoutPushNotification,
            getString(R.string.notifications) + getString(R.string.button)
        )

        this.mMyCards = view.findViewById(R.id.table_my_cards)
        this.mMyAccount = view.findViewById(R.id.table_my_accounts)

        AppUtils.setAccessibilityText(
            this.mMyCards,
            getString(R.string.my_cards) + getString(R.string.button)
        )

        AppUtils.setAccessibilityText(
            this.mMyAccount,
            getString(R.string.my_account) + getString(R.string.button)
        )

        // The app-theme row is shown only when the device runs API level 28 or higher. On older
        // releases it is removed from the layout entirely.
        if (Build.VERSION.SDK_INT >= 28) {
            this.mTableAppTheme.visibility = View.VISIBLE
        } else {
            this.mTableAppTheme.visibility = View.GONE
        }

        this.scrollView = view.findViewById(R.id.scrollview)
    }

    /**
     * Builds the whole screen in a fixed order: region argument, view binding, click listeners,
     * title, language label, region labels, lock switch, saved sub-sections, dark-mode switches,
     * notification switch, theme section, and finally the lock display.
     */
    override fun createContentView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View? = inflater!!.inflate(R.layout.fragment_settings, container, false)
        // With a CURRENT_REGION argument the region is stored in preferences. Without one, any
        // stored CURRENT_REGION is removed, so a region scope from an earlier visit does not carry
        // over.
        if (arguments != null) {
            if (arguments!!.containsKey("CURRENT_REGION")) {
                // The key can be present with a null value, and the !! then throws, so callers
                // must put a non-null region under CURRENT_REGION.
                this.currentRegion = arguments!!.getString("CURRENT_REGION")!!
                this.mSharedPreferenceData.putString(
                    this.activity,
                    "CURRENT_REGION",
                    this.currentRegion
                )
            } else {
                this.mSharedPreferenceData.remove(
                    this.activity,
                    "CURRENT_REGION"
                )
            }
        } else {
            this.mSharedPreferenceData.remove(
                this.activity,
                "CURRENT_REGION"
            )
        }
        // Binding the views and attaching the listeners comes first, because every following step
        // reads the lateinit fields these two calls set.
        onViewCreated(view)
        refreshData()
        this.toolbar.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        val title = this.resources.getString(R.string.settings)
        setToolbarTitle(title)
        // Read from the dashboard preference wrapper and used at the end of this method to decide
        // how the lock switch is shown.
        this.isPinNotSet = this.dashboardPreferenceData.getBoolean(
            requireContext(),
            "IS_PIN_NOT_SET"
        )
        this.mLanguageArrayListValue = context!!.resources.getStringArray(R.array.locale_values)
        this.mLanguageArrayList = context!!.resources.getStringArray(R.array.locale_names)
        // Looks for the active locale code in locale_values. For example, if LocaleHelper returns
        // the code at index 2, the name at index 2 of locale_names becomes the selected-language
        // text and is added to the language row's spoken label. If no code matches, the text from
        // the layout stays and the row gets no language label here.
        for (i in mLanguageArrayListValue.indices) {
            if (LocaleHelper.getLanguage(requireContext()) == mLanguageArrayListValue[i]) {
                this.mSelectedLang.text = mLanguageArrayList[i]
                AppUtils.setAccessibilityText(this.mTableLanguage, getString(R.string.language)
                        + getString(R.string.button) + getString(R.string.selected_language)
                        + mSelectedLang.text.toString()
                )
            }
        }
        // The database helper has to be assigned before updateRegionLabels, which counts user rows
        // and looks up region names through it.
        this.databaseHelperDashBoardInfo = IdeeDatabaseHelper.getInstance(activity)
        updateRegionLabels()
        // The switch state is set from KEY_IS_LOCKED before the listener is attached, so this
        // first setChecked does not reach onCheckedChanged.
        updateLockToggle(this.mSharedPreferenceData, this.switchCompatToggle)
        this.switchCompatToggle.setOnCheckedChangeListener(this)
        // The app and SMS notification switches are shown but disabled, so the user cannot toggle
        // them on this screen.
        this.switchCompatAppNotificationToggle.isEnabled = false
        this.switchCompatSmsNotificationToggle.isEnabled = false
        this.setHasOptionsMenu(true)

        // The companion flags outlive any single fragment instance, so a My Data or Notifications
        // sub-section that was open when the view was last built is opened again. The theme
        // section is restored further down, after the dark-mode setup.
        if (myDataSectionVisible) {
            showMyDataSection()
        }
        if (notificationSectionVisible) {
            showNotificationSection()
        }

        // On the first visit the automatic (system default) dark-mode flag is set to true. The
        // click handler below depends on this seed.
        if (!this.mSharedPreferenceData.contains(
                "DARK_MODE_SYSTEM_DEFAULT",
                context
            )
        ) {
            this.mSharedPreferenceData.putBoolean(
                this.activity,
                "DARK_MODE_SYSTEM_DEFAULT",
                true
            )
        }
        // Runs on every change of the automatic switch, including setChecked calls from code.
        // While automatic is on, the manual dark switch is disabled, not clickable and not
        // focusable. Turning automatic off enables all three again.
        this.switchSystemDefaultDarkMode.setOnCheckedChangeListener(object :
            CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                try {
                    // The host activity's intent is reset to empty extras, an empty action, no
                    // data and zero flags. Any later read of that intent no longer sees what first
                    // launched the activity.
                    requireActivity().intent.replaceExtras(Bundle())
                    requireActivity().intent.action = ""
                    requireActivity().intent.data = null
                    requireActivity().intent.flags = 0
                    if (isChecked) {
                        this@SettingsFragment.switchDarkMode.isClickable = false
                        this@SettingsFragment.switchDarkMode.setEnabled(false)
                        this@SettingsFragment.switchDarkMode.isFocusable = false
                    } else {
                        this@SettingsFragment.switchDarkMode.setEnabled(true)
                        this@SettingsFragment.switchDarkMode.isClickable = true
                        this@SettingsFragment.switchDarkMode.isFocusable = true
                    }
                } catch (e: Exception) {
                    Timber.e(e)
                }
            }
        })
        // Must come after the listener above is attached: when the stored flag is true, checking
        // the automatic switch here also fires the listener, which disables the manual switch.
        restoreDarkModeState()

        // Changes DARK_MODE only while automatic is off, flipping the stored flag and setting the
        // switch to match. For example, DARK_MODE false plus a tap gives DARK_MODE true and a
        // checked switch. applyDarkMode runs in either case with the current preferences.
        // Exceptions are logged and not rethrown.
        this.switchDarkMode.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                try {
                    requireActivity().intent.replaceExtras(Bundle())
                    requireActivity().intent.action = ""
                    requireActivity().intent.data = null
                    requireActivity().intent.flags = 0
                    if (!this@SettingsFragment.switchSystemDefaultDarkMode.isChecked) {
                        if (mSharedPreferenceData.getBoolean(
                                activity,
                                "DARK_MODE"
                            )
                        ) {
                            this@SettingsFragment.mSharedPreferenceData.putBoolean(
                                this@SettingsFragment.activity,
                                "DARK_MODE",
                                false
                            )
                            this@SettingsFragment.switchDarkMode.isChecked = false
                        } else {
                            this@SettingsFragment.mSharedPreferenceData.putBoolean(
                                this@SettingsFragment.activity,
                                "DARK_MODE",
                                true
                            )
                            this@SettingsFragment.switchDarkMode.isChecked = true
                        }
                    }
                    AppUtils.applyDarkMode(
                        this@SettingsFragment.mSharedPreferenceData,
                        this@SettingsFragment.context
                    )
                } catch (e: Exception) {
                    Timber.e(e)
                }
            }
        })

        // Shows the system's notification permission before the click handler is attached.
        // onResume repeats this each time the screen returns.
        syncNotificationSwitch()

        // The switch cannot grant the permission itself. A tap opens a dialog that offers the
        // system settings app, then syncNotificationSwitch sets the switch back to the real
        // permission state, undoing the toggle the tap caused.
        this.switchEnableText.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                MessageDialog(
                    this@SettingsFragment.activity,
                    this@SettingsFragment.resources.getString(R.string.push_notifications),
                    this@SettingsFragment.resources
                        .getString(R.string.tap_settings_to_be_navigated_to_the_settings_app),
                    this@SettingsFragment.resources.getString(R.string.settings),
                    this@SettingsFragment.resources.getString(R.string.cancel),
                    DashboardInputListener(this@SettingsFragment)
                )
                this@SettingsFragment.syncNotificationSwitch()
            }
        })

        // When this runs, the automatic switch has already toggled itself, and the handler then
        // decides from the stored flag. If the flag exists and is false, automatic turns on.
        // Otherwise, including when the key is missing, automatic turns off and DARK_MODE follows
        // the current night mode. Because the first visit seeds the flag true, the first tap turns
        // automatic off.
        switchSystemDefaultDarkMode.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val defaultSystemTheme: Boolean = mSharedPreferenceData.contains(
                    "DARK_MODE_SYSTEM_DEFAULT",
                    context
                )
                if (defaultSystemTheme && !mSharedPreferenceData.getBoolean(
                        activity,
                        "DARK_MODE_SYSTEM_DEFAULT"
                    )
                ) {
                    mSharedPreferenceData.putBoolean(
                        activity,
                        "DARK_MODE_SYSTEM_DEFAULT",
                        true
                    )
                    // In this branch DARK_MODE is forced true and the manual switch checked,
                    // whatever the system's night mode is at that moment.
                    mSharedPreferenceData.putBoolean(activity, "DARK_MODE", true)
                    switchDarkMode.isChecked = true
                    switchSystemDefaultDarkMode.setChecked(true)
                } else {
                    mSharedPreferenceData.putBoolean(
                        activity,
                        "DARK_MODE_SYSTEM_DEFAULT",
                        false
                    )
                    switchSystemDefaultDarkMode.setChecked(false)
                    // The night bits of uiMode read UI_MODE_NIGHT_NO when night mode is off and
                    // UI_MODE_NIGHT_YES when it is on. Any other value leaves DARK_MODE and the
                    // dark switch unchanged.
                    when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                        Configuration.UI_MODE_NIGHT_NO -> {
                            mSharedPreferenceData.putBoolean(activity, "DARK_MODE", false)
                            switchDarkMode.isChecked = false
                        }

                        Configuration.UI_MODE_NIGHT_YES -> {
                            mSharedPreferenceData.putBoolean(activity, "DARK_MODE", true)
                            switchDarkMode.isChecked = true
                        }
                    }
                }
                // Applies the stored dark-mode preferences after either branch has updated them.
                AppUtils.applyDarkMode(mSharedPreferenceData, context)
            }
        })

        // Reopens the theme sub-section when it was open last time. This comes after the dark-mode
        // switches are set, so their states are already correct when the section appears.
        if (themeSectionVisible) {
            showThemeSection()
        }
        // Sets the final lock display. If IS_PIN_NOT_SET is true, or the stored KEY_IS_LOCKED is
        // anything other than IS_LOCKED (case ignored), the switch shows off and the change-PIN
        // row and its divider are hidden. The listener is attached by now, but onCheckedChanged
        // ignores changes that are not user presses.
        if (isPinNotSet || !dashboardPreferenceData.getString(requireContext(), "KEY_IS_LOCKED")
                .equals("IS_LOCKED", true)
        ) {
            switchCompatToggle.setChecked(false)
            mTableLayoutChangePass.visibility = View.GONE
            this.mViewLayoutChangePassLine.visibility = View.GONE
        } else {
            switchCompatToggle.setChecked(true)
            mTableLayoutChangePass.visibility = View.VISIBLE
            this.mViewLayoutChangePassLine.visibility = View.VISIBLE
        }

        return view
    }


    /**
     * Makes this fragment the click listener of every settings row, and onClick tells them apart
     * by view id. Because it uses the lateinit row fields, it must run after onViewCreated.
     */
    public override fun refreshData() {
        this.mTableLayoutChangePass.setOnClickListener(this)
        this.mTableRowMyDevices.setOnClickListener(this)
        this.mTableRowAccountRegions.setOnClickListener(this)
        this.mTableRowIdentity.setOnClickListener(this)
        this.mTableRowIdCard.setOnClickListener(this)
        this.mTableLogOut.setOnClickListener(this)
        this.mTableAboutId123.setOnClickListener(this)
        this.mTableAddInstitute.setOnClickListener(this)
        this.mTableClaimInstitute.setOnClickListener(this)
        this.mTableFeedback.setOnClickListener(this)
        this.mTableLayoutMyProfile.setOnClickListener(this)
        this.mTableLayoutPinCode.setOnClickListener(this)
        this.mTableClearCache.setOnClickListener(this)
        this.mTableRefresh.setOnClickListener(this)
        this.mTableMyData.setOnClickListener(this)
        this.mTableLayoutDeleteAccount.setOnClickListener(this)
        this.mTableAppStats.setOnClickListener(this)
        this.mTableAppTheme.setOnClickListener(this)
        this.mTableLanguage.setOnClickListener(this)
        this.mTableLayoutPushNotification.setOnClickListener(this)
        this.mMyCards.setOnClickListener(this)
        this.mMyAccount.setOnClickListener(this)
    }

    /**
     * Returns from the theme sub-section to the main list. It clears the theme flag, restores the
     * gray background and sets the action-bar title directly, without the black span, up button or
     * accessibility heading that setToolbarTitle adds. supportActionBar!! throws if the host has
     * no action bar.
     */
    fun showSettingsList() {
        themeSectionVisible = false
        this.mLayoutTheme.setVisibility(View.GONE)
        this.mLinearSettings.setVisibility(View.VISIBLE)
        val toolbarActivity = activity as AppCompatActivity?
        val supportActionBar: ActionBar? =
            toolbarActivity?.supportActionBar
        supportActionBar!!.title =
            resources.getString(R.string.settings)

        this.mLinearParentSettings.setBackgroundColor(resources.getColor(R.color.light_gray_button))
    }

    /**
     * Swaps the main list for the theme panel on a white background and records this in the
     * companion flag, so createContentView can reopen the panel later.
     */
    private fun showThemeSection() {
        themeSectionVisible = true
        this.mLayoutTheme.setVisibility(View.VISIBLE)
        this.mLinearSettings.setVisibility(View.GONE)
        this.mLinearParentSettings.setBackgroundColor(resources.getColor(R.color.white))
        val appTheme: String = resources.getString(R.string.app_theme)
        setToolbarTitle(appTheme)
    }

    /**
     * Handles the PIN screen's answer for request codes 15 and 17 by reading PASS_CODE_KEY. A
     * missing extra counts as not OK, because the nullable equals returns false when null is
     * compared with "OK". A null intent or any other code changes nothing. Only code 15 without OK
     * and code 17 with OK reach the last line, which clears the pin-change flag.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (intent != null) {
            when (requestCode) {
                // An OK answer stores IS_NOT_LOCKED, deletes PASS_CODE and hides the change-PIN
                // row, then returns before the pin-change flag is cleared.
                15 -> {
                    val isReturnResource =
                        intent.getStringExtra("PASS_CODE_KEY").equals("OK", true)
                    if (isReturnResource) {
                        mSharedPreferenceData.putString(
                            activity,
                            "KEY_IS_LOCKED",
                            "IS_NOT_LOCKED"
                        )
                        mSharedPreferenceData.remove(activity, "PASS_CODE")
                        switchCompatToggle.isChecked = false
                        mTableLayoutChangePass.visibility = View.GONE
                        mViewLayoutChangePassLine.visibility = View.GONE
                        return
                    } else {
                        // The listener is detached while the switch is checked again, so restoring
                        // its state cannot reach onCheckedChanged. It is attached again right
                        // after.
                        switchCompatToggle.setOnCheckedChangeListener(null)
                        switchCompatToggle.isChecked = true
                        switchCompatToggle.setOnCheckedChangeListener(this)
                        mTableLayoutChangePass.visibility = View.VISIBLE
                        mViewLayoutChangePassLine.visibility = View.VISIBLE
                    }
                }

                // An OK answer stores IS_LOCKED and shows the change-PIN row, then goes on to
                // clear the pin-change flag. Any other answer turns the switch off, hides the row
                // and returns.
                17 -> {
                    val isReturnResource =
                        intent.getStringExtra("PASS_CODE_KEY").equals("OK", true)
                    if (isReturnResource) {
                        mSharedPreferenceData.putString(activity, "KEY_IS_LOCKED", "IS_LOCKED")
                        switchCompatToggle.setChecked(true)
                        mTableLayoutChangePass.visibility = View.VISIBLE
                        mViewLayoutChangePassLine.visibility = View.VISIBLE
                    } else {
                        switchCompatToggle.setChecked(false)
                        mTableLayoutChangePass.visibility = View.GONE
                        mViewLayoutChangePassLine.visibility = View.GONE
                        return
                    }
                }

                else -> return
            }
            AppState.getInstance()!!.setPinChangeInProgress(false)
        }
    }

    /**
     * Marks a refresh as pending, then asks SyncService for dashboard data with the user and
     * device tokens stored for DEFAULT_REGION, passing that region as well. handleDashboardData
     * processes the SyncResult delivered to onDashboardDataResponseEvent only while refreshPending
     * is still true.
     */
    fun requestDashboardRefresh() {
        refreshPending = true
        SyncService().fetchDashboardData(
            activity,
            "unionid123",
            AppUtils.getVersionCodeName(activity, false),
            resources.getString(R.string.app_type),
            dashboardPreferenceData.getStringForRegion(
                activity,
                "USER_TOKEN",
                dashboardPreferenceData.getString(activity, "DEFAULT_REGION")
            ),
            dashboardPreferenceData.getStringForRegion(
                activity, "DEVICE_TOKEN",
                dashboardPreferenceData.getString(activity, "DEFAULT_REGION")
            ),
            this,
            dashboardPreferenceData.getString(context, "DEFAULT_REGION")
        )
    }

    /**
     * Runs handleDashboardData inside an AsyncTask's doInBackground. onPostExecute then calls
     * clearRefreshPending, so the pending flag ends up false whichever way the handler returned.
     */
    private fun loadDashboardAsync(
        dashboardResponseEvent: SyncResult,
        adhaarAppApplicationFragment: AuthView,
        region: String
    ) {
        class DashboardRefreshTask : AsyncTask<String, Int, Int>() {
            override fun onPostExecute(deviceLocateCode: Int?) {
                clearRefreshPending(dashboardResponseEvent)
                super.onPostExecute(deviceLocateCode)
            }

            /**
             * The string arguments are ignored and 0 is always returned. The value is only passed
             * on to onPostExecute.
             */
            protected override fun doInBackground(vararg params: String): Int {
                handleDashboardData(dashboardResponseEvent, region)
                return 0
            }
        }

        DashboardRefreshTask().execute()
    }

    /**
     * Handles at most one result for each pending refresh: the flag is cleared before the status
     * check, so a failed response also ends the pending state. On success it shows a snackbar,
     * writes profile fields to preferences, then replaces the device and card rows in the
     * database.
     */
    private fun handleDashboardData(
        mDashboardResponseEvent: SyncResult,
        region: String
    ) {
        if (!refreshPending) {
            return
        }
        refreshPending = false
        // The status is compared ignoring case. Anything other than success returns with no
        // message to the user.
        if (!mDashboardResponseEvent.response.status.equals("success", true)) {
            return
        }

        AppUtils.showSnackbar(
            this.mCoordinatorLayout,
            this.resources.getString(R.string.card_data_refresh_completed),
            false
        )

        // Country name and country code are written only when present. A null value keeps whatever
        // was stored before.
        if (mDashboardResponseEvent.response.userInfo.country != null) {
            this.dashboardPreferenceData.putString(
                activity, "COUNTRY_NAME", AppUtils.getCountryName(
                    mDashboardResponseEvent.response.userInfo.country
                )
            )
        }
        if (mDashboardResponseEvent.response.userInfo.countryAlphabeticCode != null) {
            this.dashboardPreferenceData.putString(
                activity,
                "COUNTRY_ALPHABETIC_CODE",
                mDashboardResponseEvent.response.userInfo.countryAlphabeticCode
            )
        }
        // Alternate emails are always written, through the application context. A null list stores
        // an empty one, which clears earlier entries.
        if (mDashboardResponseEvent.response.userInfo.alternateEmails != null) {
            this.dashboardPreferenceData.putStringList(
                Id123Application.getInstance()!!.applicationContext,
                "ALTERNATE_EMAILS",
                mDashboardResponseEvent.response.userInfo.alternateEmails
            )
        } else {
            this.dashboardPreferenceData.putStringList(
                Id123Application.getInstance()!!.applicationContext,
                "ALTERNATE_EMAILS", ArrayList()
            )
        }

        // The first, full and last names fall back to an empty string when null, so old names are
        // cleared. The profile photo further down is written only when present and kept otherwise.
        if (mDashboardResponseEvent.response.userInfo.firstName != null) {
            this.dashboardPreferenceData.putString(
                activity,
                "USER_FIRST_NAME", mDashboardResponseEvent.response.userInfo.firstName
            )
        } else {
            this.dashboardPreferenceData.putString(
                activity,
                "USER_FIRST_NAME", ""
            )
        }

        if (mDashboardResponseEvent.response.userInfo.fullName != null) {
            this.dashboardPreferenceData.putString(
                activity,
                "USER_FULL_NAME", mDashboardResponseEvent.response.userInfo.fullName
            )
        } else {
            this.dashboardPreferenceData.putString(
                activity,
                "USER_FULL_NAME", ""
            )
        }

        if (mDashboardResponseEvent.response.userInfo.lastName != null) {
            this.dashboardPreferenceData.putString(
                activity,
                "USER_LAST_NAME", mDashboardResponseEvent.response.userInfo.lastName
            )
        } else {
            this.dashboardPreferenceData.putString(
                activity,
                "USER_LAST_NAME", ""
            )
        }

        // Phone number and email are stored as received, with no null check. The same email goes
        // under both EMAIL_ID_DASHBOARD and EMAIL_ID.
        this.dashboardPreferenceData.putString(
            activity,
            "PHONE_NUMBER", mDashboardResponseEvent.response.userInfo.phoneNumber
        )
        this.dashboardPreferenceData.putString(
            activity,
            "EMAIL_ID_DASHBOARD", mDashboardResponseEvent.response.userInfo.email
        )
        this.dashboardPreferenceData.putString(
            activity,
            "EMAIL_ID", mDashboardResponseEvent.response.userInfo.email
        )
        if (mDashboardResponseEvent.response.userInfo.profilePhoto != null) {
            this.dashboardPreferenceData.putString(
                activity,
                "USER_PROFILE_PHOTO", mDashboardResponseEvent.response.userInfo.profilePhoto
            )
        }

        // Device rows are deleted for the region stored as DEFAULT_REGION, and the new device list
        // is saved under the region passed with the event.
        this.databaseHelperDashBoardInfo.deleteByRegion(
            "iDeeDashboardDeviceInfo",
            this.dashboardPreferenceData.getString(activity, "DEFAULT_REGION")
        )
        this.databaseHelperDashBoardInfo.saveDevices(
            mDashboardResponseEvent.response.deviceInfo,
            region
        )
        // SaveDashboardThread receives the whole event, this fragment and the region, and is
        // started before the card tables below are rewritten.
        SaveDashboardThread(
            mDashboardResponseEvent,
            this,
            region
        ).start()

        // An empty card list deletes this region's card rows and sets both ID_CARD_WIDGETS_NO_CARD
        // and ID_CARD_WIDGETS_NO_CARD_FIRST to true. storeCardData is still called, with the empty
        // list.
        if (mDashboardResponseEvent.response.cards.size == 0) {
            this.databaseHelperDashBoardInfo.deleteByRegion(
                "iDeeDashboardCardInfo",
                region
            )
            this.dashboardPreferenceData.putBoolean(
                activity,
                "ID_CARD_WIDGETS_NO_CARD", true
            )
            this.dashboardPreferenceData.putBoolean(
                activity,
                "ID_CARD_WIDGETS_NO_CARD_FIRST", true
            )
            AppUtils.storeCardData(
                mDashboardResponseEvent.response.cards,
                this.databaseHelperDashBoardInfo,
                region
            )
        } else {
            // With at least one card, the no-card flag is cleared, old card rows for the region
            // are deleted, the serialized cards are saved, and storeCardData processes the same
            // list.
            this.dashboardPreferenceData.putBoolean(
                activity,
                "ID_CARD_WIDGETS_NO_CARD", false
            )
            this.databaseHelperDashBoardInfo.deleteByRegion(
                "iDeeDashboardCardInfo",
                region
            )
            this.databaseHelperDashBoardInfo.saveCards(
                AppUtils.serializeCards(mDashboardResponseEvent.response.cards),
                region
            )
            AppUtils.storeCardData(
                mDashboardResponseEvent.response.cards,
                this.databaseHelperDashBoardInfo,
                region
            )
        }
    }

    /**
     * Stores an empty string under CURRENT_REGION instead of removing the key. After super, the
     * host title switches back to the dashboard string. activity!! throws if the fragment is no
     * longer attached at that point.
     */
    override fun onDestroy() {
        this.mSharedPreferenceData.putString(
            this.activity,
            "CURRENT_REGION", ""
        )
        super.onDestroy()
        val activity = this.activity!!
        activity.title = this.activity!!.resources.getString(R.string.dashboard)
    }

    /**
     * Clears any menu items already added before calling super, so this screen shows none of them.
     */
    public override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Acts only on a real user press, so setChecked calls from code never open the PIN screen. The
     * PIN screen opens when the switch turns on, or when it turns off while KEY_IS_LOCKED is
     * IS_LOCKED. Turning it off while unlocked does nothing.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (this.switchCompatToggle.isPressed && (isChecked ||
                    this.mSharedPreferenceData.getString(activity, "KEY_IS_LOCKED")
                        .equals("IS_LOCKED", true))
        ) {
            AppUtils.openPinScreen(
                this.activity,
                false,
                this.mSharedPreferenceData
            )
        }
    }

    /**
     * Dispatches on the id of the tapped view. The ID card, devices and cards rows pass
     * currentRegion as a CURRENT_REGION extra when it is set and open a plain fragment when it is
     * not.
     */
    override fun onClick(v: View) {
        var currentFragment: Fragment
        var currentTitle: String
        when (v.getId()) {
            R.id.id_card_table -> {
                // A region-scoped screen passes its region on to the ID card widget screen.
                // Without a region, the fragment is simply swapped in with its tag.
                if (this.currentRegion != null) {
                    AppUtils.openFragmentWithExtraAndTag(
                        IdCardWidgetFragment(),
                        IdCardWidgetFragment.TAG,
                        this.activity,
                        Bundle(),
                        "CURRENT_REGION",
                        this.currentRegion
                    )
                } else {
                    this.replaceFragment(IdCardWidgetFragment(), IdCardWidgetFragment.TAG)
                }
            }
            R.id.identity_table -> {
                this.replaceFragment(IdentityFragment(), IdentityFragment.TAG)
            }
            // Both delete-account ids, like the delete-account row below, open the web page screen
            // with delete_app_account as the screen name in INFO_KEY.
            R.id.linear_deleting_account_bottom -> {
                currentFragment = WebPageFragment()
                currentTitle = WebPageFragment.TAG
                val bundle2 = Bundle()
                val string2 = resources.getString(R.string.delete_app_account)
                this.showFragmentWithInfo(currentFragment, currentTitle, bundle2, string2, null)
            }
            R.id.linear_deleting_account_upper -> {
                currentFragment = WebPageFragment()
                currentTitle = WebPageFragment.TAG
                val bundle1 = Bundle()
                val string1 = resources.getString(R.string.delete_app_account)
                this.showFragmentWithInfo(currentFragment, currentTitle, bundle1, string1, null)
            }
            R.id.table_about_id123 -> {
                // Opened with the literal tag "App Info" rather than a TAG constant.
                AppUtils.openFragment(AboutFragment(), this.activity!!, "App Info")
            }
            R.id.table_add_request_institute -> {
                // Shows a pick list of institution types. Choosing one opens the web page screen
                // for an add-institution request. The chosen type reaches the bundle only because
                // the screen name passed equals request_to_add_an_institution.
                MessageDialog(
                    this.activity,
                    resources.getString(R.string.select_type),
                    AppUtils.getInstitutionTypes(
                        activity!!
                    ),
                    object : UpdateDialogCallback {
                        override fun onTextInput(input: CharSequence) {
                        }

                        // A plain list of types has no link or organisation to report.
                        override fun onItemSelected(
                            i: Int,
                            selectData: String,
                            selectDataUrl: String?,
                            organization: Organization?
                        ) {
                            val currentFragment = WebPageFragment()
                            val currentTitle = WebPageFragment.TAG
                            val bundle = Bundle()
                            val string =
                                this@SettingsFragment.resources
                                    .getString(R.string.request_to_add_an_institution)
                            this@SettingsFragment.showFragmentWithInfo(
                                currentFragment,
                                currentTitle,
                                bundle,
                                string,
                                selectData
                            )
                        }

                        override fun onPositiveClick() {
                        }

                        override fun onNegativeClick() {
                        }
                    })
            }
            R.id.table_app_stats -> {
                currentFragment = AppStatsFragment()
                currentTitle = AppStatsFragment.TAG
                val bundle4 = Bundle()
                val string4 = resources.getString(R.string.app_stats)
                showFragmentWithInfo(currentFragment, currentTitle, bundle4, string4, null)
            }
            R.id.table_claim_institute -> {
                this.openClaimInstituteLink()
            }
            // Asks for confirmation first, and only onPositiveClick does any clearing. Cancelling
            // leaves every cache as it was.
            R.id.table_clear_cache -> {
                MessageDialog(
                    this.activity,
                    resources.getString(R.string.clear_card_cache),
                    resources.getString(R.string.clearing_card_cache_popup_message),
                    resources.getString(R.string.ok),
                    resources.getString(R.string.cancel),
                    object : UpdateDialogCallback {
                        override fun onTextInput(input: CharSequence) {
                        }

                        override fun onItemSelected(
                            i: Int,
                            selectData: String,
                            selectDataUrl: String,
                            organization: Organization
                        ) {
                        }

                        // Shows progress, clears the WebView cache, the app cache and
                        // BaseActivity2's cache manager, then empties the two image-cache tables
                        // and sets AppState's cache-cleared flag.
                        override fun onPositiveClick() {
                            this@SettingsFragment.showProgress()
                            this@SettingsFragment.showLoading()
                            val activity = this@SettingsFragment.activity!!
                            // A temporary WebView on the application context is created only to
                            // call clearCache(true), which also removes disk files, and is
                            // destroyed straight away.
                            val webView = WebView(
                                activity.getApplicationContext()
                            )
                            webView.clearCache(true)
                            webView.destroy()
                            AppUtils.clearAppCache(this@SettingsFragment.activity)
                            BaseActivity2.cacheManager.clearAll()
                            // The two image-cache tables are cleared inside runOnUiThread. A
                            // failure there is logged and does not stop the rest of the steps.
                            this@SettingsFragment.activity!!
                                .runOnUiThread(object : Runnable {
                                    override fun run() {
                                        try {
                                            databaseHelperDashBoardInfo.clearTable(
                                                "iDeeDashboardCardImageCache"
                                            )
                                            databaseHelperDashBoardInfo.clearTable(
                                                "iDeeDashboardBarCodeImageCache"
                                            )
                                        } catch (e: Exception) {
                                            Timber.e(e)
                                        }
                                    }
                                })

                            val instance = AppState.getInstance()!!
                            instance.setCacheCleared(true)
                            // Progress is hidden and the success toast shown one second later,
                            // whatever happened in the steps above. The analytics event is logged
                            // at once, before that second ends.
                            val handler = Handler()
                            handler.postDelayed(object : Runnable {
                                override fun run() {
                                    hideProgress()
                                    AppUtils.showToast(
                                        this@SettingsFragment.activity!!
                                            .getResources().getString(
                                                R.string.cleared_cache_successfully_message
                                            ),
                                        this@SettingsFragment.activity, false
                                    )
                                }
                            }, 1000)
                            Analytics.logEvent(Analytics.CLEAR_CACHE, null, null)
                        }

                        override fun onNegativeClick() {
                        }
                    })
            }
            R.id.table_delete_account -> {
                currentFragment = WebPageFragment()
                currentTitle = WebPageFragment.TAG
                val bundle6 = Bundle()
                val string6 = resources.getString(R.string.delete_app_account)
                showFragmentWithInfo(currentFragment, currentTitle, bundle6, string6, null)
            }
            R.id.table_feedback -> {
                currentFragment = WebPageFragment()
                currentTitle = WebPageFragment.TAG
                val bundle3 = Bundle()
                val string3 = resources.getString(R.string.feedback)
                showFragmentWithInfo(currentFragment, currentTitle, bundle3, string3, null)
            }
            // The region switcher is opened through AppUtils.openFragment with its TAG, using
            // requireActivity rather than activity!!.
            R.id.table_layout_account_regions -> {
                AppUtils.openFragment(
                    RegionSwitchFragment(),
                    requireActivity(),
                    RegionSwitchFragment.TAG
                )
            }
            // Opens the theme panel in place, with no fragment transaction.
            R.id.table_layout_app_theme -> {
                showThemeSection()
            }
            // Acts only while the app is locked. It marks a PIN change as in progress, deletes
            // KEY_IS_LOCKED and opens the PIN screen. onActivityResult clears the in-progress flag
            // for request 17 with OK or request 15 without OK.
            R.id.table_layout_change_pass -> {
                if (mSharedPreferenceData.getString(activity, "KEY_IS_LOCKED")
                        .equals("IS_LOCKED", true)
                ) {
                    AppState.getInstance()!!.setPinChangeInProgress(true)
                    mSharedPreferenceData.remove(activity, "KEY_IS_LOCKED")
                    AppUtils.openPinScreen(
                        activity,
                        false,
                        mSharedPreferenceData
                    )
                }
            }
            // Uses LanguageFragment.screenName as the back-stack tag and language as the INFO_KEY
            // screen name.
            R.id.table_layout_language -> {
                currentFragment = LanguageFragment()
                currentTitle = LanguageFragment.screenName
                val bundle11 = Bundle()
                val string9 = resources.getString(R.string.language)
                showFragmentWithInfo(currentFragment, currentTitle, bundle11, string9, null)
            }
            // My Devices is always tagged "MyDevices". The region extra is added only when this
            // screen is region-scoped.
            R.id.table_layout_my_devices -> {
                if (this.currentRegion != null) {
                    AppUtils.openFragmentWithExtraAndTag(
                        MyDevicesFragment(), "MyDevices",
                        activity, Bundle(),
                        "CURRENT_REGION",
                        currentRegion
                    )
                } else {
                    AppUtils.openFragment(
                        MyDevicesFragment(),
                        activity!!, "MyDevices"
                    )
                }
            }
            R.id.table_layout_my_profile -> {
                AppUtils.openFragment(
                    ProfileFragment(), activity!!,
                    ProfileFragment.TAG
                )
            }
            // Sets the companion flag before opening the section, so the section reopens if the
            // view is rebuilt.
            R.id.table_layout_notification -> {
                notificationSectionVisible = true
                showNotificationSection()
            }
            R.id.table_layout_pin_code -> {
                showPinSection()
            }
            // Uses the generic logout question unless more than one user-info row exists. For
            // example, with two rows and no currentRegion, the message names the region stored as
            // DEFAULT_REGION and joins the two region_logout string parts.
            R.id.table_logout -> {
                var message: String =
                    resources.getString(R.string.are_you_sure_you_want_logout)
                if (this.databaseHelperDashBoardInfo.countRows("iDeeDashboardUserInfo") > 1) {
                    val logoutRegionCheckValue =
                        if (this.currentRegion != null) {
                            this.currentRegion
                        } else {
                            this.mSharedPreferenceData.getString(activity, "DEFAULT_REGION")
                        }
                    val regionName = this@SettingsFragment.databaseHelperDashBoardInfo.getRegionByAbbr(
                        logoutRegionCheckValue
                    ).name
                    message =
                        (this@SettingsFragment.activity!!.getResources().getString(
                            R.string.region_logout_firest_part,
                            regionName
                        )
                                + this@SettingsFragment.activity!!.getResources()
                            .getString(R.string.region_logout_message_2nd_part))
                }
                MessageDialog(
                    this.activity,
                    this.resources.getString(R.string.logout_),
                    message,
                    this.resources.getString(R.string.yes_continue),
                    this.resources.getString(R.string.no_cancel),
                    object : UpdateDialogCallback {
                        override fun onTextInput(input: CharSequence) {
                        }

                        override fun onItemSelected(
                            i: Int,
                            selectData: String,
                            selectDataUrl: String,
                            organization: Organization
                        ) {
                        }

                        // Logs a logout attempt, then sends the request. The outcome comes back
                        // later through the logout event handlers, not through this callback.
                        override fun onPositiveClick() {
                            Analytics.logEvent(
                                Analytics.LOGOUT,
                                "status", "attempt"
                            )
                            // A region-scoped screen reads USER_TOKEN and DEVICE_TOKEN with
                            // getStringForRegion for currentRegion. Otherwise the unscoped token
                            // keys are read.
                            if (this@SettingsFragment.currentRegion != null) {
                                val versionCodeName: String = AppUtils.getVersionCodeName(
                                    this@SettingsFragment.activity, false
                                )
                                val appType: String =
                                    this@SettingsFragment.resources.getString(R.string.app_type)
                                val userToken: String =
                                    this@SettingsFragment.mSharedPreferenceData.getStringForRegion(
                                        activity, "USER_TOKEN",
                                        this@SettingsFragment.currentRegion
                                    )
                                val deviceToken: String = this@SettingsFragment.mSharedPreferenceData
                                    .getStringForRegion(
                                        activity,
                                        "DEVICE_TOKEN",
                                        this@SettingsFragment.currentRegion
                                    )

                                this@SettingsFragment.requestLogout(
                                    this@SettingsFragment.activity,
                                    "unionid123",
                                    versionCodeName,
                                    appType,
                                    userToken,
                                    deviceToken
                                )
                            } else {
                                val versionCodeName: String = AppUtils.getVersionCodeName(
                                    this@SettingsFragment.activity, false
                                )
                                val appType: String =
                                    this@SettingsFragment.resources.getString(R.string.app_type)
                                val userToken: String = this@SettingsFragment.mSharedPreferenceData
                                    .getString(
                                        activity,
                                        "USER_TOKEN"
                                    )
                                val deviceToken: String = this@SettingsFragment.mSharedPreferenceData
                                    .getString(
                                        activity, "DEVICE_TOKEN"
                                    )

                                this@SettingsFragment.requestLogout(
                                    this@SettingsFragment.activity,
                                    "unionid123",
                                    versionCodeName,
                                    appType,
                                    userToken,
                                    deviceToken
                                )
                            }
                        }

                        override fun onNegativeClick() {
                        }
                    })
            }
            // My Accounts opens the profile screen through this class's replaceFragment, tagged
            // with ProfileFragment.TAG.
            R.id.table_my_accounts -> {
                currentFragment = ProfileFragment()
                currentTitle = ProfileFragment.TAG
                replaceFragment(currentFragment, currentTitle)
            }
            // My Cards is always tagged "MyCardsFragment", and the region extra is added only when
            // currentRegion is set.
            R.id.table_my_cards -> {
                if (this.currentRegion != null) {
                    AppUtils.openFragmentWithExtraAndTag(
                        MyCardsFragment(), "MyCardsFragment",
                        activity, Bundle(),
                        "CURRENT_REGION",
                        this.currentRegion
                    )
                } else {
                    currentFragment = MyCardsFragment()
                    currentTitle = "MyCardsFragment"
                    replaceFragment(currentFragment, currentTitle)
                }
            }
            // Sets the companion flag and opens the My Data panel in place.
            R.id.table_my_data -> {
                myDataSectionVisible = true
                showMyDataSection()
            }
            // Starts a dashboard refresh. The result is handled asynchronously through
            // onDashboardDataResponseEvent.
            R.id.table_refresh -> {
                requestDashboardRefresh()
            }
        }
    }

    /**
     * Builds the claim-institution link from the stored first name, last name and EMAIL_ID, then
     * opens it. For example, names A and B with email e become encode("fname=A&lname=B&email=e"),
     * placed after ciUrl, "&app=unionid123&ui=" and before the URL suffix.
     */
    private fun openClaimInstituteLink() {
        val firstName = this.mSharedPreferenceData.getString(activity, "USER_FIRST_NAME")
        val lastName = this.mSharedPreferenceData.getString(activity, "USER_LAST_NAME")
        val registeredEmail = this.mSharedPreferenceData.getString(activity, "EMAIL_ID")
        val deepLinkUrl =
            AuthUrls.ciUrl + "&app=unionid123&ui=" + AppUtils.encode(
                "fname=" + firstName + "&lname=" + lastName + "&email=" + registeredEmail
            ) + AppUtils.getUrlSuffix()
        AppUtils.openUrl(this.context, deepLinkUrl)
    }

    /**
     * Replaces the fragment container with fragmentInfo and puts it on the back stack under tag.
     * The screen name always goes into the bundle as INFO_KEY.
     */
    private fun showFragmentWithInfo(
        fragmentInfo: Fragment,
        tag: String,
        userInfo: Bundle,
        fromScreenName: String,
        instituteType: String?
    ) {
        val fragmentManager: FragmentManager =
            activity!!.supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        userInfo.putString("INFO_KEY", fromScreenName)
        // INSTITUTE_TYPE_REQUEST is added only when the screen name matches
        // request_to_add_an_institution, ignoring case. Every other caller passes null there
        // anyway.
        if (fromScreenName.equals(
                resources.getString(R.string.request_to_add_an_institution), true
            )
        ) {
            userInfo.putString("INSTITUTE_TYPE_REQUEST", instituteType)
        }
        fragmentInfo.setArguments(userInfo)
        transaction.addToBackStack(tag)
        transaction.replace(R.id.FragmentContainer, fragmentInfo)
        transaction.commit()
    }

    /**
     * Same transaction as showFragmentWithInfo, but with no arguments attached to the fragment.
     */
    private fun replaceFragment(fragmentInfo: Fragment, tag: String) {
        val fragmentManager = activity!!.supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        transaction.addToBackStack(tag)
        transaction.replace(R.id.FragmentContainer, fragmentInfo)
        transaction.commit()
    }

    /**
     * Shows the notification panel in place of the main list on a white background and records it
     * in the companion flag.
     */
    private fun showNotificationSection() {
        notificationSectionVisible = true
        this.mLinearPushNotificationEnable.visibility = View.VISIBLE
        this.mLinearSettings.visibility = View.GONE
        this.mLinearParentSettings.setBackgroundColor(resources.getColor(R.color.white))
        val notification: String = resources.getString(R.string.notifications)
        setToolbarTitle(notification)
    }

    /**
     * Shows the PIN and fingerprint panel in place of the main list. Its companion flag is set
     * here as well.
     */
    private fun showPinSection() {
        pinSectionVisible = true
        this.mLinearFingerChangePin.visibility = View.VISIBLE
        this.mLinearSettings.visibility = View.GONE
        this.mLinearParentSettings.setBackgroundColor(resources.getColor(R.color.white))
        val security: String = resources.getString(R.string.security)
        setToolbarTitle(security)
    }

    /**
     * Turns on the up arrow and home display, sets the title on both the action bar and the
     * activity, and then recolors the action-bar title. Each supportActionBar!! throws if the host
     * has no action bar.
     */
    private fun setToolbarTitle(title: String) {
        val toolbarActivity = activity as AppCompatActivity?
        val supportActionBar: ActionBar? =
            toolbarActivity!!.supportActionBar
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        val toolbarActivity2 = activity as AppCompatActivity?
        val supportActionBar2: ActionBar? =
            toolbarActivity2!!.supportActionBar
        supportActionBar2!!.setDisplayShowHomeEnabled(true)

        val toolbarActivity3 = activity as AppCompatActivity?
        toolbarActivity3!!.supportActionBar!!.setTitle(title)

        getActivity()?.setTitle(title)

        val toolbarActivity4 = activity as AppCompatActivity?
        val titleText: CharSequence? = toolbarActivity4?.supportActionBar!!.getTitle()
        // The title just set is read back and wrapped in a span from 0 to its full length, so the
        // whole title is drawn in black_color.
        val s: Spannable = SpannableString(titleText)
        val colorId: Int = activity!!.getResources().getColor(R.color.black_color)
        s.setSpan(ForegroundColorSpan(colorId), 0, s.length, 0x12)
        val toolbarActivity5 = activity as AppCompatActivity?
        toolbarActivity5?.supportActionBar!!.setTitle(s)

        // The toolbar's content description is set to the plain title and the toolbar is marked as
        // an accessibility heading, so screen readers announce each sub-section title as a
        // heading.
        toolbar.contentDescription = title
        ViewCompat.setAccessibilityHeading(toolbar, true)
    }

    /**
     * These flags are shared by every instance of the fragment and last for the life of the
     * process. createContentView reads the My Data, notification and theme flags to reopen a
     * sub-section.
     */
    companion object {
        private var pinSectionVisible: Boolean = false
        private var myDataSectionVisible: Boolean = false
        private var notificationSectionVisible = false
        private var themeSectionVisible = false

        /**
         * Readable from outside but set only within this class. screenTag returns the same value.
         */
        var screenTitle = "Settings"
            private set

        fun screenTag(): String = screenTitle

        /** The fragment's database helper, or null before onAttach has set it. */
        fun getDashboardDatabase(fragment: SettingsFragment): IdeeDatabaseHelper? =
            if (fragment::databaseHelperDashBoardInfo.isInitialized) fragment.databaseHelperDashBoardInfo else null

        /**
         * Lets other screens decide before this fragment builds its view whether it opens on the
         * My Data panel.
         */
        fun setMyDataSectionVisible(status: Boolean) {
            myDataSectionVisible = status
        }

        fun setPinSectionVisible(status: Boolean) {
            pinSectionVisible = status
        }

        /**
         * Lets other screens decide before this fragment builds its view whether it opens on the
         * notification panel.
         */
        fun setNotificationSectionVisible(status: Boolean) {
            notificationSectionVisible = status
        }
    }

    /**
     * Runs from onPostExecute. It only resets refreshPending, and the event argument is not used.
     */
    private fun clearRefreshPending(f: SyncResult) {
        refreshPending = false
    }

    /**
     * Otto calls this for every posted SyncResult, whether or not this screen asked for it.
     * handleDashboardData then drops the result unless a refresh is pending.
     */
    @Subscribe
    fun onDashboardDataResponseEvent(mDashboardResponseEvent: SyncResult) {
        val region: String = mDashboardResponseEvent.region
        loadDashboardAsync(
            mDashboardResponseEvent,
            this,
            region
        )
    }

    /**
     * Hides the progress indicator when a dashboard error event is delivered.
     */
    @Subscribe
    fun onDashboardDataErrorEvent(d: DashboardErrorEvent?) {
        this.hideProgress()
        d!!.errorCode == "ENO01"
    }

    /**
     * Otto calls this for ApiStatus events. The error code and message are turned into user text
     * through getJsonErrorMsgFromAsset, and a failure with that text as cause is logged. Any
     * exception is caught and logged.
     */
    @Subscribe
    fun onLogoutAfterErrorEvent(myDeviceErrorEvent: ApiStatus) {
        try {
            if (ErrorMessages().authErrorCodes.contains(myDeviceErrorEvent.errorCode)) {
                val `object`: CharSequence = mSharedPreferenceData.getString(
                    activity, "SUCCESS_DASHBOARD"
                )
                // For an auth error code, a non-empty SUCCESS_DASHBOARD value sends the error to
                // handleSessionError. An empty one only shows the message in a snackbar.
                if (`object`.length > 0) {
                    AppUtils.handleSessionError(
                        this.activity,
                        this.mSharedPreferenceData,
                        myDeviceErrorEvent.errorCode,
                        myDeviceErrorEvent.errorMessage
                    )
                } else {
                    AppUtils.showSnackbar(
                        mCoordinatorLayout,
                        ErrorMessages.getJsonErrorMsgFromAsset(
                            activity,
                            myDeviceErrorEvent.errorCode,
                            myDeviceErrorEvent.errorMessage
                        ), true
                    )
                }
            } else {
                AppUtils.showSnackbar(
                    mCoordinatorLayout,
                    ErrorMessages.getJsonErrorMsgFromAsset(
                        activity,
                        myDeviceErrorEvent.errorCode,
                        myDeviceErrorEvent.errorMessage
                    ), true
                )
            }

            errorEventMap["status"] = "failure"
            errorEventMap["cause"] = ErrorMessages.getJsonErrorMsgFromAsset(
                activity,
                myDeviceErrorEvent.errorCode,
                myDeviceErrorEvent.errorMessage
            )
            Analytics.logEventWithProperties(Analytics.LOGOUT, this.errorEventMap)
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * Reacts only when the logout response status is success, ignoring case. Any other status
     * leaves the app state unchanged.
     */
    @Subscribe
    fun onLogoutAfterResponseEvent(myDeviceResponseEvent: LogoutResult) {
        if (myDeviceResponseEvent.response.status.equals("success", true)) {
            try {
                // Every notification posted by the app is cancelled before any logout helper runs.
                val notificationManager =
                    activity!!.getSystemService("notification") as NotificationManager
                Objects.requireNonNull(notificationManager).cancelAll()
                val dashboardDataCount =
                    this.databaseHelperDashBoardInfo.countRows("iDeeDashboardUserInfo")
                // With more than one user-info row, only one region is logged out: currentRegion
                // when set, otherwise DEFAULT_REGION. AppState is then told that a region was
                // logged out.
                if (dashboardDataCount > 1) {
                    if (this.currentRegion != null) {
                        AppUtils.logoutRegion(
                            activity,
                            myDeviceResponseEvent.response.message,
                            this.mSharedPreferenceData, this.currentRegion
                        )
                    } else {
                        AppUtils.logoutRegion(
                            activity, myDeviceResponseEvent.response.message,
                            this.mSharedPreferenceData,
                            this.mSharedPreferenceData.getString(activity, "DEFAULT_REGION")
                        )
                    }
                    AppState.getInstance()!!.setRegionLoggedOut(true)
                    // A region-scoped screen drops its stored CURRENT_REGION and pops itself off
                    // the back stack at once. updateRegionLabels still runs afterwards.
                    if (this.currentRegion != null) {
                        this.mSharedPreferenceData.remove(
                            this.activity,
                            "CURRENT_REGION"
                        )
                        activity!!.getSupportFragmentManager().popBackStackImmediate()
                    }
                    updateRegionLabels()
                } else {
                    // With one user-info row or none, the whole user is logged out through
                    // logoutUser.
                    AppUtils.logoutUser(
                        activity,
                        myDeviceResponseEvent.response.message, mSharedPreferenceData,
                        true
                    )
                }
                // Logs the successful logout with the device id, then resets the analytics
                // identity.
                val deviceId: String = DeviceIdProvider().getDeviceId(activity)
                this.deviceInfoMap["device-id"] = deviceId
                this.deviceInfoMap["status"] = "success"
                Analytics.logEventWithProperties(
                    Analytics.LOGOUT,
                    this.deviceInfoMap
                )
                Analytics.reset()
            } catch (e: Exception) {
                Timber.e(e)
            }
        }
    }

    /**
     * Adds the target region as the last argument: currentRegion when set, otherwise the stored
     * DEFAULT_REGION.
     */
    private fun requestLogout(
        context: Context?, appName: String, versionCodeName: String,
        appType: String, userToken: String, deviceToken: String
    ) {
        this.deviceRegistrar.logoutDevice(
            context, appName,
            versionCodeName, appType, userToken, deviceToken, this,
            if (this.currentRegion != null)
                this.currentRegion
            else
                this.mSharedPreferenceData.getString(
                    context, "DEFAULT_REGION"
                )
        )
    }

    /**
     * Clears any pending refresh and syncs the notification switch again, which picks up a
     * permission change made in the system settings app.
     */
    override fun onResume() {
        super.onResume()
        refreshPending = false
        syncNotificationSwitch()
    }

    /**
     * Reads the system-wide permission through NotificationManagerCompat, so the switch shows
     * whether this app may post notifications.
     */
    private fun syncNotificationSwitch() {
        val notificationManager: NotificationManagerCompat =
            NotificationManagerCompat.from(activity!!)
        switchEnableText.setChecked(notificationManager.areNotificationsEnabled())
    }

    /**
     * A set, non-empty currentRegion always shows that region's name. Otherwise the name of
     * DEFAULT_REGION is shown only when more than one user-info row exists. For example, with a
     * single row and no scope both labels are hidden and the logout row keeps its earlier spoken
     * label.
     */
    private fun updateRegionLabels() {
        val dashboardDataCount =
            this.databaseHelperDashBoardInfo.countRows("iDeeDashboardUserInfo")
        val regionCode: String = this.mSharedPreferenceData.getString(
            this.activity,
            "DEFAULT_REGION"
        )
        if (this.currentRegion != null && this.currentRegion != "") {
            this.region = this.databaseHelperDashBoardInfo.getRegionByAbbr(this.currentRegion)
            this.mTvRegion.text = this.region.name
            this.mTvRegionAccount.text = this.region.name
            this.mTvRegion.visibility = View.VISIBLE
            this.mTvRegionAccount.visibility = View.VISIBLE
            AppUtils.setAccessibilityText(this.mTableLogOut,
                getString(R.string.logout_)
                        + getString(R.string.button) + getString(R.string.logged_out_region
                    , region.name))
        } else {
            if (dashboardDataCount > 1) {
                this.region = this.databaseHelperDashBoardInfo.getRegionByAbbr(regionCode)
                this.mTvRegion.text = this.region.name
                this.mTvRegionAccount.text = this.region.name
                this.mTvRegion.visibility = View.VISIBLE
                this.mTvRegionAccount.visibility = View.VISIBLE
                AppUtils.setAccessibilityText(this.mTableLogOut,
                    getString(R.string.logout_)
                            + getString(R.string.button) + getString(R.string.logged_out_region
                        , region.name))

            } else {
                mTvRegion.visibility = View.GONE
                mTvRegionAccount.visibility = View.GONE
            }
        }
    }

    /**
     * Sets both dark-mode switches from stored preferences when the screen is built. With
     * automatic on, DARK_MODE is also brought in line with the current night mode.
     */
    private fun restoreDarkModeState() {
        try {
            val enabled: Boolean = mSharedPreferenceData.getBoolean(
                activity,
                "DARK_MODE_SYSTEM_DEFAULT"
            )
            if (enabled) {
                switchSystemDefaultDarkMode.setChecked(true)
                // This uses the same night-mode mask as the click handler. Any value other than
                // UI_MODE_NIGHT_NO or UI_MODE_NIGHT_YES changes nothing here.
                val mode: Int = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
                if (mode != Configuration.UI_MODE_NIGHT_NO) {
                    if (mode == Configuration.UI_MODE_NIGHT_YES) {
                        switchDarkMode.isChecked = true
                        mSharedPreferenceData.putBoolean(activity, "DARK_MODE", true)
                    }
                } else {
                    mSharedPreferenceData.putBoolean(activity, "DARK_MODE", false)
                    switchDarkMode.isChecked = false
                }
            } else {
                // Automatic off: the manual switch just shows the stored DARK_MODE, and no
                // preference is written.
                switchSystemDefaultDarkMode.setChecked(false)
                val darkMode: Boolean = mSharedPreferenceData.getBoolean(
                    activity,
                    "DARK_MODE"
                )
                switchDarkMode.isChecked = darkMode
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * Checks the switch and shows the change-PIN row only when KEY_IS_LOCKED equals IS_LOCKED,
     * ignoring case. Any other value turns the switch off and hides the row.
     */
    private fun updateLockToggle(
        preferenceData: SharedPreferenceData,
        pinSwitch: SwitchCompat
    ) {
        val secureValue: String =
            preferenceData.getString(activity, "KEY_IS_LOCKED")
        val isLocked: Boolean = secureValue.equals("IS_LOCKED", true)
        if (isLocked) {
            pinSwitch.isChecked = true
            mTableLayoutChangePass.visibility = View.VISIBLE
            mViewLayoutChangePassLine.visibility = View.VISIBLE
        } else {
            pinSwitch.isChecked = false
            mTableLayoutChangePass.visibility = View.GONE
            mViewLayoutChangePassLine.visibility = View.GONE
        }
    }

    /**
     * Also stores IS_REFRESH as true each time the panel opens, then shows My Data on a white
     * background and makes the toolbar focusable.
     */
    private fun showMyDataSection() {
        myDataSectionVisible = true
        dashboardPreferenceData.putBoolean(activity, "IS_REFRESH", true)
        this.mLinearMyData.visibility = View.VISIBLE
        this.mLinearSettings.visibility = View.GONE
        this.mLinearParentSettings.setBackgroundColor(resources.getColor(R.color.white))
        val myData: String = resources.getString(R.string.my_data)
        setToolbarTitle(myData)
        this.toolbar.isFocusable = true
    }
}
