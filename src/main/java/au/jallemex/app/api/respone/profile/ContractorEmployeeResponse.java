package au.jallemex.app.api.respone.profile;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ContractorEmployeeResponse implements Serializable {
    @SerializedName("employee_id")
    private int employeeId;
    @SerializedName("name")
    private String name;
    @SerializedName("email1")
    private String email1;
    @SerializedName("email2")
    private String email2;
    @SerializedName("email3")
    private String email3;
    @SerializedName("mobile1")
    private String mobile1;
    @SerializedName("mobile2")
    private String mobile2;
    @SerializedName("mobile3")
    private String mobile3;
    @SerializedName("phone1")
    private String phone1;
    @SerializedName("phone2")
    private String phone2;
    @SerializedName("phone3")
    private String phone3;
    @SerializedName("fax")
    private String fax;
    @SerializedName("unit_lot_number")
    private String unit_lot_number;
    @SerializedName("street_number")
    private String streenNmber;
    @SerializedName("street_address")
    private String streetAddress;
    @SerializedName("suburb")
    private String suburb;
    @SerializedName("postcode")
    private String postcode;
    @SerializedName("po_box")
    private String poBox;
    @SerializedName("state")
    private String state;
    @SerializedName("city_id")
    private int cityId;
    @SerializedName("city_name")
    private String city_name;
    @SerializedName("country_id")
    private int country_id;

    public int getEmployeeId() {
        return employeeId;
    }

    public String getName() {
        return name;
    }

    public String getEmail1() {
        return email1;
    }

    public String getEmail2() {
        return email2;
    }

    public String getEmail3() {
        return email3;
    }

    public String getMobile1() {
        return mobile1;
    }

    public String getMobile2() {
        return mobile2;
    }

    public String getMobile3() {
        return mobile3;
    }

    public String getPhone1() {
        return phone1;
    }

    public String getPhone2() {
        return phone2;
    }

    public String getPhone3() {
        return phone3;
    }

    public String getFax() {
        return fax;
    }

    public String getUnit_lot_number() {
        return unit_lot_number;
    }

    public String getStreenNmber() {
        return streenNmber;
    }

    public String getStreetAddress() {
        return streetAddress;
    }

    public String getSuburb() {
        return suburb;
    }

    public String getPostcode() {
        return postcode;
    }

    public String getPoBox() {
        return poBox;
    }

    public String getState() {
        return state;
    }

    public int getCityId() {
        return cityId;
    }

    public String getCity_name() {
        return city_name;
    }

    public int getCountry_id() {
        return country_id;
    }
}
