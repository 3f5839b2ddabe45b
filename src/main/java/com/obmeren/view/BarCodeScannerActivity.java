/*
 * Scans barcodes with the camera and sends each accepted payload either to URL handling in
 * SessionInfo or to BarCodeScannerIdentityRequestActivity. setupScanner asks for camera permission
 * under request code 8. A grant configures the CameraSource, and scheduleCameraStart starts the
 * preview one second later. Detections reach onBarcodeDetected, which accepts only one scan at a
 * time through scanInProgress and none while the info web view is showing. @Subscribe handlers
 * take key-data responses and errors: invitation tokens go back through handleScanResult, while
 * other claims are verified, checked against stored cards and forwarded. Returns from the identity
 * screen either close this screen or reopen scanning.
 */
package com.obmeren.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.core.view.ViewCompat;

import com.dorbedex.dorbedex.AppState;
import com.dorbedex.dorbedex.BaseActivity;

import com.obmeren.camera.CameraSourcePreview;
import com.obmeren.camera.GraphicOverlay;

import io.id123.unionid.R;

import app.util.MessageDialog;
import util.AppGlobals;
import app.util.AppUtils;
import app.util.ErrorMessages;
import app.util.LocaleHelper;
import app.util.PermissionGrantCallback;
import app.util.PermissionRequester;
import app.util.ReceiverManager;
import app.util.UpdateDialogCallback;

import app.account.Card;
import app.database.IdeeDatabaseHelper;
import app.jwt.JwtHelper;
import app.jwt.JwtManager;
import jwt.PublicKeyDataError;
import jwt.PublicKeyDataResponse;
import app.jwt.SessionInfo;
import app.model.Organization;

import detector.BarcodeListener;
import com.obmeren.camera.CameraSource;
import listener.BusListener;
import app.account.SharedPreferenceData;
import com.auth0.android.jwt.JWT;
import connectivity.ConnectivityFilterFactory;
import connectivity.ConnectivityReceiver;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Claims;
import app.util.ErrorLogger;
import app.barcode.BarcodeResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Subscribe;

/**
 * onBarcodeDetected is the BusListener callback; startCamera passes this activity to each
 * BarcodeListener it creates.
 */
public final class BarCodeScannerActivity extends BaseActivity implements BusListener {

    private Toolbar toolbar;
    private TextView identityDataExchangeText;
    private TextView agreeButton;
    private TextView lookingBarcodeText;
    private WebView infoWebView;
    private CameraSourcePreview cameraPreview;
    private GraphicOverlay graphicOverlay;
    private MenuItem flashMenuItem;
    private CameraSource cameraSource;
    /**
     * True while the info web view covers the scanner; detections are ignored and Back closes the
     * page instead of the screen.
     */
    private boolean webViewShowing = false;
    /**
     * Set when a detection is accepted, so later detections are dropped until a resume, a non-URL
     * result, a failed result or an error event clears it.
     */
    private boolean scanInProgress = false;

    /**
     * Holds the last invitation token from a key-data response; the non-invitation branch of that
     * handler parses this field, not the scanned value.
     */
    private String payload = "";

    private ConnectivityReceiver barcodeRequest;
    private boolean receiverRegistered = false;
    private IntentFilter intentFilter;
    public static final String KEY_CARD_ID = "SCANNER_CARD_ID";
    public static final String KEY_IS_FROM_VALID_SIGNATURE = "IS_FROM_VALID_SIGNATURE";
    /**
     * Request code for every launch made by startActivityWithExtras, so onActivityResult can pick
     * out those results.
     */
    private static final int REQUEST_CODE_BARCODE_SCANNER = 34;
    /**
     * Card id from the launching intent's KEY_CARD_ID extra; forwarded to each identity request
     * screen and compared in checkCardMatch.
     */
    private String scannerCardId = "";

    /**
     * Set when the user is sent to app settings after a denial, so the next resume runs
     * setupScanner and asks again.
     */
    private boolean returnedFromSettings;
    private long lastClickTime = 0;
    private CoordinatorLayout coordinatorLayout;

