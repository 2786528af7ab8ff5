/*
 * Shows a paged list of invoices from the local database for the category named by the intent's
 * "invoiceType" extra. On each resume, getInvoice runs on a background thread and does four things
 * in order. It reloads the first page, and when that page is empty and the category is not
 * "byCustomerId" it may request bookings through RequestWrapper. It then reads the total count and
 * pages forward until the row remembered in onPause is loaded again. Finally it posts setAdapter
 * to the UI thread. Scrolling to the last fully visible row appends the next page through
 * getInvoicesFromDataBase(false). The adapter, the worker thread and the scroll listener all share
 * the invoices list and the offset counter.
 */
package au.jallemex.app.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.adapter.InvoiceRecyclerViewAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.GetAllBookingResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.Invoice;
import au.jallemex.app.interfaces.ActionbarListener;
import au.jallemex.app.service.GetDataByCount;
import au.jallemex.app.view.BottomNavigation;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.joanzapata.iconify.widget.IconTextView;

import java.util.ArrayList;
import java.util.List;

public class InvoicesActivity extends BaseActivity {

    RecyclerView listInvoices;
    Toolbar myToolbar;
    BottomNavigation bottomActionBar;
    LinearLayout LlNoDataFound;
    TextView tvNoDataFound;
    LinearLayout textViewDataNotSynced;
    TextView tvBack;
    /**
     * Stays 0 when the intent carries no "customer_id" extra.
     */
    int customer_id;
    String invoiceType;
    String customer_name;
    ProgressBar pb_loading;

    ShimmerFrameLayout mShimmerViewContainer;

    LinearLayout ll_loading_placeholders;
    private InvoiceRecyclerViewAdapter adapter;

    int top = -1;

    /**
     * Row to scroll back to. onPause sets it to the first visible row and the scroll listener sets
     * it to the last fully visible row. findFirstVisibleItemPosition gives -1 when no row is
     * shown, and the setAdapter methods treat -1 as nothing to restore.
     */
    int index;
    /**
     * Start row of the next database query. It resets to 0 on an initial call and grows by limit
     * after every query.
     */
    long offset = 0;

    /**
     * Page size: each database query asks for at most 40 rows.
     */
    long limit = 40;
    /**
     * Total rows for the current category, read by getInvoiceFromDatabaseCount. Paging stops once
     * offset passes it.
     */
    private long countFromDatabase = 0;
    LinearLayoutManager llm = new LinearLayoutManager(this);

