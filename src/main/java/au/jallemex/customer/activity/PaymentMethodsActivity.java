/*
 * Shows the customer's saved payment methods. The list passed in the intent is filtered into
 * mDataset, and the adapter draws its rows from that same list. Tapping the add row opens
 * AddPaymentMethodsDialog, which calls openPaymentMethods to start PaymentDetailsActivity. Every
 * accepted add or edit result sets isChanged and fetches the list again on a worker thread. The
 * fetched list refills mDataset in place on the UI thread, and onBackPressed turns isChanged into
 * the result code.
 */
package au.jallemex.customer.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.customer.AddCustomerBillingResponse;
import au.jallemex.app.api.respone.customer.CustomerPaymentMethod;
import au.jallemex.app.api.respone.customer.CustomerPaymentMethodsResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.adapter.PaymentMethodAdapter;
import au.jallemex.customer.dialog.AddPaymentMethodsDialog;
import au.jallemex.customer.interfaces.OpenAddPaymentMethods;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The customer's saved payment methods, opened from the payments menu with the list it already
 * holds. A row opens the method's edit screen (request code 2) and the add row opens the add-card
 * screen; after either comes back the list is loaded again from the server, and the screen closes
 * with RESULT_OK so the payments menu reloads too.
 */
public class PaymentMethodsActivity extends CustomerBaseActivity implements OpenAddPaymentMethods {

    /**
     * Add results count only under this code; openPaymentMethods always uses it and ignores the
     * code it is given.
     */
    private static final int REQUEST_ADD_PAYMENT_METHOD = 1;
    /**
     * Must equal the code a row uses to open the edit screen; any other code makes
     * onActivityResult return without reloading.
     */
    private static final int REQUEST_EDIT_PAYMENT_METHOD = 2;

