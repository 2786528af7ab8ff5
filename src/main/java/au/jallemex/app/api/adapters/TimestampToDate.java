package au.jallemex.app.api.adapters;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Date;

/**
 * Reads a Unix timestamp (a number or a numeric string) into a Date and writes the Date back as
 * seconds. Like Unavailable's day list, a value of ten digits or fewer is taken as seconds and a
 * longer one as milliseconds.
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
                return toDate(in.nextDouble());
            case STRING:
                String value = in.nextString().trim();
                if (value.isEmpty()) {
                    return null;
                }
                try {
                    return toDate(Double.parseDouble(value));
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

    private static Date toDate(double timestamp) {
        if (Math.abs(timestamp) < 1e10) {
            return new Date((long) (timestamp * 1000));
        }
        return new Date((long) timestamp);
    }
}
