/*
 * Turns entered card details into a gateway token. tokenize builds one JSON request from
 * PaymentInfo and the config's client id, sends it through TokenizationService on the caller's
 * thread, then posts onSuccess or onError to the main looper.
 */
package au.jallemex.app.contractorpaymentmethodAPI.ContractorwePayAPI;

import android.location.Address;
import android.os.Handler;
import android.os.Looper;

import com.sytemex.android.TokenizationHandler;
import com.sytemex.android.TokenizationService;
import com.sytemex.android.models.Config;
import com.sytemex.android.models.Error;
import com.sytemex.android.models.PaymentInfo;
import com.sytemex.android.models.PaymentToken;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tokenizes a card with the gateway for the account in the config. The handler is called on the
 * main thread with the token, or with the gateway's error.
 */
public class ContractorWePay {

    private final Config config;
    /**
     * Bound to the main looper when the object is built, so callbacks land on the main thread
     * whichever thread called tokenize.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ContractorWePay(Config config) {
        this.config = config;
    }

    public void tokenize(final PaymentInfo paymentInfo, final TokenizationHandler tokenizationHandler) {
        Error error;
        try {
            JSONObject request = new JSONObject();
            request.put("client_id", config.getClientId());
            // Trimming drops the joining space when one part is empty: first "Ann" and last ""
            // give "Ann" rather than "Ann ".
            request.put("user_name", (paymentInfo.getFirstName() + " " + paymentInfo.getLastName()).trim());
            request.put("email", paymentInfo.getEmail());
            request.put("cc_number", paymentInfo.getCcNumber());
            request.put("cvv", paymentInfo.getCvv());
            request.put("expiration_month", paymentInfo.getExpMonth());
            request.put("expiration_year", paymentInfo.getExpYear());
            Address billing = paymentInfo.getBillingAddress();
            if (billing != null) {
                JSONObject address = new JSONObject();
                address.put("address1", billing.getAddressLine(0));
                address.put("postal_code", billing.getPostalCode());
                address.put("country", billing.getCountryCode());
                request.put("address", address);
            }

            JSONObject answer = TokenizationService.createCreditCard(request);
            if (answer.has("credit_card_id")) {
                // getLong throws JSONException when credit_card_id isn't a number, which lands in
                // the catch as "invalid_response"; a reply id of 12345 becomes the token "12345".
                final PaymentToken token = new PaymentToken(String.valueOf(answer.getLong("credit_card_id")));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        tokenizationHandler.onSuccess(paymentInfo, token);
                    }
                });
                return;
            }
            // optString gives "" for a missing key, so an unrecognised reply still yields an
            // Error, with empty fields.
            error = new Error(answer.optString("error"), answer.optString("error_description"));
        } catch (JSONException e) {
            error = new Error("invalid_response", e.getMessage());
        }
        // The copy is needed because error is assigned on two paths, so it isn't effectively final
        // and the Runnable can't capture it.
        final Error finalError = error;
        handler.post(new Runnable() {
            @Override
            public void run() {
                tokenizationHandler.onError(paymentInfo, finalError);
            }
        });
    }
}
