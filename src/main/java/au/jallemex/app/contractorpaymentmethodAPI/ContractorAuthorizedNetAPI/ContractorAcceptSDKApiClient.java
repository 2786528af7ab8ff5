/*
 * getTokenWithRequest builds the request JSON from the transaction object's card, merchant login
 * and id, posts it through AcceptGateway and reads the answer. An "Ok" result yields the
 * opaqueData descriptor and value. Gson reads any other answer as an error response, including the
 * local error body errorAnswer makes from a parse failure. Either result reaches the callback
 * through a main-looper Handler.
 */
package au.jallemex.app.contractorpaymentmethodAPI.ContractorAuthorizedNetAPI;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import net.authorize.acceptsdk.AcceptGateway;
import net.authorize.acceptsdk.datamodel.transaction.response.EncryptTransactionResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends card data to the Accept service and reports the payment nonce, or the service's error, to
 * the callback on the main thread.
 */
public class ContractorAcceptSDKApiClient {

    public enum Environment {
        PRODUCTION
    }

    private final Handler handler = new Handler(Looper.getMainLooper());

    private ContractorAcceptSDKApiClient() {
    }

    /**
     * The post runs on the calling thread; the callback is invoked later through handler, not from
     * within this method.
     */
    public void getTokenWithRequest(ContractorEncryptTransactionObject transactionObject, final ContractorEncryptTransactionCallback callback) {
        String answer;
        JSONObject opaqueData = null;
        try {
            answer = AcceptGateway.post(buildRequest(transactionObject).toString());
            JSONObject json = new JSONObject(answer);
            // A missing "messages" object, or a missing "opaqueData" under an Ok result, throws
            // JSONException and is reported as an error below.
            if ("Ok".equals(json.getJSONObject("messages").getString("resultCode"))) {
                opaqueData = json.getJSONObject("opaqueData");
            }
        } catch (JSONException e) {
            // The exception text becomes an error body shaped like the service's own, so the Gson
            // step below reads both the same way.
            answer = errorAnswer(e.getMessage());
        }
        if (opaqueData != null) {
            final EncryptTransactionResponse response = new EncryptTransactionResponse(
                    opaqueData.optString("dataDescriptor"), opaqueData.optString("dataValue"));
            handler.post(() -> callback.onEncryptionFinished(response));
        } else {
            final ContractorErrorTransactionResponse error = new Gson().fromJson(answer, ContractorErrorTransactionResponse.class);
            handler.post(() -> callback.onErrorReceived(error));
        }
    }

    private static JSONObject buildRequest(ContractorEncryptTransactionObject transactionObject) throws JSONException {
        ContractorCardData card = transactionObject.getCardData();
        JSONObject token = new JSONObject();
        token.put("cardNumber", card.getCardNumber());
        // Month and year are joined as given, e.g. "05" and "28" give "0528".
        token.put("expirationDate", card.getExpirationMonth() + card.getExpirationYear());
        token.put("cardCode", card.getCvvCode());
        // A null CVV or holder name drops that key, since JSONObject.put with a null value removes
        // the mapping.
        token.put("fullName", card.getCardHolderName());

        JSONObject data = new JSONObject();
        data.put("type", "TOKEN");
        // The transaction's random guid is sent as the request id.
        data.put("id", transactionObject.getGuid());
        data.put("token", token);

        ContractorClientKeyBasedMerchantAuthentication authentication = transactionObject.getMerchantAuthentication();
        JSONObject merchantAuthentication = new JSONObject();
        merchantAuthentication.put("name", authentication.getApiLoginId());
        merchantAuthentication.put("clientKey", authentication.getClientKey());

        JSONObject request = new JSONObject();
        request.put("merchantAuthentication", merchantAuthentication);
        request.put("data", data);
        return new JSONObject().put("securePaymentContainerRequest", request);
    }

    private static String errorAnswer(String text) {
        try {
            JSONObject message = new JSONObject().put("code", "E_WC_INVALID").put("text", text);
            // Result code "Error" with one message, code E_WC_INVALID and the given text, matching
            // the fields of ContractorErrorTransactionResponse.
            JSONObject messages = new JSONObject().put("resultCode", "Error").put("message", new JSONArray().put(message));
            return new JSONObject().put("messages", messages).toString();
        } catch (JSONException e) {
            // Only reached if building the JSON fails; Gson then yields an error response whose
            // messages are null.
            return "{}";
        }
    }

    public static class Builder {

        public Builder(Context context, Environment environment) {
        }

        public Builder connectionTimeout(int connectionTimeout) {
            return this;
        }

        /**
         * The constructor is private, so callers outside this class obtain a client here.
         */
        public ContractorAcceptSDKApiClient build() {
            return new ContractorAcceptSDKApiClient();
        }
    }
}
