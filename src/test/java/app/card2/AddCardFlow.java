package app.card2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dorbedex.dorbedex.DashboardNativeActivity;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.id123.unionid.BackendTest;
import io.id123.unionid.R;

/** The add-card screens as a signed-in user reaches them: the dashboard's add-card row, the directory, the card steps. */
abstract class AddCardFlow extends BackendTest {
    protected DashboardNativeActivity dashboard;

    /** The screen in the dashboard's fragment container. */
    protected Fragment screen() {
        return dashboard.getSupportFragmentManager().findFragmentById(R.id.FragmentContainer);
    }

    /** Waits until the screen after this one shows (a step opens on the server's answer). */
    protected Fragment after(Fragment shown) {
        await(() -> screen() != shown && screen() != null && screen().getView() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return screen();
    }

    /** Signs the user in, opens the dashboard and taps its add-card row: the directory search. */
    protected Fragment openSearch(String user) {
        signIn(user, "Ana", "Lee");
        dashboard = launchDashboard();
        dashboard.findViewById(R.id.linear_add_card_top).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return screen();
    }

    /** Searches the directory by name from the search screen; the results once the first page has come. */
    protected Fragment search(Fragment search, String name) {
        ((EditText) search.getView().findViewById(R.id.organization_input)).setText(name);
        search.getView().findViewById(R.id.search_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment results = screen();
        await(() -> found(results) > 0 || results.getView().findViewById(R.id.no_institute_linear).getVisibility() == View.VISIBLE);
        return results;
    }

    protected static ListView organisations(Fragment results) {
        return results.getView().findViewById(R.id.organisation_list_view);
    }

    /** How many organisations the results list (its footer, the suggestion, aside). */
    protected static int found(Fragment results) {
        ListView list = organisations(results);
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    /** Taps the organisation in this row of the results. */
    protected Fragment pick(Fragment results, int row) {
        ListView list = organisations(results);
        list.getAdapter().getView(row, null, list).findViewById(R.id.linear_org_parent).performClick();
        return after(results);
    }

    /** Signs in, searches the directory by name from the dashboard and picks the first organisation found. */
    protected Fragment pickOrganisation(String user, String name) {
        return pick(search(openSearch(user), name), 0);
    }

    /** Picks the card template of this name in the template list. */
    protected Fragment pickTemplate(Fragment templates, String name) {
        RecyclerView rows = templates.getView().findViewById(R.id.recycler_view);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (name.contentEquals(((TextView) rows.getChildAt(i).findViewById(R.id.tv_card_name)).getText())) {
                rows.getChildAt(i).performClick();
                return after(templates);
            }
        }
        throw new AssertionError("no template " + name);
    }

    /** The shown rows of a card form, in order. */
    protected static List<View> rows(Fragment form, int list) {
        RecyclerView rows = form.getView().findViewById(list);
        List<View> shown = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) if (rows.getChildAt(i).getVisibility() == View.VISIBLE) shown.add(rows.getChildAt(i));
        return shown;
    }

    /** Types into the shown rows of a card form, in order (null leaves a row as it is). */
    protected static void type(Fragment form, int list, String... values) {
        List<View> shown = rows(form, list);
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) ((EditText) shown.get(i).findViewById(R.id.edit_text_input)).setText(values[i]);
        }
    }

    /** The message of the dialog shown now; its OK button is pressed. */
    protected static String answerDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return message;
    }
}
