/*
 * Drives LinkDispatcherActivity with links as the system delivers them, and checks which screen
 * each link starts and what it stores. open builds a browsable VIEW intent, asserts that the
 * package manager resolves it to the dispatcher, and sets the dispatcher up. route then waits for
 * the dispatcher's first started intent, pauses the tracked screens and returns that intent. show
 * asserts an intent's target and sets that screen up. Screens set up through bringToFront go into
 * inFront, which pauseScreens empties during route and after each test. Accounts, codes, tokens
 * and cards come from the test server through BackendTest.
 */
package com.zalraro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dorbedex.dorbedex.AppState;
import com.dorbedex.dorbedex.DashboardNativeActivity;
import com.dorbedex.dorbedex.EmailVerifyCodeActivity;
import com.dorbedex.dorbedex.LoginEmailPhoneActivity;
import com.dorbedex.dorbedex.LoginEmailPhoneActivityTest;
import com.dorbedex.dorbedex.PhoneVerifyCodeActivity;
import com.dorbedex.dorbedex.WelcomeAddIdCard;
import com.google.gson.JsonObject;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.account.Card;
import app.card2.CardDetailFragment3;
import app.account.SharedPreferenceData;
import app.database.IdeeDatabaseHelper;
import app.model.Organization;
import io.id123.unionid.BackendTest;
import io.id123.unionid.R;

/** Links (id123://… and the https links that carry one in dl=) as the system hands them to the app. */
public class LinkDispatcherActivityTest extends BackendTest {
    /**
     * The application's package manager resolves the links, and its strings give the expected
     * toast and snackbar texts.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reads and writes the app's own preference keys, so tests can seed state such as EMAIL_NEW_ID
     * and check the tokens the app saved.
     */
    private final SharedPreferenceData prefs = new SharedPreferenceData();

    /** The screens a test opened that are still in front: they take the app's bus events until paused. */
    private final List<ActivityController<? extends Activity>> inFront = new ArrayList<>();

