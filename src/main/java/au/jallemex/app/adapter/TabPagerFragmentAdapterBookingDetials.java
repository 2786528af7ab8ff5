package au.jallemex.app.adapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import au.jallemex.app.fragment.bookingdetials.BillingFragment;
import au.jallemex.app.fragment.bookingdetials.JobFragment;
import au.jallemex.app.fragment.bookingdetials.PhotosFragment;
import au.jallemex.app.fragment.bookingdetials.ScheduleFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Tabs of the booking details screen in a fixed order: Job, Schedule (when schedule is set),
 * Photos, and Billing (when billing is set); the titles must follow the same order. The pages are
 * made once here, and getItem hands back those same instances.
 */
public class TabPagerFragmentAdapterBookingDetials extends FragmentPagerAdapter {

    private CharSequence[] titles;
    private List<Fragment> fragmentList = new ArrayList<>();

    public TabPagerFragmentAdapterBookingDetials(FragmentManager fm, CharSequence[] titles, int bookingID, boolean billing, boolean schedule) {
        super(fm);
        this.titles = titles;
        fragmentList.add(JobFragment.newInstance(bookingID));
        if (schedule) {
            fragmentList.add(ScheduleFragment.newInstance(bookingID));
        }
        fragmentList.add(PhotosFragment.newInstance(bookingID));
        if (billing) {
            fragmentList.add(BillingFragment.newInstance(bookingID));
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

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    /**
     * A NullPointerException from the base finishUpdate is only printed, as the other tab pagers
     * do.
     */
    @Override
    public void finishUpdate(ViewGroup container) {
        try {
            super.finishUpdate(container);
        } catch (NullPointerException nullPointerException) {
            System.out.println("Catch the NullPointerException in FragmentPagerAdapter.finishUpdate");
        }
    }
}
