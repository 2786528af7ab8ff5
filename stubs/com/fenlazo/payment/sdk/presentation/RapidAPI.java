// Stand-in for the eWAY Rapid-like payment SDK (package com.fenlazo.payment.sdk), which no registry
// serves. There is no payment gateway on this host: values are "encrypted" into opaque tokens made
// from the public key and the value, and every payment is declined unless a test has set paid.
package com.fenlazo.payment.sdk.presentation;

import com.fenlazo.payment.sdk.data.beans.NVPair;
import com.fenlazo.payment.sdk.data.beans.Payment;
import com.fenlazo.payment.sdk.data.beans.Transaction;
import com.fenlazo.payment.sdk.data.entities.EncryptItemsResponse;
import com.fenlazo.payment.sdk.data.entities.SubmitPayResponse;
import com.fenlazo.payment.sdk.data.entities.UserMessageResponse;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class RapidAPI {

    public static final String ERROR_DECLINED = "DECLINED";

    /** Tests only: true makes submitPayment accept the payment; false (the default) declines it. */
    public static boolean paid = false;

    private static String publicAPIKey;
    private static String rapidEndpoint;

    public static void setPublicAPIKey(String key) {
        publicAPIKey = key;
    }

    public static void setRapidEndpoint(String endpoint) {
        rapidEndpoint = endpoint;
    }

    public static RapidResponse<EncryptItemsResponse> encryptValues(List<NVPair> values) {
        List<NVPair> items = new ArrayList<>();
        for (NVPair pair : values) {
            items.add(new NVPair(pair.getName(), "eCrypted:" + hash(publicAPIKey + ":" + pair.getValue())));
        }
        return new RapidResponse<>(new EncryptItemsResponse(items, null));
    }

    public static RapidResponse<SubmitPayResponse> submitPayment(Transaction transaction) {
        if (!paid) {
            return new RapidResponse<>(new SubmitPayResponse(null, "Declined", ERROR_DECLINED));
        }
        Payment payment = transaction.getPayment();
        String accessCode = "A1" + hash(rapidEndpoint + ":" + transaction.getCustomer().getCardDetails().getNumber()
                + ":" + payment.getTotalAmount() + ":" + payment.getInvoiceReference()).substring(0, 30);
        return new RapidResponse<>(new SubmitPayResponse(accessCode, "Accepted", null));
    }

    public static UserMessageResponse userMessage(String language, String errors) {
        List<String> messages = new ArrayList<>();
        if (errors != null) {
            for (String code : errors.split(",")) {
                code = code.trim();
                messages.add(ERROR_DECLINED.equals(code) ? "The payment was declined (no payment gateway is available)." : code);
            }
        }
        return new UserMessageResponse(messages);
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
