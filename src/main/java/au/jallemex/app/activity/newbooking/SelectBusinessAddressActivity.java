/*
 * Reads the company's stored business addresses once, on the main thread, then shows either the
 * error layout or a list whose adapter gets a callback that finishes this screen. The progress bar
 * is hidden at once because nothing loads in the background.
 */
package au.jallemex.app.activity.newbooking;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.adapter.bookingdetails.SelectBusinessAddressAdapter;
import au.jallemex.app.db.table.BusinessAddress;
import au.jallemex.app.interfaces.DialogAction;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the business address a new booking at the work location takes place at, from the company
 * addresses stored at login. A pick fills Utils.newBooking, opens the categories and closes this
 * screen; with a single address the adapter picks it at once. Laid out like the customer's
 * CustomerSelectBusinessAddressActivity.
 */
public class SelectBusinessAddressActivity extends BaseActivity {
    RecyclerView rv_addresses;
    TextView tv_text, tvBack, tv_add;
    SelectBusinessAddressAdapter selectBusinessAddressAdapter;
    /**
     * Filled before the adapter is built and passed to it as this same list.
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
        rv_addresses = findViewById(R.id.rv_addresses);
        myToolbar = findViewById(R.id.my_toolbar);
        tv_text = findViewById(R.id.tv_text);
        progressbar = findViewById(R.id.progressbar);
        tvBack = findViewById(R.id.ta_back);
        tv_add = findViewById(R.id.tv_add);
        // Addresses cannot be added from this screen, so the add button is hidden.
        tv_add.setVisibility(View.GONE);
        rl_container_select_address = findViewById(R.id.rl_container_select_address);
        ll_error = findViewById(R.id.ll_error);
        tv_text.setText(getString(R.string.select_address));
        setSupportActionBar(myToolbar);

        rv_addresses.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        rv_addresses.setNestedScrollingEnabled(false);

        // A null result from the database counts as no addresses.
        List<BusinessAddress> stored = BusinessAddress.getAllAddresses();
        if (stored != null) {
            allBusinessAddress.addAll(stored);
        }
        progressbar.setVisibility(View.GONE);
        // With no addresses the list gets no adapter at all and only the error layout shows.
        if (allBusinessAddress.isEmpty()) {
            ll_error.setVisibility(View.VISIBLE);
        } else {
            ll_error.setVisibility(View.GONE);
            // The callback's okLister is the adapter's way to close this screen.
            selectBusinessAddressAdapter = new SelectBusinessAddressAdapter(this, allBusinessAddress, new DialogAction() {
                @Override
                public void okLister() {
                    finish();
                }
            });
            rv_addresses.setAdapter(selectBusinessAddressAdapter);
        }

        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
}
