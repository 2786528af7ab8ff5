/*
 * Binds a list of bookings into card rows, each showing date, a status colour, the time range, the
 * customer, the price, distance or address, and a numbered service list. Tapping a card opens the
 * booking detail screen for that booking. The adapter keeps the list and activity it was given and
 * reads shared state from MainApplication: the current activity for string resources and the
 * logged-in user for price and acceptance rules. onCreateViewHolder inflates one row layout,
 * DetailsViewHolder looks its views up once, and onBindViewHolder sets the visibility of each
 * conditional view in every branch, because holders are reused for other bookings.
 */
package au.jallemex.app.adapter.bookingdetails;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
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
import au.jallemex.app.db.table.BookingService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;

public class BookingsRepeatedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    /**
     * Stored as given, not copied, so getItemCount and each bind read the caller's current list.
     */
    private ArrayList<Booking> bookings;
    /**
     * Used both to inflate rows and to start the detail activity when a card is tapped.
     */
    private Activity activity;


    public BookingsRepeatedAdapter(ArrayList<Booking> bookings, Activity activity) {

        this.bookings = bookings;
        this.activity = activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


        // attachToRoot is false because RecyclerView attaches the row itself; passing the parent
        // still applies the layout params declared in XML.
        View view = LayoutInflater.from(activity).inflate(R.layout.row_bottom_bar_booking_list, parent, false);
        return new DetailsViewHolder(view);


    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {

        final DetailsViewHolder holder = (DetailsViewHolder) viewHolder;

        // A fresh listener is set on every bind, replacing the one left by the booking this holder
        // showed before; any exception during launch is printed and swallowed so a tap cannot
        // crash the list.
        holder.cvBookingDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(activity, BookingDetailesActivityNew.class);
                    // Only the booking id travels in the Intent, under the key "bookingID", not
                    // the Booking object.
                    intent.putExtra("bookingID", bookings.get(position).getId());
                    activity.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        holder.tvDate.setText(Utils.getDateWithIndicatorFormat(bookings.get(position).getBooking_start()));
        // One colour derived from the status tints four views: the side bar, the status text, the
        // accept text and the visit badge background.
        int color = AllowedBookingStatus.getColorByStatus(bookings.get(position).getStatus());

        // SRC_ATOP paints the colour only over the drawable's existing pixels, so the background
        // keeps its shape and transparency.
        holder.viewSide.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        holder.tvStatus.setTextColor(color);
        holder.tvAccept.setTextColor(color);
        holder.tvVisit.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        holder.tvStatus.setText(Utils.capitalizeEachWord(bookings.get(position).getStatus()));
        // The time range, points and visit badge appear only when the status is not the "to
        // schedule" status, compared ignoring case against a string resource read through
        // MainApplication.sLastActivity; a null booking or null status takes the else branch and
        // hides them.
        if (bookings.get(position) != null && bookings.get(position).getStatus() != null && !bookings.get(position).getStatus().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.untranslatable_statustabs_to_schedule))) {
            holder.tvStartDate.setVisibility(View.VISIBLE);
            holder.tvEndDate.setVisibility(View.VISIBLE);
            holder.rl_points.setVisibility(View.VISIBLE);
            // An AM or PM marker in the formatted time is lowercased, so "9:30 AM" would show as
            // "9:30 am"; the end time gets the same treatment.
            holder.tvStartDate.setText(Utils.getTimeFormat().format(bookings.get(position).getBooking_start()).replace("AM", "am").replace("PM", "pm"));
            holder.tvEndDate.setText(Utils.getTimeFormat().format(bookings.get(position).getBooking_end()).replace("AM", "am").replace("PM", "pm"));
            Utils.setSpan(holder.tvStartDate ,holder.tvEndDate);
            // The visit badge is shown only when the booking has at least one multiple-day entry.
            if (bookings.get(position).getBookingMultipleDays().size() > 0) {
                    holder.tvVisit.setVisibility(View.VISIBLE);
                    holder.tvVisit.setText(Utils.fromHtml(Utils.getCountVisit(1)));

            } else {
                holder.tvVisit.setVisibility(View.GONE);
            }

        } else {
            holder.tvStartDate.setVisibility(View.GONE);
            holder.tvEndDate.setVisibility(View.GONE);
            holder.rl_points.setVisibility(View.GONE);
            holder.tvVisit.setVisibility(View.GONE);
        }
        // Commercial customers are shown by business name. Everyone else is shown as first and
        // last name joined by a space. A booking without a customer shows no name.
        if (bookings.get(position).getCustomer() != null && bookings.get(position).getCustomer().getCustomer_type() != null && bookings.get(position).getCustomer().getCustomer_type().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.commercial))) {
            holder.tvBookingNum.setText(bookings.get(position).getCustomer().getBusiness_name());
        } else if (bookings.get(position).getCustomer() != null) {
            String name = bookings.get(position).getCustomer().getFirst_name1() + " " + bookings.get(position).getCustomer().getLast_name1();
            holder.tvBookingNum.setText(name);
        } else {
            holder.tvBookingNum.setText("");
        }
        // The currency label is set on every row even when the price block is hidden below.
        holder.taCurrency.setText(Utils.setCurrency());
        // Price display depends on the logged-in user's flags, checked in order: billing info
        // wins, then fieldworker share, otherwise no price; free bookings hide the price in both
        // flagged cases.
        if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
            if (!bookings.get(position).getIs_free()) {
                holder.llPrice.setVisibility(View.VISIBLE);
                // A synced booking shows its stored quote as-is; an unsynced one may show the
                // minimum price instead.
                if (bookings.get(position).isSyncStatus()) {
                    holder.tvPrice.setText(Utils.precision.format(bookings.get(position).getQoute()));
                } else {
                    double qoute = bookings.get(position).getQoute();
                    // Example: sub total 40, minimum price 50 and considerMinPrice true shows 50;
                    // with sub total 60, or with considerMinPrice false, the quote is shown.
                    if (bookings.get(position).getSub_total() <= bookings.get(position).getMinPrice() && bookings.get(position).getConsiderMinPrice()) {
                       qoute = bookings.get(position).getMinPrice();
                    }
                    holder.tvPrice.setText(Utils.precision.format(qoute));
                }
            } else {
                holder.llPrice.setVisibility(View.GONE);
            }
        } else if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_fieldworker_share()) {
            if (!bookings.get(position).getIs_free()) {
                // A zero share hides the price block instead of showing 0.
                if (bookings.get(position).getmContractor_share() == 0) {
                    holder.llPrice.setVisibility(View.GONE);
                } else {
                    holder.llPrice.setVisibility(View.VISIBLE);
                    holder.tvPrice.setText(Utils.precision.format(bookings.get(position).getmContractor_share()));
                }
            } else {
                holder.llPrice.setVisibility(View.GONE);
            }
        } else {
            holder.llPrice.setVisibility(View.GONE);
        }

        // Virtual bookings hide the distance; a null business type counts as not virtual. The unit
        // string from Utils is appended directly after the formatted number, with no space.
        if (bookings.get(position).getBusiness_type() != null && bookings.get(position).getBusiness_type() == Booking.BusinessType.virtual) {
            holder.ll_distance.setVisibility(View.GONE);
        }else{
            holder.ll_distance.setVisibility(View.VISIBLE);
            String distanceUnitStr = Utils.precision.format(bookings.get(position).getBooking_distance())
                    + Utils.getDistanceUnit();
            holder.tvDistance.setText(distanceUnitStr);
        }
        // Runs after the distance block and receives the same ll_distance container, so anything
        // it sets on that container is applied last.
        Utils.setAddress(bookings.get(position), holder.ll_distance, holder.tvAddress, false);

        Collection<BookingService> bookingService = bookings.get(position).getBookingService();
        if (bookingService.size() > 0) {
            // Services are numbered from 1; only the first line has no leading newline, giving
            // text such as "1. A\n2. B".
            int i = 1;
            String services = "";
            boolean isPendingAvailable = false;
            boolean isAcceptedAvailable = false;

            for (BookingService service : bookingService) {
                // Only services assigned to the logged-in user's id affect the accept state,
                // though all are listed; a service counts as pending when it is neither accepted
                // nor rejected.
                if (service.getContractor_id() == MainApplication.getLoginUser().getUser_id()) {
                    if (service.getIs_accepted() || service.getIs_rejected()) {
                        if (service.getIs_accepted())
                            isAcceptedAvailable = true;
                    } else
                        isPendingAvailable = true;
                }
                if (i != 1)
                    services = services.concat("\n" + i + ". " + service.getService_name());
                else
                    services = services.concat(i + ". " + service.getService_name());
                i++;
            }

            holder.tvBookingService.setText(services);
            Utils.WrappedContentStyle(holder.tvBookingService);
            // Accepted with nothing pending shows the list; anything pending may offer Accept;
            // otherwise, such as no services of this user or only rejected ones, the list is
            // shown.
            if (!isPendingAvailable && isAcceptedAvailable) {
                holder.rlServices.setVisibility(View.VISIBLE);
                holder.rlAccept.setVisibility(View.GONE);
            } else if (isPendingAvailable) {
                // Both calendars are cut to local midnight, so the check compares calendar days: a
                // booking starting today at 08:00, viewed at 15:00, gives equal values and still
                // offers Accept, while one from yesterday does not.
                Calendar pastDate = Calendar.getInstance();
                pastDate.set(Calendar.MILLISECOND, 0);
                pastDate.set(Calendar.SECOND, 0);
                pastDate.set(Calendar.MINUTE, 0);
                pastDate.set(Calendar.HOUR_OF_DAY, 0);

                Calendar futureDate = Calendar.getInstance();
                futureDate.setTime(bookings.get(position).getBooking_start());
                futureDate.set(Calendar.MILLISECOND, 0);
                futureDate.set(Calendar.SECOND, 0);
                futureDate.set(Calendar.MINUTE, 0);
                futureDate.set(Calendar.HOUR_OF_DAY, 0);


                // Both values are truncated the same way, so dividing to seconds does not change
                // their order.
                long today = pastDate.getTimeInMillis() / 1000;
                long endDate = futureDate.getTimeInMillis() / 1000;
                // Accept is only offered for unchanged bookings starting today or later
                if (endDate >= today && !bookings.get(position).getIs_change()) {
                    holder.rlServices.setVisibility(View.GONE);
                    holder.rlAccept.setVisibility(View.VISIBLE);
                } else {
                    holder.rlServices.setVisibility(View.VISIBLE);
                    holder.rlAccept.setVisibility(View.GONE);
                }
            } else {
                holder.rlServices.setVisibility(View.VISIBLE);
                holder.rlAccept.setVisibility(View.GONE);
            }
        } else {
            // Without services there is nothing to list or accept.
            holder.rlServices.setVisibility(View.GONE);
            holder.rlAccept.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {

        return bookings.size();
    }

    /**
     * Holds the row's views, looked up once per inflated row so binding does not call findViewById
     * again.
     */
    private class DetailsViewHolder extends RecyclerView.ViewHolder {
        ViewGroup llHeader;
        private TextView tvDate,tvStatus,tvStartDate,tvVisit,tvBookingNum,tvAddress,
                tvDistance,tvPrice,taCurrency, tvBookingService, tvEndDate, tvAccept, tvDateCount;
        ViewGroup rl_points, rlServices, rlAccept, llPrice , ll_address ,ll_distance;
        View viewSide;
        CardView cvBookingDetails;

        private DetailsViewHolder(View view) {

            super(view);

            llHeader = (ViewGroup) view.findViewById(R.id.row_bottom_bar_booking_list_llHeader);
            tvDate = (TextView) view.findViewById(R.id.row_bottom_bar_booking_list_tvregularDate);
            tvDateCount = (TextView) view.findViewById(R.id.row_bottom_bar_booking_list_tvregularDateCount);
            tvStatus = (TextView) view.findViewById(R.id.row_bottom_bar_booking_list_tvregularStatus);
            tvStartDate = (TextView) view.findViewById(R.id.row_bottom_bar_booking_list_tvregularStartDate);
            tvVisit = (TextView) view.findViewById(R.id.row_bottom_bar_booking_list_tvregularVisit);
            rl_points = (ViewGroup) view.findViewById(R.id.rl_points);
            tvEndDate = (TextView) view.findViewById(R.id.row_bottom_bar_booking_list_tvregularEndDate);
            tvBookingNum = (TextView) view.findViewById(R.id.row_bottom_bar_booking_list_tvregularBookingNum);
            tvAddress = (TextView) view.findViewById(R.id.row_bottom_bar_booking_list_tvregularAddress);
            tvDistance = (TextView) view.findViewById(R.id.row_bottom_bar_booking_list_tvregularDistance);
            tvPrice = (TextView) view.findViewById(R.id.row_bottom_bar_booking_list_tvregularPrice);
            taCurrency = (TextView) view.findViewById(R.id.ta_currency);
            tvBookingService = (TextView) view.findViewById(R.id.row_bottom_bar_booking_list_tvBookingServices);
            rlServices = (ViewGroup) view.findViewById(R.id.row_bottom_bar_booking_list_rlServices);
            rlAccept = (ViewGroup) view.findViewById(R.id.row_bottom_bar_booking_list_rlAccept);
            tvAccept = (TextView) view.findViewById(R.id.row_bottom_bar_booking_list_mtvAccept);
            viewSide = view.findViewById(R.id.row_bottom_bar_booking_list_viewSide);
            cvBookingDetails = (CardView) view.findViewById(R.id.row_bottom_bar_booking_list_cvBookingDetails);
            llPrice = (ViewGroup) view.findViewById(R.id.row_bottom_bar_booking_list_llPrice);
            ll_address = view.findViewById(R.id.ll_address);
            ll_distance = view.findViewById(R.id.ll_distance);

        }
    }


}
