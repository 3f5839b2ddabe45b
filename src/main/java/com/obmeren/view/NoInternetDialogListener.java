/*
 * Handles the dialog shown when the scanner's info page fails to load. Only the negative choice
 * acts, closing the info page through the client's activity and web view fields; the other
 * callbacks do nothing.
 */
package com.obmeren.view;

import app.model.Organization;
import app.util.UpdateDialogCallback;

class NoInternetDialogListener implements UpdateDialogCallback {

    final ScannerWebViewClient scannerWebViewClient;

    NoInternetDialogListener(ScannerWebViewClient scannerWebViewClient) {
        this.scannerWebViewClient = scannerWebViewClient;
    }

    @Override
    public void onMessage(CharSequence info) {
        // Listener Event Unused.
    }

    @Override
    public void onResult(int requestType, String activationEmail, String token, Organization organization) {
        // Listener Event Unused.
    }

    @Override
    public void onPositive() {
        // Listener Event Unused.
    }

    @Override
    public void onNegative() {
        scannerWebViewClient.activity.hideInfoPage(scannerWebViewClient.webView);
    }
}
