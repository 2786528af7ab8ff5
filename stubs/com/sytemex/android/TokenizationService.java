// Stand-in for the card tokenization web service that the WePay-like SDK (package com.sytemex.android)
// calls; no such service can be reached from this host. It refuses every card unless a test has set
// paid; then it answers with a credit card id made from the card.
package com.sytemex.android;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class TokenizationService {

    /** Tests only: true makes cards tokenize; false (the default) refuses them. */
    public static boolean paid = false;

    /** Answers a "credit_card/create" request: {"credit_card_id": ...} or {"error": ..., "error_description": ...}. */
    public static JSONObject createCreditCard(JSONObject request) throws JSONException {
        JSONObject answer = new JSONObject();
        if (!paid) {
            answer.put("error", "card_declined");
            answer.put("error_description", "No card tokenization service is available here");
            return answer;
        }
        byte[] digest = sha256(request.optString("client_id") + "|" + request.optString("cc_number") + "|"
                + request.optString("expiration_month") + "|" + request.optString("expiration_year"));
        long id = 0;
        for (int i = 0; i < 7; i++) {
            id = (id << 8) | (digest[i] & 0xff);
        }
        answer.put("credit_card_id", id);
        answer.put("state", "new");
        return answer;
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
