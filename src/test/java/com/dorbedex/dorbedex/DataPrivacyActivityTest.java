/*
 * Drives the privacy slides screen under Robolectric. One test reaches the screen from
 * registration, pages through all five slides, follows the policy link on the last slide and
 * finishes. The other test checks that back moves one slide earlier and closes the screen from the
 * first slide, and that skip closes it at once.
 */
package com.dorbedex.dorbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.robolectric.Robolectric;

import io.id123.unionid.BackendTest;
import io.id123.unionid.R;

public class DataPrivacyActivityTest extends BackendTest {

    @Test
    public void registrationOpensThePrivacySlidesWhoseLastOneLinksThePolicy() {
        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        // Runs the work the registration screen posted during setup before the link is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        registration.findViewById(R.id.tv_privacy_click_here).performClick();
        // getNextStartedActivity consumes the recorded intent, which is then used to build the
        // privacy screen as though the system had delivered it.
        Intent opened = shadowOf(registration).getNextStartedActivity();
        assertEquals(DataPrivacyActivity.class.getName(), opened.getComponent().getClassName());

        DataPrivacyActivity privacy = Robolectric.buildActivity(DataPrivacyActivity.class, opened).setup().visible().get();
        ViewPager2 pager = privacy.findViewById(R.id.view_pager);
        assertEquals(5, pager.getAdapter().getItemCount());
        // Four presses from slide 0 reach slide 4, the last of the five; idling after each press
        // lets the pager settle before the next one.
        for (int i = 0; i < 4; i++) {
            privacy.findViewById(R.id.layout_next).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(4, pager.getCurrentItem());
        assertEquals(privacy.getString(R.string.finish), ((TextView) privacy.findViewById(R.id.tv_next)).getText().toString());
        assertEquals(View.GONE, privacy.findViewById(R.id.tv_skipp).getVisibility());

        // ViewPager2 keeps a RecyclerView as its first child, so the last slide's view is reached
        // through the view holder at adapter position 4; the screen is made visible so that holder
        // gets bound.
        View lastSlide = ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(4).itemView;
        lastSlide.findViewById(R.id.layout_read_full_policy).performClick();
        Intent browser = shadowOf(privacy).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.vendor.example/app/privacy-policy/", browser.getDataString());

        // On the last slide, next finishes the screen instead of paging.
        privacy.findViewById(R.id.layout_next).performClick();
        assertTrue(privacy.isFinishing());
    }

    @Test
    public void backStepsToTheSlideBeforeAndClosesOnTheFirstWhileSkipCloses() {
        DataPrivacyActivity privacy = Robolectric.buildActivity(DataPrivacyActivity.class).setup().visible().get();
        ViewPager2 pager = privacy.findViewById(R.id.view_pager);
        privacy.findViewById(R.id.layout_next).performClick();
        privacy.findViewById(R.id.layout_next).performClick();
        // Two nexts reach slide 2, so one back returns to slide 1, where skip shows again.
        privacy.findViewById(R.id.layout_back).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, privacy.findViewById(R.id.tv_skipp).getVisibility());
        // From slide 1, back only steps to slide 0; the screen closes on the following back.
        privacy.findViewById(R.id.layout_back).performClick();
        assertFalse(privacy.isFinishing());
        privacy.findViewById(R.id.layout_back).performClick();
        assertTrue(privacy.isFinishing());

        // A fresh screen is built for skip because the first one is already finishing.
        DataPrivacyActivity again = Robolectric.buildActivity(DataPrivacyActivity.class).setup().visible().get();
        again.findViewById(R.id.tv_skipp).performClick();
        assertTrue(again.isFinishing());
    }
}
