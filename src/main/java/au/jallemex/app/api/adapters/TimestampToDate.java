package au.jallemex.app.api.adapters;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Date;

/**
 * Reads a Unix timestamp in seconds (a number or a numeric string) into a Date and writes the Date
 * back as seconds.
 */
public class TimestampToDate extends TypeAdapter<Date> {

    @Override
    public void write(JsonWriter out, Date value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            out.value(value.getTime() / 1000);
        }
    }

    @Override
    public Date read(JsonReader in) throws IOException {
        JsonToken token = in.peek();
        switch (token) {
            case NUMBER:
                return new Date((long) (in.nextDouble() * 1000));
            case STRING:
                String value = in.nextString().trim();
                if (value.isEmpty()) {
                    return null;
                }
                try {
                    return new Date((long) (Double.parseDouble(value) * 1000));
                } catch (NumberFormatException e) {
                    return null;
                }
            case NULL:
                in.nextNull();
                return null;
            default:
                in.skipValue();
                return null;
        }
    }
}
