/*
 * Shows a paged list of the customer's bookings in one of two modes: "to_schedule" (status id
 * 178), or the recurring bookings under parent_id for "view_recurring_bookings". onCreate reads
 * the intent and the "CUSTOMER_SETTING" preferences, sets the title, and requests page 1. The
 * scroll listener then requests the next page while the previous fetch returned at least 20 items.
 * getBooking runs each request on a new background thread, and showProgress, setBookings and
 * dismissProgress post their view work through runOnUiThread. Because they are posted from one
 * thread, they run on the UI thread in that order.
 */
package au.jallemex.customer.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.RepeatBookingResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.interfaces.IEndlessLastRecyclerView;
import au.jallemex.customer.adapter.CustomerBookingsAdapter;
import au.jallemex.customer.response.CustomerGetAllBookingResponse;
import au.jallemex.customer.utils.CustomerUtils;

import dk.waxing.app.R;

import java.util.ArrayList;

public class CustomerBookingsActivity extends CustomerBaseActivity {

    RecyclerView rv_bookings;
    /**
     * Holds only the latest page; it is cleared at the start of each fetch, and its size decides
     * whether more pages are requested.
     */
    ArrayList<Booking> bookingsListTemp = new ArrayList<>();
    /**
     * Collects every page loaded so far; this same list instance is handed to the adapter.
     */
    ArrayList<Booking> bookings = new ArrayList<>();
    String status, status_id, accessToken;
    int customerId, parent_id;
    TextView tv_title;
    CustomerBookingsAdapter bookingsRepeatedAdapter;
    ProgressBar pb_load_more;
    ViewGroup ll_progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_bookings);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        TextView backView = findViewById(R.id.ta_back);

        rv_bookings = findViewById(R.id.rv_bookings);
        tv_title = findViewById(R.id.tv_title);

        ll_progress = findViewById(R.id.ll_progress);
        pb_load_more = findViewById(R.id.pb_load_more);

        if (getIntent() != null) {
            // getting the requested status and the parent booking from the intent
            status = getIntent().getStringExtra("status");
            // Defaults to 0 when the intent has no "parent_id" extra.
            parent_id = getIntent().getIntExtra("parent_id", 0);
        }

        setSupportActionBar(toolbar);
        CustomerUtils.setHardwareAcceleratedON(getWindow());

        // retrieving the access code key from shared preferences of customer
        SharedPreferences pref = getSharedPreferences("CUSTOMER_SETTING", MODE_PRIVATE);
        // These fall back to "" and 0 when the customer values were never saved.
        accessToken = pref.getString("access_code", "");
        customerId = pref.getInt("customer_id", 0);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rv_bookings.setLayoutManager(layoutManager);

        // getting the values for the status
        if (status.equalsIgnoreCase("to_schedule")) {
            status_id = "178";
            tv_title.setText(getString(R.string.untranslatable_statustabs_to_schedule));
        } else if (status.equalsIgnoreCase("view_recurring_bookings")) {
            tv_title.setText(getString(R.string.related_bookings));
        }

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        rv_bookings.setNestedScrollingEnabled(false);
        rv_bookings.addOnScrollListener(new IEndlessLastRecyclerView(layoutManager) {
            @Override
            public void onLoadMore(int current_page, int totalItemCount, RecyclerView view) {
                // only a full page of 20 suggests there are more to load
                if (MainApplication.isConnected && bookingsListTemp.size() >= 20) {
                    getBooking(current_page + 1, status_id);
                }
            }
        });

        // Offset 1 marks the first load: it shows the full-screen loader and makes setBookings
        // create the adapter.
        getBooking(1, status_id);
    }

    /**
     * offset is the page number and is sent to the server as a string.
     */
    private void getBooking(final int offset, final String statusId) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    showProgress(offset);
                    bookingsListTemp.clear();
                    // Index of the last row before this page is appended; for example, with 40
                    // rows loaded it is 39, the scroll target in setBookings.
                    int lastShownPosition = bookings.size() - 1;
                    if (status.equalsIgnoreCase("to_schedule")) {
                        CustomerGetAllBookingResponse bookingResponse = RequestWrapper.getCustomerBookingsByStatus("" + offset, accessToken, "" + customerId, statusId);
                        // A null or empty result skips setBookings, so bookingsListTemp stays
                        // empty and the scroll listener stops asking for more pages.
                        if (bookingResponse != null && bookingResponse.getResult() != null && bookingResponse.getResult().getResult() != null && !bookingResponse.getResult().getResult().isEmpty()) {
                            setBookings(new ArrayList<Booking>(bookingResponse.getResult().getResult()), offset, lastShownPosition);
                        }
                    } else if (status.equalsIgnoreCase("view_recurring_bookings")) {
                        RepeatBookingResponse repeatBookingResponse = RequestWrapper.getRepeatedBookingsByParentID(parent_id, "customer", accessToken, "" + offset);
                        if (repeatBookingResponse != null && repeatBookingResponse.getRepeated_bookings() != null && !repeatBookingResponse.getRepeated_bookings().isEmpty()) {
                            setBookings(repeatBookingResponse.getRepeated_bookings(), offset, lastShownPosition);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs even if the request throws, so the spinner for this offset is dismissed.
                    dismissProgress(offset);
                }
            }
        });
        thread.start();
    }

    /**
     * The lists grow on the UI thread, just before the adapter is told.
     */
    private void setBookings(final ArrayList<Booking> bookingsListt, final int offset, final int lastIndex) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Both lists change here on the UI thread. bookingsListTemp gets only this page,
                // so its size tells the scroll listener whether the page was full.
                bookingsListTemp.addAll(bookingsListt);
                bookings.addAll(bookingsListt);
                try {
                    if (!bookings.isEmpty()) {
                        if (offset == 1) {// if initial call is made and it return results, showing the result for the first time
                            bookingsRepeatedAdapter = new CustomerBookingsAdapter(bookings, CustomerBookingsActivity.this);
                            rv_bookings.setAdapter(bookingsRepeatedAdapter);
                        } else if (offset > 1) {// if it is a paginated call, then appending the result to the already existing list of bookings
                            // The adapter shares the bookings list itself, so the items just
                            // added need a refresh.
                            bookingsRepeatedAdapter.notifyDataSetChanged();
                            // Scrolling to the last row shown before the append keeps the user's
                            // place near where the new rows start.
                            if (rv_bookings.getLayoutManager() != null)
                                rv_bookings.getLayoutManager().scrollToPosition(lastIndex);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Page 1 hides the list behind the full-screen loader. Later pages show only the small
     * progress bar and leave the list visible.
     */
    private void showProgress(final int offset) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (offset == 1) {// Initial loading call
                        ll_progress.setVisibility(View.VISIBLE);
                        rv_bookings.setVisibility(View.GONE);
                    } else if (offset > 1) {// loading more items
                        pb_load_more.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Undoes showProgress for the same offset. Since it is posted after setBookings, page 1 shows
     * the list only once the adapter is set.
     */
    private void dismissProgress(final int offset) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (offset == 1) {// Initial loading call
                        ll_progress.setVisibility(View.GONE);
                        rv_bookings.setVisibility(View.VISIBLE);
                    } else if (offset > 1) {// loading more items
                        pb_load_more.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
