/*
 * Tests editing and adding booking addresses in AddEditBookingAddressActivity, then checks the
 * server store and the local database after each save. Intent extras drive the screen: booking_id
 * picks the booking, isJobAddress picks a job or billing address, and isAdd with position picks a
 * new row or an existing one. setUp logs in through the shared helper in
 * ContactBookingDetailsActivityTest and syncs booking 1001. idle, from the same class, lets
 * pending work settle between steps.
 */
package au.jallemex.app.activity.bookingDetails;

import static au.jallemex.app.activity.bookingDetails.ContactBookingDetailsActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import au.jallemex.app.R;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.TestWebService;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.User;
import au.jallemex.app.fragment.bookingdetials.BillingFragment;
import server.Json;
import server.WebService;

/** C14: the contractor corrects the job address of a booking. */
@RunWith(RobolectricTestRunner.class)
public class AddEditBookingAddressActivityTest {

    private WebService service;

    @Before
    public void setUp() throws Exception {
        service = TestWebService.start();
        User.deleteUserFromDataBase();
        MainApplication.setLoginUser(null);
        // The shared login helper, also used by the other booking detail tests.
        ContactBookingDetailsActivityTest.logIn("sam.fieldworker@sparkle.example", "Sam12345", false);
        // Booking 1001 is copied into the local database so the screen has an address to show and
        // edit.
        TestWebService.syncBooking(1001);
    }

    @Test
    public void theEditedJobAddressIsSaved() throws Exception {
        // isAdd false with position 0 edits the first job address in place.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddEditBookingAddressActivity.class)
                .putExtra("booking_id", 1001).putExtra("isJobAddress", true)
                .putExtra("isAdd", false).putExtra("position", 0);
        AddEditBookingAddressActivity activity = Robolectric.buildActivity(AddEditBookingAddressActivity.class, intent)
                .setup().get();
        idle();
        ((EditText) activity.findViewById(R.id.et_street_number)).setText("7");
        MainApplication.isConnected = true;
        TestWebService.tap(activity.findViewById(R.id.tv_save));
        idle();
        // The server row is found by original_booking_id, and its street_number must now be the
        // typed 7.
        assertEquals("7", Json.str(service.store().find("bookings", "original_booking_id", 1001), "street_number"));
    }

    @Test
    public void aSecondJobAddressIsAddedBesideTheFirst() throws Exception {
        // As the login's sync stores every booking, another after this one.
        TestWebService.syncBooking(1002);
        // isAdd true with position -1 names no existing row, so saving adds an address beside the
        // synced one.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddEditBookingAddressActivity.class)
                .putExtra("booking_id", 1001).putExtra("isJobAddress", true)
                .putExtra("isAdd", true).putExtra("position", -1);
        AddEditBookingAddressActivity activity = Robolectric.buildActivity(AddEditBookingAddressActivity.class, intent)
                .setup().get();
        idle();
        ((EditText) activity.findViewById(R.id.et_street_number)).setText("9");
        ((EditText) activity.findViewById(R.id.et_street_name)).setText("Pitt Street");
        // New South Wales, then its city from the picker.
        android.widget.Spinner states = activity.findViewById(R.id.spr_states);
        // The state spinner is searched by its text and the matching index selected; idle then
        // lets the city row react.
        for (int i = 0; i < states.getCount(); i++) {
            if ("NSW".equals(states.getItemAtPosition(i).toString())) {
                states.setSelection(i);
            }
        }
        idle();
        // No city picked yet: its row says what it is for, and no error shows before a save.
        assertEquals("Select city", String.valueOf(((TextView) activity.findViewById(R.id.tv_city)).getHint()));
        // shown returns the ids of the two error views that are displayed; an empty list means
        // neither shows before a save.
        assertEquals(new java.util.ArrayList<String>(), TestWebService.shown(activity.getWindow().getDecorView(), R.id.tv_city_error, R.id.tv_state_error));
        TestWebService.tapInView(activity.findViewById(R.id.tv_city));
        androidx.fragment.app.DialogFragment cities = (androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SelectCityDialog");
        MainApplication.isConnected = true;
        ((EditText) cities.getDialog().findViewById(R.id.ed_city)).setText("Syd");
        idle();
        TestWebService.rowWithText(cities.getDialog().getWindow().getDecorView(), "Sydney").performClick();
        idle();
        MainApplication.isConnected = true;
        TestWebService.tap(activity.findViewById(R.id.tv_save));
        idle();
        // The server booking must now hold two addresses, the synced one and the added one.
        assertEquals(2, Json.array(service.store().find("bookings", "original_booking_id", 1001), "booking_address_array").size());
        java.util.List<String> streets = new java.util.ArrayList<>();
        for (au.jallemex.app.db.table.BookingAddress address : au.jallemex.app.db.table.Booking.getByID(1001).getAddresses()) {
            streets.add(address.getStreet_address());
        }
        // Sorting makes the check independent of the order the local database returns addresses
        // in: Market Street was already there, Pitt Street is new.
        java.util.Collections.sort(streets);
        assertEquals("[Market Street, Pitt Street]", streets.toString());
    }

    @Test
    public void theEditedBillingAddressIsSaved() throws Exception {
        // As the login's sync stores every booking, another after this one.
        TestWebService.syncBooking(1002);
        // billingTab, from EditServiceActivityTest, returns the booking details screen; the edit
        // button is looked up on whichever fragment is the BillingFragment.
        BookingDetailesActivityNew details = EditServiceActivityTest.billingTab();
        for (androidx.fragment.app.Fragment tab : details.getSupportFragmentManager().getFragments()) {
            if (tab instanceof BillingFragment) {
                TestWebService.tapInView(tab.getView().findViewById(R.id.tv_edit_address));
            }
        }
        idle();
        AddEditBookingAddressActivity activity = Robolectric.buildActivity(AddEditBookingAddressActivity.class,
                shadowOf(details).getNextStartedActivity()).setup().get();
        idle();
        ((EditText) activity.findViewById(R.id.et_street_number)).setText("9");
        MainApplication.isConnected = true;
        TestWebService.tap(activity.findViewById(R.id.tv_save));
        idle();
        // Saving the billing address writes street_number 9 both to the booking and to customer
        // 21.
        assertEquals("9", Json.str(service.store().find("bookings", "original_booking_id", 1001), "street_number"));
        // The customer bills to the booking's address.
        assertEquals("9", Json.str(service.store().find("customers", "customer_id", 21), "street_number"));
        // The property type error must stay hidden after the save.
        assertFalse(activity.findViewById(R.id.tv_error_property_type).isShown());
    }
}
