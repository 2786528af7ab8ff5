/*
 * Feeds an ExpandableListView from a list of header strings and a map from each header to its
 * child strings. Group counts and group objects come from the header list by position. Child
 * counts and children look up the map with that header, so two equal headers share one child list.
 * getGroupView builds the header label with the child count and switches the arrow icon by
 * expansion state, while getChildView puts the child string into a single text view; both reuse
 * convertView when it is given.
 */
package au.jallemex.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import au.jallemex.app.R;

import com.joanzapata.iconify.widget.IconTextView;

import java.util.HashMap;
import java.util.List;

/**
 * Groups of a pay statement (bookings, invoices) with one text row per child. listDataChild is
 * keyed by the header strings themselves.
 */
public class EarningsExpandableListAdapter extends BaseExpandableListAdapter {

    private Context context;
    private List<String> listDataHeader;
    private HashMap<String, List<String>> listDataChild;

    public EarningsExpandableListAdapter(Context context, List<String> listDataHeader, HashMap<String, List<String>> listDataChild) {
        this.context = context;
        this.listDataHeader = listDataHeader;
        this.listDataChild = listDataChild;
    }

    @Override
    public int getGroupCount() {
        return listDataHeader.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A header missing from the map counts as having no children rather than failing.
        List<String> children = listDataChild.get(listDataHeader.get(groupPosition));
        return children != null ? children.size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return listDataHeader.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // This lookup is not null-checked, so a header without a map entry fails here; the list
        // asks for no child of a group whose count is zero.
        return listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids repeat across groups, for example the first child of every group is 0, and
        // hasStableIds reports false.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.ex_earnings_header, parent, false);
        }
        TextView lblListHeader = convertView.findViewById(R.id.lblListHeader);
        IconTextView itv_arrow = convertView.findViewById(R.id.itv_arrow);
        // The header shows how many rows the group holds, for example "Bookings (3)".
        String header = getGroup(groupPosition) + " (" + getChildrenCount(groupPosition) + ")";
        lblListHeader.setText(header);
        // Both branches set the arrow, since a reused header view may hold the other state.
        if (isExpanded) {
            itv_arrow.setText(R.string.md_chevron_up);
        } else {
            itv_arrow.setText(R.string.md_chevron_down);
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.ex_earnings_item, parent, false);
        }
        TextView lblListItem = convertView.findViewById(R.id.lblListItem);
        lblListItem.setText((String) getChild(groupPosition, childPosition));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning true lets child clicks reach the list's child click listener.
        return true;
    }
}
