/*
 * Checks what the ID card widget shows by running WidgetsService in place of the system and
 * applying its RemoteViews into a plain FrameLayout. Some tests sign in and let the dashboard
 * sync, so the app fills the shared preferences the service reads. Others write those keys
 * directly and go through placeWidgetAndRefresh. runWidgetsServiceAsStarted runs the last
 * WidgetsService start the app queued. shown checks a view together with every ancestor, because a
 * visible child under a hidden parent does not show.
 */
package com.obrora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import androidx.recyclerview.widget.RecyclerView;

import com.dorbedex.dorbedex.DashboardNativeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

import app.account.SharedPreferenceData;
import app.util.AppUtils;
import app.util.IdentityCardDefaults;
import io.id123.unionid.BackendTest;
import io.id123.unionid.R;

public class WidgetsServiceTest extends BackendTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One preferences helper used to write the keys the service reads and to poll the keys the
     * sync writes.
     */
    private final SharedPreferenceData prefs = new SharedPreferenceData();

    /** Whether the view shows on the widget: it and every view above it are visible. */
    private static boolean shown(View view) {
        // Climbs parents while they are Views, stopping at the root the RemoteViews were applied
        // as; any step that is GONE or INVISIBLE makes the view count as hidden.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getVisibility() != View.VISIBLE) return false;
        }
        return true;
    }

    /** Starts the service the way the app does and renders the views it pushes to the ID card widget. */
    private View placeWidgetAndRefresh() {
        // startWidgetsService only queues the start on the shadow application; the service is then
        // run by hand.
        AppUtils.startWidgetsService(app);
        return render(runWidgetsServiceAsStarted());
    }

    /** Runs the last start of the widgets service that the app made, as the system would. */
    private WidgetsService runWidgetsServiceAsStarted() {
        Intent started = null;
        // Drains every queued service start and keeps the last one for WidgetsService, so older
        // starts and other services are skipped; started stays null if there was none.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (WidgetsService.class.getName().equals(next.getComponent().getClassName())) started = next;
        }
        // create, then startCommand with flags 0 and start id 1, as a first delivery of that
        // intent.
        return Robolectric.buildService(WidgetsService.class, started).create().startCommand(0, 1).get();
    }

    private View render(WidgetsService service) {
        // The RemoteViews from getIdCardViews are applied into a fresh FrameLayout parent, giving
        // a view tree that findViewById can query.
        return WidgetsService.getIdCardViews(service).apply(app, new FrameLayout(app));
    }

    public static byte[] photo() {
        try (ByteArrayOutputStream png = new ByteArrayOutputStream()) {
            // Encodes a blank 48 by 48 RGB image, all pixels zero, as PNG bytes to upload as a
            // card photo.
            ImageIO.write(new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB), "png", png);
            return png.toByteArray();
        } catch (IOException e) {
            // Rethrown unchecked so callers of photo need no throws clause.
            throw new UncheckedIOException(e);
        }
    }

    @Test
    public void afterTheSyncTheWidgetShowsTheUsersCardWithItsCodeAndPhoto() {
        String email = "ana.lee@northfield.example";
        signIn(email, "Ana", "Lee");
        new IdentityCardDefaults().apply(app, prefs);  // as the log-in screens leave it
        String cardId = addCard(email, "NFU-STU");
        // The photo is set on the backend for the card just added, before the dashboard syncs.
        server.setCardPhoto("us", email, cardId, photo());

        launchDashboard();
        // The sync stores the id of the card the widget is to show; the service runs only once
        // that key matches the new card.
        await(() -> cardId.equals(prefs.getString(app, "ID_CARD_WIDGETS_CARD_ID")));
        WidgetsService service = runWidgetsServiceAsStarted();
        // Rendering repeats until the photo view has a drawable, since the photo may load after
        // the service starts.
        await(() -> ((ImageView) render(service).findViewById(R.id.image_card_photo)).getDrawable() != null);

        View widget = render(service);
        assertEquals("Student ID", ((TextView) widget.findViewById(R.id.text_card_name)).getText().toString());
        assertEquals("Northfield University", ((TextView) widget.findViewById(R.id.text_institute_name)).getText().toString());
        assertEquals("Ana", ((TextView) widget.findViewById(R.id.text_name)).getText().toString());
        // The second field shows the last name.
        assertEquals("Lee", ((TextView) widget.findViewById(R.id.sec_id_value)).getText().toString());
        assertTrue(shown(widget.findViewById(R.id.widget_bar_code)));
        assertNotNull(((ImageView) widget.findViewById(R.id.widget_bar_code)).getDrawable());
        assertTrue(shown(widget.findViewById(R.id.image_card_photo)));
        // The photo must come from the uploaded image and not from the ph_square_frame placeholder
        // resource.
        assertNotEquals(R.drawable.ph_square_frame, shadowOf(((ImageView) widget.findViewById(R.id.image_card_photo)).getDrawable()).getCreatedFromResId());
    }

    /** Taps the row of this card title in the widget settings' card list. */
    private static void pick(RecyclerView cards, String title) {
        // measure(0, 0) is an UNSPECIFIED spec; with a fixed 1000 by 2000 layout the RecyclerView
        // binds rows whose titles can be read.
        cards.measure(0, 0);
        cards.layout(0, 0, 1000, 2000);
        for (int i = 0; i < cards.getChildCount(); i++) {
            View row = cards.getChildAt(i);
            // Every row whose title matches is clicked; a title missing from the list clicks
            // nothing.
            if (((TextView) row.findViewById(R.id.card_name)).getText().toString().equals(title)) row.performClick();
        }
        // Laid out again so the list reflects the click before the next pick.
        cards.measure(0, 0);
        cards.layout(0, 0, 1000, 2000);
    }

    @Test
    public void theCardPickedInTheWidgetSettingsShowsOnTheWidgetWithNothingLeftFromTheCardBefore() {
        String email = "cy.ortiz@northfield.example";
        signIn(email, "Cy", "Ortiz");
        new IdentityCardDefaults().apply(app, prefs);
        server.setCardPhoto("us", email, addCard(email, "NFU-STU"), photo());
        addCard(email, "HSD-PARENT");  // a card with no photo position
        DashboardNativeActivity dashboard = launchDashboard();
        // Waits only until some card id is stored, showing that the sync has chosen a widget card.
        await(() -> !prefs.getString(app, "ID_CARD_WIDGETS_CARD_ID").isEmpty());

        dashboard.findViewById(R.id.setting_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Opens the widget settings card list by way of the settings screen.
        dashboard.findViewById(R.id.id_card_table).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView cards = dashboard.findViewById(R.id.recycler_view_widgets);
        pick(cards, "Northfield Student ID");
        WidgetsService service = runWidgetsServiceAsStarted();
        await(() -> ((ImageView) render(service).findViewById(R.id.image_card_photo)).getDrawable() != null);
        assertEquals("Student ID", ((TextView) render(service).findViewById(R.id.text_card_name)).getText().toString());

        // The second pick is the card with no photo position: the widget must fall back to the
        // placeholder frame, not keep the earlier card's photo, while the bar code view stays
        // shown.
        pick(cards, "Harbor Parent Pass");
        View widget = render(runWidgetsServiceAsStarted());
        assertEquals("Parent Pass", ((TextView) widget.findViewById(R.id.text_card_name)).getText().toString());
        assertEquals("Cy", ((TextView) widget.findViewById(R.id.text_name)).getText().toString());
        assertEquals(R.drawable.ph_square_frame, shadowOf(((ImageView) widget.findViewById(R.id.image_card_photo)).getDrawable()).getCreatedFromResId());
        assertTrue(shown(widget.findViewById(R.id.widget_bar_code)));
    }

    @Test
    public void aSyncWithoutCardsTurnsTheWidgetToAddingOne() {
        signIn("ben.kim@northfield.example", "Ben", "Kim");
        prefs.putString(app, "ID_CARD_WIDGETS_CARD_NAME", "Student ID");  // a card the widget showed before

        launchDashboard();
        // The service runs once the sync has set ID_CARD_WIDGETS_NO_CARD to true.
        await(() -> prefs.getBoolean(app, "ID_CARD_WIDGETS_NO_CARD"));
        View widget = render(runWidgetsServiceAsStarted());

        // The add-card button is shown and the card name is hidden, although a card name is still
        // stored.
        assertTrue(shown(widget.findViewById(R.id.add_card_button)));
        assertFalse(shown(widget.findViewById(R.id.text_card_name)));
    }

    @Test
    public void aCardThatIsNotLiveShowsItsStateInsteadOfItsDetailsAndCode() {
        // No sync runs in this test; SUCCESS_DASHBOARD is written by hand, as in each test below
        // that sets keys directly.
        prefs.putString(app, "SUCCESS_DASHBOARD", "1");
        prefs.putBoolean(app, "ID_CARD_DEACTIVATED", false);
        // The expired text is set together with complete code data, so the assertions show that
        // the state text wins over both.
        prefs.putString(app, "ID_CARD_WIDGETS_EXPIRED_DEACTIVATED", "Expired");
        prefs.putString(app, "ID_CARD_WIDGETS_BARCODE_TYPE", "qrcode");
        prefs.putString(app, "ID_CARD_WIDGETS_BARCODE_ID", "S-1001");
        prefs.putString(app, "ID_CARD_WIDGETS_BARCODE", "c29tZQ==");

        View widget = placeWidgetAndRefresh();

        assertTrue(shown(widget.findViewById(R.id.text_expired)));
        assertEquals("Expired", ((TextView) widget.findViewById(R.id.text_expired)).getText().toString());
        assertFalse(shown(widget.findViewById(R.id.id_card_info)));
        assertFalse(shown(widget.findViewById(R.id.widget_qr_code)));
        assertFalse(shown(widget.findViewById(R.id.widget_bar_code)));
    }

    @Test
    public void theCodeTypeDecidesWhereTheCodeIsDrawnAndTheSettingHidesTheCodeArea() {
        prefs.putString(app, "SUCCESS_DASHBOARD", "1");
        prefs.putBoolean(app, "ID_CARD_DEACTIVATED", true);
        // The code area is allowed; the service is re-run below with only
        // ID_CARD_WIDGETS_BARCODE_TYPE changed each time.
        prefs.putBoolean(app, "ID_CARD_SHOW_BAR_CODE_ALLOW", true);
        prefs.putString(app, "ID_CARD_WIDGETS_BARCODE_ID", "S-1001");
        prefs.putString(app, "ID_CARD_WIDGETS_BARCODE", "c29tZQ==");

        prefs.putString(app, "ID_CARD_WIDGETS_BARCODE_TYPE", "qrcode");
        View widget = placeWidgetAndRefresh();
        // With qrcode the code goes into the QR view, which gets a drawable.
        assertTrue(shown(widget.findViewById(R.id.widget_qr_code)));
        assertNotNull(((ImageView) widget.findViewById(R.id.widget_qr_code)).getDrawable());
        assertFalse(shown(widget.findViewById(R.id.widget_bar_code)));

        prefs.putString(app, "ID_CARD_WIDGETS_BARCODE_TYPE", "code128");
        widget = placeWidgetAndRefresh();
        assertTrue(shown(widget.findViewById(R.id.widget_bar_code)));
        assertFalse(shown(widget.findViewById(R.id.widget_qr_code)));

        // ean8 brings up the placeholder view, while the bar code view is hidden.
        prefs.putString(app, "ID_CARD_WIDGETS_BARCODE_TYPE", "ean8");
        widget = placeWidgetAndRefresh();
        assertTrue(shown(widget.findViewById(R.id.widget_place_holder)));
        assertFalse(shown(widget.findViewById(R.id.widget_bar_code)));

        // With the setting off, the whole code area is hidden, here with the last type still
        // stored.
        prefs.putBoolean(app, "ID_CARD_SHOW_BAR_CODE_ALLOW", false);
        widget = placeWidgetAndRefresh();
        assertFalse(shown(widget.findViewById(R.id.relative_place_holder)));
    }

    @Test
    public void fieldsShowADateInTheCardsFormatAndTheTextNullAsBlank() {
        prefs.putString(app, "SUCCESS_DASHBOARD", "1");
        // The literal text null must show as an empty name.
        prefs.putString(app, "ID_CARD_WIDGETS_PRIMARY_1", "null");
        prefs.putString(app, "ID_CARD_WIDGETS_SEC_ID_LABEL", "Valid until");
        prefs.putString(app, "ID_CARD_WIDGETS_SEC_ID_TYPE", "date");
        prefs.putString(app, "ID_CARD_WIDGETS_SEC_ID_DATE_FORMAT", "yyyy/MM/dd");
        // A timestamp with time and offset; the stored yyyy/MM/dd format is applied to it, so only
        // the date shows.
        prefs.putString(app, "ID_CARD_WIDGETS_BARCODE_SEC_ID", "2030-06-15T12:00:00+0000");

        View widget = placeWidgetAndRefresh();

        assertEquals("", ((TextView) widget.findViewById(R.id.text_name)).getText().toString());
        assertEquals("Valid until", ((TextView) widget.findViewById(R.id.sec_id_label)).getText().toString());
        assertEquals("2030/06/15", ((TextView) widget.findViewById(R.id.sec_id_value)).getText().toString());
    }
}
