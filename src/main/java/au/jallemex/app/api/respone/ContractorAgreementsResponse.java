/*
 * Gson model pairing a message type with a ContractorAgreements object read from "result".
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.respone.profile.ContractorAgreements;

import com.google.gson.annotations.SerializedName;

public class ContractorAgreementsResponse {
    @SerializedName("type")
    private Utils.MessageType type;
    @SerializedName("result")
    private ContractorAgreements contractorAgreements;

    public Utils.MessageType getType() {
        return type;
    }

    public ContractorAgreements getContractorAgreements() {
        return contractorAgreements;
    }
}
