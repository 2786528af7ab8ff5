/*
 * Shows a customer's visits as a list of cards, one per visit, with a date header above the first
 * visit of each day. The constructor applies the customer's saved time zone from the
 * "CUSTOMER_SETTING" preferences before any row is bound, and each bind reads the currency symbol
 * from the same preferences. The address and service name are the same for every row and come from
 * the caller. Tapping a card opens one of two details screens, chosen by whether the visit starts
 * today, and can also close the hosting activity.
 */
package au.jallemex.customer.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.customer.activity.NotTodayBookingDetailsActivity;
import au.jallemex.customer.activity.TodayBookingDetailsActivity;

import dk.waxing.app.R;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static au.jallemex.customer.utils.CustomerUtils.fromHtml;
import static au.jallemex.customer.utils.CustomerUtils.precision;
import static au.jallemex.customer.utils.CustomerUtils.sdfDateDayMonthYear;
import static au.jallemex.customer.utils.CustomerUtils.sdfTime24Hours;

public class MyVisitsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The hosting activity, used to read preferences, start the details screens and, when
     * isBookingView is set, to finish itself.
     */
    AppCompatActivity context;
    private List<BookingMultipleDays> mDataSet;
    private String address;
    private String serviceName;
    /**
     * When true, the hosting activity is finished right after a details screen is started from a
     * tap.
     */
    private boolean isBookingView;


    //Constructor
    public MyVisitsAdapter(List<BookingMultipleDays> mDataSet, AppCompatActivity activity, String address, String serviceName, boolean isBookingView) {
        this.mDataSet = mDataSet;
        this.context = activity;
        this.address = address;
        this.serviceName = serviceName;
        this.isBookingView = isBookingView;

        // The time zone is applied only when a non-empty value is saved; any exception while
        // reading or applying it is printed and the adapter is still built.
        try {
            SharedPreferences sharedPreferences = activity.getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
            String TimeZone = sharedPreferences.getString("time_zone", "");
            if (!TimeZone.equalsIgnoreCase("")){
                MainApplication.setDefaultTimeZoneFromUser(TimeZone);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }


    // Method for creating the ViewHolder used by this Adapter
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.customer_fragment_mybooking_item, parent, false);
        RecyclerView.ViewHolder viewHolder = new ItemViewHolder(view);
        return viewHolder;
    }

    // Method for binding a visit to its row
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Read on every bind; an unset symbol gives an empty prefix, so the price shows as the
        // bare formatted quote.
        String currencySymbol = context.getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE).getString("currency_symbol", "");
        final ItemViewHolder itemHolder = (ItemViewHolder) holder;
        if (mDataSet.get(position) != null) {
            final BookingMultipleDays bookingMultipleDays = mDataSet.get(position);
            itemHolder.tv_Bok_num.setText(bookingMultipleDays.getBooking().getBooking_num());
            itemHolder.tv_service_name.setText(serviceName);
            itemHolder.tv_start_time.setText(sdfTime24Hours.format(bookingMultipleDays.getDateStart()));
            itemHolder.tv_end_time.setText(sdfTime24Hours.format(bookingMultipleDays.getDateEnd()));
             // Free bookings show an empty price; otherwise the HTML-decoded symbol is placed
             // directly before the formatted quote, with no space between them.
             if (!bookingMultipleDays.getBooking().getIs_free()){
                 itemHolder.tv_price.setText(String.format("%s%s", fromHtml(currencySymbol),precision.format(bookingMultipleDays.getBooking().getQoute())));
             }else {
                 itemHolder.tv_price.setText("");

             }
            itemHolder.tv_booking_address.setText(address);
            // The first row always shows its header, because there is no earlier row to compare
            // with.
            if (position == 0) {
                Log.i("TimeZone", sdfDateDayMonthYear.getTimeZone() + "");
                itemHolder.tv_date_header.setVisibility(View.VISIBLE);
                itemHolder.tv_date_header.setText(sdfDateDayMonthYear.format(bookingMultipleDays.getDateStart()));
            } else {
                // Headers group only consecutive visits: a row hides its header when its start
                // day, as formatted, matches the previous row's. For example, two visits on the
                // same day at positions 2 and 3 give position 3 no header. Both branches set the
                // visibility explicitly because recycled holders keep the state of their last row.
                if (sdfDateDayMonthYear.format(mDataSet.get(position - 1).getDateStart()).equals(sdfDateDayMonthYear.format(bookingMultipleDays.getDateStart()))) {
                    itemHolder.tv_date_header.setVisibility(View.GONE);
                } else {
                    itemHolder.tv_date_header.setVisibility(View.VISIBLE);
                    itemHolder.tv_date_header.setText(sdfDateDayMonthYear.format(bookingMultipleDays.getDateStart()));
                }
            }
        }

        itemHolder.cvBokDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The card is disabled while the handler runs and enabled again at its end.
                itemHolder.cvBokDetails.setEnabled(false);
                BookingMultipleDays visit = mDataSet.get(position);
                Date bookingStartDate = visit.getDateStart();
                int mVisitId = visit.getId();
                // Both calendars are reduced to midnight in the default time zone so that only the
                // day is compared. A visit at 14:30 today and the current moment both become today
                // at 00:00, so their millisecond values match; a visit at 01:00 tomorrow becomes
                // tomorrow at 00:00 and does not.
                Calendar vistCal = Calendar.getInstance();
                vistCal.setTime(bookingStartDate);
                vistCal.set(Calendar.HOUR_OF_DAY, 0);
                vistCal.set(Calendar.MINUTE, 0);
                vistCal.set(Calendar.SECOND, 0);
                vistCal.set(Calendar.MILLISECOND, 0);

                Calendar toDayCal = Calendar.getInstance();
                toDayCal.set(Calendar.HOUR_OF_DAY, 0);
                toDayCal.set(Calendar.MINUTE, 0);
                toDayCal.set(Calendar.SECOND, 0);
                toDayCal.set(Calendar.MILLISECOND, 0);

                if (visit.getBooking().getBookingService() != null) {
                    for (BookingService bookingService : visit.getBooking().getBookingService()) {
                        if ((bookingService.getIs_accepted()) && !bookingService.getIs_rejected() || (bookingService.getIs_accepted())) {
                            continue;
                        }
                        // Result is not used
                        bookingService.getIs_rejected().booleanValue();
                    }
                }

                // Equal midnights mean the visit starts today, which opens the today screen with
                // the extra flag; any other day, past or future, opens the other screen.
                if (vistCal.getTimeInMillis() == toDayCal.getTimeInMillis()) {

                    Intent intent = new Intent(context, TodayBookingDetailsActivity.class);
                    intent.putExtra("booking_id", mDataSet.get(position).getBooking().getId());
                    intent.putExtra("booking_num", mDataSet.get(position).getBooking().getBooking_num());
                    intent.putExtra("booking_status", mDataSet.get(position).getBooking().getStatus());
                    intent.putExtra("visit_id", mVisitId);


                    // Sent only to the today screen; the other screen gets just the booking id,
                    // number, status and visit id.
                    intent.putExtra("from_menu_item_as_booking", true);
                    context.startActivity(intent);

                } else {

                    Intent intent = new Intent(context, NotTodayBookingDetailsActivity.class);
                    intent.putExtra("booking_id", mDataSet.get(position).getBooking().getId());
                    intent.putExtra("visit_id", mVisitId);
                    intent.putExtra("booking_num", mDataSet.get(position).getBooking().getBooking_num());
                    intent.putExtra("booking_status", mDataSet.get(position).getBooking().getStatus());
                    context.startActivity(intent);
                }
                // Runs after startActivity, so the new screen is already launched when the host
                // finishes.
                if (isBookingView){
                    context.finish();
                }
                itemHolder.cvBokDetails.setEnabled(true);
            }
        });

    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout, so a single view type is enough.
        return 0;
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    //View Holder class for Items
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView tv_date_header, tv_start_time, tv_end_time, tv_booking_address, tv_Bok_num, tv_service_name, tv_price;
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
}
