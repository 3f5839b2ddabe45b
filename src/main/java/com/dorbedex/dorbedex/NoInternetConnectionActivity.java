/*
 * Shows a no-connection screen in a secure window, with a toolbar titled from the shared AppState
 * session whose up arrow acts like the back key.
 */
package com.dorbedex.dorbedex;

import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.util.LocaleHelper;

import io.id123.unionid.R;

public final class NoInternetConnectionActivity extends AppCompatActivity {
    private String connectionStatus;
    private Toolbar toolbar;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.setLocale(newBase, LocaleHelper.getLanguage(newBase)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE is set here on every build, with no package-name check as in the other
        // screens.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.popup_no_internet_connection);
        initViews();
        readConnectionStatus();
        AppState session = AppState.Companion.getInstance();
        String title = session.getScreenTitle();
        // initViews must run before this call, since setupToolbar hands the toolbar to
        // setSupportActionBar before it sets the title and the up arrow.
        setupToolbar(toolbar, title);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());
    }

    private void readConnectionStatus() {
        // Without extras, connectionStatus stays null.
        if (getIntent().getExtras() != null) {
            Bundle extras = getIntent().getExtras();
            connectionStatus = extras.getString("CONNECTION_STATUS");
        }
    }

    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
    }

    private void setupToolbar(Toolbar toolbar, String title) {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(title);
    }
}
