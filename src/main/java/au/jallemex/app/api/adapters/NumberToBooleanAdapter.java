/*
 * Converts loose JSON flag values to Boolean by choosing a branch from the token that peek
 * reports, and turns Booleans back into numbers on write.
 */
package au.jallemex.app.api.adapters;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Reads the server's 0/1 flags (a number, a numeric string or a real true/false) into a Boolean and
 * writes them back as 1 or 0.
 */
public class NumberToBooleanAdapter extends TypeAdapter<Boolean> {

    @Override
    public void write(JsonWriter out, Boolean value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            // A JSON number, not a JSON boolean, goes out, so true is written as 1.
            out.value(value ? 1 : 0);
        }
    }

    @Override
    public Boolean read(JsonReader in) throws IOException {
        JsonToken token = in.peek();
        switch (token) {
            case BOOLEAN:
                return in.nextBoolean();
            case NUMBER:
                // Any nonzero value is true: 2 and -1 read true, while 0 and 0.0 read false.
                return in.nextDouble() != 0;
            case STRING:
                String value = in.nextString().trim();
                if (value.isEmpty()) {
                    return null;
                }
                // The words are checked before numeric parsing, which would reject them.
                if (value.equalsIgnoreCase("true")) {
                    return true;
                }
                if (value.equalsIgnoreCase("false")) {
                    return false;
                }
                try {
                    // " 1 " trims to "1" and reads true, while text such as "yes" fails to parse
                    // and reads null.
                    return Double.parseDouble(value) != 0;
                } catch (NumberFormatException e) {
                    return null;
                }
            case NULL:
                in.nextNull();
                return null;
            default:
                // Arrays and objects are skipped whole so the reader stays in step, and they read
                // as null.
                in.skipValue();
                return null;
        }
    }
}
