/*
 * Holds one contractor vehicle as parsed: id, make, model, colour, model year, registration number
 * and image attachments. The descriptive fields have setters, but the id and the attachments do
 * not, so those two stay as parsed.
 */
package au.jallemex.app.api.respone.profile;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class ContractorVehicleResponse implements Serializable {
    @SerializedName("vehicle_id")
    private int vehicleId;
    @SerializedName("make")
    private String make;
    /**
     * The key and the field both use this spelling; changing the annotation value would leave the
     * field unfilled.
     */
    @SerializedName("modle")
    private String modle;
    @SerializedName("color")
    private String color;
    /**
     * An int, so a missing year reads as 0.
     */
    @SerializedName("model_year")
    private int modelYear;
    @SerializedName("registration_no")
    private String registrationNo;
    /**
     * These attachments are parsed as ImagesResponse objects rather than Attachments, even though
     * the key is "attachments".
     */
    @SerializedName("attachments")
    private ArrayList<ImagesResponse> attachmentsVehicle;

    public int getVehicleId() {
        return vehicleId;
    }

    public String getMake() {
        return make;
    }

    public void setMake(String make) {
        this.make = make;
    }

    public String getModle() {
        return modle;
    }

    public void setModle(String modle) {
        this.modle = modle;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getModelYear() {
        return modelYear;
    }

    public void setModelYear(int modelYear) {
        this.modelYear = modelYear;
    }

    public String getRegistrationNo() {
        return registrationNo;
    }

    public void setRegistrationNo(String registrationNo) {
        this.registrationNo = registrationNo;
    }

    public ArrayList<ImagesResponse> getAttachmentsVehicle() {
        return attachmentsVehicle;
    }
}
