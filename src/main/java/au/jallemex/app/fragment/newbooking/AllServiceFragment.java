/*
 * Shows the services of one booking category as a list inside AllServicesActivity, keeping
 * services already in the current booking at the top. newInstance or setData must run before the
 * view is created, because onViewCreated calls setViewData, which reads the stored activity and
 * category_id. setViewData takes the list from the activity's per-category cache, or calls
 * getServiceByCategoryID, which fetches it on a background thread and posts each result to the UI
 * thread through MainApplication.sLastActivity. ServiceList is the working list, rewritten in
 * place by the load paths, by filter (driven by the activity's chip strings) and by refresh (run
 * on every resume). filterUnfinishedQuotes reorders it against the static
 * Utils.newBookingServicesList.
 */
package au.jallemex.app.fragment.newbooking;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.newbooking.AllServicesActivity;
import au.jallemex.app.activity.newbooking.ServiceDetailsActivity;
import au.jallemex.app.adapter.newbooking.AllServicesAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.ServiceCategoryObject;
import au.jallemex.app.api.respone.ServicesByCategoryIDResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.entities.NewBookingServices;
import au.jallemex.app.interfaces.DialogAction;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.FormBody;

public class AllServiceFragment extends Fragment {

    LinearLayout ll_loading;
    LinearLayout ll_apologies;
    LinearLayout ll_no_search_result;
    LinearLayout ll_no_services_on_category;
    RecyclerView lvServices;
    /**
     * Copied from the host in onViewCreated when the host is an AllServicesActivity, and otherwise
     * left at 0.
     */
    public  int isAddEdit;
    TextView tv_apologies_msg;
    TextView tv_view_area, tv_leave_request;
    ShimmerFrameLayout shimmer_loading_booking;
    AllServicesAdapter adapter;
    /**
     * The list the adapter is built on. Every load path, filter and refresh clear and refill it or
     * reorder it in place, so this reference normally stays the same.
     */
    List<ServiceCategoryObject> ServiceList = new ArrayList<>();
    /**
     * Snapshot of ServiceList, taken after each full load or re-sort and before
     * filterUnfinishedQuotes reorders the list.
     */
    List<ServiceCategoryObject>tempServiceList = new ArrayList<>();
    RelativeLayout rl_proceed;
    /**
     * Both the request parameter and the key into activity.categoriesServicesHaspMap. It stays 0
     * unless setData ran.
     */
    int category_id = 0 ;
    /**
     * Set in onAttach only when the host implements DialogAction, and otherwise left null.
     */
    DialogAction dialogAction;
    /**
     * Set only through setData. When it is null, setViewData does nothing and no list is ever
     * loaded.
     */
    AllServicesActivity activity;

    /**
     * Keeps its arguments in fields rather than in an arguments Bundle, so an instance made
     * through the empty constructor has no activity and category 0.
     */
    public void setData(AllServicesActivity activity, RelativeLayout rl_proceed , int category_id ) {
        this.rl_proceed=rl_proceed;
        this.activity = activity;
        this.category_id = category_id ;
    }

    public  static AllServiceFragment newInstance(AllServicesActivity activity, RelativeLayout rl_proceed , int category_id ) {
        AllServiceFragment fragment = new AllServiceFragment();
        fragment.setData(activity,rl_proceed,category_id );
        return fragment;
    }

