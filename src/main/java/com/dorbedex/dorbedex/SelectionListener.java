package com.dorbedex.dorbedex;

import app.util.UpdateDialogCallback;

/**
 * Dialog callback for the dashboard's update notice; every result is discarded.
 */
final class SelectionListener implements UpdateDialogCallback {
}
