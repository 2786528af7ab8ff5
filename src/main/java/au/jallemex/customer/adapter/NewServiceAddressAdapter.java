/*
 * Fills a list of recent service addresses in which a tap on an address row returns that place's
 * coordinates and location details to the calling activity and closes it. The rows come from
 * mDataSet when it is non-null, where one element may be a "more" entry that opens
 * RecentAddressHistoryDialog, and from placeHistoryList otherwise. getItemCount follows the same
 * priority, so an empty but non-null mDataSet yields no rows at all. Bind errors are caught and
 * sent to Crashlytics.
 */
package au.jallemex.customer.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.db.CustomerPlaceHistory;
import au.jallemex.customer.dialog.RecentAddressHistoryDialog;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.joanzapata.iconify.widget.IconTextView;

import dk.waxing.app.R;

import java.io.Serializable;
import java.util.List;

public class NewServiceAddressAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Mixed list: a CustomerPlaceHistory per address, plus any element whose toString matches the
     * "more" string resource.
     */
    private List<Serializable> mDataSet;
    /**
     * Used only when mDataSet is null.
     */
    private List<CustomerPlaceHistory> placeHistoryList;
    private Activity activity;
    /**
     * Passed back unchanged as the "isAddEdit" extra and to the history dialog.
     */
    private int isAddEdit;
    private String place_type;
    /**
     * May be null; when it is set, a tap on a placeHistoryList row also dismisses this dialog.
     */
    RecentAddressHistoryDialog recentAddressHistoryDialog;

    public NewServiceAddressAdapter(List<Serializable> mDataSet,
                                    List<CustomerPlaceHistory> placeHistoryList, Activity activity,
                                    int isAddEdit, String place_type,
                                    RecentAddressHistoryDialog recentAddressHistoryDialog) {
        this.mDataSet = mDataSet;
        this.activity = activity;
        this.placeHistoryList = placeHistoryList;
        this.isAddEdit = isAddEdit;
        this.place_type = place_type;
        this.recentAddressHistoryDialog = recentAddressHistoryDialog;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.customer_row_recycler_search_history,
                parent, false);
        return new SearchHistoryViewHolder(view);
    }

    /**
     * Each bind is wrapped in try/catch, so a failure such as a bad cast leaves that row partly
     * filled and is recorded rather than thrown.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        try {
            if (mDataSet != null && !mDataSet.isEmpty()) {


                // The holder's current absolute position is captured as final so the click
                // listener below reads the same element.
                final int pos = holder.getAbsoluteAdapterPosition();
                // An element counts as "more" when its toString equals the resource text, ignoring
                // case; every other element is cast to CustomerPlaceHistory.
                if (!mDataSet.get(position).toString().equalsIgnoreCase(activity.getString(R.string.newerviceAddressAdapter_more))) {
                    final CustomerPlaceHistory customerPlaceHistory = (CustomerPlaceHistory) mDataSet.get(pos);
                    ((SearchHistoryViewHolder) holder).tv_primary_address.setText(customerPlaceHistory.getPrimary_address());
                    ((SearchHistoryViewHolder) holder).tv_secondary_address.setText(customerPlaceHistory.getSecondary_address());
                    ((SearchHistoryViewHolder) holder).ict_recent.setVisibility(View.VISIBLE);
                    ((SearchHistoryViewHolder) holder).view_separator.setVisibility(View.VISIBLE);

                    ((SearchHistoryViewHolder) holder).rl_item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Picking a history row sends lat/lng, city id, state, city name and
                            // place_type back with result code 66, then finishes the activity.
                            Intent intent = new Intent();
                            intent.putExtra("isAddEdit", isAddEdit);
                            intent.putExtra("latitude", customerPlaceHistory.getLat());
                            intent.putExtra("longitude", customerPlaceHistory.getLng());
                            intent.putExtra("city_id", customerPlaceHistory.getCityId());
                            intent.putExtra("state", customerPlaceHistory.getState());
                            intent.putExtra("city_name", customerPlaceHistory.getCity());
                            intent.putExtra("isFromSearch", true);
                            intent.putExtra("place_type", place_type);
                            activity.setResult(66, intent);
                            activity.finish();
                        }
                    });
                } else {

                    ((SearchHistoryViewHolder) holder).tv_primary_address.setText(R.string.more_from_recent_history);
                    ((SearchHistoryViewHolder) holder).ict_recent.setVisibility(View.GONE);
                    ((SearchHistoryViewHolder) holder).view_separator.setVisibility(View.GONE);
                    ((SearchHistoryViewHolder) holder).tv_secondary_address.setVisibility(View.GONE);
                    // The medium typeface is loaded from the asset path stored in a string
                    // resource.
                    Typeface typefaceMedium = Typeface.createFromAsset(activity.getAssets(),
                            activity.getString(R.string.roboto_medium));
                    ((SearchHistoryViewHolder) holder).tv_primary_address.setTypeface(typefaceMedium);
                    ((SearchHistoryViewHolder) holder).rl_item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // The dialog is shown through the last activity's fragment manager
                                // with an empty first argument and this adapter's isAddEdit and
                                // place_type.
                                RecentAddressHistoryDialog.getInstance("", isAddEdit, place_type).show(MainApplication.sLastActivity.getSupportFragmentManager(),
                                        "RecentAddressHistoryDialog");
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(ex);
                            }
                        }
                    });

                }

            } else {

                // Reached only when mDataSet is null, because getItemCount returns 0 for an empty
                // non-null mDataSet.
                if (placeHistoryList != null && !placeHistoryList.isEmpty()) {

                    final int pos = holder.getAbsoluteAdapterPosition();
                    ((SearchHistoryViewHolder) holder).tv_primary_address.setText(placeHistoryList.get(pos).getPrimary_address());
                    ((SearchHistoryViewHolder) holder).tv_secondary_address.setText(placeHistoryList.get(pos).getSecondary_address());
                    ((SearchHistoryViewHolder) holder).ict_recent.setVisibility(View.VISIBLE);
                    ((SearchHistoryViewHolder) holder).view_separator.setVisibility(View.VISIBLE);

                    ((SearchHistoryViewHolder) holder).rl_item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Fields are read from placeHistoryList at click time, using the
                            // position captured when the row was bound.
                            Intent intent = new Intent();
                            intent.putExtra("isAddEdit", isAddEdit);
                            intent.putExtra("latitude", placeHistoryList.
                                    get(pos).getLat());
                            intent.putExtra("longitude", placeHistoryList
                                    .get(pos).getLng());

                            intent.putExtra("city_id", placeHistoryList
                                    .get(pos).getCityId());
                            intent.putExtra("state", placeHistoryList
                                    .get(pos).getState());
                            intent.putExtra("city_name", placeHistoryList
                                    .get(pos).getCity());
                            intent.putExtra("isFromSearch", true);
                            intent.putExtra("place_type", place_type);
                            activity.setResult(66, intent);
                            activity.finish();
                            // After setting the result and finishing, the dialog hosting this list
                            // is also dismissed, allowing state loss.
                            if (recentAddressHistoryDialog != null)
                                recentAddressHistoryDialog.dismissAllowingStateLoss();
                        }
                    });


                }

            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // A non-null mDataSet takes priority even when it is empty, so placeHistoryList is counted
        // only when mDataSet is null.
        if (mDataSet != null) {
            return mDataSet.size();
        } else if (placeHistoryList != null) {
            return placeHistoryList.size();
        } else {
            return 0;
        }

    }

    private void onSelectAddress(CustomerPlaceHistory customerPlaceHistory) {
        // Marks the shared booking object as having an address before deciding which result to
        // send.
        CustomerUtils.newBooking.setAddressSelected(true);

        // A missing or blank state, or a city id of 0, returns only coordinates and place_type
        // with result code 66.
        if (customerPlaceHistory.getState() == null || customerPlaceHistory.getState().trim().isEmpty() || customerPlaceHistory.getCityId() == 0) {
            Intent intent = new Intent();
            intent.putExtra("isAddEdit", isAddEdit);
            intent.putExtra("latitude", customerPlaceHistory.getLat());
            intent.putExtra("longitude", customerPlaceHistory.getLng());
            intent.putExtra("isFromSearch", true);
            intent.putExtra("place_type", place_type);
            activity.setResult(66, intent);
            activity.finish();
        } else {
            // A null place_type or one of the three named address types returns the same
            // coordinate-only result as above.
            if (place_type == null || place_type.equalsIgnoreCase("address_property")
                    || place_type.equalsIgnoreCase("make_booking_location_page_second_address")
                    || place_type.equalsIgnoreCase("make_booking_location_page_third_address")) {

                Intent intent = new Intent();
                intent.putExtra("isAddEdit", isAddEdit);
                intent.putExtra("latitude", customerPlaceHistory.getLat());
                intent.putExtra("longitude", customerPlaceHistory.getLng());

                intent.putExtra("isFromSearch", true);
                intent.putExtra("place_type", place_type);
                activity.setResult(66, intent);
                activity.finish();

            } else {
                // Any other place_type finishes the activity without setting a result and
                // dismisses the dialog if one was given.
                activity.finish();
                if (recentAddressHistoryDialog != null)
                    recentAddressHistoryDialog.dismissAllowingStateLoss();
            }


        }
    }

    /**
     * Looks up the row's views once so each bind only sets their text, visibility and listeners.
     */
    private class SearchHistoryViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout rl_item;
        TextView tv_primary_address, tv_secondary_address;
        IconTextView ict_recent;
        View view_separator;

        private SearchHistoryViewHolder(View view) {
            super(view);
            tv_primary_address = view.findViewById(R.id.tv_primary_address);
            tv_secondary_address = view.findViewById(R.id.tv_secondary_address);
            ict_recent = view.findViewById(R.id.ict_recent);
            view_separator = view.findViewById(R.id.view_separator);
            rl_item = view.findViewById(R.id.rl_item);

        }
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position makes every row its own view type, so RecyclerView reuses a
        // holder only for the same position; the "more" row's hidden views and medium typeface
        // therefore never carry over to an address row, whose bind does not reset them.
        return position;
    }
}
