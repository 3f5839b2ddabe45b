/*
 * Shows a series of privacy slides in a ViewPager2, with a TabLayout strip as page dots, and lets
 * the user step through them or leave. onCreate attaches and registers a monitor, decides on the
 * secure-window flag, and inflates the layout before initViews binds the views and sets the
 * adapter. Next, Back, Skip and the system back key each move the pager's current index by one, or
 * finish the screen; Back finishes at the first slide, Next at the last, and Skip at once. A
 * page-change callback changes the Next label and Skip's visibility on the last slide.
 */
package com.dorbedex.dorbedex;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import app.util.LocaleHelper;
import app.util.AppUtils;

import app.dashboard.PrivacySlideAdapter;

import app.monitor.ActivityMonitor;

import io.id123.unionid.R;

import kotlin.text.StringsKt;

public final class DataPrivacyActivity extends AppCompatActivity {
    private ViewPager2 viewPager;
    private PrivacySlideAdapter adapter;
    private TextView tvNext;
    private TextView tvSkipp;
    /**
     * Set to this activity in onCreate; the page callback reads its string resources through it,
     * so it must be assigned before any page is selected.
     */
    private Context mContext;
    private LinearLayout layoutBack;
    private LinearLayout layoutNext;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context in the stored language before the activity loads resources, so
        // strings loaded afterwards come out in that language.
        super.attachBaseContext(LocaleHelper.setLocale(newBase, LocaleHelper.getLanguage(newBase)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityMonitor monitor = new ActivityMonitor();
        // A failure to attach the monitor is swallowed so the screen still opens, and the monitor
        // is registered with AppUtils either way.
        try {
            monitor.attach(this);
        } catch (Exception e) {
            // ignored
        }
        AppUtils.registerMonitor(monitor, this);
        mContext = this;
        String packageName = getApplicationContext().getPackageName();
        // Screenshots are blocked except on staging builds whose package also contains "stage"
        if (StringsKt.startsWith(packageName, "staging", true)) {
            if (!StringsKt.startsWith(getApplicationContext().getPackageName(), "stage", true)) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            }
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        // The layout must be inflated before initViews, because findViewById returns null until
        // then.
        setContentView(R.layout.activity_data_privacy);
        initViews();
        AppUtils.onActivityReady(this);
    }

    private void initViews() {
        adapter = new PrivacySlideAdapter(this);
        viewPager = (ViewPager2) findViewById(R.id.view_pager);
        tvNext = (TextView) findViewById(R.id.tv_next);
        tvSkipp = (TextView) findViewById(R.id.tv_skipp);
        layoutBack = (LinearLayout) findViewById(R.id.layout_back);
        layoutNext = (LinearLayout) findViewById(R.id.layout_next);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.circle_pager_indicator);
        // setupListeners only reads fields assigned above, so it must run after them; it runs
        // before the adapter is set.
        setupListeners();
        viewPager.setAdapter(adapter);
        // The mediator makes one tab per adapter item and keeps the selected tab in step with the
        // pager's position.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
            // tabs only serve as page indicators
        }).attach();
    }

    private void setupListeners() {
        layoutBack.setOnClickListener(view -> navigateBack());
        tvSkipp.setOnClickListener(view -> finish());
        layoutNext.setOnClickListener(view -> {
            int currentItem = viewPager.getCurrentItem();
            RecyclerView.Adapter<?> pagerAdapter = viewPager.getAdapter();
            // For example, with 3 slides the last index is 2: on slide 2 Next finishes the
            // activity, and on slide 0 or 1 it moves on by one.
            if (currentItem == pagerAdapter.getItemCount() - 1) {
                finish();
            } else {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            }
        });
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Back stays visible on every page, even the first, where navigateBack finishes
                // the screen. On the last page Skip is hidden because Next now reads Finish.
                int lastPosition = adapter.getItemCount() - 1;
                if (position == lastPosition) {
                    tvNext.setText(mContext.getResources().getString(R.string.finish));
                    layoutBack.setVisibility(View.VISIBLE);
                    tvSkipp.setVisibility(View.GONE);
                } else {
                    layoutBack.setVisibility(View.VISIBLE);
                    tvSkipp.setVisibility(View.VISIBLE);
                    tvNext.setText(mContext.getResources().getString(R.string.next_caps_small));
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        navigateBack();
    }

    private void navigateBack() {
        // Index 0 has no earlier slide, so Back there closes the screen. The system back key takes
        // the same path through onBackPressed.
        if (viewPager.getCurrentItem() == 0) {
            finish();
        } else {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        }
    }
}
