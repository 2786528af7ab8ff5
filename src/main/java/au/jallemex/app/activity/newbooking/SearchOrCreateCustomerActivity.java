/*
 * Keeps dataSet, shared with SearchCustomerAdapter, with a placeholder at index 0 for the search
 * row and the customers after it. getCustomers queries the server on a worker thread and replaces
 * everything after index 0 on the UI thread, but only when searchQuery still equals the query it
 * was called with, so whoever starts a search must set searchQuery to that query first.
 * onActivityResult reruns the current search after an edit, and both create buttons open
 * CreateCustomerActivity with the chosen type.
 */
package au.jallemex.app.activity.newbooking;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.adapter.newbooking.SearchCustomerAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.newbooking.SearchCustomerResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.dialog.newbooking.EditDeleteCustomerDialog;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * First step of a new booking, invoice or quote ("isBookingInvoiceEstimate"): find the customer
 * with customer-search or create one. The list's first row is the search box
 * (SearchCustomerAdapter); the found customers follow it, and picking one goes on to the next
 * step. "dateSelectFromCalendar" is kept for a booking started from the calendar.
 */
public class SearchOrCreateCustomerActivity extends BaseActivity {

    /**
     * With the starting empty value, an edit does not rerun any search.
     */
    public String searchQuery = "";
    /**
     * Both are hidden at start and shown together only when a search answer holds no customers.
     */
    public TextView tv_add_customers, tv_no_customers;
    TextView tv_back, tv_title, tv_create_customer;
    ProgressBar pb_search;
    RecyclerView rv_customers;
    String isBookingInvoiceEstimate;
    /**
     * -1 when the extra is absent.
     */
    long dateSelectFromCalendar;
    /**
     * Element 0 stands for the search row, the customers come after it.
     */
    final ArrayList<Serializable> dataSet = new ArrayList<>();
    SearchCustomerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_or_create_customer);
        tv_back = findViewById(R.id.tv_back);
        tv_title = findViewById(R.id.tv_title);
        tv_create_customer = findViewById(R.id.tv_create_customer);
        tv_add_customers = findViewById(R.id.tv_add_customers);
        tv_no_customers = findViewById(R.id.tv_no_customers);
        pb_search = findViewById(R.id.pb_search);
        rv_customers = findViewById(R.id.rv_customers);

        if (getIntent() != null) {
            isBookingInvoiceEstimate = getIntent().getStringExtra("isBookingInvoiceEstimate");
            dateSelectFromCalendar = getIntent().getLongExtra("dateSelectFromCalendar", -1);
        }
        // A missing type means a booking; any value other than invoice or estimate also gets the
        // booking title, yet is passed on to the adapter and to customer creation unchanged.
        if (isBookingInvoiceEstimate == null) {
            isBookingInvoiceEstimate = "booking";
        }
        switch (isBookingInvoiceEstimate) {
            case "invoice":
                tv_title.setText(getString(R.string.home_tabs_add_new_invoice));
                break;
            case "estimate":
                tv_title.setText(getString(R.string.home_tabs_add_new_estimate));
                break;
            default:
                tv_title.setText(getString(R.string.home_tabs_add_new_booking));
                break;
        }

        // The placeholder must be in place before the adapter is built, because the removal in
        // getCustomers always keeps index 0.
        dataSet.add("");
        adapter = new SearchCustomerAdapter(dataSet, this, isBookingInvoiceEstimate, dateSelectFromCalendar);
        rv_customers.setLayoutManager(new LinearLayoutManager(this));
        rv_customers.setAdapter(adapter);
        tv_no_customers.setVisibility(View.GONE);
        tv_add_customers.setVisibility(View.GONE);

        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // One listener serves both the header button and the add offer shown when nothing was
        // found.
        View.OnClickListener createCustomer = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SearchOrCreateCustomerActivity.this, CreateCustomerActivity.class);
                intent.putExtra("isBookingInvoiceEstimate", isBookingInvoiceEstimate);
                startActivity(intent);
            }
        };
        tv_create_customer.setOnClickListener(createCustomer);
        tv_add_customers.setOnClickListener(createCustomer);
    }

    /**
     * Searches the company's customers on the server; the results replace everything after the
     * search row. None found shows the "no customers" text and the offer to add one.
     */
    public void getCustomers(final String query) {
        // Offline, a message is shown and the list stays as it was.
        if (!MainApplication.isConnected) {
            MsgWrapper.MsgNoInternetConnection();
            return;
        }
        pb_search.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final SearchCustomerResponse response = RequestWrapper.searchForCustomer(MainApplication.getLoginUser().getAccess_token(), query);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The spinner is hidden for every answer, including one that is
                            // dropped as stale.
                            pb_search.setVisibility(View.GONE);
                            // A newer query may have been typed meanwhile; only its answer counts.
                            if (searchQuery == null || !searchQuery.equals(query)) {
                                return;
                            }
                            // A null response or one marked unauthorised leaves the list
                            // unchanged; an unset authorisation flag counts as authorised.
                            if (response == null) {
                                return;
                            }
                            if (response.getAuthrezed() != null && !response.getAuthrezed()) {
                                return;
                            }
                            // Index 1 is removed size - 1 times because each removal shifts the
                            // rest down; with 4 entries, three removals leave only the search row.
                            int size = dataSet.size();
                            for (int i = 1; i < size; i++) {
                                dataSet.remove(1);
                            }
                            if (response.getResult() != null) {
                                // A null result is treated like no customers found.
                                dataSet.addAll(response.getResult());
                            }
                            // A size of 1 means only the search row is left.
                            boolean empty = dataSet.size() == 1;
                            tv_no_customers.setVisibility(empty ? View.VISIBLE : View.GONE);
                            tv_add_customers.setVisibility(empty ? View.VISIBLE : View.GONE);
                            adapter.notifyDataSetChanged();
                        }
                    });
                } catch (Exception e) {
                    // On failure the spinner is hidden and the list stays as it was.
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pb_search.setVisibility(View.GONE);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * After a customer was edited from the long-press dialog, the current search runs again so
     * the list shows the new details.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful edit from the dialog reruns the search, and only when a non-empty
        // query is in place.
        if (resultCode == RESULT_OK && requestCode == EditDeleteCustomerDialog.EDIT_CUSTOMER_DIALOG_REQUEST
                && searchQuery != null && !searchQuery.isEmpty()) {
            getCustomers(searchQuery);
        }
    }
}
