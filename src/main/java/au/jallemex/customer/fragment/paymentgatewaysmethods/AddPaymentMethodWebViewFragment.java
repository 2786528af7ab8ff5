/*
 * Shows a payment web page inside a WebViewSuite so a customer can save a card or update a saved
 * one, building the page address from stored customer settings and the chosen gateway.
 * setViewWithData reads the access token, customer id and gateway id from the CUSTOMER_SETTING
 * preferences, falling back to CustomerUtils.newBooking, and loadWebViewWithCustomLink opens the
 * address. When a page whose address contains "success" starts loading, onSuccess either has
 * MakeBookingActivity reload its payment methods or finishes the host activity with result 3. A
 * link containing "open_scan_card" launches card scanning, and a successful scan reloads the page
 * with the number and holder name appended. The lifecycle callbacks hide the booking flow's arrows
 * while this page is current and show them again on pause or stop.
 */
package au.jallemex.customer.fragment.paymentgatewaysmethods;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.activity.MakeBookingActivity;
import au.jallemex.customer.activity.PaymentDetailsActivity;
import au.jallemex.customer.fragment.CustomerPaymentMethodsFragment;
import au.jallemex.customer.utils.CustomerUtils;

import cards.pay.paycardsrecognizer.sdk.Card;
import cards.pay.paycardsrecognizer.sdk.ScanCardIntent;

import com.asksira.webviewsuite.WebViewSuite;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

public class AddPaymentMethodWebViewFragment extends Fragment {

    private String TAG = "AddPaymentMethodWebViewFragment";
    View viewLayout;

    WebViewSuite wvSignUp;
    ViewGroup ll_progress;
    String accessToken;
    /**
     * Compared only with Constants.GATEWAY_TAP: that value selects the "tapPay" endpoint and every
     * other value, including the default 0 from preferences, selects "card".
     */
    int gateway_payment_id;
    String url;

    /**
     * Decides which host activity is assumed: true means casts to MakeBookingActivity, false means
     * a cast to PaymentDetailsActivity in setViewWithData.
     */
    boolean mIsFromMakeBooking = false;
    int customer_id;
    private String contact_type = "";
    private String business_name = "";
    /**
     * 0 means a new card; a non-zero id is appended as card_id. It is only assigned outside the
     * booking flow, so within that flow it stays 0.
     */
    int methodId = 0;

    /**
     * The flag is set on the instance and also stored in the arguments, because a fragment
     * recreated by the framework keeps only its arguments, which onCreate reads back.
     */
    public static AddPaymentMethodWebViewFragment newInstance(boolean isFromMakeBooking) {
        AddPaymentMethodWebViewFragment fragment = new AddPaymentMethodWebViewFragment();
        fragment.mIsFromMakeBooking = isFromMakeBooking;
        Bundle args = new Bundle();
        args.putBoolean("isFromMakeBooking", isFromMakeBooking);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mIsFromMakeBooking = getArguments().getBoolean("isFromMakeBooking", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Inflate and return the layout
        viewLayout = inflater.inflate(R.layout.customer_fragment_add_card_webview, container, false);

        return viewLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first call passes true so the page loads once; onResume passes false so resuming,
        // for example after the card scanner returns, rebuilds the fields and address without
        // restarting the page.
        setViewWithData(true);

    }

    @Override
    public void onResume() {
        super.onResume();

        setViewWithData(false);

        // Arrows are hidden only when the activity's current page is the payment methods fragment
        // and that fragment's current child is the credit card fragment.
        if (mIsFromMakeBooking && getActivity() != null && ((MakeBookingActivity) getActivity()).checkIfCurrentFragmentInstanceOfCustomerPaymentMethodsFragment()
                && checkIFCurrentFragment() && MainApplication.sLastActivity instanceof MakeBookingActivity) {
            ((MakeBookingActivity) MainApplication.sLastActivity).hideNextArrow();
            ((MakeBookingActivity) MainApplication.sLastActivity).hidePrevArrow();
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        try {
            // Arrows come back only once the booking holds at least one payment method; with none
            // saved they stay hidden after leaving this page. onPause applies the same check, so
            // whichever runs first restores them.
            if (mIsFromMakeBooking && getActivity() != null && getActivity() instanceof MakeBookingActivity &&
                    ((MakeBookingActivity) getActivity()).newBookingPaymentMethods.size() > 0 && MainApplication.sLastActivity instanceof MakeBookingActivity) {
                ((MakeBookingActivity) MainApplication.sLastActivity).showNextArrow();
                ((MakeBookingActivity) MainApplication.sLastActivity).showPrevArrow();

            }
        } catch (Exception e) {
            e.printStackTrace();
            // Failures are reported to Crashlytics instead of being thrown, so a lifecycle
            // callback does not crash the activity.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (mIsFromMakeBooking && getActivity() != null && getActivity() instanceof MakeBookingActivity &&
                    ((MakeBookingActivity) getActivity()).newBookingPaymentMethods.size() > 0 && MainApplication.sLastActivity instanceof MakeBookingActivity) {
                ((MakeBookingActivity) MainApplication.sLastActivity).showNextArrow();
                ((MakeBookingActivity) MainApplication.sLastActivity).showPrevArrow();

            }
        } catch (Exception e) {

            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);

        }
    }

