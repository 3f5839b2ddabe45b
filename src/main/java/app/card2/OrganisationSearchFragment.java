/*
 * Runs a two-step directory search screen: the user picks an institution type, then enters a name,
 * zip code and country, and the search opens OrganizationResultFragment with those criteria.
 * onClick is the hub: type cards go through selectInstitutionType, which fills instituteValue and
 * instituteName and swaps the type panel for the search form. The search button and the Enter key
 * lead to searchOrganisation, which packs the criteria into a HashMap inside the shared bundle.
 * The zip button starts a location permission request, then GpsTracker, then GeocoderHelper, whose
 * reply AddressHandler parses into the zip and country fields. Choosing a country instead returns
 * through onActivityResult, and both paths share userCountryCode, countryCode and countryName.
 */
package app.card2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belvatro.CountrySelectionList;
import com.dorbedex.dorbedex.QRCodeInviteActivity;

import app.util.AppState;
import app.util.AppUtils;
import app.util.CountryUtils;
import app.util.PermissionGrantCallback;
import app.util.PermissionRequester;

import io.id123.unionid.R;

import java.util.HashMap;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

import location.GeocoderHelper;
import location.GpsTracker;
import timber.log.Timber;

/**
 * Fragment used to search organisation details
 */
public final class OrganisationSearchFragment extends BaseFragment implements TextWatcher, View.OnClickListener {

    /**
     * The only instance of Companion, which has no members and only a private constructor.
     */
    public static final Companion companion = new Companion();
    private Toolbar toolbar;
    private TextView searchButton;
    private EditText organisationInput;
    private EditText zipCodeInput;
    private GpsTracker gpsTracker;
    private TextView countryInput;
    private RelativeLayout qrScanLayout;
    private View divider;
    private CoordinatorLayout coordinatorLayout;
    private String instituteName;
    private TextView zipCodeButton;
    private ProgressBar progressBar;
    /**
     * Created once in createContentView and reused as the arguments of each result fragment opened
     * here, so each search overwrites the same HASH_MAP_KEY entry in it.
     */
    private Bundle bundle;
    private LinearLayout layoutSearch;
    private TextView textViewSubHeading;
    private RelativeLayout relativeZipCode;
    private LinearLayout layoutInstitutionType;
    private LinearLayout layoutSearchFields;
    private LinearLayout layoutRequired;
    private TextView textViewNameMandatoryStar;
    private TextView textViewInstitutionType;
    private LinearLayout universityTextLinear;
    private LinearLayout highSchoolTextLinear;
    private LinearLayout businessTextLinear;
    private LinearLayout membershipTextLinear;
    private LinearLayout searchDirectoryHeading;
    /**
     * instituteValue and instituteName stay null until a type card is tapped, and are passed as
     * they are into the search parameters.
     */
    private String instituteValue;
    /**
     * True only when the country's zip type is "numeric"; afterTextChanged strips spaces from the
     * zip only while this holds.
     */
    private boolean zipCodeNumeric;
    /**
     * Set when the zip button is tapped; AddressHandler writes a zip code only while this is true
     * and clears it after one reply.
     */
    private boolean zipLookupPending;
    /**
     * Filled only by AddressHandler from a geocoded address and set to null on a failed lookup; it
     * is sent as ORGANISATION_COUNTRY_CODE.
     */
    private String countryCode = "";
    /**
     * Comes from the country picker, a geocoded address or, while still empty,
     * AppUtils.getCountryCode; updateZipCodeInput uses it to choose the zip format.
     */
    private String userCountryCode = "";
    private String phoneCountryCode = "";
    private String countryName = "";
    private String institutionTypeCode = "1";


    /**
     * Returns false so the key event is not consumed, and the EditText still gets its normal
     * handling of the key after the search check runs.
     */
    private static boolean onOrganisationKey(OrganisationSearchFragment fragment, View view, int keyCode, KeyEvent event) {
        fragment.handleEnterKey(view, keyCode, event);
        return false;
    }