    /**
     * The adapter receives this same list object, so rows added here appear after
     * notifyDataSetChanged. The list is cleared and refilled, never replaced.
     */
    List<Invoice> invoices = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoices);
        if (MainApplication.getLoginUser() != null) {
            // finish() only schedules closing the screen; the rest of onCreate still runs.
            if (!MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                finish();
            }
        }
        listInvoices = findViewById(R.id.list_invoices);
        myToolbar = findViewById(R.id.my_toolbar);
        bottomActionBar = findViewById(R.id.bottom_nav);
        textViewDataNotSynced = findViewById(R.id.textViewDataNotSynced);
        tvBack = findViewById(R.id.tv_back);
        pb_loading = findViewById(R.id.pb_loading);
        LlNoDataFound = findViewById(R.id.ll_no_data_found);
        tvNoDataFound = findViewById(R.id.tv_no_data_found);
        mShimmerViewContainer = findViewById(R.id.shimmer_view_container);
        ll_loading_placeholders = findViewById(R.id.ll_loading_placeholders);

        if (getIntent() != null) {
            try {
                invoiceType = getIntent().getStringExtra("invoiceType");
                customer_id = getIntent().getIntExtra("customer_id", 0);
                customer_name = getIntent().getStringExtra("customer_name");


            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        listInvoices.setLayoutManager(llm);

        Utils.setHardwareAcceleratedON(getWindow());

        setSupportActionBar(myToolbar);

        ActionbarListener actionbarListener = new ActionbarListener();
        TextView tvLogo = findViewById(R.id.ta_back);

        IconTextView IconTextViewSearch = findViewById(R.id.ta_search);
        tvBack.setText(getString(R.string.home_tabs_invoices));

        try {
            // When the "invoiceType" extra is absent, invoiceType is null and this call throws.
            // The catch then keeps the generic invoices title.
            if (invoiceType.equalsIgnoreCase("byCustomerId")) {

                if (customer_name != null && !customer_name.trim().equalsIgnoreCase(""))
                    tvBack.setText(customer_name);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (tvLogo != null)
            tvLogo.setOnClickListener(actionbarListener);

        if (IconTextViewSearch != null)
            IconTextViewSearch.setOnClickListener(actionbarListener);

        adapter = new InvoiceRecyclerViewAdapter(this, invoices);
        listInvoices.setAdapter(adapter);

        listInvoices.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int visibleItemPosition = llm.findLastCompletelyVisibleItemPosition();

                // Fires only when the final row of the adapter is fully visible.
                if (visibleItemPosition == listInvoices.getAdapter().getItemCount() - 1) {
                    // Example: with a count of 100, pages start at offsets 40 and 80, leaving
                    // offset at 120; 100 >= 120 is false, so loading stops. With a count of 80,
                    // one more query at offset 80 still runs and returns nothing.
                    if (countFromDatabase >= offset) {
                        pb_loading.setVisibility(View.VISIBLE);
                        // This page is read on the UI thread, unlike the first load in getInvoice.
                        getInvoicesFromDataBase(false);
                        // Remembered so setAdapterLoading can scroll back to the same row after
                        // the data change.
                        index = visibleItemPosition;
                        setAdapterLoading();
                    }
                }
            }

        });


    }

    @Override
    public void onPause() {
        super.onPause();
        index = llm.findFirstVisibleItemPosition();
        View v = listInvoices.getChildAt(0);
        // top is the pixel offset of the first child below the list's top padding, or 0 when no
        // child is laid out.
        top = (v == null) ? 0 : (v.getTop() - listInvoices.getPaddingTop());
    }

    @Override
    protected void onResume() {
        super.onResume();
        mShimmerViewContainer.startShimmerAnimation();
        // Placeholders stay visible until setAdapter swaps them for the list or the empty message.
        ll_loading_placeholders.setVisibility(View.VISIBLE);
        listInvoices.setVisibility(View.GONE);
        getInvoice();
        bottomActionBar.setSelectedItem();


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public void getInvoice() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Resets offset and the list, loads the first page, and returns the key passed to
                // RequestWrapper.getDataByType.
                String type = getInvoicesFromDataBase(true);
                // check for network
                if (!invoiceType.equalsIgnoreCase("byCustomerId")) {
                    if (invoices == null || invoices.isEmpty()) {
                        if (MainApplication.isConnected) {
                            // The request is made only while the GetDataByCount service is
                            // running; otherwise the local result stands.
                            if (Utils.isMyServiceRunning(GetDataByCount.class)) {
                                GetAllBookingResponse getAllBookingResponse = RequestWrapper.getDataByType(type);
                                if (getAllBookingResponse != null) {
                                    if (getAllBookingResponse.getAuthrezed() != null) {
                                        if (getAllBookingResponse.getAuthrezed()) {
                                            GetAllBookingResponse.ResultAllBookingObject resultAllBookingObject = getAllBookingResponse.getResultAllBookingObject();
                                            if (resultAllBookingObject != null) {
                                                ArrayList<Booking> bookings = resultAllBookingObject.getBookings();
                                                if (bookings != null && bookings.size() > 0) {
                                                    Booking.saveBookings(bookings);
                                                }
                                            }
                                        }
                                    }
                                }

                                // Re-reads the first page so that rows saved by the request are
                                // included.
                                getInvoicesFromDataBase(true);
                            }
                        } else {

                            MsgWrapper.MsgInternetIsOfflineInvoices();
                        }
                    }
                }


                // The count is read after any save above, so it covers newly stored rows.
                getInvoiceFromDatabaseCount();

                // Loads further pages until the row saved in onPause is held again.
                while (index >= invoices.size() && offset < countFromDatabase) {
                    // Example: with index 90 and limit 40, the first page leaves the size at 40 at
                    // most. Queries at offsets 40 and 80 follow, and 90 is then within the loaded
                    // rows. The loop also ends once offset reaches the count, so a short table
                    // cannot make it spin.
                    getInvoicesFromDataBase(false);
                }

                // Views may change only on the UI thread, so this call posts the update there.
                setAdapter();

            }
        }).start();

    }

    private void getInvoiceFromDatabaseCount() {
        // Matches invoiceType against the same string resources, in the same order, as
        // getInvoicesFromDataBase. An unmatched type leaves the previous count in place.
        if (invoiceType.equalsIgnoreCase(getString(R.string.Invoice_AllInvoice))) {
            countFromDatabase = Invoice.getInvoicesCountByUser(MainApplication.getLoginUser());
        } else if (invoiceType.equalsIgnoreCase(getString(R.string.Invoice_Open))) {
            countFromDatabase = Invoice.getInvoiceCount(Invoice.InvoiceType.open);
        } else if (invoiceType.equalsIgnoreCase(getString(R.string.Invoice_Closed))) {
            countFromDatabase = Invoice.getInvoiceCount(Invoice.InvoiceType.closed);
        } else if (invoiceType.equalsIgnoreCase(getString(R.string.Invoice_Unpaid))) {
            countFromDatabase = Invoice.getUnpaidInvoicesCount(MainApplication.getLoginUser(), Invoice.InvoiceType.unpaid);
        } else if (invoiceType.equalsIgnoreCase(getString(R.string.Invoice_Overdue))) {
            countFromDatabase = Invoice.getInvoiceCount(Invoice.InvoiceType.overdue);
        }
        else if (invoiceType.equalsIgnoreCase(getString(R.string.Invoice_Void))) {
            countFromDatabase = Invoice.getInvoiceCount(Invoice.InvoiceType._void);
        } else if (invoiceType.equalsIgnoreCase("byCustomerId")) {
            countFromDatabase = Invoice.getInvoiceCount(MainApplication.getLoginUser(), customer_id);

        }
    }

    /**
     * Appends one page of at most limit rows for the current category. Any other type appends
     * nothing and returns an empty key, yet offset still advances.
     */
    private String getInvoicesFromDataBase(boolean isInitialCall) {
        String stringExtra = "";
        if (isInitialCall) {
            // An initial call starts over from the first row, so a later page cannot be mixed with
            // stale rows.
            offset = 0;
            invoices.clear();
        }
        if (invoiceType.equalsIgnoreCase(getString(R.string.Invoice_AllInvoice))) {
            invoices.addAll(Invoice.getInvoicesByUser(MainApplication.getLoginUser(), offset, limit));
            stringExtra = "all-invoices";
        } else if (invoiceType.equalsIgnoreCase(getString(R.string.Invoice_Open))) {
            invoices.addAll(Invoice.getInvoicesByType(MainApplication.getLoginUser(), Invoice.InvoiceType.open, offset, limit));
            stringExtra = "open-invoices";

        } else if (invoiceType.equalsIgnoreCase(getString(R.string.Invoice_Closed))) {
            invoices.addAll(Invoice.getInvoicesByType(MainApplication.getLoginUser(), Invoice.InvoiceType.closed, offset, limit));
            stringExtra = "closed-invoices";

        } else if (invoiceType.equalsIgnoreCase(getString(R.string.Invoice_Unpaid))) {
            invoices.addAll(Invoice.getUnpaidInvoices(MainApplication.getLoginUser(), Invoice.InvoiceType.unpaid, offset, limit));
            stringExtra = "unpaid-invoices";

        } else if (invoiceType.equalsIgnoreCase(getString(R.string.Invoice_Overdue))) {
            invoices.addAll(Invoice.getInvoicesByType(MainApplication.getLoginUser(), Invoice.InvoiceType.overdue, offset, limit));
            stringExtra = "overdue-invoices";

        }
        else if (invoiceType.equalsIgnoreCase(getString(R.string.Invoice_Void))) {
            invoices.addAll(Invoice.getInvoicesByType(MainApplication.getLoginUser(), Invoice.InvoiceType._void, offset, limit));
            stringExtra = "void-invoices";

        } else if (invoiceType.equalsIgnoreCase("byCustomerId")) {
            invoices.addAll(Invoice.getInvoicesByCustomer(MainApplication.getLoginUser(), customer_id, offset, limit));
            // The per-customer list reuses the all-invoices key, although getInvoice never sends a
            // request for this type.
            stringExtra = "all-invoices";

        }
        // offset moves by the full page even when fewer rows came back. Example: 25 rows returned
        // at offset 0 still leave offset at 40.
        offset = offset + limit;
        return stringExtra;
    }

    public void setAdapter() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mShimmerViewContainer.useDefaults();
                ll_loading_placeholders.setVisibility(View.GONE);
                listInvoices.setVisibility(View.VISIBLE);

                // With no rows, the list is hidden and the no-invoice message shows in its place.
                if (invoices == null || invoices.isEmpty()) {

                    LlNoDataFound.setVisibility(View.VISIBLE);
                    listInvoices.setVisibility(View.GONE);
                    tvNoDataFound.setText(getString(R.string.no_invoice));
                } else {

                    LlNoDataFound.setVisibility(View.GONE);
                    listInvoices.setVisibility(View.VISIBLE);
                    adapter.notifyDataSetChanged();
                }
                // Restores the position saved in onPause or reached by paging, through the layout
                // manager.
                if (index != -1)
                    llm.scrollToPosition(index);

            }
        });
    }

    /**
     * Same display switch as setAdapter, but run directly on the UI thread from the scroll
     * listener. It also hides the paging progress bar that the listener showed.
     */
    public void setAdapterLoading() {
        mShimmerViewContainer.useDefaults();
        ll_loading_placeholders.setVisibility(View.GONE);
        listInvoices.setVisibility(View.VISIBLE);

        if (invoices == null || invoices.isEmpty()) {

            LlNoDataFound.setVisibility(View.VISIBLE);
            listInvoices.setVisibility(View.GONE);
            tvNoDataFound.setText(getString(R.string.no_invoice));
        } else {

            LlNoDataFound.setVisibility(View.GONE);
            listInvoices.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
        if (index != -1)
            listInvoices.scrollToPosition(index);

        pb_loading.setVisibility(View.GONE);
    }
}
