/*
 * Hosts the sign-in screen: a toolbar, a hidden two-tab strip for email and phone that drives a
 * CustomViewPager of CardPagerAdapter3 pages, and a FragmentContainer where other fragments are
 * pushed on top. onIntentReceived reads the views that initViews binds, so the base class must
 * call initViews first. Back is handled in layers. A pushed fragment is dealt with first, then
 * visible panels inside the pages are folded back toward the email form, and only then does the
 * screen exit with result 27. The shared AppState session holds flags that let other screens close
 * this one on resume or record where the user came from.
 */
package com.dorbedex.dorbedex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.utilities.CustomViewPager;

import app.util.LocaleHelper;
import app.util.AppUtils;

import app.dashboard.CardPagerAdapter3;

import app.card2.AppStatsFragment;
import app.card2.AboutFragment;
import app.card2.WebPageFragment;

import app.region.RegionListFragment;

import io.id123.unionid.R;

public final class LoginEmailPhoneActivity extends com.dorbedex.dorbedex.BaseActivity {
    public static final Companion Companion = new Companion();
    private Toolbar toolbar;
    private TabLayout tabLayout;
    private CustomViewPager viewPager;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.setLocale(newBase, LocaleHelper.getLanguage(newBase)));
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_container_login_email_phone;
    }

    @Override
    public void onIntentReceived(Bundle savedInstanceState, Intent intent) {
        super.onIntentReceived(savedInstanceState, intent);
        // setSupportActionBar must run before setupToolbar, which calls methods on
        // getSupportActionBar() and would throw a NullPointerException if no action bar were set.
        setSupportActionBar(toolbar);
        String title = getResources().getString(R.string.sign_in);
        setupToolbar(toolbar, title);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.login_via_email));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.login_via_phone));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // The strip is hidden only after its two tabs are added, so tabLayout.getTabCount() still
        // passes 2 to the adapter.
        tabLayout.setVisibility(View.GONE);
        CardPagerAdapter3 adapter = new CardPagerAdapter3(getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(adapter);
        // The two listeners link pager and tabs both ways: a page change selects the matching tab,
        // and selecting a tab sets the pager's current item.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }
        });
        toolbar.setNavigationOnClickListener(view -> onToolbarNavigationClicked(view));
        // Every back-stack change checks the top fragment again, so the pager hides under the info
        // page and shows again once that page is popped.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> applyViewPagerVisibility());
    }

    @Override
    public void initViews() {
        super.initViews();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        viewPager = (CustomViewPager) findViewById(R.id.pager);
    }

    @Override
    protected void onPauseActions() {
    }

    @Override
    protected void onResumeActions() {
        AppState.Companion companion = AppState.Companion;
        AppState session = companion.getInstance();
        // Another screen can set this flag to close sign-in. It is cleared before finish so that a
        // later instance of this screen is not closed on its own resume.
        if (session.isFinishLoginScreen()) {
            AppState current = companion.getInstance();
            current.setFinishLoginScreen(false);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks the toolbar as a heading for accessibility services on each resume.
        ViewCompat.setAccessibilityHeading(toolbar, true);
    }

    @Override
    protected void onStartActions() {
    }

    @Override
    public void onBackPressed() {
        // Back follows the topmost fragment in FragmentContainer. A region list is popped, and an
        // info, about or stats page restores the log-in title and then uses the default back.
        // Anything else falls through to the panel handling below.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.FragmentContainer);
        if (fragment instanceof RegionListFragment) {
            getSupportFragmentManager().popBackStack();
        } else if (fragment instanceof WebPageFragment
                || fragment instanceof AboutFragment
                || fragment instanceof AppStatsFragment) {
            String title = getResources().getString(R.string.log_in);
            setupToolbar(toolbar, title);
            super.onBackPressed();
        } else {
            LinearLayout instituteLayout = (LinearLayout) findViewById(R.id.institute_layout);
            LinearLayout emailLoginLayout = (LinearLayout) findViewById(R.id.email_login_layout);
            ListView listView = (ListView) findViewById(R.id.list_view);
            LinearLayout linearListView = (LinearLayout) findViewById(R.id.linear_list_view);
            // First layer: if the institute panel was reached from the institute list, back
            // returns to that list instead of the email form.
            if (instituteLayout.getVisibility() == View.VISIBLE) {
                AppState session = AppState.Companion.getInstance();
                if (session.isFromInstituteList()) {
                    instituteLayout.setVisibility(View.GONE);
                    linearListView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.VISIBLE);
                    emailLoginLayout.setVisibility(View.GONE);
                    return;
                }
            }
            // Second layer: when the institute panel or the list is shown, back hides them and
            // shows the email form. Because && binds tighter than ||, the list only counts when
            // both its container and its ListView are visible.
            if (instituteLayout.getVisibility() == View.VISIBLE
                    || linearListView.getVisibility() == View.VISIBLE && listView.getVisibility() == View.VISIBLE) {
                instituteLayout.setVisibility(View.GONE);
                linearListView.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                emailLoginLayout.setVisibility(View.VISIBLE);
                return;
            }
            // Back leaves the screen only when neither layer applies. It reports result code 27 to
            // any caller, and clears the session's login-open flag first.
            setResult(27);
            AppState session = AppState.Companion.getInstance();
            if (session != null) {
                session.setLoginScreenOpen(false);
            }
            AppUtils.exitActivity(this);
        }
    }

    /**
     * A verified code or a finished registration (33) ends the log-in: the screen that waits for
     * it (the welcome screen's request 26) gets RESULT_OK, and so does the directory, which marks
     * the log-in it asks for as verified; else the dashboard opens in place of the signed-out
     * screens. Other results go to the pages (the country picker's 18).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 33) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        } else if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            // getCallingActivity() is null when this screen was not started for a result, so no
            // caller takes the result. In that case the dashboard opens with the task cleared,
            // unless the session is already verified.
            if (getCallingActivity() == null && !AppState.Companion.getInstance().isVerified()) {
                AppUtils.startActivityClearTask(this, DashboardNativeActivity.class);
            }
            finish();
        }
    }

    /**
     * Static wrapper that gives outside code access to the private pager visibility check.
     */
    public static void updateViewPagerVisibility(LoginEmailPhoneActivity activity) {
        activity.applyViewPagerVisibility();
    }

    private void onToolbarNavigationClicked(View view) {
        onBackPressed();
    }

    /**
     * Expects setSupportActionBar to have run already. It also paints the toolbar white and
     * enables the up arrow, whose clicks onIntentReceived routes to onBackPressed.
     */
    private void setupToolbar(Toolbar toolbar, String title) {
        toolbar.setBackgroundColor(getResources().getColor(R.color.white));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(title);
    }

    // The pager is hidden while the info web view fragment is on top
    private void applyViewPagerVisibility() {
        boolean infoShown = getSupportFragmentManager().findFragmentById(R.id.FragmentContainer) instanceof WebPageFragment;
        if (infoShown) {
            viewPager.setVisibility(View.GONE);
        } else {
            viewPager.setVisibility(View.VISIBLE);
        }
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
