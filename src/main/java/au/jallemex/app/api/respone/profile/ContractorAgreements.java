/*
 * One agreement the contractor has signed: its id, when it was signed, and the agreement text.
 */
package au.jallemex.app.api.respone.profile;

import au.jallemex.app.api.adapters.TimestampToDate;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class ContractorAgreements implements Serializable {
    @SerializedName("agreement_id")
    private int agreement_id;
    /**
     * Converted into a Date by TimestampToDate. It stays null when the key is absent.
     */
    @JsonAdapter(TimestampToDate.class)
    @SerializedName("signed_at")
    private Date signed_at;
    @SerializedName("contractor_agreement")
    private String contractor_agreement;

    public int getAgreement_id() {
        return agreement_id;
    }

    public Date getSigned_at() {
        return signed_at;
    }

    public String getContractor_agreement() {
        return contractor_agreement;
    }
}
