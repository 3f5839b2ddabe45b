/*
 * Exercises the identity exchange from scanning a verifier code to the request screen it opens,
 * against the test backend. Before each test a fresh numbered user signs in and the camera is
 * granted. scanAndOpenRequest starts the scanner with a given intent and passes the value to
 * CameraSource.scan. It then waits for the scanner to start the identity request screen, stops the
 * scanner and builds that screen from the same intent. rows lays out the request list at a fixed
 * size and reads each row's label and value, and status reads the status text, so the assertions
 * compare what a user would read.
 */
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

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dorbedex.dorbedex.DashboardNativeActivity;

import com.obmeren.camera.CameraSource;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import io.id123.unionid.BackendTest;
import io.id123.unionid.R;

/** The rules the identity exchange rests on, from the scanner as the settings' identity screen opens it (no card chosen). */
public class BarCodeScannerActivityTest extends BackendTest {
    /**
     * Bumped before each sign-in, so successive tests sign in under a new numbered address and not
     * a reused one.
     */
    private static int users;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void signedInWithCamera() {
        // Tests that need a named user call signIn again on top of this one.
        signIn("vera" + (++users) + "@example.com", "Vera", "Stone");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    /** Scans the value and opens the identity request screen the scanner starts. */
    private BarCodeScannerIdentityRequestActivity scanAndOpenRequest(String value) {
        // An empty SCANNER_CARD_ID is how the scanner is opened with no card chosen, as from the
        // settings' identity screen.
        return scanAndOpenRequest(new Intent(app, BarCodeScannerActivity.class).putExtra("SCANNER_CARD_ID", ""), value);
    }

    private BarCodeScannerIdentityRequestActivity scanAndOpenRequest(Intent open, String value) {
        ActivityController<BarCodeScannerActivity> scanner = Robolectric.buildActivity(BarCodeScannerActivity.class, open).setup();
        // One second of looper time lets the scanner finish starting before the value is
        // delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The test fails at once unless CameraSource.scan reports true for the value.
        assertTrue(CameraSource.scan(value));
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda hand the found intent back, since a lambda may
        // only capture effectively final locals.
        await(() -> (next[0] = shadowOf(scanner.get()).getNextStartedActivity()) != null);
        // The scanner is paused and stopped before the next screen is built, as when a new
        // activity covers it.
        scanner.pause().stop();
        assertEquals(BarCodeScannerIdentityRequestActivity.class.getName(), next[0].getComponent().getClassName());
        // The request screen is built from the exact intent the scanner started, so it sees the
        // extras the scanner set.
        return Robolectric.buildActivity(BarCodeScannerIdentityRequestActivity.class, next[0]).setup().get();
    }

    /** The rows the identity request screen lists: label and value, as the user reads them. */
    private static Map<String, String> rows(BarCodeScannerIdentityRequestActivity request) {
        RecyclerView list = request.findViewById(R.id.request_list);
        // Measuring and laying out at 1080 by 1920 makes the RecyclerView bind its rows; with no
        // layout it has no children to read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // LinkedHashMap keeps rows in screen order, though the Map.of comparisons in the tests
        // ignore order.
        Map<String, String> rows = new LinkedHashMap<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row's label and value become one entry; a repeated label keeps only its last
            // value.
            rows.put(((TextView) list.getChildAt(i).findViewById(R.id.text_key_of_request_details)).getText().toString(),
                    ((TextView) list.getChildAt(i).findViewById(R.id.text_value_of_request_details)).getText().toString());
        }
        return rows;
    }

