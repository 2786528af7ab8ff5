/*
 * Lists estimates for the login user, read from the local database in pages of up to 40 rows, in a
 * RecyclerView. Each onResume shows shimmer placeholders and runs getEstimate on a background
 * thread. That method loads the first page, fills the database from the server when the page is
 * empty, then hands the list to setAdapter. setAdapter rebuilds the adapter on the UI thread of
 * MainApplication.sLastActivity. Scrolling near the end appends the next page through the
 * synchronized getEstimateFromDataBase, whose offset field holds the next row to read.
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
import au.jallemex.app.adapter.EstimateRecyclerViewAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.GetAllBookingResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.Estimate;
import au.jallemex.app.interfaces.ActionbarListener;
import au.jallemex.app.service.GetDataByCount;
import au.jallemex.app.view.BottomNavigation;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.joanzapata.iconify.widget.IconTextView;

import java.util.ArrayList;
import java.util.List;

public class EstimatesActivity extends BaseActivity {

    RecyclerView listEstimates;
    /**
     * Shared by the scroll listener, which reads the last fully visible row, and by onPause, which
     * reads the first visible row.
     */
    LinearLayoutManager llm = new LinearLayoutManager(this);

    private EstimateRecyclerViewAdapter adapter;
    /**
     * Replaced as a whole rather than changed in place. It is written on the loader thread or the
     * UI thread and read by setAdapter on the UI thread, and volatile makes each new list visible
     * across those threads.
     */
    volatile List<Estimate> estimates = new ArrayList<>();
    /**
     * Row to scroll to after the adapter is rebuilt, with -1 meaning no scroll; onPause and paging
     * both set it.
     */
    int index = -1;
    int top = -1;
    Toolbar my_toolbar;

    BottomNavigation bottomActionBar;

    LinearLayout textViewDataNotSynced;
    TextView tvBack;
    ShimmerFrameLayout mShimmerViewContainer;
    LinearLayout ll_loading_placeholders, textData;
    ProgressBar pb_loading;
    /**
     * offset is the next row to read, limit the page size and countFromDataBase the total from the
     * last getEstimate run; paging stops once offset passes that total.
     */
    long offset = 0, limit = 40, countFromDataBase = 0;
    TextView ta_back;
    IconTextView taSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_estimates);
        listEstimates = (RecyclerView) findViewById(R.id.list_estimates);
        my_toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        bottomActionBar = (BottomNavigation) findViewById(R.id.bottom_nav);
        textViewDataNotSynced = (LinearLayout) findViewById(R.id.textViewDataNotSynced);
        tvBack = (TextView) findViewById(R.id.tv_back);
        mShimmerViewContainer = (ShimmerFrameLayout) findViewById(R.id.shimmer_view_container);
        ll_loading_placeholders = (LinearLayout) findViewById(R.id.ll_loading_placeholders);
        textData = (LinearLayout) findViewById(R.id.ll_no_data_found);
        pb_loading = (ProgressBar) findViewById(R.id.pb_loading);
        ta_back = (TextView) findViewById(R.id.ta_back);
        taSearch = (IconTextView) findViewById(R.id.ta_search);
        afterViews();
    }

    public void afterViews() {
        setSupportActionBar(my_toolbar);
        Utils.setHardwareAcceleratedON(getWindow());
        tvBack.setText(getString(R.string.home_tabs_estimates));

        ActionbarListener actionbarListener = new ActionbarListener();
        if (ta_back != null) {
            ta_back.setOnClickListener(actionbarListener);
        }
        if (taSearch != null) {
            taSearch.setOnClickListener(actionbarListener);
        }

        listEstimates.setLayoutManager(llm);
        listEstimates.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int visibleItemCount = llm.findLastCompletelyVisibleItemPosition();

                int total = listEstimates.getAdapter().getItemCount();
                // Paging fires once the last fully visible row is within five of the end,
                // e.g. row 35 of 40 or later.
                if (visibleItemCount >= total - 5) {
                    // With 100 rows, offsets 40 and 80 pass and load rows 40–79 and then 80–99.
                    // Offset then becomes 120 and paging stops. When the count equals offset
                    // exactly, one further read still runs.
                    if (countFromDataBase >= offset) {
                        pb_loading.setVisibility(View.VISIBLE);
                        getEstimateFromDataBase(false);
                        // setAdapter installs a new adapter, which would put the list back at the
                        // top, so the current row is kept for it to scroll back to.
                        index = visibleItemCount;
                        setAdapter();
                        pb_loading.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * The database read, the server call and the saving all run off the UI thread; only setAdapter
     * touches views.
     */
    public void getEstimate() {
        final Thread estimateThread = new Thread(new Runnable() {
            @Override
            public void run() {
                getEstimateFromDataBase(true);
                // The else below belongs to the connectivity check, so the offline message appears
                // only when the local list is empty; with rows present nothing is fetched.
                if (estimates == null || estimates.isEmpty())
                    if (MainApplication.isConnected) {
                        // The server is asked only while the GetDataByCount service is running;
                        // otherwise an empty list stays empty and the no-data view appears.
                        if (Utils.isMyServiceRunning(GetDataByCount.class)) {
                            GetAllBookingResponse response = RequestWrapper.getDataByType("estimates");
                            if (response != null) {
                                if (response.getAuthrezed()) {
                                    GetAllBookingResponse.ResultAllBookingObject resultAllBookingObject = response.getResultAllBookingObject();
                                    if (resultAllBookingObject != null) {
                                        ArrayList<Booking> allBooking = resultAllBookingObject.getBookings();
                                        if (allBooking != null) {
                                            if (allBooking.size() > 0) {
                                                Booking.saveBookings(allBooking);
                                            }
                                        }
                                    }
                                }
                            }
                            // Reloads the first page so that rows just saved are shown; this runs
                            // even when the response was null or unauthorised.
                            getEstimateFromDataBase(true);
                        }
                    } else
                        MsgWrapper.MsgInternetIsOfflineEstimates();
                // Taken on every run, whichever branch ran, and feeds the paging check in the
                // scroll listener.
                countFromDataBase = Estimate.getEstimateCount();
                setAdapter();
            }
        });
        estimateThread.start();
    }

    /**
     * With ifFilter false the next page is appended to a copy of the shown list and offset moves
     * on by limit.
     */
    public synchronized void getEstimateFromDataBase(boolean ifFilter) {
        List<Estimate> updated = new ArrayList<>();
        if (ifFilter) {
            // A fresh load restarts at row 0 and drops the rows already shown, so the next page
            // after it begins at limit.
            offset = 0;
        } else {
            updated.addAll(estimates);
        }
        updated.addAll(Estimate.getAllEstimatesByLimit(MainApplication.getLoginUser(), offset, limit));
        estimates = updated;
        offset += limit;
    }

    public void setAdapter() {
        // If no activity is recorded, the update is dropped and the placeholders stay visible.
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mShimmerViewContainer.useDefaults();
                        ll_loading_placeholders.setVisibility(View.GONE);
                        listEstimates.setVisibility(View.VISIBLE);
                        if (estimates != null && !estimates.isEmpty()) {
                            // A new adapter is built on each call over the current list reference,
                            // so later swaps of estimates leave it untouched.
                            adapter = new EstimateRecyclerViewAdapter(estimates);
                            listEstimates.setAdapter(adapter);
                            textData.setVisibility(View.GONE);
                        } else {
                            listEstimates.setVisibility(View.GONE);
                            textData.setVisibility(View.VISIBLE);
                        }
                        // Covers both paging and a return from onPause, which stores the first
                        // visible row.
                        if (index != -1) {
                            listEstimates.scrollToPosition(index);
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Saved so that the rebuild after onResume scrolls back to this row.
        index = llm.findFirstVisibleItemPosition();
        View v = listEstimates.getChildAt(0);
        top = (v == null) ? 0 : (v.getTop() - listEstimates.getPaddingTop());
    }

    @Override
    protected void onResume() {
        super.onResume();

        mShimmerViewContainer.startShimmerAnimation();
        ll_loading_placeholders.setVisibility(View.VISIBLE);
        listEstimates.setVisibility(View.GONE);
        // Each resume reloads from row 0, so pages loaded by scrolling are dropped and read again
        // on demand.
        getEstimate();
        bottomActionBar.setSelectedItem();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // super is still called after finish, so the base handling of the item also runs.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
