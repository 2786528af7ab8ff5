/*
 * Shows a payment page inside a WebViewSuite where the customer saves a card, and closes once the
 * page reports success. onCreate reads the access token, customer id and gateway id from the
 * "CUSTOMER_SETTING" preferences, builds the save-card URL and loads it. The WebView client
 * watches navigation: a page start whose URL contains "success" ends the activity with result code
 * 44, and a URL containing "open_scan_card" is intercepted to launch the card scanner under
 * request 555. A successful scan rebuilds the same URL with the card number and holder name
 * appended and reloads the page. Back steps through web history before closing.
 */
package au.jallemex.customer.activity.paymentgatewaysmethods;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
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
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.activity.CustomerBaseActivity;

import cards.pay.paycardsrecognizer.sdk.Card;
import cards.pay.paycardsrecognizer.sdk.ScanCardIntent;

import com.asksira.webviewsuite.WebViewSuite;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

public class AddPaymentMethodWebViewActivity extends CustomerBaseActivity {
    WebViewSuite wvSignUp;
    Toolbar myToolbar;
    ViewGroup ll_progress;
    ImageView iv_close;
    TextView txtTitle;
    String url;
    String accessToken;
    /**
     * Read from preferences in onCreate; a missing key yields 0, which is still written into the
     * URL.
     */
    int customer_id;
    /**
     * Compared only with Constants.GATEWAY_TAP; any other value, including the default 0, selects
     * the "card" endpoint.
     */
    int gateway_payment_id;

