/*
 * Runs a portrait-locked, full-screen camera screen that asks for camera permission, builds the
 * preview views, and takes a picture only after photo or storage access is also granted. The
 * captured bitmap is rotated by an angle derived from the display rotation plus device-specific
 * corrections, passed through a resize helper, stored as the profile image in the shared AppState,
 * and the activity then finishes with an OK result. Preview sizing is recomputed from the display
 * size and an aspect ratio in initViews, setupCamera (on resume and on configuration change) and
 * after a camera flip. Nothing camera-related happens until initViews has created camUtils, which
 * is why setupCamera and onPause check it for null.
 */
package com.camera.overlay;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dorbedex.dorbedex.AppState;

import io.id123.unionid.R;

import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.StringsKt;

import app.util.ErrorLogger;

import app.model.Organization;

import screen.AspectSize;

import app.util.AppUtils;
import app.util.UpdateDialogCallback;
import app.util.LoadingDialog;
import app.util.LocaleHelper;
import app.util.MessageDialog;
import app.util.PermissionGrantCallback;
import app.util.PermissionRequester;
import app.util.PermissionType;

public final class CameraOverlayActivity extends AppCompatActivity {
   public static final CameraOverlayActivity.Companion companion = new CameraOverlayActivity.Companion(null);
   /**
    * Static, so every instance shares it; setupCamera and initViews write it from the current
    * configuration and onFlipClick reads it to size the preview after a flip.
    */
   private static int currentOrientation;
   /**
    * Null until initViews runs after camera permission; the click handlers use it unchecked
    * because their buttons exist only once initViews has built the layout.
    */
   private CameraPreview camUtils;
   private ImageView closeButton;
   private ImageView flashButton;
   private ImageView flipButton;
   private LinearLayout parentView;
   /**
    * Starts as the raw capture and is replaced step by step by the scaled, rotated and resized
    * bitmaps; whatever it holds at the end is handed to AppState.
    */
   private Bitmap capturedBitmap;
   private RelativeLayout.LayoutParams fullScreenParams;
   /**
    * Created for each capture in onPictureTaken and dismissed at the end of processCapturedImage.
    */
   private LoadingDialog progressDialog;
   private final View.OnClickListener flashClickListener = view -> onFlashClick(this, view);
   private final View.OnClickListener flipClickListener = view -> onFlipClick(this, view);
   /**
    * Receives events from CameraPreview; only the picture and flash-mode callbacks do any work
    * here, the other three are empty.
    */
   private final CameraPreview.CameraListener cameraCallback = new CameraPreview.CameraListener() {
      @Override
      @SuppressLint("SourceLockedOrientationActivity")
      public void onPictureTaken(Bitmap mBitmap) {
         setCapturedBitmap(CameraOverlayActivity.this, mBitmap);
         CameraOverlayActivity activity = CameraOverlayActivity.this;
         LoadingDialog loadingDialog = LoadingDialog.showLoading(activity);
         setProgressDialog(activity, loadingDialog);
         ProgressDialog dialog = getProgressDialog(CameraOverlayActivity.this);
         dialog.show();
         // The dialog cannot be dismissed by touching outside it, so it stays up until
         // processCapturedImage dismisses it.
         getProgressDialog(CameraOverlayActivity.this).setCanceledOnTouchOutside(false);
         Handler handler = new Handler();
         // The handler is bound to the calling thread's looper, so processing starts 1000 ms later
         // on that thread, after the dialog has been shown.
         handler.postDelayed(() -> processCapturedImage(activity), 1000L);
      }

      @Override
      public void onFlashModeSet(String flashMode) {
         ImageView button;
         int icon;
         // Matching ignores case, so "AUTO" or "Auto" count as auto; any other value, including
         // null, falls through to the off icon and description.
         if (StringsKt.equals(flashMode, "auto", true)) {
            getFlashButton(CameraOverlayActivity.this).setContentDescription(CameraOverlayActivity.this.getResources().getString(R.string.flash_mode_auto));
            button = getFlashButton(CameraOverlayActivity.this);
            icon = R.drawable.ic_flash_white_auto;
         } else if (StringsKt.equals(flashMode, "on", true)) {
            getFlashButton(CameraOverlayActivity.this).setContentDescription(CameraOverlayActivity.this.getResources().getString(R.string.flash_mode_on));
            button = getFlashButton(CameraOverlayActivity.this);
            icon = R.drawable.ic_flash_white_on;
         } else {
            getFlashButton(CameraOverlayActivity.this).setContentDescription(CameraOverlayActivity.this.getResources().getString(R.string.flash_mode_off));
            button = getFlashButton(CameraOverlayActivity.this);
            icon = R.drawable.ic_flash_white_off;
         }

         button.setImageResource(icon);
      }

      @Override
      public void onSingleCamera() {
      }

      @Override
      public void onCameraUnavailable() {
      }

      @Override
      public void setFlashSupported(boolean supported) {
      }

      // Works out one rotation angle, applies it, then hands the result on and closes the screen;
      // the checks run in order, and each later match overrides the angle chosen before it.
      private void processCapturedImage(CameraOverlayActivity activity) {
         int rotationDegrees = 0;
         // Display rotation values 0 to 3 map to 0, 90, 180 and 270 degrees; any other value
         // leaves the angle at 0.
         switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
         case 0:
            rotationDegrees = 0;
            break;
         case 1:
            rotationDegrees = 90;
            break;
         case 2:
            rotationDegrees = 180;
            break;
         case 3:
            rotationDegrees = 270;
         }

         // Screen diagonal in inches
         DisplayMetrics metrics = new DisplayMetrics();
         activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
         float heightInches = metrics.heightPixels / metrics.ydpi;
         float widthInches = metrics.widthPixels / metrics.xdpi;
         // Worked example: 1080 by 1920 pixels at 420 dpi on both axes gives about 2.57 by 4.57
         // inches and a diagonal of about 5.24.
         double screenInches = Math.sqrt(widthInches * widthInches + heightInches * heightInches);
         AppUtils.logError("Devices size in Inch", String.valueOf(screenInches));
         // On screens of 4 inches or more, a bitmap wider than tall always gets 90 degrees,
         // replacing the display-based angle; smaller screens keep the display angle.
         if (screenInches >= 4.0) {
            if (getCapturedBitmap(activity).getWidth() > getCapturedBitmap(activity).getHeight()) {
               rotationDegrees = 90;
            }
         }

         String deviceName = AppUtils.getDeviceName();
         // The name match is case-sensitive. From 9 inches up the 90-degree rule is applied again;
         // below that the bitmap is rescaled to swapped dimensions, so 1280 by 720 becomes 720 by
         // 1280 by stretching rather than turning, and the angle is reset to 0.
         if (StringsKt.contains(deviceName, "Chromebook", false)) {
            if (screenInches >= 9.0) {
               if (getCapturedBitmap(activity).getWidth() > getCapturedBitmap(activity).getHeight()) {
                  rotationDegrees = 90;
               }
            } else {
               Bitmap bitmap = getCapturedBitmap(activity);
               Bitmap scaled = Bitmap.createScaledBitmap(bitmap, bitmap.getHeight(), bitmap.getWidth(), true);
               setCapturedBitmap(activity, scaled);
               rotationDegrees = 0;
            }
         }

         String model = Build.MODEL;
         Locale locale = Locale.ROOT;
         String lowerModel = model.toLowerCase(locale);
         String nexus5 = "Nexus 5".toLowerCase(locale);
         // For this model match with camera id 0 the angle is turned half a turn and kept within 0
         // to 270, e.g. 90 becomes 270 and 270 becomes 90.
         if (StringsKt.contains(lowerModel, nexus5, false) && CameraPreview.cameraId == 0) {
            if (rotationDegrees < 180) {
               rotationDegrees += 180;
            } else {
               rotationDegrees -= 180;
            }
         }

         String lowerModelForNexus6 = model.toLowerCase(locale);
         String nexus6 = "Nexus 6".toLowerCase(locale);
         // Same half-turn correction for the second model string, but only while camera id 1 is
         // active; both model checks lower-case with the root locale, so they ignore case.
         if (StringsKt.contains(lowerModelForNexus6, nexus6, false) && CameraPreview.cameraId == 1) {
            if (rotationDegrees < 180) {
               rotationDegrees += 180;
            } else {
               rotationDegrees -= 180;
            }
         }

         try {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotationDegrees);
            Bitmap source = getCapturedBitmap(activity);
            // Creates a new bitmap through the matrix; at 90 or 270 degrees the width and height
            // swap.
            Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
            setCapturedBitmap(activity, rotated);
            // The rotated bitmap is then passed through the resize helper, and the logged width
            // and height are those of the final image.
            setCapturedBitmap(activity, AppUtils.resizeLargeBitmap(getCapturedBitmap(activity)));
            int height = getCapturedBitmap(activity).getHeight();
            int width = getCapturedBitmap(activity).getWidth();
            AppUtils.logError("Image Measurement", StringsKt.trimIndent("\n                                Width:- " + width + "\n                                Height:- " + height + "\n                                "));

            // Failures in the hand-off are only logged, so the activity then stays open with the
            // dialog possibly still showing.
            try {
               ProgressDialog dialog = getProgressDialog(activity);
               dialog.dismiss();
               AppState appState = AppState.Companion.getInstance();
               appState.setProfileImage(getCapturedBitmap(activity));
               // -1 is RESULT_OK; the intent carries no extras, so the image reaches the rest of
               // the app only through AppState.
               activity.setResult(-1, new Intent());
               activity.finish();
               activity.setRequestedOrientation(1);
            } catch (Exception e) {
               ErrorLogger.INSTANCE.logException(e);
            }
         } catch (Error error) {
            ErrorLogger.INSTANCE.logException(error);
            setCapturedBitmap(activity, AppUtils.resizeLargeBitmap(getCapturedBitmap(activity)));
            int height = getCapturedBitmap(activity).getHeight();
            AppUtils.logError("Image Measurement finally", StringsKt.trimIndent("\n                                Width:- " + getCapturedBitmap(activity).getWidth() + "\n                                Height:- " + height + "\n                                "));

            try {
               ProgressDialog dialog = getProgressDialog(activity);
               dialog.dismiss();
               AppState appState = AppState.Companion.getInstance();
               appState.setProfileImage(getCapturedBitmap(activity));
               activity.setResult(-1, new Intent());
               activity.finish();
               activity.setRequestedOrientation(1);
            } catch (Exception e) {
               ErrorLogger.INSTANCE.logException(e);
            }
         }
      }
   };

   /**
    * These static helpers let the inner callbacks and lambdas reach private members; each one only
    * forwards to, reads or writes a single member.
    */
   public static final void onCameraPermissionGranted(CameraOverlayActivity activity) {
      activity.setupCamera();
   }

   public static final void initViewsAfterPermission(CameraOverlayActivity activity) {
      activity.initViews();
   }

   public static final Bitmap getCapturedBitmap(CameraOverlayActivity activity) {
      return activity.capturedBitmap;
   }

   public static final ImageView getFlashButton(CameraOverlayActivity activity) {
      return activity.flashButton;
   }

   public static final void retryCameraPermission(CameraOverlayActivity activity) {
      activity.requestCameraPermission();
   }

   public static final CameraPreview getCamUtils(CameraOverlayActivity activity) {
      return activity.camUtils;
   }

   public static final LoadingDialog getProgressDialog(CameraOverlayActivity activity) {
      return activity.progressDialog;
   }

   public static final void setCapturedBitmap(CameraOverlayActivity activity, Bitmap bitmap) {
      activity.capturedBitmap = bitmap;
   }

   public static final void setProgressDialog(CameraOverlayActivity activity, LoadingDialog dialog) {
      activity.progressDialog = dialog;
   }

   /**
    * Does nothing until initViews has created camUtils, which makes calls from onResume and
    * onConfigurationChanged harmless before permission is granted.
    */
   private final void setupCamera() {
      if (this.camUtils == null) {
         return;
      }

      try {
         currentOrientation = this.getResources().getConfiguration().orientation;
         this.camUtils.attachPreview();
         double aspectRatio = this.camUtils.getPreviewAspectRatio();
         // The preview is sized from the camera's own aspect ratio, while the parent host below is
         // always sized at 4:3.
         this.applyPreviewSize(this.computeScreenSize(currentOrientation, aspectRatio));
         String flashMode = this.camUtils.getFlashMode();
         // The current flash mode is written back to the camera only when one is reported.
         if (flashMode != null) {
            this.camUtils.setFlashMode(flashMode);
         }

         this.camUtils.updateDisplayOrientation(this);
         AspectSize size = this.computeScreenSize(currentOrientation, 1.3333333333333333D);
         LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size.getWidth(), size.getHeight());
         // 17 is Gravity.CENTER.
         params.gravity = 17;
         this.parentView.setLayoutParams(params);
      } catch (Exception e) {
         ErrorLogger.INSTANCE.logException(e);
         this.finish();
         // Any setup failure logs, finishes and ends the whole process, not just this screen; the
         // throw is there only because exit is not expected to return.
         System.exit(0);
         throw new RuntimeException("System.exit returned normally, while it was supposed to halt JVM.");
      }
   }

   /**
    * Builds the screen once camera permission is granted; the layout must be set before any
    * findViewById call, and camUtils is created here, after which setupCamera stops being a no-op.
    */
   private final void initViews() {
      this.getWindow().getDecorView().setSystemUiVisibility(1024);
      View decorView = this.getWindow().getDecorView();
      // setSystemUiVisibility replaces the whole flag set, so after this call only the fullscreen
      // flag 4 is in effect, not the earlier 1024.
      decorView.setSystemUiVisibility(4);
      // The framework action bar may be null under an AppCompat theme, hence the check.
      ActionBar actionBar = this.getActionBar();
      if (actionBar != null) {
         actionBar.hide();
      }

      // 8192 is FLAG_SECURE
      String packageName = this.getApplicationContext().getPackageName();
      // With FLAG_SECURE set, the window's content is kept out of screenshots and non-secure
      // displays.
      if (StringsKt.endsWith(packageName, "staging", true)) {
         String stagingPackageName = this.getApplicationContext().getPackageName();
         if (!StringsKt.endsWith(stagingPackageName, "stage", true)) {
            this.getWindow().setFlags(8192, 8192);
         }
      } else {
         this.getWindow().setFlags(8192, 8192);
      }

      this.setContentView(R.layout.activity_camera_overlay);
      ImageView captureButton = (ImageView) this.findViewById(R.id.button_capture);
      captureButton.setVisibility(0);
      captureButton.setOnClickListener(view -> onCaptureClick(captureButton, this, view));
      this.flipButton = (ImageView) this.findViewById(R.id.button_flip);
      String deviceName = AppUtils.getDeviceName();
      // The flip button is hidden (8 is GONE) when the device name matches, visible otherwise.
      if (StringsKt.contains(deviceName, "Chromebook", false)) {
         this.flipButton.setVisibility(8);
      } else {
         this.flipButton.setVisibility(0);
      }

      this.flipButton.setOnClickListener(this.flipClickListener);
      this.flashButton = (ImageView) this.findViewById(R.id.button_flash);
      this.flashButton.setVisibility(0);
      this.flashButton.setOnClickListener(this.flashClickListener);
      currentOrientation = this.getResources().getConfiguration().orientation;
      // The first sizing uses 4:3 because no camera exists yet; setupCamera later redoes it with
      // the preview's real ratio.
      AspectSize size = this.computeScreenSize(currentOrientation, 1.3333333333333333D);
      this.applyPreviewSize(size);
      RelativeLayout cameraContent = (RelativeLayout) this.findViewById(R.id.full_camera_content);
      cameraContent.setVisibility(0);
      this.camUtils = new CameraPreview(this.getApplicationContext(), this.cameraCallback, cameraContent);
      this.parentView = (LinearLayout) this.findViewById(R.id.picture_content_parent_view_host);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size.getWidth(), size.getHeight());
      params.gravity = 17;
      this.parentView.setLayoutParams(params);
      this.parentView.setGravity(17);
      // 1 is SCREEN_ORIENTATION_PORTRAIT; this lock is requested again on back and after a
      // capture.
      this.setRequestedOrientation(1);
      this.closeButton = (ImageView) this.findViewById(R.id.imgClose);
      this.closeButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            CameraOverlayActivity.this.onBackPressed();
         }
      });
      // The single-camera result comes back through onSingleCamera, which does nothing here.
      this.camUtils.checkSingleCamera();
   }

   /**
    * The button is disabled for 1000 ms to absorb repeated taps; the photo is taken only from the
    * permission grant callback, and exceptions from the request are dropped.
    */
   private static final void onCaptureClick(ImageView captureButton, CameraOverlayActivity activity, View view) {
      captureButton.setEnabled(false);
      (new Handler()).postDelayed(() -> enableCaptureButton(captureButton), 1000L);

      try {
         activity.requestGalleryPermission();
      } catch (Exception e) {
         // ignored
      }
   }

   private static final void enableCaptureButton(ImageView captureButton) {
      captureButton.setEnabled(true);
   }

   /**
    * If the wanted ratio is below that of the 4:3 screen box, the width comes from the box and the
    * height from ratio times width, with the rest as top margin; e.g. a 1440 by 1920 box and ratio
    * 1.0 give 1440 by 1440 with a 480 top margin. The result is stored only in fullScreenParams.
    */
   private final void applyPreviewSize(AspectSize size) {
      int h = size.getHeight();
      int w = size.getWidth();
      int topMargin = 0;
      AspectSize screenDimension = this.computeScreenSize(size.getOrientation(), 1.3333333333333333D);
      if (size.getAspectRatio() < screenDimension.getAspectRatio()) {
         w = screenDimension.getWidth();
         h = (int) (size.getAspectRatio() * w);
         topMargin = screenDimension.getHeight() - h;
      }

      this.fullScreenParams = new RelativeLayout.LayoutParams(w, h);
      // 13 is RelativeLayout.CENTER_IN_PARENT.
      this.fullScreenParams.addRule(13);
      this.fullScreenParams.setMargins(0, topMargin, 0, 0);
   }

   @SuppressLint("MissingPermission")
   private final Unit requestCameraPermission() {
      // Request code 8 is the one handled as the camera case in onRequestPermissionsResult; on
      // grant the camera is set up again.
      new PermissionRequester(PermissionType.CAMERA, Integer.valueOf(8), this, false, this.getResources().getString(R.string.this_permission_is_required_in_order_to_take_a_photo), new PermissionGrantCallback() {
         @Override
         public void onPermissionGranted() {
            CameraOverlayActivity.onCameraPermissionGranted(CameraOverlayActivity.this);
         }
      });
      return Unit.INSTANCE;
   }

   /**
    * Returns a box at the given long-to-short ratio that covers the screen, possibly overflowing
    * on one side. Landscape (2) keeps the long side as width: a 1920 by 1080 screen at 4:3 gives
    * 1920 by 1440. Portrait does the same math, then stores the long side as height: 1080 by 1920
    * gives 1440 wide by 1920 high.
    */
   private final AspectSize computeScreenSize(int orientation, double mPreviewAspectRatio) {
      Display display = this.getWindowManager().getDefaultDisplay();
      AspectSize size;
      if (display != null) {
         size = new AspectSize();
         Point point = new Point();
         display.getSize(point);
         int screenWidth = point.x;
         int screenHeight = point.y;
         if (2 == orientation) {
            // Keep the longer side in screenWidth
            if (screenWidth < screenHeight) {
               int temp = screenHeight;
               screenHeight = screenWidth;
               screenWidth = temp;
            }

            double longSide = screenWidth;
            double shortSide = screenHeight;
            // If the ratio is not wider than the screen, the short side grows to long divided by
            // ratio; otherwise the long side becomes short times ratio.
            if (mPreviewAspectRatio <= longSide / shortSide) {
               screenHeight = (int) (longSide / mPreviewAspectRatio);
            } else {
               screenWidth = (int) (shortSide * mPreviewAspectRatio);
            }

            size.setHeight(screenHeight);
            size.setWidth(screenWidth);
            size.setOrientation(2);
         } else {
            if (screenWidth <= screenHeight) {
               int temp = screenHeight;
               screenHeight = screenWidth;
               screenWidth = temp;
            }

            double longSide = screenWidth;
            double shortSide = screenHeight;
            // Same rule with the comparison reversed; at equal ratios both branches give the
            // screen size itself.
            if (mPreviewAspectRatio >= longSide / shortSide) {
               screenWidth = (int) (shortSide * mPreviewAspectRatio);
            } else {
               screenHeight = (int) (longSide / mPreviewAspectRatio);
            }

            // Width and height are stored swapped so that height holds the long side in portrait.
            size.setHeight(screenWidth);
            size.setWidth(screenHeight);
            size.setOrientation(1);
         }
      } else {
         size = null;
      }

      // The ratio passed in is recorded on the result, and applyPreviewSize compares against it.
      size.setAspectRatio(mPreviewAspectRatio);
      Log.i("screen aspect ratio h", ":-" + size.getHeight());
      Log.i("screen aspect ratio w", ":-" + size.getWidth());
      return size;
   }

   /**
    * Only asks the camera to move to its next flash mode; the icon and description change only
    * through onFlashModeSet.
    */
   private static final void onFlashClick(CameraOverlayActivity activity, View view) {
      activity.camUtils.cycleFlashMode();
   }

   /**
    * After switching, the orientation and preview size are recomputed for the new camera's ratio;
    * the description reads the static camera id, where 1 means front and anything else rear.
    * Failures are logged and the screen stays.
    */
   private static final void onFlipClick(CameraOverlayActivity activity, View view) {
      try {
         activity.camUtils.switchCamera();
         activity.camUtils.updateDisplayOrientation(activity);
         double aspectRatio = activity.camUtils.getPreviewAspectRatio();
         activity.applyPreviewSize(activity.computeScreenSize(currentOrientation, aspectRatio));
         String description;
         if (CameraPreview.cameraId == 1) {
            description = activity.getResources().getString(R.string.camera_flip_front);
         } else {
            description = activity.getResources().getString(R.string.camera_flip_rear);
         }

         activity.flipButton.setContentDescription(description);
      } catch (Exception e) {
         ErrorLogger.INSTANCE.logException(e);
      }
   }

   /**
    * API level 33 and above asks for media images, older levels for storage; both use request code
    * 7, and a grant is what actually triggers takePicture.
    */
   private final void requestGalleryPermission() {
      int sdkInt = Build.VERSION.SDK_INT;
      Integer requestCode = 7;
      if (sdkInt >= 33) {
         new PermissionRequester(PermissionType.MEDIA_IMAGES, requestCode, this, false, this.getString(R.string.this_permission_is_required_in_order_to_select_a_photo), new PermissionGrantCallback() {
            @Override
            public void onPermissionGranted() {
               CameraOverlayActivity.getCamUtils(CameraOverlayActivity.this).takePicture();
            }
         });
      } else {
         new PermissionRequester(PermissionType.STORAGE, requestCode, this, false, this.getString(R.string.this_permission_is_required_in_order_to_select_a_photo), new PermissionGrantCallback() {
            @Override
            public void onPermissionGranted() {
               CameraOverlayActivity.getCamUtils(CameraOverlayActivity.this).takePicture();
            }
         });
      }
   }

   @Override
   protected void attachBaseContext(Context base) {
      // Wraps the base context in the saved locale so resources load in that language.
      super.attachBaseContext(LocaleHelper.setLocale(base, LocaleHelper.getSavedLocale(base)));
   }

   @Override
   @SuppressLint("SourceLockedOrientationActivity")
   public void onBackPressed() {
      super.onBackPressed();
      // Portrait is requested after the back handling, which may already have finished the
      // activity.
      this.setRequestedOrientation(1);
   }

   @Override
   public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      // Re-reads the orientation and resizes the preview; does nothing before initViews.
      this.setupCamera();
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      // 1 is FEATURE_NO_TITLE, which has to be requested before any content is set.
      this.requestWindowFeature(1);
      super.onCreate(savedInstanceState);
      this.setRequestedOrientation(1);
      // The views are not built here; initViews runs only from this grant callback or from
      // onRequestPermissionsResult.
      new PermissionRequester(PermissionType.CAMERA, Integer.valueOf(8), this, false, this.getResources().getString(R.string.this_permission_is_required_in_order_to_take_a_photo), new PermissionGrantCallback() {
         @Override
         public void onPermissionGranted() {
            CameraOverlayActivity.initViewsAfterPermission(CameraOverlayActivity.this);
         }
      });
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      // Only a hint to the runtime to collect garbage; it is not guaranteed to run.
      Runtime.getRuntime().gc();
   }

   @Override
   public void onPause() {
      super.onPause();

      try {
         if (this.camUtils != null) {
            // The camera is released on every pause, and onResume attaches it again through
            // setupCamera; a failure here also ends the process.
            this.camUtils.release();
         }
      } catch (Exception e) {
         ErrorLogger.INSTANCE.logException(e);
         this.finish();
         System.exit(0);
         throw new RuntimeException("System.exit returned normally, while it was supposed to halt JVM.");
      }
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      if (requestCode == 7) {
         // A denied permission without rationale means the user chose not to be asked again
         boolean granted = false;
         boolean permanentlyDenied = false;
         for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
               granted = false;
            } else {
               // 0 is PERMISSION_GRANTED, so any other result here counts as a permanent denial
               // and stops the loop.
               if (ContextCompat.checkSelfPermission(this, permission) != 0) {
                  permanentlyDenied = true;
                  break;
               }

               granted = true;
            }
         }

         if (granted) {
            // Granting photo access leads to the camera request rather than straight to a picture.
            this.requestCameraPermission();
            return;
         }

         if (permanentlyDenied) {
            // The positive button opens this app's settings page and finishes the screen; cancel
            // does nothing, leaving the screen open.
            new MessageDialog(this, this.getResources().getString(R.string.need_multiple_permissions), this.getResources().getString(R.string.this_permission_is_required_in_order_to_select_a_photo), this.getResources().getString(R.string.give_permission), this.getResources().getString(R.string.cancel), new UpdateDialogCallback() {
               @Override
               public void onMessage(CharSequence input) {
               }

               @Override
               public void onResult(int action, String selectData, String selectDataUrl, Organization organization) {
               }

               @Override
               public void onPositive() {
                  Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + CameraOverlayActivity.this.getPackageName()));
                  intent.addCategory("android.intent.category.DEFAULT");
                  // 268435456 is FLAG_ACTIVITY_NEW_TASK.
                  intent.addFlags(268435456);
                  CameraOverlayActivity.this.startActivity(intent);
                  CameraOverlayActivity.this.finish();
               }

               @Override
               public void onNegative() {
               }
            });
            return;
         }

         // Otherwise the request is made again, this time with the fourth argument true, and a
         // later grant goes on to the camera request.
         if (Build.VERSION.SDK_INT >= 33) {
            new PermissionRequester(PermissionType.MEDIA_IMAGES, Integer.valueOf(7), this, true, this.getResources().getString(R.string.this_permission_is_required_in_order_to_select_a_photo), new PermissionGrantCallback() {
               @Override
               public void onPermissionGranted() {
                  CameraOverlayActivity.retryCameraPermission(CameraOverlayActivity.this);
               }
            });
            return;
         }

         new PermissionRequester(PermissionType.STORAGE, Integer.valueOf(7), this, true, this.getResources().getString(R.string.this_permission_is_required_in_order_to_select_a_photo), new PermissionGrantCallback() {
            @Override
            public void onPermissionGranted() {
               CameraOverlayActivity.retryCameraPermission(CameraOverlayActivity.this);
            }
         });
         return;
      }

      if (requestCode == 8) {
         boolean granted = false;
         boolean permanentlyDenied = false;
         for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
               granted = false;
            } else {
               if (ContextCompat.checkSelfPermission(this, permission) != 0) {
                  permanentlyDenied = true;
                  break;
               }

               granted = true;
            }
         }

         // The views are initialised here if the callback registered in onCreate has not done so
         // yet, then the camera is set up.
         if (granted) {
            if (this.camUtils == null) {
               this.initViews();
            }
            this.setupCamera();
            return;
         }

         if (permanentlyDenied) {
            new MessageDialog(this, this.getResources().getString(R.string.need_multiple_permissions), this.getResources().getString(R.string.this_permission_is_required_in_order_to_take_a_photo), this.getResources().getString(R.string.give_permission), this.getResources().getString(R.string.cancel), new UpdateDialogCallback() {
               @Override
               public void onMessage(CharSequence input) {
               }

               @Override
               public void onResult(int action, String selectData, String selectDataUrl, Organization organization) {
               }

               @Override
               public void onPositive() {
                  Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + CameraOverlayActivity.this.getPackageName()));
                  intent.addCategory("android.intent.category.DEFAULT");
                  intent.addFlags(268435456);
                  CameraOverlayActivity.this.startActivity(intent);
                  CameraOverlayActivity.this.finish();
               }

               @Override
               public void onNegative() {
               }
            });
            return;
         }

         // Asks again for the camera; a grant here leads to setupCamera, which returns at once if
         // the views were never built.
         new PermissionRequester(PermissionType.CAMERA, Integer.valueOf(8), this, true, this.getResources().getString(R.string.this_permission_is_required_in_order_to_take_a_photo), new PermissionGrantCallback() {
            @Override
            @SuppressLint("MissingPermission")
            public void onPermissionGranted() {
               CameraOverlayActivity.onCameraPermissionGranted(CameraOverlayActivity.this);
            }
         });
      }
   }

   @Override
   protected void onResume() {
      super.onResume();
      // Before initViews this does nothing; after a pause it attaches the released camera again.
      this.setupCamera();
   }

   /**
    * Holds no members; the public constructor ignores its marker argument and only calls the
    * private one.
    */
   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker constructorMarker) {
         this();
      }
   }
}
