package au.jallemex.customer.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages of the booking wizard in the order the activity built them; getItem and getFragment hand
 * back the same instances the activity holds, so it can call into each step directly.
 */
public class CustomerMakeBookingViewPagerAdapter extends FragmentPagerAdapter {

    private List<Fragment> fragmentList;

    public CustomerMakeBookingViewPagerAdapter(FragmentManager fm, List<Fragment> fragmentList) {
        super(fm);
        this.fragmentList = fragmentList;
    }

    @Override
    public Fragment getItem(int position) {
        return fragmentList.get(position);
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }

    public Fragment getFragment(int position) {
        return fragmentList.get(position);
    }
}
