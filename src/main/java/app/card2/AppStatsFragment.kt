/*
 * Shows app usage statistics (last launch time, launch count, last review-prompt time, version and
 * update time) read from saved preferences and app info, and lets a shake gesture open a
 * code-entry dialog that resets them. createContentView inflates the layout, binds the views in
 * onViewCreated, builds the shake detector in refreshData, sets up the toolbar and finally fills
 * the views in updateStats, so views must be bound before stats are written. onResume registers
 * the shake listener on the accelerometer and onPause unregisters it, and both dereference
 * sensorManager, so refreshData must have run first. The resetDialogShowing flag keeps a second
 * shake from stacking another dialog while one is open.
 */
package app.card2

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import app.analytics.Analytics
import app.account.SharedPreferenceData
import app.util.AppUtils
import app.util.DateUtils
import app.util.RateAppHelper
import app.util.ShakeDetector
import io.id123.unionid.R

class AppStatsFragment : BaseFragment() {
    /**
     * These views stay null until onViewCreated binds them, and updateStats dereferences each with
     * !!.
     */
    private var launchedDateView: TextView? = null
    private var launchCountView: TextView? = null
    private var reviewPopupView: TextView? = null
    private var versionView: TextView? = null
    private lateinit var toolbar: Toolbar
    private var sensorManager: SensorManager? = null
    private var accelerometer: Sensor? = null
    private var sensorListener: ShakeDetector? = null
    private var preferences: SharedPreferenceData? = null
    /**
     * Set when the reset dialog is shown and cleared by both of its buttons, so repeated shakes
     * open at most one dialog.
     */
    private var resetDialogShowing = false
    private var appUpdatedDateView: TextView? = null

    @SuppressLint("SetTextI18n")
    private fun updateStats() {
        val utils = DateUtils()
        // The update time comes from the installed package info, not from preferences.
        val updatedTimestamp = AppUtils.getAppVersionTimestamp(activity!!)
        appUpdatedDateView!!.text = utils.formatTimestamp(updatedTimestamp)

        // Prefixing with an empty string turns the stored value into a String before it is
        // formatted.
        val launchedDate =
            "" + preferences?.getValue(activity, "LAST_LAUNCH_DATE_TIMESTAMP")
        launchedDateView!!.text = utils.formatTimestamp(launchedDate)

        val reviewPrompt =
            "" + preferences?.getValue(activity, "LAST_POPUP_DISPLAY_TIMESTAMP")
        reviewPopupView!!.text = utils.formatTimestamp(reviewPrompt)

        val version = AppUtils.getAppVersionString(activity, false)
        versionView!!.text = version

        // Launch counter stored under the integer key, shown as plain text without date
        // formatting.
        val appLaunchCount = "" + preferences?.getIntValue(activity, "COUNTER")
        launchCountView!!.text = appLaunchCount
    }

    /**
     * Called from the shake listener; returns at once while a dialog is already open.
     */
    private fun showResetDialog(fragment: AppStatsFragment, i: Int) {
        if (fragment.resetDialogShowing) return
        val builder = fragment.context?.let { AlertDialog.Builder(it) }
        builder?.setCancelable(false)

        val inflater = LayoutInflater.from(fragment.context)
        // The fragment's root view is passed only for layout parameters; false keeps the inflated
        // view detached so the dialog can own it.
        val resetDialogView = inflater.inflate(
            R.layout.dialog_text_input,
            fragment.view as ViewGroup?, false
        )
        val editTextInput = resetDialogView.findViewById<EditText>(R.id.tv_input_text)
        builder?.setView(resetDialogView)

        builder?.setPositiveButton(
            R.string.reset
        ) { dialog, which ->
            this.onResetConfirmed(
                fragment,
                editTextInput,
                dialog,
                which
            )
        }

        builder?.setNegativeButton(android.R.string.cancel) { dialog, which ->
            this.onResetCancelled(
                fragment,
                editTextInput,
                dialog, which
            )
        }

        val dialog = builder?.create()
        // FLAG_SECURE blocks screenshots and hides the dialog's contents in the recent-apps
        // preview.
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog?.window!!.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        // Dialog buttons exist only after show(), so recolouring them has to come after this call.
        dialog!!.show()
        val nonInvertibleBlackColor =
            fragment.resources.getColor(R.color.non_invertible_black_color)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(nonInvertibleBlackColor)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(nonInvertibleBlackColor)
        editTextInput.requestFocus()
        // Marked open only after the dialog is shown.
        fragment.resetDialogShowing = true
    }

