/*
 * Checks choosing a language in settings: English is shown and ticked first, and picking the
 * second entry saves "es" under LOCALE, finishes the settings host and starts the dashboard with
 * FLAG_ACTIVITY_CLEAR_TOP. The test then builds a dashboard from that very intent and checks that
 * its resources use Spanish and its settings menu label reads "Ajustes".
 */
package app.card2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dorbedex.dorbedex.DashboardNativeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.account.SharedPreferenceData;
import io.id123.unionid.BackendTest;
import io.id123.unionid.R;

/** The language, saved and applied by restarting the dashboard, which then shows Spanish. */
public class LanguageFragmentTest extends BackendTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aChosenLanguageIsSavedAndTheDashboardRestarts() {
        signIn("ana@example.com", "Ana", "Lee");
        FragmentActivity host = openSettings();
        assertEquals("English", ((TextView) host.findViewById(R.id.txt_selected)).getText().toString());
        tap(host, R.id.table_layout_language);
        RecyclerView languages = host.findViewById(R.id.recycler_view);
        // Measuring and laying out gives the list child rows to read; child 0 is English, the row
        // the tick is expected on before any choice.
        languages.measure(0, 0);
        languages.layout(0, 0, 1000, 2000);
        assertEquals(View.VISIBLE, languages.getChildAt(0).findViewById(R.id.icon_right).getVisibility());
        assertEquals(2, languages.getAdapter().getItemCount());  // English and Español, the languages the app has texts in

        languages.getChildAt(1).findViewById(R.id.linear_card_name).performClick();

        assertEquals("es", new SharedPreferenceData().getString(app, "LOCALE"));
        assertTrue(host.isFinishing());
        Intent restart = shadowOf(host).getNextStartedActivity();
        assertEquals(DashboardNativeActivity.class.getName(), restart.getComponent().getClassName());
        // Masking with the flag checks that this bit is set whatever other flags the intent
        // carries.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Building from the captured intent runs the restarted dashboard as the app would, after
        // the locale was saved.
        DashboardNativeActivity restarted = Robolectric.buildActivity(DashboardNativeActivity.class, restart).setup().get();
        assertEquals("es", restarted.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("Ajustes", ((TextView) restarted.findViewById(R.id.setting_menu_item)).getText().toString());
    }
}
