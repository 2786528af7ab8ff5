/*
 * Holds one contractor licence as parsed: id, a type, licence number, licence type, start and
 * expiry dates, and attached files. Gson fills it, and it is read-only afterwards.
 */
package au.jallemex.app.api.respone.profile;

import au.jallemex.app.api.adapters.TimestampToDate;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class ContractorLicenceResponse implements Serializable {
    @SerializedName("id")
    private int id;
    /**
     * A "type" key separate from "licence_type"; both are kept as plain strings.
     */
    @SerializedName("type")
    private String type;
    @SerializedName("licence_number")
    private String licenceNumber;
    @SerializedName("licence_type")
    private String licenceType;
    /**
     * Both licence dates go through TimestampToDate, and a missing key leaves null.
     */
    @JsonAdapter(TimestampToDate.class)
    @SerializedName("licence_start")
    private Date licenceStart;
    @JsonAdapter(TimestampToDate.class)
    @SerializedName("licence_expiry")
    private Date licenceExpiry;
    /**
     * Read from "licence_attachments", not from the plain "attachments" key that the insurance
     * record uses.
     */
    @SerializedName("licence_attachments")
    private ArrayList<Attachments> licenceAttachments;

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getLicenceNumber() {
        return licenceNumber;
    }

    public String getLicenceType() {
        return licenceType;
    }

    public Date getLicenceStart() {
        return licenceStart;
    }

    public Date getLicenceExpiry() {
        return licenceExpiry;
    }

    public ArrayList<Attachments> getLicenceAttachments() {
        return licenceAttachments;
    }
}
