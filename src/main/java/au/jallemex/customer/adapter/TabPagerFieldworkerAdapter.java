package au.jallemex.customer.adapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * One page per fieldworker profile tab, in the order of the titles: services, photos, videos and
 * working hours. Each page is a list filled by the matching fieldworker profile adapter.
 */
public class TabPagerFieldworkerAdapter extends FragmentPagerAdapter {

    private String[] titles;

    public TabPagerFieldworkerAdapter(FragmentManager fm, String[] titles) {
        super(fm);
        this.titles = titles;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public Fragment getItem(int position) {
        return ProfileTabFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    /**
     * The page keeps its tab index in its arguments, so a page the system recreates shows the same
     * list again.
     */
    public static class ProfileTabFragment extends Fragment {

        public static ProfileTabFragment newInstance(int tab) {
            ProfileTabFragment fragment = new ProfileTabFragment();
            Bundle args = new Bundle();
            args.putInt("tab", tab);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            RecyclerView rvTab = new RecyclerView(inflater.getContext());
            rvTab.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            rvTab.setLayoutManager(new LinearLayoutManager(inflater.getContext(), LinearLayoutManager.VERTICAL, false));

            // Same ten-entry list as the fieldworkers list screen: the profile adapters only use
            // its size.
            ArrayList<Integer> dummyList = new ArrayList<>();
            for (int i = 0; i < 10; i++)
                dummyList.add(i);

            int tab = getArguments() != null ? getArguments().getInt("tab") : 0;
            switch (tab) {
                case 0:
                    rvTab.setAdapter(new ServicesFieldworkerProfileAdapter(dummyList));
                    break;
                case 1:
                    rvTab.setAdapter(new PhotosFieldworkerProfileAdapter(dummyList));
                    break;
                case 2:
                    rvTab.setAdapter(new VideosFieldworkerProfileAdapter(dummyList));
                    break;
                case 3:
                    rvTab.setAdapter(new WorkingHoursFieldworkerProfileAdapter(dummyList));
                    break;
                default:
                    break;
            }
            return rvTab;
        }
    }
}
