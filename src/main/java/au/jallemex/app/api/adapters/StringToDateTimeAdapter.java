package au.jallemex.app.api.adapters;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads a date-time or a bare time of day of the server ("2020-01-31 09:30:00", "09:30:00",
 * "09:30") into a Date in the device's time zone; a bare time falls on 1 January 1970. Writes the
 * Date back as "yyyy-MM-dd HH:mm:ss".
 */
public class StringToDateTimeAdapter extends TypeAdapter<Date> {

    private static final String[] PATTERNS = {
            "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "HH:mm:ss", "HH:mm"};

    @Override
    public void write(JsonWriter out, Date value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            out.value(new SimpleDateFormat(PATTERNS[0], Locale.ENGLISH).format(value));
        }
    }

    @Override
    public Date read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        return StringToDateAdapter.parse(in.nextString(), PATTERNS);
    }
}
