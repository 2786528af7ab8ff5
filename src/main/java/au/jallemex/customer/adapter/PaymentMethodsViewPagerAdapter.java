package au.jallemex.customer.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages of the payment step: the saved methods list first, then the form that adds a method;
 * getFragment hands back the same instances the hosting fragment built.
 */
public class PaymentMethodsViewPagerAdapter extends FragmentPagerAdapter {

    private List<Fragment> fragmentList;

    public PaymentMethodsViewPagerAdapter(FragmentManager fm, List<Fragment> fragmentList) {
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
