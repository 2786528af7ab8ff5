/*
 * Binds a list of customer bookings into cards showing the booking number, a numbered service
 * list, the price, the address and the first visit's start and end times, and opens a details
 * screen when a card is tapped. onBindViewHolder reads the currency symbol from the
 * "CUSTOMER_SETTING" preferences on every bind. It fills the ItemViewHolder using getServiceName
 * and getAddress, then attaches a click listener. That listener opens TodayBookingDetailsActivity
 * or NotTodayBookingDetailsActivity by comparing the first visit's calendar day with today.
 * Failures while binding or clicking are recorded to Crashlytics and swallowed, so one bad booking
 * does not stop the rest of the list from drawing.
 */
package au.jallemex.customer.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.customer.activity.NotTodayBookingDetailsActivity;
import au.jallemex.customer.activity.TodayBookingDetailsActivity;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class CustomerBookingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Used for the preferences lookup, the status string resource and startActivity when a card is
     * tapped.
     */
    Context context;
    /**
     * Held exactly as passed in, with no copy; getItemCount and every bind read it directly, so
     * caller changes show once the adapter is notified.
     */
    private ArrayList<Booking> mDataSet;

    public CustomerBookingsAdapter(ArrayList<Booking> mDataSet, Context context) {
        this.context = context;
        this.mDataSet = mDataSet;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false so the card gets the RecyclerView's layout params while
        // RecyclerView adds it itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.customer_fragment_mybooking_item, parent, false);
        ItemViewHolder holder = new ItemViewHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        try {
            // Read on every bind; when no symbol is stored it defaults to "", so prices show only
            // the formatted number.
            SharedPreferences customerSetting = context.getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);

            String currency_symbol = customerSetting.getString("currency_symbol", "");
            // A null entry is skipped entirely: nothing is bound and no click listener is attached
            // for that row.
            if (mDataSet.get(position) != null) {

                ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

                // A separate try, so a failure while filling the text fields still lets the click
                // listener below be attached.
                try {
                    itemViewHolder.tv_Bok_num.setText(mDataSet.get(position).getBooking_num());
                    itemViewHolder.tv_service_name.setText(getServiceName(mDataSet.get(position)));
                    // Free bookings show an empty price. Other bookings show the symbol, passed
                    // through CustomerUtils.fromHtml, followed by the quote formatted with
                    // CustomerUtils.precision.
                    if (!mDataSet.get(position).getIs_free()) {
                        itemViewHolder.tv_price.setText(String.format("%s%s", CustomerUtils.fromHtml(currency_symbol), CustomerUtils.precision.format(mDataSet.get(position).getQoute())));
                    } else {
                        itemViewHolder.tv_price.setText("");
                    }
                    itemViewHolder.tv_booking_address.setText(getAddress(mDataSet.get(position)));
                    // A booking whose status matches the "to schedule" string, ignoring case, has
                    // its time row hidden; a null or any other status shows it.
                    if (mDataSet.get(position).getStatus() != null && mDataSet.get(position).getStatus().equalsIgnoreCase(context.getString(R.string.untranslatable_statustabs_to_schedule))) {
                        itemViewHolder.time_layout.setVisibility(View.GONE);
                    } else {
                        itemViewHolder.time_layout.setVisibility(View.VISIBLE);
                    }

                    // Copied into an ArrayList so the first visit can be read by index. An empty
                    // visit list throws at get(0), the catch records it, and this bind sets no
                    // times.
                    ArrayList<BookingMultipleDays> list = new ArrayList<>(mDataSet.get(position).getBookingMultipleDays());

                    // Times are formatted with CustomerUtils.sdfTime24Hours; a missing start or
                    // end leaves that TextView untouched by this bind.
                    if (list.get(0).getDateStart() != null) {
                        itemViewHolder.tv_start_time.setText(CustomerUtils.sdfTime24Hours.format(list.get(0).getDateStart()));
                    }
                    if (list.get(0).getDateEnd() != null) {
                        itemViewHolder.tv_end_time.setText(CustomerUtils.sdfTime24Hours.format(list.get(0).getDateEnd()));
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }


                // Open today's or another day's booking details depending on the first visit date.
                itemViewHolder.cvBokDetails.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // The visit list is read again at tap time, so the decision uses the
                            // booking's visits as they are when the card is tapped.
                            ArrayList<BookingMultipleDays> list = new ArrayList<>(mDataSet.get(position).getBookingMultipleDays());
                            Date dateStart = list.get(0).getDateStart();
                            int visit_id = list.get(0).getId();
                            // Both calendars are cut to midnight in the device time zone so only
                            // the day is compared. For example, a first visit at 14:30 today
                            // tapped at 09:00 gives equal values and opens the today screen. A
                            // visit tomorrow at 08:00 differs by one day and opens the other
                            // screen. A null start date makes setTime throw; that is only
                            // recorded, and no screen opens.
                            Calendar jobCal = Calendar.getInstance();
                            jobCal.setTime(dateStart);
                            jobCal.set(Calendar.HOUR_OF_DAY, 0);
                            jobCal.set(Calendar.MINUTE, 0);
                            jobCal.set(Calendar.SECOND, 0);
                            jobCal.set(Calendar.MILLISECOND, 0);
                            Calendar today = Calendar.getInstance();
                            today.set(Calendar.HOUR_OF_DAY, 0);
                            today.set(Calendar.MINUTE, 0);
                            today.set(Calendar.SECOND, 0);
                            today.set(Calendar.MILLISECOND, 0);
                            if (jobCal.getTimeInMillis() == today.getTimeInMillis()) {
                                // Both branches send the same four extras; visit_id is the id of
                                // the first visit in the list.
                                Intent todayBookingDetailsActivity = new Intent(context, TodayBookingDetailsActivity.class);
                                todayBookingDetailsActivity.putExtra("booking_id", mDataSet.get(position).getId());
                                todayBookingDetailsActivity.putExtra("booking_num", mDataSet.get(position).getBooking_num());
                                todayBookingDetailsActivity.putExtra("booking_status", mDataSet.get(position).getStatus());
                                todayBookingDetailsActivity.putExtra("visit_id", visit_id);
                                context.startActivity(todayBookingDetailsActivity);
                            } else {
                                Intent notTodayBookingDetailsActivity = new Intent(context, NotTodayBookingDetailsActivity.class);
                                notTodayBookingDetailsActivity.putExtra("booking_id", mDataSet.get(position).getId());
                                notTodayBookingDetailsActivity.putExtra("booking_num", mDataSet.get(position).getBooking_num());
                                notTodayBookingDetailsActivity.putExtra("booking_status", mDataSet.get(position).getStatus());
                                notTodayBookingDetailsActivity.putExtra("visit_id", visit_id);
                                context.startActivity(notTodayBookingDetailsActivity);
                            }

                        } catch (Exception e) {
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

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    /**
     * Holds a card's views, looked up once when the card is inflated, so rebinding does not repeat
     * findViewById.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView tv_start_time;
        TextView tv_end_time;
        TextView tv_Bok_num;
        TextView tv_booking_address;
        TextView tv_service_name;
        TextView tv_date_header;
        TextView tv_price;
        CardView cvBokDetails;
        ViewGroup time_layout;

        private ItemViewHolder(View itemView) {
            super(itemView);

            tv_start_time = itemView.findViewById(R.id.tv_start_time);
            tv_end_time = itemView.findViewById(R.id.tv_end_time);
            tv_Bok_num = itemView.findViewById(R.id.tv_Bok_num);
            tv_booking_address = itemView.findViewById(R.id.tv_booking_address);
            tv_service_name = itemView.findViewById(R.id.tv_service_name);
            tv_price = itemView.findViewById(R.id.tv_price);
            tv_date_header = itemView.findViewById(R.id.tv_date_header);
            // Hide the Date header.
            tv_date_header.setVisibility(View.GONE);
            cvBokDetails = itemView.findViewById(R.id.cv_bok_details);
            time_layout = itemView.findViewById(R.id.time_layout);
        }
    }

    /**
     * Scratch list shared by every getServiceName call; it is cleared before each fill, so
     * services from the previously bound booking do not carry into the next.
     */
    private ArrayList<BookingService> bookingServices = new ArrayList<>();

    /**
     * Builds one numbered line per service; for example, services A and B give "1.    A\n2.    B",
     * with trim removing the final newline. A null service collection yields "".
     */
    private String getServiceName(Booking booking) {
        StringBuilder stringToReturn = new StringBuilder();
        //add the Booking Service Name...
        if (booking.getBookingService() != null) {
            bookingServices.clear();
            bookingServices.addAll(booking.getBookingService());

            for (int index = 0; index < bookingServices.size(); index++) {
                stringToReturn.append(index + 1).append(".").append("    ").append(bookingServices.get(index).getService_name()).append("\n");
            }
        }
        return stringToReturn.toString().trim();
    }

    /**
     * Puts the unit or lot number and a slash in front only when that number is non-blank after
     * trimming; otherwise the address starts at the street number. Any exception yields "" so the
     * card still binds.
     */
    private String getAddress(Booking booking) {
        try {
            String address = "";
            if (booking.getUnit_lot_number() != null && !booking.getUnit_lot_number().trim().equalsIgnoreCase("")) {
                address = booking.getUnit_lot_number() + "/" + booking.getStreet_number() + " " + booking.getStreet_address() + ", " + booking.getSuburb() + ", " + booking.getPostcode();
            } else {
                address = booking.getStreet_number() + " " + booking.getStreet_address() + ", " + booking.getSuburb() + ", " + booking.getPostcode();
            }
            return address;
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            return "";
        }
    }
}
