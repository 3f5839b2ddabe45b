/*
 * Links the info page's loading to the activity's progress indicator and turns a failure to load
 * that page into an error dialog.
 */
package com.obmeren.view;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.util.MessageDialog;

import io.id123.unionid.R;

class ScannerWebViewClient extends WebViewClient {

    final WebView webView;
    final BarCodeScannerActivity activity;


    ScannerWebViewClient(BarCodeScannerActivity activity, WebView webView) {
        super();
        this.activity = activity;
        this.webView = webView;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        activity.hideProgress();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        activity.showLoading();
        activity.setProgressDialogCancelable(true);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {
        if ("https://scanner.example/app/identity-exchange-barcode-scanner/".equals(failingUrl)) {
            view.loadUrl("");
            new MessageDialog(activity, activity.getResources().getString(R.string.error_title), activity.getResources().getString(R.string.no_internet_connection),
                    activity.getResources().getString(android.R.string.ok), new NoInternetDialogListener(this));
        }
        super.onReceivedError(view, errorCode, description, failingUrl);
    }
}
