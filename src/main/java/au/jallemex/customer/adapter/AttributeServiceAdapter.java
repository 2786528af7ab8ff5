package au.jallemex.customer.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import au.jallemex.app.db.table.ContractorAttribute;
import au.jallemex.app.entities.NewBookingServices;
import au.jallemex.customer.activity.GetQuoteActivity;
import au.jallemex.customer.fragment.AttributeEstimateFragment;
import au.jallemex.customer.fragment.NewAttributeFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds one pager page per service group or ungrouped attribute, plus a final estimate page;
 * fragments are cached so each page is created only once.
 */
public class AttributeServiceAdapter extends FragmentStatePagerAdapter {


    private GetQuoteActivity activity;

    private List<Serializable> pages;
    public NewBookingServices bookingService;


    private List<Fragment> fragmentList = new ArrayList<>();

    private List<String> groupIDList = new ArrayList<>();



    /**
     * Builds the pager pages from the given attributes, grouped by service group.
     */
    public AttributeServiceAdapter(FragmentManager fm, GetQuoteActivity activity, List<Serializable> pages, NewBookingServices bookingService) {
        // Only the visible fragment is resumed; off-screen pages stay created but not resumed.
        super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.activity = activity;
        this.pages = pages;
        this.bookingService = bookingService;

        //Create new list of the pages
        filterPagesByGroupID();
    }

    public Fragment getFragment(int position) {
        return fragmentList.get(position);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;

        // The "-1" id marks the estimate page that is always last.
        if(!groupIDList.get(position).equalsIgnoreCase("-1")) {
            // Fragments are cached by page position; pages not yet built hold null, so pages can
            // be requested in any order.
            if(fragmentList.size() - 1 < position || fragmentList.get(position) == null) {
                fragment = NewAttributeFragment.newInstance(activity,  bookingService,
                        activity.groupAttributesListHashMap.get(groupIDList.get(position)), groupIDList.get(position), position);
                cacheFragment(position, fragment);

            } else {
                fragment = fragmentList.get(position);
            }
        } else {
            if(fragmentList.size() - 1 < position || fragmentList.get(position) == null) {
                fragment = AttributeEstimateFragment.newInstance(activity);
                cacheFragment(position, fragment);

            } else {
                fragment = fragmentList.get(position);
            }
        }

        return fragment;
    }

    private void cacheFragment(int position, Fragment fragment) {
        while (fragmentList.size() <= position) {
            fragmentList.add(null);
        }
        fragmentList.set(position, fragment);
    }

    @Override
    public int getCount() {
        return groupIDList.size();
    }



    /**
     * Filter the list of pages in the view pager by the number of pages we should have
     */
    private void filterPagesByGroupID() {

        // The activity's group map is rebuilt from scratch, so it must not be shared with another
        // live adapter.
        activity.groupAttributesListHashMap.clear();

        for(int x = 0; x < pages.size(); x++) {

            //Check if page is dependent or not
            if(pages.get(x) instanceof ContractorAttribute && ((ContractorAttribute) pages.get(x)).getIs_dependent() == 0) {

                ContractorAttribute attribute = (ContractorAttribute) pages.get(x);

                //It has no group id so we will need to create a new page
                if(attribute.getService_group_id() == 0) {

                    ArrayList<ContractorAttribute> attributeList = new ArrayList<>();
                    // Ungrouped attributes get a key of service id, "_", then attribute id as
                    // text; e.g. service 12 and attribute 3 give "12_3".
                    groupIDList.add(String.valueOf(attribute.getService_id()) + "_" + String.valueOf(attribute.getAttribute_id()));
                    attribute.setPosition_in_pager(groupIDList.size() - 1);
                    attributeList.add(attribute);

                    activity.groupAttributesListHashMap.put(String.valueOf(attribute.getService_id()) + "_" + String.valueOf(attribute.getAttribute_id()), attributeList);

                    //This page belongs to a group, so check if the groupID exists yet
                } else {

                    //It exists so we can add it to the current group
                    if (activity.groupAttributesListHashMap.get(String.valueOf(attribute.getService_group_id())) != null) {

                        activity.groupAttributesListHashMap.get(String.valueOf(attribute.getService_group_id())).add(attribute);

                        //Find the position that the group is in
                        int groupPosition = -1;
                        for(int y = 0; y < groupIDList.size(); y++) {
                            // Keys are compared as text; ungrouped keys contain "_", so they never
                            // match a group id.
                            if(groupIDList.get(y).equals(String.valueOf(attribute.getService_group_id()))) {
                                groupPosition = y;
                                break;
                            }
                        }

                        //Save the position this item should be in
                        attribute.setPosition_in_pager(groupPosition);

                    /*
                    If it doesn't exist, then we should create a new group
                     */
                    } else {

                        ArrayList<ContractorAttribute> attributeList = new ArrayList<>();
                        groupIDList.add(String.valueOf(attribute.getService_group_id()));
                        attribute.setPosition_in_pager(groupIDList.size() - 1);
                        attributeList.add(attribute);

                        activity.groupAttributesListHashMap.put(String.valueOf(attribute.getService_group_id()), attributeList);
                    }
                }
            }
        }

        //Finally add -1 so that the estimate page comes at the end
        groupIDList.add("-1");
    }
}
