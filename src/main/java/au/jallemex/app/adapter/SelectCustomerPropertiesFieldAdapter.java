/*
 * Shows the possible values of one customer property as checkable rows, with a text filter on the
 * value names. Checking or unchecking a row sets the value's checked flag and its background
 * highlight. For a guest user's new booking, it also marks the matching entry in
 * CustomerUtils.newBooking's new-customer-property list as selected or not. A tap anywhere on the
 * row toggles the checkbox. When booking_id is 0, a long press opens EditPropertiesDialog for that
 * value if the device is online.
 */
package au.jallemex.app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.respone.CustomerProperitiesValues;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.dialog.SelectCustomerPropertiesFieldsDialog;
import au.jallemex.app.dialog.newbooking.EditPropertiesDialog;
import au.jallemex.customer.utils.CustomerUtils;

import java.util.ArrayList;

public class SelectCustomerPropertiesFieldAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    /**
     * The list currently shown; the filter replaces it.
     */
    private ArrayList<CustomerProperitiesValues> data;
    /**
     * The same list as data at construction. Filtering always starts from it, and since the value
     * objects are shared, checked flags survive narrowing and widening the filter.
     */
    private ArrayList<CustomerProperitiesValues> originalData;
    SelectCustomerPropertiesFieldsDialog dialog;
    /**
     * property_id both matches entries in the new booking's property list and goes to the edit
     * dialog; booking_id 0 is the only case that enables long-press editing.
     */
    private int customer_id, booking_id, property_id;
    private boolean isFromContractor;

    public SelectCustomerPropertiesFieldAdapter(boolean isFromContractor, int booking_id, int customer_id, int property_id, ArrayList<CustomerProperitiesValues> data, SelectCustomerPropertiesFieldsDialog dialog) {
        this.data = data;
        this.originalData = data;
        this.dialog = dialog;
        this.customer_id = customer_id;
        this.booking_id = booking_id;
        this.property_id = property_id;
        this.isFromContractor = isFromContractor;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.row_select_customer_properties_field, parent, false);
        return new DetailsViewHolder(v);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int dataIndex) {
        // Captured at bind time and handed to EditPropertiesDialog on a long press.
        int pos = h.getAdapterPosition();
        DetailsViewHolder holder = (DetailsViewHolder) h;
        final CustomerProperitiesValues properitiesFields = data.get(holder.getAdapterPosition());
        holder.tv_property_field.setText(properitiesFields.getCustomer_property_name());

        // Installed before setChecked further down, so a recycled holder's previous listener
        // cannot write this row's state onto the value it showed earlier.
        holder.cb_property_field.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Utils.hideMyKeyboard(compoundButton);
                // Writes to the shared value object, which SelectCustomerPropertiesAdapter later
                // reads to build its comma-joined summary.
                properitiesFields.setChecked(isChecked);

                try {
                    // Runs only for a guest user with a non-null property list. It stops at the
                    // first entry whose property id equals property_id and whose primary field
                    // value equals this value's name, ignoring case; "Garage" matches "garage".
                    if (CustomerUtils.newBooking.isIs_guest_user() && CustomerUtils.newBooking.getNewCustomerProperty() != null) {
                        for (int i = 0; i < CustomerUtils.newBooking.getNewCustomerProperty().size(); i++) {
                            if (property_id == CustomerUtils.newBooking.getNewCustomerProperty().get(i).getProperty_id()
                                    && CustomerUtils.newBooking.getNewCustomerProperty().get(i).getCustomer_primary_field_value().equalsIgnoreCase(properitiesFields.getCustomer_property_name())) {
                                CustomerUtils.newBooking.getNewCustomerProperty().get(i).setIs_selected(properitiesFields.isChecked());
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // A light blue tint marks checked rows; unchecked rows are white.
                    if (properitiesFields.isChecked()) {
                        holder.ll_property_field.setBackgroundColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_transparent_light_blue_5_2));
                    } else {
                        holder.ll_property_field.setBackgroundColor(ContextCompat.getColor(MainApplication.getContext(), R.color.white));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        holder.ll_property_field.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // toggle() fires the checked-change listener above, so a row tap and a checkbox
                // tap follow the same path.
                holder.cb_property_field.toggle();
            }
        });

        // The listener is attached only in this case; it is never cleared, but booking_id is fixed
        // per adapter, so every row gets the same treatment.
        if (booking_id == 0) {    //create booking
            holder.ll_property_field.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Checks the app-wide connectivity flag and shows the no-internet message
                    // instead of the dialog when offline.
                    if (MainApplication.isConnected) {
                        EditPropertiesDialog.getInstance(isFromContractor, properitiesFields.getCustomer_property_id()
                                , properitiesFields.getCustomer_property_name(), customer_id, property_id, pos, dialog,
                                null)
                                .show(MainApplication.sLastActivity.getSupportFragmentManager(), "EditPropertiesDialog");
                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                    }
                    // Returning true consumes the long press, so it does not also toggle the checkbox.
                    return true;
                }
            });
        }

        // This fires the listener installed above only if the state actually changes, so the
        // background is also set directly below for the unchanged case.
        holder.cb_property_field.setChecked(properitiesFields.isChecked());
        try {
            if (properitiesFields.isChecked()) {
                holder.ll_property_field.setBackgroundColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_transparent_light_blue_5_2));
            } else {
                holder.ll_property_field.setBackgroundColor(ContextCompat.getColor(MainApplication.getContext(), R.color.white));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    private ItemFilter mFilter = new ItemFilter();

    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            // Lower-cased substring match on the value name; an empty query keeps every value.
            String filterString = charSequence.toString().toLowerCase();
            FilterResults results = new FilterResults();
            final ArrayList<CustomerProperitiesValues> list = originalData;
            int count = list.size();
            final ArrayList<CustomerProperitiesValues> nlist = new ArrayList<CustomerProperitiesValues>(count);
            String filterableString;
            for (int i = 0; i < count; i++) {
                filterableString = list.get(i).getCustomer_property_name();
                final CustomerProperitiesValues obj = list.get(i);
                if (filterableString.toLowerCase().contains(filterString)) {
                    nlist.add(obj);
                }
            }

            results.values = nlist;
            results.count = nlist.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Reassigns data rather than changing it in place, leaving originalData complete, and
            // redraws all rows.
            data = (ArrayList<CustomerProperitiesValues>) filterResults.values;
            notifyDataSetChanged();
        }
    }

    private class DetailsViewHolder extends RecyclerView.ViewHolder {
        TextView tv_property_field;
        CheckBox cb_property_field;
        /**
         * The row container; it carries the highlight colour and the click and long-press
         * handlers.
         */
        ViewGroup ll_property_field;

        private DetailsViewHolder(View v) {
            super(v);
            tv_property_field = v.findViewById(R.id.tv_property_field);
            cb_property_field = v.findViewById(R.id.cb_property_field);
            ll_property_field = v.findViewById(R.id.ll_property_field);
        }
    }
}
