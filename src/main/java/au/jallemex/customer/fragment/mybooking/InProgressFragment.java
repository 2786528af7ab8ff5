/*
 * Lists the customer's in-progress bookings in a paged RecyclerView, with pull-to-refresh, search
 * filtering, four sort orders and a map view that marks each booking's location. getAllBooking
 * fetches one page on a background thread and, on the UI thread, adds it to allBookings.
 * setinprogressData then expands each booking into its BookingMultipleDays entries in mDataset,
 * sorts them through onSortItemSelected and copies them into mDatasetWithHeader, whose index 0
 * holds a "Header" placeholder row for the adapter. tempinprogressList keeps the last unfiltered
 * rows so filter can rebuild mDataset from them, and addMarker reads mDataset to place map
 * markers. The scroll listener drives paging through the shared loading, currentPage and
 * previousTotalItemCount fields, and setViewWithData must have run, creating list and mAdapter,
 * before any sort or data update touches them.
 */
package au.jallemex.customer.fragment.mybooking;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.fragment.WorkaroundMapFragment;
import au.jallemex.customer.activity.MenuItemsActivity;
import au.jallemex.customer.adapter.MyBookingAdapter;
import au.jallemex.customer.adapter.WindowInfoMarkerAdapter;
import au.jallemex.customer.fragment.menu.MyBookingFragment;
import au.jallemex.customer.interfaces.IOnBackPressedWithBooleanListener;
import au.jallemex.customer.response.CustomerGetAllBookingResponse;
import au.jallemex.app.Utils.CheckAndRequestPermission;
import au.jallemex.customer.utils.CustomerUtils;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Serves as its own map-ready callback, marker-click listener and back-press handler; the parent
 * MyBookingFragment receives it through setOnBackPressedFragment so that a back press can close
 * the map before leaving the screen.
 */
public class InProgressFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, IOnBackPressedWithBooleanListener {
    public View rootView;
    public RecyclerView list;
    /**
     * Error panel views, found once in onCreateView and filled by showErrorView when a load fails
     * while no bookings are held.
     */
    TextView tv_error_msg, tv_error_description;
    Button btn_try_again;
    ImageView img_error_icon;
    LinearLayout ll_error;
    public boolean isSearch;
    /**
     * Unfiltered copy of the rows from the last successful load; filter rebuilds mDataset from it,
     * and setinprogressData uses its old size as the scroll target after a later page.
     */
    private List<Serializable> tempinprogressList;
    /**
     * Every booking received so far across pages: page 1 replaces it and later pages append to it.
     * Whether it is empty decides whether a fetch starts and whether a failure shows the error
     * panel.
     */
    private ArrayList<Booking> allBookings;
    /**
     * Bookings of the most recent page response. getAllBooking resets it to an empty list as soon
     * as a request starts, so its size stays below 20 while a request is in flight and the scroll
     * listener will not ask for another page; a page of 20 or more re-enables paging.
     */
    private ArrayList<Booking> allBookingsTemp;
    /**
     * Scratch list reused by filter to hold one booking's services for each search term.
     */
    private ArrayList<BookingService> bookingServices;
    /**
     * Display rows in the current sort and filter order: BookingMultipleDays entries expanded from
     * allBookings, or the list passed in the fragment's arguments.
     */
    private ArrayList<Serializable> mDataset;
    /**
     * Adapter rows: a "Header" string at index 0 followed by mDataset, so row i shows
     * mDataset.get(i - 1). After the first build it is rewritten in place by sorting, filtering
     * and loading.
     */
    private ArrayList<Serializable> mDatasetWithHeader;
    private MyBookingAdapter mAdapter;
    private ProgressBar pbLoader;
    private ProgressBar pbLoadMore;
    private TextView tvBackToTop;
    private ViewGroup rlNoBooking;
    /**
     * Paging guard: true from the moment the end of the list is reached until the adapter's item
     * count grows past previousTotalItemCount, a refresh starts or a request fails.
     */
    private boolean loading = true;
    /**
     * Count of extra pages requested, starting at 0; the next request is for page currentPage + 1,
     * and a later-page response for any other page is dropped.
     */
    private int currentPage = 0;
    /**
     * Adapter item count recorded when loading was last cleared by growth; paging re-arms only
     * when the count exceeds it.
     */
    private int previousTotalItemCount = 0;
    private MenuItemsActivity menuItemsActivity = null;
    private SwipeRefreshLayout swipeBookingLayout;
    private WorkaroundMapFragment frag;
    private GoogleMap mGoogleMap;
    private ViewGroup map_layout;
    /**
     * Marker titles grouped by exact position, so bookings at the same coordinates share one info
     * window list; rebuilt on every addMarker call.
     */
    private HashMap<LatLng, ArrayList<String>> mMarkerDataHashMap;
    private WindowInfoMarkerAdapter windowInfoMarkerAdapter;
    public boolean isFilter = false;
    /**
     * Set once any marker has been added; together with two or more distinct positions it enables
     * fitting the camera to all markers.
     */
    private boolean isIncludedPoint = false;
    /**
     * The marker last drawn in the primary colour by a click; onMarkerClick redraws it gray before
     * highlighting the next one.
     */
    private Marker lastMarker;

    private ShimmerFrameLayout mShimmerViewContainer;
    private LinearLayout ll_loading_placeholders;
    /**
     * check is set to 1 before programmatic scrolls (back to top, after a later page, after
     * filtering) and reset to 0 in onResume.
     */
    public int check = 0, prevSelection = 0;
    /**
     * Label of the active sort option, compared against string resources in onSortItemSelected and
     * reapplied after each load and filter.
     */
    private String selectedItem;
    /**
     * Records the active sort branch: 0 date descending, 1 date ascending, 2 price ascending, 3
     * any other label.
     */
    int sortType = 0;
    public boolean isSortVisible = true;