    private String TAG = "TakePaymentEWayActivity";
    /**
     * Stays "" when the intent has no extras; with extras present but the key absent,
     * Bundle.getString yields null.
     */
    String contact_type = "";
    String business_name = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.customer_add_payment_method_web_view_activity);

        wvSignUp = findViewById(R.id.webViewSuite);
        myToolbar = findViewById(R.id.my_toolbar);
        ll_progress = findViewById(R.id.ll_progress);
        iv_close = findViewById(R.id.iv_close);
        txtTitle = findViewById(R.id.txtTitle);
        txtTitle.setText(getResources().getString(R.string.add_payment_method));
        // Missing keys fall back to "" and 0, so a URL is always built even before any login data
        // is stored.
        SharedPreferences prefs = getSharedPreferences("CUSTOMER_SETTING", MODE_PRIVATE);
        accessToken = prefs.getString("access_code", "");
        customer_id = prefs.getInt("customer_id", 0);
        gateway_payment_id = prefs.getInt("gateway_payment_id", 0);

        // A failure in toolbar setup or extras reading is reported to Crashlytics and swallowed,
        // so the page below still loads.
        try {
            setSupportActionBar(myToolbar);
            Bundle extras = getIntent().getExtras();

            if (extras != null) {
                contact_type = extras.getString("contact_type");
                business_name = extras.getString("business_name");
            }

            iv_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }

        // Only the path segment differs: "tapPay?" for the tap gateway, "card?" otherwise,
        // followed by access_token, customer_id, user_role=customer and process=save_card.
        if (gateway_payment_id == Constants.GATEWAY_TAP) {
            url = RequestWrapper.FULL_PATH_PAYMENT +
                    "tapPay?access_token=" +
                    accessToken
                    + "&customer_id=" +
                    customer_id
                    + "&user_role=customer&process=save_card";
        } else {
            url = RequestWrapper.FULL_PATH_PAYMENT +
                    "card?access_token=" +
                accessToken
                    + "&customer_id=" +
                    customer_id
                    + "&user_role=customer&process=save_card";
        }
        loadWebViewWithCustomLink(url);
    }

    /**
     * Starts the load, then installs the client callbacks and the settings hook; onActivityResult
     * calls it again with a new URL, which registers them again.
     */
    public void loadWebViewWithCustomLink(String signUpLink) {
        wvSignUp.startLoading(signUpLink);
        wvSignUp.customizeClient(new WebViewSuite.WebViewSuiteCallback() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.i("ssssss", "onPageStarted");
                // The match is a plain substring test over the whole URL, query string included,
                // and fires at page start, so the activity can finish before the page renders.
                if (url.contains("success")) {
                    onSuccess();
                }

            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                Log.i("ssssss", "shouldOverrideUrlLoading");
                // Returning true stops the WebView from loading this URL and opens the scanner
                // instead; returning false lets every other URL load inside the WebView.
                if (url.contains("open_scan_card")){
                    Intent intent = new ScanCardIntent.Builder(AddPaymentMethodWebViewActivity.this).build();
                    startActivityForResult(intent, 555);
                    return true;
                }

                return false;

            }
        });

        wvSignUp.interfereWebViewSetup(new WebViewSuite.WebViewSetupInterference() {
            @Override
            public void interfereWebViewSetup(WebView webView) {
                //Here we obtained a reference to WebVewSuite's WebSettings object and use that object
                //To make some changes we want
                WebSettings settings = webView.getSettings();
                // setMixedContentMode exists only from API 21; compatibility mode lets an HTTPS
                // page load some HTTP subresources.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                }
                settings.setAllowContentAccess(true);
                settings.setJavaScriptEnabled(true);
            }
        });
    }

    /**
     * When offline, a message is shown and the page stays open; otherwise the caller receives
     * result code 44 with an empty intent.
     */
    private void onSuccess() {
        if (MainApplication.isConnected) {
            runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the UI thread, so showProgress, setResult and finish are
                            // all called from the UI thread.
                            showProgress();
                            Intent intent = new Intent();
                            setResult(44, intent);
                            finish();
                        }
                    }
            );
        } else {
            MsgWrapper.MsgNoInternetConnection();
        }
    }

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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only scanner results under request 555 are handled; other request codes are ignored.
        if (requestCode == 555) {
            if (resultCode == Activity.RESULT_OK) {
                //Extract the data returned from the child Activity.
                if (data != null) {
                    // If the extra is missing, ccNo and ccName stay "", and the reloaded URL
                    // carries empty card_number and card_name values.
                    Card scanResult = data.getParcelableExtra("RESULT_PAYCARDS_CARD");

                    String ccNo = "";
                    String ccName = "";
                    if (scanResult != null) {
                        // Uri.encode percent-escapes reserved characters, so a holder name "A B"
                        // is sent as "A%20B" and cannot break the query string.
                        ccNo = Uri.encode(scanResult.getCardNumber());
                        ccName = scanResult.getCardHolderName() != null ? Uri.encode(scanResult.getCardHolderName()) : "";

                    }

                    String cardUrl;
                    if (gateway_payment_id == Constants.GATEWAY_TAP) {

                         // The scanned values are appended URL encoded.
                         cardUrl = RequestWrapper.FULL_PATH_PAYMENT + "tapPay?access_token="+accessToken+"&customer_id="+customer_id+"&user_role=customer&process=save_card" +
                                "&card_number=" + ccNo + "&card_name=" + ccName ;

                    }else {
                         cardUrl = RequestWrapper.FULL_PATH_PAYMENT + "card?access_token="+accessToken+"&customer_id="+customer_id+"&user_role=customer&process=save_card" +
                                "&card_number=" + ccNo + "&card_name=" + ccName ;

                    }

                    loadWebViewWithCustomLink(cardUrl);

                }

            } else if (resultCode == Activity.RESULT_CANCELED) {
                //In case of user cancel the scan
                Log.i(TAG, "Scan canceled");
            } else {
                //In case scan operation failed
                Log.i(TAG, "Scan failed");
            }
        }
    }

    @Override
    public void onBackPressed() {
        // goBackIfPossible returns false once the WebView has no history, and only then is the
        // activity closed.
        if (!wvSignUp.goBackIfPossible()) {
            finish();
        }
    }
}
