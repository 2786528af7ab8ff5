/*
 * Shows the services of one category in a RecyclerView, reading them from the host activity's
 * per-category cache, categoriesServicesHaspMap, or fetching them from the server on a background
 * thread when the cache has no entry. The fields set through setData are read by onViewCreated and
 * setViewData, so the six-argument newInstance must be used before the view is created.
 * ServiceList is the list handed to the adapter; filter, refresh and filterUnfinishedQuotes
 * rebuild or reorder it in place and then notify the adapter. Services already chosen for the
 * booking in CustomerUtils.newBookingServicesList are moved to the top. Separate methods write the
 * booking address from CustomerUtils.newBooking into the toolbar's address TextView.
 */
package au.jallemex.customer.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.ServiceCategoryObject;
import au.jallemex.app.api.respone.ServicesByCategoryIDResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.entities.NewBookingServices;
import au.jallemex.app.interfaces.DialogAction;
import au.jallemex.customer.activity.AllServicesActivity;
import au.jallemex.customer.activity.ServiceDetailsActivity;
import au.jallemex.customer.adapter.AllServicesAdapter;
import au.jallemex.customer.utils.CustomerUtils;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.FormBody;

public class AllServiceFragment extends Fragment {

    RelativeLayout rl_proceed;

    /**
     * With this factory every field keeps its default: activity stays null and category_id stays
     * 0. setViewData then does nothing, because it only acts when activity is set.
     */
    public static AllServiceFragment newInstance() {
        AllServiceFragment fragment = new AllServiceFragment();
        return fragment;
    }

    /**
     * Only stores references into fields. It must run before onViewCreated, which picks the
     * RecyclerView from newServiceViewDisplayType. setViewData, filter and goToService all read
     * activity and category_id.
     */
    public void setData(AllServicesActivity activity, RelativeLayout rl_proceed, Toolbar toolbar, TextView tv_address_bar, int category_id, boolean newServiceViewDisplayType) {
        this.rl_proceed = rl_proceed;
        this.activity = activity;
        this.tv_address_bar = tv_address_bar;
        this.category_id = category_id;
        this.newServiceViewDisplayType = newServiceViewDisplayType;
    }

    /**
     * Creates the fragment and passes every argument through setData, so the fragment is ready
     * before it is attached.
     */
    public static AllServiceFragment newInstance(AllServicesActivity activity, RelativeLayout rl_proceed, Toolbar toolbar, TextView tv_address_bar, int category_id, boolean newServiceViewDisplayType) {
        AllServiceFragment fragment = new AllServiceFragment();
        fragment.setData(activity, rl_proceed, toolbar, tv_address_bar, category_id, newServiceViewDisplayType);
        return fragment;
    }

    /**
     * The list the adapter shows. filter and setViewData clear and refill it rather than replacing
     * it, and refresh and filterUnfinishedQuotes reorder it with remove and add, each followed by
     * notifyDataSetChanged or a new adapter.
     */
    List<ServiceCategoryObject> ServiceList = new ArrayList<>();
    RecyclerView lvServices;
    LinearLayout ll_loading, ll_apologies, ll_no_search_result, ll_no_services_on_category;
    TextView tv_address, tv_apologies_msg, tv_view_area,tv_leave_request;
    ShimmerFrameLayout shimmer_loading_booking;
    AllServicesAdapter adapter;
    TextView tv_address_bar;
    boolean newServiceViewDisplayType;
    AllServicesActivity activity;
    /**
     * Copied from AllServicesActivity in onViewCreated when that is the host.
     */
    public int isAddEdit;

    public static int REQUEST_CUSTOMER_PERSONAL_PROFILE_ACTIVITY = 3000;

    public AllServiceFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.customer_fragment_all_services, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The layout holds two RecyclerViews and only the one for the current display type gets
        // the layout manager and adapter.
        if (newServiceViewDisplayType) {
            lvServices = view.findViewById(R.id.lvServicesNew);
        } else {
            lvServices = view.findViewById(R.id.lvServices);
        }
        ll_loading = view.findViewById(R.id.ll_loading);
        ll_apologies = view.findViewById(R.id.ll_apologies);
        tv_address = view.findViewById(R.id.tv_address);
        tv_apologies_msg = view.findViewById(R.id.tv_apologies_msg);
        tv_view_area = view.findViewById(R.id.tv_view_area);
        tv_leave_request = (TextView) view.findViewById(R.id.tv_leave_request);
        // The leave-request text is always hidden in this fragment.
        tv_leave_request.setVisibility(View.GONE);


