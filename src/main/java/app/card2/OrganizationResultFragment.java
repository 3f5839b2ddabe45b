/*
 * Shows organisation search results in a paged list and drives what happens when the user picks
 * one: a region login or registration by email, an SSO sign-in, or a card issue request whose
 * reply decides which card creation step opens next. Search parameters come from the serialized
 * map in the fragment arguments; searchOrganisations sends them, and the replies arrive through
 * Otto @Subscribe handlers. Those handlers merge each page into allOrganisations, sort it by name
 * and de-duplicate it by account id into organisations, the list the adapter shows. A region
 * choice passes from onRegionSelected through startEmailLogin, onServerEvent, startAuthentication
 * and onAuthenticationEvent to a verify-code activity, whose result comes back in
 * onActivityResult. selectedRegion, selectedPosition and proceedToCard hold the pending choice
 * across these asynchronous steps.
 */
package app.card2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dorbedex.dorbedex.AppState;
import com.dorbedex.dorbedex.EmailVerifyCodeActivity;
import com.dorbedex.dorbedex.Id123Application;

import io.id123.unionid.R;

import app.util.MessageDialog;
import app.util.AppUtils;
import app.util.CountryUtils;
import app.util.DeviceIdProvider;
import app.util.ErrorMessages;
import app.util.LoadingDialog;
import app.util.ThreeButtonDialog;
import app.util.UpdateDialogCallback;

import app.dashboard.OrganisationResultAdapter;
import app.dashboard.EmailPopupListAdapter;

import app.jwt.JwtHelper;
import app.database.IdeeDatabaseHelper;
import app.card.CardField;
import app.card.CardResponse;
import app.card.issue.CardSubmitter;
import app.card.issue.CardIssueResult;
import app.card.issue.CardResult;
import app.card.issue.CardDetailErrorEvent;
import app.model.Organization;
import app.model.user.AuthPresenter;
import app.model.user.AuthSuccessEvent;
import app.model.user.AuthenticateEmailError;
import app.model.user.CheckUserErrorEvent;
import app.model.user.CheckUserSuccessEvent;

import app.account.SharedPreferenceData;
import app.analytics.Analytics;
import app.util.ErrorLogger;
import app.organisation.OrganisationRequest;
import app.organisation.OrganisationError;
import app.organisation.CardListResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import com.squareup.otto.Subscribe;

/**
 * Acts as its own click listener for the three buttons wired in refreshData. It is also the
 * adapter's item and region listener, so OrganisationResultAdapter rows report taps through
 * onPositionClicked and onRegionSelected.
 */
public class OrganizationResultFragment extends BaseFragment implements View.OnClickListener, OrganisationResultAdapter.ItemActionListener, OrganisationResultAdapter.RegionSelectListener {
    /**
     * Sent as the CLASS_TAG extra when onAuthenticationEvent starts the verify-code activity.
     */
    public static String organizationResultTag = "OrganizationResult";
    public static String TAG = organizationResultTag;
    /**
     * Scratch list for the analytics event; trackSearchResults clears it on every call and refills
     * it with latitude, then longitude.
     */
    private final ArrayList<String> coordinates = new ArrayList<>();
    /**
     * Every organisation from every page is appended here, and nothing in this class removes
     * entries. Each response is therefore merged with all earlier ones before sorting and
     * de-duplication rebuild organisations.
     */
    private final ArrayList<Organization> allOrganisations = new ArrayList<>();
    /**
     * Sent with every search request, together with defaultRadius, next to whatever radius the
     * arguments carry.
     */
    private final String distanceUnit = "mi";
    private final String defaultRadius = "10";
    /**
     * The search type sent to the server; searchingRelative picks between the two for paging and
     * refresh requests.
     */
    private final String exactSearchType = "exact";
    private final String relativeSearchType = "relative";
    /**
     * Sorted, de-duplicated list the adapter displays, and adapter positions index into it. It is
     * package-private so RegionRetryCallback can read the chosen organisation.
     */
    final ArrayList<Organization> organisations = new ArrayList<>();
    /**
     * Reported as the analytics criteria when both a zip code and a name were searched.
     */
    private final String[] searchCriteria = {"zip", "name"};
    /**
     * Set in onAttach and reset to null in onDetach.
     */
    Context context;
    private CoordinatorLayout coordinatorLayout;
    private TextView selectInstituteName;
    private TextView requestInstituteName;
    private LinearLayout addRequestLinear;
    private LinearLayout linearLayoutMain;
    private LinearLayout noInstituteLinear;
    private LinearLayout linearSelectInstituteName;
    private TextView searchSimilarButton;
    private TextView addNewInstitutionButton;
    private TextView selectedInstitute;
    /**
     * Server-reported total for the current search. More pages are requested only while it is at
     * least 5 and larger than the number of organisations shown: 12 against 10 shown asks for
     * more, 10 against 10 does not, and 4 never pages.
     */
    private int totalCount = 0;
    /**
     * True while a paging request is being started, so the inline progress bar is used instead of
     * the full-screen loading dialog.
     */
    private boolean loadingMore = false;
    /**
     * End index (first visible plus visible count) that last triggered paging. A new page is
     * requested only when that end changes, so staying at the bottom does not repeat the request.
     */
    private int lastScrollEnd;
    /**
     * Keeps setupList from sending the initial search a second time if it runs again on the same
     * instance.
     */
    private boolean initialSearchDone = false;
    private String searchType;
    /**
     * Passed as the displayed count of the first search, so the first page is requested.
     */
    private String nextPage = "0";
    /**
     * Set when the user asks for similar institutions. It selects the relative search type for
     * later pages and makes an empty reply show the relative not-found text, after which it is
     * reset.
     */
    private boolean searchingRelative = false;
    /**
     * Created anew in onPositionClicked and reused by startSsoCheck from inside
     * onIssueCardServerEvent.
     */
    private CardSubmitter cardSubmitter;
    /**
     * Pending choice: true opens the card template list after login, false issues the card
     * directly through onPositionClicked.
     */
    private boolean proceedToCard;
    private SharedPreferenceData sharedPrefs;
    /**
     * Set when the SSO sign-in dialog is shown; onResume consumes it once the default region has
     * changed.
     */
    private boolean pendingRegionCheck = false;
    /**
     * Adapter position of the organisation that is waiting for login, read back after the login
     * completes.
     */
    private int selectedPosition;
    private Toolbar toolbar;
    private OrganisationRequest organisationSearchRequest;
    private OrganisationResultAdapter organisationAdapter;
    private LoadingDialog loadingDialog;

    /**
     * Builds a two-line prompt: the request text with the lowercased name and a question mark,
     * then the suggestion text styled as a link. The text is appended rather than replaced, so
     * each call adds to whatever the TextView already shows.
     */
    private final void showInstituteSuggestion(String instituteName) {
        if (!AppUtils.isNullOrEmpty(instituteName)) {
            selectInstituteName.setText(instituteName);

            // For example, "Institution" becomes "institution?".
            String questionText = instituteName.toLowerCase() + "?";
            String accessibilityText = getResources().getString(R.string.request_to_add_your) + " " + questionText + " " + getResources().getString(R.string.suggest_an_institution);
            SpannableString spannableString1 = new SpannableString(getString(R.string.request_to_add_your));
            SpannableString spannableString2 = new SpannableString(questionText);
            SpannableString spannableString3 = new SpannableString(getString(R.string.suggest_an_institution));
            // Colour and underline cover only the third part. They carry no click handling; the
            // view's click listener below handles the tap.
            spannableString3.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.link_color)),
                    0,
                    spannableString3.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString3.setSpan(new UnderlineSpan(), 0, spannableString3.length(), 0);
            requestInstituteName.append(spannableString1);
            requestInstituteName.append(" ");
            requestInstituteName.append(spannableString2);
            requestInstituteName.append("\n");
            requestInstituteName.append(spannableString3);
            requestInstituteName.setMovementMethod(LinkMovementMethod.getInstance());
            // A tap anywhere on the TextView opens the suggestion page, not only on the styled
            // part.
            requestInstituteName.setOnClickListener(this::onSuggestSelected);