    /** A tapped link: the VIEW intent resolves to the app's dispatcher, which is started with it. */
    private LinkDispatcherActivity open(String link) {
        // The browsable category marks the intent as a link tapped in a browser or mail app, so
        // only a filter that accepts such links can match it.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        // If the manifest stops sending this link to the dispatcher, the test fails here, before
        // anything starts.
        assertEquals(LinkDispatcherActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        return bringToFront(LinkDispatcherActivity.class, view);
    }

    /**
     * The screen that the link leads to: the intent the dispatcher starts once it has resolved the link. The screens
     * in front are then paused, as the system pauses them when that screen comes up.
     */
    private Intent route(String link) {
        LinkDispatcherActivity dispatcher = open(link);
        // The wait only peeks, leaving the intent for getNextStartedActivity below. await idles
        // the main looper so that network answers can arrive while routing goes on.
        await(() -> shadowOf(dispatcher).peekNextStartedActivity() != null);
        // Pausing before the intent is taken stops the dispatcher and any earlier screen from
        // handling bus events meant for the next screen.
        pauseScreens();
        return shadowOf(dispatcher).getNextStartedActivity();
    }

    /** Screens left in front at the end of a test go to the background, as when the user leaves the app. */
    @After
    public void pauseScreens() {
        // Each tracked controller is paused once. Clearing the list keeps the after-test call from
        // pausing screens that route already paused.
        for (ActivityController<? extends Activity> screen : inFront) screen.pause();
        inFront.clear();
    }

    /** The screen that this intent starts, opened as the system opens it. */
    private <T extends Activity> T show(Class<T> screen, Intent intent) {
        // The target is checked before the screen is built, so a wrong route fails on the class
        // names and not inside another screen's setup.
        assertOpens(screen, intent);
        return bringToFront(screen, intent);
    }

    private <T extends Activity> T bringToFront(Class<T> screen, Intent intent) {
        // setup() takes the screen through create, start and resume. The controller is kept so
        // that pauseScreens can pause it later.
        inFront.add(Robolectric.buildActivity(screen, intent).setup());
        return screen.cast(inFront.get(inFront.size() - 1).get());
    }

    /** The screen the dashboard shows in its fragment container, once it has settled. */
    private static Fragment shown(DashboardNativeActivity dashboard) {
        // Advancing the main looper's clock by one second runs posted and delayed work, such as
        // pending fragment transactions, before the container is looked up. A null result means no
        // fragment is there.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return dashboard.getSupportFragmentManager().findFragmentById(R.id.FragmentContainer);
    }

    /** The first organisation in the results list, once the results have come. */
    private static String firstFound(Fragment results) {
        ListView list = results.requireView().findViewById(R.id.organisation_list_view);
        // getCount includes footer rows, so an organisation is listed only once the count exceeds
        // the footer count. Until then the wait goes on, and it fails after 10 s.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getFooterViewsCount());
        return ((Organization) list.getAdapter().getItem(0)).getName();
    }

    private static void assertOpens(Class<?> screen, Intent intent) {
        // Works only on explicit intents: with no component, getComponent() returns null and the
        // check throws.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    /** A code that the app asked the stand-in to send (check-user, then authenticate-user), with the token stored as the app stores it. */
    private void requestCode(String identifier, String action, String target) {
        String api = server.regionApiBase("us");
        JsonObject body = new JsonObject();
        body.addProperty("identifier", identifier);
        // check-user answers with data.auth-token, which authenticate-user takes as its token. The
        // body is reused, so the identifier stays set from the first request.
        body.addProperty("token", post(api + "v02/check-user", body).getAsJsonObject("data").get("auth-token").getAsString());
        body.addProperty("action", action);
        body.addProperty("user-token", prefs.getString(app, "USER_TOKEN"));
        body.addProperty("device-token", prefs.getString(app, "DEVICE_TOKEN"));
        if (target != null) body.addProperty("identifier", target);
        prefs.putString(app, "AUTH_TOKEN", post(api + "v02/authenticate-user", body).get("token").getAsString());
    }

    // ---- job 45: id123://otp123

    @Test
    public void aMailedLogInLinkFillsInTheCodeSubmitsItAndOpensTheDashboard() {
        // The account exists only on the server, so the app is still signed out and the link takes
        // the log-in path.
        register("ana@example.com", "Ana", "Lee");
        LoginEmailPhoneActivity login = LoginEmailPhoneActivityTest.openLogin();
        ((EditText) login.findViewById(R.id.verificationInput)).setText("ana@example.com");
        // The click makes the app request a code. The wait ends once the login screen has started
        // its next screen, after which lastLink and lastCode of the address return what the server
        // sent.
        login.findViewById(R.id.login_button).performClick();
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(login);  // the user goes to the mail app

        EmailVerifyCodeActivity code = show(EmailVerifyCodeActivity.class, route(server.lastLink("ana@example.com")));
        // The code field is filled from the link and must equal the code the server sent.
        assertEquals(server.lastCode("ana@example.com"), ((EditText) code.findViewById(R.id.verificationInput)).getText().toString());
        // isFinishing turns true once the screen closes itself; the screen it started is then read
        // from its shadow.
        await(code::isFinishing);

        assertOpens(DashboardNativeActivity.class, shadowOf(code).getNextStartedActivity());
        // SUCCESS_DASHBOARD is the same log-in marker that signIn stores. The user token must be
        // the one the server holds for this account.
        assertEquals("SUCCESS_DASHBOARD", prefs.getString(app, "SUCCESS_DASHBOARD"));
        assertEquals(server.userState("us", "ana@example.com").getAsJsonObject("user").get("user-token").getAsString(),
                prefs.getString(app, "USER_TOKEN"));
    }

    @Test
    public void aTextedLogInLinkOpensThePhoneCodeScreenWhichSubmitsIt() {
        register("+15551234567", "Ana", "Lee");
        // A null target keeps the phone number as the identifier for the restore request.
        requestCode("+15551234567", "restore", null);

        PhoneVerifyCodeActivity code = show(PhoneVerifyCodeActivity.class, route(server.lastLink("+15551234567")));
        await(code::isFinishing);

        assertOpens(DashboardNativeActivity.class, shadowOf(code).getNextStartedActivity());
        assertEquals(server.userState("us", "+15551234567").getAsJsonObject("user").get("user-token").getAsString(),
                prefs.getString(app, "USER_TOKEN"));
    }

    @Test
    public void aSignedInUsersAccountLinksOpenTheirCodeScreens() {
        signIn("bo@example.com", "Bo", "Berg");
        requestCode("bo@example.com", "add-credential", "+15550001111");
        PhoneVerifyCodeActivity phone = show(PhoneVerifyCodeActivity.class, route(server.lastLink("+15550001111")));
        await(phone::isFinishing);
        // The server's user record now carries the added number, which shows that the phone screen
        // submitted its code.
        assertEquals("+15550001111", server.userState("us", "bo@example.com").getAsJsonObject("user").get("phone").getAsString());

        // devices[0] is the device that signIn registered through verify-user with this device's
        // id.
        String thisDevice = server.userState("us", "bo@example.com").getAsJsonArray("devices").get(0).getAsJsonObject().get("device-id").getAsString();
        requestCode("bo@example.com", "unlink-device", thisDevice);
        // Only the target of the unlink link is checked; the e-mail code screen is not opened.
        assertOpens(EmailVerifyCodeActivity.class, route(server.lastLink("bo@example.com")));
    }

    @Test
    public void anEmailChangeLinkStoresEachCodeAndTheDashboardOpensTheVerifyScreenWithThem() {
        signIn("cy@example.com", "Cy", "Cole");
        requestCode("cy@example.com", "update-credential", "cy.new@example.com");

        prefs.putString(app, "EMAIL_NEW_ID", "cy.new@example.com");  // as the change screen stores it

        // The old address's link also routes to the dashboard, but its intent is consumed and not
        // shown. Only the new address's dashboard comes up.
        assertOpens(DashboardNativeActivity.class, route(server.lastLink("cy@example.com")));
        DashboardNativeActivity dashboard = show(DashboardNativeActivity.class, route(server.lastLink("cy.new@example.com")));

        // After both links, each code sits under its own key: the old address's code under
        // OLD_EMAIL_ID_OTP and the new one's under NEW_EMAIL_ID_OTP.
        assertEquals(server.lastCode("cy@example.com"), prefs.getString(app, "OLD_EMAIL_ID_OTP"));
        assertEquals(server.lastCode("cy.new@example.com"), prefs.getString(app, "NEW_EMAIL_ID_OTP"));
        // The verify form exists in the dashboard's view tree only once its fragment is in place.
        await(() -> dashboard.findViewById(R.id.edit_new_email_verify_code) != null);
        assertEquals(server.lastCode("cy@example.com"), ((TextView) dashboard.findViewById(R.id.edit_old_email_verify_code)).getText().toString());
        // Submitting the codes ends with the app storing the new address as EMAIL_ID.
        dashboard.findViewById(R.id.verify_button).performClick();
        await(() -> "cy.new@example.com".equals(prefs.getString(app, "EMAIL_ID")));
    }

    @Test
    public void aSignedOutUserCannotUseAnAccountLink() {
        for (String action : new String[]{"add-credential", "unlink-card", "update-credential"}) {
            // Literal links are enough here, since no account or code request is involved.
            assertOpens(WelcomeAddIdCard.class, route("id123://otp123?action=" + action + "&identifiertype=email&otp=123456"));
            assertEquals(app.getString(R.string.sorry_unauthorized_access_perform_this_action), ShadowToast.getTextOfLatestToast());
            // The reset makes the next action's check read its own toast and not this one.
            ShadowToast.reset();
        }
    }

    @Test
    public void aLogInLinkForASignedInUserOnlySaysSo() {
        signIn("di@example.com", "Di", "Dunn");
        // open is used, not route, because nothing is started here; route would wait for a started
        // screen and time out.
        LinkDispatcherActivity dispatcher = open("id123://otp123?action=restore&identifiertype=email&otp=123456");
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.your_are_already_logged_in), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(dispatcher).getNextStartedActivity());
    }

