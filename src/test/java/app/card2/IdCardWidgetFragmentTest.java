/*
 * Checks the ID-card widget settings: which card feeds the widget, and whether the widget shows
 * the bar code. The test signs in, adds two cards on the backend, opens settings and finds list
 * rows by card title with row. Each choice should write a preference (ID_CARD_WIDGETS_CARD_ID or
 * ID_CARD_SHOW_BAR_CODE_ALLOW) and start WidgetsService, which widgetsRedrawn detects by draining
 * the application's queue of started services.
 */
package app.card2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.obrora.WidgetsService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import app.account.SharedPreferenceData;
import io.id123.unionid.BackendTest;
import io.id123.unionid.R;

/** The ID-card widget settings (the widget itself is issue 15's, see WidgetsServiceTest). */
public class IdCardWidgetFragmentTest extends BackendTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferenceData prefs = new SharedPreferenceData();

    private static View row(RecyclerView cards, String title) {
        // The list has no child rows until it is measured and laid out; only rows that fit in 1000
        // by 2000 pixels are searched.
        cards.measure(0, 0);
        cards.layout(0, 0, 1000, 2000);
        for (int i = 0; i < cards.getChildCount(); i++) {
            if (title.equals(((TextView) cards.getChildAt(i).findViewById(R.id.card_name)).getText().toString())) return cards.getChildAt(i);
        }
        throw new AssertionError("no card " + title);
    }

    /** Whether the widgets' service was started since the last look. */
    private boolean widgetsRedrawn() {
        boolean started = false;
        // Every queued service start is taken off the queue, so each call reports only starts
        // since the previous call; the or-assignment keeps true even when other services come
        // after.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            started |= WidgetsService.class.getName().equals(next.getComponent().getClassName());
        }
        return started;
    }

    @Test
    public void theCardPickedFeedsTheWidgetAndItsSettingShowsTheCode() {
        signIn("ana@example.com", "Ana", "Lee");
        addCard("ana@example.com", "RFC-MEM");
        String parentPass = addCard("ana@example.com", "HSD-PARENT");
        FragmentActivity host = openSettings();
        tap(host, R.id.id_card_table);
        // Called once and ignored to clear starts queued while opening the screen, so the later
        // checks see only what the pick and the toggle cause.
        widgetsRedrawn();
        RecyclerView cards = host.findViewById(R.id.recycler_view_widgets);
        assertEquals(2, cards.getAdapter().getItemCount());

        row(cards, "Harbor Parent Pass").findViewById(R.id.linear_card_name).performClick();
        // The row is looked up again after the click so the check reads the views as they are laid
        // out after the choice.
        assertEquals(View.VISIBLE, row(cards, "Harbor Parent Pass").findViewById(R.id.icon_right).getVisibility());
        assertEquals(View.INVISIBLE, row(cards, "Riverside Member").findViewById(R.id.icon_right).getVisibility());
        // The stored card id is the pass value addCard returned for the parent pass.
        assertEquals(parentPass, prefs.getString(app, "ID_CARD_WIDGETS_CARD_ID"));
        assertTrue(widgetsRedrawn());

        tap(host, R.id.table_widget_setting);
        assertTrue(host.getSupportFragmentManager().findFragmentById(R.id.FragmentContainer) instanceof WidgetSettingFragment);
        SwitchCompat showCode = host.findViewById(R.id.show_bar_code_toggle_button);
        // Reading the state first lets the check hold whichever default the toggle starts with.
        boolean before = showCode.isChecked();
        showCode.performClick();
        assertEquals(!before, prefs.getBoolean(app, "ID_CARD_SHOW_BAR_CODE_ALLOW"));
        assertTrue(widgetsRedrawn());
    }
}
