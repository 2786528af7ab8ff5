/*
 * Shows the customer's upcoming bookings as a paged, sortable, searchable list with a map view as
 * an alternative, hosted either in a parent booking fragment or in the menu activity.
 * getAllBooking fetches one server page on a worker thread, and its UI-thread callbacks append
 * that page to allBookings and call setUpcomingData, which turns each booking's day entries into
 * the rows in mDataset. onSortItemSelected and filter reorder or narrow mDataset and copy it
 * behind a fixed header row into mDatasetWithHeader, the list the adapter was built with. The
 * scroll listener asks for the next page when the last row shows, using currentPage, loading and
 * the size of the last page held in allBookingsTemp. switchToMap and the map callbacks draw a
 * marker for each day entry in mDataset, and the back-press handler returns from the map to the
 * list.
 */
package au.jallemex.customer.fragment.mybooking;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.BookingStatusCountResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.db.table.BookingStatusCount;
import au.jallemex.app.fragment.WorkaroundMapFragment;
import au.jallemex.customer.activity.MenuItemsActivity;
import au.jallemex.customer.activity.MenuItemsAsBookingActivity;
import au.jallemex.customer.adapter.MyBookingAdapter;
import au.jallemex.customer.adapter.WindowInfoMarkerAdapter;
import au.jallemex.customer.fragment.menu.MyBookingFragment;
import au.jallemex.customer.interfaces.IOnBackPressedWithBooleanListener;
import au.jallemex.customer.response.CustomerGetAllBookingResponse;
import au.jallemex.app.Utils.CheckAndRequestPermission;
import au.jallemex.customer.utils.CustomerSharedPreferenceConstant;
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

public class UpcomingFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, IOnBackPressedWithBooleanListener {

    /**
     * Set when a map callback delivers the map and null until then, so addMarker and switchToMap
     * check it before use.
     */
    private GoogleMap mGoogleMap;
    private WorkaroundMapFragment frag;
    /**
     * Marker currently drawn in the highlight colour, or the only marker when the list has a
     * single day entry; onMarkerClick repaints it grey before highlighting the next one.
     */
    private Marker lastMarker;
    /**
     * Marker titles grouped by exact position and rebuilt on each addMarker call; entries at the
     * same coordinates share one list, which onMarkerClick sets as the clicked marker's tag.
     */
    private HashMap<LatLng, ArrayList<String>> mMarkerDataHashMap;
    private WindowInfoMarkerAdapter windowInfoMarkerAdapter;

    private MenuItemsActivity menuItemsActivity = null;
    /**
     * Count and colour from the first entry of the status-count response, filled only on page-1
     * loads; a count above zero keeps the list visible even when there are no rows.
     */
    public int to_schedule_count;
    public String to_schedule_color;
    /**
     * Unfiltered snapshot of the rows last built by setUpcomingData; filter always searches this
     * list rather than mDataset, so a new search does not narrow the previous result.
     */
    private List<Serializable> tempUpcomingList = new ArrayList<>();
    /**
     * Every booking loaded so far across pages, in server order; a page-1 load clears it before
     * appending.
     */
    private ArrayList<Booking> allBookings = new ArrayList<>();
    /**
     * Bookings from the most recent page request only; its size decides whether another page is
     * requested (20 or more) and where the newest rows begin in setUpcomingData.
     */
    private ArrayList<Booking> allBookingsTemp = new ArrayList<>();
    /**
     * Scratch list that filter reuses for one booking's services at a time.
     */
    private ArrayList<BookingService> bookingServices = new ArrayList<>();
    /**
     * Rows currently shown, without the header; they are sorted and may be filtered.
     */
    private ArrayList<Serializable> mDataset = new ArrayList<>();
    /**
     * Rows bound to the adapter: index 0 holds a header placeholder and index i holds mDataset row
     * i - 1.
     */
    private ArrayList<Serializable> mDatasetWithHeader = new ArrayList<>();
    private MyBookingAdapter mAdapter;

    public RecyclerView list;
    public View rootView;
    /**
     * Zero-based counter of pages loaded after the first; the server page requested is currentPage
     * + 1, and a failed request steps it back by one.
     */
    private int currentPage = 0;
    /**
     * Item count recorded when the last load finished; loading is cleared only once the adapter
     * count grows beyond it.
     */
    private int previousTotalItemCount = 0;
    /**
     * Stops the scroll listener from requesting more pages until new rows arrive or a request
     * fails.
     */
    private boolean loading = true;

    LinearLayout ll_error;
    ImageView img_error_icon;
    TextView tv_error_msg, tv_error_description;
    Button btn_try_again;
    SwipeRefreshLayout swipe_booking_layout;
    private ViewGroup map_layout, rlNoBooking;
    private TextView tvBackToTop;

    public boolean isFilter = false;                            //Tells the filter method is run or not
    private boolean isIncludedPoint = false;
    public int check = 0;                                       //Not allowing auto scroll
    public int prevSelection = 0;

    /**
     * When true, the scroll listener requests no further pages.
     */
    public boolean isSearch;
    private ProgressBar pbLoadMore;
    /**
     * Code of the order last applied: 0 date descending, 1 date ascending, 2 price ascending, 3
     * price descending.
     */
    int sortType = 0;
    private ShimmerFrameLayout mShimmerViewContainer;
    private LinearLayout ll_loading_placeholders;

    /**
     * Read from the CUSTOMER_SETTING preferences in setViewWithData and sent with every booking
     * and status request.
     */
    String accessToken;
    int customerId;

    public boolean isSortVisible = true;

    public UpcomingFragment() {
    }

