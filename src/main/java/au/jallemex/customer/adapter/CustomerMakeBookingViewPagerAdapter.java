package au.jallemex.customer.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages of the booking wizard in the order the activity built them; getItem and getFragment hand
 * back the same instances the activity holds, so it can call into each step directly; pages
 * restored from an earlier instance of the activity are removed first, so the pager shows these ones.
 */
public class CustomerMakeBookingViewPagerAdapter extends FragmentPagerAdapter {

    private List<Fragment> fragmentList;

    public CustomerMakeBookingViewPagerAdapter(FragmentManager fm, List<Fragment> fragmentList) {
        super(fm);
        this.fragmentList = fragmentList;
        // Pager pages the system restored with a recreated activity (a rotation), these steps and
        // the payment step's own pages kept in the same manager, lack the activity's references,
        // and the pager would show them in place of the pages given here.
        for (Fragment fragment : fm.getFragments()) {
            if (fragment.getTag() != null && fragment.getTag().startsWith("android:switcher:"))
                fm.beginTransaction().remove(fragment).commitNow();
        }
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
