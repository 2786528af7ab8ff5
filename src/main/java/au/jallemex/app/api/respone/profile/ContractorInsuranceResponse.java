package au.jallemex.app.api.respone.profile;

import au.jallemex.app.api.adapters.TimestampToDate;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * Holds one insurance policy as parsed: id, type, policy number, the services it covers, start and
 * expiry dates, and attached files. Gson fills it, and it exposes only getters. It is Serializable
 * along with its Attachments list.
 */
public class ContractorInsuranceResponse implements Serializable {
    @SerializedName("id")
    private int id;
    @SerializedName("insurance_type")
    private String insurance_type;
    @SerializedName("insurance_policy_number")
    private String insurance_policy_number;
    /**
     * The JSON key and the field share this spelling; renaming the annotation value would stop
     * Gson from filling the field.
     */
    @SerializedName("insurance_services_coverd")
    private String insurance_services_coverd;
    /**
     * The start and expiry dates both pass through TimestampToDate into Dates. Either one is null
     * when its key is missing.
     */
    @JsonAdapter(TimestampToDate.class)
    @SerializedName("insurance_policy_start")
    private Date insurance_policy_start;
    @JsonAdapter(TimestampToDate.class)
    @SerializedName("insurance_policy_expiry")
    private Date insurance_policy_expiry;
    /**
     * The list of attached files, each an Attachments object with an id and a path. It is null
     * when the key is absent.
     */
    @SerializedName("attachments")
    private ArrayList<Attachments> attachments;

    public int getId() {
        return id;
    }

    public String getInsurance_type() {
        return insurance_type;
    }

    public String getInsurance_policy_number() {
        return insurance_policy_number;
    }

    public String getInsurance_services_coverd() {
        return insurance_services_coverd;
    }

    public Date getInsurance_policy_start() {
        return insurance_policy_start;
    }

    public Date getInsurance_policy_expiry() {
        return insurance_policy_expiry;
    }

    public ArrayList<Attachments> getAttachments() {
        return attachments;
    }
}
