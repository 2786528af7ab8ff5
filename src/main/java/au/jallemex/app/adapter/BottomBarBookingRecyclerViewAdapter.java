/*
 * Feeds one RecyclerView from two lists. Positions below the top-item count map to
 * bookingListTopItems, and the rest map to bookings shifted by that count. getItemViewType picks
 * one of four row types. Date headers and bookings share one holder, and each binder toggles which
 * half of that holder shows. The sort spinner's state lives in BookingListFragment's prevSelection
 * and isSpinnerInitial, so it survives rebinds and recycling.
 */
package au.jallemex.app.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BookingActivity;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingDashboard;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.fragment.BookingListFragment;
import au.jallemex.app.interfaces.BookingHeaderSectionItem;
import au.jallemex.app.interfaces.CustomDate;
import au.jallemex.app.models.BookingListTopItem;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

/**
 * The summary items come first, then the date headers and bookings of the sectioned list. A top
 * item with the status "header" is the sort row; any other top item opens the bookings of its
 * status. Both lists are held by reference, so rows added by the caller show after a notify.
 */
public class BottomBarBookingRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * DATE_TYPE and BOOKING_TYPE inflate the same layout. Only the binding tells them apart.
     */
    private final int TOP_STATUS_TYPE = 0, SORT_TYPE = 1, DATE_TYPE = 2, BOOKING_TYPE = 3;
    private List<BookingHeaderSectionItem> bookings;
    private List<BookingListTopItem> bookingListTopItems;
    private Activity activity;
    private BookingListFragment fragment;

    public BottomBarBookingRecyclerViewAdapter(List<BookingHeaderSectionItem> bookings, List<BookingListTopItem> bookingListTopItems, Activity activity, BookingListFragment fragment) {
        this.bookings = bookings;
        this.bookingListTopItems = bookingListTopItems;
        this.activity = activity;
        this.fragment = fragment;
    }

    @Override
    public int getItemCount() {
        return bookingListTopItems.size() + bookings.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (position < bookingListTopItems.size()) {
            // getStatus is read with no null check, so every top item needs a status or this
            // throws.
            if (bookingListTopItems.get(position).getStatus().equalsIgnoreCase("header")) {
                return SORT_TYPE;
            }
            return TOP_STATUS_TYPE;
        } else if (bookings.get(position - bookingListTopItems.size()).isDate()) {
            return DATE_TYPE;
        } else {
            return BOOKING_TYPE;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The else branch serves both DATE_TYPE and BOOKING_TYPE.
        if (viewType == TOP_STATUS_TYPE) {
            View view = LayoutInflater.from(activity).inflate(R.layout.row_booking_list_top_status, parent, false);
            return new TopStatusViewHolder(view);
        } else if (viewType == SORT_TYPE) {
            View view = LayoutInflater.from(activity).inflate(R.layout.row_booking_list_sort, parent, false);
            return new SortViewHolder(view);
        } else {
            View view = LayoutInflater.from(activity).inflate(R.layout.row_bottom_bar_booking_list, parent, false);
            return new BookingViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Any exception is printed and recorded, and binding stops there. A recycled holder can
        // then keep some views from its previous row.
        try {
            if (holder instanceof TopStatusViewHolder) {
                // Top items come first, so the adapter position is their list index.
                bindTopStatus((TopStatusViewHolder) holder, bookingListTopItems.get(position));
            } else if (holder instanceof SortViewHolder) {
                bindSort((SortViewHolder) holder);
            } else {
                // The same offset as in getItemViewType. With 3 top items, position 3 is
                // bookings[0].
                BookingHeaderSectionItem item = bookings.get(position - bookingListTopItems.size());
                if (item.isDate()) {
                    bindDate((BookingViewHolder) holder, item.getCustomDate());
                } else {
                    bindBooking((BookingViewHolder) holder, item.getBookingDashboard());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * A summary item shows its status and count in the status colour; a tap opens BookingActivity
     * filtered the way the menu opens the same status.
     */
    private void bindTopStatus(TopStatusViewHolder holder, final BookingListTopItem item) {
        holder.tvStatus.setText(item.getStatus());
        holder.tvStatus.setTextColor(item.getColor());
        holder.tvStatusCount.setText(item.getStatusCount());
        Utils.setOval(item.getColor(), holder.tvStatusCount, activity);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, BookingActivity.class);
                // The status text decides the filter, ignoring case. "New Booking Request" sends
                // an unknown accept status. "Awaiting Approval" sends the status under its own
                // key. Any other status is sent under both bookingStatus and englishBookingStatus.
                if (item.getStatus().equalsIgnoreCase("New Booking Request")) {
                    intent.putExtra("bookingAcceptStatus", Booking.AcceptStatus.unknown);
                } else if (item.getStatus().equalsIgnoreCase("Awaiting Approval")) {
                    intent.putExtra("Awaiting_Approval", item.getStatus());
                } else {
                    intent.putExtra("bookingStatus", item.getStatus());
                    intent.putExtra("englishBookingStatus", item.getStatus());
                }
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
    }

    /**
     * The sort row is shown only for a list fragment. The first selection callback comes from
     * setting up the spinner, so it is skipped through the fragment's isSpinnerInitial flag.
     */
    private void bindSort(SortViewHolder holder) {
        // Without a fragment, the row is hidden but still takes its position in the list.
        if (fragment == null) {
            holder.itemView.setVisibility(View.GONE);
            return;
        }
        holder.itemView.setVisibility(View.VISIBLE);
        final List<String> sortTypes = new ArrayList<>();
        sortTypes.add(activity.getString(R.string.date_descending_order_1));
        sortTypes.add(activity.getString(R.string.date_ascending_order_1));
        ArrayAdapter<String> sortAdapter = new ArrayAdapter<>(activity, R.layout.row_service_spinner, R.id.tv_title, sortTypes);
        sortAdapter.setDropDownViewResource(R.layout.row_service_spinner_dropdown);
        // The old listener is removed before the adapter and selection change. This keeps a
        // recycled holder's listener from reacting to the new setup.
        holder.spSort.setOnItemSelectedListener(null);
        holder.spSort.setAdapter(sortAdapter);
        holder.spSort.setSelection(fragment.prevSelection);
        // The flag is set on every bind, so the setup callback after each rebind is skipped too,
        // not only the first one.
        fragment.isSpinnerInitial = true;
        holder.spSort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (fragment.isSpinnerInitial) {
                    fragment.isSpinnerInitial = false;
                    return;
                }
                // Only a real change sorts. If prevSelection is 0 and the user picks 1,
                // prevSelection becomes 1 and onSortItemSelected gets the ascending label. Picking
                // the same entry again does nothing. Index 0 is descending and 1 is ascending.
                if (fragment.prevSelection != position) {
                    fragment.prevSelection = position;
                    fragment.onSortItemSelected(sortTypes.get(position));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void bindDate(BookingViewHolder holder, CustomDate customDate) {
        // A header row hides the booking card. The count shown is the one stored in the
        // CustomDate.
        holder.llHeader.setVisibility(View.VISIBLE);
        holder.cvBookingDetails.setVisibility(View.GONE);
        holder.tvDate.setText(Utils.getDateWithIndicatorFormat(customDate.getDate()));
        holder.tvDateCount.setText(String.valueOf(customDate.getCount()));
    }

    private void bindBooking(BookingViewHolder holder, final BookingDashboard bookingDashboard) {
        holder.llHeader.setVisibility(View.GONE);
        holder.cvBookingDetails.setVisibility(View.VISIBLE);
        final Booking booking = bookingDashboard.getBooking();

        // The tap opens the booking's details, passing only its id.
        holder.cvBookingDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, BookingDetailesActivityNew.class);
                intent.putExtra("bookingID", booking.getId());
                activity.startActivity(intent);
            }
        });

        // One status colour tints the side strip, the status text, the accept text and the visit
        // badge. The background tint is skipped when the view has no background.
        int color = AllowedBookingStatus.getColorByStatus(booking.getStatus());
        if (holder.viewSide.getBackground() != null)
            holder.viewSide.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        holder.tvStatus.setTextColor(color);
        holder.tvAccept.setTextColor(color);
        if (holder.tvVisit.getBackground() != null)
            holder.tvVisit.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        holder.tvStatus.setText(Utils.capitalizeEachWord(booking.getStatus()));

        // A booking still to be scheduled has no time slot to show.
        if (booking.getStatus() != null && !booking.getStatus().equalsIgnoreCase(activity.getString(R.string.untranslatable_statustabs_to_schedule))) {
            holder.tvStartDate.setVisibility(View.VISIBLE);
            holder.tvEndDate.setVisibility(View.VISIBLE);
            holder.rl_points.setVisibility(View.VISIBLE);
            // Start and end times come from the dashboard entry, not the booking, and are
            // formatted with Utils.getTimeFormat.
            holder.tvStartDate.setText(Utils.getTimeFormat().format(bookingDashboard.getStart_date()));
            holder.tvEndDate.setText(Utils.getTimeFormat().format(bookingDashboard.getEnd_date()));
            Utils.setSpan(holder.tvStartDate, holder.tvEndDate);
            // The visit badge shows only for bookings with multiple-day entries.
            if (booking.getBookingMultipleDays() != null && booking.getBookingMultipleDays().size() > 0) {
                holder.tvVisit.setText(Utils.fromHtml(Utils.getCountVisit(bookingDashboard.getCountVisit())));
                holder.tvVisit.setVisibility(View.VISIBLE);
            } else {
                holder.tvVisit.setVisibility(View.GONE);
            }
        } else {
            holder.tvStartDate.setVisibility(View.GONE);
            holder.tvEndDate.setVisibility(View.GONE);
            holder.rl_points.setVisibility(View.GONE);
            holder.tvVisit.setVisibility(View.GONE);
        }

        // Commercial customers show their business name, matched against the localised string
        // ignoring case. Other customers show first and last name joined by a space.
        if (booking.getCustomer() != null && booking.getCustomer().getCustomer_type() != null && booking.getCustomer().getCustomer_type().equalsIgnoreCase(activity.getString(R.string.commercial))) {
            holder.tvBookingNum.setText(booking.getCustomer().getBusiness_name());
        } else if (booking.getCustomer() != null) {
            String name = booking.getCustomer().getFirst_name1() + " " + booking.getCustomer().getLast_name1();
            holder.tvBookingNum.setText(name);
        } else {
            // The text is cleared because the holder may be recycled from a row that showed a
            // name.
            holder.tvBookingNum.setText("");
        }

        holder.taCurrency.setText(Utils.setCurrency());
        // A free booking never shows a price. If the login user may see billing info, the quote is
        // shown. Otherwise the fieldworker share is shown when allowed and not 0. In every other
        // case the price row is hidden.
        if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker() && !booking.getIs_free()) {
            holder.llPrice.setVisibility(View.VISIBLE);
            double quote = booking.getQoute();
            // An unsynced booking applies the minimum price locally, as the server would.
            if (!booking.isSyncStatus() && booking.getSub_total() <= booking.getMinPrice() && booking.getConsiderMinPrice()) {
                quote = booking.getMinPrice();
            }
            holder.tvPrice.setText(Utils.precision.format(quote));
        } else if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_fieldworker_share() && !booking.getIs_free() && booking.getmContractor_share() != 0) {
            holder.llPrice.setVisibility(View.VISIBLE);
            holder.tvPrice.setText(Utils.precision.format(booking.getmContractor_share()));
        } else {
            holder.llPrice.setVisibility(View.GONE);
        }

        // Virtual bookings hide the distance. For other bookings the distance is the
        // precision-formatted number followed by the unit.
        if (booking.getBusiness_type() != null && booking.getBusiness_type() == Booking.BusinessType.virtual) {
            holder.ll_distance.setVisibility(View.GONE);
        } else {
            holder.ll_distance.setVisibility(View.VISIBLE);
            String distance = Utils.precision.format(booking.getBooking_distance()) + Utils.getDistanceUnit();
            holder.tvDistance.setText(distance);
        }
        Utils.setAddress(booking, holder.ll_distance, holder.tvAddress, false);

        Collection<BookingService> bookingServices = booking.getBookingService();
        if (bookingServices != null && bookingServices.size() > 0) {
            // Services are numbered from 1, one per line. "Clean" and "Repair" become "1. Clean"
            // and "2. Repair" on two lines.
            String services = "";
            int i = 1;
            boolean isPending = false;
            for (BookingService service : bookingServices) {
                // A service counts as pending only if it belongs to the logged-in contractor and
                // is neither accepted nor rejected. One such service is enough.
                if (MainApplication.getLoginUser() != null && service.getContractor_id() == MainApplication.getLoginUser().getUser_id()) {
                    if (!service.getIs_accepted() && !service.getIs_rejected()) {
                        isPending = true;
                    }
                }
                if (i != 1) {
                    services = services.concat("\n" + i + ". " + service.getService_name());
                } else {
                    services = services.concat(i + ". " + service.getService_name());
                }
                i++;
            }
            holder.tvBookingService.setText(services);
            Utils.WrappedContentStyle(holder.tvBookingService);

            // A pending service on an unchanged booking that starts today or later shows the
            // accept panel instead of the services.
            boolean showAccept = false;
            if (isPending && !booking.getIs_change()) {
                // Midnight today in the default time zone. A start at 09:00 today is not before
                // it, so the accept panel shows. A start yesterday hides it.
                Calendar today = Calendar.getInstance();
                today.set(Calendar.HOUR_OF_DAY, 0);
                today.set(Calendar.MINUTE, 0);
                today.set(Calendar.SECOND, 0);
                today.set(Calendar.MILLISECOND, 0);
                showAccept = !bookingDashboard.getStart_date().before(today.getTime());
            }
            if (showAccept) {
                holder.rlServices.setVisibility(View.GONE);
                holder.rlAccept.setVisibility(View.VISIBLE);
            } else {
                holder.rlServices.setVisibility(View.VISIBLE);
                holder.rlAccept.setVisibility(View.GONE);
            }
        } else {
            // A booking with no services shows neither panel.
            holder.rlServices.setVisibility(View.GONE);
            holder.rlAccept.setVisibility(View.GONE);
        }
    }

    /**
     * Holds the status label and count badge of a summary row.
     */
    private class TopStatusViewHolder extends RecyclerView.ViewHolder {
        TextView tvStatus, tvStatusCount;

        private TopStatusViewHolder(View view) {
            super(view);
            tvStatus = view.findViewById(R.id.tv_top_status);
            tvStatusCount = view.findViewById(R.id.tv_top_status_count);
        }
    }

    /**
     * Holds the sort spinner. Its selection state lives in the fragment, not here.
     */
    private class SortViewHolder extends RecyclerView.ViewHolder {
        Spinner spSort;

        private SortViewHolder(View view) {
            super(view);
            spSort = view.findViewById(R.id.sp_sort_bookings);
        }
    }

    /**
     * One holder serves both date headers and booking cards. bindDate and bindBooking each switch
     * llHeader and cvBookingDetails, so a recycled holder shows only one of them.
     */
    private class BookingViewHolder extends RecyclerView.ViewHolder {
        ViewGroup llHeader, rlAccept, rlServices, llPrice, rl_points, ll_distance;
        TextView tvDate, tvDateCount, tvStatus, tvStartDate, tvEndDate, tvAddress, tvAccept;
        TextView tvBookingNum, tvDistance, tvPrice, tvVisit, tvBookingService, taCurrency;
        View viewSide;
        CardView cvBookingDetails;

        private BookingViewHolder(View view) {
            super(view);
            llHeader = view.findViewById(R.id.row_bottom_bar_booking_list_llHeader);
            tvDate = view.findViewById(R.id.row_bottom_bar_booking_list_tvregularDate);
            tvDateCount = view.findViewById(R.id.row_bottom_bar_booking_list_tvregularDateCount);
            tvStatus = view.findViewById(R.id.row_bottom_bar_booking_list_tvregularStatus);
            tvStartDate = view.findViewById(R.id.row_bottom_bar_booking_list_tvregularStartDate);
            tvVisit = view.findViewById(R.id.row_bottom_bar_booking_list_tvregularVisit);
            rl_points = view.findViewById(R.id.rl_points);
            tvEndDate = view.findViewById(R.id.row_bottom_bar_booking_list_tvregularEndDate);
            tvBookingNum = view.findViewById(R.id.row_bottom_bar_booking_list_tvregularBookingNum);
            tvAddress = view.findViewById(R.id.row_bottom_bar_booking_list_tvregularAddress);
            tvDistance = view.findViewById(R.id.row_bottom_bar_booking_list_tvregularDistance);
            tvPrice = view.findViewById(R.id.row_bottom_bar_booking_list_tvregularPrice);
            taCurrency = view.findViewById(R.id.ta_currency);
            tvBookingService = view.findViewById(R.id.row_bottom_bar_booking_list_tvBookingServices);
            rlServices = view.findViewById(R.id.row_bottom_bar_booking_list_rlServices);
            rlAccept = view.findViewById(R.id.row_bottom_bar_booking_list_rlAccept);
            tvAccept = view.findViewById(R.id.row_bottom_bar_booking_list_mtvAccept);
            viewSide = view.findViewById(R.id.row_bottom_bar_booking_list_viewSide);
            cvBookingDetails = view.findViewById(R.id.row_bottom_bar_booking_list_cvBookingDetails);
            llPrice = view.findViewById(R.id.row_bottom_bar_booking_list_llPrice);
            ll_distance = view.findViewById(R.id.ll_distance);
        }
    }
}
