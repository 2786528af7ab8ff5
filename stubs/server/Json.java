// Stand-in for the company's web service (not to be had): small JSON helpers shared by the endpoint groups.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;

public final class Json {

    private Json() {
    }

    /**
     * Builds an object from key, value pairs; values are JsonElements, strings, numbers, booleans or
     * null (which leaves the key out).
     */
    public static JsonObject obj(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            if (keyValues[i + 1] != null) {
                o.add((String) keyValues[i], of(keyValues[i + 1]));
            }
        }
        return o;
    }

    public static JsonElement of(Object value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        } else if (value instanceof JsonElement) {
            return (JsonElement) value;
        } else if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        } else if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        } else {
            return new JsonPrimitive(value.toString());
        }
    }

    /** The answer the app reads as done: authorised, type success, with a message. */
    public static JsonObject ok(String msg) {
        return obj("authrezed", true, "type", "success", "msg", msg);
    }

    /** The answer the app reads as refused for a reason it shows: authorised, type error. */
    public static JsonObject error(String msg) {
        return obj("authrezed", true, "type", "error", "msg", msg);
    }

    /** The answer to a call without a valid access token. */
    public static JsonObject denied() {
        return obj("authrezed", false, "type", "error", "msg", "You are not authorized, please log in again.");
    }

    public static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    public static int integer(JsonObject o, String key) {
        String s = str(o, key);
        if (s == null || s.trim().isEmpty()) {
            return 0;
        }
        try {
            return (int) Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static double number(JsonObject o, String key) {
        String s = str(o, key);
        try {
            return s == null ? 0 : Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Reads a flag stored as true/false, 1/0 or "1"/"0". */
    public static boolean flag(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || !e.isJsonPrimitive()) {
            return false;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) {
            return p.getAsBoolean();
        }
        String s = p.getAsString().trim();
        return s.equalsIgnoreCase("true") || (!s.isEmpty() && !s.equals("0") && s.matches("-?[0-9.]+"));
    }

    public static JsonArray array(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    public static JsonObject object(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    /**
     * A deep copy without the store's own keys: those starting with "_" and passwords, at any
     * depth.
     */
    public static JsonElement publicCopy(JsonElement e) {
        if (e == null) {
            return JsonNull.INSTANCE;
        }
        if (e.isJsonObject()) {
            JsonObject copy = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                if (!entry.getKey().startsWith("_") && !entry.getKey().equals("password")) {
                    copy.add(entry.getKey(), publicCopy(entry.getValue()));
                }
            }
            return copy;
        }
        if (e.isJsonArray()) {
            JsonArray copy = new JsonArray();
            for (JsonElement item : e.getAsJsonArray()) {
                copy.add(publicCopy(item));
            }
            return copy;
        }
        return e;
    }

    public static JsonObject publicCopy(JsonObject o) {
        return o == null ? null : publicCopy((JsonElement) o).getAsJsonObject();
    }

    /** Copies every key of from into to, replacing the keys to already has. */
    public static JsonObject merge(JsonObject to, JsonObject from) {
        if (from != null) {
            for (Map.Entry<String, JsonElement> entry : from.entrySet()) {
                to.add(entry.getKey(), entry.getValue().deepCopy());
            }
        }
        return to;
    }
}
