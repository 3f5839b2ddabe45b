/*
 * Supplies a pager with its login pages. Position 0 is the region login page and position 1 is the
 * phone login page, and the page count comes from the caller.
 */
package app.dashboard;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.card2.RegionLoginFragment;
import app.card2.LoginPhoneFragment;

public class CardPagerAdapter3 extends FragmentStatePagerAdapter {
    private final int pageCount;

    public CardPagerAdapter3(FragmentManager fm, int pageCount) {
        super(fm);
        this.pageCount = pageCount;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new RegionLoginFragment();
            case 1:
                return new LoginPhoneFragment();

        }
        // Any position other than 0 or 1 returns null, so a pageCount above 2 asks for pages that
        // have no fragment.
        return null;
    }
}
