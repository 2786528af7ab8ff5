/*
 * Shows the service rates as a radio-button list under a header row, so adapter position p shows
 * rate index p-1. The selection is a SparseBooleanArray keyed by rate index and seeded from the
 * booking's selected service rate ID. A tap records the rate's id and title on the activity's
 * bookingService, asks the activity for a new price and redraws the list. Binding the selected row
 * also calls getPrice, so the redraw after a tap requests the price again.
 */
package au.jallemex.app.adapter.newbooking;

import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.activity.newbooking.GetQuoteActivity;
import au.jallemex.app.api.respone.customer.ServiceRates;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.ContractorAttribute;
import au.jallemex.app.fragment.newbooking.NewAttributeFragment;

import java.util.List;

public class DropDownServiceRatesItemListRecycleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<ServiceRates> serviceRatesList;
    private GetQuoteActivity activity;
    private ContractorAttribute contractorAttribute;
    private NewAttributeFragment newAttributeFragment;

    private final int ITEM_VIEW = 0;

    /**
     * Selected flag per rate index. The constructor marks every rate whose id equals the booking's
     * selected rate ID, and setSelectedIndex leaves exactly one index true.
     */
    private SparseBooleanArray AttributeListValueSparseBooleanArray = new SparseBooleanArray();

    public DropDownServiceRatesItemListRecycleAdapter(List<ServiceRates> serviceRatesList,
                                                      ContractorAttribute contractorAttribute,
                                                      GetQuoteActivity activity, NewAttributeFragment newAttributeFragment) {
        this.serviceRatesList = serviceRatesList;
        this.contractorAttribute = contractorAttribute;
        this.activity = activity;
        this.newAttributeFragment = newAttributeFragment;
        // A null list leaves every flag unset, and unset flags read as false.
        if (serviceRatesList != null) {
            for (int i = 0; i < serviceRatesList.size(); i++) {
                if (activity.bookingService.getSelectedServiceRateID() == serviceRatesList.get(i).getId()) {
                    AttributeListValueSparseBooleanArray.put(i, true);
                } else
                    AttributeListValueSparseBooleanArray.put(i, false);
            }
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the header; all other positions are rate rows.
        return position == 0 ? 1 : ITEM_VIEW;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        View itemView;

        if (viewType == ITEM_VIEW) {
            itemView = LayoutInflater.from(activity).inflate(R.layout.customer_attribute_row_item_drop_down,
                    parent, false);

            viewHolder = new DropDownServiceRatesItemListRecycleAdapter.ItemViewHolder(itemView);
        } else {
            itemView = LayoutInflater.from(activity).inflate(R.layout.customer_attribute_item_drop_down_header, parent, false);
            viewHolder = new DropDownServiceRatesItemListRecycleAdapter.HeaderViewHolder(itemView);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof DropDownServiceRatesItemListRecycleAdapter.ItemViewHolder) {
            // Adapter position 1 maps to rate index 0, skipping the header.
            final int index = position - 1;

            final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

            final ServiceRates serviceRates = serviceRatesList.get(index);

            itemViewHolder.title.setText(serviceRates.getRateTitle());

            itemViewHolder.rbSelect.setChecked(AttributeListValueSparseBooleanArray.get(index));
            // Each bind of the selected row asks the activity for a price, using the current
            // booking and attributesForSaving.
            if (AttributeListValueSparseBooleanArray.get(index)) {
                activity.getPrice(activity.bookingService, activity.attributesForSaving, null);
            }

            itemViewHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setSelectedIndex(index);
                }
            });

            // Rate rows hide the image and use dimens_16 as left and right padding. The int cast
            // truncates the pixel value, so 42.5 becomes 42.
            itemViewHolder.image.setVisibility(View.GONE);
            float px_10 = activity.getResources().getDimension(R.dimen.dimens_16);
            itemViewHolder.view.setPadding((int) px_10, 0, (int) px_10, 0);


        } else {
            final DropDownServiceRatesItemListRecycleAdapter.HeaderViewHolder headerViewHolder = (DropDownServiceRatesItemListRecycleAdapter.HeaderViewHolder) holder;

            // The header title is the booking's unit label when that is non-empty, otherwise the
            // select-service-rate string. It stays empty when activity is null.
            String title = "";
            if (activity != null) {
                if (!activity.bookingService.getUnitLabel().equalsIgnoreCase(""))
                    title = activity.bookingService.getUnitLabel();
                else
                    title = MainApplication.sLastActivity.getString(R.string.select_service_rate);
            }

            headerViewHolder.tv_title.setText(title);

            // Rate lists never show the extra-info link.
            headerViewHolder.ll_extra_info.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return serviceRatesList.size() + 1; //extra one item is for the header
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        View view;
        TextView title;
        RadioButton rbSelect;
        ImageView image;

        private ItemViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            title = itemView.findViewById(R.id.tv_title);
            rbSelect = itemView.findViewById(R.id.radio1);
            image = itemView.findViewById(R.id.iv_image);
        }
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        View view;
        TextView tv_title;
        TextView tv_total;
        TextView tv_estimate;
        ViewGroup ll_extra_info;

        private HeaderViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            tv_title = itemView.findViewById(R.id.tv_title);
            tv_total = itemView.findViewById(R.id.tv_total);
            tv_estimate = itemView.findViewById(R.id.tv_estimate);
            ll_extra_info = itemView.findViewById(R.id.ll_extra_info);
        }
    }

    /**
     * Makes index the only selected rate, then stores its id and title on the booking before
     * requesting a price, so getPrice sees the new rate.
     */
    private void setSelectedIndex(int index) {
        for (int i = 0; i < serviceRatesList.size(); i++) {
            if (index == i) {
                AttributeListValueSparseBooleanArray.put(i, true);
            } else
                AttributeListValueSparseBooleanArray.put(i, false);
        }

        final ServiceRates serviceRates = serviceRatesList.get(index);

        int selectedRateId = serviceRates.getId();
        if (activity != null) {
            activity.bookingService.setSelectedServiceRateID(selectedRateId);
            activity.bookingService.setSelectedServiceRateTitle(serviceRates.getRateTitle());
            activity.getPrice(activity.bookingService, activity.attributesForSaving, null);
            // Only mandatory attributes run the fragment's next-step validation, and only when
            // both the fragment and the attribute are non-null.
            if (newAttributeFragment != null && contractorAttribute != null && contractorAttribute.getIsMandatory() == 1)
                newAttributeFragment.showHideNextValidation();

        }
        // Redrawing rebinds the selected row, which calls getPrice once more from
        // onBindViewHolder.
        notifyDataSetChanged();
    }
}