    @Test
    public void aCodeLinkWithoutItsActionOnlyCloses() {
        // Without action= the dispatcher starts nothing and only finishes.
        LinkDispatcherActivity dispatcher = open("id123://otp123?identifiertype=email&otp=123456");
        await(dispatcher::isFinishing);
        assertNull(shadowOf(dispatcher).getNextStartedActivity());
    }

    // ---- job 46: id123://profile123

    @Test
    public void theProfileLinkOpensTheDashboardOfASignedInUser() {
        signIn("ed@example.com", "Ed", "Eck");
        DashboardNativeActivity dashboard = show(DashboardNativeActivity.class, route("id123://profile123"));
        // The dashboard shows the first and last name given to signIn, joined by a space. The wait
        // covers the sync and the view setup.
        await(() -> "Ed Eck".equals(((TextView) dashboard.findViewById(R.id.user_name)).getText().toString()));
    }

    @Test
    public void theProfileLinkSendsASignedOutUserToTheWelcomeScreen() {
        // With no signIn, the profile link is refused, and the unauthorized toast is already
        // showing when route returns.
        assertOpens(WelcomeAddIdCard.class, route("id123://profile123"));
        assertEquals(app.getString(R.string.sorry_unauthorized_access_perform_this_action), ShadowToast.getTextOfLatestToast());
    }

