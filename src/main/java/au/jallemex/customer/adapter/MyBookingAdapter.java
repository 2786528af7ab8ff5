/*
 * Feeds a RecyclerView of a customer's booking visits. Index 0 is always a header row with sort,
 * map-switch and to-schedule controls, and every later index holds a BookingMultipleDays visit
 * card. The header reads and writes public state on whichever of UpcomingFragment,
 * InProgressFragment or PastFragment owns the list: isSortVisible, prevSelection and check, plus
 * to_schedule_count and to_schedule_color for upcoming lists. Sort choices and map requests go
 * back to that fragment, which does the actual reordering. Visit cards show booking number,
 * services, times, price and address, group under a date header when the day changes, and open a
 * today or not-today details screen on tap.
 */
package au.jallemex.customer.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.customer.activity.CustomerBookingsActivity;
import au.jallemex.customer.activity.NotTodayBookingDetailsActivity;
import au.jallemex.customer.activity.TodayBookingDetailsActivity;
import au.jallemex.customer.fragment.mybooking.InProgressFragment;
import au.jallemex.customer.fragment.mybooking.PastFragment;
import au.jallemex.customer.fragment.mybooking.UpcomingFragment;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MyBookingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Shared with the caller, not copied. Index 0 is a placeholder for the header and is never
     * cast; every other index must hold a BookingMultipleDays, or the card's bind catches the
     * ClassCastException and sets no text.
     */
    private ArrayList<Serializable> mDataSet;
    /**
     * Source of resources, shared preferences and the Intents this adapter starts; when null, the
     * header skips its spinner setup.
     */
    Context context;
    /**
     * Owning list fragment. Its concrete type decides which header state is read and where sort
     * and map events are sent; any other type leaves the to-schedule row and sort card untouched.
     */
    Fragment fragment;
    /**
     * View type returned for position 0; all visit rows use type 0.
     */
    private final int SORT_ITEM = 3;
    /**
     * Sort labels, reloaded from R.array.arraySortType on every header bind; getView splits each
     * entry around its parenthesis.
     */
    private String[] arraySortType = {};
    /**
     * Scratch list reused by getServiceName, cleared and refilled on each call, so it only ever
     * holds the services of the most recently rendered booking.
     */
    private ArrayList<BookingService> bookingServices = new ArrayList<>();

    public MyBookingAdapter(ArrayList<Serializable> mDataSet, Context context, Fragment fragment) {
        this.mDataSet = mDataSet;
        this.context = context;
        this.fragment = fragment;
    }

    /**
     * Chooses the layout by view type. The header row inflates with MainApplication.sLastActivity
     * as its inflater context and visit rows with the parent's context; both branches assign
     * viewHolder, so the result is never null.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ItemViewHolder itemViewHolder = null;
        RecyclerView.ViewHolder viewHolder = null;


        if (viewType == SORT_ITEM) {
            View view = LayoutInflater.from(MainApplication.sLastActivity)
                    .inflate(R.layout.customer_top_sort_layout, parent, false);
            viewHolder = new SortViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.customer_fragment_mybooking_item, parent, false);
            itemViewHolder = new ItemViewHolder(view);

            viewHolder = itemViewHolder;

        }


        return viewHolder;
    }

    /**
     * Binds by position rather than by view type, which agrees with getItemViewType because only
     * position 0 maps to SORT_ITEM. The header branch wires listeners and restores state from the
     * fragment; the item branch fills a visit card and sets its tap handler.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {


        if (position == 0) {
            final SortViewHolder holer = (SortViewHolder) holder;
            // Opens the bookings screen filtered by the to_schedule status.
            holer.rl_to_schedule_section.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, CustomerBookingsActivity.class);
                    intent.putExtra("status", "to_schedule");
                    context.startActivity(intent);
                }
            });

            // One catch covers the whole visibility block. A failure part-way, such as
            // Color.parseColor rejecting a malformed colour string with IllegalArgumentException,
            // leaves the sort card's visibility as it was.
            try {
                boolean isSortVisible = false;
                if (fragment instanceof UpcomingFragment) {
                    isSortVisible = ((UpcomingFragment) fragment).isSortVisible;
                    int to_schedule_count = ((UpcomingFragment) fragment).to_schedule_count;
                    String to_schedule_color = ((UpcomingFragment) fragment).to_schedule_color;
                    Log.i("sssssssssss", "onBindViewHolder: " + to_schedule_count);

                    // The to-schedule row appears only for upcoming lists with a positive count;
                    // zero or a negative count hides it.
                    if (to_schedule_count > 0) {
                        holer.rl_to_schedule_section.setVisibility(View.VISIBLE);
                        holer.tv_to_schedule_count.setText(String.valueOf(to_schedule_count));

                        // Falls back to colorPrimaryDark when the fragment supplies no colour;
                        // otherwise the string must be in a form Color.parseColor accepts, such as
                        // #RRGGBB.
                        int bg = ContextCompat.getColor(context, R.color.colorPrimaryDark);
                        if (to_schedule_color != null)
                            bg = Color.parseColor(to_schedule_color);
                        Utils.setOval(bg, holer.tv_to_schedule_count, context);

                    } else {
                        holer.rl_to_schedule_section.setVisibility(View.GONE);
                    }

                } else if (fragment instanceof InProgressFragment) {
                    isSortVisible = ((InProgressFragment) fragment).isSortVisible;
                    holer.rl_to_schedule_section.setVisibility(View.GONE);
                } else if (fragment instanceof PastFragment) {
                    isSortVisible = ((PastFragment) fragment).isSortVisible;
                    holer.rl_to_schedule_section.setVisibility(View.GONE);
                }


                if (isSortVisible)
                    holer.cvSort.setVisibility(View.VISIBLE);
                else holer.cvSort.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The map toggle is delegated to the owning fragment; for any other fragment type the
            // tap does nothing.
            holer.tvMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (fragment instanceof UpcomingFragment) {
                        ((UpcomingFragment) fragment).switchToMap();
                    } else if (fragment instanceof InProgressFragment) {
                        ((InProgressFragment) fragment).switchToMap();
                    } else if (fragment instanceof PastFragment) {
                        ((PastFragment) fragment).switchToMap();
                    }
                }
            });

            // Spinner setup needs resources, so without a context it is skipped entirely and the
            // recycled header keeps whatever adapter it already had.
            if (context != null) {
                arraySortType = context.getResources().getStringArray(R.array.arraySortType);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.customer_my_booking_spinner_item,
                        R.id.tv_sort, arraySortType) {

                    // Drop-down rows ignore the array text and use fixed resource strings by
                    // index: 0 is date descending, 1 date ascending, 2 price ascending, and 3 or
                    // above price descending. The closed view shows the array entry itself, so it
                    // matches the drop-down only while the array lists its entries in that order.
                    @Override
                    public View getDropDownView(int position, View convertView, ViewGroup parent) {
                        View view = super.getDropDownView(position, convertView, parent);

                        TextView tvSort = view.findViewById(R.id.tv_sort);
                        TextView tvType = view.findViewById(R.id.tv_type);

                        switch (position) {
                            case 0:
                                tvSort.setText(context.getResources().getString(R.string.date_descending_order));
                                tvType.setText(context.getResources().getString(R.string.date_order));
                                break;
                            case 1:
                                tvType.setText(context.getResources().getString(R.string.date_order));
                                tvSort.setText(context.getResources().getString(R.string.date_ascending_order));
                                break;
                            case 2:
                                tvType.setText(context.getResources().getString(R.string.price_order));
                                tvSort.setText(context.getResources().getString(R.string.price_ascending_order));
                                break;
                            default:
                                tvType.setText(context.getResources().getString(R.string.price_order));
                                tvSort.setText(context.getResources().getString(R.string.price_descending_order));

                        }

                        return view;
                    }

                    // The closed spinner shows the selected array entry split at '(' into a type
                    // label and a bracketed sort label. For an entry "Date (newest first)", tvType
                    // gets "Date " and tvSort gets "(newest first)". Each entry needs at least one
                    // '(' because index 1 is read, and any text after a second '(' is dropped.
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {

                        View view = super.getView(position, convertView, parent);

                        TextView tvSort = view.findViewById(R.id.tv_sort);
                        TextView tvType = view.findViewById(R.id.tv_type);

                        String[] sortAndType = arraySortType[position].split("\\(");

                        tvType.setText(sortAndType[0]);

                        tvSort.setText(String.format("(%s", sortAndType[1]));

                        return view;
                    }
                };
                adapter.setDropDownViewResource(R.layout.customer_my_booking_spinner_dropdown);
                holer.spSort.setAdapter(adapter);

                // Restores the fragment's last chosen index, so a rebound or recycled header shows
                // the current sort instead of entry 0.
                if (fragment instanceof UpcomingFragment) {
                    holer.spSort.setSelection(((UpcomingFragment) fragment).prevSelection);
                } else if (fragment instanceof InProgressFragment) {
                    holer.spSort.setSelection(((InProgressFragment) fragment).prevSelection);
                } else if (fragment instanceof PastFragment) {
                    holer.spSort.setSelection(((PastFragment) fragment).prevSelection);
                }
            }

            // Spinner selection callbacks also fire without user action, for example after the
            // adapter or selection is set. The fragment's check counter and prevSelection
            // therefore decide whether a callback is a real sort request.
            holer.spSort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                    // The value passed to the fragment is the raw array entry, not the drop-down
                    // label.
                    String selectedItem = adapterView.getItemAtPosition(i).toString();
                    if (fragment instanceof UpcomingFragment) {

                        ((UpcomingFragment) fragment).check++;
                        // Sorts when the index differs from the last one, or when the same index
                        // has been reported often enough to push check past 2. After a sort, check
                        // is 1; a repeat of the same index raises it to 2 and is ignored, and the
                        // next repeat raises it to 3, sorts again and resets it to 1. Nothing is
                        // sorted while the sort card is hidden, though check and prevSelection
                        // still update.
                        if (((UpcomingFragment) fragment).check > 2 || ((UpcomingFragment) fragment).prevSelection != i) {
                            if (((UpcomingFragment) fragment).isSortVisible) {
                                ((UpcomingFragment) fragment).onSortItemSelected(selectedItem);
                                ((UpcomingFragment) fragment).check = 1;

                            }
                        }

                        ((UpcomingFragment) fragment).prevSelection = i;


                    } else if (fragment instanceof InProgressFragment) {

                        ((InProgressFragment) fragment).check++;
                        // Same counter rule as the upcoming branch, applied to the in-progress
                        // fragment's own check and prevSelection.
                        if (((InProgressFragment) fragment).check > 2 || ((InProgressFragment) fragment).prevSelection != i) {
                            if (((InProgressFragment) fragment).isSortVisible) {
                                ((InProgressFragment) fragment).onSortItemSelected(selectedItem);
                                ((InProgressFragment) fragment).check = 1;

                            }
                        }

                        ((InProgressFragment) fragment).prevSelection = i;

                    } else if (fragment instanceof PastFragment) {
                        ((PastFragment) fragment).check++;
                        // Same rule again for the past fragment. Each fragment keeps its own
                        // counters, so selections in one tab never change another tab's state.
                        if (((PastFragment) fragment).check > 2 || ((PastFragment) fragment).prevSelection != i) {
                            if (((PastFragment) fragment).isSortVisible) {
                                ((PastFragment) fragment).onSortItemSelected(selectedItem);
                                ((PastFragment) fragment).check = 1;

                            }
                        }

                        ((PastFragment) fragment).prevSelection = i;

                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });


        } else {

            // The currency symbol comes from the CUSTOMER_SETTING preferences and defaults to
            // empty, in which case prices show digits only.
            try {
                String currencySymbol = context.getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE).getString("currency_symbol", "");

                // A null entry skips both the text binding and the click listener.
                if (mDataSet.get(position) != null) {
                    final ItemViewHolder itemHolder = (ItemViewHolder) holder;
                    try {
                        // Position 0 never reaches this branch, so every index bound here is at
                        // least 1.
                        final BookingMultipleDays multipleDays = (BookingMultipleDays) mDataSet.get(position);
                        final Booking booking = multipleDays.getBooking();

                        itemHolder.tv_Bok_num.setText(booking.getBooking_num());
                        itemHolder.tv_service_name.setText(getServiceName(booking));


                        // Start and end times are each optional; a missing one leaves the field's
                        // current text in place.
                        if (multipleDays.getDateStart() != null) {
                            itemHolder.tv_start_time.setText(CustomerUtils.sdfTime24Hours.format(multipleDays.getDateStart()));
                        }

                        if (multipleDays.getDateEnd() != null) {
                            itemHolder.tv_end_time.setText(CustomerUtils.sdfTime24Hours.format(multipleDays.getDateEnd()));
                        }


                        // Free bookings show an empty price. Otherwise the symbol, decoded by
                        // CustomerUtils.fromHtml, is prefixed to the quote as formatted by
                        // CustomerUtils.precision.
                        if (booking != null && !booking.getIs_free()) {
                            itemHolder.tv_price.setText(String.format("%s%s", CustomerUtils.fromHtml(currencySymbol), CustomerUtils.precision.format(booking.getQoute())));
                        } else {
                            itemHolder.tv_price.setText("");
                        }

                        itemHolder.tv_booking_address.setText(getAddress(booking));


                        // The first visit row always gets a date header, since there is no earlier
                        // visit to compare it with.
                        if (position == 1) {
                            itemHolder.tv_date_header.setVisibility(View.VISIBLE);

                            if (multipleDays.getDateStart() != null) {
                                itemHolder.tv_date_header.setText(CustomerUtils.sdfDateDayMonthYear.format(multipleDays.getDateStart()));
                            }

                        }

                        // From index 2 on, the header is hidden when the previous visit falls on
                        // the same formatted day, and otherwise shown with this visit's day.
                        // Comparing formatted strings ignores the time, so visits at 09:00 and
                        // 17:00 on one day share a header. When the previous start date is null,
                        // this block is skipped and the header's visibility is not changed.
                        if (position - 1 >= 1 && ((BookingMultipleDays) mDataSet.get(position - 1)).getDateStart() != null) {
                            if (CustomerUtils.sdfDateDayMonthYear.format(((BookingMultipleDays) mDataSet.get(position - 1)).getDateStart())
                                    .equals(CustomerUtils.sdfDateDayMonthYear.format(multipleDays.getDateStart())))

                            {
                                itemHolder.tv_date_header.setVisibility(View.GONE);
                            } else {
                                itemHolder.tv_date_header.setVisibility(View.VISIBLE);

                                if (multipleDays.getDateStart() != null) {
                                    itemHolder.tv_date_header.setText(CustomerUtils.sdfDateDayMonthYear.format(multipleDays.getDateStart()));
                                }
                            }
                        }


                    } catch (Exception e) {
                        // Card binding errors are reported to Crashlytics and swallowed, so one
                        // bad visit does not stop the rest of the list from binding.
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }


                    // The listener captures the position at bind time and re-reads mDataSet only
                    // when tapped.
                    itemHolder.cvBokDetails.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The card is disabled at once and re-enabled 2000 ms later, so a
                            // quick double tap cannot start the details screen twice.
                            itemHolder.cvBokDetails.setEnabled(false);
                            try {

                                BookingMultipleDays bookingMulti = (BookingMultipleDays) mDataSet.get(position);

                                Date startDate = bookingMulti.getDateStart();
                                int visit_id = bookingMulti.getId();


                                // Both calendars are truncated to midnight in the default time
                                // zone, so equal millis means the visit starts today whatever its
                                // hour. A visit at 14:30 today and the current moment both reduce
                                // to today's 00:00:00.000. A null start date throws here and is
                                // caught below.
                                Calendar cal1 = Calendar.getInstance();
                                cal1.setTime(startDate);
                                cal1.set(Calendar.HOUR_OF_DAY, 0);
                                cal1.set(Calendar.MINUTE, 0);
                                cal1.set(Calendar.SECOND, 0);
                                cal1.set(Calendar.MILLISECOND, 0);


                                Calendar cal2 = Calendar.getInstance();
                                cal2.set(Calendar.HOUR_OF_DAY, 0);
                                cal2.set(Calendar.MINUTE, 0);
                                cal2.set(Calendar.SECOND, 0);
                                cal2.set(Calendar.MILLISECOND, 0);

                                // Only the target activity differs. Both screens receive the same
                                // booking_id, booking_num, booking_status and visit_id extras;
                                // visit_id is the BookingMultipleDays id and the others come from
                                // its Booking.
                                if (cal1.getTimeInMillis() == cal2.getTimeInMillis()) {
                                    Intent intent = new Intent(context, TodayBookingDetailsActivity.class);
                                    intent.putExtra("booking_id", ((BookingMultipleDays) mDataSet.get(position)).getBooking().getId());
                                    intent.putExtra("booking_num", ((BookingMultipleDays) mDataSet.get(position)).getBooking().getBooking_num());
                                    intent.putExtra("booking_status", ((BookingMultipleDays) mDataSet.get(position)).getBooking().getStatus());
                                    intent.putExtra("visit_id", visit_id);
                                    context.startActivity(intent);
                                } else {
                                    Intent intent = new Intent(context, NotTodayBookingDetailsActivity.class);
                                    intent.putExtra("booking_id", ((BookingMultipleDays) mDataSet.get(position)).getBooking().getId());
                                    intent.putExtra("booking_num", ((BookingMultipleDays) mDataSet.get(position)).getBooking().getBooking_num());
                                    intent.putExtra("booking_status", ((BookingMultipleDays) mDataSet.get(position)).getBooking().getStatus());
                                    intent.putExtra("visit_id", visit_id);
                                    context.startActivity(intent);
                                }

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        itemHolder.cvBokDetails.setEnabled(true);
                                    }
                                }, 2000);


                            } catch (Exception e) {
                                itemHolder.cvBokDetails.setEnabled(true);
                                FirebaseCrashlytics.getInstance().recordException(e);
                                e.printStackTrace();
                            }
                        }
                    });


                }


            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }


        }
    }

    @Override
    public int getItemCount() {
        // Counts the header placeholder too, so a list with n visits holds n + 1 entries.
        return mDataSet.size();
    }


    /**
     * Numbers each service on its own line: services "Tile clean" and "Seal" give "1.    Tile
     * clean\n2.    Seal", and the final trim removes the trailing newline. A booking with an empty
     * or null service list yields an empty string.
     */
    private String getServiceName(Booking booking) {
        StringBuilder sb = new StringBuilder();
        if (booking.getBookingService() != null) {
            bookingServices.clear();
            bookingServices.addAll(booking.getBookingService());
            for (int i = 0; i < bookingServices.size(); i++) {
                sb.append(i + 1);
                sb.append(".");
                sb.append("    ");
                sb.append(bookingServices.get(i).getService_name());
                sb.append("\n");
            }
        }


        return sb.toString().trim();
    }


    /**
     * Builds the address, putting a non-blank unit/lot number followed by '/' before the street
     * number; a unit that is null or only whitespace is left out. Any exception, such as one from
     * a null booking, is reported to Crashlytics and an empty string is returned.
     */
    private String getAddress(Booking booking) {

        try {


            if (booking.getUnit_lot_number() != null && !booking.getUnit_lot_number().trim().equalsIgnoreCase("")) {
                return booking.getUnit_lot_number() + "/" + booking.getStreet_number()
                        + " " + booking.getStreet_address() + ", "
                        + booking.getSuburb() + ", "
                        + booking.getPostcode();

            } else {
                return booking.getStreet_number()
                        + " " + booking.getStreet_address() + ", "
                        + booking.getSuburb() + ", "
                        + booking.getPostcode();
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return "";
    }


    /**
     * Holds the visit card's views, looked up once per inflated row so that binding needs no
     * findViewById calls.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView tv_start_time, tv_end_time, tv_Bok_num, tv_booking_address, tv_service_name, tv_price, tv_date_header;
        CardView cvBokDetails;

        private ItemViewHolder(View itemView) {
            super(itemView);


            tv_start_time = itemView.findViewById(R.id.tv_start_time);
            tv_end_time = itemView.findViewById(R.id.tv_end_time);
            tv_Bok_num = itemView.findViewById(R.id.tv_Bok_num);
            tv_booking_address = itemView.findViewById(R.id.tv_booking_address);
            tv_service_name = itemView.findViewById(R.id.tv_service_name);
            tv_price = itemView.findViewById(R.id.tv_price);
            tv_date_header = itemView.findViewById(R.id.tv_date_header);
            cvBokDetails = itemView.findViewById(R.id.cv_bok_details);
        }
    }


    /**
     * Only position 0 is the header; every other position uses view type 0, whatever mDataSet
     * holds there.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return SORT_ITEM;
        }

        return 0;
    }


    /**
     * Holds the header row's views: the map toggle, the sort card with its spinner, and the
     * to-schedule row with its count badge.
     */
    private class SortViewHolder extends RecyclerView.ViewHolder {
        TextView tvMap;
        CardView cvSort;

        Spinner spSort;
        ViewGroup rl_to_schedule_section;
        TextView tv_to_schedule_count;

        private SortViewHolder(View itemView) {
            super(itemView);

            tvMap = itemView.findViewById(R.id.tv_switch_to_map);
            spSort = itemView.findViewById(R.id.sp_sort_list);

            cvSort = itemView.findViewById(R.id.card_view_sort_booking);
            this.rl_to_schedule_section = itemView.findViewById(R.id.rl_to_schedule_section);
            this.tv_to_schedule_count = itemView.findViewById(R.id.tv_to_schedule_count);

        }
    }
}
