/*
 * Gives the four UpdateDialogCallback methods empty bodies, for dialogs such as the photo viewer
 * whose result is ignored.
 */
package app.util;

import app.model.Organization;

class NoOpDialogCallback implements UpdateDialogCallback {
    @Override
    public void onMessage(CharSequence message) { }

    @Override
    public void onResult(int position, String result, String submit, Organization resultItem) {

    }

    @Override
    public void onPositive() {

    }

    @Override
    public void onNegative() {

    }
}