    // ---- job 47: id123://search123

    @Test
    public void aCardInvitationFindsItsInstitutionAndOpensItsCardPrefilled() {
        // The invitation link already has a query string, so more parameters are appended with &.
        // sec-2=Sam%20Fox decodes to Sam Fox.
        String invitation = server.addInvitation("us", "fay@example.com", "HSD", "HSD-PARENT");

        Intent dashboard = route(invitation + "&sec-2=Sam%20Fox");

        assertOpens(DashboardNativeActivity.class, dashboard);
        Organization found = dashboard.getParcelableExtra("ORGANIZATION_MODEL");
        assertEquals("Harbor School District", found.getName());
        assertEquals("Parent Pass", dashboard.getStringExtra("CARD_NAME"));
        assertEquals("0", dashboard.getStringExtra("SELECT_DATA_POSITION"));
        // Field index 3 of the first card carries the sec-2 value, and AppState's attribute map
        // keeps the same value under the parameter's own name.
        assertEquals("Sam Fox", found.getCards().get(0).getFields().get(3).getFieldValue());
        assertEquals("Sam Fox", AppState.getSharedInstance().getAttributeMap().get("sec-2"));
        // The form is the dashboard's fragment after one second of looper time. Its row 3 edit
        // text shows the value of field 3.
        Fragment form = shown(show(DashboardNativeActivity.class, dashboard));
        RecyclerView rows = form.requireView().findViewById(R.id.card_detail_list_view);
        assertEquals("Sam Fox", ((TextView) rows.getChildAt(3).findViewById(R.id.edit_text_input)).getText().toString());
    }

    @Test
    public void anInstitutionLinkOpensTheLookupOfTheInstitutionItNames() {
        Intent dashboard = route("id123://search123/institute?iid=NFU&ctid=NFU-STU");

        assertOpens(DashboardNativeActivity.class, dashboard);
        // The lookup goes in the HASH_MAP_KEY extra: the organisation's name, its kind, and its
        // model as JSON text.
        HashMap<?, ?> lookup = (HashMap<?, ?>) dashboard.getSerializableExtra("HASH_MAP_KEY");
        assertEquals("Northfield University", lookup.get("ORGANISATION_NAME"));
        assertEquals("University/College", lookup.get("INSTITUTE_NAME"));
        // Only the JSON text is checked, for the iid value taken from the link.
        assertTrue(lookup.get("ORGANISATION_MODEL").toString().contains("\"institute-id\":\"NFU\""));
        Fragment results = shown(show(DashboardNativeActivity.class, dashboard));
        assertEquals("Northfield University", firstFound(results));
    }

    @Test
    public void aSearchLinkOpensTheSearchWithItsParameters() {
        // Each query parameter lands under its own key as a string. type=5 gives INSTITUTE_VALUE
        // "5" and INSTITUTE_NAME "membership"; search-name, zip and radius give ORGANISATION_NAME,
        // ORGANISATION_ZIP_CODE and ORGANISATION_RADIUS.
        Intent dashboard = route("id123://search123/institutes?type=5&search-name=Riverside&zip=97201&radius=25");

        HashMap<?, ?> search = (HashMap<?, ?>) dashboard.getSerializableExtra("HASH_MAP_KEY");
        assertEquals("5", search.get("INSTITUTE_VALUE"));
        assertEquals("membership", search.get("INSTITUTE_NAME"));
        assertEquals("Riverside", search.get("ORGANISATION_NAME"));
        assertEquals("97201", search.get("ORGANISATION_ZIP_CODE"));
        assertEquals("25", search.get("ORGANISATION_RADIUS"));
        Fragment results = shown(show(DashboardNativeActivity.class, dashboard));
        // The search run by the shown dashboard must return Riverside Fitness Club first.
        assertEquals("Riverside Fitness Club", firstFound(results));
    }