    /**
     * Creates the lists up front so they are never null before the view exists; onViewCreated may
     * then replace mDataset with the arguments' booking list.
     */
    public InProgressFragment() {
        tempinprogressList = new ArrayList<>();
        allBookings = new ArrayList<>();
        allBookingsTemp = new ArrayList<>();
        bookingServices = new ArrayList<>();
        mDataset = new ArrayList<>();
        mDatasetWithHeader = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across view recreation, so the lookups run only on the first
        // inflation and later calls return the same hierarchy.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.customer_fragment_inprogress, container, false);
            ll_error = rootView.findViewById(R.id.ll_error);
            img_error_icon = rootView.findViewById(R.id.img_error_icon);
            tv_error_msg = rootView.findViewById(R.id.tv_error_msg);
            tv_error_description = rootView.findViewById(R.id.tv_error_description);
            btn_try_again = rootView.findViewById(R.id.btn_try_again);

            mShimmerViewContainer = rootView.findViewById(R.id.shimmer_view_container);
            ll_loading_placeholders = rootView.findViewById(R.id.ll_loading_placeholders);
            swipeBookingLayout = rootView.findViewById(R.id.swipe_booking_layout);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        try {
            this.rootView = rootView;
            // The default sort is the date-descending label; without a recorded activity the label
            // stays null.
            if (MainApplication.sLastActivity != null)
                selectedItem = MainApplication.sLastActivity.getResources().getString(R.string.date_descending_order_1);
            Bundle bundle = this.getArguments();
            // A "bookingList" argument seeds the rows shown before the first fetch completes; the
            // unchecked cast expects it to be an ArrayList.
            if (bundle != null)
                if (bundle.getSerializable("bookingList") != null)
                    mDataset = (ArrayList<Serializable>) bundle.getSerializable("bookingList");
            // Passing false leaves back-press registration to refresh(), which registers this
            // fragment with the parent.
            setViewWithData(false);
        } catch (Exception exp) {
            exp.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(exp);
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a MenuItemsActivity, since each response copies the allowed booking
        // statuses into it; any other context makes this cast throw.
        menuItemsActivity = (MenuItemsActivity) context;
    }

    @Override
    public void onResume() {
        super.onResume();
        check = 0;
        try {
            // The map fragment is looked up through the activity's fragment manager, so its
            // lifecycle calls are forwarded here by hand.
            if (frag != null)
                frag.onResume();
        } catch (Exception exp) {
            FirebaseCrashlytics.getInstance().recordException(exp);
            exp.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (frag != null)
                frag.onPause();
        } catch (Exception exp) {
            FirebaseCrashlytics.getInstance().recordException(exp);
            exp.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (frag != null)
                frag.onDestroy();
        } catch (NullPointerException npe) {
            // A NullPointerException is only logged, without a crash report; every other exception
            // is reported.
            Log.e("", "InProgressFragment NullPointerException");
        } catch (Exception exp) {
            FirebaseCrashlytics.getInstance().recordException(exp);
            exp.printStackTrace();
        }
    }

    /**
     * Binds views and listeners and installs a fresh adapter over a newly built header list; the
     * error panel's try-again button runs it again. isRegisterBackPress registers this fragment
     * with the parent for back presses.
     */
    public void setViewWithData(boolean isRegisterBackPress) {
        // Enables loading vector drawables from resources through the compat views.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        if (getParentFragment() != null) {
            MyBookingFragment myBookingFragment = (MyBookingFragment) getParentFragment();
            if (isRegisterBackPress)
                myBookingFragment.setOnBackPressedFragment(this);
        }
        list = (RecyclerView) rootView.findViewById(R.id.list);
        map_layout = rootView.findViewById(R.id.map_layout);
        // A new info window adapter is made on each call; addMarker installs it on the map.
        windowInfoMarkerAdapter = new WindowInfoMarkerAdapter(MainApplication.sLastActivity);

        rlNoBooking = rootView.findViewById(R.id.customer_fragment_inprogress_rlNoBooking);
        pbLoader = (ProgressBar) rootView.findViewById(R.id.customer_fragment_inprogress_pbLoader);
        pbLoadMore = (ProgressBar) rootView.findViewById(R.id.customer_fragment_inprogress_pbLoadMoreLoader);
        tvBackToTop = rootView.findViewById(R.id.customer_fragment_inprogress_tvBackToTop);
        CardView cardSwitchToList = rootView.findViewById(R.id.card_view_switch_to_list);

        tvBackToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets check before the programmatic scroll back to the first row.
                check = 1;
                list.smoothScrollToPosition(0);
            }
        });
        // A fetch starts only while no bookings are held, so a second call reuses earlier results
        // instead of reloading.
        if (allBookings.size() <= 0) {
            getAllBooking(1);
        }

        // Kept final because the scroll listener below reads positions from it.
        final LinearLayoutManager linearLayoutManagerinprogress = new LinearLayoutManager(MainApplication.sLastActivity, LinearLayoutManager.VERTICAL, false);
        list.setLayoutManager(linearLayoutManagerinprogress);
        if (MainApplication.sLastActivity != null)
            CustomerUtils.setHardwareAcceleratedON(MainApplication.sLastActivity.getWindow());
        // The header list is rebuilt over whatever mDataset holds now, argument data included, and
        // handed to a new adapter.
        mDatasetWithHeader = new ArrayList<>();
        mDatasetWithHeader.add("Header");
        mDatasetWithHeader.addAll(mDataset);
        // Lets the recycled pool keep one view-type 0 holder per row, e.g. 21 for the header plus
        // 20 bookings.
        list.getRecycledViewPool().setMaxRecycledViews(0, mDatasetWithHeader.size());
        mAdapter = new MyBookingAdapter(mDatasetWithHeader, MainApplication.sLastActivity, this);
        list.setAdapter(mAdapter);
        // The map is set up only when Play Services are available; otherwise frag and mGoogleMap
        // stay null and the map calls are skipped by their null checks.
        if (Utils.checkPlayServices()) {
            MapsInitializer.initialize(MainApplication.sLastActivity);
            iniMap();
        }

        swipeBookingLayout.setColorSchemeColors(ContextCompat.getColor(MainApplication.sContext, R.color.colorPrimary));
        swipeBookingLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A connected refresh empties every row, installs a new adapter over a header-only
                // list and resets paging before fetching page 1.
                if (MainApplication.isConnected) {
                    mDataset.clear();
                    allBookings.clear();
                    mDatasetWithHeader = new ArrayList<>();
                    mDatasetWithHeader.add("Header");
                    mDatasetWithHeader.addAll(mDataset);
                    mAdapter.notifyDataSetChanged();
                    list.getRecycledViewPool().setMaxRecycledViews(0, mDatasetWithHeader.size());
                    mAdapter = new MyBookingAdapter(mDatasetWithHeader, MainApplication.sLastActivity, InProgressFragment.this);
                    list.setAdapter(mAdapter);
                    // Paging starts over, so the next scroll-triggered request is page 2 again.
                    currentPage = 0;
                    loading = false;
                    previousTotalItemCount = 0;
                    getAllBooking(1);
                } else {
                    // Offline: the placeholders, load-more spinner and list are hidden and the
                    // no-connection panel replaces them.
                    try {
                        mShimmerViewContainer.useDefaults();
                        ll_loading_placeholders.setVisibility(View.GONE);
                        pbLoadMore.setVisibility(View.GONE);
                        swipeBookingLayout.setVisibility(View.GONE);
                        swipeBookingLayout.setRefreshing(false);
                    } catch (Exception exp) {
                        exp.printStackTrace();
                    }
                    showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_no_connection_gray_64dp, null), MainApplication.sLastActivity.getString(R.string.No_Connection), MainApplication.sLastActivity.getString(R.string.check_internet_connection_and_click_try_again));
                    // No page was requested, so the page counter stays as it is and paging is
                    // only re-armed.
                    loading = false;
                }
            }
        });

        // Leaves the map and restores the list, the activity's make-booking layout, the parent's
        // tabs and the activity toolbar.
        cardSwitchToList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    map_layout.setVisibility(View.GONE);
                    swipeBookingLayout.setVisibility(View.VISIBLE);

                    if (MainApplication.sLastActivity instanceof MenuItemsActivity)
                        ((MenuItemsActivity) MainApplication.sLastActivity).setMakeBookingLayoutVisibility(true);

                    if (getParentFragment() != null) {
                        ((MyBookingFragment) getParentFragment()).tabLayout.setVisibility(View.VISIBLE);
                        if (getParentFragment().getActivity() != null) {
                            getParentFragment().getActivity().findViewById(R.id.ll_toolbar).setVisibility(View.VISIBLE);
                        }
                    }
                } catch (Exception exp) {
                    exp.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(exp);
                }
            }
        });

        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                try {
                    // The back-to-top link shows once the first fully visible row is at position 5
                    // or later; -1, meaning no row is fully visible, leaves it as it is.
                    if (linearLayoutManagerinprogress.findFirstCompletelyVisibleItemPosition() >= 0) {
                        if (linearLayoutManagerinprogress.findFirstCompletelyVisibleItemPosition() >= 5) {
                            tvBackToTop.setVisibility(View.VISIBLE);
                        } else {
                            tvBackToTop.setVisibility(View.GONE);
                        }
                    }
                    // Reaching the last adapter row while not loading asks for the next page, but
                    // only when the last page held at least 20 bookings; e.g. with currentPage 0
                    // it becomes 1 and page 2 is requested. loading is set either way, so after a
                    // short last page no more requests are made until the count grows or a refresh
                    // resets paging.
                    int totalItemCount = linearLayoutManagerinprogress.getItemCount();
                    // -1 from the layout manager is mapped to 0, so with only the header row
                    // (count 1) the end of the list is still detected.
                    int lastVisibleItem = linearLayoutManagerinprogress.findLastVisibleItemPosition() >= 0 ? linearLayoutManagerinprogress.findLastVisibleItemPosition() : 0;
                    if (lastVisibleItem == totalItemCount - 1) {
                        if (!loading) {
                            if (allBookingsTemp.size() >= 20) {
                                currentPage++;
                                getAllBooking(currentPage + 1);
                            }
                            loading = true;
                        }
                    }
                    // Clears loading once new rows have arrived, e.g. the count rising from 21 to
                    // 41, and records that count as the new baseline.
                    if (loading && totalItemCount > previousTotalItemCount) {
                        loading = false;
                        previousTotalItemCount = totalItemCount;
                    }

                    // On API 21 and later the parent's tab shadow is hidden while row 0 is fully
                    // visible and shown once the list has scrolled past it.
                    if (linearLayoutManagerinprogress.findFirstCompletelyVisibleItemPosition() == 0) {
                        if (Build.VERSION.SDK_INT >= 21) {
                            if (getParentFragment() != null) {
                                ((MyBookingFragment) getParentFragment()).setTabShadow(false);
                            }
                        }
                    } else if (linearLayoutManagerinprogress.findFirstCompletelyVisibleItemPosition() >= 0) {
                        if (Build.VERSION.SDK_INT >= 21) {
                            if (getParentFragment() != null) {
                                ((MyBookingFragment) getParentFragment()).setTabShadow(true);
                            }
                        }
                    }
                    // findLastCompletelyVisibleItemPosition is zero-based, so the last row sits at
                    // getItemCount() - 1. Otherwise the else branch applies.
                    if (linearLayoutManagerinprogress.findLastCompletelyVisibleItemPosition() == list.getAdapter().getItemCount() - 1) {
                        // Tells the activity whether the last row is fully visible, which sets the
                        // make-booking layout's background.
                        if (MainApplication.sLastActivity instanceof MenuItemsActivity)
                            ((MenuItemsActivity) MainApplication.sLastActivity).setMakeBookingLayoutBackgroundColor(true);
                    } else if (linearLayoutManagerinprogress.findLastCompletelyVisibleItemPosition() >= 0) {
                        if (MainApplication.sLastActivity instanceof MenuItemsActivity)
                            ((MenuItemsActivity) MainApplication.sLastActivity).setMakeBookingLayoutBackgroundColor(false);
                    }
                } catch (Exception exp) {
                    exp.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(exp);
                }
            }
        });
    }

    /**
     * Sorts mDataset by start date ascending in place, reading getBooking_start from a Booking and
     * getDateStart from a BookingMultipleDays so mixed rows compare. Any other pair compares
     * equal, and because Collections.sort is stable, rows that compare equal keep their current
     * order.
     */
    public void sortBasedOnDateMethod() {
        try {
            Collections.sort(mDataset, new Comparator<Serializable>() {
                @Override
                public int compare(Serializable o1, Serializable o2) {
                    if (o1 instanceof Booking && o2 instanceof Booking)
                        return ((Booking) o1).getBooking_start().compareTo(((Booking) o2).getBooking_start());
                    else if (o1 instanceof Booking && o2 instanceof BookingMultipleDays)
                        return ((Booking) o1).getBooking_start().compareTo(((BookingMultipleDays) o2).getDateStart());
                    else if (o1 instanceof BookingMultipleDays && o2 instanceof Booking)
                        return ((BookingMultipleDays) o1).getDateStart().compareTo(((Booking) o2).getBooking_start());
                    else if (o1 instanceof BookingMultipleDays && o2 instanceof BookingMultipleDays)
                        return ((BookingMultipleDays) o1).getDateStart().compareTo(((BookingMultipleDays) o2).getDateStart());
                    else
                        return 0;
                }
            });
        } catch (Exception exp) {
            exp.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(exp);
        }
    }

    /**
     * Sorts mDataset by quote ascending with Float.compare; a BookingMultipleDays uses its parent
     * booking's quote, so all days of one booking tie and, the sort being stable, keep their
     * existing relative order.
     */
    public void sortBasedOnPriceMethod() {
        try {
            Collections.sort(mDataset, new Comparator<Serializable>() {
                @Override
                public int compare(Serializable o1, Serializable o2) {
                    if (o1 instanceof Booking && o2 instanceof Booking)
                        return Float.compare(((Booking) o1).getQoute(), ((Booking) o2).getQoute());
                    else if (o1 instanceof Booking && o2 instanceof BookingMultipleDays)
                        return Float.compare(((Booking) o1).getQoute(), ((BookingMultipleDays) o2).getBooking().getQoute());
                    else if (o1 instanceof BookingMultipleDays && o2 instanceof Booking)
                        return Float.compare(((BookingMultipleDays) o1).getBooking().getQoute(), ((Booking) o2).getQoute());
                    else if (o1 instanceof BookingMultipleDays && o2 instanceof BookingMultipleDays)
                        return Float.compare(((BookingMultipleDays) o1).getBooking().getQoute(), ((BookingMultipleDays) o2).getBooking().getQoute());
                    else
                        return 0;
                }
            });
        } catch (Exception exp) {
            exp.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(exp);
        }
    }

    /**
     * Finds the map fragment through the activity's fragment manager and requests the map;
     * onMapReady follows asynchronously.
     */
    private void iniMap() {
        try {
            frag = (WorkaroundMapFragment) MainApplication.sLastActivity.getFragmentManager().findFragmentById(R.id.inprogress_booking_map_fragment);
            if (frag != null)
                frag.getMapAsync(this);
        } catch (Exception exp) {
            exp.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(exp);
        }
    }

    /**
     * Redraws every marker from mDataset. Only BookingMultipleDays rows get one, placed at the
     * parent booking's coordinates and titled with its booking number and address on two lines.
     */
    private void addMarker() {
        try {
            if (mGoogleMap != null) {
                // Clearing the map removes the earlier markers, so the grouping map and lastMarker
                // are reset with it.
                mGoogleMap.clear();
                mMarkerDataHashMap = new HashMap<>();
                lastMarker = null;
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (int i = 0; i < mDataset.size(); i++) {
                    if (mDataset.get(i) != null && mDataset.get(i) instanceof BookingMultipleDays) {
                        LatLng customerLatLng = new LatLng(((BookingMultipleDays) mDataset.get(i)).getBooking().getLat(), ((BookingMultipleDays) mDataset.get(i)).getBooking().getLon());
                        MarkerOptions markerOptions = new MarkerOptions();
                        String address = getAddress(((BookingMultipleDays) mDataset.get(i)).getBooking());
                        markerOptions.title(((BookingMultipleDays) mDataset.get(i)).getBooking().getBooking_num() + "\n" + address);
                        markerOptions.snippet(getResources().getString(R.string.app_name));
                        markerOptions.position(customerLatLng);
                        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(Utils.getMarkerBitmapFromView(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_666))));
                        // With a single row the camera moves to it at zoom 10, and its marker is
                        // kept as lastMarker.
                        if (mDataset.size() == 1 && mDataset.get(0) instanceof BookingMultipleDays)
                            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(customerLatLng, 10), 1, null);
                        Marker mMarker = mGoogleMap.addMarker(markerOptions);
                        builder.include(customerLatLng);
                        isIncludedPoint = true;
                        if (mDataset.size() == 1 && mDataset.get(0) instanceof BookingMultipleDays)
                            lastMarker = mMarker;
                        // Rows at the same position add their title to one list; e.g. two days of
                        // one booking give two markers but a single key holding both titles.
                        if (mMarkerDataHashMap.containsKey(customerLatLng)) {
                            mMarkerDataHashMap.get(customerLatLng).add(mMarker.getTitle());
                        } else {
                            ArrayList<String> markers = new ArrayList<>();
                            markers.add(mMarker.getTitle());
                            mMarkerDataHashMap.put(customerLatLng, markers);
                        }
                    }
                }
                // The info window adapter and click listener are set after the markers, on every
                // redraw.
                mGoogleMap.setInfoWindowAdapter(windowInfoMarkerAdapter);
                mGoogleMap.setOnMarkerClickListener(this);
                try {
                    // Bounds fitting runs only for two or more distinct positions and waits until
                    // the map has loaded, since newLatLngBounds needs the map's size; 150 is the
                    // padding in pixels.
                    if (isIncludedPoint && mMarkerDataHashMap.size() > 1) {
                        final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 150);
                        mGoogleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                            @Override
                            public void onMapLoaded() {
                                try {
                                    mGoogleMap.animateCamera(cu);
                                } catch (Exception exp) {
                                    exp.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }

    }

    /**
     * Stores the map, enables its controls and gestures, and draws markers for the rows held so
     * far; switchToMap draws them again later.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        try {
            this.mGoogleMap = googleMap;
            googleMap.getUiSettings().setZoomControlsEnabled(true);
            googleMap.getUiSettings().setCompassEnabled(true);
            googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            googleMap.getUiSettings().setIndoorLevelPickerEnabled(true);
            googleMap.getUiSettings().setMapToolbarEnabled(true);
            googleMap.getUiSettings().setZoomGesturesEnabled(true);
            googleMap.getUiSettings().setScrollGesturesEnabled(true);
            googleMap.getUiSettings().setTiltGesturesEnabled(true);
            googleMap.getUiSettings().setRotateGesturesEnabled(true);
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            googleMap.getUiSettings().isCompassEnabled();
            googleMap.getUiSettings().isZoomControlsEnabled();
            addMarker();
        } catch (Exception exp) {
            exp.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(exp);
        }

    }

    /**
     * Highlights the tapped marker and toggles its info window. Returning true marks the click as
     * handled, also after an exception; the false returned after hiding an open window lets the
     * map apply its default handling.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        try {
            if (lastMarker != null)
                lastMarker.setIcon(BitmapDescriptorFactory.fromBitmap(Utils.getMarkerBitmapFromView(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_666))));
            lastMarker = marker;
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(Utils.getMarkerBitmapFromView(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary))));
            if (marker.isInfoWindowShown()) {
                marker.hideInfoWindow();
                return false;
            } else {
                // Attaches every title at the marker's exact position as its tag, for the info
                // window adapter to list.
                for (Map.Entry<LatLng, ArrayList<String>> entry : mMarkerDataHashMap.entrySet()) {
                    if (entry.getKey().equals(marker.getPosition())) {
                        marker.setTag(entry.getValue());
                        break;
                    }
                }
                marker.showInfoWindow();
            }
        } catch (Exception exp) {
            exp.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(exp);
        }

        return true;
    }

    /**
     * Formats the address as unit/number street when a non-blank unit is set, e.g. unit "3",
     * number "12", street "King St" gives "3/12 King St", and otherwise "12 King St". A null
     * booking is reported and "" is returned.
     */
    private String getAddress(Booking _booking) {
        String _address = "";
        try {
            if (_booking.getUnit_lot_number() != null && !_booking.getUnit_lot_number().trim().equalsIgnoreCase("")) {
                _address = _booking.getUnit_lot_number() + "/" + _booking.getStreet_number() + " " + _booking.getStreet_address();
            } else {
                _address = _booking.getStreet_number() + " " + _booking.getStreet_address();
            }
        } catch (Exception exp) {
            exp.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(exp);
        }
        return _address;
    }

    /**
     * Rebuilds mDataset from tempinprogressList for the given search terms, reapplies the current
     * sort and copies the rows into the adapter list. An empty term list restores every row.
     */
    public void filter(List<String> bookingSearchList) {
        isFilter = true;
        try {
            if (mDataset != null) {
                mDataset.clear();

                if (bookingSearchList.size() == 0) {
                    if (tempinprogressList != null)
                        mDataset.addAll(tempinprogressList);
                } else {
                    // A Booking matches when any term is a case-insensitive substring of its
                    // booking number or of any service name, e.g. "AB12" matches "ab123"; the
                    // contains checks keep it from being added twice.
                    for (final Serializable serializable : tempinprogressList) {
                        if (serializable instanceof Booking) {
                            Booking inprogressModel = (Booking) serializable;
                            for (String searchStr : bookingSearchList) {
                                String searchStrLowerCase = searchStr.toLowerCase(Locale.getDefault());
                                final String bookingNum = inprogressModel.getBooking_num().toLowerCase(Locale.getDefault());
                                if (bookingNum.contains(searchStrLowerCase)) {
                                    if (!mDataset.contains(inprogressModel))
                                        mDataset.add(inprogressModel);
                                } else {
                                    // bookingServices is a shared scratch list, cleared for each
                                    // term before this booking's services are copied into it.
                                    bookingServices.clear();
                                    if (inprogressModel.getBookingService() != null) {
                                        bookingServices.addAll(inprogressModel.getBookingService());
                                        for (BookingService bookingService : bookingServices) {
                                            if (bookingService.getService_name().toLowerCase(Locale.getDefault()).contains(searchStrLowerCase)) {
                                                if (!mDataset.contains(inprogressModel))
                                                    mDataset.add(inprogressModel);
                                            }
                                        }
                                    }
                                }

                            }
                        } else if (serializable instanceof BookingMultipleDays) {
                            // A BookingMultipleDays matches on its parent's booking number only,
                            // and the break adds it once even when several terms match.
                            BookingMultipleDays inprogressModel = (BookingMultipleDays) serializable;
                            for (String searchStr : bookingSearchList) {
                                String searchStrLowerCase = searchStr.toLowerCase(Locale.getDefault());
                                final String bookingNum = inprogressModel.getBooking().getBooking_num().toLowerCase(Locale.getDefault());
                                if (bookingNum.contains(searchStrLowerCase)) {
                                    mDataset.add(inprogressModel);
                                    break;
                                }
                            }
                        }
                    }
                }

                // Sorting reorders mDataset and already rewrites the adapter list; the copy below
                // repeats that for the filtered rows.
                onSortItemSelected(selectedItem);
                check = 1;
                if (mAdapter != null) {
                    // Copies the rows into positions 1 to n of the adapter list and trims the
                    // tail; e.g. with 6 entries before and 3 rows now, indices 1 to 3 are set and
                    // index 4 is removed twice, leaving 4 entries.
                    for (int i = 1; i < mDataset.size() + 1; i++) {
                        if (i < mDatasetWithHeader.size())
                            mDatasetWithHeader.set(i, mDataset.get(i - 1));
                        else
                            mDatasetWithHeader.add(i, mDataset.get(i - 1));
                    }
                    int mDatasetWithHeaderSize = mDatasetWithHeader.size();
                    if (mDatasetWithHeader.size() > mDataset.size() + 1) {
                        for (int i = mDataset.size() + 1; i < mDatasetWithHeaderSize; i++) {
                            mDatasetWithHeader.remove(mDataset.size() + 1);
                        }
                    }
                    list.getRecycledViewPool().setMaxRecycledViews(0, mDatasetWithHeader.size());
                    // Rows were overwritten, appended and trimmed in place, so the whole list is
                    // refreshed.
                    mAdapter.notifyDataSetChanged();
                } else {
                    for (int i = 1; i < mDataset.size() + 1; i++) {
                        if (i < mDatasetWithHeader.size())
                            mDatasetWithHeader.set(i, mDataset.get(i - 1));
                        else
                            mDatasetWithHeader.add(i, mDataset.get(i - 1));
                    }
                    int mDatasetWithHeaderSize = mDatasetWithHeader.size();
                    if (mDatasetWithHeader.size() > mDataset.size() + 1) {
                        for (int i = mDataset.size() + 1; i < mDatasetWithHeaderSize; i++) {
                            mDatasetWithHeader.remove(mDataset.size() + 1);
                        }
                    }
                    list.getRecycledViewPool().setMaxRecycledViews(0, mDatasetWithHeader.size());
                    mAdapter.notifyItemRangeRemoved(mDataset.size() + 1, mDatasetWithHeaderSize);
                    mAdapter.notifyItemRangeChanged(1, mDatasetWithHeader.size());
                }
            }
        } catch (Exception exp) {
            FirebaseCrashlytics.getInstance().recordException(exp);
            exp.printStackTrace();
        }
    }

    /**
     * Registers this fragment with the parent for back presses, starts a page-1 fetch if nothing
     * is held and passes the held bookings to the parent. The fetch is asynchronous, so the parent
     * gets the current list now and the loaded one when the response arrives.
     */
    public void refresh() {
        try {
            if (getParentFragment() != null) {
                ((MyBookingFragment) getParentFragment()).setOnBackPressedFragment(this);
            }
            if (allBookings.size() <= 0) {
                getAllBooking(1);
            }
            if (getParentFragment() != null)
                ((MyBookingFragment) getParentFragment()).setBookingList(allBookings, 1);
        } catch (Exception exp) {
            exp.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(exp);
        }
    }

    /**
     * Expands bookings into display rows: each BookingMultipleDays of every booking is linked back
     * to its Booking and added to a new mDataset, so a booking without such entries adds no row.
     */
    private void setinprogressData(ArrayList<Booking> bookings, int page_number) {
        try {
            mDataset = new ArrayList<>();

            List<BookingMultipleDays> bookingMultipleDays = new ArrayList<>();
            for (int i = 0; i < bookings.size(); i++) {
                // The scratch list is cleared per booking, so only that booking's entries are
                // linked to it.
                bookingMultipleDays.clear();
                if (bookings.get(i).getBookingMultipleDays() != null) {
                    bookingMultipleDays.addAll(bookings.get(i).getBookingMultipleDays());
                }
                for (int j = 0; j < bookingMultipleDays.size(); j++) {
                    bookingMultipleDays.get(j).setBooking(bookings.get(i));
                    mDataset.add(bookingMultipleDays.get(j));
                }
            }
            // With rows present: sort, copy into the adapter list, show the list and keep the rows
            // in tempinprogressList for filtering.
            if (mDataset != null && mDataset.size() > 0) {
                onSortItemSelected(selectedItem);
                for (int i = 1; i < mDataset.size() + 1; i++) {
                    if (i < mDatasetWithHeader.size())
                        mDatasetWithHeader.set(i, mDataset.get(i - 1));
                    else
                        mDatasetWithHeader.add(i, mDataset.get(i - 1));
                }
                int mDatasetWithHeaderSize = mDatasetWithHeader.size();
                if (mDatasetWithHeader.size() > mDataset.size() + 1) {
                    for (int i = mDataset.size() + 1; i < mDatasetWithHeaderSize; i++) {
                        mDatasetWithHeader.remove(mDataset.size() + 1);
                    }
                }
                list.getRecycledViewPool().setMaxRecycledViews(0, mDatasetWithHeader.size());
                mAdapter.notifyDataSetChanged();

                rlNoBooking.setVisibility(View.GONE);
                list.setVisibility(View.VISIBLE);
                // The row count before this load becomes the scroll target after a later page;
                // e.g. 20 old rows and 35 now scrolls to position 20, the last old row, since the
                // header holds position 0.
                int previousRowCount = tempinprogressList.size();
                tempinprogressList.clear();
                tempinprogressList.addAll(mDataset);

                if (page_number > 1) {
                    check = 1;
                    list.scrollToPosition(previousRowCount);
                }
            } else {
                // No rows: the placeholders stop and the no-booking panel replaces the list.
                mShimmerViewContainer.useDefaults();
                ll_loading_placeholders.setVisibility(View.GONE);
                rlNoBooking.setVisibility(View.VISIBLE);
                list.setVisibility(View.GONE);
            }
        } catch (Exception exp) {
            exp.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(exp);
        }
    }

    /**
     * Consumes the back press only while the map is showing, switching back to the list;
     * otherwise, or on an exception, it returns false so the caller handles the press.
     */
    @Override
    public boolean onBackPressedWithBoolean() {
        boolean isBackPressConsumed = false;
        try {
            if (map_layout.getVisibility() == View.VISIBLE) {
                isBackPressConsumed = true;
                map_layout.setVisibility(View.GONE);
                swipeBookingLayout.setVisibility(View.VISIBLE);
                if (MainApplication.sLastActivity instanceof MenuItemsActivity)
                    ((MenuItemsActivity) MainApplication.sLastActivity).setMakeBookingLayoutVisibility(true);
            } else {
                isBackPressConsumed = false;
            }
        } catch (Exception exp) {
            exp.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(exp);
        }
        return isBackPressConsumed;
    }

    /**
     * Fetches the in-progress bookings for the given page.
     *
     * @param page_number page to request, starting at 1
     */
    public void getAllBooking(final int page_number) {
        // The request runs on a new thread, and every view change is posted to the UI thread
        // through the last recorded activity.
        if (list != null)
            list.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (MainApplication.isConnected) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Page 1 shows shimmer placeholders; later pages show the
                                    // load-more spinner instead.
                                    if (page_number == 1) {
                                        mShimmerViewContainer.startShimmerAnimation();
                                        ll_loading_placeholders.setVisibility(View.VISIBLE);
                                        if (rlNoBooking != null)
                                            rlNoBooking.setVisibility(View.GONE);
                                    } else {
                                        if (pbLoader != null)
                                            pbLoadMore.setVisibility(View.VISIBLE);
                                    }
                                } catch (Exception exp) {
                                    exp.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(exp);
                                }
                            }
                        });
                        // Emptying the last-page list here keeps its size below 20 while the
                        // request runs, which stops the scroll listener from asking again.
                        allBookingsTemp = new ArrayList<>();
                        // Credentials come from the CUSTOMER_SETTING preferences, defaulting to an
                        // empty access code and customer id 0; the request blocks this thread.
                        SharedPreferences sharedPreferences = MainApplication.sLastActivity.getSharedPreferences("CUSTOMER_SETTING", 0);
                        String access_code = sharedPreferences.getString("access_code", "");
                        int customer_id = sharedPreferences.getInt("customer_id", 0);
                        CustomerGetAllBookingResponse customerGetAllBookingResponse = RequestWrapper.getCustomerBookingsByStatus(String.valueOf(page_number), access_code, String.valueOf(customer_id), "inprogress");
                        if (MainApplication.sLastActivity != null) {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        mShimmerViewContainer.useDefaults();
                                        ll_loading_placeholders.setVisibility(View.GONE);
                                        pbLoadMore.setVisibility(View.GONE);
                                    } catch (Exception exp) {
                                        exp.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(exp);
                                    }
                                }
                            });
                        }
                        // A null response counts as a server error; a response without a result
                        // list shows the bookings already held again.
                        if (customerGetAllBookingResponse != null) {
                            final CustomerGetAllBookingResponse.CustomerResultOfAllBookingsOut resultAllBookingObject = customerGetAllBookingResponse.getResult();
                            if (resultAllBookingObject != null && resultAllBookingObject.getResult() != null) {
                                final ArrayList<Booking> pageBookings = resultAllBookingObject.getResult();
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Page 1 replaces the held bookings and later pages
                                            // append to them. The full list is then rebuilt into
                                            // rows each time. A later page that no longer follows
                                            // the page counter, e.g. after a refresh, is dropped.
                                            if (page_number > 1 && currentPage + 1 != page_number)
                                                return;
                                            allBookingsTemp = pageBookings;
                                            if (page_number == 1)
                                                allBookings.clear();
                                            if (allBookingsTemp != null) {

                                                allBookings.addAll(allBookingsTemp);
                                                // The activity's allowed statuses are replaced only
                                                // when the response carries them.
                                                if (menuItemsActivity != null) {
                                                    if (resultAllBookingObject.getAllowedBookingStatus() != null) {
                                                        menuItemsActivity.allowedBookingStatus.clear();
                                                        menuItemsActivity.allowedBookingStatus.addAll(resultAllBookingObject.getAllowedBookingStatus());
                                                    }
                                                }
                                                if (getParentFragment() != null)
                                                    ((MyBookingFragment) getParentFragment()).setBookingList(allBookings, 1);
                                                setinprogressData(allBookings, page_number);
                                            }
                                        } catch (Exception exp) {
                                            exp.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(exp);
                                        }
                                    }
                                });
                            } else {
                                allBookingsTemp = new ArrayList<>();
                                if (MainApplication.sLastActivity != null) {
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // Without a result list the allowed statuses are
                                                // emptied and the held bookings are shown again, so
                                                // an empty first load ends on the no-booking panel.
                                                if (menuItemsActivity != null) {
                                                    menuItemsActivity.allowedBookingStatus.clear();
                                                    menuItemsActivity.allowedBookingStatus.addAll(new ArrayList<>());
                                                }
                                                if (getParentFragment() != null)
                                                    ((MyBookingFragment) getParentFragment()).setBookingList(allBookings, 1);
                                                setinprogressData(allBookings, page_number);
                                            } catch (Exception exp) {
                                                exp.printStackTrace();
                                                FirebaseCrashlytics.getInstance().recordException(exp);
                                            }
                                        }
                                    });
                                }
                            }
                        } else {
                            // Failure re-arms paging and undoes the scroll listener's increment,
                            // e.g. currentPage 1 for page 2 goes back to 0. The error panel
                            // appears only when no bookings are held; otherwise the existing rows
                            // stay.
                            loading = false;
                            currentPage--;
                            if (allBookings.size() <= 0) {
                                showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_server_error_gray_64dp, null), MainApplication.sLastActivity.getString(R.string.Server_error), MainApplication.sLastActivity.getString(R.string.try_again_later));
                            }
                        }
                    } else {
                        if (MainApplication.sLastActivity != null) {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        mShimmerViewContainer.useDefaults();
                                        ll_loading_placeholders.setVisibility(View.GONE);
                                        pbLoadMore.setVisibility(View.GONE);
                                    } catch (Exception exp) {
                                        exp.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(exp);
                                    }
                                }
                            });
                        }
                        // Offline takes the same rollback, with the no-connection panel when
                        // nothing is held.
                        loading = false;
                        currentPage--;
                        if (allBookings.size() <= 0) {
                            showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_no_connection_gray_64dp, null), MainApplication.sLastActivity.getString(R.string.No_Connection), MainApplication.sLastActivity.getString(R.string.check_internet_connection_and_click_try_again));
                        }
                    }
                } catch (Exception exp) {
                    // An exception anywhere in the request takes the same rollback and shows the
                    // server-error panel when nothing is held.
                    FirebaseCrashlytics.getInstance().recordException(exp);
                    exp.printStackTrace();
                    loading = false;
                    currentPage--;
                    if (allBookings.size() <= 0) {
                        if (MainApplication.sLastActivity != null)
                            showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_server_error_gray_64dp, null), MainApplication.sLastActivity.getString(R.string.Server_error), MainApplication.sLastActivity.getString(R.string.try_again_later));
                    }
                }
                // Runs after every outcome to stop the pull-to-refresh spinner.
                if (MainApplication.sLastActivity != null) {
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                //stopping swipe refresh
                                if (swipeBookingLayout != null)
                                    swipeBookingLayout.setRefreshing(false);
                            } catch (Exception exp) {
                                exp.printStackTrace();
                            }
                        }
                    });
                }
            }
        }).start();

    }

    /**
     * Shows the map in place of the list, turns on the my-location layer or asks for location
     * permission on API 23 and later, hides the parent's search view, shows its tabs and the
     * toolbar, and redraws markers for the current, possibly filtered, rows.
     */
    public void switchToMap() {
        try {
            map_layout.setVisibility(View.VISIBLE);
            swipeBookingLayout.setVisibility(View.GONE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Without permission the request goes through this fragment, so its result arrives
                // in onRequestPermissionsResult.
                if (CheckAndRequestPermission.hasLocationPermission()) {
                    if (mGoogleMap != null)
                        mGoogleMap.setMyLocationEnabled(true);
                } else
                    CheckAndRequestPermission.requestLocationPermissionFromFragment(this);
            } else if (mGoogleMap != null)
                mGoogleMap.setMyLocationEnabled(true);

            if (MainApplication.sLastActivity instanceof MenuItemsActivity)
                ((MenuItemsActivity) MainApplication.sLastActivity).setMakeBookingLayoutVisibility(false);

            if (getParentFragment() != null) {
                ((MyBookingFragment) getParentFragment()).floatingSearchView.setVisibility(View.GONE);
                ((MyBookingFragment) getParentFragment()).tabLayout.setVisibility(View.VISIBLE);
                if (getParentFragment().getActivity() != null) {
                    getParentFragment().getActivity().findViewById(R.id.ll_toolbar).setVisibility(View.VISIBLE);
                }
            }

            addMarker();
        } catch (Exception exp) {
            FirebaseCrashlytics.getInstance().recordException(exp);
            exp.printStackTrace();
        }
    }

    public void showHideSortView(boolean isShown) {
    }

    /**
     * Applies the sort matching item, rewrites the adapter list in place and notifies the adapter.
     * The label is stored first, so later loads reapply it; a null item throws in equals, which is
     * reported, and no sort is applied.
     */
    public void onSortItemSelected(String item) {
        try {
            selectedItem = item;
            if (item.equals(MainApplication.getContext().getResources().getString(R.string.date_descending_order_1))) {
                sortBasedOnDateMethod();
                Collections.reverse(mDataset);
                for (int i = 1; i < mDataset.size() + 1; i++) {
                    if (i < mDatasetWithHeader.size())
                        mDatasetWithHeader.set(i, mDataset.get(i - 1));
                    else
                        mDatasetWithHeader.add(i, mDataset.get(i - 1));
                }
                int mDatasetWithHeaderSize = mDatasetWithHeader.size();
                if (mDatasetWithHeader.size() > mDataset.size() + 1) {
                    for (int i = mDataset.size() + 1; i < mDatasetWithHeaderSize; i++) {
                        mDatasetWithHeader.remove(mDataset.size() + 1);
                    }
                }
                list.getRecycledViewPool().setMaxRecycledViews(0, mDatasetWithHeader.size());
                // Removal is notified from the first stale position for the number of trimmed
                // rows; e.g. 6 entries before and 3 rows now notifies 2 removed from position 4.
                mAdapter.notifyItemRangeRemoved(mDataset.size() + 1, mDatasetWithHeaderSize - mDataset.size() - 1);
                mAdapter.notifyItemRangeChanged(1, mDataset.size());
                sortType = 0;
            } else if (item.equals(MainApplication.sLastActivity.getResources().getString(R.string.date_ascending_order_1))) {
                sortBasedOnDateMethod();
                for (int i = 1; i < mDataset.size() + 1; i++) {
                    if (i < mDatasetWithHeader.size())
                        mDatasetWithHeader.set(i, mDataset.get(i - 1));
                    else
                        mDatasetWithHeader.add(i, mDataset.get(i - 1));
                }
                int mDatasetWithHeaderSize = mDatasetWithHeader.size();
                if (mDatasetWithHeader.size() > mDataset.size() + 1) {
                    for (int i = mDataset.size() + 1; i < mDatasetWithHeaderSize; i++) {
                        mDatasetWithHeader.remove(mDataset.size() + 1);
                    }
                }
                list.getRecycledViewPool().setMaxRecycledViews(0, mDatasetWithHeader.size());
                mAdapter.notifyItemRangeRemoved(mDataset.size() + 1, mDatasetWithHeaderSize - mDataset.size() - 1);
                mAdapter.notifyItemRangeChanged(1, mDatasetWithHeader.size());
                sortType = 1;
            } else if (item.equals(MainApplication.sLastActivity.getResources().getString(R.string.price_ascending_order_1))) {
                sortBasedOnPriceMethod();
                for (int i = 1; i < mDataset.size() + 1; i++) {
                    if (i < mDatasetWithHeader.size())
                        mDatasetWithHeader.set(i, mDataset.get(i - 1));
                    else
                        mDatasetWithHeader.add(i, mDataset.get(i - 1));
                }
                int mDatasetWithHeaderSize = mDatasetWithHeader.size();
                if (mDatasetWithHeader.size() > mDataset.size() + 1) {
                    for (int i = mDataset.size() + 1; i < mDatasetWithHeaderSize; i++) {
                        mDatasetWithHeader.remove(mDataset.size() + 1);
                    }
                }
                list.getRecycledViewPool().setMaxRecycledViews(0, mDatasetWithHeader.size());
                mAdapter.notifyItemRangeRemoved(mDataset.size() + 1, mDatasetWithHeaderSize - mDataset.size() - 1);
                mAdapter.notifyItemRangeChanged(1, mDatasetWithHeader.size());
                sortType = 2;
            } else {
                // Any other label, price descending included, sorts by price ascending and then
                // reverses.
                sortBasedOnPriceMethod();
                Collections.reverse(mDataset);
                for (int i = 1; i < mDataset.size() + 1; i++) {
                    if (i < mDatasetWithHeader.size())
                        mDatasetWithHeader.set(i, mDataset.get(i - 1));
                    else
                        mDatasetWithHeader.add(i, mDataset.get(i - 1));
                }
                int mDatasetWithHeaderSize = mDatasetWithHeader.size();
                if (mDatasetWithHeader.size() > mDataset.size() + 1) {
                    for (int i = mDataset.size() + 1; i < mDatasetWithHeaderSize; i++) {
                        mDatasetWithHeader.remove(mDataset.size() + 1);
                    }
                }
                list.getRecycledViewPool().setMaxRecycledViews(0, mDatasetWithHeader.size());
                mAdapter.notifyItemRangeRemoved(mDataset.size() + 1, mDatasetWithHeaderSize - mDataset.size() - 1);
                mAdapter.notifyItemRangeChanged(1, mDatasetWithHeader.size());
                sortType = 3;
            }
        } catch (Exception exp) {
            FirebaseCrashlytics.getInstance().recordException(exp);
            exp.printStackTrace();
        }
    }

    /**
     * Posts to the UI thread, so the request thread can call it; hides the list and shows the
     * panel with the given icon and texts.
     */
    private void showErrorView(final Drawable icon, final String error_title, final String error_description) {
        if (MainApplication.sLastActivity != null)
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        swipeBookingLayout.setVisibility(View.GONE);
                        ll_error.setVisibility(View.VISIBLE);
                        img_error_icon.setImageDrawable(icon);
                        tv_error_msg.setText(error_title);
                        tv_error_description.setText(error_description);
                        btn_try_again.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Try again acts only when connected: it restores the list and
                                // reruns setViewWithData, which fetches page 1 again while no
                                // bookings are held.
                                if (MainApplication.isConnected) {
                                    ll_error.setVisibility(View.GONE);
                                    swipeBookingLayout.setVisibility(View.VISIBLE);
                                    setViewWithData(false);
                                }
                            }
                        });

                    } catch (Exception exp) {
                        exp.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(exp);
                    }
                }
            });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // location permission request
            case 3:
                if (!CheckAndRequestPermission.isFoundPermissionDenied(grantResults)) {
                    // On grant, enables my-location once the map with id
                    // inprogress_booking_map_fragment is ready.
                    frag = (WorkaroundMapFragment) MainApplication.sLastActivity.getFragmentManager().findFragmentById(R.id.inprogress_booking_map_fragment);
                    if (frag != null)
                        frag.getMapAsync(new OnMapReadyCallback() {
                            @Override
                            public void onMapReady(GoogleMap googleMap) {
                                mGoogleMap = googleMap;
                                mGoogleMap.setMyLocationEnabled(true);
                            }
                        });
                } else {
                    // On denial with never-ask-again chosen, a dialog with a settings action is
                    // shown; a plain denial does nothing.
                    if (CheckAndRequestPermission.isNeverAskSelected(permissions, MainApplication.sLastActivity)) {
                        CheckAndRequestPermission.requestPermissionWithSettingsActionDialog(MainApplication.sLastActivity, MainApplication.sLastActivity.getString(R.string.msgWrapper_grant_location_access_click_on_setting));
                    }
                }
                break;
        }
    }
}
