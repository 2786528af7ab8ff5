/*
 * Lists the logged-in user's unapproved payments from the local database, 40 rows per page, in a
 * RecyclerView. Each resume reloads from the first page on a worker thread. If nothing is stored,
 * the device is online and the GetDataByCount service is running, "new-payments" are fetched,
 * saved and read again. Scrolling to the last fully visible row appends the next page while the
 * stored count is at least the offset. The payments list, offset and total count are shared by
 * these paths, and onPause saves a scroll position that setAdapter restores.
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

public class PaymentActivity extends BaseActivity {
    RecyclerView listPayments;
    Toolbar my_toolbar;
    BottomNavigation bottomActionBar;
    LinearLayout  textViewDataNotSynced, LlNoDataFound;
    public AllPaymentsRecyclerViewAdapter easyAdapter;

    /**
     * Total unapproved payments for the user, refreshed after each full reload. The scroll
     * listener compares it with offset to decide whether another page may exist.
     */
    private long countFromDataBase = 0;
    /**
     * Offset of the next page to read, advanced by 40 after each read.
     */
    private long offset = 0;
    ProgressBar  pb_loading;
    ShimmerFrameLayout mShimmerViewContainer;
    LinearLayoutManager llm;
    LinearLayout ll_loading_placeholders;
    /**
     * Saved scroll position: index is the adapter position to return to and top is that row's
     * pixel offset. -1 means nothing is saved yet.
     */
    int index = -1, top = -1;
    List<Payments> payments = new ArrayList<>();

    TextView tvBack,tvNoDataFound, ta_back;
    IconTextView taSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoices);
        listPayments = (RecyclerView) findViewById(R.id.list_invoices);
        my_toolbar = (Toolbar) findViewById(R.id.my_toolbar);

        bottomActionBar = (BottomNavigation) findViewById(R.id.bottom_nav);

        textViewDataNotSynced = (LinearLayout) findViewById(R.id.textViewDataNotSynced);
        tvBack = (TextView) findViewById(R.id.tv_back);

        pb_loading = (ProgressBar) findViewById(R.id.pb_loading);
        mShimmerViewContainer = (ShimmerFrameLayout) findViewById( R.id.shimmer_view_container );
        ll_loading_placeholders = (LinearLayout) findViewById( R.id.ll_loading_placeholders );
        LlNoDataFound = (LinearLayout) findViewById(R.id.ll_no_data_found);
        tvNoDataFound = (TextView) findViewById(R.id.tv_no_data_found);

        llm = new LinearLayoutManager(this);
        listPayments.setLayoutManager(llm);

        setSupportActionBar(my_toolbar);
        Utils.setHardwareAcceleratedON(getWindow());
        tvBack.setText(R.string.payments);
        ActionbarListener lActionbarListener = new ActionbarListener();
        ta_back = (TextView) findViewById(R.id.ta_back);
        taSearch = (IconTextView) findViewById(R.id.ta_search);
        ta_back.setOnClickListener(lActionbarListener);
        taSearch.setOnClickListener(lActionbarListener);


        listPayments.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int visibleItemPosition = llm.findLastCompletelyVisibleItemPosition();
                // For example, with 95 stored payments: after the first page offset is 40, so 95
                // >= 40 loads another and offset becomes 80. 95 >= 80 loads again and offset
                // becomes 120. After that, 95 < 120 stops further loads.
                if(visibleItemPosition == listPayments.getAdapter().getItemCount() - 1 && countFromDataBase >= offset){
                    pb_loading.setVisibility(View.VISIBLE);
                    getPaymentsFromDataBase(false);
                    // Remembers the bottom row so the rebuilt adapter in setAdapter scrolls back
                    // to it, using the last saved top offset.
                    index = visibleItemPosition;
                    setAdapter();
                    pb_loading.setVisibility(View.GONE);
                }
            }
        });

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause() {
        super.onPause();
        index = llm.findFirstVisibleItemPosition();

        View v = listPayments.getChildAt(0);
        // Offset of the first visible child from the list's top padding, or 0 when the list has no
        // children.
        top = (v == null) ? 0 : (v.getTop() - listPayments.getPaddingTop());

    }

    @Override
    protected void onResume() {
        super.onResume();
        mShimmerViewContainer.startShimmerAnimation();
        // Shimmer placeholders stay visible and the list stays hidden until setAdapter swaps them
        // on the UI thread.
        ll_loading_placeholders.setVisibility(View.VISIBLE);
        listPayments.setVisibility(View.GONE);

        getPayments();
        bottomActionBar.setSelectedItem();
    }

    public void getPayments(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                getPaymentsFromDataBase(true);
                // The server is consulted only when the local read finds nothing.
                if (payments == null || payments.isEmpty()) {
                    if (MainApplication.isConnected) {
                        if(Utils.isMyServiceRunning(GetDataByCount.class)) {
                            GetAllBookingResponse getAllBookingResponse = RequestWrapper.getDataByType("new-payments");
                            if (getAllBookingResponse != null && getAllBookingResponse.getAuthrezed()) {
                                GetAllBookingResponse.ResultAllBookingObject resultAllBookingObject = getAllBookingResponse.getResultAllBookingObject();
                                if (resultAllBookingObject != null) {
                                    ArrayList<Booking> bookings = resultAllBookingObject.getBookings();
                                    if (bookings != null && bookings.size() > 0) {
                                        Booking.saveBookings(bookings);
                                    }
                                }
                            }
                            getPaymentsFromDataBase(true);
                        }
                    } else {
                        MsgWrapper.MsgInternetIsOfflinePayments();

                    }
                }
                // Counted after any fetch, so it includes payments saved just now.
                countFromDataBase = Payments.getCountUnapprovedPaymentsByUser(MainApplication.getLoginUser());
                setAdapter();
            }
        }).start();
    }

    /**
     * With bCount true the list is cleared and read again from offset 0. With false the next 40
     * rows are appended; for example offset 40 adds the next rows and moves offset to 80.
     */
    private void getPaymentsFromDataBase(boolean bCount) {
        if (bCount) {
            offset = 0;
            payments.clear();
        }
        payments.addAll(Payments.getUnapprovedPaymentsByLimit(MainApplication.getLoginUser(), offset, 40));
        offset += 40;
    }
    public void setAdapter() {

        // Callers include the worker thread in getPayments, so all view changes are posted to the
        // UI thread.
        runOnUiThread(new Runnable() {
              @Override
              public void run() {
                  mShimmerViewContainer.useDefaults();
                  ll_loading_placeholders.setVisibility(View.GONE);
                  listPayments.setVisibility(View.VISIBLE);


                  if (payments != null && !payments.isEmpty()) {
                      listPayments.setVisibility(View.VISIBLE);
                      LlNoDataFound.setVisibility(View.GONE);
                      // A new adapter is built over the whole list on every call, including after
                      // each appended page.
                      easyAdapter = new AllPaymentsRecyclerViewAdapter(payments);
                      listPayments.setAdapter(easyAdapter);
                  } else {
                      listPayments.setVisibility(View.GONE);
                      LlNoDataFound.setVisibility(View.VISIBLE);
                  }

                  // Restores the position saved in onPause or by the scroll listener; skipped
                  // while index is still -1.
                  if (index != -1) llm.scrollToPositionWithOffset(index, top);
              }
          });
    }
}
