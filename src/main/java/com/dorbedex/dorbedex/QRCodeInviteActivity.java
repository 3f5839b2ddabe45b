/*
 * Runs a camera-based QR scanner screen and opens the first decoded value as a link with an
 * ACTION_VIEW intent. On intent receipt it sets the toolbar and requests camera permission, then
 * schedules the preview to start one second later. startCamera builds or reuses a CameraSource on
 * a chosen camera with a ScanProcessor attached, and scanned values arrive in onBarcodeScanned.
 * The flags scanHandled and scanPaused decide whether a value is acted on: one value per resume,
 * and none while the web view is shown. If the link cannot be opened, a fallback screen is
 * launched with request code 34, and onActivityResult either finishes this screen or resets scan
 * and flash state.
 */
package com.dorbedex.dorbedex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.obmeren.camera.CameraSourcePreview;
import com.obmeren.camera.GraphicOverlay;
import com.obmeren.view.BarCodeScannerIdentityRequestActivity;

import bc.ScanProcessor;
import com.obmeren.camera.CameraSource;
import dc.ProfileRepository;
import kotlin.jvm.internal.Intrinsics;
import app.util.MessageDialog;
import app.util.AppUtils;
import app.util.Constants;
import app.util.LocaleHelper;
import app.util.PermissionGrantCallback;
import app.util.PermissionRequester;
import app.util.UpdateDialogCallback;
import io.id123.unionid.R;
import app.account.SharedPreferenceData;
import app.jwt.SessionInfo;
import kotlin.text.StringsKt;
import com.google.android.gms.common.GoogleApiAvailability;
import app.util.ErrorLogger;
import app.model.Organization;
import app.barcode.BarcodeResult;

import org.jetbrains.annotations.NotNull;

import java.io.IOException;

public final class QRCodeInviteActivity extends BaseActivity implements ProfileRepository {
    private CameraSourcePreview cameraPreview;
    private MenuItem flashMenuItem;
    private TextView scanningTextView;
    private TextView subtitleView;
    private Toolbar toolbar;
    private WebView webView;
    private CoordinatorLayout coordinatorLayout;
    private CameraSource cameraSource;
    private GraphicOverlay<?> graphicOverlay;
    private SessionInfo qrDecoder;
    private SharedPreferenceData scanSession;
    /**
     * Time from SystemClock.elapsedRealtime of the last accepted agree_button tap, used to drop
     * taps that come less than 1000 ms later.
     */
    private long lastClickTime;
    /**
     * Becomes true only when camera permission is granted, either through a PermissionRequester
     * callback or in onRequestPermissionsResult. Until then, a delayed preview start does nothing
     * when it fires.
     */
    private boolean cameraPermitted;
    /**
     * Set when the user is sent to the app settings page, so that onResumeActions re-runs
     * setupScanner once after they come back.
     */
    private boolean returnedFromSettings;
    /**
     * True while the web view is shown. Scanned values are ignored during that time, and the back
     * key closes the web view instead of the screen.
     */
    private boolean scanPaused;
    /**
     * Latch that keeps more than one scanned value from being handled. It is cleared on resume, on
     * a non-OK result from the fallback screen, and when opening the link fails.
     */
    private boolean scanHandled;
    /**
     * Index into flashStates, flashIcons and flashTitles, where 0 is off and 1 is on.
     */
    private int flashIndex;
    private int initialFlashState;

    private final int cameraPermissionRequestCode = 9001;
    private String scannerCardId = "";
    private final int defaultFlashIndex = 1;
    /**
     * initialFlashState still holds its default of 0 when this initializer runs, so the array is
     * {0, 1}. Only its length, 2, is read, as the modulus in toggleFlash.
     */
    private final int[] flashStates = {initialFlashState, 1};
    private final int[] flashIcons = {R.drawable.ic_flash_off, R.drawable.ic_flash_on};
    private final int[] flashTitles = {R.string.flash_off, R.string.flash_on};

    private static final String EMPTY = "";

    /**
     * Holds delayed preview starts so that onPauseActions can cancel them all together.
     */
    private final Handler cameraStartHandler = new Handler();

    /**
     * Static bridge called from the runOnUiThread lambda in onBarcodeScanned.
     */
    private static void openScanResult(QRCodeInviteActivity activity, String value) {
        activity.openUrl(value);
    }

    private static void handleNavigationClick(QRCodeInviteActivity activity, View view) {
        activity.onBackPressed();
    }

