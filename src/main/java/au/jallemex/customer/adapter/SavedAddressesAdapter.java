/*
 * Lists BookingAddress rows in one of two modes, chosen by whether the host activity is a
 * SavedAddressesActivity. In that screen, every row shows an arrow; an entry whose address_details
 * is "saved_addresses" becomes an "add more" row that opens SearchAddressOnMapActivity, and every
 * other entry opens an edit dialog whose save and delete are forwarded to the
 * onChangeCustomerAddress callback. In any other activity, the rows act as a picker: "home" and
 * "work" labels get their own icon and title, with the address as a hint line. Tapping a row
 * either opens the map search, when it still shows the "enter location" prompt, or copies the
 * address into CustomerUtils.newBooking and reports onSave(1). Both map launches use request code
 * 1000, so results come back to the host activity's onActivityResult.
 */
package au.jallemex.customer.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.BookingAddress;
import au.jallemex.app.interfaces.OnSaveMissingAddress;
import au.jallemex.customer.activity.SavedAddressesActivity;
import au.jallemex.customer.activity.SearchAddressOnMapActivity;
import au.jallemex.customer.dialog.CustomerMissingAddressForNewBookingDialog;
import au.jallemex.customer.utils.CustomerUtils;

import dk.waxing.app.R;

import java.util.ArrayList;

