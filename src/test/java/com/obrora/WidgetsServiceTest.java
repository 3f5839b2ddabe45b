package com.obrora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.account.SharedPreferenceData;
import app.util.AppUtils;
import io.id123.unionid.R;

@RunWith(RobolectricTestRunner.class)
public class WidgetsServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferenceData prefs = new SharedPreferenceData();

    /** Starts the service the way the app does and renders the views it pushes to the ID card widget. */
    static View placeWidgetAndRefresh(Application app) {
        AppUtils.startWidgetsService(app);
        Intent started = shadowOf(app).getNextStartedService();
        WidgetsService service = Robolectric.buildService(WidgetsService.class, started).create().startCommand(0, 1).get();
        return WidgetsService.getIdCardViews(service).apply(app, new FrameLayout(app));
    }

    /** Whether the view shows on the widget: it and every view above it are visible. */
    static boolean shown(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getVisibility() != View.VISIBLE) return false;
        }
        return true;
    }

    private View placeWidgetAndRefresh() {
        return placeWidgetAndRefresh(app);
    }

    @Test
    public void signedInUserSeesTheChosenCardOnTheWidget() {
        prefs.putString(app, "SUCCESS_DASHBOARD", "1");
        prefs.putString(app, "ID_CARD_WIDGETS_INSTITUTE_NAME", "Northfield University");
        prefs.putString(app, "ID_CARD_WIDGETS_CARD_NAME", "Student ID");
        prefs.putString(app, "ID_CARD_WIDGETS_PRIMARY_1", "Lee");

        View widget = placeWidgetAndRefresh();

        assertEquals("Northfield University", ((TextView) widget.findViewById(R.id.text_institute_name)).getText().toString());
        assertEquals("Student ID", ((TextView) widget.findViewById(R.id.text_card_name)).getText().toString());
        assertTrue(shown(widget.findViewById(R.id.text_card_name)));
        assertFalse(shown(widget.findViewById(R.id.add_card_button)));
    }

    @Test
    public void withoutACardTheWidgetOffersToAddOne() {
        prefs.putString(app, "SUCCESS_DASHBOARD", "1");
        prefs.putString(app, "ID_CARD_WIDGETS_CARD_NAME", "Student ID");
        AppUtils.handleNoCards(app);
        shadowOf(app).getNextStartedService();

        View widget = placeWidgetAndRefresh();

        assertTrue(shown(widget.findViewById(R.id.add_card_button)));
        assertFalse(shown(widget.findViewById(R.id.text_card_name)));
    }

    @Test
    public void aCardThatIsNotLiveShowsItsStateInsteadOfItsDetailsAndCode() {
        prefs.putString(app, "SUCCESS_DASHBOARD", "1");
        prefs.putBoolean(app, "ID_CARD_DEACTIVATED", false);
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
        prefs.putBoolean(app, "ID_CARD_SHOW_BAR_CODE_ALLOW", true);
        prefs.putString(app, "ID_CARD_WIDGETS_BARCODE_ID", "S-1001");
        prefs.putString(app, "ID_CARD_WIDGETS_BARCODE", "c29tZQ==");

        prefs.putString(app, "ID_CARD_WIDGETS_BARCODE_TYPE", "qrcode");
        View widget = placeWidgetAndRefresh();
        assertTrue(shown(widget.findViewById(R.id.widget_qr_code)));
        assertNotNull(((ImageView) widget.findViewById(R.id.widget_qr_code)).getDrawable());
        assertFalse(shown(widget.findViewById(R.id.widget_bar_code)));

        prefs.putString(app, "ID_CARD_WIDGETS_BARCODE_TYPE", "code128");
        widget = placeWidgetAndRefresh();
        assertTrue(shown(widget.findViewById(R.id.widget_bar_code)));
        assertFalse(shown(widget.findViewById(R.id.widget_qr_code)));

        prefs.putString(app, "ID_CARD_WIDGETS_BARCODE_TYPE", "ean8");
        widget = placeWidgetAndRefresh();
        assertTrue(shown(widget.findViewById(R.id.widget_place_holder)));
        assertFalse(shown(widget.findViewById(R.id.widget_bar_code)));

        prefs.putBoolean(app, "ID_CARD_SHOW_BAR_CODE_ALLOW", false);
        widget = placeWidgetAndRefresh();
        assertFalse(shown(widget.findViewById(R.id.relative_place_holder)));
    }

    @Test
    public void fieldsShowADateInTheCardsFormatAndTheTextNullAsBlank() {
        prefs.putString(app, "SUCCESS_DASHBOARD", "1");
        prefs.putString(app, "ID_CARD_WIDGETS_PRIMARY_1", "null");
        prefs.putString(app, "ID_CARD_WIDGETS_SEC_ID_LABEL", "Valid until");
        prefs.putString(app, "ID_CARD_WIDGETS_SEC_ID_TYPE", "date");
        prefs.putString(app, "ID_CARD_WIDGETS_SEC_ID_DATE_FORMAT", "yyyy/MM/dd");
        prefs.putString(app, "ID_CARD_WIDGETS_BARCODE_SEC_ID", "2030-06-15T12:00:00+0000");

        View widget = placeWidgetAndRefresh();

        assertEquals("", ((TextView) widget.findViewById(R.id.text_name)).getText().toString());
        assertEquals("Valid until", ((TextView) widget.findViewById(R.id.sec_id_label)).getText().toString());
        assertEquals("2030/06/15", ((TextView) widget.findViewById(R.id.sec_id_value)).getText().toString());
    }
}
