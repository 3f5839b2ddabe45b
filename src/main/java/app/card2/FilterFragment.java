/*
 * Builds a filter form for searching organizations: an institution name field, a ZIP/postal code
 * entered through a dialog, a 1–20 mile radius spinner and a country picker. Starting values come
 * from a string map stored in the fragment arguments, which every getExtraMap call re-reads.
 * Choosing a country runs updateZipVisibility, which sets whether the ZIP row shows and whether
 * the ZIP dialog takes digits only. Submitting checks that a name or a ZIP is present, then opens
 * OrganizationResultFragment with a map that uses the same keys this screen reads at start.
 */
package app.card2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.analytics.Analytics;
import app.model.Organization;
import app.util.MessageDialog;
import app.util.AppUtils;
import app.util.CountryUtils;
import app.util.UpdateDialogCallback;

import com.belvatro.CountrySelectionList;

import io.id123.unionid.R;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Serves as the click listener for the four tappable views and as the text watcher on the
 * institution name field.
 */
public class FilterFragment extends BaseFragment implements TextWatcher, View.OnClickListener {

    public static String TAG = "FilterFragment";
    private TextView requestNameView, instituteNameView;
    private TextView zipView;
    private Spinner radiusSpinner;
    private LinearLayout addRequestLayout;
    private RelativeLayout locationLayout;
    private View locationLine;
    private TableRow countryRow;
    private TextView countryNameView;
    private TextView applyButton;
    private EditText instituteEdit;
    /**
     * Suffix shared by every spinner label; it is appended to the stored radius to find a label
     * and stripped from a label to get the stored radius back.
     */
    private final String distanceUnit = " mi";
    /**
     * Radius as a bare number without the unit, e.g. "5" for the label "5 mi"; it is sent on under
     * ORGANISATION_RADIUS.
     */
    private String radius = "";
    /**
     * Short country code sent as USER_COUNTRY_SHORT_NAME; it is first read from the arguments and
     * later replaced by the country picker's result.
     */
    private String countryShortName = "";
    private CoordinatorLayout coordinatorLayout;
    private LinearLayout searchByLayout;
    /**
     * Picks the input type of the ZIP dialog; only updateZipVisibility sets it, to true for
     * countries whose ZIP type is "numeric".
     */
    private boolean numericOnly = false;

    /**
     * Binds every view field from the inflated layout; createContentView calls it before anything
     * that touches those fields.
     */
    @Override
    public void onViewCreated(@Nullable View view) {
        coordinatorLayout = view.findViewById(R.id.coordinatorLayout);
        requestNameView = view.findViewById(R.id.request_institute_name);
        addRequestLayout = view.findViewById(R.id.add_request_linear);
        instituteNameView = view.findViewById(R.id.select_institute_name);
        zipView = view.findViewById(R.id.zip_button);
        applyButton = view.findViewById(R.id.apply_button);
        instituteEdit = view.findViewById(R.id.edit_text_institute);
        radiusSpinner = view.findViewById(R.id.radius_spinner);
        locationLayout = view.findViewById(R.id.location_relative);
        locationLine = view.findViewById(R.id.view_line_country);
        countryRow = view.findViewById(R.id.table_layout_country);
        countryNameView = view.findViewById(R.id.text_country_name);
        searchByLayout = view.findViewById(R.id.linear_search_by);
    }

    /**
     * Order matters: views are bound, listeners are set and the institution fields are filled
     * before the spinner and the ZIP row are configured, since those steps read and write the
     * bound views.
     */
    @NonNull
    @Override
    public View createContentView(@Nullable LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_filter, container, false);
        Analytics.logEvent(Analytics.FILTER_SCREEN, null, null);
        onViewCreated(rootView);
        refreshData();
        setupActionBar();
        setHasOptionsMenu(true);
        // The label text comes from INSTITUTE_NAME, the ZIP from ORGANISATION_ZIP_CODE, the typed
        // name from ORGANISATION_NAME and the shown country from PHONE_COUNTRY_FULL_NAME.
        setupInstitute(requestNameView, instituteNameView,getExtraMap().get("INSTITUTE_NAME"), getExtraMap().get("ORGANISATION_ZIP_CODE"),getExtraMap().get("ORGANISATION_NAME"),getExtraMap().get("PHONE_COUNTRY_FULL_NAME"));
        countryShortName = getExtraMap().get("USER_COUNTRY_SHORT_NAME");
        // Fixed radius choices from 1 to 20 miles; each label is a number followed by
        // distanceUnit.
        String[] distances = new String[]{"1 mi", "2 mi", "3 mi", "4 mi", "5 mi", "6 mi", "7 mi", "8 mi", "9 mi", "10 mi", "11 mi", "12 mi", "13 mi", "14 mi", "15 mi", "16 mi", "17 mi", "18 mi", "19 mi", "20 mi"};
        ArrayList<String> radiusList = new ArrayList<>(Arrays.asList(distances));

