/*
 * Shows a customer's past bookings as a paginated, sortable and searchable list, or as markers on
 * a map. getAllBooking fetches one page of "past" bookings on a worker thread and posts the result
 * to the UI thread. There the page is appended to allBookings and handed to the parent
 * MyBookingFragment. setpastData then expands each booking's multi-day entries into mDataset,
 * onSortItemSelected orders it, and the rows are mirrored into mDatasetWithHeader, which backs
 * MyBookingAdapter behind a leading "Header" row. The scroll listener requests the next page
 * through the shared currentPage and loading fields. filter narrows rows from the temppastList
 * snapshot, and addMarker rebuilds the map markers from the current rows once onMapReady has
 * supplied the map.
 */
package au.jallemex.customer.fragment.mybooking;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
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
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.fragment.WorkaroundMapFragment;
import au.jallemex.customer.activity.MenuItemsActivity;
import au.jallemex.customer.activity.MenuItemsAsBookingActivity;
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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Hosted inside MyBookingFragment, which receives the loaded bookings and the back-press
 * registration. Also acts as the map-ready and marker-click callback for the past-booking map
 * fragment.
 */
public class PastFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, IOnBackPressedWithBooleanListener {
    /**
     * Map fragment found by iniMap in the activity's fragment manager rather than this fragment's
     * child manager, so its onResume, onPause and onDestroy are forwarded by hand from this
     * fragment's own lifecycle methods.
     */
    private WorkaroundMapFragment frag;
    private GoogleMap mGoogleMap;
    /**
     * Marker currently drawn in the primary colour. addMarker resets it to null, and onMarkerClick
     * repaints it gray before highlighting the newly clicked marker.
     */
    private Marker lastMarker;
    /**
     * Set to true as soon as addMarker includes a point in the bounds builder. Bounds are built
     * only when it is true, because LatLngBounds.Builder.build throws when no point was included.
     */
    private boolean isIncludedPoint;
    /**
     * Maps an exact marker position to the titles of every marker placed there. onMarkerClick
     * attaches the matching list as the marker's tag, so one info window can list several bookings
     * at the same spot.
     */
    private HashMap<LatLng, ArrayList<String>> mMarkerDataHashMap;
    private ViewGroup map_layout;
    public RecyclerView list;
    private WindowInfoMarkerAdapter windowInfoMarkerAdapter;
    private ProgressBar pbLoader;
    private ProgressBar pbLoadMore;
    private TextView tvBackToTop;
    private ViewGroup rlNoBooking;
    public View rootView;
    /**
     * Snapshot of the full, unfiltered rows written by setpastData. filter reads its candidates
     * from here, and setpastData reads its old size to decide where to scroll after a load-more.
     */
    private List<Serializable> temppastList = new ArrayList<>();
    /**
     * Bookings from every page fetched so far. A page-1 response or a swipe refresh clears it, and
     * later pages are appended in arrival order.
     */
    private ArrayList<Booking> allBookings = new ArrayList<>();
    /**
     * Bookings from the most recent page only. The scroll listener asks for another page only
     * while this holds at least 20 entries, so a shorter page is treated as the last one.
     */
    private ArrayList<Booking> allBookingsTemp = new ArrayList<>();
    private ArrayList<BookingService> bookingServices = new ArrayList<>();
    /**
     * Sort label compared against string resources in onSortItemSelected. onViewCreated defaults
     * it to the date-descending label, and setpastData and filter re-apply it after changing
     * mDataset.
     */
    private String SELECTED_ITEM;
    private MyBookingAdapter mAdapter;
    /**
     * Display rows without the header, in sorted order. setpastData fills it with
     * BookingMultipleDays entries, and filter may also place Booking entries here when
     * temppastList holds them.
     */
    private ArrayList<Serializable> mDataset = new ArrayList<>();
    /**
     * Backing list of the adapter: index 0 is the "Header" string and index i holds mDataset row
     * i-1. Each sync overwrites, appends or trims entries so the size ends at mDataset.size() + 1.
     */
    private ArrayList<Serializable> mDatasetWithHeader = new ArrayList<>();
    /**
     * Zero-based page counter; the scroll listener increments it and then requests page
     * currentPage + 1. Each failure path decrements it, so a failed request for page 2 (counter 1)
     * drops back to 0, and the next trigger asks for page 2 again.
     */
    private int currentPage = 0;
    /**
     * Adapter item count recorded when loading was last cleared. Loading stays blocked until the
     * count grows past this value.
     */
    private int previousTotalItemCount = 0;
    /**
     * While true, the scroll listener sends no new page request. It starts true and is cleared on
     * the first scroll callback that sees more items than previousTotalItemCount, which starts at
     * 0.
     */
    private boolean loading = true;
    private SwipeRefreshLayout swipeBookingLayout;
    LinearLayout ll_error;
    ImageView img_error_icon;
    TextView tv_error_msg;
    TextView tv_error_description;
    Button btn_try_again;
    private ShimmerFrameLayout mShimmerViewContainer;
    private LinearLayout ll_loading_placeholders;
    public boolean isFilter = false, isSearch;
    private MenuItemsActivity menuItemsActivity;
    /**
     * Set to 1 before programmatic scrolls (back-to-top, load-more, filtering) and reset to 0 in
     * onResume.
     */
    public int check = 0;
    public int prevSelection = 0;
    /**
     * Records which branch of onSortItemSelected ran last: 0 date descending, 1 date ascending, 2
     * price ascending, 3 price descending.
     */
    int sortType = 0;
    public boolean isSortVisible = true;