    private fun onResetConfirmed(
        fragment: AppStatsFragment,
        editTextInput: EditText,
        dialog: DialogInterface?,
        which: Int
    ) {
        // Cleared first so a later shake can reopen the dialog whether or not the code matches;
        // the positive button dismisses the dialog on its own.
        fragment.resetDialogShowing = false
        // The trim predicate strips every character at or below space, including control
        // characters, from both ends.
        val input = editTextInput.text.toString().trim { it <= ' ' }

        // The trimmed input is compared with a fixed string; on a match the launch preferences are
        // cleared before updateStats, so the screen re-reads and shows the cleared values at once.
        val toast: Toast = if (("1.1.32.120" == input)) {
            RateAppHelper().clearLaunchPrefs(fragment.activity, fragment.preferences)
            Analytics.logEvent(Analytics.APP_STATS_RESET, null, null)
            fragment.updateStats()
            Toast.makeText(
                fragment.activity, "" + fragment.getResources().getString(
                    R.string.pin_reset_successful
                ),
                Toast.LENGTH_SHORT
            )
        } else {
            // Any other input only shows an invalid-code toast; nothing is reset.
            Toast.makeText(
                fragment.activity,
                fragment.activity?.resources?.getString(R.string.invalid_pin),
                Toast.LENGTH_SHORT
            )
        }
        toast.show()
    }

    private fun onResetCancelled(
        fragment: AppStatsFragment,
        editTextInput: EditText,
        dialog: DialogInterface,
        which: Int
    ) {
        // The input field held focus, so the soft keyboard is hidden before the dialog closes.
        AppUtils.hideKeyboardForView(
            fragment.activity,
            editTextInput
        )
        dialog.cancel()
        fragment.resetDialogShowing = false
    }

    /**
     * Assumes the host activity is an AppCompatActivity with a support action bar; each !! throws
     * otherwise.
     */
    private fun setupToolbar(title: String?) {
        (this.activity as AppCompatActivity?)?.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        (this.activity as AppCompatActivity?)?.supportActionBar!!.setDisplayShowHomeEnabled(true)
        (this.activity as AppCompatActivity?)?.supportActionBar!!.setTitle(title)
        // Setting the description and heading flag lets screen readers announce the title as a
        // heading.
        toolbar.contentDescription = title
        ViewCompat.setAccessibilityHeading(toolbar, true)
    }

    override fun onViewCreated(view: View?) {
        // The toolbar belongs to the hosting activity, so it is looked up there rather than in the
        // fragment's view.
        toolbar = requireActivity().findViewById(R.id.toolbar)
        launchedDateView = view!!.findViewById(R.id.tv_app_lounched_date)
        launchCountView = view.findViewById(R.id.tv_app_lounched_count)
        reviewPopupView = view.findViewById(R.id.tv_app_review_popup)
        versionView = view.findViewById(R.id.tv_app_version)
        appUpdatedDateView = view.findViewById<TextView?>(R.id.tv_app_updated_date)
        this.preferences = SharedPreferenceData()
    }

    override fun createContentView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated without attaching; the caller adds the returned view to the container.
        val view = inflater!!.inflate(R.layout.fragment_app_stats, container, false)
        onViewCreated(view)

        refreshData()

        // Enables onCreateOptionsMenu, which then empties the menu for this screen.
        setHasOptionsMenu(true)
        val title = resources.getString(R.string.app_stats)
        setupToolbar(title)

        updateStats()

        return view
    }

    // implement shake gesture
    override fun refreshData() {
        super.refreshData()
        sensorManager = activity?.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // The listener is created here but only registered in onResume, so shakes are detected
        // only while the fragment is resumed.
        accelerometer = sensorManager!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        sensorListener = ShakeDetector()
        // The value passed by the detector is forwarded to showResetDialog.
        sensorListener!!.setListener { i -> showResetDialog(this@AppStatsFragment, i) }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing removes every item already added by the activity or other fragments, leaving
        // this screen without menu items.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    // Stop waiting for movements
    override fun onPause() {
        sensorManager!!.unregisterListener(sensorListener)
        super.onPause()
    }

    // Resume waiting for movements
    override fun onResume() {
        super.onResume()
        // SENSOR_DELAY_UI delivers accelerometer readings at a rate suited to user-interface
        // updates.
        sensorManager!!.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_UI)
    }

    companion object {
        @JvmField
        var statsTag: String? = ""

        /**
         * TAG is set from statsTag once, when the companion initializes, so later changes to
         * statsTag do not reach it.
         */
        @JvmField
        var TAG: String = statsTag ?: ""
    }
}
