/*
 * Shows the logged-in user's stored payments in pages of 40 rows, or only one invoice's payments
 * when a nonzero "invoiceID" extra is given. Each onResume hides the list behind shimmer
 * placeholders and runs getAllPayments on a background thread. That thread reads the first page
 * and the stored count. When nothing is stored, the device is online and GetDataByCount is
 * running, it first fetches "all-payments" from the server, saves the returned bookings and reads
 * again. Scrolling to the last fully visible row appends the next page through
 * getPaymentsFromDataBase, and setAdapter rebuilds the adapter and restores the scroll position
 * kept in index and top.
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
import au.jallemex.app.adapter.AllPaymentsRecyclerViewAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.GetAllBookingResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.Payments;
import au.jallemex.app.interfaces.ActionbarListener;
import au.jallemex.app.service.GetDataByCount;
import au.jallemex.app.view.BottomNavigation;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.joanzapata.iconify.widget.IconTextView;

import java.util.ArrayList;
import java.util.List;

public class AllPaymentsActivity extends BaseActivity {

    /**
     * Zero selects all of the user's payments; any other value limits readPage to that invoice.
     */
    int invoiceID = 0;
    ShimmerFrameLayout mShimmerViewContainer;
    LinearLayout
            ll_loading_placeholders;

    BottomNavigation bottomActionBar;
    LinearLayoutManager llm = new LinearLayoutManager(this);
    RecyclerView listPayments;
    List<Payments> payments = new ArrayList<>();
    /**
     * Total matching rows as last reported by readPage; paging continues while this is at least
     * offset.
     */
    private long countFromDataBase = 0;

    /**
     * Row position where the next page starts; getAllPayments resets it to limit once the first
     * page is loaded.
     */
    private long offset = 0;
    /**
     * Page size used by every readPage query.
     */
    final long limit = 40;
    AllPaymentsRecyclerViewAdapter easyAdapter;
    TextView ta_back;
    IconTextView taSearch;
    TextView tvBack;
    LinearLayout LlNoDataFound;
    TextView tvNoDataFound;
    ProgressBar pb_loading;
    LinearLayout textViewDataNotSynced;
    Toolbar myToolbar;

    /**
     * Drops the payment from the shown list, matched by equals, and redraws the whole list.
     */
    public void removeItem(Payments payment) {

        try {
            payments.remove(payment);
            easyAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_invoices);

        listPayments = findViewById(R.id.list_invoices);
        ta_back = findViewById(R.id.ta_back);
        taSearch = findViewById(R.id.ta_search);
        tvBack = findViewById(R.id.tv_back);
        LlNoDataFound = findViewById(R.id.ll_no_data_found);
        tvNoDataFound = findViewById(R.id.tv_no_data_found);
        mShimmerViewContainer = findViewById(R.id.shimmer_view_container);
        ll_loading_placeholders = findViewById(R.id.ll_loading_placeholders);
        myToolbar = findViewById(R.id.my_toolbar);
        bottomActionBar = findViewById(R.id.bottom_nav);
        textViewDataNotSynced = findViewById(R.id.textViewDataNotSynced);
        pb_loading = findViewById(R.id.pb_loading);

        // Without the extra, invoiceID stays 0 and all payments are shown.
        if (getIntent() != null) {
            invoiceID = getIntent().getIntExtra("invoiceID", 0);
        }

        afterView();
    }


    public void afterView() {
        listPayments.setLayoutManager(llm);

        setSupportActionBar(myToolbar);

        Utils.setHardwareAcceleratedON(getWindow());
        ActionbarListener listener = new ActionbarListener();

        if (tvBack != null) {
            tvBack.setText(R.string.payments);
        }

        if (ta_back != null) {
            ta_back.setOnClickListener(listener);
        }

        if (taSearch != null)
            taSearch.setOnClickListener(listener);

        listPayments.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int lastCompletePos = llm.findLastCompletelyVisibleItemPosition();

                // Load the next page once the last item is fully visible
                if (lastCompletePos == listPayments.getAdapter().getItemCount() - 1) {

                    // With 100 stored rows, offset 40 loads rows 40 to 79 and moves offset to 80.
                    // Offset 80 loads the last 20 and moves it to 120. After that, 100 >= 120
                    // fails and further scrolling loads nothing.
                    if (countFromDataBase >= offset) {
                        pb_loading.setVisibility(View.VISIBLE);
                        // The query runs synchronously on the UI thread inside the scroll
                        // callback.
                        getPaymentsFromDataBase();
                        // Keeping the first visible position and its offset lets setAdapter
                        // scroll back to it after the adapter is replaced.
                        index = llm.findFirstVisibleItemPosition();
                        View first = listPayments.getChildAt(0);
                        top = (first == null) ? 0 : (first.getTop() - listPayments.getPaddingTop());
                        setAdapter();
                        pb_loading.setVisibility(View.GONE);

                    }
                }

            }
        });
    }

    /**
     * Saved scroll position: the first visible adapter index and its pixel offset from the list's
     * top padding. A value of -1 means nothing is saved, so setAdapter does not scroll.
     */
    int index = -1;
    int top = -1;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Kept so that the reload started by onResume can return the user to the same row.
        index = llm.findFirstVisibleItemPosition();
        View v = listPayments.getChildAt(0);
        top = (v == null) ? 0 : (v.getTop() - listPayments.getPaddingTop());
    }

    @Override
    protected void onResume() {
        super.onResume();

            // Every resume reloads from the first page, replacing whatever had been paged in
            // before.
            mShimmerViewContainer.startShimmerAnimation();
            ll_loading_placeholders.setVisibility(View.VISIBLE);
            listPayments.setVisibility(View.GONE);
            getAllPayments();

        bottomActionBar.setSelectedItem();
    }

    public void getAllPayments() {

        new Thread(new Runnable() {
            public void run() {
                try {
                    final List<Payments> loaded = new ArrayList<>();
                    long count = readPage(loaded, 0);

                    // The server is asked only when the local database has no matching rows for
                    // the first page.
                    if (loaded.isEmpty()) {
                        if (MainApplication.isConnected) {

                            if (Utils.isMyServiceRunning(GetDataByCount.class)) {

                                // Bookings are saved only if the response is non-null and
                                // authorized, has a result object and has a non-empty bookings
                                // list. Otherwise the read below finds what was already stored.
                                GetAllBookingResponse responseCommon = RequestWrapper.getDataByType("all-payments");
                                if (responseCommon != null) {
                                    if (responseCommon.getAuthrezed()) {
                                        GetAllBookingResponse.ResultAllBookingObject resultAllBookingObject = responseCommon.getResultAllBookingObject();

                                        if (resultAllBookingObject != null) {
                                            ArrayList<Booking> bookings = resultAllBookingObject.getBookings();

                                            if (bookings != null && bookings.size() > 0) {
                                                Booking.saveBookings(bookings);
                                            }
                                        }
                                    }
                                }


                                // The first read is discarded and repeated so that any bookings
                                // just saved are included in the page and the count.
                                loaded.clear();
                                count = readPage(loaded, 0);
                            }

                        } else {
                            // Offline with nothing stored, loaded stays empty and setAdapter shows
                            // the no-data view.
                            MsgWrapper.MsgInternetIsOfflinePayments();
                        }
                    }

                    // Copied into a final local so the UI-thread runnable can use it.
                    final long loadedCount = count;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // The shared list and paging fields are changed here on the UI thread,
                            // where the scroll listener also reads them.
                            payments.clear();
                            payments.addAll(loaded);
                            // The first page covers rows 0 to limit - 1, so the next page starts
                            // at limit.
                            offset = limit;
                            countFromDataBase = loadedCount;
                            setAdapter();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // On failure the list keeps its previous contents, and setAdapter shows them,
                    // or the no-data view if the list is empty.
                    setAdapter();
                }
            }
        }).start();
    }

    /**
     * Adds the page of payments from the given offset to the list and returns the stored count.
     */
    private long readPage(List<Payments> into, long from) {
        // A nonzero invoiceID filters both the page query and the count, so the count matches the
        // rows being paged. The returned value counts all matching rows, not just this page.
        if (invoiceID != 0) {
            into.addAll(Payments.getAllPaymentsByInvoiceIDByLimit(MainApplication.getLoginUser(), invoiceID, from, limit));
            return Payments.getCountPaymentsByByInvoiceID(MainApplication.getLoginUser(), invoiceID);
        }
        into.addAll(Payments.getAllPaymentsByLimit(MainApplication.getLoginUser(), from, limit));
        return Payments.getCountPaymentsByUser(MainApplication.getLoginUser());
    }

    /**
     * Appends the next page to the shown list.
     */
    private void getPaymentsFromDataBase() {
        // Appends straight into the shown list; the caller replaces the adapter afterwards so the
        // new rows appear.
        countFromDataBase = readPage(payments, offset);
        offset = offset + limit;
    }


    public void setAdapter() {

        // The UI work is posted through whichever activity last registered itself in
        // MainApplication.sLastActivity. When that field is null nothing happens and the
        // placeholders stay visible.
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                public void run() {

                    try {
                        mShimmerViewContainer.useDefaults();
                        ll_loading_placeholders.setVisibility(View.GONE);
                        listPayments.setVisibility(View.VISIBLE);

                        if (payments != null && !payments.isEmpty()) {

                            // A new adapter is built on every call, which resets the list's
                            // scroll; the restore below puts it back.
                            easyAdapter = new AllPaymentsRecyclerViewAdapter(payments);

                            listPayments.setAdapter(easyAdapter);

                            LlNoDataFound.setVisibility(View.GONE);
                        } else {
                            // An empty list hides the RecyclerView and shows the no-data layout
                            // instead.
                            listPayments.setVisibility(View.GONE);
                            LlNoDataFound.setVisibility(View.VISIBLE);
                        }

                        if (index != -1) {
                            llm.scrollToPositionWithOffset(index, top);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

}