    /** "send data" on a card page, a verifier's code; each requested item is listed with the value stored for it. */
    @Test
    public void sendDataFromACardPageListsEachRequestedItemWithItsValue() {
        // A named sign-in on top of the one from @Before, so the card added next belongs to this
        // user.
        signIn("ana.lee@northfield.example", "Ana", "Lee");
        String cardId = addCard("ana.lee@northfield.example", "NFU-STU");
        DashboardNativeActivity dashboard = launchDashboard();
        ViewPager pager = dashboard.findViewById(R.id.view_pager);
        // The pager must report exactly two pages before the test goes on.
        await(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        while (shadowOf(dashboard).getNextStartedActivity() != null) { }

        // The dashboard allows "send data" once its timer (1 s of real time after the sync) has run on the main thread.
        await(() -> {
            // Clicks send data on the page currently shown, repeating while await's condition is
            // false; peek leaves the started intent in place for the next line to take.
            pager.getChildAt(pager.getCurrentItem()).findViewById(R.id.fab_send_data).performClick();
            return shadowOf(dashboard).peekNextStartedActivity() != null;
        });
        Intent open = shadowOf(dashboard).getNextStartedActivity();
        // A card page passes its own card id to the scanner.
        assertEquals(cardId, open.getStringExtra("SCANNER_CARD_ID"));
        BarCodeScannerIdentityRequestActivity request = scanAndOpenRequest(open,
                server.verifierQr("us", "profile.first_name", "card.Student ID", "card.Program"));

        assertEquals(request.getString(R.string.identity_request_ready), status(request));
        // Each requested item, profile or card, appears under its label with the stored value.
        assertEquals(Map.of("First Name:", "Ana", "Student ID:", "S1001", "Program:", "Biology"), rows(request));
    }

    /** From the settings' identity screen no card is chosen: profile items are answered, card items count as not stored. */
    @Test
    public void fromTheIdentityScreenInSettingsCardItemsCountAsNotStored() {
        signIn("ben.kim@northfield.example", "Ben", "Kim");
        addCard("ben.kim@northfield.example", "NFU-STU");
        DashboardNativeActivity dashboard = launchDashboard();
        ViewPager pager = dashboard.findViewById(R.id.view_pager);
        await(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);
        while (shadowOf(dashboard).getNextStartedActivity() != null) { }

        // Settings, then its identity screen, then the scan button; each idle runs the fragment
        // change the click before it posted.
        dashboard.findViewById(R.id.setting_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dashboard.findViewById(R.id.identity_table).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dashboard.findViewById(R.id.scan_button).performClick();
        Intent open = shadowOf(dashboard).getNextStartedActivity();
        // From this path the scanner receives an empty card id.
        assertEquals("", open.getStringExtra("SCANNER_CARD_ID"));
        BarCodeScannerIdentityRequestActivity request = scanAndOpenRequest(open, server.verifierQr("us", "profile.first_name", "card.Student ID"));

        assertEquals(request.getString(R.string.identity_request_incomplete), status(request));
        // The card item shows N/A, alongside the incomplete status asserted above.
        assertEquals(Map.of("First Name:", "Ben", "Student ID:", "N/A"), rows(request));
    }

    private static String status(BarCodeScannerIdentityRequestActivity request) {
        return ((TextView) request.findViewById(R.id.request_status)).getText().toString();
    }

    @Test
    public void aRequestSignedWithAnotherKeyIsShownAsUnverified() {
        BarCodeScannerIdentityRequestActivity request = scanAndOpenRequest(server.forgedVerifierQr("us", "profile.first_name"));

        // The extra defaults to true here, so only an explicit false set by the scanner passes.
        assertFalse(request.getIntent().getBooleanExtra("IS_FROM_VALID_SIGNATURE", true));
        assertEquals(request.getString(R.string.identity_request_unverified), status(request));
    }

    @Test
    public void aCodeThatHoldsNoLinkIsNotTakenForARequest() {
        // A plain text value with no link in it.
        BarCodeScannerIdentityRequestActivity request = scanAndOpenRequest("MEMBER 0042");

        // The flag defaults to false, so the test passes only if the scanner set it.
        assertTrue(request.getIntent().getBooleanExtra("IS_FROM_OTHER_BAR_CODE_WITHOUT_JWT", false));
        assertEquals(request.getString(R.string.invalid_payload), status(request));
    }

    @Test
    public void aFailedKeyFetchDoesNotShowTheEarlierVerifiersRequest() {
        // A first, good scan leaves an earlier verifier's request behind.
        scanAndOpenRequest(server.verifierQr("us", "profile.first_name"));

        // The second code is a verifier-key link on the region API whose key fetch fails.
        BarCodeScannerIdentityRequestActivity request = scanAndOpenRequest(server.regionApiBase("us") + "v02/verifier-key?request=gone");

        assertTrue(request.getIntent().getBooleanExtra("IS_FROM_OTHER_BAR_CODE_WITHOUT_JWT", false));
        assertEquals(request.getString(R.string.invalid_payload), status(request));
        // The details button stays hidden, so nothing of the first request can be opened.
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

        // Back first closes the details panel and restores the title; the screen itself stays
        // open.
        request.onBackPressed();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(request.getString(R.string.request_identity), request.getSupportActionBar().getTitle().toString());
        assertFalse(request.isFinishing());
    }
}