    /**
     * Inflates the layout only on the first call and returns the cached root on later calls, so
     * the same view tree and the field references found here are reused when the view is created
     * again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.customer_fragment_upcoming, container, false);

            ll_error = rootView.findViewById(R.id.ll_error);
            img_error_icon = rootView.findViewById(R.id.img_error_icon);
            tv_error_msg = rootView.findViewById(R.id.tv_error_msg);
            tv_error_description = rootView.findViewById(R.id.tv_error_description);
            btn_try_again = rootView.findViewById(R.id.btn_try_again);
            mShimmerViewContainer = rootView.findViewById(R.id.shimmer_view_container);
            ll_loading_placeholders = rootView.findViewById(R.id.ll_loading_placeholders);
            swipe_booking_layout = rootView.findViewById(R.id.swipe_booking_layout);
        }
        return rootView;
    }

    /**
     * Sets the default sort to date descending, takes any initial rows passed under the
     * bookingList argument, and builds the list; without arguments mDataset keeps its current
     * contents.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        if (MainApplication.sLastActivity != null) {
            selectedItem = MainApplication.sLastActivity.getResources().getString(R.string.date_descending_order_1);
        }

        Bundle args = getArguments();

        if (args != null) {
            mDataset = (ArrayList<Serializable>) args.getSerializable("bookingList");
        }
        setViewWithData(false);
    }

    /**
     * The host must be a MenuItemsActivity, because any other host throws ClassCastException here;
     * the reference is used later to update the drawer name and the allowed booking statuses.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        menuItemsActivity = (MenuItemsActivity) context;
    }

    /**
     * Resets the auto-scroll guard and forwards the resume to the map fragment, which is held by
     * the activity's framework fragment manager and not by this fragment's child manager.
     */
    @Override
    public void onResume() {
        super.onResume();
        check = 0;
        try {
            if (frag != null)
                frag.onResume();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Forwards the pause to the map fragment; a failure is reported to Crashlytics and otherwise
     * ignored.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            if (frag != null)
                frag.onPause();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Forwards the destroy to the map fragment; a NullPointerException is only logged, and other
     * failures are reported to Crashlytics.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (frag != null)
                frag.onDestroy();
        } catch (NullPointerException e) {
            Log.e("", "UpcomingFragment NullPointerException");
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }


    /**
     * Wires the list, the map and the refresh controls, and starts the first load when nothing has
     * been fetched yet; every call rebuilds the header list and the adapter, including the call
     * made by the try-again button.
     */
    public void setViewWithData(boolean setDatSetWithArguments) {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // Registers this fragment for back presses with the parent fragment when nested and with
        // the menu activity otherwise, so onBackPressedWithBoolean can close the map.
        if (getParentFragment() != null) {
            ((MyBookingFragment) getParentFragment()).setOnBackPressedFragment(this);
        } else {
            if (MainApplication.sLastActivity instanceof MenuItemsActivity) {
                ((MenuItemsActivity) MainApplication.sLastActivity).setOnBackPressedFragment(this);
            }
        }
        list = rootView.findViewById(R.id.list);
        map_layout = rootView.findViewById(R.id.map_layout);
        windowInfoMarkerAdapter = new WindowInfoMarkerAdapter(MainApplication.sLastActivity);

        rlNoBooking = rootView.findViewById(R.id.customer_fragment_upcoming_rlNoBooking);
        pbLoadMore = rootView.findViewById(R.id.customer_fragment_upcoming_pbLoadMoreLoader);
        tvBackToTop = rootView.findViewById(R.id.customer_fragment_upcoming_tvBackToTop);
        CardView cardViewSwitchToList = rootView.findViewById(R.id.card_view_switch_to_list);
        // If nothing was saved, the token defaults to an empty value and the customer id to 0.
        final SharedPreferences settings = MainApplication.sLastActivity.getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
        accessToken = settings.getString("access_code", "");
        customerId = settings.getInt("customer_id", 0);

        tvBackToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Marks the scroll as programmatic through check before smooth-scrolling to
                // position 0, which is the header.
                check = 1;
                list.smoothScrollToPosition(0);
            }
        });

        // Only a call made with no bookings held fetches data; once allBookings has entries, later
        // calls reuse it and only rebuild the view.
        if (allBookings.size() <= 0) {
            getAllBooking(1);
        }

        final LinearLayoutManager linearLayoutManagerUpcoming = new LinearLayoutManager(MainApplication.sLastActivity, RecyclerView.VERTICAL, false);
        list.setLayoutManager(linearLayoutManagerUpcoming);

        if (MainApplication.sLastActivity != null) {
            CustomerUtils.setHardwareAcceleratedON(MainApplication.sLastActivity.getWindow());
        }

        // A new header list: the String placeholder at index 0 followed by the current rows, so 3
        // rows give 4 adapter items.
        mDatasetWithHeader = new ArrayList<>();
        mDatasetWithHeader.add("Header");
        mDatasetWithHeader.addAll(mDataset);
        // Lets the recycled-view pool keep as many views of type 0 as there are adapter items.
        list.getRecycledViewPool().setMaxRecycledViews(0, mDatasetWithHeader.size());

        mAdapter = new MyBookingAdapter(mDatasetWithHeader, MainApplication.sLastActivity, this);
        list.setAdapter(mAdapter);

        // The map is set up only when Play Services are available, and any failure here leaves the
        // list working without a map.
        try {
            if (Utils.checkPlayServices()) {
                MapsInitializer.initialize(MainApplication.sLastActivity);
                iniMap();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        swipe_booking_layout.setColorSchemeColors(ContextCompat.getColor(MainApplication.sContext, R.color.colorPrimary));
        swipe_booking_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // An online refresh discards all pages, binds a new empty adapter and resets
                // paging, so page 1 loads as on first open; getAllBooking stops the refresh
                // spinner when it finishes.
                if (MainApplication.isConnected) {
                    mDataset.clear();
                    allBookings.clear();

                    mDatasetWithHeader = new ArrayList<>();
                    mDatasetWithHeader.add("Header");
                    mDatasetWithHeader.addAll(mDataset);
                    mAdapter.notifyDataSetChanged();
                    list.getRecycledViewPool().setMaxRecycledViews(0, mDatasetWithHeader.size());
                    mAdapter = new MyBookingAdapter(mDatasetWithHeader, MainApplication.sLastActivity, UpcomingFragment.this);
                    list.setAdapter(mAdapter);
                    // With currentPage at 0, the next scroll-triggered request asks for page 2.
                    currentPage = 0;
                    loading = false;
                    previousTotalItemCount = 0;
                    getAllBooking(1);
                } else {

                    // An offline refresh hides the list and spinners, shows the no-connection view
                    // and steps the page counter back, leaving the loaded rows in place.
                    try {
                        mShimmerViewContainer.useDefaults();
                        ll_loading_placeholders.setVisibility(View.GONE);
                        pbLoadMore.setVisibility(View.GONE);
                        swipe_booking_layout.setVisibility(View.GONE);
                        swipe_booking_layout.setRefreshing(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_no_connection_gray_64dp, null), MainApplication.sLastActivity.getString(R.string.No_Connection), MainApplication.sLastActivity.getString(R.string.check_internet_connection_and_click_try_again));
                    if (currentPage > 0)
                        currentPage--;
                    loading = false;
                }
            }
        });

        // Returns from the map to the list and restores the make-booking bar, the tabs and the
        // toolbar that switchToMap changed.
        cardViewSwitchToList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    map_layout.setVisibility(View.GONE);
                    swipe_booking_layout.setVisibility(View.VISIBLE);

                    if (MainApplication.sLastActivity instanceof MenuItemsActivity)
                        ((MenuItemsActivity) MainApplication.sLastActivity).setMakeBookingLayoutVisibility(true);

                    if (getParentFragment() != null) {
                        ((MyBookingFragment) getParentFragment()).tabLayout.setVisibility(View.VISIBLE);
                        if (getParentFragment().getActivity() != null) {
                            getParentFragment().getActivity().findViewById(R.id.ll_toolbar).setVisibility(View.VISIBLE);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });

        list.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                try {
                    // The back-to-top label shows once the first fully visible position is 5 or
                    // more; -1, meaning no item is fully visible, leaves it as it is.
                    if (linearLayoutManagerUpcoming.findFirstCompletelyVisibleItemPosition() >= 0) {
                        if (linearLayoutManagerUpcoming.findFirstCompletelyVisibleItemPosition() >= 5) {
                            tvBackToTop.setVisibility(View.VISIBLE);
                        } else {
                            tvBackToTop.setVisibility(View.GONE);
                        }
                    }

                    // Reaching the last adapter position while not loading or searching triggers
                    // the next page, but only if the last page held 20 or more bookings; loading
                    // is set either way. For example, with 21 items (header plus 20 rows) and last
                    // visible position 20, currentPage goes from 0 to 1 and page 2 is requested.
                    int totalItemCount = linearLayoutManagerUpcoming.getItemCount();
                    int lastVisibleItem = linearLayoutManagerUpcoming.findLastVisibleItemPosition() >= 0 ? linearLayoutManagerUpcoming.findLastVisibleItemPosition() : 0;

                    if (lastVisibleItem == totalItemCount - 1 && !loading && !isSearch) {

                        if (allBookingsTemp.size() >= 20) {
                            currentPage++;
                            getAllBooking(currentPage + 1);
                            Log.i("sssssssss", "onScrolled: " + currentPage);
                        }
                        loading = true;
                    }

                    // When the adapter count grows past the recorded count, the pending load
                    // counts as done and the new count becomes the baseline.
                    if (loading && totalItemCount > previousTotalItemCount) {
                        loading = false;
                        previousTotalItemCount = totalItemCount;
                    }

                    // The tab shadow is removed while the header is fully visible at the top and
                    // shown once the list has scrolled; both cases need Lollipop or later and a
                    // parent fragment.
                    if (linearLayoutManagerUpcoming.findFirstCompletelyVisibleItemPosition() == 0) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            if (getParentFragment() != null) {
                                ((MyBookingFragment) getParentFragment()).setTabShadow(false);
                            }
                        }
                    } else if (linearLayoutManagerUpcoming.findFirstCompletelyVisibleItemPosition() >= 0) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                            if (getParentFragment() != null) {
                                ((MyBookingFragment) getParentFragment()).setTabShadow(true);
                            }
                        }
                    }

                    // Tells the menu activity whether the last adapter item is fully visible,
                    // which sets its make-booking background colour.
                    if (linearLayoutManagerUpcoming.findLastCompletelyVisibleItemPosition() == list.getAdapter().getItemCount() - 1) {
                        if (MainApplication.sLastActivity instanceof MenuItemsActivity)
                            ((MenuItemsActivity) MainApplication.sLastActivity).setMakeBookingLayoutBackgroundColor(true);
                    } else if (linearLayoutManagerUpcoming.findLastCompletelyVisibleItemPosition() >= 0) {
                        if (MainApplication.sLastActivity instanceof MenuItemsActivity) {
                            ((MenuItemsActivity) MainApplication.sLastActivity).setMakeBookingLayoutBackgroundColor(false);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
    }


    /**
     * Runs on the worker thread inside getAllBooking, for page 1 only and before the bookings
     * request, so to_schedule_count is already set when setUpcomingData reads it. Only the first
     * status entry is used; an empty list throws inside the try and leaves both fields as they
     * were.
     */
    private void getCountsByStatus() {

        try {
            BookingStatusCountResponse responseOut = RequestWrapper.getCountsByStatus(accessToken, "178");

            if (responseOut != null && responseOut.getBookingStatusCounts() != null) {
                to_schedule_count = responseOut.getBookingStatusCounts().get(0).getCount();
                to_schedule_color = responseOut.getBookingStatusCounts().get(0).getColor();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sorts mDataset by start date, ascending, reading getBooking_start from plain bookings and
     * getDateStart from day entries so that mixed rows compare on the same field. A row of any
     * other type compares equal to everything, and callers reverse the result for descending
     * order.
     */
    public void sortBasedOnDateMethod() {
        try {
            Collections.sort(mDataset, new Comparator<Serializable>() {
                @Override
                public int compare(Serializable o1, Serializable o2) {
                    if (o1 instanceof Booking && o2 instanceof Booking) {
                        return ((Booking) o1).getBooking_start().compareTo(((Booking) o2).getBooking_start());
                    } else if (o1 instanceof Booking && o2 instanceof BookingMultipleDays) {
                        return ((Booking) o1).getBooking_start().compareTo(((BookingMultipleDays) o2).getDateStart());
                    } else if (o1 instanceof BookingMultipleDays && o2 instanceof Booking) {
                        return (((BookingMultipleDays) o1).getDateStart()).compareTo(((Booking) o2).getBooking_start());
                    } else if (o1 instanceof BookingMultipleDays && o2 instanceof BookingMultipleDays) {
                        return (((BookingMultipleDays) o1).getDateStart()).compareTo(((BookingMultipleDays) o2).getDateStart());
                    }

                    return 0;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Sorts mDataset by quote, ascending; a day entry uses its parent booking's quote, so every
     * day of one booking shares the same key.
     */
    public void sortBasedOnPriceMethod() {
        try {

            Collections.sort(mDataset, new Comparator<Serializable>() {
                @Override
                public int compare(Serializable o1, Serializable o2) {

                    if (o1 instanceof Booking && o2 instanceof Booking) {
                        return Float.compare(((Booking) o1).getQoute(), ((Booking) o2).getQoute());
                    } else if (o1 instanceof Booking && o2 instanceof BookingMultipleDays) {
                        return Float.compare(((Booking) o1).getQoute(), ((BookingMultipleDays) o2).getBooking().getQoute());
                    } else if (o1 instanceof BookingMultipleDays && o2 instanceof Booking) {
                        return Float.compare(((BookingMultipleDays) o1).getBooking().getQoute(), ((Booking) o2).getQoute());
                    } else if (o1 instanceof BookingMultipleDays && o2 instanceof BookingMultipleDays) {
                        return Float.compare(((BookingMultipleDays) o1).getBooking().getQoute(), ((BookingMultipleDays) o2).getBooking().getQoute());
                    }

                    return 0;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Looks up the map fragment through the activity's framework fragment manager and requests the
     * map asynchronously, and onMapReady receives it; if the fragment is not found, frag stays
     * null and no map is set up.
     */
    private void iniMap() {
        try {
            frag = (WorkaroundMapFragment) MainApplication.sLastActivity.getFragmentManager().findFragmentById(R.id.booking_map_fragment);

            if (frag != null) {
                frag.getMapAsync(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Redraws the map from mDataset: clears all markers, places a grey marker for each day entry
     * at its booking's coordinates and groups the titles by position, while plain Booking rows get
     * no marker. With a single row the camera zooms to it at level 10, and with two or more
     * distinct positions it fits all of them once the map has loaded. Nothing happens until the
     * map is ready.
     */
    private void addMarker() {
        try {
            if (mGoogleMap != null) {

                mGoogleMap.clear();
                mMarkerDataHashMap = new HashMap<>();
                lastMarker = null;

                LatLngBounds.Builder builder = new LatLngBounds.Builder();

                for (int i = 0; i < mDataset.size(); i++) {
                    if (mDataset.get(i) != null && mDataset.get(i) instanceof BookingMultipleDays) {
                        LatLng latLng = new LatLng(((BookingMultipleDays) mDataset.get(i)).getBooking().getLat(), ((BookingMultipleDays) mDataset.get(i)).getBooking().getLon());

                        MarkerOptions markerOptions = new MarkerOptions();
                        Booking booking = ((BookingMultipleDays) mDataset.get(i)).getBooking();
                        // The title is the booking number and the address on two lines, for
                        // example booking 1045, a line break, then 3/12 Main St; the snippet is
                        // the app name.
                        markerOptions.title(((BookingMultipleDays) mDataset.get(i)).getBooking().getBooking_num() + "\n" + getAddress(booking));

                        markerOptions.snippet(this.getResources().getString(R.string.app_name));
                        markerOptions.position(latLng);
                        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(Utils.getMarkerBitmapFromView(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_666))));

                        // The single-row test looks at the whole dataset, so it applies only when
                        // the one row is a day entry.
                        if (mDataset.size() == 1 && (mDataset.get(0) instanceof BookingMultipleDays)) {
                            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 10f), 1, null);
                        }
                        Marker mMarker = mGoogleMap.addMarker(markerOptions);
                        builder.include(latLng);
                        isIncludedPoint = true;
                        if (mDataset.size() == 1 && (mDataset.get(0) instanceof BookingMultipleDays)) {
                            lastMarker = mMarker;
                        }
                        // Rows at identical coordinates share one map key and their titles are
                        // collected together, so there can be more markers than keys.
                        if (mMarkerDataHashMap.containsKey(latLng)) {
                            mMarkerDataHashMap.get(latLng).add(mMarker.getTitle());
                        } else {
                            ArrayList<String> mArrayList = new ArrayList<>();
                            mArrayList.add(mMarker.getTitle());
                            mMarkerDataHashMap.put(latLng, mArrayList);
                        }
                    }
                }
                mGoogleMap.setInfoWindowAdapter(windowInfoMarkerAdapter);
                mGoogleMap.setOnMarkerClickListener(this);
                try {
                    // Bounds are fitted only for two or more distinct positions, with 150 pixels
                    // of padding, and the move waits for the map-loaded callback because a bounds
                    // update needs the map's size; with one position the camera is not moved here.
                    if (isIncludedPoint && mMarkerDataHashMap.size() > 1) {
                        final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 150);

                        mGoogleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                            @Override
                            public void onMapLoaded() {
                                try {
                                    mGoogleMap.animateCamera(cu);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Stores the map, turns on its zoom, compass, location button, toolbar and gesture controls,
     * then draws markers for the rows already loaded.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(GoogleMap googleMap) {
        try {
            mGoogleMap = googleMap;
            mGoogleMap.getUiSettings().setZoomControlsEnabled(true);
            mGoogleMap.getUiSettings().setCompassEnabled(true);
            mGoogleMap.getUiSettings().setMyLocationButtonEnabled(true);
            mGoogleMap.getUiSettings().setIndoorLevelPickerEnabled(true);
            mGoogleMap.getUiSettings().setMapToolbarEnabled(true);
            mGoogleMap.getUiSettings().setZoomGesturesEnabled(true);
            mGoogleMap.getUiSettings().setScrollGesturesEnabled(true);
            mGoogleMap.getUiSettings().setTiltGesturesEnabled(true);
            mGoogleMap.getUiSettings().setRotateGesturesEnabled(true);
            mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            googleMap.getUiSettings().isCompassEnabled();
            googleMap.getUiSettings().isZoomControlsEnabled();

            addMarker();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    /**
     * Repaints the previously highlighted marker grey and the clicked one in the primary colour.
     * If the clicked marker's info window is already open, it is hidden and false lets the map's
     * default click handling run; otherwise the titles grouped at that position become the
     * marker's tag, its info window opens, and true consumes the click.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        try {

            if (lastMarker != null) {
                lastMarker.setIcon(BitmapDescriptorFactory.fromBitmap(Utils.getMarkerBitmapFromView(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_666))));
            }

            lastMarker = marker;
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(Utils.getMarkerBitmapFromView(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary))));

            if (marker.isInfoWindowShown()) {
                marker.hideInfoWindow();
                return false;
            } else {
                for (Map.Entry<LatLng, ArrayList<String>> entry : mMarkerDataHashMap.entrySet()) {
                    if (entry.getKey().equals(marker.getPosition())) {
                        marker.setTag(entry.getValue());
                        break;
                    }
                }
                marker.showInfoWindow();
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return true;
    }

    //This method takes Booking object and returns address string by combine all fields
    private String getAddress(Booking booking) {
        String address = "";
        try {

            // A unit or lot number that is not blank is placed in front with a slash, so unit 3,
            // number 12 and street Main St give 3/12 Main St, while a null or blank unit gives 12
            // Main St; on an exception the initial value above is returned.
            if (booking.getUnit_lot_number() != null && !booking.getUnit_lot_number().trim().equalsIgnoreCase("")) {
                address = booking.getUnit_lot_number() + "/" + booking.getStreet_number() + " " + booking.getStreet_address();
            } else {
                address = booking.getStreet_number() + " " + booking.getStreet_address();
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return address;
    }

    //Filter booking data on search text
    public void filter(List<String> filters) {
        // isFilter stays true after this call, because nothing in this class sets it back to
        // false.
        isFilter = true;
        try {
            if (mDataset != null) {
                // mDataset is rebuilt from the snapshot on every call, so each set of words is
                // applied to all rows and not to the previous result.
                mDataset.clear();
                //No search words: restore the full list
                if (filters.size() == 0) {
                    if (tempUpcomingList != null)
                        mDataset.addAll(tempUpcomingList);
                } else {
                    //Checks search text contains in string or not
                    for (Serializable cl : tempUpcomingList) {
                        if (cl instanceof Booking) {

                            Booking booking = (Booking) cl;

                            // A booking is kept if any of the words occurs, ignoring case, in its
                            // number or in any of its service names; the contains check stops
                            // duplicates when several words or services match.
                            for (String filterString : filters) {
                                String text = filterString.toLowerCase(Locale.getDefault());
                                if ((booking.getBooking_num().toLowerCase(Locale.getDefault()).contains(text))) {
                                    if (!mDataset.contains(booking))
                                        mDataset.add(booking);
                                } else {
                                    // The shared scratch list is cleared for each booking and word
                                    // before that booking's services are scanned.
                                    bookingServices.clear();
                                    if (booking.getBookingService() != null) {
                                        bookingServices.addAll(booking.getBookingService());
                                        for (BookingService bookingService : bookingServices) {
                                            if (bookingService.getService_name().toLowerCase(Locale.getDefault()).contains(text)) {
                                                if (!mDataset.contains(booking))
                                                    mDataset.add(booking);
                                            }
                                        }
                                    }
                                }
                            }

                        } else if (cl instanceof BookingMultipleDays) {
                            BookingMultipleDays bookingMultipleDays = (BookingMultipleDays) cl;
                            for (String filterString : filters) {
                                String text = filterString.toLowerCase(Locale.getDefault());
                                if ((bookingMultipleDays.getBooking().getBooking_num().toLowerCase(Locale.getDefault()).contains(text))) {
                                    // Multi-day entries are matched only on the parent booking
                                    // number and are added once, even when several words match.
                                    if (!mDataset.contains(bookingMultipleDays))
                                        mDataset.add(bookingMultipleDays);
                                }

                            }
                        }
                    }
                }

                // Reapplies the current order to the matched rows; this call also rewrites
                // mDatasetWithHeader and notifies the adapter, and the loop below copies the same
                // rows once more.
                onSortItemSelected(selectedItem);
                check = 1; //Not allowing auto scroll
                if (mAdapter != null) {
                    // Copies rows behind the header in place: positions 1 to n are overwritten or
                    // appended, then the item at index n + 1 is removed until the list has n + 1
                    // items. For example, 6 items (header plus 5) and 3 matches set indexes 1 to 3
                    // and then remove index 4 twice, leaving 4 items.
                    for (int i = 1; i < mDataset.size() + 1; i++) {
                        if (i < mDatasetWithHeader.size())
                            mDatasetWithHeader.set(i, mDataset.get(i - 1));
                        else
                            mDatasetWithHeader.add(i, mDataset.get(i - 1));
                    }
                    int datasetSize = mDatasetWithHeader.size();
                    if (mDatasetWithHeader.size() > mDataset.size() + 1) {
                        for (int k = mDataset.size() + 1; k < datasetSize; k++) {
                            mDatasetWithHeader.remove(mDataset.size() + 1);
                        }
                    }

                    list.getRecycledViewPool().setMaxRecycledViews(0, mDatasetWithHeader.size());
                    mAdapter.notifyDataSetChanged();
                } else {
                    for (int i = 1; i < mDataset.size() + 1; i++) {
                        if (i < mDatasetWithHeader.size())
                            mDatasetWithHeader.set(i, mDataset.get(i - 1));
                        else
                            mDatasetWithHeader.add(i, mDataset.get(i - 1));
                    }
                    int datasetSize = mDatasetWithHeader.size();
                    if (mDatasetWithHeader.size() > mDataset.size() + 1) {
                        for (int k = mDataset.size() + 1; k < datasetSize; k++) {
                            mDatasetWithHeader.remove(mDataset.size() + 1);
                        }
                    }

                    list.getRecycledViewPool().setMaxRecycledViews(0, mDatasetWithHeader.size());
                    mAdapter.notifyItemRangeRemoved(mDataset.size() + 1, datasetSize);
                    mAdapter.notifyItemRangeChanged(1, mDatasetWithHeader.size());
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Registers again for back presses, starts a page-1 load if no bookings are held, and passes
     * the current bookings to the parent fragment right away, before any load started here has
     * finished.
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
                ((MyBookingFragment) getParentFragment()).setBookingList(allBookings, 0);

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Runs on the UI thread after each page arrives. It rebuilds mDataset from all loaded bookings
     * by adding each booking's day entries in order and linking each entry back to its booking, so
     * a booking without day entries adds no rows. It then sorts, copies the rows behind the
     * header, shows either the list or the empty view, and saves the snapshot that filter
     * searches.
     */
    private void setUpcomingData(ArrayList<Booking> allBookings, int currentPage) {
        try {
            mDataset = new ArrayList<>();
            List<BookingMultipleDays> tempList = new ArrayList<>();
            // Index in allBookings where the latest page begins; 40 bookings held with a
            // 20-booking last page give 20, and rows from bookings at or after that index are
            // counted in newRows.
            int pageStart = allBookings.size() - allBookingsTemp.size();
            int newRows = 0;

            for (int i = 0; i < allBookings.size(); i++) {
                tempList.clear();
                if (allBookings.get(i).getBookingMultipleDays() != null) {
                    tempList.addAll(allBookings.get(i).getBookingMultipleDays());
                }

                if (i >= pageStart)
                    newRows += tempList.size();
                for (int j = 0; j < tempList.size(); j++) {
                    tempList.get(j).setBooking(allBookings.get(i));
                    mDataset.add(tempList.get(j));
                }
            }

            // When to_schedule_count is above zero the list stays visible even with no rows;
            // otherwise an empty result stops the placeholders and shows the no-booking view.
            if ((mDataset != null && !mDataset.isEmpty()) || to_schedule_count > 0) {

                // Applies the user's current order before the rows are copied behind the header.
                onSortItemSelected(selectedItem);
                for (int i = 1; i < mDataset.size() + 1; i++) {
                    if (i < mDatasetWithHeader.size())
                        mDatasetWithHeader.set(i, mDataset.get(i - 1));
                    else
                        mDatasetWithHeader.add(i, mDataset.get(i - 1));
                }
                int datasetSize = mDatasetWithHeader.size();
                if (mDatasetWithHeader.size() > mDataset.size() + 1) {
                    for (int i = mDataset.size() + 1; i < datasetSize; i++) {
                        mDatasetWithHeader.remove(mDataset.size() + 1);
                    }
                }

                if (to_schedule_count > 0) {
                    // Position 0 is the header row, and it is refreshed when the to-schedule count
                    // is positive.
                    mAdapter.notifyItemChanged(0);
                }

                list.getRecycledViewPool().setMaxRecycledViews(0, mDatasetWithHeader.size());
                // Rows were overwritten, appended and trimmed in place, so the whole list is
                // refreshed.
                mAdapter.notifyDataSetChanged();

                rlNoBooking.setVisibility(View.GONE);
                list.setVisibility(View.VISIBLE);
                // The snapshot is taken after sorting, so clearing a search restores the rows in
                // the current order.
                tempUpcomingList.clear();
                tempUpcomingList.addAll(mDataset);

                // After a later page the list jumps to the total row count minus the new rows; 55
                // rows of which 25 are new give position 30.
                if (currentPage > 1) {
                    check = 1; //Not allowing auto scroll
                    list.scrollToPosition(mDataset.size() - newRows);
                }
            } else {
                mShimmerViewContainer.useDefaults();
                ll_loading_placeholders.setVisibility(View.GONE);
                rlNoBooking.setVisibility(View.VISIBLE);
                list.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Handles Back only while the map is showing: it returns to the list, restores the
     * make-booking bar and returns true; otherwise false leaves Back to the caller.
     */
    @Override
    public boolean onBackPressedWithBoolean() {
        boolean isHandled = false;
        try {
            if (map_layout.getVisibility() == View.VISIBLE) {
                isHandled = true;
                map_layout.setVisibility(View.GONE);
                swipe_booking_layout.setVisibility(View.VISIBLE);

                if (MainApplication.sLastActivity instanceof MenuItemsActivity)
                    ((MenuItemsActivity) MainApplication.sLastActivity).setMakeBookingLayoutVisibility(true);
            } else {
                isHandled = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return isHandled;
    }

    /**
     * Loads one server page on a new thread. The parameter is the 1-based page number and hides
     * the currentPage field, which is why the field is reached through UpcomingFragment.this
     * below. Page 1 first fetches the status counts, shows the shimmer placeholders and replaces
     * allBookings; later pages show the load-more spinner and append. View changes after the first
     * line are posted to the UI thread, and every outcome ends by stopping the refresh spinner.
     */
    public void getAllBooking(final int currentPage) {
        if (list != null)
            list.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    if (MainApplication.isConnected) {
                        if (currentPage == 1)
                            getCountsByStatus();

                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Log.i("sssssssssss", "run: " + currentPage);
                                    if (currentPage == 1) {
                                        mShimmerViewContainer.startShimmerAnimation();
                                        ll_loading_placeholders.setVisibility(View.VISIBLE);

                                        if (rlNoBooking != null)
                                            rlNoBooking.setVisibility(View.GONE);
                                    } else {
                                        if (pbLoadMore != null)
                                            pbLoadMore.setVisibility(View.VISIBLE);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            }
                        });
                        // Cleared before the request, so while it runs and after a failure the
                        // last page size reads 0 and the scroll listener asks for no further page.
                        allBookingsTemp = new ArrayList<>();
                        // Requests this page of bookings with status new for the saved customer;
                        // the response is returned directly to this worker thread.
                        CustomerGetAllBookingResponse responseOut = RequestWrapper.getCustomerBookingsByStatus(String.valueOf(currentPage), accessToken, String.valueOf(customerId), "new");

                        // The placeholders and the load-more spinner are hidden as soon as the
                        // request returns, whatever its result.
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    mShimmerViewContainer.useDefaults();
                                    ll_loading_placeholders.setVisibility(View.GONE);
                                    pbLoadMore.setVisibility(View.GONE);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        if (responseOut != null) {


                            final CustomerGetAllBookingResponse.CustomerResultOfAllBookingsOut resultAllBookingObject = responseOut.getResult();
                            if (resultAllBookingObject != null && resultAllBookingObject.getCustomer() != null) {

                                // Customer details from the response are stored on the activity
                                // and in preferences from the worker thread; only the drawer name
                                // update is posted to the UI thread.
                                menuItemsActivity.customer = resultAllBookingObject.getCustomer();
                                //Save customer details to SharedPreference
                                CustomerSharedPreferenceConstant.setSharedPreferenceCustomerAvatar(MainApplication.sLastActivity, resultAllBookingObject.getCustomer().getCustomer_avatar());
                                CustomerSharedPreferenceConstant.setSharedPreferenceCustomerEmail(MainApplication.sLastActivity, resultAllBookingObject.getCustomer().getEmail1());
                                CustomerSharedPreferenceConstant.setSharedPreferenceCustomerFirstTimeOffer(MainApplication.sLastActivity, resultAllBookingObject.getCustomer().isFirst_time_offer());
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            menuItemsActivity.setDrawerCustomerName();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }
                                    }
                                });
                            }

                            if (resultAllBookingObject != null && resultAllBookingObject.getResult() != null) {
                                // pageBookings fixes this page's list for the posted task, because
                                // the next request replaces the field before starting.
                                allBookingsTemp = resultAllBookingObject.getResult();
                                final ArrayList<Booking> pageBookings = allBookingsTemp;
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Page 1 replaces the earlier pages and later pages
                                            // append; the full list then goes to the parent
                                            // fragment and to setUpcomingData.
                                            if (currentPage == 1)
                                                allBookings.clear();
                                            if (pageBookings != null) {
                                                allBookings.addAll(pageBookings);
                                                if (resultAllBookingObject.getAllowedBookingStatus() != null) {
                                                    menuItemsActivity.allowedBookingStatus.clear();
                                                    menuItemsActivity.allowedBookingStatus.addAll(resultAllBookingObject.getAllowedBookingStatus());
                                                }
                                                if (getParentFragment() != null)
                                                    ((MyBookingFragment) getParentFragment()).setBookingList(allBookings, 0);

                                                setUpcomingData(allBookings, currentPage);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }
                                    }
                                });
                            } else {
                                // A response without bookings clears the allowed statuses and
                                // redraws from the pages already held, which shows the empty view
                                // when there are none.
                                allBookingsTemp = new ArrayList<>();
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            menuItemsActivity.allowedBookingStatus.clear();
                                            menuItemsActivity.allowedBookingStatus.addAll(new ArrayList<>());
                                            if (getParentFragment() != null)
                                                ((MyBookingFragment) getParentFragment()).setBookingList(allBookings, 0);

                                            setUpcomingData(allBookings, currentPage);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }
                                    }
                                });
                            }
                        } else {
                            // A null response shows the server-error view only when no bookings
                            // are loaded, so earlier pages stay visible; the page counter steps
                            // back and paging is unblocked.
                            if (allBookings.size() <= 0)
                                showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_server_error_gray_64dp, null), MainApplication.sLastActivity.getString(R.string.Server_error), MainApplication.sLastActivity.getString(R.string.try_again_later));
                            if (UpcomingFragment.this.currentPage > 0)
                                UpcomingFragment.this.currentPage--;
                            loading = false;
                        }
                    } else {
                        // Offline, the loaders are hidden and the no-connection view is shown only
                        // when no bookings are loaded, with the same page rollback and unblocking.
                        if (MainApplication.sLastActivity != null) {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        mShimmerViewContainer.useDefaults();
                                        ll_loading_placeholders.setVisibility(View.GONE);
                                        pbLoadMore.setVisibility(View.GONE);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                        if (allBookings.size() <= 0)
                            showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_no_connection_gray_64dp, null), MainApplication.sLastActivity.getString(R.string.No_Connection), MainApplication.sLastActivity.getString(R.string.check_internet_connection_and_click_try_again));
                        if (UpcomingFragment.this.currentPage > 0)
                            UpcomingFragment.this.currentPage--;
                        loading = false;
                    }
                } catch (Exception e) {
                    // Any exception in the request path is reported, shows the server-error view
                    // when no bookings are loaded, and rolls the paging state back in the same
                    // way.
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    if (allBookings.size() <= 0 && MainApplication.sLastActivity != null)
                        showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_server_error_gray_64dp, null), MainApplication.sLastActivity.getString(R.string.Server_error), MainApplication.sLastActivity.getString(R.string.try_again_later));
                    if (UpcomingFragment.this.currentPage > 0)
                        UpcomingFragment.this.currentPage--;
                    loading = false;
                }

                // Runs after each path above, failures included, to stop the pull-to-refresh
                // spinner.
                if (MainApplication.sLastActivity != null) {
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (swipe_booking_layout != null)
                                    swipe_booking_layout.setRefreshing(false);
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
     * Opens the booking screen in view mode for the given booking id; offline, it only shows the
     * no-connection message.
     */
    public void goToBooking(Booking booking) {
        try {
            if (MainApplication.isConnected) {
                Intent intent = new Intent(MainApplication.sLastActivity, MenuItemsAsBookingActivity.class);
                intent.putExtra("isBookingView", true);

                intent.putExtra("booking_id", booking.getId());

                MainApplication.sLastActivity.startActivity(intent);
            } else {
                MsgWrapper.MsgNoInternetConnection();
            }

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }


    }

    /**
     * Hides the list and shows the map, turning on the my-location layer when location permission
     * is held and requesting it otherwise on Android 6.0 and later, while older versions turn it
     * on directly. It also hides the search view and the make-booking bar, shows the tabs and the
     * toolbar, and redraws the markers from the current rows, which may be filtered.
     */
    public void switchToMap() {
        try {

            map_layout.setVisibility(View.VISIBLE);
            swipe_booking_layout.setVisibility(View.GONE);

            if (Build.VERSION.SDK_INT >= 23) {
                if (CheckAndRequestPermission.hasLocationPermission()) {
                    if (mGoogleMap != null)
                        mGoogleMap.setMyLocationEnabled(true);
                } else {
                    CheckAndRequestPermission.requestLocationPermissionFromFragment(this);
                }
            } else if (mGoogleMap != null) {
                mGoogleMap.setMyLocationEnabled(true);
            }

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

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Label of the chosen sort order, compared with string resources in onSortItemSelected;
     * onViewCreated sets it to date descending, and it is reapplied after each load and each
     * filter.
     */
    String selectedItem;

    /**
     * Compares the label with three sort labels, and any other label sorts by price descending.
     * Descending orders come from sorting ascending and then reversing. Each branch then copies
     * mDataset behind the header and tells the adapter about the removed tail and the changed
     * rows.
     */
    public void onSortItemSelected(String item) {
        try {
            selectedItem = item;
            if (item.equals(MainApplication.sLastActivity.getResources().getString(R.string.date_descending_order_1))) {
                sortBasedOnDateMethod();
                Collections.reverse(mDataset);
                for (int i = 1; i < mDataset.size() + 1; i++) {
                    if (i < mDatasetWithHeader.size())
                        mDatasetWithHeader.set(i, mDataset.get(i - 1));
                    else
                        mDatasetWithHeader.add(i, mDataset.get(i - 1));
                }
                int datasetSize = mDatasetWithHeader.size();
                if (mDatasetWithHeader.size() > mDataset.size() + 1) {
                    for (int i = mDataset.size() + 1; i < datasetSize; i++) {
                        mDatasetWithHeader.remove(mDataset.size() + 1);
                    }
                }

                list.getRecycledViewPool().setMaxRecycledViews(0, mDatasetWithHeader.size());
                // The removed count is the old size minus the new one, so 6 items before and 3
                // rows now give 2 removed starting at position 4; it is 0 when nothing was
                // trimmed.
                mAdapter.notifyItemRangeRemoved(mDataset.size() + 1, datasetSize - mDataset.size() - 1);
                // Rows take positions 1 to n because position 0 is the header.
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
                int datasetSize = mDatasetWithHeader.size();
                if (mDatasetWithHeader.size() > mDataset.size() + 1) {
                    for (int i = mDataset.size() + 1; i < datasetSize; i++) {
                        mDatasetWithHeader.remove(mDataset.size() + 1);
                    }
                }

                list.getRecycledViewPool().setMaxRecycledViews(0, mDatasetWithHeader.size());
                mAdapter.notifyItemRangeRemoved(mDataset.size() + 1, datasetSize - mDataset.size() - 1);
                mAdapter.notifyItemRangeChanged(1, mDataset.size());
                sortType = 1;
            } else if (item.equals(MainApplication.sLastActivity.getResources().getString(R.string.price_ascending_order_1))) {
                sortBasedOnPriceMethod();
                for (int i = 1; i < mDataset.size() + 1; i++) {
                    if (i < mDatasetWithHeader.size())
                        mDatasetWithHeader.set(i, mDataset.get(i - 1));
                    else
                        mDatasetWithHeader.add(i, mDataset.get(i - 1));
                }
                int datasetSize = mDatasetWithHeader.size();
                if (mDatasetWithHeader.size() > mDataset.size() + 1) {
                    for (int i = mDataset.size() + 1; i < datasetSize; i++) {
                        mDatasetWithHeader.remove(mDataset.size() + 1);
                    }
                }

                list.getRecycledViewPool().setMaxRecycledViews(0, mDatasetWithHeader.size());
                mAdapter.notifyItemRangeRemoved(mDataset.size() + 1, datasetSize - mDataset.size() - 1);
                mAdapter.notifyItemRangeChanged(1, mDataset.size());
                sortType = 2;
            } else {
                // Any label not matched above ends up here and sorts by price descending.
                sortBasedOnPriceMethod();
                Collections.reverse(mDataset);
                for (int i = 1; i < mDataset.size() + 1; i++) {
                    if (i < mDatasetWithHeader.size())
                        mDatasetWithHeader.set(i, mDataset.get(i - 1));
                    else
                        mDatasetWithHeader.add(i, mDataset.get(i - 1));
                }
                int datasetSize = mDatasetWithHeader.size();
                if (mDatasetWithHeader.size() > mDataset.size() + 1) {
                    for (int i = mDataset.size() + 1; i < datasetSize; i++) {
                        mDatasetWithHeader.remove(mDataset.size() + 1);
                    }
                }

                list.getRecycledViewPool().setMaxRecycledViews(0, mDatasetWithHeader.size());
                mAdapter.notifyItemRangeRemoved(mDataset.size() + 1, datasetSize - mDataset.size() - 1);
                mAdapter.notifyItemRangeChanged(1, mDataset.size());
                sortType = 3;
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    /**
     * Can be called from the worker thread because its work is posted to the UI thread. It
     * replaces the list with the error panel and sets up the try-again button, which does nothing
     * while offline; when online it hides the panel and runs setViewWithData again, which fetches
     * page 1 if no bookings are held.
     */
    private void showErrorView(final Drawable error_drawable, final String error_title, final String error_description) {

        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        swipe_booking_layout.setVisibility(View.GONE);
                        ll_error.setVisibility(View.VISIBLE);
                        img_error_icon.setImageDrawable(error_drawable);
                        tv_error_msg.setText(error_title);
                        tv_error_description.setText(error_description);

                        btn_try_again.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (MainApplication.isConnected) {
                                    ll_error.setVisibility(View.GONE);
                                    swipe_booking_layout.setVisibility(View.VISIBLE);
                                    setViewWithData(false);
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
        }
    }

    /**
     * Handles only request code 3. When no result is denied, it looks up the map fragment again
     * and turns on the my-location layer for the map it delivers, without redrawing markers; when
     * denied with never-ask-again selected, a dialog sends the user to the app settings.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if (requestCode == 3) {
            if (!CheckAndRequestPermission.isFoundPermissionDenied(grantResults)) {
                frag = (WorkaroundMapFragment) MainApplication.sLastActivity.getFragmentManager().findFragmentById(R.id.booking_map_fragment);

                if (frag != null) {
                    frag.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                            mGoogleMap = googleMap;
                            mGoogleMap.setMyLocationEnabled(true);
                        }
                    });
                }
            } else {
                if (CheckAndRequestPermission.isNeverAskSelected(permissions, MainApplication.sLastActivity)) {
                    CheckAndRequestPermission.requestPermissionWithSettingsActionDialog(MainApplication.sLastActivity, MainApplication.sLastActivity.getString(R.string.msgWrapper_grant_location_access_click_on_setting));
                }
            }
        }
    }

    public void showHideSortView(boolean visibility) {
    }

}
