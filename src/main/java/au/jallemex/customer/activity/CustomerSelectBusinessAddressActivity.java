/*
 * Lists the company's business addresses for the customer to choose from, fetched off the main
 * thread. onCreate binds the views and a vertical list, then a worker thread calls RequestWrapper.
 * A response with a business type and at least one address is shown through
 * CustomerSelectBusinessAddressAdapter on the UI thread, and any other response closes the screen.
 */
package au.jallemex.customer.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.db.table.BusinessAddress;
import au.jallemex.customer.adapter.CustomerSelectBusinessAddressAdapter;
import au.jallemex.customer.response.CompanyBusinessAddress;

import dk.waxing.app.R;

import java.util.ArrayList;
import java.util.List;

public class CustomerSelectBusinessAddressActivity extends BaseActivity {
    RecyclerView rv_addresses;
    TextView tv_text, tvBack,tv_add;
    CustomerSelectBusinessAddressAdapter selectBusinessAddressAdapter;
    /**
     * Starts empty and is replaced by the response's list once it arrives, so this field and the
     * adapter then share that list.
     */
    List<BusinessAddress> allBusinessAddress = new ArrayList<>();
    Toolbar myToolbar;
    ProgressBar progressbar;
    RelativeLayout rl_container_select_address;
    LinearLayout ll_error;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_business_address);
        rv_addresses = (RecyclerView) findViewById(R.id.rv_addresses);
        myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        tv_text = (TextView) findViewById(R.id.tv_text);
        progressbar = (ProgressBar) findViewById(R.id.progressbar);
        tvBack = (TextView) findViewById(R.id.ta_back);
        tv_add = (TextView) findViewById(R.id.tv_add);
        // The add button in this layout is not used on this screen.
        tv_add.setVisibility(View.GONE);
        rl_container_select_address = (RelativeLayout) findViewById(R.id.rl_container_select_address);
        ll_error = (LinearLayout) findViewById(R.id.ll_error);
        tv_text.setText(getString(R.string.select_address));
        LinearLayoutManager layoutManager = new LinearLayoutManager(CustomerSelectBusinessAddressActivity.this, RecyclerView.VERTICAL, false);
        rv_addresses.setLayoutManager(layoutManager);
        // Turns off nested scrolling for the list so it does not take part in a parent's nested
        // scroll.
        rv_addresses.setNestedScrollingEnabled(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final CompanyBusinessAddress response = RequestWrapper.getCompanyBusinessAddressCustomerGuest();
                // Each level of the response is null-checked before the list is read. A null
                // response, a missing business type or an empty list all lead to finish() instead
                // of an empty screen.
                if (response != null && response.getBusiness_type() != null && response.getBusiness_addressObject() != null && response.getBusiness_addressObject().getBusiness_address() != null && response.getBusiness_addressObject().getBusiness_address().size() > 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Views are touched only here, on the UI thread; the request itself
                            // stays on the worker thread.
                            allBusinessAddress = response.getBusiness_addressObject().getBusiness_address();
                            selectBusinessAddressAdapter = new CustomerSelectBusinessAddressAdapter(CustomerSelectBusinessAddressActivity.this, allBusinessAddress);
                            rv_addresses.setAdapter(selectBusinessAddressAdapter);
                        }
                    });
                } else {
                    finish();
                }
            }
        }).start();
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Back closes the screen without setting a result.
        finish();
    }

}
