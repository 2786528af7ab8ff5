// Stand-in for the Authorize.Net Accept service that the app's Accept client posts its
// securePaymentContainerRequest to; no such service can be reached from this host. It refuses every
// card unless a test has set paid; then it answers with opaque data made from the card.
package net.authorize.acceptsdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AcceptGateway {

    /** Tests only: true makes card data accepted; false (the default) refuses it. */
    public static boolean paid = false;

    /** Takes the request JSON and returns the answer JSON: opaqueData and messages. */
    public static String post(String requestJson) throws JSONException {
        JSONObject request = new JSONObject(requestJson).getJSONObject("securePaymentContainerRequest");
        JSONObject answer = new JSONObject();
        JSONObject message = new JSONObject();
        JSONObject messages = new JSONObject();
        if (paid) {
            JSONObject token = request.getJSONObject("data").getJSONObject("token");
            JSONObject opaqueData = new JSONObject();
            opaqueData.put("dataDescriptor", "COMMON.ACCEPT.INAPP.PAYMENT");
            opaqueData.put("dataValue", hash(request.getJSONObject("merchantAuthentication").optString("clientKey")
                    + "|" + token.optString("cardNumber") + "|" + token.optString("expirationDate")));
            answer.put("opaqueData", opaqueData);
            messages.put("resultCode", "Ok");
            message.put("code", "I_WC_01");
            message.put("text", "Successful.");
        } else {
            messages.put("resultCode", "Error");
            message.put("code", "E_WC_DECLINED");
            message.put("text", "The card was declined: no payment service is available here.");
        }
        messages.put("message", new JSONArray().put(message));
        answer.put("messages", messages);
        return answer.toString();
    }

    private static String hash(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
