/*
 * Holds the parsed reply to adding or editing an employee: the message type and text, an
 * authorization flag, profile completeness, contact numbers, and the saved employee. The employee
 * is parsed as ContractorEmployeeResponse, which carries the owner's fields plus an employee_id.
 */
package au.jallemex.app.api.respone.profile;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.api.respone.ContactNumbersResponse;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

public class AddEditEmpResponse {
    @SerializedName("type")
    private Utils.MessageType type;
    @SerializedName("msg")
    private String msg;
    /**
     * Boxed, so an absent key stays null until the getter.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("authrezed")
    private Boolean authrezed;
    /**
     * An int, so it reads as 0 when the key is missing.
     */
    @SerializedName("profile_completeness")
    private int profile_completeness;
    @SerializedName("contact_numbers")
    private ContactNumbersResponse contact_numbers;
    @SerializedName("result")
    private ContractorEmployeeResponse resultEmployeeObject;

    public Utils.MessageType getType() {
        return type;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * Returns false when the flag is missing, so the result can be unboxed without a null check.
     */
    public Boolean getAuthrezed() {
        if (authrezed == null) {
            return false;
        }
        return authrezed;
    }

    public int getProfile_completeness() {
        return profile_completeness;
    }

    public ContactNumbersResponse getContact_numbers() {
        return contact_numbers;
    }

    public ContractorEmployeeResponse getResultEmployeeObject() {
        return resultEmployeeObject;
    }
}
