/*
 * Gson target with a plain String "type", unlike the Utils.MessageType used elsewhere, and a list
 * of ServiceCategoryObject entries under "services".
 */
package au.jallemex.app.api.respone;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ServicesByCategoryIDResponse {
    @SerializedName("type")
    private String type;
    @SerializedName("services")
    private List<ServiceCategoryObject> services;

    public String getType() {
        return type;
    }

    public List<ServiceCategoryObject> getServices() {
        return services;
    }
}