    private SharedPreferenceData sharedPreferenceData;
    private SessionInfo sessionInfo;
    private TextView scanningText;
    /**
     * Becomes true only once camera permission is granted; startCameraIfReady does nothing until
     * then.
     */
    private boolean cameraPermitted = false;
    /**
     * These three flags are results of checkCardMatch, reset at its start and read by
     * onCardDataReceived.
     */
    private boolean validCardFound = false;
    private boolean cardMatched = false;
    private boolean cardRequested = false;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_barcode_scanner;
    }

    @Override
    public void onIntentReceived(Bundle savedInstanceState, Intent intent) {
        try {
            super.onIntentReceived(savedInstanceState, intent);
            barcodeRequest = new ConnectivityReceiver();
            intentFilter = new ConnectivityFilterFactory().createFilter();
            sharedPreferenceData = new SharedPreferenceData();
            sessionInfo = new SessionInfo();
            setupScanner();
            scheduleCameraStart(false);
            // A non-null bundle is passed, so readCardId always goes on to read the intent extras.
            readCardId(new Bundle());
            AppGlobals.cameraPermissionPending = false;
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onPauseActions() {
        // Only the preview is paused; the camera source is kept for the start that onResumeActions
        // queues.
        if (cameraPreview != null) {
            cameraPreview.pause();
        }
    }

    @Override
    protected void onResumeActions() {
        // Cleared so a return from the identity screen or from settings can accept a new scan.
        scanInProgress = false;
        // The re-setup after settings runs only while the toolbar shows the scanner title that
        // setupScanner sets.
        if (toolbar.getTitle().toString().equals(getResources().getString(R.string.barcode_scanner))) {
            if (returnedFromSettings) {
                returnedFromSettings = false;
                setupScanner();
            }
        }
        scheduleCameraStart(false);
    }

    @Override
    protected void onStartActions() {
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.setLocale(newBase, LocaleHelper.getSavedLocale(newBase)));
    }

    @SuppressLint("InlinedApi")
    public void startCamera() {
        if (cameraSource == null) {
            cameraSource = new CameraSource(this, graphicOverlay);
        }
        try {
            // camera id 1 is used when no back-facing camera is found
            int cameraId = 1;
            // Picks the first back-facing camera: with camera 0 front and camera 1 back, the loop
            // stops at i = 1.
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cameraId = i;
                    break;
                }
            }
            cameraSource.setFacing(cameraId);
            // A new BarcodeListener is attached on each call and reports to onBarcodeDetected.
            cameraSource.setBarcodeListener(new BarcodeListener(this));

        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Loads the stored cards of the default region, finds any whose id equals scannerCardId
     * ignoring case, and sets the three flags. A request such as ["card.Name","profile.Email"] is
     * stripped to Name,Email. If any field label of the matched card occurs in that text,
     * validCardFound becomes true. A request that does not start with [ or lacks card leaves
     * cardRequested false. Exceptions are logged.
     */
    public void checkCardMatch(IdeeDatabaseHelper databaseHelper, String requested) {
        try {
            // All flags start false, so a null scannerCardId or an empty card list reports no
            // match.
            cardMatched = false;
            validCardFound = false;
            cardRequested = false;
            final Gson mapper = new Gson();
            JSONArray cardJsonArray = databaseHelper.getCardFieldsJson(sharedPreferenceData.getString(this, "DEFAULT_REGION"));
            ArrayList<Card> cardArrayItems = (ArrayList<Card>) mapper.fromJson(cardJsonArray.toString(), new TypeToken<ArrayList<Card>>() {
            }.getType());
            if (scannerCardId != null) {
                for (int i = 0; i < cardArrayItems.size(); i++) {
                    if (cardArrayItems.get(i).getCardId().equalsIgnoreCase(scannerCardId)) {
                        cardMatched = true;
                        String requestedCard = "card";
                        if (requested.startsWith("[") && requested.contains(requestedCard)) {
                            cardRequested = true;
                            String requestedAttributes = requested.replace("[", "").replace("card.", "").replace("profile.", "").replace("]", "").replace("\"", "");
                            ArrayList<String> cardValues = new ArrayList<>();
                            for (int j = 0; j < cardArrayItems.get(i).getFields().size(); j++) {
                                cardValues.add(cardArrayItems.get(i).getFields().get(j).getFieldLabel());
                            }
                            Object[] cardValuesArray = cardValues.toArray();
                            for (Object cardValue : cardValuesArray) {
                                // This is a substring test, so a label Name also matches inside
                                // FullName.
                                if (requestedAttributes.contains((String) cardValue)) {
                                    validCardFound = true;
                                    break;
                                }
                            }
                        } else {
                            cardRequested = false;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Indexes into the parallel arrays below: 0 is off and 1 is on, so icons and titles must keep
     * the same order.
     */
    private final int flashOffIndex = 0;
    private final int flashOnIndex = 1;
    private final int[] flashModes = {flashOffIndex, flashOnIndex};
    private final int[] flashIcons = {R.drawable.ic_flash_off, R.drawable.ic_flash_on};
    private final int[] flashTitles = {R.string.flash_off, R.string.flash_on};
    /**
     * Starts at 0, matching the flash-off description set in onCreateOptionsMenu.
     */
    private int flashIndex;

    /**
     * Advances the flash index and updates the menu item. It then stops the preview and queues a
     * restart with the new flash state. Devices without a flash only get a snackbar.
     */
    public void toggleFlash(MenuItem item) {
        if (this.getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            // Cycles between the two modes: (0 + 1) % 2 = 1 and (1 + 1) % 2 = 0.
            flashIndex = (flashIndex + 1) % flashModes.length;
            item.setTitle(flashTitles[flashIndex]);
            item.setIcon(flashIcons[flashIndex]);
            if (cameraPreview != null) {
                cameraPreview.stop();
            }
            // The flash state is read back from the title just set, so the two title strings must
            // differ.
            boolean flashOn = item.getTitle().toString().equalsIgnoreCase(getString(R.string.flash_on));
            startCamera();
            if (flashOn) {
                scheduleCameraStart(true);
            } else {
                scheduleCameraStart(false);
            }
        } else {
            AppUtils.showSnackbar(getResources().getString(R.string.flash_is_not_available), this, true);
        }
    }

    /**
     * Valid URLs go to SessionInfo. Anything else clears the scan guard and opens the identity
     * request screen, marked as a barcode without a JWT.
     */
    public void handleScanResult(String payload) {
        if (URLUtil.isValidUrl(payload)) {
            sessionInfo.handleUrl(this, payload);
        } else {
            scanInProgress = false;
            startActivityWithExtras(this, BarCodeScannerIdentityRequestActivity.class, new Bundle(), scannerCardId, false, true);
        }
    }

    /**
     * Shows the info page over the scanner. It hides scanner texts from accessibility services,
     * sets webViewShowing so detections are ignored, and hides the flash action.
     */
    public void startIdentityExchange() {
        setContentAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        webViewShowing = true;
        // The menu has no items before onCreateOptionsMenu runs, so this size check keeps findItem
        // from being used on an empty menu.
        if (toolbar.getMenu().size() > 0) {
            toolbar.getMenu().findItem(R.id.switch_flash).setVisible(false);
        }
        infoWebView.setVisibility(View.VISIBLE);
        showProgress();
        loadInfoPage(infoWebView);
    }

    @Override
    public void onBarcodeDetected(BarcodeResult result) {
        if (result != null) {
            if (!receiverRegistered) {
                barcodeRequest = new ConnectivityReceiver();
                intentFilter = new ConnectivityFilterFactory().createFilter();
                new ReceiverManager(this).getInstance().registerReceiver(barcodeRequest, intentFilter);
                receiverRegistered = true;
            }

            if (!webViewShowing && !scanInProgress) {
                scanInProgress = true;
                JwtManager.getInstance().storeRequest(null);
                // This local shadows the payload field, which stays unchanged.
                String payload = result.getValue();
                runOnUiThread(() -> postScanResult(payload));
            }
        }
    }

    /**
     * Stores the claims and checks them against the stored card. It then either warns that the
     * card lacks every requested field or opens the identity request screen with the signature
     * flag. Null claims are ignored.
     */
    public void onCardDataReceived(Claims requested, boolean isFromValidSignature) {
        if (requested != null) {
            JwtManager.getInstance().storeRequest(requested);
            checkCardMatch(IdeeDatabaseHelper.getInstance(this), requested.get("requested").toString());
            // The warning appears only when the card was found and requested but none of its field
            // labels matched; a missing card or a non-card request goes straight on.
            if (cardMatched && !validCardFound && cardRequested) {
                AppUtils.showSnackbarOnLayout(coordinatorLayout, getResources().getString(R.string.invalid_card),
                        true);
            } else {
                startActivityWithExtras(this, BarCodeScannerIdentityRequestActivity.class, new Bundle(), scannerCardId, isFromValidSignature, false);
            }
        }
    }

    /**
     * Sets the scanner title and asks for camera permission under request code 8, the code
     * onRequestPermissionsResult checks. The grant callback only builds the camera source and sets
     * cameraPermitted; a queued startCameraIfReady starts the preview.
     */
    public void setupScanner() {
        setupToolbar(toolbar, getResources().getString(R.string.barcode_scanner));
        new PermissionRequester(AppGlobals.permissionRequestor,
                8, this, false, getResources().getString(R.string.here_needs_camera_scanner_permission), new PermissionGrantCallback() {
            @Override
            public void onGranted() {
                startCamera();
                cameraPermitted = true;
            }
        });
        toolbar.setNavigationOnClickListener(this::onNavigateBack);
    }

    /**
     * Sets screen reader importance for the three scanner texts, hiding them while the web page is
     * shown and restoring them afterwards.
     */
    public void setContentAccessibility(int accessibility) {
        agreeButton.setImportantForAccessibility(accessibility);
        identityDataExchangeText.setImportantForAccessibility(accessibility);
        scanningText.setImportantForAccessibility(accessibility);
    }

    /**
     * Reverses startIdentityExchange: restores accessibility, hides the page and progress, clears
     * webViewShowing so scans are accepted again, and shows the flash action.
     */
    public void hideInfoPage(WebView infoWebView) {
        setContentAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        infoWebView.setVisibility(View.GONE);
        hideProgress();
        webViewShowing = false;
        if (toolbar.getMenu().size() > 0) {
            toolbar.getMenu().findItem(R.id.switch_flash).setVisible(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_BARCODE_SCANNER) {
            if (resultCode == RESULT_OK) {
                finish();
            } else {
                scanInProgress = false;
                flashIndex = flashOffIndex;
                // flashMenuItem is set in onPrepareOptionsMenu, so this relies on the menu having
                // been prepared.
                flashMenuItem.setIcon(R.drawable.ic_flash_off);
                flashMenuItem.setTitle(getResources().getString(R.string.flash_off));
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (webViewShowing) {
            hideInfoPage(infoWebView);
        } else {
            super.onBackPressed();
            AppState.getSharedInstance().setBiometricEnabled(true);
        }
    }

    public void onClickButtons(View view) {
        if (view.getId() == R.id.agree_button) {
            // Ignores taps within 1000 ms of the last accepted one, so taps at 5000 and 5600 ms
            // open the page once; elapsedRealtime is unaffected by wall clock changes.
            if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                return;
            }
            lastClickTime = SystemClock.elapsedRealtime();
            startIdentityExchange();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_qrcode_scanner, menu);
        // The description starts as flash off plus the button word, matching flashIndex 0.
        MenuItemCompat.setContentDescription(menu.findItem(R.id.switch_flash), getString(R.string.flash_off) + getString(R.string.button));
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cameraPreview != null) {
            cameraPreview.stop();
        }
        if (barcodeRequest != null) {
            new ReceiverManager(this).getInstance().unregisterReceiver(barcodeRequest);
            barcodeRequest = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.switch_flash) {
            toggleFlash(item);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Caches the flash item so onActivityResult can reset its icon and title.
        flashMenuItem = menu.findItem(R.id.switch_flash);
        return super.onPrepareOptionsMenu(menu);
    }

    @Subscribe
    public void onPublicKeyDataErrorEvent(PublicKeyDataError message) throws Exception {
        this.scanInProgress = false;
        final ErrorMessages errorCodes = new ErrorMessages();
        if (errorCodes.getSkippableErrorCodes().contains(message.getCode())) {
            if (!sharedPreferenceData.getString(this, "SUCCESS_DASHBOARD").isEmpty()) {
                AppUtils.handleLogoutByMessage(this, sharedPreferenceData, message.getCode(), message.getMessage());
            } else {
                AppUtils.showSnackbarOnLayout(coordinatorLayout, ErrorMessages.getErrorMessage(this, message.getCode(), message.getMessage()), true);
            }
        } else {
            if (AppUtils.isNetworkConnected(this)) {
                startActivityWithExtras(this, BarCodeScannerIdentityRequestActivity.class, new Bundle(), scannerCardId, false, true);
            }
        }
    }

    @Subscribe
    public void onPublicKeyDataResponseEvent(PublicKeyDataResponse response) {
        if (response.getResult().getStatus().equalsIgnoreCase("success")) {
            if (response.getResult().getKeyData().getInvitation() != null) {
                payload = response.getResult().getKeyData().getInvitation();
                try {
                    handleScanResult(new JWT(payload).getIssuer());
                } catch (Exception ex) {
                    ErrorLogger.logException(ex);
                    scanInProgress = false;
                    startActivityWithExtras(this, BarCodeScannerIdentityRequestActivity.class, new Bundle(), scannerCardId, false, true);
                    AppUtils.showSnackbar(getResources().getString(R.string.invalid_payload), this, true);
                }
            } else {
                try {
                    JwtManager.getInstance().setAccessToken(response.getResult().getKeyData().getAccessToken());
                    JwtManager.getInstance().setRefreshToken(response.getResult().getKeyData().getPublicKey());
                    onCardDataReceived(new JwtHelper().parseClaims(payload, new JwtHelper().parsePublicKey(response.getResult().getKeyData().getPublicKey())), true);
                } catch (Exception cardException) {
                    ErrorLogger.logException(cardException);
                    try {
                        onCardDataReceived(new JwtHelper().parseUnsignedClaims(payload), false);
                    } catch (JwtException e) {
                        ErrorLogger.logException(e);
                        startActivityWithExtras(this, BarCodeScannerIdentityRequestActivity.class, new Bundle(), scannerCardId, false, true);
                    }
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 8) {
            // With empty arrays neither flag is set, so the code falls through to asking again.
            boolean permissionFound = permissions.length > 0 || grantResults.length > 0;
            boolean permissionDenied = false;
            boolean permissionGranted = false;
            if (permissionFound) {
                for (int index = 0; index < permissions.length; index++) {
                    String permissionAsked = permissions[index];
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionAsked)) {
                        // The granted flag is overwritten per permission: A granted followed by B
                        // needing a rationale ends false and triggers a new request.
                        permissionGranted = false;
                    } else {
                        if (ContextCompat.checkSelfPermission(BarCodeScannerActivity.this, permissionAsked) != PackageManager.PERMISSION_GRANTED) {
                            permissionDenied = true;
                            break;
                        } else {
                            permissionGranted = true;
                        }
                    }
                }
            }

            if (permissionGranted) {
                startCamera();
                cameraPermitted = true;
                // Unlike the requester callbacks, this path queues the preview start itself.
                scheduleCameraStart(false);
            } else if (permissionDenied) {
                new MessageDialog(this,
                        this.getResources().getString(R.string.need_multiple_permissions),
                        this.getResources().getString(R.string.here_needs_camera_scanner_permission), this.getResources().getString(R.string.give_permission)
                        , this.getResources().getString(R.string.cancel), new UpdateDialogCallback() {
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
                        // Opens this app's details page in system settings; returnedFromSettings
                        // makes onResumeActions run setupScanner again on return.
                        Intent appSettingsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + getPackageName()));
                        appSettingsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        appSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(appSettingsIntent);
                        returnedFromSettings = true;
                    }

                    @Override
                    public void onNegative() {
                        returnedFromSettings = false;
                    }
                });

            } else {
                new PermissionRequester(AppGlobals.permissionRequestor,
                        8, this, true, getResources().getString(R.string.here_needs_camera_scanner_permission), new PermissionGrantCallback() {
                    @Override
                    public void onGranted() {
                        startCamera();
                        cameraPermitted = true;
                    }
                });
            }

        }
    }

    public void scheduleCameraStart(boolean flashOn) {
        // Posts startCameraIfReady one second later on the calling thread's looper; each call
        // queues its own start and none is cancelled.
        new Handler().postDelayed(() -> startCameraIfReady(flashOn), 1000);
    }

    /**
     * Does nothing until cameraPermitted is set. It shows the Google Play services error dialog
     * when the availability check is not 0 (success), then starts the preview with the requested
     * flash state if a camera source exists.
     */
    private void startCameraIfReady(boolean flashOn) {
        if (cameraPermitted) {
            lookingBarcodeText.setVisibility(View.GONE);
            int rc = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
            if (rc != 0) {
                GoogleApiAvailability.getInstance().getErrorDialog(this, rc, 9001).show();
            }
            if (cameraSource != null) {
                try {
                    cameraPreview.start(cameraSource, graphicOverlay, flashOn);
                    cameraPreview.setVisibility(View.VISIBLE);
                } catch (IOException e) {
                    // The source is released and nulled so the next startCamera builds a new one;
                    // only the missing-camera message is shown, 100 ms later.
                    cameraSource.release();
                    cameraSource = null;
                    String message = "";
                    message = message + e.getMessage();
                    if(message.equals("Could not find requested camera.")) {
                        new Handler().postDelayed(() -> showCameraError(e), 100);
                    }
                }
            }
        }
    }

    private void showCameraError(IOException e) {
        // Replaces the preview with the exception text in the looking-for-barcode label.
        cameraPreview.setVisibility(View.GONE);
        lookingBarcodeText.setText(e.getMessage());
        lookingBarcodeText.setVisibility(View.VISIBLE);
    }

    @Override
    public void initViews() {
        // Looks up the views and sets accessibility labels: headings get the Heading suffix, and
        // the learn more text is described as a link.
        super.initViews();
        toolbar = findViewById(R.id.toolbar);
        AppUtils.setAccessibilityDescription(toolbar,getString(R.string.send_data) + getString(R.string.Heading));
        ViewCompat.setAccessibilityHeading(toolbar, true);

        identityDataExchangeText = findViewById(R.id.text_identity_data_exchange);
        AppUtils.setAccessibilityDescription(identityDataExchangeText, getString(R.string.identity_data_exchange) + getString(R.string.Heading));

        scanningText = findViewById(R.id.scanning_text);
        agreeButton = findViewById(R.id.agree_button);
        AppUtils.setAccessibilityDescription(agreeButton, getString(R.string.learn_more) + getString(R.string.link));
        agreeButton.setOnClickListener(this::onClickButtons);
        lookingBarcodeText = findViewById(R.id.text_looking_barcode);

        cameraPreview = findViewById(R.id.preview);
        graphicOverlay = findViewById(R.id.graphicOverlay);
        infoWebView = findViewById(R.id.web_view_tell_me_more);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadInfoPage(final WebView webView) {
        WebSettings webSettings = webView.getSettings();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                sharedPreferenceData.init(this);
                if (sharedPreferenceData.contains("DARK_MODE_SYSTEM_DEFAULT", this.getApplicationContext())
                        && !sharedPreferenceData.getFlag(this, "DARK_MODE_SYSTEM_DEFAULT")) {
                    if (sharedPreferenceData.getFlag(this, "DARK_MODE")) {
                        webView.getSettings().setForceDark(WebSettings.FORCE_DARK_ON);
                    } else {
                        webView.getSettings().setForceDark(WebSettings.FORCE_DARK_OFF);
                    }
                } else {
                    webView.getSettings().setForceDark(WebSettings.FORCE_DARK_AUTO);
                }
            }
        } catch (Exception ignored) {
        }
        webView.getSettings().setSupportMultipleWindows(true);
        webView.setWebChromeClient(AppUtils.createWebChromeClient());
        webView.setWebViewClient(new ScannerWebViewClient(this, webView));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.loadUrl("https://scanner.example/app/identity-exchange-barcode-scanner/");
    }

    private void readCardId(Bundle savedInstanceState) {
        // Only a non-null bundle goes on; the id comes from the intent, and scannerCardId keeps
        // its initial value when there are no extras.
        if (savedInstanceState != null) {
            if (getIntent().getExtras() != null) {
                scannerCardId = getIntent().getExtras().getString(KEY_CARD_ID);

            }
        }
    }

    private void postScanResult(String payload) {
        handleScanResult(payload);
    }

    private void onNavigateBack(View view) {
        onBackPressed();
    }

    private void setupToolbar(final Toolbar toolbar, final String title) {
        // Installs the toolbar as the action bar with an up arrow and records the title in
        // AppState.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(title);
        AppState.getSharedInstance().setScreenTitle(title);
    }

    /**
     * Every launch uses REQUEST_CODE_BARCODE_SCANNER so onActivityResult sees the result. The
     * bundle carries the card id, whether the claims had a valid signature, and whether the code
     * was a barcode without a JWT; a null bundle sends no extras.
     */
    private static void startActivityWithExtras(Activity activity, Class activityClass, Bundle bundle, String scannerCardId, boolean isFromValidSignature, boolean isFromOtherBarCodeWithoutJwt) {
        final Intent intent = new Intent(activity, activityClass);
        if (bundle != null) {
            bundle.putString(KEY_CARD_ID, scannerCardId);
            bundle.putBoolean(KEY_IS_FROM_VALID_SIGNATURE, isFromValidSignature);
            bundle.putBoolean("IS_FROM_OTHER_BAR_CODE_WITHOUT_JWT", isFromOtherBarCodeWithoutJwt);
            intent.putExtras(bundle);
        }
        activity.startActivityForResult(intent, REQUEST_CODE_BARCODE_SCANNER);
        activity.overridePendingTransition(R.anim.push_in_to_left, R.anim.push_in_to_right);
    }
}