    private static boolean onZipCodeKey(OrganisationSearchFragment fragment, View view, int keyCode, KeyEvent event) {
        fragment.handleEnterKey(view, keyCode, event);
        return false;
    }


    /**
     * The order matters: onViewCreated binds every view field before refreshData attaches
     * listeners to them. The bundle exists before any search can run. updateCountryDescription
     * fills userCountryCode before updateZipCodeInput reads it.
     */
    @Override
    public View createContentView(LayoutInflater layoutInflater,
                                  ViewGroup container,
                                  Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.fragment_add_card_search_organization, container, false);
        this.onViewCreated(view);
        this.refreshData();
        Activity activity = this.getActivity();
        String title = activity.getResources().getString(R.string.search_directory);
        this.setToolbarTitle(title);
        this.bundle = new Bundle();
        this.zipCodeInput.addTextChangedListener(this);
        this.setKeyListeners(this.organisationInput, this.zipCodeInput);
        this.updateCountryDescription(this.countryInput);
        this.updateZipCodeInput();
        // If the same fragment instance comes back with a type already chosen, the search form is
        // shown again instead of the type choice.
        this.restoreSearchIfSelected();
        this.setHasOptionsMenu(true);
        return view;
    }


    @Override
    public void onViewCreated(View view) {
        // The toolbar belongs to the host activity, so it is looked up there and not in the
        // inflated view.
        this.toolbar = (Toolbar) this.requireActivity().findViewById(R.id.toolbar);
        this.searchButton = (TextView) view.findViewById(R.id.search_button);
        AppUtils.setAccessibilityDescription(this.searchButton, this.getString(R.string.search_button) + this.getString(R.string.button));
        this.organisationInput = (EditText) view.findViewById(R.id.organization_input);
        this.zipCodeInput = (EditText) view.findViewById(R.id.zip_code_input);
        this.countryInput = (TextView) view.findViewById(R.id.country_input);
        this.qrScanLayout = (RelativeLayout) view.findViewById(R.id.relative_scan_qr);
        this.divider = view.findViewById(R.id.view_line);
        this.coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);
        this.zipCodeButton = (TextView) view.findViewById(R.id.zipcode_button);
        this.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        this.layoutSearch = (LinearLayout) view.findViewById(R.id.linearLayout);
        this.textViewSubHeading = (TextView) view.findViewById(R.id.tv_sub_heading);
        this.relativeZipCode = (RelativeLayout) view.findViewById(R.id.relative_zip_code);
        this.layoutInstitutionType = (LinearLayout) view.findViewById(R.id.layout_institution_type);
        this.layoutSearchFields = (LinearLayout) view.findViewById(R.id.layout_search_fields);
        this.layoutRequired = (LinearLayout) view.findViewById(R.id.lnrRequired);
        this.textViewNameMandatoryStar = (TextView) view.findViewById(R.id.text_view_name_mandatory_star);
        this.textViewInstitutionType = (TextView) view.findViewById(R.id.tv_institution_type);
        this.universityTextLinear = (LinearLayout) view.findViewById(R.id.university_text_linear);
        this.highSchoolTextLinear = (LinearLayout) view.findViewById(R.id.high_school_text_linear);
        AppUtils.setAccessibilityDescription(this.highSchoolTextLinear, this.getString(R.string.schools_pre) + this.getString(R.string.button));
        this.businessTextLinear = (LinearLayout) view.findViewById(R.id.business_text_linear);
        AppUtils.setAccessibilityDescription(this.businessTextLinear, this.getString(R.string.business) + this.getString(R.string.button));
        this.membershipTextLinear = (LinearLayout) view.findViewById(R.id.membership_text_linear);
        AppUtils.setAccessibilityDescription(this.membershipTextLinear, this.getString(R.string.membership) + this.getString(R.string.button));
        this.searchDirectoryHeading = (LinearLayout) view.findViewById(R.id.linear_select_institute_name);
        ViewCompat.setAccessibilityHeading(this.searchDirectoryHeading, true);
        // A case-insensitive compare of two different literals is false, so the negation is true
        // and the search form is shown straight away, with the type panel hidden.
        if (!StringsKt.equals("partnerbrand", "mainbrand", true)) {
            this.showInstitutionTypeSelection(false);
        }
    }

    private final void restoreSearchIfSelected() {
        if (this.instituteName != null) {
            this.showInstitutionTypeSelection(false);
        }

    }

    /**
     * Registers this fragment as the click listener for each control; onClick then tells them
     * apart by view id, and ids it has no case for fall to its default return.
     */
    @Override
    public void refreshData() {
        this.searchButton.setOnClickListener(this);
        this.zipCodeButton.setOnClickListener(this);
        this.layoutSearchFields.setOnClickListener(this);
        this.universityTextLinear.setOnClickListener(this);
        this.highSchoolTextLinear.setOnClickListener(this);
        this.businessTextLinear.setOnClickListener(this);
        this.membershipTextLinear.setOnClickListener(this);
        this.countryInput.setOnClickListener(this);
        this.qrScanLayout.setOnClickListener(this);
        this.updateTypeDescriptions();
    }

    @SuppressLint({"SetTextI18n", "StringFormatInvalid"})
    public final void showInstitutionTypeSelection(boolean show) {
        if (show) {
            this.layoutInstitutionType.setVisibility(View.VISIBLE);
            this.searchButton.setVisibility(View.GONE);
            this.qrScanLayout.setVisibility(View.GONE);
            this.layoutSearchFields.setVisibility(View.GONE);
            this.layoutRequired.setVisibility(View.GONE);
            this.zipCodeInput.setText("");
            this.textViewSubHeading.setText(this.getString(R.string.select_institution_type));
            AppUtils.setAccessibilityDescription(this.searchDirectoryHeading, this.getString(R.string.select_institution_type));
            this.organisationInput.setText("");
            AppUtils.hideKeyboardFromFocus(this.getActivity());
        } else {
            this.layoutInstitutionType.setVisibility(View.GONE);
            this.searchButton.setVisibility(View.VISIBLE);
            this.layoutSearchFields.setVisibility(View.VISIBLE);
            this.layoutRequired.setVisibility(View.VISIBLE);
            this.qrScanLayout.setVisibility(View.VISIBLE);
            this.textViewSubHeading.setText(this.getString(R.string.search_criteria));
            AppUtils.setAccessibilityDescription(this.searchDirectoryHeading, this.getString(R.string.search_criteria));
            EditText zipField;
            StringBuilder zipHint;
            String institutionLabel;
            // Reference comparison of two distinct literals, so it is always false
            if ("partnerbrand" == "mainbrand") {
                Context context = this.getContext();
                this.textViewInstitutionType.setText(context.getResources().getString(R.string.name_of_the, this.instituteName));
                Context hintContext = this.getContext();
                String enterThe = hintContext.getResources().getString(R.string.enter_the);
                Context nameContext = this.getContext();
                this.organisationInput.setHint(enterThe + " " + nameContext.getResources().getString(R.string.name_of_the, this.instituteName));
                zipField = this.zipCodeInput;
                zipHint = new StringBuilder();
                Context zipContext = this.getContext();
                zipHint.append(zipContext.getResources().getString(R.string.enter_zip_code_of_the));
                zipHint.append(' ');
                institutionLabel = this.instituteName;
            } else {
                Context context = this.getContext();
                Resources resources = context.getResources();
                Context labelContext = this.getContext();
                String institution = labelContext.getResources().getString(R.string.institution);
                this.textViewInstitutionType.setText(resources.getString(R.string.name_of_the, institution));
                Context hintContext = this.getContext();
                String enterThe = hintContext.getResources().getString(R.string.enter_the);
                Context nameContext = this.getContext();
                Resources nameResources = nameContext.getResources();
                Context hintLabelContext = this.getContext();
                String hintInstitution = hintLabelContext.getResources().getString(R.string.institution);
                this.organisationInput.setHint(enterThe + " " + nameResources.getString(R.string.name_of_the, hintInstitution));
                zipField = this.zipCodeInput;
                zipHint = new StringBuilder();
                Context zipContext = this.getContext();
                zipHint.append(zipContext.getResources().getString(R.string.enter_zip_code_of_the));
                zipHint.append(' ');
                Context zipLabelContext = this.getContext();
                institutionLabel = zipLabelContext.getResources().getString(R.string.institution);
            }

            zipField.setHint(zipHint.append(institutionLabel).toString());
            Context context = this.getContext();
            // Reads the hint set just above, so it must follow that setHint; setHintWithSizes then
            // combines it with the mandatory-field marker.
            String hint = this.organisationInput.getHint().toString();
            Context mandatoryContext = this.getContext();
            AppUtils.setHintWithSizes(context, this.organisationInput, hint, mandatoryContext.getString(R.string.id123_mandatory_field));
        }
    }

    /**
     * True for both VISIBLE and INVISIBLE; only GONE counts as hidden.
     */
    public final boolean isSearchFieldsVisible() {
        return this.layoutSearchFields.getVisibility() != View.GONE;
    }

    /**
     * Opens the organisation results for the entered search criteria
     */
    private void searchOrganisation() {
        CharSequence charSequence = organisationInput.getText().toString();
        // Trims characters up to ' ' from both ends of the name
        int end = charSequence.length() - 1;
        // Example: for "  Acme " the loop moves start from 0 to 2, then moves end from 6 back to
        // 5, leaving "Acme". For "   " start passes end, so the trimmed text is empty.
        int start = 0;
        boolean startFound = false;
        while (start <= end) {
            boolean isBlank;
            if (!startFound) {
                isBlank = charSequence.charAt(start) <= ' ';
            } else {
                isBlank = charSequence.charAt(end) <= ' ';
            }
            if (!startFound) {
                if (!isBlank) {
                    startFound = true;
                } else {
                    start++;
                }
            } else if (!isBlank) {
                break;
            } else {
                end--;
            }
        }
        boolean hasName;
        // The trimmed text is used only for this emptiness test; buildSearchParams later reads the
        // raw, untrimmed field text.
        if (charSequence.subSequence(start, end + 1).toString().length() > 0) {
            hasName = true;
        } else {
            hasName = false;
        }
        if (hasName) {
            OrganizationResultFragment organizationResultFragment = new OrganizationResultFragment();
            String tag = OrganizationResultFragment.TAG;
            Bundle bundle = this.bundle;
            String setLatitude, setLongitude;
            String setInstituteValue = this.instituteValue;
            String setInstituteName = this.instituteName;
            String setCountryCode = this.countryCode;
            // When no coordinates are stored, latitude and longitude are sent as empty strings
            // rather than omitted.
            if (AppUtils.coordinates != null && AppUtils.coordinates[0] != null) {
                setLatitude = String.valueOf(AppUtils.coordinates[0]);
            } else {
                setLatitude = "";
            }
            if (AppUtils.coordinates != null && AppUtils.coordinates[0] != null) {
                setLongitude = String.valueOf(AppUtils.coordinates[1]);
            } else {
                setLongitude = "";
            }
            String setRadius = "5";
            String setUserCountryCode = this.userCountryCode;
            String setPhone = this.phoneCountryCode;
            // The displayed country text is what goes into PHONE_COUNTRY_FULL_NAME.
            String setCountry = this.countryInput.getText().toString();

            HashMap<String, String> hashMap = buildSearchParams(
                    setInstituteValue,
                    setInstituteName,
                    this.organisationInput,
                    setCountryCode,
                    setLatitude,
                    setLongitude,
                    this.zipCodeInput,
                    setRadius,
                    setUserCountryCode,
                    setPhone,
                    setCountry
            );
            openResultsFragment(organizationResultFragment, tag, bundle, hashMap);
        } else {
            // Clears input that held only whitespace before showing the prompt.
            organisationInput.setText("");
            AppUtils.showSnackbarOnLayout(this.coordinatorLayout, getResources().getString(R.string.please_enter_institution_name), true);
        }
    }

    /**
     * Reads both EditTexts at call time and stores their raw text. Values may be null, such as
     * instituteValue before a type is picked or countryCode after a failed lookup, and HashMap
     * keeps them.
     */
    private final HashMap<String, String> buildSearchParams(String instituteValue,
                                                            String instituteName,
                                                            EditText organisationInput,
                                                            String countryCode,
                                                            String latitude,
                                                            String longitude,
                                                            EditText zipCodeInput,
                                                            String radius,
                                                            String userCountryCode,
                                                            String phoneCountryCode,
                                                            String phoneCountryName) {
        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("INSTITUTE_VALUE", instituteValue);
        hashMap.put("INSTITUTE_NAME", instituteName);
        hashMap.put("ORGANISATION_NAME", organisationInput.getText().toString());
        hashMap.put("ORGANISATION_COUNTRY_CODE", countryCode);
        hashMap.put("ORGANISATION_LATITUDE", latitude);
        hashMap.put("ORGANISATION_LONGITUDE", longitude);
        hashMap.put("ORGANISATION_ZIP_CODE", zipCodeInput.getText().toString());
        hashMap.put("ORGANISATION_RADIUS", radius);
        hashMap.put("USER_COUNTRY_SHORT_NAME", userCountryCode);
        hashMap.put("PHONE_COUNTRY_SHORT_NAME", phoneCountryCode);
        hashMap.put("PHONE_COUNTRY_FULL_NAME", phoneCountryName);
        return hashMap;
    }

    /**
     * Stores the map in the shared bundle before attaching it as arguments. addToBackStack lets
     * Back return to this screen, and replace swaps whatever FragmentContainer holds for the
     * result fragment.
     */
    private final void openResultsFragment(Fragment fragment, String tag, Bundle bundle, HashMap<String, String> hashMap) {
        FragmentActivity activity = getActivity();
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction beginTransaction = fragmentManager.beginTransaction();
        bundle.putSerializable("HASH_MAP_KEY", hashMap);
        fragment.setArguments(bundle);
        beginTransaction.addToBackStack(tag);
        beginTransaction.replace(R.id.FragmentContainer, fragment);
        beginTransaction.commit();
    }

    private final void handleEnterKey(View view, int keyCode, KeyEvent event) {
        // keyCode 66 is KeyEvent.KEYCODE_ENTER and action 0 is ACTION_DOWN. The second clause
        // covers the first, so an Enter press in either field searches once, on key down, and the
        // key up of the same press does not.
        if (view.getId() == R.id.zip_code_input && event.getAction() == 0 && keyCode == 66 || event.getAction() == 0 && keyCode == 66) {
            AppUtils.hideKeyboardFromFocus(this.getActivity());
            this.searchOrganisation();
        }

    }

    /**
     * CountryUtils gives the zip type for userCountryCode. Input type 2 is TYPE_CLASS_NUMBER and 1
     * is TYPE_CLASS_TEXT. A null type leaves the field and flag as they were.
     */
    private final void updateZipCodeInput() {
        String zipType = CountryUtils.getZipType(this.getActivity(), this.userCountryCode);
        if (zipType != null) {
            if (StringsKt.equals(zipType, "numeric", true)) {
                this.zipCodeInput.setInputType(2);
                this.relativeZipCode.setVisibility(View.VISIBLE);
                this.zipCodeNumeric = true;
            } else if (StringsKt.equals(zipType, "alpha-numeric", true)) {
                this.zipCodeInput.setInputType(1);
                this.relativeZipCode.setVisibility(View.VISIBLE);
                this.zipCodeNumeric = false;
            } else {
                // Any other zip type hides the zip row and turns off space stripping.
                this.relativeZipCode.setVisibility(View.GONE);
                this.zipCodeNumeric = false;
            }
        }

    }

    @Override
    public void afterTextChanged(Editable mEditable) {
        if (this.zipCodeNumeric) {
            // The identity check makes sure the edited text is the zip field's own Editable before
            // spaces are removed.
            if (mEditable == this.zipCodeInput.getEditableText()) {
                AppUtils.removeSpacesFromText(mEditable, this.zipCodeInput);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }

    @Override
    public void onClick(View view) {
        String code;
        // The four type cards break out with their code, "1", "6", "3" or "5", to reach
        // selectInstitutionType below; every other handled id returns straight away.
        switch (view.getId()) {
            case R.id.search_button:
                AppUtils.hideKeyboardForView(this.getActivity(), view);
                searchOrganisation();
                return;
            case R.id.zipcode_button:
                this.requestZipCodeFromLocation();
                // The flag is set after the request call returns; AddressHandler checks it when
                // the geocoded reply arrives.
                this.zipLookupPending = true;
                return;
            case R.id.high_school_text_linear:
                code = "6";
                break;
            case R.id.relative_scan_qr:
                AppUtils.startActivityAnimated(getActivity(), QRCodeInviteActivity.class, new Bundle(), true, getString(R.string.qr_code_invite_title));
                return;
            case R.id.linearLayout:
                AppUtils.hideKeyboardForView(this.getActivity(), view);
                return;
            case R.id.business_text_linear:
                code = "3";
                break;
            case R.id.membership_text_linear:
                code = "5";
                break;
            case R.id.country_input:
                AppUtils.hideKeyboardForView(this.getActivity(), view);
                // Request code 18 is the one onActivityResult matches to read the chosen country.
                AppUtils.startActivityForResultWithAnim(this.getActivity(), CountrySelectionList.class, 18, true);
                return;
            case R.id.university_text_linear:
                code = "1";
                break;

            default:
                return;
        }

        this.selectInstitutionType(code);
    }

    /**
     * Gives each type card a spoken description made of its name and sub-type text.
     */
    private final void updateTypeDescriptions() {
        Activity activity = this.getActivity();
        String schools = activity.getResources().getString(R.string.schools_pre);
        this.highSchoolTextLinear.setContentDescription(schools + " " + this.getActivity().getResources().getString(R.string.school_sub_type));
        String business = this.getActivity().getResources().getString(R.string.business);
        this.businessTextLinear.setContentDescription(business + " " + this.getActivity().getResources().getString(R.string.business_sub_type));
        String membership = this.getActivity().getResources().getString(R.string.membership);
        this.membershipTextLinear.setContentDescription(membership + " " + this.getActivity().getResources().getString(R.string.membership_sub_type));
    }

    /**
     * Shows countryName if one is set, otherwise the device country from AppUtils. userCountryCode
     * is filled only when empty, so a country already chosen survives, but phoneCountryCode is
     * overwritten on each call. The description reads: selected_country_is, the country, a blank
     * line, the double-tap hint, the button word and the mandatory marker.
     */
    private final void updateCountryDescription(TextView countryView) {
        boolean hasCountryName;
        if (this.countryName.length() > 0) {
            hasCountryName = true;
        } else {
            hasCountryName = false;
        }

        countryView.setText(hasCountryName ? this.countryName : AppUtils.getCountryName(this.getActivity()));
        boolean noUserCountry;
        if (this.userCountryCode.length() == 0) {
            noUserCountry = true;
        } else {
            noUserCountry = false;
        }

        if (noUserCountry) {
            this.userCountryCode = AppUtils.getCountryCode(this.getActivity());
        }

        this.phoneCountryCode = AppUtils.getCountryCode(this.getActivity());
        StringBuilder description = (new StringBuilder()).append(this.getResources().getString(R.string.selected_country_is)).append(' ');
        this.countryInput.setContentDescription(description.append(this.countryInput.getText()).append(".\n\n").append(this.getResources().getString(R.string.id123_double_tap_to_change_country)).append(". ").append(this.getString(R.string.button)).append(' ').append(this.requireContext().getString(R.string.id123_mandatory_field)).toString());
    }

    /**
     * Casts the host to AppCompatActivity and needs its support action bar; the title is set on
     * the action bar, on the activity and as the toolbar's spoken description.
     */
    private final void setToolbarTitle(String title) {
        AppCompatActivity activity = (AppCompatActivity) this.getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        activity = (AppCompatActivity) this.getActivity();
        actionBar = activity.getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        activity = (AppCompatActivity) this.getActivity();
        actionBar = activity.getSupportActionBar();
        actionBar.setTitle(title);
        this.requireActivity().setTitle(title);
        this.toolbar.setContentDescription(title);
        ViewCompat.setAccessibilityHeading(this.toolbar, true);
    }

    /**
     * Both fields route to handleEnterKey through small static helpers that receive this fragment
     * explicitly.
     */
    private final void setKeyListeners(EditText organisationField, EditText zipCodeField) {
        organisationField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                return onOrganisationKey(OrganisationSearchFragment.this, view, keyCode, event);
            }
        });
        zipCodeField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                return onZipCodeKey(OrganisationSearchFragment.this, view, keyCode, event);
            }
        });
    }

    /**
     * On grant, a disabled location service only opens the settings dialog. Otherwise any earlier
     * tracker is stopped, so only one waits for a position. Without a fix yet, whenLocated re-runs
     * this same onGranted, and the second pass then reads the fix. Once a fix exists, it is
     * written into the static AppUtils.coordinates array, which searchOrganisation reads later.
     * The position is then sent to GeocoderHelper with a new AddressHandler for the reply.
     */
    private final void requestZipCodeFromLocation() {
        new PermissionRequester(AppState.LOCATION, 9, this.getActivity(), false,
                this.getResources().getString(R.string.here_needs_location_permission), new PermissionGrantCallback() {
                    @Override
                    public void onGranted() {
                        if (!AppUtils.isLocationEnabled(OrganisationSearchFragment.this.getActivity())) {
                            AppUtils.showLocationSettingsDialog(OrganisationSearchFragment.this.getActivity());
                        } else {
                            if (gpsTracker != null) gpsTracker.stop();
                            gpsTracker = new GpsTracker(OrganisationSearchFragment.this.getActivity());
                            // this::onGranted refers to the anonymous callback's own method, not
                            // to the fragment.
                            if (!gpsTracker.canGetLocation()) gpsTracker.whenLocated(this::onGranted);
                            if (gpsTracker.canGetLocation()) {
                                Double[] coordinates = AppUtils.coordinates;
                                coordinates[0] = gpsTracker.getLatitude();
                                coordinates[1] = gpsTracker.getLongitude();
                                Number latitudeValue = coordinates[0];
                                double latitude = latitudeValue.doubleValue();
                                Number longitudeValue = coordinates[1];
                                double longitude = longitudeValue.doubleValue();
                                Activity activity = OrganisationSearchFragment.this.getActivity();
                                GeocoderHelper.getAddressFromLocation(latitude, longitude, activity.getApplicationContext(), new AddressHandler());
                            }
                        }
                    }
                });
    }

    /**
     * Maps a type code to instituteValue and a localized instituteName. A code outside "1", "6",
     * "3" and "5" leaves both as they were but still shows the form.
     */
    private final void selectInstitutionType(String code) {
        if (StringsKt.equals(code, "1", true)) {
            this.instituteValue = "1";
            Resources resources = this.getResources();
            this.instituteName = resources.getString(R.string.university);
        } else {
            if (StringsKt.equals(code, "6", true)) {
                this.instituteValue = "6";
                Resources resources = this.getResources();
                this.instituteName = resources.getString(R.string.schools_pre);
            } else {
                if (StringsKt.equals(code, "3", true)) {
                    this.instituteValue = "3";
                    Resources resources = this.getResources();
                    this.instituteName = resources.getString(R.string.business);
                } else {
                    if (StringsKt.equals(code, "5", true)) {
                        this.instituteValue = "5";
                        Resources resources = this.getResources();
                        this.instituteName = resources.getString(R.string.membership);
                    }
                }
            }
        }

        this.showInstitutionTypeSelection(false);
        this.institutionTypeCode = code;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode -1 is Activity.RESULT_OK. In the returned list, index 0 holds the country
        // code and index 3 the country name.
        if (requestCode == 18 && resultCode == -1) {
            userCountryCode = data.getStringArrayListExtra("KEY_ARRAY_DATA").get(0);
            countryName = data.getStringArrayListExtra("KEY_ARRAY_DATA").get(3);
            countryInput.setText(data.getStringArrayListExtra("KEY_ARRAY_DATA").get(3));
            countryInput.setContentDescription(this.getResources().getString(R.string.selected_country_is) + ' ' + countryInput.getText() + ".\n\n" + this.getResources().getString(R.string.id123_double_tap_to_change_country) + '.' + this.getString(R.string.button));
            // Re-applies the zip format, since it depends on the userCountryCode that was just
            // changed.
            updateZipCodeInput();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears every menu item while this screen is shown.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Activity activity = this.getActivity();
        // Resets the host activity's title to the dashboard string when this view is torn down.
        activity.setTitle(this.getActivity().getResources().getString(R.string.dashboard));
    }

    /** A wait for a position that has not ended ends with the screen. */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (gpsTracker != null) gpsTracker.stop();
    }

    public static final class Companion {
        private Companion() {
        }
    }

    @SuppressLint("HandlerLeak")
    private final class AddressHandler extends Handler {
        public AddressHandler() {
        }

        /**
         * Clears the zip field only if it still shows the failure text, so anything typed during
         * the delay is kept.
         */
        private void clearZipCodeInput() {
            if (zipCodeInput.getText().toString().equals(zipCodeInput.getContext().getString(R.string.unable_to_get_zip_code))) {
                zipCodeInput.setText("");
            }
        }

        @Override
        public void handleMessage(Message message) {
            // No activity means the fragment is detached, and the reply is dropped.
            if (getActivity() == null) {
                return;
            }
            String zipCode = "";
            // A what of 1 takes the parsing branch; any other value is treated as a failed lookup.
            if (message.what == 1) {

                try {
                    Bundle data = message.getData();

                    // The address arrives as "zip&@countryCode#countryName"
                    if (zipLookupPending) {
                        // Example: "12345&@US#United States" splits on "&@" into "12345" and
                        // "US#United States", so the zip is "12345". A literal "null" part becomes
                        // the failure text.
                        zipCode = ((String[]) new Regex("&@").split(data.getString("address"), 0).toArray(new String[0]))[0];
                        if (StringsKt.equals(zipCode, "null", true)) {
                            zipCode = getActivity().getResources().getString(R.string.unable_to_get_zip_code);
                        }
                    }

                    // Continuing the example, part 1 split on "#" gives "US" and "United States".
                    // countryCode and userCountryCode both become "US" and the country view shows
                    // "United States". This runs on each successful reply, pending or not, and a
                    // missing part throws, which is logged while the zip already parsed is kept.
                    countryCode = ((String[]) new Regex("#").split(((String[]) new Regex("&@").split(data.getString("address"), 0).toArray(new String[0]))[1], 0).toArray(new String[0]))[0];
                    userCountryCode = ((String[]) new Regex("#").split(((String[]) new Regex("&@").split(data.getString("address"), 0).toArray(new String[0]))[1], 0).toArray(new String[0]))[0];
                    countryName = ((String[]) new Regex("#").split(((String[]) new Regex("&@").split(data.getString("address"), 0).toArray(new String[0]))[1], 0).toArray(new String[0]))[1];
                    countryInput.setText(countryName);

                } catch (Exception exception) {
                    Timber.e(exception);
                }
            } else {
                zipCode = getActivity().getResources().getString(R.string.unable_to_get_zip_code);
                countryCode = null;
            }
            if (zipLookupPending) {
                zipLookupPending = false;
                // The failure text is shown, then cleared after 2500 ms by clearZipCodeInput.
                if (StringsKt.equals(zipCode, getActivity().getResources().getString(R.string.unable_to_get_zip_code), true)) {
                    zipCodeInput.setText(zipCode);
                    (new Handler()).postDelayed(() -> clearZipCodeInput(), 2500L);
                } else {
                    zipCodeInput.setText(zipCode);
                }

            }

        }
    }
}
