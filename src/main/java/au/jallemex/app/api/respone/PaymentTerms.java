/*
 * Gson model pairing a payment terms string with its terms type string; each is null when its key
 * is absent.
 */
package au.jallemex.app.api.respone;

import com.google.gson.annotations.SerializedName;

public class PaymentTerms {
    @SerializedName("payment_terms")
    private String paymentTerms;
    @SerializedName("payment_terms_type")
    private String paymentTermsType;

    public String getPaymentTerms() {
        return paymentTerms;
    }

    public String getPaymentTermsType() {
        return paymentTermsType;
    }
}
