/*
 * Shows the signed-in customer's payment history as a sortable, page-by-page list, with a card
 * that opens the saved payment methods screen. newInstance reads the customer settings from shared
 * preferences, onAttach keeps the host MenuItemsActivity, and onViewCreated runs setViewWithData,
 * which binds the views and starts setFirstValue to load page 1. Each request runs on a plain
 * background thread and posts its results back through the host's runOnUiThread. Scrolling the
 * NestedScrollView calls getValue for later pages, which append to the shared customerPayments
 * list and re-sort it by the current spinner choice. A RESULT_OK return from the methods screen
 * reloads everything from page 1.
 */
package au.jallemex.customer.fragment.menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.customer.CustomerPayment;
import au.jallemex.app.api.respone.customer.CustomerPaymentMethod;
import au.jallemex.app.api.respone.customer.CustomerPaymentsResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.customer.activity.MenuItemsActivity;
import au.jallemex.customer.activity.PaymentMethodsActivity;
import au.jallemex.customer.adapter.PaymentAdapter;
import au.jallemex.customer.interfaces.EndlessParentScrollListener;
import au.jallemex.customer.utils.CustomerUtils;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PaymentFragment extends Fragment implements AdapterView.OnItemSelectedListener {

    /**
     * Request code for PaymentMethodsActivity; onActivityResult checks it before reloading.
     */
    private static final int REQUEST_PAYMENT_METHOD = 100;
    RecyclerView rvPayments;
    public String publicAPIKey;
    public String date_format, time_format, accessToken, currency_symbol;
    public int customerID;
    ViewGroup ll_payments;
    NestedScrollView nsv_payment_fragment;
    LinearLayout ll_error;
    ImageView img_error_icon;
    TextView tv_error_msg, tv_error_description;
    Button btn_try_again;
    ViewGroup ll_no_payments;
    View viewLayout;
    /**
     * The full list the adapter shows: page 1 replaces it, later pages are appended, and every
     * sort reorders it in place.
     */
    private List<CustomerPayment> customerPayments = new ArrayList<>();
    /**
     * Holds only the most recently fetched page; onLoadMore looks at its size to decide whether
     * another page is worth requesting.
     */
    private List<CustomerPayment> customerPaymentsTemp = new ArrayList<>();
    /**
     * Payment methods from the page-1 response, including deleted ones, passed whole to
     * PaymentMethodsActivity as an intent extra.
     */
    private List<CustomerPaymentMethod> customerPaymentMethod = new ArrayList<>();
    TextView tvStatusCount;
    ProgressBar pb_loading_payment;
    MenuItemsActivity menuItemsActivity = null;
    private PaymentAdapter mAdapter;
    private LinearLayout ll_loading_placeholders;
    CardView card_view_sort_payment, cv_payment_methods;
    private ShimmerFrameLayout mShimmerViewContainer;
    ProgressBar progress_bar;
    Spinner spSortList;
    String[] sortArray;
    /**
     * Spinner position 0 to 3; getValue re-applies the same order after appending a page.
     */
    private int selectedIndexSort = 0;
    /**
     * Page counter for paging: onLoadMore raises it before each request, and the offline path in
     * getValue lowers it again.
     */
    private int pageNum = 1;
    private int customer_id;
    /**
     * Set while a later-page request is running, so onLoadMore does not start a second one.
     */
    private boolean isLoading = false;
    EndlessParentScrollListener endlessParentScrollListener;

    /**
     * Read from the "gateway_payment_id" preference, -1 when absent; it decides whether the
     * payment methods card is shown.
     */
    private int payment_gateway_id;

    /**
     * Reads the settings at creation, so a Context is needed here rather than fragment arguments.
     */
    public static PaymentFragment newInstance(Context context) {
        PaymentFragment upComingPaymentFragment = new PaymentFragment();
        upComingPaymentFragment.setCustomerPayment(context);
        return upComingPaymentFragment;
    }

    /**
     * Missing strings become "" and missing ints -1. Requests use customer_id, and the access
     * token comes from the "access_code" key.
     */
    public void setCustomerPayment(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
        publicAPIKey = prefs.getString("publicAPIKey", "");
        date_format = prefs.getString("date_format", "");
        time_format = prefs.getString("time_format", "");
        accessToken = prefs.getString("access_code", "");
        currency_symbol = prefs.getString("currency_symbol", "");
        customer_id = prefs.getInt("customer_id", -1);
        payment_gateway_id = prefs.getInt("gateway_payment_id", -1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only the error and loading views are bound here; the rest are bound in setViewWithData,
        // which also runs again from the try-again button.
        viewLayout = inflater.inflate(R.layout.customer_fragment_payment, container, false);
        ll_error = viewLayout.findViewById(R.id.ll_error);
        img_error_icon = viewLayout.findViewById(R.id.img_error_icon);
        tv_error_msg = viewLayout.findViewById(R.id.tv_error_msg);
        tv_error_description = viewLayout.findViewById(R.id.tv_error_description);
        btn_try_again = viewLayout.findViewById(R.id.btn_try_again);
        mShimmerViewContainer = viewLayout.findViewById(R.id.shimmer_view_container);
        ll_loading_placeholders = viewLayout.findViewById(R.id.ll_loading_placeholders);
        return viewLayout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setViewWithData();
    }

    /**
     * Binds the remaining views, sets up the sort spinner, the methods card and the layout
     * manager, starts the page-1 load and installs the paging listener. Because try-again calls it
     * again, every call builds a fresh spinner adapter, click listener and scroll listener. Any
     * exception is logged and reported to Crashlytics rather than thrown.
     */
    private void setViewWithData() {
        try {
            // The host is stored in onAttach; its toolbar is only adjusted when it is present.
            if (menuItemsActivity != null) {
                menuItemsActivity.findViewById(R.id.rl_search).setVisibility(View.GONE);
                ((TextView) menuItemsActivity.findViewById(R.id.tv_title)).setText(getResources().getString(R.string.payment));
                menuItemsActivity.findViewById(R.id.rl_add_chat).setVisibility(View.GONE);
                menuItemsActivity.hideMenuFlag = false;
                menuItemsActivity.invalidateOptionsMenu();
            }

            ll_payments = viewLayout.findViewById(R.id.ll_payments);
            ll_no_payments = viewLayout.findViewById(R.id.ll_no_payments);
            pb_loading_payment = viewLayout.findViewById(R.id.pb_loading_payment);
            // This id comes from the Facebook library's R class, not the app's own.
            progress_bar = viewLayout.findViewById(com.facebook.R.id.progress_bar);
            rvPayments = viewLayout.findViewById(R.id.rv_payments);
            nsv_payment_fragment = viewLayout.findViewById(R.id.nsv_payment_fragment);
            spSortList = viewLayout.findViewById(R.id.sp_sort_list);
            cv_payment_methods = viewLayout.findViewById(R.id.cv_payment_methods);

            tvStatusCount = viewLayout.findViewById(R.id.tvStatusCount);
            // The badge stays hidden until a response reports at least one method that is not
            // deleted.
            tvStatusCount.setVisibility(View.GONE);

            ll_no_payments.setVisibility(View.GONE);
            ll_payments.setVisibility(View.VISIBLE);

            // Every entry must contain "(": getView splits at the first "(" and shows the part
            // before it as the type and the rest, with "(" put back, as the order. For example,
            // "Price (low)" shows as "Price " and "(low)".
            sortArray = getResources().getStringArray(R.array.payment_sort_array);
            ArrayAdapter<String> sortAdapter = new ArrayAdapter<String>(MainApplication.sLastActivity, R.layout.customer_my_booking_spinner_item, R.id.tv_sort, sortArray) {
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View view = super.getDropDownView(position, convertView, parent);
                    TextView tvSort = view.findViewById(R.id.tv_sort);
                    TextView tvType = view.findViewById(R.id.tv_type);
                    switch (position) {
                        case 0:
                            tvSort.setText(getResources().getString(R.string.date_descending_order));
                            tvType.setText(getResources().getString(R.string.date_order));
                            break;
                        case 1:
                            tvType.setText(getResources().getString(R.string.date_order));
                            tvSort.setText(getResources().getString(R.string.date_ascending_order));
                            break;
                        case 2:
                            tvType.setText(getResources().getString(R.string.price_order));
                            tvSort.setText(getResources().getString(R.string.price_ascending_order));
                            break;
                        default:
                            tvType.setText(getResources().getString(R.string.price_order));
                            tvSort.setText(getResources().getString(R.string.price_descending_order));
                            break;

                    }
                    return view;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    TextView tvSort = view.findViewById(R.id.tv_sort);
                    TextView tvType = view.findViewById(R.id.tv_type);
                    String[] split = sortArray[position].split("\\(");
                    tvType.setText(split[0]);
                    tvSort.setText(String.format("(%s", split[1]));
                    return view;
                }
            };

            sortAdapter.setDropDownViewResource(R.layout.customer_my_booking_spinner_dropdown);
            spSortList.setAdapter(sortAdapter);
            spSortList.setOnItemSelectedListener(this);
            card_view_sort_payment = viewLayout.findViewById(R.id.card_view_sort_payment);
            card_view_sort_payment.setVisibility(View.VISIBLE);

            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
            rvPayments.setLayoutManager(layoutManager);
            // Nested scrolling is turned off so the list scrolls with the enclosing
            // NestedScrollView, whose scroll listener drives paging.
            rvPayments.setNestedScrollingEnabled(false);

            // Payment methods card is hidden for gateways 7 and 10
            if(payment_gateway_id == 7 || payment_gateway_id == 10){
                cv_payment_methods.setVisibility(View.GONE);
            }else {
                cv_payment_methods.setVisibility(View.VISIBLE);
            }
            cv_payment_methods.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The card is disabled before the activity starts so a quick second tap does
                    // not open it twice; CustomerUtils.enableClick takes care of enabling it
                    // again.
                    cv_payment_methods.setEnabled(false);
                    Intent intent = new Intent(getActivity(), PaymentMethodsActivity.class);
                    // The cast works because the field is always the ArrayList it was created as;
                    // it is only ever cleared and refilled.
                    intent.putExtra("customerPaymentMethod", (Serializable) customerPaymentMethod);
                    startActivityForResult(intent, REQUEST_PAYMENT_METHOD);
                    CustomerUtils.enableClick(cv_payment_methods);
                }
            });
            // Starts the page-1 load once the views and the card are set up.
            setFirstValue();

            // The page argument is ignored; the fragment's own pageNum counter picks the next
            // page.
            endlessParentScrollListener = new EndlessParentScrollListener(layoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount) {
                    // A full page (15 items) means more pages may follow
                    if (customerPaymentsTemp.size() >= 15 && !isLoading) {
                        pb_loading_payment.setVisibility(View.VISIBLE);
                        pageNum = pageNum + 1;
                        getValue(pageNum);
                    }
                }
            };
            // Attached to the scroll view rather than the RecyclerView, because the list itself
            // does not scroll.
            nsv_payment_fragment.setOnScrollChangeListener(endlessParentScrollListener);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Resets to page 1, shows shimmer placeholders and disables the methods card until a response
     * arrives. Unlike getValue it replaces the lists instead of appending, and it always ends in
     * newest-first order.
     */
    private void setFirstValue() {
        try {
            pageNum = 1;
            mShimmerViewContainer.startShimmerAnimation();
            ll_loading_placeholders.setVisibility(View.VISIBLE);
            rvPayments.setVisibility(View.GONE);
            cv_payment_methods.setEnabled(false);
            // When offline, only the no-connection error is shown and no request is made.
            if (MainApplication.isConnected) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Page 1 is asked for directly, in line with the pageNum reset above.
                            final CustomerPaymentsResponse customerPaymentsResponse = RequestWrapper.getCustomerPayments(customer_id, accessToken, 1);
                            if (customerPaymentsResponse != null && customerPaymentsResponse.isAuthorized()) {
                                if (menuItemsActivity != null) {
                                    // All view changes are posted to the host's UI thread, because
                                    // this code runs on the worker thread.
                                    menuItemsActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                cv_payment_methods.setEnabled(true);
                                                if (customerPaymentsResponse.getCustomer_payment_methods() != null && !customerPaymentsResponse.getCustomer_payment_methods().isEmpty()) {
                                                    // Counts only methods whose deleted flag is false.
                                                    // For example, 3 methods with one deleted show a
                                                    // badge of "2".
                                                    int size = 0;
                                                    for (int i = 0; i < customerPaymentsResponse.getCustomer_payment_methods().size(); i++) {
                                                        if (!customerPaymentsResponse.getCustomer_payment_methods().get(i).getIsDeleted())
                                                            size++;
                                                    }
                                                    final String count = "" + size;
                                                    tvStatusCount.setText(count);
                                                    // With a count of 0 the text is set but the badge
                                                    // keeps its earlier visibility.
                                                    if (size > 0)
                                                        tvStatusCount.setVisibility(View.VISIBLE);

                                                    customerPaymentMethod.clear();
                                                    customerPaymentMethod.addAll(customerPaymentsResponse.getCustomer_payment_methods());
                                                } else {
                                                    tvStatusCount.setVisibility(View.GONE);
                                                }

                                                // The page is copied into both lists, so
                                                // onLoadMore's size check sees the page-1 size.
                                                if (customerPaymentsResponse.getPayments() != null) {
                                                    customerPaymentsTemp.clear();
                                                    customerPaymentsTemp.addAll(customerPaymentsResponse.getPayments());

                                                    customerPayments.clear();
                                                    customerPayments.addAll(customerPaymentsResponse.getPayments());
                                                }

                                                // The host's allowed booking statuses are copied
                                                // into a new list for the adapter.
                                                List<AllowedBookingStatus> allowedBookingStatusList = new ArrayList<>();
                                                if (menuItemsActivity != null)
                                                    allowedBookingStatusList.addAll(menuItemsActivity.allowedBookingStatus);
                                                // Sorting ascending by received date and then
                                                // reversing gives newest first, the order of spinner
                                                // position 0.
                                                compareDate();
                                                Collections.reverse(customerPayments);
                                                // A new adapter is built on each load instead of
                                                // notifying the old one.
                                                mAdapter = new PaymentAdapter(customerPayments, getActivity(), date_format, time_format, currency_symbol, allowedBookingStatusList);
                                                rvPayments.setAdapter(mAdapter);
                                                progress_bar.setVisibility(View.GONE);
                                                mShimmerViewContainer.useDefaults();
                                                ll_loading_placeholders.setVisibility(View.GONE);
                                                rvPayments.setVisibility(View.VISIBLE);

                                                // customerPayments is created as an empty list and
                                                // never set to null, so in practice emptiness alone
                                                // picks the empty view and hides the sort card.
                                                if (customerPayments == null || customerPayments.isEmpty()) {
                                                    ll_no_payments.setVisibility(View.VISIBLE);
                                                    ll_payments.setVisibility(View.GONE);
                                                    card_view_sort_payment.setVisibility(View.GONE);
                                                } else {
                                                    ll_no_payments.setVisibility(View.GONE);
                                                    ll_payments.setVisibility(View.VISIBLE);
                                                    card_view_sort_payment.setVisibility(View.VISIBLE);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                            }
                                        }
                                    });
                                }
                            } else {
                                // showErrorView posts its own work to the UI thread, so it is
                                // called straight from the worker; clearing the placeholders is
                                // posted on its own below.
                                showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_server_error_gray_64dp, null), MainApplication.sLastActivity.getString(R.string.Server_error), MainApplication.sLastActivity.getString(R.string.try_again_later));

                                if (menuItemsActivity != null) {
                                    menuItemsActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                mShimmerViewContainer.useDefaults();
                                                ll_loading_placeholders.setVisibility(View.GONE);
                                                rvPayments.setVisibility(View.VISIBLE);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                            }
                                        }
                                    });
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                }).start();
            } else {
                showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_no_connection_gray_64dp, null), MainApplication.sLastActivity.getString(R.string.No_Connection), MainApplication.sLastActivity.getString(R.string.check_internet_connection_and_click_try_again));
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Fetches one later page, appends it to the shown list, re-sorts the whole list by the current
     * spinner choice and rebuilds the adapter.
     */
    private void getValue(int page) {
        if (MainApplication.isConnected) {
            // Set on the calling thread before the worker starts, so a scroll event during the
            // request is ignored.
            isLoading = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final CustomerPaymentsResponse customerPaymentsResponse = RequestWrapper.getCustomerPayments(customer_id, accessToken, page);
                        if (customerPaymentsResponse != null && customerPaymentsResponse.isAuthorized()) {
                            if (menuItemsActivity != null) {
                                menuItemsActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (customerPaymentsResponse.getPayments() != null) {
                                                // Holds only this page. For example, pages of 15, 15
                                                // and 7 make onLoadMore stop after the third, since
                                                // 7 is below 15.
                                                customerPaymentsTemp.clear();
                                                customerPaymentsTemp.addAll(customerPaymentsResponse.getPayments());

                                                // New items are appended and then the whole list is
                                                // re-sorted, so they merge into the current order
                                                // instead of staying at the end.
                                                customerPayments.addAll(customerPaymentsResponse.getPayments());
                                            }

                                            List<AllowedBookingStatus> allowedBookingStatusList = new ArrayList<>();
                                            if (menuItemsActivity != null)
                                                allowedBookingStatusList.addAll(menuItemsActivity.allowedBookingStatus);
                                            // Mirrors onItemSelected. For example, with index 3
                                            // the list is sorted by paid amount ascending and then
                                            // reversed, so the highest amount comes first.
                                            switch (selectedIndexSort) {
                                                case 0:
                                                    compareDate();
                                                    Collections.reverse(customerPayments);
                                                    break;
                                                case 1:
                                                    compareDate();
                                                    break;
                                                case 2:
                                                    comparePrice();
                                                    break;
                                                case 3:
                                                    comparePrice();
                                                    Collections.reverse(customerPayments);
                                                    break;
                                            }

                                            mAdapter = new PaymentAdapter(customerPayments, getActivity(), date_format, time_format, currency_symbol, allowedBookingStatusList);
                                            rvPayments.setAdapter(mAdapter);
                                            pb_loading_payment.setVisibility(View.GONE);
                                            rvPayments.setVisibility(View.VISIBLE);

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }
                                    }
                                });
                            }
                            // These run on the worker right after the UI update is posted, so they
                            // can take effect before that update has run.
                            isLoading = false;
                            endlessParentScrollListener.loading = true;
                        } else {
                            showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_server_error_gray_64dp, null), MainApplication.sLastActivity.getString(R.string.Server_error), MainApplication.sLastActivity.getString(R.string.try_again_later));

                            if (menuItemsActivity != null) {
                                menuItemsActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            pb_loading_payment.setVisibility(View.GONE);
                                            rvPayments.setVisibility(View.VISIBLE);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }
                                    }
                                });
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }).start();
        } else {
            // The error view appears only when nothing has been loaded yet; otherwise the list
            // stays visible.
            if (customerPayments.size() <= 0)
                showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_no_connection_gray_64dp, null), MainApplication.sLastActivity.getString(R.string.No_Connection), MainApplication.sLastActivity.getString(R.string.check_internet_connection_and_click_try_again));
            pb_loading_payment.setVisibility(View.GONE);
            // Undoes the increment from onLoadMore so the next scroll asks for the same page
            // again: pageNum 2 becomes 3 in onLoadMore and goes back to 2 here.
            if (pageNum > 1)
                pageNum = pageNum - 1;
            endlessParentScrollListener.loading = false;
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must be a MenuItemsActivity, or this cast throws a ClassCastException.
        menuItemsActivity = (MenuItemsActivity) context;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only a RESULT_OK from the methods screen triggers a reload. The list, badge and sort
        // card are hidden first, then setFirstValue fetches page 1 and the methods again.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_PAYMENT_METHOD) {
            try {
                rvPayments.setVisibility(View.GONE);
                tvStatusCount.setVisibility(View.GONE);
                ll_no_payments.setVisibility(View.GONE);
                card_view_sort_payment.setVisibility(View.GONE);
                setFirstValue();
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        try {
            selectedIndexSort = position;
            switch (position) {
                case 0:
                    compareDate();
                    Collections.reverse(customerPayments);
                    break;
                case 1:
                    compareDate();
                    break;
                case 2:
                    comparePrice();
                    break;
                case 3:
                    comparePrice();
                    Collections.reverse(customerPayments);
                    break;
            }
            // The adapter is null until the first load completes, so a selection made before then
            // only reorders the list.
            if (mAdapter != null)
                mAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Sorts ascending by paid amount with Double.compare. Collections.sort is stable, so payments
     * with equal amounts keep their earlier order.
     */
    private void comparePrice() {
        Collections.sort(customerPayments, new Comparator<CustomerPayment>() {
            @Override
            public int compare(CustomerPayment obj1, CustomerPayment obj2) {
                return Double.compare(obj1.getPaid_amount(), obj2.getPaid_amount());
            }
        });
    }

    /**
     * Sorts ascending by received date using its natural compareTo. A null date would throw, and
     * each caller's try block catches it. The descending orders are made by reversing afterwards,
     * which also reverses the order of ties.
     */
    private void compareDate() {
        Collections.sort(customerPayments, new Comparator<CustomerPayment>() {
            @Override
            public int compare(CustomerPayment obj1, CustomerPayment obj2) {
                //ascending order
                return obj1.getReceived_date().compareTo(obj2.getReceived_date());
            }
        });
    }

    /**
     * Does nothing when the fragment has no activity. Otherwise it hides the scroll content and
     * fills in the error panel on the UI thread.
     */
    private void showErrorView(final Drawable icon, final String error_title, final String error_description) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        nsv_payment_fragment.setVisibility(View.GONE);
                        ll_error.setVisibility(View.VISIBLE);

                        img_error_icon.setImageDrawable(icon);
                        tv_error_msg.setText(error_title);
                        tv_error_description.setText(error_description);

                        // A new listener replaces the old one on each call. A tap while offline
                        // does nothing; when online it hides the error and runs setViewWithData
                        // again, which reloads from page 1.
                        btn_try_again.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (MainApplication.isConnected) {
                                    ll_error.setVisibility(View.GONE);
                                    nsv_payment_fragment.setVisibility(View.VISIBLE);
                                    setViewWithData();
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
}
