package app.card2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belvatro.CountrySelectionList;
import com.dorbedex.dorbedex.LoginEmailPhoneActivityTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.Locale;

import app.account.SharedPreferenceData;
import io.id123.unionid.R;

/** The directory search from the dashboard's add-card row, its results, filter and the request to add. */
public class DirectorySearchTest extends AddCardFlow {

    /** The names in the results list. */
    private static String names(Fragment results) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < found(results); i++) {
            names.append(((app.model.Organization) organisations(results).getAdapter().getItem(i)).getName()).append(';');
        }
        return names.toString();
    }

    /** A name search lists the institutions that match, a page at a time; scrolling to the end loads the next. */
    @Test
    public void aNameSearchListsTheMatchingInstitutionsAndScrollingLoadsTheNextPage() {
        Fragment results = search(openSearch("ana@example.com"), "Community College");
        assertEquals(10, found(results));
        assertTrue(names(results), names(results).startsWith("Ashford Community College;Brookline Community College;"));

        organisations(results).setSelection(9);
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> found(results) == 12);
        assertEquals("12", new SharedPreferenceData().getString(dashboard, "RESULT_VALUE"));
    }

    /** An empty name is refused on the search screen; an exact search that finds nothing offers a similar search. */
    @Test
    public void anEmptyNameIsRefusedAndASimilarSearchFindsWhatTheExactOneMissed() {
        Fragment search = openSearch("bo@example.com");
        search.getView().findViewById(R.id.search_button).performClick();
        assertEquals(dashboard.getString(R.string.please_enter_institution_name), snackbar(dashboard));
        assertTrue(screen() == search);

        Fragment results = search(search, "Northfeld Univ");
        assertEquals(View.VISIBLE, results.getView().findViewById(R.id.no_institute_linear).getVisibility());
        results.getView().findViewById(R.id.search_similar_institutions).performClick();
        await(() -> found(results) == 1);
        assertEquals("Northfield University;", names(results));
    }

    /** The country picked on the search screen is where the directory looks. */
    @Test
    public void theCountryPickedIsWhereTheDirectoryLooks() {
        Fragment search = openSearch("cy@example.com");
        assertEquals(View.VISIBLE, search(search, "Lumen").getView().findViewById(R.id.no_institute_linear).getVisibility());

        dashboard.getSupportFragmentManager().popBackStack();
        shadowOf(Looper.getMainLooper()).idle();
        screen().getView().findViewById(R.id.country_input).performClick();
        CountrySelectionList picker = started(dashboard, CountrySelectionList.class);
        LoginEmailPhoneActivityTest.choose(picker, "Germany");
        returnResult(dashboard, picker);
        assertEquals("Germany", ((TextView) screen().getView().findViewById(R.id.country_input)).getText().toString());
        assertEquals("Lumen Business Group;", names(search(screen(), "Lumen")));
    }

    /** The device's geocoder (a service of the device, here answering for Springfield, Illinois). */
    @Implements(Geocoder.class)
    public static class SpringfieldGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setPostalCode("62701");
            address.setCountryCode("US");
            address.setCountryName("United States");
            return List.of(address);
        }
    }

    /** Taps "use my location", with the permission given and GPS on; the device's locations. */
    private LocationManager useMyLocation(Fragment search) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) dashboard.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        search.getView().findViewById(R.id.zipcode_button).performClick();
        return locations;
    }

    /** "Use my location" waits for a position, fills in its zip code and country, and the search looks near it. */
    @Test
    @Config(shadows = SpringfieldGeocoder.class)
    public void useMyLocationFillsInTheZipCodeAndFindsWhatIsNear() {
        Fragment search = openSearch("di@example.com");
        LocationManager locations = useMyLocation(search);
        Location springfield = new Location(LocationManager.GPS_PROVIDER);
        springfield.setLatitude(39.80);
        springfield.setLongitude(-89.64);
        springfield.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(springfield);
        EditText zip = search.getView().findViewById(R.id.zip_code_input);
        await(() -> "62701".equals(zip.getText().toString()));

        assertEquals("Northfield University;", names(search(search, "university")));
    }

    /** Left before a position comes, "use my location" stops asking the device for one. */
    @Test
    public void leavingTheSearchBeforeAPositionComesStopsAskingForOne() {
        Fragment search = openSearch("gus@example.com");
        LocationManager locations = useMyLocation(search);
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());

        dashboard.getSupportFragmentManager().popBackStack();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen() != search);
        assertEquals(0, shadowOf(locations).getLocationUpdateListeners().size());
    }

    /** The filter searches again with what it is given, and offers the request to add an institution. */
    @Test
    public void theFilterSearchesAgainAndOffersTheRequestToAddAnInstitution() {
        Fragment results = search(openSearch("eli@example.com"), "Harbor");
        shadowOf(dashboard).clickMenuItem(R.id.filter_menu_item);
        Fragment filter = after(results);
        assertEquals("Harbor", ((EditText) filter.getView().findViewById(R.id.edit_text_institute)).getText().toString());

        ((EditText) filter.getView().findViewById(R.id.edit_text_institute)).setText("Riverside");
        filter.getView().findViewById(R.id.apply_button).performClick();
        Fragment filtered = after(filter);
        await(() -> found(filtered) == 1);
        assertEquals("Riverside Fitness Club;", names(filtered));

        shadowOf(dashboard).clickMenuItem(R.id.filter_menu_item);
        Fragment again = after(filtered);
        again.getView().findViewById(R.id.add_request_linear).performClick();
        Fragment request = after(again);
        String page = shadowOf((WebView) request.getView().findViewById(R.id.web_view_add_request)).getLastLoadedUrl();
        assertTrue(page, page.contains("/ai?app=acmeapp&type=") && page.contains("&country=US&ui="));
        String ui = page.substring(page.indexOf("&ui=") + 4, page.indexOf("&", page.indexOf("&ui=") + 4));
        assertEquals("fname=Ana&lname=Lee&email=eli@example.com", new String(java.util.Base64.getUrlDecoder().decode(ui)));
    }

    /** An institution not found can be suggested on the suggestion site. */
    @Test
    public void anInstitutionNotFoundCanBeSuggested() {
        Fragment results = search(openSearch("fay@example.com"), "Nowhere College");
        results.getView().findViewById(R.id.add_an_new_institution).performClick();
        Intent browser = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.suggest.example/suggest-institution/", browser.getDataString());
        results.getView().findViewById(R.id.request_institute_name).performClick();  // the suggestion under the searched name
        assertEquals("https://www.suggest.example/suggest-institution/", shadowOf(dashboard).getNextStartedActivity().getDataString());
    }
}
