/*
 * Worker thread that stores the synced user in the dashboard database, together with the logo as
 * PNG bytes when a logo URL is present. Both branches fetch the database from SettingsFragment and
 * throw UninitializedPropertyAccessException if it is missing, so the download is never attempted
 * without somewhere to save it.
 */
package app.card2

import app.database.IdeeDatabaseHelper
import app.idcard.SyncResult
import app.util.AppUtils

class SaveDashboardThread(
    private val syncResult: SyncResult,
    private val settingsFragment: SettingsFragment,
    private val key: String?
) : Thread() {
    override fun run() {
        val logoUrl = syncResult.response.user.logoUrl
        val bytes: ByteArray?
        val database: IdeeDatabaseHelper
        bytes = if ((null != logoUrl)) {
            database =
                SettingsFragment.getDashboardDatabase(settingsFragment)
                    ?: throw UninitializedPropertyAccessException(
                        "lateinit property databaseHelperDashBoardInfo has not been initialized"
                    )
            // The logo is downloaded on this worker thread, keeping the blocking network call off
            // the caller's thread.
            val downloadedBitmap = AppUtils.downloadBitmap(
                syncResult.response.user.logoUrl
            )
            AppUtils.compressToPngBytes(downloadedBitmap)
        } else {
            database =
                SettingsFragment.getDashboardDatabase(settingsFragment)
                    ?: throw UninitializedPropertyAccessException(
                        "lateinit property databaseHelperDashBoardInfo has not been initialized"
                    )
            null
        }
        // bytes is null when the user has no logo URL, and the user record is saved either way.
        database.saveUser(syncResult.response.user, bytes, key)
    }
}
