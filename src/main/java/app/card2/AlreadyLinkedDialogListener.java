package app.card2;

import app.model.Organization;
import app.util.UpdateDialogCallback;

/**
 * AlreadyLinkedDialogListener is the callback of the dialog
 * shown when the phone number is already linked
 * */

public final class AlreadyLinkedDialogListener implements UpdateDialogCallback {

    /**
     * Package-private, so only classes in app.card2 can create it.
     */
    AlreadyLinkedDialogListener() {
    }

    /**
     * This method implements one of the callbacks of
     * interface UpdateDialogCallback
     */
    @Override
    public void onPositive() {
    }

    /**
     * This method implements one of the callbacks of interface UpdateDialogCallback
     */
    @Override
    public void onNegative() {
    }

    /**
     * This method implements one of the callbacks of interface UpdateDialogCallback
     */
    @Override
    public void onMessage(final CharSequence s) {
    }

    /**
     * This method implements one of the callbacks of interface UpdateDialogCallback
     */
    @Override
    public void onResult(final int i, final String s, final String r, final Organization o) {
    }
}