            String selectAccessibilityText = getResources().getString(R.string.select_your) + instituteName;
            // Screen readers get the whole sentence as one description instead of separate spans.
            addRequestLinear.setContentDescription(accessibilityText);
            linearSelectInstituteName.setContentDescription(selectAccessibilityText);
            AppUtils.setAccessibilityDescription(linearSelectInstituteName, selectAccessibilityText);
        }
    }

    /**
     * The instituteName parameter only decides whether anything is done; the name shown is read
     * again from the ORGANISATION_NAME argument. setupList can therefore pass the generic
     * institution label and still show the searched name in bold between the two messages. Like
     * showInstituteSuggestion it appends, which is why the relative not-found path clears the text
     * first.
     */
    private final void showSelectedInstitute(String instituteName, String wouldNotFind, String tryAgain) {
        if (!AppUtils.isNullOrEmpty(instituteName)) {
            instituteName = (String) this.getInstituteArguments().get("ORGANISATION_NAME");
            String selectedInstituteAccessibilityText = wouldNotFind + " " + instituteName + " " + tryAgain;
            SpannableString spannableString1 = new SpannableString("" + wouldNotFind);
            SpannableString spannableString2 = new SpannableString("" + instituteName);
            SpannableString spannableString3 = new SpannableString(tryAgain);
            // StyleSpan(1) is Typeface.BOLD, applied only to the searched name.
            spannableString2.setSpan(new StyleSpan(1), 0, spannableString2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            this.selectedInstitute.append(spannableString1);
            this.selectedInstitute.append(" ");
            this.selectedInstitute.append("\n");
            this.selectedInstitute.append(spannableString2);
            this.selectedInstitute.append(" ");
            this.selectedInstitute.append(spannableString3);
            this.selectedInstitute.setMovementMethod(LinkMovementMethod.getInstance());
            selectedInstitute.setContentDescription(selectedInstituteAccessibilityText);
        }
    }

    /**
     * Assumes the host is an AppCompatActivity with a support action bar; otherwise the cast or
     * the action bar calls fail. onDestroy later replaces this title with the dashboard title.
     */
    private final void setupToolbar(String title) {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
        getActivity().setTitle(title);
        // Marks the toolbar as a heading so accessibility services announce the screen title.
        toolbar.setContentDescription(title);
        ViewCompat.setAccessibilityHeading(toolbar, true);
    }

    /**
     * Records the pending choice first, because onActivityResult and RegionRetryCallback read it
     * back. The list holds the account's stored emails without duplicates, or, when there are
     * none, the alternate emails plus the saved EMAIL_ID. The add-another-email label always comes
     * last, and onEmailSelected recognises it by that text.
     */
    private void showEmailSelection(String
                                            region, int position, boolean goToCard) {
        this.selectedRegion = region;
        this.selectedPosition = position;
        this.proceedToCard = goToCard;
        ArrayList<String> emailList = new ArrayList<>();
        ArrayList<String> emailAddresses = this.accountManager.getAllUserEmails();

        if (emailAddresses != null && emailAddresses.size() > 0) {
            for (String email : emailAddresses) {
                if (!emailList.contains(email)) {
                    emailList.add(email);
                }
            }
        } else {
            // This fallback path does not filter duplicates, so EMAIL_ID appears twice if it is
            // also stored as an alternate email.
            if (this.sharedPrefs.getStringList("ALTERNATE_EMAILS") != null) {
                emailList.addAll(this.sharedPrefs.getStringList("ALTERNATE_EMAILS"));
            }
            emailList.add(this.sharedPrefs.getString(Id123Application.Companion.getAppContext(), "EMAIL_ID"));
        }

        emailList.add(this.context.getResources().getString(R.string.add_another_email));

        // Every row carries the region, position and goToCard captured here, so whichever email is
        // chosen resumes the same action.
        EmailPopupListAdapter adapter = new EmailPopupListAdapter(getActivity(), emailList, email -> onEmailSelected(region, position, goToCard, email));
        this.emailListView.setAdapter(adapter);
        // Tapping the popup background closes it without choosing an email.
        this.emailSelectionPopup.setOnClickListener(view -> hideEmailPopup(view));
        this.emailSelectionPopup.setVisibility(View.VISIBLE);
    }

    /**
     * Logs a search event that records whether the page came back empty. Criteria examples: an
     * empty zip with name "Riverside" gives "name"; zip "12345" with an empty name gives "zip";
     * both filled gives the two-entry array; both empty leaves the key out, because neither inner
     * branch matches.
     */
    private final void trackSearchResults(boolean hasNoResults) {
        this.coordinates.clear();
        this.coordinates.add((String) this.getInstituteArguments().get("ORGANISATION_LATITUDE"));
        this.coordinates.add((String) this.getInstituteArguments().get("ORGANISATION_LONGITUDE"));
        HashMap parametersMap = new HashMap<>();
        parametersMap.put("results_empty", hasNoResults);
        parametersMap.put("type", this.getInstituteArguments().get("INSTITUTE_NAME"));
        parametersMap.put("co-ordinates", this.coordinates);
        parametersMap.put("country-shortname", this.getInstituteArguments().get("ORGANISATION_COUNTRY_CODE"));
        if (AppUtils.isNullOrEmpty((String) this.getInstituteArguments().get("ORGANISATION_ZIP_CODE")) || AppUtils.isNullOrEmpty((String) this.getInstituteArguments().get("ORGANISATION_NAME"))) {
            if (AppUtils.isNullOrEmpty((String) this.getInstituteArguments().get("ORGANISATION_ZIP_CODE")) && !AppUtils.isNullOrEmpty((String) this.getInstituteArguments().get("ORGANISATION_NAME"))) {
                parametersMap.put("criteria", "name");
            } else if (!AppUtils.isNullOrEmpty((String) this.getInstituteArguments().get("ORGANISATION_ZIP_CODE")) && AppUtils.isNullOrEmpty((String) this.getInstituteArguments().get("ORGANISATION_NAME"))) {
                parametersMap.put("criteria", "zip");
            }
        } else {
            // When both zip and name are given, both criteria are reported.
            parametersMap.put("criteria", searchCriteria);
        }
        Analytics.logEvent(Analytics.SEARCH_ORGANISATION, parametersMap);
    }

    /**
     * Any action other than "register" (ignoring case) is treated as a restore and logs its own
     * analytics event. It reuses the AuthPresenter created by startEmailLogin, since it is only
     * reached from onServerEvent, the check-user success handler. The region sent is
     * CURRENT_REGION, which the path that started the email login has already stored.
     */
    private final void startAuthentication(Context context, String siteId, String versionCode, String rnVersion, String token, String registrationAction, String deviceToken, String deviceName) {
        String eventName;
        if (registrationAction.equalsIgnoreCase("register")) {
            isRegisterAttempt = true;
            eventName = Analytics.REGISTER_EMAIL;
        } else {
            isRegisterAttempt = false;
            eventName = Analytics.RESTORE_EMAIL;
        }

        // The attempt is logged before the request is sent, whatever its outcome.
        Analytics.logEventWithParam(eventName, "status", "attempt");
        this.emailLoginRequest.authenticateUser(
                context,
                siteId,
                versionCode,
                rnVersion,
                token,
                registrationAction,
                deviceToken,
                "Android",
                deviceName,
                "Android",
                this,
                this.sharedPrefs.getString(context, "CURRENT_REGION"));
    }

    /**
     * Waits 800 ms on the calling thread's looper, then pops this screen if the back stack allows
     * it.
     */
    private void scheduleRetry() {
        new Handler().postDelayed(() -> tryPopBackStack(), 800);
    }

    /**
     * Sends a card submission through the CardSubmitter from the last onPositionClicked call. The
     * region comes from DEFAULT_REGION, not CURRENT_REGION, and an issue-card attempt is logged
     * once the request has been handed off.
     */
    private void startDirectoryRequest(
            Context context, String siteId, String versionCode, String rnVersion, String action,
            String credential, String templateId, String dashboard, String deviceToken,
            ArrayList<CardField> cardFields, String login, String mode, String displayedCardDate
    ) {
        this.cardSubmitter.submitCard(
                context,
                siteId,
                versionCode,
                rnVersion,
                action,
                credential,
                templateId,
                dashboard,
                deviceToken,
                cardFields,
                login,
                true,
                null,
                mode,
                displayedCardDate,
                this,
                this.sharedPrefs.getString(context, "DEFAULT_REGION"));
        Analytics.logEventWithParam(Analytics.ISSUE_CARD, "status", "attempt");
    }

    private String selectedEmail;
    private String authToken;
    private String defaultRegionAtStart;
    private TextView cancelButton;
    private ListView emailListView;
    public RelativeLayout emailSelectionPopup;
    private AuthPresenter emailLoginRequest;
    private ProgressBar progressView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private String selectedRegion;
    private ListView organisationListView;
    private IdeeDatabaseHelper accountManager;
    private boolean isRegisterAttempt;

    /**
     * Returns the map stored under HASH_MAP_KEY, or a new empty map when there are no arguments or
     * no such entry. Callers therefore get null values for missing keys rather than a null map.
     * Each call reads the bundle again.
     */
    private final HashMap<String, String> getInstituteArguments() {
        HashMap<String, String> instituteArguments = new HashMap<>();
        Bundle bundle = this.getArguments();
        return bundle != null && bundle.getSerializable("HASH_MAP_KEY") != null ? (HashMap) bundle.getSerializable("HASH_MAP_KEY") : instituteArguments;
    }

    /**
     * Packs the current search parameters for the filter screen, using the same key names this
     * fragment reads from its own arguments. ORGANISATION_MODEL is not included.
     */
    private final HashMap<String, String> buildFilterArguments(String instituteValue, String instituteName, String organisationName, String organisationCountryCode, String latitude, String longitude, String zipCode, String radius, String userCountryShortName, String phoneCountryShortName, String phoneCountryFullName) {
        HashMap<String, String> filterArguments = new HashMap<>();
        filterArguments.put("INSTITUTE_VALUE", instituteValue);
        filterArguments.put("INSTITUTE_NAME", instituteName);
        filterArguments.put("ORGANISATION_NAME", organisationName);
        filterArguments.put("ORGANISATION_COUNTRY_CODE", organisationCountryCode);
        filterArguments.put("ORGANISATION_LATITUDE", latitude);
        filterArguments.put("ORGANISATION_LONGITUDE", longitude);
        filterArguments.put("ORGANISATION_ZIP_CODE", zipCode);
        filterArguments.put("ORGANISATION_RADIUS", radius);
        filterArguments.put("USER_COUNTRY_SHORT_NAME", userCountryShortName);
        filterArguments.put("PHONE_COUNTRY_SHORT_NAME", phoneCountryShortName);
        filterArguments.put("PHONE_COUNTRY_FULL_NAME", phoneCountryFullName);
        return filterArguments;
    }

    /**
     * Sent as the displayed count of the next request; for example, 20 organisations give "20".
     */
    private final String countOrganisations(ArrayList<Organization> arrayList) {
        return String.valueOf(arrayList.size());
    }

    /**
     * Pops only when the back stack holds at least two entries, so this method does not remove the
     * last one. Any exception, such as getActivity returning null after detach, is logged instead
     * of thrown.
     */
    private final void tryPopBackStack() {
        try {
            if (this.getActivity().getSupportFragmentManager().getBackStackEntryCount() >= 2) {
                this.getFragmentManager().popBackStack();
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }

    }

    /**
     * Click handler for the footer's suggestion text.
     */
    private final void onSuggestInstituteClick(View view) {
        this.openSuggestInstitutionPage();
    }

    /**
     * Case-sensitive String order, so "Zeta" sorts before "alpha".
     */
    private static int compareByName(Organization data1, Organization data2) {
        return data1.getName().compareTo(data2.getName());
    }

    /**
     * Pull-to-refresh does not restart the search. It asks for the next page under the same
     * condition as scrolling, with the shown count as the displayed count. Because loadingMore
     * stays false, the full loading dialog appears. The spinner stops right away, because the
     * reply arrives later in onOrganisationResponseEvent.
     */
    private void onRefreshOrganisations() {
        Analytics.logEventWithParam(null, null, null);
        if (this.organisations.size() > 0 && totalCount >= 5 && totalCount > this.organisations.size()) {
            this.searchType = searchingRelative ? this.relativeSearchType : this.exactSearchType;
            this.searchOrganisations(this.getActivity(), "YOUR_SITE_ID", AppUtils.getAppVersionString(this.getActivity(), false), this.getActivity().getResources().getString(R.string.app_type), (String) this.getInstituteArguments().get("INSTITUTE_VALUE"), this.searchType, (String) this.getInstituteArguments().get("ORGANISATION_COUNTRY_CODE"), (String) this.getInstituteArguments().get("ORGANISATION_LATITUDE"), (String) this.getInstituteArguments().get("ORGANISATION_LONGITUDE"), (String) this.getInstituteArguments().get("ORGANISATION_ZIP_CODE"), (String) this.getInstituteArguments().get("ORGANISATION_RADIUS"), this.distanceUnit, (String) this.getInstituteArguments().get("ORGANISATION_NAME"), this.defaultRadius, this.countOrganisations(organisations), (String) this.getInstituteArguments().get("USER_COUNTRY_SHORT_NAME"), (String) this.getInstituteArguments().get("PHONE_COUNTRY_SHORT_NAME"));
        }

        swipeRefreshLayout.setRefreshing(false);
    }

    private final void onSuggestSelected(View it) {
        this.openSuggestInstitutionPage();
    }

    /**
     * The add-another-email row is detected by comparing the email with its label, ignoring case.
     * That row stores the region and opens the region login screen with the region short code
     * derived from the country of the organisation at position. Any other row becomes
     * selectedEmail, which is saved as EMAIL_ID only after authentication succeeds, and starts the
     * check-user request. The popup closes in both cases.
     */
    private final void onEmailSelected(String region, int position, boolean goToCard, String email) {
        if (this.context.getResources().getString(R.string.add_another_email).equalsIgnoreCase(email)) {
            this.sharedPrefs.putString(this.context, "CURRENT_REGION", region);

            Bundle bundle = new Bundle();
            String selectedRegionShortCode = (new CountryUtils()).getRegionShortCode(this.context, organisations.get(position).getCountry());
            bundle.putString("REGION", selectedRegionShortCode);

            // RegionRetryCallback keeps position and goToCard so that a successful region login can
            // resume the same action.
            AppUtils.openCardFragment(this.context, new RegionLoginFragment(new RegionRetryCallback(this, goToCard, position)), RegionLoginFragment.logTag, bundle, false, null);
        } else {
            selectedEmail = email;
            sharedPrefs.putString(context, "CURRENT_REGION", region);
            startEmailLogin(this.context, "YOUR_SITE_ID", AppUtils.getAppVersionString(this.context, false), this.context.getResources().getString(R.string.app_type), email, (new DeviceIdProvider()).getDeviceId(this.context));
        }

        this.emailSelectionPopup.setVisibility(View.GONE);
    }

    private final void hideEmailPopup(View
                                              it) {
        this.emailSelectionPopup.setVisibility(View.GONE);
    }

    /**
     * Replaces emailLoginRequest on every call, and startAuthentication later reuses this same
     * instance. The user is checked by email in CURRENT_REGION, so callers must store the region
     * first, as both callers do; onServerEvent handles the success reply.
     */
    private final void startEmailLogin(Context context, String siteId, String versionCode, String rnVersion, String login, String deviceToken) {
        this.emailLoginRequest = new AuthPresenter();
        this.emailLoginRequest.checkUser(context, siteId, versionCode, rnVersion, login, "email", deviceToken, this, this.sharedPrefs.getString(context, "CURRENT_REGION"));
    }

    /**
     * Opens the fixed suggestion page in the browser.
     */
    private final void openSuggestInstitutionPage() {
        AppUtils.openUrlInBrowser(this.getContext(), "https://www.suggest.example/suggest-institution/");
    }

    /**
     * Sends one search page. The region is CURRENT_REGION when it is stored and non-empty, and
     * DEFAULT_REGION otherwise, so after a failed login clears CURRENT_REGION, searches fall back
     * to the default region. The fragment is passed as the listener; results are handled in
     * onOrganisationResponseEvent and errors in onOrganisationErrorEvent.
     */
    private final void searchOrganisations(Context context, String siteId, String versionCode, String rnVersion, String value, String searchType, String organisationCountryCode, String latitude, String longitude, String zipCode, String radius, String distanceUnit, String name, String defaultRadius, String displayedCardCount, String userCountryShortName, String phoneCountryShortName) {
        String nextPageValue = null;
        if (AppUtils.isNullOrEmpty("")) {
            nextPageValue = "0";
        }
        String defaultRegion = this.sharedPrefs.getString(context, "DEFAULT_REGION");
        String region = this.sharedPrefs.contains("CURRENT_REGION", context) && !AppUtils.isNullOrEmpty(this.sharedPrefs.getString(context, "CURRENT_REGION"))
                ? this.sharedPrefs.getString(context, "CURRENT_REGION") : defaultRegion;
        this.organisationSearchRequest.fetchOrganisations(context, siteId, versionCode, rnVersion, nextPageValue, searchType, organisationCountryCode, latitude, longitude, zipCode, radius, distanceUnit, name, defaultRadius, displayedCardCount, userCountryShortName, phoneCountryShortName, this, region);
    }

    /**
     * Submits the card from the check-card-exists reply again, with action "sso" and mode
     * "check-card-exists". It sends an empty field list, the stored user token in the dashboard
     * slot and the institute id in the last argument.
     */
    private final void startSsoCheck
            (String
                     credential, CardResponse cardResponse) {
        this.startDirectoryRequest(this.context, "YOUR_SITE_ID", AppUtils.getAppVersionString(this.context, false), this.context.getResources().getString(R.string.app_type), "sso", credential, cardResponse.getCard().getTemplateId(), this.sharedPrefs.getString(this.context, "USER_TOKEN"), this.sharedPrefs.getString(this.context, "DEVICE_TOKEN"), new ArrayList<>(), null, "check-card-exists", cardResponse.getInstituteId());
    }

    /**
     * Package-private so RegionRetryCallback can call it. It fills the caller's bundle with the
     * organisation, the card name, the position as a string, the generic institution label and the
     * terms. It then replaces the FragmentContainer content and adds the transaction to the back
     * stack under tag, so Back returns to this list. Every caller in these files passes position 0
     * and the first card's name and terms.
     */
    final void openOrganisationDetail(Fragment
                                        fragment, String
                                        tag, FragmentActivity activity, Bundle
                                        bundle, int position, String
                                        cardName, String
                                        tc, Organization
                                        orgData) {
        String instituteName = (String) getInstituteArguments().get("INSTITUTE_NAME");
        String institution = getResources().getString(R.string.institution);
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        bundle.putParcelable("ORGANIZATION_MODEL", orgData);
        bundle.putString("CARD_NAME", cardName);
        bundle.putString("SELECT_DATA_POSITION", String.valueOf(position));
        bundle.putString("INSTITUTE_NAME", institution);
        bundle.putString("TERMS_CONDITION", tc);
        fragment.setArguments(bundle);
        ft.addToBackStack(tag);
        ft.replace(R.id.FragmentContainer, fragment);
        ft.commit();
    }

    /**
     * Inflates a footer with its own request text, separate from the requestInstituteName field,
     * and adds it to the list. Each call adds another footer, so onOrganisationResponseEvent calls
     * this only when the list has no footer yet.
     */
    private final void addNotFoundFooter() {
        View footerView = LayoutInflater.from(getActivity()).inflate(R.layout.can_not_find_organization, null);
        String selectedInstituteName = (String) this.getInstituteArguments().get("INSTITUTE_NAME");
        String instituteName = getResources().getString(R.string.institution);
        if (!AppUtils.isNullOrEmpty(instituteName)) {
            TextView requestInstituteName = (TextView) footerView.findViewById(R.id.request_institute_name);
            String instituteNameLowerCase = instituteName.toLowerCase();
            instituteName = instituteNameLowerCase + "?";
            String instituteNotFoundAccessibilityText = getResources().getString(R.string.request_to_add_your) + " " + instituteName + " " + getResources().getString(R.string.suggest_an_institution);
            SpannableString spannableString1 = new SpannableString(getString(R.string.request_to_add_your));
            SpannableString spannableString2 = new SpannableString("" + instituteName);
            // Uses suggest_it_here, where the empty-result prompt uses suggest_an_institution.
            SpannableString spannableString3 = new SpannableString(getString(R.string.suggest_it_here));
            spannableString3.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.link_color)),
                    0,
                    spannableString3.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString3.setSpan(new UnderlineSpan(), 0, spannableString3.length(), 0);
            requestInstituteName.append(spannableString1);
            requestInstituteName.append(" ");
            requestInstituteName.append(spannableString2);
            requestInstituteName.append("\n");
            requestInstituteName.append(spannableString3);
            requestInstituteName.setMovementMethod(LinkMovementMethod.getInstance());
            // Tapping anywhere on the footer text opens the suggestion page.
            requestInstituteName.setOnClickListener(view -> onSuggestInstituteClick(view));
            footerView.findViewById(R.id.add_request_linear).setContentDescription(instituteNotFoundAccessibilityText);
        }

        this.organisationListView.addFooterView(footerView);
    }

    /**
     * Creates the search request and preference objects, so sharedPrefs stays null until this
     * runs; createContentView calls it before onResume, which reads sharedPrefs. On first creation
     * it either shows the organisation passed as ORGANISATION_MODEL without any request or sends
     * the first search page. When state is restored it reuses whatever organisations holds: with
     * entries it adds the not-found footer, and with none it shows the no-results layout.
     */
    private void setupList(Bundle savedInstanceState) {
        organisationSearchRequest = new OrganisationRequest();
        sharedPrefs = new SharedPreferenceData();
        String selectedInstituteName = (String) this.getInstituteArguments().get("INSTITUTE_NAME");
        String instituteName = getResources().getString(R.string.institution);
        // A null organisation here means the normal search is sent below.
        Organization autoSelectedOrganisation = Organization.fromJson((String) this.getInstituteArguments().get("ORGANISATION_MODEL"));
        // Both prompts get the generic institution label, not INSTITUTE_NAME;
        // showSelectedInstitute then looks up the searched name itself.
        this.showInstituteSuggestion(instituteName);
        this.showSelectedInstitute(instituteName, getResources().getString(R.string.we_couldnt_find_exact), getString(R.string.try_searching));

        if (savedInstanceState == null && !initialSearchDone) {
            initialSearchDone = true;
            organisations.clear();

            organisationAdapter = new OrganisationResultAdapter(getActivity(), organisations, instituteName, this, this);
            this.organisationListView.setAdapter(organisationAdapter);
            this.nextPage = "0";
            if (autoSelectedOrganisation != null) {
                organisations.add(autoSelectedOrganisation);
                organisationAdapter.notifyDataSetChanged();
            } else {
                this.searchType = searchingRelative ? relativeSearchType : exactSearchType;
                // nextPage is "0" here, so the displayed count sent is zero and the first page is
                // requested.
                this.searchOrganisations(this.getActivity(), "YOUR_SITE_ID", AppUtils.getAppVersionString(this.getActivity(), false), this.getActivity().getResources().getString(R.string.app_type), (String) this.getInstituteArguments().get("INSTITUTE_VALUE"), this.searchType, (String) this.getInstituteArguments().get("ORGANISATION_COUNTRY_CODE"), (String) this.getInstituteArguments().get("ORGANISATION_LATITUDE"), (String) this.getInstituteArguments().get("ORGANISATION_LONGITUDE"), (String) this.getInstituteArguments().get("ORGANISATION_ZIP_CODE"), (String) this.getInstituteArguments().get("ORGANISATION_RADIUS"), this.distanceUnit, (String) this.getInstituteArguments().get("ORGANISATION_NAME"), this.defaultRadius, this.nextPage, (String) this.getInstituteArguments().get("USER_COUNTRY_SHORT_NAME"), (String) this.getInstituteArguments().get("PHONE_COUNTRY_SHORT_NAME"));
            }
        } else {
            organisationAdapter = new OrganisationResultAdapter(this.getActivity(), organisations, instituteName, this, this);
            this.organisationListView.setAdapter(organisationAdapter);
            if (organisations.size() > 0) {
                addNotFoundFooter();
            } else {
                addRequestLinear.setVisibility(View.VISIBLE);
                this.organisationListView.setVisibility(View.GONE);
                this.linearLayoutMain.setVisibility(View.INVISIBLE);
                this.noInstituteLinear.setVisibility(View.VISIBLE);
            }
        }

        swipeRefreshLayout.setOnRefreshListener(() -> onRefreshOrganisations());
        this.organisationListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            private void loadMoreResults() {
                if (organisations.size() > 0 && totalCount >= 5 && totalCount > organisations.size()) {
                    // Set before the request so that showProgress uses the inline progress bar
                    // instead of the full loading dialog. showLoading clears it again.
                    loadingMore = true;
                    searchType = searchingRelative ? relativeSearchType : exactSearchType;
                    searchOrganisations(
                            getActivity(),
                            "YOUR_SITE_ID",
                            AppUtils.getAppVersionString(getActivity(), false),
                            getActivity().getResources().getString(R.string.app_type),
                            (String) getInstituteArguments().get("INSTITUTE_VALUE"),
                            searchType,
                            (String) getInstituteArguments().get("ORGANISATION_COUNTRY_CODE"),
                            (String) getInstituteArguments().get("ORGANISATION_LATITUDE"),
                            (String) getInstituteArguments().get("ORGANISATION_LONGITUDE"),
                            (String) getInstituteArguments().get("ORGANISATION_ZIP_CODE"),
                            (String) getInstituteArguments().get("ORGANISATION_RADIUS"),
                            distanceUnit,
                            (String) getInstituteArguments().get("ORGANISATION_NAME"),
                            defaultRadius,
                            countOrganisations(organisations),
                            (String) getInstituteArguments().get("USER_COUNTRY_SHORT_NAME"),
                            (String) getInstituteArguments().get("PHONE_COUNTRY_SHORT_NAME"));
                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: 12 as first visible plus 8 visible equals a total of 20, so paging
                // starts and lastScrollEnd becomes 20. Further scroll events at 20 do nothing
                // until new rows raise the total. The total includes the footer row, and the check
                // also fires on first layout when all rows fit on screen.
                int total = firstVisibleItem + visibleItemCount;
                if (total == totalItemCount && lastScrollEnd != total) {
                    lastScrollEnd = total;
                    loadMoreResults();
                }

            }
        });
    }

    @Override
    public void onViewCreated(View view) {
        // The toolbar belongs to the host activity, not to this fragment's layout.
        this.toolbar = requireActivity().findViewById(R.id.toolbar);
        coordinatorLayout = view.findViewById(R.id.coordinatorLayout);
        requestInstituteName = view.findViewById(R.id.request_institute_name);
        addRequestLinear = view.findViewById(R.id.add_request_linear);
        selectInstituteName = view.findViewById(R.id.select_institute_name);
        linearLayoutMain = view.findViewById(R.id.linearLayout_main);
        noInstituteLinear = view.findViewById(R.id.no_institute_linear);
        organisationListView = view.findViewById(R.id.organisation_list_view);
        linearSelectInstituteName = view.findViewById(R.id.linear_select_institute_name);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        progressView = view.findViewById(R.id.progress_view);
        this.searchSimilarButton = view.findViewById(R.id.search_similar_institutions);
        this.addNewInstitutionButton = view.findViewById(R.id.add_an_new_institution);

        selectedInstitute = view.findViewById(R.id.selected_institute);
        emailSelectionPopup = view.findViewById(R.id.relative_email_selection_popup);
        emailListView = view.findViewById(R.id.lv_email);
        cancelButton = view.findViewById(R.id.button_cancel);
    }

    public OrganizationResultFragment() {
    }

    /**
     * Order matters. Views are bound first because refreshData and setupList use them, and
     * accountManager is loaded before any region dialog needs it. setupList runs last, since it
     * may start a search that shows progress in these views.
     */
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup parent, Bundle
            savedInstanceState) {
        View view;
        view = inflater.inflate(R.layout.fragment_organization_result, parent, false);
        onViewCreated(view);
        this.accountManager = IdeeDatabaseHelper.getInstance(this.getActivity());
        this.refreshData();
        this.setupToolbar(this.getActivity().getResources().getString(R.string.search_directory));
        this.setHasOptionsMenu(true);
        this.getInstituteArguments();
        this.setupList(savedInstanceState);
        return view;
    }

    /**
     * Wires the three buttons to onClick, so onViewCreated must have bound the views first.
     */
    @Override
    public void refreshData() {
        this.searchSimilarButton.setOnClickListener(this);
        this.addNewInstitutionButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 33 is the request code passed when onAuthenticationEvent starts EmailVerifyCodeActivity.
        if (requestCode == 33) {
            if (resultCode == Activity.RESULT_OK) {
                // Logged in to the organisation's region: the session's tokens are that region's now, so it becomes the
                // user's region, as when the user already has an account there (OrganisationResultAdapter).
                this.sharedPrefs.putString(this.context, "DEFAULT_REGION", this.selectedRegion);
                // Resumes the choice held in proceedToCard and selectedPosition: either the card
                // template list for that organisation, using its first card's name and terms, or a
                // card issue request.
                if (proceedToCard) {
                    openOrganisationDetail(new CardTemplateListFragment(), CardTemplateListFragment.screenName, (FragmentActivity) context, new Bundle(), 0, organisations.get(selectedPosition).getCards().get(0).getCardName(), organisations.get(selectedPosition).getCards().get(0).getTermsConditions(), organisations.get(selectedPosition));
                } else {
                    onPositionClicked(selectedPosition);
                }
            } else {
                // A cancelled or failed verification drops the region override and the check-user
                // token, so later searches use DEFAULT_REGION again.
                this.sharedPrefs.putString(this.context, "CURRENT_REGION", "");
                this.authToken = null;
            }
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears the menu first so items from the host or from an earlier inflation are not
        // duplicated.
        menu.clear();
        inflater.inflate(R.menu.fragment_organization, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Replaces the search title that setupToolbar set.
        getActivity().setTitle(getActivity().getResources().getString(R.string.dashboard));
    }

    /**
     * Stores the pending choice, then branches. An organisation that requires SSO and has an SSO
     * URL gets a confirmation dialog, and OK opens the SSO sign-in; the flag and region snapshot
     * set here let onResume continue once the default region has changed. Otherwise a three-button
     * dialog offers to continue with the saved email, pick another email, or cancel.
     */
    @Override
    public void onRegionSelected(String region, int position, boolean goToCard) {
        this.selectedRegion = region;
        this.selectedPosition = position;
        this.proceedToCard = goToCard;
        // parseBoolean returns true only for "true", ignoring case; null or any other text gives
        // false, so those organisations take the email path.
        if (Boolean.parseBoolean(this.organisations.get(position).getSsoLoginRequired()) && !this.organisations.get(position).getSsoUrl().isEmpty()) {
            this.pendingRegionCheck = true;
            this.defaultRegionAtStart = this.sharedPrefs.getString(getActivity(), "DEFAULT_REGION");
            // The region name for the dialog text is looked up in the local database by
            // abbreviation.
            String selectedRegionName = accountManager.getRegionByAbbr(region).getName();
            new MessageDialog(getActivity(), "", this.context.getResources().getString(R.string.sso_organization_login_message, selectedRegionName), getActivity().getResources().getString(R.string.ok), getActivity().getResources().getString(R.string.cancel), new UpdateDialogCallback() {
                @Override
                public void onMessage(CharSequence message) {
                }

                @Override
                public void onResult(int type, String link, String msg, Organization orgData) {
                }

                @Override
                public void onPositive() {
                    AppState.getSharedInstance().setExitRequested(true);
                    String tempUrl;
                    // With exactly one card, sign-in is opened with that card's template id and
                    // the institute id. With several cards, a sign-in URL is built for the
                    // organisation and opened in the browser.
                    if (organisations.get(position).getCards().size() == 1) {
                        AppUtils.openSsoSignInWithIds(getActivity(), organisations.get(position).getSsoUrl(), organisations.get(position).getInstituteId(), organisations.get(position).getCards().get(0).getTemplateId(), "", sharedPrefs);
                    } else {
                        tempUrl = AppUtils.buildSsoSignInUrlForOrg(getActivity(), position, organisations.get(position), sharedPrefs);
                        AppUtils.openUrlInBrowser(getActivity(), tempUrl);
                    }

                }

                @Override
                public void onNegative() {
                }
            });
        } else {
            String selectedRegionName = accountManager.getRegionByAbbr(region).getName();
            String regionMessage;
            // Uses login wording if the user's region list already holds this region and register
            // wording otherwise; contains is checked first, so a missing list is not read.
            if (this.sharedPrefs.contains("USER_REGION_LIST", this.context) && this.sharedPrefs.getStringList("USER_REGION_LIST").contains(region)) {
                regionMessage = this.getActivity().getResources().getString(R.string.organization_region_login_dialog_message, selectedRegionName);
            } else {
                regionMessage = this.getActivity().getResources().getString(R.string.organization_region_register_dialog_message, selectedRegionName);
            }

            (new ThreeButtonDialog(getActivity(), regionMessage, this.sharedPrefs.getString(getActivity(), "EMAIL_ID"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.btn_cancel:
                            // Cancel drops any region override, so searches use DEFAULT_REGION.
                            sharedPrefs.putString(getActivity(), "CURRENT_REGION", "");
                            break;
                        case R.id.btn_change_email:
                            showEmailSelection(region, position, goToCard);
                            break;
                        case R.id.btn_continue:
                            // Continue uses the saved email. CURRENT_REGION must be stored before
                            // startEmailLogin, because checkUser reads it.
                            selectedEmail = sharedPrefs.getString(getActivity(), "EMAIL_ID");
                            sharedPrefs.putString(context, "CURRENT_REGION", region);
                            startEmailLogin(context, "YOUR_SITE_ID", AppUtils.getAppVersionString(context, false), context.getResources().getString(R.string.app_type), sharedPrefs.getString(getActivity(), "EMAIL_ID"), (new DeviceIdProvider()).getDeviceId(context));
                    }

                }
            })).show();
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // From here until the next onAttach, context is null.
        this.context = null;
    }

    /**
     * Handles the authentication result started by startAuthentication. On success the chosen
     * email becomes EMAIL_ID, and the check-user token, if non-empty, goes to
     * EmailVerifyCodeActivity. That activity is started for result with request code 33, which
     * onActivityResult handles. Any other status does nothing here.
     */
    @Subscribe
    public void onAuthenticationEvent(AuthSuccessEvent event) {
        if (event.getResult().getStatus().equalsIgnoreCase("success")) {
            this.sharedPrefs.putString(this.context, "EMAIL_ID", this.selectedEmail);
            this.sharedPrefs.putBoolean(this.getActivity(), "IS_FROM_LOGIN_EMAIL", true);
            Bundle args = new Bundle();
            if (!this.authToken.isEmpty()) {
                args.putString("AUTH_TOKEN", this.authToken);
            }

            AppState.getSharedInstance().setExitRequested(true);
            AppUtils.startActivityForResultWithExtra(this.getActivity(), EmailVerifyCodeActivity.class, args, "CLASS_TAG", organizationResultTag, 33, true);
        }

    }

    /**
     * Shows the server error and resets the region override and token, so the next attempt starts
     * again from check-user.
     */
    @Subscribe
    public void onAuthenticationEventError(AuthenticateEmailError error) {
        AppUtils.showSnackbarOnLayout(this.coordinatorLayout, ErrorMessages.getErrorMessage(this.context, error.getCode(), error.getMessage()), true);
        this.sharedPrefs.putString(this.context, "CURRENT_REGION", "");
        this.authToken = null;
    }

    /**
     * A code in the skippable set, while SUCCESS_DASHBOARD is non-empty, goes to the
     * logout-by-message handling. Any other code shows a short toast with the mapped message.
     */
    @Subscribe
    public void onCardDetailErrorEvent(CardDetailErrorEvent error) throws Exception {
        ErrorMessages errorMessages = new ErrorMessages();
        String errorCode = error.getCode();
        String errorType = error.getMessage();
        if (errorMessages.getSkippableErrorCodes().contains(errorCode) && !this.sharedPrefs.getString(this.context, "SUCCESS_DASHBOARD").isEmpty()) {
            AppUtils.handleLogoutByMessage(this.context, this.sharedPrefs, errorCode, errorType);
        } else {
            Toast.makeText(this.context, ErrorMessages.getErrorMessage(this.context, errorCode, errorType), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Dispatches on the view id. The similar-search button is judged by its current text: while it
     * shows the search-similar label, a tap starts a relative search. After an empty relative
     * search has changed it to the search-again label, a tap goes back after 800 ms instead.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id != R.id.add_an_new_institution) {
            if (id != R.id.button_cancel) {
                if (id == R.id.search_similar_institutions) {
                    if (this.searchSimilarButton.getText().toString().equalsIgnoreCase(this.getActivity().getResources().getString(R.string.search_similar_institutions))) {
                        // Set before the request so the reply and later pages know this is a
                        // relative search.
                        this.searchingRelative = true;
                        // Passes relativeSearchType directly, with nextPage as the displayed
                        // count.
                        this.searchOrganisations(this.getActivity(), "YOUR_SITE_ID", AppUtils.getAppVersionString(this.getActivity(), false), this.getActivity().getResources().getString(R.string.app_type), (String) this.getInstituteArguments().get("INSTITUTE_VALUE"), this.relativeSearchType, (String) this.getInstituteArguments().get("ORGANISATION_COUNTRY_CODE"), (String) this.getInstituteArguments().get("ORGANISATION_LATITUDE"), (String) this.getInstituteArguments().get("ORGANISATION_LONGITUDE"), (String) this.getInstituteArguments().get("ORGANISATION_ZIP_CODE"), (String) this.getInstituteArguments().get("ORGANISATION_RADIUS"), this.distanceUnit, (String) this.getInstituteArguments().get("ORGANISATION_NAME"), this.defaultRadius, this.nextPage, (String) this.getInstituteArguments().get("USER_COUNTRY_SHORT_NAME"), (String) this.getInstituteArguments().get("PHONE_COUNTRY_SHORT_NAME"));
                    } else {
                        this.scheduleRetry();
                    }
                }
            } else {
                this.emailSelectionPopup.setVisibility(View.GONE);
            }
        } else {
            this.openSuggestInstitutionPage();
        }

    }

    @Subscribe
    public void onErrorEvent(CheckUserErrorEvent event) {
        // Shows the message and resets the region override and token, like the other login failure
        // handlers.
        AppUtils.showSnackbar(event.getMessage(), this.context, true);
        this.sharedPrefs.putString(this.context, "CURRENT_REGION", "");
        this.authToken = null;
    }


    /**
     * Shows the first server error message. Any exception while reading it, such as an empty error
     * list, is swallowed, and no toast appears.
     */
    @Subscribe
    public void onIssueCardServerErrorEvent(CardIssueResult event) {
        try {
            Toast.makeText(this.context, event.getErrors().get(0).getErrorMessage(), Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {
        }

    }

    /**
     * Acts only on a success reply and dispatches on nextStepAction. For check-card-exists, a
     * missing or false installation value opens the security questions step. Otherwise a stored
     * SSO token that is non-empty but not valid leads to startSsoCheck, and in the remaining case
     * a dialog offers SSO sign-in. create-card, upload-photo and confirm-update each open their
     * step with the returned card; any other action does nothing.
     */
    @Subscribe
    public void onIssueCardServerEvent(CardResult event) {
        if (event.getResponse().getStatus().equalsIgnoreCase("success")) {
            if (event.getResponse().getNextStepAction().equalsIgnoreCase("check-card-exists")) {
                IdeeDatabaseHelper databaseHelper = IdeeDatabaseHelper.getInstance(this.context);
                // The SSO token is looked up by the institute id in this reply.
                String ssoToken = databaseHelper.getSsoToken(event.getResponse().getInstituteId());
                if (event.getResponse().getCard().getInstallation() == null || !(Boolean) event.getResponse().getCard().getInstallation().getValue()) {
                    CreateCardSecurityQuestionsFragment securityQuestionsFragment = new CreateCardSecurityQuestionsFragment();
                    FragmentActivity activity = this.getActivity();
                    Objects.requireNonNull(activity);
                    AppUtils.openCardFragmentFirstStep(securityQuestionsFragment, activity, CreateCardSecurityQuestionsFragment.FRAGMENT_TAG, new Bundle(), 0, null, null, event.getResponse().getCard(), event.getResponse().getCard().getCredential(), true, event.getResponse().getCard().getCardTitle(), true, true);
                } else if (!AppUtils.isNullOrEmpty(ssoToken) && !(new JwtHelper()).isValidToken(ssoToken)) {
                    this.startSsoCheck(event.getResponse().getCard().getCredential(), event.getResponse());
                } else {
                    new MessageDialog(this.getActivity(), "", this.context.getResources().getString(R.string.sso_force_login_dialog_message), this.context.getResources().getString(R.string.ok), this.getResources().getString(R.string.cancel), new UpdateDialogCallback() {
                        @Override
                        public void onMessage(CharSequence message) {
                        }

                        @Override
                        public void onResult(int type, String link, String msg, Organization orgData) {
                        }

                        @Override
                        public void onPositive() {
                            AppUtils.openSsoSignInUrl(context, event, sharedPrefs);
                        }

                        @Override
                        public void onNegative() {
                        }
                    });
                }
            } else {
                FragmentActivity activity;
                if (event.getResponse().getNextStepAction().equalsIgnoreCase("create-card")) {
                    CardEditFragment createCardFragment = new CardEditFragment();
                    activity = this.getActivity();
                    Objects.requireNonNull(activity);
                    AppUtils.openCardFragmentFirstStep(createCardFragment, activity, CardEditFragment.screenName, new Bundle(), 0, null, null, event.getResponse().getCard(), event.getResponse().getCard().getCredential(), true, event.getResponse().getCard().getCardTitle(), false, true);
                } else if (!event.getResponse().getNextStepAction().equalsIgnoreCase("upload-photo")) {
                    if (event.getResponse().getNextStepAction().equalsIgnoreCase("confirm-update")) {
                        CardCreateFragment confirmInfoFragment = new CardCreateFragment();
                        activity = this.getActivity();
                        Objects.requireNonNull(activity);
                        AppUtils.openCardFragmentFirstStep(confirmInfoFragment, activity, CardCreateFragment.fragmentTag, new Bundle(), 0, null, null, event.getResponse().getCard(), event.getResponse().getCard().getCredential(), true, event.getResponse().getCard().getCardTitle(), false, true);
                    }
                } else {
                    CreateCardUploadPhotoFragment uploadPhotoFragment = new CreateCardUploadPhotoFragment();
                    activity = this.getActivity();
                    Objects.requireNonNull(activity);
                    AppUtils.openCardFragmentFirstStep(uploadPhotoFragment, activity, CreateCardUploadPhotoFragment.CARD_STEP_TAG, new Bundle(), 0, null, null, event.getResponse().getCard(), event.getResponse().getCard().getCredential(), true, event.getResponse().getCard().getCardTitle(), false, true);
                }
            }
        }

    }

    /**
     * A non-fatal code, while SUCCESS_DASHBOARD is non-empty, goes to the logout-by-message
     * handling. Otherwise the mapped message is shown and the screen goes back after 800 ms.
     */
    @Subscribe
    public void onOrganisationErrorEvent(OrganisationError event) throws Exception {
        ErrorMessages errorMessages = new ErrorMessages();
        String errorCode = event.getCode();
        String errorType = event.getMessage();
        if (errorMessages.getNonFatalErrorCodes().contains(errorCode) && !this.sharedPrefs.getString(this.getActivity(), "SUCCESS_DASHBOARD").isEmpty()) {
            AppUtils.handleLogoutByMessage(this.getActivity(), this.sharedPrefs, errorCode, errorType);
        } else {
            AppUtils.showSnackbarOnLayout(this.coordinatorLayout, ErrorMessages.getErrorMessage(this.getActivity(), errorCode, errorType), true);
            this.scheduleRetry();
        }

    }

    /**
     * Consumes loadingMore: a paging request shows the inline bar and clears the flag, and
     * anything else shows the dialog created by showProgress. Any exception, including one from a
     * dialog that has not been created, is ignored.
     */
    @Override
    public void showLoading() {
        try {
            if (this.loadingMore) {
                this.loadingMore = false;
                this.progressView.setVisibility(View.VISIBLE);
            } else {
                this.loadingDialog.show();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The inline bar is hidden before the dialog is dismissed, so a missing dialog, whose
     * exception is ignored, still leaves the bar hidden.
     */
    @Override
    public void hideProgress() {
        try {
            this.progressView.setVisibility(View.GONE);
            this.loadingDialog.dismiss();
        } catch (Exception ignored) {
        }
    }


    /**
     * Acts only on a success status. An empty page shows the no-results layout; during a relative
     * search it also rewrites the not-found text, turns the button into search-again and hides the
     * menu. A non-empty page is merged into allOrganisations, sorted by name, and copied into
     * organisations, keeping the first entry for each account id. Example: "Alpha" with account x1
     * and "Beta" with X1 leave only Alpha.
     */
    @Subscribe
    public void onOrganisationResponseEvent(CardListResponse event) {
        if (event.getData().getStatus().equalsIgnoreCase("success")) {
            if (event.getData().getOrganisations().size() == 0) {
                totalCount = event.getData().getTotalCount();
                this.organisationListView.setVisibility(View.GONE);
                linearLayoutMain.setVisibility(View.INVISIBLE);
                this.noInstituteLinear.setVisibility(View.VISIBLE);
                this.progressView.setVisibility(View.GONE);
                this.trackSearchResults(true);
                if (searchingRelative) {
                    this.searchSimilarButton.setText(this.getActivity().getResources().getString(R.string.search_again));
                    // Cleared first because showSelectedInstitute appends.
                    this.selectedInstitute.setText("");
                    this.showSelectedInstitute((String) this.getInstituteArguments().get("ORGANISATION_NAME"), this.getResources().getString(R.string.we_couldnt_find_relative), this.getString(R.string.try_searching_again_with_a_different_keyword));
                    this.searchingRelative = false;
                    // Hides this fragment's options menu, including the filter item.
                    this.setMenuVisibility(false);
                }
            } else {
                totalCount = event.getData().getTotalCount();
                allOrganisations.addAll(event.getData().getOrganisations());
                Collections.sort(allOrganisations, (x, y) -> compareByName(x, y));
                // Organisations sharing an account id count as duplicates and are dropped
                Set<Organization> set = new TreeSet<>((x, y) -> compare(x, y));
                organisations.clear();
                for (Organization organisation : allOrganisations) {
                    if (set.add(organisation)) {
                        organisations.add(organisation);
                    }
                }
                // Null only if a reply arrives before setupList has created the adapter.
                if (organisationAdapter != null) {
                    organisationAdapter.notifyDataSetChanged();
                }

                this.organisationListView.setVisibility(View.VISIBLE);
                linearLayoutMain.setVisibility(View.VISIBLE);
                this.noInstituteLinear.setVisibility(View.GONE);
                this.trackSearchResults(false);
                // Adds the footer and the request prompt only once; later pages find the footer
                // already there.
                if (organisationListView.getFooterViewsCount() == 0) {
                    addNotFoundFooter();
                    addRequestLinear.setVisibility(View.VISIBLE);
                }
            }

            // Stored as text after every success reply, whether or not the page was empty.
            this.sharedPrefs.putString(this.getActivity(), "RESULT_VALUE", String.valueOf(this.totalCount));
        }

    }

    /**
     * Orders by account id ignoring case, so it returns 0 only when the account ids match ignoring
     * case. The TreeSet at 887 relies on the 0 result to drop an organisation whose id it already
     * holds.
     */
    private static int compare(Object cat1, Object cat2) {
        return ((Organization) cat1).getAccountId().compareToIgnoreCase(((Organization) cat2).getAccountId());

    }

    /**
     * Keeps the check-user token, then authenticates with it: "restore" when userExists is "true"
     * (ignoring case), and "register" for any other value. Both calls send the same device id and
     * device name.
     */
    @Subscribe
    public void onServerEvent(CheckUserSuccessEvent event) {
        this.authToken = event.getResult().getData().getToken();
        Context ctx;
        String versionCode;
        String appType;
        String token;
        String deviceId;
        String deviceName;
        if (event.getResult().getData().getUserExists().equalsIgnoreCase("true")) {
            this.authToken = event.getResult().getData().getToken();
            ctx = this.context;
            versionCode = AppUtils.getAppVersionString(this.context, false);
            appType = this.context.getResources().getString(R.string.app_type);
            token = this.authToken;
            deviceId = (new DeviceIdProvider()).getDeviceId(this.context);
            deviceName = AppUtils.getDeviceName();
            this.startAuthentication(ctx, "YOUR_SITE_ID", versionCode, appType, token, "restore", deviceId, deviceName);
        } else {
            ctx = this.context;
            versionCode = AppUtils.getAppVersionString(this.context, false);
            appType = this.context.getResources().getString(R.string.app_type);
            token = this.authToken;
            deviceId = (new DeviceIdProvider()).getDeviceId(this.context);
            deviceName = AppUtils.getDeviceName();
            this.startAuthentication(ctx, "YOUR_SITE_ID", versionCode, appType, token, "register", deviceId, deviceName);
        }

    }

    /**
     * The filter item opens FilterFragment with the current search arguments; other items go to
     * the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.filter_menu_item) {
            AppUtils.openFragmentWithMap(new FilterFragment(), this.getActivity(), FilterFragment.TAG, new Bundle(), this.buildFilterArguments((String) this.getInstituteArguments().get("INSTITUTE_VALUE"), (String) this.getInstituteArguments().get("INSTITUTE_NAME"), (String) this.getInstituteArguments().get("ORGANISATION_NAME"), (String) this.getInstituteArguments().get("ORGANISATION_COUNTRY_CODE"), (String) this.getInstituteArguments().get("ORGANISATION_LATITUDE"), (String) this.getInstituteArguments().get("ORGANISATION_LONGITUDE"), (String) this.getInstituteArguments().get("ORGANISATION_ZIP_CODE"), (String) this.getInstituteArguments().get("ORGANISATION_RADIUS"), (String) this.getInstituteArguments().get("USER_COUNTRY_SHORT_NAME"), (String) this.getInstituteArguments().get("PHONE_COUNTRY_SHORT_NAME"), (String) this.getInstituteArguments().get("PHONE_COUNTRY_FULL_NAME")), true);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Uses the adapter's selected row. An organisation with exactly one card has it issued
     * directly; others open the card template list.
     */
    public void onSelectedOrganisationClick() {
        if (organisations.get(this.organisationAdapter.getSelectedPosition()).getCards().size() == 1) {
            onPositionClicked(this.organisationAdapter.getSelectedPosition());
        } else {
            openOrganisationDetail(new CardTemplateListFragment(), CardTemplateListFragment.screenName, (FragmentActivity) this.context, new Bundle(), 0, this.organisations.get(this.organisationAdapter.getSelectedPosition()).getCards().get(0).getCardName(), this.organisations.get(this.organisationAdapter.getSelectedPosition()).getCards().get(0).getTermsConditions(), this.organisations.get(this.organisationAdapter.getSelectedPosition()));
        }

    }

    /**
     * Starts a card issue for the organisation's first card template and its institute id, using
     * the stored user and device tokens and DEFAULT_REGION. The new CardSubmitter is kept in
     * cardSubmitter, which startSsoCheck later reuses.
     */
    @Override
    public void onPositionClicked(int selectedPosition) {
        this.cardSubmitter = new CardSubmitter();
        this.cardSubmitter.issueCard(this.context, "YOUR_SITE_ID", AppUtils.getAppVersionString(this.context, false), this.context.getResources().getString(R.string.app_type), "search", null, null, this.organisations.get(selectedPosition).getCards().get(0).getTemplateId(), this.sharedPrefs.getString(this.context, "USER_TOKEN"), this.sharedPrefs.getString(this.context, "DEVICE_TOKEN"), null, this, "initialize", 0, this.organisations.get(selectedPosition).getInstituteId(), null, this.sharedPrefs.getString(this.context, "DEFAULT_REGION"));
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * A paging request shows the inline bar; anything else opens a loading dialog and keeps it for
     * showLoading and hideProgress. loadingMore is left set here and cleared in showLoading.
     */
    @Override
    public void showProgress() {
        if (this.loadingMore) {
            this.progressView.setVisibility(View.VISIBLE);
        } else {
            this.loadingDialog = LoadingDialog.showLoading(getActivity());
        }

    }

    /**
     * Continues an SSO choice once the user returns. It acts only if a snapshot was taken,
     * DEFAULT_REGION now differs from it, and pendingRegionCheck is set. With r1 at the snapshot
     * and r2 now, the flag is consumed and the card template list or card issue follows. With r1
     * still stored, nothing happens and the flag stays set.
     */
    @Override
    public void onResume() {
        super.onResume();
        String defaultRegion = this.sharedPrefs.getString(this.getActivity(), "DEFAULT_REGION");
        String regionAtStart = this.defaultRegionAtStart;
        if (regionAtStart != null && !regionAtStart.equals(defaultRegion) && this.pendingRegionCheck) {
            this.pendingRegionCheck = false;
            if (this.proceedToCard) {
                this.openOrganisationDetail(new CardTemplateListFragment(), CardTemplateListFragment.screenName, (FragmentActivity) this.context, new Bundle(), 0, this.organisations.get(this.selectedPosition).getCards().get(0).getCardName(), this.organisations.get(this.selectedPosition).getCards().get(0).getTermsConditions(), this.organisations.get(this.selectedPosition));
            } else {
                this.onPositionClicked(this.selectedPosition);
            }
        }

    }

}