    @Test
    public void anExpiredOrBrokenInvitationSaysSoOnTheWelcomeScreen() {
        assertOpens(WelcomeAddIdCard.class, route(server.addInvitation("us", "gus@example.com", "HSD", "HSD-PARENT", 0)));
        // One more second of main-looper time runs work posted after the welcome screen started,
        // before the toast is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(app.getString(R.string.card_invitation_expired_link), ShadowToast.getTextOfLatestToast());

        // A token the server cannot read gives the invalid-link toast, not the expired one.
        assertOpens(WelcomeAddIdCard.class, route("id123://search123/institution/create-card?token=not-a-token&iid=HSD&ctid=HSD-PARENT"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(app.getString(R.string.card_invitation_invalid_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUnknownInstitutionShowsTheServersErrorOnTheWelcomeScreen() {
        assertOpens(WelcomeAddIdCard.class, route("id123://search123/institute?iid=NONE"));
        // The toast shows the server's own error text, not an app string.
        assertEquals("Organisation not found.", ShadowToast.getTextOfLatestToast());
    }

    // ---- job 48: id123://card123

    /** A signed-in user whose dashboard has synced and stored this card (it then goes to the background). */
    private String storedCard(String email) {
        signIn(email, "Jo", "Park");
        String cardId = addCard(email, "RFC-MEM");
        // launchDashboard runs the app from its splash screen. The wait ends once the sync has
        // written this card to the database.
        DashboardNativeActivity dashboard = launchDashboard();
        await(() -> !IdeeDatabaseHelper.getInstance(app).getCardById(cardId).isEmpty());
        // The dashboard is paused, as when the user leaves it for the link, so that it stops
        // taking bus events meant for the screens the link opens.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(dashboard);
        return cardId;
    }

    @Test
    public void aCardLinkOpensThatStoredCardOnTheDashboard() {
        String cardId = storedCard("jo@example.com");

        // ctid carries the same template id that storedCard gave to addCard.
        Intent dashboard = route("id123://card123?ctid=RFC-MEM");

        assertOpens(DashboardNativeActivity.class, dashboard);
        Card card = dashboard.getParcelableExtra("CARD_MODEL");
        assertEquals(cardId, card.getCardId());
        assertEquals("Membership Card", card.getCardName());
        Fragment page = shown(show(DashboardNativeActivity.class, dashboard));
        // String.valueOf(page) is the failure message, which names the fragment that was found
        // instead, or null.
        assertTrue(String.valueOf(page), page instanceof CardDetailFragment3);
        assertEquals(cardId, prefs.getString(app, "CARD_ID"));  // the card the page shows
    }

    @Test
    public void aCardIdLinkFindsItsCardAndAnUnknownCardOnlyOpensTheDashboard() {
        String cardId = storedCard("kai@example.com");

        Intent dashboard = route("id123://card123?cid=" + cardId);
        assertOpens(DashboardNativeActivity.class, dashboard);
        // The dispatcher passes the cid link on unchanged as the dashboard intent's data.
        assertEquals("id123://card123?cid=" + cardId, dashboard.getDataString());

        dashboard = route("id123://card123?ctid=NFU-STU");
        assertOpens(DashboardNativeActivity.class, dashboard);
        // This user holds no card of NFU-STU, so the dashboard opens with no data.
        assertNull(dashboard.getData());
    }

    // ---- job 49: id123://sso

    @Test
    public void anSsoLinkRegistersANewUserStoresTheTokensAndOpensTheDashboard() {
        // There is no signIn: the token is for an address with no account, and the link alone
        // registers the user and signs them in.
        Intent dashboard = route("id123://sso?token=" + server.ssoToken("us", "NFU", "ana.lee@northfield.example"));

        assertOpens(DashboardNativeActivity.class, dashboard);
        JsonObject user = server.userState("us", "ana.lee@northfield.example").getAsJsonObject("user");
        assertEquals(user.get("user-token").getAsString(), prefs.getString(app, "USER_TOKEN"));
        // The token is stored both globally and for region us, as signIn does.
        assertEquals(user.get("user-token").getAsString(), prefs.getStringForRegion(app, "USER_TOKEN", "us"));
        assertTrue(!prefs.getString(app, "DEVICE_TOKEN").isEmpty());
        assertEquals("SUCCESS_DASHBOARD", prefs.getString(app, "SUCCESS_DASHBOARD"));
        assertEquals("us", prefs.getString(app, "DEFAULT_REGION"));
        assertEquals("ana.lee@northfield.example", prefs.getString(app, "EMAIL_ID"));
        show(DashboardNativeActivity.class, dashboard);
        // Once shown, the dashboard's sync must store exactly one device for region us.
        await(() -> IdeeDatabaseHelper.getInstance(app).getDevicesByRegion("us").size() == 1);
    }

    @Test
    public void aSignedInUsersSsoLinkGoesOnToTheDashboardWithItsToken() {
        // The first link signs the user in. Its dashboard intent is consumed and discarded.
        route("id123://sso?token=" + server.ssoToken("us", "NFU", "ben.kim@northfield.example"));
        String userToken = prefs.getString(app, "USER_TOKEN");
        // A second token for the same address; using it must not replace the stored user token.
        String token = server.ssoToken("us", "NFU", "ben.kim@northfield.example");

        Intent dashboard = route("id123://sso?token=" + token);

        assertOpens(DashboardNativeActivity.class, dashboard);
        assertEquals(token, dashboard.getData().getQueryParameter("token"));
        assertEquals(userToken, prefs.getString(app, "USER_TOKEN"));
    }

    @Test
    public void anSsoLinkTheServerRefusesShowsItsMessageAndCloses() {
        // open, not route: a refused link starts nothing, so route's wait would only time out.
        LinkDispatcherActivity dispatcher = open("id123://sso?token=not-a-token");
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        // One more second of main-looper time lets work posted after the toast run before the
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals("The sign-in link is invalid or has expired.", ShadowToast.getTextOfLatestToast());
        assertTrue(dispatcher.isFinishing());
        // An empty marker shows that no log-in was stored for the refused link.
        assertTrue(prefs.getString(app, "SUCCESS_DASHBOARD").isEmpty());
    }

    // ---- https links and what every link rests on

    @Test
    public void anHttpsLinkWithDlTakesTheSameRouteAfterTheRegionsAreFetched() {
        String invitation = server.addInvitation("us", "hal@example.com", "RFC", "RFC-MEM");

        // Uri.encode percent-encodes the whole invitation, so its own ? and & stay inside the dl
        // value and don't join the https link's query.
        Intent dashboard = route("https://link.vendor.example/open?dl=" + Uri.encode(invitation));

        assertOpens(DashboardNativeActivity.class, dashboard);
        // The dashboard receives the decoded id123 invitation link as its data.
        assertEquals(invitation, dashboard.getDataString());
        assertEquals("Membership Card", dashboard.getStringExtra("CARD_NAME"));
        // No saveRegions ran in this test, so the two region rows were stored by the app while it
        // handled the link.
        assertEquals(2, IdeeDatabaseHelper.getInstance(app).countRows("iDeeRegion"));
    }

    @Test
    public void aSignedInUserWithoutADefaultRegionHasItLookedUpFirst() {
        signIn("ivy@example.com", "Ivy", "Iles");
        // Removing the region choice and the catalogue forces the link to look the region up
        // again.
        prefs.remove(app, "DEFAULT_REGION");
        IdeeDatabaseHelper.getInstance(app).clearTable("iDeeRegion");

        assertOpens(DashboardNativeActivity.class, route("id123://profile123"));
        // The region found is us, the region signIn registered the account in.
        assertEquals("us", prefs.getString(app, "DEFAULT_REGION"));
    }

    @Test
    public void aLinkBackWithAnotherSignInStateIsRefused() {
        // STATE_VALUE s1 is the state the app expects back, while the link returns s2.
        prefs.putString(app, "STATE_VALUE", "s1");
        Intent welcome = route("id123://sso?token=x&state=s2");

        assertOpens(WelcomeAddIdCard.class, welcome);
        // The returned state reaches the welcome screen as STATE_BUNDLE_VALUE.
        assertEquals("s2", welcome.getStringExtra("STATE_BUNDLE_VALUE"));
        WelcomeAddIdCard screen = show(WelcomeAddIdCard.class, welcome);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // snackbar idles the looper and reads the newest snackbar text in the screen's view tree.
        assertEquals(app.getString(R.string.invalid_link), snackbar(screen));
    }
}
