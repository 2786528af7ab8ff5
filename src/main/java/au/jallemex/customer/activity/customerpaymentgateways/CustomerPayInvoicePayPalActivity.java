/*
 * Hosts a server payment page for one booking inside a WebViewSuite and returns the updated
 * booking when payment is done. onCreate reads the access token from preferences and booking_id
 * from the intent, builds the page URL, and registers a client callback. When a page load starts
 * with "invoice" anywhere in its URL, onSuccess fetches the booking details on a background
 * thread. It stores the first booking in CustomerUtils.booking and returns it as the "booking"
 * extra with RESULT_OK before finishing. The back key walks the web history first.
 */
package au.jallemex.customer.activity.customerpaymentgateways;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.customer.activity.CustomerBaseActivity;
import au.jallemex.customer.response.CustomerGetBookingDetailsResponse;
import au.jallemex.customer.utils.CustomerUtils;

import com.asksira.webviewsuite.WebViewSuite;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

public class CustomerPayInvoicePayPalActivity extends CustomerBaseActivity {

    /**
     * Read from the "CUSTOMER_SETTING" preferences; it is "" when absent and is sent both in the
     * page URL and in the details request.
     */
    String accessToken;
    Toolbar myToolbar;
    WebViewSuite wvSignUp;
    /**
     * Stays 0 when the intent has no extras.
     */
    int booking_id;
    ImageView iv_close;

    String url;
    ViewGroup ll_progress;
    TextView txtTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_activity_add_payment_paypal);

        wvSignUp = findViewById(R.id.webViewSuite);
        myToolbar = findViewById(R.id.my_toolbar);
        ll_progress = findViewById(R.id.ll_progress);
        iv_close = findViewById(R.id.iv_close);
        txtTitle = findViewById(R.id.txtTitle);
        txtTitle.setText(getResources().getString(R.string.pay_now));
        // The same preferences file is read again in onSuccess for customer_id.
        SharedPreferences preferences = getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);


        this.accessToken = preferences.getString("access_code", "");

        try {
            setSupportActionBar(myToolbar);


            Bundle extras = getIntent().getExtras();

            if (extras != null) {
                booking_id = extras.getInt("booking_id");

            }
            iv_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }


        // For booking 42, the URL is FULL_PATH_PAYMENT_PAYPALADD followed by
        // "42?access_token=<token>&user_role=customer".
        url = RequestWrapper.FULL_PATH_PAYMENT_PAYPALADD + booking_id + "?access_token=" + accessToken + "&user_role=customer";
        wvSignUp.startLoading(url);
        wvSignUp.customizeClient(new WebViewSuite.WebViewSuiteCallback() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                // The match is a plain substring test on the starting URL. No flag guards it, so
                // each page start whose URL contains "invoice" calls onSuccess again.
                if (url.contains("invoice")) {

                    onSuccess();

                }


            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load every URL itself.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {

            }
        });
        wvSignUp.interfereWebViewSetup(new WebViewSuite.WebViewSetupInterference() {
            @Override
            public void interfereWebViewSetup(WebView webView) {
                WebSettings webSettings = webView.getSettings();
                // setMixedContentMode exists only from API 21, hence the version check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                }
                webSettings.setAllowContentAccess(true);
            }
        });


    }

    private void onSuccess() {
        // Offline, only the no-internet message is shown and the page stays as it is.
        if (MainApplication.isConnected) {
            new Thread(new Runnable() {
                public void run() {

                    showProgress();
                    SharedPreferences preferences = getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);


                    // Defaults to 0 when no customer_id is stored.
                    int customer_id = preferences.getInt("customer_id", 0);

                    final CustomerGetBookingDetailsResponse customerGetBookingDetailsResponse =
                            RequestWrapper.getCustomerBookingDetails("" + booking_id, accessToken, String.valueOf(customer_id));
                    // Success needs every level of the response present and at least one booking
                    // in the list.
                    if ((customerGetBookingDetailsResponse != null) &&
                            (customerGetBookingDetailsResponse.getResult() != null) &&
                            (customerGetBookingDetailsResponse.getResult().getResult() != null) &&
                            customerGetBookingDetailsResponse.getResult().getResult().size() > 0) {

                        // The first entry is cast to Booking and kept in the static
                        // CustomerUtils.booking field, visible beyond this screen.
                        CustomerUtils.booking = (Booking) customerGetBookingDetailsResponse.getResult().getResult().get(0);

                        Intent returnIntent = new Intent();
                        // The same object is returned to the caller as a Parcelable extra, then
                        // finish closes the screen.
                        returnIntent.putExtra("booking", (Parcelable) customerGetBookingDetailsResponse.getResult().getResult().get(0));
                        setResult(Activity.RESULT_OK, returnIntent);
                        finish();
                    } else {
                        // Any failed or empty response shows the no-internet message.
                        dismissProgress();
                        MsgWrapper.MsgNoInternetConnection();
                    }

                }
            }).start();

        } else {
            MsgWrapper.MsgNoInternetConnection();
        }
    }


    /**
     * Posts to the UI thread because onSuccess calls it from its worker thread.
     */
    private void showProgress() {
        runOnUiThread(new Runnable() {
            public void run() {
                ll_progress.setVisibility(View.VISIBLE);
            }
        });
    }

    private void dismissProgress() {

        runOnUiThread(new Runnable() {
            public void run() {
                ll_progress.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // goBackIfPossible returns false when there is no web history left, and only then does the
        // screen close.
        if (!wvSignUp.goBackIfPossible())
            finish();
    }
}