    /**
     * Besides the action bar, the title is also stored in the shared AppState instance.
     * checkNotNull throws if that instance is null.
     */
    private void setupToolbar(Toolbar toolbar, String title) {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(title);
        AppState appController = AppState.Companion.getInstance();
        Intrinsics.checkNotNull(appController);
        appController.setScreenTitle(title);
    }

    /**
     * The three extras are added only when a bundle is given. Request code 34 is the one
     * onActivityResult matches. CLEAR_TOP brings an existing instance of the target to the front
     * instead of stacking a new one.
     */
    private void launchResultActivity(Activity activity, Class<?> target, Bundle bundle, String cardId,
                                      boolean fromValidSignature, boolean fromOtherBarcodeWithoutJwt) {
        Intent intent = new Intent(activity, target);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (bundle != null) {
            bundle.putString("SCANNER_CARD_ID", cardId);
            bundle.putBoolean("IS_FROM_VALID_SIGNATURE", fromValidSignature);
            bundle.putBoolean("IS_FROM_OTHER_BAR_CODE_WITHOUT_JWT", fromOtherBarcodeWithoutJwt);
            intent.putExtras(bundle);
        }
        activity.startActivityForResult(intent, 34);
        activity.overridePendingTransition(R.anim.push_in_to_left, R.anim.push_in_to_right);
    }

