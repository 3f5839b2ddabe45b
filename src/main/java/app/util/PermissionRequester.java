/*
 * Asks the user for runtime permissions and runs a follow-up action when they are already held.
 * The short constructor picks a permission set, a request code and a follow-up action for taking
 * or picking a photo, then hands them to the long constructor. The long constructor does all the
 * work while the object is built: it checks the permissions, shows an explanatory MessageDialog
 * when the platform says a rationale should be shown, requests the permissions, and marks the
 * first one as requested in SharedPreferenceData. Instances keep no state; only the constructors'
 * side effects matter.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.camera.overlay.CameraOverlayActivity;

import io.id123.unionid.R;

import app.model.Organization;

import app.account.SharedPreferenceData;

public class PermissionRequester {

  /**
   * Camera requests use code 8. Photo picking uses code 7, with the media-image set on API 33 and
   * above and the storage set below it. Every route passes forAccept false, so a set of exactly
   * two permissions is requested without the explanatory dialog.
   */
  public PermissionRequester(
      final Activity activity,
      final boolean iscamera) {
    if (iscamera) new PermissionRequester(
        AppState.CAMERA_PERMISSIONS,
        Integer.valueOf(8),
        activity,
        false,
        activity
            .getString(R.string.this_permission_is_required_in_order_to_take_a_photo),
        new PermissionGrantCallback() {
          @Override
          public void onGranted() {
            // Runs only when the camera permissions are already held; it opens the camera overlay
            // for result with request code 2.
            AppUtils.startActivityForResultWithAnim(activity,
                CameraOverlayActivity.class,
                2, true);
          }
        });
    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) new PermissionRequester(
        AppState.MEDIA_IMAGE_PERMISSIONS,
        Integer.valueOf(7),
        activity,
        false,
        activity
            .getString(
                R.string.this_permission_is_required_in_order_to_select_a_photo),
        new PermissionGrantCallback() {
          @Override
          public void onGranted() {
            // Opens the gallery for result with request code 1, once the image permissions are
            // already held.
            AppUtils
                .openGalleryForResult(activity, 1);
          }
        });
    else new PermissionRequester(
          AppState.STORAGE_PERMISSIONS,
          Integer.valueOf(7),
          activity,
          false,
          activity
              .getString(
                  R.string.this_permission_is_required_in_order_to_select_a_photo),
          new PermissionGrantCallback() {
            @Override
            public void onGranted() {
              // Same gallery action as the media-image branch, used on API levels below 33.
              AppUtils
                  .openGalleryForResult(activity, 1);
            }
          });
  }

  // Requests the missing permissions (explaining first where needed) and records the request;
  // when everything is already granted, the callback runs instead.
  public PermissionRequester(
      final String[] permission,
      final Integer requestCode,
      final Context context,
      final boolean forAccept,
      final String message,
      final PermissionGrantCallback grantCallback) {

    final SharedPreferenceData pref = new SharedPreferenceData();
    // The context must be an Activity; any other Context throws ClassCastException here.
    final Activity activity = (Activity) context;
    // Only a length of exactly two gets both entries checked. Any other length checks only
    // permission[0], though the whole array is still passed to requestPermissions. An empty array
    // throws ArrayIndexOutOfBoundsException.
    final int numPermissions = permission.length;
    // With forAccept true, a two-permission set can get the explanatory dialog; with false, such a
    // set is requested directly.
    if (forAccept) {
      if (numPermissions == 2) {
        // A request is needed when either permission is missing; for example, if the first is
        // granted and the second denied, both are still requested.
        if (ContextCompat
            .checkSelfPermission(activity, permission[0])
            != PackageManager.PERMISSION_GRANTED
            || ContextCompat
            .checkSelfPermission(activity, permission[1])
            != PackageManager.PERMISSION_GRANTED) {

          boolean firstPermission
              = ActivityCompat.shouldShowRequestPermissionRationale(
              activity, permission[0]);
          boolean secondPermission
              = ActivityCompat.shouldShowRequestPermissionRationale(
              activity, permission[1]);
          // The dialog is shown if the platform says to explain either permission; otherwise the
          // request goes straight to the system.
          if (firstPermission || secondPermission) {
            new MessageDialog(context,
                activity
                    .getResources()
                    .getString(
                        R.string.need_multiple_permissions),
                message,
                context
                    .getResources()
                    .getString(
                        R.string.give_permission),
                context
                    .getResources()
                    .getString(R.string.cancel),
                new UpdateDialogCallback() {
                  @Override
                  public void onMessage(CharSequence phone) {

                  }

                  @Override
                  public void onResult(int index,
                      String text,
                      String email, Organization organization) {

                  }

                  @Override
                  public void onPositive() {
                    // Only the positive button requests the permissions; the system reports the
                    // outcome to the activity under requestCode.
                    ActivityCompat
                        .requestPermissions(
                            activity,
                            permission,
                            requestCode);
                  }

                  // Cancel leaves the permissions unrequested.
                  @Override
                  public void onNegative() {
                  }
                });

          } else
            ActivityCompat
                .requestPermissions(activity,
                    permission,
                    requestCode);

          // Only permission[0] is recorded. It is recorded here, outside the dialog callbacks, on
          // both the dialog route and the direct route, whatever the user later chooses.
          pref.setPermissionRequested(activity, permission[0], true);
          // Returning here skips grantCallback, so a grant that follows the request does not
          // invoke it from this class.
          return;
        }
      } else if (ContextCompat
          .checkSelfPermission(activity, permission[0])
          != PackageManager.PERMISSION_GRANTED) {

        // Single-permission path: the same choice between dialog and direct request, based on
        // permission[0] alone.
        if (ActivityCompat
            .shouldShowRequestPermissionRationale(activity,
                permission[0])) {
          new MessageDialog(context,
              activity
                  .getResources()
                  .getString(
                      R.string.need_multiple_permissions),
              message,
              context
                  .getResources()
                  .getString(
                      R.string.give_permission),
              context
                  .getResources()
                  .getString(R.string.cancel),
              new UpdateDialogCallback() {
                @Override
                public void onMessage(CharSequence phone) {

                }

                @Override
                public void onResult(int index,
                    String text,
                    String email, Organization organization) {

                }

                @Override
                public void onPositive() {
                  ActivityCompat
                      .requestPermissions(
                          activity,
                          permission,
                          requestCode);
                }

                @Override
                public void onNegative() {
                }
              });

        } else {
          ActivityCompat
              .requestPermissions(activity,
                  permission,
                  requestCode);
        }

        pref.setPermissionRequested(activity, permission[0], true);
        return;
      }
    } else {
      // With forAccept false, a missing two-permission set is requested directly with no dialog.
      if (numPermissions == 2) {
        if (ContextCompat
            .checkSelfPermission(activity, permission[0])
            != PackageManager.PERMISSION_GRANTED
            || ContextCompat
            .checkSelfPermission(activity, permission[1])
            != PackageManager.PERMISSION_GRANTED) {
          if (!ActivityCompat
              .shouldShowRequestPermissionRationale(activity, permission[0])) {
            ActivityCompat
                .shouldShowRequestPermissionRationale(activity, permission[1]);
          }
          ActivityCompat
              .requestPermissions(activity, permission,
                  requestCode);
          pref.setPermissionRequested(activity, permission[0], true);
          return;
        }
      } else if (ContextCompat
          .checkSelfPermission(activity, permission[0])
          != PackageManager.PERMISSION_GRANTED) {
        // Single-permission handling here is the same as with forAccept true.
        if (ActivityCompat
            .shouldShowRequestPermissionRationale(activity,
                permission[0])) {
          new MessageDialog(context,
              activity
                  .getResources()
                  .getString(
                      R.string.need_multiple_permissions),
              message,
              context
                  .getResources()
                  .getString(
                      R.string.give_permission),
              context
                  .getResources()
                  .getString(R.string.cancel),
              new UpdateDialogCallback() {
                @Override
                public void onMessage(CharSequence phone) {

                }

                @Override
                public void onResult(int index,
                    String text,
                    String email, Organization organization) {

                }

                @Override
                public void onPositive() {
                  ActivityCompat
                      .requestPermissions(
                          activity,
                          permission,
                          requestCode);
                }

                @Override
                public void onNegative() {

                }
              });

        } else
          ActivityCompat
              .requestPermissions(activity,
                  permission,
                  requestCode);
        // Records the request and returns exactly like the other request paths.
        pref.setPermissionRequested(activity, permission[0], true);
        return;
      }
    }
    // Reached only when every checked permission is already granted; the callback then runs
    // synchronously inside the constructor.
    grantCallback.onGranted();
  }
}
