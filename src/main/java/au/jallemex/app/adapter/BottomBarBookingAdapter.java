/*
 * Backs a fragment pager with two parallel lists filled by addFragment. Position i returns the
 * i-th fragment and its title. Fragments should be added before the adapter is set, or followed by
 * a notify, since getCount reads the list size.
 */
package au.jallemex.app.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of the bookings screen, in the order they are added, each with its tab title.
 */
public class BottomBarBookingAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragmentList = new ArrayList<>();
    private final List<String> fragmentTitleList = new ArrayList<>();

    public BottomBarBookingAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Both lists grow together, so a fragment and its title always share an index. Duplicates are
     * not checked.
     */
    public void addFragment(Fragment fragment, String title) {
        fragmentList.add(fragment);
        fragmentTitleList.add(title);
    }

    @Override
    public Fragment getItem(int position) {
        return fragmentList.get(position);
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return fragmentTitleList.get(position);
    }
}
