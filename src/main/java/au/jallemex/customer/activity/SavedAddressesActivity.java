package au.jallemex.customer.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.BookingAddress;
import au.jallemex.customer.adapter.SavedAddressesAdapter;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

import java.util.ArrayList;

/**
 * The customer's saved addresses (profile addresses excluded). A row opens the address dialog to
 * edit or delete it, and the last row adds a new one on the map; after any change the list is
 * loaded again from the server.
 */
public class SavedAddressesActivity extends CustomerBaseActivity {

    /**
     * Reports a change made from a saved-address row: onSave after an address was saved (the int
     * says which row, where 0 is the first), onDelete after one was deleted.
     */
    public interface onChangeCustomerAddress {
        void onSave(int position);

        void onDelete();
    }

    Toolbar myToolbar;
    TextView tvBack, ta_back;
    RecyclerView rv_saved_addresses;
    ProgressBar pb_loading;
    SavedAddressesAdapter savedAddressesAdapter;
    ArrayList<BookingAddress> bookingAddresses = new ArrayList<>();
    String access_token;
    int customer_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_activity_saved_addresses);

        myToolbar = findViewById(R.id.my_toolbar);
        tvBack = findViewById(R.id.tv_back);
        ta_back = findViewById(R.id.ta_back);
        rv_saved_addresses = findViewById(R.id.rv_saved_addresses);
        pb_loading = findViewById(R.id.pb_loading);
        setSupportActionBar(myToolbar);
        tvBack.setText(getString(R.string.saved_addresses_title));

        SharedPreferences preferences = getSharedPreferences("CUSTOMER_SETTING", MODE_PRIVATE);
        access_token = preferences.getString("access_code", "");
        customer_id = preferences.getInt("customer_id", -1);

        rv_saved_addresses.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        savedAddressesAdapter = new SavedAddressesAdapter(bookingAddresses, this, new onChangeCustomerAddress() {
            // The address dialog reports from its worker thread: the list is loaded again from the UI thread.
            @Override
            public void onSave(int position) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getCustomerAddress();
                    }
                });
            }

            @Override
            public void onDelete() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getCustomerAddress();
                    }
                });
            }
        });
        rv_saved_addresses.setAdapter(savedAddressesAdapter);

        ta_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ta_back.setEnabled(false);
                onBackPressed();
                CustomerUtils.enableClick(ta_back);
            }
        });

        getCustomerAddress();
    }

    /**
     * Loads the saved addresses on a worker thread and shows them followed by the "add more" row,
     * a placeholder whose address_details is "saved_addresses".
     */
    private void getCustomerAddress() {
        if (!MainApplication.isConnected) {
            MsgWrapper.MsgNoInternetConnection();
            return;
        }
        pb_loading.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final MsgTypeResponse msgTypeResponse = RequestWrapper.getCustomerAddress(access_token, customer_id, 1);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pb_loading.setVisibility(View.GONE);
                            if (msgTypeResponse == null) {
                                MsgWrapper.MsgServerErrors();
                                return;
                            }
                            bookingAddresses.clear();
                            if (msgTypeResponse.getAddresses() != null) {
                                bookingAddresses.addAll(msgTypeResponse.getAddresses());
                            }
                            BookingAddress addMoreAddress = new BookingAddress();
                            addMoreAddress.setAddress_details("saved_addresses");
                            bookingAddresses.add(addMoreAddress);
                            savedAddressesAdapter.notifyDataSetChanged();
                        }
                    });
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pb_loading.setVisibility(View.GONE);
                            MsgWrapper.MsgServerErrors();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * The "add more" row opens the map search with request code 1000; an address saved there
     * comes back with the map screen's result code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1000 && resultCode == SearchAddressOnMapActivity.RESULT_CODE_MAP_ACTIVITY) {
            getCustomerAddress();
        }
    }
}
