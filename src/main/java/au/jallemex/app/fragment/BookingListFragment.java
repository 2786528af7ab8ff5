/*
 * Shows one tab of the booking list, chosen by the "status" argument (upcoming, pending, or past
 * for any other value), and reads bookings from the local database ten rows at a time.
 * onViewCreated starts a background thread that counts the rows, reads the first page and builds
 * the summary cards. It asks the server for data when no local rows were found, then builds the
 * adapter on the UI thread. Later pages are read on a worker thread when the last row is fully
 * visible, and they are added on the UI thread. offset, bookings and sortGeneration are shared by
 * those threads and by onSortItemSelected, which restarts paging in a new order.
 */
package au.jallemex.app.fragment;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BottomBarBookingActivity;
import au.jallemex.app.adapter.BottomBarBookingRecyclerViewAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.GetAllBookingResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingDashboard;
import au.jallemex.app.interfaces.BookingHeaderSectionItem;
import au.jallemex.app.models.BookingListTopItem;
import au.jallemex.app.service.GetDataByCount;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

public class BookingListFragment extends Fragment {

    public boolean isSpinnerInitial;

    private RecyclerView recyclerView;
    private BottomBarBookingRecyclerViewAdapter mAdapter;
    /**
     * Summary cards above the list: a count card for each status whose total is above zero,
     * followed by a "header" item that every initial load adds.
     */
    private List<BookingListTopItem> bookingListTopItems = new ArrayList<>();
    /**
     * Rows for the adapter. loadBookings hands this same list object to it. While a scroll worker
     * reads a page, it swaps in a copy, so new rows reach this object only back on the UI thread.
     */
    private List<BookingHeaderSectionItem> bookings = new ArrayList<>();
    private LinearLayout ll_bookings, ll_loading_placeholders;
    private LinearLayout mtvNoBookings;
    private ShimmerFrameLayout mShimmerViewContainer;
    private ProgressBar pbLoading;
    /**
     * Row offset of the next page to read. Each read moves it on by limit whether or not a full
     * page came back, for example 0, then 10, then 20.
     */
    private long offset = 0;
    private long limit = 10;
    /**
     * Grows each time the sort order changes, so a page read for the previous order is not shown.
     */
    private int sortGeneration = 0;
    /**
     * Total rows for the current status. It is refreshed only when a read starts at offset 0, and
     * scroll paging continues while it is at least offset.
     */
    private long bookingCountsInDatabase;
    /**
     * Tab kind taken from the "status" argument. It falls back to "upcoming" only when the
     * arguments exist but lack the key.
     */
    private String status;
    public int prevSelection = 0;
    /**
     * Current sort label, compared with the date ascending and descending strings. Any label other
     * than the ascending one reads in descending order.
     */
    public String selectedItem;

    public BookingListFragment() {
        super();
        this.isSpinnerInitial = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bottom_bar_booking, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The load thread below rebuilds the cards, so cards from an earlier view are dropped
        // first.
        bookingListTopItems.clear();

        Bundle bundle = this.getArguments();

        if (bundle != null) {
            status = bundle.getString("status", "upcoming");
        }

        ll_bookings = view.findViewById(R.id.ll_bookings);
        recyclerView = view.findViewById(R.id.fragment_bottom_bar_booking_rvBookings);
        pbLoading = view.findViewById(R.id.fragment_bottom_bar_booking_pbLoading);

        mShimmerViewContainer = view.findViewById(R.id.shimmer_view_container);
        ll_loading_placeholders = view.findViewById(R.id.ll_loading_placeholders);

        final BottomBarBookingActivity activity = (BottomBarBookingActivity) getActivity();

        // Sorting starts in date-descending order. If no last activity is set, selectedItem keeps
        // its earlier value.
        if (MainApplication.sLastActivity != null) {
            selectedItem = MainApplication.sLastActivity.getString(R.string.date_descending_order_1);
        }

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            public void onScrolled(final RecyclerView recyclerView,
                                   int dx, int dy) {
                // Flattens the activity's tab bar while the list cannot scroll up (it is at the
                // top) and lifts it by 6dp once scrolled. Elevation exists only from Lollipop on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (activity != null) {
                        if (!recyclerView.canScrollVertically(-1)) {
                            activity.tlBookingStatus.setElevation(0);
                        } else {
                            activity.tlBookingStatus.setElevation(Utils.dpToPx(6));
                        }
                    }
                }

