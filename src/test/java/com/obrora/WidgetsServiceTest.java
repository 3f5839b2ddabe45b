package com.obrora;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import app.account.SharedPreferenceData;
import app.util.AppUtils;
import io.id123.unionid.R;

@RunWith(RobolectricTestRunner.class)
public class WidgetsServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferenceData prefs = new SharedPreferenceData();

    /** Starts the service the way the app does and renders the views it pushes to the ID card widget. */
    private View placeWidgetAndRefresh() throws Exception {
        AppUtils.startWidgetsService(app);
        Intent started = shadowOf(app).getNextStartedService();
        WidgetsService service = Robolectric.buildService(WidgetsService.class, started).create().startCommand(0, 1).get();
        Field pushed = WidgetsService.class.getDeclaredField("idCardViews");
        pushed.setAccessible(true);
        return ((RemoteViews) pushed.get(service)).apply(app, new FrameLayout(app));
    }

    @Test
    public void signedInUserSeesTheChosenCardOnTheWidget() throws Exception {
        prefs.putString(app, "SUCCESS_DASHBOARD", "1");
        prefs.putString(app, "ID_CARD_WIDGETS_INSTITUTE_NAME", "Northfield University");
        prefs.putString(app, "ID_CARD_WIDGETS_CARD_NAME", "Student ID");
        prefs.putString(app, "ID_CARD_WIDGETS_PRIMARY_1", "Lee");

        View widget = placeWidgetAndRefresh();

        assertEquals("Northfield University", ((TextView) widget.findViewById(R.id.text_institute_name)).getText().toString());
        assertEquals("Student ID", ((TextView) widget.findViewById(R.id.text_card_name)).getText().toString());
        assertEquals(View.GONE, widget.findViewById(R.id.add_card_button).getVisibility());
    }

    @Test
    public void withoutACardTheWidgetOffersToAddOne() throws Exception {
        prefs.putString(app, "SUCCESS_DASHBOARD", "1");
        AppUtils.handleNoCards(app);
        shadowOf(app).getNextStartedService();

        View widget = placeWidgetAndRefresh();

        assertEquals(View.VISIBLE, widget.findViewById(R.id.add_card_button).getVisibility());
    }
}
