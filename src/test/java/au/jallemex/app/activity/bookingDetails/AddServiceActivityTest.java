/*
 * Adds a service to booking 1001 from the booking details screen, then checks the server booking's
 * services array. setUp logs in, stores the contractor's services through HelloActivity and syncs
 * the booking. The test follows the intent that add_service starts into AddServiceActivity. It
 * picks Carpet steam clean, enters a quantity and saves.
 */
package au.jallemex.app.activity.bookingDetails;

import static au.jallemex.app.activity.bookingDetails.ContactBookingDetailsActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import au.jallemex.app.R;
import au.jallemex.app.TestWebService;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.activity.HelloActivity;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.User;
import server.Json;
import server.WebService;

/** C13: the contractor adds a service to a booking from the job tab. */
@RunWith(RobolectricTestRunner.class)
public class AddServiceActivityTest {

    private WebService service;

    @Before
    public void setUp() throws Exception {
        // Robolectric's real spinner selection is switched on for this class and cleared in
        // tearDown, so the other tests in the JVM keep the default.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        service = TestWebService.start();
        User.deleteUserFromDataBase();
        MainApplication.setLoginUser(null);
        ContactBookingDetailsActivityTest.logIn("sam.fieldworker@sparkle.example", "Sam12345", false);
        // Runs before the booking is opened, so the contractor's services are already saved when
        // the add screen starts.
        HelloActivity.saveContractorServices();
        TestWebService.syncBooking(1001);
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void theAddedServiceIsSaved() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookingDetailesActivityNew.class)
                .putExtra("bookingID", 1001);
        BookingDetailesActivityNew details = Robolectric.buildActivity(BookingDetailesActivityNew.class, intent)
                .setup().get();
        idle();
        MainApplication.isConnected = true;
        details.findViewById(R.id.add_service).performClick();
        idle();
        // The details screen only records the intent it starts; AddServiceActivity is then built
        // from that intent.
        Intent next = shadowOf(details).getNextStartedActivity();
        assertEquals(AddServiceActivity.class.getName(), next.getComponent().getClassName());
        AddServiceActivity activity = Robolectric.buildActivity(AddServiceActivity.class, next).setup().get();
        idle();
        Spinner services = activity.findViewById(R.id.sp_services);
        // Selects by label; if no item matches, nothing is selected and the assertions below fail.
        for (int i = 0; i < services.getCount(); i++) {
            if ("Carpet steam clean".equals(services.getItemAtPosition(i).toString())) {
                services.setSelection(i);
            }
        }
        idle();
        ((EditText) activity.findViewById(R.id.et_quantity_value)).setText("40");
        MainApplication.isConnected = true;
        activity.findViewById(R.id.tv_save).performClick();
        idle();
        JsonArray stored = Json.array(service.store().find("bookings", "original_booking_id", 1001), "services");
        // The booking held one service, so the new one sits at index 1 with service_id 3, and its
        // quantity is stored as the string 40.
        assertEquals(2, stored.size());
        assertEquals(3, Json.integer(stored.get(1).getAsJsonObject(), "service_id"));
        assertEquals("40", Json.str(stored.get(1).getAsJsonObject(), "quantity"));
    }
}
