/*
 * Shows a payment page for one booking inside an embedded web view and hands the outcome back to
 * the calling screen. onCreate reads the stored access code and gateway id, plus the booking id
 * and optional secure URL from the intent, builds the start URL and passes it to
 * loadWebViewWithCustomLink. The client installed there watches every page start: a URL containing
 * "success" or "failed" runs onSuccess or onFailed, which refetch the booking on a worker thread,
 * store it in CustomerUtils.booking, set a result and finish. A URL containing "open_scan_card"
 * opens a card scanner instead, and onActivityResult reloads the page with the scanned number and
 * holder name added.
 */
package au.jallemex.customer.activity.customerpaymentgateways;

import android.annotation.TargetApi;
import android.app.Activity;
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

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.activity.CustomerBaseActivity;
import au.jallemex.customer.response.CustomerGetBookingDetailsResponse;
import au.jallemex.customer.utils.CustomerUtils;

import cards.pay.paycardsrecognizer.sdk.Card;
import cards.pay.paycardsrecognizer.sdk.ScanCardIntent;

import com.asksira.webviewsuite.WebViewSuite;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

public class CustomerPayInvoiceWebViewActivity extends CustomerBaseActivity {

    private String TAG="TakePaymentWebViewActivity";
    TextView txtTitle;
    Toolbar myToolbar;
    ImageView iv_close;
    ViewGroup ll_progress;
    String accessToken;
    /**
     * Stays 0 when the intent has no extras or no such key; onSuccess and onFailed treat 0 as
     * "nothing to refetch".
     */
    int booking_id;
    String url;
    /**
     * Compared with Constants.GATEWAY_TAP to choose the base payment path; defaults to 0 when
     * nothing is stored.
     */
    int gateway_payment_id;
    /**
     * When non-empty it replaces the built URL for the GATEWAY_TAP gateway, and when booking_id is
     * 0 it decides whether a result is set at all.
     */
    String secureUrl;
    WebViewSuite wvSignUp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_activity_add_payment_tap_webview);

        wvSignUp=findViewById(R.id.webViewSuite);
        myToolbar=findViewById(R.id.my_toolbar);
        ll_progress=findViewById(R.id.ll_progress);
        iv_close=findViewById(R.id.iv_close);
        txtTitle=findViewById(R.id.txtTitle);
        txtTitle.setText(getResources().getString(R.string.pay_now));

        // Mode 0 is Context.MODE_PRIVATE; the same file is read again for customer_id in onSuccess
        // and onFailed.
        SharedPreferences customer_settings = getSharedPreferences("CUSTOMER_SETTING", 0);
        accessToken = customer_settings.getString("access_code", "");
        gateway_payment_id = customer_settings.getInt("gateway_payment_id", 0);

        try {
            setSupportActionBar(myToolbar);
            // Without extras booking_id stays 0 and secureUrl stays null, and both cases are
            // handled by the checks further down.
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                booking_id = extras.getInt("booking_id");
                secureUrl=extras.getString("secureUrl","");
            }
            iv_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }catch (Exception e){
            // Exceptions here are logged and swallowed, so the URL is still built and loaded
            // below.
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        // Example: GATEWAY_TAP, empty secureUrl, booking 42, token "abc" gives
        // FULL_PATH_PAYMENT_TAP + "42?access_token=abc&user_role=customer".
        if(gateway_payment_id==Constants.GATEWAY_TAP)
        {
            if(secureUrl!=null && !secureUrl.equalsIgnoreCase("")) {
                url = secureUrl;
            }else {
                url = RequestWrapper.FULL_PATH_PAYMENT_TAP + booking_id + "?access_token=" + accessToken + "&user_role=customer";
            }
        }
        else {
            // Every other gateway id, including the default 0, takes the credit card path, and
            // secureUrl is not used here.
            url = RequestWrapper.FULL_PATH_PAYMENT_CREDITCARD + booking_id + "?access_token=" + accessToken + "&user_role=customer";
        }

        loadWebViewWithCustomLink(url);
    }

    /**
     * Starts the load first and then installs the client and setup hook; onActivityResult calls
     * this again to load a new URL on the same WebViewSuite.
     */
    public void loadWebViewWithCustomLink(String link) {
        wvSignUp.startLoading(link);
        wvSignUp.customizeClient(new WebViewSuite.WebViewSuiteCallback() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Plain substring test on the whole URL at page start, before content arrives;
                // "success" is tested first, so a URL with both words counts as success, and each
                // matching page start begins its own worker thread.
                if(url.contains("success")){
                    onSuccess();
                }else if(url.contains("failed")){
                    onFailed();
                }

            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Returning true keeps the web view from navigating to this URL; the scan result
                // arrives in onActivityResult under request code 555. Any other URL returns false
                // and loads normally.
                if (url.contains("open_scan_card")) {
                    Intent intent = new ScanCardIntent.Builder(CustomerPayInvoiceWebViewActivity.this).build();
                    startActivityForResult(intent, 555);
                    return true;
                }else{
                    return false;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {

            }
        });

        wvSignUp.interfereWebViewSetup(new WebViewSuite.WebViewSetupInterference() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void interfereWebViewSetup(WebView mWebview) {
                WebSettings webSettings = mWebview.getSettings();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Mixed content mode exists only from API 21, hence the version check.
                    webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                }
                webSettings.setAllowContentAccess(true);
            }
        });
    }

    /**
     * The connectivity flag is checked before any thread starts; when it is false only the
     * no-internet message appears and the page stays open.
     */
    private void onSuccess() {
        if (MainApplication.isConnected) {
            Thread threadBooking = new Thread(new Runnable() {
                @Override
                public void run() {

                    showProgress();
                    // With booking_id 0 no fetch happens; a "success" result is set only when
                    // secureUrl is non-empty, otherwise the activity finishes without setting a
                    // result here.
                    if(booking_id!=0){
                        SharedPreferences customer_settings = getSharedPreferences("CUSTOMER_SETTING", 0);
                        int customerId = customer_settings.getInt("customer_id", 0);
                        CustomerGetBookingDetailsResponse customerGetBookingDetailsResponse= RequestWrapper.getCustomerBookingDetails(""+booking_id,accessToken,String.valueOf(customerId));
                        // Any null along the chain or an empty list falls to the else branch,
                        // which hides the progress view and keeps the page open.
                        if (customerGetBookingDetailsResponse != null && customerGetBookingDetailsResponse.getResult()!=null && customerGetBookingDetailsResponse.getResult().getResult()!=null && customerGetBookingDetailsResponse.getResult().getResult().size() > 0) {
                            // Only the first booking in the list is used, stored globally and also
                            // sent back in the result intent.
                            CustomerUtils.booking=customerGetBookingDetailsResponse.getResult().getResult().get(0);

                            Intent resultIntent = new Intent();
                            resultIntent.putExtra("booking", (Parcelable) customerGetBookingDetailsResponse.getResult().getResult().get(0));
                            // Both outcomes return RESULT_OK, so the caller tells them apart by
                            // this extra.
                            resultIntent.putExtra("transaction_response","success");
                            setResult(Activity.RESULT_OK, resultIntent);
                            finish();
                        } else {
                            dismissProgress();
                            MsgWrapper.MsgNoInternetConnection();
                        }
                    }else{
                        if(secureUrl!=null && !secureUrl.equalsIgnoreCase("")) {
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra("transaction_response","success");
                            setResult(Activity.RESULT_OK, resultIntent);
                        }
                        finish();
                    }

                }
            });
            threadBooking.start();
        } else {
            MsgWrapper.MsgNoInternetConnection();
        }
    }

    /**
     * Same flow as onSuccess with "failed" as the response value; the booking is still refetched
     * so the caller gets its current state.
     */
    private void onFailed() {
        if (MainApplication.isConnected) {
            Thread threadBooking = new Thread(new Runnable() {
                @Override
                public void run() {
                    showProgress();
                    if(booking_id!=0){
                        SharedPreferences customer_settings = getSharedPreferences("CUSTOMER_SETTING", 0);
                        int customerId = customer_settings.getInt("customer_id", 0);
                        CustomerGetBookingDetailsResponse customerGetBookingDetailsResponse= RequestWrapper.getCustomerBookingDetails(""+booking_id,accessToken,String.valueOf(customerId));
                        if (customerGetBookingDetailsResponse != null && customerGetBookingDetailsResponse.getResult()!=null && customerGetBookingDetailsResponse.getResult().getResult()!=null && customerGetBookingDetailsResponse.getResult().getResult().size() > 0) {
                            CustomerUtils.booking=customerGetBookingDetailsResponse.getResult().getResult().get(0);

                            Intent resultIntent = new Intent();
                            resultIntent.putExtra("booking", (Parcelable) customerGetBookingDetailsResponse.getResult().getResult().get(0));
                            resultIntent.putExtra("transaction_response","failed");
                            setResult(Activity.RESULT_OK, resultIntent);
                            finish();
                        } else {
                            dismissProgress();
                            MsgWrapper.MsgNoInternetConnection();
                        }
                    }else{
                        if(secureUrl!=null && !secureUrl.equalsIgnoreCase("")) {
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra("transaction_response","failed");
                            setResult(Activity.RESULT_OK, resultIntent);
                        }
                        finish();
                    }
                }
            });
            threadBooking.start();
        } else {
            MsgWrapper.MsgNoInternetConnection();
        }
    }

    /**
     * Posted to the UI thread because onSuccess and onFailed call this from worker threads;
     * dismissProgress does the same.
     */
    private void showProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ll_progress.setVisibility(View.VISIBLE);
            }
        });
    }

    private void dismissProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ll_progress.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 555 matches the request code used when the scanner is opened in
        // shouldOverrideUrlLoading.
        if (requestCode == 555) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    Card card = data.getParcelableExtra("RESULT_PAYCARDS_CARD");
                    final String cardNumber;
                    final String cardHolderName;

                    // A missing card or holder name becomes an empty string, so the query keys are
                    // still sent, with empty values.
                    if (card != null) {
                        cardNumber=card.getCardNumber();
                        if(card.getCardHolderName()!=null) {
                            cardHolderName = card.getCardHolderName();
                        }else{
                            cardHolderName="";
                        }
                    }else{
                        cardNumber="";
                        cardHolderName="";
                    }

                    String scanUrl;
                    // Same gateway choice as onCreate; when secureUrl is used, the scanned values
                    // are not added to it.
                    if(gateway_payment_id==Constants.GATEWAY_TAP)
                    {
                        if(secureUrl!=null && !secureUrl.equalsIgnoreCase("")) {
                            scanUrl = secureUrl ;
                        }else {
                            // Uri.encode percent-escapes the values, so a holder name "A B" is
                            // sent as "A%20B".
                            scanUrl = RequestWrapper.FULL_PATH_PAYMENT_TAP + booking_id + "?access_token=" + accessToken + "&user_role=customer" + "&card_number=" + Uri.encode(cardNumber) + "&card_name=" + Uri.encode(cardHolderName);
                        }
                    }
                    else {
                        scanUrl = RequestWrapper.FULL_PATH_PAYMENT_CREDITCARD + booking_id + "?access_token=" + accessToken + "&user_role=customer" + "&card_number=" + Uri.encode(cardNumber) + "&card_name=" + Uri.encode(cardHolderName);
                    }
                    // Reloading also reinstalls the client and setup hook on the same view.
                    loadWebViewWithCustomLink(scanUrl);

                }
            } else if (resultCode == RESULT_CANCELED) {
                // Cancelled or failed scans are only logged and the current page stays as it is.
                Log.i(TAG,"Scan canceled");
            } else {
                Log.i(TAG, "Scan failed");
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While goBackIfPossible returns true, back steps through web history; once it returns
        // false the activity finishes.
        if(wvSignUp.goBackIfPossible()){

        }else{
            finish();
        }
    }
}
