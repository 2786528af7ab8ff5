/*
 * Runs in one of two modes, chosen by whether the intent carries a non-zero parent_id. In parent
 * mode getRepeatedBookings fetches a page on a worker thread, and setBookings, showProgress and
 * dismissProgress post their view changes to the UI thread; a scroll listener asks for the next
 * page. In customer mode the stored bookings are read once on the main thread and there is no
 * paging. bookings is the list the adapter shows, while bookingsListTemp holds only the most
 * recent page.
 */
package au.jallemex.app.activity.bookingDetails;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.adapter.bookingdetails.BookingsRepeatedAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.RepeatBookingResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.interfaces.IEndlessLastRecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the bookings repeated from a parent booking ("parent_id"), or every stored booking of one
 * customer ("customer_id"). Repeated bookings come from the server a page at a time when online
 * (they may have just been created by the repeat dialog, "isFromRepeatAction") and are stored so
 * their rows open in the booking screen; offline the stored ones are shown. Laid out like the
 * customer's bookings list.
 */
public class BookingsRepeatedActivity extends BaseActivity {

    RecyclerView rv_bookings;
    /**
     * Cleared when each page is requested and filled with that page only; its size decides whether
     * scrolling asks for more, so an empty or failed page stops further loads.
     */
    ArrayList<Booking> bookingsListTemp = new ArrayList<>();
    /**
     * The adapter is given this very list, so it is only ever changed in place, never replaced.
     */
    ArrayList<Booking> bookings = new ArrayList<>();
    int parent_id, customer_id;
    TextView tv_title;
    BookingsRepeatedAdapter bookingsRepeatedAdapter;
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
            // Both default to 0 when absent; with parent_id 0 the customer mode is used, even if
            // customer_id is 0 too.
            parent_id = getIntent().getIntExtra("parent_id", 0);
            customer_id = getIntent().getIntExtra("customer_id", 0);
        }

        setSupportActionBar(toolbar);
        Utils.setHardwareAcceleratedON(getWindow());

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rv_bookings.setLayoutManager(layoutManager);
        bookingsRepeatedAdapter = new BookingsRepeatedAdapter(bookings, this);
        rv_bookings.setAdapter(bookingsRepeatedAdapter);

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if (parent_id != 0) {
            tv_title.setText(getString(R.string.related_bookings));
            rv_bookings.addOnScrollListener(new IEndlessLastRecyclerView(layoutManager) {
                @Override
                public void onLoadMore(int current_page, int totalItemCount, RecyclerView view) {
                    // only a full page of 20 suggests there are more to load
                    if (MainApplication.isConnected && bookingsListTemp.size() >= 20) {
                        // Pages are counted from 1 here; the request is for one past the
                        // listener's current page, and only when online.
                        getRepeatedBookings(current_page + 1);
                    }
                }
            });
            getRepeatedBookings(1);
        } else {
            tv_title.setText(getString(R.string.bookings));
            // Customer mode reads the database on the main thread, with no server call and no
            // paging.
            List<Booking> customerBookings = Booking.getBookingsByCustomerId(customer_id);
            if (customerBookings != null) {
                bookings.addAll(customerBookings);
                // The title becomes the customer's name from the first booking when one is stored;
                // otherwise it stays the generic bookings title.
                if (!bookings.isEmpty() && bookings.get(0).getCustomer() != null) {
                    tv_title.setText(bookings.get(0).getCustomer().getName());
                }
            }
            bookingsRepeatedAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Online, one page of repeated bookings from the server, saved before it is shown. Offline
     * (page 1 only) the stored bookings with this parent.
     */
    private void getRepeatedBookings(final int offset) {
        // Cleared on the calling thread before the worker starts, so a page that brings nothing
        // leaves it empty.
        bookingsListTemp.clear();
        // Captured before the new rows arrive; for example, with 20 rows shown this is 19, the row
        // scrolled back to after page 2 is added.
        final int lastShownPosition = bookings.size() - 1;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Page 1 hides the list behind the full-screen progress; later pages show only
                    // the small spinner at the bottom.
                    showProgress(offset);
                    if (MainApplication.isConnected) {
                        RepeatBookingResponse repeatBookingResponse = RequestWrapper.getRepeatedBookingsByParentID(parent_id, "contractor",
                                MainApplication.getLoginUser().getAccess_token(), "" + offset);
                        // A null or empty page saves and adds nothing, which leaves
                        // bookingsListTemp empty and ends the paging.
                        if (repeatBookingResponse != null && repeatBookingResponse.getRepeated_bookings() != null && !repeatBookingResponse.getRepeated_bookings().isEmpty()) {
                            // Saved on the worker thread before setBookings posts, so each row is
                            // already in the database when it appears.
                            Booking.saveBookings(repeatBookingResponse.getRepeated_bookings());
                            setBookings(repeatBookingResponse.getRepeated_bookings(), offset, lastShownPosition);
                        }
                    } else if (offset == 1) {
                        List<Booking> stored = Booking.getRepeatedBookings(parent_id);
                        if (stored != null) {
                            setBookings(new ArrayList<>(stored), offset, lastShownPosition);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception, database errors included, shows the generic server error; the
                    // progress is still dismissed below.
                    MsgWrapper.MsgWrongFromServer();
                }
                // Runs on every path through the try, so the progress for this page never stays on
                // screen.
                dismissProgress(offset);
            }
        }).start();
    }

    /**
     * Both lists are changed only inside the UI-thread post, so the adapter never sees them change
     * off the main thread.
     */
    private void setBookings(final ArrayList<Booking> bookingsList, final int offset, final int lastIndex) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bookingsListTemp.addAll(bookingsList);
                bookings.addAll(bookingsList);
                bookingsRepeatedAdapter.notifyDataSetChanged();
                // The first page keeps its natural top position; later pages bring the last
                // previously shown row back into view after the full refresh.
                if (offset > 1 && rv_bookings.getLayoutManager() != null) {
                    rv_bookings.getLayoutManager().scrollToPosition(lastIndex);
                }
            }
        });
    }

    private void showProgress(final int offset) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (offset == 1) {
                    ll_progress.setVisibility(View.VISIBLE);
                    rv_bookings.setVisibility(View.GONE);
                } else {
                    pb_load_more.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void dismissProgress(final int offset) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (offset == 1) {
                    ll_progress.setVisibility(View.GONE);
                    rv_bookings.setVisibility(View.VISIBLE);
                } else {
                    pb_load_more.setVisibility(View.GONE);
                }
            }
        });
    }
}
