/*
 * Gson target for a message type and a "result" object that holds the contractor share and its
 * BookingContractorPayment rows.
 */
package au.jallemex.app.api.respone.bookingDetails;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.db.table.BookingContractorPayment;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BookingContractorPaymentResponse {
    @SerializedName("type")
    private Utils.MessageType type;
    @SerializedName("result")
    private ContractorShare contractorShare;

    public Utils.MessageType getType() {
        return type;
    }

    public ContractorShare getContractorShare() {
        return contractorShare;
    }

    /**
     * A non-static inner class, so in Java terms each instance belongs to an enclosing
     * BookingContractorPaymentResponse.
     */
    public class ContractorShare {
        /**
         * A double that stays 0.0 when the key is absent, which reads the same as a share of zero.
         */
        @SerializedName("contractor_share")
        private double contractor_share;
        @SerializedName("contractor_payments")
        private List<BookingContractorPayment> contractor_payments;

        public double getContractor_share() {
            return contractor_share;
        }

        public List<BookingContractorPayment> getContractor_payments() {
            return contractor_payments;
        }
    }
}
