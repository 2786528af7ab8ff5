/*
 * Lists business addresses in a RecyclerView and, on a tap, copies the chosen address into the
 * shared new-booking state in CustomerUtils and then closes the hosting Activity.
 * onCreateViewHolder inflates one row per address, and onBindViewHolder fills in the full address
 * and attaches the tap handler. setAddress does the field-by-field copy. The list given to the
 * constructor is kept by reference, not copied, so any change to it must be followed by an adapter
 * notification.
 */
package au.jallemex.customer.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.db.table.BusinessAddress;
import au.jallemex.customer.utils.CustomerUtils;

import dk.waxing.app.R;

import java.util.List;

public class CustomerSelectBusinessAddressAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Activity context;
    private List<BusinessAddress> allBusinessAddress;

    public CustomerSelectBusinessAddressAdapter(Activity context, List<BusinessAddress> businessAddress) {
        this.context = context;
        allBusinessAddress = businessAddress;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.select_business_address_item, parent, false);
        return new SelectAddressViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SelectAddressViewHolder addressViewHolder = (SelectAddressViewHolder) holder;
        // The position is read here and held in a final local so the click handler below fetches
        // the same address that was bound.
        final int i = addressViewHolder.getAdapterPosition();

        addressViewHolder.tv_business_address.setText(allBusinessAddress.get(i).getFull_address());
        addressViewHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address is copied first, then the booking is flagged as having one, and only
                // then is the Activity finished, so the screen that resumes sees both.
                setAddress(allBusinessAddress.get(i));
                CustomerUtils.newBooking.setAddressSelected(true);
                context.finish();
            }
        });

    }

    /**
     * Passes each location field, including id, latitude and longitude, positionally to
     * setNewBookingAddressWithID, so the argument order must match that method.
     */
    public void setAddress(BusinessAddress address) {
        CustomerUtils.setNewBookingAddressWithID(address.getId(), address.getFull_address(), address.getState(), address.getPostcode(),
                address.getStreet_address(), address.getStreet_number(), address.getSuburb(), address.getCountry_name(), address.getCountry_code(),
                address.getCity_id(), address.getCity_name(), address.getLat(), address.getLon());

    }

    @Override
    public int getItemCount() {
        return allBusinessAddress.size();
    }


    public class SelectAddressViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout container;
        TextView tv_business_address;

        public SelectAddressViewHolder(View v) {
            super(v);
            container = (RelativeLayout) v.findViewById(R.id.container);

            tv_business_address = v.findViewById(R.id.tv_business_address);

        }
    }


}
