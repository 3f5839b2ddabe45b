package app.card2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static com.dorbedex.dorbedex.DashboardCardPageTest.page;

import app.account.SharedPreferenceData;
import com.dorbedex.dorbedex.DashboardNativeActivity;

import io.id123.unionid.R;

/** Jobs 74–76: an issued card's detail, open card and information screens, as the dashboard opens them. */
public class CardDetailTest extends AddCardFlow {
    private static String text(Fragment shown, int id) {
        return ((TextView) shown.requireView().findViewById(id)).getText().toString();
    }

    /** Jobs 54 and 74: My Cards lists the synced card and opens its detail; its terms link opens the terms stored for the card (job 66), its edit button the card's form, whose summary shows the change. */
    @Test
    public void theCardDetailShowsTheCardAndItsEditButtonOpensTheForm() {
        signIn("pat@example.com", "Pat", "Quinn");
        addCard("pat@example.com", "RFC-MEM");
        dashboard = openSettings();
        tap(dashboard, R.id.table_my_cards);
        RecyclerView cards = screen().requireView().findViewById(R.id.recycler_view);
        cards.measure(0, 0);
        cards.layout(0, 0, 1000, 2000);
        assertEquals(1, cards.getAdapter().getItemCount());
        assertEquals("Riverside Fitness Club", ((TextView) cards.getChildAt(0).findViewById(R.id.institute_name)).getText().toString());
        tap(dashboard, R.id.root_layout);
        Fragment detail = screen();
        assertEquals("Riverside Fitness Club", text(detail, R.id.institute_name));
        assertEquals("Membership Card", text(detail, R.id.card_name));

        detail.requireView().findViewById(R.id.tv_terms).performClick();
        Intent browser = shadowOf(dashboard).getNextStartedActivity();
        assertTrue(browser.getDataString(), browser.getDataString().startsWith(server.regionWebBase("us") + "/terms/RFC-MEM?app="));

        detail.requireView().findViewById(R.id.edit_button).performClick();
        Fragment form = after(detail);
        assertTrue(form instanceof CardEditFragment);
        assertEquals("Pat", ((TextView) rows(form, R.id.rv_confirmation_fields).get(0).findViewById(R.id.edit_text_input)).getText().toString());
        type(form, R.id.rv_confirmation_fields, "Patty");
        form.requireView().findViewById(R.id.next_button).performClick();
        assertEquals("Patty", ((TextView) rows(after(form), R.id.rv_confirmation_fields).get(0).findViewById(R.id.tv_field_value)).getText().toString());
    }

