/*
 * Shows a list of countries grouped by letter. onCreate loads the countries and gives them to a
 * CountryAdapter. It then gives each one a one-letter sort key from its converted name, sorts them
 * with the PinyinComparator and passes the result back to the adapter. The SideBar reports touched
 * letters to onTouchingLetterChanged, which scrolls the sticky-header list to that letter's
 * section. The paused flag is set in onPause, passed to ActivityUtils.checkAndLock in onStart, and
 * replaced by what that call returns.
 */
package com.belvatro;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import io.id123.unionid.R;

import app.util.ActivityUtils;
import app.util.AppUtils;
import app.util.CountryUtils;
import app.util.LocaleHelper;

import app.dashboard.CountryAdapter;

import app.model.Country;

import app.account.SharedPreferenceData;

import sorting.PinyinComparator;
import sorting.PinyinConverter;

import java.util.ArrayList;
import java.util.Collections;

public class CountrySelectionList extends AppCompatActivity implements SideBar.OnTouchingLetterChangedListener {

    private CountryAdapter adapter;
    private PinyinConverter pinyinConverter;
    private PinyinComparator pinyinComparator;
    private StickyListHeadersListView countryListView;
    private SideBar sideBar;
    private TextView dialogText;
    private Toolbar toolbar;
    private SharedPreferenceData trackingHelper;
    private boolean paused = false;

    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        countryListView = findViewById(R.id.country_listview);
        sideBar = findViewById(R.id.sideBar);
        dialogText = findViewById(R.id.dialog);
    }

    private void onNavigationClick(View v) {
        AppUtils.closeActivityWithAnimation(this);
    }

    /**
     * Sorts the list in place and hands it to the adapter. The sort key is the upper-cased first
     * character of the converted name, so a name whose converted form starts with "b" gets "B".
     * Each converted name must be non-empty, because substring(0, 1) throws on an empty string.
     */
    private void sortAndShowList(ArrayList<Country> countryList) {
        for (Country country : countryList) {
            String pinyin = pinyinConverter.convert(country.getName());
            String sortString = pinyin.substring(0, 1).toUpperCase();
            country.setSortLetter(sortString);
        }

        Collections.sort(countryList, pinyinComparator);
        adapter.setCountries(countryList);
    }

    private void setupActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.select_country);
        toolbar.setContentDescription(getString(R.string.select_country));
        ViewCompat.setAccessibilityHeading(toolbar, true);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the saved locale before the activity uses it, so strings
        // such as the toolbar title resolve in that locale.
        super.attachBaseContext(LocaleHelper.setLocale(newBase, LocaleHelper.getSavedLocale(newBase)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        trackingHelper = new SharedPreferenceData();
        AppUtils.applyDarkModeSetting(trackingHelper, this);

        // FLAG_SECURE keeps the window content out of screenshots and non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_select_country);

        initViews();
        // The toolbar must be installed as the action bar before setupActionBar runs, because
        // getSupportActionBar returns it there.
        setSupportActionBar(toolbar);
        setupActionBar();

        pinyinConverter = PinyinConverter.getInstance();
        pinyinComparator = new PinyinComparator();

        sideBar.setTextView(dialogText);
        sideBar.setOnTouchingLetterChangedListener(this);

        // The adapter first gets the unsorted list. sortAndShowList then sorts that same list
        // object and passes it again through setCountries.
        ArrayList<Country> countryList = new CountryUtils().loadCountries(this);
        adapter = new CountryAdapter(this, countryList);
        countryListView.setAdapter(adapter);
        sortAndShowList(countryList);

        toolbar.setNavigationOnClickListener(v -> onNavigationClick(v));
    }

    @Override
    public void onTouchingLetterChanged(String s) {
        // The side bar sends single letters from A to Z. A result of -1 means no country section
        // starts with that letter, and the list stays where it is.
        int position = adapter.getPositionForSection(s.charAt(0));
        if (position != -1) {
            countryListView.setSelection(position);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        paused = ActivityUtils.checkAndLock(this, "com.belvatro.CountrySelectionList", trackingHelper, paused);
    }
}
