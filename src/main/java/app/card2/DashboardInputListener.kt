/*
 * Settings dialog callback whose positive button opens the system notification settings for this
 * app; every other callback does nothing.
 */
package app.card2

import app.model.Organization
import app.util.AppUtils
import app.util.UpdateDialogCallback

class DashboardInputListener(private val settingsFragment: SettingsFragment) : UpdateDialogCallback {
    override fun onMessage(input: CharSequence) {
    }

    override fun onResult(
        dialogId: Int,
        selectData: String,
        selectDataUrl: String,
        organization: Organization
    ) {
    }

    override fun onPositive() {
        AppUtils.openAppNotificationSettings(settingsFragment.activity!!)
    }

    override fun onNegative() {
    }
}
