/*
 * Reads Double fields that may arrive as JSON numbers or as quoted numbers, choosing a branch from
 * the peeked token; write emits a plain JSON number or null.
 */
package au.jallemex.app.api.adapters;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Reads a number that the server may send as a string ("-33.86") into a Double; an empty or
 * unparsable string reads as null.
 */
public class StringToDoubleAdapter extends TypeAdapter<Double> {

    @Override
    public void write(JsonWriter out, Double value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            out.value(value);
        }
    }

    @Override
    public Double read(JsonReader in) throws IOException {
        JsonToken token = in.peek();
        switch (token) {
            case NUMBER:
                return in.nextDouble();
            case STRING:
                // Trimming first means " -33.86 " reads -33.86 and a blank string reads null.
                String value = in.nextString().trim();
                if (value.isEmpty()) {
                    return null;
                }
                try {
                    return Double.parseDouble(value);
                } catch (NumberFormatException e) {
                    // Unparsable text such as "n/a" reads as null instead of throwing.
                    return null;
                }
            case NULL:
                // The null token is consumed so the reader moves past it.
                in.nextNull();
                return null;
            default:
                in.skipValue();
                return null;
        }
    }
}
