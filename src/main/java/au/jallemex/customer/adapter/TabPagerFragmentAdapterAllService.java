package au.jallemex.customer.adapter;

import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import au.jallemex.customer.activity.AllServicesActivity;
import au.jallemex.customer.fragment.AllServiceFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * One services tab per category: titles and the activity's category list are in the same order,
 * so tab i shows the services of category i. The tab fragments are created once here and getItem
 * returns those same instances, which the activity refreshes and filters directly; pages restored
 * from an earlier instance of the activity are removed first, so the pager shows these ones.
 */
public class TabPagerFragmentAdapterAllService extends FragmentPagerAdapter {

    private CharSequence[] titles;
    private List<Fragment> fragmentList = new ArrayList<>();

    public TabPagerFragmentAdapterAllService(FragmentManager fm, CharSequence[] titles, AllServicesActivity activity, RelativeLayout rl_proceed, Toolbar toolbar, TextView tv_address_bar, boolean newServiceViewDisplayType) {
        super(fm);
        this.titles = titles;
        // Tab pages the system restored with a recreated activity (a rotation) lack the activity's
        // views and category, and the pager would show them in place of the pages made below.
        for (Fragment fragment : fm.getFragments()) {
            if (fragment instanceof AllServiceFragment)
                fm.beginTransaction().remove(fragment).commitNow();
        }
        for (int i = 0; i < titles.length; i++) {
            int category_id = activity.contractorServicesCategoriesList.get(i).getCategory_id();
            fragmentList.add(AllServiceFragment.newInstance(activity, rl_proceed, toolbar, tv_address_bar, category_id, newServiceViewDisplayType));
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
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
}
