/*
 * Each BookingSelectedProperties item becomes one read-only row, inflated with the given activity,
 * showing the item's name and value text. No click handling is set on the rows.
 */
package au.jallemex.app.adapter.bookingdetails;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.db.table.BookingSelectedProperties;
import au.jallemex.app.interfaces.OnSaveCustomerProperties;

import java.util.List;

/**
 * The customer properties chosen for a booking, one row per property: its name and the chosen
 * values joined by commas. A property without values shows its name alone. The list is only
 * shown here; the customer, booking, side and listener are taken as the callers pass them.
 */
public class CustomerBookingPropertiesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used only as the inflation context.
     */
    private Activity activity;
    /**
     * Kept as the caller's list, so the count and rows follow it after a notify.
     */
    private List<BookingSelectedProperties> bookingSelectedProperties;

    public CustomerBookingPropertiesAdapter(Activity activity, List<BookingSelectedProperties> bookingSelectedProperties, int customer_id, int booking_id, boolean isFromContractor, OnSaveCustomerProperties onSaveCustomerProperties) {
        this.activity = activity;
        this.bookingSelectedProperties = bookingSelectedProperties;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.row_booking_selected_property, parent, false);
        return new PropertyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PropertyViewHolder propertyViewHolder = (PropertyViewHolder) holder;
        BookingSelectedProperties property = bookingSelectedProperties.get(position);
        propertyViewHolder.tvName.setText(property.getName());
        // Only the check trims; a non-blank value is shown as stored. Visibility is set on every
        // bind because a recycled holder may still hide or show the line from its last item.
        if (property.getValue() != null && !property.getValue().trim().equalsIgnoreCase("")) {
            propertyViewHolder.tvValue.setVisibility(View.VISIBLE);
            propertyViewHolder.tvValue.setText(property.getValue());
        } else {
            propertyViewHolder.tvValue.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return bookingSelectedProperties.size();
    }

    private class PropertyViewHolder extends RecyclerView.ViewHolder {
        TextView tvName, tvValue;

        private PropertyViewHolder(View view) {
            super(view);
            tvName = view.findViewById(R.id.tv_selected_property_name);
            tvValue = view.findViewById(R.id.tv_selected_property_value);
        }
    }
}