        radius = getExtraMap().get("ORGANISATION_RADIUS");
        setupRadiusSpinner(radiusList, radiusSpinner);
        // Preselects the stored radius by rebuilding its label: a stored "5" becomes "5 mi", which
        // is at index 4.
        if (!radius.isEmpty()) {
            String radiusExtra = radius + distanceUnit;
            radiusSpinner.setSelection(radiusList.indexOf(radiusExtra));
        }
        radiusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Strips the unit from the chosen label, so choosing "12 mi" stores "12".
                radius = radiusList.get(position).replace(distanceUnit, "");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The activity receives the name field's text events through the TextWatcher methods
        // below.
        instituteEdit.addTextChangedListener(this);
        instituteEdit.setHint(getResources().getString(R.string.enter_small) + " " + getResources().getString(R.string.name_small));
        // Sizes the ZIP view for the prefilled text, then lets the country's ZIP type decide
        // whether the row is shown at all.
        refreshZipLayout();
        updateZipVisibility();
        return rootView;
    }


    /**
     * Points the add-request row, the ZIP view, the country row and the apply button at onClick.
     */
    @Override
    public void refreshData() {
        addRequestLayout.setOnClickListener(this);
        zipView.setOnClickListener(this);
        countryRow.setOnClickListener(this);
        applyButton.setOnClickListener(this);
    }

    /**
     * Handles the result of the country picker that onClick starts with request code 18; other
     * request codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 18:
                if (resultCode == Activity.RESULT_OK) {
                    // The picker returns a string list: the first entry is stored as the short
                    // country code and the fourth is shown as the country name.
                    countryShortName = data.getStringArrayListExtra("KEY_ARRAY_DATA").get(0);
                    countryNameView.setText(data.getStringArrayListExtra("KEY_ARRAY_DATA").get(3));
                    // A new country can change the ZIP format, so the ZIP row and the numeric-only
                    // flag are re-evaluated.
                    updateZipVisibility();
                }
                break;
        }
    }

    /**
     * Resets the name field's hint whenever the field holds text, checking first that the event
     * came from that field.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        if (editable == instituteEdit.getEditableText()) {
            if (!instituteEdit.getText().toString().isEmpty()) {
                instituteEdit.setHint(getResources().getString(R.string.enter_small) + " " + getResources().getString(R.string.name_small));
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    /**
     * Clears any existing items and inflates this screen's menu, then hides the apply item so the
     * on-screen apply button is the visible way to submit.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.fragment_filter, menu);
        super.onCreateOptionsMenu(menu, inflater);

        AppUtils.styleMenuItems(getActivity(), menu);
        if (menu != null) {
            menu.findItem(R.id.apply_menu_item).setVisible(false);
        }
    }

    /**
     * Dispatches by view id: ZIP entry dialog, add-request screen, country picker or form
     * submission.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.zip_button:
                int inputType;
                // numericOnly comes from the selected country's ZIP type, e.g. a "numeric" type
                // gives a number keyboard.
                if (numericOnly) {
                    inputType = InputType.TYPE_CLASS_NUMBER;
                } else {
                    inputType = InputType.TYPE_CLASS_TEXT;
                }
                // Opens a dialog prefilled with the current ZIP; only onMessage acts, writing the
                // entered text back (or clearing the view for empty input) and resizing the ZIP
                // view to fit.
                MessageDialog appDialogs = new MessageDialog(getActivity(), zipView.getText().toString(), inputType, new UpdateDialogCallback() {
                    @Override
                    public void onMessage(CharSequence text) {
                        if (!text.toString().isEmpty()) {
                            zipView.setText(text.toString());
                        } else if (text.toString().isEmpty()) {
                            zipView.setText(null);
                        }
                        refreshZipLayout();
                    }

                    @Override
                    public void onResult(int result, String selection, String errorText, Organization org) {

                    }

                    @Override
                    public void onPositive() {

                    }

                    @Override
                    public void onNegative() {

                    }
                });
                break;
            // Opens AddRequestFragment and passes INSTITUTE_VALUE, ORGANISATION_ZIP_CODE and
            // PHONE_COUNTRY_SHORT_NAME from this screen's arguments.
            case R.id.add_request_linear:
                Bundle bundle = new Bundle();
                AddRequestFragment addRequestFragment = new AddRequestFragment();
                String TAG = "AddRequestFragment";
                AppUtils.openFragmentWithThreeExtras(addRequestFragment, this.getActivity(), TAG, bundle, "INSTITUTE_TYPE", getExtraMap().get("INSTITUTE_VALUE"),"ORGANISATION_ZIP_CODE", getExtraMap().get("ORGANISATION_ZIP_CODE")

                        ,"PHONE_COUNTRY_SHORT_NAME",getExtraMap().get("PHONE_COUNTRY_SHORT_NAME"));
                break;
            case R.id.table_layout_country:
                // Hides the keyboard before starting the country list, whose result arrives in
                // onActivityResult under request code 18.
                AppUtils.hideKeyboardForView(getActivity(), view);
                AppUtils.startActivityForResultWithAnim(getActivity(), CountrySelectionList.class, 18, true);
                break;
            case R.id.apply_button:
                submitForm();
                break;
        }
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    /**
     * Checks that a name or a ZIP is present and, if so, opens the result screen with the current
     * form values; shared by the apply button and the apply menu item.
     */
    private void submitForm() {
        // The name is trimmed before the check but the ZIP is not, so a name of spaces alone
        // counts as empty.
        if (instituteEdit.getText().toString().trim().isEmpty() && zipView.getText().toString().isEmpty()) {
            // Clears whitespace-only input from the name field before showing the error.
            instituteEdit.setText("");
            // The error message is assembled from string resources around the INSTITUTE_NAME
            // extra, asking for that name and/or a ZIP code.
            new MessageDialog(getActivity(), getResources().getString(R.string.error_title), getResources().getString(R.string.please_enter) + " " +
                    getExtraMap().get("INSTITUTE_NAME")+
                    " " + getResources().getString(R.string.name_and_or) + " " + getResources().getString(R.string.zip_code) + "."
                    , getResources().getString(R.string.ok), new UpdateDialogCallback() {
                @Override
                public void onMessage(CharSequence text) {

                }

                @Override
                public void onResult(int result, String selection, String errorText, Organization org) {

                }

                @Override
                public void onPositive() {

                }

                @Override
                public void onNegative() {

                }
            });
        } else {
            // The map's values are, in order: INSTITUTE_VALUE and INSTITUTE_NAME passed through,
            // the typed name, the ZIP text, the radius without unit, the selected short country
            // code, PHONE_COUNTRY_SHORT_NAME passed through and the displayed country name.
            AppUtils.openFragmentWithMap(new OrganizationResultFragment(), getActivity(), OrganizationResultFragment.organizationResultTag, new Bundle(), buildParams(getExtraMap().get("INSTITUTE_VALUE"),
                    getExtraMap().get("INSTITUTE_NAME"),
                    instituteEdit.getText().toString(),
                    zipView.getText().toString(),
                    radius,
                    countryShortName,getExtraMap() .get("PHONE_COUNTRY_SHORT_NAME") , countryNameView.getText().toString()), false);
        }
    }

    /**
     * Lets the apply menu item submit the form the same way as the apply button.
     */
    @Override
    public boolean onOptionsItemSelected(@NotNull MenuItem item) {
        if (item.getItemId() == R.id.apply_menu_item) {
            submitForm();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shows the radius labels using the spinner_textview layout for each row.
     */
    private void setupRadiusSpinner(ArrayList<String> radiusList, Spinner spinner) {
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter(getActivity(), R.layout.spinner_textview, radiusList);
        spinner.setAdapter(arrayAdapter);
    }

    /**
     * organizationType is the INSTITUTE_NAME extra; it feeds the request text and the "search by"
     * accessibility description.
     */
    private void setupInstitute(TextView requestNameView, TextView instituteNameView, String organizationType, String zipCode, String organizationName, String countryName) {
        updateRequestText(organizationType);
        instituteNameView.setText(getResources().getString(R.string.institution));
        zipView.setText(zipCode);
        // A prefilled name goes into the field; if there is none, the hint is built from the
        // institution label set just above.
        if (!organizationName.isEmpty()) {
            instituteEdit.setText(organizationName);
        } else {
            instituteEdit.setHint(getResources().getString(R.string.enter_small) + " " + instituteNameView.getText().toString() + " " + getResources().getString(R.string.name_small));
        }
        // Without a stored full country name, the name AppUtils.getCountryName reports for the
        // activity is shown instead.
        if (countryName == null) {
            countryNameView.setText(AppUtils.getCountryName(getActivity()));
        } else {
            countryNameView.setText(countryName);
        }
        String searchBy = getResources().getString(R.string.select_by) + " " + organizationType + " " + getResources().getString(R.string.name_capital);
        searchByLayout.setContentDescription(searchBy);

    }

    /**
     * Does nothing for a null or empty type; for "School" it shows "school?" and describes the
     * add-request row with the request string followed by "School".
     */
    private void updateRequestText(String organizationType) {
        if (!AppUtils.isNullOrEmpty(organizationType)) {
            String request = organizationType.toLowerCase() + "?";
            requestNameView.setText(request);
            String request_add = getResources().getString(R.string.request_to_add_your) + organizationType;
            addRequestLayout.setContentDescription(request_add);
        }
    }

    /**
     * Puts the eight values into a new map, one per key, in the order the parameters are given.
     */
    private HashMap<String, String> buildParams(String instituteValue, String instituteName, String orgName, String zipCode,
                                                String radius, String countryName, String phonecountryName , String phonecountryFullName) {
        HashMap<String, String> orgParams = new HashMap<>();
        orgParams.put("INSTITUTE_VALUE", instituteValue);
        orgParams.put("INSTITUTE_NAME", instituteName);
        orgParams.put("ORGANISATION_NAME", orgName);
        orgParams.put("ORGANISATION_ZIP_CODE", zipCode);
        orgParams.put("ORGANISATION_RADIUS", radius);
        orgParams.put("USER_COUNTRY_SHORT_NAME", countryName);
        orgParams.put("PHONE_COUNTRY_SHORT_NAME",phonecountryName );
        orgParams.put("PHONE_COUNTRY_FULL_NAME", phonecountryFullName);
        return orgParams;

    }

    /**
     * Re-reads the arguments on each call and returns the map stored under HASH_MAP_KEY, or a new
     * empty map when that entry is absent; the arguments themselves must be set.
     */
    private HashMap<String, String> getExtraMap() {
        HashMap<String, String> extraMap = new HashMap<>();
        Bundle extras = getArguments();
        if (extras.getSerializable("HASH_MAP_KEY") != null) {
            extraMap = (HashMap<String, String>) extras.getSerializable("HASH_MAP_KEY");
        }
        return extraMap;
    }

    /**
     * Resizes the field zipView by handing it to updateZipLayout.
     */
    private void refreshZipLayout() {
        updateZipLayout(zipView);
    }

    /**
     * Turns on up navigation and sets the filters title; the host must be an AppCompatActivity
     * with a support action bar.
     */
    private void setupActionBar() {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getActivity().getResources().getString(R.string.filters));
    }

    /**
     * Nothing changes when CountryUtils returns no ZIP type for the current country code.
     */
    private void updateZipVisibility() {
        String zipType = CountryUtils.getZipType(getActivity(), countryShortName);
        if (zipType != null) {
            if (zipType.equalsIgnoreCase("numeric")) {
                numericOnly = true;
                locationLayout.setVisibility(View.VISIBLE);
                locationLine.setVisibility(View.VISIBLE);
            } else if (zipType.equalsIgnoreCase("alpha-numeric")) {
                numericOnly = false;
                locationLayout.setVisibility(View.VISIBLE);
                locationLine.setVisibility(View.VISIBLE);
            } else {
                numericOnly = false;
                locationLayout.setVisibility(View.GONE);
                zipView.setText("");
                locationLine.setVisibility(View.GONE);
                return;
            }
            // After a numeric or alpha-numeric match, the ZIP view is resized to fit its current
            // text.
            refreshZipLayout();
        }
    }

    /**
     * Width depends on the field zipView's text length while the result is applied to the
     * argument, which refreshZipLayout passes as that same view; height is always dp_48.
     */
    private void updateZipLayout(TextView zipView) {
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(62, 48);
        // The four branches cover every length: empty or shorter than 6 characters gives the fixed
        // dp_62 width, while 6 or more wraps the content, e.g. "12345" stays fixed and "AB1 2CD"
        // wraps.
        if (this.zipView.getText().toString().isEmpty()) {
            frameLayoutParams = new FrameLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.dp_62),
                    getResources().getDimensionPixelSize(R.dimen.dp_48));
        } else if (this.zipView.getText().toString().length() > 6) {
            frameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    getResources().getDimensionPixelSize(R.dimen.dp_48));
        } else if (this.zipView.getText().toString().length() < 6) {
            frameLayoutParams = new FrameLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.dp_62),
                    getResources().getDimensionPixelSize(R.dimen.dp_48));
        } else if (this.zipView.getText().toString().length() == 6) {
            frameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    getResources().getDimensionPixelSize(R.dimen.dp_48));
        }
        zipView.setLayoutParams(frameLayoutParams);
    }
}
