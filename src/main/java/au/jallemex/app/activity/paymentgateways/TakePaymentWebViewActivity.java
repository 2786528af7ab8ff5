/*
 * Shows a card payment page for one booking in an embedded web view. The logged-in user's
 * gateway_payment_id decides between the Tap gateway page and the generic credit-card page, and
 * card scanning is available. onCreate reads the booking id, selects the base URL and passes it to
 * loadWebViewWithCustomLink, which loads it and installs the navigation callback and web settings.
 * A scan launched from an "open_scan_card" link returns to onActivityResult, which rebuilds the
 * same gateway's URL with the card number and name and reloads. A page start whose URL contains
 * "invoice" sets paymentHandled and calls onSuccess, which fetches the booking on a worker thread
 * and opens PaymentCompleteActivity when bookings come back.
 */
package au.jallemex.app.activity.paymentgateways;

import android.app.Activity;
import android.content.Intent;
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

import androidx.appcompat.widget.Toolbar;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.activity.PaymentCompleteActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.GetAllBookingResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;

import cards.pay.paycardsrecognizer.sdk.Card;
import cards.pay.paycardsrecognizer.sdk.ScanCardIntent;

import com.asksira.webviewsuite.WebViewSuite;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

public class TakePaymentWebViewActivity extends BaseActivity {
    private String TAG = "TakePaymentWebViewActivity";
    Toolbar myToolbar;
    WebViewSuite wvSignUp;
    String url;
    /**
     * booking_id comes from the "bookingID" extra and is 0 when absent. gateway_payment_id is read
     * once in onCreate and reused in onActivityResult, so the rebuilt URL targets the same
     * gateway.
     */
    int booking_id, gateway_payment_id;
    ViewGroup ll_progress;
    ImageView iv_close;
    /**
     * Set on the first "invoice" page start; this class never clears it, so onSuccess runs at most
     * once per activity instance.
     */
    boolean paymentHandled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_take_payment_tap_webview);
        wvSignUp = findViewById(R.id.webViewSuite);
        myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        ll_progress = (ViewGroup) findViewById(R.id.ll_progress);
        iv_close = (ImageView) findViewById(R.id.iv_close);
        try {

            setSupportActionBar(myToolbar);
            if (getIntent() != null) {
                this.booking_id = getIntent().getIntExtra("bookingID", 0);
            }
            iv_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        // Read after the try block, so it is set even if toolbar or listener setup threw;
        // getLoginUser must return a user here.
        gateway_payment_id = MainApplication.getLoginUser().getGateway_payment_id();
        // Only an exact match with Constants.GATEWAY_TAP selects the Tap page; any other value,
        // including 0, gets the credit-card page.
        if (gateway_payment_id == Constants.GATEWAY_TAP) {
            url = RequestWrapper.FULL_PATH_PAYMENT_TAP + booking_id + "?access_token=" + MainApplication.getLoginUser().getAccess_token() + "&user_role=contractor";
        } else {
            url = RequestWrapper.FULL_PATH_PAYMENT_CREDITCARD + booking_id + "?access_token=" + MainApplication.getLoginUser().getAccess_token() + "&user_role=contractor";
        }
        loadWebViewWithCustomLink(url);


    }

    /**
     * Starts loading url and installs a new callback and setup hook on each call; onCreate uses it
     * for the first load and onActivityResult for the reload after a scan.
     */
    public void loadWebViewWithCustomLink(String url) {
        wvSignUp.startLoading(url);

        wvSignUp.customizeClient(new WebViewSuite.WebViewSuiteCallback() {
            @Override
            public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
                // the page URL carries the access token, so it is not logged
                Log.i("ssssss", "onPageStarted");
                // A substring test on the starting URL; the flag makes every later invoice page
                // start a no-op.
                if (s.contains("invoice") && !paymentHandled) {
                    paymentHandled = true;
                    onSuccess();
                }
            }

            @Override
            public void onPageFinished(WebView webView, String s) {
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String s) {
                // Intercepts the scan link: the card scanner is launched, and returning true keeps
                // the web view from loading that URL.
                if (s.contains("open_scan_card")) {
                    Intent scanIntent = new ScanCardIntent.Builder(TakePaymentWebViewActivity.this).build();
                    // 555 is the request code that onActivityResult checks for.
                    startActivityForResult(scanIntent, 555);
                    return true;
                } else {
                    return false;
                }


            }
        });
        wvSignUp.interfereWebViewSetup(new WebViewSuite.WebViewSetupInterference() {
            @Override
            public void interfereWebViewSetup(WebView webView) {
                WebSettings webSettings = webView.getSettings();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Lets an HTTPS page load some HTTP subresources as a modern browser would; it
                    // is guarded because the setting exists only from Lollipop.
                    webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                }
                webSettings.setAllowContentAccess(true);
            }
        });
    }

    private void onSuccess() {
        // Connectivity is checked once, before the worker thread starts; when offline only the
        // message is shown.
        if (MainApplication.isConnected) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Called from the worker thread; showProgress posts the visibility change to
                    // the UI thread.
                    showProgress();
                    GetAllBookingResponse objResponse = RequestWrapper.getDataByID(Utils.DiscussionType.booking, booking_id);
                    if (objResponse != null && objResponse.getAuthrezed() == true) {
                        GetAllBookingResponse.ResultAllBookingObject obj = objResponse.getResultAllBookingObject();
                        if (obj != null) {
                            ArrayList<Booking> bookings = obj.getBookings();
                            if (bookings != null && bookings.size() > 0) {
                                Booking.saveBookings((ArrayList<Booking>) bookings);

                                Intent intent = new Intent(MainApplication.sLastActivity, PaymentCompleteActivity.class);
                                intent.putExtra("booking_id", booking_id);
                                startActivity(intent);
                                finish();
                                // Returning here skips the failure handling that follows.
                                return;
                            }
                        }
                        // Reached when the response is authorized but has no result object or no
                        // bookings; it shows the same no-internet message as a null or
                        // unauthorized response.
                        dismissProgress();
                        MsgWrapper.MsgNoInternetConnection();
                    } else {
                        dismissProgress();
                        MsgWrapper.MsgNoInternetConnection();
                    }
                }
            }).start();
        } else {
            MsgWrapper.MsgNoInternetConnection();
        }
    }

    private void showProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ll_progress.setVisibility(ViewGroup.VISIBLE);
            }
        });
    }

    private void dismissProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ll_progress.setVisibility(ViewGroup.GONE);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The activity is closed only when the web view has no earlier page to go back to.
        if (!wvSignUp.goBackIfPossible()) {
            finish();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Check if the scan intent returned the data needed.
        if (requestCode == 555) {
            // Only a successful scan with non-null data reloads the page; a cancelled or failed
            // scan is only logged.
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    Card card = data.getParcelableExtra("RESULT_PAYCARDS_CARD");
                    // process scanned card
                    String cardNumber = "", cardName = "";
                    // Both values default to empty strings, so a result without a card still
                    // reloads; the holder name is replaced only when it is non-null.
                    if (card != null) {
                        cardNumber = card.getCardNumber();
                        if (card.getCardHolderName() != null) {
                            cardName = card.getCardHolderName();
                        }
                    }
                    // Uses the same gateway test as onCreate on the stored gateway_payment_id. The
                    // scanned number and name are URL-encoded, so a name "A B" is sent as
                    // card_name=A%20B.
                    if (gateway_payment_id == Constants.GATEWAY_TAP) {
                        url = RequestWrapper.FULL_PATH_PAYMENT_TAP + booking_id + "?access_token=" + MainApplication.getLoginUser().getAccess_token() + "&user_role=contractor" + "&card_number=" + Uri.encode(cardNumber) + "&card_name=" + Uri.encode(cardName);
                    } else {
                        url = RequestWrapper.FULL_PATH_PAYMENT_CREDITCARD + booking_id + "?access_token=" + MainApplication.getLoginUser().getAccess_token() + "&user_role=contractor" + "&card_number=" + Uri.encode(cardNumber) + "&card_name=" + Uri.encode(cardName);
                    }
                    // Overwrites the url field with the card-carrying URL and installs the
                    // callbacks again through loadWebViewWithCustomLink.
                    loadWebViewWithCustomLink(url);
                }

            } else if (resultCode == Activity.RESULT_CANCELED) {
                // handle cancel
                Log.i(TAG, "Scan canceled");
            } else {
                // handle other results
                Log.i(TAG, "Scan failed");

            }
        }
    }
}
