/*
 * Turns each Booking in the list into a card row showing status colour and text, start and end
 * times, customer name, price, address or a virtual-meeting label, and a numbered list of
 * services. onBindViewHolder goes through these sections in order and sets the visibility of every
 * optional section on each path, because recycled holders still carry the previous booking's
 * state. The price section depends on flags of MainApplication.getLoginUser(), and the accept area
 * depends on the services assigned to that user. Inflating rows, reading strings and starting the
 * details screen all go through the static MainApplication.sLastActivity, so it must be set before
 * the list binds or is tapped.
 */
package au.jallemex.app.adapter;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingAddress;
import au.jallemex.app.db.table.BookingService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

public class BookingRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds the caller's list directly rather than a copy, so changes to it show up only after the
     * caller sends a RecyclerView notify call.
     */
    private List<Booking> mDataSet;

    public BookingRecyclerViewAdapter(List<Booking> mDataSet) {
        this.mDataSet = mDataSet;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row inflates with MainApplication.sLastActivity as its context rather than
        // parent.getContext().
        View v = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.row_bottom_bar_booking_list, parent, false);
        return new DetailsViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ((DetailsViewHolder) holder).cvBookingDetails.setVisibility(View.VISIBLE);
        ((DetailsViewHolder) holder).llHeader.setVisibility(View.GONE);

        ((DetailsViewHolder) holder).cvBookingDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Opens the details screen with the booking id under the extra key
                    // "bookingID"; any exception is printed and swallowed, so a failed launch
                    // leaves the list unchanged.
                    Intent intent = new Intent(MainApplication.sLastActivity, BookingDetailesActivityNew.class);
                    intent.putExtra("bookingID", mDataSet.get(position).getId());
                    MainApplication.sLastActivity.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        try {
            // One status colour tints the side bar background through an SRC_ATOP filter and also
            // colours the status and accept texts; an exception here skips all three updates but
            // the rest of the bind still runs.
            int color = AllowedBookingStatus.getColorByStatus(mDataSet.get(position).getStatus());
            ((DetailsViewHolder) holder).viewSide.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            ((DetailsViewHolder) holder).tvStatus.setTextColor(color);
            ((DetailsViewHolder) holder).tvAccept.setTextColor(color);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ((DetailsViewHolder) holder).tvStatus.setText(Utils.capitalizeEachWord(mDataSet.get(position).getStatus()));

        try {
            // Times show unless the status matches the to-schedule string, ignoring case; a null
            // booking or null status hides them. The replace calls lower the marker, so "9:30 AM"
            // becomes "9:30 am".
            if (mDataSet.get(position) != null && mDataSet.get(position).getStatus() != null &&
                    !mDataSet.get(position).getStatus().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.untranslatable_statustabs_to_schedule))) {
                ((DetailsViewHolder) holder).tvStartDate.setVisibility(View.VISIBLE);
                ((DetailsViewHolder) holder).tvEndDate.setVisibility(View.VISIBLE);
                ((DetailsViewHolder) holder).rl_points.setVisibility(View.VISIBLE);

                ((DetailsViewHolder) holder).tvStartDate.setText(Utils.getTimeFormat().format(mDataSet.get(position).getBooking_start()).replace("AM", "am").replace("PM", "pm"));
                ((DetailsViewHolder) holder).tvEndDate.setText(Utils.getTimeFormat().format(mDataSet.get(position).getBooking_end()).replace("AM", "am").replace("PM", "pm"));

                Utils.setSpan(((DetailsViewHolder) holder).tvStartDate,
                        ((DetailsViewHolder) holder).tvEndDate);
            } else {
                ((DetailsViewHolder) holder).tvStartDate.setVisibility(View.GONE);
                ((DetailsViewHolder) holder).tvEndDate.setVisibility(View.GONE);
                ((DetailsViewHolder) holder).rl_points.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Commercial customers show the business name and everyone else shows first and last name.
        // A null customer shows an empty name.
        if (mDataSet.get(position).getCustomer() != null && mDataSet.get(position).getCustomer().getCustomer_type() != null &&
                mDataSet.get(position).getCustomer().getCustomer_type().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.commercial))) {
            ((DetailsViewHolder) holder).tvBookingNum.setText(mDataSet.get(position).getCustomer().getBusiness_name());
        } else if (mDataSet.get(position).getCustomer() != null) {
            String name = mDataSet.get(position).getCustomer().getFirst_name1() + " " + mDataSet.get(position).getCustomer().getLast_name1();
            ((DetailsViewHolder) holder).tvBookingNum.setText(name);
        } else {
            ((DetailsViewHolder) holder).tvBookingNum.setText("");
        }
        ((DetailsViewHolder) holder).taCurrency.setText(Utils.setCurrency());
        // The billing-info flag takes precedence: when it is set, the full quote shows and the
        // fieldworker-share flag is not checked. A free booking hides the price under either flag.
        if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
            if (!mDataSet.get(position).getIs_free()) {
                ((DetailsViewHolder) holder).llPrice.setVisibility(View.VISIBLE);
                ((DetailsViewHolder) holder).tvPrice.setText(Utils.precision.format(mDataSet.get(position).getQoute()));
            } else {
                ((DetailsViewHolder) holder).llPrice.setVisibility(View.GONE);
            }
        } else if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_fieldworker_share()) {
            if (!mDataSet.get(position).getIs_free()) {
                // A contractor share of exactly 0 hides the price instead of showing a zero
                // amount.
                if (mDataSet.get(position).getmContractor_share() != 0) {
                    ((DetailsViewHolder) holder).llPrice.setVisibility(View.VISIBLE);
                    ((DetailsViewHolder) holder).tvPrice.setText(Utils.precision.format(mDataSet.get(position).getmContractor_share()));
                } else {
                    ((DetailsViewHolder) holder).llPrice.setVisibility(View.GONE);
                }
            } else {
                ((DetailsViewHolder) holder).llPrice.setVisibility(View.GONE);
            }
        } else {
            ((DetailsViewHolder) holder).llPrice.setVisibility(View.GONE);
        }
        Booking.BusinessType businessType = mDataSet.get(position).getBusiness_type();
        // A virtual booking shows a fixed label in place of the address and hides the distance;
        // every other business type, including null, goes to the address branch.
        if (businessType != null && mDataSet.get(position).getBusiness_type() == Booking.BusinessType.virtual) {
            ((DetailsViewHolder) holder).ll_distance.setVisibility(View.GONE);
            ((DetailsViewHolder) holder).tvAddress.setText(MainApplication.sLastActivity.getString(R.string.virtual_meeting));
        } else {
            ((DetailsViewHolder) holder).ll_distance.setVisibility(View.VISIBLE);
            // Formats the distance with Utils.precision and then appends the unit from
            // Utils.getDistanceUnit().
            String distance = Utils.precision.format(mDataSet.get(position).getBooking_distance()) + Utils.getDistanceUnit();
            ((DetailsViewHolder) holder).tvDistance.setText(distance);
            SpannableStringBuilder addressSpannable = new SpannableStringBuilder();
            // Copies the addresses into a list so its size is known for the last-entry check; i is
            // a 1-based counter that pairs with that size.
            ArrayList<BookingAddress> addressArrayList = new ArrayList<>(mDataSet.get(position).getAddresses());
            int i = 1;
            for (BookingAddress address : addressArrayList) {
                SpannableString markerStr = null;
                SpannableString addressStr = null;

                // When Utils.addressRules accepts the booking, each entry includes the street
                // address; otherwise it shows only suburb and postcode. In both cases markers
                // after the first begin with a newline and only the last address drops its
                // trailing newline, so two addresses A and B with lines X and Y give
                // "A\nX\n\nB\nY".
                if (Utils.addressRules(mDataSet.get(position))) {
                    if (i != 1) {
                        markerStr = new SpannableString("\n" + address.getMarker_label() + "\n");
                    } else {
                        markerStr = new SpannableString(address.getMarker_label() + "\n");
                    }
                    if (i == addressArrayList.size()) {
                        addressStr = new SpannableString(address.getStreet_address() + " " + address.getSuburb() + " " + address.getPostcode());
                    } else {
                        addressStr = new SpannableString(address.getStreet_address() + " " + address.getSuburb() + " " + address.getPostcode() + "\n");
                    }
                } else {
                    if (i != 1) {
                        markerStr = new SpannableString("\n" + address.getMarker_label() + "\n");
                    } else {
                        markerStr = new SpannableString(address.getMarker_label() + "\n");
                    }
                    if (i == addressArrayList.size()) {
                        addressStr = new SpannableString(address.getSuburb() + " " + address.getPostcode());
                    } else {
                        addressStr = new SpannableString(address.getSuburb() + " " + address.getPostcode() + "\n");
                    }
                }

                // The bold span covers the first label length + 1 characters. For the first marker
                // "A\n" that is the label and its newline; for a later marker "\nA\n" it is the
                // leading newline and the label.
                markerStr.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, address.getMarker_label().length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Markers are appended only when the label is non-empty and there is more than one
                // address, so a single address shows just its address text.
                if ((!address.getMarker_label().equalsIgnoreCase("")) && addressArrayList.size() > 1)
                    addressSpannable.append(markerStr);

                addressSpannable.append(addressStr);
                i++;
            }

            ((DetailsViewHolder) holder).tvAddress.setText(addressSpannable, TextView.BufferType.SPANNABLE);
        }

        Collection<BookingService> bookingServices = mDataSet.get(position).getBookingService();
        // With no services, both the services area and the accept area are hidden.
        if (bookingServices.size() > 0) {
            String services = "";
            int i = 1;
            boolean isPendingFlag = false;
            boolean isActionFlag = false;
            // Builds the list "1. name", then "\n2. name" and so on, so there is no leading or
            // trailing newline.
            for (BookingService service : bookingServices) {
                // Only the services assigned to the logged-in user decide the flags. With no
                // logged-in user, no service sets them.
                if (MainApplication.getLoginUser() != null && service.getContractor_id() == MainApplication.getLoginUser().getUser_id()) {
                    // A service is pending when it is neither accepted nor rejected; a rejected
                    // service sets neither flag.
                    if (!service.getIs_accepted() && !service.getIs_rejected()) {
                        isPendingFlag = true;
                    } else if (service.getIs_accepted()) isActionFlag = true;
                }

                if (i != 1) {
                    services = services.concat("\n" + i + ". " + service.getService_name());
                } else {
                    services = services.concat(i + ". " + service.getService_name());
                }
                i++;
            }
            ((DetailsViewHolder) holder).tvBookingService.setText(services);
            Utils.WrappedContentStyle(((DetailsViewHolder) holder).tvBookingService);
            // Any pending service takes precedence. Accepted services with nothing pending show
            // the services area, and services that are all rejected, or not assigned to this user,
            // also fall to the final else and show the services area.
            if (!isPendingFlag && isActionFlag) {
                ((DetailsViewHolder) holder).rlServices.setVisibility(View.VISIBLE);
                ((DetailsViewHolder) holder).rlAccept.setVisibility(View.GONE);
            } else if (isPendingFlag) {
                try {
                    // Both calendars are truncated to midnight so the comparison is by calendar
                    // day: a booking at 08:00 today still counts as today when it is now 15:00.
                    Calendar today = Calendar.getInstance();
                    today.set(Calendar.MILLISECOND, 0);
                    today.set(Calendar.SECOND, 0);
                    today.set(Calendar.MINUTE, 0);
                    today.set(Calendar.HOUR_OF_DAY, 0);

                    Calendar bookingStart = Calendar.getInstance();
                    bookingStart.setTime(mDataSet.get(position).getBooking_start());
                    bookingStart.set(Calendar.MILLISECOND, 0);
                    bookingStart.set(Calendar.SECOND, 0);
                    bookingStart.set(Calendar.MINUTE, 0);
                    bookingStart.set(Calendar.HOUR_OF_DAY, 0);

                    long todayDate = today.getTimeInMillis() / 1000L;
                    long bookDate = bookingStart.getTimeInMillis() / 1000L;
                    // The accept area shows only for a booking that starts today or later and
                    // whose is_change flag is false; a past or changed booking shows the services
                    // area.
                    if (bookDate >= todayDate && !mDataSet.get(position).getIs_change()) {
                        ((DetailsViewHolder) holder).rlServices.setVisibility(View.GONE);
                        ((DetailsViewHolder) holder).rlAccept.setVisibility(View.VISIBLE);
                    } else {
                        ((DetailsViewHolder) holder).rlServices.setVisibility(View.VISIBLE);
                        ((DetailsViewHolder) holder).rlAccept.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                ((DetailsViewHolder) holder).rlServices.setVisibility(View.VISIBLE);
                ((DetailsViewHolder) holder).rlAccept.setVisibility(View.GONE);
            }
        } else {
            ((DetailsViewHolder) holder).rlServices.setVisibility(View.GONE);
            ((DetailsViewHolder) holder).rlAccept.setVisibility(View.GONE);
        }
        ((DetailsViewHolder) holder).tvVisit.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The adapter has one view type, so every row uses the same holder and layout.
        return 1;
    }

    /**
     * Looks up the row's views once per inflated layout so that binds reuse them.
     */
    private class DetailsViewHolder extends RecyclerView.ViewHolder {
        ViewGroup llHeader;
        private TextView tvStatus, tvBookingNum, tvStartDate, tvEndDate, tvAddress, tvDistance,
                tvPrice, tvBookingService, tvAccept,tvVisit;
        ViewGroup rlServices, llPrice, rlAccept, rl_points, ll_distance;
        CardView cvBookingDetails;
        View viewSide;
        TextView taCurrency;

        private DetailsViewHolder(View v) {
            super(v);
            llHeader = v.findViewById(R.id.row_bottom_bar_booking_list_llHeader);
            tvStatus = v.findViewById(R.id.row_bottom_bar_booking_list_tvregularStatus);
            tvStartDate = v.findViewById(R.id.row_bottom_bar_booking_list_tvregularStartDate);
            tvVisit = v.findViewById(R.id.row_bottom_bar_booking_list_tvregularVisit);
            rl_points = v.findViewById(R.id.rl_points);
            tvEndDate = v.findViewById(R.id.row_bottom_bar_booking_list_tvregularEndDate);
            tvBookingNum = v.findViewById(R.id.row_bottom_bar_booking_list_tvregularBookingNum);
            tvAddress = v.findViewById(R.id.row_bottom_bar_booking_list_tvregularAddress);
            tvDistance = v.findViewById(R.id.row_bottom_bar_booking_list_tvregularDistance);
            tvPrice = v.findViewById(R.id.row_bottom_bar_booking_list_tvregularPrice);
            taCurrency = v.findViewById(R.id.ta_currency);
            tvBookingService = v.findViewById(R.id.row_bottom_bar_booking_list_tvBookingServices);
            rlServices = v.findViewById(R.id.row_bottom_bar_booking_list_rlServices);
            rlAccept = v.findViewById(R.id.row_bottom_bar_booking_list_rlAccept);
            tvAccept = v.findViewById(R.id.row_bottom_bar_booking_list_mtvAccept);
            viewSide = v.findViewById(R.id.row_bottom_bar_booking_list_viewSide);
            cvBookingDetails = v.findViewById(R.id.row_bottom_bar_booking_list_cvBookingDetails);
            llPrice = v.findViewById(R.id.row_bottom_bar_booking_list_llPrice);
            ll_distance = v.findViewById(R.id.ll_distance);
        }
    }

}
