package com.obmeren.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.obmeren.camera.CameraSource;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import io.id123.unionid.BackendTest;
import io.id123.unionid.R;

/** The rules the identity exchange rests on, from the scanner as the settings' identity screen opens it (no card chosen). */
public class BarCodeScannerActivityTest extends BackendTest {
    private static int users;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void signedInWithCamera() {
        signIn("vera" + (++users) + "@example.com", "Vera", "Stone");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    /** Scans the value and opens the identity request screen the scanner starts. */
    private BarCodeScannerIdentityRequestActivity scanAndOpenRequest(String value) {
        Intent open = new Intent(app, BarCodeScannerActivity.class).putExtra("SCANNER_CARD_ID", "");
        ActivityController<BarCodeScannerActivity> scanner = Robolectric.buildActivity(BarCodeScannerActivity.class, open).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(CameraSource.scan(value));
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(scanner.get()).getNextStartedActivity()) != null);
        scanner.pause().stop();
        assertEquals(BarCodeScannerIdentityRequestActivity.class.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(BarCodeScannerIdentityRequestActivity.class, next[0]).setup().get();
    }

    private static String status(BarCodeScannerIdentityRequestActivity request) {
        return ((TextView) request.findViewById(R.id.request_status)).getText().toString();
    }

    @Test
    public void aRequestSignedWithAnotherKeyIsShownAsUnverified() {
        BarCodeScannerIdentityRequestActivity request = scanAndOpenRequest(server.forgedVerifierQr("us", "profile.first_name"));

        assertFalse(request.getIntent().getBooleanExtra("IS_FROM_VALID_SIGNATURE", true));
        assertEquals(request.getString(R.string.identity_request_unverified), status(request));
    }

    @Test
    public void aFailedKeyFetchDoesNotShowTheEarlierVerifiersRequest() {
        scanAndOpenRequest(server.verifierQr("us", "profile.first_name"));

        BarCodeScannerIdentityRequestActivity request = scanAndOpenRequest(server.regionApiBase("us") + "v02/verifier-key?request=gone");

        assertTrue(request.getIntent().getBooleanExtra("IS_FROM_OTHER_BAR_CODE_WITHOUT_JWT", false));
        assertEquals(request.getString(R.string.invalid_payload), status(request));
        assertEquals(View.GONE, request.findViewById(R.id.request_details_button).getVisibility());
    }

    @Test
    public void requestDetailsOpenInThePanelThatBackClosesAgain() {
        BarCodeScannerIdentityRequestActivity request = scanAndOpenRequest(server.verifierQr("us", "profile.first_name"));
        View panel = request.findViewById(R.id.linear_request_detail);
        assertEquals(View.GONE, panel.getVisibility());

        request.findViewById(R.id.request_details_button).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(request.getString(R.string.request_details), request.getSupportActionBar().getTitle().toString());

        request.onBackPressed();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(request.getString(R.string.request_identity), request.getSupportActionBar().getTitle().toString());
        assertFalse(request.isFinishing());
    }
}
