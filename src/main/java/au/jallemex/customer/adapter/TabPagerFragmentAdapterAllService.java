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
 * returns those same instances, which the activity refreshes and filters directly.
 */
public class TabPagerFragmentAdapterAllService extends FragmentPagerAdapter {

    private CharSequence[] titles;
    private List<Fragment> fragmentList = new ArrayList<>();

    public TabPagerFragmentAdapterAllService(FragmentManager fm, CharSequence[] titles, AllServicesActivity activity, RelativeLayout rl_proceed, Toolbar toolbar, TextView tv_address_bar, boolean newServiceViewDisplayType) {
        super(fm);
        this.titles = titles;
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
