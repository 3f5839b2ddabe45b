/*
 * Checks that the barcode scanner opens the offline screen when the network goes away. The scanner
 * is opened with camera permission and fed a code, and every intent it has started is drained. A
 * connectivity broadcast is then sent twice: once while a network is still active, and once after
 * the active network is cleared. Only the second broadcast may start NoInternetConnectionActivity,
 * and it must carry a "disconnected" status. That intent is then built into the offline screen to
 * check the toolbar title it shows.
 */
package com.dorbedex.dorbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.appcompat.widget.Toolbar;

import com.obmeren.camera.CameraSource;
import com.obmeren.view.BarCodeScannerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import io.id123.unionid.BackendTest;
import io.id123.unionid.R;

public class NoInternetConnectionActivityTest extends BackendTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void losingTheNetworkWhileScanningShowsTheOfflineScreenWithTheScannersTitle() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Intent scanner = new Intent(app, BarCodeScannerActivity.class).putExtra("SCANNER_CARD_ID", "");
        BarCodeScannerActivity activity = Robolectric.buildActivity(BarCodeScannerActivity.class, scanner).setup().get();
        // Advances the main looper one second, so work the scanner posts with a delay has run
        // before a code is fed in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(CameraSource.scan("not a card"));
        shadowOf(Looper.getMainLooper()).idle();
        // Drains every intent started so far, including whatever the scanned text opened, so the
        // later null and class checks see only what the broadcasts cause.
        while (shadowOf(app).getNextStartedActivity() != null) { }

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("still online: nothing opens", shadowOf(app).getNextStartedActivity());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The first broadcast ran with the shadow's default network in place. With no active
        // network, this one should read as a disconnection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        Intent offline = shadowOf(app).getNextStartedActivity();
        assertEquals(NoInternetConnectionActivity.class.getName(), offline.getComponent().getClassName());
        assertEquals("disconnected", offline.getStringExtra("CONNECTION_STATUS"));
        NoInternetConnectionActivity screen = Robolectric.buildActivity(NoInternetConnectionActivity.class, offline).setup().get();
        // The offline screen takes its toolbar title from the screen that lost the network, here
        // the scanner's string resource.
        assertEquals(app.getString(R.string.barcode_scanner), ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
    }
}
