/*
 * Feeds JSON text through the app's shared Gson instance and reads the results back through each
 * model's getters. The checks cover flags sent as strings, numbers or booleans becoming booleans;
 * date-time, date-only, bare-time and epoch-second text becoming Date values; and numeric strings
 * becoming doubles. Only what the adapters produce is checked, not how they are registered.
 */
package au.jallemex.app.api.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.models.WorkingHour;
import au.jallemex.customer.response.CustomerPersonalBusinessProfileResponse;

/** The server's flags, numbers and dates reach the models as the types their fields declare. */
@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {

    /**
     * Formats in the device's default zone with a fixed US locale, so the expected text matches
     * the wall-clock value the adapter parsed, whatever zone the test runs in.
     */
    private static String local(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }

    @Test
    public void bookingFlagsAndDatesParse() {
        Booking booking = MainApplication.gson.fromJson("{\"original_booking_id\":7,"
                + "\"is_change\":\"1\",\"has_photos\":\"0\",\"is_free\":1,\"has_discussion\":true,"
                + "\"booking_start\":\"2026-03-05 09:30:00\",\"booking_end\":\"2026-03-05\","
                + "\"created\":\"1700000000\"}", Booking.class);
        assertTrue(booking.getIs_change());
        assertFalse(booking.isHas_photos());
        assertTrue(booking.getIs_free());
        assertEquals("2026-03-05 09:30:00", local(booking.getBooking_start()));
        // A date-only value comes back as midnight of that day.
        assertEquals("2026-03-05 00:00:00", local(booking.getBooking_end()));
        // The created field arrives as seconds in a string, so 1700000000 seconds times 1000 gives
        // 1700000000000 milliseconds.
        assertEquals(1700000000000L, booking.getCreated().getTime());

        // Empty strings become null rather than false or a parse error, for a flag and a date
        // alike.
        Booking empty = MainApplication.gson.fromJson("{\"is_change\":\"\",\"booking_start\":\"\"}", Booking.class);
        assertNull(empty.getIs_change());
        assertNull(empty.getBooking_start());
    }

    @Test
    public void workingHoursTakeABareTime() {
        WorkingHour hour = MainApplication.gson.fromJson("{\"start_time\":\"09:30\",\"end_time\":\"2026-03-05 17:45:00\"}", WorkingHour.class);
        assertEquals("09:30", new SimpleDateFormat("HH:mm", Locale.US).format(hour.getStart_time()));
        assertEquals("2026-03-05 17:45:00", local(hour.getEnd_time()));
    }

    @Test
    public void coordinatesSentAsTextAreNumbers() {
        CustomerPersonalBusinessProfileResponse response = MainApplication.gson.fromJson(
                "{\"authrezed\":\"1\",\"result\":{\"lat\":\"-33.86\",\"lon\":151.2}}",
                CustomerPersonalBusinessProfileResponse.class);
        assertTrue(response.getAuthrezed());
        assertEquals(-33.86, response.getBasicProfile().getLat(), 1e-9);
        assertEquals(151.2, response.getBasicProfile().getLon(), 1e-9);
    }
}
