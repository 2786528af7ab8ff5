/*
 * Shows the signed-in user's bookings, filtered by the intent extras, as a paged list that is read
 * from the local database. The filter extras are read in onCreate, and afterViews wires up the
 * toolbar and scroll paging. getDataFromDataBase then counts and loads the first page on a
 * background thread and builds the adapter on the UI thread. Later pages come from
 * getAllDataFromDataBase, which appends to the same bookingHeaderSectionItemList while offset
 * advances by Limit. When the local count for the filter is zero, getDataByType may first pull
 * bookings from the server and save them. onPause and onResume save and restore the scroll
 * position through index and top.
 */
package au.jallemex.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.adapter.BottomBarBookingRecyclerViewAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.GetAllBookingResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingDashboard;
import au.jallemex.app.fontawesome.TextAwesome;
import au.jallemex.app.interfaces.BookingHeaderSectionItem;
import au.jallemex.app.service.GetDataByCount;
import au.jallemex.app.view.BottomNavigation;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

public class BookingActivity extends BaseActivity {

    /**
     * Created fresh on each full load in getDataFromDataBase; later pages only call
     * notifyDataSetChanged on it, because they append to the list it already holds.
     */
    public BottomBarBookingRecyclerViewAdapter adapter;
    RecyclerView list;
    boolean highlight_btm_bar = false;
    TextView tvBack;
    LinearLayout textViewDataNotSynced, llNoBookings;
    Toolbar my_toolbar;
    ShimmerFrameLayout mShimmerViewContainer;
    LinearLayout ll_loading_placeholders;
    ProgressBar pb_loading;
    LinearLayout todayBtn;
    LinearLayoutManager llm = new LinearLayoutManager(this);
    BottomNavigation bottomBar;
    TextAwesome taMenu;
    TextView taBack;
    LayoutInflater inflater;
    String bookingStatus, up_coming, allBookings;
    Booking.AcceptStatus bookingAcceptStatus;
    String Awaiting_Approval;
    String englishBookingStatus;
    LinearLayout bnSearch;
    /**
     * Saved scroll position, where -1 means nothing is saved. index is the adapter position and
     * top is the pixel offset of that row below the list's top padding.
     */
    private int index = -1, top = -1;
    /**
     * Number of rows requested from the database so far. It goes back to 0 on a full load and
     * grows by Limit after every page, so 0 also means the list has not been loaded yet.
     */
    private long offset = 0;
    private String booking_Status, Awaiting_Approval_value;
    private Booking.AcceptStatus booking_AcceptStatus;
    /**
     * Total matching bookings for the current filter. The scroll listener compares it with offset
     * to decide whether another page exists.
     */
    private int bookingCountsInDatabase = 0;
    /**
     * Shared by the loader threads, which replace it or append to it, and by the adapter, which
     * renders it on the UI thread.
     */
    private List<BookingHeaderSectionItem> bookingHeaderSectionItemList = new ArrayList();
    /**
     * API type slug sent to the server when the local database has no bookings for the filter.
     */
    private String type;
    /**
     * Page size. Each load moves offset forward by this amount.
     */
    private long Limit = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking);
        list = findViewById(R.id.list);
        tvBack = findViewById(R.id.tv_back);
        textViewDataNotSynced = findViewById(R.id.ll_data_not_synced);
        llNoBookings = findViewById(R.id.ll_no_bookings);
        my_toolbar = findViewById(R.id.my_toolbar);
        mShimmerViewContainer = findViewById(R.id.shimmer_view_container);
        ll_loading_placeholders = findViewById(R.id.ll_loading_placeholders);
        pb_loading = findViewById(R.id.pb_loading);
        todayBtn = findViewById(R.id.todayBtn);
        bottomBar = findViewById(R.id.bottom_nav);
        taMenu = findViewById(R.id.ta_menu);
        taBack = findViewById(R.id.ta_back);
        inflater = (LayoutInflater) MainApplication.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        // All extras are optional. Whichever filter is non-null picks the query later, checked in
        // the order accept status, booking status, awaiting approval, upcoming, then all bookings.
        if (getIntent() != null) {
            try {
                bookingStatus = getIntent().getStringExtra("bookingStatus");
                englishBookingStatus = getIntent().getStringExtra("englishBookingStatus");
                // A missing extra gives null here, which means the accept-status filter is not
                // used. The cast sits inside the try, so a value of the wrong type is only logged.
                bookingAcceptStatus = (Booking.AcceptStatus) getIntent().getSerializableExtra("bookingAcceptStatus");
                Awaiting_Approval = getIntent().getStringExtra("Awaiting_Approval");
                up_coming = getIntent().getStringExtra("up_coming");
                allBookings = getIntent().getStringExtra("allBookings");
                highlight_btm_bar = getIntent().getBooleanExtra("highlight_btm_bar", false);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Runs after the extras are read, because the header title and the menu-or-back choice
        // depend on bookingStatus.
        afterViews();
    }

    public void afterViews() {

        list.setLayoutManager(llm);
        setSupportActionBar(my_toolbar);

        Utils.setHardwareAcceleratedON(getWindow());

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        tvBack.setText(bookingStatus);

        // With no status filter the screen is the top-level bookings tab. It then shows the menu
        // icon, which opens HomesActivity, instead of a back arrow.
        if (bookingStatus != null) {
            tvBack.setText(bookingStatus);
        } else {
            tvBack.setText(R.string.home_tabs_bookings);
            taBack.setVisibility(View.GONE);
            taMenu.setVisibility(View.VISIBLE);
        }

        taMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent backToHome = new Intent(view.getContext(), HomesActivity.class);
                startActivity(backToHome);
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
            }
        });


        bnSearch = (LinearLayout) findViewById(R.id.btnsearch);
        bnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent searchx = new Intent(BookingActivity.this, SearchActivity.class);
                startActivity(searchx);
            }
        });

        taBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // The shimmer placeholders stay visible until the first page has been put into the list.
        mShimmerViewContainer.startShimmerAnimation();
        ll_loading_placeholders.setVisibility(View.VISIBLE);

        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // The toolbar casts a 6dp shadow only while the list can scroll further up, so it
                // looks flat at the top of the list.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (recyclerView.canScrollVertically(-1)) {
                        my_toolbar.setElevation(Utils.dpToPx(6));
                    } else {
                        my_toolbar.setElevation(0);
                    }
                }

                todayBtn.setVisibility(View.GONE);

                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Only a fully visible last row counts, so a partly shown final row does not
                // trigger paging.
                int lastVisiblePos = linearLayoutManager.findLastCompletelyVisibleItemPosition();

                //Check if the last item is completely visible
                if (lastVisiblePos == recyclerView.getAdapter().getItemCount() - 1) {
                    // Loads another page while the count is at least offset. For example, with 45
                    // bookings the loaded offsets go 20, 40, then 60, and paging stops once 45 >=
                    // 60 is false.
                    if (bookingCountsInDatabase >= offset && pb_loading.getVisibility() != View.VISIBLE) {
                        pb_loading.setVisibility(View.VISIBLE);
                        // Remembered so the list can be scrolled back to the old end row after
                        // notifyDataSetChanged.
                        index = lastVisiblePos;
                        getAllDataFromDataBase();
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause() {
        super.onPause();

        // Records the first visible row and its pixel offset so that onResume, or a reload, can
        // put the list back at the same place.
        index = llm.findFirstVisibleItemPosition();
        View v = list.getChildAt(0);
        top = (v == null) ? 0 : (v.getTop() - list.getPaddingTop());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before loading, because the loader threads post their UI work through this activity
        // reference.
        MainApplication.sLastActivity = BookingActivity.this;

        bottomBar.setSelectedItem();

        todayBtn.setVisibility(View.GONE);

        //If bookings list is not loaded yet ...
        if (offset == 0){
            getDataFromDataBase();
        }

        if (index != -1) {
            // Restores only positions inside the rows requested so far. A saved index past offset
            // is ignored.
            if (index < offset) {
                llm.scrollToPositionWithOffset(index, top);
            }
        }
        // A running GetDataByCount service is treated as a sync in progress, so the "data not
        // synced" banner is shown.
        if (Utils.isMyServiceRunning(GetDataByCount.class)) {
            textViewDataNotSynced.setVisibility(View.VISIBLE);
        } else {
            textViewDataNotSynced.setVisibility(View.GONE);

        }


    }

    /**
     * Retrieve Data from Database
     */
    public void getDataFromDataBase() {
        // Resets paging state and takes a snapshot of the awaiting-approval extra into the field
        // that the loaders check.
        bookingCountsInDatabase = 0;
        booking_Status = bookingStatus;
        booking_AcceptStatus = bookingAcceptStatus;
        Awaiting_Approval_value = Awaiting_Approval;

        offset = 0;

        mShimmerViewContainer.startShimmerAnimation();
        ll_loading_placeholders.setVisibility(View.VISIBLE);
        textViewDataNotSynced.setVisibility(View.GONE);
        list.setVisibility(View.VISIBLE);
        llNoBookings.setVisibility(View.GONE);

        try {
            if (allBookings != null) {
                setTvBack(allBookings);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        // The database and network work runs off the main thread. Only the adapter and visibility
        // changes are posted back to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    // Picks the title, counts the bookings and chooses the server slug for the
                    // filter, using the same order of checks as the loaders.
                    if (bookingAcceptStatus != null) {

                        // The unknown accept status is treated as the new booking-requests list,
                        // and any other accept status as the rejected list.
                        if (bookingAcceptStatus == Booking.AcceptStatus.unknown) {
                            setTvBack(getString(R.string.statustabs_bookingrequests));

                            bookingCountsInDatabase = BookingDashboard.getBookingsDateByBookingAcceptStatusCount(MainApplication.getLoginUser(), bookingAcceptStatus);
                            type = "new-requests";

                        } else {
                            setTvBack(getString(R.string.accept_status_list_rejected));

                            bookingCountsInDatabase = BookingDashboard.getBookingsDateByBookingAcceptStatusCount(MainApplication.getLoginUser(), bookingAcceptStatus);
                            type = "rejected";
                        }
                    } else if (bookingStatus != null) {
                        bookingCountsInDatabase = BookingDashboard.getBookingsDateBybookingStatusCount(MainApplication.getLoginUser(), englishBookingStatus);
                        type = getType(bookingStatus);
                    } else if (Awaiting_Approval_value != null) {
                        setTvBack(getString(R.string.awaitingApprovalString));

                        bookingCountsInDatabase = BookingDashboard.getBookingsByWaitingApproveCount(MainApplication.getLoginUser());
                        type = "awaiting-approval";
                    } else {
                        bookingCountsInDatabase = BookingDashboard.getBookingsUserDateCount(MainApplication.getLoginUser());
                        type = "all-bookings";
                    }

                    // Loads the first page into bookingHeaderSectionItemList, possibly after a
                    // server fetch.
                    getDataByType(type);


                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                //Displaying The Database in the Recycler View
                if (MainApplication.sLastActivity != null) {
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (bookingHeaderSectionItemList != null && !bookingHeaderSectionItemList.isEmpty()) {
                                    list.setVisibility(View.VISIBLE);
                                    // A fresh adapter is built over the shared list, so the later
                                    // page loads that append to that list show up through
                                    // notifyDataSetChanged.
                                    adapter = new BottomBarBookingRecyclerViewAdapter(bookingHeaderSectionItemList, new ArrayList<>(), BookingActivity.this, null);
                                    list.setAdapter(adapter);
                                } else {
                                    list.setVisibility(View.GONE);
                                    llNoBookings.setVisibility(View.VISIBLE);
                                }

                                // After a reload, moves back to the position saved in onPause or
                                // by paging.
                                if (index != -1) {
                                    llm.scrollToPositionWithOffset(index, top);
                                }

                                todayBtn.setVisibility(View.GONE);
                                mShimmerViewContainer.useDefaults();
                                ll_loading_placeholders.setVisibility(View.GONE);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        }).start();

    }

    /**
     * Loads the next page of bookings from the database
     */
    public void getAllDataFromDataBase() {

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    // Any failure is only logged. The UI update below still runs and hides the
                    // progress bar.
                    getNextBookingsFromDatabase();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        list.setVisibility(View.VISIBLE);
                        // The adapter was created over the same list object that
                        // getNextBookingsFromDatabase appends to, so a change notification is
                        // enough to show the new rows.
                        adapter.notifyDataSetChanged();

                        pb_loading.setVisibility(View.GONE);
                        if (index != -1) {
                            list.scrollToPosition(index);
                        }
                    }
                });
            }
        }).start();

    }

    /**
     * Can be called from any thread, because it posts to the UI thread. It also switches the
     * header into back-arrow mode. Nothing happens while no current activity is set.
     */
    public void setTvBack(final String title) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    taMenu.setVisibility(View.GONE);
                    taBack.setVisibility(View.VISIBLE);
                    tvBack.setText(title);
                }
            });
        }
    }

    public void getDataByType(String type) {
        // The server is called only when the local count for the filter is zero, the device is
        // online and GetDataByCount is running. A non-zero count always reads straight from the
        // database.
        if (bookingCountsInDatabase == 0) {
            if (MainApplication.isConnected) {
                if (Utils.isMyServiceRunning(GetDataByCount.class)) {
                    GetAllBookingResponse response = RequestWrapper.getDataByType(type);
                    // Bookings are saved only from an authorised, non-empty response, and the page
                    // is then re-read from the database so the list shows the stored rows.
                    if (response != null && response.getAuthrezed()) {
                        GetAllBookingResponse.ResultAllBookingObject resultAllBookingObject = response.getResultAllBookingObject();
                        if (resultAllBookingObject != null) {
                            ArrayList<Booking> bookingsFromResult = resultAllBookingObject.getBookings();
                            if (bookingsFromResult != null && bookingsFromResult.size() > 0) {
                                Booking.saveBookings(bookingsFromResult);
                            }
                        }
                    }
                    getBookingsFromDatabase();
                }
            } else {
                // With no connection and no local bookings, only the offline message is shown.
                MsgWrapper.MsgInternetIsOfflineBookings();
            }
        } else {
            getBookingsFromDatabase();
        }
    }

    /**
     * Loads the first page, at database offset 0, for the active filter. It also refreshes the
     * count so the paging check uses current numbers.
     */
    private void getBookingsFromDatabase() {
        if (bookingAcceptStatus != null) {

            bookingHeaderSectionItemList = BookingDashboard.getBookingDashboardByBookingAcceptStatus(MainApplication.getLoginUser(), bookingAcceptStatus, 0, bookingHeaderSectionItemList);

            if (bookingAcceptStatus == Booking.AcceptStatus.unknown) {

                bookingCountsInDatabase = BookingDashboard.getBookingsDateByBookingAcceptStatusCount(MainApplication.getLoginUser(), bookingAcceptStatus);
            } else {

                bookingCountsInDatabase = BookingDashboard.getBookingsDateByBookingAcceptStatusCount(MainApplication.getLoginUser(), bookingAcceptStatus);
            }

        } else if (bookingStatus != null) {

            bookingHeaderSectionItemList = BookingDashboard.getBookingDashBoardByBookingStatus(MainApplication.getLoginUser(), englishBookingStatus, 0, bookingHeaderSectionItemList);
            bookingCountsInDatabase = BookingDashboard.getBookingsDateBybookingStatusCount(MainApplication.getLoginUser(), englishBookingStatus);

        } else if (Awaiting_Approval_value != null) {

            bookingHeaderSectionItemList = BookingDashboard.getBookingDashboardByWaitingApprove(MainApplication.getLoginUser(), 0, bookingHeaderSectionItemList);
            bookingCountsInDatabase = BookingDashboard.getBookingsByWaitingApproveCount(MainApplication.getLoginUser());
        } else if (up_coming != null && up_coming.equalsIgnoreCase(getString(R.string.upcomingBookingsString))) {
            //for upcoming bookings
            bookingHeaderSectionItemList = BookingDashboard.getUpcomingBookingDashBoard(MainApplication.getLoginUser(), 0, Limit, bookingHeaderSectionItemList, false);

            if (bookingHeaderSectionItemList == null || bookingHeaderSectionItemList.size() == 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        llNoBookings.setVisibility(View.VISIBLE);
                    }
                });
            }
        } else {

            bookingHeaderSectionItemList = BookingDashboard.getBookingsUserDate(MainApplication.getLoginUser(), 0, bookingHeaderSectionItemList);
            bookingCountsInDatabase = BookingDashboard.getBookingsUserDateCount(MainApplication.getLoginUser());
        }
        // Moves offset past the first page, so it becomes 20 after a first load.
        offset = offset + Limit;

    }

    /**
     * Fetches the page that starts at the current offset for the same filter and appends it to the
     * shared list, so earlier rows stay in place.
     */
    private void getNextBookingsFromDatabase() {

        if (bookingAcceptStatus != null) {

            bookingHeaderSectionItemList.addAll(BookingDashboard.getBookingDashboardByBookingAcceptStatus(MainApplication.getLoginUser(), bookingAcceptStatus, offset, bookingHeaderSectionItemList));

        } else if (bookingStatus != null) {

            bookingHeaderSectionItemList.addAll(BookingDashboard.getBookingDashBoardByBookingStatus(MainApplication.getLoginUser(), englishBookingStatus, offset, bookingHeaderSectionItemList));
        } else if (Awaiting_Approval_value != null) {

            bookingHeaderSectionItemList.addAll(BookingDashboard.getBookingDashboardByWaitingApprove(MainApplication.getLoginUser(), offset, bookingHeaderSectionItemList));

        } else if (up_coming != null && up_coming.equalsIgnoreCase(getString(R.string.upcomingBookingsString))) {
            bookingHeaderSectionItemList.addAll(BookingDashboard.getUpcomingBookingDashBoard(MainApplication.getLoginUser(), offset, Limit, bookingHeaderSectionItemList, false));
        } else {

            bookingHeaderSectionItemList.addAll(BookingDashboard.getBookingsUserDate(MainApplication.getLoginUser(), offset, bookingHeaderSectionItemList));
        }
        // Moves offset to the start of the next page. For example, the second load reads from 20
        // and leaves offset at 40.
        offset = offset + Limit;

    }

    /**
     * Maps a status label to the API type slug by comparing it, ignoring case, with the localized
     * tab strings. A label that matches none of them gives an empty string, and a null argument
     * throws.
     */
    public String getType(String bookingStatus) {
        String type = "";
        if (bookingStatus.equalsIgnoreCase(getString(R.string.status_tabs_awaiting_update))) {
            type = "awaiting-update";
        } else if (bookingStatus.equalsIgnoreCase(getString(R.string.status_tabs_completed))) {
            type = "completed";
        } else if (bookingStatus.equalsIgnoreCase(getString(R.string.status_tabs_failed))) {
            type = "failed";
        } else if (bookingStatus.equalsIgnoreCase(getString(R.string.status_tabs_to_visit))) {
            type = "to-visit";
        } else if (bookingStatus.equalsIgnoreCase(getString(R.string.statustabs_todo))) {
            type = "to-do";
        } else if (bookingStatus.equalsIgnoreCase(getString(R.string.statustabs_tentative))) {
            type = "tentative";
        } else if (bookingStatus.equalsIgnoreCase(getString(R.string.statustabs_onhold))) {
            type = "on-hold";
        } else if (bookingStatus.equalsIgnoreCase(getString(R.string.statustabs_cancelled))) {
            type = "cancelled";
        } else if (bookingStatus.equalsIgnoreCase(getString(R.string.statustabs_quoted))) {
            type = "quoted";
        } else if (bookingStatus.equalsIgnoreCase(getString(R.string.statustabs_inprocess))) {
            type = "in-progress";
        }
        return type;
    }
}
