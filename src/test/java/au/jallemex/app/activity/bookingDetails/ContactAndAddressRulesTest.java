/*
 * Covers refusals around texts, added job addresses and added contacts. A field left empty, or a
 * value the server rejects, must show an error and leave the stored data unchanged. textTo opens
 * the SMS screen for booking 1001 and customer 21 and presses done. addContact opens booking
 * details, fills the add-contact dialog and saves. Each test asserts both the on-screen error and
 * a count in the server store or the local database.
 */
package au.jallemex.app.activity.bookingDetails;

import static au.jallemex.app.activity.bookingDetails.ContactBookingDetailsActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import au.jallemex.app.R;
import au.jallemex.app.TestWebService;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.activity.SendSMSActivity;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.User;
import server.Json;
import server.WebService;

/**
 * The rules under C14 and C16: what a text, an added job address and an added contact need, a refused
 * text and a contact number the server refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactAndAddressRulesTest {

    private WebService service;

    @Before
    public void setUp() throws Exception {
        service = TestWebService.start();
        User.deleteUserFromDataBase();
        MainApplication.setLoginUser(null);
        // Logs in through the shared helper with its last argument true, where the other booking
        // tests pass false.
        ContactBookingDetailsActivityTest.logIn("sam.fieldworker@sparkle.example", "Sam12345", true);
        TestWebService.syncBooking(1001);
    }

    private SendSMSActivity textTo(String number, String message) throws Exception {
        // The number and message come from the caller; the other extras are fixed to booking 1001,
        // customer 21 and customer_contact_id -1.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SendSMSActivity.class)
                .putExtra("booking_id", 1001).putExtra("customer_id", 21).putExtra("customer_contact_id", -1)
                .putExtra("customer_Name", "Chris Customer").putExtra("mobileNumber", number);
        SendSMSActivity sms = Robolectric.buildActivity(SendSMSActivity.class, intent).setup().get();
        ((EditText) sms.findViewById(R.id.ed_msg)).setText(message);
        MainApplication.isConnected = true;
        sms.findViewById(R.id.tv_done).performClick();
        idle();
        return sms;
    }

    @Test
    public void aTextNeedsAMessage() throws Exception {
        SendSMSActivity sms = textTo("+61 411 111 111", "");
        assertNotNull(((EditText) sms.findViewById(R.id.ed_msg)).getError());
        // The empty message must be flagged on the field, and the sms_outbox table must stay at 0
        // rows.
        assertEquals(0, service.store().table("sms_outbox").size());
    }

    @Test
    public void aTextTheServerRefusesGoesToTheDeviceSmsApp() throws Exception {
        SendSMSActivity sms = textTo("not a number", "On my way");
        // When the server refuses the number, the app must hand off with an ACTION_SENDTO intent,
        // while sms_outbox stays empty.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(Intent.ACTION_SENDTO, next.getAction());
        assertEquals(0, service.store().table("sms_outbox").size());
    }

    @Test
    public void anAddedJobAddressNeedsAStateAndACity() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddEditBookingAddressActivity.class)
                .putExtra("booking_id", 1001).putExtra("isJobAddress", true)
                .putExtra("isAdd", true).putExtra("position", -1);
        AddEditBookingAddressActivity activity = Robolectric.buildActivity(AddEditBookingAddressActivity.class, intent)
                .setup().get();
        idle();
        ((EditText) activity.findViewById(R.id.et_street_name)).setText("Pitt Street");
        MainApplication.isConnected = true;
        // Only a street name is given, with no state or city, so saving must show the city error
        // and leave booking 1001 with its one local address.
        activity.findViewById(R.id.tv_save).performClick();
        idle();
        TextView cityError = activity.findViewById(R.id.tv_city_error);
        assertEquals(View.VISIBLE, cityError.getVisibility());
        assertEquals(1, Booking.getByID(1001).getAddresses().size());
    }

    /** Fills the booking details' add-contact dialog (names, e-mail, its one mobile) and saves. */
    private Dialog addContact(String name, String email, String mobile) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookingDetailesActivityNew.class)
                .putExtra("bookingID", 1001);
        BookingDetailesActivityNew details = Robolectric.buildActivity(BookingDetailesActivityNew.class, intent)
                .setup().get();
        idle();
        details.findViewById(R.id.add_contact).performClick();
        idle();
        // The add-contact dialog is the latest dialog shown; the first and last name fields both
        // get the same value.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_first_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.et_last_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.et_email_1)).setText(email);
        // The number field is taken from the first row of the numbers list.
        EditText number = ((RecyclerView) dialog.findViewById(R.id.rcl_numbers)).getChildAt(0).findViewById(R.id.et_number);
        // The field is focused before the text is set, in the order a user typing into the row
        // would produce.
        number.requestFocus();
        number.setText(mobile);
        MainApplication.isConnected = true;
        dialog.findViewById(R.id.tv_save).performClick();
        idle();
        return dialog;
    }

    @Test
    public void aContactNeedsNamesAnEmailAndAMobile() throws Exception {
        Dialog dialog = addContact("", "", "");
        assertNotNull(((TextInputLayout) dialog.findViewById(R.id.til_first_name)).getError());
        assertNotNull(((TextInputLayout) dialog.findViewById(R.id.til_email_1)).getError());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tv_error_number).getVisibility());
        // Customer 21 must keep its 2 contacts after the refused save.
        assertEquals(2, Json.array(service.store().find("customers", "customer_id", 21), "contacts").size());
    }

    @Test
    public void aNumberTheServerRefusesIsMarkedOnItsRow() throws Exception {
        Dialog dialog = addContact("Robin", "robin@tenant.example", "call me");
        // With names and e-mail given, the name error is gone, so the refusal lies with the
        // number: call me must be marked on that row's field.
        assertNull(((TextInputLayout) dialog.findViewById(R.id.til_first_name)).getError());
        EditText number = ((RecyclerView) dialog.findViewById(R.id.rcl_numbers)).getChildAt(0).findViewById(R.id.et_number);
        assertNotNull(number.getError());
        assertEquals(2, Json.array(service.store().find("customers", "customer_id", 21), "contacts").size());
    }
}
