/*
 * Implements every UpdateDialogCallback method with an empty body, so any dialog using it ignores
 * all user choices.
 */
package app.card2

import app.model.Organization
import app.util.UpdateDialogCallback

class NoOpDialogCallback : UpdateDialogCallback {
    override fun onMessage(input: CharSequence) {
    }

    override fun onResult(
        status: Int, selectData: String, selectDataUrl: String,
        organization: Organization
    ) {
    }

    override fun onPositive() {
    }

    override fun onNegative() {
    }
}
