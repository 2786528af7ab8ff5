/*
 * Gson target for a type string, a msg string and a "service" list of ContractorServices rows.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.db.table.ContractorServices;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ServicesDetailsResponse {
    @SerializedName("type")
    private String type;
    @SerializedName("msg")
    private String msg;
    /**
     * The "service" key is read as a list, so a single JSON object there makes the parse fail.
     */
    @SerializedName("service")
    private List<ContractorServices> service;

    public String getType() {
        return type;
    }

    public String getMsg() {
        return msg;
    }

    public List<ContractorServices> getService() {
        return service;
    }
}
