/*
 * Gson target that holds the "result" list of complaint types, each an int id with a name.
 */
package au.jallemex.app.api.respone.customer;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CustomerComplaintTypeResponse {
    @SerializedName("result")
    private List<CustomerComplaintType> complaintTypes;

    public List<CustomerComplaintType> getComplaintTypes() {
        return complaintTypes;
    }

    /**
     * A non-static inner class, so in Java terms each instance belongs to an enclosing
     * CustomerComplaintTypeResponse; a missing id stays 0.
     */
    public class CustomerComplaintType {
        @SerializedName("id")
        private int id;
        @SerializedName("name")
        private String name;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
}
