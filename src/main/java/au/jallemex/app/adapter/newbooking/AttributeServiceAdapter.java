/*
 * Turns a service's attribute list into ViewPager pages for the quote flow: one page per attribute
 * group, then a final estimate page. The constructor calls filterPagesByGroupID. That method
 * rebuilds the activity's groupAttributesListHashMap and fills groupIDList with one key per page
 * in order, ending with "-1". getItem reads the key for a position and builds a
 * NewAttributeFragment for that group's attributes, or an AttributeEstimateFragment for "-1".
 * Built fragments are cached by position.
 */
package au.jallemex.app.adapter.newbooking;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import au.jallemex.app.activity.newbooking.GetQuoteActivity;
import au.jallemex.app.db.table.ContractorAttribute;
import au.jallemex.app.entities.NewBookingServices;
import au.jallemex.app.fragment.newbooking.AttributeEstimateFragment;
import au.jallemex.app.fragment.newbooking.NewAttributeFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AttributeServiceAdapter extends FragmentStatePagerAdapter {

    /**
     * Fragments are cached by page position; list index equals page position, and pages not yet
     * built hold null.
     */
    private List<Fragment> fragmentList = new ArrayList<>();
    /**
     * Raw items from the caller; only ContractorAttribute entries with is_dependent 0 become
     * pages, and any other kind is ignored.
     */
    private List<Serializable> pages;
    private GetQuoteActivity activity;
    public NewBookingServices bookingService;

    /**
     * Page keys in pager order: a service group id, a "serviceId_attributeId" key for an ungrouped
     * attribute, or "-1" for the estimate page.
     */
    private List<String> groupIDList = new ArrayList<>();


    public AttributeServiceAdapter(FragmentManager fm, GetQuoteActivity activity, List<Serializable> pages, NewBookingServices bookingService) {
        // With this behaviour, only the page on screen is resumed; the other pages go no further
        // than started.
        super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.activity = activity;
        this.pages = pages;
        this.bookingService = bookingService;
        filterPagesByGroupID();
    }

    /**
     * Returns null for a page below the cache size that has not been built, and throws for a
     * position at or past the cache size.
     */
    public Fragment getFragment(int position) {
        return fragmentList.get(position);
    }


    @Override
    public Fragment getItem(int position) {


        // Every key except "-1" names a group whose attribute list is in the activity's map under
        // the same key.
        if (!groupIDList.get(position).equalsIgnoreCase("-1")) {
            if (fragmentList.size() - 1 < position || fragmentList.get(position) == null) {

                Fragment fragment = NewAttributeFragment.newInstance(activity, bookingService, activity.groupAttributesListHashMap.get(groupIDList.get(position)), groupIDList.get(position), position);
                cacheFragment(position, fragment);
                return fragment;
            }
            return fragmentList.get(position);
        } else {
            if (fragmentList.size() - 1 < position || fragmentList.get(position) == null) {

                Fragment fragment = AttributeEstimateFragment.newInstance(activity);


                cacheFragment(position, fragment);
                return fragment;
            } else
                return fragmentList.get(position);
        }

    }

    /**
     * Pads the list with nulls up to the position before setting it, e.g. size 1 and position 3
     * fill indexes 1 and 2 with null, then set index 3.
     */
    private void cacheFragment(int position, Fragment fragment) {
        while (fragmentList.size() <= position) {
            fragmentList.add(null);
        }
        fragmentList.set(position, fragment);
    }

    @Override
    public int getCount() {

        // There is always at least one page, because the estimate key is appended even when no
        // attribute qualifies.
        return groupIDList.size();
    }

    public void filterPagesByGroupID() {
        // The map is shared with the activity and rebuilt here, so any groups it held before are
        // dropped.
        activity.groupAttributesListHashMap.clear();
        for (int index = 0; index < pages.size(); index++) {

            if (pages.get(index) instanceof ContractorAttribute && ((ContractorAttribute) pages.get(index)).getIs_dependent() == 0) {
                ContractorAttribute attribute = ((ContractorAttribute) pages.get(index));
                // it's mean,this attribute is parent or isn't dependent on any attributes
                if (attribute.getService_group_id() == 0) {
                    ArrayList<ContractorAttribute> attributes = new ArrayList<>();
                    // A group key for an ungrouped attribute joins service id, "_" and attribute id
                    // as strings; service 12 with attribute 3 gives "12_3".
                    groupIDList.add(String.valueOf(attribute.getService_id()) + "_" + String.valueOf(attribute.getAttribute_id()));
                    attribute.setPosition_in_pager(groupIDList.size() - 1);
                    attributes.add(attribute);
                    activity.groupAttributesListHashMap.put(String.valueOf(attribute.getService_id()) + "_" + String.valueOf(attribute.getAttribute_id()), attributes);
                } else {
                    // The map and groupIDList gain a group key at the same moment, so when the map
                    // has the group, the search below finds its page index.
                    if (activity.groupAttributesListHashMap.get(String.valueOf(attribute.getService_group_id())) != null) {
                        activity.groupAttributesListHashMap.get(String.valueOf(attribute.getService_group_id())).add(attribute);
                        int index2 = -1;
                        for (int index3 = 0; index3 < groupIDList.size(); index3++) {

                            // Keys are compared as strings with the group id to find the group's
                            // page.
                            if (groupIDList.get(index3).equals(String.valueOf(attribute.getService_group_id()))) {
                                index2 = index3;


                                break;
                            }
                        }
                        // Later members of a group record the page index of the group's first
                        // member, e.g. a group first met as page 1 gives 1 to all its members.
                        attribute.setPosition_in_pager(index2);
                    } else {
                        ArrayList<ContractorAttribute> attributes = new ArrayList<>();
                        groupIDList.add(String.valueOf(attribute.getService_group_id()));
                        attribute.setPosition_in_pager(groupIDList.size() - 1);
                        attributes.add(attribute);
                        activity.groupAttributesListHashMap.put(String.valueOf(attribute.getService_group_id()), attributes);
                    }

                }

            }


        }
        // The estimate page is added last, after every attribute page.
        groupIDList.add("-1");

    }
}