                // Load the next page once the last item is fully visible
                final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager != null) {
                    final int lastCompleteVisiblePosition = layoutManager.findLastCompletelyVisibleItemPosition();
                    if (recyclerView.getAdapter() != null && lastCompleteVisiblePosition == recyclerView.getAdapter().getItemCount() - 1) {

                        // Paging continues while the count is at least offset. With 25 rows, pages
                        // are read at offsets 10 and 20, and no further reads start once offset
                        // reaches 30.
                        if (bookingCountsInDatabase >= offset) {

                            pbLoading.setVisibility(View.VISIBLE);

                            // onScrolled can fire many times at the bottom and start several
                            // workers. The lock below runs them one at a time, and each reads the
                            // next offset.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Uses the same lock as getBookingsFromDatabase and
                                    // onSortItemSelected. The swap and restore of bookings both
                                    // happen inside it, so those methods never see the copy.
                                    synchronized (BookingListFragment.this) {
                                        final List<BookingHeaderSectionItem> shown = bookings;
                                        final int generation = sortGeneration;
                                        // Reads into a copy that starts with the shown rows. The
                                        // query still sees those rows, while the adapter's list
                                        // object is not touched off the UI thread.
                                        bookings = new ArrayList<>(shown);
                                        getBookingsFromDatabase();
                                        // The new rows are everything after the shown ones: 10
                                        // shown plus a page of 10 gives subList(10, 20).
                                        final List<BookingHeaderSectionItem> page = new ArrayList<>(bookings.subList(shown.size(), bookings.size()));
                                        bookings = shown;

                                        if (MainApplication.sLastActivity != null) {
                                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    synchronized (BookingListFragment.this) {
                                                        // A sort change in the meantime bumps sortGeneration
                                                        // and clears the list, so a page read in the old
                                                        // order is dropped.
                                                        if (generation == sortGeneration) {
                                                            bookings.addAll(page);
                                                        }
                                                    }
                                                    // Runs even when the page was dropped, so the
                                                    // progress bar is still hidden and the adapter
                                                    // refreshed.
                                                    loadBookingsScrolling(lastCompleteVisiblePosition);
                                                }
                                            });
                                        }
                                    }
                                }
                            }).start();
                        }
                    }
                }
            }
        });

        // The placeholder shimmer stays until the load thread's UI step hides it.
        mShimmerViewContainer.startShimmerAnimation();
        ll_loading_placeholders.setVisibility(View.VISIBLE);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Any value other than upcoming or pending is read as past.
                if (status.equalsIgnoreCase("upcoming")) {
                    try {
                        bookingCountsInDatabase = BookingDashboard.getUpcomingBookingDashBoardCount(MainApplication.getLoginUser());
                        // First page in descending order. bookings is passed in with the rows
                        // gathered so far.
                        List<BookingHeaderSectionItem> bookingHeaderSectionItems = BookingDashboard.getUpcomingBookingDashBoard(MainApplication.getLoginUser(), offset, limit, bookings, false);
                        bookings.addAll(bookingHeaderSectionItems);

                        // The key for the new-request total comes from a string resource, with the
                        // literal name as a fallback when no activity is available.
                        final String countNewRequests = MainApplication.sLastActivity != null ? MainApplication.sLastActivity.getString(R.string.countNewRequests) : "countNewRequests";
                        final String tabTitle = "New Booking Request";
                        // getTotalStatus returns the count as text. If it does not parse, the
                        // exception skips the remaining cards through the catch.
                        if (Integer.parseInt(Booking.getTotalStatus(countNewRequests, true)) > 0) {
                            BookingListTopItem bookingListTopItem = new BookingListTopItem();
                            bookingListTopItem.setStatus(tabTitle);

                            bookingListTopItem.setStatusCount(Booking.getTotalStatus(countNewRequests, true));
                            bookingListTopItem.setColor(ContextCompat.getColor(MainApplication.sContext, R.color.color_material_green_500));
                            bookingListTopItems.add(bookingListTopItem);
                        }

                        if (Integer.parseInt(Booking.getTotalStatus("AWAITING UPDATE", true)) > 0) {
                            BookingListTopItem bookingListTopItem = new BookingListTopItem();
                            bookingListTopItem.setStatus("Awaiting Update");
                            bookingListTopItem.setStatusCount(Booking.getTotalStatus("AWAITING UPDATE", true));
                            bookingListTopItem.setColor(ContextCompat.getColor(MainApplication.sContext, R.color.color_orange));
                            bookingListTopItems.add(bookingListTopItem);
                        }


                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else if (status.equalsIgnoreCase("pending")) {
                    try {
                        bookingCountsInDatabase = BookingDashboard.getPendingBookingDashBoardCount(MainApplication.getLoginUser());
                        // Today's pending bookings come before the first paged block.
                        List<BookingHeaderSectionItem> bookingHeaderSectionItems = BookingDashboard.getPendingBookingDashBoardToday(MainApplication.getLoginUser());
                        bookings.addAll(bookingHeaderSectionItems);

                        List<BookingHeaderSectionItem> bookingHeaderSectionItemsWithBlock = BookingDashboard.getPendingBookingDashBoard(MainApplication.getLoginUser(), offset, limit, bookings, false);
                        bookings.addAll(bookingHeaderSectionItemsWithBlock);

                        if (Integer.parseInt(Booking.getTotalStatus("AWaiting Approval", true)) > 0) {
                            BookingListTopItem bookingListTopItem = new BookingListTopItem();
                            bookingListTopItem.setStatus("Awaiting Approval");
                            bookingListTopItem.setStatusCount(Booking.getTotalStatus("AWaiting Approval", true));
                            bookingListTopItem.setColor(ContextCompat.getColor(MainApplication.sContext, R.color.color_orange));
                            bookingListTopItems.add(bookingListTopItem);
                        }


                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    bookingCountsInDatabase = BookingDashboard.getPastBookingDashBoardCount(MainApplication.getLoginUser());
                    List<BookingHeaderSectionItem> bookingHeaderSectionItems = BookingDashboard.getPastBookingDashBoard(MainApplication.getLoginUser(), offset, limit, false);
                    bookings.addAll(bookingHeaderSectionItems);
                }

                // The "header" item is added on every load, after any count cards.
                BookingListTopItem bookingListTopItem = new BookingListTopItem();
                bookingListTopItem.setStatus("header");
                bookingListTopItems.add(bookingListTopItem);

                // With no rows in the database, offset stays 0, so a later read still starts at
                // the first page and refreshes the count.
                if (bookingCountsInDatabase != 0) {
                    offset += limit;
                }

                // Runs on this worker thread and does nothing unless the list is still empty.
                getDataFromServer();

                // Without a last activity the UI step is skipped, so the shimmer stays and no
                // adapter is set.
                if (MainApplication.sLastActivity != null)
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mShimmerViewContainer.useDefaults();
                            ll_loading_placeholders.setVisibility(View.GONE);
                            mtvNoBookings = view.findViewById(R.id.fragment_bottom_bar_booking_mtvNoBookings);
                            recyclerView.setHasFixedSize(true);
                            // Until this runs, getLayoutManager returns null, so the scroll
                            // listener does not request pages.
                            RecyclerView.LayoutManager layoutManager = new WrapContentLinearLayoutManager(MainApplication.sContext);
                            recyclerView.setLayoutManager(layoutManager);
                            loadBookings();
                        }
                    });
            }
        }).start();
    }

    /**
     * Asks the server for this status only when no local rows were found, the device is connected
     * and the GetDataByCount service is running. Returned bookings are saved and then read back
     * through getBookingsFromDatabase. Any failure is logged and recorded, and the list stays as
     * it was.
     */
    private void getDataFromServer() {
        try {
            if (bookings == null || bookings.isEmpty()) {
                if (MainApplication.isConnected) {
                    if (Utils.isMyServiceRunning(GetDataByCount.class)) {
                        GetAllBookingResponse bookingResponse = RequestWrapper.getDataByType(status);
                        if (bookingResponse != null && bookingResponse.getAuthrezed()) {
                            GetAllBookingResponse.ResultAllBookingObject resultAllBookingObject = bookingResponse.getResultAllBookingObject();
                            if (resultAllBookingObject != null) {
                                // This local name hides the field, so the check and save below use
                                // the server's list.
                                ArrayList<Booking> bookings = resultAllBookingObject.getBookings();
                                if (bookings != null && bookings.size() > 0) {
                                    Booking.saveBookings(bookings);

                                    getBookingsFromDatabase();
                                }
                            }
                        }

                        getBookingsFromDatabase();
                    }
                } else {
                    // When offline, only a message is shown and the list stays empty.
                    MsgWrapper.MsgInternetIsOfflineBookings();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * synchronized stops the scroll threads and the initial load from sharing offset and bookings
     * at the same time. onSortItemSelected changes both under the same lock.
     */
    private synchronized void getBookingsFromDatabase() {
        try {
            // Reads ascending only when the label matches date ascending; any other label reads
            // descending. A null selectedItem throws here, and the catch leaves offset unchanged.
            boolean mIsByAsc = false;
            if (!selectedItem.equals(MainApplication.getContext().getString(R.string.date_descending_order_1))) {
                if (selectedItem.equals(MainApplication.getContext().getString(R.string.date_ascending_order_1))) {
                    mIsByAsc = true;
                }
            }

            if (status.equalsIgnoreCase("upcoming")) {
                bookings.addAll(BookingDashboard.getUpcomingBookingDashBoard(MainApplication.getLoginUser(), offset, limit, bookings, mIsByAsc));
                // The count is refreshed only for a first page, for example after a sort change
                // resets offset.
                if (offset == 0) {
                    bookingCountsInDatabase = BookingDashboard.getUpcomingBookingDashBoardCount(MainApplication.getLoginUser());
                }
            } else if (status.equalsIgnoreCase("pending")) {
                bookings.addAll(BookingDashboard.getPendingBookingDashBoard(MainApplication.getLoginUser(), offset, limit, bookings, mIsByAsc));
                if (offset == 0) {
                    bookingCountsInDatabase = BookingDashboard.getPendingBookingDashBoardCount(MainApplication.getLoginUser());
                }
            } else if (status.equalsIgnoreCase("past")) {
                bookings.addAll(BookingDashboard.getPastBookingDashBoard(MainApplication.getLoginUser(), offset, limit, mIsByAsc));
                if (offset == 0) {
                    bookingCountsInDatabase = BookingDashboard.getPastBookingDashBoardCount(MainApplication.getLoginUser());
                }
            }

            // Moves on even when fewer than limit rows came back or the status matched no branch.
            offset += limit;
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }


    /**
     * Layout manager that logs an IndexOutOfBoundsException thrown while laying out children
     * instead of letting it propagate. That layout pass is then skipped.
     */
    private class WrapContentLinearLayoutManager extends LinearLayoutManager {

        WrapContentLinearLayoutManager(Context context) {
            super(context);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
                Log.e("Error", "IndexOutOfBoundsException in RecyclerView happened");
            }
        }
    }


    /**
     * Refreshes the list after a scroll page. It notifies the adapter made in loadBookings and
     * scrolls back to the row that triggered the read, so the view does not jump. The progress bar
     * is hidden in every case, including after a dropped page.
     */
    private void loadBookingsScrolling(int lastCompleteVisiblePosition) {

        try {
            if (bookings.size() <= 0 && bookingListTopItems.size() <= 0) {
                recyclerView.setVisibility(View.GONE);
                mtvNoBookings.setVisibility(View.VISIBLE);
                ll_bookings.setVisibility(View.GONE);
            } else {
                mAdapter.notifyDataSetChanged();
                recyclerView.scrollToPosition(lastCompleteVisiblePosition);
            }
            pbLoading.setVisibility(View.GONE);
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Builds the adapter over the fragment's own two lists, so later appends only need
     * notifyDataSetChanged. mtvNoBookings must already be found, which the load thread's UI step
     * does just before calling this. The no-bookings view shows only when both lists are empty.
     */
    private void loadBookings() {
        try {
            ll_bookings.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
            mtvNoBookings.setVisibility(View.GONE);

            if (bookings.size() <= 0 && bookingListTopItems.size() <= 0) {
                ll_bookings.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
                mtvNoBookings.setVisibility(View.VISIBLE);
            } else {
                mAdapter = new BottomBarBookingRecyclerViewAdapter(bookings, bookingListTopItems, getActivity(), this);
                recyclerView.setAdapter(mAdapter);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Restarts paging in a new order on the calling thread. It bumps sortGeneration so a page in
     * flight is dropped, and it clears bookings in place so the adapter's list object stays the
     * same. It then reads the first page from offset 0, which also refreshes the count. Holding
     * the fragment lock keeps it from running between a scroll worker's swap and restore.
     */
    public synchronized void onSortItemSelected(String selectedItem) {
        try {
            this.selectedItem = selectedItem;
            sortGeneration++;
            bookings.clear();
            offset = 0;

            boolean mIsByAsc = false;
            // Uses the last activity's resources, unlike getBookingsFromDatabase. Ascending order
            // applies only for the exact ascending label.
            if (!selectedItem.equals(MainApplication.sLastActivity.getResources().getString(R.string.date_descending_order_1))) {
                if (selectedItem.equals(MainApplication.sLastActivity.getResources().getString(R.string.date_ascending_order_1))) {
                    mIsByAsc = true;
                }
            }

            if (status.equalsIgnoreCase("upcoming")) {
                bookings.addAll(BookingDashboard.getUpcomingBookingDashBoard(MainApplication.getLoginUser(), offset, limit, bookings, mIsByAsc));
                if (offset == 0) {
                    bookingCountsInDatabase = BookingDashboard.getUpcomingBookingDashBoardCount(MainApplication.getLoginUser());
                }
            } else if (status.equalsIgnoreCase("pending")) {
                bookings.addAll(BookingDashboard.getPendingBookingDashBoard(MainApplication.getLoginUser(), offset, limit, bookings, mIsByAsc));
                if (offset == 0) {
                    bookingCountsInDatabase = BookingDashboard.getPendingBookingDashBoardCount(MainApplication.getLoginUser());
                }
            } else if (status.equalsIgnoreCase("past")) {
                bookings.addAll(BookingDashboard.getPastBookingDashBoard(MainApplication.getLoginUser(), offset, limit, mIsByAsc));
                if (offset == 0) {
                    bookingCountsInDatabase = BookingDashboard.getPastBookingDashBoardCount(MainApplication.getLoginUser());
                }
            }
            // As in the initial load, offset stays 0 when there are no rows.
            if (bookingCountsInDatabase != 0) {
                offset += limit;
            }
            // The adapter must already exist, which means the initial load has finished. Otherwise
            // this throws, and the catch records the exception.
            mAdapter.notifyDataSetChanged();
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Nothing is reloaded on resume.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

}
