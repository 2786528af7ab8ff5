/*
 * Feeds a ViewPager three fragments in a fixed order (upcoming, in progress, past), with tab
 * titles taken from the caller's array, which needs at least three entries. instantiateItem
 * overwrites each list slot with the fragment the FragmentManager really hands back. That fragment
 * can be a restored instance instead of the one built in the constructor, so getFragment returns
 * the fragment that is actually shown.
 */
package au.jallemex.customer.adapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import au.jallemex.customer.fragment.mybooking.InProgressFragment;
import au.jallemex.customer.fragment.mybooking.PastFragment;
import au.jallemex.customer.fragment.mybooking.UpcomingFragment;

import java.util.ArrayList;
import java.util.List;

public class TabPagerFragmentMyBookingAdapter extends FragmentPagerAdapter {

    private CharSequence[] titles;
    private List<Fragment> fragmentList =new ArrayList<>();
    public TabPagerFragmentMyBookingAdapter(FragmentManager fm, CharSequence[] titles) {
        super(fm);
        this.titles = titles;
        UpcomingFragment updatingFragment = new UpcomingFragment();
        InProgressFragment inProgressFragment = new InProgressFragment();
        PastFragment pastFragment = new PastFragment();
        fragmentList.add(updatingFragment);
        fragmentList.add(inProgressFragment);
        fragmentList.add(pastFragment);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are read by position with no bounds check, so an array shorter than three throws
        // when a later tab asks for its title.
        return titles[position];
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
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // After restoration the FragmentManager can return an existing fragment, and storing it
        // here keeps getFragment from handing out the unattached one built in the constructor.
        fragmentList.set(position, fragment);
        return fragment;
    }

    public Fragment getFragment(int position){
        return fragmentList.get(position);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        try {
            // A NullPointerException from the base class is caught and printed to standard output,
            // and the pager carries on.
            super.finishUpdate(container);
        } catch (NullPointerException nullPointerException) {
            System.out.println("Catch the NullPointerException in FragmentPagerAdapter.finishUpdate");
        }
    }
}
