/*
 * Each BookingAddress is bound to a row with an optional marker label and one address line built
 * from its non-blank parts. A tap launches Google Maps driving navigation to the address's
 * latitude and longitude.
 */
package au.jallemex.app.adapter.bookingdetails;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.db.table.BookingAddress;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

/**
 * The addresses of a booking, each with its marker label. The street part is shown only when the
 * address rules allow it for the booking; a tap starts navigation to that address.
 */
public class BookingAddressAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used to inflate rows, to check that Google Maps can handle the intent, and to start it.
     */
    private Activity activity;
    /**
     * Kept as the caller's list; the label rule and the count both read its size.
     */
    private ArrayList<BookingAddress> bookingAddresses;

    public BookingAddressAdapter(Activity activity, ArrayList<BookingAddress> bookingAddresses) {
        this.activity = activity;
        this.bookingAddresses = bookingAddresses;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.row_booking_address, parent, false);
        return new AddressViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AddressViewHolder addressViewHolder = (AddressViewHolder) holder;
        final BookingAddress address = bookingAddresses.get(position);

        // A single address needs no label.
        if (bookingAddresses.size() > 1 && address.getMarker_label() != null && !address.getMarker_label().trim().equalsIgnoreCase("")) {
            addressViewHolder.tvMarkerLabel.setVisibility(View.VISIBLE);
            addressViewHolder.tvMarkerLabel.setText(address.getMarker_label());
        } else {
            addressViewHolder.tvMarkerLabel.setVisibility(View.GONE);
        }

        // Each non-blank part is appended trimmed and followed by its separator. Example: unit
        // "3", number "12", street "King St", suburb "Perth", postcode "6000", state "WA" give "3,
        // 12 King St Perth 6000 WA " before the final trim.
        StringBuilder line = new StringBuilder();
        // When the rules refuse, unit, street number and street are left out, and only suburb,
        // postcode and state remain.
        if (Utils.addressRules(address.getBooking())) {
            append(line, address.getUnit_lot_number(), ", ");
            append(line, address.getStreet_number(), " ");
            append(line, address.getStreet_address(), " ");
        }
        append(line, address.getSuburb(), " ");
        append(line, address.getPostcode(), " ");
        append(line, address.getState(), " ");
        // The trim removes the last separator; if every part is blank the text is empty.
        addressViewHolder.tvAddress.setText(line.toString().trim());

        addressViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The navigation URI takes the address's latitude and longitude, with mode d
                    // for driving.
                    String uri = "google.navigation:q=" + address.getLat() + "," + address.getLon() + "&mode=d";
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    // Restricting the intent to the Google Maps package makes resolveActivity
                    // return null when that app is not installed, and the user then gets a message
                    // instead.
                    intent.setPackage("com.google.android.apps.maps");
                    if (intent.resolveActivity(activity.getPackageManager()) != null) {
                        activity.startActivity(intent);
                    } else {
                        MsgWrapper.MsgGoogleMapNotSupported();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
    }

    /**
     * Null, empty or whitespace-only parts add nothing, including no separator.
     */
    private void append(StringBuilder line, String part, String separator) {
        if (part != null && !part.trim().equalsIgnoreCase("")) {
            line.append(part.trim());
            line.append(separator);
        }
    }

    @Override
    public int getItemCount() {
        return bookingAddresses.size();
    }

    private class AddressViewHolder extends RecyclerView.ViewHolder {
        TextView tvMarkerLabel, tvAddress;

        private AddressViewHolder(View view) {
            super(view);
            tvMarkerLabel = view.findViewById(R.id.tv_address_marker_label);
            tvAddress = view.findViewById(R.id.tv_booking_address_line);
        }
    }
}