    private boolean checkIFCurrentFragment() {
        // Takes the adapter's fragment at the activity's current position, treats it as
        // CustomerPaymentMethodsFragment and asks whether its current child is the credit card
        // fragment.
        return getActivity() != null && getActivity() instanceof MakeBookingActivity &&
                ((CustomerPaymentMethodsFragment) ((MakeBookingActivity) getActivity()).adapter.getFragment(((MakeBookingActivity) getActivity()).position)).checkIfCurrentFragmentInstanceOfCustomerCreditCardFragment();
    }


    /**
     * Re-reads settings and reloads the page, unlike onResume which only rebuilds the address.
     */
    public void refresh() {
        setViewWithData(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    private void setViewWithData(boolean loadPage) {

        // Views are looked up on every call, so this needs viewLayout from onCreateView and cannot
        // run before it.
        wvSignUp = viewLayout.findViewById(R.id.webViewSuite);
        ll_progress = viewLayout.findViewById(R.id.ll_progress);

        // Preferences come from MainApplication.sLastActivity, not from this fragment's context.
        SharedPreferences preferences = MainApplication.sLastActivity.getSharedPreferences("CUSTOMER_SETTING", 0);
        accessToken = preferences.getString("access_code", "");
        customer_id = preferences.getInt("customer_id", 0);
        gateway_payment_id = preferences.getInt("gateway_payment_id", 0);
        // An empty or missing stored token falls back to the booking's token, and a customer_id of
        // 0 falls back to the booking's customer id.
        if (accessToken == null || accessToken.equalsIgnoreCase("")) {
            accessToken = CustomerUtils.newBooking.getAccessToken();
        }
        if (customer_id == 0) {
            customer_id = CustomerUtils.newBooking.getCustomer_id();
        }

        if (!mIsFromMakeBooking) {
            methodId = ((PaymentDetailsActivity) getActivity()).methodId;

        } else {
            try {
                if (MainApplication.sLastActivity instanceof MakeBookingActivity && getActivity() instanceof MakeBookingActivity
                        && ((MakeBookingActivity) getActivity()).checkIfCurrentFragmentInstanceOfCustomerPaymentMethodsFragment()
                        && checkIFCurrentFragment()) {
                    ((MakeBookingActivity) MainApplication.sLastActivity).hideNextArrow();
                    ((MakeBookingActivity) MainApplication.sLastActivity).hidePrevArrow();
                }
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        // Fills contact_type and business_name for the booking flow before the address is built.
        setBusinessSetting();

        // For example, with methodId 7, customer 12, token T and the Tap gateway the result is
        // FULL_PATH_PAYMENT +
        // "tapPay?access_token=T&customer_id=12&user_role=customer&process=save_card&card_id=7";
        // with methodId 0 the card_id part is left off.
        if (methodId != 0) {
            if (gateway_payment_id == Constants.GATEWAY_TAP) {
                url = RequestWrapper.FULL_PATH_PAYMENT + "tapPay?access_token=" + accessToken + "&customer_id=" + customer_id + "&user_role=customer&process=save_card&card_id=" + methodId;
            } else {

                url = RequestWrapper.FULL_PATH_PAYMENT + "card?access_token=" + accessToken + "&customer_id=" + customer_id + "&user_role=customer&process=save_card&card_id=" + methodId;
            }

        } else {

            if (gateway_payment_id == Constants.GATEWAY_TAP) {
                url = RequestWrapper.FULL_PATH_PAYMENT + "tapPay?access_token=" + accessToken + "&customer_id=" + customer_id + "&user_role=customer&process=save_card";
            } else {

                url = RequestWrapper.FULL_PATH_PAYMENT + "card?access_token=" + accessToken + "&customer_id=" + customer_id + "&user_role=customer&process=save_card";
            }
        }


        // With false only the fields and url are refreshed; nothing is sent to the WebView.
        if (loadPage) {
            loadWebViewWithCustomLink( url);
        }
    }

    public void loadWebViewWithCustomLink(String url) {

        // Loading starts before the client callbacks and setup are installed; each call installs
        // them again.
        wvSignUp.startLoading(url);
        wvSignUp.customizeClient(new WebViewSuite.WebViewSuiteCallback() {
            @Override
            public void onPageFinished(WebView view, String url) {
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.i("ssssss", "onPageStarted");

                // Any address containing the substring "success" triggers onSuccess as soon as
                // that page starts loading, and it can fire again on each such load.
                if (url.contains("success")) {
                    onSuccess();
                }

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from navigating to the scan link; request code
                // 555 is the one onActivityResult checks.
                if (url.contains("open_scan_card")) {
                    Intent intent = new ScanCardIntent.Builder(getContext()).build();
                    startActivityForResult(intent, 555);
                    return true;
                } else {
                    return false;
                }
            }

        });


        wvSignUp.interfereWebViewSetup(new WebViewSuite.WebViewSetupInterference() {
            @Override
            public void interfereWebViewSetup(WebView webView) {
                WebSettings settings = webView.getSettings();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // On API 21 and later the page may load some insecure subresources alongside a
                    // secure page.
                    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                }

                settings.setAllowContentAccess(true);
            }
        });

    }


    private void onSuccess() {

        // Without a connection only a message is shown and the page stays as it is.
        if (MainApplication.isConnected) {
            new Thread(new Runnable() {
                @Override
                public void run() {

                    // The booking flow reloads the activity's payment methods; otherwise okLister
                    // closes the host activity.
                    if (mIsFromMakeBooking) {
                        if (getActivity() != null && getActivity() instanceof MakeBookingActivity) {
                            ((MakeBookingActivity) getActivity()).getPaymentMethod(true);

                        }


                    } else {
                        okLister();
                    }
                }
            }).start();
        } else {
            MsgWrapper.MsgNoInternetConnection();
        }
    }

    /**
     * Gives the host activity's caller result code 3 with an empty Intent, then finishes it;
     * nothing happens once the fragment is detached.
     */
    public void okLister() {

        if (getActivity() != null) {
            getActivity().setResult(3, new Intent());
            getActivity().finish();
        }
    }


    /**
     * Only the booking flow sets anything here: a contact type equal to R.string.commercial
     * (ignoring case) maps to the business label and keeps a non-empty business name, and any
     * other contact type maps to the personal label. Outside the flow both fields keep their
     * initial empty values.
     */
    private void setBusinessSetting() {

        try {
            if (mIsFromMakeBooking) {

                if (CustomerUtils.newBooking.getContactType() != null && CustomerUtils.newBooking.getContactType().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.commercial))) {
                    contact_type = getString(R.string.business_);
                    if (CustomerUtils.newBooking.getBusinessName() != null && CustomerUtils.newBooking.getBusinessName().length() > 0) {
                        business_name = CustomerUtils.newBooking.getBusinessName();
                    }
                } else {
                    contact_type = getString(R.string.personal_);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }


    /**
     * URL-encodes as UTF-8, so "CARD HOLDER" becomes "CARD+HOLDER"; if the charset were
     * unsupported the raw value is returned.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only the scanner launched from shouldOverrideUrlLoading; other request codes are
        // ignored.
        if (requestCode == 555) {
            if (resultCode == Activity.RESULT_OK) {
                // successful card scanning:
                if (data != null) {
                    // The scanner returns a Card under "RESULT_PAYCARDS_CARD"; without one, number
                    // and holder stay empty strings.
                    Card card = data.getParcelableExtra("RESULT_PAYCARDS_CARD");
                    String cardNumber = "";
                    String holder = "";

                    if (card != null) {
                        cardNumber = card.getCardNumber() != null ? encodeParam(card.getCardNumber()) : null;
                        if (card.getCardHolderName() != null)
                            holder = encodeParam(card.getCardHolderName());
                    }

                    String url;
                    // Builds the same address as setViewWithData from the fields it last set, then
                    // adds card_number and card_name, for example
                    // "...&process=save_card&card_number=<encoded number>&card_name=CARD+HOLDER"
                    // for a new card.
                    if (methodId != 0) {
                        if (gateway_payment_id == Constants.GATEWAY_TAP)
                            url = RequestWrapper.FULL_PATH_PAYMENT + "tapPay?access_token=" + accessToken + "&customer_id=" + customer_id + "&user_role=customer&process=save_card&card_id=" + methodId + "&card_number=" + cardNumber + "&card_name=" + holder;
                        else
                            url = RequestWrapper.FULL_PATH_PAYMENT + "card?access_token=" + accessToken + "&customer_id=" + customer_id + "&user_role=customer&process=save_card&card_id=" + methodId + "&card_number=" + cardNumber + "&card_name=" + holder;
                    } else {
                        if (gateway_payment_id == Constants.GATEWAY_TAP)
                            url = RequestWrapper.FULL_PATH_PAYMENT + "tapPay?access_token=" + accessToken + "&customer_id=" + customer_id + "&user_role=customer&process=save_card&card_number=" + cardNumber + "&card_name=" + holder;
                        else
                            url = RequestWrapper.FULL_PATH_PAYMENT + "card?access_token=" + accessToken + "&customer_id=" + customer_id + "&user_role=customer&process=save_card&card_number=" + cardNumber + "&card_name=" + holder;
                    }


                    // Loads the prefilled page through the same method, which installs the
                    // callbacks again.
                    loadWebViewWithCustomLink(url);
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // user canceled card scanning
                Log.i(TAG, "Scan canceled");
            } else {
                // scanning did not succeed
                Log.i(TAG, "Scan failed");
            }
        }
    }
}