        shimmer_loading_booking = view.findViewById(R.id.shimmer_view_container);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        lvServices.setLayoutManager(linearLayoutManager);
        ll_no_services_on_category = view.findViewById(R.id.ll_no_services_on_category);
        ll_no_search_result = view.findViewById(R.id.ll_no_search_result);

        // The instanceof check keeps the cast from throwing when some other activity hosts the
        // fragment.
        if (getActivity() != null && getActivity() instanceof AllServicesActivity) {
            isAddEdit = ((AllServicesActivity) getActivity()).isAddEdit;
        }
        if (newServiceViewDisplayType) {
            // setPadding takes pixels, so this adds 96 px at the bottom, and only in the new
            // display type.
            lvServices.setPadding(0, 0, 0, 96);
        }

        // The address is set before setViewData, which may start a network fetch that hides the
        // list behind the loading view.
        setAddress();
        setViewData();

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // dialogAction stays null unless the host implements DialogAction. Both onAttach overloads
        // set it to the same host.
        if (context instanceof DialogAction) {
            dialogAction = (DialogAction) context;
        }
    }

    DialogAction dialogAction;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof DialogAction) {
            dialogAction = (DialogAction) activity;
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    /**
     * Runs the booked services in newBookingServicesList from last to first. For each one that
     * belongs to no category (0) or to this one, it finds the matching service in ServiceList,
     * assigns this category_id to the booking entry and moves the service up. With ServiceList [X,
     * A, Y, B], bookings [A, B] and no UnfinishedQuote entries, B goes to the front first, giving
     * [B, X, A, Y]. Then A goes to the front, giving [A, B, X, Y], so the booked services end up
     * in booking order. A service whose UnfinishedQuote index equals its booking index i goes to
     * slot j instead, and j counts the moves made so far.
     */
    public void refresh() {
        try {
            if (adapter != null) {
                int j=0;
                for (int i = CustomerUtils.newBookingServicesList.size() - 1; i >= 0; i--) {
                    NewBookingServices newBookingServices = CustomerUtils.newBookingServicesList.get(i);
                    boolean isSelectedCategory = newBookingServices.getCategoryID() == 0 || category_id == newBookingServices.getCategoryID();
                    for (int k = 0; k < ServiceList.size(); k++) {
                        ServiceCategoryObject serviceCategoryObject = ServiceList.get(k);
                        if (serviceCategoryObject.getService_id() == newBookingServices.getServiceID() && isSelectedCategory) {
                            newBookingServices.setCategoryID(category_id);
                            Integer service_position = CustomerUtils.UnfinishedQuote.get(newBookingServices.getServiceID());
                            if (service_position != null && service_position == i) {
                                ServiceList.remove(k);
                                ServiceList.add(j, serviceCategoryObject);
                            } else {
                                ServiceList.remove(k);
                                ServiceList.add(0, serviceCategoryObject);
                            }
                            j++;
                            // Only the first matching service is moved for each booking entry.
                            break;

                        }
                    }

                }
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Rebuilds ServiceList from the cached services of category_id. An empty chip list keeps them
     * all. Otherwise a service is kept when its contractor service name contains any chip as a
     * substring, ignoring case under the default locale. With the chips ["wax"], "Leg Wax" is kept
     * and "Facial" is dropped. The contains check keeps a service that matches several chips from
     * being added more than once.
     */
    public void filter(List<String> chips_name) {
        try {
            if (ServiceList != null) {

                ServiceList.clear();
                if (chips_name.size() == 0) {
                    if (activity.categoriesServicesHaspMap.get(category_id) != null) {
                        ServiceList.addAll(activity.categoriesServicesHaspMap.get(category_id));
                    }
                } else {
                    for (ServiceCategoryObject serviceCategoryObject : activity.categoriesServicesHaspMap.get(category_id)) {
                        for (String s : chips_name) {
                            s = s.toLowerCase(Locale.getDefault());
                            if (serviceCategoryObject.getContractor_service_name().toLowerCase(Locale.getDefault()).contains(s)) {
                                if (!ServiceList.contains(serviceCategoryObject)) {
                                    ServiceList.add(serviceCategoryObject);
                                }
                            }
                        }
                    }
                }

                // An empty result shows "no search result" when the category has cached services,
                // meaning the chips excluded them all. The "no services" view is shown only when
                // the cache has a key for the category but it holds null or an empty list.
                if (ServiceList.isEmpty()) {
                    lvServices.setVisibility(View.GONE);
                    if (activity.categoriesServicesHaspMap.get(category_id) != null && !activity.categoriesServicesHaspMap.get(category_id).isEmpty()) {
                        ll_no_search_result.setVisibility(View.VISIBLE);
                        ll_no_services_on_category.setVisibility(View.GONE);
                    } else {
                        ll_no_search_result.setVisibility(View.GONE);
                        if (activity.categoriesServicesHaspMap.containsKey(category_id))
                            ll_no_services_on_category.setVisibility(View.VISIBLE);

                    }
                } else {
                    lvServices.setVisibility(View.VISIBLE);
                    ll_no_services_on_category.setVisibility(View.GONE);
                    ll_no_search_result.setVisibility(View.GONE);
                    // Booked services are moved up before the adapter is notified or created, so
                    // the filtered order matches the order setViewData and the fetch produce.
                    if (adapter != null) {
                        filterUnfinishedQuotes(ServiceList, category_id);
                        adapter.notifyDataSetChanged();
                    } else {
                        filterUnfinishedQuotes(ServiceList, category_id);
                        adapter = new AllServicesAdapter(ServiceList, MainApplication.sLastActivity, category_id, newServiceViewDisplayType);
                        lvServices.setAdapter(adapter);
                    }
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Uses the activity passed to setData, not getActivity(). The cast means ServiceCategoryObject
     * must implement Serializable, or putExtra throws ClassCastException.
     */
    public void goToService(ServiceCategoryObject item) {
        Intent intent = new Intent(activity, ServiceDetailsActivity.class);
        intent.putExtra("service", (Serializable) item);
        intent.putExtra("category_id", category_id);
        activity.startActivity(intent);
    }

    /**
     * Joins the unit number with ", " and then the street number, street name, state and postcode,
     * each followed by a space. Any part that is null or blank is skipped. For unit "3", number
     * "12", street "King St", state "NSW" and postcode "2000", the result is "3, 12 King St NSW
     * 2000 " with a trailing space. The blank check trims it before testing.
     */
    private void setAddress() {
        if (CustomerUtils.newBooking != null) {
            StringBuilder address = new StringBuilder();
            if (CustomerUtils.newBooking.getBookingUnitNumber() != null && !CustomerUtils.newBooking.getBookingUnitNumber().trim().equalsIgnoreCase("")) {
                address.append(CustomerUtils.newBooking.getBookingUnitNumber()).append(", ");
            }
            if (CustomerUtils.newBooking.getBookingStreetNumber() != null && !CustomerUtils.newBooking.getBookingStreetNumber().trim().equalsIgnoreCase(""))
                address.append(CustomerUtils.newBooking.getBookingStreetNumber()).append(" ");
            if (CustomerUtils.newBooking.getBookingStreetName() != null && !CustomerUtils.newBooking.getBookingStreetName().trim().equalsIgnoreCase(""))
                address.append(CustomerUtils.newBooking.getBookingStreetName()).append(" ");
            if (CustomerUtils.newBooking.getBookingState() != null && !CustomerUtils.newBooking.getBookingState().trim().equalsIgnoreCase(""))
                address.append(CustomerUtils.newBooking.getBookingState()).append(" ");
            if (CustomerUtils.newBooking.getBookingPostCode() != null && !CustomerUtils.newBooking.getBookingPostCode().trim().equalsIgnoreCase(""))
                address.append(CustomerUtils.newBooking.getBookingPostCode()).append(" ");
            // A blank address clears tv_address, while a non-blank one is written to the toolbar's
            // tv_address_bar instead, when that view has been set.
            if (address.toString().trim().isEmpty() || address.toString().trim().equalsIgnoreCase("")) {
                tv_address.setText("");
            } else if (tv_address_bar != null) {
                tv_address_bar.setText(CustomerUtils.decodeRequestObjects(address.toString()));
            }

        }
    }

    public void setAddressBar() {
        try {
            String street_address = CustomerUtils.newBooking.getBookingStreetNumber() + " " + CustomerUtils.newBooking.getBookingStreetName();

            if (CustomerUtils.newBooking.getBookingStreet() != null && !CustomerUtils.newBooking.getBookingStreet().equalsIgnoreCase("")) {
                street_address = CustomerUtils.newBooking.getBookingStreet();
            }
            street_address = street_address.replace("null", "");
            if (street_address == null || street_address.trim().equalsIgnoreCase("")) {
                if (this.activity != null)
                    tv_address_bar.setText(R.string.current_location);
                else
                    tv_address_bar.setText("");

            } else {

                tv_address_bar.setText(CustomerUtils.decodeRequestObjects(street_address));
            }
            // Clearing isBrowseService means later setAddressBarLoad calls show the booking
            // address instead of the current-location label.
            if (activity != null)
                activity.isBrowseService = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * While the activity's isBrowseService flag is true, the bar shows the current-location label.
     * Otherwise setAddressBar fills it and clears the flag.
     */
    public void setAddressBarLoad() {
        try {
            if (activity != null && activity.isBrowseService) {
                tv_address_bar.setText(R.string.current_location);
            } else {
                setAddressBar();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * On a cache hit, the list is filled and shown straight away with no network call. On a miss,
     * getServiceByCategoryID fetches the services and fills the same views later on the UI thread.
     * When activity is null, nothing happens and the views keep their layout state.
     */
    public void setViewData() {
        if (activity != null) {
            if (activity.categoriesServicesHaspMap.get(category_id) != null) {
                // The activity is given the cached list that this fragment's list is refilled from
                // below.
                activity.setServicesList(activity.categoriesServicesHaspMap.get(category_id), category_id);
                if (activity.categoriesServicesHaspMap.get(category_id) != null) {
                    ServiceList.clear();
                    ServiceList.addAll(activity.categoriesServicesHaspMap.get(category_id));
                } else {
                    ServiceList = new ArrayList<>();
                }
                // Booked services in this category are moved to the top before the adapter is
                // built, so its first layout already shows them first.
                filterUnfinishedQuotes(ServiceList, category_id);
                adapter = new AllServicesAdapter(ServiceList, MainApplication.sLastActivity, category_id, newServiceViewDisplayType);
                lvServices.setAdapter(adapter);
                lvServices.setVisibility(View.VISIBLE);
                ll_loading.setVisibility(View.GONE);
                ll_apologies.setVisibility(View.GONE);
                if (!ServiceList.isEmpty()) {
                    lvServices.setVisibility(View.VISIBLE);
                    ll_no_services_on_category.setVisibility(View.GONE);
                    ll_no_search_result.setVisibility(View.GONE);
                    // The chips saved on the activity are applied again, so a category opened
                    // after a search shows the same filter.
                    if (activity != null && activity.chipsFilter != null)
                        filter(activity.chipsFilter);
                } else {
                    lvServices.setVisibility(View.GONE);
                    ll_no_services_on_category.setVisibility(View.VISIBLE);

                }
                shimmer_loading_booking.useDefaults();
            } else {
                getServiceByCategoryID();
            }
        }
    }

    public void getServiceByCategoryID() {
        // The connectivity flag is checked only once, before the thread starts. When it is false,
        // the user gets the no-connection message and the views are left unchanged.
        if (MainApplication.isConnected) {
            // The request blocks, so it runs on a new thread. Every view change is posted through
            // MainApplication.sLastActivity.runOnUiThread, which must be the current activity for
            // the updates to land on the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (MainApplication.sLastActivity != null) {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        lvServices.setVisibility(View.GONE);
                                        ll_loading.setVisibility(View.VISIBLE);
                                        ll_apologies.setVisibility(View.GONE);
                                        shimmer_loading_booking.startShimmerAnimation();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                        shimmer_loading_booking.useDefaults();
                                    }
                                }
                            });
                        }
                        // The request is form-encoded and carries the company ID, the category ID
                        // as a decimal string, the OS name and an s3 flag of "1".
                        final FormBody.Builder formBuilder = new FormBody.Builder();
                        formBuilder.add("company_id", Constants.COMPANY_ID)
                                .add("category_id", category_id + "")
                                .add("os", "android").add("s3", "1");
                        final ServicesByCategoryIDResponse servicesByCategoryIDResponse = RequestWrapper.getServicesByCategoryID(formBuilder, false);
                        if (servicesByCategoryIDResponse != null) {
                            // A response whose type is "error", in any letter case, is treated as
                            // a category with no services.
                            if (servicesByCategoryIDResponse.getType() != null && servicesByCategoryIDResponse.getType().equalsIgnoreCase("error")) {
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // ServiceList is emptied here, so this branch always
                                            // ends on the "no services" view. Because an entry is
                                            // stored under category_id in the cache, setViewData
                                            // takes the cache path next time and skips the
                                            // request.
                                            ServiceList.clear();
                                            if (activity != null) {
                                                activity.setServicesList(ServiceList, category_id);
                                                activity.categoriesServicesHaspMap.put(category_id, ServiceList);
                                            }
                                            filterUnfinishedQuotes(ServiceList, category_id);
                                            adapter = new AllServicesAdapter(ServiceList, MainApplication.sLastActivity, category_id, newServiceViewDisplayType);
                                            lvServices.setAdapter(adapter);
                                            ll_loading.setVisibility(View.GONE);
                                            ll_apologies.setVisibility(View.GONE);
                                            lvServices.setVisibility(View.VISIBLE);
                                            shimmer_loading_booking.useDefaults();
                                            if (!ServiceList.isEmpty()) {
                                                lvServices.setVisibility(View.VISIBLE);
                                                ll_no_services_on_category.setVisibility(View.GONE);
                                                ll_no_search_result.setVisibility(View.GONE);
                                                if (activity != null && activity.chipsFilter != null && !activity.chipsFilter.isEmpty())
                                                    filter(activity.chipsFilter);
                                            } else {
                                                lvServices.setVisibility(View.GONE);
                                                ll_no_services_on_category.setVisibility(View.VISIBLE);

                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }

                                    }
                                });
                            } else {
                                // A response with services fills the list and caches the returned
                                // list. Then it is shown like a cache hit in setViewData, and the
                                // saved chips are applied.
                                if (servicesByCategoryIDResponse.getServices() != null && !servicesByCategoryIDResponse.getServices().isEmpty()) {
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                ServiceList.clear();
                                                ServiceList.addAll(servicesByCategoryIDResponse.getServices());
                                                if (activity != null) {
                                                    activity.setServicesList(ServiceList, category_id);
                                                    activity.categoriesServicesHaspMap.put(category_id, servicesByCategoryIDResponse.getServices());
                                                }
                                                filterUnfinishedQuotes(ServiceList, category_id);
                                                adapter = new AllServicesAdapter(ServiceList, MainApplication.sLastActivity, category_id, newServiceViewDisplayType);
                                                lvServices.setAdapter(adapter);
                                                ll_loading.setVisibility(View.GONE);
                                                ll_apologies.setVisibility(View.GONE);
                                                lvServices.setVisibility(View.VISIBLE);
                                                shimmer_loading_booking.useDefaults();
                                                if (!ServiceList.isEmpty()) {
                                                    lvServices.setVisibility(View.VISIBLE);
                                                    ll_no_services_on_category.setVisibility(View.GONE);
                                                    ll_no_search_result.setVisibility(View.GONE);
                                                    if (activity != null && activity.chipsFilter != null)
                                                        filter(activity.chipsFilter);
                                                } else {
                                                    lvServices.setVisibility(View.GONE);
                                                    ll_no_services_on_category.setVisibility(View.VISIBLE);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                            }

                                        }
                                    });
                                } else {
                                    // A null or empty services list stores nothing in the cache,
                                    // so the next setViewData for this category sends the request
                                    // again.
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                lvServices.setVisibility(View.GONE);
                                                ll_loading.setVisibility(View.GONE);
                                                ll_no_services_on_category.setVisibility(View.VISIBLE);
                                                shimmer_loading_booking.useDefaults();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }

                            }
                        } else {
                            // A null response means the request gave no result. It shows the same
                            // "no services" view and also leaves the cache untouched.
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        lvServices.setVisibility(View.GONE);
                                        ll_loading.setVisibility(View.GONE);
                                        ll_no_services_on_category.setVisibility(View.VISIBLE);
                                        shimmer_loading_booking.useDefaults();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }).start();
        } else {
            MsgWrapper.MsgNoInternetConnection();
        }
    }


    /**
     * Stays 0 unless setData sets it. refresh treats a booking entry with category 0 as unclaimed.
     */
    int category_id = 0;


    // Moves services that already have a booking in this category to the top of the list
    private void filterUnfinishedQuotes(List<ServiceCategoryObject> list, int category_id) {
        // Matches are collected first and moved in a second loop, because removing from list while
        // the for-each walks it would throw ConcurrentModificationException.
        ArrayList<ServiceCategoryObject> unFinished = new ArrayList<>();
        for (ServiceCategoryObject serviceCategoryObject : list) {
            for (NewBookingServices newBookingServices : CustomerUtils.newBookingServicesList) {
                if (newBookingServices.getServiceID() == serviceCategoryObject.getService_id() && newBookingServices.getCategoryID() == category_id) {
                    unFinished.add(serviceCategoryObject);
                }
            }
        }
        // Each match goes to the front in turn, so the last match ends up first. With list [X, A,
        // Y, B] and booked A and B in this category, the steps give [A, X, Y, B] and then [B, A,
        // X, Y]. A service matched by two booking entries is moved twice but still appears only
        // once, because remove drops its first copy.
        for (ServiceCategoryObject serviceCategoryObject : unFinished) {
            list.remove(serviceCategoryObject);
            list.add(0, serviceCategoryObject);
        }


    }

    /**
     * The order is refreshed on every resume, so changes made to
     * CustomerUtils.newBookingServicesList while the fragment was hidden move those services to
     * the top.
     */
    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }
}
