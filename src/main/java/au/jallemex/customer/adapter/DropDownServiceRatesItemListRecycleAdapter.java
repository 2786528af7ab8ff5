/*
 * Shows the booking service's rate options as single-choice radio rows under a header at adapter
 * position 0, so list index is position - 1. Selection flags are seeded by comparing each rate's
 * id with the selected service rate id on the activity's bookingService. Tapping a row stores that
 * rate's id and title on bookingService, requests a new price through activity.getPrice, and
 * re-runs mandatory validation when a fragment was supplied. It then redraws every row.
 */
package au.jallemex.customer.adapter;

import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.api.respone.customer.ServiceRates;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.ContractorAttribute;
import au.jallemex.customer.activity.GetQuoteActivity;
import au.jallemex.customer.fragment.NewAttributeFragment;

import dk.waxing.app.R;

import java.util.List;

public class DropDownServiceRatesItemListRecycleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final int ITEM_VIEW = 0;
    private final String TAG = "DropDownServiceRatesItemListRecycleAdapter";
    private ContractorAttribute contractorAttribute;
    private List<ServiceRates> serviceRatesList;
    private boolean found;

    private GetQuoteActivity activity;
    /**
     * Flags keyed by list index; only a rate whose id equals the stored selected id starts as
     * true.
     */
    private SparseBooleanArray AttributeListValueSparseBooleanArray = new SparseBooleanArray();
    NewAttributeFragment newAttributeFragment;
    /**
     * With this constructor newAttributeFragment stays null, so selection skips the mandatory
     * validation step. A null list leaves every flag unset, which reads as false.
     */
    public DropDownServiceRatesItemListRecycleAdapter(List<ServiceRates> serviceRatesList, ContractorAttribute contractorAttribute, GetQuoteActivity activity) {
        this.serviceRatesList = serviceRatesList;
        this.contractorAttribute = contractorAttribute;
        this.activity = activity;
        if(serviceRatesList!=null) {
            for (int i = 0; i < serviceRatesList.size(); i++) {
                if (activity.bookingService.getSelectedServiceRateID() == serviceRatesList.get(i).getId())
                    AttributeListValueSparseBooleanArray.put(i, true);
                else
                    AttributeListValueSparseBooleanArray.put(i, false);
            }
        }
    }

    /**
     * Same seeding as the other constructor, plus the fragment used for the validation after a
     * selection.
     */
    public DropDownServiceRatesItemListRecycleAdapter(List<ServiceRates> serviceRatesList, ContractorAttribute contractorAttribute, GetQuoteActivity activity, NewAttributeFragment newAttributeFragment) {
        this.serviceRatesList = serviceRatesList;
        this.contractorAttribute = contractorAttribute;
        this.activity = activity;
        this.newAttributeFragment = newAttributeFragment;
        if(serviceRatesList!=null) {
            for (int i = 0; i < serviceRatesList.size(); i++) {
                if (activity.bookingService.getSelectedServiceRateID() == serviceRatesList.get(i).getId())
                    AttributeListValueSparseBooleanArray.put(i, true);
                else
                    AttributeListValueSparseBooleanArray.put(i, false);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        if (viewType == ITEM_VIEW) {
            View v = LayoutInflater.from(activity).inflate(R.layout.customer_attribute_row_item_drop_down, parent, false);
            vh = new ItemViewHolder(v);
        } else {
            View v = LayoutInflater.from(activity).inflate(R.layout.customer_attribute_item_drop_down_header, parent, false);
            vh = new HeaderViewHolder(v);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            final int index = position - 1;
            final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            final ServiceRates serviceRates = serviceRatesList.get(index);
            itemViewHolder.title.setText((CharSequence) serviceRates.getRateTitle());
            // The radio mirrors the flag for this list index; an unset index shows unchecked.
            itemViewHolder.rbSelect.setChecked(AttributeListValueSparseBooleanArray.get(index));

            // Each time the selected row is bound, found is set and a price is requested for the
            // current booking service and saved attributes, with null as the third argument.
            if (AttributeListValueSparseBooleanArray.get(index)){
                found = true;
                activity.getPrice(activity.bookingService, activity.attributesForSaving,null);
            }
            itemViewHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectedIndex(index);
                }
            });
            itemViewHolder.image.setVisibility(View.GONE);
            // The dimension is converted to pixels and cast to int. It is applied to the left and
            // right only, with top and bottom padding set to 0.
            int padding = (int) activity.getResources().getDimension(R.dimen.dimens_16);
            itemViewHolder.view.setPadding(padding,0,padding,0);
        } else {
            HeaderViewHolder holder1 = (HeaderViewHolder) holder;
            String name="";
            if(activity!=null) {
                // The header title is the service's unit label when it is non-empty, otherwise the
                // select_service_rate string. A null activity leaves the title empty.
                if (!activity.bookingService.getUnitLabel().equalsIgnoreCase("")) {
                    //Unit label as title
                    name=activity.bookingService.getUnitLabel();
                }else {
                    name=MainApplication.sLastActivity.getString(R.string.select_service_rate);
                }
            }
            holder1.tv_title.setText(name);
            // This header never shows the extra-info area.
            holder1.ll_extra_info.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 1;
        } else {
            return ITEM_VIEW;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        // The extra item is the header at position 0.
        return serviceRatesList.size() + 1;
    }

    /**
     * index is a list index (adapter position minus one). All flags are rewritten so exactly that
     * one is true.
     */
    private void setSelectedIndex(int index) {
        //Update Selected Service rate
        for (int i = 0; i < serviceRatesList.size(); i++) {
            if (index == i)
                AttributeListValueSparseBooleanArray.put(i, true);
            else
                AttributeListValueSparseBooleanArray.put(i, false);
        }
        ServiceRates serviceRate=serviceRatesList.get(index);
        int serviceRateId = serviceRate.getId();
        if(activity!=null) {
            activity.bookingService.setSelectedServiceRateID(serviceRateId);
            activity.bookingService.setSelectedServiceRateTitle(serviceRate.getRateTitle());
            //Service rate category is change so, we have to update Service rate price for selected service rate category
            activity.getPrice(activity.bookingService, activity.attributesForSaving,null);

            //For Mandatory validation
            if (newAttributeFragment!=null && contractorAttribute!=null && contractorAttribute.getIsMandatory() == 1) {
                newAttributeFragment.showHideNextValidation();
            }
        }
        // Redraws all rows so every radio button reflects the rewritten flags.
        notifyDataSetChanged();
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView tv_title, tv_total, tv_estimate;
        ViewGroup ll_extra_info;
        View view;

        private HeaderViewHolder(View v) {
            super(v);
            view = v;
            tv_title = v.findViewById(R.id.tv_title);
            tv_total = v.findViewById(R.id.tv_total);
            tv_estimate = v.findViewById(R.id.tv_estimate);
            ll_extra_info = v.findViewById(R.id.ll_extra_info);
        }
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        RadioButton rbSelect;
        ImageView image;
        View view;

        private ItemViewHolder(View v) {
            super(v);
            view = v;
            title = v.findViewById(R.id.tv_title);
            rbSelect = v.findViewById(R.id.radio1);
            image = v.findViewById(R.id.iv_image);
        }
    }


}