    /**
     * Does nothing until cameraPermitted is true. A non-zero Play services status shows the
     * library's error dialog, and the preview start is still attempted after that.
     */
    private static void startCameraPreview(QRCodeInviteActivity activity, boolean useFlash) {
        if (activity.cameraPermitted) {
            int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity.getApplicationContext());
            if (status != 0) {
                Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(activity, status, activity.cameraPermissionRequestCode);
                dialog.show();
            }
            if (activity.cameraSource != null) {
                try {
                    activity.cameraPreview.start(activity.cameraSource, activity.graphicOverlay, useFlash);
                    activity.cameraPreview.setVisibility(View.VISIBLE);
                } catch (IOException e) {
                    // The source is released and set to null, so the next startCamera builds a new
                    // one. Concatenating with "" turns a null message into the text "null", so the
                    // comparison below cannot throw.
                    activity.cameraSource.release();
                    activity.cameraSource = null;
                    // Hide the preview shortly after when no camera is available
                    if (Intrinsics.areEqual("" + e.getMessage(), "Could not find requested camera.")) {
                        new Handler().postDelayed(() -> hidePreview(activity), 100L);
                    }
                }
            }
        }
    }

    private static void hidePreview(QRCodeInviteActivity activity) {
        activity.cameraPreview.setVisibility(View.GONE);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_qrcode_invite;
    }

    /**
     * setupScanner runs first, so the permission request is under way before the one-second
     * delayed start. If permission is still missing when that start fires, it does nothing.
     */
    @Override
    public void onIntentReceived(@Nullable Bundle savedInstanceState, @Nullable Intent intent) {
        super.onIntentReceived(savedInstanceState, intent);
        this.scanSession = new SharedPreferenceData();
        this.qrDecoder = new SessionInfo();
        setupScanner();
        startCameraDelayed(false);
        Constants.restartRequired = Boolean.FALSE;
    }

    @Override
    protected void onPauseActions() {
        // Cancels any pending delayed start so the preview is not started again after the screen
        // has paused.
        cameraStartHandler.removeCallbacksAndMessages(null);
        if (cameraPreview != null) {
            cameraPreview.stop();
        }
    }

    @Override
    protected void onResumeActions() {
        try {
            // Clearing the latch lets a new scan be handled each time the screen comes back to the
            // foreground.
            this.scanHandled = false;
            // setupScanner is re-run only when the toolbar already shows the invite title and the
            // user came back from settings. The flag is cleared first, so this happens once per
            // settings visit.
            if (Intrinsics.areEqual(this.toolbar.getTitle().toString(), this.getResources().getString(R.string.qr_code_invite_title)) && this.returnedFromSettings) {
                this.returnedFromSettings = false;
                this.setupScanner();
            }

            this.startCameraDelayed(false);
        } catch (Exception e) {
            ErrorLogger.INSTANCE.logException(e);
        }
    }

    @Override
    protected void onStartActions() {

    }


    /**
     * Wraps the base context with the saved locale, so resources such as titles and snackbar texts
     * load in that language.
     */
    @Override
    protected void attachBaseContext(@NonNull @NotNull Context newBase) {
        // Apply the saved locale to the base context
        super.attachBaseContext(LocaleHelper.setLocale(newBase,
                LocaleHelper.getSavedLocale(newBase)));
    }

    /**
     * Reuses an existing CameraSource and otherwise creates one on the graphic overlay. Any
     * failure while picking the camera or setting the processor is logged and not thrown.
     */
    @SuppressLint("InlinedApi")
    public void startCamera() {
        if (this.cameraSource == null) {
            this.cameraSource = new CameraSource(this, this.graphicOverlay);
        }

        try {
            // Use the first back-facing camera, otherwise camera 1
            int requestedCameraId = 1;
            int numberOfCameras = Camera.getNumberOfCameras();

            // Facing value 0 is Camera.CameraInfo.CAMERA_FACING_BACK. With cameras [front, back],
            // the loop stops at i = 1. With [back, front], it stops at i = 0. If no camera faces
            // back, the default of 1 is kept.
            for (int i = 0; i < numberOfCameras; ++i) {
                Camera.CameraInfo camInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(i, camInfo);

                if (camInfo.facing == 0) {
                    requestedCameraId = i;
                    break;
                }
            }

            CameraSource facingTarget = this.cameraSource;
            facingTarget.setFacing(requestedCameraId);
            CameraSource processorTarget = this.cameraSource;
            // The new processor is given this activity, which implements ProfileRepository.
            processorTarget.setProcessor(new ScanProcessor(this));
        } catch (Exception e) {
            ErrorLogger.INSTANCE.logException(e);
        }

    }

    /**
     * Works only when the device reports a flash feature; otherwise a snackbar is shown. For
     * example, flashIndex 0 becomes (0 + 1) % 2 = 1, which gives the flash_on title and icon, and
     * a second tap gives (1 + 1) % 2 = 0. The preview is released and the camera rebuilt, then
     * restarted after the usual delay.
     */
    public void toggleFlash(@NonNull MenuItem menuItem) {
        try {
            if (this.getApplicationContext().getPackageManager().hasSystemFeature("android.hardware.camera.flash")) {
                this.flashIndex = (this.flashIndex + 1) % this.flashStates.length;
                menuItem.setTitle(this.flashTitles[this.flashIndex]);
                menuItem.setIcon(this.flashIcons[this.flashIndex]);
                if (this.cameraPreview != null) {
                    this.cameraPreview.release();
                }

                // The new menu title, compared without regard to case, decides whether the delayed
                // restart asks for flash.
                if (StringsKt.equals(String.valueOf(menuItem.getTitle()), this.getString(R.string.flash_on), true)) {
                    this.startCamera();
                    this.startCameraDelayed(true);
                } else {
                    this.startCamera();
                    this.startCameraDelayed(false);
                }
            } else {
                AppUtils.showSnackbar(this.getResources().getString(R.string.flash_is_not_available), this, true);
            }
        } catch (Exception e) {
            ErrorLogger.INSTANCE.logException(e);
        }

    }

    /**
     * The viewer starts in a new, cleared task, and finishAffinity then closes this screen's task.
     * If starting it throws, the latch is cleared so scanning can resume, the fallback identity
     * request screen opens, and an invalid-payload snackbar is shown.
     */
    public void openUrl(@NonNull String payload) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(payload));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            this.startActivity(intent);
            this.finishAffinity();

        } catch (Exception e) {
            ErrorLogger.INSTANCE.logException(e);
            scanHandled = false;
            // The flags passed here are fromValidSignature = false and fromOtherBarcodeWithoutJwt
            // = true.
            launchResultActivity(this, BarCodeScannerIdentityRequestActivity.class, new Bundle(), this.scannerCardId, false, true);
            AppUtils.showSnackbar(this.getResources().getString(R.string.invalid_payload), this, true);
        }
    }

    /**
     * The title string must match the check in onResumeActions that decides when setup is re-run.
     * Permission request code 8 is the one onRequestPermissionsResult handles.
     */
    public void setupScanner() {
        try {
            Toolbar toolbar = this.toolbar;
            String title = getResources().getString(R.string.qr_code_invite_title);
            Intrinsics.checkNotNullExpressionValue(title, "resources.getString(R.string.qr_code_invite_title)");
            setupToolbar(toolbar, title);

            new PermissionRequester(Constants.cameraPermissions, 8, this, false, getResources().getString(R.string.here_needs_camera_scanner_permission), new PermissionGrantCallback() {
                @Override
                public void onPermissionGranted() {
                    // On grant, the camera source is built before the flag is set, so a later
                    // delayed start finds a source to run.
                    startCamera();
                    cameraPermitted = true;
                }
            });

            Toolbar currentToolbar = this.toolbar;
            // The toolbar's up arrow goes through onBackPressed, so it closes the web view first
            // when it is open.
            currentToolbar.setNavigationOnClickListener(view -> handleNavigationClick(this, view));
        } catch (Exception e) {
            ErrorLogger.INSTANCE.logException(e);
        }

    }

    /**
     * A null result is ignored. The latch is set on the calling thread before anything is posted
     * to the UI thread, so values that arrive while the first is still queued are dropped.
     */
    @Override
    public void onBarcodeScanned(@Nullable BarcodeResult barcodeResult) {
        if (barcodeResult != null) {
            if (scanPaused == false && !scanHandled) {
                scanHandled = true;
                // Copied into a final local so the lambda can capture it.
                final String barcodeResultValue = barcodeResult.getValue();
                this.runOnUiThread(() -> openScanResult(this, barcodeResultValue));
            }
        }
    }

    /**
     * Reverses showWebView. It restores accessibility on the two text views, hides the web view
     * and progress, resumes scanning and shows the flash item again. A null webView makes
     * checkNotNull throw, and the exception is logged.
     */
    public void hideWebView(@Nullable WebView webView) {
        try {
            setAccessibilityMode(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            Intrinsics.checkNotNull(webView);
            webView.setVisibility(View.GONE);
            hideProgress();
            this.scanPaused = false;
            if (toolbar.getMenu().size() > 0) {
                toolbar.getMenu().findItem(R.id.switch_flash).setVisible(true);
            }
        } catch (Exception e) {
            ErrorLogger.INSTANCE.logException(e);
        }
    }

    /**
     * Each call queues one more start with a 1000 ms delay on cameraStartHandler.
     */
    public void startCameraDelayed(boolean useFlash) {
        try {
            cameraStartHandler.postDelayed(() -> startCameraPreview(this, useFlash), 1000L);
        } catch (Exception e) {
            ErrorLogger.INSTANCE.logException(e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                           @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 34 comes from launchResultActivity. RESULT_OK closes this screen. Any other result
        // resets the latch and sets the flash menu item back to off at index 0.
        if (requestCode == 34) {
            if (resultCode == Activity.RESULT_OK) {
                finish();
            } else {
                scanHandled = false;
                flashIndex = 0;
                // flashMenuItem is cached in onPrepareOptionsMenu and is used here without a null
                // check.
                flashMenuItem.setIcon(R.drawable.ic_flash_off);
                flashMenuItem.setTitle(getResources().getString(R.string.flash_off));
            }
        }
    }


    @Override
    public void onBackPressed() {
        if (scanPaused) {
            hideWebView(webView);
        } else {
            super.onBackPressed();
            finish();
        }
    }

    /**
     * Only agree_button is handled. For example, taps at 5000 ms and 5600 ms are 600 ms apart,
     * which is under 1000, so the second tap is ignored and lastClickTime stays at 5000.
     */
    public void onClickButtons(@Nullable View view) {
        Intrinsics.checkNotNull(view);
        if (view.getId() == R.id.agree_button) {
            if (SystemClock.elapsedRealtime() - lastClickTime < 1000L) {
            } else {
                lastClickTime = SystemClock.elapsedRealtime();
                showWebView();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(@NotNull Menu menu) {
        Intrinsics.checkNotNullParameter(menu, "menu");
        this.getMenuInflater().inflate(R.menu.activity_qrcode_scanner, menu);
        // The accessibility text is the flash-off string followed by the button string.
        MenuItemCompat.setContentDescription(menu.findItem(R.id.switch_flash), this.getString(R.string.flash_off) + this.getString(R.string.button));
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cameraPreview != null) {
            cameraPreview.release();
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        if (item.getItemId() == R.id.switch_flash) {
            toggleFlash(item);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(@NotNull Menu menu) {
        Intrinsics.checkNotNullParameter(menu, "menu");
        // Caches the flash item for onActivityResult, which resets its icon and title.
        this.flashMenuItem = menu.findItem(R.id.switch_flash);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For request code 8, each permission is classified. If a rationale should be shown,
     * isPermitted is false. Otherwise, if the permission is not granted, isPermissionGranted is
     * set and the loop stops. Otherwise isPermitted is true. isPermitted ends up reflecting the
     * last permission checked. If both arrays are empty, the loop is skipped and the permission is
     * requested again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        Intrinsics.checkNotNullParameter(grantResults, "grantResults");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 8) {
            try {
                boolean isPermissionGranted = false;
                boolean isPermitted = false;
                boolean hasPermissions = permissions.length != 0;
                boolean hasResults = grantResults.length != 0;
                if (hasPermissions || hasResults) {
                    int permissionCount = permissions.length;

                    // A permission denied without rationale means it was permanently refused
                    for (int index = 0; index < permissionCount; ++index) {
                        String permission = permissions[index];
                        Intrinsics.checkNotNull(permission);
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                            isPermitted = false;
                        } else {
                            // 0 here is PackageManager.PERMISSION_GRANTED, so this branch means
                            // the permission was denied with no rationale to show.
                            if (ContextCompat.checkSelfPermission(this, permission) != 0) {
                                isPermissionGranted = true;
                                break;
                            }

                            isPermitted = true;
                        }
                    }
                }

                // Granted: build the camera, mark it permitted, then schedule the preview start.
                // This order matters because startCameraPreview checks the flag.
                if (isPermitted) {
                    this.startCamera();
                    this.cameraPermitted = true;
                    this.startCameraDelayed(false);
                } else if (isPermissionGranted) {

                    new MessageDialog(this, getResources().getString(R.string.need_multiple_permissions), getResources().getString(R.string.here_needs_camera_scanner_permission), getResources().getString(R.string.give_permission), getResources().getString(R.string.cancel), new UpdateDialogCallback() {
                        @Override
                        public void onPositive() {
                            // Opens this app's details page in system settings, where the user can
                            // grant the permission by hand.
                            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.addFlags(268435456);
                            startActivity(i);
                            // Makes onResumeActions re-run setupScanner when the user returns.
                            returnedFromSettings = true;
                        }

                        @Override
                        public void onNegative() {
                            returnedFromSettings = false;
                        }

                        @Override
                        public void onResult(int from, @NotNull String selectData, @NotNull String selectDataUrl, @NotNull Organization organization) {
                            Intrinsics.checkNotNullParameter(selectData, "selectData");
                            Intrinsics.checkNotNullParameter(selectDataUrl, "selectDataUrl");
                            Intrinsics.checkNotNullParameter(organization, "organization");
                        }

                        @Override
                        public void onMessage(@NotNull CharSequence message) {
                            Intrinsics.checkNotNullParameter(message, "message");
                        }
                    });
                } else {
                    // Denied but still askable: request again, with the boolean argument set to
                    // true this time.
                    new PermissionRequester(Constants.cameraPermissions, 8, this, true, getResources().getString(R.string.here_needs_camera_scanner_permission), new PermissionGrantCallback() {
                        @Override
                        public void onPermissionGranted() {
                            startCamera();

                            cameraPermitted = true;
                        }
                    });
                }
            } catch (Exception e) {
                ErrorLogger.INSTANCE.logException(e);
            }
        }
    }

    @Override
    public void initViews() {
        super.initViews();

        // Each accessibility description is the visible text followed by the heading string.
        AppUtils.setAccessibilityDescription(this.toolbar = this.findViewById(R.id.toolbar), getString(R.string.qr_code_invite_title) + getString(R.string.Heading));

        AppUtils.setAccessibilityDescription(this.subtitleView = this.findViewById(R.id.text_identity_data_exchange), getString(R.string.scan_the_qr_to_add_digital_card) + getString(R.string.Heading));

        this.scanningTextView = this.findViewById(R.id.scanning_text);
        this.cameraPreview = this.findViewById(R.id.preview);
        this.graphicOverlay = (GraphicOverlay<?>) this.findViewById(R.id.graphicOverlay);
        this.webView = this.findViewById(R.id.web_view_tell_me_more);
        this.coordinatorLayout = this.findViewById(R.id.coordinatorLayout);
    }

    /**
     * Applies the same accessibility mode to the scanning and subtitle text views, and skips
     * either one if it is not bound yet.
     */
    public void setAccessibilityMode(int impactedValue) {
        if (this.scanningTextView != null) {
            this.scanningTextView.setImportantForAccessibility(impactedValue);
        }

        if (this.subtitleView != null) {
            this.subtitleView.setImportantForAccessibility(impactedValue);
        }

    }

    /**
     * Hides the two text views from accessibility using a raw mode value, which hideWebView
     * restores to IMPORTANT_FOR_ACCESSIBILITY_YES. It also pauses scanning, hides the flash item
     * if the menu is inflated, then shows the web view and progress.
     */
    public void showWebView() {
        try {
            this.setAccessibilityMode(2);
            this.scanPaused = true;
            if (this.toolbar.getMenu().size() > 0) {
                this.toolbar.getMenu().findItem(R.id.switch_flash).setVisible(false);
            }
            this.webView.setVisibility(View.VISIBLE);

            this.showProgress();
        } catch (Exception e) {
            ErrorLogger.INSTANCE.logException(e);
        }

    }


}
