/*
 * Creates all service pages up front, one AllServiceFragment per title, and hands the pager those
 * same instances by position. Each page gets the activity, the proceed layout and a category id
 * looked up by its index in the activity's category list.
 */
package au.jallemex.app.adapter.newbooking;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import au.jallemex.app.activity.newbooking.AllServicesActivity;
import au.jallemex.app.fragment.newbooking.AllServiceFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * One services page per category tab. The titles follow the activity's category list, and page i
 * lists the services of category i. The pages are made once and getItem returns those instances.
 */
public class TabPagerFragmentAdapterAllService extends FragmentPagerAdapter {

    private CharSequence[] titles;
    private List<Fragment> fragmentList = new ArrayList<>();

    public TabPagerFragmentAdapterAllService(FragmentManager fm, CharSequence[] titles, AllServicesActivity activity, RelativeLayout rl_proceed) {
        super(fm);
        this.titles = titles;
        for (int i = 0; i < titles.length; i++) {
            int categoryId = 0;
            // When the list is null or shorter than the titles, the page gets category id 0; for
            // example, with three titles and two categories, the third page gets 0.
            if (activity.contractorServicesCategoriesList != null && i < activity.contractorServicesCategoriesList.size()) {
                categoryId = activity.contractorServicesCategoriesList.get(i).getCategory_id();
            }
            fragmentList.add(AllServiceFragment.newInstance(activity, rl_proceed, categoryId));
        }
    }

    @Override
    public Fragment getItem(int position) {
        return fragmentList.get(position);
    }

    @Override
    public int getCount() {
        // Equal to the number of titles, since the constructor adds exactly one fragment per
        // title.
        return fragmentList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Indexes the titles array directly, so positions must stay below titles.length.
        return titles[position];
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        // A NullPointerException from the base class is printed and swallowed so the pager carries
        // on; any other exception still propagates.
        try {
            super.finishUpdate(container);
        } catch (NullPointerException nullPointerException) {
            System.out.println("Catch the NullPointerException in FragmentPagerAdapter.finishUpdate");
        }
    }
}
