/*
 * Gson model of three mobile and three phone numbers, each a string under its own key and null
 * when absent; it has getters only, so the values come from deserialization alone.
 */
package au.jallemex.app.api.respone;

import com.google.gson.annotations.SerializedName;

public class ContactNumbersResponse {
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
}