    public AllServiceFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.customer_fragment_all_services, container , false);
    }

    /**
     * The views must be bound here before setViewData runs, because every load path writes their
     * visibility.
     */
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lvServices = (RecyclerView) view.findViewById(R.id.lvServices);
        ll_loading = (LinearLayout) view.findViewById(R.id.ll_loading);
        ll_apologies = (LinearLayout) view.findViewById(R.id.ll_apologies);
        tv_apologies_msg = (TextView) view.findViewById(R.id.tv_apologies_msg);
        tv_view_area = (TextView) view.findViewById(R.id.tv_view_area);
        tv_leave_request = (TextView) view.findViewById(R.id.tv_leave_request);

        // The leave-request action is never shown in this list.
        tv_leave_request.setVisibility(View.GONE);
        shimmer_loading_booking = (ShimmerFrameLayout) view.findViewById(R.id.shimmer_view_container);
        ll_no_services_on_category = (LinearLayout) view.findViewById(R.id.ll_no_services_on_category);
        ll_no_search_result = (LinearLayout) view.findViewById(R.id.ll_no_search_result);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        lvServices.setLayoutManager(linearLayoutManager);
        // Reads the flag from the live host rather than from the activity passed to setData.
        if (getActivity() != null && getActivity() instanceof AllServicesActivity){
            isAddEdit    = ((AllServicesActivity) getActivity()).isAddEdit;
        }

        // Starts the load from the cache or from the server.
        setViewData();

    }

    /**
     * Both attach callbacks apply the same check, so dialogAction is found whichever one the
     * framework delivers.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof DialogAction) {
            this.dialogAction = (DialogAction) context;
        }
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        if (activity instanceof DialogAction) {
            this.dialogAction = (DialogAction) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }



    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    /**
     * Returns early until a load path has built the adapter, because ServiceList is not filled
     * before then.
     */
    public void refresh() {
        try {
            if (adapter == null)
                return;
            // Move services already picked in the booking to the top of the list
            int unfinishedQuoteIndex = 0;
            // Walks the booking backwards so that services each moved to index 0 end up in booking
            // order. With booking [A, B] and no UnfinishedQuote entries, B moves to 0 first, then
            // A, giving [A, B, ...]. If UnfinishedQuote maps A to 0, A is instead placed at
            // unfinishedQuoteIndex, which is 1 by then, giving [B, A, ...].
            for (int j = Utils.newBookingServicesList.size() - 1; j >= 0; j--) {
                NewBookingServices newBookingServices = Utils.newBookingServicesList.get(j);
                // A category ID of 0 marks a booked service that is not yet tied to a category, so
                // this category may match it.
                boolean isActualCategory = (newBookingServices.getCategoryID() == 0 ||(category_id == newBookingServices.getCategoryID() ));
                for (int i = 0; i < ServiceList.size(); i++) {
                    ServiceCategoryObject service = ServiceList.get(i);
                    boolean isCurrentService = (service.getService_id() == newBookingServices.getServiceID()) && isActualCategory;
                    if (isCurrentService) {
                        // Claims the entry for this category. This lets filterUnfinishedQuotes,
                        // which needs an exact category match, pick it up below.
                        newBookingServices.setCategoryID(category_id);
                        Integer subMainIndex = Utils.UnfinishedQuote.get(newBookingServices.getServiceID());
                        // The special placement applies only when the UnfinishedQuote entry for
                        // this service points back at this same booking index j.
                        if (subMainIndex != null && subMainIndex.intValue() == j) {
                            ServiceList.remove(i);
                            ServiceList.add(unfinishedQuoteIndex, service);
                        } else {
                            ServiceList.remove(i);
                            ServiceList.add(0, service);
                        }
                        unfinishedQuoteIndex++;
                        // Only the first matching list entry is moved for each booking entry.
                        break;
                    }
                }
            }
            // The snapshot holds the order produced by the loop, before filterUnfinishedQuotes
            // reorders the list again.
            tempServiceList.clear();
            tempServiceList.addAll(ServiceList);
            filterUnfinishedQuotes(ServiceList , category_id);
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure is reported to Crashlytics, and the list is left as far as it got.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Rebuilds ServiceList from the cached list of this category, keeping only the services whose
     * name contains any of the given strings. An empty string list restores the whole cached list.
     */
    public void filter(List<String> text) {
        try {
            if (ServiceList != null) {
                ServiceList.clear();
                if (text.size() == 0) {
                    if (activity.categoriesServicesHaspMap.get(category_id) != null) {
                        ServiceList.addAll(activity.categoriesServicesHaspMap.get(category_id));
                    }
                } else {
                    // If nothing is cached for the category and text is non-empty, this loop
                    // throws. The catch at the end logs the exception, and ServiceList stays
                    // empty.
                    for (ServiceCategoryObject string : activity.categoriesServicesHaspMap.get(category_id)) {
                        for (String filterString : text) {
                            // Both sides are lower-cased with the default locale, so the match
                            // ignores case. With chips ["pl", "ing"], "Plumbing", "Painting" and
                            // "Roofing" all match, and "Plumbing" matches twice.
                            boolean isContains = (string.getContractor_service_name().toLowerCase(Locale.getDefault())).contains(filterString.toLowerCase(Locale.getDefault()));
                            if (isContains) {
                                // Stops a service that matches several chips from being added more
                                // than once.
                                if (!ServiceList.contains(string)) {
                                    ServiceList.add(string);
                                }
                            }
                        }
                    }
                }
                // Tells the two empty states apart. A category that has services but no match
                // shows the no-search-result view. A category whose cached list is empty shows the
                // no-services view.
                if (ServiceList.isEmpty()) {
                    lvServices.setVisibility(View.GONE);
                    boolean isSelectedCategory = activity.categoriesServicesHaspMap.get(category_id) != null && !activity.categoriesServicesHaspMap.get(category_id).isEmpty();
                    if (isSelectedCategory) {
                        ll_no_search_result.setVisibility(View.VISIBLE);
                        ll_no_services_on_category.setVisibility(View.GONE);
                    } else {
                        ll_no_search_result.setVisibility(View.GONE);
                        // When the category has no cache entry at all, the no-services view is
                        // left as it was.
                        if (activity.categoriesServicesHaspMap.containsKey(category_id)) {
                            ll_no_services_on_category.setVisibility(View.VISIBLE);
                        }
                    }

                } else {
                    lvServices.setVisibility(View.VISIBLE);
                    ll_no_services_on_category.setVisibility(View.GONE);
                    ll_no_search_result.setVisibility(View.GONE);
                    // A rebuild is needed only on the first call, when no load path has created
                    // the adapter yet. Otherwise the in-place changes are announced with
                    // notifyDataSetChanged.
                    if (adapter != null) {
                        filterUnfinishedQuotes(ServiceList , category_id);
                        adapter.notifyDataSetChanged();
                    } else {
                        filterUnfinishedQuotes(ServiceList , category_id);
                        adapter = new AllServicesAdapter(ServiceList, MainApplication.sLastActivity , category_id );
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
     * Opens the details screen through the activity passed to setData, with the service and this
     * category as extras.
     */
    public void goToService(ServiceCategoryObject service) {
        Intent detailsIntent = new Intent(activity, ServiceDetailsActivity.class);
        detailsIntent.putExtra("service", service);
        detailsIntent.putExtra("category_id", category_id);
        activity.startActivity(detailsIntent);
    }

    /**
     * Uses the list cached by the host for this category when there is one, so revisiting a
     * category does not trigger a request. On a cache miss it calls getServiceByCategoryID.
     */
    public void setViewData() {
        if (activity != null) {
            if (activity.categoriesServicesHaspMap.get(category_id) != null) {
                // setServicesList is given the cached list that the fragment's list is refilled
                // from below.
                activity.setServicesList(activity.categoriesServicesHaspMap.get(category_id) , category_id );
                if (activity.categoriesServicesHaspMap.get(category_id) != null) {
                    // The list is copied into ServiceList, so later in-place edits here do not
                    // change the cached list object.
                    ServiceList.clear();
                    ServiceList.addAll(activity.categoriesServicesHaspMap.get(category_id));
                } else {
                    ServiceList = new ArrayList<>();
                }
                tempServiceList.clear();
                tempServiceList.addAll(ServiceList);
                // Puts services already in the booking first before the new adapter is built.
                filterUnfinishedQuotes(ServiceList , category_id);
                adapter = new AllServicesAdapter(ServiceList, MainApplication.sLastActivity , category_id );
                lvServices.setAdapter(adapter);
                ll_loading.setVisibility(View.GONE);
                ll_apologies.setVisibility(View.GONE);
                lvServices.setVisibility(View.VISIBLE);
                // The shimmer is reset to its defaults once the real content is ready.
                shimmer_loading_booking.useDefaults();
                if (!ServiceList.isEmpty()) {
                    lvServices.setVisibility(View.VISIBLE);
                    ll_no_services_on_category.setVisibility(View.GONE);
                    ll_no_search_result.setVisibility(View.GONE);
                    // Here filter runs even when the chip list is empty, which simply refills the
                    // full cached list.
                    if (activity != null && activity.chipsFilter != null) {
                            filter(activity.chipsFilter);
                    }
                } else {
                    // An empty cached list counts as a known empty category, and no new request is
                    // made.
                    lvServices.setVisibility(View.GONE);
                    ll_no_services_on_category.setVisibility(View.VISIBLE);
                }
            } else {
                // A missing or null cache entry means this category has not been loaded yet.
                getServiceByCategoryID();
            }
        }
    }

    /**
     * Does nothing but show the no-connection message when offline. Otherwise it runs the request
     * on a new thread, and every view change is posted to the UI thread through sLastActivity.
     */
    public void getServiceByCategoryID() {
        if (MainApplication.isConnected) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (MainApplication.sLastActivity != null) {
                            // Switches the views to the loading state before the request starts.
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

                        // The request is a form body built from the login token, the device ID and
                        // the booking's location and work type.
                        FormBody.Builder requestBody = new FormBody.Builder();
                        requestBody.add("access_token", MainApplication.getLoginUser().getAccess_token());
                        requestBody.add("deviceuid", Utils.getUDID(MainApplication.getContext()));
                        requestBody.add("company_id", Constants.COMPANY_ID);
                        // Appending "" turns each value into its string form, so a null reference
                        // would be sent as the text null.
                        requestBody.add("category_id", category_id + "");
                        requestBody.add("city_id", Utils.newBooking.getBookingCityId() + "");
                        requestBody.add("state", Utils.newBooking.getBookingState() + "");
                        requestBody.add("suburb", Utils.newBooking.getBookingSubUrb() + "");
                        requestBody.add("postCode", Utils.newBooking.getBookingPostCode() + "");
                        requestBody.add("work_type", Utils.newBooking.getWork_type() + "");
                        requestBody.add("os","android").add("s3","1");

                        // This call runs on the worker thread and blocks it until the response
                        // arrives.
                        ServicesByCategoryIDResponse servicesByCategoryIDResponse = RequestWrapper.getServicesByCategoryID(requestBody, true);
                        if (servicesByCategoryIDResponse != null) {
                            // An error response is handled as an empty category. An empty list is
                            // cached, so later calls to setViewData use the cache and do not ask
                            // again.
                            if (servicesByCategoryIDResponse.getType() != null && servicesByCategoryIDResponse.getType().equalsIgnoreCase("error")) {
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            ServiceList.clear();
                                            if (activity != null) {
                                                activity.setServicesList(ServiceList , category_id);
                                                // The cache entry is ServiceList itself, not a copy,
                                                // so later in-place edits to ServiceList also change
                                                // this cached entry.
                                                activity.categoriesServicesHaspMap.put(category_id,ServiceList);
                                            }
                                            tempServiceList.clear();
                                            tempServiceList.addAll(ServiceList);
                                            filterUnfinishedQuotes(ServiceList , category_id);
                                            adapter = new AllServicesAdapter(ServiceList, MainApplication.sLastActivity , category_id );
                                            lvServices.setAdapter(adapter);
                                            ll_loading.setVisibility(View.GONE);
                                            ll_apologies.setVisibility(View.GONE);
                                            lvServices.setVisibility(View.VISIBLE);
                                            shimmer_loading_booking.useDefaults();
                                            if (!ServiceList.isEmpty()) {
                                                lvServices.setVisibility(View.VISIBLE);
                                                ll_no_services_on_category.setVisibility(View.GONE);
                                                ll_no_search_result.setVisibility(View.GONE);
                                                if (activity != null && activity.chipsFilter != null) {
                                                    // On this path the filter is applied only when at
                                                    // least one chip is set, unlike the success path
                                                    // below.
                                                    if (!activity.chipsFilter.isEmpty()) {
                                                        filter(activity.chipsFilter);
                                                    }
                                                }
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
                                // Only a non-empty service list is treated as a result.
                                if (servicesByCategoryIDResponse.getServices() != null && !servicesByCategoryIDResponse.getServices().isEmpty()) {
                                    // ServiceList is replaced with the response on the UI thread,
                                    // inside the callback below.
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                ServiceList.clear();
                                                // The response services are copied into ServiceList,
                                                // while the cache below keeps the response's own
                                                // list object.
                                                ServiceList.addAll(servicesByCategoryIDResponse.getServices());
                                                if (activity != null) {
                                                    activity.setServicesList(ServiceList , category_id);
                                                    activity.categoriesServicesHaspMap.put(category_id,servicesByCategoryIDResponse.getServices());

                                                }
                                                tempServiceList.clear();
                                                tempServiceList.addAll(ServiceList);
                                                filterUnfinishedQuotes(ServiceList , category_id);
                                                adapter = new AllServicesAdapter(ServiceList, MainApplication.sLastActivity , category_id );
                                                lvServices.setAdapter(adapter);
                                                ll_loading.setVisibility(View.GONE);
                                                ll_apologies.setVisibility(View.GONE);
                                                lvServices.setVisibility(View.VISIBLE);
                                                shimmer_loading_booking.useDefaults();
                                                if (!ServiceList.isEmpty()) {
                                                    lvServices.setVisibility(View.VISIBLE);
                                                    ll_no_services_on_category.setVisibility(View.GONE);
                                                    ll_no_search_result.setVisibility(View.GONE);
                                                    if (activity != null && activity.chipsFilter != null) {
                                                            // Applies the current chips to the fresh list, and
                                                            // also does so when the chip list is empty.
                                                            filter(activity.chipsFilter);
                                                    }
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
                                    // A null or empty services list shows the no-services view.
                                    // Nothing is cached, so the next call to setViewData requests
                                    // the category again.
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
                            // A null response gets the same empty-category display and is not
                            // cached either.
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
                        // Failures on the worker thread, including building the request body, are
                        // only logged, and the views stay in whatever state was posted last.
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }).start();
        } else {
            // No thread is started, and the views are left as they were.
            MsgWrapper.MsgNoInternetConnection();
        }
    }
    /**
     * Moves every service in the list that is in the booking under exactly this category to the
     * front of the list. The moved services end up in the reverse of their order in the list. For
     * [X, A, Y, B] with A and B booked, A goes to the front first and then B, giving [B, A, X, Y].
     */
    private void filterUnfinishedQuotes(List<ServiceCategoryObject> serviceCategoryObjects, int category_id) {

        ArrayList<ServiceCategoryObject> unfinishedServicesList = new ArrayList<>();

            ArrayList<ServiceCategoryObject> subList = new ArrayList<>();

        for (ServiceCategoryObject serviceCategoryObject : serviceCategoryObjects) {
            for (NewBookingServices newBookingServices : Utils.newBookingServicesList){
                // Booking entries whose category is still 0 match only when this fragment's
                // category is also 0. refresh sets the category beforehand for the entries it
                // finds.
                boolean isUnfinishedQuote = newBookingServices.getServiceID() == serviceCategoryObject.getService_id() && newBookingServices.getCategoryID() == category_id;
                if (isUnfinishedQuote){
                    // A service booked more than once is added once per booking entry. Each extra
                    // pass only removes it and puts it back at index 0, so the list still holds it
                    // once.
                    subList.add(serviceCategoryObject);
                }
            }
        }

        unfinishedServicesList.addAll(subList);




        for (ServiceCategoryObject serviceCategoryObject : unfinishedServicesList) {

            // remove drops the first element equal to this service before it is put back at index
            // 0, so the list size does not change.
            serviceCategoryObjects.remove(serviceCategoryObject);
            serviceCategoryObjects.add(0 , serviceCategoryObject);

        }
    }
}
