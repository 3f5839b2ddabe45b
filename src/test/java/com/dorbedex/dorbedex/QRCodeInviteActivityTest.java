/*
 * Checks what the invite QR scanner does with a scanned code when it is opened from the welcome
 * screen. An invitation link is reopened as an ACTION_VIEW intent that resolves to
 * LinkDispatcherActivity. Any other text goes to the identity request screen, flagged as a code
 * without a JWT. A refused camera permission ends in an explanation dialog. Before each test,
 * Robolectric is set to reject intents that no installed activity handles. openScannerFromWelcome
 * performs the real tap on the welcome screen and advances the clock, so CameraSource.scan can
 * then feed in a code.
 */
package com.dorbedex.dorbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.obmeren.camera.CameraSource;
import com.obmeren.view.BarCodeScannerIdentityRequestActivity;
import com.zalraro.LinkDispatcherActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import io.id123.unionid.BackendTest;
import io.id123.unionid.R;

public class QRCodeInviteActivityTest extends BackendTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startActivitiesOnlyWhereADeviceWould() {
        // A device throws when no installed activity takes an intent; the scanner relies on that.
        shadowOf(app).checkActivities(true);
    }

    /** The welcome screen's "scan QR" row, as a signed-out user taps it; the camera runs a second after the screen opens. */
    private QRCodeInviteActivity openScannerFromWelcome() {
        WelcomeAddIdCard welcome = Robolectric.buildActivity(WelcomeAddIdCard.class).setup().get();
        // Drains the intents the welcome screen started on its own, so the next intent read is the
        // one the tap causes.
        while (shadowOf(welcome).getNextStartedActivity() != null) { }
        welcome.findViewById(R.id.relative_scan_qr).performClick();
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(QRCodeInviteActivity.class.getName(), next.getComponent().getClassName());
        QRCodeInviteActivity scanner = Robolectric.buildActivity(QRCodeInviteActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return scanner;
    }

    @Test
    public void aScannedCardInvitationOpensAsTheAppsDeepLink() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        QRCodeInviteActivity scanner = openScannerFromWelcome();
        // The test backend creates the invitation and returns the text the scanned code carries.
        String invitation = server.addInvitation("us", "dana@example.com", "HSD", "HSD-PARENT");

        assertTrue(CameraSource.scan(invitation));
        shadowOf(Looper.getMainLooper()).idle();

        Intent opened = shadowOf(scanner).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(invitation, opened.getDataString());
        // Resolving the intent through the package manager shows that the app's own dispatcher
        // takes this link, rather than just any VIEW handler.
        assertEquals(LinkDispatcherActivity.class.getName(),
                app.getPackageManager().resolveActivity(opened, 0).activityInfo.name);
        // Once the link is handed on, the scanner closes itself.
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void aCodeThatIsNoLinkGoesToTheIdentityRequestScreen() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        QRCodeInviteActivity scanner = openScannerFromWelcome();

        // Plain text that is not a link, so it cannot be handled as an invitation.
        assertTrue(CameraSource.scan("MEMBER 0042"));
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(scanner).getNextStartedActivity();
        assertEquals(BarCodeScannerIdentityRequestActivity.class.getName(), next.getComponent().getClassName());
        // The flag tells the identity request screen that the code had no JWT. That screen then
        // shows the invalid_payload status, checked below.
        assertTrue(next.getBooleanExtra("IS_FROM_OTHER_BAR_CODE_WITHOUT_JWT", false));
        BarCodeScannerIdentityRequestActivity request = Robolectric.buildActivity(BarCodeScannerIdentityRequestActivity.class, next).setup().get();
        assertEquals(request.getString(R.string.invalid_payload), ((TextView) request.findViewById(R.id.request_status)).getText().toString());
    }

    @Test
    public void aRefusedCameraPermissionShowsWhyTheScannerNeedsIt() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        QRCodeInviteActivity scanner = openScannerFromWelcome();
        // With the permission denied, the scanner asks for the camera with request code 8. The
        // test then delivers the denial itself with that same code.
        assertEquals(8, shadowOf(scanner).getLastRequestedPermission().requestCode);

        scanner.onRequestPermissionsResult(8, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});

        // The message is read through the platform id android.R.id.message, which AlertDialog uses
        // for its message text.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(scanner.getString(R.string.here_needs_camera_scanner_permission), message.getText().toString());
    }
}
