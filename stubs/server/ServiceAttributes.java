// Stand-in for the company's web service (not to be had): the attribute values chosen for each
// service of a booking, as the app reads them off a booking ("service_attribute" on each service).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class ServiceAttributes {

    private ServiceAttributes() {
    }

    /**
     * Gives each service line of the rendered booking its chosen attribute values: those the app
     * last saved (attributes: [{attribute_id, value_id, cost}]), else the service's defaults. A
     * list attribute's value_id is the chosen list value's id; another's is the value itself.
     */
    static void render(Store store, JsonObject booking) {
        for (JsonElement e : Json.array(booking, "services")) {
            JsonObject line = e.getAsJsonObject();
            JsonObject service = store.find("services", "service_id", Json.integer(line, "service_id"));
            if (service == null || line.has("service_attribute")) {
                continue;
            }
            int lineId = Json.integer(line, "original_contractor_service_booking_id");
            JsonArray out = new JsonArray();
            for (JsonElement a : Json.array(service, "attributes")) {
                JsonObject attribute = a.getAsJsonObject();
                int attributeId = Json.integer(attribute, "attribute_id");
                String chosen = Json.str(attribute, "default_value");
                String cost = "";
                for (JsonElement s : Json.array(line, "attributes")) {
                    if (Json.integer(s.getAsJsonObject(), "attribute_id") == attributeId) {
                        chosen = Json.str(s.getAsJsonObject(), "value_id");
                        cost = Json.str(s.getAsJsonObject(), "cost");
                    }
                }
                String value = chosen;
                for (JsonElement v : Json.array(attribute, "attribute_values")) {
                    JsonObject listValue = v.getAsJsonObject();
                    if (String.valueOf(chosen).equals(Json.str(listValue, "attribute_value_id"))
                            || String.valueOf(chosen).equals(Json.str(listValue, "attribute_value"))) {
                        chosen = Json.str(listValue, "attribute_value_id");
                        value = Json.str(listValue, "attribute_value");
                        cost = Json.str(listValue, "cost");
                    }
                }
                JsonArray values = new JsonArray();
                if (chosen != null && !chosen.isEmpty()) {
                    values.add(Json.obj("id", lineId * 100 + out.size(), "value", value, "value_id", chosen,
                            "cost", cost == null ? "" : cost));
                }
                out.add(Json.obj("service_attribute_id", lineId + "_" + attributeId, "attribute_id", attributeId,
                        "attribute_name", Json.str(attribute, "attribute_name"),
                        "attribute_variable_name", Json.str(attribute, "attribute_variable_name"),
                        "attribute_type", Json.str(attribute, "attribute_type"), "is_hidden", Json.flag(attribute, "is_hidden"),
                        "is_hidden_customer", Json.flag(attribute, "is_hidden_customer"),
                        "attribute_values", values));
            }
            line.add("service_attribute", out);
        }
    }
}
