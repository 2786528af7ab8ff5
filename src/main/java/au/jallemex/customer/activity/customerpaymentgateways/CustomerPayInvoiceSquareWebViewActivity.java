/*
 * Hosts a server payment page for one booking in a WebViewSuite and returns the updated booking
 * once the page reaches an invoice URL. It adds a card scanner to that flow. A link containing
 * "open_scan_card" is intercepted to start the scanner with request code 555. onActivityResult
 * then reloads the page with the scanned number and holder name as query parameters. The volatile
 * invoiceHandled flag lets at most one booking-details fetch run at a time; a failed fetch or
 * offline state clears it so a later invoice page can try again. On success, onSuccess stores the
 * first booking in CustomerUtils.booking, returns it with RESULT_OK and finishes.
 */
package au.jallemex.customer.activity.customerpaymentgateways;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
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

import cards.pay.paycardsrecognizer.sdk.Card;
import cards.pay.paycardsrecognizer.sdk.ScanCardIntent;

import com.asksira.webviewsuite.WebViewSuite;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

public class CustomerPayInvoiceSquareWebViewActivity extends CustomerBaseActivity {

    String accessToken;
    Toolbar myToolbar;
    WebViewSuite wvSignUp;
    int booking_id;
    ImageView iv_close;

    String url;
    ViewGroup ll_progress;
    TextView txtTitle;
    /**
     * Set in the WebView callback and cleared from onSuccess's worker thread, so it is volatile to
     * keep both threads seeing the latest value.
     */
    private volatile boolean invoiceHandled;
    /**
     * Log tag used for the scan-cancelled and scan-failed messages.
     */
    private String TAG = CustomerPayInvoiceSquareWebViewActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_activity_add_payment_square_web_view);

        wvSignUp = findViewById(R.id.webViewSuite);
        myToolbar = findViewById(R.id.my_toolbar);
        ll_progress = findViewById(R.id.ll_progress);
        iv_close = findViewById(R.id.iv_close);
        txtTitle = findViewById(R.id.txtTitle);
        txtTitle.setText(getResources().getString(R.string.pay_now));
        SharedPreferences preferences = getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);


        // The token defaults to "" and is used in every page URL and in the booking-details
        // request.
        this.accessToken = preferences.getString("access_code", "");


        try {
            setSupportActionBar(myToolbar);

            Bundle extras = getIntent().getExtras();

            if (extras != null) {
                // Left at 0 when there are no extras.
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


        // For booking 42, the URL is FULL_PATH_PAYMENT_SQUAREPAY followed by
        // "42?access_token=<token>&user_role=customer".
        url = RequestWrapper.FULL_PATH_PAYMENT_SQUAREPAY + booking_id + "?access_token=" + accessToken + "&user_role=customer";
        loadWebViewWithCustomLink(url);


    }

    /**
     * Called from onCreate and again after a card scan. Each call restarts loading and registers
     * the client callback and settings anew.
     */
    private void loadWebViewWithCustomLink(String url) {

        wvSignUp.startLoading(url);
        wvSignUp.customizeClient(new WebViewSuite.WebViewSuiteCallback() {
            @Override
            public void onPageStarted(WebView view, String uri, Bitmap favicon) {

                // The flag is set before onSuccess so further invoice page starts are ignored
                // while a fetch is running or after it succeeds.
                if (uri.contains("invoice") && !invoiceHandled) {
                    invoiceHandled = true;

                    onSuccess();

                }


            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading this URL and opens the scanner
                // instead. The 555 code is matched in onActivityResult.
                if (url.contains("open_scan_card")) {
                    Intent intent = new ScanCardIntent.Builder(CustomerPayInvoiceSquareWebViewActivity.this).build();
                    startActivityForResult(intent, 555);
                    return true;
                }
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
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                }
                webSettings.setAllowContentAccess(true);
            }
        });
    }

    private void onSuccess() {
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
                        // CustomerUtils.booking field as well as returned as the "booking" extra.
                        CustomerUtils.booking = (Booking) customerGetBookingDetailsResponse.getResult().getResult().get(0);

                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("booking", (Parcelable) customerGetBookingDetailsResponse.getResult().getResult().get(0));
                        setResult(Activity.RESULT_OK, returnIntent);
                        finish();
                    } else {
                        // Clearing the flag on failure lets the next invoice page start trigger
                        // another fetch.
                        invoiceHandled = false;
                        dismissProgress();
                        MsgWrapper.MsgNoInternetConnection();
                    }

                }
            }).start();

        } else {
            // Offline, no fetch runs, so the flag is cleared immediately.
            invoiceHandled = false;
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
        // Closes the screen only when the web view has no history left to go back to.
        if (!wvSignUp.goBackIfPossible())
            finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the scanner's request code is handled. A cancelled or failed scan is only logged
        // and leaves the page as it is.
        if (requestCode == 555) {
            // Empty defaults mean that a RESULT_OK with data but no card still reloads the page,
            // with empty card_number and card_name.
            String card_number = "";
            String card_name = "";
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // The scanner returns its card under the "RESULT_PAYCARDS_CARD" extra.
                    Card scanResult = data.getParcelableExtra("RESULT_PAYCARDS_CARD");
                    if (scanResult != null) {
                        card_number = scanResult.getCardNumber();
                        if (scanResult.getCardHolderName() != null)
                            card_name = scanResult.getCardHolderName();
                    }
                    // Uri.encode escapes the values for the query string; for example "1234 5678"
                    // becomes "1234%205678".
                    loadWebViewWithCustomLink(RequestWrapper.FULL_PATH_PAYMENT_SQUAREPAY + booking_id + "?access_token=" + accessToken + "&user_role=customer&card_number=" + Uri.encode(card_number) + "&card_name=" + Uri.encode(card_name));
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // handle cancel
                Log.i(TAG, "Scan canceled");
            } else {
                // handle scan failed
                Log.i(TAG, "Scan failed");
            }
        }
    }
}