    Toolbar myToolbar;
    TextView tvBack, ta_back, tvPaymentMethodMessage;
    RecyclerView rv_payments_method;
    RelativeLayout rl_add_payment_methods;
    ProgressBar pb_loading;
    PaymentMethodAdapter mAdapter;
    /**
     * The adapter keeps this instance, so setPaymentMethods clears and refills it rather than
     * replacing it, and notifyDataSetChanged then shows the new contents.
     */
    ArrayList<Serializable> mDataset = new ArrayList<>();
    String accessToken;
    /**
     * A missing gateway_payment_id reads as 0, and the add row treats 0 as having no gateway
     * account.
     */
    int customer_id, gateway_payment_id;
    /**
     * Set by the first accepted result and never cleared, so a later failed reload still closes
     * with RESULT_OK.
     */
    boolean isChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_activity_payment_methods);

        myToolbar = findViewById(R.id.my_toolbar);
        tvBack = findViewById(R.id.tv_back);
        ta_back = findViewById(R.id.ta_back);
        tvPaymentMethodMessage = findViewById(R.id.payment_method_message);
        rv_payments_method = findViewById(R.id.rv_payments_method);
        rl_add_payment_methods = findViewById(R.id.rl_add_payment_methods);
        pb_loading = findViewById(R.id.pb_loading);
        setSupportActionBar(myToolbar);
        tvBack.setText(getString(R.string.payment_methods_title));

        SharedPreferences preferences = getSharedPreferences("CUSTOMER_SETTING", MODE_PRIVATE);
        accessToken = preferences.getString("access_code", "");
        customer_id = preferences.getInt("customer_id", 0);
        gateway_payment_id = preferences.getInt("gateway_payment_id", 0);
        String paymentMethodsMessage = preferences.getString("new_payment_methods_page_message", "");
        // An empty message keeps whatever text the layout already holds.
        if (paymentMethodsMessage != null && !paymentMethodsMessage.equalsIgnoreCase("")) {
            tvPaymentMethodMessage.setText(paymentMethodsMessage);
        }

        // Gateways 7 and 10 keep no saved methods, so nothing can be added.
        if (gateway_payment_id == 7 || gateway_payment_id == 10) {
            rl_add_payment_methods.setVisibility(View.GONE);
        }

        // The list from the payments menu also holds deleted methods; only the others are shown.
        List<CustomerPaymentMethod> customerPaymentMethods = null;
        try {
            // A missing extra gives null and leaves the list empty; an extra that is not a list is
            // caught here and also leaves the list empty.
            customerPaymentMethods = (List<CustomerPaymentMethod>) getIntent().getSerializableExtra("customerPaymentMethod");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs before the adapter exists, so the adapter starts out holding the filtered rows.
        setPaymentMethods(customerPaymentMethods);

        rv_payments_method.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        mAdapter = new PaymentMethodAdapter(mDataset, this);
        rv_payments_method.setAdapter(mAdapter);

        rl_add_payment_methods.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A gateway id of 0 shows an error dialog instead of the add sheet.
                    if (gateway_payment_id == 0) {
                        MsgWrapper.MsgshowErrorDialog(getString(R.string.Error), getString(R.string.company_did_not_have_eway_account));
                    } else {
                        DialogFragment addPaymentMethodsDialog = new AddPaymentMethodsDialog();
                        addPaymentMethodsDialog.show(getSupportFragmentManager(), "AddPaymentMethodsDialog");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });

        ta_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled so repeated taps do not call onBackPressed again;
                // CustomerUtils.enableClick handles the button afterwards.
                ta_back.setEnabled(false);
                onBackPressed();
                CustomerUtils.enableClick(ta_back);
            }
        });
    }

    /**
     * Keeps only the methods whose getIsDeleted is false; for example, three methods with one
     * deleted give two rows. Null input leaves an empty list. It must run on the UI thread because
     * the adapter reads mDataset.
     */
    private void setPaymentMethods(List<CustomerPaymentMethod> customerPaymentMethods) {
        mDataset.clear();
        if (customerPaymentMethods != null) {
            for (CustomerPaymentMethod customerPaymentMethod : customerPaymentMethods) {
                if (!customerPaymentMethod.getIsDeleted())
                    mDataset.add(customerPaymentMethod);
            }
        }
    }

    /**
     * From the add sheet: opens the add-card screen of the company's gateway.
     */
    @Override
    public void openPaymentMethods(int requestCode) {
        // fragmentType 4 makes PaymentDetailsActivity show its add-card screen.
        Intent intent = new Intent(this, PaymentDetailsActivity.class);
        intent.putExtra("fragmentType", 4);
        startActivityForResult(intent, REQUEST_ADD_PAYMENT_METHOD);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            String msg = null;
            // Adding counts only with RESULT_FIRST_USER and an intent. Editing counts only with
            // result code 2 and an intent. Anything else, such as a cancel, returns early, leaving
            // isChanged and the list as they were.
            if (requestCode == REQUEST_ADD_PAYMENT_METHOD && resultCode == Activity.RESULT_FIRST_USER && data != null) {
                AddCustomerBillingResponse response = (AddCustomerBillingResponse) data.getSerializableExtra("billing_response");
                if (response != null)
                    msg = response.getMsg();
            } else if (requestCode == REQUEST_EDIT_PAYMENT_METHOD && resultCode == 2 && data != null) {
                // Type 1 is an edited method, 2 a deleted one and 3 a new default: each changes
                // the list, so it is loaded again whatever the type.
                if (data.getIntExtra("type", 0) == 1) {
                    AddCustomerBillingResponse response = (AddCustomerBillingResponse) data.getSerializableExtra("billing_response");
                    if (response != null)
                        msg = response.getMsg();
                } else {
                    // Results of types other than 1 carry their message as a plain string under
                    // "msg".
                    msg = data.getStringExtra("msg");
                }
            } else {
                return;
            }
            // The list is reloaded even when there is no message to show.
            isChanged = true;
            if (msg != null && !msg.isEmpty())
                MsgWrapper.showSnackBar(rv_payments_method, msg);
            getPaymentMethods();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void getPaymentMethods() {
        // Offline, the list is not reloaded and the rows on screen can be out of date, although
        // isChanged is already true.
        if (!MainApplication.isConnected) {
            MsgWrapper.MsgNoInternetConnection();
            return;
        }
        pb_loading.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The request blocks, so it runs here and not on the UI thread. Only the
                    // UI-thread runnable touches views and mDataset.
                    final CustomerPaymentMethodsResponse response = RequestWrapper.getCustomerPaymentMethods(accessToken, customer_id, 0);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pb_loading.setVisibility(View.GONE);
                            // A null or unauthorized response leaves the current rows as they are
                            // and shows a server error.
                            if (response != null && response.isAuthorized()) {
                                setPaymentMethods(response.getCustomer_payment_methods());
                                mAdapter.notifyDataSetChanged();
                            } else {
                                MsgWrapper.MsgServerErrors();
                            }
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

    @Override
    public void onBackPressed() {
        // Reports RESULT_OK only after an add or edit result was accepted, which tells the
        // payments menu to reload.
        setResult(isChanged ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