    /** Jobs 29 and 75: the dashboard's open-card button opens the card's page; its edit row starts the card's update (issue-card "initialize") and opens its form. */
    @Test
    public void theOpenCardsEditRowOpensTheCardsForm() {
        signIn("sam@example.com", "Sam", "Quinn");
        addCard("sam@example.com", "RFC-MEM");
        dashboard = launchDashboard();
        await(() -> page(dashboard) != null);
        tap(dashboard, R.id.button_open_card);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));  // the card is bound a second later
        Fragment open = screen();
        assertTrue(open instanceof CardDetailFragment3);
        View page = ((androidx.viewpager.widget.ViewPager) open.requireView().findViewById(R.id.view_pager)).getChildAt(0);

        page.findViewById(R.id.table_edit_card).performClick();
        Fragment form = after(open);
        assertTrue(form instanceof CardEditFragment);
        assertEquals("Sam", ((TextView) rows(form, R.id.rv_confirmation_fields).get(0).findViewById(R.id.edit_text_input)).getText().toString());
    }

    /** The open card (CardDetailFragment3) of a new user's self-issued card, as the dashboard's open-card button shows it. */
    private ActivityController<DashboardNativeActivity> openCard(String email, String firstName) {
        signIn(email, firstName, "Quinn");
        cardId = addCard(email, "RFC-MEM");
        ActivityController<DashboardNativeActivity> app = Robolectric.buildActivity(DashboardNativeActivity.class, launch()).setup();
        dashboard = app.get();
        await(() -> page(dashboard) != null);
        tap(dashboard, R.id.button_open_card);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));  // the card is bound a second later
        return app;
    }

    private String cardId;

    /** The user comes back to the open card, whose sync now answers app.native false: the web card (CardCreationFragment). */
    private Fragment webCard(ActivityController<DashboardNativeActivity> app) {
        server.setNativeCard(false);
        try {
            app.pause().resume();
            await(() -> screen() instanceof CardCreationFragment && screen().getView() != null);
        } finally {
            server.setNativeCard(true);
        }
        return screen();
    }

    /** With cards shown on the web (the sync's app.native false), the open card reloads as the card's page; its edit menu opens the card's form (get-card-info). */
    @Test
    public void theWebCardShowsTheCardsPageAndItsEditMenuOpensTheForm() {
        Fragment web = webCard(openCard("lou@example.com", "Lou"));
        String url = shadowOf((WebView) web.requireView().findViewById(R.id.web_view_card_create)).getLastLoadedUrl();
        SharedPreferenceData prefs = new SharedPreferenceData();
        assertEquals(server.regionWebBase("us") + "/card?cid=" + cardId + "&ut=" + prefs.getPrefString(dashboard, "USER_TOKEN")
                + "&dt=" + prefs.getPrefString(dashboard, "DEVICE_TOKEN"), url);

        shadowOf(dashboard).clickMenuItem(R.id.edit_card);
        Fragment form = after(web);
        assertTrue(String.valueOf(form), form instanceof CardDetailFillFormFragment);
        assertEquals("Lou", ((TextView) rows(form, R.id.card_detail_list_view).get(0).findViewById(R.id.edit_text_input)).getText().toString());
    }

    /**
     * Help offers the card's feedback form only when opened from a screen titled "Edit Card" (with a feedback
     * link), "Card Feedback" or nothing, as it reads the title it replaces: not from the open card (titled with the
     * user's name), but from the card's form, where the link opens the card's feedback page (job 66).
     */
    @Test
    public void helpOffersTheFeedbackFormFromTheCardsForm() {
        ActivityController<DashboardNativeActivity> app = openCard("max@example.com", "Max");
        shadowOf(dashboard).clickMenuItem(R.id.get_help);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Email support Support Info", text(screen(), R.id.email_support_link));
        dashboard.getSupportFragmentManager().popBackStackImmediate();

        Fragment web = webCard(app);
        shadowOf(dashboard).clickMenuItem(R.id.edit_card);
        Fragment form = after(web);
        form.requireView().findViewById(R.id.help_icon).performClick();
        Fragment help = after(form);
        TextView links = help.requireView().findViewById(R.id.email_support_link);
        assertEquals("Email support Support Info or fill out this form", links.getText().toString());
        android.text.Spanned spanned = (android.text.Spanned) links.getText();
        android.text.style.ClickableSpan[] spans = spanned.getSpans(0, spanned.length(), android.text.style.ClickableSpan.class);
        spans[spans.length - 1].onClick(links);  // "fill out this form"
        Fragment feedback = after(help);
        String url = shadowOf((WebView) feedback.requireView().findViewById(R.id.web_view_feedback_terms)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.regionWebBase("us") + "/feedback?cid=" + cardId + "&lastupdated=")
                && url.contains("&ut=" + new SharedPreferenceData().getPrefString(dashboard, "USER_TOKEN")));
        browse(url, "message=My+name+is+misspelt");
        assertEquals("[\"My name is misspelt\"]", server.userState("us", "max@example.com").getAsJsonArray("cards").get(0).getAsJsonObject().get("feedback").toString());
    }

    /** The dashboard page's terms row opens the card's terms page (card-terms-url with the user's tokens), which holds the terms stored for the card. */
    @Test
    public void theCardPagesTermsRowOpensTheCardsTerms() {
        dashboard = com.dorbedex.dorbedex.DashboardCardPageTest.dashboardWithCard("lin@example.com", "RFC-MEM");
        page(dashboard).findViewById(R.id.table_terms_of_use).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment terms = screen();
        assertTrue(String.valueOf(terms), terms instanceof CardFeedbackTermsFragment);
        String url = shadowOf((WebView) terms.requireView().findViewById(R.id.web_view_feedback_terms)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.regionWebBase("us") + "/terms/RFC-MEM?cid=") && url.contains("&ut=" + new SharedPreferenceData().getPrefString(dashboard, "USER_TOKEN")));
    }

    /** A card's help shows its institution's contacts. */
    @Test
    public void theCardsHelpShowsItsInstitutionsContacts() {
        dashboard = com.dorbedex.dorbedex.DashboardCardPageTest.dashboardWithCard("kim@example.com", "RFC-MEM");
        page(dashboard).findViewById(R.id.table_get_help).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment help = screen();
        assertEquals("Riverside Fitness Club", text(help, R.id.admin_name));
        assertEquals("help@riverside-fitness.example", text(help, R.id.admin_mail_id));
        assertEquals("Contact Riverside Fitness Club for help with your card.", text(help, R.id.custom_msg));
    }

    private static <T extends Parcelable> T parceled(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    /** A card handed to a screen in a Parcel keeps its installation, settings and active check. */
    @Test
    public void aCardKeepsItsInstallationSettingsAndActiveCheckThroughAParcel() {
        Gson gson = new Gson();
        app.account.Card card = gson.fromJson("{\"installation\":{\"value\":true},\"check-card-active\":\"false\","
                + "\"settings\":{\"account\":{\"account-info\":{\"edit-account-info\":false}}}}", app.account.Card.class);
        app.account.Card back = parceled(card, app.account.Card.CREATOR);
        assertTrue(back.getInstallation().isEnabled());
        assertEquals(false, back.getSettings().getAccount().getAccountInfo().getEditAccountInfo());
        assertEquals("false", back.getCheckCardActive());

        app.model.Card template = gson.fromJson("{\"card-name\":\"Member\",\"installation\":{\"value\":true}}", app.model.Card.class);
        assertTrue(parceled(template, app.model.Card.CREATOR).getInstallation().isEnabled());
    }
}