public class SavedAddressesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    ArrayList<BookingAddress> bookingAddresses;
    AppCompatActivity activity;
    /**
     * May be null; every call through it is guarded, so the adapter works without a listener.
     */
    SavedAddressesActivity.onChangeCustomerAddress onChangeCustomerAddress;

    public SavedAddressesAdapter(ArrayList<BookingAddress> bookingAddresses, AppCompatActivity activity, SavedAddressesActivity.onChangeCustomerAddress onChangeCustomerAddress) {
        this.bookingAddresses = bookingAddresses;
        this.activity = activity;
        this.onChangeCustomerAddress = onChangeCustomerAddress;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_saved_addresses, parent, false);
        return new ItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
        BookingAddress bookingAddress = bookingAddresses.get(position);

        // The mode is chosen on each bind from the host's runtime type, so the same list renders
        // differently per screen.
        if (activity instanceof SavedAddressesActivity) {
            itemViewHolder.iv_arrow.setVisibility(View.VISIBLE);
            // Reset on each bind because rows are recycled and picker-mode binds may have set the
            // home or work icon.
            itemViewHolder.iv_address_icon.setImageResource(R.drawable.ic_location_on_gray_666_24dp);

            // A null-safe, case-insensitive check for the entry that stands for "add another
            // address"; for example, "Saved_Addresses" matches, and null falls to the normal row.
            if (bookingAddress.getAddress_details() != null && bookingAddress.getAddress_details().equalsIgnoreCase("saved_addresses")) {
                itemViewHolder.rl_address.setVisibility(View.GONE);
                itemViewHolder.rl_add_more_address.setVisibility(View.VISIBLE);
                itemViewHolder.rl_add_more_address.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(activity, SearchAddressOnMapActivity.class);
                        intent.putExtra("isAddEdit", 0);
                        intent.putExtra("place_type", "add_saved_addresses");
                        // Started from the host activity, so the result arrives in its
                        // onActivityResult with request code 1000.
                        activity.startActivityForResult(intent, 1000);
                    }
                });
            } else {
                itemViewHolder.rl_add_more_address.setVisibility(View.GONE);
                itemViewHolder.rl_address.setVisibility(View.VISIBLE);
                itemViewHolder.tv_address.setText(CustomerUtils.getAddressBar(bookingAddress));

                itemViewHolder.rl_address.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the edit dialog with zero coordinates and the
                        // "edit_saved_addresses" tag; its save callback ignores the values it
                        // receives and only reports onSave(1), and delete is forwarded as is.
                        CustomerMissingAddressForNewBookingDialog.getInstance(bookingAddress, 0.0, 0.0, new OnSaveMissingAddress() {
                                    @Override
                                    public void onSave(String street_number, int cityId, String cityName, BookingAddress bookingAddress) {
                                        if (onChangeCustomerAddress != null)
                                            onChangeCustomerAddress.onSave(1);
                                    }

                                    @Override
                                    public void onDelete() {
                                        if (onChangeCustomerAddress != null)
                                            onChangeCustomerAddress.onDelete();
                                    }
                                }, 0, null, 0, 0, 0, "edit_saved_addresses")
                                .show(activity.getSupportFragmentManager(), "CustomerMissingAddressForNewBookingDialog");
                    }
                });
            }

        } else {
            // Picker mode: every row is a selectable address, so the add-more row and arrow are
            // hidden.
            itemViewHolder.rl_address.setVisibility(View.VISIBLE);
            itemViewHolder.rl_add_more_address.setVisibility(View.GONE);
            itemViewHolder.iv_arrow.setVisibility(View.GONE);
            String addressBar = CustomerUtils.getAddressBar(bookingAddress);
            // An empty address puts the localised "enter location" prompt in the hint; the tap
            // handler later compares the hint against this same string.
            if (addressBar.equalsIgnoreCase(""))
                itemViewHolder.tv_hint_address.setText(activity.getText(R.string.enter_location));
            // A case-insensitive label match: "HOME" or "home" shows the home icon and title with
            // the address below it.
            if (bookingAddress.getMarker_label() != null && !bookingAddress.getMarker_label().equalsIgnoreCase("") && bookingAddress.getMarker_label().equalsIgnoreCase("home")) {
                itemViewHolder.iv_address_icon.setImageResource(R.drawable.ic_baseline_home_24);
                itemViewHolder.tv_address.setText(activity.getText(R.string.home));
                itemViewHolder.tv_hint_address.setVisibility(View.VISIBLE);
                // The hint is overwritten only when an address exists; otherwise it keeps the
                // prompt. For example, a "work" entry with no address shows "Work" over "enter
                // location".
                if (!addressBar.equalsIgnoreCase(""))
                    itemViewHolder.tv_hint_address.setText(addressBar);
            } else if (bookingAddress.getMarker_label() != null && !bookingAddress.getMarker_label().equalsIgnoreCase("") && bookingAddress.getMarker_label().equalsIgnoreCase("work")) {
                itemViewHolder.iv_address_icon.setImageResource(R.drawable.ic_work_24_gray_666);
                itemViewHolder.tv_address.setText(activity.getText(R.string.work));
                itemViewHolder.tv_hint_address.setVisibility(View.VISIBLE);
                if (!addressBar.equalsIgnoreCase(""))
                    itemViewHolder.tv_hint_address.setText(addressBar);
            } else {
                // Unlabelled rows hide and clear the hint and show the address as the title, so
                // tapping them always takes the selection branch, even when the address is empty.
                itemViewHolder.iv_address_icon.setImageResource(R.drawable.ic_location_on_gray_666_24dp);
                itemViewHolder.tv_hint_address.setText("");
                itemViewHolder.tv_hint_address.setVisibility(View.GONE);
                itemViewHolder.tv_address.setText(addressBar);
            }
            itemViewHolder.rl_address.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A visible hint equal to the prompt marks a labelled row with no address yet;
                    // the comparison reads the string from the application context, so it matches
                    // the text set during binding.
                    if (itemViewHolder.tv_hint_address.getVisibility() == View.VISIBLE && itemViewHolder.tv_hint_address.getText().toString().equalsIgnoreCase(MainApplication.getContext().getString(R.string.enter_location))) {
                        Intent intent = new Intent(activity, SearchAddressOnMapActivity.class);
                        intent.putExtra("isAddEdit", 0);
                        // For home and work rows this forwards "home" or "work" as the place type;
                        // with no label the extra is left out.
                        if (bookingAddress.getMarker_label() != null)
                            intent.putExtra("place_type", bookingAddress.getMarker_label());
                        activity.startActivityForResult(intent, 1000);
                        // Fires right after launching the map search, without waiting for its
                        // result.
                        if (onChangeCustomerAddress != null)
                            onChangeCustomerAddress.onSave(0);
                    } else {
                        // A null booking_address becomes ""; the other fields are passed
                        // unchanged, and the eighth argument is always "".
                        CustomerUtils.setNewBookingAddress((bookingAddress.getBooking_address() != null) ? bookingAddress.getBooking_address() : "",
                                bookingAddress.getUnit_lot_number(),
                                bookingAddress.getState(),
                                bookingAddress.getPostcode(),
                                bookingAddress.getStreet_address(),
                                bookingAddress.getStreet_number(),
                                bookingAddress.getSuburb(),
                                "",
                                bookingAddress.getCountry_code(),
                                bookingAddress.getCity_id(),
                                bookingAddress.getCity_name(),
                                bookingAddress.getLat(),
                                bookingAddress.getLon());
                        // Marks the shared CustomerUtils.newBooking as having an address; that
                        // static object must already exist.
                        CustomerUtils.newBooking.setAddressSelected(true);
                        if (onChangeCustomerAddress != null)
                            onChangeCustomerAddress.onSave(1);
                    }
                }
            });

        }
    }

    @Override
    public int getItemCount() {
        return bookingAddresses.size();
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView tv_address, tv_hint_address;
        ViewGroup rl_add_more_address, rl_address;
        ImageView iv_arrow, iv_address_icon;

        private ItemViewHolder(View view) {
            super(view);

            tv_address = view.findViewById(R.id.tv_address);
            rl_add_more_address = view.findViewById(R.id.rl_add_more_address);
            rl_address = view.findViewById(R.id.rl_address);
            iv_arrow = view.findViewById(R.id.iv_arrow);
            iv_address_icon = view.findViewById(R.id.iv_address_icon);
            tv_hint_address = view.findViewById(R.id.tv_hint_address);

        }
    }

}
