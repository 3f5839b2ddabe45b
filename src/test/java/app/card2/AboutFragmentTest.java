/*
 * Drives the settings screen in Robolectric as a signed-in user, through signIn, openSettings and
 * tap from the BackendTest base. The tests open the about page and, from it, each info row,
 * checking that the row's screen in the fragment container is a WebPageFragment. The helpers work
 * in sequence: openAbout taps the about row, page taps a row and returns the shown view, and back
 * pops that screen so the about rows are reachable for the next tap. Each test signs in first with
 * its own e-mail.
 */
package app.card2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;


import org.junit.Test;

import app.util.AppUtils;
import io.id123.unionid.BackendTest;
import io.id123.unionid.R;

/** The about page and the info pages that it and the card screens open. */
public class AboutFragmentTest extends BackendTest {

    /** The about page, as the settings' about row opens it. */
    private FragmentActivity openAbout() {
        FragmentActivity host = openSettings();
        tap(host, R.id.table_about_id123);
        return host;
    }

    /**
     * Fails the test unless the tapped row put a WebPageFragment in the container, and returns its
     * view so callers can read headers and press buttons.
     */
    private static View page(FragmentActivity host, int row) {
        tap(host, row);
        Fragment shown = host.getSupportFragmentManager().findFragmentById(R.id.FragmentContainer);
        assertTrue(shown instanceof WebPageFragment);
        return shown.getView();
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static void back(FragmentActivity host) {
        // popBackStackImmediate pops synchronously, so the next tap finds the about page's rows
        // without idling the looper.
        host.getSupportFragmentManager().popBackStackImmediate();
    }

    @Test
    public void theAboutPageShowsTheAppAndOpensItsInfoPages() {
        signIn("ana@example.com", "Ana", "Lee");
        FragmentActivity host = openAbout();
        // The version line belongs to the about page itself, so it is read from the activity's
        // content view rather than from a pushed page.
        assertEquals(AppUtils.getAppVersionString(host, true), text(host.findViewById(android.R.id.content), R.id.version_code_name));

        View about = page(host, R.id.about_table);
        assertEquals(host.getString(R.string.about_us), text(about, R.id.header_text));
        about.findViewById(R.id.text_review_read).performClick();
        // getNextStartedActivity returns the intent the click started, so its data is the link
        // opened outside the app.
        assertEquals("https://vendor.example/app/about-us", shadowOf(host).getNextStartedActivity().getDataString());
        back(host);

        assertEquals(host.getString(R.string.privacy), text(page(host, R.id.privacy_policy_table), R.id.header_text));
        back(host);
        assertEquals(host.getString(R.string.terms), text(page(host, R.id.legal_table), R.id.header_text));
        back(host);

        String sales = shadowOf((WebView) page(host, R.id.contact_table).findViewById(R.id.web_view_iDee_info)).getLastLoadedUrl();
        // The pattern requires ut and dt to be non-empty and free of ? and &, so any token value
        // passes but a missing one fails; the URL itself is the failure message.
        assertTrue(sales, sales.matches("https://vendor\\.example/app/contact-sales\\?ut=[^?&]+&dt=[^?&]+&app=YOUR_APP_ID"));
        back(host);

        View contact = page(host, R.id.email_us_table);
        assertEquals(View.VISIBLE, contact.findViewById(R.id.contact_us_layout).getVisibility());
        contact.findViewById(R.id.table_app_support).performClick();
        Intent support = shadowOf(host).getNextStartedActivity();
        assertEquals("https://www.vendor.example/contact/support", support.getDataString());
    }

    @Test
    public void signedInTheDirectoryRowsGiveWayToClearingTheCache() {
        signIn("bea@example.com", "Bea", "Lee");
        FragmentActivity host = openAbout();

        assertEquals(View.GONE, host.findViewById(R.id.request_add_table).getVisibility());
        assertEquals(View.GONE, host.findViewById(R.id.search_for_institution).getVisibility());
        assertEquals(View.VISIBLE, host.findViewById(R.id.clear_card_cache_table).getVisibility());
        // The app-stats row opens its own fragment rather than a WebPageFragment, so page cannot
        // be used for it.
        tap(host, R.id.table_app_stats);
        assertTrue(host.getSupportFragmentManager().findFragmentById(R.id.FragmentContainer) instanceof AppStatsFragment);
    }

    @Test
    public void learnMoreExplainsTheCardsIssuanceType() {
        signIn("cal@example.com", "Cal", "Lee");
        FragmentActivity host = openSettings();  // the card screens that open it are shown where the settings are

        // The issuance type is passed under its extra key. Idling the main looper lets the
        // fragment transaction run before its views are looked up.
        AppUtils.openFragmentWithExtra(new LearnMoreFragment(), host, LearnMoreFragment.TAG, new Bundle(), "CARD_ISSUANCE_TYPE", "institution-issued");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(host.getString(R.string.institution_issued_note), ((TextView) host.findViewById(R.id.tv_note)).getText().toString());
        assertEquals(View.VISIBLE, host.findViewById(R.id.web_view).getVisibility());
    }
}
