/*
 * Lists the user's business addresses and, when one is tapped, copies it into the shared
 * new-booking state and moves on to the category screen. A tap writes the address only when the
 * booking is not set to use a property address. Either way it then opens AllCategoriesActivity
 * with the address count and calls the DialogAction so the host can respond. When the list holds
 * exactly one address, that row taps itself on its first bind.
 */
package au.jallemex.app.adapter.bookingdetails;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.newbooking.AllCategoriesActivity;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.BusinessAddress;
import au.jallemex.app.interfaces.DialogAction;

import java.util.List;

public class SelectBusinessAddressAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context context;
    /**
     * Called after each tap, once the next screen has been started.
     */
    DialogAction okAction;
    private List<BusinessAddress> allBusinessAddress;
    private boolean autoSelected;

    public SelectBusinessAddressAdapter(Context context, List<BusinessAddress> mAllBusinessAddress, DialogAction okAction) {
        this.context = context;
        allBusinessAddress = mAllBusinessAddress;
        this.okAction = okAction;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.select_business_address_item, viewGroup, false);
        return new SelectAddressViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        SelectAddressViewHolder holder = (SelectAddressViewHolder) viewHolder;
        // The position is read from the holder and captured by the click listener below.
        final int adapterPosition = holder.getAdapterPosition();

        if (allBusinessAddress != null) {
            holder.tv_business_address.setText(allBusinessAddress.get(adapterPosition).getFull_address());
        }

        holder.container.setOnClickListener(view -> {
            // When the booking is set to use a property address, the stored address is left alone.
            if (!Utils.newBooking.isSelectPropertyAddress())
                setAddress(allBusinessAddress.get(adapterPosition));

            // The intent is built from the last shown activity but started from this adapter's
            // context. addressSize tells the category screen how many addresses exist; it is left
            // out when the list is null.
            Intent i = new Intent(MainApplication.sLastActivity, AllCategoriesActivity.class);
            if (allBusinessAddress != null) i.putExtra("addressSize", allBusinessAddress.size());
            context.startActivity(i);

            okAction.okLister();
        });

        // With exactly one address the row clicks itself during binding, so the user skips the
        // choice; this fires only on the first bind, not on later rebinds of that row.
        if (allBusinessAddress != null && allBusinessAddress.size() == 1 && !autoSelected) {
            autoSelected = true;
            holder.container.performClick();
        }
    }


    /**
     * Copies every field of the address into Utils.newBooking and builds one street line from
     * street number, street name, state and postcode. Each part is skipped when null and followed
     * by a space, except postcode. For example, number "5", street "Main St", state null and
     * postcode "2000" give "5 Main St 2000"; with postcode null the line ends in a space. Unit
     * number and suburb are stored only in their own fields.
     */
    public void setAddress(BusinessAddress bookingAddress) {
        StringBuilder android_street_address_name = new StringBuilder();

        if (bookingAddress.getStreet_number() != null) {
            android_street_address_name.append(bookingAddress.getStreet_number()).append(" ");
        }
        if (bookingAddress.getStreet_address() != null) {
            android_street_address_name.append(bookingAddress.getStreet_address()).append(" ");
        }
        if (bookingAddress.getState() != null) {
            android_street_address_name.append(bookingAddress.getState()).append(" ");
        }
        if (bookingAddress.getPostcode() != null) {
            android_street_address_name.append(bookingAddress.getPostcode());
        }

        Utils.newBooking.setAddressID(bookingAddress.getId());
        Utils.newBooking.setBookingUnitNumber(bookingAddress.getUnit_lot_number());
        Utils.newBooking.setBookingStreetNumber(bookingAddress.getStreet_number());
        Utils.newBooking.setBookingStreetName(bookingAddress.getStreet_address());
        Utils.newBooking.setBookingSubUrb(bookingAddress.getSuburb());
        Utils.newBooking.setBookingPostCode(bookingAddress.getPostcode());
        Utils.newBooking.setBookingState(bookingAddress.getState());
        Utils.newBooking.setBookingCityId(bookingAddress.getCity_id());
        Utils.newBooking.setBookingStreet(android_street_address_name.toString());
        Utils.newBooking.setBookingCity(bookingAddress.getCity_name());
        Utils.newBooking.setBookingCountryCode(bookingAddress.getCountry_code());
        Utils.newBooking.setBookingLatitude(bookingAddress.getLat());
        Utils.newBooking.setBookingLongitude(bookingAddress.getLon());
        // Ends with the property-address flag off, so later taps write their address as well.
        Utils.newBooking.setSelectPropertyAddress(false);
    }

    @Override
    public int getItemCount() {
        // Requires a non-null list.
        return allBusinessAddress.size();
    }

    public class SelectAddressViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout container;
        TextView tv_business_address;

        public SelectAddressViewHolder(@NonNull View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.container);
            tv_business_address = itemView.findViewById(R.id.tv_business_address);
        }
    }
}
