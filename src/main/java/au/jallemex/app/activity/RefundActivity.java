/*
 * Shows the logged-in user's refunds in one of three modes, chosen by the "refundType" intent
 * extra: unapproved refunds, the refunds of one invoice, or all refunds. Each onResume shows
 * shimmer placeholders and starts a worker thread in getRefund. That thread reads the first page
 * from the local database and, if the page is empty and the device is online, may fetch bookings
 * from the server, save them and read again. setAdapter then moves to the UI thread to show the
 * list or a no-data message, and restores a saved scroll position. In the two paged modes, a
 * scroll listener appends 20 more rows whenever the last item becomes fully visible, so refunds,
 * offset, countFromDataBase and index are written from both the worker thread and the UI thread.
 */
package au.jallemex.app.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.adapter.RefundsAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.GetAllBookingResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.Refunds;
import au.jallemex.app.interfaces.ActionbarListener;
import au.jallemex.app.service.GetDataByCount;
import au.jallemex.app.view.BottomNavigation;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.joanzapata.iconify.widget.IconTextView;

import java.util.ArrayList;
import java.util.List;

public class RefundActivity extends BaseActivity {
    /**
     * Mode values compared with the "refundType" extra; a missing extra reads as 0, so NEW_REFUNDS
     * is the default mode.
     */
    public final int NEW_REFUNDS = 0;
    public final int REFUNDS_OF_PAYMENT = 1;
    public final int ALL_REFUNDS = 2;
    public RefundsAdapter refundsAdapter;
    RecyclerView lvRefunds;
    LinearLayout textViewDataNotSynced;
    BottomNavigation bottomActionBar;
    int refundType;
    int invoiceId;
    ShimmerFrameLayout mShimmerViewContainer;
    LinearLayout ll_loading_placeholders;
    LinearLayout LlNoDataFound;
    ProgressBar pb_loading;
    TextView tvNoDataFound;
    Toolbar myToolbar;
    private LinearLayoutManager llm = new LinearLayoutManager(this);
    private List<Refunds> refunds = new ArrayList<>();
    /**
     * Total rows for the current mode, set after the first page loads. Paging continues while it
     * is at least offset: with 45 rows, pages load at offsets 0, 20 and 40, then offset 60 exceeds
     * 45 and paging stops.
     */
    private long countFromDataBase = 0;
    private long offset = 0;
    final long limit = 20;
    /**
     * -1 means there is no position to restore. onPause stores the first visible item and its
     * pixel offset, and paging overwrites index with the item that was last, so the new adapter
     * scrolls back there.
     */
    int index = -1, top = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoices);
        lvRefunds = (RecyclerView) findViewById(R.id.list_invoices);
        myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        textViewDataNotSynced = (LinearLayout) findViewById(R.id.textViewDataNotSynced);
        bottomActionBar = (BottomNavigation) findViewById(R.id.bottom_nav);
        mShimmerViewContainer = (ShimmerFrameLayout) findViewById(R.id.shimmer_view_container);
        ll_loading_placeholders = (LinearLayout) findViewById(R.id.ll_loading_placeholders);
        LlNoDataFound = (LinearLayout) findViewById(R.id.ll_no_data_found);
        tvNoDataFound = (TextView) findViewById(R.id.tv_no_data_found);
        pb_loading = (ProgressBar) findViewById(R.id.pb_loading);
        lvRefunds.setLayoutManager(llm);
        setSupportActionBar(myToolbar);

        Utils.setHardwareAcceleratedON(getWindow());
        final ActionbarListener listener = new ActionbarListener();
        TextView taBack = (TextView) findViewById(R.id.ta_back);
        IconTextView taSearch = (IconTextView) findViewById(R.id.ta_search);
        TextView title = (TextView) findViewById(R.id.tv_back);
        title.setText(R.string.refunds);
        taBack.setOnClickListener(listener);
        taSearch.setOnClickListener(listener);

        if (getIntent() != null) {
            try {
                // Missing extras default to 0, which gives invoiceId 0 and the NEW_REFUNDS mode.
                invoiceId = getIntent().getIntExtra("invoiceId", 0);
                refundType = getIntent().getIntExtra("refundType", 0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Invoice mode loads its whole list in one call, so it gets no paging listener.
        if (refundType != REFUNDS_OF_PAYMENT) {
            lvRefunds.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    int lastVisibleItem = llm.findLastCompletelyVisibleItemPosition();
                    if (lastVisibleItem == lvRefunds.getAdapter().getItemCount() - 1) {
                        // The visibility check skips paging while placeholders or the no-data view
                        // are showing; the count check stops requests once offset has passed the
                        // total.
                        if (lvRefunds.getVisibility() == View.VISIBLE && countFromDataBase >= offset) {
                            pb_loading.setVisibility(View.VISIBLE);
                            // Runs the database read on the UI thread. setAdapter then builds a
                            // fresh adapter over the grown list, and runOnUiThread runs that work
                            // at once because this is already the UI thread, so the progress bar
                            // is hidden only after the list is rebuilt.
                            getRefundFromDataBase(false);
                            index = lastVisibleItem;
                            setAdapter();
                            pb_loading.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle arrow click here
        if (item.getItemId() == android.R.id.home) {
            finish(); // close this activity
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved so that the reload in onResume can scroll back to the same place.
        index = llm.findFirstVisibleItemPosition();
        View v = lvRefunds.getChildAt(0);
        // Pixel offset of the first child from the list's top padding, or 0 when no rows are laid
        // out.
        top = (v == null) ? 0 : (v.getTop() - lvRefunds.getPaddingTop());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list reloads on every resume, so returning to this screen picks up database changes;
        // the placeholders stay until setAdapter swaps them out.
        mShimmerViewContainer.startShimmerAnimation();
        ll_loading_placeholders.setVisibility(View.VISIBLE);
        lvRefunds.setVisibility(View.GONE);
        getRefund();
        bottomActionBar.setSelectedItem();
    }

    /**
     * Appends the next page of up to 20 rows for the current mode and advances offset by 20.
     * Passing true first resets offset to 0 and starts a new list. In invoice mode it does nothing.
     */
    private void getRefundFromDataBase(boolean isFromFirstTime) {
        try {
            // A first-time load drops earlier pages and restarts at offset 0.
            if (isFromFirstTime) {
                offset = 0;
                refunds = new ArrayList<>();
            }
            if (refundType == NEW_REFUNDS) {
                // Any exception is printed and swallowed, leaving refunds with whatever pages were
                // already added.
                List<Refunds> bookings = Refunds.getUnapprovedRefundsByLimit(MainApplication.getLoginUser(), offset, limit);
                if (bookings != null) {
                    refunds.addAll(bookings);
                    // Offset moves a full page even when fewer rows come back: a page of 7 rows
                    // still moves it from 0 to 20.
                    offset = offset + limit;
                }
            } else if (refundType == ALL_REFUNDS) {
                List<Refunds> bookings = Refunds.getAllRefundsByUserByLimit(MainApplication.getLoginUser(), offset, limit);
                if (bookings != null) {
                    refunds.addAll(bookings);
                    offset = offset + limit;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void getRefund() {
        // Database and network calls run off the main thread; all view updates go through
        // setAdapter.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (refundType == NEW_REFUNDS) {
                    getRefundFromDataBase(true);
                    // The server is contacted only when the first local page is empty.
                    if (refunds == null || refunds.isEmpty()) {
                        if (MainApplication.isConnected) {
                            boolean isServiceRunning = Utils.isMyServiceRunning(GetDataByCount.class);
                            // Without the GetDataByCount service running, nothing is fetched and
                            // no message is shown, so the empty state appears.
                            if (isServiceRunning) {
                                // The response carries bookings, which are saved locally. The
                                // refunds are then read again from the database rather than taken
                                // from the response.
                                GetAllBookingResponse getAllBookingResponse = RequestWrapper.getDataByType("new-refunds");
                                if (getAllBookingResponse != null && getAllBookingResponse.getAuthrezed()) {
                                    GetAllBookingResponse.ResultAllBookingObject jobResult = getAllBookingResponse.getResultAllBookingObject();
                                    if (jobResult != null) {
                                        ArrayList<Booking> jobs = jobResult.getBookings();
                                        if (jobs != null && jobs.size() > 0)
                                            Booking.saveBookings(jobs);
                                    }
                                }
                                getRefundFromDataBase(true);
                            }
                        } else {
                            // Shown only when there is no local data and no connection.
                            MsgWrapper.MsgInternetIsOfflineRefunds();
                        }
                    }
                    // Taken after any server fetch, so paging limits include newly saved rows.
                    countFromDataBase = Refunds.getCountUnapprovedRefundsByUser(MainApplication.getLoginUser());
                    setAdapter();
                } else if (refundType == REFUNDS_OF_PAYMENT) {
                    // Replaces the list in one call; offset and countFromDataBase are left
                    // untouched because this mode never pages.
                    refunds = Refunds.getAllRefundsByInvoiceIDByLimit(MainApplication.getLoginUser(), invoiceId);
                    setAdapter();
                } else if (refundType == ALL_REFUNDS) {
                    getRefundFromDataBase(true);
                    if (refunds == null || refunds.isEmpty()) {
                        if (MainApplication.isConnected) {
                            boolean isServiceRunning = Utils.isMyServiceRunning(GetDataByCount.class);
                            if (isServiceRunning) {
                                GetAllBookingResponse getAllBookingResponse = RequestWrapper.getDataByType("new-refunds");
                                if (getAllBookingResponse != null && getAllBookingResponse.getAuthrezed()) {
                                    GetAllBookingResponse.ResultAllBookingObject jobResult = getAllBookingResponse.getResultAllBookingObject();
                                    if (jobResult != null) {
                                        ArrayList<Booking> jobs = jobResult.getBookings();
                                        if (jobs != null && jobs.size() > 0)
                                            Booking.saveBookings(jobs);
                                    }
                                }
                                getRefundFromDataBase(true);
                            }
                        } else {
                            MsgWrapper.MsgInternetIsOfflineRefunds();
                        }
                    }
                    // Uses the all-refunds count to match the all-refunds pages read above.
                    countFromDataBase = Refunds.getCountRefundByUser(MainApplication.getLoginUser());
                    setAdapter();
                }
            }
        }).start();
    }

    private void setAdapter() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mShimmerViewContainer.useDefaults();
                ll_loading_placeholders.setVisibility(View.GONE);
                lvRefunds.setVisibility(View.VISIBLE);
                // A null or empty list shows the no-refunds message in place of the list.
                if (refunds != null && !refunds.isEmpty()) {
                    refundsAdapter = new RefundsAdapter(refunds, RefundActivity.this);
                    lvRefunds.setAdapter(refundsAdapter);
                    lvRefunds.setVisibility(View.VISIBLE);
                    LlNoDataFound.setVisibility(View.GONE);
                } else {
                    lvRefunds.setVisibility(View.GONE);
                    LlNoDataFound.setVisibility(View.VISIBLE);
                    tvNoDataFound.setText(getString(R.string.no_refunds));
                }
                // Applies both the position saved in onPause and the index set by paging; top
                // keeps the pixel offset last saved by onPause, or -1 before any pause.
                if (index != -1) {
                    llm.scrollToPositionWithOffset(index, top);
                }
            }
        });
    }


}
