package au.jallemex.app.api.respone.profile;

import com.google.gson.annotations.SerializedName;

/**
 * An employee comes with the owner's fields under the same JSON names; only its id is its own, and
 * the address getters keep the names the employee screens use.
 */
public class ContractorEmployeeResponse extends ContractorOwnerResponse {
    @SerializedName("employee_id")
    private int employeeId;

    public int getEmployeeId() {
        return employeeId;
    }

    public String getStreenNmber() {
        return getStreet_number();
    }

    public String getStreetAddress() {
        return getStreet_address();
    }

    public String getPoBox() {
        return getPo_box();
    }

    public int getCityId() {
        return getCity_id();
    }
}