    /**
     * Public no-argument constructor, required so the framework can recreate the fragment.
     */
    public PastFragment() {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast throws if the host activity is not a MenuItemsActivity. The reference is kept
        // so that responses can update its allowedBookingStatus list.
        menuItemsActivity = (MenuItemsActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across view recreation, so the layout is inflated and these
        // views are looked up only once per fragment instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.customer_fragment_past, container, false);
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
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // rootView is refreshed from the view the framework actually attached, because
        // setViewWithData looks its views up through rootView.
        rootView = view;
        if (MainApplication.sLastActivity != null) {
            SELECTED_ITEM = MainApplication.sLastActivity.getResources().getString(R.string.date_descending_order_1);
        }

        Bundle b = getArguments();
        if (b != null) {
            // A list passed under "bookingList" replaces the initial empty dataset. It becomes the
            // first content of the header list built in setViewWithData.
            mDataset = (ArrayList<Serializable>) b.getSerializable("bookingList");
        }
        // Passes false, so the initial setup does not register this fragment for back presses;
        // refresh registers it later.
        setViewWithData(false);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Clears the programmatic-scroll marker whenever the fragment becomes visible again.
        check = 0;
        try {
            if (frag != null){
                // Keeps the activity-owned map view in step with this fragment's lifecycle; any
                // exception is recorded and the fragment carries on.
                frag.onResume();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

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

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (frag != null)
                frag.onDestroy();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Binds views, builds a fresh adapter over the header list, wires the refresh, switch-to-list
     * and scroll listeners, and starts the map. When nothing has been loaded yet it also requests
     * page 1, which is why the try-again button calls it again. The argument only decides whether
     * the parent is told to route back presses here.
     */
    public void setViewWithData(boolean isSetOnBackPressed) {
        // Lets vector drawables be inflated from resources on older platform versions; the error
        // icons below are vector drawables.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        if (getParentFragment() != null) {
            MyBookingFragment mBookingFragment = (MyBookingFragment) this.getParentFragment();
            if (isSetOnBackPressed)
                mBookingFragment.setOnBackPressedFragment(this);
        }
        list = rootView.findViewById(R.id.list);
        map_layout = rootView.findViewById(R.id.map_layout);
        windowInfoMarkerAdapter = new WindowInfoMarkerAdapter(MainApplication.sLastActivity);
        rlNoBooking = rootView.findViewById(R.id.customer_fragment_past_rlNoBooking);
        pbLoader = rootView.findViewById(R.id.customer_fragment_past_pbLoader);
        pbLoadMore = rootView.findViewById(R.id.customer_fragment_past_pbLoadMoreLoader);
        tvBackToTop = rootView.findViewById(R.id.customer_fragment_past_tvBackToTop);
        CardView card_view_switch_to_list = rootView.findViewById(R.id.card_view_switch_to_list);

        tvBackToTop.setOnClickListener(v -> {
            check = 1;
            list.smoothScrollToPosition(0);
        });

        // Only an empty allBookings triggers the first-page request, so calling this again after a
        // successful load does not refetch.
        if (allBookings.size() <= 0)
            getAllBooking(1);

        final LinearLayoutManager linearLayoutManagerpast = new LinearLayoutManager(MainApplication.sLastActivity, LinearLayoutManager.VERTICAL, false);
        list.setLayoutManager(linearLayoutManagerpast);

        if (MainApplication.sLastActivity != null)
            CustomerUtils.setHardwareAcceleratedON(MainApplication.sLastActivity.getWindow());

        // Rebuilds the adapter's list from scratch: the header sentinel first, then whatever
        // mDataset currently holds, keeping the index i to row i-1 mapping.
        mDatasetWithHeader = new ArrayList<>();
        mDatasetWithHeader.add("Header");
        mDatasetWithHeader.addAll(mDataset);

        // The recycle pool for view type 0 is sized to the current row count. Each later sync
        // resizes it the same way after the list length changes.
        list.getRecycledViewPool().setMaxRecycledViews(0, mDatasetWithHeader.size());
        mAdapter = new MyBookingAdapter(mDatasetWithHeader, MainApplication.sLastActivity, this);
        list.setAdapter(mAdapter);

        // Map setup runs only when Play services are available; otherwise frag and mGoogleMap stay
        // null and the map code guards against that.
        if (Utils.checkPlayServices()) {
            MapsInitializer.initialize(MainApplication.sLastActivity);

            iniMap();
        }

        swipeBookingLayout.setColorSchemeColors(ContextCompat.getColor(MainApplication.sContext, R.color.colorPrimary));
        // Swipe-to-refresh when online drops all loaded data, installs a fresh adapter over an
        // empty header list, and resets paging (counter 0, loading false, recorded count 0) before
        // requesting page 1, so the next response replaces the list instead of extending it.
        swipeBookingLayout.setOnRefreshListener(() -> {
            if (MainApplication.isConnected) {
                mDataset.clear();
                allBookings.clear();
                mDatasetWithHeader = new ArrayList<>();
                mDatasetWithHeader.add("Header");
                mDatasetWithHeader.addAll(mDataset);
                // Notifies the adapter that is about to be replaced, so the list redraws empty
                // before the new adapter is attached.
                mAdapter.notifyDataSetChanged();
                list.getRecycledViewPool().setMaxRecycledViews(0, mDatasetWithHeader.size());
                mAdapter = new MyBookingAdapter(mDatasetWithHeader, MainApplication.sLastActivity, PastFragment.this);
                list.setAdapter(mAdapter);

                currentPage = 0;
                allBookingsTemp = new ArrayList<>();
                loading = false;
                previousTotalItemCount = 0;
                getAllBooking(1);
            } else {
                try {
                    mShimmerViewContainer.useDefaults();
                    ll_loading_placeholders.setVisibility(View.GONE);
                    pbLoadMore.setVisibility(View.GONE);
                    swipeBookingLayout.setVisibility(View.GONE);
                    swipeBookingLayout.setRefreshing(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                VectorDrawableCompat errorIcon = VectorDrawableCompat.create(
                        MainApplication.getContext().getResources(),
                        R.drawable.ic_no_connection_gray_64dp,
                        null);
                String errorTitle = MainApplication.sLastActivity.getString(R.string.No_Connection);
                String errorLine1 = MainApplication.sLastActivity.getString(R.string.check_internet_connection_and_click_try_again);
                showErrorView(errorIcon, errorTitle, errorLine1);

                // No request was sent, so the page counter is left as it is.
                loading = false;

            }
        });

        // Undoes switchToMap: hides the map, shows the list again, and restores the make-booking
        // bar, the parent's tabs and the activity toolbar.
        card_view_switch_to_list.setOnClickListener(v -> {
            try {
                map_layout.setVisibility(View.GONE);
                swipeBookingLayout.setVisibility(View.VISIBLE);

                if (MainApplication.sLastActivity instanceof MenuItemsActivity)
                    ((MenuItemsActivity) MainApplication.sLastActivity).setMakeBookingLayoutVisibility(true);
                if (getParentFragment() != null) {
                    ((MyBookingFragment) getParentFragment()).tabLayout.setVisibility(View.VISIBLE);
                    if (((MyBookingFragment) getParentFragment()).getActivity() != null)
                        ((MyBookingFragment) getParentFragment()).getActivity().findViewById(R.id.ll_toolbar).setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        });

        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {

                try {
                    // The back-to-top label appears once the first fully visible position is 5 or
                    // more; with the header at 0, that means at least five booking rows have
                    // scrolled past. A -1 position (nothing fully visible) leaves it unchanged.
                    if (linearLayoutManagerpast.findFirstCompletelyVisibleItemPosition() >= 0) {
                        if (linearLayoutManagerpast.findFirstCompletelyVisibleItemPosition() >= 5)
                            tvBackToTop.setVisibility(View.VISIBLE);
                        else
                            tvBackToTop.setVisibility(View.GONE);
                    }

                    // Despite its name, this is the layout manager's total item count, header
                    // included.
                    final int visibleItemCount = linearLayoutManagerpast.getItemCount();

                    // Despite its name, this holds the last visible position; -1 (no visible
                    // items) is mapped to 0.
                    int firstVisibleItemPosition = linearLayoutManagerpast.findLastVisibleItemPosition() >= 0 ? linearLayoutManagerpast.findLastVisibleItemPosition() : 0;

                    // Load-more fires when the last row is visible and no load is pending.
                    // Example: 21 items (header plus 20 rows) with position 20 visible and a
                    // 20-item last page moves the counter from 0 to 1 and requests page 2. A
                    // shorter last page sends nothing, but loading is still set, so the next
                    // trigger waits until the item count grows.
                    if (firstVisibleItemPosition == visibleItemCount - 1 && !loading) {
                        // Tell your app to load more data
                        if (allBookingsTemp.size() >= 20) {
                            currentPage += 1;
                            getAllBooking(currentPage + 1);
                        }

                        loading = true;
                    }

                    // Clears the pending flag once the adapter has grown beyond the count recorded
                    // at the last clear, and records the new count.
                    if (loading) {
                        if (visibleItemCount > previousTotalItemCount) {
                            loading = false;
                            previousTotalItemCount = visibleItemCount;
                        }
                    }
                    //Set tab shadow when recyclerview scrolled
                    if (linearLayoutManagerpast.findFirstCompletelyVisibleItemPosition() == 0) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            if (getParentFragment() != null)
                                ((MyBookingFragment) getParentFragment()).setTabShadow(false);
                        }
                    } else if (linearLayoutManagerpast.findFirstCompletelyVisibleItemPosition() >= 0) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            if (getParentFragment() != null)
                                ((MyBookingFragment) getParentFragment()).setTabShadow(true);
                        }
                    }

                    // The make-booking bar's background changes when the last adapter item is
                    // fully visible; a -1 position leaves it as it is.
                    if (linearLayoutManagerpast.findLastCompletelyVisibleItemPosition() == list.getAdapter().getItemCount() - 1) {
                        if (MainApplication.sLastActivity instanceof MenuItemsActivity)
                            ((MenuItemsActivity) MainApplication.sLastActivity).setMakeBookingLayoutBackgroundColor(true);
                    } else if (linearLayoutManagerpast.findLastCompletelyVisibleItemPosition() >= 0) {
                        if (MainApplication.sLastActivity instanceof MenuItemsActivity)
                            ((MenuItemsActivity) MainApplication.sLastActivity).setMakeBookingLayoutBackgroundColor(false);
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sorts mDataset in place by start date, ascending. Plain bookings use their booking start and
     * multi-day entries use their own start date, so both kinds can mix. Any other element type
     * compares as equal. Descending order is produced by the caller reversing this result, and
     * because Collections.sort is stable, equal dates then come out in reverse of their prior
     * order.
     */
    public void sortBasedOnDateMethod() {
        try {
            Collections.sort(mDataset, new Comparator<Serializable>() {
                public int compare(Serializable jData1, Serializable jData2) {

                    if (jData1 instanceof Booking && jData2 instanceof Booking) {
                        return ((Booking) jData1).getBooking_start().compareTo(((Booking) jData2).getBooking_start());
                    } else if (jData1 instanceof Booking && jData2 instanceof BookingMultipleDays) {
                        return ((Booking) jData1).getBooking_start().compareTo(((BookingMultipleDays) jData2).getDateStart());
                    } else if (jData1 instanceof BookingMultipleDays && jData2 instanceof Booking) {
                        return ((BookingMultipleDays) jData1).getDateStart().compareTo(((Booking) jData2).getBooking_start());
                    } else if (jData1 instanceof BookingMultipleDays && jData2 instanceof BookingMultipleDays) {
                        return ((BookingMultipleDays) jData1).getDateStart().compareTo(((BookingMultipleDays) jData2).getDateStart());
                    }
                    return 0;
                }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Sorts mDataset in place by quote, ascending, using Float.compare. A multi-day entry uses its
     * parent booking's quote, so all days of one booking tie and keep their relative order. Other
     * element types compare as equal.
     */
    public void sortBasedOnPriceMethod() {
        try {
            Collections.sort(mDataset, new Comparator<Serializable>() {
                public int compare(Serializable jData1, Serializable jData2) {

                    if (jData1 instanceof Booking && jData2 instanceof Booking) {
                        return Float.compare(((Booking) jData1).getQoute(), ((Booking) jData2).getQoute());
                    } else if (jData1 instanceof Booking && jData2 instanceof BookingMultipleDays) {
                        return Float.compare(((Booking) jData1).getQoute(), ((BookingMultipleDays) jData2).getBooking().getQoute());
                    } else if (jData1 instanceof BookingMultipleDays && jData2 instanceof Booking) {
                        return Float.compare(((BookingMultipleDays) jData1).getBooking().getQoute(), ((Booking) jData2).getQoute());
                    } else if (jData1 instanceof BookingMultipleDays && jData2 instanceof BookingMultipleDays) {
                        return Float.compare(((BookingMultipleDays) jData1).getBooking().getQoute(), ((BookingMultipleDays) jData2).getBooking().getQoute());
                    }
                    return 0;
                }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Initialise the google map
     */
    private void iniMap() {
        try {
            frag = (WorkaroundMapFragment) MainApplication.sLastActivity.getFragmentManager().findFragmentById(R.id.past_booking_map_fragment);
            if (frag != null) {
                frag.getMapAsync(this);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Get markers and add it to hashmap for display info
     */
    private void addMarker() {

        try {
            if (mGoogleMap != null) {
                mGoogleMap.clear();
                mMarkerDataHashMap = new HashMap<>();
                lastMarker = null;
                final LatLngBounds.Builder builder = new LatLngBounds.Builder();

                for (int i = 0; i < mDataset.size(); i++) {

                    if (mDataset.get(i) != null && mDataset.get(i) instanceof BookingMultipleDays) {
                        LatLng point = new LatLng(((BookingMultipleDays) mDataset.get(i)).getBooking().getLat(), ((BookingMultipleDays) mDataset.get(i)).getBooking().getLon());
                        MarkerOptions marker = new MarkerOptions();
                        Booking booking = ((BookingMultipleDays) mDataset.get(i)).getBooking();

                        // Title is the booking number, a line break, then the address from
                        // getAddress; this title is also the text collected per position in the
                        // marker map.
                        marker.title(((BookingMultipleDays) mDataset.get(i)).getBooking().getBooking_num() + "\n" + getAddress(booking));
                        marker.snippet(getResources().getString(R.string.app_name));
                        marker.position(point);
                        marker.icon(BitmapDescriptorFactory.fromBitmap(Utils.getMarkerBitmapFromView(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_666))));

                        // With exactly one row, the camera zooms straight to it at level 10 with a
                        // 1 ms animation, and that marker becomes lastMarker, because the bounds
                        // fit below only runs for more than one distinct position.
                        if (mDataset.size() == 1 && mDataset.get(0) instanceof BookingMultipleDays) {
                            mGoogleMap.animateCamera(CameraUpdateFactory
                                    .newLatLngZoom(point, 10), 1, null);
                        }

                        Marker mMarker = mGoogleMap.addMarker(marker);
                        builder.include(point);
                        this.isIncludedPoint = true;

                        if (mDataset.size() == 1 && mDataset.get(0) instanceof BookingMultipleDays) {
                            lastMarker = mMarker;
                        }

                        // Positions are grouped by exact LatLng equality. For example, two days of
                        // one booking at the same coordinates share one key whose list holds both
                        // titles.
                        if (mMarkerDataHashMap.containsKey(point)) {
                            mMarkerDataHashMap.get(point).add(mMarker.getTitle());
                        } else {
                            ArrayList<String> mdata = new ArrayList<>();
                            mdata.add(mMarker.getTitle());
                            mMarkerDataHashMap.put(point, mdata);
                        }
                    }
                }

                /**
                 * finds location from all postion and set camera
                 */
                mGoogleMap.setInfoWindowAdapter(windowInfoMarkerAdapter);
                mGoogleMap.setOnMarkerClickListener(PastFragment.this);

                try {
                    // Fits the camera only when there are more than one distinct positions, with
                    // 150 px padding. The move waits for the map-loaded callback because a bounds
                    // update needs the map to have been laid out and sized.
                    if (this.isIncludedPoint && mMarkerDataHashMap.size() > 1) {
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
     * On map ready callback
     *
     * @param googleMap object
     */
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
            mGoogleMap.getUiSettings().isCompassEnabled();
            mGoogleMap.getUiSettings().isZoomControlsEnabled();
            addMarker();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * On marker clicked callback
     *
     * @param marker the marker object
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
            }

            // Linear scan for the entry whose position equals the clicked marker's; the first
            // match is used and the search stops.
            Iterator<Map.Entry<LatLng, ArrayList<String>>> iterator = mMarkerDataHashMap.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<LatLng, ArrayList<String>> entry = iterator.next();

                if (entry.getKey().equals(marker.getPosition())) {
                    marker.setTag(entry.getValue());
                    break;
                }
            }

            marker.showInfoWindow();

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Build the address text shown on a marker
     *
     * @param booking object
     * @return full address, or an empty string on failure
     */
    private String getAddress(Booking booking) {
        String address = null;

        try {
            if (booking.getUnit_lot_number() != null && !booking.getUnit_lot_number().trim().equalsIgnoreCase("")) {
                address = booking.getUnit_lot_number() + "/" + booking.getStreet_number() + " " + booking.getStreet_address();
            } else {
                address = booking.getStreet_number() + " " + booking.getStreet_address();
            }

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            address = "";
        }

        return address;
    }

    /**
     * Filter search
     *
     * @param textList search strings
     */
    public void filter(List<String> textList) {
        // Marks the list as filtered before any work; the flag is not cleared here, even when the
        // term list is empty.
        isFilter = true;
        try {
            if (mDataset != null) {
                mDataset.clear();
                if (textList.size() == 0) {
                    if (temppastList != null)
                        mDataset.addAll(temppastList);
                } else {
                    for (Serializable serializable : temppastList) {

                        if (serializable instanceof Booking) {
                            Booking booking = (Booking) serializable;
                            for (String text : textList) {
                                if (booking.getBooking_num().toLowerCase(Locale.getDefault()).contains(text.toLowerCase(Locale.getDefault()))) {
                                    //search with booking number
                                    if (!mDataset.contains(booking)) {
                                        mDataset.add(booking);
                                    }
                                } else {
                                    //search with service name
                                    bookingServices.clear();
                                    if (booking.getBookingService() != null) {
                                        bookingServices.addAll(booking.getBookingService());

                                        for (BookingService bookingServiceC : bookingServices) {
                                            if (bookingServiceC.getService_name().toLowerCase(Locale.getDefault()).contains(text.toLowerCase(Locale.getDefault()))) {
                                                if (!mDataset.contains(booking)) {
                                                    mDataset.add(booking);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (serializable instanceof BookingMultipleDays) {
                            BookingMultipleDays multipleDays = (BookingMultipleDays) serializable;
                            for (String text : textList) {
                                // Multi-day entries match only on the parent booking number, and
                                // each is added at most once.
                                if (multipleDays.getBooking().getBooking_num().toLowerCase(Locale.getDefault()).contains(text.toLowerCase(Locale.getDefault())) && !mDataset.contains(multipleDays))
                                    mDataset.add(multipleDays);
                            }
                        }
                    }
                }

                // Re-applies the current sort to the filtered rows; that call already syncs the
                // header list and notifies the adapter, and the loop below repeats the sync.
                onSortItemSelected(SELECTED_ITEM);

                check = 1;
                if (mAdapter != null) {
                    // Overwrites rows 1..n in place and appends past the end. Example: 6 entries
                    // (header plus 5) filtered down to 2 sets indices 1 and 2, then removes index
                    // 3 three times, leaving 3 entries.
                    for (int i = 1; i < mDataset.size() + 1; i++) {
                        if (i < mDatasetWithHeader.size())
                            mDatasetWithHeader.set(i, mDataset.get(i - 1));
                        else mDatasetWithHeader.add(i, mDataset.get(i - 1));
                    }
                    int previousSize = mDatasetWithHeader.size();
                    if (mDatasetWithHeader.size() > mDataset.size() + 1) {
                        for (int i = mDataset.size() + 1; i < previousSize; i++) {
                            mDatasetWithHeader.remove(mDataset.size() + 1);
                        }
                    }
                    list.getRecycledViewPool().setMaxRecycledViews(0, mDatasetWithHeader.size());
                    mAdapter.notifyDataSetChanged();
                } else {
                    for (int i = 1; i < mDataset.size() + 1; i++) {
                        if (i < mDatasetWithHeader.size())
                            mDatasetWithHeader.set(i, mDataset.get(i - 1));
                        else mDatasetWithHeader.add(i, mDataset.get(i - 1));
                    }
                    int previousSize = mDatasetWithHeader.size();
                    if (mDatasetWithHeader.size() > mDataset.size() + 1) {

                        for (int i = mDataset.size() + 1; i < previousSize; i++) {
                            mDatasetWithHeader.remove(mDataset.size() + 1);
                        }
                    }
                    list.getRecycledViewPool().setMaxRecycledViews(0, mDatasetWithHeader.size());
                    mAdapter.notifyItemRangeRemoved(mDataset.size() + 1, previousSize);
                    mAdapter.notifyItemRangeChanged(1, mDatasetWithHeader.size());
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Refresh past booking list
     */
    public void refresh() {
        try {
            if (getParentFragment() != null) {
                MyBookingFragment mBookingFragment = (MyBookingFragment) this.getParentFragment();
                mBookingFragment.setOnBackPressedFragment(this);
            }
            if (allBookings.size() <= 0) getAllBooking(1);
            if (getParentFragment() != null) {
                ((MyBookingFragment) this.getParentFragment()).setBookingList(allBookings, 2);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Set data here
     *
     * @param pastList list
     * @param page     for pagination
     */
    private void setpastData(ArrayList<Booking> pastList, int page) {
        // Turns the accumulated bookings into display rows, one per multi-day entry, each linked
        // back to its parent booking with setBooking so that sorting by price and the markers can
        // reach the parent's quote, number and coordinates. A booking with no multi-day entries
        // adds no rows. Example: bookings with 2, 0 and 1 entries give 3 rows.
        try {
            mDataset = new ArrayList<>();
            List<BookingMultipleDays> multipleDaysList = new ArrayList<>();
            for (int i = 0; i < pastList.size(); i++) {
                // The scratch list is refilled for each booking, so after the loop it holds only
                // the last booking's items.
                multipleDaysList.clear();
                if (pastList.get(i).getBookingMultipleDays() != null)
                    multipleDaysList.addAll(pastList.get(i).getBookingMultipleDays());
                for (int j = 0; j < multipleDaysList.size(); j++) {
                    multipleDaysList.get(j).setBooking(pastList.get(i));
                    mDataset.add(multipleDaysList.get(j));
                }
            }
            // With rows present, sort, sync the header list, show the list and refresh the
            // snapshot; with none, stop the placeholders and show the no-booking panel instead.
            if (mDataset != null && mDataset.size() > 0) {
                onSortItemSelected(SELECTED_ITEM);

                // Same in-place sync as in filter: rows 1..n are overwritten or appended, then
                // anything after index n is removed, so index 0 keeps the header.
                for (int i = 1; i < mDataset.size() + 1; i++) {
                    //change item if already exist other wise add item
                    if (i < mDatasetWithHeader.size())
                        mDatasetWithHeader.set(i, mDataset.get(i - 1));
                    else mDatasetWithHeader.add(i, mDataset.get(i - 1));
                }
                int previousSize = mDatasetWithHeader.size();
                if (mDatasetWithHeader.size() > mDataset.size() + 1) {
                    //remove extra item which is not available
                    for (int i = mDataset.size() + 1; i < previousSize; i++) {
                        mDatasetWithHeader.remove(mDataset.size() + 1);
                    }
                }
                list.getRecycledViewPool().setMaxRecycledViews(0, mDatasetWithHeader.size());
                // Rows were overwritten, appended and trimmed in place, so the whole list is
                // refreshed.
                mAdapter.notifyDataSetChanged();

                rlNoBooking.setVisibility(View.GONE);
                list.setVisibility(View.VISIBLE);

                // The old snapshot size is read before the snapshot is replaced. After a
                // load-more, the list jumps to that position; for example, 20 old rows and 35 new
                // rows scroll to position 20.
                int previousRowCount = temppastList.size();
                temppastList.clear();
                temppastList.addAll(mDataset);

                //scroll to page on load more
                if (page > 1) {
                    check = 1;
                    list.scrollToPosition(previousRowCount);
                }
            } else {
                mShimmerViewContainer.useDefaults();
                ll_loading_placeholders.setVisibility(View.GONE);
                if (pbLoader != null) {
                    rlNoBooking.setVisibility(View.VISIBLE);
                    list.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Back press handle
     *
     * @return boolean value
     */
    @Override
    public boolean onBackPressedWithBoolean() {
        boolean value = true;
        int visibility;
        try {
            visibility = map_layout.getVisibility();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            return false;
        }
        if (visibility != View.VISIBLE) {
            return false;
        }
        try {
            map_layout.setVisibility(View.GONE);
            swipeBookingLayout.setVisibility(View.VISIBLE);

            if (MainApplication.sLastActivity instanceof MenuItemsActivity)
                ((MenuItemsActivity) MainApplication.sLastActivity).setMakeBookingLayoutVisibility(true);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Get all bookings list
     */
    public void getAllBooking(final int page) {
        if (list != null)
            list.setVisibility(View.VISIBLE);

        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    if (MainApplication.isConnected) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (page == 1) {
                                        mShimmerViewContainer.startShimmerAnimation();
                                        ll_loading_placeholders.setVisibility(View.VISIBLE);
                                        if (rlNoBooking != null) {
                                            rlNoBooking.setVisibility(View.GONE);
                                        }
                                    } else {
                                        if (pbLoadMore != null) {
                                            pbLoadMore.setVisibility(View.VISIBLE);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            }
                        });

                        allBookingsTemp = new ArrayList<>();
                        // Credentials come from the "CUSTOMER_SETTING" preferences. A missing
                        // access code is sent as an empty string and a missing customer id as 0.
                        SharedPreferences customerPref = MainApplication.sLastActivity.getSharedPreferences(
                                "CUSTOMER_SETTING", Context.MODE_PRIVATE);
                        final String access_code = customerPref.getString("access_code", "");
                        final int customer_id = customerPref.getInt("customer_id", 0);
                        // Blocking network call on the worker thread, so it must not be moved onto
                        // the UI thread.
                        CustomerGetAllBookingResponse mGetCustomerAllBookingsResponse = RequestWrapper.getCustomerBookingsByStatus(String.valueOf(page), access_code, String.valueOf(customer_id), "past");

                        // Placeholders and the load-more spinner are hidden as soon as any
                        // response, null or not, has arrived.
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    mShimmerViewContainer.useDefaults();
                                    ll_loading_placeholders.setVisibility(View.GONE);
                                    if (pbLoader != null) {
                                        pbLoadMore.setVisibility(View.GONE);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            }
                        });

                        // A null response is treated as a server error.
                        if (mGetCustomerAllBookingsResponse != null) {
                            final CustomerGetAllBookingResponse.CustomerResultOfAllBookingsOut resultAllBookingObject = mGetCustomerAllBookingsResponse.getResult();

                            if (resultAllBookingObject != null && resultAllBookingObject.getResult() != null) {
                                // Assigned on the worker thread. The posted runnable below reads
                                // this request's own page, not the shared field.
                                final ArrayList<Booking> pageBookings = resultAllBookingObject.getResult();
                                allBookingsTemp = pageBookings;

                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (page == 1) {
                                                // Only a first-page response clears previous
                                                // bookings, which is how a refresh or the first load
                                                // replaces stale data instead of extending it.
                                                allBookings.clear();
                                            }
                                            if (pageBookings != null) {
                                                allBookings.addAll(pageBookings);
                                                // The activity's allowedBookingStatus is replaced
                                                // with the server's list only when the response
                                                // carries one.
                                                if (resultAllBookingObject.getAllowedBookingStatus() != null) {
                                                    menuItemsActivity.allowedBookingStatus.clear();
                                                    menuItemsActivity.allowedBookingStatus.addAll(resultAllBookingObject.getAllowedBookingStatus());
                                                }
                                                if (getParentFragment() != null) {
                                                    ((MyBookingFragment) getParentFragment()).setBookingList(allBookings, 2);
                                                }
                                                setpastData(allBookings, page);
                                            }
                                        } catch (Exception e) {
                                            // An exception while applying the page rolls back the
                                            // paging state like a failed request, and shows the
                                            // server-error panel if no bookings are held.
                                            loading = false;
                                            currentPage--;
                                            if (allBookings.size() <= 0) {
                                                VectorDrawableCompat errorIcon = VectorDrawableCompat.create(
                                                        MainApplication.getContext().getResources(),
                                                        R.drawable.ic_server_error_gray_64dp,
                                                        null);
                                                String errorTitle = MainApplication.sLastActivity.getString(R.string.Server_error);
                                                String errorLine1 = MainApplication.sLastActivity.getString(R.string.try_again_later);
                                                showErrorView(errorIcon, errorTitle, errorLine1);
                                            }
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }
                                    }
                                });
                            } else {
                                // A response without a result list counts as an empty page:
                                // allowedBookingStatus is emptied, and the current bookings are
                                // re-sent to the parent and redrawn, which shows the no-booking
                                // panel when none are held.
                                allBookingsTemp = new ArrayList<>();
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            menuItemsActivity.allowedBookingStatus.clear();
                                            menuItemsActivity.allowedBookingStatus.addAll(new ArrayList<>());
                                            if (getParentFragment() != null) {
                                                ((MyBookingFragment) getParentFragment()).setBookingList(allBookings, 2);
                                            }
                                            setpastData(allBookings, page);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }
                                    }
                                });
                            }
                        } else {
                            loading = false;
                            currentPage--;

                            if (allBookings.size() <= 0) {
                                VectorDrawableCompat errorIcon = VectorDrawableCompat.create(
                                        MainApplication.getContext().getResources(),
                                        R.drawable.ic_server_error_gray_64dp,
                                        null);
                                String errorTitle = MainApplication.sLastActivity.getString(R.string.Server_error);
                                String errorLine1 = MainApplication.sLastActivity.getString(R.string.try_again_later);
                                showErrorView(errorIcon, errorTitle, errorLine1);
                            }
                        }
                    } else {
                        // Offline: no request is made. Loaders are hidden, the no-connection panel
                        // appears only if no bookings are held, and the paging state is rolled
                        // back.
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    mShimmerViewContainer.useDefaults();
                                    ll_loading_placeholders.setVisibility(View.GONE);
                                    if (pbLoader != null) {
                                        pbLoadMore.setVisibility(View.GONE);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            }
                        });

                        if (allBookings.size() <= 0) {
                            VectorDrawableCompat errorIcon = VectorDrawableCompat.create(
                                    MainApplication.getContext().getResources(),
                                    R.drawable.ic_no_connection_gray_64dp,
                                    null);
                            String errorTitle = MainApplication.sLastActivity.getString(R.string.No_Connection);
                            String errorLine1 = MainApplication.sLastActivity.getString(R.string.check_internet_connection_and_click_try_again);
                            showErrorView(errorIcon, errorTitle, errorLine1);
                        }
                        loading = false;
                        currentPage--;
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();

                    loading = false;
                    currentPage--;
                    if (allBookings.size() <= 0) {
                        VectorDrawableCompat errorIcon = VectorDrawableCompat.create(
                                MainApplication.getContext().getResources(),
                                R.drawable.ic_server_error_gray_64dp,
                                null);
                        String errorTitle = MainApplication.sLastActivity.getString(R.string.Server_error);
                        String errorLine1 = MainApplication.sLastActivity.getString(R.string.try_again_later);
                        showErrorView(errorIcon, errorTitle, errorLine1);
                    }
                }

                // Runs after whichever branch above completed, so the pull-to-refresh spinner
                // stops after every fetch attempt.
                if (MainApplication.sLastActivity != null)
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (swipeBookingLayout != null)
                                    swipeBookingLayout.setRefreshing(false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
            }
        });

        t.start();
    }

    /**
     * Open the selected booking page
     *
     * @param booking object
     */
    public void goToBooking(Booking booking) {
        if (MainApplication.isConnected) {
            Intent intent = new Intent(MainApplication.sLastActivity, MenuItemsAsBookingActivity.class);
            intent.putExtra("isBookingView", true);
            intent.putExtra("booking_id", booking.getId());
            MainApplication.sLastActivity.startActivity(intent);
        } else {
            MsgWrapper.MsgNoInternetConnection();
        }
    }

    /**
     * Shows the map in place of the list and enables the my-location layer if location permission
     * is held. On API 23 and above without permission it requests it, and the result comes back to
     * onRequestPermissionsResult. Hides the parent's search view, keeps tabs and toolbar visible,
     * then redraws the markers so they match the rows currently listed.
     */
    public void switchToMap() {
        try {
            map_layout.setVisibility(View.VISIBLE);
            swipeBookingLayout.setVisibility(View.GONE);
            if (Build.VERSION.SDK_INT >= 23) {
                if (CheckAndRequestPermission.hasLocationPermission()) {
                    if (mGoogleMap != null)
                        mGoogleMap.setMyLocationEnabled(true);
                } else {
                    CheckAndRequestPermission.requestLocationPermissionFromFragment(this);
                }
            } else {
                if (mGoogleMap != null)
                    mGoogleMap.setMyLocationEnabled(true);
            }
            if (MainApplication.sLastActivity instanceof MenuItemsActivity)
                ((MenuItemsActivity) MainApplication.sLastActivity).setMakeBookingLayoutVisibility(false);

            if (getParentFragment() != null) {
                ((MyBookingFragment) getParentFragment()).floatingSearchView.setVisibility(View.GONE);
                ((MyBookingFragment) getParentFragment()).tabLayout.setVisibility(View.VISIBLE);
                if (((MyBookingFragment) getParentFragment()).getActivity() != null)
                    ((MyBookingFragment) getParentFragment()).getActivity().findViewById(R.id.ll_toolbar).setVisibility(View.VISIBLE);
            }

            addMarker();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Set sort as selected
     *
     * @param item_selected sort list string
     */
    public void onSortItemSelected(String item_selected) {
        try {
            this.SELECTED_ITEM = item_selected;
            if (item_selected.equals(MainApplication.sLastActivity.getResources().getString(R.string.date_descending_order_1))) {
                sortBasedOnDateMethod();
                // Descending is the ascending sort reversed, so rows with equal dates end up in
                // reverse of their prior order.
                Collections.reverse(mDataset);
                for (int i = 1; i < mDataset.size() + 1; i++) {
                    if (i < mDatasetWithHeader.size())
                        mDatasetWithHeader.set(i, mDataset.get(i - 1));
                    else mDatasetWithHeader.add(i, mDataset.get(i - 1));
                }
                int previousSize = mDatasetWithHeader.size();
                if (mDatasetWithHeader.size() > mDataset.size() + 1) {
                    for (int i = mDataset.size() + 1; i < previousSize; i++) {
                        mDatasetWithHeader.remove(mDataset.size() + 1);
                    }
                }
                list.getRecycledViewPool().setMaxRecycledViews(0, mDatasetWithHeader.size());
                // The removed range starts after the last kept row and covers the trimmed entries.
                // Example: 6 entries before and 2 rows now gives start 3 and count 3.
                mAdapter.notifyItemRangeRemoved(mDataset.size() + 1, previousSize - mDataset.size() - 1);
                mAdapter.notifyItemRangeChanged(1, mDatasetWithHeader.size());
                sortType = 0;
            } else if (item_selected.equals(MainApplication.sLastActivity.getResources().getString(R.string.date_ascending_order_1))) {
                sortBasedOnDateMethod();
                for (int i = 1; i < mDataset.size() + 1; i++) {
                    if (i < mDatasetWithHeader.size())
                        mDatasetWithHeader.set(i, mDataset.get(i - 1));
                    else mDatasetWithHeader.add(i, mDataset.get(i - 1));
                }
                int previousSize = mDatasetWithHeader.size();
                if (mDatasetWithHeader.size() > mDataset.size() + 1) {
                    for (int i = mDataset.size() + 1; i < previousSize; i++) {
                        mDatasetWithHeader.remove(mDataset.size() + 1);
                    }
                }
                list.getRecycledViewPool().setMaxRecycledViews(0, mDatasetWithHeader.size());
                mAdapter.notifyItemRangeRemoved(mDataset.size() + 1, previousSize - mDataset.size() - 1);
                mAdapter.notifyItemRangeChanged(1, mDatasetWithHeader.size());
                sortType = 1;
            } else if (item_selected.equals(MainApplication.sLastActivity.getResources().getString(R.string.price_ascending_order_1))) {
                sortBasedOnPriceMethod();
                for (int i = 1; i < mDataset.size() + 1; i++) {
                    if (i < mDatasetWithHeader.size())
                        mDatasetWithHeader.set(i, mDataset.get(i - 1));
                    else mDatasetWithHeader.add(i, mDataset.get(i - 1));
                }
                int previousSize = mDatasetWithHeader.size();
                if (mDatasetWithHeader.size() > mDataset.size() + 1) {
                    for (int i = mDataset.size() + 1; i < previousSize; i++) {
                        mDatasetWithHeader.remove(mDataset.size() + 1);
                    }
                }
                list.getRecycledViewPool().setMaxRecycledViews(0, mDatasetWithHeader.size());
                mAdapter.notifyItemRangeRemoved(mDataset.size() + 1, previousSize - mDataset.size() - 1);
                mAdapter.notifyItemRangeChanged(1, mDatasetWithHeader.size());
                sortType = 2;
            } else {
                sortBasedOnPriceMethod();
                Collections.reverse(mDataset);
                for (int i = 1; i < mDataset.size() + 1; i++) {
                    if (i < mDatasetWithHeader.size())
                        mDatasetWithHeader.set(i, mDataset.get(i - 1));
                    else mDatasetWithHeader.add(i, mDataset.get(i - 1));
                }
                int previousSize = mDatasetWithHeader.size();
                if (mDatasetWithHeader.size() > mDataset.size() + 1) {
                    for (int i = mDataset.size() + 1; i < previousSize; i++) {
                        mDatasetWithHeader.remove(mDataset.size() + 1);
                    }
                }
                list.getRecycledViewPool().setMaxRecycledViews(0, mDatasetWithHeader.size());
                mAdapter.notifyItemRangeRemoved(mDataset.size() + 1, previousSize - mDataset.size() - 1);
                mAdapter.notifyItemRangeChanged(1, mDatasetWithHeader.size());
                sortType = 3;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Show error view
     *
     * @param error_icon        icon
     * @param error_title       title
     * @param error_description description
     */
    private void showErrorView(final Drawable error_icon, final String error_title, final String error_description) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        swipeBookingLayout.setVisibility(View.GONE);
                        ll_error.setVisibility(View.VISIBLE);
                        img_error_icon.setImageDrawable(error_icon);
                        tv_error_msg.setText(error_title);
                        tv_error_description.setText(error_description);
                        btn_try_again.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (MainApplication.isConnected) {
                                    ll_error.setVisibility(View.GONE);
                                    swipeBookingLayout.setVisibility(View.VISIBLE);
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

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 3: {
                if (!CheckAndRequestPermission.isFoundPermissionDenied(grantResults)) {
                    frag = (WorkaroundMapFragment) MainApplication.sLastActivity.getFragmentManager().findFragmentById(R.id.past_booking_map_fragment);

                    if (frag != null) {
                        frag.getMapAsync(new OnMapReadyCallback() {
                            @Override
                            public void onMapReady(final GoogleMap map) {
                                mGoogleMap = map;
                                mGoogleMap.setMyLocationEnabled(true);
                            }
                        });
                    }
                } else {
                    if (CheckAndRequestPermission.isNeverAskSelected(permissions, MainApplication.sLastActivity)) {
                        CheckAndRequestPermission.requestPermissionWithSettingsActionDialog(
                                MainApplication.sLastActivity,
                                MainApplication.sLastActivity.getString(R.string.msgWrapper_grant_location_access_click_on_setting));
                    }
                }
                break;
            }
        }
    }

    public void showHideSortView(boolean isVisible) {
    }

}
