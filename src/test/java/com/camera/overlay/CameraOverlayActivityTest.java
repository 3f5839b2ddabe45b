/*
 * Sets up a Robolectric device with a back camera and the camera and photo permissions, and offers
 * helpers that other tests reuse: device() for that setup, and capture() to raise the preview
 * surface and press the capture button. The test takes the registration profile step from a
 * library pick, through the cropper, to the saved profile photo. profileStep() calls device()
 * before the activity is built, so the permissions and camera info are in place when the screen
 * starts.
 */
package com.camera.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.ListView;

import com.dorbedex.dorbedex.CropperActivity;
import com.dorbedex.dorbedex.RegistrationActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.Duration;

import javax.imageio.ImageIO;

import io.id123.unionid.BackendTest;
import io.id123.unionid.R;

public class CameraOverlayActivityTest extends BackendTest {

    /** The device's back camera, and the camera and photo permissions already granted. */
    public static void device() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Per Camera.CameraInfo, orientation is the clockwise angle in degrees that the sensor
        // image must be turned to stand upright.
        back.orientation = 90;
        // Registered at id 0, this is the only camera the shadow knows of.
        ShadowCamera.addCameraInfo(0, back);
    }

    /** The preview surface comes up, as the device makes it, then the capture button takes the camera's frame. */
    public static void capture(CameraOverlayActivity camera) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(find(camera.getWindow().getDecorView(), SurfaceView.class)).getFakeSurfaceHolder();
        // Robolectric never creates the surface on its own, so each registered callback gets
        // surfaceCreated here, as a device would send it, before the capture click.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        camera.findViewById(R.id.button_capture).performClick();
        // Runs the main-looper tasks due in the next two seconds, so the work the click posts has
        // run before the helper returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The registration's profile step, with the e-mail a check-user found unregistered. */
    static RegistrationActivity profileStep() {
        device();
        return Robolectric.buildActivity(RegistrationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RegistrationActivity.class).putExtra("EMAIL_ID_REGISTRATION", "kai@example.com")).setup().get();
    }

    @Test
    public void aPhotoPickedFromTheLibraryIsCroppedToItsCentreSquareAndKeptForTheProfile() throws IOException {
        RegistrationActivity registration = profileStep();
        registration.findViewById(R.id.profile_image).performClick();
        // Picks position 1 of the chooser dialog; the ACTION_PICK check below shows that this is
        // the library entry.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult pick = shadowOf(registration).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        File picked = new File(registration.getCacheDir(), "picked.png");
        // A 40×30 picture whose centre square has a side of min(40, 30) = 30, which the cropper's
        // asserts below expect.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", picked);
        // Hands the pick result back with the file's Uri, as the gallery would.
        shadowOf(registration).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        CropperActivity cropper = started(registration, CropperActivity.class);
        Bitmap square = ((BitmapDrawable) ((ImageView) cropper.findViewById(R.id.crop_image)).getDrawable()).getBitmap();
        assertEquals(30, square.getWidth());
        assertEquals(30, square.getHeight());
        cropper.findViewById(R.id.crop_done).performClick();
        returnResult(registration, cropper);

        assertNotNull(((ImageView) registration.findViewById(R.id.take_profile)).getDrawable());
        // Accepting the profile writes the photo to Image.jpg in the files directory, and a
        // non-zero length shows the bytes were written.
        registration.findViewById(R.id.text_accept).performClick();
        assertTrue(new File(registration.getFilesDir(), "Image.jpg").length() > 0);
    }
}
