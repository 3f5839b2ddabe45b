package com.dorbedex.dorbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;

import org.robolectric.util.ReflectionHelpers;

import app.account.Card;
import app.account.SharedPreferenceData;
import app.card2.CardFeedbackTermsFragment;
import app.card2.CardInfoFragment;
import com.obmeren.view.BarCodeScannerActivity;
import io.id123.unionid.BackendTest;
import io.id123.unionid.R;

/** A card's page on the dashboard: its actions, offline window and open button (jobs 27-29). */
public class DashboardCardPageTest extends BackendTest {
    private final SharedPreferenceData prefs = new SharedPreferenceData();

    /** The signed-in user's dashboard once its one card's page is shown. */
    public static DashboardNativeActivity dashboardWithCard(String email, String templateId) {
        signIn(email, "Pat", "Quinn");
        addCard(email, templateId);
        DashboardNativeActivity dashboard = launchDashboard();
        await(() -> page(dashboard) != null);
        return dashboard;
    }

    /** The page of the first card (the pager's last page is the add-card page). */
    public static View page(DashboardNativeActivity dashboard) {
        ViewPager pager = dashboard.findViewById(R.id.view_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child.findViewById(R.id.no_added_card_layout).getVisibility() != View.VISIBLE) return child;
        }
        return null;
    }

    /** The screen on top of the dashboard. */
    static Fragment top(DashboardNativeActivity dashboard) {
        shadowOf(Looper.getMainLooper()).idle();
        return dashboard.getSupportFragmentManager().findFragmentById(R.id.FragmentContainer);
    }

    /** The front shows the card's fields, undimmed, and its photo flips to the enlarged photo; the details panel opens, and each action row opens its screen (card information with the fields, job 76). */
    @Test
    public void thePageActionsOpenTheirScreens() {
        signIn("pat@example.com", "Pat", "Quinn");
        server.setCardPhoto("us", "pat@example.com", addCard("pat@example.com", "RFC-MEM"), com.obrora.WidgetsServiceTest.photo());
        DashboardNativeActivity dashboard = launchDashboard();
        await(() -> page(dashboard) != null);
        View page = page(dashboard);
        TextView lastName = page.findViewById(R.id.value_first);
        assertEquals("Quinn", lastName.getText().toString());
        assertEquals(1f, lastName.getAlpha(), 0f);
        page.findViewById(R.id.profile_image).performClick();
        assertTrue(page.findViewById(R.id.dialog_photo_popup).isShown());

        page.findViewById(R.id.relData).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.relAdditional).getVisibility());

        page.findViewById(R.id.table_card_info).performClick();
        assertTrue(top(dashboard) instanceof CardInfoFragment);
        RecyclerView info = top(dashboard).requireView().findViewById(R.id.rv_confirmation_fields);
        info.measure(0, 0);
        info.layout(0, 0, 1000, 2000);
        assertEquals(View.GONE, info.getChildAt(0).findViewById(R.id.parent_linear_layout).getVisibility());  // the photo field is no text row
        assertEquals("Quinn", ((TextView) info.getChildAt(2).findViewById(R.id.value)).getText().toString());
        dashboard.getSupportFragmentManager().popBackStackImmediate();

        page.findViewById(R.id.table_give_feed_back).performClick();
        assertTrue(top(dashboard) instanceof CardFeedbackTermsFragment);
        dashboard.getSupportFragmentManager().popBackStackImmediate();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));  // sending data is offered a second after the start
        await(() -> { page.findViewById(R.id.table_send_data).performClick(); return shadowOf(dashboard).peekNextStartedActivity() != null; });
        assertEquals(BarCodeScannerActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }

    /** A card without its photo offers its completion link, the card's upload-photo page in the browser; the photo sent there completes the card at the next sync. */
    @Test
    public void theCompletionLinkTakesTheCardsPhoto() {
        DashboardNativeActivity dashboard = dashboardWithCard("lee@example.com", "NFU-STU");
        page(dashboard).findViewById(R.id.relative_parent_activate).performClick();
        Intent browser = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().contains("/upload-photo?cid="));
        String file = "--b\r\nContent-Disposition: form-data; name=\"photo\"; filename=\"me.png\"\r\n\r\n"
                + new String(com.obrora.WidgetsServiceTest.photo(), StandardCharsets.ISO_8859_1) + "\r\n--b--\r\n";
        assertEquals(200, browse(browser.getDataString(), "multipart/form-data; boundary=b", file.getBytes(StandardCharsets.ISO_8859_1)));

        InstrumentationRegistry.getInstrumentation().callActivityOnPause(dashboard);  // back from the browser: the dashboard syncs
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(dashboard);
        await(() -> ReflectionHelpers.<ArrayList<Card>>getField(dashboard, "cards").get(0).getCardDesign().getActions().getCompletionLinks() == null);
    }

    /** Once the last sync is older than the card's offline window, the card takes its offline design (checked every 5 s). */
    @Test
    public void aCardPastItsOfflineWindowTakesItsOfflineDesign() {
        DashboardNativeActivity dashboard = dashboardWithCard("rae@example.com", "RFC-MEM");
        synchronized (server) {  // offline: no sync gets through
            prefs.putString(dashboard, "CARD_LAST_SYNCED", String.valueOf(System.currentTimeMillis() / 1000 - 8 * 86400));
            page(dashboard).findViewById(R.id.table_card_info).performClick();  // the check runs on the dashboard once it is back on top
            top(dashboard);
            dashboard.getSupportFragmentManager().popBackStackImmediate();

            Card card = ReflectionHelpers.<ArrayList<Card>>getField(dashboard, "cards").get(0);
            await(() -> card.getCardDesign().isOfflineExpired());
            assertEquals("Inactive", card.getCardDesign().getLabelText());
        }
    }

    /** Delete card, confirmed, checks the user (check-user) and asks for unlink-card; the code screen's mailed code removes it. */
    @Test
    public void deletingACardGoesThroughTheMailedCode() {
        DashboardNativeActivity dashboard = dashboardWithCard("ted@example.com", "RFC-MEM");

        page(dashboard).findViewById(R.id.table_delete_card).performClick();
        DashboardNativeActivityTest.click(DashboardNativeActivityTest.latestAlert(), AlertDialog.BUTTON_POSITIVE);
        await(() -> shadowOf(dashboard).peekNextStartedActivity() != null);
        EmailVerifyCodeActivity code = started(dashboard, EmailVerifyCodeActivity.class);

        ((EditText) code.findViewById(R.id.verificationInput)).setText(server.lastCode("ted@example.com"));
        await(code::isFinishing);

        assertEquals(0, server.userState("us", "ted@example.com").getAsJsonArray("cards").size());
    }
}
